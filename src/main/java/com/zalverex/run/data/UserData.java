/*
 * Holds one user's profile (nick name, birthday, gender, height, weight, chosen units) together
 * with running milestone figures, and turns stored values into display strings. An instance starts
 * from constructor defaults and is then filled either row by row from a database Cursor or from a
 * Bundle. saveInstanceState and restoreFromInstanceState form a pair keyed by the UserDataTable
 * column names. Height and weight stay in cm and kg, and distances stay unconverted; each ratio
 * field picks a display unit and is multiplied in only when a string or unit number is produced.
 * The three ratio setters reduce any input to one of two constants, so the exact float comparisons
 * in the formatters only ever meet those constants.
 */
package com.zalverex.run.data;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.zalverex.run.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Plain mutable holder. Every setter stores its argument unchecked, except the three ratio
 * setters, which normalize.
 */
public class UserData {

    public static final int GENDER_MALE = 1;

    public static final int GENDER_FEMALE = 0;

    /**
     * Distance ratios are multipliers applied to a stored distance: 1 keeps kilometres, and the
     * mile value converts kilometres to miles, so 10 km becomes about 6.21.
     */
    public static final float DISTANCE_RATIO_KM = 1f;
    public static final float DISTANCE_RATIO_MILE = 0.6213712f;

    public static final float HEIGHT_RATIO_CM = 1f;
    /**
     * Inches per centimetre. getHeightString multiplies the stored cm height by this and then
     * splits the result into feet and inches.
     */
    public static final float HEIGHT_RATIO_INCH = 0.3937f;

    public static final float WEIGHT_RATIO_KG = 1f;
    /**
     * Pounds per kilogram. It is applied to the stored kg weight only when building the weight
     * string.
     */
    public static final float WEIGHT_RATIO_POUND = 2.2046f;

    private long mAddingId = ADDING_ID_INVALID;
    private String mNickName = "";
    private long mBirthDay;
    private int mGender; //0 - female, 1 - male
    private float mHeight; //unit cm
    private float mHeightRatio; //1 - cm, 0.3937 - inch
    private float mWeight; //unit kg
    private float mWeightRatio; //1 - kg, 2.2046 - pound
    /**
     * Holds either DISTANCE_RATIO_KM or DISTANCE_RATIO_MILE. setDistanceRatio guarantees that, and
     * the UnitNumber getters multiply it into the stored milestone distances.
     */
    private float mDistanceRatio;

    /**
     * Single-run bests, stored as given. Only the distance has a unit-converting getter; speed and
     * duration are returned raw.
     */
    private float mMilestoneOnetimeDistance;
    private float mMilestoneOnetimeSpeed;
    private long mMilestoneOnetimeDuration;

    /**
     * Filled from the MILESTONE_FIRST_START_TIME column and Bundle key, whose name differs from
     * this field's.
     */
    private long mMilestoneFirstRunMillis;
    private int mMilestoneTotalCount;//running total count(times)
    private long mMilestoneTotalDuration;
    private float mMilestoneTotalDistance;

    private long mLastCloudSyncTime;//record the last time to sync with server
    
    //-1, no valid id assigned
    public static final long ADDING_ID_INVALID = -1;
    //9527, it is an temp use, using 9527
    public static final long ADDING_ID_TEMP_USER = 9527;

    /**
     * Sets defaults that every reader later overwrites field by field. mLastCloudSyncTime keeps
     * its 0 when the cursor cannot supply it. The nick name is not set here and keeps its
     * empty-string initializer.
     */
    public UserData(long addingId) {
        mAddingId = addingId;
        Calendar cal = Calendar.getInstance();
        // Moves the current instant back 20 calendar years, keeping month, day and time of day, so
        // a new user's default age is 20.
        cal.set(Calendar.YEAR, cal.get(Calendar.YEAR) - 20);
        mBirthDay = cal.getTimeInMillis();

        mGender = GENDER_MALE;
        mHeight = 180;
        mHeightRatio = HEIGHT_RATIO_CM;
        mWeight = 70;
        mWeightRatio = WEIGHT_RATIO_KG;

        mDistanceRatio = UserData.DISTANCE_RATIO_KM;
        mLastCloudSyncTime = 0L;
    }

    public long getAddingId() {
        return mAddingId;
    }
    
    public void setAddingId(long id) {
        mAddingId = id;
    }

    public void setNickName(String nickName) {
        mNickName = nickName;
    }

    public String getNickName() {
        return mNickName;
    }

    public void setGender(int gender) {
        mGender = gender;
    }

    public int getGender() {
        return mGender;
    }

    public void setBirthDay(long birthday) {
        mBirthDay = birthday;
    }

    public long getBirthDay() {
        return mBirthDay;
    }

    public void setLastCloudSyncTime(long lastSyncTime) {
        mLastCloudSyncTime = lastSyncTime;
    }

    public long getLastCloudSyncTime() {
        return mLastCloudSyncTime;
    }

    /**
     * Formats the birthday with the default-locale date style from DateFormat.getDateInstance().
     * The context argument is not read.
     */
    public String getBirthDay(Context context) {
        Calendar cal = Calendar.getInstance();
        DateFormat dateFormatter = DateFormat.getDateInstance();
        cal.setTimeInMillis(mBirthDay);
        return dateFormatter.format(cal.getTime());
    }

    public void setHeight(float height) {
        mHeight = height;
    }

    /**
     * Only an exact match with HEIGHT_RATIO_INCH selects inches. Any other value, including 0,
     * selects centimetres.
     */
    public void setHeightRatio(float ratio) {
        if (ratio == HEIGHT_RATIO_INCH) {
            mHeightRatio = HEIGHT_RATIO_INCH;
        } else {
            mHeightRatio = HEIGHT_RATIO_CM;
        }
    }

    public float getHeight() {
        return mHeight;
    }

    public float getHeightRatio() {
        return mHeightRatio;
    }

    /**
     * The cm branch prints a rounded whole number, for example 180 becomes "180 " plus the cm
     * label. The inch branch prints feet and leftover inches with their labels and no spaces.
     */
    public String getHeightString(Context context) {
        StringBuilder sb = new StringBuilder();
        if (mHeightRatio == HEIGHT_RATIO_CM) {
            sb.append(Math.round(mHeight * mHeightRatio))
                    .append(" ")
                    .append(context.getString(R.string.height_cm));
        } else {
            // Converts first and rounds once, then splits. For example, 180 cm × 0.3937 = 70.866,
            // which rounds to 71; 71 / 12 gives 5 feet and 71 % 12 gives 11 inches.
            int inch = Math.round(mHeight * mHeightRatio);
            int feet = inch / 12;
            inch = inch % 12;
            sb.append(feet)
                    .append(context.getString(R.string.height_feet))
                    .append(inch)
                    .append(context.getString(R.string.height_inch));
        }

        return sb.toString();
    }

    public void setWeight(float weight) {
        mWeight = weight;
    }

    /**
     * Only an exact match with WEIGHT_RATIO_KG selects kilograms. Any other value, including 0,
     * selects pounds, the reverse of the height default.
     */
    public void setWeightRatio(float ratio) {
        if (ratio == WEIGHT_RATIO_KG) {
            mWeightRatio = WEIGHT_RATIO_KG;
        } else {
            mWeightRatio = WEIGHT_RATIO_POUND;
        }
    }

    public float getWeight() {
        return mWeight;
    }

    public float getWeightRatio() {
        return mWeightRatio;
    }

    public String getWeightString(Context context) {
        StringBuilder sb = new StringBuilder();
        if (mWeightRatio == WEIGHT_RATIO_KG) {
            // The value is rounded to a whole number, so 70 kg prints as "70 " plus the kg label.
            sb.append(Math.round(mWeight * mWeightRatio)).append(" ")
                    .append(context.getString(R.string.weight_kg));
        } else {
            // The value is converted and then rounded, for example 70 × 2.2046 = 154.322, which
            // prints as "154 " plus the pound label.
            sb.append(Math.round(mWeight * mWeightRatio)).append(" ")
                    .append(context.getString(R.string.weight_pound));
        }
        return sb.toString();
    }

    /**
     * Only an exact match with DISTANCE_RATIO_KM keeps kilometres. Any other value, including 0,
     * selects miles.
     */
    public void setDistanceRatio(float ratio) {
        if (ratio == DISTANCE_RATIO_KM) {
            mDistanceRatio = DISTANCE_RATIO_KM;
        } else {
            mDistanceRatio = DISTANCE_RATIO_MILE;
        }
    }

    /**
     * Any ratio other than exactly DISTANCE_RATIO_KM yields the miles label. That matches the two
     * values setDistanceRatio allows.
     */
    public String getDistanceUnitString(Context context) {
        return (mDistanceRatio == DISTANCE_RATIO_KM ? context.getResources().getString(
                R.string.distance_km) : context.getResources().getString(R.string.distance_miles));
    }

    public float getDistanceRatio() {
        return mDistanceRatio;
    }

    public void setMilestoneOnetimeDistance(float milestone) {
        mMilestoneOnetimeDistance = milestone;
    }

    public float getMilestoneOnetimeDistance() {
        return mMilestoneOnetimeDistance;
    }

    public float getMilestoneOnetimeDistanceUnitNumber() {
        // Converts to the chosen unit and keeps one decimal. For example, 10 × 0.6213712 × 10 =
        // 62.137, which rounds to 62, and 62 / 10.0f gives 6.2.
        return Math.round(mMilestoneOnetimeDistance * mDistanceRatio * 10) / 10.0f;
    }

    public void setMilestoneOnetimeSpeed(float milestone) {
        mMilestoneOnetimeSpeed = milestone;
    }

    public float getMilestoneOnetimeSpeed() {
        return mMilestoneOnetimeSpeed;
    }

    public void setMilestoneOnetimeDuration(long milestone) {
        mMilestoneOnetimeDuration = milestone;
    }

    public long getMilestoneOnetimeDuration() {
        return mMilestoneOnetimeDuration;
    }

    public void setMilestoneFirstRunMillis(long milestone) {
        mMilestoneFirstRunMillis = milestone;
    }

    public long getMilestoneFirstRunMillis() {
        return mMilestoneFirstRunMillis;
    }

    public void setMilestoneTotalCount(int milestone) {
        mMilestoneTotalCount = milestone;
    }

    public int getMilestoneTotalCount() {
        return mMilestoneTotalCount;
    }

    public void setMilestoneTotalDistance(float milestone) {
        mMilestoneTotalDistance = milestone;
    }

    public float getMilestoneTotalDistance() {
        return mMilestoneTotalDistance;
    }

    public float getMilestoneTotalDistanceUnitNumber() {
        // Uses the same one-decimal conversion as the single-run distance, with the total distance
        // as input.
        return Math.round(mMilestoneTotalDistance * mDistanceRatio * 10) / 10.0f;
    }

    public void setMilestoneTotalDuration(long milestone) {
        mMilestoneTotalDuration = milestone;
    }

    public long getMilestoneTotalDuration() {
        return mMilestoneTotalDuration;
    }

    /**
     * Reads every row from the cursor's current state into a new UserData and returns them in row
     * order. An empty cursor yields an empty list. The cursor is always closed here, so the caller
     * must not use it afterwards.
     */
    public static ArrayList<UserData> getDataListFromCursor(Cursor cur) {
        ArrayList<UserData> dataList = new ArrayList<UserData>();

        try {
            if (cur.moveToFirst()) {
                do {
                    // The column index is looked up again for each row and each field. Each column
                    // named here, except the last-sync column, is read unguarded, so an exception
                    // from a lookup or read leaves the method after the cursor is closed.
                    long addingId = cur.getLong(cur.getColumnIndex(UserDataTable.ADDING_ID));
                    UserData userData = new UserData(addingId);
                    String nickName = cur.getString(cur.getColumnIndex(UserDataTable.NICK_NAME));
                    userData.setNickName(nickName);
                    long birthDay = cur.getLong(cur.getColumnIndex(UserDataTable.BIRTH_DAY));
                    userData.setBirthDay(birthDay);
                    int gender = cur.getInt(cur.getColumnIndex(UserDataTable.GENDER));
                    userData.setGender(gender);
                    float height = cur.getFloat(cur.getColumnIndex(UserDataTable.HEIGHT));
                    userData.setHeight(height);
                    float heightRatio = cur.getFloat(cur
                            .getColumnIndex(UserDataTable.HEIGHT_RATIO));
                    // The ratios go through their setters, so a stored value that matches neither
                    // constant is normalized: cm for height, pound for weight, mile for distance.
                    userData.setHeightRatio(heightRatio);
                    float weight = cur.getFloat(cur.getColumnIndex(UserDataTable.WEIGHT));
                    userData.setWeight(weight);
                    float weightRatio = cur.getFloat(cur
                            .getColumnIndex(UserDataTable.WEIGHT_RATIO));
                    userData.setWeightRatio(weightRatio);
                    float distanceRatio = cur.getFloat(cur
                            .getColumnIndex(UserDataTable.DISTANCE_RATIO));
                    userData.setDistanceRatio(distanceRatio);

                    float milestoneOnetimeDistance = cur.getFloat(cur
                            .getColumnIndex(UserDataTable.MILESTONE_ONETIME_DISTANCE));
                    userData.setMilestoneOnetimeDistance(milestoneOnetimeDistance);
                    float milestoneOnetimeSpeed = cur.getFloat(cur
                            .getColumnIndex(UserDataTable.MILESTONE_ONETIME_SPEED));
                    userData.setMilestoneOnetimeSpeed(milestoneOnetimeSpeed);
                    long milestoneOnetimeDuration = cur.getLong(cur
                            .getColumnIndex(UserDataTable.MILESTONE_ONETIME_DURATION));
                    userData.setMilestoneOnetimeDuration(milestoneOnetimeDuration);

                    // The column name here differs from the setter's name. Both refer to the
                    // first-run time.
                    long startTime = cur.getLong(cur
                            .getColumnIndex(UserDataTable.MILESTONE_FIRST_START_TIME));
                    userData.setMilestoneFirstRunMillis(startTime);
                    int milestoneTotalCount = cur.getInt(cur
                            .getColumnIndex(UserDataTable.MILESTONE_TOTAL_COUNT));
                    userData.setMilestoneTotalCount(milestoneTotalCount);
                    long milestoneTotalDuration = cur.getLong(cur
                            .getColumnIndex(UserDataTable.MILESTONE_TOTAL_DURATION));
                    userData.setMilestoneTotalDuration(milestoneTotalDuration);
                    float milestoneTotalDistance = cur.getFloat(cur
                            .getColumnIndex(UserDataTable.MILESTONE_TOTAL_DISTANCE));
                    userData.setMilestoneTotalDistance(milestoneTotalDistance);

                    // Only the last-sync read is guarded. If it throws either exception, the trace
                    // is printed and the field keeps the constructor's 0 while the row is still
                    // added.
                    try {
                        long lastSyncTime = cur.getLong(cur
                                .getColumnIndex(UserDataTable.LAST_CLOUD_SYNC_TIME));
                        userData.setLastCloudSyncTime(lastSyncTime);
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }

                    dataList.add(userData);
                } while (cur.moveToNext());
            }
        } finally {
            // This runs on both normal and exceptional exit from the row loop, releasing the
            // cursor in every case.
            cur.close();
        }

        return dataList;
    }

    /**
     * Writes every field under the same UserDataTable column names that restoreFromInstanceState
     * reads. Adding a field means updating both methods with a matching key and type.
     */
    public void saveInstanceState(Bundle outState) {
        // The Bundle put type for each key must match the get type in restoreFromInstanceState, or
        // the restored value falls back to the Bundle default.
        outState.putLong(UserDataTable.ADDING_ID, getAddingId());
        outState.putString(UserDataTable.NICK_NAME, getNickName());
        outState.putLong(UserDataTable.BIRTH_DAY, getBirthDay());
        outState.putInt(UserDataTable.GENDER, getGender());
        outState.putFloat(UserDataTable.HEIGHT, getHeight());
        outState.putFloat(UserDataTable.HEIGHT_RATIO, getHeightRatio());
        outState.putFloat(UserDataTable.WEIGHT, getWeight());
        outState.putFloat(UserDataTable.WEIGHT_RATIO, getWeightRatio());

        outState.putFloat(UserDataTable.DISTANCE_RATIO, getDistanceRatio());
        outState.putFloat(UserDataTable.MILESTONE_ONETIME_DISTANCE, getMilestoneOnetimeDistance());
        outState.putFloat(UserDataTable.MILESTONE_ONETIME_SPEED, getMilestoneOnetimeSpeed());
        outState.putLong(UserDataTable.MILESTONE_ONETIME_DURATION, getMilestoneOnetimeDuration());

        outState.putLong(UserDataTable.MILESTONE_FIRST_START_TIME, getMilestoneFirstRunMillis());
        outState.putInt(UserDataTable.MILESTONE_TOTAL_COUNT, getMilestoneTotalCount());
        outState.putLong(UserDataTable.MILESTONE_TOTAL_DURATION, getMilestoneTotalDuration());
        outState.putFloat(UserDataTable.MILESTONE_TOTAL_DISTANCE, getMilestoneTotalDistance());

        outState.putLong(UserDataTable.LAST_CLOUD_SYNC_TIME, getLastCloudSyncTime());
    }

    /**
     * Rebuilds an instance from a Bundle written by saveInstanceState. Each missing key yields the
     * Bundle default of 0, or null for the nick name, instead of the constructor default.
     */
    public static UserData restoreFromInstanceState(Bundle savedState) {
        long addingId = savedState.getLong(UserDataTable.ADDING_ID);
        UserData userData = new UserData(addingId);

        // Bundle.getString returns null for an absent key, so the nick name can become null here
        // rather than the empty-string initializer.
        userData.setNickName(savedState.getString(UserDataTable.NICK_NAME));
        userData.setBirthDay(savedState.getLong(UserDataTable.BIRTH_DAY));
        userData.setGender(savedState.getInt(UserDataTable.GENDER));
        userData.setHeight(savedState.getFloat(UserDataTable.HEIGHT));
        // Restored through the setter. A missing key gives 0, which becomes cm here, pound for
        // weight and mile for distance.
        userData.setHeightRatio(savedState.getFloat(UserDataTable.HEIGHT_RATIO));
        userData.setWeight(savedState.getFloat(UserDataTable.WEIGHT));
        userData.setWeightRatio(savedState.getFloat(UserDataTable.WEIGHT_RATIO));

        userData.setDistanceRatio(savedState.getFloat(UserDataTable.DISTANCE_RATIO));

        userData.setMilestoneOnetimeDistance(savedState
                .getFloat(UserDataTable.MILESTONE_ONETIME_DISTANCE));
        userData.setMilestoneOnetimeSpeed(savedState.getFloat(UserDataTable.MILESTONE_ONETIME_SPEED));
        userData.setMilestoneOnetimeDuration(savedState
                .getLong(UserDataTable.MILESTONE_ONETIME_DURATION));

        userData.setMilestoneFirstRunMillis(savedState
                .getLong(UserDataTable.MILESTONE_FIRST_START_TIME));
        userData.setMilestoneTotalCount(savedState.getInt(UserDataTable.MILESTONE_TOTAL_COUNT));
        userData.setMilestoneTotalDuration(savedState
                .getLong(UserDataTable.MILESTONE_TOTAL_DURATION));
        userData.setMilestoneTotalDistance(savedState
                .getFloat(UserDataTable.MILESTONE_TOTAL_DISTANCE));

        userData.setLastCloudSyncTime(savedState
                .getLong(UserDataTable.LAST_CLOUD_SYNC_TIME));

        return userData;
    }

    /**
     * Parsed once when the class is initialized and shared as a constant.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.zalverex.run.provider/user");

    /**
     * These column names serve both as cursor columns in getDataListFromCursor and as Bundle keys
     * in saveInstanceState and restoreFromInstanceState. Renaming one changes both uses.
     */
    public static final class UserDataTable {

        public static final String TABLE_NAME = "user_info";

        public static final String ADDING_ID = "adding_id";
        public static final String NICK_NAME = "nick_name";
        public static final String BIRTH_DAY = "birth_day";
        public static final String GENDER = "gender";
        public static final String HEIGHT = "height";
        public static final String HEIGHT_RATIO = "height_ratio";
        public static final String WEIGHT = "weight";
        public static final String WEIGHT_RATIO = "weight_ratio";
        public static final String DISTANCE_RATIO = "distance_ratio";

        public static final String MILESTONE_ONETIME_DISTANCE = "milestone_onetime_distance";
        public static final String MILESTONE_ONETIME_SPEED = "milestone_onetime_speed";
        public static final String MILESTONE_ONETIME_DURATION = "milestone_onetime_duration";

        /**
         * Backs the mMilestoneFirstRunMillis field despite the different name.
         */
        public static final String MILESTONE_FIRST_START_TIME = "milestone_first_start_time";
        public static final String MILESTONE_TOTAL_COUNT = "milestone_total_count";
        public static final String MILESTONE_TOTAL_DURATION = "milestone_total_duration";
        public static final String MILESTONE_TOTAL_DISTANCE = "milestone_total_distance";

        /**
         * The only column read inside a guarded block. Its absence from a cursor does not stop the
         * row from loading.
         */
        public static final String LAST_CLOUD_SYNC_TIME = "last_cloud_sync_time";

    }

}
