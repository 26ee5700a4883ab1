/*
 * Drives BluetoothControl against Robolectric's fake Bluetooth socket. The test writes bytes into
 * the socket's input feeder as the printer's side and reads the control's output back from the
 * sink. This checks that received bytes queue in order and are handed out in parts. It also checks
 * that writes arrive intact, even when one queue far exceeds the send buffer. The shared connect
 * helper must run first; it returns only once the control reports itself connected.
 */
package app.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BluetoothControlTest {

    /**
     * Opening answers 0 at once, but the link comes up on another thread. The helper polls
     * isConnected for up to 100 × 20 ms = 2 s, then requires state 0 for a live connection.
     */
    private static BluetoothControl connect(BluetoothDevice device) throws Exception {
        BluetoothControl control = new BluetoothControl(RuntimeEnvironment.getApplication(), device, true);
        assertEquals(0, control.open());
        for (int i = 0; i < 100 && !control.isConnected(); i++) {
            Thread.sleep(20);
        }
        assertEquals(0, control.getState());
        return control;
    }

    @Test
    public void bytesQueueThroughTheRingsInOrder() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
        // printerSays is what the printer sends, which the control later reads. printerHears
        // collects what the control writes.
        OutputStream printerSays = shadowOf(socket).getInputStreamFeeder();
        InputStream printerHears = shadowOf(socket).getOutputStreamSink();

        BluetoothControl control = connect(device);

        printerSays.write(new byte[]{1, 2, 3, 4, 5});
        printerSays.flush();
        byte[] first = new byte[3];
        // read answers 0 while nothing has arrived, so the loop waits for the first three of the
        // five bytes fed above.
        for (int i = 0; i < 100 && control.read(first) == 0; i++) {
            Thread.sleep(20);
        }
        assertArrayEquals(new byte[]{1, 2, 3}, first);
        byte[] rest = new byte[4];
        // readAt fills from index 2, so only two slots are free. The remaining 4 and 5 land there
        // and the leading zeros stay untouched.
        assertEquals(2, control.readAt(rest, 2));
        assertArrayEquals(new byte[]{0, 0, 4, 5}, rest);
        // All five bytes have now been handed out, so the queue is empty and read answers 0.
        assertEquals(0, control.read(rest));

        control.write(new byte[]{9, 8, 7});
        // The test expects a null write to add nothing: only 9, 8, 7 reach the printer.
        control.write(null);
        byte[] heard = new byte[3];
        int got = 0;
        while (got < 3) {
            // InputStream.read may return fewer bytes than asked for, so the offset is advanced
            // until all three are in.
            got += printerHears.read(heard, got, 3 - got);
        }
        assertArrayEquals(new byte[]{9, 8, 7}, heard);

        // With fewer than 256 bytes received, the count rides in the top byte.
        assertEquals(3 + (5 << 24), control.close());
        shadowOf(adapter).setEnabled(false);
        // Once the adapter is off, both the state and a fresh open report -128.
        assertEquals(-128, control.getState());
        assertEquals(-128, control.open());
    }

    @Test
    public void aQueueLongerThanTheSendRingWaitsForRoom() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        InputStream printerHears = shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID())).getOutputStreamSink();
        BluetoothControl control = connect(device);

        // A 300000-byte page far exceeds the send ring. The repeating 0 to 250 pattern shows any
        // dropped or reordered chunk in the final array compare.
        byte[] page = new byte[300000];
        for (int i = 0; i < page.length; i++) {
            page[i] = (byte) (i % 251);
        }
        // write blocks until the ring has room, so it runs on its own thread while this one drains
        // the sink; on one thread neither side could proceed.
        Thread caller = new Thread(() -> control.write(page));
        caller.start();
        byte[] heard = new byte[page.length];
        int got = 0;
        while (got < page.length) {
            got += printerHears.read(heard, got, page.length - got);
        }
        caller.join();
        assertArrayEquals(page, heard);
        control.close();
    }
}
