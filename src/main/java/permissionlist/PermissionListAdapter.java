/*
 * Shows a RecyclerView list in which each row pairs a title and a description string resource,
 * inflated from item_permission. Callers append rows through addItem, which keeps both resource
 * ids as a two-element array; binding then reads index 0 for the title and index 1 for the
 * description.
 */
package permissionlist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import dalrotix.nemonicscan.R;

/**
 * Rows of permission names with what each is for, given as string resources.
 */
public class PermissionListAdapter extends RecyclerView.Adapter<PermissionListAdapter.ViewHolder> {
    private final Context context;
    /**
     * Resource ids are resolved only when a row is bound, so a bad id fails in onBindViewHolder
     * rather than in addItem.
     */
    private final List<int[]> items = new ArrayList<>();

    public PermissionListAdapter(Context context) {
        this.context = context;
    }

    public void addItem(int titleRes, int descriptionRes) {
        items.add(new int[]{titleRes, descriptionRes});
        // The new row is always last, so after the third add this reports position 2 and leaves
        // the other rows unbound.
        notifyItemInserted(items.size() - 1);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; parent is still
        // passed so the row keeps the layout's own params.
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_permission, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.title.setText(items.get(position)[0]);
        holder.description.setText(items.get(position)[1]);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        ViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.tv_permission_title);
            description = view.findViewById(R.id.tv_permission_description);
        }
    }
}
