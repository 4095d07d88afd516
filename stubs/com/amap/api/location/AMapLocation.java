// Stand-in for the old AMap location SDK (not served by any registry): an Android fix with an
// error code.
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
	private final AMapLocationException mException;

	public AMapLocation(Location location, int errorCode) {
		super(location);
		mException = new AMapLocationException(errorCode);
	}

	public AMapLocationException getAMapException() {
		return mException;
	}
}
