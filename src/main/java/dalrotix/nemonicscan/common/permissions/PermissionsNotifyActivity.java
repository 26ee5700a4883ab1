/*
 * Shows which permissions the app uses in two lists, essential and selective, and records in
 * default shared preferences that the user confirmed the notice. onCreate sets the layout and
 * initViews wires each RecyclerView to its own adapter. It then fills both lists with title and
 * description string resources chosen by Android version. Each list starts hidden behind its
 * "none" placeholder, and adding an item swaps the placeholder for the list. Back presses are
 * swallowed, so the confirm button is the exit handled here: it stores the flag and finishes.
 */
package dalrotix.nemonicscan.common.permissions;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dalrotix.nemonicscan.R;

import permissionlist.PermissionListAdapter;
import permissionlist.SpacingItemDecoration;

public class PermissionsNotifyActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * views
     */
    private RelativeLayout essentialNoneLayout;
    private RecyclerView essentialList;
    private RelativeLayout selectiveNoneLayout;
    private RecyclerView selectiveList;
    private Button confirmButton;

    /**
     * adapters
     */
    private PermissionListAdapter essentialAdapter;
    /**
     * Each list has its own adapter, so items added through showSelectivePermissions never reach
     * the essential list.
     */
    private PermissionListAdapter selectiveAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_permissions_notify);

        initViews();
    }

    private void initViews() {
        essentialNoneLayout = findViewById(R.id.rl_permission_essential_none);
        essentialList = findViewById(R.id.rv_permission_essential_list);
        selectiveNoneLayout = findViewById(R.id.rl_permission_selective_none);
        selectiveList = findViewById(R.id.rv_permission_selective_list);
        confirmButton = findViewById(R.id.bt_confirm);
        // The activity is the click listener itself; onClick tells the confirm button apart by its
        // view id.
        confirmButton.setOnClickListener(this);

        essentialAdapter = new PermissionListAdapter(this);
        LinearLayoutManager essentialLM = new LinearLayoutManager(this);
        essentialList.setLayoutManager(essentialLM);
        essentialList.setAdapter(essentialAdapter);

        selectiveAdapter = new PermissionListAdapter(this);
        LinearLayoutManager selectiveLM = new LinearLayoutManager(this);
        selectiveList.setLayoutManager(selectiveLM);
        selectiveList.setAdapter(selectiveAdapter);

        // getDimension returns pixels as a float and the cast truncates, so 12.75 px becomes 12;
        // both lists share this spacing.
        int spaceHeight = (int)getResources().getDimension(R.dimen.permissions_notify_permission_vertical_space_height);
        essentialList.addItemDecoration(new SpacingItemDecoration(spaceHeight));
        selectiveList.addItemDecoration(new SpacingItemDecoration(spaceHeight));

        // initial view statuses
        essentialNoneLayout.setVisibility(View.VISIBLE);
        essentialList.setVisibility(View.GONE);
        selectiveNoneLayout.setVisibility(View.VISIBLE);
        selectiveList.setVisibility(View.GONE);

        // Below API level S (Android 12) the selective list names location; from S on it names
        // nearby devices instead. Camera and storage appear in both branches.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            showEssentialPermissions(R.string.permission_notify_permission_camera_title, R.string.permission_notify_permission_camera_contents);
            showSelectivePermissions(R.string.permission_notify_permission_location_title, R.string.permission_notify_permission_location_contents);
            showSelectivePermissions(R.string.permission_notify_permission_storage_title, R.string.permission_notify_permission_storage_contents);
        } else {
            showEssentialPermissions(R.string.permission_notify_permission_camera_title, R.string.permission_notify_permission_camera_contents);
            showSelectivePermissions(R.string.permission_notify_permission_nearby_devices_title, R.string.permission_notify_permission_nearby_devices_contents);
            showSelectivePermissions(R.string.permission_notify_permission_storage_title, R.string.permission_notify_permission_storage_contents);
        }
    }

    /**
     * Stores 0, the one value isPermissionNotifyConfirmed treats as confirmed; commit writes
     * synchronously, so the flag is saved before onClick calls finish.
     */
    private void saveConfirmation() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putInt("permissionNotifyConfirm", 0);
        editor.commit();
    }

    /**
     * Must run after initViews has assigned the views and adapter. Each call hides the
     * placeholder, shows the list and appends one item, so the placeholder stays only while
     * nothing has been added.
     */
    public void showEssentialPermissions(int title, int description) {
        essentialNoneLayout.setVisibility(View.GONE);
        essentialList.setVisibility(View.VISIBLE);
        essentialAdapter.addItem(title, description);
    }

    /**
     * Same contract as showEssentialPermissions, applied to the selective placeholder, list and
     * adapter.
     */
    public void showSelectivePermissions(int title, int description) {
        selectiveNoneLayout.setVisibility(View.GONE);
        selectiveList.setVisibility(View.VISIBLE);
        selectiveAdapter.addItem(title, description);
    }

    /**
     * A missing key reads as -1 and so counts as not confirmed; any stored value other than 0 also
     * gives false.
     */
    public boolean isPermissionNotifyConfirmed(Context context) {
        // return true if permission notification is confirmed
        if (PreferenceManager.getDefaultSharedPreferences(context).getInt("permissionNotifyConfirm", -1) == 0)
            return true;
        return false;
    }

    /**
     * Does not call super, so back neither finishes the activity nor sets a result.
     */
    @Override
    public void onBackPressed() {
        // ignore back button
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.bt_confirm) {
            saveConfirmation();
            // The result code is RESULT_CANCELED even on confirmation; the confirmation itself
            // lives only in the preference saved just above.
            setResult(RESULT_CANCELED);
            finish();
        }
    }
}
