/*
 * Lets the user place four corners on a loaded photo and crops the photo to them. onCreate reads
 * options from the intent and starts LoadImageTask, which decodes the photo held in SessionStore
 * (camera bytes or a file path) and rotates it. It then hands the photo to setupOverlay, which
 * fits the image to the layout and places the overlay points: either the full-image corners or a
 * saved quad converted from its reference size into display coordinates with scaleX and scaleY.
 * Confirming maps the overlay points back into that reference space in cropPoints and runs
 * CropTask. CropTask crops the photo, saves cropped.png, and then either returns the quad to the
 * calling screen or opens PreviewActivity. The rotation and scale fields are shared by the tasks
 * and the click handler, so a confirm converts points with whatever scales setupOverlay left.
 */
package dalrotix.nemonicscan.modified.crop;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import dalrotix.nemonicscan.R;
import dalrotix.nemonicscan.imageprocessor.ImageProcess;
import dalrotix.nemonicscan.modified.preview.PreviewActivity;

import app.printing.AnalyticsTracker;
import app.printing.CornerQuad;
import app.printing.PrinterUtils;
import app.printing.SessionStore;
import app.printing.StoragePaths;


import base.BaseActivity;

public class CropViewActivity extends BaseActivity {

    /**
     * Size in pixels of the bitmap shown in photoView, set by setupOverlay. Both stay 0 until
     * then, so fullImagePoints yields an empty area before loading finishes.
     */
    private int imageWidth;
    private int imageHeight;

    private ImageButton confirmButton = null;
    private ImageButton endPointButton = null;
    /**
     * True for two seconds after a first tap on the end-point button; a second tap inside that
     * window resets the corners.
     */
    private boolean endPointCooldown = false;

    private ImageView photoView = null;
    private FrameLayout photoLayout = null;
    private CropOverlay cropOverlay = null;

    private Bitmap originalBitmap = null;

    private boolean pictureFromCamera = true;
    private boolean cameraMemoSize = true;
    /**
     * These defaults apply only when the intent carries no extras; otherwise onCreate overwrites
     * each one, and a missing isCropViewCalledFromPreview extra reads as false.
     */
    private boolean calledFromPreview = true;
    /**
     * When true, confirm crops even if the overlay was not touched.
     */
    private boolean firstOpen = false;
    private boolean pointsEdited = false;
    /**
     * Angle in degrees for the camera image, 90 when not given; the gallery path of CropTask
     * rewrites it from the shape of the cropped result.
     */
    private int lastCameraOrientation = 90;
    /**
     * Extra rotation in degrees, kept in 0 to 359 by onCreate; only 0, 90, 180 and 270 select a
     * branch in the conversions.
     */
    private int currentRotation = 0;

    /**
     * Crop corners in reference coordinates; in this class its color and rotation values are used
     * as the reference width and height.
     */
    private CornerQuad cropPoints = null;

    /**
     * Display size divided by reference size, set only by savedCropPoints and left at 1 when the
     * full-image corners are used; confirm divides by them to map back.
     */
    private float scaleX = 1f;
    private float scaleY = 1f;

    private ImageProcess imageProcess = null;
    /**
     * Source of the photo for this session: byte data for a camera shot or a file path text
     * otherwise.
     */
    private SessionStore photoHolder = null;

    private ProgressDialog progressDialog = null;
    private Toast toast = null;
    private SharedPreferences preferences = null;

    private final View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) { 

            // Two buttons: confirm converts and crops, while the end-point button resets the
            // corners on a quick double tap.
            switch(v.getId()) {
                case R.id.ib_crop_bottom_confirm: {

                    // Nothing was changed: leave without cropping.
                    if (null == cropOverlay
                            || (!cropOverlay.isEdited()
                                    && !firstOpen
                                    && !pointsEdited)) {
                        // Result code 2 differs from RESULT_OK (-1) and RESULT_CANCELED (0), so
                        // the caller can tell an unchanged exit from a crop or a cancel.
                        setResult(2);
                        finish();
                        break;
                    }

                    AnalyticsTracker.getInstance(getApplication())
                            .logEvent("ScannedPhotoEdit_Crop_Confirm");

                    //Get new user points
                    Map<Integer, PointF> points = cropOverlay.getPoints();

                    // With a wrong count the toast shows and the screen stays open for another
                    // try.
                    if (!isValidPoints(points)) {
                        showToast(R.string.crop_failed_cause_of_wrong_position);
                        break;
                    }

                    if (points.size() == 4) {
                        CornerQuad tempQuad = new CornerQuad();

                        // The reference size is read before cropPoints is replaced below and is
                        // written back onto the new quad afterwards.
                        int referenceWidth = cropPoints.getColor();
                        int referenceHeight = cropPoints.getRotation();
                        tempQuad.replacePointA(points.get(0));
                        tempQuad.replacePointB(points.get(1));
                        tempQuad.replacePointC(points.get(2));
                        tempQuad.replacePointD(points.get(3));

                        // Each branch turns by the opposite of the display rotation and then
                        // divides by the scales. Example at rotation 0 with scaleX 0.5: a display
                        // x of 300 becomes 600 in reference space.
                        switch (currentRotation) {
                            case 0: {
                                cropPoints = tempQuad.scale(1/scaleX, 1/scaleY);
                                break;
                            }
                            case 90: {
                                // The scales are swapped in scale() because, for 90 and 270,
                                // savedCropPoints divided the display width by the reference
                                // height. When savedCropPoints set them, scaleX*referenceHeight is
                                // the displayed width, e.g. 0.54*1000 = 540.
                                cropPoints = tempQuad.rotate(270, (int)(scaleX*referenceHeight), (int)(scaleY*referenceWidth)).scale(1/scaleY, 1/scaleX);
                                break;
                            }
                            case 180: {
                                cropPoints = tempQuad.rotate(180, (int)(scaleX*referenceWidth), (int)(scaleY*referenceHeight)).scale(1/scaleX, 1/scaleY);
                                break;
                            }
                            case 270: {
                                cropPoints = tempQuad.rotate(90, (int)(scaleX*referenceHeight), (int)(scaleY*referenceWidth)).scale(1/scaleY, 1/scaleX);
                                break;
                            }
                            default:
                                cropPoints = null;
                        }
                        // The reference size travels with the quad to PreviewActivity or into the
                        // caller's result.
                        cropPoints.setColor(referenceWidth);
                        cropPoints.setRotation(referenceHeight);
                    }

                    //Crop and save
                    new CropTask(points).execute();
                    break;
                }
                case R.id.ib_crop_bottom_end_point: {
                    if (endPointCooldown) {
                        //Second click within the cooldown: give the user full-image crop points
                        Map<Integer, PointF> points = fullImagePoints();
                        // The redraw shows the new corners, and pointsEdited lets confirm crop
                        // even when the overlay's own edit flag is false.
                        cropOverlay.setPoints(points);
                        cropOverlay.invalidate();
                        pointsEdited = true;
                    }
                    else{
                        endPointCooldown = true;
                        // The Handler posts to the main thread and clears the flag after 2000 ms,
                        // so two taps more than two seconds apart only re-arm the window.
                        final Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                endPointCooldown = false;
                            }
                        }, 2000);
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }
    };

    /**
     * Only counts the corners; any positions pass, including crossed ones.
     */
    private boolean isValidPoints(Map<Integer, PointF> points) {
        return points.size() == 4;
    }

    /**
     * Preview receives the camera flags and the reference-space quad; CropTask.onPostExecute
     * finishes this screen right after.
     */
    private void openPreview() {
        Intent intent = new Intent(this, PreviewActivity.class);
        intent.putExtra("isPictureFromCamera", pictureFromCamera);
        intent.putExtra("lastCameraOrientation", lastCameraOrientation);
        intent.putExtra("selectedCameraMemoSize", cameraMemoSize);
        intent.putExtra("cropPoints", cropPoints);
        startActivity(intent);
    }

    private void initImageProcess() {
        imageProcess = ImageProcess.getInstance();
    }

    private void setupActionBar() {
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Below API 23 the colour is read without a theme, because the themed getColor overload
        // exists only from that level.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.scan_common_background)));
        }else{
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.scan_common_background,getTheme())));
        }


        getSupportActionBar().setElevation(0f);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_scan_actionbar_back);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Neither a touch outside nor back closes the dialog, so it stays up until a task dismisses
     * it.
     */
    private void createProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
    }

    private void bindViews() {
        confirmButton = findViewById(R.id.ib_crop_bottom_confirm);
        confirmButton.setOnClickListener(clickListener);

        endPointButton = findViewById(R.id.ib_crop_bottom_end_point);
        endPointButton.setOnClickListener(clickListener);

        photoView = findViewById(R.id.iv_crop_photo);
        photoLayout = findViewById(R.id.fl_crop_photo_layout);
        cropOverlay = findViewById(R.id.col_view);
    }

    private void initToast() {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    }

    private void initPreferences() {
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
    }

    private void setupOverlay() {
        // ScaleToFit.CENTER keeps the aspect ratio, so the image fills one side of the layout.
        // Example: 4000x3000 in a 1080x1500 layout scales by min(0.27, 0.5) and gives 1080x810.
        Bitmap scaledOriginalBitmap = scaleBitmap(originalBitmap, photoLayout.getWidth(), photoLayout.getHeight());
        photoView.setImageBitmap(scaledOriginalBitmap);

        // imageWidth and imageHeight come from the bitmap actually set, and fullImagePoints and
        // the layout listener rely on them.
        Bitmap scaledBitmap = ((BitmapDrawable) photoView.getDrawable()).getBitmap();
        imageWidth = scaledBitmap.getWidth();
        imageHeight = scaledBitmap.getHeight();

        //Store width & height of cropPoints as the displayed image dimensions
        if (cropPoints.getColor() == 0 && cropPoints.getRotation() == 0){
            cropPoints.setColor(imageWidth);
            cropPoints.setRotation(imageHeight);
        }

        Map<Integer, PointF> pointFMap = null;

        //Check if Crop Position is previously saved or not.
        if (preferences.getBoolean("isCropPositionExisted", false)) {
            pointFMap = savedCropPoints(scaledBitmap);
        }
        else {
            pointFMap = defaultCropPoints(scaledBitmap);
        }

        cropOverlay.setPoints(pointFMap);
        cropOverlay.setVisibility(View.VISIBLE);

        int padding = (int) getResources().getDimension(R.dimen.activity_crop_overlay_padding);

        // The overlay gets the image size plus the padding on every side and is centred; e.g.
        // 1080x810 with padding 20 gives 1120x850.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(scaledBitmap.getWidth() + 2 * padding, scaledBitmap.getHeight() + 2 * padding);
        layoutParams.gravity = Gravity.CENTER;
        cropOverlay.setLayoutParams(layoutParams);
    }

    /**
     * Keys 0 to 3 are top-left, top-right, bottom-left and bottom-right, the same order as A to D
     * at confirm.
     */
    private Map<Integer, PointF> fullImagePoints() {
        Map<Integer, PointF> pointFMap = new HashMap<Integer, PointF>();
        pointFMap.put(0, new PointF(0f, 0f));

        pointFMap.put(1, new PointF(imageWidth, 0f));

        pointFMap.put(2, new PointF(0f, imageHeight));

        pointFMap.put(3, new PointF(imageWidth, imageHeight));

        return pointFMap;
    }

    /**
     * Starts the overlay on the whole displayed image, in the same key order as fullImagePoints.
     */
    private Map<Integer, PointF> defaultCropPoints(Bitmap scaledBitmap) {

        Map<Integer, PointF> pointFMap = new HashMap<Integer, PointF>();
        pointFMap.put(0, new PointF(0f, 0f));

        pointFMap.put(1, new PointF(imageWidth, 0f));

        pointFMap.put(2, new PointF(0f, imageHeight));

        pointFMap.put(3, new PointF(imageWidth, imageHeight));

        return pointFMap;

    }

    /**
     * An empty cropPoints is filled from preferences and turned by lastCameraOrientation;
     * otherwise cropPoints already holds its reference size. Both paths then set scaleX and scaleY
     * from the display size and currentRotation, rotate into the displayed frame and scale to
     * display pixels.
     */
    private Map<Integer, PointF> savedCropPoints(Bitmap scaledBitmap) {
        Map<Integer, PointF> pointFMap;
        CornerQuad tempQuad = new CornerQuad();
        int referenceWidth = 0;
        int referenceHeight = 0;

        if (cropPoints.isEmpty()) {
            // When no size was stored, the reference size defaults to the displayed size, which
            // gives scales of 1 at rotation 0. Missing coordinates read as 0.
            referenceWidth = preferences.getInt("pictureCropWidth", scaledBitmap.getWidth());
            referenceHeight = preferences.getInt("pictureCropHeight", scaledBitmap.getHeight());
            float xApictureCrop = preferences.getFloat("positionX1ForPictureCrop", 0);
            float xBpictureCrop = preferences.getFloat("positionX2ForPictureCrop", 0);
            float xCpictureCrop = preferences.getFloat("positionX3ForPictureCrop", 0);
            float xDpictureCrop = preferences.getFloat("positionX4ForPictureCrop", 0);
            float yApictureCrop = preferences.getFloat("positionY1ForPictureCrop", 0);
            float yBpictureCrop = preferences.getFloat("positionY2ForPictureCrop", 0);
            float yCpictureCrop = preferences.getFloat("positionY3ForPictureCrop", 0);
            float yDpictureCrop = preferences.getFloat("positionY4ForPictureCrop", 0);


            cropPoints.setPointA(xApictureCrop,yApictureCrop);
            cropPoints.setPointB(xBpictureCrop,yBpictureCrop);
            cropPoints.setPointC(xCpictureCrop,yCpictureCrop);
            cropPoints.setPointD(xDpictureCrop,yDpictureCrop);

            // Only orientations 0 and 180 set this flag, so only they swap the reference size
            // below; the 180-degree turn used for 270 keeps width and height.
            boolean orientationChange = false;

            // Orientation 90 needs no turn; 0, 180 and 270 turn the quad by 270, 90 and 180
            // degrees within the stored size.
            switch (lastCameraOrientation) {
                case 0: {
                    cropPoints = cropPoints.rotate(270, referenceWidth, referenceHeight);
                    orientationChange = true;
                    break;
                }
                case 90: {
                    break;
                }
                case 180: {
                    cropPoints = cropPoints.rotate(90, referenceWidth, referenceHeight);
                    orientationChange = true;
                    break;
                }
                case 270: {
                    cropPoints = cropPoints.rotate(180, referenceWidth, referenceHeight);
                    break;
                }
                default:
                    break;
            }

            // Example: saved size 1000x1500 with orientation 0 becomes 1500x1000.
            if (orientationChange) {
                int temp = referenceWidth;
                referenceWidth = referenceHeight;
                referenceHeight = temp;
            }

            // For 90 and 270 the displayed width matches the reference height. Example: reference
            // 1500x1000, rotation 90, display 540x810 gives scaleX = 540/1000 = 0.54 and scaleY =
            // 810/1500 = 0.54. Any other angle leaves scaleX and scaleY as they were.
            switch (currentRotation) {
                case 0: {
                    scaleX = (float) scaledBitmap.getWidth() / referenceWidth;
                    scaleY = (float) scaledBitmap.getHeight() / referenceHeight;
                    break;
                }
                case 90: {
                    scaleX = (float) scaledBitmap.getWidth() / referenceHeight;
                    scaleY = (float) scaledBitmap.getHeight() / referenceWidth;
                    break;
                }
                case 180: {
                    scaleX = (float) scaledBitmap.getWidth() / referenceWidth;
                    scaleY = (float) scaledBitmap.getHeight() / referenceHeight;
                    break;
                }
                case 270: {
                    scaleX = (float) scaledBitmap.getWidth() / referenceHeight;
                    scaleY = (float) scaledBitmap.getHeight() / referenceWidth;
                    break;
                }
            }

            cropPoints.setColor(referenceWidth);
            cropPoints.setRotation(referenceHeight);
        }

        else {
            // A quad from the intent already carries its reference size from an earlier pass, so
            // neither preferences nor the camera orientation are read.
            referenceWidth = cropPoints.getColor();
            referenceHeight = cropPoints.getRotation();
            switch (currentRotation) {
                case 0: {
                    scaleX = (float) scaledBitmap.getWidth() / referenceWidth;
                    scaleY = (float) scaledBitmap.getHeight() / referenceHeight;
                    break;
                }
                case 90: {
                    scaleX = (float) scaledBitmap.getWidth() / referenceHeight;
                    scaleY = (float) scaledBitmap.getHeight() / referenceWidth;
                    break;
                }
                case 180: {
                    scaleX = (float) scaledBitmap.getWidth() / referenceWidth;
                    scaleY = (float) scaledBitmap.getHeight() / referenceHeight;
                    break;
                }
                case 270: {
                    scaleX = (float) scaledBitmap.getWidth() / referenceHeight;
                    scaleY = (float) scaledBitmap.getHeight() / referenceWidth;
                    break;
                }
            }

        }

        // The quad is rotated in the reference frame first and scaled second, so the scales apply
        // to the axes as already turned.
        tempQuad = cropPoints.rotate(currentRotation, referenceWidth, referenceHeight);
        tempQuad = tempQuad.scale(scaleX, scaleY);

        float pointAx = tempQuad.getPointAX();
        float pointBx = tempQuad.getPointBX();
        float pointCx = tempQuad.getPointCX();
        float pointDx = tempQuad.getPointDX();

        float pointAy = tempQuad.getPointAY();
        float pointBy = tempQuad.getPointBY();
        float pointCy = tempQuad.getPointCY();
        float pointDy = tempQuad.getPointDY();

        // Points go into keys 0 to 3 in A, B, C, D order, matching how confirm reads them back.
        List<PointF> tempPointList = new ArrayList<PointF>();
        tempPointList.add(new PointF(pointAx, pointAy));
        tempPointList.add(new PointF(pointBx, pointBy));
        tempPointList.add(new PointF(pointCx, pointCy));
        tempPointList.add(new PointF(pointDx, pointDy));
        pointFMap = new HashMap<Integer, PointF>();

        for(int i = 0; i < tempPointList.size(); i++) {
            pointFMap.put(i, tempPointList.get(i));
        }

        return pointFMap;
    }

    /**
     * Returns a new bitmap of the fitted size; the source bitmap is left as it is.
     */
    private Bitmap scaleBitmap(Bitmap bitmap, int newWidth, int newHeight) {
        Matrix transformMatrix = new Matrix();
        transformMatrix.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), new RectF(0, 0, newWidth, newHeight), Matrix.ScaleToFit.CENTER);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), transformMatrix, true);

    }

    /**
     * The single Toast is reused, so a new message replaces its text; the null check covers calls
     * after onDestroy cleared it.
     */
    private void showToast(int resId) {
        if (null != toast) {
            toast.setText(resId);
            toast.show();
        }
    }





    @Override
    public void onBackPressed() {
        // Logs the event before setting the cancel result.
        AnalyticsTracker.getInstance(getApplication())
                .logEvent("ScannedPhotoEdit_Crop_Back");
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The dialog and toast are created first so that the missing-photo path below can already
        // show a message.
        createProgressDialog();
        initToast();

        initPreferences();
        setupActionBar();
        photoHolder = SessionStore.getInstance();
        initImageProcess();

        Intent intent = getIntent();

        if(null != intent.getExtras()) {
            pictureFromCamera = intent.getExtras().getBoolean("isPictureFromCamera", false);
            cameraMemoSize = intent.getExtras().getBoolean("selectedCameraMemoSize", true);
            lastCameraOrientation = intent.getExtras().getInt("lastCameraOrientation", 90);
            calledFromPreview = intent.getExtras().getBoolean("isCropViewCalledFromPreview");
            currentRotation = intent.getExtras().getInt("currentRotationValue", 0);
            cropPoints = intent.getExtras().getParcelable("cropPoints");
            firstOpen = intent.getExtras().getBoolean("isFirstOpen", false);

            // Brings the angle into 0 to 359: -90 becomes 270 and 450 becomes 90.
            while(currentRotation < 0) {
                currentRotation += 360;
            }

            while(currentRotation >= 360) {
                currentRotation -= 360;
            }
        }


        setContentView(R.layout.activity_modified_crop_view);

        bindViews();

        // Runs on every layout pass and sets the overlay bounds to the full image; before
        // setupOverlay the sizes are 0, so the area stays empty until a layout after loading.
        cropOverlay.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Map<Integer, PointF> points = fullImagePoints();
                RectF areaRect = new RectF();
                areaRect.set(points.get(0).x, points.get(0).y, points.get(3).x, points.get(3).y);
                cropOverlay.setTotalAreaPoint(areaRect);
            }
        });


        // Either camera bytes or a gallery path must be present; with neither, the screen closes
        // at once and reports a cancel only for a camera photo.
        if(null == photoHolder.getData() && null == photoHolder.getText()) {
            showToast(R.string.crop_failed_to_load_original_photo);
            if (pictureFromCamera)
                setResult(RESULT_CANCELED);
            finish();
        }
        else {
            new LoadImageTask().execute();
        }

    }

    /**
     * Decodes and rotates the photo off the main thread, then builds the overlay on it in
     * onPostExecute.
     */
    private class LoadImageTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap rawBitmap;
            Matrix matrix = new Matrix();


            if (pictureFromCamera) {
                rawBitmap = BitmapFactory.decodeByteArray(photoHolder.getData(), 0, photoHolder.getData().length, options);
                // Camera bytes turn by both angles, e.g. 90 + 90 = 180; a gallery file turns only
                // by the user rotation.
                matrix.postRotate(lastCameraOrientation + currentRotation);
            }
            else {
                rawBitmap = BitmapFactory.decodeFile(photoHolder.getText(), options);
                matrix.postRotate(currentRotation);
            }

            // With filter=true, the rotated bitmap is resampled instead of taking nearest pixels.
            // A file that is missing or can't be decoded leaves originalBitmap null.
            if (rawBitmap != null) {
                originalBitmap = Bitmap.createBitmap(rawBitmap, 0, 0, rawBitmap.getWidth(), rawBitmap.getHeight(), matrix, true);
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(null != progressDialog && !progressDialog.isShowing())
                progressDialog.show();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (null != progressDialog && progressDialog.isShowing())
                progressDialog.dismiss();
            // The overlay is set up only after a decode produced a bitmap; otherwise the screen
            // closes as it does without a picture.
            if(null != originalBitmap) {
                setupOverlay();
            }
            else {
                showToast(R.string.crop_failed_to_load_original_photo);
                if (pictureFromCamera)
                    setResult(RESULT_CANCELED);
                finish();
            }
        }
    }

    /**
     * Crops originalBitmap with the display-space points, writes cropped.png and then reports the
     * outcome on the main thread.
     */
    private  class CropTask extends AsyncTask<Void, Void, Bitmap> {

        private Map<Integer, PointF> points;
        /**
         * Written in doInBackground and read in onPostExecute, which AsyncTask runs after it.
         */
        private boolean saved = false;

        public CropTask(Map<Integer, PointF> pointFMap) {
            points = pointFMap;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {

            Bitmap result = null;
            int totalRotation = 0;
            // The summed angle is brought into 0 to 359, e.g. 90 + 270 = 360 becomes 0, and passed
            // to cropAndScale with 0 where the gallery path passes 1.
            if(pictureFromCamera) {
                totalRotation = currentRotation + lastCameraOrientation;

                while(totalRotation < 0) {
                    totalRotation += 360;
                }

                while(totalRotation >= 360) {
                    totalRotation -= 360;
                }

                if(currentRotation == 0) {
                    result = PrinterUtils.cropAndScale(preferences, imageProcess, originalBitmap, points, photoView.getWidth(), photoView.getHeight(), 0, cameraMemoSize, totalRotation);
                }
                else {
                    // After a user rotation, the crop is turned back by the negative of that
                    // angle, and the intermediate bitmap is recycled once it has been copied.
                    Bitmap tempResult = PrinterUtils.cropAndScale(preferences, imageProcess, originalBitmap, points, photoView.getWidth(), photoView.getHeight(),  0,cameraMemoSize, totalRotation);
                    Matrix matrix = new Matrix();
                    matrix.postRotate(-currentRotation);

                    result = Bitmap.createBitmap(tempResult, 0, 0, tempResult.getWidth(), tempResult.getHeight(),
                            matrix, true);
                    tempResult.recycle();
                }

            }
            else {
                int finalWidth = 0;
                int finalHeight = 0;
                if(currentRotation == 0) {
                    result = PrinterUtils.cropAndScale(preferences, imageProcess,originalBitmap, points, photoView.getWidth(), photoView.getHeight(), 1, cameraMemoSize,0);
                    finalWidth = result.getWidth();
                    finalHeight = result.getHeight();
                }
                else {
                    Bitmap tempResult = PrinterUtils.cropAndScale(preferences, imageProcess, originalBitmap, points, photoView.getWidth(), photoView.getHeight(), 1, cameraMemoSize,0);
                    // A gallery crop with a user rotation reports orientation 90 unless the ratio
                    // test below sets 0.
                    lastCameraOrientation = 90;
                    finalWidth = tempResult.getWidth();
                    finalHeight = tempResult.getHeight();
                    Matrix matrix = new Matrix();
                    matrix.postRotate(-currentRotation);

                    result = Bitmap.createBitmap(tempResult, 0, 0, tempResult.getWidth(), tempResult.getHeight(),
                            matrix, true);
                    tempResult.recycle();
                }
                // The ratio uses the size before the turn back. Above 1.15 counts as wide (memo
                // size off, orientation 0), below 1/1.15 ≈ 0.8696 as tall (memo size off),
                // otherwise memo size is on. Example: 1200x1000 gives 1.2, so it counts as wide.
                float ratio = (float) finalWidth/finalHeight;
                if(ratio > 1.15f) {
                    cameraMemoSize = false;
                    lastCameraOrientation = 0;
                }
                else if(ratio < 0.86956525f){
                    cameraMemoSize = false;
                }
                else{
                    cameraMemoSize = true;
                }
            }




            // Saves the result built above, and the outcome decides what onPostExecute does.
            saved = PrinterUtils.saveBitmap(result, StoragePaths.croppedDir, "cropped.png");
            return result;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (null != progressDialog && !progressDialog.isShowing()) {
                progressDialog.show();
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);

            if (null != progressDialog && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // On success, a caller that came from preview gets the quad back, and gallery photos
            // also return the size and orientation decided above; otherwise the preview is opened.
            if (saved) {
                if (calledFromPreview) {

                    Intent intentWithCropPoints = new Intent();
                    intentWithCropPoints.putExtra("cropPoints", cropPoints);
                    if (pictureFromCamera) {
                        setResult(RESULT_OK, intentWithCropPoints);
                    }
                    else {
                        intentWithCropPoints.putExtra("selectedCameraMemoSize", cameraMemoSize);
                        intentWithCropPoints.putExtra("lastCameraOrientation", lastCameraOrientation);
                        setResult(RESULT_OK, intentWithCropPoints);
                    }
                }
                else {
                    openPreview();
                }
            }
            else {
                // On failure only a preview caller receives RESULT_CANCELED; in every case the
                // screen finishes below.
                showToast(R.string.crop_failed_to_save_photo);
                if (calledFromPreview) {
                    setResult(RESULT_CANCELED);
                }
            }

            finish();
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Recycling frees the full-size pixel memory now, and nulling keeps the released bitmap
        // from being used later.
        if (null != originalBitmap) {
            originalBitmap.recycle();
            originalBitmap = null;
        }

        if (null != toast) {
            toast.cancel();
            toast = null;
        }

        if (null != progressDialog) {
            // Dismissed so that the dialog does not outlive the activity's window.
            progressDialog.dismiss();
            progressDialog = null;
        }


        preferences = null;
        imageProcess = null;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up button does what back does: logs the same event, cancels and finishes, while
        // super still receives the item.
        if (id == android.R.id.home) {
            AnalyticsTracker.getInstance(getApplication())
                    .logEvent("ScannedPhotoEdit_Crop_Back");
            setResult(RESULT_CANCELED);
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Logged on every resume, not only the first time the screen is shown.
        AnalyticsTracker.getInstance(getApplication()).logEvent("CropScreen");
    }
}
