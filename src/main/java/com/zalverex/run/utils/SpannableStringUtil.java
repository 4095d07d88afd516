/*
 * Wraps text in a SpannableString and, when a drawable is given, covers the first "%i" with an
 * ImageSpan of that drawable; null or empty text yields an empty string, and text without the
 * marker stays plain.
 */
package com.zalverex.run.utils;

import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;

/** 暂时只支持一张图片 */
public class SpannableStringUtil {
	public static final String DEFAULT_REPLACE_STRING = "%i";

	/** 根据传入的drawable 合成新的SpannableString */
	public static SpannableString merge(String editString, Drawable drawable) {
		SpannableString manipulatedString;
		if (TextUtils.isEmpty(editString)) {
			manipulatedString = new SpannableString("");
		} else {
			manipulatedString = new SpannableString(editString);
			if (drawable != null) {
				int start = editString.indexOf(DEFAULT_REPLACE_STRING);
				if (start >= 0) {
					// ImageSpan draws the drawable within its current bounds, so they are set to
					// its intrinsic size first.
					drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
					ImageSpan span = new ImageSpan(drawable);
					int end = start + DEFAULT_REPLACE_STRING.length();
					manipulatedString.setSpan(span, start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
				}
			}
		}
		return manipulatedString;
	}

}
