/*
 * Drives the printer-discovery activity under Robolectric by sending it Bluetooth broadcasts
 * through radio, then reading its views, its result and the printer stored through PrinterUtils.
 * Each test builds a fresh activity after setUp has enabled the default adapter and granted the
 * scan and connect permissions. The order of broadcasts matters: the first DISCOVERY_FINISHED ends
 * the scan begun on start, found devices are then listed, and a second one ends the listing. The
 * tests cover filtering and de-duplication of found printers, storing the tapped pick, the header
 * for a stored printer with its clear dialog, and how back and close differ.
 */
package dalrotix.nemonicscan.print.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

import app.printing.PrinterUtils;
import dalrotix.nemonicscan.R;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryPrinterViewActivityTest {
    private Application app;
    private SharedPreferences preferences;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Kept so the clear dialog can be checked by raw preference key rather than through
        // PrinterUtils getters.
        preferences = PreferenceManager.getDefaultSharedPreferences(app);
        // The third test relies on this state: after the first DISCOVERY_FINISHED the default
        // adapter reports that it is discovering again.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
    }

    /**
     * Sends one broadcast as the Bluetooth stack would. A null name means no EXTRA_DEVICE, which
     * is how the DISCOVERY_FINISHED calls are made, while ACTION_FOUND calls attach a shadow
     * device with the given address and name.
     */
    private void radio(String action, String name, String address) {
        Intent intent = new Intent(action);
        if (name != null) {
            BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
            shadowOf(device).setName(name);
            intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        }
        app.sendBroadcast(intent);
        // Broadcasts reach receivers through the main looper, so idling here has each event
        // handled before the next one is sent or any view is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsSupportedPrintersOnceAndStoresThePick() {
        DiscoveryPrinterViewActivity activity = Robolectric.buildActivity(DiscoveryPrinterViewActivity.class).setup().get();
        // The scan restarted on start ends before the new one begins.
        radio(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null, null);
        // The same address is found twice; the count of 2 below shows it is listed once.
        radio(BluetoothDevice.ACTION_FOUND, "Printer_Y", "00:11:22:33:44:55");
        radio(BluetoothDevice.ACTION_FOUND, "Printer_Y", "00:11:22:33:44:55");
        radio(BluetoothDevice.ACTION_FOUND, "Printer_L3", "00:11:22:33:44:66");
        // Headset and ___ are left out of the list, so only Printer_Y and Printer_L3 remain.
        radio(BluetoothDevice.ACTION_FOUND, "Headset", "00:11:22:33:44:77");
        radio(BluetoothDevice.ACTION_FOUND, "___", "00:11:22:33:44:88");
        radio(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null, null);

        ListView list = activity.findViewById(R.id.lv_list);
        // The list is shown once the second scan has finished.
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(2, list.getAdapter().getCount());

        // Clicks position 0, which holds Printer_Y, the first device found.
        list.performItemClick(null, 0, 0);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("Printer_Y", PrinterUtils.getLastPrinterName(app));
        assertEquals("00:11:22:33:44:55", PrinterUtils.getLastPrinterMac(app));
        // Picking Printer_Y also stores cartridge color 1, which the test asserts as is.
        assertEquals(1, PrinterUtils.getLastCartridgeColor(app));
    }

    @Test
    public void headerShowsTheStoredLabelPrinterAndDeselectClearsIt() {
        // A printer stored before setup makes the header show it; for Printer_L3 that includes the
        // memo type and the 76x25 paper size label.
        PrinterUtils.setLastPrinterName(app, "Printer_L3");
        PrinterUtils.setLastPrinterMac(app, "00:11:22:33:44:66");
        DiscoveryPrinterViewActivity activity = Robolectric.buildActivity(DiscoveryPrinterViewActivity.class).setup().get();
        assertEquals("Printer_L3", ((TextView) activity.findViewById(R.id.tv_discovery_selected_printer_name)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_selected_printer_memo_type).getVisibility());
        assertEquals(app.getString(R.string.printer_discovery_paper_size_label_76x25),
                ((TextView) activity.findViewById(R.id.tv_selected_printer_paper_size)).getText().toString());

        // The setting icon opens a confirmation dialog; its confirm button removes the stored MAC
        // and cartridge color keys and sets the header back to the none text.
        activity.findViewById(R.id.iv_discovery_selected_setting).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_dialog_confirm).performClick();
        assertFalse(preferences.contains("lastSelectedPrinterMacAdr"));
        assertFalse(preferences.contains("lastSelectedPrinterCartridgeColor"));
        assertEquals(app.getString(R.string.discovery_selected_printer_none),
                ((TextView) activity.findViewById(R.id.tv_discovery_selected_printer_name)).getText().toString());
    }

    @Test
    public void closeCancelsAndBackOnlyStopsARunningScan() {
        DiscoveryPrinterViewActivity activity = Robolectric.buildActivity(DiscoveryPrinterViewActivity.class).setup().get();
        radio(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null, null);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        // Back while a scan runs only stops the scan; the activity stays open.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        // Close finishes the activity with RESULT_CANCELED, unlike a pick, which gives RESULT_OK.
        activity.findViewById(R.id.ib_discovery_close).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
