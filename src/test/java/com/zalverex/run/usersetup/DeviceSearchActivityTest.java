/*
 * Opens the watch search screen with Robolectric's Bluetooth shadows and feeds scan results to the
 * callbacks registered with the shadow LE scanner. Each test reads rows from the device list's
 * adapter. Setup declares Bluetooth LE support, and noAdapterClosesTheScreen marks Bluetooth as
 * unsupported instead.
 */
package com.zalverex.run.usersetup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalverex.run.R;
import com.zalverex.run.ble.BleService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

/** The watch search: the host's BLE radio (Robolectric's shadows) feeds BleService's scan. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSearchActivityTest {

    @Before
    public void hostHasBle() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    private DeviceSearchActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceSearchActivity.class);
        DeviceSearchActivity activity = Robolectric.buildActivity(DeviceSearchActivity.class, intent).setup().get();
        // The looper is drained so that work posted during setup has run before tests read scan
        // callbacks or the list.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void scanResultsGiveOneRowPerAddress() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter is enabled before the screen opens, so that a scan callback is registered by
        // the time the test reads it.
        shadowOf(adapter).setEnabled(true);
        DeviceSearchActivity activity = open();

        ScanCallback callback = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        // The third entry repeats the first address, so two rows are expected, not three.
        String[][] found = {{"AA:BB:CC:00:00:01", "Watch One"}, {"AA:BB:CC:00:00:02", "Watch Two"},
                {"AA:BB:CC:00:00:01", "Watch One"}};
        for (String[] f : found) {
            BluetoothDevice device = adapter.getRemoteDevice(f[0]);
            shadowOf(device).setName(f[1]);
            // An RSSI of -50 and a timestamp of 0 are used for every result.
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -50, 0));
        }
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = (ListView) activity.findViewById(R.id.device_list);
        ListAdapter rows = list.getAdapter();
        assertEquals(2, rows.getCount());
        assertEquals("Watch One", ((TextView) rows.getView(0, null, list).findViewById(R.id.device_name)).getText().toString());
        assertEquals("Watch Two", ((TextView) rows.getView(1, null, list).findViewById(R.id.device_name)).getText().toString());
    }

    @Test
    public void noAdapterClosesTheScreen() {
        // With Bluetooth unsupported, the shadow's default adapter is null.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        DeviceSearchActivity activity = open();

        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.blenotsupport), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rebindSearchesAgainWithoutDuplicateRows() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        DeviceSearchActivity activity = open();
        BluetoothDevice device = adapter.getRemoteDevice("AA:BB:CC:00:00:01");
        shadowOf(device).setName("Watch One");
        ScanResult result = new ScanResult(device, null, -50, 0);
        shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next()
                .onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        shadowOf(Looper.getMainLooper()).idle();

        // the service connection comes again, as after the service was restarted
        ServiceConnection connection = shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().get(0);
        connection.onServiceConnected(new ComponentName(activity, BleService.class),
                Robolectric.setupService(BleService.class).onBind(null));
        // Every registered callback, from the first scan and from any later one, gets the same
        // result, and the list must still hold a single row.
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, ((ListView) activity.findViewById(R.id.device_list)).getAdapter().getCount());
    }
}
