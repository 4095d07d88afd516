/*
 * A date input built from three number pickers: year from 1930 to the current year, month 1 to 12,
 * and day. Changing the year or month recomputes the day range so it matches that month's length.
 * Pickers start at the current year and month. Reads and writes go through Calendar, converting
 * the pickers' 1-based months to Calendar's 0-based months; times come from the current clock and
 * default time zone.
 */
package com.zalverex.run.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;

import com.zalverex.run.R;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

@RemoteViews.RemoteView
public class StyledDatePicker extends RelativeLayout {
	private static final int MIN_YEAR = 1930;
	private StyledNumberPicker mYearPicker;
	private StyledNumberPicker mMonthPicker;
	private StyledNumberPicker mDayPicker;
	
	private StyledNumberPicker.OnValueChangeListener mValueChangeListener = new StyledNumberPicker.OnValueChangeListener() {
		
		@Override
		public void onValueChange(StyledNumberPicker picker, int oldVal, int newVal) {
			if(picker == mYearPicker || picker == mMonthPicker) {			
				updateDayValueRange();
			}
		}
	};
	
	public StyledDatePicker(Context context) {
		super(context);
		
		initUI(context);
	}
	
	public StyledDatePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initUI(context);
	}
	
	public StyledDatePicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		initUI(context);
	}
	
	private void initUI(Context context) {
		LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.styled_date_picker, this, true);
        
        Calendar cal  = Calendar.getInstance();
                
        mYearPicker = (StyledNumberPicker)findViewById(R.id.year_number_picker);
        mYearPicker.setOnValueChangedListener(mValueChangeListener);
        StyledNumberPicker.Formatter yearNumberFormatter = new StyledNumberPicker.Formatter() {
			
			@SuppressLint("DefaultLocale")
			@Override
			public String format(int value) {
				// Zero-pads to four digits, e.g. 987 shows as "0987".
				return String.format("%04d", value);
			}
		};
		mYearPicker.setFormatter(yearNumberFormatter);
		mYearPicker.setMaxValue(cal.get(Calendar.YEAR));
		mYearPicker.setMinValue(MIN_YEAR);
		mYearPicker.setValue(cal.get(Calendar.YEAR));
		
		mMonthPicker = (StyledNumberPicker)findViewById(R.id.month_number_picker);
		mMonthPicker.setOnValueChangedListener(mValueChangeListener);
		mMonthPicker.setMaxValue(Calendar.DECEMBER + 1);
		mMonthPicker.setMinValue(Calendar.JANUARY + 1);
		// Calendar.MONTH is 0-based, so +1 gives the 1 to 12 shown by the picker.
		mMonthPicker.setValue(cal.get(Calendar.MONTH) + 1);
		
		mDayPicker = (StyledNumberPicker)findViewById(R.id.day_number_picker);
		mDayPicker.setOnValueChangedListener(mValueChangeListener);
		
		// Runs after year and month have values, since the day range is derived from both.
		updateDayValueRange();
	}
	
	private void updateDayValueRange() {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, mYearPicker.getValue());
		cal.set(Calendar.MONTH, mMonthPicker.getValue() - 1);
		// Setting day 1 stops lenient rollover; if today is the 31st and February is picked, the
		// 31st would roll into March, and getActualMaximum would report March's 31 instead of
		// February's length.
		cal.set(Calendar.DAY_OF_MONTH, 1);
		
		mDayPicker.setMaxValue(cal.getActualMaximum(Calendar.DAY_OF_MONTH));
		mDayPicker.setMinValue(cal.getActualMinimum(Calendar.DAY_OF_MONTH));
	}
	
	public long getDateMillis() {
		// Only the date fields are replaced, so the result keeps the current time of day.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, mYearPicker.getValue());
		cal.set(Calendar.MONTH, mMonthPicker.getValue() - 1);
		cal.set(Calendar.DAY_OF_MONTH, mDayPicker.getValue());
		
		return cal.getTimeInMillis();
	}
	
	public String getDateString() {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, mYearPicker.getValue());
		cal.set(Calendar.MONTH, mMonthPicker.getValue() - 1);
		cal.set(Calendar.DAY_OF_MONTH, mDayPicker.getValue());
		Date date = cal.getTime();
		
		// Default style for the default locale.
		DateFormat df = DateFormat.getDateInstance();
		
		return df.format(date);
	}
	
	public void setDate(long timeMillis) {
		Calendar cal = Calendar.getInstance();
		// The year, month and day are read in the default time zone.
		cal.setTimeInMillis(timeMillis);
		int year = cal.get(Calendar.YEAR);
		mYearPicker.setValue(year);
		int month = cal.get(Calendar.MONTH) + 1;
		mMonthPicker.setValue(month);
		int day = cal.get(Calendar.DAY_OF_MONTH);
		mDayPicker.setValue(day);
	}
}
