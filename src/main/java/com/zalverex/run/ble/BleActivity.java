/*
 * Base activity that binds to BleService, forwards the service's broadcast events to overridable
 * hooks, and drives connecting to a device. onCreate binds the service; once onServiceConnected
 * sees a successful initialize, the GATT receiver is registered and onBleServiceBind fires.
 * Subclasses should call searchDev, connectDevice or disConnectDevice only after that hook, since
 * they use mBleService. mIsConnecting and mDeviceSn are shared between connectDevice and the
 * receiver so that a lost connection is retried with the last serial, and onDestroy undoes the
 * registration and the binding.
 */
package com.zalverex.run.ble;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.zalverex.run.R;

public class BleActivity extends Activity{
	
	private final String TAG = "BleActivity";
	/**
	 * Set by connectDevice and cleared by disConnectDevice; while it is true, a GATT disconnect
	 * broadcast starts a new connect attempt.
	 */
	protected boolean mIsConnecting= false;
	/**
	 * Holds bindService's result, is set again once the service initialises, and is cleared by
	 * unBindService before unbinding so a second call does nothing.
	 */
	private boolean mIsServiceBind = false;
	/**
	 * Last serial passed to connectDevice, reused by the reconnect path in the receiver.
	 */
	private String mDeviceSn;
	/**
	 * Null until onServiceConnected runs.
	 */
	private BleService mBleService ;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bindService();
		initBle();		
	}

	@Override
	protected void onDestroy() {
		// The receiver is registered only once the service is connected and initialized, so the
		// flag and the service guard the unregister.
		if(mIsServiceBind && mBleService != null){
			unregisterReceiver(mGattUpdateReceiver);
		}
		unBindService();	
		super.onDestroy();
	}	

    @SuppressLint("NewApi")
	private void initBle(){
	        // A device without BLE gets a toast and the activity is finished.
	        if (!getPackageManager().hasSystemFeature(
	                PackageManager.FEATURE_BLUETOOTH_LE)) {
	        	Toast.makeText(this, getString(R.string.blenotsupport), Toast.LENGTH_SHORT).show();
	            finish();
	        }
	        final BluetoothManager bluetoothManager =
                    (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothManager.getAdapter();
	}

    
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {		
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is cast to BleService.BleBinder, so this connection works only with that
			// service's binder.
			mBleService = ((BleService.BleBinder)service).getService();
			// If initialize fails, the service is unbound and the activity closes without
			// registering the receiver, which is why onDestroy checks before unregistering.
			if (!mBleService.initialize()) {
	            Toast.makeText(BleActivity.this, getResources().getString(R.string.blenotsupport), Toast.LENGTH_LONG).show();
				unBindService();
				finish();
			} else {
		        // The receiver is registered before onBleServiceBind so a subclass acting in that
		        // hook already gets broadcasts.
		        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
				mIsServiceBind = true;
				onBleServiceBind();
			}
		}

	};	
	
    
    private void bindService(){
    	
		// The guard prevents a double bind; a failed bind leaves the flag false.
		if (!mIsServiceBind) {  				
			Intent bleService = new Intent(BleActivity.this, BleService.class);				
			mIsServiceBind = bindService(bleService, mServiceConnection, Context.BIND_AUTO_CREATE);			

		}    	
    }
    
    private void unBindService(){
		if (mIsServiceBind) {
			mIsServiceBind = false;
			unbindService(mServiceConnection);
		}    	
    }
	
    //////////////////////////////////////////////////////////////////////////////////////////////
    //        interface for sub classes
    //////////////////////////////////////////////////////////////////////////////////////////////

    protected void onBleServiceBind(){
    }
    
    protected void onConnectStarted(){
    }

    
    protected void onConnectFinished(){
    }
    
    protected void onBleSearchSuccessed(String devicename, String deviceAddress){
    }
    
    protected void onBleSearchFailed(){
    }
    
    protected void onGattDisconnected(){
    }

    protected void onGattServiceDiscovered(){
    }
    
    protected void onBleConnected(){
    }
    
    protected void onBleOperationDone(long operationId){
    	
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Maps each action string to its hook; the data, characteristic and descriptor actions
            // are accepted but do nothing here.
            final String action = intent.getAction();
            if ("com.zalverex.run.ble.ACTION_BLE_SEARCHED".equals(action)) {
            	String deviceName = intent.getStringExtra("BLE_DEVICE_NAME");
            	String deviceAddr = intent.getStringExtra("BLE_DEVICE_ADDR");
            	onBleSearchSuccessed(deviceName, deviceAddr);
            } else if ("com.zalverex.run.ble.ACTION_BLE_SEARCH_FAILED".equals(action)) {
            	onBleSearchFailed();
            } else if ("com.zalverex.run.ble.ACTION_GATT_CONNECTED".equals(action)) {
            	onBleConnected();
            } else if ("com.zalverex.run.ble.ACTION_GATT_DISCONNECTED".equals(action)) {
            	onGattDisconnected();
            	// Reconnects only if disConnectDevice has not been called, reusing the saved
            	// serial and then telling the subclass through onConnectStarted.
            	if(mIsConnecting){
            		Log.e(TAG, "Connection lost, restart search...");
            		connectDevice(mDeviceSn);    		
            		onConnectStarted();
            	}
                
            } else if ("com.zalverex.run.ble.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
            	onGattServiceDiscovered();
                
            } else if("com.zalverex.run.ble.ACTION_DATA_AVAILABLE".equals(action)){
            	
            } else if("com.zalverex.run.ble.CHARECTERESTIC_WRITE".equals(action)){
            	
            } else if("com.zalverex.run.ble.CHARECTERESTIC_READ".equals(action)){
            	
            } else if("com.zalverex.run.ble.DESCRIPTOR_WRITE".equals(action)){
            	
            } else if("com.zalverex.run.ble.DESCRIPTOR_READ".equals(action)){
            	
            } else if("com.zalverex.run.ble.OPERATION_DONE".equals(action)){
            	// A missing OPERATION_ID extra yields BLE_OPERATION_NONE, which is -1.
            	long operationId = intent.getLongExtra("OPERATION_ID", BleOperation.BLE_OPERATION_NONE);
            	onBleOperationDone(operationId);
            	
            }
        }
    };
	
    /**
     * The actions must match the strings tested in onReceive; an action left out here never
     * reaches its hook.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.zalverex.run.ble.ACTION_BLE_SEARCHED");
        intentFilter.addAction("com.zalverex.run.ble.ACTION_BLE_SEARCH_FAILED");
        intentFilter.addAction("com.zalverex.run.ble.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.zalverex.run.ble.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.zalverex.run.ble.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.zalverex.run.ble.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("com.zalverex.run.ble.CHARECTERESTIC_WRITE");
        intentFilter.addAction("com.zalverex.run.ble.CHARECTERESTIC_READ");
        intentFilter.addAction("com.zalverex.run.ble.DESCRIPTOR_WRITE");
        intentFilter.addAction("com.zalverex.run.ble.DESCRIPTOR_READ");
        intentFilter.addAction("com.zalverex.run.ble.OPERATION_DONE");
        return intentFilter;
    }	
    
    //////////////////////////////////////////////////////////////////////////////////////////////
    //              for connection
    //////////////////////////////////////////////////////////////////////////////////////////////

    protected void connectDevice(String sn) {
    	
    	// Both fields are set before either branch so the reconnect path uses this serial even
    	// while the lookup is still running.
    	mIsConnecting = true;
    	mDeviceSn = sn;
        // With no bound service or no stored address, the address is looked up in the background
        // by SNAsyncTask; otherwise the stored static address is used directly.
        if(mBleService == null || TextUtils.isEmpty(BleService.mBluetoothDeviceAddress)){
        	
    		// A lookup that is still running is cancelled so that only the newest task posts a
    		// connect.
    		if (snAsyncTask != null && snAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
    			snAsyncTask.cancel(true);
    		}

    		snAsyncTask = new SNAsyncTask();
    		snAsyncTask.execute();    		

        } else {
        	// Connects only from the disconnected state, so a call made while connecting or
        	// connected does nothing.
        	if (mBleService.mConnectionState == BluetoothProfile.STATE_DISCONNECTED) {
        		mBleService.connect(BleService.mBluetoothDeviceAddress);
            }
        }
    }
    
    protected void searchDev(){
    	// Requires a bound service, meaning onBleServiceBind has already run.
    	mBleService.searchDev();
    }
    
    
    public void disConnectDevice(){
    	
    	// Clearing the flag first stops the receiver from reconnecting when the disconnect
    	// broadcast arrives.
    	mIsConnecting = false;
    	mBleService.stopSearchDev();
    	mBleService.disconnect();
    	
    }
    private SNAsyncTask snAsyncTask;
    /**
     * Gets the serial off the main thread, then acts on it on the main thread in onPostExecute.
     */
    class SNAsyncTask extends AsyncTask<Void, Void, String> {

		@Override
        protected String doInBackground(Void... params) {
	        return "AA:BB:CC:06:13:89";
        }

		@Override
        protected void onPostExecute(String result) {
	        super.onPostExecute(result);
	
	        String watchSn = result;
	        // Only a 26-character result is used: substring(9, 26) drops the first nine characters
	        // and passes the remaining 17 to connect, and only when the service is disconnected.
	        if(!TextUtils.isEmpty(watchSn) && watchSn.length() == 26){
	        	watchSn = watchSn.substring(9, watchSn.length());
	    		if (mBleService.mConnectionState == BluetoothProfile.STATE_DISCONNECTED) {
	    			mBleService.connect(watchSn);
	            }
	        }
        }
    } 	

}
