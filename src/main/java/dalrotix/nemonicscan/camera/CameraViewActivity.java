/*
 * Runs a full-screen camera scan screen: a live preview sits under an overlay frame, and the
 * shutter autofocuses, takes a JPEG and passes it to a background task. That task rotates the
 * image, crops it to the overlay's points, turns it to match the device orientation and saves a
 * PNG before the preview screen opens. The gallery path picks an image, resolves its file path and
 * opens the crop screen instead. Camera and storage access wait on permission results that arrive
 * as messages with codes 16 and 17. View sizes are read after layout and, with the frame mode and
 * orientation, decide the frame corners, which are stored in shared preferences and given to the
 * overlay. The camera is released in onStop and reopened in onRestart under a shared lock.
 */
package dalrotix.nemonicscan.camera;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import base.BaseActivity;

import camerapreview.CameraPreview;

import app.printing.AnalyticsTracker;
import app.printing.CornerQuad;
import app.printing.PrinterUtils;
import app.printing.SessionStore;
import app.printing.StoragePaths;
import app.printing.SystemUiHelper;

import dialog.InfoDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import dalrotix.nemonicscan.R;
import dalrotix.nemonicscan.imageprocessor.ImageProcess;
import dalrotix.nemonicscan.modified.crop.CropViewActivity;
import dalrotix.nemonicscan.modified.preview.PreviewActivity;
import dalrotix.nemonicscan.settings.SettingsViewActivity;

import permission.PermissionHelper;

import picker.ImagePicker;


public class CameraViewActivity extends BaseActivity {

    /**
     * Opened in the posted runnable of initCameraViews or in onRestart, released in onStop or
     * onDestroy; the null check and the open both happen inside cameraLock.
     */
    private Camera camera = null;
    /**
     * Guards the camera and camera view between the posted layout runnable, onRestart, onStop and
     * onDestroy, so a null check and the open or teardown that follows it happen as one step.
     */
    private final Object cameraLock = new Object();
    private ImageProcess imageProcessor = null;
    private SessionStore sessionStore = null;
    private OrientationEventListener orientationListener = null;
    /**
     * One of 0, 90, 180 or 270 as chosen by the orientation listener. It starts at 90, the value
     * the listener gives for an upright device, and PictureSaveTask turns the result by
     * orientation - 90, so 90 means no extra turn.
     */
    private int orientation = 90;

    private RelativeLayout cameraViewLayout;
    private CameraPreview cameraPreview;
    private CameraOverlayView overlayView;
    /**
     * Width and height of the camera view, read once after layout; cropHeight is replaced by the
     * preview height when the layout gets resized.
     */
    private int cropWidth;
    private int cropHeight;
    /**
     * Bar heights read after layout; calculateCropPoints centres the frame in the space between
     * them.
     */
    private int bottomLayoutHeight;
    private int optionLayoutHeight;

    private ViewGroup bottomLayout = null;
    private ImageButton shootButton = null;
    private ImageView galleryButton = null;
    private ImageView settingsButton = null;
    private ViewGroup option2Layout = null;
    private ImageView captureSizeButton = null;

    /**
     * True for the square frame and false for the taller one; flipped by the capture-size button
     * and read by getCropSizes, the overlay, PictureSaveTask and the preview screen.
     */
    private boolean squareMode = true;
    private ProgressDialog progressDialog = null;
    private AnalyticsTracker eventLogger = null;
    /**
     * Set by a first back press and cleared 3 seconds later; a second press while it is set closes
     * the screen.
     */
    private boolean exitPending = false;
    private Toast toast = null;
    private SharedPreferences preferences = null;

    private RelativeLayout screenLayout = null;
    /**
     * True only when initCameraViews has resized the camera view; adjustLayoutHeight and
     * scheduleLayoutAdjust do nothing until then.
     */
    private boolean layoutAdjusted = false;
    /**
     * Bottom bar height before it was resized, used as the lowest height adjustLayoutHeight
     * allows.
     */
    private int originalBottomHeight = 0;
    private int extraOffset = 0;
    /**
     * Added to the frame's top and bottom so the frame stays centred over a preview that is
     * shorter than the screen.
     */
    private int verticalOffset = 0;

    private InfoDialog infoDialog = null;

    private PermissionHelper cameraPermissionHelper = null;
    private PermissionHelper storagePermissionHelper = null;

    /**
     * Gets results from both permission helpers: what is 16 for camera and 17 for storage, arg1
     * repeats that code, and arg2 of 1 takes the granted branch.
     */
    private final Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            switch (message.what) {
                // storage permission result
                case 17:

                    if (message.arg1 == 17) {
                        if (message.arg2 == 1) {
                            openGalleryPicker();
                        } else {
                            showToast(R.string.intro_permission_caution_storage);
                        }
                    }

                    break;

                // camera permission result
                case 16:

                    // Without camera access the screen has nothing to show, so a refusal closes it
                    // after the caution.
                    if (message.arg1 == 16) {
                        if (message.arg2 == 1) {
                            startCamera();
                        } else {
                            showToast(R.string.intro_permission_caution_camera);
                            finish();
                        }
                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Shared by the gallery, settings, shutter and capture-size buttons and dispatched on the view
     * id.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.iv_camera_option_gallery:
                    AnalyticsTracker.getInstance(getApplication()).logEvent("Scan_Image_Load");
                    if (eventLogger != null) eventLogger.logEvent("Scan_ImageLoad");
                    openGalleryPicker();
                    break;

                case R.id.iv_camera_option_more:
                    AnalyticsTracker.getInstance(getApplication()).logEvent("Scan_Setting");
                    if (eventLogger != null) eventLogger.logEvent("Scan_Setting");
                    openSettings();
                    break;

                case R.id.ib_camera_option_shoot:
                    AnalyticsTracker.getInstance(getApplication()).logEvent("Scan_Snapshot");
                    if (eventLogger != null) eventLogger.logEvent("Scan_Snapshot");
                    // The dialog cannot be cancelled, so every path after this must dismiss it:
                    // the no-preview branch below, onPostExecute or onResume.
                    if (progressDialog != null) {
                        progressDialog.show();
                    }

                    if (cameraPreview != null) {
                        // Stops orientation changes between shutter and save, because
                        // PictureSaveTask reads the orientation field from its background thread;
                        // onPostExecute on failure or onResume turns it back on.
                        if (orientationListener != null) {
                            orientationListener.disable();
                        }

                        cameraPreview.setAutoFocus(new Camera.AutoFocusCallback() {
                            @Override
                            public void onAutoFocus(boolean success, Camera focusCamera) {
                                // The picture is taken whether or not focusing succeeded, since
                                // the success flag is not checked.
                                camera.takePicture(null, null, pictureCallback);
                            }
                        });
                    } else {
                        // No preview means no picture, so the blocking dialog is closed here
                        // rather than left on screen.
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                    break;

                case R.id.iv_camera_option2_capture_size:
                    Bundle bundle = new Bundle();
                    // The mode is flipped first, then the icon is set to show the other mode, the
                    // one a further tap would switch to; updateOverlay then recomputes the frame
                    // for the new mode.
                    squareMode = !squareMode;
                    if (!squareMode) {
                        bundle.putString("Size", "Rectangle");
                        if (eventLogger != null) eventLogger.logEvent("Scan_FrameRectangle");
                        captureSizeButton.setImageResource(R.drawable.ic_camera_frame_ratio_square);
                    } else {
                        bundle.putString("Size", "Square");
                        if (eventLogger != null) eventLogger.logEvent("Scan_FrameSquare");
                        captureSizeButton.setImageResource(R.drawable.ic_camera_frame_ratio_rect);
                    }

                    updateOverlay();
                    AnalyticsTracker.getInstance(getApplication()).logEventWithParams("Scan_FrameChange", bundle);
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Used as the JPEG callback of takePicture, so the data is the compressed image. Android stops
     * the preview after a picture is taken, so it is started again once the save task has been
     * launched.
     */
    private Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera pictureCamera) {
            if (cameraPreview != null) {
                cameraPreview.setPreviewStatus(false);
            }

            new PictureSaveTask(data).execute();
            if (cameraPreview != null) {
                cameraPreview.startPreview();
            }
        }
    };

    /**
     * Only acts while an info dialog exists; it opens the system location settings and then closes
     * the dialog.
     */
    private final View.OnClickListener locationSettingsListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (infoDialog == null) return;

            Intent gpsOptionsIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            gpsOptionsIntent.addCategory(Intent.CATEGORY_DEFAULT);
            startActivity(gpsOptionsIntent);
            if (infoDialog != null) {
                infoDialog.dismiss();
            }
        }
    };

    private View.OnClickListener dismissListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (infoDialog != null) {
                infoDialog.dismiss();
            }
        }
    };


    /**
     * Reuses the single Toast made in onCreate so messages replace each other; once onDestroy has
     * cleared it, calls do nothing.
     */
    private void showToast(int messageRes) {
        if (toast != null) {
            toast.setText(messageRes);
            toast.show();
        }
    }

    /**
     * Returns true only when the device has a camera and checkPermission(16) reports access.
     * Without a camera the screen shows a message and finishes; with a camera but no access it
     * returns false, and startCamera is left to the handler's case 16.
     */
    private boolean checkCameraAvailable() {
        if (PermissionHelper.hasCamera(this)) {
            if (cameraPermissionHelper.checkPermission(16)) {
                return true;
            }
        } else {
            showToast(R.string.camera_view_device_no_camera);
            finish();
        }
        return false;
    }

    private boolean isCameraAvailable() {
        return checkCameraAvailable();
    }

    /**
     * Returns [width, height] in pixels of the frame, with the dimensions truncated to int.
     * Square: both equal back - margin, e.g. back 300, margin 20 gives 280x280. Rectangle: height
     * is back * 13 / 10 - margin and both sides are rounded down to even, e.g. back 301 gives
     * width 281 to 280 and height 391 - 20 = 371 to 370. Square sizes are not made even.
     */
    private List<Integer> getCropSizes() {
        int back = (int) this.getResources().getDimension(R.dimen.activity_preview_memo_full_back);
        int margin = (int) this.getResources().getDimension(R.dimen.activity_preview_memo_full_margin);
        int width = back - margin;
        int height = width;

        if (!squareMode) {
            height = back * 13 / 10 - margin;

            if (height % 2 == 1) {
                height -= 1;
            }

            if (width % 2 == 1) {
                width -= 1;
            }
        }

        List<Integer> sizes = new ArrayList<>();
        sizes.add(width);
        sizes.add(height);

        return sizes;
    }

    /**
     * May return null when the lookup finds no row, and startCrop passes that value on as it is.
     */
    private String getRealPathFromUri(Uri uri) {
        // A file URI already holds the path. Any other URI is looked up through its "_data"
        // column, and the first row is used; without a row the path is null.
        if (!uri.getScheme().equalsIgnoreCase("file")) {
            String column = "_data";
            Cursor cursor = null;
            String path = null;
            try {
                cursor = this.getContentResolver().query(uri, new String[]{column}, null,
                        null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndexOrThrow("_data");
                    path = cursor.getString(columnIndex);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            return path;
        } else {
            return uri.getPath();
        }
    }

    /**
     * Computes the four frame corners in view pixels and, as a side effect, commits them to shared
     * preferences with the view size each time it runs. Keys 0 to 3 hold top-left, top-right,
     * bottom-left and bottom-right, the same order as the X1 to X4 and Y1 to Y4 preference keys.
     */
    private Map<Integer, PointF> calculateCropPoints() {
        List<Integer> sizes = this.getCropSizes();
        int width = this.cropWidth;
        int height = this.cropHeight;
        int bottomHeight = this.bottomLayoutHeight;
        int optionHeight = this.optionLayoutHeight;
        // The space between the option bar and the bottom bar, less one option-bar height, is
        // centred and the frame is centred in it. Integer division happens before the result
        // becomes a float.
        // Example: height 1600, bottom 400, option 100, frame 280x370 gives top 100 + (500 - 185)
        // = 415 and bottom 785; width 1080 gives left 540 - 140 = 400 and right 680.
        float top = optionHeight + ((height - bottomHeight - optionHeight * 2) / 2 - sizes.get(1) / 2);
        float bottom = top + sizes.get(1);
        float left = width / 2 - sizes.get(0) / 2;
        float right = sizes.get(0) + left;
        if (this.verticalOffset != 0) {
            top += this.verticalOffset;
            bottom += this.verticalOffset;
        }

        // commit writes at once, so the stored corners always match the points handed to the
        // overlay; the stored width and height are the view size, not the frame size.
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putBoolean("isCropPositionExisted", true);
        editor.putFloat("positionX1ForPictureCrop", left);
        editor.putFloat("positionX2ForPictureCrop", right);
        editor.putFloat("positionX3ForPictureCrop", left);
        editor.putFloat("positionX4ForPictureCrop", right);
        editor.putFloat("positionY1ForPictureCrop", top);
        editor.putFloat("positionY2ForPictureCrop", top);
        editor.putFloat("positionY3ForPictureCrop", bottom);
        editor.putFloat("positionY4ForPictureCrop", bottom);
        editor.putInt("pictureCropWidth", width);
        editor.putInt("pictureCropHeight", height);
        editor.commit();

        List<PointF> corners = new ArrayList<>();
        corners.add(new PointF(left, top));
        corners.add(new PointF(right, top));
        corners.add(new PointF(left, bottom));
        corners.add(new PointF(right, bottom));

        Map<Integer, PointF> map = new HashMap<>();
        for (int index = 0; index < corners.size(); ++index) {
            map.put(index, corners.get(index));
        }

        return map;
    }

    /**
     * The picked path goes into the session store before the crop screen opens. The screen gets an
     * empty corner set, a fixed orientation of 90 and a memo-size flag of true whatever the
     * current frame mode.
     */
    private void startCrop(Uri uri) {
        String path = this.getRealPathFromUri(uri);
        this.sessionStore.setText(path);

        CornerQuad cropPoints = new CornerQuad();

        Intent intent = new Intent(this, CropViewActivity.class);
        intent.putExtra("isPictureFromCamera", false);
        intent.putExtra("isCropViewCalledFromPreview", false);
        intent.putExtra("lastCameraOrientation", 90);
        intent.putExtra("selectedCameraMemoSize", true);
        intent.putExtra("cropPoints", cropPoints);
        intent.putExtra("isFirstOpen", true);

        startActivity(intent);
    }

    /**
     * Passes the current frame mode and orientation so the preview screen matches the image
     * PictureSaveTask just saved.
     */
    private void startPreview() {
        Intent intent = new Intent(this, PreviewActivity.class);
        intent.putExtra("isPictureFromCamera", true);
        intent.putExtra("selectedCameraMemoSize", this.squareMode);
        intent.putExtra("lastCameraOrientation", this.orientation);
        this.startActivity(intent);
    }

    /**
     * True only when the device has neither a permanent menu key nor a hardware back key, taken
     * here as a sign that an on-screen navigation bar uses part of the screen.
     */
    private boolean needsSoftwareNavigation() {
        boolean hasMenuKey = ViewConfiguration.get(this).hasPermanentMenuKey();
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        return !hasMenuKey && !hasBackKey;
    }

    private void startOrientationListener() {
        this.orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int degrees) {

                int newOrientation;
                // Maps sensor degrees to the screen's orientation values, e.g. 100 gives 180 and
                // 300 gives 0. The listener's unknown value of -1, reported when the device lies
                // flat, is at most 45, so it maps to 90.
                if (degrees > 315 || degrees <= 45) {
                    newOrientation = 90;
                } else if (degrees > 45 && degrees <= 135) {
                    newOrientation = 180;
                } else if (degrees > 135 && degrees <= 225) {
                    newOrientation = 270;
                } else {
                    newOrientation = 0;
                }

                // rotateButtons runs before the field is updated because it needs the old value;
                // nothing happens unless the band changes.
                if (newOrientation != orientation) {
                    rotateButtons(orientation, newOrientation);
                    orientation = newOrientation;
                    updateOverlay();
                }
            }
        };

        this.orientationListener.enable();
    }

    private void initCameraViews() {

        this.screenLayout = this.findViewById(R.id.rl_screen_layout);
        this.overlayView = this.findViewById(R.id.cclol_camera_overlay);
        this.bottomLayout = this.findViewById(R.id.ll_camera_bottom_layout);
        this.galleryButton = this.findViewById(R.id.iv_camera_option_gallery);
        this.settingsButton = this.findViewById(R.id.iv_camera_option_more);
        this.shootButton = this.findViewById(R.id.ib_camera_option_shoot);
        this.option2Layout = this.findViewById(R.id.cl_camera_bottom_option2_layout);
        this.captureSizeButton = this.findViewById(R.id.iv_camera_option2_capture_size);
        this.captureSizeButton.setImageResource(R.drawable.ic_camera_frame_ratio_rect);

        this.galleryButton.setOnClickListener(this.clickListener);
        this.settingsButton.setOnClickListener(this.clickListener);
        this.shootButton.setOnClickListener(this.clickListener);
        this.captureSizeButton.setOnClickListener(this.clickListener);

        this.cameraViewLayout = this.findViewById(R.id.rl_camera_view_layout);
        // Posting to the view defers the work until after layout, so widths and heights are real
        // values and not zero.
        this.cameraViewLayout.post(new Runnable() {
            @Override
            public void run() {
                cropWidth = cameraViewLayout.getWidth();
                cropHeight = cameraViewLayout.getHeight();
                bottomLayoutHeight = bottomLayout.getHeight();
                optionLayoutHeight = option2Layout.getHeight();


                synchronized (cameraLock) {
                    if (camera == null) {
                        camera = Camera.open();
                        cameraPreview = new CameraPreview(CameraViewActivity.this, camera);

                        if (cameraPreview != null) {
                            cameraPreview.setCamera(camera);
                            cameraPreview.startPreview();
                            cameraPreview.setAutoFocus(null);

                            int originalHeight = cameraViewLayout.getHeight();
                            int previewHeight = cameraPreview.calculatePreviewHeight(camera, cameraViewLayout.getWidth(), cameraViewLayout.getHeight());
                            // When the preview height differs from the view height, or the device
                            // has on-screen navigation, the camera view is set to the preview
                            // height and the bottom bar grows to fill the rest if it is shorter.
                            // Example: view 1600 and preview 1440 make the bar at least 160, the
                            // offset 80 and cropHeight 1440.
                            if (needsSoftwareNavigation() || (previewHeight > 0 && previewHeight != originalHeight)) {
                                ConstraintLayout.LayoutParams cameraParams = (ConstraintLayout.LayoutParams) cameraViewLayout.getLayoutParams();
                                layoutAdjusted = true;
                                cameraParams.height = previewHeight;
                                cameraViewLayout.setLayoutParams(cameraParams);

                                originalBottomHeight = bottomLayout.getHeight();
                                if (originalBottomHeight < originalHeight - previewHeight) {
                                    ConstraintLayout.LayoutParams bottomParams = (ConstraintLayout.LayoutParams) bottomLayout.getLayoutParams();
                                    bottomParams.height = originalHeight - previewHeight;
                                    bottomLayout.setLayoutParams(bottomParams);
                                }

                                verticalOffset = (cropHeight - previewHeight) / 2;
                                cropHeight = previewHeight;
                            }
                        }
                        // The overlay is drawn only after the measured sizes, and any resize, are
                        // in place.
                        cameraViewLayout.addView(cameraPreview);
                        updateOverlay();
                    }
                }
            }
        });
    }

    /**
     * Only opens when storage access is already granted; otherwise the handler's case 17 calls
     * this again after a grant. A picked image clears the stored crop flag that
     * calculateCropPoints sets, then goes to the crop screen.
     */
    private void openGalleryPicker() {
        if (this.storagePermissionHelper.checkPermission(17)) {
            (new ImagePicker.Builder(this))
                    .setTitle(R.string.camera_view_select_photo)
                    .showCamera(true)
                    .showGallery(true)
                    .setGalleryIcon(R.drawable.ic_camera_bt_load_gallery)
                    .setTitleBackground(R.color.scan_common_mango)
                    .showTitle(false)
                    .setMaxCount(9999)
                    .setOnErrorListener(new ImagePicker.ErrorListener() {
                        public void onError(String message) {
                            showToast(R.string.camera_view_fail_to_load_photo);
                        }
                    })
                    .setOnImageSelectedListener(new ImagePicker.ResultListener() {
                        public void onImageSelected(Uri uri) {
                            if (uri != null) {
                                //remove previous crop position data
                                preferences.edit().remove("isCropPositionExisted").commit();

                                startCrop(uri);
                            }
                        }
                    })
                    .create()
                    .show(getSupportFragmentManager());
        }
    }

    private void openSettings() {
        Intent intent = new Intent(this, SettingsViewActivity.class);
        this.startActivity(intent);
    }

    /**
     * Measured height of the root layout; it stays 0 until the first measure pass.
     */
    private int getScreenHeight() {
        return screenLayout.getMeasuredHeight();
    }

    /**
     * Sets the bottom bar to the screen height minus the camera height, never below its first
     * height, and re-centres the frame. Example: screen 1800 and cropHeight 1440 give a bar of
     * max(original, 360) and an offset of 180. Unlike initCameraViews, the offset here comes from
     * the whole screen height.
     */
    private void adjustLayoutHeight() {
        if (layoutAdjusted) {
            int screenHeight = getScreenHeight();
            ConstraintLayout.LayoutParams bottomParams = (ConstraintLayout.LayoutParams) bottomLayout.getLayoutParams();
            if (bottomParams.height != screenHeight - cropHeight) {
                bottomParams.height = Math.max(originalBottomHeight, screenHeight - cropHeight);
                bottomLayout.setLayoutParams(bottomParams);
            }

            verticalOffset = (screenHeight - cropHeight) / 2;
            updateOverlay();
        }
    }

    /**
     * The delay is in milliseconds: 0 adjusts now, anything else posts the adjustment to a handler
     * on the calling thread's looper.
     */
    private void scheduleLayoutAdjust(int delay) {
        if (layoutAdjusted) {
            if (delay == 0) {
                adjustLayoutHeight();
            } else {
                Handler handler = new Handler();
                Runnable task = new Runnable() {
                    public void run() {
                        adjustLayoutHeight();
                    }
                };
                handler.postDelayed(task, delay);
            }
        }
    }

    /**
     * Maps orientation to a button angle (90 to 0 or 360, 0 to 90, 270 to 180, 180 to 270). The 0
     * or 360 choice keeps turns short: 90 to 180 runs 360 to 270 and 0 to 90 runs 90 to 0, so each
     * turn is 90 or 180 degrees.
     */
    private void rotateButtons(int fromOrientation, int toOrientation) {
        int endDegrees = 360;
        int startDegrees;
        if (fromOrientation == 90) {
            if (toOrientation == 180) {
                startDegrees = 360;
            } else {
                startDegrees = 0;
            }
        } else if (fromOrientation == 0) {
            startDegrees = 90;
        } else if (fromOrientation == 270) {
            startDegrees = 180;
        } else {
            startDegrees = 270;
        }

        if (toOrientation == 90) {
            if (fromOrientation == 0) {
                endDegrees = 0;
            }
        } else if (toOrientation == 0) {
            endDegrees = 90;
        } else if (toOrientation == 270) {
            endDegrees = 180;
        } else {
            endDegrees = 270;
        }

        // A pivot at 0.5 of each button's own size turns it about its centre. fillAfter keeps the
        // final angle once the animation ends. The shoot button is not rotated.
        RotateAnimation animation = new RotateAnimation(startDegrees, endDegrees, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
        animation.setDuration(500L);
        animation.setFillAfter(true);
        this.galleryButton.startAnimation(animation);
        this.settingsButton.startAnimation(animation);
    }

    /**
     * Recomputes the corners, which also stores them, then gives the overlay the frame mode,
     * orientation and points and makes it visible.
     */
    private void updateOverlay() {
        Map<Integer, PointF> points = this.calculateCropPoints();
        this.overlayView.invalidate();
        this.overlayView.setMemoSize(this.squareMode);
        this.overlayView.setOrientation(this.orientation);
        this.overlayView.setPoints(points);
        this.overlayView.setVisibility(View.VISIBLE);
    }


    /**
     * Views come first so the camera is opened after layout; the listener then starts reporting
     * orientation.
     */
    private void startCamera() {
        this.initCameraViews();
        this.startOrientationListener();
    }

    /**
     * The first press only warns and opens a 3-second window; a second press inside that window
     * closes the screen.
     */
    public void onBackPressed() {
        if (!this.exitPending) {
            this.showToast(R.string.camera_view_terminate_app);
            this.exitPending = true;
            (new Handler()).postDelayed(new Runnable() {
                public void run() {
                    exitPending = false;
                }
            }, 3000L);
        } else {
            AnalyticsTracker.getInstance(getApplication()).logEvent("Scan_Exit");
            this.finish();
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.setContentView(R.layout.activity_camera_view);

        // Not cancellable, so the user cannot interrupt a capture while its save is running.
        this.progressDialog = new ProgressDialog(this);
        this.progressDialog.setCanceledOnTouchOutside(false);
        this.progressDialog.setCancelable(false);

        this.imageProcessor = ImageProcess.getInstance();
        this.sessionStore = SessionStore.getInstance();
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this);

        this.initAnalytics();

        // Both helpers must exist before isCameraAvailable, which calls the camera helper, and
        // before any button can open the gallery.
        this.cameraPermissionHelper = new PermissionHelper(4, this, this.messageHandler, 16);
        this.storagePermissionHelper = new PermissionHelper(1, this, this.messageHandler, 17);

        if (this.isCameraAvailable()) {
            startCamera();
        }

        // Showing or hiding system bars changes the free height, so the layout is fitted again;
        // this does nothing unless the camera view was resized.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                adjustLayoutHeight();
            }
        });
    }

    /**
     * Releases the dialog, toast, listener, camera and preview, empties the camera view under the
     * lock and clears the shared session store, so no captured data outlives the screen.
     */
    protected void onDestroy() {
        super.onDestroy();
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        if (toast != null) {
            toast.cancel();
            toast = null;
        }

        if (orientationListener != null) {
            orientationListener.disable();
            orientationListener = null;
        }

        if (camera != null) {
            camera.release();
            camera = null;
        }

        if (cameraPreview != null) {
            cameraPreview.release();
            cameraPreview = null;
        }

        synchronized (cameraLock) {
            if (cameraViewLayout != null) {
                cameraViewLayout.removeAllViews();
                cameraViewLayout = null;
            }
        }

        preferences = null;
        overlayView = null;
        imageProcessor = null;
        sessionStore.clear();
        sessionStore = null;
        eventLogger = null;

        SystemUiHelper.release(getWindow().getDecorView());
    }

    /**
     * Each result goes to both helpers, which report through the shared handler.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        cameraPermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        storagePermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    protected void onRestart() {
        super.onRestart();

        // Reopens the camera only if onStop released it and the views were built, adding a fresh
        // preview view in place of the one onStop removed.
        synchronized (cameraLock) {
            if (this.camera == null && cameraViewLayout != null) {
                this.camera = Camera.open();
                this.cameraPreview = new CameraPreview(this, camera);
                this.cameraPreview.setCamera(this.camera);
                this.cameraPreview.startPreview();
                this.cameraPreview.setAutoFocus(null);
                cameraViewLayout.addView(cameraPreview);
            }
        }
    }

    protected void onResume() {
        super.onResume();
        AnalyticsTracker.getInstance(getApplication()).logEvent("ScanScreen");

        // Closes a dialog still open from a capture, for example after returning from the preview
        // screen.
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }

        // Turns back on the listener that the shutter or onStop turned off.
        if (this.orientationListener != null) {
            this.orientationListener.enable();
        }

        scheduleLayoutAdjust(100);
    }

    protected void onStop() {
        // The orientation listener stops until onResume enables it again.
        if (this.orientationListener != null) {
            this.orientationListener.disable();
        }
        // The preview stops before the camera is released, and the preview view is removed and
        // cleared so onRestart builds a new one.
        synchronized (cameraLock) {
            if (this.camera != null) {
                this.camera.stopPreview();
                if (cameraViewLayout != null && this.cameraPreview != null) {
                    cameraViewLayout.removeView(this.cameraPreview);
                    this.cameraPreview = null;
                }

                this.camera.release();
                this.camera = null;
            }
        }
        super.onStop();
    }

    /**
     * onPreExecute runs on the UI thread, keeps the dialog up and puts the raw JPEG bytes in the
     * session store. doInBackground builds and saves the cropped image, and onPostExecute opens
     * the preview screen or recovers from the failure. It reads the activity's frame mode, sizes
     * and orientation while running.
     */
    private class PictureSaveTask extends AsyncTask<Void, Void, Bitmap> {

        private byte[] imageData;
        private boolean saved = false;

        public PictureSaveTask(byte[] data) {
            this.imageData = data;
        }

        protected Bitmap doInBackground(Void... params) {
            Bitmap decoded = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
            Matrix matrix = new Matrix();
            // The decoded image is turned by 90 degrees before cropping, so it lines up with the
            // overlay points and view sizes passed below.
            matrix.postRotate(90.0F);
            Bitmap rotated = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);
            Map<Integer, PointF> points = overlayView.getPoints();

            Bitmap cropped = PrinterUtils.cropAndScale(preferences, imageProcessor, rotated, points, cropWidth, cropHeight, 0, squareMode, 90);
            matrix.reset();
            // Turns the crop to match the device: orientation 90 gives 0 degrees, 180 gives 90,
            // 270 gives 180 and 0 gives -90.
            matrix.postRotate(orientation - 90);
            Bitmap result = Bitmap.createBitmap(cropped, 0, 0, cropped.getWidth(), cropped.getHeight(), matrix, true);

            // The outcome is kept in a field because onPostExecute decides by it rather than by
            // the returned bitmap.
            this.saved = PrinterUtils.saveBitmap(result, StoragePaths.croppedDir, "cropped.png");
            // The three intermediate bitmaps are recycled here, but the result is not, since it is
            // returned to onPostExecute.
            decoded.recycle();
            rotated.recycle();
            cropped.recycle();

            return result;
        }

        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // On failure the session data set in onPreExecute is cleared, so it is not kept for
            // the next capture, and the orientation listener stopped at the shutter runs again.
            if (this.saved) {
                startPreview();
            } else {
                showToast(R.string.camera_view_fail_to_save_as_file);
                sessionStore.clear();
                if (cameraPreview != null) {
                    cameraPreview.setCamera(camera);
                }
                if (orientationListener != null) {
                    orientationListener.enable();
                }
            }
        }

        protected void onPreExecute() {
            super.onPreExecute();

            if (progressDialog != null && !progressDialog.isShowing()) {
                progressDialog.show();
            }

            sessionStore.setData(this.imageData);
        }
    }


    private void initAnalytics() {
        this.eventLogger = AnalyticsTracker.getInstanceFromContext(this);
    }
}
