/*
 * Shows a camera's frames on this surface and runs the preview only while both a camera and a live
 * surface exist. setCamera turns the camera to portrait, picks and sets a preview size, and starts
 * the preview at once if the surface is ready; otherwise surfaceCreated starts it later.
 * surfaceDestroyed stops the preview, and release stops it and drops both the camera and the
 * surface callback. previewRunning is shared by these paths and by setAutoFocus, which focuses
 * only during a preview, so callers keep it current with setPreviewStatus after a picture.
 */
package camerapreview;

import android.content.Context;
import android.hardware.Camera;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.util.List;

/**
 * Live camera preview, upright in portrait. The preview size is the supported one whose aspect
 * is closest to the screen's, the largest of those.
 */
@SuppressWarnings("deprecation")
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private Camera camera;
    private boolean previewRunning = false;
    /**
     * Set by surfaceCreated and cleared by surfaceDestroyed; setCamera uses it to decide whether
     * the preview can start now.
     */
    private boolean surfaceReady = false;

    public CameraPreview(Context context, Camera camera) {
        super(context);
        this.camera = camera;
        getHolder().addCallback(this);
    }

    public void setCamera(Camera camera) {
        this.camera = camera;
        if (camera == null) {
            return;
        }
        camera.setDisplayOrientation(90);
        Camera.Size size = choosePreviewSize(camera);
        if (size != null) {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setPreviewSize(size.width, size.height);
            camera.setParameters(parameters);
        }
        // Without a ready surface there is nothing to draw on yet, so surfaceCreated attaches the
        // camera and starts the preview once the surface exists.
        if (surfaceReady) {
            attachSurface();
            startPreview();
        }
    }

    public void startPreview() {
        if (camera != null) {
            camera.startPreview();
            previewRunning = true;
        }
    }

    /**
     * Records whether the camera is previewing; the camera stops by itself after a picture.
     */
    public void setPreviewStatus(boolean running) {
        previewRunning = running;
    }

    /**
     * Focuses and then calls back; a null callback only focuses.
     */
    public void setAutoFocus(Camera.AutoFocusCallback callback) {
        if (camera == null || !previewRunning) {
            return;
        }
        // Focus is requested only while previewing, and a no-op callback stands in for null so the
        // camera always gets one.
        camera.autoFocus(callback != null ? callback : (success, focusCamera) -> { });
    }

    public void release() {
        // Only a running preview is stopped. Removing this view as surface callback keeps later
        // surface events from restarting the preview after the camera is dropped.
        if (camera != null && previewRunning) {
            camera.stopPreview();
        }
        previewRunning = false;
        getHolder().removeCallback(this);
        camera = null;
    }

    /**
     * The height a preview of this width takes for the chosen preview size, or 0 when the camera
     * offers none. Camera sizes are landscape, shown turned to portrait.
     */
    public int calculatePreviewHeight(Camera camera, int width, int height) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        if (size == null || size.height == 0) {
            return 0;
        }
        // Integer math scales by the landscape size turned upright: for a 1920x1080 preview and
        // width 1080, the result is 1080 * 1920 / 1080 = 1920.
        return width * size.width / size.height;
    }

    private Camera.Size choosePreviewSize(Camera camera) {
        List<Camera.Size> sizes = camera.getParameters().getSupportedPreviewSizes();
        if (sizes == null || sizes.isEmpty()) {
            return null;
        }
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Long side over short side gives the same target in either orientation, and max(1, ...)
        // keeps a zero-sized display from dividing by zero. On a 1080x1920 screen the target is
        // about 1.78.
        float target = (float) Math.max(metrics.widthPixels, metrics.heightPixels)
                / Math.max(1, Math.min(metrics.widthPixels, metrics.heightPixels));
        Camera.Size best = null;
        float bestDiff = Float.MAX_VALUE;
        for (Camera.Size size : sizes) {
            float diff = Math.abs((float) size.width / size.height - target);
            // Aspects within 0.001 of the best count as a tie, and the larger area wins. With
            // target 1.78, 1280x720 and 1920x1080 both differ by about 0, so 1920x1080 is kept,
            // while 640x480 (1.33) loses.
            if (best == null || diff < bestDiff - 0.001f
                    || (Math.abs(diff - bestDiff) <= 0.001f && size.width * size.height > best.width * best.height)) {
                best = size;
                bestDiff = diff;
            }
        }
        return best;
    }

    private void attachSurface() {
        try {
            camera.setPreviewDisplay(getHolder());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        if (camera != null) {
            attachSurface();
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The preview stops while the surface goes away; a camera that is still set starts again
        // on the next surfaceCreated.
        surfaceReady = false;
        if (camera != null && previewRunning) {
            camera.stopPreview();
            previewRunning = false;
        }
    }
}
