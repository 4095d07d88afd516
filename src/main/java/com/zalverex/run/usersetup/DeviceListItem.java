/*
 * A list row that shows one found device's name. It finds its name view once its layout has been
 * inflated, and DeviceSearchActivity then fills it through setDeviceName.
 */
package com.zalverex.run.usersetup;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalverex.run.R;

public class DeviceListItem extends RelativeLayout {

    /**
     * Stays null until onFinishInflate runs, so setDeviceName works only on a row inflated from a
     * layout that holds the device_name view.
     */
    private TextView mDeviceName;

    public DeviceListItem(Context context) {
        this(context, null);
    }

    public DeviceListItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DeviceListItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initUI();
    }

    private void initUI() {
        mDeviceName = (TextView) findViewById(R.id.device_name);
    }

    public void setDeviceName(String name) {
        mDeviceName.setText(name);
    }
}
