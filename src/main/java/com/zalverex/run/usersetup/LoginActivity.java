package com.zalverex.run.usersetup;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.signin.sdk.SignInClient;
import com.zalverex.run.MDMainActivity;
import com.zalverex.run.R;
import com.zalverex.run.data.AddOrUpdateUserTask;
import com.zalverex.run.data.BindRecordData;
import com.zalverex.run.data.BindRecordData.BindRecordTable;
import com.zalverex.run.data.GetUserDataAsyncTask;
import com.zalverex.run.data.UserData;
import com.zalverex.run.settings.UiConfig;
import com.zalverex.run.settings.UserConfig;

/**
 * The launcher. A logged-in user goes straight to the home screen. Otherwise the user signs in and
 * the account's bind row is stored; a returning account goes home, a new one gets its user row and
 * the profile setup.
 */
public class LoginActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		long loginId = UiConfig.getLoginId();
		if (loginId != UserData.ADDING_ID_INVALID) {
			new GetUserDataAsyncTask(this, loginId) {
				@Override
				protected void onPostExecute(UserData result) {
					super.onPostExecute(result);
					openHome(result);
				}
			}.execute();
			return;
		}

		setContentView(R.layout.login_activity);
		final EditText nameEdit = (EditText) findViewById(R.id.login_name);
		findViewById(R.id.login_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSignedIn(SignInClient.signIn(nameEdit.getText().toString()));
			}
		});
	}

	/** Opens the home screen for the logged-in user. */
	private void openHome(UserData user) {
		UserConfig.init(user);
		Intent intent = new Intent(LoginActivity.this, MDMainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		finish();
	}

	/** A returning account keeps its user row and goes home; only a new one is created and set up. */
	private void onSignedIn(final SignInClient.Account account) {
		new GetUserDataAsyncTask(this, account.id) {
			@Override
			protected UserData doInBackground(Void... params) {
				saveBindRecord(account);
				return super.doInBackground(params);
			}

			@Override
			protected void onPostExecute(UserData result) {
				super.onPostExecute(result);
				if (result != null) {
					UiConfig.setLoginId(result.getAddingId());
					openHome(result);
				} else {
					createUser(account);
				}
			}
		}.execute();
	}

	private void createUser(final SignInClient.Account account) {
		UserData user = new UserData(account.id);
		user.setNickName(account.nickName);
		new AddOrUpdateUserTask(this, user) {
			@Override
			protected void onPostExecute(Long addingId) {
				// Sets the login id.
				super.onPostExecute(addingId);
				Intent intent = new Intent(LoginActivity.this, UserInfoEditActivity.class);
				intent.putExtra(UserInfoEditActivity.EXTRA_LOGIN_ID, addingId.longValue());
				intent.putExtra(UserInfoEditActivity.EXTRA_NICK_NAME, account.nickName);
				intent.putExtra(UserInfoEditActivity.EXTRA_IS_EDIT, false);
				startActivity(intent);
				finish();
			}
		}.execute();
	}

	/** One bind row per account: a new sign-in replaces the tokens of the last one. */
	private void saveBindRecord(SignInClient.Account account) {
		ContentValues values = new ContentValues();
		values.put(BindRecordTable.ADDING_ID, account.id);
		values.put(BindRecordTable.ADDING_TOKEN, account.token);
		values.put(BindRecordTable.ADDING_REFRESH_TOKEN, account.refreshToken);
		values.put(BindRecordTable.ADDING_TOKEN_INVALIDATE_TIME, account.expiresAt);
		values.put(BindRecordTable.BIND_TYPE, account.bindType);
		values.put(BindRecordTable.BIND_TOKEN, account.bindToken);
		String where = BindRecordTable.ADDING_ID + " = ?";
		String[] args = { Long.toString(account.id) };
		if (getContentResolver().update(BindRecordData.CONTENT_URI, values, where, args) == 0) {
			getContentResolver().insert(BindRecordData.CONTENT_URI, values);
		}
	}
}
