/*
 * start runs print on a new thread and hands its status to report; cancel flags the job,
 * interrupts the printer and reports -12 at once. report is synchronized and sends only the first
 * status, so after a cancel the worker's later result is dropped. print connects, checks printer
 * status, battery status and level, then sends the turned image with a cut and asks for status
 * again. Once the printer object exists, the connection is closed on every path.
 */
package printjob;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Handler;

import app.printing.AnalyticsTracker;
import app.printing.PrinterUtils;
import printer.Sam4sPrinter;
import printer.ThermalPrinter;

/**
 * Prints one memo on the stored printer over Bluetooth, off the UI thread, and posts exactly one
 * status to the handler (what = code): 0 printed, 2 paper out, 4 cover open, 8 overheat, 16/17
 * cutter, -2/-4/-8 link, -10 no printer, -12 cancelled, -64 timeout, -128 Bluetooth off, -256
 * nothing to print, -1000/-1001 battery low.
 */
public class PrintJob {
    /**
     * The lowest battery level, as the printer reports it, that still prints.
     */
    private static final int MIN_BATTERY_LEVEL = 10;

    private final Activity activity;
    private final Handler handler;
    /**
     * Volatile so the worker thread sees a cancel from the UI thread between steps.
     */
    private volatile boolean cancelled = false;
    private boolean reported = false;
    /**
     * Set by the worker; cancel reads it to stop a transfer in progress, and finds null before
     * printing has begun.
     */
    private Sam4sPrinter printer = null;

    public PrintJob(Activity activity, Handler handler) {
        this.activity = activity;
        this.handler = handler;
    }

    public void start(final Bitmap bitmap, final int memoSize, final int stickyRotation) {
        new Thread(() -> report(print(bitmap, memoSize, stickyRotation))).start();
    }

    public void cancel() {
        cancelled = true;
        Sam4sPrinter current = printer;
        if (current != null) {
            current.cancel();
        }
        report(-12);
    }

    private synchronized void report(int status) {
        if (!reported) {
            reported = true;
            handler.sendEmptyMessage(status);
        }
    }

    private int print(Bitmap bitmap, int memoSize, int stickyRotation) {
        String mac = PrinterUtils.getLastPrinterMac(activity);
        String name = PrinterUtils.getLastPrinterName(activity);
        if (mac.isEmpty()) {
            return -10;
        }
        if (bitmap == null) {
            return -256;
        }
        printer = new Sam4sPrinter(activity, true);
        try {
            int result = printer.connect(0, mac);
            if (result < 0) {
                // Bluetooth off (-128) passes through; any other connect failure is reported as a
                // lost link.
                return result == -128 ? -128 : -8;
            }
            boolean mini = PrinterUtils.isMini(name);
            result = toStatus(printer.getStatus(mini));
            if (result != 0) {
                return result;
            }
            result = printer.readBatteryStatus();
            if (result != 0) {
                // A positive battery status means low battery; a negative one is a printer error.
                return result > 0 ? -1000 : toStatus(result);
            }
            result = printer.readBatteryLevel();
            if (result < 0) {
                return toStatus(result);
            }
            // Level 9 gives -1001; level 10 prints.
            if (result < MIN_BATTERY_LEVEL) {
                return -1001;
            }
            // This is the last point to stop before the image is sent.
            if (cancelled) {
                return -12;
            }

            ThermalPrinter commands = new ThermalPrinter(name);
            Bitmap page = turnForStickySide(bitmap, memoSize, stickyRotation);
            commands.printImage(page, page.getWidth(), page.getHeight());
            commands.cutPaper();
            printer.print(commands);
            // The status query queues behind the image, so its answer comes once every byte is
            // out, and tells whether the page printed.
            result = toStatus(printer.getStatus(mini));
            if (result == 0) {
                AnalyticsTracker.getInstanceFromContext(activity).logPrintEvent(
                        name, PrinterUtils.getLastCartridgeColor(activity), memoSize, 1);
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            // An exception during a cancel is reported as the cancel rather than as a lost link.
            return cancelled ? -12 : -8;
        } finally {
            // Runs for every return after the printer is created, including a failed connect.
            printer.disconnect();
        }
    }

    /**
     * Printer answers to status codes: a cancel while waiting is -12, a lost link -8.
     */
    private int toStatus(int result) {
        // A cancel overrides any answer; other values, such as 2 for paper out, pass through
        // unchanged.
        if (cancelled || result == -48) {
            return -12;
        }
        if (result == -32 || result == -1) {
            return -8;
        }
        return result;
    }

    /**
     * The adhesive edge is the top of a square note and the left of the long paper, so the
     * chosen sticky side (0 top, 90 right, 180 bottom, 270 left) is turned onto it.
     */
    private Bitmap turnForStickySide(Bitmap bitmap, int memoSize, int stickyRotation) {
        int adhesiveEdge = memoSize == 2 ? 0 : 270;
        // Adding 360 before the second modulo keeps the turn in 0..359. For the square note
        // (memoSize 2) with sticky side 90, (0 - 90) % 360 = -90, which becomes 270. Long paper
        // with sticky side 270 gives 0, and the bitmap itself is returned, not a copy.
        int turn = ((adhesiveEdge - stickyRotation) % 360 + 360) % 360;
        if (turn == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(turn);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
