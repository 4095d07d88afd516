/*
 * Draws a point chart on a grid: X labels rotated 45 degrees under a baseline, Y labels on the
 * left, a vertical line at each X slot, and circles joined by segments for the values stored per X
 * label. setCoordinate fixes the labels. Then initWithTotalWidth or initWithUnitWidth picks the
 * text size, margins and plot height from a width bracket and derives the other width. Both call
 * initFont, which rebuilds the shared Paint and measures the label sizes their sums need. addData
 * fills a map keyed by X label, onDraw reads it through formatDataToHeight, and onMeasure reports
 * the computed totals.
 */
package com.zalverex.run.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.zalverex.run.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class KLineView extends View {

    /**
     * Height of the plot area in pixels; formatDataToHeight scales time values over this range.
     */
    protected float mViewHeight;

    /**
     * Width of the plot area between the side margins and the Y label column; both init methods
     * keep it equal to the X label count times mXUnitWidth.
     */
    protected float mViewWidth;

    protected int mTextSize;

    /**
     * Line height from the font metrics, descent minus top, rounded up, plus 2; it is also the
     * minimum gap kept between drawn Y labels.
     */
    protected float mTextHeight;

    /**
     * Left and right margin; the plot starts after the left margin and the Y label column.
     */
    protected float mMarginWidth;

    protected float mMarginTop;

    /**
     * Horizontal slot per X label; points and grid lines sit at slot centres, half a unit in from
     * each slot edge.
     */
    protected float mXUnitWidth;

    /**
     * Vertical space kept below the baseline for the rotated X labels.
     */
    protected float mRotatedTextHeight;

    /**
     * Gap between the baseline and the band of rotated X labels.
     */
    protected float mMarginTextHeight;

    /**
     * Width of the first Y label, used as the width of the Y label column; every Y label is
     * right-aligned to the column's right edge.
     */
    protected float mCoordinateYTextWidth;

    /**
     * Full height: plot, label gap, rotated label band and top margin.
     */
    protected float mTotalHeight;

    /**
     * Full width: plot, both side margins and the Y label column.
     */
    protected float mTotalWidth;

    /**
     * Shared by all drawing; each draw step sets its colour first, and initFont replaces it with a
     * new instance.
     */
    protected Paint mPaint;



    /**
     * X labels in slot order; drawKLine also uses them as the keys it looks up in mData.
     */
    protected ArrayList<String> mCoordinateX;

    /**
     * Y labels; the first and last set the time range in formatDataToHeight, and the first sets
     * the width of the label column.
     */
    protected ArrayList<String> mCoordinateY;

    /**
     * setCoordinate must run before initWithTotalWidth, which divides by the X label count and
     * measures the labels in initFont.
     */
    public KLineView(Context context) {
        super(context);
        setCoordinate(null, null);
        initWithTotalWidth(1080);
    }

    public KLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCoordinate(null, null);
        initWithTotalWidth(1080);
    }

    public KLineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setCoordinate(null, null);
        initWithTotalWidth(1080);
    }

    /**
     * A list is stored as given only if it has at least two entries; otherwise the labels "0" to
     * "10" are used, so neither list is ever empty. initFont then remeasures the labels, but the
     * totals and the unit width change only on the next initWithTotalWidth or initWithUnitWidth
     * call.
     */
    public void setCoordinate(ArrayList<String> x, ArrayList<String> y) {

        if (x != null && x.size() > 1) {
            mCoordinateX = x;
        } else {
            mCoordinateX = new ArrayList<>();
            for (int i = 0; i <= 10; i++) {
                mCoordinateX.add(Integer.toString(i));
            }
        }
        if (y != null && y.size() > 1) {
            mCoordinateY = y;
        } else {
            mCoordinateY = new ArrayList<>();
            for (int i = 0; i <= 10; i++) {
                mCoordinateY.add(Integer.toString(i));
            }
        }
        initFont();
    }

    /**
     * Sizes the view from a width per X slot: the plot width is the label count times unitWidth,
     * and the bracket it falls in picks the text size and margins. For example, 11 labels at 100
     * give 1100, so text 32, side margins 40 and plot height 320; the total width then adds 80
     * plus the Y label column.
     */
    public void initWithUnitWidth(int unitWidth) {
        mXUnitWidth = unitWidth;
        mViewWidth = mCoordinateX.size() * mXUnitWidth;
        if (mViewWidth >= 960) {
            mTextSize = 32;
            mMarginWidth = 40;
            mMarginTop = 40;
            mViewHeight = 320;
            mMarginTextHeight = 10;
        } else if (mViewWidth < 960 && mViewWidth >= 640) {
            mTextSize = 28;
            mMarginWidth = 30;
            mMarginTop = 20;
            mViewHeight = 260;
            mMarginTextHeight = 8;
        } else if (mViewWidth < 640 && mViewWidth >= 440) {
            mTextSize = 24;
            mMarginWidth = 20;
            mMarginTop = 20;
            mViewHeight = 200;
            mMarginTextHeight = 6;
        } else {
            mTextSize = 20;
            mMarginWidth = 10;
            mMarginTop = 20;
            mViewHeight = 168;
            mMarginTextHeight = 4;
        }
        // Both totals use the label sizes that initFont measures at the new text size.
        initFont();
        mTotalWidth = mViewWidth + mMarginWidth * 2 + mCoordinateYTextWidth;
        mTotalHeight = mViewHeight + mMarginTextHeight + mRotatedTextHeight + mMarginTop;
    }

    /**
     * Sizes the view from its full width. For example, 1080 gives a plot width of 1080 - 80 - Y
     * label width, split evenly over the X labels. The label sizes are measured at the new text
     * size.
     */
    public void initWithTotalWidth(int totalWidth) {
        mTotalWidth = totalWidth;
        // The brackets are tested from the widest down; any width under 480, zero included, takes
        // the smallest settings.
        if (mTotalWidth >= 1080) {
            mTextSize = 32;
            mMarginWidth = 40;
            mMarginTop = 40;
            mViewHeight = 320;
            mMarginTextHeight = 10;
        } else if (mTotalWidth < 1080 && mTotalWidth >= 720) {
            mTextSize = 28;
            mMarginWidth = 30;
            mMarginTop = 20;
            mViewHeight = 260;
            mMarginTextHeight = 8;
        } else if (mTotalWidth < 720 && mTotalWidth >= 480) {
            mTextSize = 24;
            mMarginWidth = 20;
            mMarginTop = 20;
            mViewHeight = 200;
            mMarginTextHeight = 6;
        } else {
            mTextSize = 20;
            mMarginWidth = 10;
            mMarginTop = 20;
            mViewHeight = 168;
            mMarginTextHeight = 4;
        }
        initFont();
        mViewWidth = mTotalWidth - mMarginWidth * 2 - mCoordinateYTextWidth;
        // setCoordinate keeps at least two X labels, so this never divides by zero; with 11 labels
        // and a 990 pixel plot, each slot is 90 wide.
        mXUnitWidth = mViewWidth / mCoordinateX.size();
        mTotalHeight = mViewHeight + mMarginTextHeight + mRotatedTextHeight + mMarginTop;
    }

    /**
     * Loaded from the asset once and reused by every later initFont call.
     */
    private Typeface mTypeface;

    protected int mTextColorY;

    protected int mTextColorX;

    /**
     * Builds a new anti-aliased Paint at mTextSize and measures the label sizes that the layout
     * sums use, so it has to run after the text size and the labels are set.
     */
    private void initFont() {
        // The resource colours are the defaults; later calls keep those given to setColor.
        if (mPaint == null) {
            mTextColorX = getResources().getColor(R.color.theme_accent_color);
            mTextColorY = getResources().getColor(R.color.item_disable_color);
        }
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setAntiAlias(true);
        mPaint.setColor(mTextColorX);
        mPaint.setStrokeWidth(2);
        mPaint.setTextSize(mTextSize);
        if (mTypeface == null) {
            mTypeface = Typeface.createFromAsset(getContext().getApplicationContext().getAssets(),
                    "fonts/generic.ttf");
        }
        mPaint.setTypeface(mTypeface);
        Paint.FontMetrics fm = mPaint.getFontMetrics();
        // For example, a descent of 8 and a top of -30 give 38 plus 2, so 40.
        mTextHeight = (int) Math.ceil(fm.descent - fm.top) + 2;

        // Only the first X label is measured; the band below the baseline is sized from it for
        // every X label.
        float firstXLabelWidth = mPaint.measureText(mCoordinateX.get(0));

        // A label rotated 45 degrees reaches down by sin 45 times its height plus its width: a 40
        // pixel line height and a 20 pixel label give about 0.707 * 60, so 42.
        mRotatedTextHeight = Math.abs((int) (Math.sin(Math.toRadians(45)) * mTextHeight + Math.sin(
                Math.toRadians(45)) * firstXLabelWidth));
        mCoordinateYTextWidth = mPaint.measureText(mCoordinateY.get(0));
    }


    /**
     * time data
     */
    protected HashMap<String, String> mData = new HashMap<>();

    /**
     * Stores a value for an X label. An existing value is replaced only when the new one maps to a
     * greater height in formatDataToHeight, and false is returned when the old one stays; for
     * example, "5" then "3" keeps "5". When the first Y label is an earlier time than the last,
     * earlier times map higher, so the earlier time wins.
     */
    public boolean addData(String time, String number) {
        boolean addSuccess = true;
        if (mData.containsKey(time)) {
            String oldNumber = mData.get(time);
            int oldNumberHeight = formatDataToHeight(oldNumber);
            int nowNumberHeight = formatDataToHeight(number);
            if (nowNumberHeight > oldNumberHeight) {
                mData.remove(time);
                mData.put(time, number);
            } else {
                addSuccess = false;
            }
        } else {
            mData.put(time, number);
        }
        return addSuccess;
    }

    /**
     * Removes all points; the axes still draw from the labels.
     */
    public void clearData() {
        mData.clear();
    }

    /**
     * Only stores the colours; drawAxis and drawKLine apply them to the Paint on their next run.
     */
    public void setColor(int colorX, int colorY) {
        mTextColorX = colorX;
        mTextColorY = colorY;
    }

    /**
     * Draws the X labels, the Y labels, a vertical grid line per X slot and the baseline, in that
     * order, switching between the label and grid colours on the shared Paint between steps.
     */
    public void drawAxis(Canvas canvas) {
        mPaint.setColor(mTextColorX);

        float x = mMarginWidth + mCoordinateYTextWidth;
        // Only every second X label is drawn, starting at the first: with 11 labels, six appear,
        // at slots 0, 2, 4, 6, 8 and 10.
        for (int i = 0; i < mCoordinateX.size(); i = i + 2) {
            drawTextRect(x,
                    mTotalHeight - mRotatedTextHeight,
                    canvas,
                    mCoordinateX.get(i));
            x += mXUnitWidth * 2;
        }

        mPaint.setColor(mTextColorY);
        // Float.MIN_VALUE is the smallest positive float, so the first label is drawn unless its
        // baseline lies within one text height of the top edge.
        float lastLabelY = Float.MIN_VALUE;
        for (int i = 0; i < mCoordinateY.size(); i++) {
            String yValue = mCoordinateY.get(i);
            float textWidth = mPaint.measureText(yValue);
            // This is the same baseline offset that drawKLine uses, so a label lines up with
            // points of the same value.
            float labelY = mTotalHeight - mMarginTextHeight - mRotatedTextHeight - formatDataToHeight
                    (yValue);
            // A Y label is skipped if it would lie within one text height of the last label drawn,
            // above or below it, so labels do not overlap.
            if (Math.abs(labelY - lastLabelY) > mTextHeight) {
                lastLabelY = labelY;
                canvas.drawText(yValue, mMarginWidth + mCoordinateYTextWidth - textWidth, lastLabelY, mPaint);
            }
        }

        mPaint.setColor(mTextColorY);
        float startY = 0;
        float endY = mTotalHeight - mMarginTextHeight - mRotatedTextHeight;
        for (int i = 0; i < mCoordinateX.size(); i++) {
            // Centre of slot i: left margin, plus the Y label column, plus (i + 0.5) slot widths;
            // the grid lines run from the top edge down to the baseline.
            float startX = mMarginWidth + i * mXUnitWidth + mXUnitWidth / 2 + mCoordinateYTextWidth;
            canvas.drawLine(startX, startY, startX, endY, mPaint);
        }


        mPaint.setColor(mTextColorX);
        float startX = mMarginWidth + mXUnitWidth / 2 + mCoordinateYTextWidth;
        // Since mViewWidth is the label count times the unit width, this is the centre of the last
        // slot, so the baseline runs from the first slot centre to the last.
        float endX = mViewWidth + mMarginWidth - mXUnitWidth / 2 + mCoordinateYTextWidth;
        startY = endY;
        canvas.drawLine(startX, startY, endX, endY, mPaint);

    }

    /**
     * @param startX 起始X
     * @param startY 起始Y
     * @param canvas
     * @param number 要绘制的文本
     */
    private void drawTextRect(float startX, float startY, Canvas canvas, String number) {
        // Sets the text size on each call. save and restore keep the translation and the 45 degree
        // rotation from reaching later draws. The text starts 10 pixels right and 10 down in the
        // rotated frame.
        mPaint.setTextSize(mTextSize);
        canvas.save();
        canvas.translate(startX, startY);
        canvas.rotate(45);
        canvas.drawText(number, 10, 10, mPaint);
        canvas.restore();
    }

    /**
     * Turns a value into pixels above the baseline. A string with a colon is read as a time and
     * mapped linearly, inverted, between the first and last Y labels: with labels "06:00" to
     * "10:00" and a 320 pixel plot, "06:00" gives 320, "08:00" gives 160 and "10:00" gives 0. Any
     * other string keeps only its digits, so "12.5" gives 125 and "-3" gives 3. A string with no
     * digits makes Integer.valueOf throw NumberFormatException.
     */
    protected int formatDataToHeight(String data) {
        int dataInInt = 0;
        if (data.contains(":")) {
            int dataTime;
            int minTime = getTimeMinuteCountFromTimeString(mCoordinateY.get(0));
            int maxTime = getTimeMinuteCountFromTimeString(mCoordinateY.get(mCoordinateY.size() - 1));
            dataTime = getTimeMinuteCountFromTimeString(data);
            dataInInt = (int) mViewHeight - (int) (mViewHeight * (dataTime - minTime) / (maxTime - minTime));
        } else {
            String regEx = "[^0-9]";
            Pattern p = Pattern.compile(regEx);
            Matcher m = p.matcher(data);
            data = m.replaceAll("").trim();
            dataInInt = Integer.valueOf(data);
        }
        return dataInInt;
    }

    /**
     * Converts "H:M" to minutes from midnight, so "07:30" becomes 450. Fields after the second are
     * ignored, a string without a colon gives 0, and a non-numeric hour or minute throws
     * NumberFormatException.
     */
    private int getTimeMinuteCountFromTimeString(String time) {
        int dataTime = 0;
        String dataHourString;
        String dataMinuteString;
        int dataHour;
        int dataMinute;
        if (time.contains(":")) {
            String[] dataSplit = time.split(":");
            dataHourString = dataSplit[0];
            dataMinuteString = dataSplit[1];
            dataHour = Integer.valueOf(dataHourString);
            dataMinute = Integer.valueOf(dataMinuteString);
            dataTime = dataHour * 60 + dataMinute;
        }
        return dataTime;
    }

    /**
     * For each X label with a stored value whose height is not 0, draws a radius 12 circle at the
     * slot centre and links it to its neighbours; labels with no entry draw nothing and are never
     * joined.
     */
    public void drawKLine(Canvas canvas) {
        mPaint.setColor(mTextColorX);
        for (int i = 0; i < mCoordinateX.size(); i++) {
            int height;
            String xCoordinate = mCoordinateX.get(i);
            if (mData.containsKey(xCoordinate)) {
                height = formatDataToHeight(mData.get(xCoordinate));
                if (height != 0) {
                    canvas.drawCircle(mMarginWidth + mCoordinateYTextWidth +
                                    mXUnitWidth * i + mXUnitWidth / 2,
                            mTotalHeight - mMarginTextHeight - mRotatedTextHeight - height,
                            12, mPaint);//画中间点
                    // A previous point with height is joined centre to centre; a previous entry
                    // that maps to 0 gets a line down to the baseline at the shared slot edge
                    // instead.
                    if (i > 0) {
                        String xLastCoordinate = mCoordinateX.get(i - 1);
                        if (mData.containsKey(xLastCoordinate)) {
                            int lastHeight = formatDataToHeight(mData.get(xLastCoordinate));
                            if (lastHeight != 0) {//前后都有数据
                                canvas.drawLine(mMarginWidth + mCoordinateYTextWidth + mXUnitWidth * i + mXUnitWidth / 2,
                                        mTotalHeight - mMarginTextHeight - mRotatedTextHeight - height,
                                        mMarginWidth + mCoordinateYTextWidth + mXUnitWidth * i - mXUnitWidth / 2,
                                        mTotalHeight - mMarginTextHeight - mRotatedTextHeight - lastHeight,
                                        mPaint);
                            } else {//前面没数据
                                canvas.drawLine(mMarginWidth + mCoordinateYTextWidth + mXUnitWidth * i + mXUnitWidth / 2,
                                        mTotalHeight - mMarginTextHeight - mRotatedTextHeight - height,
                                        mMarginWidth + mCoordinateYTextWidth + mXUnitWidth * i,
                                        mTotalHeight - mMarginTextHeight - mRotatedTextHeight,
                                        mPaint);
                            }
                        }
                    }

                    // Only a next entry that maps to 0 is drawn from here, as a line down to the
                    // baseline at the right slot edge; a next point with height draws the join
                    // itself through its own backward check.
                    if (i < mCoordinateX.size() - 1) {
                        String xNextCoordinate = mCoordinateX.get(i + 1);
                        if (mData.containsKey(xNextCoordinate)) {
                            int nextHeight = formatDataToHeight(mData.get(xNextCoordinate));
                            if (nextHeight == 0) {//后面没数据

                                canvas.drawLine(mMarginWidth + mCoordinateYTextWidth + mXUnitWidth * i + mXUnitWidth / 2,
                                        mTotalHeight - mMarginTextHeight - mRotatedTextHeight - height,
                                        mMarginWidth + mCoordinateYTextWidth + mXUnitWidth * (i + 1),
                                        mTotalHeight - mMarginTextHeight - mRotatedTextHeight,
                                        mPaint);

                            }
                        }
                    }
                }
            }
        }
    }


    @Override
    public void onDraw(Canvas canvas) {
        canvas.drawColor(Color.TRANSPARENT);
        // The axes come first so the points and segments paint over the grid.
        drawAxis(canvas);
        drawKLine(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The helpers return the computed totals, so the reported size follows the last init call.
        int measuredHeight = (int) measureHeight(heightMeasureSpec);
        int measuredWidth = (int) measureWidth(widthMeasureSpec);
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    private float measureHeight(int measureSpec) {
        float result;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else if (specMode == MeasureSpec.AT_MOST) {
            if (mTotalHeight > specSize) {
                result = specSize;
            } else {
                result = mTotalHeight;
            }
        } else {
            result = mTotalHeight;
        }
        result = mTotalHeight;
        return result;
    }

    private float measureWidth(int measureSpec) {
        float result;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        if (specMode == MeasureSpec.AT_MOST) {
            result = specSize;
        } else if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else {
            result = mTotalWidth;
        }
        result = mTotalWidth;
        return result;
    }

}
