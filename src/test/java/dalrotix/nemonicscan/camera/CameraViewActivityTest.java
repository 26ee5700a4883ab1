/*
 * Exercises CameraViewActivity end to end without a camera. Each test gets a reported camera, a
 * granted camera permission and storage under the app's files folder. A capture builds a JPEG that
 * the real camera would hand back, then calls the activity's picture callback directly. It then
 * waits for the background save, and checks the intent that starts PreviewActivity and the cropped
 * file it left. Other tests cover the frame stored on the rectangle toggle and the corner sorting
 * of the overlay. They also cover the sensor listener's lifecycle, closing with a double back, the
 * settings and sign-in path, and the gallery pick into the crop screen. Shared state in
 * StoragePaths, SessionStore and the default preferences carries over between steps.
 */
package dalrotix.nemonicscan.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static dalrotix.nemonicscan.modified.preview.PreviewActivityTest.idleUntil;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

import app.printing.CornerQuad;
import app.printing.SessionStore;
import app.printing.StoragePaths;
import dalrotix.nemonicscan.R;
import dalrotix.nemonicscan.dropbox.LoginActivity;
import dalrotix.nemonicscan.modified.crop.CropViewActivity;
import dalrotix.nemonicscan.modified.preview.PreviewActivity;
import dalrotix.nemonicscan.settings.SettingsViewActivity;

@RunWith(RobolectricTestRunner.class)
public class CameraViewActivityTest {
    private Application app;
    private SharedPreferences preferences;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        preferences = PreferenceManager.getDefaultSharedPreferences(app);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Setting the root and then running updatePaths puts every derived folder, the cropped one
        // included, under this app's files folder.
        StoragePaths.rootDir = app.getFilesDir().getAbsolutePath();
        StoragePaths.updatePaths();
    }

    private CameraViewActivity openCamera() {
        CameraViewActivity activity = Robolectric.buildActivity(CameraViewActivity.class).setup().get();
        // The idle lets layout and posted work finish, so the views have sizes and the overlay its
        // points.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        return activity;
    }

    /**
     * Shoots, playing the camera: its picture callback gets a landscape JPEG of the preview's
     * turned size, which the app turns upright. Upright, the scene is grey with a black band over
     * the middle third of the frame drawn on screen.
     */
    private static void capture(CameraViewActivity activity) throws Exception {
        View cameraLayout = activity.findViewById(R.id.rl_camera_view_layout);
        CameraOverlayView overlay = activity.findViewById(R.id.cclol_camera_overlay);
        int width = cameraLayout.getWidth();
        int height = cameraLayout.getHeight();
        assertTrue(width > 0 && height > 0);
        Map<Integer, PointF> drawn = overlay.getPoints();
        // The overlay's top-left corner is moved into the camera layout's coordinates: add the
        // overlay's top, then take away the layout's top.
        float frameTop = drawn.get(0).y + overlay.getTop() - cameraLayout.getTop();
        float frameHeight = drawn.get(2).y - drawn.get(0).y;
        // Column x of the landscape picture is row x of the upright scene.
        int[] pixels = new int[height * width];
        for (int i = 0; i < pixels.length; i++) {
            float row = i % height - frameTop;
            pixels[i] = row >= frameHeight / 3 && row < frameHeight * 2 / 3 ? Color.BLACK : 0xff808080;
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(pixels, height, width, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.JPEG, 90, jpeg);

        // There is no camera to call back, so after the shoot click the private pictureCallback
        // field is read reflectively and fed the JPEG.
        activity.findViewById(R.id.ib_camera_option_shoot).performClick();
        Field callbackField = CameraViewActivity.class.getDeclaredField("pictureCallback");
        callbackField.setAccessible(true);
        ((Camera.PictureCallback) callbackField.get(activity)).onPictureTaken(jpeg.toByteArray(), null);
    }

    /** Shoots and returns cropped.png once the preview is started. */
    private static Bitmap captureAndOpenPreview(CameraViewActivity activity, boolean square) throws Exception {
        capture(activity);
        ShadowActivity shadow = shadowOf(activity);
        // Saving runs off the main thread, so the looper is idled until the preview intent
        // appears.
        idleUntil(() -> shadow.peekNextStartedActivity() != null);
        Intent preview = shadow.getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertTrue(preview.getBooleanExtra("isPictureFromCamera", false));
        // The default is the opposite of the expected value, so a missing extra fails the check.
        assertEquals(square, preview.getBooleanExtra("selectedCameraMemoSize", !square));
        assertEquals(90, preview.getIntExtra("lastCameraOrientation", 0));
        return BitmapFactory.decodeFile(StoragePaths.croppedDir + "cropped.png");
    }

    /** The black band must fill the middle third of the cropped picture, as it did the frame. */
    private static void assertBandInTheMiddleThird(Bitmap cropped) {
        int height = cropped.getHeight();
        int first = -1;
        int last = -1;
        for (int y = 0; y < height; y++) {
            // The centre column is sampled, and a red channel under 64 counts as band, which
            // tolerates JPEG noise in the black.
            if (Color.red(cropped.getPixel(cropped.getWidth() / 2, y)) < 64) {
                if (first < 0) first = y;
                last = y;
            }
        }
        // Allowing 2% of the height absorbs the rounding from turning, cropping and scaling.
        assertEquals(height / 3f, first, height * 0.02f);
        assertEquals(height * 2 / 3f, last, height * 0.02f);
    }

    @Test
    public void captureCropsWhatTheDrawnFrameShowsAndOpensThePreview() throws Exception {
        CameraViewActivity activity = openCamera();
        // The preview is shorter than its layout here, which centres it below the screen's top.
        assertTrue(activity.findViewById(R.id.rl_camera_view_layout).getTop() > 0);
        Bitmap square = captureAndOpenPreview(activity, true);
        assertEquals(square.getWidth(), square.getHeight());
        assertBandInTheMiddleThird(square);

        // The size toggle switches to the rectangle frame before the second shot.
        activity.findViewById(R.id.iv_camera_option2_capture_size).performClick();
        Bitmap rectangle = captureAndOpenPreview(activity, false);
        assertTrue(rectangle.getHeight() > rectangle.getWidth());
        assertBandInTheMiddleThird(rectangle);
    }

    @Test
    public void aFailedSaveIsToldAndClearsTheSession() throws Exception {
        CameraViewActivity activity = openCamera();
        File blocker = new File(app.getFilesDir(), "blocker");
        blocker.createNewFile();
        // croppedDir is pointed beneath a regular file, so no folder can be made and the save
        // fails.
        StoragePaths.croppedDir = blocker.getAbsolutePath() + "/";
        capture(activity);

        String failure = app.getString(R.string.camera_view_fail_to_save_as_file);
        idleUntil(() -> failure.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(failure, ShadowToast.getTextOfLatestToast());
        // A failed save leaves no session data and starts no preview.
        assertEquals(null, SessionStore.getInstance().getData());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void rectangleToggleStoresTheTallerFrame() {
        CameraViewActivity activity = openCamera();
        int back = (int) app.getResources().getDimension(R.dimen.activity_preview_memo_full_back);
        int margin = (int) app.getResources().getDimension(R.dimen.activity_preview_memo_full_margin);
        // The square frame's height is back − margin as stored, with no rounding.
        float squareHeight = preferences.getFloat("positionY3ForPictureCrop", 0) - preferences.getFloat("positionY1ForPictureCrop", 0);
        assertEquals(back - margin, squareHeight, 0.01f);

        activity.findViewById(R.id.iv_camera_option2_capture_size).performClick();
        float width = preferences.getFloat("positionX2ForPictureCrop", 0) - preferences.getFloat("positionX1ForPictureCrop", 0);
        float height = preferences.getFloat("positionY3ForPictureCrop", 0) - preferences.getFloat("positionY1ForPictureCrop", 0);
        // The rectangle frame is 1.3 times back, less the margin, rounded down to even. Back 301
        // and margin 20 give 391 − 20 = 371, stored as 370. Its width, 281, is stored as 280.
        int expected = back * 13 / 10 - margin;
        assertEquals(expected - expected % 2, height, 0.01f);
        assertEquals((back - margin) - (back - margin) % 2, width, 0.01f);
    }

    @Test
    public void everyCornerOfATiltedOrSkewedFrameKeepsItsOwnKey() {
        CameraOverlayView overlay = new CameraOverlayView(app, null);
        PointF topLeft = new PointF(0, 0);
        PointF topRight = new PointF(100, 10);
        PointF bottomLeft = new PointF(80, 100);
        PointF bottomRight = new PointF(100, 100);
        // The corners are given shuffled. The centroid is (70, 52.5), so bottomLeft at x = 80 sits
        // right of it. A plain centroid split would give it the same key as bottomRight, and the
        // map would then hold fewer than four keys.
        Map<Integer, PointF> corners = overlay.classifyPointsByQuadrant(Arrays.asList(bottomRight, topLeft, bottomLeft, topRight));
        assertEquals(4, corners.size());
        assertEquals(topLeft, corners.get(0));
        assertEquals(topRight, corners.get(1));
        assertEquals(bottomLeft, corners.get(2));
        assertEquals(bottomRight, corners.get(3));
    }

    @Test
    public void theOrientationListenerStopsWhileTheScreenIsStopped() {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // The accelerometer has to exist, or the activity would have no sensor to listen to.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        ActivityController<CameraViewActivity> controller = Robolectric.buildActivity(CameraViewActivity.class).setup();
        assertFalse(shadowOf(sensors).getListeners().isEmpty());
        // Stopping removes the listener, and restarting through resume registers it again.
        controller.pause().stop();
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        controller.restart().start().resume();
        assertFalse(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void secondBackWithinThreeSecondsCloses() {
        CameraViewActivity activity = openCamera();
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(app.getString(R.string.camera_view_terminate_app), ShadowToast.getTextOfLatestToast());
        // Waiting 3.1 s lets the first press expire. The next press counts as a new first press,
        // and only the one after it closes the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void settingsOpensTheDropboxSignIn() {
        CameraViewActivity activity = openCamera();
        activity.findViewById(R.id.iv_camera_option_more).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsViewActivity.class.getName(), settings.getComponent().getClassName());

        SettingsViewActivity settingsActivity = Robolectric.buildActivity(SettingsViewActivity.class, settings).setup().get();
        settingsActivity.findViewById(R.id.tv_settings_dropbox).performClick();
        Intent login = shadowOf(settingsActivity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

        // No sign-in has happened: no token is stored and the screen stays.
        preferences.edit().putString("access-token", "old").commit();
        LoginActivity loginActivity = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        assertFalse(loginActivity.isFinishing());
        assertEquals(null, preferences.getString("access-token", null));
    }

    @Test
    public void galleryPickOpensTheCropScreen() throws Exception {
        // Reading images needs this permission before the gallery button opens the picker.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        CameraViewActivity activity = openCamera();
        // The crop-position flag is set before picking; the pick removes it, which is checked
        // below.
        preferences.edit().putBoolean("isCropPositionExisted", true).commit();
        File picture = new File(app.getFilesDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        activity.findViewById(R.id.iv_camera_option_gallery).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // A file URI is returned, so the path can be resolved without the media store.
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        shadowOf(Looper.getMainLooper()).idle();

        Intent crop = shadow.getNextStartedActivity();
        assertEquals(CropViewActivity.class.getName(), crop.getComponent().getClassName());
        assertFalse(crop.getBooleanExtra("isPictureFromCamera", true));
        assertTrue(crop.getBooleanExtra("isFirstOpen", false));
        // The crop screen opens on its first run with an empty CornerQuad.
        assertTrue(((CornerQuad) crop.getParcelableExtra("cropPoints")).isEmpty());
        assertEquals(picture.getAbsolutePath(), SessionStore.getInstance().getText());
        assertFalse(preferences.contains("isCropPositionExisted"));

        // A picked image that the media store has no row for still opens the crop screen, with no
        // path, which that screen tells.
        activity.findViewById(R.id.iv_camera_option_gallery).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        pick = shadow.getNextStartedActivityForResult();
        shadow.receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/4242")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CropViewActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        assertEquals(null, SessionStore.getInstance().getText());
    }
}
