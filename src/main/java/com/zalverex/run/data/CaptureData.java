/*
 * Loads a captured photo in the background and builds two bitmaps from it. One is the capture
 * bitmap for display; the other is a pin image with the masked photo drawn inside.
 * loadCaptureBitmap starts the load, and the listener, if set, receives the capture bitmap on the
 * main thread. The pin and capture bitmaps stay null until the first successful load. setLoadMode
 * chooses whether the capture bitmap is the masked thumbnail or the one the task returns from
 * getLoadedBitmap.
 */
package com.zalverex.run.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;

import com.amap.api.maps2d.model.LatLng;
import com.zalverex.run.R;

public class CaptureData {

	private Context mContext;

	public CaptureData(Context context) {
		mContext = context;
	}

	public static final int LOAD_THUMBNAIL = 0;
	public static final int LOAD_PHOTO = 1;
	public static final int LOAD_BOTH = 2;

	private Uri mCapturePhotoUri;
	private Bitmap mCaptureBitmap;
	private LatLng mCaptureLocation;
	private Bitmap mPinBitmap;
	private Bitmap mMaskBitmap;
	/**
	 * LOAD_THUMBNAIL by default; any other value makes the capture bitmap come from
	 * getLoadedBitmap.
	 */
	private int mLoadMode = LOAD_THUMBNAIL;
	private CapturePhotoLoadListener mListener;

	public static interface CapturePhotoLoadListener {
		public void onPhotoLoaded(Bitmap photoBitmap);
	}

	public Uri getCapturePhotoUri() {
		return mCapturePhotoUri;
	}

	public void setOnPhotoLoadListener(CapturePhotoLoadListener listener) {
		mListener = listener;
	}

	public void setLoadMode(int mode) {
		mLoadMode = mode;
	}

	/**
	 * The mask is fetched before the task starts because its width sets the pin offset later. The
	 * URI is stored at once and cleared again if the load yields no bitmap.
	 */
	public void loadCaptureBitmap(Uri uri) {
		
		mMaskBitmap = ((BitmapDrawable) mContext.getResources().getDrawable(
				R.drawable.capture_pin_mask)).getBitmap();
		
		mCapturePhotoUri = uri;
		LoadMaskedBitmapAsyncTask task = new LoadMaskedBitmapAsyncTask(mContext, uri,
				mMaskBitmap) {

			@Override
			protected void onPostExecute(Bitmap maskedBitmap) {
				if (maskedBitmap != null) {
					if (mLoadMode == LOAD_THUMBNAIL) {
						mCaptureBitmap = maskedBitmap;
					} else {
						mCaptureBitmap = getLoadedBitmap();
					}

					// Canvas needs a mutable bitmap, so the pin resource is copied as ARGB_8888
					// before drawing on it.
					mPinBitmap = ((BitmapDrawable) CaptureData.this.mContext.getResources()
							.getDrawable(R.drawable.capture_pin)).getBitmap()
							.copy(Bitmap.Config.ARGB_8888, true);

					// draw the masked photo centered inside the pin
					Canvas pinBitmapCanvas = new Canvas(mPinBitmap);
					// The offset is half the width difference between pin and mask; for example, a
					// 120 px pin and a 100 px mask give 10 px. The same value is used for the top
					// offset.
					int horizontal = (mPinBitmap.getWidth() - CaptureData.this.mMaskBitmap.getWidth()) / 2;
					int vertical = horizontal;
					pinBitmapCanvas.drawBitmap(maskedBitmap, horizontal,
							vertical, null);

					if (mListener != null) {
						mListener.onPhotoLoaded(mCaptureBitmap);
					}
				} else {
					// On failure only the URI is cleared; the listener is not called, and earlier
					// bitmaps stay as they were.
					CaptureData.this.mCapturePhotoUri = null;
				}
			}
		};
		task.execute();
	}
	
	public void setCaptureLocation(LatLng loc){
		mCaptureLocation = loc;
	}
	
	public LatLng getCaptureLocation(){
		return mCaptureLocation;
	}

	public Bitmap getPinBitmap() {
		return mPinBitmap;
	}

	public Bitmap getCaptureBitmap() {
		return mCaptureBitmap;
	}
}
