/*
 * Shows the preference screen over the LookupPrefs file and reports RESULT_OK to its caller once
 * any stored value changes. The activity registers as a listener in onCreate and removes itself in
 * onDestroy. Any change made while it lives sets the result, including changes from its own
 * fragment.
 */
package com.Evsalix.LiveBible;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;

import com.Evsalix.LiveBible.ui.UINavigationUtils;

/**
 * The settings screen over the LookupPrefs preferences; any change returns RESULT_OK so the
 * caller reloads them.
 */
public class SettingsActivity extends AppCompatActivity
		implements SharedPreferences.OnSharedPreferenceChangeListener {

	public static class SettingsFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// This must come before addPreferencesFromResource so the preferences read and write
			// LookupPrefs instead of the default file.
			getPreferenceManager().setSharedPreferencesName("LookupPrefs");
			addPreferencesFromResource(R.xml.preferences);
			// The storage manager is container view 11.
			findPreference("manage_storage").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					UINavigationUtils.startActivityView((FragmentActivity) getActivity(), 11, 0L, null);
					return true;
				}
			});
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		if (savedInstanceState == null) {
			// Uses the platform fragment manager because SettingsFragment is a platform
			// PreferenceFragment; on recreation the restored fragment is kept.
			getFragmentManager().beginTransaction()
					.replace(android.R.id.content, new SettingsFragment())
					.commit();
		}
		getSharedPreferences("LookupPrefs", MODE_PRIVATE).registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onDestroy() {
		getSharedPreferences("LookupPrefs", MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// Once set, the result stays RESULT_OK even if the value is changed back.
		setResult(RESULT_OK);
	}

	@Override
	public boolean onSupportNavigateUp() {
		finish();
		return true;
	}
}
