/*
 * Draws a speed-over-time chart for GPS records with a draggable cursor. setData downsamples long
 * lists to about 30 averaged samples, smooths their speeds and records the speed range. onDraw
 * then builds a spline path from them once, keeping its vertices for the cursor's speed lookup,
 * and draws the curve, the cursor with the avatar badge and speed label, and the frame with start
 * and end times. Touches move the cursor, whose x maps linearly to a record time sent to the
 * listener.
 */
package com.zalverex.run.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zalverex.run.R;
import com.zalverex.run.data.GPSRecordData;
import com.zalverex.run.data.LoadMaskedBitmapAsyncTask;
import com.zalverex.run.utils.ImageUtils;
import com.zalverex.run.utils.RunningUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

public class GPSDataChartView extends View {

	/**
	 * Receives the time under the cursor, interpolated linearly between the first and last
	 * sample's record times from the cursor's x across the view width.
	 */
	public interface OnCursorMoveListener {
		/** 游标位置移动时回调 */
		void onCursorMove(long cursorTime);
	}

	/** 数据采样数 */
	private static final int MAX_SAMPLE_COUNT = 30;
	/** 原始数据列表 */
	private ArrayList<GPSRecordData> mGPSRecords;
	/** 速度最大最小值 */
	private float mMaxSpeed = Float.MIN_VALUE, mMinSpeed = Float.MAX_VALUE;

	/** 游标高度 */
	private int mCursorHeight;
	/** 速度线宽度 */
	private int mSpeedLineWidth;
	/** 用来画速度线的路径 */
	private Path mSpeedLinePath = new Path();
	/** 速度线与G框的间隔 */
	private int mSpeedLineGap;
	/** 当前游标的位置 */
	private int mCursorPos = Integer.MIN_VALUE;
	/** 速度icon */
	private BitmapDrawable mSpeedIcon;

	/** 速度曲线顶点 */
	private ArrayList<Point> mSpeedPointList;
	/** 用户图标的背景 */
	private Bitmap mUserBadgeBitmap = null;

	/** 画笔工具 */
	private Paint mSpeedPaint, mFramePaint, mCursorPaint, mClearPaint;

	/** 游标移动监听器 */
	private OnCursorMoveListener mCursorMoveListener;

	public GPSDataChartView(Context context) {
		super(context);
		mSpeedPointList = new ArrayList<Point>();
		mSpeedPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		mFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		mCursorPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		mClearPaint = new Paint();
		mCursorMoveListener = null;
		initUI();
	}

	public GPSDataChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mSpeedPointList = new ArrayList<Point>();
		mSpeedPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		mFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		mCursorPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		mClearPaint = new Paint();
		mCursorMoveListener = null;
		initUI();
	}

	public GPSDataChartView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mSpeedPointList = new ArrayList<Point>();
		mSpeedPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		mFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		mCursorPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		mClearPaint = new Paint();
		mCursorMoveListener = null;
		initUI();
	}

	/** 初始化画笔 */
	@SuppressWarnings("deprecation")
	private void initUI() {

		int frameColor = getContext().getResources().getColor(R.color.chart_frame_color);
		int frameWidth = getContext().getResources().getDimensionPixelSize(R.dimen.gps_chart_frame_width);
		int frameTextSize = getContext().getResources().getDimensionPixelSize(R.dimen.gps_chart_frame_text_size);
		mFramePaint.setColor(frameColor);
		mFramePaint.setStrokeWidth(frameWidth);
		mFramePaint.setTextSize(frameTextSize);
		mFramePaint.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/generic.ttf"));

		int cursorColor = getContext().getResources().getColor(R.color.theme_accent_color);
		// The cursor line is twice the frame stroke width and shares the frame's text size and
		// font for the speed label.
		mCursorPaint.setStrokeWidth(frameWidth * 2);
		mCursorPaint.setTextSize(frameTextSize);
		mCursorPaint.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/generic.ttf"));
		mCursorPaint.setColor(cursorColor);

		// 初始化速度icon
		Bitmap speedIconBitmap = Bitmap.createBitmap(BitmapFactory.decodeResource(getResources(),
				R.drawable.record_speed));
		int speedIconSize = getResources().getDimensionPixelSize(R.dimen.gps_chart_frame_icon_size);
		// Scales the icon so its width equals speedIconSize; its square bounds sit at the top-left
		// corner, where drawCursor paints it in the header strip.
		speedIconBitmap = ImageUtils.resizeBitmapByScale(speedIconBitmap, (float) speedIconSize
				/ speedIconBitmap.getWidth(), true);
		mSpeedIcon = new BitmapDrawable(getResources(), speedIconBitmap);
		mSpeedIcon.setColorFilter(cursorColor, PorterDuff.Mode.SRC_IN);
		mSpeedIcon.setFilterBitmap(true);
		mSpeedIcon.setBounds(0, 0, speedIconSize, speedIconSize);

		mCursorHeight = getContext().getResources().getDimensionPixelSize(R.dimen.gps_chart_cursor_height);
		mSpeedLineWidth = getContext().getResources().getDimensionPixelSize(R.dimen.gps_chart_speed_line_width);
		mSpeedLineGap = getContext().getResources().getDimensionPixelSize(R.dimen.gps_chart_speed_line_gap);

		// 初始化每个点的信息画笔
		int clearColor = getResources().getColor(R.color.activity_bg_color_darker);
		mClearPaint.setColor(clearColor);
		mClearPaint.setStyle(Paint.Style.FILL_AND_STROKE);

		// 初始化头像
		Bitmap maskBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.user_badge_mask_small)).getBitmap();
		// The avatar comes from the app's files directory; until onPostExecute stores
		// mUserBadgeBitmap, drawCursor draws neither the cursor line nor the badge.
		File srcFile = new File(getContext().getFilesDir(), "/UserAvater.png");
		Uri avatarUri = Uri.fromFile(srcFile);
		LoadMaskedBitmapAsyncTask loadUserAvatarTask = new LoadMaskedBitmapAsyncTask(getContext(), avatarUri, maskBitmap) {

			@Override
			protected void onPostExecute(Bitmap userAvatarBitmap) {
				super.onPostExecute(userAvatarBitmap);
				// The mask bitmap is copied as mutable ARGB_8888 because a Canvas can only draw
				// into a mutable bitmap; the avatar scaled to 86% is centred on it, e.g. 86 px on
				// 100 px sits 7 px in.
				Bitmap userBadgeBitmap = ((BitmapDrawable) GPSDataChartView.this.getResources()
						.getDrawable(R.drawable.user_badge_mask_small)).getBitmap().copy(Bitmap.Config.ARGB_8888, true);
				Canvas userBadgeCanvas = new Canvas(userBadgeBitmap);
				Bitmap bitmap = ImageUtils.resizeBitmapByScale(userAvatarBitmap, 0.86f, true);
				userBadgeCanvas.drawBitmap(bitmap, (userBadgeBitmap.getWidth() - bitmap.getWidth()) / 2,
						(userBadgeBitmap.getHeight() - bitmap.getHeight()) / 2, null);
				mUserBadgeBitmap = userBadgeBitmap;
				GPSDataChartView.this.invalidate();
			}

		};
		loadUserAvatarTask.execute();

	}

	/** 设置游标移动监听器 */
	public void setOnCursorMoveListener(OnCursorMoveListener listener) {
		this.mCursorMoveListener = listener;
		// Reports the current cursor time at once, but only when two or more records give a time
		// span.
		if (mCursorMoveListener != null && mGPSRecords != null && mGPSRecords.size() > 1) {
			long firstRecordTime = mGPSRecords.get(0).getRecordTime();
			long lastRecordTime = mGPSRecords.get(mGPSRecords.size() - 1).getRecordTime();
			long timeDuration = lastRecordTime - firstRecordTime;
			long cursorTime;
			// Before the first draw the cursor has no position; drawCursor will centre it, so the
			// mid-time is reported to match.
			if (mCursorPos == Integer.MIN_VALUE) {
				cursorTime = (firstRecordTime + lastRecordTime) / 2;
			} else {
				cursorTime = mCursorPos * timeDuration / getWidth() + firstRecordTime;
			}
			mCursorMoveListener.onCursorMove(cursorTime);
		}
	}

	/** 设置速度data */
	@SuppressWarnings("unchecked")
	public void setData(ArrayList<GPSRecordData> gpsRecords) {
		// Under 30 records the caller's own list and record objects are kept, so the smoothing
		// below rewrites their speeds in place.
		if (gpsRecords.size() < MAX_SAMPLE_COUNT) {
			this.mGPSRecords = gpsRecords;
		} else {
			mGPSRecords = new ArrayList<GPSRecordData>();
			int index = -1;
			// Each output sample averages the speeds from just after the previous chosen index up
			// to the rounded index. With 60 records the step is 2, giving indexes 0, 2, ..., 58,
			// so the second sample averages records 1 and 2 and record 59 is not used.
			float stepLength = gpsRecords.size() / (float) MAX_SAMPLE_COUNT;
			for (float floatIndex = 0; floatIndex < gpsRecords.size(); floatIndex += stepLength) {
				int tempIndex = Math.round(floatIndex);
				if (index != tempIndex && tempIndex < gpsRecords.size()) {
					float avgSpeed = 0.0f;
					for (int sumIndex = index + 1; sumIndex <= tempIndex; sumIndex++) {
						avgSpeed += gpsRecords.get(sumIndex).getSpeed();
					}
					avgSpeed /= (tempIndex - index);
					index = tempIndex;
					GPSRecordData addData = gpsRecords.get(index).clone();
					addData.setSpeed(avgSpeed);
					mGPSRecords.add(addData);
				}
			}
		}

		// Each smoothed speed is a weighted average with weights summing to 1, so it stays inside
		// this pre-smoothing range used for scaling.
		mMaxSpeed = Float.MIN_VALUE;
		mMinSpeed = Float.MAX_VALUE;
		for (GPSRecordData gpsData : mGPSRecords) {
			if (gpsData.getSpeed() > mMaxSpeed) {
				mMaxSpeed = gpsData.getSpeed();
			}
			if (gpsData.getSpeed() < mMinSpeed) {
				mMinSpeed = gpsData.getSpeed();
			}
		}
		filteringSpeedDatas();
		mSpeedLinePath.reset();
		mSpeedPointList.clear();
		invalidate();
	}

	/**
	 * Smooths each speed with weights 0.1, 0.075, 0.05 and 0.02 for neighbours 1 to 4 steps away
	 * on either side; the rest, at least 0.51, stays on the point itself.
	 */
	private void filteringSpeedDatas() {
		float selfWeight, filteredSpeed;
		// Neighbours differing by this much or more are left out: with speeds 0, 10, 0 the
		// threshold is 8, so the middle point stays 10. Equal speeds give a threshold of 0 and
		// nothing is mixed in.
		float threshold = (float) ((mMaxSpeed - mMinSpeed) * 0.8);
		// Results go to a separate array so every point is filtered from unsmoothed neighbours;
		// writing back during the loop would feed smoothed values into later points.
		float[] speedRecords = new float[mGPSRecords.size()];
		for (int index = 0; index < mGPSRecords.size(); index++) {
			filteredSpeed = 0f;
			selfWeight = 1f;
			float thisSpeed = mGPSRecords.get(index).getSpeed();
			if (index + 4 < mGPSRecords.size()
					&& Math.abs(thisSpeed - mGPSRecords.get(index + 4).getSpeed()) < threshold) {
				filteredSpeed += mGPSRecords.get(index + 4).getSpeed() * 0.02f;
				selfWeight -= 0.02f;
			}
			if (index - 4 >= 0
					&& Math.abs(thisSpeed - mGPSRecords.get(index - 4).getSpeed()) < threshold) {
				filteredSpeed += mGPSRecords.get(index - 4).getSpeed() * 0.02f;
				selfWeight -= 0.02f;
			}
			if (index + 3 < mGPSRecords.size()
					&& Math.abs(thisSpeed - mGPSRecords.get(index + 3).getSpeed()) < threshold) {
				filteredSpeed += mGPSRecords.get(index + 3).getSpeed() * 0.05f;
				selfWeight -= 0.05f;
			}
			if (index - 3 >= 0
					&& Math.abs(thisSpeed - mGPSRecords.get(index - 3).getSpeed()) < threshold) {
				filteredSpeed += mGPSRecords.get(index - 3).getSpeed() * 0.05f;
				selfWeight -= 0.05f;
			}
			if (index - 2 >= 0
					&& Math.abs(thisSpeed - mGPSRecords.get(index - 2).getSpeed()) < threshold) {
				filteredSpeed += mGPSRecords.get(index - 2).getSpeed() * 0.075f;
				selfWeight -= 0.075f;
			}
			if (index + 2 < mGPSRecords.size()
					&& Math.abs(thisSpeed - mGPSRecords.get(index + 2).getSpeed()) < threshold) {
				filteredSpeed += mGPSRecords.get(index + 2).getSpeed() * 0.075f;
				selfWeight -= 0.075f;
			}
			if (index + 1 < mGPSRecords.size()
					&& Math.abs(thisSpeed - mGPSRecords.get(index + 1).getSpeed()) < threshold) {
				filteredSpeed += mGPSRecords.get(index + 1).getSpeed() * 0.1f;
				selfWeight -= 0.1f;
			}
			if (index - 1 >= 0
					&& Math.abs(thisSpeed - mGPSRecords.get(index - 1).getSpeed()) < threshold) {
				filteredSpeed += mGPSRecords.get(index - 1).getSpeed() * 0.1f;
				selfWeight -= 0.1f;
			}
			filteredSpeed += thisSpeed * selfWeight;
			speedRecords[index] = filteredSpeed;
		}
		for (int index = 0; index < mGPSRecords.size(); index++) {
			mGPSRecords.get(index).setSpeed(speedRecords[index]);
		}
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The order sets layering: the curve first, then the cursor and its header strip, then the
		// frame and time labels on top.
		drawLines(canvas);
		drawCursor(canvas);
		drawFrame(canvas);
	}

	/** 画图表框框 */
	private void drawFrame(Canvas canvas) {

		// Edges are inset by half the stroke width so the whole line stays inside the view; the
		// frame starts below the cursor header strip and has no top edge.
		int top = mCursorHeight + (int) mFramePaint.getStrokeWidth() / 2;
		int bottom = getHeight() - (int) mFramePaint.getStrokeWidth() / 2;
		int left = 0 + (int) mFramePaint.getStrokeWidth() / 2;
		int right = getWidth() - (int) mFramePaint.getStrokeWidth() / 2;

		// 外边缘框框
		float[] borderPoints = new float[] { left, top, left, bottom, // 左边框
				left, bottom, right, bottom, // 底下
				right, bottom, right, top // 右边框
		};
		canvas.drawLines(borderPoints, mFramePaint);

		// 底部两个角画原点
		canvas.drawPoint(left, bottom, mFramePaint);
		canvas.drawPoint(right, bottom, mFramePaint);

		// 绘制时间信息
		if (mGPSRecords != null && mGPSRecords.size() > 1) {
			// The labels show the clock time of the first and last samples; the end label is
			// right-aligned by its measured width.
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(mGPSRecords.get(0).getRecordTime());
			String startTime = getContext().getString(R.string.duration_number, cal.get(Calendar.HOUR_OF_DAY),
					cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
			cal.setTimeInMillis(mGPSRecords.get(mGPSRecords.size() - 1).getRecordTime());
			String endTime = getContext().getString(R.string.duration_number, cal.get(Calendar.HOUR_OF_DAY),
					cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));

			int gapPadding = (int) mFramePaint.measureText("0");
			int endTimeStringWidth = (int) mFramePaint.measureText(endTime);
			// 时间字符
			canvas.drawText(startTime, left + gapPadding, top + mFramePaint.getTextSize(), mFramePaint);
			canvas.drawText(endTime, right - gapPadding - endTimeStringWidth, top + mFramePaint.getTextSize(),
					mFramePaint);
		}

	}

	/** 画游标 */
	private void drawCursor(Canvas canvas) {
		// The cursor is centred here because the width is only known once the view has been laid
		// out.
		if (mCursorPos == Integer.MIN_VALUE) {
			mCursorPos = getWidth() / 2;
		}
		if (mUserBadgeBitmap != null) {
			// The line starts halfway down the badge, which is centred on the cursor just under
			// the header strip.
			canvas.drawLine(
					mCursorPos,
					mCursorHeight + mUserBadgeBitmap.getHeight() / 2,
					mCursorPos,
					getHeight(),
					mCursorPaint);
			canvas.drawBitmap(
					mUserBadgeBitmap,
					mCursorPos - mUserBadgeBitmap.getWidth() / 2,
					mCursorHeight,
					null);
		}

		// 在选中点上方画出速度数值
		for (int i = 0; i < mSpeedPointList.size() - 2; i++) {
			// Finds a spline segment whose x range holds the cursor and turns the segment's mid y
			// back into a speed with getSpeedByPos.
			if (mCursorPos >= mSpeedPointList.get(i).x && mCursorPos <= mSpeedPointList.get(i + 1).x) {
				int y = mSpeedPointList.get(i).y;
				int cursorY = (mSpeedPointList.get(i + 1).y + y) / 2;
				float speed = getSpeedByPos(cursorY);
				String speedString = RunningUtils.getSpeedString(getContext(), speed);
				int gapPadding = (int) mFramePaint.measureText("1");

				// 颜色块覆盖掉原有的东西
				canvas.drawRect(new Rect(0, 0, getWidth(), mCursorHeight), mClearPaint);
				mSpeedIcon.draw(canvas);

				// The label sits one digit's width right of the icon, with its baseline one text
				// size below the top.
				canvas.drawText(speedString, mSpeedIcon.getBounds().right + gapPadding, mCursorPaint.getTextSize(),
						mCursorPaint);
			}
		}

	}

	/** 画曲线 */
	private void drawLines(Canvas canvas) {
		if (mGPSRecords != null && mGPSRecords.size() > 3) {
			// 绘制数据曲线
			mSpeedPaint.setStrokeWidth(mSpeedLineWidth);
			mSpeedPaint.setStrokeCap(Paint.Cap.ROUND);
			mSpeedPaint.setStrokeJoin(Paint.Join.ROUND);
			mSpeedPaint.setStyle(Paint.Style.STROKE);
			// Built only while the path is empty, using the view size at that draw. setData and a
			// size change empty it.
			if (mSpeedLinePath.isEmpty()) {
				// 如果第一次画，进行初始化操作
				ArrayList<Point> pointList = new ArrayList<Point>();
				// Each sample maps to x by its time across the full width and to y by its speed,
				// fastest at the top.
				for (GPSRecordData gpsData : mGPSRecords) {
					pointList.add(getRecordPoint(gpsData));
				}
				// 用Cardinal Spline将点连成曲线，并分成很多小线段
				mSpeedLinePath.moveTo(pointList.get(0).x, pointList.get(0).y);
				mSpeedPointList.add(pointList.get(0));
				// Each pass draws p1 to p2 with Catmull-Rom weights on y; at either end p0 or p3
				// repeats the end point because there is no outer neighbour.
				for (int i = 1; i <= pointList.size() - 1; i++) {
					Point p0;
					if (i >= 2) {
						p0 = pointList.get(i - 2);
					} else {
						p0 = pointList.get(i - 1);
					}
					Point p1 = pointList.get(i - 1);
					Point p2 = pointList.get(i);
					Point p3;
					if (i < pointList.size() - 1) {
						p3 = pointList.get(i + 1);
					} else {
						p3 = pointList.get(i);
					}
					// Splits the segment into pieces about half a line width long: points 30 px
					// apart with a 6 px line give ceil(30 / 3) = 10, so 9 interior points at t =
					// 0.1 to 0.9.
					int granularity = (int) Math.ceil(Math.sqrt((p1.x - p2.x) * (p1.x - p2.x) + (p1.y - p2.y)
							* (p1.y - p2.y)) / (mSpeedLineWidth / 2));
					if (granularity > 1) {
						// 分成granularity份
						for (int a = 1; a < granularity; a++) {
							// x = .5 * ( (2 * p1) + (-p0 + p2) * t + (2*p0 - 5*p1 + 4*p2 - p3) * t2 +
							// (-p0 + 3*p1- 3*p2 + p3) * t3); t取值在0~1
							float t = a * (1.0f / granularity);
							float tt = t * t;
							float ttt = tt * t;
							// x is linear in t between p1 and p2; only y follows the spline.
							float x = p1.x + (float) a * (p2.x - p1.x) / granularity;
							float y = (float) (0.5 * ((2 * p1.y) + (p2.y - p0.y) * t + (2 * p0.y - 5 * p1.y + 4 * p2.y - p3.y)
									* tt + (3 * p1.y - p0.y - 3 * p2.y + p3.y) * ttt));
							mSpeedLinePath.lineTo(x, y);
							mSpeedPointList.add(new Point((int) x, (int) y));
						}
					} else {
						mSpeedLinePath.lineTo(p2.x, p2.y);
						mSpeedPointList.add(new Point(p2.x, p2.y));
					}
				}
			}
			// 绘制速度曲线
			int top = mCursorHeight + (int) mFramePaint.getStrokeWidth() / 2 + mSpeedLineGap;
			int bottom = getHeight() - (int) mFramePaint.getStrokeWidth() / 2 - mSpeedLineGap;
			// The gradient spans the curve's vertical range from bottom to top, so the line's
			// colour follows its height, that is its speed.
			Shader speedShader = new LinearGradient(0, bottom, 0, top, RunningUtils.getSpeedColorSet(), null,
					Shader.TileMode.CLAMP);
			mSpeedPaint.setShader(speedShader);
			canvas.drawPath(mSpeedLinePath, mSpeedPaint);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Vertex positions depend on width and height, so the cached path and points are dropped
		// and rebuilt at the next draw.
		mSpeedLinePath.reset();
		mSpeedPointList.clear();
	}

	/** 获得该点在图表上的坐标 */
	private Point getRecordPoint(GPSRecordData gpsData) {
		Point point;
		if (mGPSRecords.size() > 1) {
			GPSRecordData firstRecord = mGPSRecords.get(0);
			GPSRecordData lastRecord = mGPSRecords.get(mGPSRecords.size() - 1);
			long timeDuration = lastRecord.getRecordTime() - firstRecord.getRecordTime();
			// The product is taken in long: a 1000 px width times a one-hour span of 3600000 ms is
			// 3.6e9, beyond int range.
			int x = (int) ((long) getWidth() * (gpsData.getRecordTime() - firstRecord.getRecordTime()) / timeDuration);
			float speedRange = mMaxSpeed - mMinSpeed;
			// y runs from mCursorHeight + mSpeedLineGap at mMaxSpeed down to getHeight() -
			// mSpeedLineGap at mMinSpeed.
			int y = mCursorHeight + mSpeedLineGap
					+ (int) ((getHeight() - mCursorHeight - mSpeedLineGap * 2) * (mMaxSpeed - gpsData.getSpeed()) / speedRange);
			point = new Point(x, y);
		} else {
			point = null;
		}
		return point;

	}

	private float getSpeedByPos(int yPos) {
		float speedRange = mMaxSpeed - mMinSpeed;
		// Inverse of the y mapping in getRecordPoint: y = getHeight() - mSpeedLineGap gives
		// mMinSpeed and y = mCursorHeight + mSpeedLineGap gives mMaxSpeed.
		return (getHeight() - yPos - mSpeedLineGap) * speedRange / (getHeight() - mCursorHeight - mSpeedLineGap * 2) + mMinSpeed;
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = false;
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				// The cursor is kept one line width inside each edge: on a 1000 px view with a 6
				// px line it stays within 6 to 994.
				mCursorPos = (int) event.getX();
				if (mCursorPos < mSpeedLineWidth) {
					mCursorPos = mSpeedLineWidth;
				} else if (mCursorPos > (getWidth() - mSpeedLineWidth)) {
					mCursorPos = getWidth() - mSpeedLineWidth;
				}
				if (mCursorMoveListener != null && mGPSRecords != null && mGPSRecords.size() > 1) {
					long firstRecordTime = mGPSRecords.get(0).getRecordTime();
					long lastRecordTime = mGPSRecords.get(mGPSRecords.size() - 1).getRecordTime();
					long timeDuration = lastRecordTime - firstRecordTime;
					// For example, width 1000, cursor 250 and a 600000 ms span report
					// firstRecordTime + 150000; multiplying by a long keeps the product in long.
					long cursorTime = mCursorPos * timeDuration / getWidth() + firstRecordTime;
					mCursorMoveListener.onCursorMove(cursorTime);
				}
				invalidate();
				result = true;
				break;
			default:
				result = super.onTouchEvent(event);
				break;
		}
		return result;
	}

}
