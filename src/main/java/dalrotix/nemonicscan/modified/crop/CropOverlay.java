/*
 * Draws a four-corner crop frame on top of its children and lets the user drag one corner at a
 * time. Callers load corners with setPoints, may limit dragging with setTotalAreaPoint, and read
 * the result with getPoints and isEdited. A touch-down stores the nearest reachable corner in
 * dragged, moves shift only that corner, clamped to the area, and up or cancel lets go. Every
 * touch is shifted by the padding into bitmap pixels before use, matching the offset used when
 * drawing.
 */
package dalrotix.nemonicscan.modified.crop;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;

import dalrotix.nemonicscan.R;

/**
 * The crop frame over the photo: four draggable corners, keys 0 to 3 for top-left, top-right,
 * bottom-left and bottom-right, joined by lines. Points are in bitmap pixels; the view is the
 * bitmap plus activity_crop_overlay_padding on every side, so it draws them offset by that
 * padding.
 */
public class CropOverlay extends FrameLayout {
    private final PointF[] corners = {new PointF(), new PointF(), new PointF(), new PointF()};
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint cornerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float padding;
    private RectF totalArea = null;
    private int dragged = -1;
    private boolean edited = false;

    public CropOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        padding = getResources().getDimension(R.dimen.activity_crop_overlay_padding);
        int color = getResources().getColor(R.color.scan_common_mango_sub);
        linePaint.setColor(color);
        linePaint.setStrokeWidth(getResources().getDimension(R.dimen.activity_camera_capture_border_line_width));
        cornerPaint.setColor(color);
    }

    public void setPoints(Map<Integer, PointF> points) {
        // Only a map of exactly four entries is taken, and its keys must be 0 to 3; a map of any
        // other size leaves the frame unchanged.
        if (points.size() == 4) {
            for (int i = 0; i < 4; i++) {
                corners[i].set(points.get(i));
            }
            invalidate();
        }
    }

    public Map<Integer, PointF> getPoints() {
        Map<Integer, PointF> points = new HashMap<>();
        for (int i = 0; i < 4; i++) {
            // Copies are handed out, so changing the returned points does not move the frame.
            points.put(i, new PointF(corners[i].x, corners[i].y));
        }
        return points;
    }

    /**
     * Corners can be dragged only within this area, in bitmap pixels.
     */
    public void setTotalAreaPoint(RectF area) {
        totalArea = new RectF(area);
    }

    public boolean isEdited() {
        return edited;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // super draws the children first, so the lines and dots land on top of them.
        super.dispatchDraw(canvas);
        // Edges run 0-1-3-2 and back, which goes around the outside because 2 is bottom-left and 3
        // bottom-right; joining 1 to 2 would draw a diagonal.
        int[][] edges = {{0, 1}, {1, 3}, {3, 2}, {2, 0}};
        for (int[] edge : edges) {
            canvas.drawLine(corners[edge[0]].x + padding, corners[edge[0]].y + padding,
                    corners[edge[1]].x + padding, corners[edge[1]].y + padding, linePaint);
        }
        for (PointF corner : corners) {
            // Dots have a radius of half the padding, so a dot on a corner at the bitmap edge fits
            // inside the margin.
            canvas.drawCircle(corner.x + padding, corner.y + padding, padding / 2, cornerPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX() - padding;
        float y = event.getY() - padding;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragged = nearestCorner(x, y);
                // Returning false when no corner is near leaves the gesture unclaimed, so this
                // view gets no further events from it.
                return dragged >= 0;
            case MotionEvent.ACTION_MOVE:
                if (dragged >= 0) {
                    if (totalArea != null) {
                        // With an area from 0 to 800 across, a drag to x = 850 stops at 800;
                        // without an area, corners can leave the bitmap.
                        x = Math.min(Math.max(x, totalArea.left), totalArea.right);
                        y = Math.min(Math.max(y, totalArea.top), totalArea.bottom);
                    }
                    corners[dragged].set(x, y);
                    // Once any corner has moved, edited stays true, even if the corner is dragged
                    // back.
                    edited = true;
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragged = -1;
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /**
     * The corner within two paddings of the touch, the closest one, or -1.
     */
    private int nearestCorner(float x, float y) {
        int nearest = -1;
        // Starting at two paddings sets the reach: with padding 20, a touch 35 px from a corner
        // takes it, and one 45 px away takes none. The <= below lets a later corner win an exact
        // tie.
        float best = 2 * padding;
        for (int i = 0; i < 4; i++) {
            float distance = (float) Math.hypot(corners[i].x - x, corners[i].y - y);
            if (distance <= best) {
                best = distance;
                nearest = i;
            }
        }
        return nearest;
    }
}
