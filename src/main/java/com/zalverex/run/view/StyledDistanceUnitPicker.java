/*
 * A single picker that chooses kilometres (value 0) or miles (value 1). getDistanceRatio,
 * getDistanceUnitString and setDistanceRatio translate between that index and the matching
 * UserData ratio constant or label string.
 */
package com.zalverex.run.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;

import com.zalverex.run.R;
import com.zalverex.run.data.UserData;

@RemoteViews.RemoteView
public class StyledDistanceUnitPicker extends RelativeLayout {
	
	private StyledNumberPicker mUnitPicker;
	
	public StyledDistanceUnitPicker(Context context) {
		super(context);
		
		initUI(context);
	}
	
	public StyledDistanceUnitPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initUI(context);
	}
	
	public StyledDistanceUnitPicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		initUI(context);
	}

	private void initUI(Context context) {
		LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.styled_distance_unit_picker, this, true);
        
        mUnitPicker = (StyledNumberPicker)findViewById(R.id.unit_picker);
        // Two choices, shown through displayed values: index 0 is kilometres and index 1 is miles,
        // matching the order of displayValues.
        mUnitPicker.setMaxValue(1);
        mUnitPicker.setMinValue(0);
        String[] displayValues =  { getContext().getResources().getString(R.string.distance_km), 
        		getContext().getResources().getString(R.string.distance_miles) };
        mUnitPicker.setValue(0);
        mUnitPicker.setDisplayedValues(displayValues);
	}
	
	public float getDistanceRatio() {
		// Maps the picked index back to the ratio constant; setDistanceRatio does the reverse
		// mapping.
		return  (mUnitPicker.getValue() == 0 ? UserData.DISTANCE_RATIO_KM : UserData.DISTANCE_RATIO_MILE);
	}
	
	public void setDistanceRatio(float ratio) {
		// Only exactly DISTANCE_RATIO_KM selects kilometres; any other ratio selects miles.
		if(ratio == UserData.DISTANCE_RATIO_KM) {
			mUnitPicker.setValue(0);
		} else {
			mUnitPicker.setValue(1);
		}
	}
	
	public String getDistanceUnitString() {
		// Label for the same index, so it always matches the ratio returned above.
		return mUnitPicker.getValue() == 0 ? getContext().getString(R.string.distance_km) : getContext().getString(R.string.distance_miles);
	}
}
