/*
 * Wraps shared FilterItemData and adds selection state. selected can change, while selectable is
 * fixed at creation and is true with the two-argument constructor. The getters read the data
 * object on each call, so later changes to its fields show through.
 */
package ui;

import android.graphics.Bitmap;

import app.image.BitmapFilterChain;
import thumbnail.FilterItemData;

/**
 * One cell of the filter grid. An item is selectable once its own filter result exists.
 */
public class FilterItem {
    private final FilterItemData data;
    private boolean selected;
    private final boolean selectable;

    public FilterItem(FilterItemData data, boolean selected) {
        this(data, selected, true);
    }

    public FilterItem(FilterItemData data, boolean selected, boolean selectable) {
        this.data = data;
        this.selected = selected;
        this.selectable = selectable;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelectable() {
        return selectable;
    }

    public String getTag() {
        return data.tag;
    }

    public BitmapFilterChain getFilter() {
        return data.filter;
    }

    public Bitmap getThumbnail() {
        return data.thumbnail;
    }
}
