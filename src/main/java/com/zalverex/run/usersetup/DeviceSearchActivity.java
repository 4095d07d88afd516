/*
 * Lists the devices a BLE search reports, one row per distinct address, in the order each was
 * first found. Binding the BLE service resets the shared list, address map and row cache, then
 * starts a search. Each result is checked against the map and, if its address is new, appended to
 * the list, and the adapter is told to redraw. The adapter reads the same list and builds each row
 * once, keeping it in the row cache by position.
 */
package com.zalverex.run.usersetup;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.zalverex.run.R;
import com.zalverex.run.ble.BleActivity;
import com.zalverex.run.view.TitleView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * <p>
 * device search activity, lists the devices found by the BLE scan
 * <p>
 */
public class DeviceSearchActivity extends BleActivity {

    /**
     * Backs the adapter. Devices are only ever appended, so a position keeps the same device until
     * the next reset.
     */
    private ArrayList<WatchDevice> mDevices = new ArrayList<WatchDevice>();

    /**
     * Keyed by device address and used only to tell whether an address is already listed.
     */
    private LinkedHashMap<String, WatchDevice> mDeviceMap = new LinkedHashMap<String, WatchDevice>();


    private TitleView mTitleView;

    private ListView mDeviceList;

    private DeviceAdapter mDeviceAdapter;

    /**
     * Rows already built, keyed by list position. Reusing them is correct only because positions
     * never shift between resets.
     */
    private HashMap<Integer, DeviceListItem> mListHolder = new HashMap<Integer, DeviceListItem>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dev_search_activity);
        mTitleView = (TitleView) findViewById(R.id.info_title);
        mTitleView.updateLeftButton(R.drawable.arrow_left, mOnTitleBackButtonClick);
        mTitleView.setTitle(getResources().getString(R.string.select_dev));
        mDeviceAdapter = new DeviceAdapter(DeviceSearchActivity.this);
        mDeviceList = (ListView) findViewById(R.id.device_list);
        mDeviceList.setAdapter(mDeviceAdapter);

    }

    @Override
    protected void onBleServiceBind() {
        super.onBleServiceBind();
        // Clear the list, the dedup map and cached rows before each new search, so devices found
        // earlier are added again once.
        mDevices.clear();
        mDeviceMap.clear();
        mListHolder.clear();
        mDeviceAdapter.notifyDataSetChanged();
        searchDev();
    }

    @Override
    protected void onBleSearchSuccessed(String deviceName, String deviceAddr) {
        super.onBleSearchSuccessed(deviceName, deviceAddr);
        WatchDevice device = new WatchDevice(deviceName, deviceAddr);
        // Later reports of a known address are dropped, even with a different name, so the first
        // name found stays on screen. For example, reports of A, then B, then A again give two
        // rows.
        if (!mDeviceMap.containsKey(deviceAddr)) {
            mDeviceMap.put(deviceAddr, device);
            mDevices.add(device);
            mDeviceAdapter.notifyDataSetChanged();
        }
    }

    private class DeviceAdapter extends BaseAdapter {

        private LayoutInflater mLayoutInflater;

        public DeviceAdapter(Context context) {
            mLayoutInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mDevices.size();
        }

        @Override
        public WatchDevice getItem(int position) {
            return mDevices.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View rowView;
            DeviceListItem infoItem;
            // The item id is the position, so the row built for position 0 is handed back for
            // position 0 every time, and convertView is never used.
            if (mListHolder.containsKey((int) getItemId(position))) {
                rowView = mListHolder.get((int) getItemId(position));
            } else {
                // Inflated without a parent. The name is set only here, when the row is first
                // made.
                infoItem = (DeviceListItem) mLayoutInflater.inflate(R.layout.device_list_item, null);
                WatchDevice device = mDevices.get(position);
                infoItem.setDeviceName(device.getName());
                mListHolder.put((int) getItemId(position), infoItem);
                rowView = infoItem;
            }

            return rowView;
        }
    }

    private View.OnClickListener mOnTitleBackButtonClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            finish();
            // Called right after finish so the screen closes with the left slide animations
            // instead of the default ones.
            overridePendingTransition(R.anim.anim_left_entry, R.anim.anim_left_exit);
        }
    };
}
