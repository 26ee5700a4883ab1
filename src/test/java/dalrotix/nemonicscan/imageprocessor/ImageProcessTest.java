/*
 * Checks that each ImageProcess entry point turns a synthetic scan into a pure black-and-white
 * bitmap of the same size. setUp writes a grayscale PNG to app storage and keeps its path. Each
 * test passes that path to one ImageProcess.getInstance() method and checks the result with
 * assertBlackAndWhite, which needs the stroke black, the paper white and no other color anywhere.
 */
package dalrotix.nemonicscan.imageprocessor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ImageProcessTest {
    private String path;

    /**
     * 120x120 light paper (gray 200) with a dark "text" stroke (gray 40) across rows 57 to 62.
     */
    @Before
    public void setUp() throws Exception {
        int[] pixels = new int[120 * 120];
        for (int i = 0; i < pixels.length; i++) {
            int row = i / 120;
            int col = i % 120;
            // Only columns 20 to 99 of those rows are stroke, so the ends of rows 57 to 62 stay
            // paper.
            int gray = (row >= 57 && row < 63 && col >= 20 && col < 100) ? 40 : 200;
            pixels[i] = Color.rgb(gray, gray, gray);
        }
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "scan.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(pixels, 120, 120, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        path = file.getAbsolutePath();
    }

    private static void assertBlackAndWhite(Bitmap bitmap) {
        assertEquals(120, bitmap.getWidth());
        assertEquals(120, bitmap.getHeight());
        // getPixel takes x then y, so (60, 59) is column 60 of row 59, inside the stroke, and (60,
        // 10) is paper far above it.
        assertEquals(Color.BLACK, bitmap.getPixel(60, 59));
        assertEquals(Color.WHITE, bitmap.getPixel(60, 10));
        int[] pixels = new int[120 * 120];
        bitmap.getPixels(pixels, 0, 120, 0, 0, 120, 120);
        for (int pixel : pixels) {
            if (pixel != Color.BLACK && pixel != Color.WHITE) {
                throw new AssertionError("not black or white: " + Integer.toHexString(pixel));
            }
        }
    }

    @Test
    public void adaptiveThresholdMakesTextBlackAndPaperWhite() {
        assertBlackAndWhite(ImageProcess.getInstance().adaptiveThreshold(path, 13));
        // The same call with 12 instead of 13 is expected to give null rather than a bitmap.
        assertNull(ImageProcess.getInstance().adaptiveThreshold(path, 12));
    }

    @Test
    public void filterPipelineMakesTextBlackAndPaperWhite() {
        assertBlackAndWhite(ImageProcess.getInstance().applyFilterPipeline(path));
    }

    @Test
    public void enhanceTextMakesTextBlackAndPaperWhite() {
        assertBlackAndWhite(ImageProcess.getInstance().enhanceText(path));
    }

    @Test
    public void customThresholdSplitsAtTheGivenLevel() {
        // At 93 the stroke's gray 40 falls below the level and the paper's gray 200 above it, so
        // each lands on one side.
        assertBlackAndWhite(ImageProcess.getInstance().applyImageFilter(path, 93));
        // Above the paper's gray, the paper turns black too.
        assertEquals(Color.BLACK, ImageProcess.getInstance().applyImageFilter(path, 210).getPixel(60, 10));
    }

    @Test
    public void missingFileGivesNull() {
        assertNull(ImageProcess.getInstance().enhanceText(path + ".missing"));
    }
}
