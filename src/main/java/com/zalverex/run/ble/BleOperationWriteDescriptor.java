/*
 * Operation that enables notifications on a characteristic and writes a stored byte array to one
 * of its descriptors, found by UUID string. As with the read variant, success means the
 * characteristic was non-null, not that the write was confirmed.
 */
package com.zalverex.run.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.util.UUID;

public class BleOperationWriteDescriptor extends BleOperation {

	private byte[] mWriteValue = null;
	private String mDescriptorUuid;

	public BleOperationWriteDescriptor(String charecteresticUuid, String descriptorUuid, byte[] value) {
		super(BleOperation.BLE_ACTION_WRITE_DESCRIP, charecteresticUuid);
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

			// Notification is turned on first, and then the descriptor value is set and written,
			// all on the same characteristic.
			bluetoothGatt.setCharacteristicNotification(characteristic, true);

			// UUID.fromString throws IllegalArgumentException on a malformed string, and
			// getDescriptor returns null when the characteristic has no such descriptor.
			BluetoothGattDescriptor headDescriptor = characteristic.getDescriptor(UUID.fromString(mDescriptorUuid));
			headDescriptor.setValue(mWriteValue);			
			bluetoothGatt.writeDescriptor(headDescriptor);
			
			isSuccess = true;

		}
		return isSuccess;
	}
}
