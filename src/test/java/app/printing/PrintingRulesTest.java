/*
 * Pins the printing helpers' rules with fixed inputs and expected outputs. The rules covered are
 * how printer names map to cartridge types and colour codes, and where saved bitmaps go. They also
 * cover how bitmaps are turned and recycled, how CornerQuad turns, scales and survives a Parcel,
 * and how StoragePaths derives its folders from one root. The tests in it are independent, but
 * StoragePaths and the stored printer name are shared across them.
 */
package app.printing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Parcel;

import app.image.BitmapFilterChain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PrintingRulesTest {

    @Test
    public void cartridgeNamesDecode() {
        // The expected type codes are 0 for a single colour suffix, 1 for a label code, 2 for a
        // mini code and -1 for no suffix.
        assertEquals(0, PrinterUtils.getCartridgeType("Printer_Y"));
        assertEquals(1, PrinterUtils.getCartridgeType("Printer_L3"));
        assertEquals(2, PrinterUtils.getCartridgeType("Printer_m1"));
        assertEquals(-1, PrinterUtils.getCartridgeType("Printer"));
        // Only some suffixes parse: "yellow" gives 1, "L3" gives 10, while "l1" and a name without
        // an underscore give -1.
        assertEquals(1, PrinterUtils.parseCartridgeColor("X_yellow"));
        assertEquals(-1, PrinterUtils.parseCartridgeColor("X_l1"));
        assertEquals(10, PrinterUtils.parseCartridgeColor("X_L3"));
        assertEquals(-1, PrinterUtils.parseCartridgeColor("X"));
        assertTrue(PrinterUtils.isNotLabel("Printer"));
        assertTrue(PrinterUtils.isMini("Printer_m4"));
        // Only the shape is checked: six dash-separated digit groups, the first of four digits,
        // since the actual time varies.
        assertTrue(PrinterUtils.currentTimestamp().matches("\\d{4}-\\d{2}-\\d{2}-\\d{2}-\\d{2}-\\d{2}"));
    }

    @Test
    public void storedNameSetsTheColourIndexWithCodesFirst() {
        Application app = RuntimeEnvironment.getApplication();
        // With both a colour letter and a code in the stored name, the code decides the index
        // (12), not the letter.
        PrinterUtils.setLastPrinterName(app, "Printer_B_L2");
        assertEquals(12, PrinterUtils.getLastCartridgeColor(app));
        PrinterUtils.setLastPrinterName(app, "Printer_P");
        assertEquals(7, PrinterUtils.getLastCartridgeColor(app));
        PrinterUtils.setLastPrinterName(app, "Printer");
        assertEquals(-1, PrinterUtils.getLastCartridgeColor(app));
    }

    @Test
    public void saveBitmapWritesNomediaAndFailsOnABadPath() {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "saved/");
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // The folder does not exist beforehand. Saving creates it and drops a .nomedia file beside
        // the picture.
        assertTrue(PrinterUtils.saveBitmap(bitmap, dir.getAbsolutePath() + "/", "a.png"));
        assertTrue(new File(dir, ".nomedia").exists());
        // The target path runs through the file a.png, so no folder can be made there and saving
        // reports false.
        assertFalse(PrinterUtils.saveBitmap(bitmap, dir.getAbsolutePath() + "/a.png/", "b.png"));
        Bitmap source = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
        // Turning a 4×2 bitmap by 90 degrees gives width 2. The source is recycled afterwards, so
        // turning it again gives null.
        assertEquals(2, PrinterUtils.rotateBitmap(source, 90).getWidth());
        assertTrue(source.isRecycled());
        assertNull(PrinterUtils.rotateBitmap(source, 90));
        // A whole turn of an immutable bitmap hands back the bitmap itself, still usable.
        Bitmap still = Bitmap.createBitmap(new int[8], 4, 2, Bitmap.Config.ARGB_8888);
        assertTrue(PrinterUtils.rotateBitmap(still, 360) == still);
        assertFalse(still.isRecycled());
    }

    @Test
    public void cornerQuadTurnsScalesAndParcels() {
        CornerQuad quad = new CornerQuad();
        assertTrue(quad.isEmpty());
        quad.setPointA(10, 20);
        quad.setPointB(40, 20);
        quad.setPointC(10, 30);
        quad.setPointD(40, 30);
        // The expected values fit (x, y) → (50 − y, x) in a 100×50 frame. Old C (10, 30) lands at
        // (20, 10), the new top-left corner, so it becomes A.
        CornerQuad turned = quad.rotate(-270, 100, 50);
        assertEquals(50 - 30, turned.getPointAX(), 0.001f);
        assertEquals(10, turned.getPointAY(), 0.001f);
        // Only quarter turns are handled; 45 degrees gives null.
        assertNull(quad.rotate(45, 100, 50));
        // Scaling x by 2 moves D from 40 to 80.
        assertEquals(80, quad.scale(2, 1).getPointDX(), 0.001f);
        quad.setColor(100);
        quad.setRotation(50);
        Parcel parcel = Parcel.obtain();
        quad.writeToParcel(parcel, 0);
        // The Parcel must be rewound to position 0 before reading, or the creator would read past
        // the written data.
        parcel.setDataPosition(0);
        CornerQuad copy = CornerQuad.CREATOR.createFromParcel(parcel);
        assertEquals(100, copy.getColor());
        assertEquals(50, copy.getRotation());
        assertEquals(30, copy.getPointCY(), 0.001f);
        parcel.recycle();
    }

    @Test
    public void anEmptyFilterChainHandsTheBitmapOn() {
        Bitmap bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        // A chain with no filters returns the very same bitmap, and null in gives null out.
        assertTrue(new BitmapFilterChain().applyFilters(bitmap) == bitmap);
        assertNull(new BitmapFilterChain().applyFilters(null));
        assertNull(SessionStore.captureView(null));
    }

    @Test
    public void storagePathsFollowTheRoot() {
        // rootDir is a static field, and the derived folders change only when updatePaths runs
        // after it is set. The value stays set for later tests.
        StoragePaths.rootDir = "/root-a";
        StoragePaths.updatePaths();
        assertEquals("/root-a/temp/dropbox/", StoragePaths.dropboxDir);
        assertEquals("/root-a/share/", StoragePaths.shareDir);
    }
}
