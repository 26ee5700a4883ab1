/*
 * Shows a cropped scan as a printable memo and lets the user filter, rotate, pan, erase and place
 * a sticky badge before printing, sharing or saving it. Native image processing turns cropped.png
 * in croppedDir into one source bitmap per filter slot on AsyncTasks. The selected slot is copied
 * into workingBitmap and run through its BitmapFilterChain into displayBitmap, which is rotated in
 * pixels for portrait and landscape memos and letterboxed into memoImage by refreshMemoImage.
 * Square memos are turned by rotating the memoLayout view instead, and updateStickyPosition places
 * the badge from both stickyRotation and rotation. Print, share and save capture the rendered
 * viewLayout rather than the bitmaps, then scale it to output or paper sizes. Permission results,
 * print status and printer lookups come back through Handlers that switch on msg.what.
 */
package dalrotix.nemonicscan.modified.preview;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.SizeF;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import base.BaseActivity;
import app.image.BitmapFilterChain;
import dalrotix.nemonicscan.R;
import dalrotix.nemonicscan.imageprocessor.ImageProcess;
import dalrotix.nemonicscan.modified.crop.CropViewActivity;
import dalrotix.nemonicscan.print.discovery.DiscoveryPrinterViewActivity;
import permission.PermissionHelper;
import printer.ThermalPrinter;
import app.printing.AnalyticsTracker;
import app.printing.CornerQuad;
import app.printing.PrinterUtils;
import app.printing.SessionStore;
import app.printing.StoragePaths;
import app.printing.SystemUiHelper;
import printjob.PrintJob;
import thumbnail.FilterItemData;
import ui.FilterAdapter;
import ui.FilterItem;
import ui.ZoomLayout;

/**
 * Acts as its own click and touch listener: onClick dispatches on the view id of every toolbar,
 * panel and erase button, while onTouch handles memo panning in edit mode 0 and the press-and-hold
 * erase size buttons.
 */
public class PreviewActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener {

    static {
        // Runs once, when the class is first initialised and before any onCreate; if the library
        // cannot be found, System.loadLibrary throws UnsatisfiedLinkError and the activity class
        // fails to load.
        System.loadLibrary("NativeImageProcessor");
    }

    /**
     * Each launcher is registered in registerResultLaunchers during onCreate and routes its result
     * to the matching on...Result method, so the same discovery screen can lead to different
     * follow-ups depending on which launcher started it.
     */
    private ActivityResultLauncher<Intent> cropLauncher;
    private ActivityResultLauncher<Intent> printerSelectLauncher;
    private ActivityResultLauncher<Intent> printerConnectLauncher;
    /**
     * One dialog is shared by every task: onPreExecute shows it if it is not already showing, and
     * onPostExecute or printStatusHandler dismisses it, so overlapping tasks can close it while
     * another is still running.
     */
    private ProgressDialog progressDialog = null;

    /**
     * True selects the square memo (memoSize 2); false makes memoSize 3 or 4 depending on
     * cameraOrientation, both in onCreate and in onCropResult.
     */
    private boolean isCameraMemoSize = true;
    /**
     * Only 0 and 180 select landscape; every other value, including this default of 90, selects
     * portrait when the memo is not square.
     */
    private int cameraOrientation = 90;
    private int memoSize = 2; // 2-> Square, 3-> Portrait, 4-> Landscape
    /**
     * When false, onCropResult accepts new memo size extras from the crop screen and re-checks
     * orientation against the cropped image's real proportions.
     */
    private boolean isPictureFromCamera = true;
    /**
     * Advanced by 90 on each rotate tap and wrapped to 0 on reaching 360, so it stays in {0, 90,
     * 180, 270}; totalRotation is advanced the same way and is what the crop screen receives.
     */
    private int rotation = 0;
    private int totalRotation = 0;

    private SessionStore imageCache = null;
    /**
     * Read from the "deviceHasBT" preference only when cropped.png exists; when false, the printer
     * select button shows a toast instead of opening discovery.
     */
    private boolean hasBluetooth = true;

    private RelativeLayout bottomLayout = null;
    private ImageView cropButton = null;
    private ImageView rotateButton = null;
    private ImageView filterButton = null;
    private ImageView eraseButton = null;
    private ImageView moreButton = null;
    private ImageView shareButton = null;
    private ImageView stickyRotateButton = null;
    private ImageView printerSelectButton = null;
    private ImageView printButton = null;
    /**
     * Set in startPrint and cleared by printStatusHandler or a failed printer selection; while it
     * is true, the back action tries to cancel the job instead of leaving the screen.
     */
    private boolean isPrinting = false;
    /**
     * Stays null if the ThermalPrinter constructor throws; convertForPrinter then returns null
     * instead of a scaled bitmap.
     */
    private ThermalPrinter printerHelper = null;
    /**
     * Holds the job started by ConvertPrintTask so the back action can cancel it;
     * printStatusHandler drops it after any status message.
     */
    private PrintJob printJob = null;

    private RelativeLayout memoBorderLayout = null;
    private RelativeLayout memoLayout = null;
    private RelativeLayout backgroundLayout = null;
    private RelativeLayout viewLayout = null;
    private ImageView memoShadow = null;
    private ImageView stickyView = null;
    private int stickyRotation = 0; // 0-> Top, 90->Right, 180->Bottom, 270->Left
    private ZoomLayout zoomLayout = null;
    private DrawableImageView memoImage = null;

    private LinearLayout filterPanel = null;

    private ConstraintLayout customFilterPanel = null;

    private LinearLayout erasePanel = null;
    private ImageView eraseSizeMinusButton = null;
    private ImageView eraseSizePlusButton = null;
    private SeekBar eraseSizeBar = null;
    private ImageView eraseResetButton = null;
    private ImageView eraseConfirmButton = null;

    private SeekBar contrastBar = null;

    /**
     * Filled in bindViews; indexed by contrastBar progress 0 to 2, so the middle step gives 93,
     * matching threshold's initial value and the bar's starting progress of 1.
     */
    private int[] contrastThresholds = new int[3];
    private int threshold = 93;
    /**
     * Last contrast step for which a ThresholdTask was started; onStopTrackingTouch compares
     * against it so releasing on the same step does no native work.
     */
    private int contrastProgress = 1;

    private GridView filterGrid = null;
    private FilterAdapter filterAdapter = null;
    /**
     * Index shared by the parallel arrays filterEffects, filterSourceBitmaps, filterThumbnails and
     * filterNames and by the adapter rows; slot 3 is the custom threshold filter.
     */
    private int selectedFilterIndex = 0;
    private ImageView filterConfirmButton = null;
    private BitmapFilterChain[] filterEffects = new BitmapFilterChain[4];
    private ImageProcess imageProcessor = null;

    /**
     * Native results, one per filter, generated from cropped.png; a slot stays null until its
     * FilterTask or ThresholdTask finishes.
     */
    private Bitmap[] filterSourceBitmaps = new Bitmap[4];
    /**
     * Copy of the selected source that displayBitmap is rebuilt from, so filters and rotation are
     * always applied to a fresh copy instead of accumulating on the shown image.
     */
    private Bitmap workingBitmap = null;
    /**
     * What refreshMemoImage fits into memoImage; for portrait and landscape memos it already
     * carries the current rotation in its pixels.
     */
    private Bitmap displayBitmap = null;

    /**
     * Square 100x100 scalings of the sources, filtered again for the grid previews.
     */
    private Bitmap[] filterThumbnails = new Bitmap[4];

    /**
     * Snapshot taken by backupFilterState when the filter panel opens; restoreFilterState puts it
     * back on back navigation and commitFilterState releases it on confirm.
     */
    private int backupFilterIndex = 0;
    private Bitmap backupSourceBitmap = null;
    private Bitmap backupDisplayBitmap = null;
    private int backupThreshold = 0;
    private int backupContrastProgress = 0;

    /**
     * Passed to the crop screen and replaced by the points it returns, so re-cropping starts from
     * the last corners.
     */
    private CornerQuad cropPoints = new CornerQuad();

    /**
     * One Toast is reused so a new message replaces the one on screen instead of queueing; it is
     * nulled in onDestroy, which turns showToast into a no-op.
     */
    private Toast toast = null;
    private SharedPreferences preferences = null;

    private AnalyticsTracker eventTracker = null;
    /**
     * Filled in onCreate from string resources before createFilterEffects, which uses them as
     * chain tags; also sent as the filter name in analytics.
     */
    private String[] filterNames = new String[4];
    /**
     * 0 means panning, 1 means erasing; setEditMode keeps this and memoImage's mode in step.
     */
    private int editMode = 0;
    private PreviewActivity.TouchState touchState = new PreviewActivity.TouchState();
    /**
     * Erase sizes are pixel values from dimension resources; the erase bar runs from 0 to
     * eraseMaxSize - eraseMinSize and the brush size is eraseMinSize plus its progress.
     */
    private int eraseMaxSize = 0;
    private int eraseMinSize = 0;
    private int eraseThumbOffset = 0;
    private Bitmap eraseThumbBitmap = null;
    /**
     * While true, repeatEraseIncrease or repeatEraseDecrease keeps rescheduling itself; onTouch
     * clears it on ACTION_UP or ACTION_CANCEL.
     */
    private boolean isEraseRepeating = false;
    /**
     * Milliseconds between steps while a size button is held, so the size can change by up to 50
     * steps a second.
     */
    private int eraseRepeatDelay = 20;

    private PermissionHelper printPermissions = null;
    private PermissionHelper pngPermissions = null;
    private PermissionHelper pdfPermissions = null;

    /**
     * msg.what is the id given to the PermissionHelper, arg1 must carry the same id and arg2 is 1
     * when permission was granted; a grant reruns the blocked action, anything else shows a
     * caution toast.
     */
    private final Handler permissionHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0: {
                    if (msg.arg1 == 0) {
                        if (msg.arg2 == 1) {
                            startPrint();
                        } else {
                            // VERSION_CODES.S is API 31, from which Bluetooth access needs its own
                            // runtime permissions, so a different caution text is shown there.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                                showToast(R.string.activation_caution_print);
                            } else {
                                showToast(R.string.activation_caution_print_sdk31);
                            }
                        }
                    }
                    break;
                }
                case 1: {
                    if (msg.arg1 == 1) {
                        if (msg.arg2 == 1) {
                            savePng();
                        } else {
                            showToast(R.string.activation_caution_save_to_gallery);
                        }
                    }
                    break;
                }
                case 2: {
                    if (msg.arg1 == 2) {
                        if (msg.arg2 == 1) {
                            savePdf();
                        } else {
                            showToast(R.string.activation_caution_save_as_pdf);
                        }
                    }
                    break;
                }
            }
        }
    };

    /**
     * Posted by onPrinterConnectResult when the connect screen closed without leaving a saved
     * printer.
     */
    private final Handler printerNotSelectedHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                showToast(R.string.discovery_selected_printer_none);
            }
        }
    };

    /**
     * Dragging only maps the step to a threshold; the native regeneration waits for the finger to
     * lift, so a drag across several steps starts at most one task.
     */
    private final SeekBar.OnSeekBarChangeListener contrastListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            int id = seekBar.getId();

            if (id == R.id.sb_modify_preview_bottom_custom_filter_contrast) {
                // setMax(2) in bindViews keeps progress within 0 to 2, the valid indices of
                // contrastThresholds.
                threshold = contrastThresholds[progress];
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Do nothing.
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            int newContrastProgress = seekBar.getProgress();
            // For example, dragging from step 1 to 2 and back to 1 before lifting starts no task,
            // because the step matches contrastProgress.
            if (contrastProgress != newContrastProgress) {
                new PreviewActivity.ThresholdTask().execute(threshold);
                contrastProgress = newContrastProgress;
                // Erase strokes were drawn over the result shown when the panel opened, so they
                // are hidden while the contrast differs from that snapshot and shown again if the
                // user returns to it.
                if (backupContrastProgress != contrastProgress) {
                    memoImage.setHideErase(true);
                } else {
                    memoImage.setHideErase(false);
                }
            }
        }
    };

    private AdapterView.OnItemClickListener filterClickListener = new AdapterView.OnItemClickListener() {
        // Applies the tapped filter at once as a preview; the confirm button keeps it and the back
        // action restores the snapshot from backupFilterState.
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            FilterItem filterItem = (FilterItem) filterAdapter.getItem(position);

            // if the filter is selectable.
            if (filterItem.isSelectable()) {

                // unselect previous item.
                FilterItem previousSelectedItem = (FilterItem) filterAdapter.getItem(selectedFilterIndex);
                if (previousSelectedItem.isSelected()) {
                    previousSelectedItem.setSelected(false);
                }

                // select this item
                FilterItem newSelectedItem = (FilterItem) filterAdapter.getItem(position);
                selectedFilterIndex = position;
                if (!newSelectedItem.isSelected()) {
                    newSelectedItem.setSelected(true);
                }

                if (filterAdapter != null) {
                    filterAdapter.notifyDataSetChanged();
                }

                // Tags are compared case-insensitively with the localised titles; only the custom
                // filter shows the contrast sub-panel, while the two named black-and-white filters
                // just log their own events.
                if (newSelectedItem.getTag().
                        equalsIgnoreCase(getString(R.string.preview_options_filter_custom_title))) {
                    if (eventTracker != null) {
                        eventTracker.logEvent("ScanEditSetContrast_Custom");
                    }
                    if (customFilterPanel != null) {
                        customFilterPanel.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (newSelectedItem.getTag().
                            equalsIgnoreCase(getString(R.string.preview_options_filter_b_w_1))) {
                        if (eventTracker != null) {
                            eventTracker.logEvent("ScanEditSetContrast_BW1");
                        }
                    } else {
                        if (eventTracker != null) {
                            eventTracker.logEvent("ScanEditSetContrast_BW2");
                        }
                    }

                    if (customFilterPanel != null) {
                        customFilterPanel.setVisibility(View.INVISIBLE);
                    }
                }

                // The working copy is rebuilt from the untouched source and then filtered, and for
                // non-square memos rotated in pixels, because those memos are not rotated as
                // views.
                if (newSelectedItem.getFilter() != null) {
                    if (memoImage != null) {
                        workingBitmap = filterSourceBitmaps[selectedFilterIndex].
                                copy(filterSourceBitmaps[selectedFilterIndex].getConfig(), true);
                        displayBitmap = newSelectedItem.getFilter().
                                applyFilters(workingBitmap.copy(workingBitmap.getConfig(), true));

                        if (!isCameraMemoSize) {
                            displayBitmap = PrinterUtils.rotateBitmap(displayBitmap, rotation);
                        }
                        refreshMemoImage(false);
                    }
                }

                // Erase strokes stay visible only when both the filter and the contrast step match
                // the snapshot taken when the panel opened.
                if ((backupFilterIndex == selectedFilterIndex) &&
                        (backupContrastProgress == contrastBar.getProgress())) {
                    memoImage.setHideErase(false);
                } else {
                    memoImage.setHideErase(true);
                }
            }
        }
    };

    /**
     * memoLayout has no size until its first layout pass, so sizing waits for it; the listener
     * removes itself so later layouts do not reset the memo frame.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener memoLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            layoutMemoView(memoSize);
            updateStickyPosition();
            memoLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
    };

    /**
     * msg.what is a status code from PrintJob; each known code gets its own toast and any other
     * value gets the generic failure text.
     */
    private final Handler printStatusHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 0: {
                    showToast(R.string.preview_print_success);
                    break;
                }

                case -2: {
                    showToast(R.string.preview_print_error_bt_not_connected);
                    break;
                }

                case 2: {
                    showToast(R.string.preview_print_error_paper_out);
                    break;
                }

                case 4: {
                    showToast(R.string.preview_print_error_cover_open);
                    break;
                }

                case 8: {
                    showToast(R.string.preview_print_error_overheat);
                    break;
                }

                case -1000: {
                    showToast(R.string.preview_print_error_batteryStatus_low);
                    break;
                }

                case -1001: {
                    showToast(R.string.preview_print_error_batteryLevel_low);
                    break;
                }

                case -4: {
                    showToast(R.string.preview_print_error_bt_disconnecting);
                    break;
                }

                case -8: {
                    showToast(R.string.preview_print_error_bt_disconnected);
                    break;
                }

                case -64: {
                    showToast(R.string.preview_print_error_time_out);
                    break;
                }

                case -128: {
                    showToast(R.string.preview_print_error_bt_not_activated);
                    break;
                }

                case -10: {
                    showToast(R.string.preivew_print_error_printer_not_selected);
                    // Reopens discovery through printerSelectLauncher; isPrinting is cleared
                    // below, so onPrinterSelectResult will not restart the print from this path.
                    openPrinterSelection();
                    break;
                }

                case 16:
                case 17: {
                    showToast(R.string.preview_print_error_cutter);
                    break;
                }

                case -256: {
                    showToast(R.string.preview_print_error_initialization);
                    break;
                }

                case -12: {
                    // Cleared before onBackPressed so that, unless the filter panel or erase mode
                    // is open, the call reaches the leave path instead of the cancel branch.
                    isPrinting = false;
                    onBackPressed();
                    break;
                }

                default:
                    showToast(R.string.preview_failed_to_print);
            }
            // Runs after every status, success included, so a finished or failed job frees the
            // print button state and closes the dialog.
            printJob = null;
            isPrinting = false;
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }
    };

    /**
     * Side length of the square output in buildPrintBitmap, and the length of the shorter side for
     * non-square captures.
     */
    private int outputSize = 1500;

    /**
     * Reads the memo setup from the launching intent, builds views and helpers, and, only if
     * cropped.png exists, starts generating filters; otherwise it shows a toast and finishes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null) {
            // These extras are read with getExtras() directly, so the launching intent is expected
            // to carry a bundle.
            isCameraMemoSize = intent.getExtras().getBoolean("selectedCameraMemoSize", true);
            cameraOrientation = intent.getExtras().getInt("lastCameraOrientation", 90);
            isPictureFromCamera = intent.getExtras().getBoolean("isPictureFromCamera");
            cropPoints = intent.getExtras().getParcelable("cropPoints");

            if (cropPoints == null) {
                cropPoints = new CornerQuad();
            }

            // For example, a non-square memo shot at orientation 180 becomes landscape (4), while
            // orientation 90 or 270 becomes portrait (3).
            if (isCameraMemoSize) {
                memoSize = 2;
            } else {
                if ((cameraOrientation == 180) || (cameraOrientation == 0)) {
                    memoSize = 4;
                } else {
                    memoSize = 3;
                }
            }
        }

        // The ActivityResult API requires launchers to be registered before the activity reaches
        // STARTED, so this runs early in onCreate.
        registerResultLaunchers();

        createPrinterHelper();
        createProgressDialog();
        initTracker();
        setupActionBar();

        // Must precede bindViews, whose findViewById calls need the inflated layout.
        setContentView(R.layout.activity_modified_preview);

        bindViews();

        // Sets the starting badge side: left (270) for portrait memos and top (0) for the others.
        applyMemoOrientation();

        memoLayout.getViewTreeObserver().addOnGlobalLayoutListener(memoLayoutListener);

        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        imageCache = SessionStore.getInstance();

        filterNames[0] = getResources().getString(R.string.preview_options_filter_b_w_1);
        filterNames[1] = getResources().getString(R.string.preview_options_filter_b_w_2);
        filterNames[2] = getResources().getString(R.string.preview_options_filter_b_w_3);
        filterNames[3] = getResources().getString(R.string.preview_options_filter_custom_title);

        // cropped.png is written by the crop step and read by every generateFilterBitmap and
        // ThresholdTask call, so without it nothing can be shown.
        if (new File(StoragePaths.croppedDir + "cropped.png").exists()) {
            hasBluetooth = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("deviceHasBT", true);
            // Chains are created before the first FilterTask because its onPostExecute reads
            // filterEffects to build thumbnails and the display bitmap.
            createFilterEffects();
            initImageProcessor();
        } else {
            showToast(R.string.preview_failed_to_load_preview_photo);
            finish();
        }

        // The last argument is the id that permissionHandler switches on.
        printPermissions = new PermissionHelper(3, this, permissionHandler, 0);

        pngPermissions = new PermissionHelper(1, this, permissionHandler, 1);

        pdfPermissions = new PermissionHelper(1, this, permissionHandler, 2);
    }

    /**
     * Handles, in order: an open filter panel (revert and close), erase mode (leave it), a running
     * print (cancel the job and stay), and otherwise the normal back navigation.
     */
    @Override
    public void onBackPressed() {
        if (filterPanel.getVisibility() == View.VISIBLE) {
            restoreFilterState();
            AnalyticsTracker.getInstance(getApplication()).logEvent("SetContrastPage_Back");
            toggleFilterPanel(false);
        } else {
            if (editMode == 1) {
                setEditMode(0);
            } else {
                if (isPrinting) {
                    if (printJob != null) {
                        // The activity stays open; printStatusHandler clears printJob and
                        // isPrinting when the job reports back.
                        printJob.cancel();
                        showToast(R.string.preview_print_cancelled_by_user);
                    }
                } else {
                    AnalyticsTracker.getInstance(getApplication()).logEvent("ScannedPhotoEdit_Back");
                    super.onBackPressed();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Every helper receives every result, because all three share this single callback.
        printPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults);
        pngPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults);
        pdfPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        printPermissions.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsTracker.getInstance(getApplication()).logEvent("PreviewScreen");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Bitmaps are recycled so their pixel memory is released straight away rather than waiting
        // for collection.
        for (int i = 0; i < filterEffects.length; i++) {
            if (filterEffects[i] != null) {
                filterEffects[i] = null;
            }
        }

        for (int i = 0; i < filterSourceBitmaps.length; i++) {
            if (filterSourceBitmaps[i] != null) {
                filterSourceBitmaps[i].recycle();
                filterSourceBitmaps[i] = null;
            }
        }

        for (int i = 0; i < filterThumbnails.length; i++) {
            if (filterThumbnails[i] != null) {
                filterThumbnails[i].recycle();
                filterThumbnails[i] = null;
            }
        }

        if (workingBitmap != null) {
            workingBitmap.recycle();
            workingBitmap = null;
        }

        if (displayBitmap != null) {
            displayBitmap.recycle();
            displayBitmap = null;
        }

        if (toast != null) {
            toast.cancel();
            toast = null;
        }

        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        if (imageCache != null) {
            imageCache.clear();
        }

        preferences = null;
        eventTracker = null;

        if (backupSourceBitmap != null) {
            backupSourceBitmap.recycle();
            backupSourceBitmap = null;
        }

        if (backupDisplayBitmap != null) {
            backupDisplayBitmap.recycle();
            backupDisplayBitmap = null;
        }

        for (int i = 0; i < filterNames.length; i++) {
            if (filterNames[i] != null) {
                filterNames[i] = null;
            }
        }

        // Also removes cropped.png, so the crop step has to write a new one before this screen can
        // open again.
        deleteTempFiles();
        SystemUiHelper.release(getWindow().getDecorView());

    }

    /**
     * A Bundle is created for every click but filled only by the filter confirm case.
     */
    @Override
    public void onClick(View v) {
        Bundle analyticParam = new Bundle();

        int id = v.getId();
        switch (id) {
            case R.id.iv_modify_preview_bottom_top_crop: {
                AnalyticsTracker.getInstance(getApplication()).logEvent("ScannedPhotoEdit_Crop");
                if (eventTracker != null) {
                    eventTracker.logEvent("ScanEdit_Crop");
                }
                openCropScreen();
                break;
            }

            case R.id.iv_modify_preview_bottom_top_rotate: {
                AnalyticsTracker.getInstance(getApplication()).logEvent("ScannedPhotoEdit_Rotation");
                if (eventTracker != null) {
                    eventTracker.logEvent("ScanEdit_Rotation");
                }
                // For example, four rotate taps step rotation through 90, 180 and 270 and back to
                // 0.
                rotation += 90;

                if (rotation >= 360) {
                    rotation = 0;
                }
                totalRotation += 90;

                if (totalRotation >= 360) {
                    totalRotation = 0;
                }

                // The badge turns with the memo so it stays on the same physical edge of the
                // paper.
                stickyRotation += 90;

                if (stickyRotation >= 360) {
                    stickyRotation = 0;
                }

                // A square memo is turned as a view, with shadow and badge counter-rotated so they
                // stay upright; portrait and landscape memos instead swap shape, get a new frame
                // and have their pixels rotated.
                if (memoSize == 2) {
                    memoLayout.setRotation(rotation);
                    memoShadow.setRotation(rotation * -1);
                    stickyView.setRotation(rotation * -1);
                } else {
                    if (memoSize == 3) {
                        memoSize = 4;
                    } else {
                        memoSize = 3;
                    }

                    layoutMemoView(memoSize);
                    displayBitmap = ((FilterItem) filterAdapter.getItem(selectedFilterIndex)).getFilter().
                            applyFilters(workingBitmap.copy(workingBitmap.getConfig(), true));
                    displayBitmap = PrinterUtils.rotateBitmap(displayBitmap, rotation);
                    // Carries the pan offset through the quarter turn so the image keeps its place
                    // relative to the new frame.
                    restoreMemoTransform();
                    refreshMemoImage(true);
                }
                updateStickyPosition();
                break;
            }

            case R.id.iv_modify_preview_bottom_top_filter: {
                backupFilterState();
                AnalyticsTracker.getInstance(getApplication()).logEvent("ScannedPhotoEdit_SetContrast");
                toggleFilterPanel(true);
                break;
            }

            case R.id.iv_modify_preview_bottom_top_erase: {
                setEditMode(1);
                break;
            }

            case R.id.iv_modify_preview_bottom_bottom_more: {
                AnalyticsTracker.getInstance(getApplication()).logEvent("ScannedPhotoEdit_More");
                showMoreMenu(moreButton);
                break;
            }

            case R.id.iv_modify_preview_bottom_bottom_share: {
                AnalyticsTracker.getInstance(getApplication()).logEvent("ScannedPhotoEdit_Share");
                if (eventTracker != null) {
                    eventTracker.logEvent("ScanEdit_Share");
                }
                shareImage();
                break;
            }

            case R.id.iv_modify_preview_bottom_bottom_sticky_rotate: {
                AnalyticsTracker.getInstance(getApplication()).logEvent("ScannedPhotoEdit_SelectStickySide");
                if (eventTracker != null) {
                    eventTracker.logEvent("ScanEdit_SelectStickySide");
                }
                // Square memos cycle the badge through all four sides; non-square memos step by
                // 180, so portrait alternates between 90 and 270 (450 wraps to 90) and landscape
                // between 0 and 180.
                if (isCameraMemoSize) {
                    stickyRotation += 90;
                    if (stickyRotation >= 360) {
                        stickyRotation = 0;
                    }
                } else {
                    stickyRotation += 180;
                    if (memoSize == 3) {
                        if (stickyRotation >= 360) {
                            stickyRotation = 90;
                        }
                    } else if (stickyRotation >= 360) {
                        stickyRotation = 0;
                    }
                }

                updateStickyPosition();
                break;
            }

            case R.id.iv_modify_preview_bottom_bottom_bottom_printer_select: {
                if (hasBluetooth) {
                    AnalyticsTracker.getInstance(getApplication()).logEvent("ScannedPhotoEdit_ConnectPrinter");
                    if (eventTracker != null) {
                        eventTracker.logEvent("ScanEdit_ConnectPrint");
                    }
                    openPrinterSelection();
                } else {
                    showToast(R.string.preview_failed_to_discover_printer_due_to_bt);
                }

                break;
            }

            case R.id.iv_modify_preview_bottom_bottom_bottom_print: {
                startPrint();
                break;
            }

            case R.id.iv_modify_preview_bottom_filter_confirm: {
                commitFilterState();
                analyticParam.putString("Filter", filterNames[selectedFilterIndex]);
                // For the custom filter the analytics name is replaced by "Custom" and the
                // threshold in use is added.
                if (selectedFilterIndex == 3) {
                    analyticParam.putString("Filter", "Custom");
                    analyticParam.putString("Threshold", String.format("%d", threshold));
                }
                AnalyticsTracker.getInstance(getApplication()).logEventWithParams("SetContrastPage_Confirm", analyticParam);
                if (eventTracker != null) {
                    eventTracker.logEvent("ScanEditSetContrast_Confirm");
                }
                toggleFilterPanel(false);
                memoImage.clearErase();
                break;
            }

            case R.id.iv_erase_size_minus: {
                setEraseSizeProgress(eraseSizeBar.getProgress() - 1);
                break;
            }

            case R.id.iv_erase_size_plus: {
                setEraseSizeProgress(eraseSizeBar.getProgress() + 1);
                break;
            }

            case R.id.iv_erase_reset: {
                memoImage.clearErase();
                break;
            }

            case R.id.iv_erase_confirm: {
                setEditMode(0);
                break;
            }
        }
    }

    /**
     * Mirrors onBackPressed for the toolbar home button but has no print-cancel branch and calls
     * finish() directly.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            if (filterPanel.getVisibility() == View.VISIBLE) {
                restoreFilterState();
                AnalyticsTracker.getInstance(getApplication()).logEvent("SetContrastPage_Back");
                toggleFilterPanel(false);
            } else {
                if (editMode == 1) {
                    setEditMode(0);
                } else {
                    AnalyticsTracker.getInstance(getApplication()).logEvent("ScannedPhotoEdit_Back");
                    finish();
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Panning is only handled in edit mode 0 and only for the memo view's container.
        if (editMode == 0) {
            // Memo move
            if (view.getId() == R.id.rl_view) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        // Returning false leaves the event to the view's own onTouchEvent, and a
                        // clickable view consumes ACTION_DOWN, which is what keeps MOVE and UP
                        // events coming to this listener; clickability is dropped again on UP.
                        view.setClickable(true);
                        startPan(event);
                        break;
                    }

                    case MotionEvent.ACTION_UP: {
                        endPanGesture(event);
                        view.setClickable(false);
                        break;
                    }

                    case MotionEvent.ACTION_MOVE: {
                        panMemo(event);
                        break;
                    }
                }
            }
        }

        // Erase size controlling
        if (view.getId() == R.id.iv_erase_size_plus) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    isEraseRepeating = true;
                    view.setClickable(true);
                    repeatEraseIncrease();
                    break;
                }

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    view.setClickable(false);
                    isEraseRepeating = false;
                    break;
                }
            }
        } else if (view.getId() == R.id.iv_erase_size_minus) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    isEraseRepeating = true;
                    view.setClickable(true);
                    repeatEraseDecrease();
                    break;
                }

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    view.setClickable(false);
                    isEraseRepeating = false;
                    break;
                }
            }
        }

        return false;
    }

    private void setupActionBar() {
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // The themed getColor overload only exists from API 23 (M), so older versions use the
        // deprecated one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().
                    getColor(R.color.scan_common_background)));
        } else {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().
                    getColor(R.color.scan_common_background, getTheme())));
        }
        getSupportActionBar().setElevation(0.0f);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_scan_actionbar_back);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void registerResultLaunchers() {
        cropLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                this::onCropResult);

        printerSelectLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                this::onPrinterSelectResult);

        printerConnectLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                this::onPrinterConnectResult);
    }

    /**
     * RESULT_OK takes new crop points and, for non-camera images, new memo size extras, then fits
     * the memo shape to the cropped image, regenerates all filters and resets pan and erase.
     */
    private void onCropResult(ActivityResult result) {
        int responseCode = result.getResultCode();
        Intent data = result.getData();

        if (responseCode == RESULT_OK) {
            if (data != null) {
                cropPoints = data.getExtras().getParcelable("cropPoints");
            }

            if (!isPictureFromCamera) {
                if (data != null) {
                    isCameraMemoSize = data.getExtras().getBoolean("selectedCameraMemoSize", true);
                    cameraOrientation = data.getExtras().getInt("lastCameraOrientation", 90);

                    if (isCameraMemoSize) {
                        memoSize = 2;
                    } else {
                        if ((cameraOrientation == 180) || (cameraOrientation == 0)) {
                            memoSize = 4;
                        } else {
                            memoSize = 3;
                        }
                    }
                }
            }

            if (!isCameraMemoSize) {
                if (!isPictureFromCamera) {
                    Bitmap croppedImage = BitmapFactory.decodeFile(StoragePaths.croppedDir + "cropped.png");
                    int croppedImageWidth = croppedImage.getWidth();
                    int croppedImageHeight = croppedImage.getHeight();
                    croppedImage.recycle();
                    // The cropped image's dimensions are swapped unless rotation is 90 or 270; for
                    // example, 800x600 with rotation 0 is compared as 600 wide and 800 high.
                    if ((rotation != 90) && (rotation != 270)) {
                        int tempSize = croppedImageHeight;
                        croppedImageHeight = croppedImageWidth;
                        croppedImageWidth = tempSize;
                    }

                    // With those numbers a landscape memo (4) is left unchanged, since 600 > 800
                    // is false, while a portrait memo (3) becomes landscape, since 600 < 800.
                    if ((memoSize == 4) &&
                            (croppedImageWidth > croppedImageHeight)) {
                        memoSize = 3;
                    } else if ((memoSize == 3) &&
                            (croppedImageWidth < croppedImageHeight)) {
                        memoSize = 4;
                    }

                    // Landscape memos only accept the badge on top or bottom and portrait memos
                    // only on left or right, so a badge on a disallowed side is moved to an
                    // allowed one.
                    if (memoSize == 4) {
                        if ((stickyRotation == 270) || (stickyRotation == 90)) {
                            stickyRotation = 0;
                        }
                    }

                    if (memoSize == 3) {
                        if ((stickyRotation == 0) || (stickyRotation == 180)) {
                            stickyRotation = 270;
                        }
                    }
                }

                // Non-square memos are never rotated as views, because rotation is carried in
                // their pixels.
                memoLayout.setRotation(0);
                memoShadow.setRotation(0);
                stickyView.setRotation(0);
            } else {
                memoLayout.setRotation(rotation);
                memoShadow.setRotation(rotation * -1);
                stickyView.setRotation(rotation * -1);
            }

            updateStickyPosition();
            layoutMemoView(memoSize);
            // Regenerates from the new cropped.png with the progress dialog and fans out to every
            // other filter slot.
            runFilterTask(selectedFilterIndex, true, true, true);
            resetMemoTransform();
        } else if (responseCode == 2) {
            resetMemoTransform();
        }
    }

    /**
     * Continues a print only if one was in progress and a printer identifier is now saved;
     * otherwise printing is marked as stopped.
     */
    private void onPrinterSelectResult(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK) {

            if (isPrinting) {
                String lastConnectedDeviceMacAddress = preferences.getString("lastSelectedPrinterMacAdr", "");
                if ((lastConnectedDeviceMacAddress != null) && (!lastConnectedDeviceMacAddress.isEmpty())) {
                    new PreviewActivity.ConvertPrintTask().execute();
                } else {
                    isPrinting = false;
                }
            }
        } else {
            isPrinting = false;
        }
    }

    private void onPrinterConnectResult(ActivityResult result) {
        // Runs whatever result code the connect screen returns and checks again for a saved
        // printer, retrying startPrint once one exists.
        String mac = PrinterUtils.getLastPrinterMac(this);
        if ((mac != null) && (mac.length() > 0)) {
            startPrint();
        } else {
            printerNotSelectedHandler.sendEmptyMessage(0);
        }
    }

    private void applyMemoOrientation() {
        if (memoSize == 3) {
            stickyRotation = 270;
        } else {
            stickyRotation = 0;
        }
        updateStickyPosition();
    }

    private void deleteTempFiles() {
        File fp = new File(StoragePaths.tempDir + "temp.png");
        if (fp.exists()) {
            fp.delete();
        }

        fp = new File(StoragePaths.shareDir + "temp.png");
        if (fp.exists()) {
            fp.delete();
        }

        fp = new File(StoragePaths.croppedDir + "cropped.png");
        if (fp.exists()) {
            fp.delete();
        }
    }

    /**
     * Clears erase strokes and puts the memo back at the origin with a zero pan offset and ratio.
     */
    private void resetMemoTransform() {
        memoImage.clearErase();
        memoImage.setX(0);
        memoImage.setY(0);
        touchState.resetOffset();
    }

    /**
     * After a quarter turn the new X is minus the old Y offset and the new Y the old X offset; for
     * example, ratio (0.2, 0.1) on a 500x700 memo gives X = -70 and Y = 100, and the stored ratio
     * becomes (-0.1, 0.2).
     */
    private void restoreMemoTransform() {
        memoImage.setX(touchState.getOffsetY() * -1);
        memoImage.setY(touchState.getOffsetX());
        touchState.rotateOffset();
    }

    /**
     * For a square memo the side rule comes from (stickyRotation - rotation) mod 360, mapping 0 to
     * ABOVE, 90 to RIGHT_OF, 180 to BELOW and 270 to LEFT_OF, because the container is itself
     * rotated by rotation; for example, sticky 0 with rotation 90 gives 270, so LEFT_OF.
     */
    private void updateStickyPosition() {
        Picasso.get().load(R.drawable.ic_scan_sticky_badge).rotate(stickyRotation).fit().centerInside().into(stickyView);

        int stickySize = (int) getResources().getDimension(R.dimen.activity_preview_sticky_size);

        RelativeLayout.LayoutParams stickyParam = new RelativeLayout.LayoutParams(stickySize, stickySize);
        // CENTER_IN_PARENT combined with one side rule centres the badge along the memo edge it
        // sits next to.
        stickyParam.addRule(RelativeLayout.CENTER_IN_PARENT);

        switch (stickyRotation) {
            case 0: {
                if (isCameraMemoSize) {
                    switch (rotation) {
                        case 0: {
                            stickyParam.addRule(RelativeLayout.ABOVE, memoBorderLayout.getId());
                            break;
                        }
                        case 90: {
                            stickyParam.addRule(RelativeLayout.LEFT_OF, memoBorderLayout.getId());
                            break;
                        }
                        case 180: {
                            stickyParam.addRule(RelativeLayout.BELOW, memoBorderLayout.getId());
                            break;
                        }
                        case 270: {
                            stickyParam.addRule(RelativeLayout.RIGHT_OF, memoBorderLayout.getId());
                            break;
                        }
                    }
                } else {
                    stickyParam.addRule(RelativeLayout.ABOVE, memoBorderLayout.getId());
                }
                break;
            }

            case 90: {
                if (isCameraMemoSize) {
                    switch (rotation) {
                        case 0: {
                            stickyParam.addRule(RelativeLayout.RIGHT_OF, memoBorderLayout.getId());
                            break;
                        }
                        case 90: {
                            stickyParam.addRule(RelativeLayout.ABOVE, memoBorderLayout.getId());
                            break;
                        }
                        case 180: {
                            stickyParam.addRule(RelativeLayout.LEFT_OF, memoBorderLayout.getId());
                            break;
                        }
                        case 270: {
                            stickyParam.addRule(RelativeLayout.BELOW, memoBorderLayout.getId());
                            break;
                        }
                    }
                } else {
                    stickyParam.addRule(RelativeLayout.RIGHT_OF, memoBorderLayout.getId());
                }
                break;
            }

            case 180: {
                if (isCameraMemoSize) {
                    switch (rotation) {
                        case 0: {
                            stickyParam.addRule(RelativeLayout.BELOW, memoBorderLayout.getId());
                            break;
                        }
                        case 90: {
                            stickyParam.addRule(RelativeLayout.RIGHT_OF, memoBorderLayout.getId());
                            break;
                        }
                        case 180: {
                            stickyParam.addRule(RelativeLayout.ABOVE, memoBorderLayout.getId());
                            break;
                        }
                        case 270: {
                            stickyParam.addRule(RelativeLayout.LEFT_OF, memoBorderLayout.getId());
                            break;
                        }
                    }
                } else {
                    stickyParam.addRule(RelativeLayout.BELOW, memoBorderLayout.getId());
                }
                break;
            }

            case 270: {
                if (isCameraMemoSize) {
                    switch (rotation) {
                        case 0: {
                            stickyParam.addRule(RelativeLayout.LEFT_OF, memoBorderLayout.getId());
                            break;
                        }
                        case 90: {
                            stickyParam.addRule(RelativeLayout.BELOW, memoBorderLayout.getId());
                            break;
                        }
                        case 180: {
                            stickyParam.addRule(RelativeLayout.RIGHT_OF, memoBorderLayout.getId());
                            break;
                        }
                        case 270: {
                            stickyParam.addRule(RelativeLayout.ABOVE, memoBorderLayout.getId());
                            break;
                        }
                    }
                } else {
                    stickyParam.addRule(RelativeLayout.LEFT_OF, memoBorderLayout.getId());
                }
                break;
            }
        }

        stickyView.setLayoutParams(stickyParam);
        // Brought to the front so the badge draws over the memo layers, then the alpha animation
        // replays on every position change.
        stickyView.bringToFront();
        animateSticky();
    }

    /**
     * Writes a one-page PDF the same size as the buildPrintBitmap output. Runs on the SavePdfTask
     * background thread, and returns whether the document was written.
     */
    private boolean writePdfFile() {
        Bitmap printingBitmap = buildPrintBitmap();
        boolean written = false;

        PdfDocument document = new PdfDocument();
        // The page takes the bitmap's pixel size in PDF units, so the document matches the share
        // output size.
        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.
                Builder(printingBitmap.getWidth(), printingBitmap.getHeight(), 1).create();
        PdfDocument.Page page = document.startPage(pageInfo);

        Canvas canvas = page.getCanvas();
        Paint paint = new Paint();
        paint.setColor(Color.parseColor("#ffffff"));
        // The page is painted white before the bitmap is drawn, so any transparent areas come out
        // white.
        canvas.drawPaint(paint);

        paint.setColor(Color.BLUE);
        canvas.drawBitmap(printingBitmap, 0, 0, null);
        document.finishPage(page);

        ContentValues values = new ContentValues();
        ContentResolver contentResolver = getContentResolver();

        // Before Android Q the file goes straight into scannerOutputDir, which needs the storage
        // permission; from Q it is inserted through MediaStore under a timestamped display name.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            boolean isPermitted = pdfPermissions.checkPermission(2);
            if (isPermitted) {
                String currentTimestamp = StoragePaths.scannerOutputDir + PrinterUtils.currentTimestamp() + ".pdf";
                File fileDirectory = new File(StoragePaths.scannerOutputDir);
                if (!fileDirectory.exists()) {
                    fileDirectory.mkdirs();
                }
                File filePath = new File(currentTimestamp);
                try (FileOutputStream outputStream = new FileOutputStream(filePath)) {
                    document.writeTo(outputStream);
                    written = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            Date date = new Date();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
            simpleDateFormat.format(date);
            values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, simpleDateFormat.format(date) + ".pdf");
            values.put(MediaStore.MediaColumns.MIME_TYPE, "application/pdf");
            Uri saveUri = contentResolver.insert(MediaStore.Files.getContentUri("external"), values);
            try (OutputStream outputStream = contentResolver.openOutputStream(saveUri)) {
                document.writeTo(outputStream);
                written = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Closed on every path; written becomes true only after writeTo returns without an
        // exception.
        document.close();
        return written;
    }


    /**
     * Clamps the step to 0 through eraseMaxSize - eraseMinSize; for example, with a minimum of 10
     * and a maximum of 60, a target of 55 becomes 50 and the brush is set to 60.
     */
    private void setEraseSizeProgress(int targetSize) {

        targetSize = Math.max(0, targetSize);
        targetSize = Math.min((eraseMaxSize - eraseMinSize), targetSize);

        // Nothing changes when the value is already there, so holding a button at a limit does not
        // rebuild the thumb image.
        if (eraseSizeBar.getProgress() != targetSize) {
            eraseSizeBar.setProgress(targetSize);
            memoImage.setEraseSize(eraseMinSize + targetSize);
            updateEraseThumb(eraseSizeBar, eraseThumbBitmap);
        }
    }

    private void showMoreMenu(View view) {
        PopupMenu popupMenu = new PopupMenu(this, view);
        popupMenu.inflate(R.menu.options_modified_preview);
        popupMenu.show();
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                Bundle analyticParam = new Bundle();
                switch (menuItem.getItemId()) {
                    case R.id.options_preview_save_gallery: {
                        analyticParam.putString("Type", "Save as JPG");
                        AnalyticsTracker.getInstance(getApplication()).logEventWithParams("ScannedPhotoEdit_More_Save", analyticParam);
                        if (eventTracker != null) {
                            eventTracker.logEvent("ScanEdit_SaveasJPG");
                        }
                        savePng();
                        return true;
                    }

                    case R.id.options_preview_save_pdf: {
                        analyticParam.putString("Type", "Save as PDF");
                        AnalyticsTracker.getInstance(getApplication()).logEventWithParams("ScannedPhotoEdit_More_Save", analyticParam);
                        if (eventTracker != null) {
                            eventTracker.logEvent("ScanEdit_SaveasPDF");
                        }
                        savePdf();
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Needs Bluetooth, the print permission and a saved printer. Without the permission it
     * returns, and permissionHandler case 0 calls it again when arg2 is 1. Without a saved
     * printer it opens the connect screen, whose result retries.
     */
    private void startPrint() {
        if (PermissionHelper.isBluetoothAvailable()) {
            boolean isPermitted = printPermissions.checkPermission(0);
            if (isPermitted) {
                String lastConnectedDeviceMacAddress = PrinterUtils.getLastPrinterMac(this);
                if ((lastConnectedDeviceMacAddress != null) && (!lastConnectedDeviceMacAddress.isEmpty())) {
                    Bundle analyticParam = new Bundle();
                    analyticParam.putInt("Print_Count", 1);
                    AnalyticsTracker.getInstance(getApplication()).logEventWithParams("ScannedPhotoEdit_Print", analyticParam);
                    if (eventTracker != null) {
                        eventTracker.logEvent("ScanEdit_Print");
                    }
                    // Set before the conversion starts; printJob stays null until ConvertPrintTask
                    // finishes, so the back action has nothing to cancel during that time.
                    isPrinting = true;
                    new PreviewActivity.ConvertPrintTask().execute();
                } else {
                    openPrinterConnection();
                }
            }
        } else {
            showToast(R.string.activation_caution_discovery_bt_no_bluetooth);
        }
    }

    private void animateSticky() {
        Animation stickyloadAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_sticky_view_alpha);

        if (stickyView != null) {
            // setFillAfter keeps the animation's final alpha on the badge after it ends.
            stickyloadAnimation.setFillAfter(true);
            stickyView.startAnimation(stickyloadAnimation);
        }
    }

    /**
     * Runs after a ThresholdTask: rebuilds the working and display bitmaps from the regenerated
     * custom slot and rotates the result for non-square memos.
     */
    private void applyThresholdResult() {
        workingBitmap = filterSourceBitmaps[filterSourceBitmaps.length - 1].
                copy(filterSourceBitmaps[filterSourceBitmaps.length - 1].getConfig(), true);

        if (filterEffects[filterEffects.length - 1] != null) {
            displayBitmap = filterEffects[filterEffects.length - 1].
                    applyFilters(workingBitmap.copy(workingBitmap.getConfig(), true));
            if (memoSize != 2) {
                displayBitmap = PrinterUtils.rotateBitmap(displayBitmap, rotation);
            }
        }

        if (memoImage != null) {
            refreshMemoImage(false);
        }
    }

    /**
     * Only the custom slot's source is kept because it is the only source the contrast bar
     * regenerates; the other slots do not change while the panel is open.
     */
    private void backupFilterState() {
        backupFilterIndex = selectedFilterIndex;
        backupDisplayBitmap = Bitmap.createBitmap(displayBitmap);

        if (filterSourceBitmaps[3] != null) {
            backupSourceBitmap = Bitmap.createBitmap(filterSourceBitmaps[3]);
        } else {
            backupSourceBitmap = null;
        }

        backupThreshold = threshold;
        backupContrastProgress = contrastBar.getProgress();
    }

    // Releases the backup taken when the filter panel opened; clears erasing if the result changed.
    private void commitFilterState() {
        if (backupDisplayBitmap != null) {
            backupDisplayBitmap.recycle();
        }

        if (backupSourceBitmap != null) {
            backupSourceBitmap.recycle();
        }

        if ((backupFilterIndex != selectedFilterIndex) ||
                (backupContrastProgress != contrastBar.getProgress())) {
            memoImage.clearErase();
        }
        memoImage.setHideErase(false);
    }

    /**
     * Turns the stored pan ratio back into pixels for memoImage's current size, so the memo keeps
     * its relative position after a resize.
     */
    private void syncMemoPosition() {
        memoImage.setX(touchState.getOffsetX());
        memoImage.setY(touchState.getOffsetY());
    }

    /**
     * The crop screen gets the memo setup and the current total rotation; onCropResult reads back
     * cropPoints and, for non-camera images, the memo size extras.
     */
    private void openCropScreen() {
        Intent cropIntent = new Intent(this, CropViewActivity.class);
        cropIntent.putExtra("isPictureFromCamera", isPictureFromCamera);
        cropIntent.putExtra("selectedCameraMemoSize", isCameraMemoSize);
        cropIntent.putExtra("isCropViewCalledFromPreview", true);
        cropIntent.putExtra("currentRotationValue", totalRotation);
        cropIntent.putExtra("lastCameraOrientation", cameraOrientation);
        cropIntent.putExtra("cropPoints", cropPoints);
        cropLauncher.launch(cropIntent);
    }

    private void openPrinterSelection() {
        Intent intent = new Intent(this, DiscoveryPrinterViewActivity.class);
        printerSelectLauncher.launch(intent);
    }

    /**
     * Same discovery screen as openPrinterSelection, but its result goes to
     * onPrinterConnectResult, which retries startPrint.
     */
    private void openPrinterConnection() {
        Intent intent = new Intent(this, DiscoveryPrinterViewActivity.class);
        printerConnectLauncher.launch(intent);
    }

    /**
     * Writes the print bitmap to shareDir/temp.png and shares it. From API 24 this goes through
     * the FileProvider with a read grant, and earlier as a file URI. Nothing is shared if saving
     * fails.
     */
    private void shareImage() {
        final String path = StoragePaths.shareDir;
        boolean isSaved = PrinterUtils.saveBitmap(buildPrintBitmap(), path, "temp.png");
        if (isSaved) {
            Uri fileUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                fileUri = FileProvider.getUriForFile(this,
                        "dalrotix.nemonicscan.provider",
                        new File(path + "temp.png"));
            } else {
                fileUri = Uri.fromFile(new File(path + "temp.png"));
            }

            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
            shareIntent.putExtra("selectedMemoSize", memoSize);
            shareIntent.setType("image/*");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            startActivity(Intent.createChooser(shareIntent, "Share Image"));
        }
    }

    private void showToast(int resId) {
        if (toast != null) {
            toast.setText(resId);
            toast.show();
        }
    }

    /**
     * Undoes every change made while the filter panel was open: selection flags, the shown bitmap,
     * the custom source, the threshold and the contrast bar; the display is swapped before
     * refreshMemoImage so the old image is what gets fitted.
     */
    private void restoreFilterState() {
        FilterItem prevFilterItem = (FilterItem) filterAdapter.getItem(selectedFilterIndex);
        prevFilterItem.setSelected(false);
        FilterItem backupFilterItem = (FilterItem) filterAdapter.getItem(backupFilterIndex);
        backupFilterItem.setSelected(true);

        if (displayBitmap != null) {
            displayBitmap.recycle();
        }
        displayBitmap = backupDisplayBitmap;
        // The backup is handed over and the field nulled, so commitFilterState cannot later
        // recycle the bitmap now on screen.
        backupDisplayBitmap = null;

        if (memoImage != null) {
            refreshMemoImage(false);
        }

        if (filterSourceBitmaps[filterSourceBitmaps.length - 1] != null) {
            filterSourceBitmaps[filterSourceBitmaps.length - 1].recycle();
        }
        filterSourceBitmaps[filterSourceBitmaps.length - 1] = backupSourceBitmap;
        backupSourceBitmap = null;

        selectedFilterIndex = backupFilterIndex;
        threshold = backupThreshold;
        // setProgress calls onProgressChanged, which also maps the step back to its threshold.
        contrastBar.setProgress(backupContrastProgress);
        contrastProgress = backupContrastProgress;

        // Thumbnails are rebuilt because the custom one was made from the source just discarded.
        new PreviewActivity.RefreshThumbnailsTask().execute();
        memoImage.setHideErase(false);
    }

    /**
     * Draws the thumb icon at the current brush size, centred in a fixed square canvas of
     * eraseMaxSize + eraseThumbOffset; for example, with a minimum of 10, a maximum of 60, an
     * offset of 8 and progress 25 of 50, the icon is 43 px drawn at 12,12 in a 68 px canvas.
     */
    private void updateEraseThumb(SeekBar seekBar, Bitmap baseBitmap) {
        if (baseBitmap != null) {
            float progress = seekBar.getProgress();
            float max = seekBar.getMax();
            float progressRatio = progress / max;
            int thumbSize = eraseMinSize + (int) (progressRatio * (eraseMaxSize - eraseMinSize));
            thumbSize += eraseThumbOffset;

            Bitmap image = Bitmap.createBitmap(eraseMaxSize + eraseThumbOffset, eraseMaxSize + eraseThumbOffset, Bitmap.Config.ARGB_4444);
            Canvas canvas = new Canvas(image);
            Bitmap resizedBaseBitmap = Bitmap.createScaledBitmap(baseBitmap, thumbSize, thumbSize, true);
            canvas.drawBitmap(resizedBaseBitmap, (eraseMaxSize + eraseThumbOffset - thumbSize) / 2,
                    (eraseMaxSize + eraseThumbOffset - thumbSize) / 2, null);
            seekBar.setThumb(new BitmapDrawable(getResources(), image));
        }
    }

    private void savePdf() {
        new SavePdfTask().execute();
    }

    private void savePng() {
        new SavePngTask().execute();
    }

    /**
     * The saved flag is set on the background thread and read in onPostExecute, which picks the
     * message by result and Android version.
     */
    private class SavePdfTask extends AsyncTask<Void, Void, Void> {
        private boolean saved = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog != null) {
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            }
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            saved = writePdfFile();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            if (!saved) {
                showToast(R.string.preview_failed_to_save);
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                showToast(R.string.preview_success_to_save_as_pdf);
            } else {
                showToast(R.string.preview_success_to_save_as_pdf_upper_android_q);
            }
        }
    }

    private class SavePngTask extends AsyncTask<Void, Void, Void> {
        private boolean saved = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog != null) {
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // From Android Q inserting into MediaStore needs no storage permission, so the check
            // only runs on older versions.
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) || (pngPermissions.checkPermission(1))) {
                Bitmap printingBitmap = buildPrintBitmap();
                if (printingBitmap != null) {
                    ContentValues contentValues = new ContentValues();
                    ContentResolver contentResolver = getContentResolver();
                    contentValues.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
                    contentValues.put(MediaStore.Images.Media.MIME_TYPE, "image/png");

                    Uri imageUri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                    FileOutputStream outputStream = null;
                    try {
                        outputStream = (FileOutputStream) contentResolver.openOutputStream(imageUri);
                        // For PNG the quality argument is ignored because the format is lossless;
                        // saved stays false if permission, the bitmap or the stream fails.
                        saved = printingBitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } finally {
                        if (outputStream != null) {
                            try {
                                outputStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            showToast(saved ? R.string.preview_success_to_save_as_png : R.string.preview_failed_to_save);
        }
    }

    private void initTracker() {
        eventTracker = AnalyticsTracker.getInstanceFromContext(this);
    }

    /**
     * While a size button is held, the size steps by one every eraseRepeatDelay ms. ACTION_UP or
     * ACTION_CANCEL clears isEraseRepeating, which ends the chain at its next run.
     */
    private void repeatEraseDecrease() {
        if (isEraseRepeating) {
            setEraseSizeProgress(eraseSizeBar.getProgress() - 1);
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    repeatEraseDecrease();
                }
            }, eraseRepeatDelay);
        }
    }

    /**
     * Stepping up in the same way as repeatEraseDecrease; setEraseSizeProgress clamps, so holding
     * at the maximum just keeps rescheduling with no change.
     */
    private void repeatEraseIncrease() {
        if (isEraseRepeating) {
            setEraseSizeProgress(eraseSizeBar.getProgress() + 1);
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    repeatEraseIncrease();
                }
            }, eraseRepeatDelay);
        }
    }

    private void bindViews() {
        bottomLayout = findViewById(R.id.rl_modify_preview_bottom_layout);
        cropButton = findViewById(R.id.iv_modify_preview_bottom_top_crop);
        rotateButton = findViewById(R.id.iv_modify_preview_bottom_top_rotate);
        filterButton = findViewById(R.id.iv_modify_preview_bottom_top_filter);
        eraseButton = findViewById(R.id.iv_modify_preview_bottom_top_erase);
        moreButton = findViewById(R.id.iv_modify_preview_bottom_bottom_more);
        shareButton = findViewById(R.id.iv_modify_preview_bottom_bottom_share);
        stickyRotateButton = findViewById(R.id.iv_modify_preview_bottom_bottom_sticky_rotate);
        printerSelectButton = findViewById(R.id.iv_modify_preview_bottom_bottom_bottom_printer_select);
        printButton = findViewById(R.id.iv_modify_preview_bottom_bottom_bottom_print);
        memoLayout = findViewById(R.id.rl_modify_preview_memo_layout);
        // The memo view is inflated without a parent and wrapped in a ZoomLayout that allows up to
        // 3x zoom before it joins memoLayout.
        LayoutInflater layoutInflater =(LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.activity_modified_preview_memo_view, null, false);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        zoomLayout = new ZoomLayout(this);
        zoomLayout.setMaxZoom(3.0f);
        zoomLayout.addView(view);
        zoomLayout.setLayoutParams(params);
        memoLayout.addView(zoomLayout);

        // Found after addView because findViewById searches the added ZoomLayout content too.
        memoImage = findViewById(R.id.iv_memo_image);
        memoImage.setEraseSize(getResources().getDimension(R.dimen.activity_preview_erase_size_default));
        stickyView = findViewById(R.id.iv_sticky);
        memoBorderLayout = findViewById(R.id.memo_border);
        contrastThresholds[0] = 83;
        contrastThresholds[1] = 93;
        contrastThresholds[2] = 103;
        filterPanel = findViewById(R.id.ll_modify_preview_bottom_filter_full_layout);
        customFilterPanel = findViewById(R.id.cl_modify_preview_bottom_custom_filter_layout);
        contrastBar = findViewById(R.id.sb_modify_preview_bottom_custom_filter_contrast);
        // Three contrast steps, 0 to 2, starting in the middle.
        contrastBar.setMax(2);
        contrastBar.setProgress(1);
        contrastBar.setOnSeekBarChangeListener(contrastListener);
        filterGrid = findViewById(R.id.gv_modify_preview_bottom_filter);
        filterAdapter = new FilterAdapter(this);
        filterGrid.setAdapter(filterAdapter);
        filterGrid.setOnItemClickListener(filterClickListener);
        // One column per filter slot, so all four items sit in a single row.
        filterGrid.setNumColumns(4);
        filterConfirmButton = findViewById(R.id.iv_modify_preview_bottom_filter_confirm);
        backgroundLayout = findViewById(R.id.rl_background);
        viewLayout = findViewById(R.id.rl_view);
        viewLayout.setOnTouchListener(this);
        memoShadow = findViewById(R.id.iv_memo_shadow);

        // Kept registered for the whole activity: every layout re-fits the display bitmap, and a
        // change in memoImage's size re-applies the pan ratio at the new size.
        memoImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                refreshMemoImage(false);

                int width = memoImage.getMeasuredWidth();
                int height = memoImage.getMeasuredHeight();

                if ((touchState.memoSizeF.getWidth() != width) ||
                        (touchState.memoSizeF.getHeight() != height)) {
                    touchState.setMemoSize(width, height);
                    syncMemoPosition();
                }
            }
        });

        erasePanel = findViewById(R.id.ll_erase_menu);
        eraseSizeMinusButton = findViewById(R.id.iv_erase_size_minus);
        eraseSizePlusButton = findViewById(R.id.iv_erase_size_plus);
        eraseSizeBar = findViewById(R.id.sb_erase_size);
        eraseResetButton = findViewById(R.id.iv_erase_reset);
        eraseConfirmButton = findViewById(R.id.iv_erase_confirm);

        int eraseSizeDefault = (int) getResources().getDimension(R.dimen.activity_preview_erase_size_default);

        eraseThumbBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_edit_slider_btn);
        eraseMinSize = (int) getResources().getDimension(R.dimen.activity_preview_erase_size_min);
        eraseMaxSize = (int) getResources().getDimension(R.dimen.activity_preview_erase_size_max);
        eraseThumbOffset = (int) getResources().getDimension(R.dimen.activity_preview_erase_size_thumb_offset);

        // The bar covers the brush sizes from eraseMinSize to eraseMaxSize, starting at the
        // default size.
        eraseSizeBar.setMax(eraseMaxSize - eraseMinSize);
        eraseSizeBar.setProgress(eraseSizeDefault - eraseMinSize);
        updateEraseThumb(eraseSizeBar, eraseThumbBitmap);

        eraseSizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags are handled here, since setEraseSizeProgress already updates the
                // brush and thumb when it sets the progress itself.
                if (fromUser) {
                    memoImage.setEraseSize(progress + eraseMinSize);
                    updateEraseThumb(seekBar, eraseThumbBitmap);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Do nothing.
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Do nothing.
            }
        });

        cropButton.setOnClickListener(this);
        rotateButton.setOnClickListener(this);
        filterButton.setOnClickListener(this);
        eraseButton.setOnClickListener(this);
        moreButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        stickyRotateButton.setOnClickListener(this);
        printerSelectButton.setOnClickListener(this);
        printButton.setOnClickListener(this);
        filterConfirmButton.setOnClickListener(this);

        eraseResetButton.setOnClickListener(this);
        eraseConfirmButton.setOnClickListener(this);

        // The size buttons get touch listeners, which drive the press-and-hold stepping in
        // onTouch.
        eraseSizeMinusButton.setOnTouchListener(this);
        eraseSizePlusButton.setOnTouchListener(this);
    }

    /**
     * Opening hides the bottom toolbar and shows the custom contrast sub-panel only when the
     * custom filter is selected; closing restores the toolbar and hides both panels.
     */
    private void toggleFilterPanel(boolean state) {
        if (state) {
            if (bottomLayout != null) {
                bottomLayout.setVisibility(View.INVISIBLE);
            }
            if (filterPanel != null) {
                filterPanel.setVisibility(View.VISIBLE);
                if (selectedFilterIndex == 3) {
                    customFilterPanel.setVisibility(View.VISIBLE);
                }
            }
        } else {
            if (bottomLayout != null) {
                bottomLayout.setVisibility(View.VISIBLE);
            }

            if (customFilterPanel != null) {
                customFilterPanel.setVisibility(View.INVISIBLE);
            }

            if (filterPanel != null) {
                filterPanel.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Thumbnails are scaled on the UI thread before the task, and the adapter is refilled and
     * notified on the UI thread after it, so the grid never reads it while it changes.
     */
    private class RefreshThumbnailsTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            scaleThumbnails();
        }

        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            populateFilterAdapter();
            if (filterAdapter != null) {
                filterAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The first three slots are built in the loop and the custom slot separately; each is tagged
     * with its filterNames entry, which must already be filled.
     */
    private void createFilterEffects() {
        for (int i = 0; i < (filterEffects.length - 1); i++) {
            filterEffects[i] = new BitmapFilterChain();
            filterEffects[i].setTag(filterNames[i]);
        }

        filterEffects[filterEffects.length - 1] = new BitmapFilterChain();
        filterEffects[filterEffects.length - 1].
                setTag(filterNames[filterEffects.length - 1]);
    }

    /**
     * Slots whose source is still null keep their previous thumbnail.
     */
    private void scaleThumbnails() {
        for (int i = 0; i < filterThumbnails.length; i++) {
            if (filterSourceBitmaps[i] != null) {
                filterThumbnails[i] = Bitmap.createScaledBitmap(filterSourceBitmaps[i],
                        100,
                        100, true);
            }
        }
    }

    /**
     * Rebuilds all four rows in slot order and marks the row at selectedFilterIndex as selected.
     */
    private void populateFilterAdapter() {
        if (filterAdapter != null) {
            filterAdapter.clear();
            for (int i = 0; i < 4; i++) {
                if (filterEffects[i] != null) {
                    FilterItemData filterItemData = new FilterItemData();
                    filterItemData.filter = filterEffects[i];
                    filterItemData.tag = filterEffects[i].getTag();
                    filterItemData.thumbnail = filterEffects[i].applyFilters(filterThumbnails[i]);
                    if (i == selectedFilterIndex) {
                        filterAdapter.add(new FilterItem(filterItemData, true));
                    } else {
                        filterAdapter.add(new FilterItem(filterItemData, false));
                    }
                }
            }
        }
    }

    /**
     * Generates slot 0 first with the progress dialog and shows it; its task then fans out to the
     * other three slots.
     */
    private void initImageProcessor() {
        imageProcessor = ImageProcess.getInstance();
        runFilterTask(0, true, true, true);
    }

    /**
     * Runs on a task's background thread and writes the result into its slot; the custom slot uses
     * the current threshold, and an index outside 0 to 3 leaves every slot unchanged.
     */
    private void generateFilterBitmap(int filterIndex) {
        final String inputPath = StoragePaths.croppedDir + "cropped.png";
        switch (filterIndex) {
            case 0: {
                filterSourceBitmaps[filterIndex] = imageProcessor.adaptiveThreshold(
                        inputPath, 13);
                break;
            }

            case 1: {
                filterSourceBitmaps[filterIndex] = imageProcessor.applyFilterPipeline(
                        inputPath);
                break;
            }

            case 2: {
                filterSourceBitmaps[filterIndex] = imageProcessor.enhanceText(
                        inputPath);
                break;
            }

            case 3: {
                filterSourceBitmaps[filterIndex] = imageProcessor.applyImageFilter(
                        inputPath, threshold);
                break;
            }
        }
    }

    /**
     * Letterboxes displayBitmap into memoImage's measured size on white; for example, a 1000x1000
     * image in a 600x800 view is scaled to 600x600 and drawn at y = 400 - 300 = 100.
     */
    private void refreshMemoImage(boolean isForceRefresh) {
        if ((memoImage != null) && (workingBitmap != null)) {
            int newWidth = memoImage.getMeasuredWidth();
            int newHeight = memoImage.getMeasuredHeight();

            float viewRatio = (float) newHeight / newWidth;
            float originalImageRatio = (float) displayBitmap.
                    getHeight() / displayBitmap.getWidth();

            Bitmap sourceBitmap;
            // Only an exact ratio match scales straight to the view size; anything else goes
            // through the white canvas.
            if (viewRatio == originalImageRatio) {
                sourceBitmap = Bitmap.createScaledBitmap(displayBitmap, newWidth, newHeight, true);
            } else {
                Bitmap resizedSourceBitmap;
                sourceBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas();
                canvas.setBitmap(sourceBitmap);
                canvas.drawColor(Color.WHITE);

                if (viewRatio > originalImageRatio) {
                    resizedSourceBitmap = Bitmap.createScaledBitmap(displayBitmap,
                            newWidth,
                            (int) (newWidth * originalImageRatio), true);
                    canvas.drawBitmap(resizedSourceBitmap, 0,
                            ((float) newHeight / 2) - ((float) resizedSourceBitmap.getHeight() / 2),
                            null);
                } else {
                    resizedSourceBitmap = Bitmap.createScaledBitmap(displayBitmap,
                            (int) (newHeight / originalImageRatio),
                            newHeight, true);
                    canvas.drawBitmap(resizedSourceBitmap,
                            ((float) newWidth / 2) - ((float) resizedSourceBitmap.getWidth() / 2),
                            0, null);
                }
                resizedSourceBitmap.recycle();
            }

            memoImage.setSourceBitmap(sourceBitmap, isForceRefresh);
        }
    }

    /**
     * Both task classes do the same work; the only difference is whether the progress dialog is
     * shown.
     */
    private void runFilterTask(int filterIndex, boolean updateViews, boolean showProgressDialog, boolean updateAllFilters) {
        PreviewActivity.FilterParams params = new PreviewActivity.FilterParams(filterIndex, updateViews, updateAllFilters);
        if (showProgressDialog) {
            new PreviewActivity.FilterWithProgressTask().execute(params);
        } else {
            new PreviewActivity.FilterTask().execute(params);
        }
    }

    private void createProgressDialog() {
        progressDialog = new ProgressDialog(this);
        // Neither the back key nor an outside touch can close the dialog, so only the tasks and
        // printStatusHandler close it.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
    }

    /**
     * Here workingBitmap holds the filtered result and displayBitmap a copy of it, which the
     * calling task may then rotate.
     */
    private void prepareFilterOutput(int filterIdx) {
        if ((filterSourceBitmaps[filterIdx] != null) && (filterEffects[filterIdx] != null)) {
            workingBitmap = filterSourceBitmaps[filterIdx].copy(filterSourceBitmaps[filterIdx].getConfig(), true);
            workingBitmap = filterEffects[filterIdx].applyFilters(workingBitmap.copy(workingBitmap.getConfig(), true));
            displayBitmap = workingBitmap.copy(workingBitmap.getConfig(), true);
        }
    }

    /**
     * Called once the slot's own source exists, so the row is replaced with a selectable item
     * carrying a real thumbnail.
     */
    private void updateFilterThumbnail(int filterIdx, boolean isSelectable) {
        if ((filterSourceBitmaps[filterIdx] != null) && (filterAdapter != null) && (filterEffects[filterIdx] != null)) {

            filterThumbnails[filterIdx] = Bitmap.createScaledBitmap(filterSourceBitmaps[filterIdx],
                    100,
                    100,
                    true);

            FilterItemData filterItemData = new FilterItemData();
            filterItemData.filter = filterEffects[filterIdx];
            filterItemData.tag = filterEffects[filterIdx].getTag();
            filterItemData.thumbnail = filterEffects[filterIdx].applyFilters(filterThumbnails[filterIdx]);
            if (filterIdx == selectedFilterIndex) {
                filterAdapter.set(new FilterItem(filterItemData, true, isSelectable), filterIdx);
            } else {
                filterAdapter.set(new FilterItem(filterItemData, false, isSelectable), filterIdx);
            }
            filterAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Fills a slot's row with a thumbnail made from another slot's source, so the grid shows a
     * preview while that slot is still being generated.
     */
    private void updateThumbnailFromBitmap(int filterIdx, boolean isSelectable, Bitmap sourceBitmap) {
        if ((sourceBitmap != null) && (filterAdapter != null) && (filterEffects[filterIdx] != null)) {
            filterThumbnails[filterIdx] = Bitmap.createScaledBitmap(sourceBitmap,
                    100,
                    100,
                    true);

            FilterItemData filterItemData = new FilterItemData();
            filterItemData.filter = filterEffects[filterIdx];
            filterItemData.tag = filterEffects[filterIdx].getTag();
            filterItemData.thumbnail = filterEffects[filterIdx].applyFilters(filterThumbnails[filterIdx]);
            if (filterIdx == selectedFilterIndex) {
                filterAdapter.set(new FilterItem(filterItemData, true, isSelectable), filterIdx);
            } else {
                filterAdapter.set(new FilterItem(filterItemData, false, isSelectable), filterIdx);
            }
            filterAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Modes other than 0 and 1 leave the erase panel as it is but still change editMode and
     * memoImage's mode.
     */
    private void setEditMode(int mode) {
        if (mode == 0) {
            erasePanel.setVisibility(LinearLayout.GONE);
        } else if (mode == 1) {
            erasePanel.setVisibility(LinearLayout.VISIBLE);
        }
        editMode = mode;
        memoImage.setMode(mode);
    }

    /**
     * Records where the memo and finger started and the drag limits; for example, a 400x600 memo
     * may move from -340 to 340 in x and, since 600 - 60 = 540, from -540 to 540 in y.
     */
    private void startPan(MotionEvent e) {
        touchState.startMemoPos.x = memoImage.getX();
        touchState.startMemoPos.y = memoImage.getY();

        touchState.startTouchPos.x = e.getX();
        touchState.startTouchPos.y = e.getY();

        float memoWidth = memoImage.getWidth();
        float memoHeight = memoImage.getHeight();

        touchState.minX = -0.85f * memoWidth;
        touchState.maxX = 0.85f * memoWidth;

        float moveRangeY = memoHeight - (memoWidth * 0.15f);
        touchState.minY = -1.0f * moveRangeY;
        touchState.maxY = moveRangeY;
    }

    private void endPanGesture(MotionEvent e) {
        // Only a pan that memoImage reports as started in basic mode is finished, with a last move
        // and the offset stored as a ratio.
        if (memoImage.isTouchDownInModeBasic()) {
            panMemo(e);
            touchState.normalizeOffset();
            memoImage.setIsTouchDownInModeBasic(false);
        }
    }

    private void panMemo(MotionEvent event) {
        if (memoImage.isTouchDownInModeBasic()) {
            // A single finger drags the memo within the limits; a second finger snaps it back to
            // the start position and ends the pan.
            if (event.getPointerCount() == 1) {
                float xDiff = event.getX() - touchState.startTouchPos.x;
                float yDiff = event.getY() - touchState.startTouchPos.y;
                float x = touchState.startMemoPos.x + xDiff;
                float y = touchState.startMemoPos.y + yDiff;

                x = Math.min(Math.max(x, touchState.minX), touchState.maxX);
                y = Math.min(Math.max(y, touchState.minY), touchState.maxY);

                memoImage.setX(x);
                memoImage.setY(y);
                touchState.setOffset(x, y);
            } else {
                memoImage.setX(touchState.startMemoPos.x);
                memoImage.setY(touchState.startMemoPos.y);
                touchState.setOffset(touchState.startMemoPos.x, touchState.startMemoPos.y);
                touchState.normalizeOffset();
                memoImage.setIsTouchDownInModeBasic(false);
            }
        }
    }

    /**
     * Sizes four centred layers (background, shadow, memo view and border) from memoLayout's
     * current size, so it needs a measured memoLayout.
     */
    protected void layoutMemoView(int memoSize) {
        int memoLayoutMargin = (int) getResources().getDimension(R.dimen.activity_preview_memo_layout_margin);
        int memoFullLayoutMargin = (int) getResources().getDimension(R.dimen.activity_preview_memo_full_margin);
        int memoBackgroundMargin = (int) getResources().getDimension(R.dimen.activity_preview_memo_background_margin);
        int memoBorderMargin = (int) getResources().getDimension(R.dimen.activity_preview_memo_border_margin);

        int layoutWidth = memoLayout.getWidth() - memoLayoutMargin;
        int layoutWidthPortrait = memoLayout.getWidth() + memoLayoutMargin;
        int layoutHeight = memoLayout.getHeight() - (memoLayoutMargin * 2);
        int memoBackgroundLayoutWidth = layoutWidth;
        int memoBackgroundLayoutHeight = layoutWidth;
        int memoShadowLayoutWidth = layoutWidth - memoBackgroundMargin;
        int memoShadowLayoutHeight = memoShadowLayoutWidth;
        int memoLayoutWidth = layoutWidth - memoFullLayoutMargin;
        int memoLayoutHeight = memoLayoutWidth;
        int memoBorderLayoutWidth = 0;
        int memoBorderLayoutHeight = 0;
        switch (memoSize) {

            case 3: {
                DisplayMetrics displayMetrics = PreviewActivity.this.getResources().getDisplayMetrics();
                int stickyViewSize = (int) getResources().getDimension(R.dimen.activity_preview_sticky_size);
                int maxMemoWidth = displayMetrics.widthPixels - stickyViewSize;

                // Caps the portrait height so memo plus border plus badge fits the screen width;
                // for example, a 1080 px screen with an 80 px badge, a 20 px border margin and
                // layoutHeight 1400 gives 1076 + 20 > 1000, so layoutHeight becomes (980 * 13) /
                // 10 = 1274.
                if (maxMemoWidth < ((layoutHeight * 10 / 13) + memoBorderMargin)) {
                    layoutHeight = ((maxMemoWidth - memoBorderMargin) * 13) / 10;
                }

                // Portrait memos use a 10:13 width to height ratio; landscape memos below use
                // 13:10.
                memoBackgroundLayoutWidth = layoutHeight * 10 / 13;
                memoBackgroundLayoutHeight = layoutHeight;
                memoShadowLayoutHeight = layoutHeight - memoBackgroundMargin;
                memoShadowLayoutWidth = memoShadowLayoutHeight * 10 / 13;
                memoLayoutWidth = memoBackgroundLayoutWidth - memoFullLayoutMargin;
                memoLayoutHeight = layoutHeight - memoFullLayoutMargin;

                // Odd sizes drop by one pixel so that every dimension is even.
                if ((memoLayoutWidth % 2) == 1) {      // round to even
                    memoLayoutWidth -= 1;
                }

                if ((memoLayoutHeight % 2) == 1) {
                    memoLayoutHeight -= 1;
                }

                memoBorderLayoutWidth = memoLayoutWidth + memoBorderMargin;
                memoBorderLayoutHeight = memoLayoutHeight + memoBorderMargin;

                break;
            }

            case 4: {
                memoBackgroundLayoutWidth = layoutWidthPortrait;
                memoBackgroundLayoutHeight = layoutWidthPortrait * 10 / 13;
                memoShadowLayoutWidth = layoutWidthPortrait - memoBackgroundMargin;
                memoShadowLayoutHeight = memoShadowLayoutWidth * 10 / 13;

                memoLayoutWidth = layoutWidthPortrait - memoFullLayoutMargin;
                if ((memoLayoutWidth % 2) == 1) {
                    memoLayoutWidth -= 1;
                }

                memoLayoutHeight = memoBackgroundLayoutHeight - memoFullLayoutMargin;
                if ((memoLayoutHeight % 2) == 1) {
                    memoLayoutHeight -= 1;
                }

                memoBorderLayoutWidth = memoLayoutWidth + memoBorderMargin;
                memoBorderLayoutHeight = memoLayoutHeight + memoBorderMargin;

                break;
            }

            default:
            case 2: {
                if ((memoLayoutWidth % 2) == 1) {
                    memoLayoutWidth -= 1;
                }
                if ((memoLayoutHeight % 2) == 1) {
                    memoLayoutHeight -= 1;
                }
                memoBorderLayoutWidth = memoLayoutWidth + memoBorderMargin;
                memoBorderLayoutHeight = memoLayoutHeight + memoBorderMargin;
            }
        }

        RelativeLayout.LayoutParams memoBackgroundLayoutParams = new RelativeLayout.LayoutParams(memoBackgroundLayoutWidth, memoBackgroundLayoutHeight);
        RelativeLayout.LayoutParams memoShadowLayoutParams = new RelativeLayout.LayoutParams(memoShadowLayoutWidth, memoShadowLayoutHeight);
        RelativeLayout.LayoutParams memoLayoutParams = new RelativeLayout.LayoutParams(memoLayoutWidth, memoLayoutHeight);
        RelativeLayout.LayoutParams memoBorderLayoutParams = new RelativeLayout.LayoutParams(memoBorderLayoutWidth, memoBorderLayoutHeight);

        memoBackgroundLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        memoShadowLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        memoLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        memoBorderLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        backgroundLayout.setLayoutParams(memoBackgroundLayoutParams);
        viewLayout.setLayoutParams(memoLayoutParams);
        memoBorderLayout.setLayoutParams(memoBorderLayoutParams);
        memoShadow.setLayoutParams(memoShadowLayoutParams);
    }

    /**
     * Letterboxes the image onto white paper of the memo's pixel size; for example, a 1000x500
     * image on landscape 2266x1700 paper is scaled to 2266x1133 and drawn at y = 850 - 566.5 =
     * 283.5.
     */
    private Bitmap fitToPaper(int memoSize,
                              Bitmap originalBitmap,
                              int originalDensity) {

        int paperWidth = 2266;
        int paperHeight = 1700;

        switch (memoSize) {
            case 4: {
                paperWidth = 2266;
                paperHeight = 1700;
                break;
            }

            case 3: {
                paperWidth = 1700;
                paperHeight = 2266;
                break;
            }

            case 2:
            default: {
                paperWidth = 1700;
                paperHeight = 1700;
            }
        }

        float baseRatio = (float) paperWidth / paperHeight;

        Bitmap printBitmap = null;

        float imageRatio = (float) originalBitmap.getWidth() / originalBitmap.getHeight();

        // A wider image fills the paper width and is centred vertically; a taller one fills the
        // height and is centred horizontally.
        if (imageRatio > baseRatio) {

            if (originalBitmap.getWidth() != paperWidth) {
                Bitmap resizedBitmap = Bitmap.createScaledBitmap(originalBitmap, paperWidth,
                        (int) ((float) paperWidth / imageRatio), true);

                printBitmap = Bitmap.createBitmap(paperWidth, paperHeight, originalBitmap.getConfig());

                Canvas canvas = new Canvas(printBitmap);
                canvas.drawColor(getResources().getColor(R.color.common_white));
                canvas.drawBitmap(resizedBitmap, 0.0f,
                        (((float) paperHeight / 2) - (resizedBitmap.getHeight() / 2.0f)), null);

                resizedBitmap.recycle();
            } else {
                printBitmap = Bitmap.createBitmap(paperWidth, paperHeight, originalBitmap.getConfig());

                Canvas canvas = new Canvas(printBitmap);
                canvas.drawColor(getResources().getColor(R.color.common_white));
                canvas.drawBitmap(originalBitmap, 0.0f, (((float) paperHeight / 2) - (originalBitmap.getHeight() / 2.0f)), null);
            }
        } else if (imageRatio < baseRatio) {

            if (originalBitmap.getHeight() != paperHeight) {
                Bitmap resizedBitmap = Bitmap.createScaledBitmap(originalBitmap, (int) ((float) paperHeight * imageRatio),
                        paperHeight, true);

                printBitmap = Bitmap.createBitmap(paperWidth, paperHeight, originalBitmap.getConfig());

                Canvas canvas = new Canvas(printBitmap);
                canvas.drawColor(getResources().getColor(R.color.common_white));
                canvas.drawBitmap(resizedBitmap, (((float) paperWidth / 2) - (resizedBitmap.getWidth() / 2.0f)), 0.0f, null);
                resizedBitmap.recycle();
            } else {
                printBitmap = Bitmap.createBitmap(paperWidth, paperHeight, originalBitmap.getConfig());

                Canvas canvas = new Canvas(printBitmap);
                canvas.drawColor(getResources().getColor(R.color.common_white));
                canvas.drawBitmap(originalBitmap, (((float) paperWidth / 2) - (originalBitmap.getWidth() / 2.0f)), 0.0f, null);
            }
        } else {

            // With an equal ratio the image is scaled to the paper size, or used through
            // createBitmap when it already matches.
            if ((originalBitmap.getWidth() == paperWidth) && (originalBitmap.getHeight() == paperHeight)) {
                printBitmap = Bitmap.createBitmap(originalBitmap);
            } else {
                printBitmap = Bitmap.createScaledBitmap(originalBitmap, paperWidth, paperHeight, true);
            }
        }
        return printBitmap;
    }

    /**
     * Square memos are scaled to 1500x1500 and then rotated by rotation, matching the view
     * rotation applied in onClick; other memos keep their pixel rotation and have their shorter
     * side scaled to 1500, so a 600x800 capture becomes 1500x2000.
     */
    private Bitmap buildPrintBitmap() {
        Bitmap bitmap = PrinterUtils.captureView(viewLayout);
        Canvas canvas = new Canvas();

        Bitmap newBitmap;
        Bitmap canvasBitmap;

        int originalWidth = bitmap.getWidth();
        int originalHeight = bitmap.getHeight();

        if (isCameraMemoSize) {
            newBitmap = Bitmap.createScaledBitmap(bitmap, outputSize, outputSize, true);
            canvasBitmap = Bitmap.createBitmap(outputSize, outputSize, Bitmap.Config.ARGB_8888);
            canvas.setBitmap(canvasBitmap);
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(newBitmap, 0f, 0f, null);

            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            canvasBitmap = Bitmap.createBitmap(canvasBitmap, 0, 0, canvasBitmap.
                    getWidth(), canvasBitmap.getHeight(), matrix, true);

        } else {
            if (originalWidth == originalHeight) {
                newBitmap = Bitmap.createScaledBitmap(bitmap, outputSize, outputSize, true);
                canvasBitmap = Bitmap.createBitmap(outputSize, outputSize, Bitmap.Config.ARGB_8888);

            } else if (originalWidth < originalHeight) {
                float ratio = (float) outputSize / originalWidth;
                int newHeight = (int) (ratio * originalHeight);

                newBitmap = Bitmap.createScaledBitmap(bitmap, outputSize, newHeight, true);
                canvasBitmap = Bitmap.createBitmap(outputSize, newHeight, Bitmap.Config.ARGB_8888);

            } else {
                float ratio = (float) outputSize / originalHeight;
                int newWidth = (int) (ratio * originalWidth);

                newBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, outputSize, true);
                canvasBitmap = Bitmap.createBitmap(newWidth, outputSize, Bitmap.Config.ARGB_8888);

            }

            bitmap.recycle();

            canvas.setBitmap(canvasBitmap);
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(newBitmap, 0f, 0f, null);
        }

        return canvasBitmap;
    }

    /**
     * Builds the print image from the on-screen memo, rotating square captures by rotation, then
     * fits it to paper and flattens it onto white.
     */
    private Bitmap buildOutputBitmap() {
        Bitmap bitmap = PrinterUtils.captureView(viewLayout);

        Bitmap rotatedBitmap = null;
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);

        if (isCameraMemoSize) {
            rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                    bitmap.getHeight(), matrix, true);
        } else {
            rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                    bitmap.getHeight());
        }

        // The capture is recycled only when createBitmap returned a different object, since
        // createBitmap can return its source unchanged.
        if (! (rotatedBitmap.hashCode() == bitmap.hashCode())) {
            bitmap.recycle();
        }

        Bitmap outputBitmap = fitToPaper(memoSize, rotatedBitmap, 1);

        Bitmap background = Bitmap.createBitmap(
                outputBitmap.getWidth(),
                outputBitmap.getHeight(),
                Bitmap.Config.ARGB_8888
        );

        // Drawn underneath so that transparent pixels in the fitted image print as white.
        background.eraseColor(Color.WHITE);

        Bitmap combined = Bitmap.createBitmap(
                outputBitmap.getWidth(),
                outputBitmap.getHeight(),
                Bitmap.Config.ARGB_8888
        );
        Canvas canvas = new Canvas(combined);
        canvas.drawBitmap(background, 0, 0, null);
        canvas.drawBitmap(outputBitmap, 0, 0, null);
        background.recycle();
        outputBitmap.recycle();

        return combined;

    }

    private Bitmap convertForPrinter(Bitmap bitmap) {
        Bitmap resizedBitmap = null;

        // Square memos use 576x576 and only memo sizes 3 and 4 change the target; the result is
        // null if printerHelper is missing or scaling throws.
        int targetWidth = 576;
        int targetHeight = 576;

        if (printerHelper != null) {
            switch (memoSize) {
                case 4: {
                    targetWidth = 762;
                    targetHeight = 576;

                    break;
                }

                case 3: {
                    targetWidth = 576;
                    targetHeight = 762;
                    break;
                }
            }

            try {
                resizedBitmap = printerHelper.scaleBitmap(bitmap, targetWidth, targetHeight);
            } catch (Exception e) {
                e.printStackTrace();
                resizedBitmap = null;
            }

        }
        return resizedBitmap;
    }

    private void createPrinterHelper() {
        try {
            // A failure is only logged, leaving printerHelper null for convertForPrinter to
            // handle.
            printerHelper = new ThermalPrinter("printer");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The flags are cleared on the object in onPostExecute before fanning out, so that instance
     * cannot trigger another round.
     */
    private class FilterParams {
        int filterIndex;
        boolean updateDisplay;
        boolean updateAll;

        public FilterParams(int filterIndex, boolean updateDisplay, boolean updateAll) {
            this.filterIndex = filterIndex;
            this.updateDisplay = updateDisplay;
            this.updateAll = updateAll;
        }
    }

    /**
     * Generation runs in doInBackground; display, thumbnail and adapter updates run in
     * onPostExecute on the UI thread.
     */
    private class FilterTask extends AsyncTask<PreviewActivity.FilterParams, Void, Void> {
        PreviewActivity.FilterParams params = null;

        @Override
        protected Void doInBackground(PreviewActivity.FilterParams... params) {
            this.params = params[0];
            generateFilterBitmap(this.params.filterIndex);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (params.updateDisplay) {
                if (memoImage != null) {
                    prepareFilterOutput(params.filterIndex);

                    if ((memoSize != 2) && (rotation != 0)) {
                        displayBitmap = PrinterUtils.rotateBitmap(displayBitmap, rotation);
                    }

                    refreshMemoImage(false);
                }
            }

            // The first custom generation also seeds the backup, so a restore has a source even
            // when the panel was opened before the slot existed.
            if ((params.filterIndex == 3) && (backupSourceBitmap == null)) {
                if (filterSourceBitmaps[3] != null) {
                    backupSourceBitmap = Bitmap.createBitmap(filterSourceBitmaps[3]);
                }
            }

            updateFilterThumbnail(params.filterIndex, true);

            // For example, after slot 0 finishes, slots 1, 2 and 3 get unselectable previews from
            // slot 0's source and a task each; execute() queues them on AsyncTask's serial
            // executor, so they run one after another.
            if (params.updateAll) {
                params.updateDisplay = false;
                params.updateAll = false;
                int updatedFilter = params.filterIndex;

                for (int i = 0; i < filterSourceBitmaps.length; i++) {
                    if (i != updatedFilter) {
                        if (filterSourceBitmaps[params.filterIndex] != null) {
                            updateThumbnailFromBitmap(i, false, filterSourceBitmaps[params.filterIndex]);
                        }
                        runFilterTask(i, false, false, false);
                    }
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Same steps as FilterTask, with the dialog shown before work; it closes before the fan-out,
     * so the other slots are generated without it.
     */
    private class FilterWithProgressTask extends AsyncTask<PreviewActivity.FilterParams, Void, Void> {
        PreviewActivity.FilterParams params = null;

        @Override
        protected Void doInBackground(PreviewActivity.FilterParams... params) {
            this.params = params[0];
            generateFilterBitmap(this.params.filterIndex);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (params.updateDisplay) {
                if (memoImage != null) {
                    prepareFilterOutput(params.filterIndex);

                    if ((memoSize != 2) && (rotation != 0)) {
                        displayBitmap = PrinterUtils.rotateBitmap(displayBitmap, rotation);
                    }

                    refreshMemoImage(false);
                }
            }

            if ((params.filterIndex == 3) && (backupSourceBitmap == null)) {
                if (filterSourceBitmaps[3] != null) {
                    backupSourceBitmap = Bitmap.createBitmap(filterSourceBitmaps[3]);
                }
            }

            updateFilterThumbnail(params.filterIndex, true);

            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            if (params.updateAll) {
                params.updateDisplay = false;
                params.updateAll = false;
                int updatedFilter = params.filterIndex;

                for (int i = 0; i < filterSourceBitmaps.length; i++) {
                    if (i != updatedFilter) {
                        if (filterSourceBitmaps[params.filterIndex] != null) {
                            updateThumbnailFromBitmap(i, false, filterSourceBitmaps[params.filterIndex]);
                        }
                        runFilterTask(i, false, false, false);
                    }
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog != null) {
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            }
        }
    }

    /**
     * Regenerates only the custom slot with the threshold passed at launch, then refreshes the
     * display and thumbnails; the dialog closes whether or not a bitmap came back.
     */
    private class ThresholdTask extends AsyncTask<Integer, Void, Void> {
        @Override
        protected Void doInBackground(Integer... params) {
            int threshold = params[0];
            filterSourceBitmaps[filterSourceBitmaps.length - 1] = imageProcessor.applyImageFilter(
                    StoragePaths.croppedDir + "cropped.png", threshold);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (filterSourceBitmaps[filterSourceBitmaps.length - 1] != null) {
                applyThresholdResult();

                if (progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }

                new PreviewActivity.RefreshThumbnailsTask().execute();
            } else {
                if (progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog != null) {
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            }
        }
    }

    /**
     * Builds and scales the print bitmap off the UI thread, then hands it to a new PrintJob, whose
     * status arrives in printStatusHandler, which clears isPrinting.
     */
    private class ConvertPrintTask extends AsyncTask<Void, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(Void... voids) {
            Bitmap outputBitmap = buildOutputBitmap();
            return convertForPrinter(outputBitmap);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            printJob = new PrintJob(PreviewActivity.this, printStatusHandler);
            // The job receives the memo shape and the badge side as well as the scaled bitmap.
            printJob.start(result, memoSize, stickyRotation);
            printerHelper.clearBuffer();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog != null) {
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            }
        }
    }

    /**
     * Keeps pan state: start points and limits from startPan, the pixel offset from the last move,
     * that offset as a fraction of viewLayout's size, and the last measured memo size used to turn
     * the fraction back into pixels.
     */
    private class TouchState {
        private PointF startMemoPos = new PointF();
        private PointF startTouchPos = new PointF();
        private float minX = 0;
        private float maxX = 0;
        private float minY = 0;
        private float maxY = 0;
        private PointF offset = new PointF(0, 0);
        private PointF ratio = new PointF(0, 0);
        private SizeF memoSizeF = new SizeF(0, 0);

        private void resetOffset() {
            offset.x = 0;
            offset.y = 0;
            ratio.x = 0;
            ratio.y = 0;
        }

        /**
         * Turns the stored ratio a quarter turn, (x, y) to (-y, x); for example, (0.2, 0.1)
         * becomes (-0.1, 0.2).
         */
        private void rotateOffset() {
            float tempSize = ratio.x;
            this.ratio.x = ratio.y * -1;
            this.ratio.y = tempSize;
        }

        private void setOffset(float x, float y) {
            offset.x = x;
            offset.y = y;
        }

        /**
         * For example, an offset of (120, -60) in a 600x800 viewLayout is stored as (0.2, -0.075).
         */
        private void normalizeOffset() {
            ratio.x = offset.x / viewLayout.getWidth();
            ratio.y = offset.y / viewLayout.getHeight();
        }

        private float getOffsetX() {
            return memoSizeF.getWidth() * ratio.x;
        }

        private float getOffsetY() {
            return memoSizeF.getHeight() * ratio.y;
        }

        private void setMemoSize(float width, float height) {
            this.memoSizeF = new SizeF(width, height);
        }
    }

}
