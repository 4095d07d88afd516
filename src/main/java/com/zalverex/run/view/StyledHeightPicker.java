/*
 * A height input that keeps one value, mCmHeight, and shows it either in a cm picker or in feet
 * and inch pickers, chosen by a unit picker. An edit in either view updates mCmHeight. Switching
 * units runs updateValueRange, which rewrites every picker from mCmHeight and toggles visibility.
 * Feet and inch edits are converted through UserData.HEIGHT_RATIO_INCH and clamped to the cm
 * range.
 */
package com.zalverex.run.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;

import com.zalverex.run.R;
import com.zalverex.run.data.UserData;

@RemoteViews.RemoteView
public class StyledHeightPicker extends RelativeLayout {
	private static final int CM_HEIGHT_MIN = 61;	//Feet:2 Inch:0
	private static final int CM_HEIGHT_MAX = 241;	//Feet:7 Inch:11
	private static final int CM_HEIGHT_DEFAULT = 180;
	private StyledNumberPicker mFeetPicker;
	private StyledNumberPicker mInchPicker;
	private StyledNumberPicker mCmPicker;
	private StyledNumberPicker mUnitPicker;
	
	/**
	 * The single value both views read from and write to; setHeightCm may store a fractional
	 * value.
	 */
	private float mCmHeight = CM_HEIGHT_DEFAULT;
	
	private StyledNumberPicker.OnValueChangeListener mValueChangeListener = new StyledNumberPicker.OnValueChangeListener() {
		
		@Override
		public void onValueChange(StyledNumberPicker picker, int oldVal, int newVal) {
			if(picker == mUnitPicker) {
				updateValueRange();
			} else if(picker == mCmPicker) {
				mCmHeight = mCmPicker.getValue();
			} else if(picker == mFeetPicker || picker == mInchPicker) {
				// Total inches are converted with a rounded result, e.g. 5 feet 11 inches gives 71
				// before division.
				mCmHeight = Math.round((mFeetPicker.getValue() * 12 + mInchPicker.getValue()) / UserData.HEIGHT_RATIO_INCH);
				// Clamping keeps the value inside the cm picker's range, so later unit switches
				// can display it.
				if(mCmHeight > CM_HEIGHT_MAX) {
					mCmHeight = CM_HEIGHT_MAX;
				} else if(mCmHeight < CM_HEIGHT_MIN) {
					mCmHeight = CM_HEIGHT_MIN;
				}
			}
		}
	};
	
	public StyledHeightPicker(Context context) {
		super(context);
		
		initUI(context);
	}
	
	public StyledHeightPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initUI(context);
	}
	
	public StyledHeightPicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		initUI(context);
	}

	private void initUI(Context context) {
		LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.styled_height_picker, this, true);
        
        mFeetPicker = (StyledNumberPicker)findViewById(R.id.feet_number_picker);
        mFeetPicker.setOnValueChangedListener(mValueChangeListener);
        
        mInchPicker = (StyledNumberPicker)findViewById(R.id.inch_number_picker);
        mInchPicker.setOnValueChangedListener(mValueChangeListener);
        
        mCmPicker = (StyledNumberPicker)findViewById(R.id.cm_number_picker);
        mCmPicker.setOnValueChangedListener(mValueChangeListener);
        StyledNumberPicker.Formatter cmNumberFormatter = new StyledNumberPicker.Formatter() {
			
			@SuppressLint("DefaultLocale")
			@Override
			public String format(int value) {
				return String.format("%03d", value);
			}
		};
		mCmPicker.setFormatter(cmNumberFormatter);
        
        mUnitPicker = (StyledNumberPicker)findViewById(R.id.unit_picker);
        mUnitPicker.setOnValueChangedListener(mValueChangeListener);
        mUnitPicker.setMaxValue(1);
        mUnitPicker.setMinValue(0);
        String[] displayValues =  { getContext().getResources().getString(R.string.height_cm), 
        		getContext().getResources().getString(R.string.height_feet_inch) };
        mUnitPicker.setValue(0);
        mUnitPicker.setDisplayedValues(displayValues);        
      
        
        mCmPicker.setMaxValue(CM_HEIGHT_MAX);
        mCmPicker.setMinValue(CM_HEIGHT_MIN);
        
        int maxInch = 94;
        // 94 / 12 = 7 and 24 / 12 = 2, so the feet picker spans 2 to 7.
        int maxFeet = maxInch / 12;
        int minInch = 24;
        int minFeet = minInch / 12;
        mFeetPicker.setMaxValue(maxFeet);
        mFeetPicker.setMinValue(minFeet);
        
        int index = 0;
        // Six labels; index 0 belongs to 2 feet, matching the picker's minimum.
        String[] displayFeet = new String[maxFeet - minFeet + 1];
        for(int feet = minFeet; feet <= maxFeet; feet++) {
        	displayFeet[index++] = new StringBuilder(Integer.toString(feet)).append(getContext().getResources().getString(R.string.height_feet)).toString();
        }
        mFeetPicker.setDisplayedValues(displayFeet);
        
        mInchPicker.setMaxValue(11);
        mInchPicker.setMinValue(0);
        index = 0;
        // Twelve labels for 0 to 11 inches.
        String[] displayInch = new String[12];
        for(int inch = 0; inch <= 11; inch++) {
        	displayInch[index++] = new StringBuilder(Integer.toString(inch)).append(getContext().getResources().getString(R.string.height_inch)).toString();
        }
        mInchPicker.setDisplayedValues(displayInch);
        
        // First render uses the default 180 cm with the cm picker visible.
        updateValueRange();
	}
	
	private void updateValueRange() {
		mCmPicker.setValue(Math.round(mCmHeight * UserData.HEIGHT_RATIO_CM));
		// Total inches split into feet and remainder, e.g. 71 inches gives 5 feet 11.
		int inch = Math.round(mCmHeight * UserData.HEIGHT_RATIO_INCH);
        int feet = inch / 12;
        inch = inch % 12;
        mFeetPicker.setValue(feet);
        mInchPicker.setValue(inch);
        
        if(mUnitPicker.getValue() == 0) {
        	mCmPicker.setVisibility(View.VISIBLE);
        	mFeetPicker.setVisibility(View.GONE);
        	mInchPicker.setVisibility(View.GONE);
        } else {
        	mCmPicker.setVisibility(View.GONE);
        	mFeetPicker.setVisibility(View.VISIBLE);
        	mInchPicker.setVisibility(View.VISIBLE);        
        }
	}
	
	public int getHeightCm() {
		// Truncates any fraction, e.g. 175.6 returns 175.
		return (int)mCmHeight;
	}
	
	/**
	 * height is taken in cm; ratio only selects which unit view is shown.
	 */
	public void setHeightCm(float height, float ratio) {
		mCmHeight = height;
		// A ratio of exactly HEIGHT_RATIO_CM selects cm; anything else selects feet/inch.
		if(ratio == UserData.HEIGHT_RATIO_CM) {
			mUnitPicker.setValue(0);
		} else {
			mUnitPicker.setValue(1);
		}
		updateValueRange();
	}
	
	public String getHeightString() {
		StringBuilder sb = new StringBuilder();
		if(mUnitPicker.getValue() == 0) {
			// Uses the same truncation as getHeightCm.
			sb.append((int)mCmHeight).append(" ").append(getContext().getString(R.string.height_cm));
		} else {
			int inch = Math.round(mCmHeight * UserData.HEIGHT_RATIO_INCH);
	        int feet = inch / 12;
	        inch = inch % 12;
	        sb.append(feet).append(getContext().getString(R.string.height_feet)).append(inch).append(getContext().getString(R.string.height_inch));
		}
		
		return sb.toString();
	}
	
	public float getHeightRatio() {
		// Ratio of the unit currently shown; setHeightCm accepts it back to restore the same view.
		return (mUnitPicker.getValue() == 0 ? UserData.HEIGHT_RATIO_CM : UserData.HEIGHT_RATIO_INCH);
	}
}
