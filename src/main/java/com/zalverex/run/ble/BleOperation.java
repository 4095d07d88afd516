/*
 * Base type for BLE requests: each one carries an action code, the UUID of the characteristic it
 * targets, and an id taken from the clock when it is created. Subclasses override processOperation
 * to issue the GATT call.
 */
package com.zalverex.run.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

public class BleOperation {
	static final int BLE_ACTION_INVALID = -1;
	static final int BLE_ACTION_SEARCH = 1;
	static final int BLE_ACTION_CONNECT = 2;
	static final int BLE_ACTION_WRITE_CHRACTERESTIC = 3;
	static final int BLE_ACTION_READ_CHRACTERESTIC = 4;
	static final int BLE_ACTION_READ_DESCRIP = 5;
	static final int BLE_ACTION_WRITE_DESCRIP = 6;

	/**
	 * Sentinel for no operation; BleActivity uses it as the default id.
	 */
	static final long BLE_OPERATION_NONE = -1;
	
	private int mAction;
	private String mCharacteresticUuid;
	private long mOperationId;

	
	public int getAction(){
		return mAction;
	}
	
	public String getUuid(){
		return mCharacteresticUuid;
	}
	
	public long getOperationId(){
		return mOperationId;
	}
	
	public  BleOperation(int action, String uuid){
		mAction = action;
		mCharacteresticUuid = uuid;
		// The id is the creation time in milliseconds, so two operations created in the same
		// millisecond share an id.
		mOperationId = System.currentTimeMillis();
	}
	
	/**
	 * The base version touches no GATT and reports true.
	 */
	public boolean processOperation(BluetoothGatt mBluetoothGatt, BluetoothGattCharacteristic characteristic){
		
		return true;
	}
}
