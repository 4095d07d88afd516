/*
 * Shows custom long toasts stretched across the bottom of the screen: a plain text one and a
 * milestone one with text, amount, icon and background colour. Each call inflates its own layout
 * and builds a new Toast, and the static toast field only keeps the latest one.
 */
package com.zalverex.run.utils;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalverex.run.R;

public class ToastUtils {

	/** 自定义Toas 实现提示 */
	private static Toast toast;

	/**
	 * Inflated afresh by each showMyToast call, with the application context, so a toast still
	 * showing keeps its own text and no Activity is held.
	 */
	private static View mToastView;

	public static void showMyToast(Context context, String showStr) {
		mToastView = LayoutInflater.from(context.getApplicationContext()).inflate(R.layout.toast_layout, null);
		TextView toastText = (TextView) mToastView.findViewById(R.id.toast_text);
		toastText.setText(showStr);
		toast = new Toast(context.getApplicationContext());
		toast.setMargin(0, 0);
		toast.setDuration(Toast.LENGTH_LONG);
		// BOTTOM combined with FILL_HORIZONTAL and zero margins stretches the toast across the
		// full screen width at the bottom edge.
		toast.setGravity(Gravity.BOTTOM | Gravity.FILL_HORIZONTAL, 0, 0);
		toast.setView(mToastView);
		toast.show();
	}

	/**
	 * Empty strings and an icon id of 0 leave the layout's own text and image in place.
	 */
	public static void showMileStoneToast(final Context context, String toastString, String toastAmount,
			int toastIcon, int toastBgColor) {

		// A fresh view each call, as in showMyToast.
		View toastRoot = LayoutInflater.from(context).inflate(R.layout.milestone_toast_layout, null);
		// The colour goes on the inner milestone_toast_layout view, while the inflated root is
		// what the toast is given to show.
		View toastView = toastRoot.findViewById(R.id.milestone_toast_layout);
		toastView.setBackgroundColor(toastBgColor);
		TextView toastText = (TextView) toastView.findViewById(R.id.milestone_text);
		if (!TextUtils.isEmpty(toastString)) {
			toastText.setText(toastString);
		}
		TextView toastAmountText = (TextView) toastView.findViewById(R.id.milestone_amount_text);
		if (!TextUtils.isEmpty(toastAmount)) {
			toastAmountText.setText(toastAmount);
		}
		ImageView toastImageView = (ImageView) toastView.findViewById(R.id.milestone_icon);
		if (toastIcon != 0) {
			toastImageView.setImageResource(toastIcon);
		}
		toast = new Toast(context.getApplicationContext());
		toast.setMargin(0, 0);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setGravity(Gravity.BOTTOM | Gravity.FILL_HORIZONTAL, 0, 0);
		toast.setView(toastRoot);
		toast.show();
	}

}
