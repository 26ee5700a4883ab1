/*
 * A single bitmap transform: apply takes a bitmap and returns the resulting bitmap.
 */
package app.image;

import android.graphics.Bitmap;

/**
 * One step of a BitmapFilterChain.
 */
public interface BitmapFilter {
    Bitmap apply(Bitmap bitmap);
}
