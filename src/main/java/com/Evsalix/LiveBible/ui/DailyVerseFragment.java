/*
 * Shows a verse reference and its HTML text, first from the stored copy in LookupPrefs when the
 * view is built, then from each EVENT_UPDATE broadcast of RSSFeedService while the fragment is
 * started. onStart registers the receiver before it asks the service for the verse, so an
 * announcement sent in reply finds the receiver in place. A tap hands the shown reference to the
 * host's handler.
 */
package com.Evsalix.LiveBible.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.Evsalix.LiveBible.NoteProperty;
import com.Evsalix.LiveBible.R;
import com.Evsalix.LiveBible.RSSFeedService;

/**
 * The verse of the day on the home screen: the stored verse ("votd", "ref" in LookupPrefs),
 * replaced when RSSFeedService announces a new one. A tap opens the reader at its reference.
 */
public class DailyVerseFragment extends Fragment implements View.OnClickListener {

	static final int MSG_OPEN_PASSAGE = 512;

	TextView mReference;
	TextView mVerse;

	/**
	 * Takes the reference from EXTRA_SUBJECT and the verse text from EXTRA_TEXT of each
	 * announcement.
	 */
	private final BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			showVerse(intent.getStringExtra(Intent.EXTRA_SUBJECT), intent.getStringExtra(Intent.EXTRA_TEXT));
		}
	};

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dailyverse_fragment, container, false);
		mReference = (TextView) view.findViewById(R.id.refTitle);
		mVerse = (TextView) view.findViewById(R.id.ctlQuote);
		view.setOnClickListener(this);
		SharedPreferences prefs = inflater.getContext().getSharedPreferences("LookupPrefs", Context.MODE_PRIVATE);
		// With nothing stored, the reference is empty and the verse is the built-in
		// label_bible_quote text.
		showVerse(prefs.getString("ref", ""), prefs.getString("votd", getString(R.string.label_bible_quote)));
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mUpdateReceiver,
				new IntentFilter(RSSFeedService.EVENT_UPDATE));
		// The service fetches the verse once a day and announces it (or the stored one).
		getActivity().startService(new Intent(getActivity(), RSSFeedService.class).setAction(RSSFeedService.ACTION_VERSE));
	}

	@Override
	public void onStop() {
		// Unregistered here, so no updates arrive while the fragment is stopped; the stored verse
		// is read again when the view is rebuilt.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mUpdateReceiver);
		super.onStop();
	}

	void showVerse(String reference, String text) {
		// A broadcast can arrive before onCreateView has set the views; both views are set
		// together, so checking one covers both.
		if (mReference == null) {
			return;
		}
		mReference.setText(reference == null ? "" : reference);
		// The verse text is HTML, so its markup is rendered; a null value clears the view instead
		// of showing "null".
		mVerse.setText(text == null ? "" : Html.fromHtml(text));
	}

	@Override
	public void onClick(View v) {
		if (getActivity() instanceof IActivityHandler) {
			// Only a host implementing IActivityHandler can open the passage; otherwise the tap
			// does nothing. The reference is read from the view, so it is whatever showVerse last
			// set.
			NoteProperty.notifyPassageReference(getActivity(), MSG_OPEN_PASSAGE,
					((IActivityHandler) getActivity()).getHandler(), mReference.getText().toString());
		}
	}
}
