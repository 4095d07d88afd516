/*
 * Main screen: a collapsing toolbar with a user header, a drawer holding milestone figures and
 * menu entries, a start button, and the logged-in user's running records with native ads added.
 * onCreate restores UserConfig state, builds the views in initInstances, registers a local
 * receiver for record-data changes and creates the ad client. Records flow from the content
 * provider through a CursorLoader into a RunningRecordData list and the recycler adapter.
 * onLoadFinished requests ads in proportion to the record count, and the ad listener hands the
 * results to the same adapter. A data-changed broadcast runs onRefresh, which redraws the drawer
 * and the header and forces a reload.
 */
package com.zalverex.run;

import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import com.zalverex.run.data.RunningRecordData;
import com.zalverex.run.data.UserData;
import com.zalverex.run.record.RecordListItemRecyclerAdapter;
import com.zalverex.run.record.RunningActivity;
import com.zalverex.run.settings.UiConfig;
import com.zalverex.run.settings.UserConfig;
import com.zalverex.run.usersetup.DeviceSearchActivity;
import com.zalverex.run.usersetup.LogoutDialogActivity;
import com.zalverex.run.usersetup.MilestoneView;
import com.zalverex.run.usersetup.SettingAboutActivity;
import com.zalverex.run.usersetup.UserInfoEditActivity;
import com.zalverex.run.usersetup.UserInfoHeaderView;
import com.zalverex.run.utils.RunningUtils;
import com.zalverex.run.view.UserBadge;
import com.qq.e.ads.nativ.NativeAD;
import com.qq.e.ads.nativ.NativeADDataRef;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;

import java.util.ArrayList;
import java.util.List;

public class MDMainActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    private RecyclerView mRecyclerView;

    private CollapsingToolbarLayout mToolbarLayout;

    private Toolbar mToolbar;

    private NavigationView mUserInfoPanel;

    private UserBadge mHeaderBadgeNavi;

    /**
     * Each drawer figure has its own view: setupDrawerContent looks them up and sets their titles,
     * and updateDrawerContent fills in their amounts and units.
     */
    private MilestoneView mMilestoneDistance;
    private MilestoneView mMilestoneCount;
    private MilestoneView mMilestoneSpeed;
    private MilestoneView mMilestoneOneTimeDistance;
    private MilestoneView mMilestoneOneTimeDuration;

    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;

    /**
     * This is non-null while mBroadcastReceiver is registered. onCreate registers only when it is
     * null, and onDestroy unregisters the receiver and clears the field.
     */
    private LocalBroadcastManager mBroadcastManager;

    /**
     * These two identifiers are passed to the NativeAD constructor in onCreate.
     */
    private final String APP_ID = "YOUR_APP_ID";
    private final String POST_ID = "YOUR_POST_ID";

    private UserInfoHeaderView mUserInfoHeaderView;

    private LoaderManager mLoaderManager;
    /**
     * onCreateLoader assigns this field. onRefresh forces a reload through it and skips the reload
     * while it is still null.
     */
    private CursorLoader mCursorLoader;
    private View mEmptyView;

    private RecordListItemRecyclerAdapter mRunningRecordAdapter;
    /**
     * Each load replaces this list as a whole rather than updating it in place, and the adapter
     * gets the new list through setData.
     */
    private ArrayList<RunningRecordData> mRunningRecordList = new ArrayList<>();

    private FloatingActionButton mStartButton;
    
    /**
     * Ads arrive asynchronously after loadAD. A non-empty result goes to the record adapter and
     * the list is redrawn. An empty result or a failed request leaves the list unchanged.
     */
    private NativeAD.NativeAdListener mNativeAdListener = new NativeAD.NativeAdListener() {

        @Override
        public void onADLoaded(List<NativeADDataRef> result) {
            if (mRunningRecordAdapter != null && result.size() > 0) {
                mRunningRecordAdapter.setAD(result);
                mRunningRecordAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onADStatusChanged(NativeADDataRef dataRef) {

        }

        @Override
        public void onNoAD(int errorCode) {
            Log.e("Run AD", "request add failed, error code:" + errorCode);
        }
    };
    private NativeAD mNativeAD;

    /**
     * Runs on every data-changed broadcast. It redraws the drawer milestones and the header, then
     * forceLoad queries the provider again, so onLoadFinished rebuilds the list and requests ads
     * again.
     */
    private void onRefresh() {
        updateDrawerContent();
        mUserInfoHeaderView.refresh();
        if (mCursorLoader != null) {
            mCursorLoader.forceLoad();
        }
    }

    /**
     * Unregistering here pairs with the registration in onCreate, so no refresh is delivered to
     * this receiver after the activity is destroyed.
     */
    @Override
    public void onDestroy() {
        if (mBroadcastManager != null) {
            mBroadcastManager.unregisterReceiver(mBroadcastReceiver);
            mBroadcastManager = null;
        }
        super.onDestroy();
    }

    /**
     * syncState runs after the saved state is restored, so the toolbar's home icon matches whether
     * the drawer is open.
     */
    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    private void initToolbar() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // The home item opens or closes the user panel drawer directly. The event is still
                // passed on to the superclass afterwards.
                if (mDrawerLayout.isDrawerOpen(mUserInfoPanel)) {
                    mDrawerLayout.closeDrawer(mUserInfoPanel);
                } else {
                    mDrawerLayout.openDrawer(mUserInfoPanel);
                }
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    private void initInstances() {

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        // Both accessibility description resources are passed as 0. As the drawer listener, the
        // toggle makes the home icon follow the drawer's slide.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, 0, 0);
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        // These flags make the toolbar show the home icon that onOptionsItemSelected treats as the
        // drawer switch.
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        // The collapsing layout draws no title of its own, and the header view below is refreshed
        // right away to show the current user.
        mToolbarLayout.setTitleEnabled(false);
        mUserInfoHeaderView = (UserInfoHeaderView) mToolbarLayout.findViewById(R.id.user_info_header);
        mUserInfoHeaderView.refresh();

        mStartButton = (FloatingActionButton) findViewById(R.id.start_btn);
        // This padding is in raw pixels, not dp.
        mStartButton.setPadding(20, 20, 20, 20);
        mStartButton.setOnClickListener(mOnStartRunClick);
        // The button icon is started only if it is a frame animation; any other drawable stays
        // static.
        Drawable fabFrameAnim = mStartButton.getDrawable();
        if (fabFrameAnim instanceof AnimationDrawable) {
            ((AnimationDrawable) fabFrameAnim).start();
        }
        mLayoutManager = getLayoutManager();
        mRecyclerView = (RecyclerView) findViewById(R.id.record_list);
        mRecyclerView.setLayoutManager(mLayoutManager);

        mRunningRecordAdapter = new RecordListItemRecyclerAdapter();
        mRecyclerView.setAdapter(mRunningRecordAdapter);

        // setupDrawerContent must come before updateDrawerContent, because updateDrawerContent
        // writes to the milestone views that setupDrawerContent looks up.
        mUserInfoPanel = (NavigationView) findViewById(R.id.navigation);
        setupDrawerContent();
        updateDrawerContent();

        mEmptyView = findViewById(R.id.empty_view);
        // The empty view stays hidden until the first load shows whether there are records at all.
        mEmptyView.setVisibility(View.GONE);

        mLoaderManager = getLoaderManager();
        // The loader is started last, because onLoadFinished uses mRunningRecordAdapter and
        // mEmptyView, which are set above. Loader id 0 is the only one. It is restarted, because a
        // loader kept from before a recreation would hand back its cursor, already read and closed.
        mLoaderManager.restartLoader(0, null, this);
    }

    /**
     * With no UserData, the drawer keeps whatever it showed last. Distances carry the user's unit
     * string, and the speed unit gets a leading slash, so the speed reads as time per distance
     * unit.
     */
    private void updateDrawerContent() {
        UserData result = UserConfig.getUserData();

        if (result != null) {
            mHeaderBadgeNavi.refresh();

            mMilestoneDistance.setAmount(Float.toString(result.getMilestoneTotalDistanceUnitNumber()));
            mMilestoneDistance.setUnit(result.getDistanceUnitString(this));

            mMilestoneCount.setAmount(Integer.toString(result.getMilestoneTotalCount()));

            mMilestoneSpeed.setAmount(RunningUtils.getSpeedMinuteString(this, result.getMilestoneOnetimeSpeed()));
            mMilestoneSpeed.setUnit("/" + result.getDistanceUnitString(this));

            mMilestoneOneTimeDistance.setAmount(Float.toString(result.getMilestoneOnetimeDistanceUnitNumber()));
            mMilestoneOneTimeDistance.setUnit(result.getDistanceUnitString(this));
            mMilestoneOneTimeDuration.setAmount(getDurationString(result.getMilestoneOnetimeDuration()));
        }
    }

    /**
     * Milliseconds are rounded to whole seconds and then split into hours, minutes and seconds,
     * and hours are not capped. For example, 3,725,400 ms rounds to 3725 s, giving hour 1, min
     * (3725 - 3600) / 60 = 2 and sec 3725 % 60 = 5.
     */
    private String getDurationString(long duration) {
        long durationSeconds = Math.round(duration / 1000.0);
        int hour = (int) (durationSeconds / 60 / 60);
        int min = (int) (durationSeconds - hour * 60 * 60) / 60;
        int sec = (int) (durationSeconds % 60);
        return getResources().getString(R.string.duration_number, hour, min,
                sec);
    }

    private void setupDrawerContent() {
        mHeaderBadgeNavi = (UserBadge) mUserInfoPanel.findViewById(R.id.user_badget);

        mMilestoneDistance = (MilestoneView) mUserInfoPanel.findViewById(R.id.milestone_distance);
        mMilestoneDistance.setAmountStyle(MilestoneView.AMOUNT_STYLE_BIG);
        mMilestoneDistance.setTitle(getResources().getString(R.string.total_distance));

        mMilestoneCount = (MilestoneView) mUserInfoPanel.findViewById(R.id.milestone_count);
        mMilestoneCount.setTitle(getResources().getString(R.string.running_count));

        mMilestoneSpeed = (MilestoneView) mUserInfoPanel.findViewById(R.id.milestone_speed);
        mMilestoneSpeed.setTitle(getResources().getString(R.string.fastest_speed));

        mMilestoneOneTimeDistance = (MilestoneView) mUserInfoPanel.findViewById(R.id.milestone_onetime_distance);
        mMilestoneOneTimeDistance.setTitle(getResources().getString(R.string.one_time_distance));

        mMilestoneOneTimeDuration = (MilestoneView) mUserInfoPanel.findViewById(R.id.milestone_onetime_duration);
        mMilestoneOneTimeDuration.setTitle(getResources().getString(R.string.one_time_duration));
        
        // Every item first closes the drawer and then starts its screen. Returning false means the
        // tapped item is not shown as selected.
        mUserInfoPanel.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                mDrawerLayout.closeDrawers();

                switch (menuItem.getItemId()) {
                    case R.id.navItem_about:
                        Intent aboutIntent = new Intent(MDMainActivity.this, SettingAboutActivity.class);
                        startActivity(aboutIntent);
                        break;
                    case R.id.navItem_feedback:
                        FeedbackAgent agent = new FeedbackAgent(MDMainActivity.this);
                        agent.startFeedbackActivity();
                        break;
                    case R.id.navItem_settings:
                        Intent settingsIntent = new Intent(MDMainActivity.this, UserInfoEditActivity.class);
                        // The settings screen opens in edit mode for the current login id.
                        settingsIntent.putExtra(UserInfoEditActivity.EXTRA_LOGIN_ID, UiConfig.getLoginId());
                        settingsIntent.putExtra(UserInfoEditActivity.EXTRA_IS_EDIT, true);
                        startActivity(settingsIntent);
                        break;
                    case R.id.navItem_device:
                        Intent deviceIntent = new Intent(MDMainActivity.this, DeviceSearchActivity.class);
                        startActivity(deviceIntent);
                        break;
                    case R.id.navItem_tabbed_home:
                        Intent tabbedHomeIntent = new Intent(MDMainActivity.this, MainActivity.class);
                        startActivity(tabbedHomeIntent);
                        break;
                    case R.id.navItem_logout:
                        Intent logoutIntent = new Intent(MDMainActivity.this, LogoutDialogActivity.class);
                        startActivity(logoutIntent);
                        break;
                }

                return false;
            }
        });
    }

    /**
     * The action is compared case-insensitively, and only ACTION_DATA_CHANGED is in the filter
     * registered in onCreate.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equalsIgnoreCase(RunningRecordData.ACTION_DATA_CHANGED)) {
                onRefresh();
            }

        }
    };

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // UserConfig state is saved with the activity and restored at the start of onCreate.
        UserConfig.saveInstanceState(outState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restoring comes before initInstances, because initInstances calls updateDrawerContent,
        // which reads UserConfig.getUserData.
        if (savedInstanceState != null) {
            UserConfig.restoreInstanceState(savedInstanceState);
        }

        setContentView(R.layout.md_main_activity);

        initToolbar();
        initInstances();

        // This registration pairs with the unregister in onDestroy, which also resets the field.
        if (mBroadcastManager == null) {
            mBroadcastManager = LocalBroadcastManager.getInstance(this);

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(RunningRecordData.ACTION_DATA_CHANGED);

            mBroadcastManager.registerReceiver(mBroadcastReceiver, intentFilter);
        }

        // One ad client is created per activity, and onLoadFinished calls loadAD on it with the
        // number of ads to request.
        mNativeAD = new NativeAD(this, APP_ID, POST_ID, mNativeAdListener);
    }

    private RecyclerView.LayoutManager mLayoutManager;

    private RecyclerView.LayoutManager getLayoutManager() {
        LinearLayoutManager layout = new LinearLayoutManager(this);
        layout.setOrientation(LinearLayoutManager.VERTICAL);
        return layout;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The loader is built on the application context. Its selection keeps rows whose adding_id
        // equals the current login id and whose local_deleted is 0, and the newest start_time
        // comes first. The id is concatenated into the text as an unquoted literal.
        mCursorLoader = new CursorLoader(getApplicationContext());
        mCursorLoader.setUri(RunningRecordData.CONTENT_URI);
        mCursorLoader.setSelection("adding_id = " + UiConfig.getLoginId() + " AND local_deleted = 0");
        mCursorLoader.setSortOrder("start_time desc");
        mCursorLoader.startLoading();

        return mCursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        // The cursor becomes a fresh list, the adapter is handed that list, and the adapter is
        // told that every row changed.
        mRunningRecordList = RunningRecordData.getDataListFromCursor(data);
        mRunningRecordAdapter.setData(mRunningRecordList);
        mRunningRecordAdapter.notifyDataSetChanged();
        
        // one ad for every five records
        int adRequestCount = mRunningRecordList.size() / RecordListItemRecyclerAdapter.EACH_AD_BY_ITEM_COUNT;
        // Integer division drops the remainder, so fewer records than EACH_AD_BY_ITEM_COUNT
        // request no ads. For example, with a divisor of 5, 12 records request 2 ads.
        if (adRequestCount > 0) {
            mNativeAD.loadAD(adRequestCount);
        }

        // The empty view depends only on the record count, so ads never make the list count as
        // non-empty.
        if (mRunningRecordList.size() == 0) {
            mEmptyView.setVisibility(View.VISIBLE);
        } else {
            mEmptyView.setVisibility(View.GONE);
        }
    }

    /**
     * The adapter holds the list built from the cursor, not the cursor itself, so there is nothing
     * to release here.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * The start button opens the running screen.
     */
    private View.OnClickListener mOnStartRunClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(MDMainActivity.this, RunningActivity.class);
            startActivity(intent);
        }
    };
}
