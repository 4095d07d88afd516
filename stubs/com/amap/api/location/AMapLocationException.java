// Stand-in for the old AMap location SDK (not served by any registry): the error of one fix.
package com.amap.api.location;

public class AMapLocationException {
	private final int mErrorCode;

	public AMapLocationException(int errorCode) {
		mErrorCode = errorCode;
	}

	/** 0 means the fix is usable. */
	public int getErrorCode() {
		return mErrorCode;
	}
}
