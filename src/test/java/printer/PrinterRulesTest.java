/*
 * Checks the printers' byte-level rules. Sam4sPrinter's private decoders are called by reflection
 * with single bytes, and ThermalPrinter is checked against the exact bytes and pixels it produces.
 * decodeStatus keeps state between calls, so the order of bytes within a test matters.
 */
package printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class PrinterRulesTest {

    /**
     * Finds the private method that takes one byte and narrows b to a byte, so 0x9c arrives as
     * -100; the boxed result is unboxed to int.
     */
    private static int call(Sam4sPrinter printer, String method, int b) throws Exception {
        Method m = Sam4sPrinter.class.getDeclaredMethod(method, byte.class);
        m.setAccessible(true);
        return (int) m.invoke(printer, (byte) b);
    }

    @Test
    public void statusBytesDecode() throws Exception {
        Sam4sPrinter printer = new Sam4sPrinter(RuntimeEnvironment.getApplication(), true);
        assertEquals(0, call(printer, "decodeStatus", 0x12));
        assertEquals(4, call(printer, "decodeStatus", 0x16));
        assertEquals(8, call(printer, "decodeStatus", 0x1e));
        assertEquals(2, call(printer, "decodeStatus", 'r'));
        assertEquals(0x10, call(printer, "decodeStatus", 'R'));
        // After 'T', the next 'R' yields -1 instead of 0x10, so decodeStatus remembers the byte
        // before.
        call(printer, "decodeStatus", 'T');
        assertEquals(-1, call(printer, "decodeStatus", 'R'));
        // After '=', the first '2' yields -1 and a repeated '2' yields 2.
        call(printer, "decodeStatus", '=');
        assertEquals(-1, call(printer, "decodeStatus", '2'));
        assertEquals(2, call(printer, "decodeStatus", '2'));
        assertEquals(-1, call(printer, "decodeStatus", 0x40));
    }

    @Test
    public void batteryBytesClassify() throws Exception {
        Sam4sPrinter printer = new Sam4sPrinter(RuntimeEnvironment.getApplication(), true);
        // Four bytes map to codes 0x101, 0x102, 0x201 and 0x202. 0x1e gives 8 here as it does in
        // decodeStatus, and 0x00 gives -1.
        assertEquals(0x101, call(printer, "classifyByte", 0x51));
        assertEquals(0x102, call(printer, "classifyByte", 0x11));
        assertEquals(0x201, call(printer, "classifyByte", 0x17));
        assertEquals(0x202, call(printer, "classifyByte", 0x13));
        assertEquals(8, call(printer, "classifyByte", 0x1e));
        assertEquals(2, call(printer, "classifyByte", 0x9c));
        assertEquals(-1, call(printer, "classifyByte", 0x00));
    }

    @Test
    public void imagesPackOneBitPerPixelBehindTheRasterHeader() throws Exception {
        ThermalPrinter printer = new ThermalPrinter("printer");
        int w = 0xffffffff;
        int b = 0xff000000;
        // Row 0: black, white, 0xBFFFFF (black: packed RGB below 0xC0C0C0), 0xC0C0C0 (white), then
        // transparent 0 (white), 0x80000000 (black), and four black pixels to width 10.
        int[] pixels = {b, w, 0xffbfffff, 0xffc0c0c0, 0, 0x80000000, b, b, b, b,
                w, w, w, w, w, w, w, w, w, b};
        printer.printImage(Bitmap.createBitmap(pixels, 10, 2, Bitmap.Config.ARGB_8888), 12, 5);
        printer.cutPaper();
        // Expected: 1b 40, then the raster header 1d 76 30 00 with (10 + 7) / 8 = 2 bytes per row
        // and 2 rows, each as low byte then high byte, then 2 bytes per row, then 1b 69 from
        // cutPaper. Row 1 is nine white pixels and one black, so 00000000 01000000, with padding
        // bits 0. The 12 and 5 arguments leave the 10x2 size unchanged.
        byte[] expected = {0x1b, 0x40, 0x1d, 0x76, 0x30, 0x00, 2, 0, 2, 0,
                (byte) 0b10100111, (byte) 0b11000000, 0, (byte) 0b01000000, 0x1b, 0x69};
        assertArrayEquals(expected, printer.output.toByteArray());
        // clearBuffer empties the output stream.
        printer.clearBuffer();
        assertEquals(0, printer.output.size());
    }

    @Test
    public void scalingKeepsPixelsAtWholeStepsAndIsOpaque() throws Exception {
        int[] pixels = new int[16];
        for (int i = 0; i < 16; i++) {
            // Even pixels are fully transparent white; odd ones are opaque 0xff102030.
            pixels[i] = (i % 2 == 0) ? 0x00ffffff : 0xff102030;
        }
        Bitmap scaled = new ThermalPrinter("printer").scaleBitmap(Bitmap.createBitmap(pixels, 4, 4, Bitmap.Config.ARGB_8888), 4, 4);
        // Same-size scaling makes the transparent white opaque and keeps the opaque color exact,
        // without blending it with its neighbours.
        assertEquals(0xffffffff, scaled.getPixel(0, 0));
        assertEquals(0xff102030, scaled.getPixel(1, 0));
        // A 2x3 target gives width 2.
        assertEquals(2, new ThermalPrinter("printer").scaleBitmap(scaled, 2, 3).getWidth());
    }
}
