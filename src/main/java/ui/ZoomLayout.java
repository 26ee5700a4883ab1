/*
 * Scaling runs through a ScaleGestureDetector that sees every touch. onInterceptTouchEvent feeds
 * it and takes the gesture from the child once a second finger is down, and onTouchEvent then
 * keeps feeding it. onScale clamps the zoom, applies it to the first child's scale, and pans the
 * child by the focus movement since the last step. zoom and the last focus point persist between
 * steps, and maxZoom stays 1, allowing no zoom, until setMaxZoom is called.
 */
package ui;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Two fingers zoom its child between 1x and the maximum zoom and pan it within its bounds; one
 * finger goes on to the child untouched.
 */
public class ZoomLayout extends FrameLayout implements ScaleGestureDetector.OnScaleGestureListener {
    private final ScaleGestureDetector scaleDetector;
    private float maxZoom = 1f;
    private float zoom = 1f;
    private float lastFocusX;
    private float lastFocusY;

    public ZoomLayout(Context context) {
        super(context);
        scaleDetector = new ScaleGestureDetector(context, this);
    }

    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        // The detector is fed before the check, so it has already seen the first finger when the
        // second arrives.
        return event.getPointerCount() > 1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        lastFocusX = detector.getFocusX();
        lastFocusY = detector.getFocusY();
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // With zoom 2, factor 1.5 and max 2.5, the result is 2.5 instead of 3; the zoom never
        // drops below 1.
        zoom = Math.max(1f, Math.min(maxZoom, zoom * detector.getScaleFactor()));
        View child = getChildAt(0);
        if (child != null) {
            child.setScaleX(zoom);
            child.setScaleY(zoom);
            // The child may move by as much as its zoomed size overhangs the layout on each side.
            float maxX = child.getWidth() * (zoom - 1f) / 2f;
            float maxY = child.getHeight() * (zoom - 1f) / 2f;
            // Pans by how far the finger midpoint moved since the last step. At zoom 2 on a 1000
            // px wide child the shift stays within ±500 px, and at zoom 1 it snaps back to 0.
            float x = child.getTranslationX() + detector.getFocusX() - lastFocusX;
            float y = child.getTranslationY() + detector.getFocusY() - lastFocusY;
            child.setTranslationX(Math.max(-maxX, Math.min(maxX, x)));
            child.setTranslationY(Math.max(-maxY, Math.min(maxY, y)));
        }
        // The focus is saved on every step, so the next pan uses only the new movement.
        lastFocusX = detector.getFocusX();
        lastFocusY = detector.getFocusY();
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }
}
