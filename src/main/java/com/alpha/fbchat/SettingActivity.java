/*
 * Shows the preferences from the settings resource and binds to CBService while in the foreground,
 * so log-out can reach the connection. Leaving the screen unbinds and has CBApplication reload the
 * settings. Log-out disconnects if there is a connection and clears the logged-in flag in memory
 * and in preferences. It then finishes with RESULT_OK and isLogedOut true.
 */
package com.alpha.fbchat;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.Preference;
import android.preference.PreferenceActivity;

/**
 * Sound, notification, vibration and tone settings (res/xml/settings.xml), and the log-out item.
 * CBApplication reloads the settings when this screen is left.
 */
public class SettingActivity extends PreferenceActivity implements
		Preference.OnPreferenceClickListener {

	private CBService.MyBinder binder;
	private final ServiceConnection mServConn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			binder = (CBService.MyBinder) service;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			binder = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
		findPreference("logout").setOnPreferenceClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		bindService(new Intent(this, CBService.class), mServConn, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onPause() {
		super.onPause();
		unbindService(mServConn);
		((CBApplication) getApplication()).loadSettings();
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// binder stays null until the bind completes, so a tap before then only clears the flags.
		if (binder != null && binder.getConnection() != null) {
			binder.getConnection().disconnect();
		}
		CBService.isLoggedIn = false;
		getSharedPreferences("savedValues", MODE_PRIVATE).edit().putBoolean("isLoggedIn", false)
				.commit();
		setResult(RESULT_OK, new Intent().putExtra("isLogedOut", true));
		finish();
		return true;
	}
}
