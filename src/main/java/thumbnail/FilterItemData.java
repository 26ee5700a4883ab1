/*
 * Plain mutable holder of a filter chain, its tag and its thumbnail.
 */
package thumbnail;

import android.graphics.Bitmap;

import app.image.BitmapFilterChain;

public class FilterItemData {
    public BitmapFilterChain filter;
    public String tag;
    public Bitmap thumbnail;
}
