/*
 * A compound view that inflates a layout with two StyledNumberPicker children, one for hours 0-23
 * and one for minutes 0-59, and reads and writes the time through them. One shared value listener
 * turns a change in either picker into a single OnTimeChangeListener callback carrying old and new
 * hour and minute. The time can also be set from and read as an "HH:MM" string, and setTimeRange
 * narrows the hour picker's bounds.
 */
package com.zalverex.run.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;

import com.zalverex.run.R;

import java.util.Formatter;
import java.util.Locale;

/**
 * 时间选择
 *
 */
@RemoteViews.RemoteView
public class StyledTimePicker extends RelativeLayout {

    private StyledNumberPicker mHourPicker = null;
    private StyledNumberPicker mMinutePicker = null;
    /**
     * The picker is identified by reference; the picker that did not change reports its current
     * value as both old and new, so minute 30 to 31 at hour 7 gives (7, 7, 30, 31).
     */
    private StyledNumberPicker.OnValueChangeListener mValueChangeListener = new StyledNumberPicker.OnValueChangeListener() {
        @Override
        public void onValueChange(StyledNumberPicker picker, int oldVal, int newVal) {

            if (null == mOnTimeChangeListener) {
                return;
            }

            if (picker == mHourPicker) {
                mOnTimeChangeListener.onTimeChange(StyledTimePicker.this, oldVal, newVal, mMinutePicker.getValue(), mMinutePicker.getValue());
            }
            else if (picker == mMinutePicker) {
                mOnTimeChangeListener.onTimeChange(StyledTimePicker.this, mHourPicker.getValue(), mHourPicker.getValue(), oldVal, newVal);
            }
        }
    };

    public interface OnTimeChangeListener {
        void onTimeChange(StyledTimePicker timePicker, int oldHour, int newHour, int oldMin, int newMin);
    }
    private OnTimeChangeListener mOnTimeChangeListener = null;

    public StyledTimePicker(Context context) {
        super(context);
        initUI(context);
    }

    public StyledTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        initUI(context);
    }

    public StyledTimePicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initUI(context);
    }

    private void initUI(Context context) {
        // 初始化UI
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is attached to this view, and the lookups below rely on it containing
        // hour_picker and minute_picker.
        layoutInflater.inflate(R.layout.styled_time_picker, this, true);

        // 整点
        mHourPicker = (StyledNumberPicker)findViewById(R.id.hour_picker);
        mHourPicker.setMaxValue(23);
        mHourPicker.setMinValue(0);
        mHourPicker.setOnValueChangedListener(mValueChangeListener);

        // 分钟
        mMinutePicker = (StyledNumberPicker)findViewById(R.id.minute_picker);
        mMinutePicker.setMaxValue(59);
        mMinutePicker.setMinValue(0);
        mMinutePicker.setOnValueChangedListener(mValueChangeListener);
    }

    /**
     * 设置改值监听器
     * @param listener OnTimeChangeListener
     */
    public void setOnTimeChangeListener(OnTimeChangeListener listener) {
        mOnTimeChangeListener = listener;
    }

    /**
     * 设置时间范围
     * @param begin 开始小时　(0-23)
     * @param end 结束小时 (0-23)
     */
    public void setTimeRange(int begin, int end) {
        // An end of 0 or less, or 23 or more, means 23, and end is reassigned so begin is checked
        // against it. A begin of 0 or less, 23 or more, or not below end means 0. Examples: (8,
        // 20) gives 8-20, (20, 8) gives 0-8, (5, 0) gives 5-23.
        if (end >= 23 || end <= 0) {
            end = 23;
            mHourPicker.setMaxValue(23);
        }
        else {
            mHourPicker.setMaxValue(end);
        }

        if (begin >= end || begin >= 23 || begin <= 0) {
            mHourPicker.setMinValue(0);
        }
        else {
            mHourPicker.setMinValue(begin);
        }
    }

    /**
     * 获取小时
     * @return {0-23}
     */
    public int getHour() {
        return mHourPicker.getValue();
    }

    /**
     * 获取分钟
     * @return {0-59}
     */
    public int getMinute() {
        return mMinutePicker.getValue();
    }


    /**
     * 设置时间
     * @param time 字符串，小时:分钟 ，格式： 07:30
     */
    public void setTimeString(String time) {
        // "07:30" splits into "07" and "30", giving 7 and 30. A string with no colon throws at
        // numbers[1] and a non-numeric part throws NumberFormatException; a part out of range
        // leaves only that picker unchanged.
        String[] numbers = time.split(":");
        int hour = Integer.valueOf(numbers[0]);
        int minute = Integer.valueOf(numbers[1]);
        
        if (hour >= 0 && hour <= 23) {
            mHourPicker.setValue(hour);
        }

        if (minute >= 0 && minute <= 59) {
            mMinutePicker.setValue(minute);
        }
    }

    /**
     * 获取时间字符串
     * @return 'HH:MM'
     */
    public String getTimeString() {
        // Each field is padded to two digits, so 7 and 5 give "07:05"; toString returns the
        // builder's contents.
        Locale locale = Locale.getDefault();
        StringBuilder builder = new StringBuilder();
        Formatter fmt = new Formatter(builder, locale);
        fmt.format("%02d:%02d", mHourPicker.getValue(), mMinutePicker.getValue());
        return fmt.toString();
    }
}
