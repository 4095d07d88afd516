// Stand-in for the old AMap location SDK (not served by any registry). It hands on Android's own
// LocationManager: its fixes reach the listener as AMapLocations with error code 0.
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Routes Android LocationManager updates to AMap listeners, keeping one request per listener, so a
 * repeated requestLocationData call drops the earlier one first. Each request holds one Android
 * listener per provider, and a provider the device lacks is skipped without error. Turning GPS on
 * or off starts or stops the GPS updates of every live request.
 */
public class LocationManagerProxy {
	private final LocationManager mLocationManager;
	private final Map<AMapLocationListener, Request> mRequests = new HashMap<AMapLocationListener, Request>();
	private boolean mGpsEnabled = false;

	private LocationManagerProxy(Context context) {
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public static LocationManagerProxy getInstance(Context context) {
		return new LocationManagerProxy(context.getApplicationContext());
	}

	/** Any provider name ("lbs") asks the network provider, and GPS too while it is enabled. */
	public void requestLocationData(String provider, long minTime, float minDistance, AMapLocationListener listener) {
		removeUpdates(listener);
		Request request = new Request(listener, minTime, minDistance);
		mRequests.put(listener, request);
		request.start(LocationManager.NETWORK_PROVIDER);
		if (mGpsEnabled) {
			request.start(LocationManager.GPS_PROVIDER);
		}
	}

	public void setGpsEnable(boolean enable) {
		if (enable != mGpsEnabled) {
			mGpsEnabled = enable;
			for (Request request : mRequests.values()) {
				if (enable) {
					request.start(LocationManager.GPS_PROVIDER);
				} else {
					request.stop(LocationManager.GPS_PROVIDER);
				}
			}
		}
	}

	public void removeUpdates(AMapLocationListener listener) {
		Request request = mRequests.remove(listener);
		if (request != null) {
			request.stop(LocationManager.NETWORK_PROVIDER);
			request.stop(LocationManager.GPS_PROVIDER);
		}
	}

	/** One AMap listener's request, with one Android listener per provider. */
	private class Request {
		private final AMapLocationListener mListener;
		private final long mMinTime;
		private final float mMinDistance;
		private final Map<String, LocationListener> mForwards = new HashMap<String, LocationListener>();

		Request(AMapLocationListener listener, long minTime, float minDistance) {
			mListener = listener;
			mMinTime = minTime;
			mMinDistance = minDistance;
		}

		void start(String provider) {
			if (!mLocationManager.getAllProviders().contains(provider)) {
				return;
			}
			LocationListener forward = new LocationListener() {
				@Override
				public void onLocationChanged(Location location) {
					mListener.onLocationChanged(new AMapLocation(location, 0));
				}

				@Override
				public void onProviderEnabled(String name) {
					mListener.onProviderEnabled(name);
				}

				@Override
				public void onProviderDisabled(String name) {
					mListener.onProviderDisabled(name);
				}

				@Override
				public void onStatusChanged(String name, int status, Bundle extras) {
					mListener.onStatusChanged(name, status, extras);
				}
			};
			mForwards.put(provider, forward);
			mLocationManager.requestLocationUpdates(provider, mMinTime, mMinDistance, forward);
		}

		void stop(String provider) {
			LocationListener forward = mForwards.remove(provider);
			if (forward != null) {
				mLocationManager.removeUpdates(forward);
			}
		}
	}
}
