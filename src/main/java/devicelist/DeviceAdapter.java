/*
 * Holds found printers in a list and binds each one into an item_device row, reusing recycled
 * rows. add and clear change the list without notifying the view, so the owner must call
 * notifyDataSetChanged afterwards. containsAddress lets the owner skip a printer that is already
 * listed.
 */
package devicelist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import dalrotix.nemonicscan.R;

/**
 * Rows of found printers, name over address.
 */
public class DeviceAdapter extends BaseAdapter {
    private final Context context;
    private final List<DeviceItem> items = new ArrayList<>();

    public DeviceAdapter(Context context) {
        this.context = context;
    }

    public void add(DeviceItem item) {
        items.add(item);
    }

    public void clear() {
        items.clear();
    }

    public boolean containsAddress(String address) {
        for (DeviceItem item : items) {
            // The comparison ignores case, so AA:BB and aa:bb count as the same printer. A null
            // argument throws, while an item without an address never matches.
            if (address.equalsIgnoreCase(item.getField(1))) {
                return true;
            }
        }
        return false;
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
        // The row index doubles as the ID, so IDs do not stay with a printer across clear and
        // re-add.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.item_device, parent, false);
        DeviceItem item = items.get(position);
        ((TextView) view.findViewById(R.id.tv_device_name)).setText(item.getField(0));
        ((TextView) view.findViewById(R.id.tv_device_address)).setText(item.getField(1));
        return view;
    }
}
