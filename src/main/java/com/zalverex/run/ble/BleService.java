/*
 * Scans for Bluetooth LE devices and holds one GATT connection, turning scan hits, scan failures,
 * connects, disconnects and successful service discovery into broadcast intents. A client binds,
 * gets the service from BleBinder, calls initialize, and then calls searchDev or connect.
 * mBluetoothGatt and mConnectionState are set by connect and then updated by the GATT callback.
 * Unbinding stops the scan and asks for a disconnect.
 */
package com.zalverex.run.ble;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

/**
 * Bound service that scans for and connects to the watch over Bluetooth LE, and reports each
 * event as a broadcast that BleActivity's receiver turns into its on* hooks.
 */
@SuppressLint({"NewApi", "MissingPermission"})
public class BleService extends Service {

	private final static String TAG = "BleService";

	// Static, so it outlives this service instance; it is set only once connectGatt has returned a
	// handle.
	public static String mBluetoothDeviceAddress;

	// Moves to CONNECTING in connect, then to CONNECTED or DISCONNECTED as the GATT callback
	// reports.
	public int mConnectionState = BluetoothProfile.STATE_DISCONNECTED;

	private BluetoothAdapter mBluetoothAdapter;
	// Cleared only when the disconnect callback reports this same handle, so a late callback from
	// an earlier handle cannot null a newer one.
	private BluetoothGatt mBluetoothGatt;
	private final IBinder mBinder = new BleBinder();

	public class BleBinder extends Binder {
		public BleService getService() {
			return BleService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// The scan stops first, so no more search broadcasts go out once the client has left;
		// disconnect only asks, and the close happens in the callback.
		stopSearchDev();
		disconnect();
		return super.onUnbind(intent);
	}

	// searchDev uses mBluetoothAdapter directly, so call this first and go on only when it returns
	// true; it is false when the system gives no manager or adapter.
	public boolean initialize() {
		BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		if (bluetoothManager != null) {
			mBluetoothAdapter = bluetoothManager.getAdapter();
		}
		return mBluetoothAdapter != null;
	}

	private void broadcastUpdate(String action) {
		sendBroadcast(new Intent(action));
	}

	private final ScanCallback mScanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			BluetoothDevice device = result.getDevice();
			// The name may be null for a device that advertises none, and each result is its own
			// broadcast, so one device can be reported many times.
			Intent intent = new Intent("com.zalverex.run.ble.ACTION_BLE_SEARCHED");
			intent.putExtra("BLE_DEVICE_NAME", device.getName());
			intent.putExtra("BLE_DEVICE_ADDR", device.getAddress());
			sendBroadcast(intent);
		}

		@Override
		public void onScanFailed(int errorCode) {
			Log.e(TAG, "LE scan failed: " + errorCode);
			broadcastUpdate("com.zalverex.run.ble.ACTION_BLE_SEARCH_FAILED");
		}
	};

	public void searchDev() {
		BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
		if (scanner == null) {
			// Bluetooth is off.
			broadcastUpdate("com.zalverex.run.ble.ACTION_BLE_SEARCH_FAILED");
			return;
		}
		scanner.startScan(mScanCallback);
	}

	public void stopSearchDev() {
		// Checks for null because onUnbind calls this even when initialize never ran or failed.
		BluetoothLeScanner scanner = mBluetoothAdapter == null ? null : mBluetoothAdapter.getBluetoothLeScanner();
		if (scanner != null) {
			scanner.stopScan(mScanCallback);
		}
	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				mConnectionState = BluetoothProfile.STATE_CONNECTED;
				broadcastUpdate("com.zalverex.run.ble.ACTION_GATT_CONNECTED");
				// Discovery starts only once the link is up; its result arrives in
				// onServicesDiscovered.
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
				// A closed handle can't be reused, so every later connect makes a fresh one.
				gatt.close();
				if (gatt == mBluetoothGatt) {
					mBluetoothGatt = null;
				}
				broadcastUpdate("com.zalverex.run.ble.ACTION_GATT_DISCONNECTED");
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// A failed discovery broadcasts nothing, so receivers see a connect but no
			// services-discovered event.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcastUpdate("com.zalverex.run.ble.ACTION_GATT_SERVICES_DISCOVERED");
			}
		}
	};

	public boolean connect(String address) {
		if (mBluetoothAdapter == null || address == null) {
			return false;
		}
		BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
		// With autoConnect false, the stack tries to connect now rather than waiting in the
		// background for the device.
		mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
		if (mBluetoothGatt == null) {
			return false;
		}
		mBluetoothDeviceAddress = address;
		mConnectionState = BluetoothProfile.STATE_CONNECTING;
		return true;
	}

	public void disconnect() {
		// This only starts the disconnect; the state change and close follow in
		// onConnectionStateChange.
		if (mBluetoothGatt != null) {
			mBluetoothGatt.disconnect();
		}
	}
}
