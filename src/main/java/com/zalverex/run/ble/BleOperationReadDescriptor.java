/*
 * Operation that enables notifications on a characteristic and then reads one of its descriptors,
 * found by the UUID string given at construction. The stored byte array is returned by
 * getWriteValue but is not used during processing.
 */
package com.zalverex.run.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.util.UUID;

public class BleOperationReadDescriptor extends BleOperation {

	private byte[] mWriteValue = null;
	private String mDescriptorUuid;

	public BleOperationReadDescriptor(String charecteresticUuid, String descriptorUuid, byte[] value) {
		super(BleOperation.BLE_ACTION_READ_DESCRIP, charecteresticUuid);
		mWriteValue = value;
		mDescriptorUuid = descriptorUuid;
	}

	public byte[] getWriteValue() {
		return mWriteValue;
	}

	public String getDescriptorUuid() {
		return mDescriptorUuid;
	}

	public boolean processOperation(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic) {
		boolean isSuccess = false;
		if (characteristic != null) {

			// Local notifications are turned on before the descriptor read is requested.
			bluetoothGatt.setCharacteristicNotification(characteristic, true);

			// mDescriptorUuid must be a well-formed UUID string, or UUID.fromString throws
			// IllegalArgumentException.
			BluetoothGattDescriptor readDescriptor = characteristic.getDescriptor(UUID.fromString(mDescriptorUuid));		
			bluetoothGatt.readDescriptor(readDescriptor);
			
			isSuccess = true;

		}
		return isSuccess;
	}
}
