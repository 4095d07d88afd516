/*
 * Builds a masked image off the UI thread. It decodes the bitmap at the given URI with a size
 * bound of 500, scales it to cover a mutable copy of the mask, and draws it with SRC_IN so only
 * the mask's opaque area keeps source pixels. When decoding fails, it clears the capture value of
 * GPS record rows that hold this URI and returns null.
 */
package com.zalverex.run.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;

import com.zalverex.run.utils.ImageUtils;

public class LoadMaskedBitmapAsyncTask extends AsyncTask<Void, Void, Bitmap> {
	protected Bitmap mSrcBitmap;
	private Context mContext;
	private Bitmap mMaskBitmap;
	private Paint mMaskPaint = new Paint(Paint.FILTER_BITMAP_FLAG 
			| Paint.ANTI_ALIAS_FLAG);
	private Uri mSrcBitmapUri;
	private static final int SRC_BITMAP_SIZE = 500;
	

	public LoadMaskedBitmapAsyncTask (Context context, Uri srcBitmapUri, Bitmap maskBitmap) {
		mMaskBitmap = maskBitmap;
		// SRC_IN keeps source pixels only where the destination already has alpha, so the shape of
		// the mask copy clips the drawn image.
		mMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		mSrcBitmapUri = srcBitmapUri;
		mContext = context;
	}

	@Override
	protected Bitmap doInBackground(Void... params) {
		mSrcBitmap = ImageUtils.getBitmap(mContext, mSrcBitmapUri, SRC_BITMAP_SIZE, SRC_BITMAP_SIZE);
		if (mSrcBitmap == null) {
			/* bad capture file link, just refresh the data */
			ContentResolver contentResolver = mContext.getContentResolver();
			ContentValues contentValues = new ContentValues();
			contentValues.putNull("capture");
			String where = "capture" + " = ?";
			contentResolver.update(GPSRecordData.CONTENT_URI, contentValues, where,
					new String[] { mSrcBitmapUri.toString() });
			return null;
		}
		
		// A mutable copy is needed for Canvas drawing, and it leaves the caller's mask bitmap
		// unchanged.
		Bitmap result = mMaskBitmap.copy(Bitmap.Config.ARGB_8888, true);

		Canvas resultCanvas = new Canvas(result);
		
		float bmpRatioY = 0;
		float bmpRatioX = 0;
		float dstRatio = (float) result.getHeight() / result.getWidth();
		float srcRatio = (float) mSrcBitmap.getHeight() / mSrcBitmap.getWidth();
		
		Rect dstRectangle = new Rect();
		// When the source is taller in proportion than the mask, its width is fitted and it is
		// centered vertically, with the overflow cropped; e.g. mask 100x100 and source 200x400
		// give ratio 0.5, scaled height 200, offset -50 and rect (0,-50,100,150).
		if (srcRatio > dstRatio)
		{
			bmpRatioX = ((float)result.getWidth()) / mSrcBitmap.getWidth();
			/* 加上了边框之后是等比例放大，bitmap 比mask 长，所以放大整个MASK*/
			int offset = (int)-(mSrcBitmap.getHeight() * bmpRatioX
					- result.getHeight())/2;
			dstRectangle = new Rect (0
					, offset
					, result.getWidth()
					, result.getHeight() 
					+ (int)(mSrcBitmap.getHeight() * bmpRatioX
					- result.getHeight())/2);
		}
		else
		{
			// Otherwise the height is fitted and the source is centered horizontally; e.g. mask
			// 100x100 and source 400x200 give ratio 0.5, scaled width 200 and rect
			// (-50,0,150,100).
			bmpRatioY = ((float)result.getHeight())/mSrcBitmap.getHeight();
			int offset = (int)(-bmpRatioY * mSrcBitmap.getWidth()
					+ result.getWidth())/2;
			dstRectangle = new Rect (offset
					, 0
					, result.getWidth()+ (int)(mSrcBitmap.getWidth() * bmpRatioY
					- result.getWidth())/2
					, result.getHeight());
		}
		
		resultCanvas.drawBitmap(mSrcBitmap, null, dstRectangle, mMaskPaint);
		
		return result;
	}
	
	/**
	 * Returns the decoded source before masking, which is null until doInBackground runs or when
	 * decoding failed.
	 */
	public Bitmap getLoadedBitmap() {
		return mSrcBitmap;
	}
	
}
