/*
 * Each helper serves one feature of one screen: checkPermission and isAvailable ask the system for
 * the type's permissions, and checkEnabled asks for Bluetooth to be turned on. The screen must
 * forward its onRequestPermissionsResult and onActivityResult calls here, and a result under this
 * helper's request code becomes one handler message. pendingCode carries the caller's code from
 * the check to that message, and asked keeps isAvailable from asking twice.
 */
package permission;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Asks for what one feature needs and reports the answer to a handler as a message with what =
 * id, arg1 = the caller's code and arg2 = 1 when granted (anything else: refused).
 * Types: 1 storage, 2 Bluetooth switched on, 3 Bluetooth scan and connect, 4 camera.
 */
public class PermissionHelper {
    private final int type;
    private final Activity activity;
    private final Handler handler;
    private final int id;
    /**
     * Every screen hands every result to all its helpers, so each helper asks under its own
     * request code (type and id) and answers only that one.
     */
    private final int requestCode;
    private int pendingCode = 0;
    private boolean asked = false;

    public PermissionHelper(int type, Activity activity, Handler handler, int id) {
        this.type = type;
        this.activity = activity;
        this.handler = handler;
        this.id = id;
        // Type in the high byte and id in the low byte keep codes at most 0xffff, the 16-bit limit
        // for request codes; type 3 with id 5 gives 0x0305 = 773.
        this.requestCode = ((type & 0xff) << 8) | (id & 0xff);
    }

    private String[] permissions() {
        switch (type) {
            case 1:
                // From Android 13, images are read through READ_MEDIA_IMAGES; older systems use
                // the two storage permissions.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    return new String[]{Manifest.permission.READ_MEDIA_IMAGES};
                }
                return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            case 3:
                // From Android 12, scanning and connecting have their own permissions; before
                // that, Bluetooth scanning needed location.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    return new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
                }
                return new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
            case 4:
                return new String[]{Manifest.permission.CAMERA};
            // Type 2 and unknown types need no permissions, so isGranted is true for them.
            default:
                return new String[0];
        }
    }

    private boolean isGranted() {
        for (String permission : permissions()) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private void request(int code) {
        pendingCode = code;
        asked = true;
        ActivityCompat.requestPermissions(activity, permissions(), requestCode);
    }

    private void answer(boolean granted) {
        // what is the helper's id, arg1 the code saved when asking, and arg2 is 1 or 0.
        handler.sendMessage(Message.obtain(handler, id, pendingCode, granted ? 1 : 0));
    }

    /**
     * True when the type's permissions are held. Otherwise they are asked for and the answer
     * arrives later through the handler.
     */
    public boolean checkPermission(int code) {
        if (isGranted()) {
            return true;
        }
        // The code is kept so the later answer can echo it as arg1.
        request(code);
        return false;
    }

    /**
     * True when Bluetooth is on. Otherwise the system is asked to switch it on, and the answer
     * arrives through onActivityResult.
     */
    public boolean checkEnabled(int code) {
        if (isReady()) {
            return true;
        }
        pendingCode = code;
        // The system's enable dialog returns through onActivityResult under this same request
        // code.
        activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), requestCode);
        return false;
    }

    public boolean isReady() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /**
     * True when the type's permissions are held; asks once when they are not.
     */
    public boolean isAvailable() {
        if (isGranted()) {
            return true;
        }
        if (!asked) {
            // Asks with the last saved code, which is 0 if none was given yet; after one request
            // this only reports false.
            request(pendingCode);
        }
        return false;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != this.requestCode) {
            return;
        }
        // An empty result, as when the request is interrupted, counts as refused; otherwise every
        // permission must be granted.
        boolean granted = grantResults != null && grantResults.length > 0;
        if (granted) {
            for (int result : grantResults) {
                granted &= result == PackageManager.PERMISSION_GRANTED;
            }
        }
        answer(granted);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == this.requestCode) {
            // RESULT_OK means the user agreed to switch Bluetooth on.
            answer(resultCode == Activity.RESULT_OK);
        }
    }

    public static boolean hasCamera(Context context) {
        // FEATURE_CAMERA_ANY is true for any front, back or external camera.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    /**
     * Whether the device has Bluetooth at all.
     */
    public static boolean isBluetoothAvailable() {
        return BluetoothAdapter.getDefaultAdapter() != null;
    }
}
