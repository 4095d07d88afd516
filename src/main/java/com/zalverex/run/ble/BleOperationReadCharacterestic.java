/*
 * Operation that reads the characteristic it is handed, reporting success whenever that
 * characteristic is non-null.
 */
package com.zalverex.run.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

public class BleOperationReadCharacterestic extends BleOperation{

	
	public BleOperationReadCharacterestic(String uuid, byte[] writeValue){
		super(
		  BleOperation.BLE_ACTION_READ_CHRACTERESTIC, uuid);
        
	}
	
	/**
	 * True means the read was issued; readCharacteristic's own return value is not checked.
	 */
	public boolean processOperation(BluetoothGatt mBluetoothGatt, BluetoothGattCharacteristic characteristic){
	
		boolean isSuccess = false;
		if(characteristic != null){

			mBluetoothGatt.readCharacteristic(characteristic);			
			isSuccess = true;
		}
		return isSuccess;
	}
}
