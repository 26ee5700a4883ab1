/*
 * Shows the stored Bluetooth printer selection and runs a Bluetooth device scan, listing found
 * devices whose names end in a recognised suffix so the user can pick one. onCreate registers the
 * broadcast receiver, binds the views and checks Bluetooth, then startDiscoveryFlow either scans
 * at once or polls on a background thread until the Bluetooth permission helper is ready and hands
 * back to the main thread through refreshHandler. The receiver fills the list from ACTION_FOUND
 * broadcasts and reacts to ACTION_DISCOVERY_FINISHED. restartDiscovery and the receiver share
 * restartDiscoveryPending, so a running scan is cancelled and a fresh one starts only after the
 * old one ends. Tapping a device saves its name and address through PrinterUtils and closes the
 * screen with RESULT_OK.
 */
package dalrotix.nemonicscan.print.discovery;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import dalrotix.nemonicscan.R;

import app.printing.AnalyticsTracker;
import app.printing.PrinterUtils;
import app.printing.SystemUiHelper;

import permission.PermissionHelper;

import dialog.InfoDialog;

import devicelist.DeviceAdapter;
import devicelist.DeviceItem;

import base.BaseActivity;

/**
 * The no-argument Handler constructor, Resources.getColor(int) and PreferenceManager used below
 * are deprecated Android APIs.
 */
@SuppressWarnings("deprecation")
public class DiscoveryPrinterViewActivity extends BaseActivity {
    /**
     * Views of the panel for the stored selection, filled by updateSelectedPrinter from shared
     * preferences.
     */
    private ImageView closeButton = null;
    private ImageView selectedPrinterColorView = null;
    private TextView memoTypeView = null;
    private TextView printerNameView = null;
    private TextView macAddressView = null;
    private TextView paperSizeView = null;
    private ImageView settingButton = null;
    /**
     * Cached copies of the stored name and address. The receiver compares found devices against
     * them, so updateSelectedPrinter must run after any save or removal.
     */
    private String selectedPrinterName = null;
    private String selectedPrinterMac = null;
    private InfoDialog deselectDialog = null;

    private ListView deviceListView = null;
    private DeviceAdapter deviceAdapter = null;
    private TextView emptyView = null;

    /**
     * Set from the tapped list item just before it is saved.
     */
    private String pickedName = null;
    private String pickedAddress = null;

    private BluetoothAdapter bluetoothAdapter = null;
    private ImageView refreshButton = null;
    private ProgressBar progressBar = null;
    /**
     * Tracks registration so register and unregister each run at most once per registration.
     */
    private boolean receiverRegistered = false;

    private SharedPreferences preferences = null;
    /**
     * One Toast reused for every message, so a new message replaces the text on screen instead of
     * queuing. It is nulled in onDestroy, which turns showToast into a no-op.
     */
    private Toast toast = null;

    /**
     * Set when a running scan is cancelled for a restart. While it is true, found devices are
     * ignored and the next DISCOVERY_FINISHED starts a new scan instead of ending the search UI.
     */
    private boolean restartDiscoveryPending = false;

    private InfoDialog locationDialog = null;
    private PermissionHelper bluetoothPermissionHelper = null;
    private PermissionHelper locationPermissionHelper = null;
    /**
     * Set by finish() and read by the polling thread in startDiscoveryFlow, so that thread stops
     * once the screen is closing.
     */
    private boolean activityFinishing = false;
    /**
     * Result of checkBluetoothAvailable in onCreate; onStart only rescans when it is true.
     */
    private boolean bluetoothAvailable = false;

    /**
     * Shared by both PermissionHelpers. Only messages whose what and arg1 are both 0 are acted on:
     * arg2 of 1 starts discovery, and any other arg2 shows a caution and closes the screen. Every
     * other message is ignored.
     */
    private final Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message message) {
            super.handleMessage(message);
            if (message.what == 0) {
                if (message.arg1 == 0) {
                    if (message.arg2 == 1) {
                        startDiscoveryFlow();
                    }
                    else {
                        // The caution text is chosen by platform level: below Q (API 29), Q up to
                        // but not including S (API 31), and S or later.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
                            showToast(R.string.activation_caution_printer_discovery);
                        else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
                            showToast(R.string.activation_caution_printer_discovery_sdk29);
                        else
                            showToast(R.string.activation_caution_printer_discovery_sdk31);
                        // The close is posted 1000 ms later on a Handler bound to the calling
                        // thread's looper.
                        new Handler().postDelayed(() -> runOnUiThread(() -> finish()), 1000);
                    }
                }
            }
        }
    };

    /**
     * Receives the empty message sent by the polling thread in startDiscoveryFlow, so
     * registerAndDiscover runs on the thread that built this Handler rather than on the worker
     * thread.
     */
    private final Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message message) {
            super.handleMessage(message);
            registerAndDiscover();
        }
    };

    /**
     * Writes through PrinterUtils. updateSelectedPrinter reads the selection back from the default
     * shared preferences.
     */
    private void savePrinter(String printerName, String macAddress) {
        PrinterUtils.setLastPrinterName(this, printerName);
        PrinterUtils.setLastPrinterMac(this, macAddress);
    }

    /**
     * Maps a cartridge colour code to a paper-size label. Codes 0 to 3 and 7 always mean sticky
     * notes. Codes 6, 10, 12 and 13 also depend on the cartridge type of selectedPrinterName: for
     * example, code 10 gives 80x80 for type 2 and 76x25 for type 1. Any other code, including the
     * -1 default, hides the view.
     */
    private void showPaperSize(int cartridgeColor) {
        paperSizeView.setVisibility(View.VISIBLE);
        // cartridge type 2 is mini sticky, 1 is label print
        switch(cartridgeColor){
            case 0:
            case 1:
            case 2:
            case 3:
            case 7:
                paperSizeView.setText(R.string.printer_discovery_paper_size_sticky_note);
                break;
            case 6:
                // If the type is neither 1 nor 2, the view stays visible and keeps its previous
                // text.
                if (PrinterUtils.getCartridgeType(selectedPrinterName) == 2)
                    paperSizeView.setText(R.string.printer_discovery_paper_size_miniSticky_80x104);
                else if (PrinterUtils.getCartridgeType(selectedPrinterName) == 1)
                    paperSizeView.setText(R.string.printer_discovery_paper_size_label_76x101);
                break;
            case 10:
                if (PrinterUtils.getCartridgeType(selectedPrinterName) == 2)
                    paperSizeView.setText(R.string.printer_discovery_paper_size_miniSticky_80x80);
                else if (PrinterUtils.getCartridgeType(selectedPrinterName) == 1)
                    paperSizeView.setText(R.string.printer_discovery_paper_size_label_76x25);
                break;
            case 12:
                if (PrinterUtils.getCartridgeType(selectedPrinterName) == 2)
                    paperSizeView.setText(R.string.printer_discovery_paper_size_miniSticky_80x56);
                else if (PrinterUtils.getCartridgeType(selectedPrinterName) == 1)
                    paperSizeView.setText(R.string.printer_discovery_paper_size_label_76x25);
                break;
            case 13:
                if (PrinterUtils.getCartridgeType(selectedPrinterName) == 2)
                    paperSizeView.setText(R.string.printer_discovery_paper_size_miniSticky_80x28);
                else if (PrinterUtils.getCartridgeType(selectedPrinterName) == 1)
                    paperSizeView.setText(R.string.printer_discovery_paper_size_label_76x25);
                break;
            default:
                paperSizeView.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Refreshes the panel first. If the Bluetooth permission helper is not yet ready, a worker
     * thread polls every 500 ms and then posts to refreshHandler; otherwise the scan starts
     * directly on the current thread.
     */
    private void startDiscoveryFlow() {
        updateSelectedPrinter();
        if (!activityFinishing && !bluetoothPermissionHelper.isReady()) {
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    // The loop also ends when finish() sets activityFinishing. An interrupt is
                    // only printed and the polling continues.
                    while(!activityFinishing && !bluetoothPermissionHelper.isReady()) {
                        try {
                            Thread.sleep(500);
                        }
                        catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // No message is sent once the screen is closing, so no scan starts for a
                    // finished activity.
                    if (!activityFinishing)
                        refreshHandler.sendEmptyMessage(0);
                }
            })).start();
        }
        else
            registerAndDiscover();
    }

    /**
     * Registers first so the receiver is in place for the broadcasts of the scan that follows.
     * Registration is skipped if the receiver is already registered.
     */
    private void registerAndDiscover() {
        registerDiscoveryReceiver();
        restartDiscovery();
    }

    /**
     * Does nothing unless the location helper reports it is available. If a scan is running, it is
     * only cancelled here, and the receiver starts the new scan when the old one reports
     * DISCOVERY_FINISHED. Otherwise the list is cleared and a scan starts at once.
     */
    private void restartDiscovery() {
        if (locationPermissionHelper.isAvailable()) {
            if (bluetoothAdapter != null && bluetoothAdapter.isDiscovering()) {
                // The button stays disabled until startDiscovery re-enables it for the replacement
                // scan.
                refreshButton.setEnabled(false);
                restartDiscoveryPending = true;
                if (progressBar != null  &&  progressBar.isShown() == false) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                bluetoothAdapter.cancelDiscovery();
                if (deviceAdapter != null) {
                    // The list is cleared now so devices from the cancelled scan do not stay on
                    // screen while the new one starts.
                    deviceAdapter.clear();
                    deviceAdapter.notifyDataSetChanged();
                }
                return;
            }
            if (deviceAdapter != null) {
                deviceAdapter.clear();
                deviceAdapter.notifyDataSetChanged();
            }
            if (progressBar != null  &&  progressBar.isShown() == false) {
                progressBar.setVisibility(View.VISIBLE);
            }
            bluetoothAdapter.startDiscovery();
        }
    }

    /**
     * Called only from the receiver after a cancelled scan has finished. It completes the restart
     * and re-enables the refresh button.
     */
    private void startDiscovery() {
        if (locationPermissionHelper.isAvailable()) {
            if (deviceAdapter != null) {
                deviceAdapter.clear();
                deviceAdapter.notifyDataSetChanged();
            }
            if (progressBar != null  &&  progressBar.isShown() == false) {
                progressBar.setVisibility(View.VISIBLE);
            }
            bluetoothAdapter.startDiscovery();
            refreshButton.setEnabled(true);
        }
    }

    /**
     * The progress bar is hidden even when the location helper is unavailable and no cancel is
     * issued.
     */
    private void cancelDiscovery() {
        if (locationPermissionHelper.isAvailable()) {
            if (bluetoothAdapter != null) {
                bluetoothAdapter.cancelDiscovery();
            }
        }
        if (progressBar != null) {
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered, so
     * the flag guards the call.
     */
    private void unregisterDiscoveryReceiver() {
        if (receiverRegistered) {
            this.unregisterReceiver(discoveryReceiver);
            receiverRegistered = false;
        }
    }

    /**
     * Reads the colour through PrinterUtils. Codes 7, 3, 2 and 1 map to pink, blue, green and
     * yellow; every other code, including 0, shows white. The memo-type label is shown only for
     * label printer names.
     */
    private void updateCartridgeColor() {
        String printerName = PrinterUtils.getLastPrinterName(this);
        int cartridgeColor = PrinterUtils.getLastCartridgeColor(this);
        switch (cartridgeColor) {
            case 7:
                selectedPrinterColorView.setBackgroundColor(ContextCompat.getColor(this, R.color.nemonic_cartridge_color_pink));
                break;
            case 3:
                selectedPrinterColorView.setBackgroundColor(ContextCompat.getColor(this, R.color.nemonic_cartridge_color_blue));
                break;
            case 2:
                selectedPrinterColorView.setBackgroundColor(ContextCompat.getColor(this, R.color.nemonic_cartridge_color_green));
                break;
            case 1:
                selectedPrinterColorView.setBackgroundColor(ContextCompat.getColor(this, R.color.nemonic_cartridge_color_yellow));
                break;
            default:
                selectedPrinterColorView.setBackgroundColor(Color.WHITE);
                break;
        }

        if (PrinterUtils.isLabel(printerName))
            memoTypeView.setVisibility(View.VISIBLE);
        else
            memoTypeView.setVisibility(View.GONE);
    }

    /**
     * An empty stored address, the default when the key is missing, means nothing is selected. In
     * that case the panel shows the "none" text and hides the address, size and settings views.
     */
    private void updateSelectedPrinter() {
        selectedPrinterMac = preferences.getString("lastSelectedPrinterMacAdr","");
        if (selectedPrinterMac.isEmpty()) {
            selectedPrinterName = "";
            selectedPrinterColorView.setBackgroundResource(R.drawable.ic_paper_color_error);
            memoTypeView.setVisibility(View.GONE);
            printerNameView.setText(R.string.discovery_selected_printer_none);
            macAddressView.setVisibility(View.GONE);
            paperSizeView.setVisibility(View.GONE);
            settingButton.setVisibility(View.INVISIBLE);
        }
        else {
            // If the address exists but the name key is missing, a fixed default name is shown.
            selectedPrinterName = preferences.getString("lastSelectedPrinterName", "nemonic");
            printerNameView.setText(selectedPrinterName);
            macAddressView.setVisibility(View.VISIBLE);
            macAddressView.setText(selectedPrinterMac);
            settingButton.setVisibility(View.VISIBLE);
            // -1 when the key is missing, which makes showPaperSize hide the size view.
            int cartridgeColor = preferences.getInt("lastSelectedPrinterCartridgeColor", -1);
            updateCartridgeColor();
            showPaperSize(cartridgeColor);
            // Resources.getColor(int, Theme) exists from API 23 (M); older devices use the
            // one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                printerNameView.setTextColor(getResources().getColor(R.color.scan_common_mango, getTheme()));
                macAddressView.setTextColor(getResources().getColor(R.color.scan_common_mango, getTheme()));
            } else {
                printerNameView.setTextColor(getResources().getColor(R.color.scan_common_mango));
                macAddressView.setTextColor(getResources().getColor(R.color.scan_common_mango));
            }
        }
    }

    /**
     * Any earlier dialog is dismissed first, so only one deselect dialog is open at a time.
     */
    private void showDeselectDialog() {
        if (deselectDialog != null) {
            deselectDialog.dismiss();
            deselectDialog = null;
        }
        deselectDialog = new InfoDialog(this, getResources().getString(R.string.discovery_check_deselect_printer), deselectConfirmListener, deselectCancelListener);
        deselectDialog.setTitle(R.string.common_notification_title);
        deselectDialog.setCanceledOnTouchOutside(false);
        deselectDialog.show();
    }

    /**
     * Takes a string resource id and does nothing after onDestroy has released the toast.
     */
    private void showToast(int msg) {
        if (toast != null) {
            toast.setText(msg);
            toast.show();
        }
    }

    /**
     * Checks that Bluetooth is enabled; finishes the activity when the device has no Bluetooth.
     * @return  true when Bluetooth is supported and enabled
     */
    private boolean checkBluetoothAvailable() {
        if (PermissionHelper.isBluetoothAvailable()) {
            return bluetoothPermissionHelper.checkEnabled(0);
        }
        else {
            showToast(R.string.activation_caution_discovery_bt_no_bluetooth);
            this.finish();
            return false;
        }
    }

    /**
     * A null adapter counts as empty, so the empty text shows after onDestroy nulls the adapter.
     */
    private void updateListVisibility() {
        if (deviceAdapter != null && deviceAdapter.getCount() > 0) {
            deviceListView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.INVISIBLE);
        }
        else {
            deviceListView.setVisibility(View.INVISIBLE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Must run after setContentView. It attaches the click listeners and starts with an empty,
     * hidden list and progress bar. The final call reads preferences, so preferences must already
     * be set.
     */
    private void bindViews() {
        closeButton = findViewById(R.id.ib_discovery_close);
        closeButton.setOnClickListener(actionClickListener);
        selectedPrinterColorView = findViewById(R.id.iv_discovery_selected_printer_color);
        memoTypeView = findViewById(R.id.tv_selected_printer_memo_type);
        printerNameView = findViewById(R.id.tv_discovery_selected_printer_name);
        macAddressView = findViewById(R.id.tv_discovery_selected_printer_mac_addr);
        paperSizeView = findViewById(R.id.tv_selected_printer_paper_size);
        settingButton = findViewById(R.id.iv_discovery_selected_setting);
        settingButton.setOnClickListener(actionClickListener);
        deviceListView = findViewById(R.id.lv_list);
        deviceAdapter = new DeviceAdapter(this);
        deviceListView.setAdapter(deviceAdapter);
        deviceListView.setOnItemClickListener(deviceClickListener);

        emptyView = findViewById(R.id.tv_empty);
        emptyView.setVisibility(View.INVISIBLE);

        refreshButton = findViewById(R.id.ib_discovery_refresh);
        refreshButton.setOnClickListener(actionClickListener);
        progressBar = findViewById(R.id.pb_discovery_searching_loading);
        progressBar.setVisibility(View.INVISIBLE);

        updateSelectedPrinter();
    }

    /**
     * A name is accepted only if it contains "_" and the part after the last "_" matches one of
     * the suffixes below, ignoring case. "Name_Yellow", "Name_G", "Name_L3" and "Name_m1" pass,
     * while "Name" and "Name_Red" do not. String.split drops trailing empty parts, so "Name_G_" is
     * judged by "G", and a name of underscores alone has no suffix.
     */
    private boolean isSupportedPrinterName(String devName) {
        boolean devnameOK = false;
        if (devName.contains("_")) {
            String[] sp = devName.split("_");
            // split removes trailing empty strings, so for example "_" yields an empty array and
            // the suffix falls back to "".
            String postFix = sp.length > 0 ? sp[sp.length - 1] : "";
            if (postFix.equalsIgnoreCase("WHITE") || postFix.equalsIgnoreCase("YELLOW") || postFix.equalsIgnoreCase("GREEN") || postFix.equalsIgnoreCase("BLUE") || postFix.equalsIgnoreCase("EMPTY") || postFix.equalsIgnoreCase("PINK")) {
                devnameOK = true;
            } else if (postFix.equalsIgnoreCase("W") || postFix.equalsIgnoreCase("Y") || postFix.equalsIgnoreCase("G") || postFix.equalsIgnoreCase("B") || postFix.equalsIgnoreCase("X") || postFix.equalsIgnoreCase("P") || postFix.equalsIgnoreCase("N")) {
                devnameOK = true;
            } else if (postFix.equalsIgnoreCase("L1") || postFix.equalsIgnoreCase("L2") || postFix.equalsIgnoreCase("L3") || postFix.equalsIgnoreCase("L4")) {
                devnameOK = true;
            } else if (postFix.equalsIgnoreCase("m1") || postFix.equalsIgnoreCase("m2") || postFix.equalsIgnoreCase("m3") || postFix.equalsIgnoreCase("m4")) {
                devnameOK = true;
            }
        }
        return devnameOK;
    }
    /**
     * The flag keeps a second call from registering the receiver twice.
     */
    private void registerDiscoveryReceiver() {
        if (receiverRegistered) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        // Only these two actions are delivered; the receiver handles nothing else.
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        this.registerReceiver(discoveryReceiver, filter);
        receiverRegistered = true;
    }

    @Override
    public void finish() {
        // The flag is set before super.finish() so the polling thread sees it and does not post a
        // scan.
        activityFinishing = true;
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to both helpers without filtering by request code.
        bluetoothPermissionHelper.onActivityResult(requestCode, resultCode, data);
        locationPermissionHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // During a scan, the first Back only cancels the scan and hides the progress bar; a second
        // Back, with no scan running, leaves the screen.
        if (locationPermissionHelper.isAvailable() && bluetoothAdapter != null && bluetoothAdapter.isDiscovering()) {
            cancelDiscovery();
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applied before setContentView, where window features must be requested.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // getDefaultAdapter returns null on hardware without Bluetooth; checkBluetoothAvailable
        // then closes the screen.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        bluetoothPermissionHelper = new PermissionHelper(2, this, resultHandler, 0);
        locationPermissionHelper = new PermissionHelper(3, this, resultHandler, 0);

        // preferences and toast are created before bindViews, which reads preferences through
        // updateSelectedPrinter.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

        // The receiver is registered before any scan starts, so no ACTION_FOUND broadcast is
        // missed.
        registerDiscoveryReceiver();

        setContentView(R.layout.activity_discovery_printer);
        bindViews();

        // May call finish(). Discovery starts only when Bluetooth is reported enabled.
        bluetoothAvailable = checkBluetoothAvailable();
        if (bluetoothAvailable)
            startDiscoveryFlow();
    }

    @Override
    protected void onDestroy() {
        // Teardown order: cancel the toast, stop receiving broadcasts, stop the scan, then drop
        // references. Handlers still queued afterwards find null fields and skip their
        // null-checked work.
        super.onDestroy();
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
        unregisterDiscoveryReceiver();
        cancelDiscovery();

        preferences = null;
        bluetoothAdapter = null;
        if (deviceAdapter != null) {
            deviceAdapter.clear();
            deviceAdapter = null;
        }
        // Releases the system UI state held for the window's decor view.
        SystemUiHelper.release(getWindow().getDecorView());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        bluetoothPermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        locationPermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsTracker.getInstance(this.getApplication()).logEvent("SelectPrinterScreen");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Rescans on every start. On first launch, if the scan started in onCreate is already
        // reported as running, this takes the cancel-and-restart path.
        if (bluetoothAvailable)
            restartDiscovery();
    }

    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        try {
            // The requested value is ignored and portrait is always applied; any exception from
            // the platform is printed rather than thrown.
            super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Close returns RESULT_CANCELED, refresh restarts the scan, and settings asks whether to clear
     * the stored printer.
     */
    private View.OnClickListener actionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.ib_discovery_close:
                    AnalyticsTracker.getInstance(getApplication()).logEvent("ScannedPhotoEdit_ConnectPrinter_Exit");
                    setResult(RESULT_CANCELED);
                    finish();
                    break;
                case R.id.ib_discovery_refresh:
                    AnalyticsTracker.getInstance(getApplication()).logEvent("ScannedPhotoEdit_ConnectPrinter_Refresh");
                    restartDiscovery();
                    break;
                case R.id.iv_discovery_selected_setting:
                    AnalyticsTracker.getInstance(getApplication()).logEvent("ScannedPhotoEdit_ConnectPrinter_Setting");
                    showDeselectDialog();
                    break;
            }
        }
    };

    private View.OnClickListener deselectConfirmListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (deselectDialog == null)
                return;
            deselectDialog.dismiss();
            // Each key is removed with a separate synchronous commit. The panel is then refreshed,
            // which empties selectedPrinterMac, so no found device matches the old selection any
            // more.
            preferences.edit().remove("lastSelectedPrinterName").commit();
            preferences.edit().remove("lastSelectedPrinterMacAdr").commit();
            preferences.edit().remove("lastSelectedPrinterCartridgeColor").commit();
            updateSelectedPrinter();
        }
    };

    private View.OnClickListener deselectCancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (deselectDialog != null)
                deselectDialog.dismiss();
        }
    };

    /**
     * Stops the scan first, then reads the two fields the receiver stored when it built the item,
     * saves them and returns RESULT_OK. If either field is null, it shows a toast instead and the
     * screen stays open.
     */
    private AdapterView.OnItemClickListener deviceClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long rowId) {
            cancelDiscovery();
            if (deviceAdapter != null) {
                pickedName = ((DeviceItem)deviceAdapter.getItem(position)).getField(0);
                pickedAddress = ((DeviceItem)deviceAdapter.getItem(position)).getField(1);

                if (pickedName != null && pickedAddress != null) {
                    savePrinter(pickedName, pickedAddress);
                    setResult(RESULT_OK);
                    finish();
                }
                else
                    showToast(R.string.discovery_failed_to_get_printer_info);
            }
        }
    };

    // LocationSettings
    private View.OnClickListener openLocationSettingsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens the system location settings and then dismisses the location dialog, but only
            // while that dialog exists.
            if (locationDialog == null)
                return;
            Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            startActivity(intent);
            if (locationDialog != null)
                locationDialog.dismiss();
        }
    };

    private View.OnClickListener locationDismissListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Dismissing the location dialog also hides the progress bar.
            if (locationDialog != null) {
                locationDialog.dismiss();
                progressBar.setVisibility(View.INVISIBLE);
            }
        }
    };

    /**
     * Runs on the main thread for each registered broadcast and is the only place list items are
     * added.
     */
    private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Devices found by a scan that is being cancelled for a restart are dropped.
                if (restartDiscoveryPending)
                    return;
                // Get the BluetoothDevice object from the Intent
                final BluetoothDevice localDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String devName = localDevice.getName();
                // Nameless devices and names without a supported suffix are skipped.
                if (devName != null && !devName.isEmpty() && isSupportedPrinterName(devName)) {
                    String devAddr = localDevice.getAddress();
                    if (devAddr != null && !devAddr.isEmpty()) {
                        // The device holding the stored address is never listed. If it now reports
                        // a different name, for example a new suffix after a cartridge change,
                        // that name is saved and the panel is refreshed. With no selection the
                        // cached address is "", which never matches a non-empty address, so every
                        // device goes to the list.
                        if (devAddr.equalsIgnoreCase(selectedPrinterMac)) {
                            if (!devName.equalsIgnoreCase(selectedPrinterName)) {
                                savePrinter(devName, devAddr);
                                updateSelectedPrinter();
                            }
                        }
                        else if (deviceAdapter != null && !deviceAdapter.containsAddress(devAddr)) {
                            deviceAdapter.add(new DeviceItem(devName, devAddr));
                            updateListVisibility();
                        }
                        if (deviceAdapter != null)
                            deviceAdapter.notifyDataSetChanged();
                    }
                }
            }
            else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // After a cancel made for a restart, a new scan begins. Otherwise the search is
                // over: the list or the empty text is shown and the progress bar is hidden.
                if (restartDiscoveryPending) {
                    restartDiscoveryPending = false;
                    startDiscovery();
                }
                else {
                    updateListVisibility();
                    if (progressBar != null) {
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }
    };
}
