/*
 * Walks IntroActivity's first-launch path under Robolectric. The path runs from the permission
 * notice through the camera request to CameraViewActivity, plus the path where the camera is
 * refused. The steps must happen in the order the activity does them. The notice result triggers
 * the permission request, and the grant callback leads to a delayed start of the camera screen.
 * Both tests report a camera present, and the second test skips the notice by storing its flag
 * beforehand.
 */
package dalrotix.nemonicscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import app.printing.StoragePaths;
import dalrotix.nemonicscan.camera.CameraViewActivity;
import dalrotix.nemonicscan.common.permissions.PermissionsNotifyActivity;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
    }

    @Test
    public void firstRunShowsNoticeThenAsksCameraAndOpensCamera() {
        ActivityController<IntroActivity> controller = Robolectric.buildActivity(IntroActivity.class).setup();
        IntroActivity intro = controller.get();
        ShadowActivity shadow = shadowOf(intro);
        // A short idle lets work posted during setup run, which is what opens the notice.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        // The notice opens first.
        ShadowActivity.IntentForResult notice = shadow.getNextStartedActivityForResult();
        assertEquals(PermissionsNotifyActivity.class.getName(), notice.intent.getComponent().getClassName());

        // Confirm stores the flag, and its result reruns the checks, which ask for the camera.
        PermissionsNotifyActivity notify = Robolectric.buildActivity(PermissionsNotifyActivity.class, notice.intent).setup().get();
        // Back is swallowed on the notice screen; only the confirm button closes it.
        notify.onBackPressed();
        assertTrue(!notify.isFinishing());
        notify.findViewById(R.id.bt_confirm).performClick();
        assertTrue(notify.isFinishing());
        // Confirming stores 0; the -1 default would show the key was never written.
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app).getInt("permissionNotifyConfirm", -1));
        // The result is delivered as cancelled, which is enough to rerun the checks and reach the
        // camera request.
        shadow.receiveResult(notice.intent, android.app.Activity.RESULT_CANCELED, null);

        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);

        // Earlier starts are cleared so that the next check sees only what follows the grant.
        shadow.clearNextStartedActivities();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        intro.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Nothing has started after 1200 ms, but it has after another 100 ms. So the camera screen
        // opens after a delay that ends between 1.2 s and 1.3 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertNull(shadow.peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        Intent camera = shadow.getNextStartedActivity();
        assertEquals(CameraViewActivity.class.getName(), camera.getComponent().getClassName());
        assertTrue(intro.isFinishing());
        // Opening the camera also points StoragePaths at the app's files folder.
        assertEquals(intro.getFilesDir().getAbsolutePath() + "/cropped/", StoragePaths.croppedDir);
    }

    @Test
    public void refusedCameraShowsCautionAndCloses() {
        // With the confirm flag already stored, no notice appears, and setup asks for the camera
        // directly.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("permissionNotifyConfirm", 0).commit();
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(intro).getLastRequestedPermission();
        intro.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        // The toast is posted to the looper, so it must be idled before it can be read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.intro_permission_caution_camera), ShadowToast.getTextOfLatestToast());
        assertTrue(intro.isFinishing());
    }
}
