/*
 * Shows a photo that fills the view and, while touch editing is on, lets one finger drag it and
 * two fingers rotate and pinch-resize it, with a framed live preview. Position, size and rotation
 * live in shared fields that drawing, the cover check and touch handling all read. When editing is
 * turned off, the photo is rendered into a view-sized bitmap. A worker thread filters that bitmap
 * with GPUImage, and onDraw then shows the result. If a gesture leaves part of the view uncovered,
 * handler messages at 50 ms intervals step the photo back or enlarge it until it covers again, and
 * touches are ignored meanwhile.
 */
package com.zalverex.run.share;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Region;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.zalverex.run.R;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * onDraw and the helpers it calls create Rects each frame, which this lint check would otherwise
 * flag.
 */
@SuppressLint("DrawAllocation")
public class ShareBackgroundEditorView extends View {

    /**
     * DOWN means one finger is down but has not moved past the click radius. ADJUST means an
     * automatic move or enlarge is running, and onTouchEvent ignores input until it ends.
     */
    private static final int EDIT_STATUS_IDLE = 0;
    private static final int EDIT_STATUS_DRAG = 1;
    private static final int EDIT_STATUS_ROTATE_AND_RESIZE = 4;
    private static final int EDIT_STATUS_ADJUST = 5;
    private static final int EDIT_STATUS_DOWN = 6;

    /**
     * These are the photo's destination rectangle in view pixels before rotation. They are often
     * negative or larger than the view, because the photo is scaled to cover it.
     */
    private int mBitmapX, mBitmapY, mBitmapWidth, mBitmapHeight;
    /**
     * mImage is owned here and recycled when replaced. mNoneFilteredBitmap is both the view-sized
     * render target and the lock shared with the filter thread. mFilteredBitmap holds the worker's
     * result, and null means the live drawing is used.
     */
    private Bitmap mImage, mFilteredBitmap, mThreadLoadedBitmap, mNoneFilteredBitmap;
    /**
     * The rotation is in degrees, applied about the photo rectangle's centre both in drawing and
     * in isBgCovered.
     */
    private float mRotationDegree = 0f;
    private GPUImage mGPUImage;
    private Paint mBitmapPaint;

    public ShareBackgroundEditorView(Context context) {
        super(context);
        init();
    }

    public ShareBackgroundEditorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ShareBackgroundEditorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mBitmapPaint = new Paint();
        mBitmapPaint.setFilterBitmap(true);
        // One paint serves both the bitmap draw, where filtering smooths scaling, and the 10 px
        // accent frame. The same colour fills the background wherever the photo leaves a gap.
        int color = getResources().getColor(R.color.theme_accent_color);
        mBitmapPaint.setStrokeWidth(10f);
        mBitmapPaint.setStyle(Paint.Style.STROKE);
        mBitmapPaint.setColor(color);

        // A single GPUImage instance is reused by every filter run, which is why those runs are
        // serialised on the bitmap lock.
        mGPUImage = new GPUImage(getContext());
        setBackgroundColor(color);
    }

    public void setImage(Bitmap bitmap) {
        if (mImage != null) {
            mImage.recycle();
        }
        mImage = bitmap;
        if (null != mImage) {
            int width = mImage.getWidth();
            int height = mImage.getHeight();

            // This fits the photo so it covers the view, as in centre-crop. For a 1000x2000 view
            // and a 4000x3000 photo, 1.33 > 0.5, so the height is 2000, the width 2666, and x =
            // (1000 - 2666) / 2 = -833. Before layout getWidth() is 0, the else branch yields a
            // zero width, and checkImageSize redoes the fit on the first draw.
            float imageRatio = (float) width / height;
            float viewRatio = (float) getWidth() / getHeight();
            if (imageRatio > viewRatio) {
                mBitmapHeight = getHeight();
                mBitmapWidth = (int) (mBitmapHeight * imageRatio);
            } else {
                mBitmapWidth = getWidth();
                mBitmapHeight = (int) (mBitmapWidth / imageRatio);
            }
            mBitmapX = (getWidth() - mBitmapWidth) / 2;
            mBitmapY = (getHeight() - mBitmapHeight) / 2;
        }
        // A filtered snapshot of the previous image no longer applies; the new one is filtered
        // again, as when edit mode is left.
        mFilteredBitmap = null;
        requestFilteredPhoto();
        invalidate();
    }

    /**
     * Called from onDraw, this repeats setImage's fit once the view has a size. It also allocates
     * the view-sized render target, so requestFilteredPhoto does nothing until the view has been
     * drawn once.
     */
    public void checkImageSize() {
        if (null != mImage && (mBitmapWidth == 0 || mBitmapHeight == 0)) {
            int width = mImage.getWidth();
            int height = mImage.getHeight();

            float imageRatio = (float) width / height;
            float viewRatio = (float) getWidth() / getHeight();
            if (imageRatio > viewRatio) {
                mBitmapHeight = getHeight();
                mBitmapWidth = (int) (mBitmapHeight * imageRatio);
            } else {
                mBitmapWidth = getWidth();
                mBitmapHeight = (int) (mBitmapWidth / imageRatio);
            }
            mBitmapX = (getWidth() - mBitmapWidth) / 2;
            mBitmapY = (getHeight() - mBitmapHeight) / 2;
        }
        if (mNoneFilteredBitmap == null) {
            mNoneFilteredBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        }
    }

    public void requestFilteredPhoto() {
        if (mNoneFilteredBitmap != null) {
            // The photo is drawn here, on the UI thread that moves and replaces it; the worker
            // only filters the drawn bitmap. Locking the shared bitmap keeps it from being
            // redrawn while a filter run reads it, and two filter runs from overlapping.
            synchronized (mNoneFilteredBitmap) {
                Canvas bitmapCanvas = new Canvas(mNoneFilteredBitmap);
                drawNoneFilteredPhoto(bitmapCanvas);
            }
            Thread filterPhotoThread = new Thread(new Runnable() {

                @Override
                public void run() {
                    // postInvalidate is used because this runs off the UI thread.
                    synchronized (mNoneFilteredBitmap) {
                        mGPUImage.setImage(mNoneFilteredBitmap);

                        // With no filter, mFilteredBitmap stays null and onDraw keeps drawing the
                        // live photo.
                        GPUImageFilter filter = ShareFilter.getInstance().getFilter(getContext());
                        if (filter != null) {
                            mGPUImage.setFilter(filter);
                            try {
                                mFilteredBitmap = mGPUImage.getBitmapWithFilterApplied();
                            } catch (RuntimeException | LinkageError e) {
                                // No GL to render with: the photo stays unfiltered.
                                Log.w("ShareBackgroundEditorView", "filter failed", e);
                                mFilteredBitmap = null;
                            }
                        } else {
                            mFilteredBitmap = null;
                        }

                        postInvalidate();
                    }
                }
            });
            filterPhotoThread.start();
        }
    }

    /**
     * This rotates the photo rectangle about its centre, as drawing does, including the
     * integer-halved pivot. It then turns the result into a region clipped to the view plus a 10
     * px margin. Because a rotated rectangle is convex, containing the four view corners, inset by
     * one pixel, means it covers the whole view.
     */
    private boolean isBgCovered() {
        Path path = new Path();
        path.addRect(mBitmapX, mBitmapY, mBitmapX + mBitmapWidth, mBitmapY + mBitmapHeight, Path.Direction.CW);
        Matrix matrix = new Matrix();
        float px = (mBitmapWidth / 2) + mBitmapX;
        float py = (mBitmapHeight / 2) + mBitmapY;
        matrix.postTranslate(-px, -py);
        matrix.postRotate(mRotationDegree);
        matrix.postTranslate(px, py);
        path.transform(matrix);

        Rect reg = new Rect(-10, -10, getWidth() + 10, getHeight() + 10);
        Region rg = new Region(reg);
        rg.setPath(path, rg);

        return rg.contains(1, 1) && rg.contains(1, getHeight() - 1) && rg.contains(getWidth() - 1, 1)
                && rg.contains(getWidth() - 1, getHeight() - 1);
    }

    /**
     * The step sizes are in pixels. The period is the delay between animation steps.
     */
    private final float ENLARGE_SIZE = 100;
    private final float MOVE_SIZE = 100;
    private final int MSG_ID_ENLARGE = 1;
    private final int MSG_ID_MOVE = 2;
    private final int ENLARGE_PERIOD = 50;// 毫秒,
    private final int MSG_ID_IMAGE_LOADED = 3;

    /**
     * The Handler binds to the looper of the thread that constructs the view. Each step therefore
     * runs where touch and drawing run, and may reschedule itself.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_ID_ENLARGE) {
                checkBgCoveredAndEnlarge();
            } else if (msg.what == MSG_ID_MOVE) {
                checkBgCoveredAndMove();
            } else if (msg.what == MSG_ID_IMAGE_LOADED) {

                // A photo handed over in mThreadLoadedBitmap is installed on the handler's thread,
                // which refits it and starts filtering.
                if (mThreadLoadedBitmap != null) {
                    setImage(mThreadLoadedBitmap);
                }
            }
        };
    };

    /**
     * Each call grows the photo by 100 px in width, scales the height in proportion and keeps the
     * centre fixed, then reschedules itself until the view is covered. For example, 1000x1500 at
     * (0,0) becomes 1100x1650 at (-50,-75). The corner snapshots are refreshed so a following
     * pinch starts from the new size.
     */
    private void checkBgCoveredAndEnlarge() {
        if (mImage != null) {
            if (isBgCovered() == false) {
                mEditStatus = EDIT_STATUS_ADJUST;
                int newWidth = (int) (mBitmapWidth + ENLARGE_SIZE);
                int newHeight = (newWidth * mBitmapHeight) / mBitmapWidth;
                mBitmapX = (int) (mBitmapX - ENLARGE_SIZE / 2);
                mBitmapY = mBitmapY - (newHeight - mBitmapHeight) / 2;

                mBitmapWidth = newWidth;
                mBitmapHeight = newHeight;
                mLeftTop = new Point(mBitmapX, mBitmapY);
                mRightTop = new Point(mBitmapX + mBitmapWidth, mBitmapY);
                mLeftBottom = new Point(mBitmapX, mBitmapY + mBitmapHeight);
                invalidate();
                mHandler.sendEmptyMessageDelayed(MSG_ID_ENLARGE, ENLARGE_PERIOD);
            } else {
                mEditStatus = EDIT_STATUS_IDLE;
            }
        }
    }

    /**
     * Each step moves the photo up to 100 px per axis toward the last position where it covered
     * the view, snapping once within 100 px. For example, x goes -400, -300, -200, then snaps from
     * -100 to 0. If the photo already sits there and still does not cover, as after a rotation or
     * shrink, moving cannot help, so enlarging takes over.
     */
    private void checkBgCoveredAndMove() {

        if (mImage != null) {
            if (isBgCovered() == false) {
                mEditStatus = EDIT_STATUS_ADJUST;
                if (mBitmapX == mLastBgCoveredX && mBitmapY == mLastBgCoveredY) {
                     mHandler.sendEmptyMessageDelayed(MSG_ID_ENLARGE, ENLARGE_PERIOD);
                } else {
                    if (mLastBgCoveredX > mBitmapX && (mLastBgCoveredX - mBitmapX) > MOVE_SIZE) {
                        mBitmapX = (int) (mBitmapX + MOVE_SIZE);
                    } else if (mLastBgCoveredX < mBitmapX && (mBitmapX - mLastBgCoveredX) > MOVE_SIZE) {
                        mBitmapX = (int) (mBitmapX - MOVE_SIZE);
                    } else {
                        mBitmapX = mLastBgCoveredX;
                    }

                    if (mLastBgCoveredY > mBitmapY && (mLastBgCoveredY - mBitmapY) > MOVE_SIZE) {
                        mBitmapY = (int) (mBitmapY + MOVE_SIZE);
                    } else if (mLastBgCoveredY < mBitmapY && (mBitmapY - mLastBgCoveredY) > MOVE_SIZE) {
                        mBitmapY = (int) (mBitmapY - MOVE_SIZE);
                    } else {
                        mBitmapY = mLastBgCoveredY;
                    }

                    invalidate();
                    mHandler.sendEmptyMessageDelayed(MSG_ID_MOVE, ENLARGE_PERIOD);
                }
            } else {
                mEditStatus = EDIT_STATUS_IDLE;
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        checkImageSize();

        // The filtered snapshot is view-sized, so it is drawn at the origin. While editing, it is
        // ignored so drag changes show at once.
        if (null != mFilteredBitmap && !mIsTouchAble) {
            canvas.drawBitmap(mFilteredBitmap, 0, 0, null);
        } else {
            drawNoneFilteredPhoto(canvas);
        }

    }

    /**
     * This scales the whole image into the destination rectangle on a canvas rotated about the
     * rectangle's centre. save and restore keep the rotation from reaching the frame or later
     * draws. The frame is drawn only in edit mode, so snapshots taken after editing ends carry
     * none.
     */
    private void drawNoneFilteredPhoto(Canvas canvas) {
        if (null != mImage) {
            Rect src = new Rect(0, 0, mImage.getWidth(), mImage.getHeight());
            Rect dst = new Rect(mBitmapX, mBitmapY, mBitmapX + mBitmapWidth, mBitmapY + mBitmapHeight);
            canvas.save();
            float px = (mBitmapWidth / 2) + mBitmapX;
            float py = (mBitmapHeight / 2) + mBitmapY;
            canvas.rotate(mRotationDegree, px, py);
            canvas.drawBitmap(mImage, src, dst, mBitmapPaint);
            canvas.restore();
            if (mIsTouchAble) {
                Rect rect = new Rect(0, 0, getWidth(), getHeight());
                canvas.drawRect(rect, mBitmapPaint);
            }
        }
    }

    /**
     * first_* is the raw screen point where the gesture began and stop_* is the latest raw point.
     * On a drag, start_* is the finger's offset from the photo's top-left, so the photo follows
     * the finger without jumping.
     */
    private int first_x;
    private int first_y;
    private int stop_x;
    private int stop_y;
    private int start_x;
    private int start_y;
    /**
     * This is the last photo position at which the view was fully covered. Releasing a drag
     * animates back to it.
     */
    private int mLastBgCoveredX;
    private int mLastBgCoveredY;

    /**
     * This is set when the pointer set changes, so the next drag move re-anchors on the current
     * finger instead of jumping by the difference.
     */
    private boolean mIsNeedToResetMove = false;
    /**
     * These are the photo corners captured when a gesture starts. Pinch scaling is applied to this
     * size, not the current one, so repeated moves do not compound.
     */
    private Point mLeftTop;
    private Point mRightTop;
    private Point mLeftBottom;

    private boolean mIsOldDistanceInited = false; // 伸缩比例是否已经初始化
    private boolean mIsBaseDegreeSetted = false;
    protected float mLastDegree = 0;
    private float mBaseDegree = 0;// 基准角度

    /**
     * mOldDistance is the finger spacing when the pinch began. mScaledDistance is the spacing last
     * applied, and the size changes only after it moves by more than POINTER_EDGE pixels.
     */
    private float mOldDistance = 0;
    private float mScaledDistance = 0;
    private static final float POINTER_EDGE = 2f;// 伸缩门槛

    private boolean mIsTouchAble = false;

    /**
     * The first two-finger call records the angle from pointer 0 to pointer 1 as the base and
     * keeps the current rotation. Later calls add the angle change to that starting rotation. For
     * example, a base of 30° and a current angle of 75° with a start rotation of 10° give 55°. One
     * pointer returns 0.
     */
    private float getRotateDegree(MotionEvent event) {

        float rotateDegree;
        if (event.getPointerCount() == 1) {
            rotateDegree = 0;
        } else {
            float xValue = event.getX(1) - event.getX(0);
            float yValue = event.getY(1) - event.getY(0);

            if (mIsBaseDegreeSetted == false) {
                mBaseDegree = (float) Math.toDegrees(Math.atan2(yValue, xValue));

                mIsBaseDegreeSetted = true;
                mLastDegree = mRotationDegree;
                rotateDegree = mRotationDegree;
            } else {
                float currentDegree = (float) Math.toDegrees(Math.atan2(yValue, xValue));
                float deltaDegree = currentDegree - mBaseDegree;
                mRotationDegree = mLastDegree + deltaDegree;
                rotateDegree = mRotationDegree;
            }
        }
        return rotateDegree;
    }

    private float getTwoPointDistance(float x1, float y1, float x2, float y2) {
        return (float) Math.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
    }

    /**
     * Leaving edit mode drops the stale snapshot and refilters the edited placement. Entering it
     * redraws the live photo with its frame. Repeating the current value does nothing.
     */
    public void setTouchAble(boolean b) {
        if (b != mIsTouchAble) {
            mIsTouchAble = b;
            if(mIsTouchAble == false){
                mFilteredBitmap = null;
                requestFilteredPhoto();
            }else{
                invalidate();
            }
        }
    }
    
    public boolean isTouchAble(){
        return mIsTouchAble;
    }

    private int mEditStatus = EDIT_STATUS_IDLE;

    /**
     * This is compared with a squared distance, so a finger must move more than 10 px from where
     * it went down before a press becomes a drag.
     */
    private final int CLICK_THRESHOLD = 100;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean ret = false;

        // Touches are handled only in edit mode and never during an automatic adjustment.
        // Otherwise the plain View behaviour applies.
        if (mIsTouchAble && mEditStatus != EDIT_STATUS_ADJUST) {
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:

                    mIsNeedToResetMove = false;
                    first_x = (int) event.getRawX();
                    stop_x = first_x;
                    first_y = (int) event.getRawY();
                    stop_y = first_y;
                    start_x = stop_x - mBitmapX;
                    start_y = stop_y - mBitmapY;
                    mLeftTop = new Point(mBitmapX, mBitmapY);
                    mRightTop = new Point(mBitmapX + mBitmapWidth, mBitmapY);
                    mLeftBottom = new Point(mBitmapX, mBitmapY + mBitmapHeight);
                    mIsOldDistanceInited = false;

                    // A first finger moves the state from IDLE to DOWN. Returning true below then
                    // keeps the rest of the gesture coming to this view.
                    if (mEditStatus == EDIT_STATUS_IDLE) {
                        if (event.getPointerCount() == 2) {
                            mEditStatus = EDIT_STATUS_ROTATE_AND_RESIZE;
                        } else {
                            mEditStatus = EDIT_STATUS_DOWN;
                        }
                    }
                    mLastBgCoveredX = mBitmapX;
                    mLastBgCoveredY = mBitmapY;
                    break;

                case MotionEvent.ACTION_POINTER_DOWN:
                    mIsNeedToResetMove = true;
                    first_x = (int) event.getRawX();
                    stop_x = first_x;
                    first_y = (int) event.getRawY();
                    stop_y = first_y;
                    // start_* here is a raw point, not an offset. The reset flag makes the next
                    // drag move recompute it before use.
                    start_x = stop_x;
                    start_y = stop_y;
                    mLeftTop = new Point(mBitmapX, mBitmapY);
                    mRightTop = new Point(mBitmapX + mBitmapWidth, mBitmapY);
                    mLeftBottom = new Point(mBitmapX, mBitmapY + mBitmapHeight);
                    if (mEditStatus == EDIT_STATUS_IDLE) {
                        if (event.getPointerCount() == 2) {
                            mEditStatus = EDIT_STATUS_ROTATE_AND_RESIZE;
                        } else {
                            mEditStatus = EDIT_STATUS_DOWN;
                        }
                    }
                    mLastBgCoveredX = mBitmapX;
                    mLastBgCoveredY = mBitmapY;
                    break;

                case MotionEvent.ACTION_MOVE:

                    if(mEditStatus != EDIT_STATUS_IDLE){
                        if (event.getPointerCount() == 2) {
                            mEditStatus = EDIT_STATUS_ROTATE_AND_RESIZE;
                        } else {
                            // For example, moving 6 px right and 9 px down gives 36 + 81 = 117 >
                            // 100, so the press becomes a drag.
                            final int dist = (int) ((event.getRawX() - first_x) * (event.getRawX() - first_x) + (event.getRawY() - first_y) * (event.getRawY() - first_y));
                            if (CLICK_THRESHOLD < dist) {
                                mEditStatus = EDIT_STATUS_DRAG;
                            }
                        }
                    }
                    

                    if (EDIT_STATUS_DRAG == mEditStatus) {
                        stop_x = (int) event.getRawX();
                        stop_y = (int) event.getRawY();
                        if (mIsNeedToResetMove || event.getPointerCount() > 1) {
                            first_x = (int) event.getRawX();
                            stop_x = first_x;
                            first_y = (int) event.getRawY();
                            stop_y = first_y;
                            start_x = stop_x - mBitmapX;
                            start_y = stop_y - mBitmapY;
                            mIsNeedToResetMove = false;
                        }
                        // For example, a finger down at raw x 500 with the photo at -100 gives
                        // start_x 600, and moving the finger to 650 puts the photo at 50.
                        mBitmapX = stop_x - start_x;
                        mBitmapY = stop_y - start_y;
                        mLeftTop.x = mBitmapX;
                        mLeftTop.y = mBitmapY;
                    } else if (EDIT_STATUS_ROTATE_AND_RESIZE == mEditStatus) {
                        mRotationDegree = getRotateDegree(event);
                        if (!mIsOldDistanceInited) {
                            mOldDistance = getTwoPointDistance(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
                            mScaledDistance = mOldDistance;
                            mIsOldDistanceInited = true;
                        } else {
                            float newDistance = getTwoPointDistance(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
                            if (Math.abs(newDistance - mScaledDistance) > POINTER_EDGE) {
                                // The ratio is taken against the spacing at pinch start and
                                // applied to the captured size, keeping the centre fixed. For
                                // example, spacing from 200 to 300 turns a width of 1000 into
                                // 1500, and x shifts left by 250. The change is applied only if
                                // the new width is 5% to 150% of the current one.
                                float delta = newDistance / mOldDistance;
                                mScaledDistance = newDistance;

                                int oldWidth = mRightTop.x - mLeftTop.x;
                                int oldHeight = mLeftBottom.y - mLeftTop.y;
                                int width = (int) (oldWidth * delta);
                                int height = (int) (oldHeight * delta);
                                float value = (float) width / mBitmapWidth;
                                if (value >= 0.05f && value <= 1.5f) {
                                    mBitmapWidth = width;
                                    mBitmapHeight = height;
                                    mBitmapX = mLeftTop.x - (width - oldWidth) / 2;
                                    mBitmapY = mLeftTop.y - (height - oldHeight) / 2;
                                }
                            }
                        }
                    }

                    // Only covering positions are remembered, so a release can animate back to the
                    // last good one.
                    if (isBgCovered()) {
                        mLastBgCoveredX = mBitmapX;
                        mLastBgCoveredY = mBitmapY;
                    }
                    invalidate();
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    // Rotation and pinch baselines reset so the next two-finger move starts fresh.
                    // The state drops to IDLE, so the remaining finger's moves are ignored until
                    // another pointer goes down.
                    mIsBaseDegreeSetted = false;
                    mIsOldDistanceInited = false;
                    mIsNeedToResetMove = true;
                    mEditStatus = EDIT_STATUS_IDLE;
                    mLeftTop = new Point(mBitmapX, mBitmapY);
                    mRightTop = new Point(mBitmapX + mBitmapWidth, mBitmapY);
                    mLeftBottom = new Point(mBitmapX, mBitmapY + mBitmapHeight);
                    checkBgCoveredAndEnlarge();
                    break;

                case MotionEvent.ACTION_UP:
                    mIsBaseDegreeSetted = false;
                    // If the finger never left the click radius, the gesture counts as a click.
                    // Otherwise the photo animates back if it left part of the view uncovered.
                    if (mEditStatus == EDIT_STATUS_DOWN) {
                        mEditStatus = EDIT_STATUS_IDLE;
                        performClick();
                    } else {
                        mEditStatus = EDIT_STATUS_IDLE;
                        // 拖动的过程就要触发超出边界自动移动
                        checkBgCoveredAndMove();
                    }
                    break;
            }
            // The event is consumed while a gesture or adjustment is active and a photo exists.
            // Otherwise View decides.
            ret = mEditStatus != EDIT_STATUS_IDLE && null != mImage;
            if (!ret) {
                ret = super.onTouchEvent(event);
            }
        } else {
            ret = super.onTouchEvent(event);
        }
        return ret;
    }
}
