/*
 * Shows a run's GPS track over an AMap 2D map on a share screen, drawing the route into bitmaps on
 * a background task and laying the result over the map as a ground overlay. A caller hands the
 * records to setGPSRecordData, which waits for the first layout if needed, fits the camera to the
 * track while collecting the speed range, then calls refreshMapOverlay. That method re-posts
 * itself every 200 ms until the view has a size and the task's bitmap exists, then adds the
 * overlay and notifies the listener. The task, the track bitmaps and the thumbnail list are
 * static, so every instance shares them, and the thumbnail list's monitor serializes drawing, the
 * thumbnail getter and onDestroy. The host must forward onResume, onPause, onSaveInstanceState and
 * onDestroy to the map.
 */
package com.zalverex.run.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.Projection;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.GroundOverlay;
import com.amap.api.maps2d.model.GroundOverlayOptions;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.LatLngBounds;
import com.zalverex.run.R;
import com.zalverex.run.data.GPSRecordData;
import com.zalverex.run.utils.ImageUtils;
import com.zalverex.run.utils.RunningUtils;

import java.util.ArrayList;

public class ShareMapView extends RelativeLayout {

    /**
     * Message id that makes the handler call refreshMapOverlay again after a 200 ms delay.
     */
    private static final int MSG_ID_REFRESH_MAP_OVERLAY = 1;
    /**
     * Static, so once any instance starts a load, later refreshes from every instance wait for
     * that task's result instead of starting another, until onDestroy clears it.
     */
    private static LoadTrackBitmapTask mLoadTrackBitmapTask;
    /**
     * Set only in onPostExecute; while it is null, refreshMapOverlay keeps polling.
     */
    private static Bitmap mTrackBitmap; //运动轨迹图
    /**
     * White-stroked copy of the route at map size; the source that thumbnails are scaled and cut
     * from.
     */
    private static Bitmap mSingleColorTrackBitmap; //单色运动轨迹图
    /**
     * Index 0 holds the plain clipped thumbnail, followed by one thumbnail per record that has a
     * photo or is the last record, in record order. Its monitor is also the lock for drawing and
     * teardown.
     */
    private static ArrayList<Bitmap> mSingleColorTrackBitmapThumbnails = new ArrayList<>();
    private Bitmap mStartPointBitmap; //起点图标
    private Bitmap mEndPointBitmap; //终点图标
    private GroundOverlay mTrackOverlay = null; //轨迹图层
    private MapView mAMapView;
    private AMap mAMap;
    private boolean mIsTouchAble = false; //是否可操作地图
    /**
     * Float.MIN_VALUE is the smallest positive float, not a negative one, so a speed of zero or
     * below never replaces it.
     */
    private float mMaxSpeed = Float.MIN_VALUE; //跑步过程中出现过的最大速度，用于轨迹上色，不同速度的显示不同颜色
    /**
     * Only positive speeds lower it; if no speed is above zero it stays at Float.MAX_VALUE.
     */
    private float mMinSpeed = Float.MAX_VALUE; //跑步过程中出现过最小速度
    /**
     * Reconfigured on every draw: a stroke for the route, then a fill with a radial shader and
     * SRC_ATOP for the speed glows, and a plain fill for the capture dots in thumbnails.
     */
    private Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private Paint mSingleColorTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private ArrayList<GPSRecordData> mGPSRecords = new ArrayList<>();//跑步过程中轨迹记录数据（坐标，速度）
    private TrackLoadListener mTrackLoadListener;
    private View mBorder;
    /**
     * Created without a looper argument, so messages run on the thread that built the view.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == MSG_ID_REFRESH_MAP_OVERLAY) {
                refreshMapOverlay();
            }
        }
    };

    public ShareMapView(Context context) {
        super(context);
        initUI(context);
    }

    public ShareMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initUI(context);
    }

    public ShareMapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initUI(context);
    }

    public void setTrackLoadListener(TrackLoadListener trackLoadListener) {
        mTrackLoadListener = trackLoadListener;
    }

    /**
     * The inflated layout must contain amap_view and map_border, which initUI looks up.
     */
    protected int getLayoutId() {
        return R.layout.share_frame_map_layout;
    }
    /**
     * Gestures and the border go together: the border shows only while the map can be panned and
     * zoomed.
     */
    public void setTouchAble(boolean enable) {
        mIsTouchAble = enable;
        mAMap.getUiSettings().setAllGesturesEnabled(mIsTouchAble);
        invalidate();
        if (mIsTouchAble) {
            mBorder.setVisibility(View.VISIBLE);
        } else {
            mBorder.setVisibility(View.GONE);
        }
    }

    private void initUI(Context context) {
        //添加地图
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(getLayoutId(), this, true);
        //获取高德地图实例
        mAMapView = (MapView) findViewById(R.id.amap_view);
        // The map needs its onCreate before getMap is used; no saved state is passed here.
        mAMapView.onCreate(null);
        mAMap = mAMapView.getMap();
        mAMap.getUiSettings().setZoomControlsEnabled(false);
        // The map starts static; setTouchAble is the only place that turns gestures back on.
        mAMap.getUiSettings().setAllGesturesEnabled(false);
        // 设定可以点击地图
        mAMap.setOnMapClickListener(new AMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // The map consumes the taps, so they are forwarded as a click on this view to
                // reach its click listener.
                performClick();
            }
        });

        // The casts require both drawables to be plain bitmap drawables.
        mStartPointBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.track_start)).getBitmap();
        mEndPointBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.track_end)).getBitmap();
        mBorder = findViewById(R.id.map_border);
        mBorder.setVisibility(View.GONE);//默认没有边界
    }

    /**
     * Keeps the list passed in rather than a copy. A width of 0 means the map has not been laid
     * out, so fitting bounds to it is deferred to the first layout pass; the listener removes
     * itself so it fires once.
     */
    public void setGPSRecordData(ArrayList<GPSRecordData> GPSRecords) {
        mGPSRecords = GPSRecords;
        if (mAMapView.getWidth() == 0) {
            mAMapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    mAMapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    moveMapCameraToFitTrack();
                }
            });
        } else {
            moveMapCameraToFitTrack();
        }
    }

    /**
     * 计算最大最小速度，获取边界范围
     */
    private void moveMapCameraToFitTrack() {
        //计算边界
        LatLngBounds.Builder trackBoundsBuilder = new LatLngBounds.Builder();
        //遍历位置信息
        for (GPSRecordData gpsData : mGPSRecords) {
            LatLng thisLatLng = new LatLng(gpsData.getGPSLat(), gpsData.getGPSLng());//当前位置经纬度
            //速度信息
            float speed = gpsData.getSpeed();//当前位置速度
            // Speed range used for track colouring.
            if (speed > mMaxSpeed) {
                mMaxSpeed = speed;
            }
            if (speed < mMinSpeed && speed > 0) {
                mMinSpeed = speed;
            }
            // Every record widens the bounds that the camera is fitted to.
            trackBoundsBuilder.include(thisLatLng);//包含当前位置
        }
        //当前镜头已经改变
        mAMap.moveCamera(CameraUpdateFactory.newLatLngBounds(trackBoundsBuilder.build(), getResources().getDimensionPixelSize(R.dimen.map_track_padding)));
        // Runs after the camera move, so the task's projection maps points within this fitted
        // view.
        refreshMapOverlay();
    }

    /**
     * 刷新地图轨迹
     */
    private void refreshMapOverlay() {
        // Null after onDestroy, so delayed messages that still arrive stop here.
        if (mAMapView != null) {
            if (mAMapView.getWidth() == 0 || mAMapView.getHeight() == 0) {
                // Not measured yet; retry in 200 ms instead of drawing into a zero-size bitmap.
                mHandler.sendEmptyMessageDelayed(MSG_ID_REFRESH_MAP_OVERLAY, 200);
            } else {
                // An existing task with no bitmap yet is still drawing, so poll; once its result
                // is stored, only the overlay is applied.
                if (mLoadTrackBitmapTask != null) {
                    if (mTrackBitmap == null) {
                        mHandler.sendEmptyMessageDelayed(MSG_ID_REFRESH_MAP_OVERLAY, 200);
                    } else {
                        addTrackBitmapToMap();
                    }
                } else {
                    // The task captures the current size; drawing uses these numbers for the
                    // coloured bitmap.
                    mLoadTrackBitmapTask = new LoadTrackBitmapTask(mAMapView.getWidth(), mAMapView.getHeight());
                    mLoadTrackBitmapTask.execute();
                }
            }
        }
    }


    /**
     * Returns the thumbnail for a page, falling back to the last one when the index is too large;
     * for example with 3 thumbnails, page 5 returns index 2. Returns null while the list is empty.
     * Blocks while a track is being drawn.
     */
    public static Bitmap getSingleColorTrackBitmap(int pageIndex) {
        synchronized (mSingleColorTrackBitmapThumbnails) {
            if (mSingleColorTrackBitmapThumbnails != null && mSingleColorTrackBitmapThumbnails.size() > 0) {
                if (mSingleColorTrackBitmapThumbnails.size() > pageIndex) {
                    return mSingleColorTrackBitmapThumbnails.get(pageIndex);
                } else {
                    return mSingleColorTrackBitmapThumbnails.get(mSingleColorTrackBitmapThumbnails.size() - 1);
                }
            }
        }
        return null;
    }

    private void refreshTrack(Bitmap trackBitmap) {
        if (trackBitmap != null) {
            Bitmap addtrackBitmap = Bitmap.createBitmap(trackBitmap);
            if (mTrackOverlay == null) {
                // The first overlay is centred and stretched over the current visible region,
                // which matches the bitmap because it was drawn in screen pixels of this camera.
                // Later calls only swap the image and keep that position.
                mTrackOverlay = mAMap.addGroundOverlay(new GroundOverlayOptions()
                        .anchor(0.5f, 0.5f)
                        .image(BitmapDescriptorFactory.fromBitmap(addtrackBitmap))
                        .positionFromBounds(mAMap.getProjection().getVisibleRegion().latLngBounds));
            } else {
                mTrackOverlay.setImage(BitmapDescriptorFactory.fromBitmap(addtrackBitmap));
            }
        }
    }

    /**
     * The listener fires on every call that finds a bitmap, not just the first.
     */
    private void addTrackBitmapToMap() {
        if (mTrackBitmap != null) {
            refreshTrack(mTrackBitmap);//更新轨迹
            //每次调用都会加载一遍
            if (mTrackLoadListener != null) {
                mTrackLoadListener.onTrackLoaded();
            }
        }
    }
    //进入后台保存地图状态
    public void onSaveInstanceState(Bundle outState) {
        // Passes the map's state into the bundle.
        mAMapView.onSaveInstanceState(outState);
    }

    //回收资源，需要销毁图层
    public void onDestroy() {
        // Waits for a track load that is drawing, which holds the same lock, so the map, the
        // shared bitmaps and the thumbnails are not released under it.
        synchronized (mSingleColorTrackBitmapThumbnails) {
            mAMap.getUiSettings().setAllGesturesEnabled(true);
            mAMapView.onDestroy();
            // With the view nulled, pending refresh messages and a load not yet started do
            // nothing further.
            mAMapView = null;
            if (mLoadTrackBitmapTask != null) {
                // cancel(true) interrupts the running task, and a cancelled AsyncTask does not
                // call onPostExecute, so no overlay is added to the destroyed map.
                mLoadTrackBitmapTask.cancel(true);
                mLoadTrackBitmapTask = null;
            }
            // These are static, so clearing them also affects other instances; the next refresh
            // after this starts a new task.
            mTrackBitmap = null;
            mSingleColorTrackBitmap = null;
            mSingleColorTrackBitmapThumbnails.clear();
            // Drops queued retries so the handler holds no pending work for this view.
            mHandler.removeMessages(MSG_ID_REFRESH_MAP_OVERLAY);
        }
    }

    public void onResume() {
        // Uses mAMapView, so it must not be called after onDestroy nulls it.
        mAMapView.onResume();
    }

    public void onPause() {
        // Same precondition as onResume.
        mAMapView.onPause();
    }


    /**
     * 用AsyncTask进行多线程加载bitmap
     */
    private class LoadTrackBitmapTask extends AsyncTask<Void, Void, Bitmap> {
        /**
         * Size captured when the task was created, used for the coloured bitmap.
         */
        private int mapWidth;
        private int mapHeight;

        public LoadTrackBitmapTask(int width, int height) {
            mapWidth = width;
            mapHeight = height;
        }

        @Override
        protected Bitmap doInBackground(Void... voids) {
            // Holds the lock of the shared thumbnails while drawing; onDestroy and the thumbnail
            // getter take it too.
            synchronized (mSingleColorTrackBitmapThumbnails) {
                // Runs off the main thread; the result goes to onPostExecute.
                return getTrackBitmap(mapWidth, mapHeight);
            }
        }

        //顺便生成一下这个单色图
        private void generateTrackBitmapThumbnails(Path trackPath) {
            //先生成一个单色缩略图
            Bitmap halfSizeTrackBitmap = ImageUtils.resizeBitmapByScale(mSingleColorTrackBitmap, 0.5f, false);//减小一倍的图片

            // Bounds of the last path segment in full-size map pixels.
            RectF trackBounds = new RectF();
            trackPath.computeBounds(trackBounds, true);

            // Padding of two stroke widths keeps round caps from being cut off; with a stroke of 8
            // px it is 16 px per side.
            float trackPathPadding = mSingleColorTrackPaint.getStrokeWidth() * 2;//留出一定的边界以免剪切过头
            // The bounds are halved because the source is the half-size bitmap. For example,
            // bounds left 100 and width 400 with 16 px padding give a width of 400/2 + 32 = 232.
            Bitmap trackClippedBitmap = Bitmap.createBitmap((int) (trackBounds.width() / 2 + trackPathPadding * 2), (int) (trackBounds.height() / 2 + trackPathPadding * 2), Bitmap.Config.ARGB_8888);
            Canvas trackClippedCanvas = new Canvas(trackClippedBitmap);
            // Shifts the half-size image so the path's left edge, at 100/2 = 50, lands at 16 - 50
            // + 50 = 16, leaving the padding on each side.
            trackClippedCanvas.drawBitmap(halfSizeTrackBitmap, trackPathPadding - trackBounds.left / 2, trackPathPadding - trackBounds.top / 2, null);
            // This plain thumbnail becomes index 0.
            mSingleColorTrackBitmapThumbnails.add(trackClippedBitmap);
            //再为每个拍照点和终点生成带实心点的缩略图
            Projection mapProjection = mAMap.getProjection();
            // Colour of the dot that marks the photo point or the end.
            int capturePointColor = getContext().getResources().getColor(R.color.theme_accent_color);

            for (int index = 0; index < mGPSRecords.size(); index++) {
                GPSRecordData gpsData = mGPSRecords.get(index);
                // A thumbnail is made for each record with a photo and for the last record,
                // whether or not it has a photo.
                if (gpsData.getCapturePhoto() != null || index == mGPSRecords.size() - 1) {//记录了照片或者是终点
                    // Half the map's current size, so the full-size single-colour bitmap is scaled
                    // down by the source and destination rectangles below.
                    Bitmap trackBitmap = Bitmap.createBitmap(mAMapView.getWidth() / 2, mAMapView.getHeight() / 2, Bitmap.Config.ARGB_8888);
                    Canvas trackCanvas = new Canvas(trackBitmap);
                    Rect srcRect = new Rect(0, 0, mSingleColorTrackBitmap.getWidth(), mSingleColorTrackBitmap.getHeight());
                    Rect dstRect = new Rect(0, 0, trackBitmap.getWidth(), trackBitmap.getHeight());
                    // Each thumbnail starts from a fresh copy of the white route, so it carries
                    // only its own dot.
                    trackCanvas.drawBitmap(mSingleColorTrackBitmap, srcRect, dstRect, mSingleColorTrackPaint);
                    //把记录点画实色上去
                    mTrackPaint.setStyle(Paint.Style.FILL);
                    // Switches the shared paint from the route stroke to a filled dot;
                    // getTrackBitmap resets it before drawing.
                    mTrackPaint.setColor(capturePointColor);
                    LatLng thisLatLng = new LatLng(gpsData.getGPSLat(), gpsData.getGPSLng());
                    Point thisPoint = mapProjection.toScreenLocation(thisLatLng);
                    // Screen coordinates are halved to match the half-size bitmap; the dot's
                    // radius equals the stroke width.
                    trackCanvas.drawCircle(thisPoint.x / 2, thisPoint.y / 2, mSingleColorTrackPaint.getStrokeWidth(), mTrackPaint);
                    //把每个轨迹的图片都切好
                    Bitmap trackWithGPSClippedBitmap = Bitmap.createBitmap((int) (trackBounds.width() / 2 + trackPathPadding * 2), (int) (trackBounds.height() / 2 + trackPathPadding * 2), Bitmap.Config.ARGB_8888);
                    Canvas trackWithGPSClippedCanvas = new Canvas(trackWithGPSClippedBitmap);
                    trackWithGPSClippedCanvas.drawBitmap(trackBitmap, trackPathPadding - trackBounds.left / 2, trackPathPadding - trackBounds.top / 2, null);
                    // Appended in record order after the plain thumbnail.
                    mSingleColorTrackBitmapThumbnails.add(trackWithGPSClippedBitmap);
                }
            }
        }

        /**
         *  生成轨迹图
         */
        private Bitmap getTrackBitmap(int width, int height) {
            // Stays null if the size is zero, the view was destroyed, or the map has no
            // projection.
            Bitmap shadowBitmap = null;
            if (width != 0 && height != 0) {
                // Null after onDestroy, so a task that starts late draws nothing.
                if (mAMapView != null) {
                    Bitmap trackBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);//根据地图的宽、高创建bitmap
                    // Sized from the map's current dimensions, not the captured ones.
                    mSingleColorTrackBitmap = Bitmap.createBitmap(mAMapView.getWidth(), mAMapView.getHeight(), Bitmap.Config.ARGB_8888);
                    Point startPoint = null;
                    Point endPoint = null;
                    Canvas trackCanvas = new Canvas(trackBitmap);
                    Canvas singleColorTrackCanvas = new Canvas(mSingleColorTrackBitmap);
                    Point lastPoint = new Point();
                    int lastColor;
                    Projection mapProjection = mAMap.getProjection();
                    if (mapProjection != null) {
                        // No previous colour yet for the first point.
                        lastColor = 0;
                        int strokeWidth = getResources().getDimensionPixelSize(R.dimen.map_track_width);
                        mTrackPaint.setStrokeWidth(strokeWidth);
                        mTrackPaint.setStyle(Paint.Style.STROKE);
                        // The shared paint may still hold the shader and SRC_ATOP mode from an
                        // earlier glow pass, so both are cleared before stroking.
                        mTrackPaint.setShader(null);
                        mTrackPaint.setStrokeCap(Paint.Cap.ROUND);
                        mTrackPaint.setStrokeJoin(Paint.Join.ROUND);
                        mTrackPaint.setXfermode(null);
                        mSingleColorTrackPaint.setStrokeWidth(strokeWidth);
                        mSingleColorTrackPaint.setStrokeCap(Paint.Cap.ROUND);
                        mSingleColorTrackPaint.setStrokeJoin(Paint.Join.ROUND);
                        mSingleColorTrackPaint.setStyle(Paint.Style.STROKE);
                        mSingleColorTrackPaint.setColor(Color.WHITE);
                        // The whole route gets one colour, taken at the midpoint of the minimum
                        // and maximum speeds.
                        int strokeColor = RunningUtils.getSpeedColor((mMaxSpeed + mMinSpeed) / 2, 0, mMaxSpeed, mMinSpeed);
                        mTrackPaint.setColor(strokeColor);

                        //直接绘制路径
                        Path trackPath = new Path();
                        // Builds the route in screen pixels from the current camera projection.
                        for (int index = 0; index < mGPSRecords.size(); index++) {
                            GPSRecordData gpsData = mGPSRecords.get(index);
                            LatLng thisLatLng = new LatLng(gpsData.getGPSLat(), gpsData.getGPSLng());//当前经纬度
                            Point thisPoint = mapProjection.toScreenLocation(thisLatLng);//换成屏幕坐标
                            if (index > 0) {
                                // The end point is set only when index is above 0, so a
                                // single-record track gets a start icon but no end icon.
                                if (index == mGPSRecords.size() - 1) { //是最后一个
                                    endPoint = thisPoint;
                                }

                                // A new segment start time begins a new stroke: the finished part
                                // is drawn, then the pen moves without a line. For segment times
                                // A, A, B, records 0 and 1 are joined and record 2 starts apart,
                                // so pauses leave a gap.
                                if (gpsData.getSegmentStartTime() != mGPSRecords.get(index - 1).getSegmentStartTime()) {
                                    trackCanvas.drawPath(trackPath, mTrackPaint);
                                    singleColorTrackCanvas.drawPath(trackPath, mSingleColorTrackPaint);
                                    trackPath.reset();
                                    trackPath.moveTo(thisPoint.x, thisPoint.y);
                                } else {
                                    trackPath.lineTo(thisPoint.x, thisPoint.y);
                                }
                            } else { //第一个点
                                startPoint = thisPoint;
                                trackPath.moveTo(thisPoint.x, thisPoint.y);
                            }
                        }

                        // Draws the last segment, which no segment change flushed.
                        trackCanvas.drawPath(trackPath, mTrackPaint);
                        // The white bitmap must be complete here because the thumbnails are cut
                        // from it next.
                        singleColorTrackCanvas.drawPath(trackPath, mSingleColorTrackPaint);

                        //生成缩略图
                        generateTrackBitmapThumbnails(trackPath);
                        // 轨迹点绘制
                        for (int index = 0; index < mGPSRecords.size(); index++) {
                            GPSRecordData gpsData = mGPSRecords.get(index);
                            LatLng thisLatLng = new LatLng(gpsData.getGPSLat(), gpsData.getGPSLng());//绘制各个点
                            Point thisPoint = mapProjection.toScreenLocation(thisLatLng);
                            float thisSpeed = gpsData.getSpeed();
                            // Colour from this speed within the recorded range, passing the
                            // previous point's colour along.
                            int thisColor = RunningUtils.getSpeedColor(thisSpeed, lastColor, mMaxSpeed, mMinSpeed);//计算当前速度对应的颜色
                            lastColor = thisColor;
                            mTrackPaint.setStrokeWidth(0);
                            mTrackPaint.setStyle(Paint.Style.FILL);
                            mTrackPaint.setColor(thisColor);
                            // SRC_ATOP draws only where the bitmap already has pixels, so each
                            // glow tints the route and never spills onto empty map.
                            PorterDuffXfermode srcAtopXfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP);
                            mTrackPaint.setXfermode(srcAtopXfermode);
                            // Alpha 100 at the centre fading to 0 at three stroke widths gives a
                            // soft glow.
                            int fromColor = Color.argb(100, Color.red(thisColor), Color.green(thisColor), Color.blue(thisColor));
                            int toColor = Color.argb(0, Color.red(thisColor), Color.green(thisColor), Color.blue(thisColor));
                            Shader pointShader = new RadialGradient(thisPoint.x, thisPoint.y, strokeWidth * 3, new int[]{fromColor, toColor}, null, Shader.TileMode.CLAMP);
                            mTrackPaint.setShader(pointShader);
                            trackCanvas.drawCircle(thisPoint.x, thisPoint.y, strokeWidth * 3, mTrackPaint);
                        }

                        // The icons are drawn on the result afterwards, so they are not part of
                        // the image the shadow is made from.
                        shadowBitmap = ImageUtils.getBitmapWithShadow(trackBitmap);
                        Canvas shadowCanvas = new Canvas(shadowBitmap);
                        //补绘起点和终点（如果有）
                        if (startPoint != null) {
                            // Offsets by half the icon size to centre each icon on its point.
                            shadowCanvas.drawBitmap(mStartPointBitmap, startPoint.x - mStartPointBitmap.getWidth() / 2, startPoint.y - mStartPointBitmap.getHeight() / 2, null);
                        }
                        if (endPoint != null) {
                            shadowCanvas.drawBitmap(mEndPointBitmap, endPoint.x - mEndPointBitmap.getWidth() / 2, endPoint.y - mEndPointBitmap.getHeight() / 2, null);
                        }
                    }
                }
            }
            // Null when drawing was skipped; refreshMapOverlay keeps polling until a bitmap is
            // stored.
            return shadowBitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Runs on the main thread; the static field lets other instances reuse this bitmap in
            // refreshMapOverlay.
            mTrackBitmap = bitmap;
            addTrackBitmapToMap();
        }
    }

    /**
     * Called each time a track bitmap is applied to the map, which may be more than once per load.
     */
    public interface TrackLoadListener {
        void onTrackLoaded();
    }
}
