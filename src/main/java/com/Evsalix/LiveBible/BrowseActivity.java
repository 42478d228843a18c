package com.Evsalix.LiveBible;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.Evsalix.LiveBible.ui.QuickBrowserFragment;
import com.Evsalix.LiveBible.ui.UINavigationUtils;
import com.Evsalix.LiveBible.util.IOUtilities;
import com.Evsalix.LiveBible.util.UIUtils;

/**
 * Lets the user pick a language, version, book, chapter and verse, and returns the choice as
 * RESULT_OK extras; backing out leaves RESULT_CANCELED.
 */
public class BrowseActivity extends BaseActivity {
	public static final String PROP_WARNING = "warning";

	private static final String TAG_BROWSER = "browser_fragment";

	QuickBrowserFragment mBrowserFragment;

	private boolean showWarning = true;

	private int curMode;
	private int curVersionId;
	private int curLanguage;
	private int curBookId;
	private int curChapterId;
	private int curVerseId;

	// Callback from fragment when quick browser selection changes
	QuickBrowserFragment.OnQuickBrowserSelect mQuickBrowserSelect = new QuickBrowserFragment.OnQuickBrowserSelect() {
		@Override
		public void onSelect(LookupProperty prop, int verseId) {
			// Copy the true id values
			curLanguage = prop.getLanguage();
			curVersionId = prop.getVersion();
			curBookId = prop.getBook();
			curChapterId = prop.getChapter();
			curVerseId = verseId;
			curMode = prop.getMode();

			// Update if this selection needs to warn non-Live users
			showWarning = !IOUtilities.fileExists(prop.getDbFilename());

			// The warning is always disabled
			showWarning = false;

			// Since showWarning is forced false just above, this branch never runs and every
			// selection finishes browsing.
			if (showWarning) {
				showAlertNotLive();
			} else
				finishBrowsing();
		}
	};

	// Close up the browser by returning results to calling activity
	private void closeContainerActivity() {
		setResult(Activity.RESULT_CANCELED, new Intent());
		finish();
	}

	// Ensure information is saved before finishing this activity
	private void finishBrowsing() {
		// New selection has been made so save this state
		savePreferences();
		// Return information to calling activity
		Intent returnIntent = new Intent();
		// The callers read these extras by key, so the key strings must stay in step with them.
		returnIntent.putExtra("language", curLanguage).putExtra("version", curVersionId)
				.putExtra("book", curBookId).putExtra("chapter", curChapterId)
				.putExtra("bverse", curVerseId).putExtra("mode", curMode);
		setResult(Activity.RESULT_OK, returnIntent);
		finish();
	}

	// Load last-used (or default) selection from preferences
	private void loadPreferences() {
		SharedPreferences prefs = getSharedPreferences("LookupPrefs", 0);
		curLanguage = prefs.getInt("language", BookUtils.getDefaultLanguage());
		curVersionId = prefs.getInt("version", BookUtils.getDefaultVersion(this, curLanguage));
		// Book and chapter default to 0, while curVerseId is never stored and stays 0 here.
		curBookId = prefs.getInt("book", 0);
		curChapterId = prefs.getInt("chapter", 0);
		curMode = prefs.getInt("mode", 0);
	}

	// Save out browser settings in preferences file
	private void savePreferences() {
		SharedPreferences prefs = getSharedPreferences("LookupPrefs", 0);
		SharedPreferences.Editor editor = prefs.edit();
		// Defaults of -1 make the first save count as a change, so "date" is removed then too.
		int prevLanguage = prefs.getInt("language", -1);
		int prevVersion = prefs.getInt("version", -1);
		// If version or language changed, clear the stored date
		if (curLanguage != prevLanguage || curVersionId != prevVersion)
			editor.remove("date");

		editor.putInt("language", curLanguage);
		editor.putInt("version", curVersionId);
		editor.putInt("book", curBookId);
		editor.putInt("chapter", curChapterId);
		editor.putInt("mode", curMode);
		// commit() writes synchronously, so the preferences are on disk before finish() returns
		// the result.
		editor.commit();
	}

	// Show an alert if user has attempted to do a non-Live task
	private void showAlertNotLive() {
		if (showWarning) {
			mBrowserFragment.flashUIControl(2);
			final AppCompatActivity activity = this;
			UIUtils.showViewDialog(this, R.string.app_name, R.string.message_feature_notinlive, null, R.string.label_download_cmd,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// Return to prior activity
							closeContainerActivity();
							// Open the view for downloading
							UINavigationUtils.startActivityView(activity, 9, 0L, null);

						}
					}, R.string.label_close_cmd, null);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.browse_layout);

		// Accept passed arguments (may be nothing passed)
		Intent intent = getIntent();
		curLanguage = -1;
		curVersionId = -1;
		curBookId = -1;
		curChapterId = -1;
		curVerseId = 0;
		curMode = 0;

		// Get last-used (or default values)
		loadPreferences();

		// Set up fragment for browsing (reuse an existing one if present)
		FragmentManager fm = getSupportFragmentManager();
		// After a configuration change the fragment manager has already restored the fragment, so
		// adding another would duplicate it.
		mBrowserFragment = (QuickBrowserFragment) fm.findFragmentByTag(TAG_BROWSER);
		if (mBrowserFragment == null) {
			mBrowserFragment = new QuickBrowserFragment();
			// Add the fragment to the activity
			FragmentTransaction ft = fm.beginTransaction();
			ft.replace(R.id.mainLayout, mBrowserFragment, TAG_BROWSER);
			ft.commit();
		}
		// Ensure the browser has a callback for selections and show the current one
		mBrowserFragment.setOnBrowserSelect(mQuickBrowserSelect);
		// Built from preferences, not the -1 starting values, since loadPreferences runs first and
		// overwrites them.
		LookupProperty prop = new LookupProperty(this, curLanguage, curVersionId, curBookId, curChapterId, curMode);
		mBrowserFragment.showSelection(prop, true);

		// Only read the warning flag from the intent on a fresh start
		if (savedInstanceState == null) {
			// A missing intent disables the warning, while a present intent without the extra
			// enables it.
			showWarning = (intent != null && intent.getBooleanExtra(BrowseActivity.PROP_WARNING, true));
		}
		// Set up front so leaving by Back or Up reports a cancel rather than a stale or missing
		// result.
		setResult(Activity.RESULT_CANCELED, new Intent());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case android.R.id.home:
			// Respond to the action bar's Up/Home button
			Intent upIntent = NavUtils.getParentActivityIntent(this);
			if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
				NavUtils.navigateUpFromSameTask(this);
			} else {
				NavUtils.navigateUpTo(this, upIntent);
			}
			// Returning true stops the Up press from also reaching the superclass handler.
			return true; // item handled
		}
		// Second level - not handled by this object
		return super.onOptionsItemSelected(item);
	}

	// About to become visible to the user
	@Override
	protected void onStart() {
		super.onStart();
	}

}
