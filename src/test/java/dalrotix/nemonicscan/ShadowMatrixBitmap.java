/*
 * Replaces Bitmap's matrix copy under Robolectric with one that keeps pixels. When there is no
 * matrix, or it is the identity, the legacy copy runs unchanged. Otherwise the source region is
 * read and the output is sized to the matrix's bounding box. Each output pixel is then filled from
 * the source pixel it came from, found through the inverse matrix.
 */
package dalrotix.nemonicscan;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyBitmap;

/**
 * Test host aid: Robolectric's legacy bitmaps lose their pixels when copied through a turning or
 * scaling Matrix (getPixels then fails). This keeps them, mapping each pixel back through the
 * inverse matrix, so the app's turn-then-crop paths can run with real pixels on every machine.
 */
@Implements(Bitmap.class)
public class ShadowMatrixBitmap extends ShadowLegacyBitmap {

    @Implementation
    protected static Bitmap createBitmap(Bitmap source, int x, int y, int width, int height, Matrix matrix, boolean filter) {
        if (matrix == null || matrix.isIdentity()) {
            return ShadowLegacyBitmap.createBitmap(source, x, y, width, height, matrix, filter);
        }
        int[] pixels = new int[width * height];
        source.getPixels(pixels, 0, width, x, y, width, height);
        RectF bounds = new RectF(0, 0, width, height);
        // mapRect replaces the rectangle with the bounding box of the mapped region, whose left
        // and top can be negative after a turn. A 4×2 region turned 90 degrees gives a 2×4 box,
        // for example.
        matrix.mapRect(bounds);
        // Rounding keeps float error from adding a column. The minimum of 1 stops a collapsed
        // matrix from producing a zero-sized bitmap.
        int outWidth = Math.max(1, Math.round(bounds.width()));
        int outHeight = Math.max(1, Math.round(bounds.height()));
        Matrix inverse = new Matrix();
        matrix.invert(inverse);
        float[] m = new float[9];
        inverse.getValues(m);
        int[] out = new int[outWidth * outHeight];
        for (int row = 0; row < outHeight; row++) {
            for (int col = 0; col < outWidth; col++) {
                // Each output pixel's centre is shifted back by the box's origin into matrix
                // space, then mapped through the inverse. Flooring picks the source pixel
                // containing that point.
                float px = bounds.left + col + 0.5f;
                float py = bounds.top + row + 0.5f;
                int sx = (int) Math.floor(m[0] * px + m[1] * py + m[2]);
                int sy = (int) Math.floor(m[3] * px + m[4] * py + m[5]);
                // Points that fall outside the source keep 0, a fully transparent pixel.
                if (sx >= 0 && sy >= 0 && sx < width && sy < height) {
                    out[row * outWidth + col] = pixels[sy * width + sx];
                }
            }
        }
        // A source without a config is copied as ARGB_8888.
        Bitmap.Config config = source.getConfig() != null ? source.getConfig() : Bitmap.Config.ARGB_8888;
        return Bitmap.createBitmap(out, outWidth, outHeight, config);
    }
}
