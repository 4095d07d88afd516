/*
 * Lets a user fill in or edit a profile: gender, weight, height, birthday, distance unit and an
 * avatar picked from the gallery and cropped. onCreate builds a UserData from a login id. When the
 * id is valid it loads the stored record and copies it into the pickers and labels. Tapping a
 * field shows its picker in a bottom panel that slides in over a dimmed layer, and the panel's
 * done button writes that picker's value back into mUserData. Saving needs an avatar and a valid
 * id, hands mUserData to UserConfig.init and an UpdateUserTask, then closes the screen or opens
 * the main activity in a fresh task.
 */
package com.zalverex.run.usersetup;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zalverex.run.MDMainActivity;
import com.zalverex.run.R;
import com.zalverex.run.ble.BleActivity;
import com.zalverex.run.data.GetUserDataAsyncTask;
import com.zalverex.run.data.RunningRecordData;
import com.zalverex.run.data.UpdateUserTask;
import com.zalverex.run.data.UserData;
import com.zalverex.run.settings.UserConfig;
import com.zalverex.run.utils.ToastUtils;
import com.zalverex.run.view.StyledDatePicker;
import com.zalverex.run.view.StyledDistanceUnitPicker;
import com.zalverex.run.view.StyledHeightPicker;
import com.zalverex.run.view.StyledWeightPicker;
import com.zalverex.run.view.UserBadge;
import com.umeng.analytics.MobclickAgent;

public class UserInfoEditActivity extends BleActivity {
    // Need the request code to allow to monitor the call to activity.
    private final static int REQUEST_CODE_PICK_PICTURE = 1;
    /**
     * The pick result launches the crop screen with this code, so onActivityResult handles the two
     * steps in order: pick first, then crop.
     */
    private final static int REQUEST_CODE_CROP_PICTURE = 2;

    /**
     * Values for mCurrentEditItem that tell the done button which picker's value to copy into
     * mUserData; the starting value 0 matches none of them, so done then only hides the panel.
     */
    private static final int EDIT_ITEM_HEIGHT = 1;
    private static final int EDIT_ITEM_WEIGHT = 2;
    private static final int EDIT_ITEM_DISTANCE = 3;
    private static final int EDIT_ITEM_BIRTHDAY = 4;

    private View mGenderMale;
    private View mGenderFemale;
    private UserBadge mUserBadge;

    /**
     * Kept from the pick step because the crop result may come back without a data URI, in which
     * case this picked image becomes the avatar path.
     */
    private Uri mPickedAvatarUri = null;
    /**
     * Replaced wholesale by the loaded record when GetUserDataAsyncTask finishes, so gender taps
     * made on the blank record before that point are lost.
     */
    private UserData mUserData;

    private Toolbar mTitleToolbar;

    private View mDimLayer;
    private View mInfoEditor;
    private ImageButton mEditorDone;
    private int mCurrentEditItem = 0;
    /**
     * Read after a successful save: true closes this screen, false opens MDMainActivity instead.
     */
    private boolean mIsEditMode = false;

    private View mInfoItemWeight;
    private TextView mInfoItemWeightText;
    private StyledWeightPicker mWeightPicker;

    private View mInfoItemBirthday;
    private TextView mInfoItemBirthdayText;
    private StyledDatePicker mBirthdayPicker;

    private View mInfoItemHeight;
    private TextView mInfoItemHeightText;
    private StyledHeightPicker mHeightPicker;

    private View mInfoItemDistanceUnit;
    private TextView mInfoItemDistanceUnitText;
    private StyledDistanceUnitPicker mDistanceUnitPicker;

    public static final String EXTRA_LOGIN_ID = "login_id";
    public static final String EXTRA_NICK_NAME = "nick_name";
    public static final String EXTRA_BIND_TYPE = "bind_type";
    public static final String EXTRA_BIND_ACCOUNT = "bind_account";
    public static final String EXTRA_IS_EDIT = "is_edit";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_info_edit_activity);
        Intent intent = getIntent();
        // ADDING_ID_INVALID means the login id extra was not passed. In that case the cached
        // user's adding id is used if one exists. If it is still invalid, the screen treats the
        // user as new.
        long loginId = intent.getLongExtra(EXTRA_LOGIN_ID,UserData.ADDING_ID_INVALID);
        if(loginId==UserData.ADDING_ID_INVALID&&UserConfig.getUserData()!=null){
            loginId = UserConfig.getUserData().getAddingId();
        }
        mIsEditMode = intent.getBooleanExtra(EXTRA_IS_EDIT, false);

        // Starts as a blank record carrying the id; for a valid id it is swapped for the loaded
        // one below, otherwise only the nickname extra is filled in.
        mUserData = new UserData(loginId);
        mTitleToolbar = (Toolbar) findViewById(R.id.info_title);
        mTitleToolbar.setTitle(getResources().getString(R.string.fill_info));
        mTitleToolbar.setOnMenuItemClickListener(mToolbarItemClick);
        mTitleToolbar.inflateMenu(R.menu.save_items);
        mTitleToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mDimLayer = findViewById(R.id.dim_layer);
        mDimLayer.setOnClickListener(mDimLayerClick);
        mInfoEditor = findViewById(R.id.info_editor);
        mEditorDone = (ImageButton) findViewById(R.id.confirm_btn);
        mEditorDone.setOnClickListener(mOnEditDoneButtonClick);
        mWeightPicker = (StyledWeightPicker) findViewById(R.id.weight_picker);
        mInfoItemWeight = findViewById(R.id.user_info_weight);
        mInfoItemWeightText = (TextView) findViewById(R.id.user_info_weight_text);
        mInfoItemWeight.setOnClickListener(mWeightItemClick);

        mBirthdayPicker = (StyledDatePicker) findViewById(R.id.birthday_picker);
        mInfoItemBirthday = findViewById(R.id.user_info_birthday);
        mInfoItemBirthdayText = (TextView) findViewById(R.id.user_info_birthday_text);
        mInfoItemBirthday.setOnClickListener(mBirthdayItemClick);

        mHeightPicker = (StyledHeightPicker) findViewById(R.id.height_picker);
        mInfoItemHeight = findViewById(R.id.user_info_height);
        mInfoItemHeightText = (TextView) findViewById(R.id.user_info_height_text);
        mInfoItemHeight.setOnClickListener(mHeightItemClick);

        mDistanceUnitPicker = (StyledDistanceUnitPicker) findViewById(R.id.distance_unit_picker);
        mInfoItemDistanceUnit = findViewById(R.id.user_info_distance_unit);
        mInfoItemDistanceUnitText = (TextView) findViewById(R.id.user_info_distance_unit_text);
        mInfoItemDistanceUnit.setOnClickListener(mDistanceUnitItemClick);

        mGenderMale = findViewById(R.id.gender_male);
        mGenderMale.setOnClickListener(mOnMaleClick);
        mGenderFemale = findViewById(R.id.gender_female);
        mGenderFemale.setOnClickListener(mOnFemaleClick);

        mUserBadge = (UserBadge) findViewById(R.id.user_badget);
        mUserBadge.setOnClickListener(mUserBadgeClick);
        // With no usable id nothing is loaded; the nickname comes from the extra and is null if
        // the caller did not pass one.
        if(loginId==UserData.ADDING_ID_INVALID) {
            String nickName = intent.getStringExtra(EXTRA_NICK_NAME);
            mUserData.setNickName(nickName);
        }else{
            // onPostExecute receives the loaded record and fills the screen. Each picker is set
            // first and its label text is then read back from that picker, so labels show the
            // picker's own formatting and units.
            new GetUserDataAsyncTask(this,loginId){
                @Override
                protected void onPostExecute(UserData result) {
                    super.onPostExecute(result);
                    mUserData = result;
                    // Weight and height go in with their ratios, the same pairs the done button
                    // later writes back with setWeightRatio and setHeightRatio.
                    mWeightPicker.setWeight(mUserData.getWeight(),mUserData.getWeightRatio());
                    mInfoItemWeightText.setText(mWeightPicker.getWeightString(UserInfoEditActivity.this));
                    mBirthdayPicker.setDate(mUserData.getBirthDay());
                    mInfoItemBirthdayText.setText(mBirthdayPicker.getDateString());
                    mHeightPicker.setHeightCm(mUserData.getHeight(),mUserData.getHeightRatio());
                    mInfoItemHeightText.setText(mHeightPicker.getHeightString());
                    mDistanceUnitPicker.setDistanceRatio(mUserData.getDistanceRatio());
                    mInfoItemDistanceUnitText.setText(mDistanceUnitPicker.getDistanceUnitString());
                    // Any gender value other than GENDER_FEMALE selects the male button.
                    if(mUserData.getGender()==UserData.GENDER_FEMALE){
                        mGenderMale.setSelected(false);
                        mGenderFemale.setSelected(true);
                    }else{
                        mGenderMale.setSelected(true);
                        mGenderFemale.setSelected(false);
                    }
                }
            }.execute();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A pick result carrying a URI starts the crop action with a 1:1 aspect, so the avatar
        // comes out square; the cropped result returns here under REQUEST_CODE_CROP_PICTURE.
        if (requestCode == REQUEST_CODE_PICK_PICTURE && data != null) {
            mPickedAvatarUri = data.getData();
            if (mPickedAvatarUri != null) {
                Intent cropIntent = new Intent("com.android.camera.action.CROP");
                cropIntent.setDataAndType(mPickedAvatarUri, "image/*");
                cropIntent.putExtra("crop", "true");
                cropIntent.putExtra("aspectX", 1);
                cropIntent.putExtra("aspectY", 1);
                startActivityForResult(cropIntent, REQUEST_CODE_CROP_PICTURE);
                }
            } else if (requestCode == REQUEST_CODE_CROP_PICTURE && data != null) {
                // Prefers the URI the crop screen returns and falls back to the picked image when
                // it returns none; with neither, the badge is left unchanged.
                Uri path;
                if (data.getData() != null) {
                    path = data.getData();
                } else {
                        path = mPickedAvatarUri;
                }
                if (path != null) {
                    mUserBadge.setUserAvatar(path);
                    // Announces the avatar change through a local broadcast so receivers inside
                    // this app can refresh.
                    Intent intent = new Intent(RunningRecordData.ACTION_DATA_CHANGED);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                }
            }
    }
    /**
     * The two gender buttons act as a pair: each click selects one, clears the other and records
     * the choice in mUserData.
     */
    private View.OnClickListener mOnMaleClick = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            mGenderMale.setSelected(true);
            mGenderFemale.setSelected(false);
            mUserData.setGender(UserData.GENDER_MALE);
        }
    };

    private View.OnClickListener mOnFemaleClick = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            mGenderMale.setSelected(false);
            mGenderFemale.setSelected(true);
            mUserData.setGender(UserData.GENDER_FEMALE);
        }
    };

    /**
     * Each field listener makes only its own picker visible, records which field is being edited
     * and opens the panel; hideEditPanel sets every picker back to GONE, so the next tap starts
     * with all of them hidden.
     */
    private View.OnClickListener mWeightItemClick = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            mWeightPicker.setVisibility(View.VISIBLE);
            mCurrentEditItem = EDIT_ITEM_WEIGHT;
            showEditPanel();
        }
    };
    private View.OnClickListener mBirthdayItemClick = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            mBirthdayPicker.setVisibility(View.VISIBLE);
            mCurrentEditItem = EDIT_ITEM_BIRTHDAY;
            showEditPanel();
        }
    };
    private View.OnClickListener mHeightItemClick = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            mHeightPicker.setVisibility(View.VISIBLE);
            mCurrentEditItem = EDIT_ITEM_HEIGHT;
            showEditPanel();
        }
    };
    private View.OnClickListener mDistanceUnitItemClick = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            mDistanceUnitPicker.setVisibility(View.VISIBLE);
            mCurrentEditItem = EDIT_ITEM_DISTANCE;
            showEditPanel();
        }
    };

    /**
     * Opens an image picker; its result arrives in onActivityResult under
     * REQUEST_CODE_PICK_PICTURE.
     */
    private View.OnClickListener mUserBadgeClick = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
            startActivityForResult(intent,REQUEST_CODE_PICK_PICTURE);
        }
    };

    /**
     * Returns true for every item, so each toolbar tap counts as handled, including a save that
     * was refused.
     */
    private Toolbar.OnMenuItemClickListener mToolbarItemClick = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_save:
                    // Without an avatar the save stops here with a toast and nothing is stored.
                    if(!mUserBadge.isAvatarSet()){
                        ToastUtils.showMyToast(UserInfoEditActivity.this,
                                getResources().getString(R.string.set_avatar_toast));
                        break;
                    }
                    // Save only proceeds when the data has a valid adding id. Otherwise the tap
                    // has no effect.
                    if(mUserData.getAddingId()!=UserData.ADDING_ID_INVALID){
                        UserConfig.init(mUserData);
                        UpdateUserTask updateUserTask = new UpdateUserTask(UserInfoEditActivity.this,mUserData){
                            @Override
                            protected void onPostExecute(Integer updateCount) {
                                super.onPostExecute(updateCount);
                                // In edit mode the screen just closes back to its caller; during
                                // first setup MDMainActivity opens with NEW_TASK and CLEAR_TASK,
                                // so the setup screens are dropped from the back stack.
                                if(mIsEditMode){
                                    finish();
                                }else {
                                    Intent intent = new Intent(UserInfoEditActivity.this, MDMainActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                            Intent.FLAG_ACTIVITY_NEW_TASK |
                                            Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                }
                            }
                        };
                        updateUserTask.execute();
                        break;
                    }
            }
            return true;
        }
    };

    private View.OnClickListener mOnEditDoneButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Copies the value of the picker named by mCurrentEditItem into mUserData, together
            // with its ratio for height and weight, and refreshes that field's label; the panel
            // closes in every case.
            switch (mCurrentEditItem){
                case EDIT_ITEM_HEIGHT:
                    mUserData.setHeight(mHeightPicker.getHeightCm());
                    mUserData.setHeightRatio(mHeightPicker.getHeightRatio());
                    mInfoItemHeightText.setText(mHeightPicker.getHeightString());
                    break;
                case EDIT_ITEM_WEIGHT:
                    mUserData.setWeight(mWeightPicker.getWeightKG());
                    mUserData.setWeightRatio(mWeightPicker.getWeightRatio());
                    mInfoItemWeightText.setText(mWeightPicker.getWeightString(UserInfoEditActivity.this));
                    break;
                case EDIT_ITEM_DISTANCE:
                    mUserData.setDistanceRatio(mDistanceUnitPicker.getDistanceRatio());
                    mInfoItemDistanceUnitText.setText(mDistanceUnitPicker.getDistanceUnitString());
                    break;
                case EDIT_ITEM_BIRTHDAY:
                    mUserData.setBirthDay(mBirthdayPicker.getDateMillis());
                    mInfoItemBirthdayText.setText(mBirthdayPicker.getDateString());
                    break;
            }
            hideEditPanel();
        }
    };
    /**
     * Tapping outside the panel closes it without copying the picker value, so mUserData keeps its
     * previous value for that field.
     */
    private View.OnClickListener mDimLayerClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            hideEditPanel();
        }
    };

    public void showEditPanel(){
        // Runs only from INVISIBLE. An INVISIBLE view keeps its laid-out size, so getHeight gives
        // the full slide distance. The panel starts that far below its resting place and moves up
        // to 0 over 200 ms while the dim layer fades in.
        if(mInfoEditor.getVisibility()== View.INVISIBLE) {
            int moveY = mInfoEditor.getHeight();
            mInfoEditor.setVisibility(View.VISIBLE);
            Animator editInAni = ObjectAnimator.ofFloat(mInfoEditor, "translationY", moveY, 0);
            editInAni.setDuration(200);
            editInAni.start();
            mDimLayer.setVisibility(View.VISIBLE);
            Animator dimInAni = ObjectAnimator.ofFloat(mDimLayer, "alpha", 0, 1);
            dimInAni.setDuration(200);
            dimInAni.start();
        }
    }

    public void hideEditPanel(){
        // Reverses showEditPanel. Visibility changes wait for the end of the slide so the panel
        // stays on screen while it moves down. The panel then returns to INVISIBLE, ready for the
        // next show, and every picker goes GONE.
        if(mInfoEditor.getVisibility()==View.VISIBLE) {
            int moveY = mInfoEditor.getHeight();
            Animator editOutAni = ObjectAnimator.ofFloat(mInfoEditor, "translationY", 0, moveY);
            editOutAni.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation){
                    mInfoEditor.setVisibility(View.INVISIBLE);
                    mDimLayer.setVisibility(View.GONE);
                    mWeightPicker.setVisibility(View.GONE);
                    mBirthdayPicker.setVisibility(View.GONE);
                    mHeightPicker.setVisibility(View.GONE);
                    mDistanceUnitPicker.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            editOutAni.setDuration(200);
            editOutAni.start();
            Animator dimOutAni = ObjectAnimator.ofFloat(mDimLayer, "alpha", 1, 0);
            dimOutAni.setDuration(200);
            dimOutAni.start();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);       //统计时长
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the onResume call so the analytics session time covers only the period the
        // screen is in front.
        MobclickAgent.onPause(this);
    }
}
