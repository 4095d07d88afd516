/*
 * Lists the logged-in user's running records, newest first, grouped by month. A divider sits above
 * the first record of each month, and a pinned header shows the month at the top of the screen. A
 * CursorLoader queries the records, onLoadFinished swaps in the new list, and the scroll listener
 * recomputes the header's month totals and pushes the header up as the next month's divider
 * arrives. Rows report their option-panel state through a delete listener, and the fragment
 * remembers which start times have open panels so recycled rows are redrawn correctly. A deletion
 * forces a reload and notifies the registered user-data listener.
 */
package com.zalverex.run.record;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalverex.run.R;
import com.zalverex.run.data.RunningRecordData;
import com.zalverex.run.data.UserData;
import com.zalverex.run.settings.UiConfig;
import com.zalverex.run.settings.UserConfig;
import com.zalverex.run.utils.RunningUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class RunningRecordFragment extends Fragment implements
		LoaderManager.LoaderCallbacks<Cursor> {
	private ListView mDailyRecordListView;
	private View mRecordListHeaderView;
	private RecordListAdapter mRecordListAdapter;
	/**
	 * Ordered by start time descending, as the loader sorts it; the month grouping relies on
	 * records of one month being adjacent.
	 */
	private ArrayList<RunningRecordData> mRunningRecordList = new ArrayList<RunningRecordData>();
	/**
	 * Start times of rows whose option panel is open. They are kept here because row views are
	 * recycled and lose that state.
	 */
	private ArrayList<Long> mDeleteButtonShowList = new ArrayList<Long>();
	private UserConfig.OnUserDataChangeListener mOnUserRecordChanged;
	private LoaderManager mLoaderManager;
	private CursorLoader mCursorLoader;
	/**
	 * The month key (from monthOf) that the header currently shows; -1 matches no month, so it
	 * forces a recompute.
	 */
	private int mHeaderDisplayMonth = -1;
	private ImageView mTitleLogo;
	private Button mRunButton;
	private View mTabDay;
	private View mTabWeek;
	private View mTabMonth;
	private int mCurrentTab = TAB_DAY;
	private static final int TAB_DAY = 0;
	private static final int TAB_WEEK = 1;
	private static final int TAB_MONTH = 2;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.running_record_fragment, null);

		mDailyRecordListView = (ListView) rootView
				.findViewById(R.id.running_record_list);
		mRecordListHeaderView = rootView
				.findViewById(R.id.running_record_header);

		mTitleLogo = (ImageView) rootView.findViewById(R.id.title_logo);
		int lightColor = getResources().getColor(R.color.theme_accent_color);
		mTitleLogo.setColorFilter(lightColor, PorterDuff.Mode.SRC_IN);

		mTabDay = rootView.findViewById(R.id.run_record_day);
		mTabDay.setSelected(true);
		mTabWeek = rootView.findViewById(R.id.run_record_week);
		mTabMonth = rootView.findViewById(R.id.run_record_month);
		mTabDay.setOnTouchListener(mTabTouchListener);
		mTabWeek.setOnTouchListener(mTabTouchListener);
		mTabMonth.setOnTouchListener(mTabTouchListener);

		mRecordListAdapter = new RecordListAdapter();
		mDailyRecordListView.setAdapter(mRecordListAdapter);
		mDailyRecordListView.setOnScrollListener(mOnRecordListScrollListener);
		mRunButton = (Button) rootView.findViewById(R.id.run_button);
		mRunButton.setOnClickListener(mOnRunClick);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// restartLoader with id 0 calls onCreateLoader, which stores its loader in mCursorLoader
		// for later forced reloads.
		mLoaderManager = getActivity().getLoaderManager();
		mLoaderManager.restartLoader(0, null, this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Null before the first onCreateLoader; after that, each resume reloads the records.
		if (mCursorLoader != null) {
			mCursorLoader.forceLoad();
		}
	}

	private View.OnTouchListener mTabTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// The selection changes on the down event. Returning false leaves the rest of the
			// touch to the tab view's own handling.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				int selected_tab = TAB_DAY;
				if (v == mTabDay) {
					selected_tab = TAB_DAY;
				} else if (v == mTabWeek) {
					selected_tab = TAB_WEEK;
				} else if (v == mTabMonth) {
					selected_tab = TAB_MONTH;
				}
				// Only the touched tab stays selected; touching the current tab changes nothing.
				if (selected_tab != mCurrentTab) {
					mCurrentTab = selected_tab;
					mTabDay.setSelected(false);
					mTabWeek.setSelected(false);
					mTabMonth.setSelected(false);
					v.setSelected(true);
				}
			}

			return false;
		}
	};

	public void setOnUserDataChangeListener(UserConfig.OnUserDataChangeListener listener) {
		mOnUserRecordChanged = listener;
	}

	/**
	 * The month of the calendar's time, counted with its year, so the same month in different
	 * years is another month.
	 */
	private static int monthOf(Calendar cal) {
		// year*12+month turns consecutive months into consecutive integers, so December and the
		// following January differ by one rather than by eleven.
		return cal.get(Calendar.YEAR) * 12 + cal.get(Calendar.MONTH);
	}

	/**
	 * True when the two records start in different months; the adapter and the scroll listener use
	 * it to find a month's first record.
	 */
	private boolean needAddDivider(RunningRecordData thisRecord,
			RunningRecordData lastRecord) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(thisRecord.getRunningStartTime());
		int thisMonth = monthOf(cal);
		cal.setTimeInMillis(lastRecord.getRunningStartTime());
		int lastMonth = monthOf(cal);
		return thisMonth != lastMonth;
	}

	private RecordListItemView.RecordDeleteListener mRecordDeleteListener = new RecordListItemView.RecordDeleteListener() {
		@Override
		public void onRecordDeleted(long recordTime) {
			// Reloads so the deleted record leaves the list, then tells the owner that the user's
			// data changed.
			if (mCursorLoader != null) {
				mCursorLoader.forceLoad();
			}
			if (mOnUserRecordChanged != null) {
				mOnUserRecordChanged.onUserDataChanged();
			}
		}

		@Override
		public void onRecordDeleteButtonShow(long recordTime) {
			// A repeated show for the same time adds a second entry, and each hide removes only
			// one.
			mDeleteButtonShowList.add(recordTime);
		}

		@Override
		public void onRecordDeleteButtonHide(long recordTime) {
			// The long is boxed here, so this removes an entry by value, not by index.
			mDeleteButtonShowList.remove(recordTime);
		}
	};

	private AbsListView.OnScrollListener mOnRecordListScrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public void onScroll(AbsListView listView, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// An empty list leaves the header in its last state.
			if (totalItemCount > 0) {
				long firstItemStartTime = mRecordListAdapter.getItem(
						firstVisibleItem).getRunningStartTime();
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(firstItemStartTime);
				int firstVisibleMonth = monthOf(cal);
				// Recomputes only when the top month changes or the header is not yet visible; the
				// totals cover every record of that month in the list.
				if (firstVisibleMonth != mHeaderDisplayMonth
						|| mRecordListHeaderView.getVisibility() != View.VISIBLE) {
					mHeaderDisplayMonth = firstVisibleMonth;
					float distance = 0;
					long duration = 0;
					for (int index = 0; index < mRunningRecordList
							.size(); index++) {
						RunningRecordData record = mRecordListAdapter
								.getItem(index);
						cal.setTimeInMillis(record.getRunningStartTime());
						int recordMonth = monthOf(cal);
						if (recordMonth == firstVisibleMonth) {
							distance += record.getDistance();
							duration += record.getRunningDuration();
						}
					}
					// Example: 10 over 3,000,000 ms gives 60000*10/3000000 = 0.2 per minute.
					float speed = 60 * 1000 * distance / duration;
					showHeader(firstItemStartTime, speed, distance);
				}

				// Push-up effect: when the record below the top one starts a new month, its
				// divider meets the header. With a header height of 60 and that row's top at 20,
				// the header moves up by 40. Once the row sits lower than the header's height, the
				// header returns to 0.
				if (firstVisibleItem > 0
						&& totalItemCount > firstVisibleItem + 1) {
					RunningRecordData firstData = mRecordListAdapter.getItem(firstVisibleItem);
					RunningRecordData secondData = mRecordListAdapter.getItem(firstVisibleItem + 1);
					if (needAddDivider(secondData, firstData)) {
						// Child 1 is the second row on screen, the one that shows secondData.
						View item = listView.getChildAt(1);
						int secondVisibleItemY = item.getTop();
						if (secondVisibleItemY < mRecordListHeaderView
								.getHeight()) {
							float translationY = secondVisibleItemY
									- mRecordListHeaderView.getHeight();
							mRecordListHeaderView.setTranslationY(translationY);
						} else {
							mRecordListHeaderView.setTranslationY(0);
						}
					} else {
						mRecordListHeaderView.setTranslationY(0);
					}
				}
			}
		}
	};

	private View.OnClickListener mOnRunClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getActivity(), RunningActivity.class);
			startActivity(intent);
		}
	};

	private class RecordListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mRunningRecordList.size();
		}

		@Override
		public RunningRecordData getItem(int position) {
			return mRunningRecordList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return mRunningRecordList.get(position).getRunningStartTime();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are reused across positions, so every piece of state below is reset for the new
			// record.
			RecordListItemView listItem = (RecordListItemView) convertView;
			if (listItem == null) {
				listItem = new RecordListItemView(getActivity());
				// Set once per row view; recycled rows keep the same listener.
				listItem.setDeleteListener(mRecordDeleteListener);
			}
			listItem.setData(getItem(position));
			// Panels are set without animation so that a rebound row shows its record's saved
			// state at once.
			if (mDeleteButtonShowList.contains(getItem(position)
					.getRunningStartTime())) {
				listItem.showOptionPanel(false);
			} else {
				listItem.hideOptionPanel(false);
			}

			// Position 0 always opens a group; any later row opens one when its month differs from
			// the row above.
			if (position == 0
					|| needAddDivider(getItem(position), getItem(position - 1))) {
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(getItem(position).getRunningStartTime());
				int thisMonth = monthOf(cal);
				float distance = 0;
				long duration = 0;
				// Sums forward until the month changes, which works because the list is sorted by
				// start time.
				for (int index = position; index < mRunningRecordList.size(); index++) {
					RunningRecordData record = getItem(index);
					cal.setTimeInMillis(record.getRunningStartTime());
					int recordMonth = monthOf(cal);
					if (recordMonth != thisMonth) {
						break;
					}
					distance += record.getDistance();
					duration += record.getRunningDuration();
				}
				float speed = 60 * 1000 * distance / duration;
				listItem.showDivider(getItem(position).getRunningStartTime(),
						speed, distance);
			} else {
				listItem.hideDivider();
			}
			return listItem;
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		mCursorLoader = new CursorLoader(getActivity().getApplicationContext());
		mCursorLoader.setUri(RunningRecordData.CONTENT_URI);
		// Selects only this login id's records that are not marked as locally deleted, newest
		// first.
		mCursorLoader.setSelection("adding_id = "
				+ UiConfig.getLoginId() + " AND local_deleted = 0");
		mCursorLoader.setSortOrder("start_time desc");
		mCursorLoader.startLoading();
		return mCursorLoader;
	};

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// The adapter reads this field on every call, so it sees the new list once notified.
		mRunningRecordList = RunningRecordData.getDataListFromCursor(data);
		// The next scroll callback recomputes the header's totals from the new list.
		mHeaderDisplayMonth = -1;
		mRecordListAdapter.notifyDataSetChanged();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	/**
	 * Fills the pinned header the same way the row dividers are filled: month name, speed, and
	 * distance to one decimal in the user's unit.
	 */
	public void showHeader(long dateOfFirstRecord, float speed, float distance) {
		mRecordListHeaderView.setVisibility(View.VISIBLE);
		UserData userData = UserConfig.getUserData();
		if (userData != null) {
			TextView timeText = (TextView) mRecordListHeaderView
					.findViewById(R.id.divider_time);
			Date runningMonth = new Date(dateOfFirstRecord);
			timeText.setText(DateFormat.format("MMM", runningMonth).toString());

			TextView speedText = (TextView) mRecordListHeaderView
					.findViewById(R.id.divider_speed);
			speedText.setText(RunningUtils.getSpeedString(getActivity(), speed));

			TextView distanceText = (TextView) mRecordListHeaderView
					.findViewById(R.id.divider_distance);
			float displayDistance = Math.round(userData.getDistanceRatio()
					* distance * 10) / 10.0f;
			String distanceUnit = userData.getDistanceUnitString(getActivity());
			distanceText.setText(Float.toString(displayDistance)
					+ distanceUnit);
		}
	}
}
