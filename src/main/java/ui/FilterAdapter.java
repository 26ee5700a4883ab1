/*
 * Keeps filter cells in a list and binds each into an item_filter view: thumbnail and tag, a mango
 * background when selected and white otherwise, and 0.4 alpha when not selectable. Changes made
 * through clear, add and set are not announced, so the owner must call notifyDataSetChanged.
 */
package ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import dalrotix.nemonicscan.R;

/**
 * Thumbnails and names of the filters; the selected cell is framed and a cell that is not yet
 * selectable is faded.
 */
public class FilterAdapter extends BaseAdapter {
    private final Context context;
    private final List<FilterItem> items = new ArrayList<>();

    public FilterAdapter(Context context) {
        this.context = context;
    }

    public void clear() {
        items.clear();
    }

    public void add(FilterItem item) {
        items.add(item);
    }

    /**
     * Replaces the item at index; an index past the end appends, as slots are filled in order.
     */
    public void set(FilterItem item, int index) {
        // An index past the end appends at the end, not at that index: with two items, set(item,
        // 5) puts the item at position 2.
        if (index < items.size()) {
            items.set(index, item);
        } else {
            items.add(item);
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.item_filter, parent, false);
        FilterItem item = items.get(position);
        ImageView thumbnail = view.findViewById(R.id.iv_filter_thumbnail);
        thumbnail.setImageBitmap(item.getThumbnail());
        // Both colours are set on every bind because rows are recycled and would otherwise keep
        // the previous cell's frame.
        thumbnail.setBackgroundColor(ContextCompat.getColor(context,
                item.isSelected() ? R.color.scan_common_mango : R.color.common_white));
        ((TextView) view.findViewById(R.id.tv_filter_tag)).setText(item.getTag());
        view.setAlpha(item.isSelectable() ? 1f : 0.4f);
        return view;
    }
}
