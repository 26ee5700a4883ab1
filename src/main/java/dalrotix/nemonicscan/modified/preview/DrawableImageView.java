package dalrotix.nemonicscan.modified.preview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class DrawableImageView extends View implements View.OnTouchListener {

    // *** Mask Layer ***

    // We'll draw both the source image and the erase layer onto this bitmap.
    // This bitmap has the same size as this view.
    private Bitmap maskBitmap = null;

    // Canvas used to draw into the mask layer
    private Canvas maskCanvas = null;


    // *** Source Layer **

    // The source image. Null if no image has been set yet.
    private Bitmap sourceBitmap = null;


    // *** Erase Layer ***

    // This bitmap has the same size as this view
    private Bitmap eraseBitmap = null;

    // Canvas used to draw to the erase layer
    private Canvas eraseCanvas = null;

    // Paints we'll use for the erase feature
    private Paint erasePaint = new Paint();
    private Paint clearPaint = new Paint();

    // Erase size
    private float eraseSize = 30f;

    // Helper variables for touch interaction
    private PointF lastPoint = new PointF();
    private PointF currentPoint = new PointF();

    // Mode (1 = erase)
    private int mode = 0;

    // Set when a touch goes down while not in erase mode
    private boolean touchDownInModeBasic = false;

    // Hide erase layer
    private boolean hideErase = false;


    public DrawableImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setOnTouchListener(this);
        initPaints();
    }

    /**
     * Touch callback method. This is used for the 'erase' feature.
     */
    @Override
    public boolean onTouch(View view, MotionEvent ev)
    {
        // Only mode 1 erases; any other value lets touches pass through and merely records a down.
        if ( mode == 1 )
        {
            final int action = ev.getAction();
            switch (action )
            {
                case ( MotionEvent.ACTION_DOWN ):
                    // A clickable view consumes ACTION_DOWN in onTouchEvent, so the MOVE and UP
                    // events of this stroke keep arriving even though onTouch returns false.
                    setClickable(true);
                    startStroke(ev);
                    break;
                case ( MotionEvent.ACTION_MOVE ):
                    continueStroke(ev);
                    break;
                case ( MotionEvent.ACTION_UP ):
                    endStroke(ev);
                    setClickable(false);
                    break;
            }
        }
        else if ( ev.getAction() == MotionEvent.ACTION_DOWN )
        {
            // Never reset here; the caller clears it with setIsTouchDownInModeBasic.
            touchDownInModeBasic = true;
        }
        return false;
    }


    /**
     * Start an 'erase' stroke on the erase layer.
     */
    private void startStroke(MotionEvent ev)
    {
        currentPoint.set(ev.getX(), ev.getY());
        // Drawing a dot on down means a tap without movement still leaves a mark.
        eraseCanvas.drawCircle(currentPoint.x, currentPoint.y, eraseSize/2, erasePaint);
        redrawLayers();
    }

    private void continueStroke(MotionEvent ev)
    {
        // shift the values one generation back
        lastPoint.set(currentPoint.x, currentPoint.y );
        currentPoint.set(ev.getX(), ev.getY());

        // Draw a circle at the current point, then draw a line to the last
        // point. This way, lines will be continuous.
        eraseCanvas.drawCircle(currentPoint.x, currentPoint.y, eraseSize / 2, erasePaint);
        // Circles at each point round off the line ends, since the radius is half the stroke
        // width.
        eraseCanvas.drawLine(lastPoint.x, lastPoint.y, currentPoint.x, currentPoint.y, erasePaint);
        redrawLayers();
    }

    private void endStroke(MotionEvent ev)
    {
        // Adds the last segment up to the point where the finger lifted.
        continueStroke(ev);
    }

    private void initPaints()
    {
        eraseCanvas = new Canvas();
        maskCanvas = new Canvas();

        erasePaint.setColor(Color.WHITE);
        erasePaint.setStrokeWidth(eraseSize);

        clearPaint.setColor(Color.TRANSPARENT);
    }

    /**
     * Redraw all layers onto the mask layer.
     */
    private void redrawLayers()
    {
        // The mask is cleared first, so no stroke or pixel of an earlier pass stays behind.
        maskCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        if ( sourceBitmap != null )
        {
            maskCanvas.drawBitmap(sourceBitmap, 0, 0, null);
        }
        // The erase layer is drawn after the source so its white strokes cover it.
        if ( ! hideErase && eraseBitmap != null )
        {
            maskCanvas.drawBitmap(eraseBitmap, 0, 0, null);
        }
        invalidate();
    }

    /**
     * Called when the source image has been changed, ensuring that we
     * have a correctly sized mask layer bitmap.
     */
    private void updateMaskBitmap()
    {
        final int measuredWidth = getMeasuredWidth();
        final int measuredHeight = getMeasuredHeight();

        // Measured width and height must be non-zero, because createBitmap rejects a zero size;
        // call only after the view has been measured.
        if ( maskBitmap == null || ( maskBitmap != null && ( maskBitmap.getWidth() != measuredWidth ||
                                                             maskBitmap.getHeight() != measuredHeight ) ) )
        {
            maskBitmap = Bitmap.createBitmap(measuredWidth, measuredHeight, Bitmap.Config.ARGB_8888);
            maskCanvas.setBitmap(maskBitmap);
        }
        redrawLayers();
    }

    private void updateEraseBitmap(boolean rotate)
    {
        final int measuredWidth = getMeasuredWidth();
        final int measuredHeight = getMeasuredHeight();

        // Needs an existing erase bitmap. Width and height swap, so 300x500 becomes 500x300, and
        // the marks turn with the image.
        if ( rotate )
        {
            Matrix matrix = new Matrix();
            matrix.postRotate(90);
            Bitmap oldBitmap = eraseBitmap;
            Bitmap rotatedBitmap = Bitmap.createBitmap(oldBitmap, 0, 0, oldBitmap.getWidth(), oldBitmap.getHeight(), matrix, true);
            eraseBitmap = rotatedBitmap;
            eraseCanvas.setBitmap(eraseBitmap);
            // Recycled only after the canvas points at the new bitmap.
            oldBitmap.recycle();
        }
        else
        {
            if ( eraseBitmap == null )
            {
                eraseBitmap = Bitmap.createBitmap(measuredWidth, measuredHeight, Bitmap.Config.ARGB_8888);
                eraseCanvas.setBitmap(eraseBitmap);
            }
            else if ( eraseBitmap.getWidth() != measuredWidth ||
                 eraseBitmap.getHeight() != measuredHeight )
            {
                Bitmap oldBitmap = eraseBitmap;
                // Scaling keeps marks in proportion, so going from 400x600 to 800x1200 doubles
                // every stroke coordinate.
                Bitmap newBitmap = Bitmap.createScaledBitmap(oldBitmap, measuredWidth, measuredHeight, true);
                eraseBitmap = newBitmap;
                eraseCanvas.setBitmap(eraseBitmap);
                oldBitmap.recycle();
            }
        }
    }

    /**
     * Clear the erase layer.
     */
    public void clearErase()
    {
        if ( eraseBitmap != null )
        {
            // CLEAR mode is needed; a transparent color in the default mode would leave the pixels
            // as they are.
            eraseCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            redrawLayers();
            invalidate();
        }
    }

    /**
     * Set a new source bitmap. This will also resize or rotate the erase layer.
     */
    public void setSourceBitmap(Bitmap bitmap, boolean rotate)
    {
        // Passing the same bitmap again does nothing.
        if ( sourceBitmap == null || ( sourceBitmap != null && sourceBitmap.hashCode() != bitmap.hashCode() ) )
        {
            if ( sourceBitmap != null && ! sourceBitmap.isRecycled() )
            {
                // The view owns the source bitmap, so the previous one is unusable once it is
                // replaced.
                sourceBitmap.recycle();
            }
            sourceBitmap = bitmap;
            // The erase layer is updated before the mask, so the mask redraw picks up the resized
            // or rotated strokes.
            updateEraseBitmap(rotate);
            updateMaskBitmap();
            invalidate();
        }
    }

    /**
     * Main draw method.
     */
    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        if ( maskBitmap != null )
        {
            canvas.drawBitmap(maskBitmap, 0, 0, null );
        }
    }

    public void setEraseSize(float eraseSize) {
        this.eraseSize = eraseSize;
        // Only later strokes use the new size; existing marks stay as drawn.
        erasePaint.setStrokeWidth(eraseSize);
    }

    public void setHideErase( boolean hide )
    {
        if ( hideErase != hide )
        {
            hideErase = hide;
            redrawLayers();
            invalidate();
        }
    }

    public boolean isTouchDownInModeBasic() {
        return touchDownInModeBasic;
    }

    public void setIsTouchDownInModeBasic(boolean touchDownInModeBasic) {
        this.touchDownInModeBasic = touchDownInModeBasic;
    }

    public void setMode( int mode )
    {
        this.mode = mode;
    }
}
