/*
 * Operation that writes a byte array, fixed when the operation is created, to the characteristic
 * passed in at processing time.
 */
package com.zalverex.run.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

public class BleOperationWriteCharacterestic extends BleOperation{

	
	private byte[] mWriteValue = null;
	
	public BleOperationWriteCharacterestic(String uuid, byte[] writeValue){
		super(
		  BleOperation.BLE_ACTION_WRITE_CHRACTERESTIC, uuid);
		mWriteValue = writeValue;
        
	}
	public byte[] getWriteValue(){
		return mWriteValue;
	}
	
	public boolean processOperation(BluetoothGatt mBluetoothGatt, BluetoothGattCharacteristic characteristic){
		
		boolean isSuccess = false;
		if(characteristic != null){
			// The bytes are set on the characteristic before writeCharacteristic so the write
			// sends them; success only reflects a non-null characteristic.
			characteristic.setValue(mWriteValue);
			mBluetoothGatt.writeCharacteristic(characteristic);
			
			isSuccess = true;
		}
		return isSuccess;
	} 
	

}
