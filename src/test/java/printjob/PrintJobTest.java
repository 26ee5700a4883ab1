/*
 * Runs whole print jobs from the preview screen against FakePrinter, a thread that reads the app's
 * writes from the Robolectric Bluetooth socket, answers status, battery and level queries, and
 * records everything sent. Each test stores a printer or leaves none, may start the fake with a
 * status byte, presses print and waits for the result toast while idling the main looper. The
 * tests then search the recorded bytes for the init, raster header and cut commands. setUp must
 * point StoragePaths at the files dir and write the cropped PNG before the preview opens.
 */
package printjob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.UUID;

import app.printing.PrinterUtils;
import app.printing.StoragePaths;
import dalrotix.nemonicscan.R;
import dalrotix.nemonicscan.modified.preview.PreviewActivity;
import dalrotix.nemonicscan.print.discovery.DiscoveryPrinterViewActivity;

/**
 * Print from the preview screen; the test plays the printer through the Bluetooth socket.
 */
@RunWith(RobolectricTestRunner.class)
public class PrintJobTest {
    private static final String MAC = "00:11:22:33:44:55";
    private Application app;
    private FakePrinter printer;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Registers Picasso's provider, which hands Picasso its context, so Picasso can be used
        // when the app calls it.
        Robolectric.setupContentProvider(PicassoProvider.class, "dalrotix.nemonicscan.com.squareup.picasso");
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // The remote device for MAC is named Printer_Y, the same name that storePrinter saves.
        BluetoothDevice device = adapter.getRemoteDevice(MAC);
        shadowOf(device).setName("Printer_Y");
        // rootDir is set before updatePaths, so that croppedDir, used next, lies under the test's
        // files dir.
        StoragePaths.rootDir = app.getFilesDir().getAbsolutePath();
        StoragePaths.updatePaths();
        new File(StoragePaths.croppedDir).mkdirs();
        // A 60x60 white PNG saved as cropped.png. croppedDir is joined to the name with no
        // separator between them, so it must end with one.
        try (FileOutputStream out = new FileOutputStream(StoragePaths.croppedDir + "cropped.png")) {
            Bitmap paper = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
            paper.eraseColor(0xffffffff);
            paper.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @After
    public void tearDown() {
        if (printer != null) {
            // Interrupting ends the read loop at its next check; the thread is a daemon, so one
            // still blocked in read does not keep the run alive.
            printer.interrupt();
        }
    }

    /**
     * Reads what the app sends and answers its queries as a printer whose status byte is the
     * given one: battery fine (0x13, 0x11), level 100.
     */
    static class FakePrinter extends Thread {
        /**
         * Holds all bytes the app has written. It is locked because run appends to it while the
         * test thread reads it through bytes().
         */
        private final ByteArrayOutputStream received = new ByteArrayOutputStream();
        private final InputStream fromApp;
        private final OutputStream toApp;
        private final int status;
        /**
         * Holds the third byte of the last 10 04 query answered; a 3 changes how the next 10 04 02
         * is read.
         */
        private int lastQuery = 0;

        FakePrinter(BluetoothSocket socket, int status) {
            // What the app writes to its socket comes out of the sink, and what is written to the
            // feeder is what the app reads.
            this.fromApp = shadowOf(socket).getOutputStreamSink();
            this.toApp = shadowOf(socket).getInputStreamFeeder();
            this.status = status;
            setDaemon(true);
        }

        @Override
        public void run() {
            byte[] chunk = new byte[4096];
            // parsed is the offset of the first byte not yet handled, so a command split across
            // reads is answered once its remaining bytes arrive.
            int parsed = 0;
            try {
                while (!isInterrupted()) {
                    // A negative count means the stream has ended.
                    int count = fromApp.read(chunk);
                    if (count < 0) {
                        return;
                    }
                    synchronized (received) {
                        received.write(chunk, 0, count);
                    }
                    // answer scans a fresh copy of everything received, starting at parsed.
                    parsed = answer(bytes(), parsed);
                }
            } catch (IOException e) {
                // The app closed the link.
            }
        }

        /**
         * Answers the queries from offset at on and returns where a partial command starts. The
         * image data is skipped by its header's size. The status query is four bytes long (10 04
         * 02 05), except the one that follows the battery queries (10 04 01, 10 04 03).
         */
        private int answer(byte[] data, int at) throws IOException {
            while (at < data.length) {
                int left = data.length - at;
                int b = data[at] & 0xff;
                // A prefix byte in last place may start a command, so scanning stops there until
                // more bytes arrive.
                if ((b == 0x1d || b == 0x10 || b == 0x1c) && left == 1) {
                    return at;
                } else if (b == 0x1d && data[at + 1] == 0x76) {
                    if (left < 8) {
                        return at;
                    }
                    // The image size is bytes per row times rows, each read little-endian from the
                    // header; for the square memo that is 72 x 576 = 41472 bytes.
                    int size = ((data[at + 4] & 0xff) | (data[at + 5] & 0xff) << 8)
                            * ((data[at + 6] & 0xff) | (data[at + 7] & 0xff) << 8);
                    if (left < 8 + size) {
                        return at;
                    }
                    // Skipping the header and the data keeps image bytes from being read as
                    // queries.
                    at += 8 + size;
                } else if (b == 0x10 && data[at + 1] == 0x04) {
                    // Trace: 10 04 01 is answered with 0x13 and 10 04 03 with 0x11. The 10 04 02
                    // after that is then 3 bytes long and answered with 0x12, while any other 10
                    // 04 02 05 is 4 bytes long and answered with status.
                    boolean extended = data.length > 2 && data[at + 2] == 2 && lastQuery != 3;
                    if (left < (extended ? 4 : 3)) {
                        return at;
                    }
                    lastQuery = data[at + 2];
                    reply(extended ? status : lastQuery == 1 ? 0x13 : lastQuery == 3 ? 0x11 : 0x12);
                    at += extended ? 4 : 3;
                } else if (b == 0x1c && data[at + 1] == 0x76) {
                    if (left < 3) {
                        return at;
                    }
                    // The level reply is ASCII 100 followed by a carriage return.
                    reply('1', '0', '0', '\r');
                    at += 3;
                } else {
                    // Any other byte, such as those of init or cut, is skipped one at a time.
                    at++;
                }
            }
            return at;
        }

        private void reply(int... bytes) throws IOException {
            for (int b : bytes) {
                // Only the low 8 bits of each int are written.
                toApp.write(b);
            }
            toApp.flush();
        }

        byte[] bytes() {
            synchronized (received) {
                return received.toByteArray();
            }
        }
    }

    /**
     * Saves the pick as the discovery screen does, so print uses it at once instead of opening
     * discovery.
     */
    private void storePrinter() {
        PrinterUtils.setLastPrinterName(app, "Printer_Y");
        PrinterUtils.setLastPrinterMac(app, MAC);
    }

    private FakePrinter playPrinter(int status) throws IOException {
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        printer = new FakePrinter(socket, status);
        printer.start();
        return printer;
    }

    /**
     * Plain search for part starting at from, with a negative from counting as 0; returns -1 when
     * part is absent.
     */
    private static int indexOf(byte[] data, byte[] part, int from) {
        for (int i = Math.max(0, from); i <= data.length - part.length; i++) {
            if (Arrays.equals(Arrays.copyOfRange(data, i, i + part.length), part)) {
                return i;
            }
        }
        return -1;
    }

    private PreviewActivity openSquareMemo() throws InterruptedException {
        return dalrotix.nemonicscan.modified.preview.PreviewActivityTest.open(true, 90);
    }

    private void printAndWaitFor(PreviewActivity activity, int toast) throws InterruptedException {
        activity.findViewById(R.id.iv_modify_preview_bottom_bottom_bottom_print).performClick();
        String expected = app.getString(toast);
        // Waits up to 1500 x 20 ms = 30 s, idling the main looper each round so results posted by
        // the print job run and their toast appears.
        for (int i = 0; i < 1500 && !expected.equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails with the last toast seen when the expected one never came.
        assertEquals(expected, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void printsTheSquareMemoOnAReadyPrinter() throws Exception {
        storePrinter();
        // Status 0x12 lets the job print.
        FakePrinter fake = playPrinter(0x12);
        printAndWaitFor(openSquareMemo(), R.string.preview_print_success);

        byte[] sent = fake.bytes();
        int init = indexOf(sent, new byte[]{0x1b, 0x40}, 0);
        // 576 dots wide is 72 bytes per row; the 576 rows are written as 64 and 2, low byte then
        // high byte.
        byte[] header = {0x1d, 0x76, 0x30, 0x00, 72, 0, (byte) (576 % 256), (byte) (576 / 256)};
        int image = indexOf(sent, header, 0);
        assertTrue(init >= 0 && image > init);
        // The image data follows its header directly, and the cut 1b 69 follows the data.
        int cut = image + header.length + 72 * 576;
        assertEquals(0x1b, sent[cut]);
        assertEquals(0x69, sent[cut + 1]);
        // No second raster follows the cut, so the memo prints as one image.
        assertEquals(-1, indexOf(sent, new byte[]{0x1d, 0x76, 0x30}, cut));
    }

    @Test
    public void paperOutIsToldAndNothingPrints() throws Exception {
        storePrinter();
        // 0x72 is the byte 'r', which decodeStatus maps to 2 in PrinterRulesTest; here it yields
        // the paper-out toast and no raster is sent.
        FakePrinter fake = playPrinter(0x72);
        printAndWaitFor(openSquareMemo(), R.string.preview_print_error_paper_out);
        assertEquals(-1, indexOf(fake.bytes(), new byte[]{0x1d, 0x76, 0x30}, 0));
    }

    @Test
    public void backWhileTheJobRunsCancelsItAndThenLeaves() throws Exception {
        storePrinter();
        PreviewActivity activity = openSquareMemo();
        // No fake printer runs yet, so the job started here gets no answer from the socket.
        activity.findViewById(R.id.iv_modify_preview_bottom_bottom_bottom_print).performClick();
        // printJob is private, so it is read by reflection until the job has been created.
        Field job = PreviewActivity.class.getDeclaredField("printJob");
        job.setAccessible(true);
        dalrotix.nemonicscan.modified.preview.PreviewActivityTest.idleUntil(() -> {
            try {
                return job.get(activity) != null;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });

        // Back while the job runs shows the cancelled toast at once; finishing follows only after
        // the main looper is idled.
        activity.onBackPressed();
        assertEquals(app.getString(R.string.preview_print_cancelled_by_user), ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        // The printer answers late; the cancelled job prints nothing.
        FakePrinter fake = playPrinter(0x12);
        Thread.sleep(500);
        assertEquals(-1, indexOf(fake.bytes(), new byte[]{0x1d, 0x76, 0x30}, 0));
    }

    @Test
    public void bluetoothOffIsTold() throws Exception {
        storePrinter();
        // Bluetooth is turned off after the printer is stored, so only the adapter state can lead
        // to this toast.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        printAndWaitFor(openSquareMemo(), R.string.preview_print_error_bt_not_activated);
    }

    @Test
    public void withoutAStoredPrinterTheSelectionOpens() throws Exception {
        PreviewActivity activity = openSquareMemo();
        activity.findViewById(R.id.iv_modify_preview_bottom_bottom_bottom_print).performClick();
        // With no stored printer, print starts the discovery screen for a result instead of
        // printing.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(DiscoveryPrinterViewActivity.class.getName(), intent.getComponent().getClassName());
    }
}
