/*
 * Tabbed home screen: a ViewPager holds three fragment pages (user info, running records,
 * settings), and three image-button tabs sit alongside it. mFragmentList fixes the page order and
 * the pager adapter reads from it. Each tab click jumps to its page index, and the page-change
 * listener selects the matching tab by comparing fragments by identity. The records fragment gets
 * a listener that tells the user-info fragment to redraw when user data changes. UserConfig state
 * is saved and restored with the activity, and onResume reports to the analytics agent and checks
 * Wi-Fi.
 */
package com.zalverex.run;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;

import com.zalverex.run.record.RunningRecordFragment;
import com.zalverex.run.settings.UserConfig;
import com.zalverex.run.usersetup.UserInfoFragment;
import com.zalverex.run.usersetup.UserSettingsFragment;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class MainActivity extends FragmentActivity {

    private FragmentManager mFragmentManager;

    private MyFragmentPagerAdapter mAdapter;

    private ViewPager mFragmentContainer;

    private UserInfoFragment mUserInfoFragment;

    private RunningRecordFragment mRunningRecordFragment;

    private UserSettingsFragment mUserSettingsFragment;

    private MyOnPageChangeListener mPageListener;

    private ImageButton mUserTab;
    private ImageButton mRecordTab;
    private ImageButton mSetupTab;

    /**
     * Page order is 0 user info, 1 records, 2 settings. The tab listeners and the restoredPage
     * calls use these indices, so reordering the list means changing them as well.
     */
    private ArrayList<Fragment> mFragmentList = new ArrayList<Fragment>();
    
    private View.OnClickListener mOnUserTabClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            mFragmentContainer.setCurrentItem(0);
        }
    };

    private View.OnClickListener mOnRecordClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            mFragmentContainer.setCurrentItem(1);
        }
    };

    private View.OnClickListener mOnSetupClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            mFragmentContainer.setCurrentItem(2);
        }
    };

    /**
     * Reads its pages from the outer mFragmentList. FragmentPagerAdapter calls getItem only when
     * no fragment exists yet under the page's tag.
     */
    private class MyFragmentPagerAdapter extends FragmentPagerAdapter {

        public MyFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }
        
        public MyFragmentPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
            super(fm);
        }

        @Override
        public int getCount() {

            return mFragmentList.size();
        }

        @Override
        public Fragment getItem(int position) {

            return mFragmentList.get(position);
        }

        /**
         * The default answer keeps every page at its position, so notifyDataSetChanged does not
         * recreate the existing pages.
         */
        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }
    }

    private class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        /**
         * Comparison is by identity, so a page that is none of the three fields leaves the tabs
         * unchanged.
         */
        @Override
        public void onPageSelected(int position) {

            if (mFragmentList.get(position) == mUserInfoFragment) {
                mRecordTab.setSelected(false);
                mSetupTab.setSelected(false);
                mUserTab.setSelected(true);

            } else if (mFragmentList.get(position) == mRunningRecordFragment) {
                mRecordTab.setSelected(true);
                mSetupTab.setSelected(false);
                mUserTab.setSelected(false);

            } else if (mFragmentList.get(position) == mUserSettingsFragment) {
                mRecordTab.setSelected(false);
                mSetupTab.setSelected(true);
                mUserTab.setSelected(false);
            }
        }
    }

    /**
     * Set on the records fragment in onCreate, after mUserInfoFragment has been assigned. The null
     * check guards any call that comes earlier.
     */
    private UserConfig.OnUserDataChangeListener mOnUserDataChanged = new UserConfig.OnUserDataChangeListener() {

        @Override
        public void onUserDataChanged() {

            if (mUserInfoFragment != null) {
                mUserInfoFragment.updateUserInfo();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restored before setContentView, so everything built below sees the saved UserConfig
        // state.
        if (savedInstanceState != null) {
            UserConfig.restoreInstanceState(savedInstanceState);
        }

        setContentView(R.layout.main_activity);

        mFragmentContainer = (ViewPager) findViewById(R.id.fragment_contenter);

        // After a recreation the fragment manager has restored the pages under the adapter's tags,
        // and the pager shows those without calling getItem, so they are taken over here.
        mFragmentManager = getSupportFragmentManager();
        Fragment page = restoredPage(0);
        mUserInfoFragment = page != null ? (UserInfoFragment) page : new UserInfoFragment();

        page = restoredPage(1);
        mRunningRecordFragment = page != null ? (RunningRecordFragment) page : new RunningRecordFragment();
        // The listener is set whether the fragment was restored or created new, so it always
        // points at this activity's listener.
        mRunningRecordFragment.setOnUserDataChangeListener(mOnUserDataChanged);

        page = restoredPage(2);
        mUserSettingsFragment = page != null ? (UserSettingsFragment) page : new UserSettingsFragment();

        // The list is filled before the adapter is set, because the pager asks the adapter for
        // getCount and its pages as soon as it has one.
        mFragmentList.clear();
        mFragmentList.add(mUserInfoFragment);
        mFragmentList.add(mRunningRecordFragment);
        mFragmentList.add(mUserSettingsFragment);

        mAdapter = new MyFragmentPagerAdapter(mFragmentManager);
        mFragmentContainer.setAdapter(mAdapter);
        mPageListener = new MyOnPageChangeListener();
        mFragmentContainer.setOnPageChangeListener(mPageListener);

        mUserTab = (ImageButton)findViewById(R.id.tab_user_info);
        // The user tab starts selected to match page 0.
        mUserTab.setSelected(true);
        mUserTab.setOnClickListener(mOnUserTabClick);
        mRecordTab = (ImageButton)findViewById(R.id.tab_record);
        mRecordTab.setSelected(false);
        mRecordTab.setOnClickListener(mOnRecordClick);
        mSetupTab = (ImageButton)findViewById(R.id.tab_setup);
        mSetupTab.setSelected(false);
        mSetupTab.setOnClickListener(mOnSetupClick);
    }

    // The tag FragmentPagerAdapter gives the fragment of a page in this pager.
    private Fragment restoredPage(int position) {
        return mFragmentManager.findFragmentByTag("android:switcher:" + R.id.fragment_contenter + ":" + position);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        UserConfig.saveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        
        // Reads the Wi-Fi state and a time one hour back, 1000 * 60 * 60 = 3,600,000 ms. The last
        // cloud sync time is read only while Wi-Fi is connected or connecting.
        ConnectivityManager connectManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        boolean isWifiConnected = connectManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
                .isConnectedOrConnecting();

        long lastHour = System.currentTimeMillis() - 1000 * 60 * 60;
        if (isWifiConnected) {
            long lastCloudSyncTime = UserConfig.getUserData().getLastCloudSyncTime();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
