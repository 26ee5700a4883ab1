/*
 * Drives CropViewActivity under Robolectric against a gallery picture to check corner dragging,
 * clamping, resetting, confirming and failure to load. setUp points StoragePaths at the app's
 * files directory, writes a red-and-blue PNG and stores its path in SessionStore, where the
 * activity reads it as the gallery file. open starts the activity with fixed extras and waits for
 * the overlay to hold real corners. drag then feeds touch sequences to the overlay, and each test
 * reads back the overlay's points, the started intent, the result code or the latest toast.
 */
package dalrotix.nemonicscan.modified.crop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static dalrotix.nemonicscan.modified.preview.PreviewActivityTest.idleUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Map;

import app.printing.CornerQuad;
import app.printing.SessionStore;
import app.printing.StoragePaths;
import dalrotix.nemonicscan.R;
import dalrotix.nemonicscan.modified.preview.PreviewActivity;

@RunWith(RobolectricTestRunner.class)
public class CropViewActivityTest {
    private static final int RED = 0xffff0000;
    private static final int BLUE = 0xff0000ff;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // updatePaths must follow the rootDir assignment so the derived directories, such as
        // croppedDir read after confirming, sit under the test's files directory.
        StoragePaths.rootDir = app.getFilesDir().getAbsolutePath();
        StoragePaths.updatePaths();
        // 200x160: the left half red, the right half blue.
        int[] pixels = new int[200 * 160];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = (i % 200) < 100 ? RED : BLUE;
        }
        File picture = new File(app.getFilesDir(), "gallery.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(pixels, 200, 160, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Clearing first keeps text left by an earlier test from reaching the activity.
        SessionStore.getInstance().clear();
        SessionStore.getInstance().setText(picture.getAbsolutePath());
    }

    /**
     * isFirstOpen is the only extra that varies here; with it false, an untouched confirm ends
     * with result code 2 instead of cropping.
     */
    private CropViewActivity open(boolean firstOpen) throws InterruptedException {
        Intent intent = new Intent(app, CropViewActivity.class)
                .putExtra("isPictureFromCamera", false)
                .putExtra("isCropViewCalledFromPreview", false)
                .putExtra("lastCameraOrientation", 90)
                .putExtra("selectedCameraMemoSize", true)
                .putExtra("cropPoints", new CornerQuad())
                .putExtra("isFirstOpen", firstOpen);
        CropViewActivity activity = Robolectric.buildActivity(CropViewActivity.class, intent).setup().get();
        CropOverlay overlay = activity.findViewById(R.id.col_view);
        // Corner 3 holds the displayed image's width and height once laid out, so a positive x and
        // a measured image view mean the points are ready to read.
        idleUntil(() -> overlay.getPoints().get(3).x > 0 && activity.findViewById(R.id.iv_crop_photo).getWidth() > 0);
        return activity;
    }

    /**
     * Points are in the overlay's content space while touches arrive in view space, so each
     * coordinate is shifted by the padding. The down, move and up events, 10 ms apart, make one
     * complete drag.
     */
    private static void drag(CropOverlay overlay, float padding, PointF from, PointF to) {
        long now = SystemClock.uptimeMillis();
        overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, from.x + padding, from.y + padding, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, to.x + padding, to.y + padding, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, to.x + padding, to.y + padding, 0));
    }

    @Test
    public void confirmCropsTheFramedQuarterAndOpensThePreview() throws Exception {
        CropViewActivity activity = open(true);
        CropOverlay overlay = activity.findViewById(R.id.col_view);
        float padding = app.getResources().getDimension(R.dimen.activity_crop_overlay_padding);
        Map<Integer, PointF> whole = overlay.getPoints();
        // Corner 0 is top-left at (0, 0) and corner 3 is bottom-right, so half of corner 3 is the
        // centre of the displayed image.
        float halfWidth = whole.get(3).x / 2;
        float halfHeight = whole.get(3).y / 2;
        // Moving corners 1, 2 and 3 to the middle of the top edge, the middle of the left edge and
        // the centre frames the top-left quarter, which lies wholly in the red half.
        drag(overlay, padding, whole.get(1), new PointF(halfWidth, 0));
        drag(overlay, padding, whole.get(2), new PointF(0, halfHeight));
        drag(overlay, padding, whole.get(3), new PointF(halfWidth, halfHeight));
        assertTrue(overlay.isEdited());

        activity.findViewById(R.id.ib_crop_bottom_confirm).performClick();
        idleUntil(activity::isFinishing);

        Intent preview = shadowOf(activity).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
        Bitmap cropped = BitmapFactory.decodeFile(StoragePaths.croppedDir + "cropped.png");
        assertNotNull(cropped);
        // A quarter keeps the picture's 200 by 160 shape, so the cropped ratio stays near 1.25.
        assertEquals(200f / 160f, (float) cropped.getWidth() / cropped.getHeight(), 0.01f);
        assertEquals(RED, cropped.getPixel(cropped.getWidth() / 2, cropped.getHeight() / 2));
        // A wider than 1.15 crop from the gallery becomes a landscape memo.
        assertFalse(preview.getBooleanExtra("selectedCameraMemoSize", true));
        assertEquals(0, preview.getIntExtra("lastCameraOrientation", 90));
    }

    @Test
    public void cornersStayInsideTheImageAndTheSecondEndPointTapResetsThem() throws Exception {
        CropViewActivity activity = open(false);
        CropOverlay overlay = activity.findViewById(R.id.col_view);
        float padding = app.getResources().getDimension(R.dimen.activity_crop_overlay_padding);
        Map<Integer, PointF> whole = overlay.getPoints();

        // Dragging corner 0 to (-50, -50), outside the image, must leave it clamped at the origin.
        drag(overlay, padding, whole.get(0), new PointF(-50, -50));
        assertEquals(new PointF(0, 0), overlay.getPoints().get(0));
        drag(overlay, padding, whole.get(3), new PointF(whole.get(3).x / 2, whole.get(3).y / 2));
        assertEquals(whole.get(3).x / 2, overlay.getPoints().get(3).x, 0.01f);

        // The first tap keeps the moved corner 3; only the second restores every corner to the
        // whole-image frame.
        activity.findViewById(R.id.ib_crop_bottom_end_point).performClick();
        assertEquals(whole.get(3).x / 2, overlay.getPoints().get(3).x, 0.01f);
        activity.findViewById(R.id.ib_crop_bottom_end_point).performClick();
        assertEquals(whole, overlay.getPoints());
    }

    @Test
    public void unchangedConfirmReturnsTwo() throws Exception {
        CropViewActivity activity = open(false);
        activity.findViewById(R.id.ib_crop_bottom_confirm).performClick();
        // With isFirstOpen false and no corner moved, the click finishes the activity at once,
        // with no waiting.
        assertTrue(activity.isFinishing());
        assertEquals(2, shadowOf(activity).getResultCode());
    }

    @Test
    public void withoutAPictureItToastsAndCloses() throws Exception {
        // With no stored path and a camera source, the activity finishes during setup, so no
        // waiting is needed.
        SessionStore.getInstance().clear();
        CropViewActivity activity = Robolectric.buildActivity(CropViewActivity.class,
                new Intent(app, CropViewActivity.class).putExtra("isPictureFromCamera", true)
                        .putExtra("cropPoints", new CornerQuad())).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(app.getString(R.string.crop_failed_to_load_original_photo), ShadowToast.getTextOfLatestToast());

        // A gallery file that is gone closes the screen the same way.
        ShadowToast.reset();
        // Robolectric otherwise decodes unreadable image data into a placeholder bitmap; turning
        // that off makes the missing file decode to null.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        SessionStore.getInstance().setText(new File(app.getFilesDir(), "gone.png").getAbsolutePath());
        CropViewActivity gallery = Robolectric.buildActivity(CropViewActivity.class,
                new Intent(app, CropViewActivity.class).putExtra("isPictureFromCamera", false)
                        .putExtra("cropPoints", new CornerQuad())).setup().get();
        // The looper is run until the gallery load has closed the screen, unlike the camera case
        // above, which is checked at once.
        idleUntil(gallery::isFinishing);
        assertTrue(gallery.isFinishing());
        assertEquals(app.getString(R.string.crop_failed_to_load_original_photo), ShadowToast.getTextOfLatestToast());
    }
}
