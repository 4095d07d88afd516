/*
 * Asks the user to confirm logging out. One button just closes the dialog. The other clears the
 * stored login id and user data, then opens the login screen in a fresh task.
 */
package com.zalverex.run.usersetup;

import android.content.Intent;
import android.view.View;

import com.zalverex.run.DialogActivity;
import com.zalverex.run.R;
import com.zalverex.run.data.UserData;
import com.zalverex.run.settings.UiConfig;
import com.zalverex.run.settings.UserConfig;

/**
 * <p>
 * log out dialog,if user choose,the UserConfig related information will delete and backto the login
 * activity
 * </p>
 */
public class LogoutDialogActivity extends DialogActivity {

    @Override
    protected void initView() {
        super.initView();
        setButtonText(getResources().getString(R.string.cancel),
                getResources().getString(R.string.logout));
        setOnButtonClickListener(mPositiveButtonClickListener, mNegativeButtonClickListener);
        setTitleImageColor(getResources().getColor(R.color.title_divider_color));
        setContentText(getResources().getString(R.string.logout_indication));
    }

    private View.OnClickListener mPositiveButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Both values are cleared before startActivity, so they are already empty when the
            // login screen is launched.
            UiConfig.setLoginId(UserData.ADDING_ID_INVALID);
            UserConfig.setUserData(null);
            Intent loginIntent = new Intent(LogoutDialogActivity.this, LoginActivity.class);
            // CLEAR_TASK together with NEW_TASK clears the existing task before the login screen
            // starts, so Back cannot lead to the logged-in screens.
            loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(loginIntent);
        }
    };

    private View.OnClickListener mNegativeButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };
}
