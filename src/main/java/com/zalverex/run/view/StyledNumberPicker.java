package com.zalverex.run.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

/**
 * A NumberPicker whose value listener and formatter are handed this picker's own type, as the
 * Styled*Picker views expect. As with NumberPicker, only the user's changes reach the listener,
 * not setValue.
 */
public class StyledNumberPicker extends NumberPicker {

	public interface OnValueChangeListener {
		void onValueChange(StyledNumberPicker picker, int oldVal, int newVal);
	}

	public interface Formatter {
		String format(int value);
	}

	public StyledNumberPicker(Context context) {
		super(context);
	}

	public StyledNumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public StyledNumberPicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnValueChangedListener(final OnValueChangeListener listener) {
		super.setOnValueChangedListener(listener == null ? null : new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				listener.onValueChange(StyledNumberPicker.this, oldVal, newVal);
			}
		});
	}

	public void setFormatter(final Formatter formatter) {
		super.setFormatter(formatter == null ? null : new NumberPicker.Formatter() {
			@Override
			public String format(int value) {
				return formatter.format(value);
			}
		});
	}
}
