/*
 * Drives PreviewActivity under Robolectric over a prepared cropped picture to check the filter
 * grid, the custom filter's contrast step, rotation, erasing, sharing, saving to MediaStore and
 * failure to load. setUp points StoragePaths at the app's files directory and writes cropped.png,
 * half mid gray and half white, where the activity reads it. open starts the activity from camera
 * extras and waits with idleUntil until the filter thumbnails are ready. The tests then click
 * views and read thumbnails, layout params, started intents, MediaStore rows and toasts. idleUntil
 * and open are static so other tests, such as CropViewActivityTest, can reuse them.
 */
package dalrotix.nemonicscan.modified.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.PopupMenu;
import android.widget.SeekBar;

import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.printing.StoragePaths;
import dalrotix.nemonicscan.R;
import ui.FilterAdapter;
import ui.FilterItem;

@RunWith(RobolectricTestRunner.class)
public class PreviewActivityTest {
    /** Gray 95 lies between the custom filter's thresholds 93 and 103. */
    private static final int MID_GRAY = Color.rgb(95, 95, 95);
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Picasso takes its context from PicassoProvider, so the provider is registered under the
        // app's authority before the activity loads thumbnails.
        Robolectric.setupContentProvider(PicassoProvider.class, "dalrotix.nemonicscan.com.squareup.picasso");
        StoragePaths.rootDir = app.getFilesDir().getAbsolutePath();
        StoragePaths.updatePaths();
        // White paper, the left half of which is mid gray.
        int[] pixels = new int[200 * 200];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = (i % 200) < 100 ? MID_GRAY : Color.WHITE;
        }
        // mkdirs makes sure croppedDir exists before the stream opens, since opening a file in a
        // missing directory fails.
        new File(StoragePaths.croppedDir).mkdirs();
        try (FileOutputStream out = new FileOutputStream(StoragePaths.croppedDir + "cropped.png")) {
            Bitmap.createBitmap(pixels, 200, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Polls up to 300 times. Each round sleeps 20 ms of real time so background work can progress,
     * then advances the main looper by 20 ms so posted callbacks run, about six seconds at most.
     * It returns without failing when the condition never holds, so callers assert the state
     * afterwards.
     */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    public static PreviewActivity open(boolean square, int orientation) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreviewActivity.class)
                .putExtra("isPictureFromCamera", true)
                .putExtra("selectedCameraMemoSize", square)
                .putExtra("lastCameraOrientation", orientation);
        PreviewActivity activity = Robolectric.buildActivity(PreviewActivity.class, intent).setup().get();
        FilterAdapter adapter = (FilterAdapter) ((GridView) activity.findViewById(R.id.gv_modify_preview_bottom_filter)).getAdapter();
        // Thumbnails are built after setup, so the activity is handed back only once all four
        // filter items exist and are selectable.
        idleUntil(() -> adapter.getCount() == 4 && allSelectable(adapter));
        return activity;
    }

    private static boolean allSelectable(FilterAdapter adapter) {
        for (int i = 0; i < adapter.getCount(); i++) {
            if (!((FilterItem) adapter.getItem(i)).isSelectable()) {
                return false;
            }
        }
        return true;
    }

    private static FilterAdapter adapterOf(PreviewActivity activity) {
        return (FilterAdapter) ((GridView) activity.findViewById(R.id.gv_modify_preview_bottom_filter)).getAdapter();
    }

    @Test
    public void opensWithFourFilterThumbnailsAndTheFirstSelected() throws Exception {
        PreviewActivity activity = open(true, 90);
        FilterAdapter adapter = adapterOf(activity);
        assertEquals(4, adapter.getCount());
        assertTrue(((FilterItem) adapter.getItem(0)).isSelected());
        for (int i = 0; i < 4; i++) {
            assertNotNull(((FilterItem) adapter.getItem(i)).getThumbnail());
        }
        // Item 3 is the custom filter, tagged with its title string.
        assertEquals(app.getString(R.string.preview_options_filter_custom_title), ((FilterItem) adapter.getItem(3)).getTag());
    }

    @Test
    public void contrastBarRerunsTheCustomFilterAndBackRestores() throws Exception {
        PreviewActivity activity = open(true, 90);
        FilterAdapter adapter = adapterOf(activity);
        activity.findViewById(R.id.iv_modify_preview_bottom_top_filter).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_modify_preview_bottom_filter_full_layout).getVisibility());

        GridView grid = activity.findViewById(R.id.gv_modify_preview_bottom_filter);
        // Position 3 selects the custom filter, which shows its own control layout.
        grid.performItemClick(null, 3, 3);
        assertTrue(((FilterItem) adapter.getItem(3)).isSelected());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cl_modify_preview_bottom_custom_filter_layout).getVisibility());
        // At 93 the gray half is paper.
        assertEquals(Color.WHITE, ((FilterItem) adapter.getItem(3)).getThumbnail().getPixel(20, 50));

        SeekBar contrast = activity.findViewById(R.id.sb_modify_preview_bottom_custom_filter_contrast);
        // setProgress does not fire onStopTrackingTouch, so the listener is called directly. Step
        // 2 raises the threshold above gray 95, and the gray half of the thumbnail turns black
        // once the rerun finishes.
        contrast.setProgress(2);
        shadowOf(contrast).getOnSeekBarChangeListener().onStopTrackingTouch(contrast);
        idleUntil(() -> ((FilterItem) adapterOf(activity).getItem(3)).getThumbnail().getPixel(20, 50) == Color.BLACK);
        assertEquals(Color.BLACK, ((FilterItem) adapter.getItem(3)).getThumbnail().getPixel(20, 50));

        // Back while the filter panel is open is expected to undo the custom choice: the panel is
        // hidden, the first filter is selected again, the contrast step returns to 1 and the
        // thumbnail is rebuilt white, with the activity still running.
        activity.onBackPressed();
        idleUntil(() -> ((FilterItem) adapterOf(activity).getItem(3)).getThumbnail().getPixel(20, 50) == Color.WHITE);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.ll_modify_preview_bottom_filter_full_layout).getVisibility());
        assertTrue(((FilterItem) adapter.getItem(0)).isSelected());
        assertFalse(((FilterItem) adapter.getItem(3)).isSelected());
        assertEquals(1, contrast.getProgress());
        assertEquals(Color.WHITE, ((FilterItem) adapter.getItem(3)).getThumbnail().getPixel(20, 50));
        assertFalse(activity.isFinishing());

        // Back restored the step too, so the same change runs the filter again.
        activity.findViewById(R.id.iv_modify_preview_bottom_top_filter).performClick();
        grid.performItemClick(null, 3, 3);
        contrast.setProgress(2);
        shadowOf(contrast).getOnSeekBarChangeListener().onStopTrackingTouch(contrast);
        idleUntil(() -> ((FilterItem) adapterOf(activity).getItem(3)).getThumbnail().getPixel(20, 50) == Color.BLACK);
        assertEquals(Color.BLACK, ((FilterItem) adapterOf(activity).getItem(3)).getThumbnail().getPixel(20, 50));
    }

    @Test
    public void rotateSwapsPortraitAndLandscape() throws Exception {
        // With a non-square memo and orientation 90, the memo starts portrait, and each rotate tap
        // swaps its layout width and height.
        PreviewActivity activity = open(false, 90);
        View memo = activity.findViewById(R.id.rl_view);
        assertTrue(memo.getLayoutParams().height > memo.getLayoutParams().width);
        activity.findViewById(R.id.iv_modify_preview_bottom_top_rotate).performClick();
        assertTrue(memo.getLayoutParams().width > memo.getLayoutParams().height);
        activity.findViewById(R.id.iv_modify_preview_bottom_top_rotate).performClick();
        assertTrue(memo.getLayoutParams().height > memo.getLayoutParams().width);
    }

    @Test
    public void eraseStrokePaintsWhiteWithTheChosenBrush() throws Exception {
        PreviewActivity activity = open(true, 90);
        activity.findViewById(R.id.iv_modify_preview_bottom_top_erase).performClick();
        View eraseMenu = activity.findViewById(R.id.ll_erase_menu);
        assertEquals(View.VISIBLE, eraseMenu.getVisibility());

        // The brush-size slider keeps room to be dragged beside the four buttons.
        SeekBar size = activity.findViewById(R.id.sb_erase_size);
        // Idling the looper lets layout give the menu and slider real widths before they are
        // compared.
        shadowOf(Looper.getMainLooper()).idle();
        // The slider must take at least a third of the menu's width.
        assertTrue(size.getWidth() * 3 >= eraseMenu.getWidth());
        int min = (int) app.getResources().getDimension(R.dimen.activity_preview_erase_size_min);
        int max = (int) app.getResources().getDimension(R.dimen.activity_preview_erase_size_max);
        // The slider's progress is the brush size minus min, so brush is the size reached after
        // one plus tap.
        activity.findViewById(R.id.iv_erase_size_plus).performClick();
        int brush = min + size.getProgress();
        // A plus tap at the top of the range must keep the progress at max - min, the slider's
        // upper limit. The slider is then set back to brush for the stroke.
        size.setProgress(max);
        activity.findViewById(R.id.iv_erase_size_plus).performClick();
        assertEquals(max - min, size.getProgress());
        size.setProgress(brush - min);

        DrawableImageView memoImage = activity.findViewById(R.id.iv_memo_image);
        long now = SystemClock.uptimeMillis();
        memoImage.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 30, 30, 0));
        // Invalidation is cleared after the down event, so the check shows that the move alone
        // repaints the view.
        shadowOf(memoImage).clearWasInvalidated();
        memoImage.dispatchTouchEvent(MotionEvent.obtain(now, now + 5, MotionEvent.ACTION_MOVE, 45, 30, 0));
        assertTrue(shadowOf(memoImage).wasInvalidated());
        memoImage.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 60, 30, 0));
        // The private eraseCanvas is read by reflection to inspect what the stroke drew on the
        // erase layer: at least one circle, the first in white.
        Field field = DrawableImageView.class.getDeclaredField("eraseCanvas");
        field.setAccessible(true);
        Canvas eraseLayer = (Canvas) field.get(memoImage);
        assertTrue(shadowOf(eraseLayer).getCirclePaintHistoryCount() > 0);
        assertEquals(Color.WHITE, shadowOf(eraseLayer).getDrawnCircle(0).paint.getColor());

        // Confirming hides the erase menu with GONE rather than INVISIBLE.
        activity.findViewById(R.id.iv_erase_confirm).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.ll_erase_menu).getVisibility());
    }

    @Test
    public void shareSendsTheMemoThroughTheFileProvider() throws Exception {
        PreviewActivity activity = open(true, 90);
        activity.findViewById(R.id.iv_modify_preview_bottom_bottom_share).performClick();
        // Share wraps an ACTION_SEND intent in a chooser; the inner intent must grant read access
        // to a content URI from the app's provider.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("dalrotix.nemonicscan.provider", uri.getAuthority());
        // The URI's last segment names the file in shareDir, so decoding it checks that the shared
        // square memo is 1500 by 1500.
        Bitmap shared = BitmapFactory.decodeFile(StoragePaths.shareDir + uri.getLastPathSegment());
        assertEquals(1500, shared.getWidth());
        assertEquals(1500, shared.getHeight());
    }

    /**
     * Opens the more menu, then calls its item listener directly with the item of the given id, as
     * a tap on that entry would.
     */
    private static void chooseMore(PreviewActivity activity, int itemId) {
        activity.findViewById(R.id.iv_modify_preview_bottom_bottom_more).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(itemId));
    }

    @Test
    public void saveToGalleryInsertsAPngIntoMediaStore() throws Exception {
        PreviewActivity activity = open(true, 90);
        chooseMore(activity, R.id.options_preview_save_gallery);
        // The test waits for the success toast before querying MediaStore, so the row is written
        // by then.
        idleUntil(() -> app.getString(R.string.preview_success_to_save_as_png).equals(ShadowToast.getTextOfLatestToast()));

        ContentResolver resolver = activity.getContentResolver();
        try (Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            // Exactly one image row must exist: the PNG written by the save.
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("image/png", cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE)));
            Uri image = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID)));
            try (InputStream in = resolver.openInputStream(image)) {
                Bitmap saved = BitmapFactory.decodeStream(in);
                // The saved image is read back through the resolver and must match the 1500 by
                // 1500 memo.
                assertEquals(1500, saved.getWidth());
                assertEquals(1500, saved.getHeight());
            }
        }
    }

    @Test
    public void saveAsPdfWritesOnePageOfTheMemo() throws Exception {
        PreviewActivity activity = open(true, 90);
        chooseMore(activity, R.id.options_preview_save_pdf);
        idleUntil(() -> app.getString(R.string.preview_success_to_save_as_pdf_upper_android_q).equals(ShadowToast.getTextOfLatestToast()));

        ContentResolver resolver = activity.getContentResolver();
        Uri files = MediaStore.Files.getContentUri("external");
        try (Cursor cursor = resolver.query(files, null, null, null, null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("application/pdf", cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE)));
            assertTrue(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)).endsWith(".pdf"));
            Uri pdf = ContentUris.withAppendedId(files, cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)));
            try (InputStream in = resolver.openInputStream(pdf)) {
                // Reading the PDF bytes as ASCII is enough to find the header and the dictionary
                // entries for one page of 1500 by 1500 points.
                String text = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.US_ASCII);
                assertTrue(text.startsWith("%PDF"));
                assertTrue(text.contains("/Count 1"));
                assertTrue(text.contains("/MediaBox [0 0 1500 1500]"));
            }
        }
    }

    @Test
    public void aFailedSaveIsToldForPngAndPdf() throws Exception {
        PreviewActivity activity = open(true, 90);
        ContentResolver resolver = activity.getContentResolver();
        // Inserting an empty row reveals the current id. The PNG save is then expected to get next
        // and the PDF save next + 1, so both URIs are given a closed stream.
        long next = ContentUris.parseId(resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues())) + 1;
        // Writing to a closed FileOutputStream throws IOException, which makes each save fail.
        FileOutputStream closed = new FileOutputStream(new File(app.getFilesDir(), "closed"));
        closed.close();
        shadowOf(resolver).registerOutputStreamSupplier(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, next), () -> closed);
        shadowOf(resolver).registerOutputStreamSupplier(ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), next + 1), () -> closed);
        String failure = app.getString(R.string.preview_failed_to_save);

        chooseMore(activity, R.id.options_preview_save_gallery);
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(failure, ShadowToast.getTextOfLatestToast());
        // Resetting the toast makes the second wait stop only on the toast from the PDF save.
        ShadowToast.reset();
        chooseMore(activity, R.id.options_preview_save_pdf);
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(failure, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutACroppedPictureItToastsAndCloses() {
        // With cropped.png gone, the activity finishes during setup and shows the load-failure
        // toast.
        new File(StoragePaths.croppedDir + "cropped.png").delete();
        PreviewActivity activity = Robolectric.buildActivity(PreviewActivity.class,
                new Intent(app, PreviewActivity.class).putExtra("selectedCameraMemoSize", true)).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(app.getString(R.string.preview_failed_to_load_preview_photo), ShadowToast.getTextOfLatestToast());
    }
}
