/*
 * Runs the start screen. It shows the system splash on Android 12 and later and goes fullscreen,
 * then walks a chain of checks before handing off to the camera screen. checkAndProceed is the
 * single entry point, re-run from onCreate, from the permission-notice result, from the settings
 * result and from permission-helper messages. Each check either passes or starts something
 * asynchronous and returns false, so the chain waits until a callback re-enters it. When all
 * checks pass, it sets the device flag, logs an access event and opens the camera screen after a
 * delay.
 */
package dalrotix.nemonicscan;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnticipateInterpolator;
import android.widget.Toast;

import app.printing.AnalyticsTracker;

import dalrotix.nemonicscan.camera.CameraViewActivity;
import dalrotix.nemonicscan.common.permissions.PermissionsNotifyActivity;

import app.printing.StoragePaths;
import app.printing.DeviceQuirks;

import androidx.activity.result.contract.ActivityResultContracts;

import permission.PermissionHelper;

import base.BaseActivity;

import androidx.core.splashscreen.SplashScreen;
import androidx.core.splashscreen.SplashScreenViewProvider;

/**
 * 앱 시작 화면 액티비티.
 *
 * 권한을 확인한 뒤 카메라 화면으로 이동합니다.
 */
public class IntroActivity extends BaseActivity {

    /**
     * 카메라 권한 처리
     */
    private PermissionHelper cameraHelper = null;
    private androidx.activity.result.ActivityResultLauncher<Intent> permissionsLauncher;
    private androidx.activity.result.ActivityResultLauncher<Intent> cameraPermissionLauncher;

    /**
     * 메시지 핸들러 (권한 요청 결과 처리)
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            // Only messages whose what and arg1 are both 16 are handled; an arg2 of 1 counts as
            // granted and any other value as refused.
            switch (msg.what) {
                case 16: {
                    if (msg.arg1 == 16) {
                        if (msg.arg2 == 1) { // 권한 있는 경우
                            checkAndProceed();
                        } else { // 권한 없는 경우
                            showToast(R.string.intro_permission_caution_camera);
                            finish(); // 카메라는 필수 권한
                        }
                    }
                    break;
                }
            }
        }
    };

    /**
     * 초기화
     */
    private void initCamera() {
        // 루트 디렉토리 설정
        StoragePaths.rootDir = this.getFilesDir().getAbsolutePath();
        StoragePaths.updatePaths();

        // Code 16 is matched again in messageHandler as both what and arg1, so changing it here
        // means changing both places.
        cameraHelper = new PermissionHelper(4, this, messageHandler, 16);
    }

    /**
     * 토스트 메시지 표시
     */
    private void showToast(final int id) {
        Toast.makeText(this, id, Toast.LENGTH_SHORT).show();
    }

    /**
     * 카메라 권한 확인 및 진행
     */
    private void checkAndProceed() {

        // A false result at any stage has already started its own follow-up (a screen, a finish or
        // a permission request), so the flow just stops until a callback calls this again.
        if (arePreChecksPassed()) {
            if (checkPermissionsAndCamera()) {
                if (isAccountReady()) {
                    initAppState();
                    scheduleCameraOpen();
                }
            }
        }
    }

    // 1. 사전 상태 체크
    private boolean arePreChecksPassed() {
        // Stops at the first failing readiness check; as written, all three return true.
        if (!isUpdateReady())
            return false;
        if (!isStorageReady())
            return false;
        if (!isConfigReady())
            return false;
        return true;
    }

    private boolean isStorageReady() {
        return true;
    }

    private boolean isConfigReady() {
        return true;
    }

    private boolean isUpdateReady() {
        return true;
    }

    // 2. 권한 및 카메라 체크
    private boolean checkPermissionsAndCamera() {
        // 권한 안내 확인 여부 → 카메라 존재 여부(없으면 종료) → 카메라 권한 순으로 확인
        // 권한 안내를 확인하지 않은 상태면 안내 화면을 띄움
        if (new PermissionsNotifyActivity().isPermissionNotifyConfirmed(this)) {
            if (PermissionHelper.hasCamera(this)) {
                // A false result leaves the flow waiting for a message on messageHandler, which
                // re-enters checkAndProceed.
                if (cameraHelper.checkPermission(16)) {
                    return true; // 권한 이미 있음
                }
            } else {
                showToast(R.string.camera_view_device_no_camera);
                finish();
            }
        } else {
            // The notice screen's result calls checkAndProceed, so this confirmation check runs
            // again.
            requestPermissionsDelayed();
        }

        // 권한 없으면 다음 단계로 진행하지 않음 (콜백/결과에 따라 다시 시도)
        return false;
    }

    private void registerLaunchers() {
        // Registered in onCreate, before the activity starts, as the Activity Result API requires;
        // launching happens later.
        permissionsLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> onPermissionsNotifyResult(result));

        cameraPermissionLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> onSettingsResult(result));
    }

    // 3. 계정 체크
    private boolean isAccountReady() {
        return true;
    }

    private void applyDeviceQuirks() {
        // LG 기기 여부 설정
        String manufacturer = Build.MANUFACTURER;
        // The case-sensitive contains matches names such as "LGE", and the ignore-case compare
        // also accepts "lge"; a plain "Lg" matches neither.
        if (manufacturer.contains("LG") || manufacturer.equalsIgnoreCase("lge")) {
            DeviceQuirks.isLgDevice = true;
        } else {
            DeviceQuirks.isLgDevice = false;
        }
    }

    private void initAppState() {
        applyDeviceQuirks();

        // 앱 접근 이벤트 기록
        logAppAccess();
    }

    private void onPermissionsNotifyResult(androidx.activity.result.ActivityResult result) {
        checkAndProceed();
    }

    private void onSettingsResult(androidx.activity.result.ActivityResult result) {
        checkAndProceed();
    }

    private void logAppAccess() {
        AnalyticsTracker.getInstanceFromContext(this)
                .logEvent("ScanApp_Access");
    }

    private void installSplashScreen() {
        // 스플래시 스크린 시스템 연동 (API 31+)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            // The exit listener is set only on API 31 and later; older versions skip splash
            // handling here.
            SplashScreen.installSplashScreen(this).setOnExitAnimationListener(splashScreen -> {
                exitSplashAnimation(splashScreen);
            });
        }
    }

    private void exitSplashAnimation(SplashScreenViewProvider splashScreen) {
        // Fades the splash view from opaque to transparent over 300 ms; the anticipate
        // interpolator briefly pulls back before dropping.
        ObjectAnimator anim = ObjectAnimator.ofFloat(
                splashScreen.getView(),
                View.ALPHA,
                1f, 0f);
        anim.setInterpolator(new AnticipateInterpolator());
        anim.setDuration(300L);

        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Removing the splash view hands the screen to the activity layout; otherwise the
                // faded view would stay attached.
                splashScreen.remove();
            }
        });

        anim.start();
    }

    private void openCameraView() {
        Intent intent = new Intent(this, CameraViewActivity.class);
        startActivity(intent);
        // Finishing keeps the intro off the back stack, so Back from the camera screen does not
        // return here.
        finish();
    }

    private void scheduleCameraOpen() {
        // The intro layout stays visible for 1300 ms after all checks pass, then the camera screen
        // opens.
        final long delay = 1300L;
        new Handler().postDelayed(
                this::openCameraView,
                delay);
    }

    private void requestPermissionsDelayed() {
        final long delay = 100L;

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(IntroActivity.this, PermissionsNotifyActivity.class);
                permissionsLauncher.launch(intent);
            }
        }, delay);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, as the splash-screen library requires for it to attach to
        // this activity.
        installSplashScreen();

        super.onCreate(savedInstanceState);
        getSupportActionBar().hide(); // 액션바 숨김
        this.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_intro);

        initCamera();
        registerLaunchers();
        // Runs last because the checks use both the permission helper and the registered
        // launchers.
        checkAndProceed();
    }

    // 권한 요청 결과를 권한 도우미에 전달
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
            final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Passes the system's answer to the helper that was built with messageHandler and code 16.
        cameraHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
