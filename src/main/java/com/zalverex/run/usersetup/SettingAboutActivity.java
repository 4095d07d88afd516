/*
 * Shows the installed version name in the about layout through the about_version format string.
 */
package com.zalverex.run.usersetup;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.zalverex.run.R;

/**
 * About screen: the app's name and version.
 */
public class SettingAboutActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_about_activity);
		String version = "";
		// If the package lookup fails, version stays empty and the label shows the format with a
		// blank version.
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		TextView versionText = (TextView) findViewById(R.id.about_version);
		versionText.setText(getString(R.string.about_version, version));
	}
}
