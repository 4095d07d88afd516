package com.zalverex.run.usersetup;

/**
 * Device name and address, both fixed at construction.
 */
public class WatchDevice {
	private String mDeviceName;
	private String mDeviceAddr;
	
	public WatchDevice(String name, String addr){
		mDeviceName = name;
		mDeviceAddr = addr;
	}
	
	public String getName(){
		return mDeviceName;
	}
	
	public String getAddr(){
		return mDeviceAddr;
	}
	

}
