package com.Evsalix.LiveBible.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;

import com.Evsalix.LiveBible.R;
import com.Evsalix.LiveBible.util.IOUtilities;
import com.Evsalix.LiveBible.util.LogUtils;
import com.Evsalix.LiveBible.util.UIUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

// ***************************************************************************
// * CLASS:                       com/Evsalix/LiveBible/ui/HelpDialogFragment.java
// *
// * FEATURES:                    A help dialog fragment containing how to use information
// *
// * PURPOSE:                     Allows the user to view how to use information.
// *
// ***************************************************************************

public class HelpDialogFragment extends DialogFragment {
	private static final String BROWSE_PAGE = "file:///android_asset/browse.htm";
	private static final String FRAGMENT_NAME = "help_dialog";

	/**
	 * Keys for the params in the bundle.
	 */
	public static final String PROP_CURRENT = "current";
	public static final String PROP_IS_DIALOG = "is_dialog";
	public static final String PROP_NO_TITLE = "notitle";

	/**
	 * The raw resource IDs of the help pages, in the order they are shown.
	 */
	final int[] TutorialPages = { R.raw.help_main, R.raw.help_tools,
			R.raw.help_settings };

	/**
	 * These will be set as we create the dialog.
	 */
	boolean mIsDialog = false;
	boolean mNoTitle = false;

	/*
	 * Member variables.
	 */
	int mCurrentView = 0;
	int TutorialMaxIndex = 0;

	/*
	 * Simple class object(s).
	 */
	WebView mWebView;
	FrameLayout mContentView;
	boolean mIsWebViewAvailable;
	/**
	 * Commands for the action buttons
	 */
	View.OnClickListener mViewCommand = new View.OnClickListener() {
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.btn_next: {
				// On the last page the Next button reads Finish, so the same click records that
				// the tutorial was seen and closes the dialog.
				if (mCurrentView == TutorialMaxIndex) {
					// Last page: remember the tutorial was seen and close
					setSeenTutorial(view.getContext());
					dismiss();
				} else {
					viewHelp(false, true);
				}
				break;
			}
			case R.id.btn_previous: {
				viewHelp(false, false);
				break;
			}
			} // switch
		}
	};
	/**
	 * The action buttons at the bottom of the screen.
	 */
	Button mBtnPrevious;
	Button mBtnNext;

	/**
	 * Empty constructor.
	 */
	public HelpDialogFragment() {
	}

	/**
	 * Lets the app know if the user has used this tutorial.
	 */
	public static boolean hasSeenTutorial(Context context) {
		SharedPreferences sp = context.getSharedPreferences(
				"LookupPrefs", Context.MODE_PRIVATE);
		return sp.getBoolean("seen_tutorial", false);
	}

	/**
	 * Read the help file and push to Web view for rendering. (Basically paging
	 * through more than one page)
	 */
	private void loadFromAssets(int resID) {
		InputStream is = null;
		ByteArrayOutputStream content = new ByteArrayOutputStream(8192);
		try {
			final byte[] buffer = new byte[512];

			// Load the file from resources.
			is = getResources().openRawResource(resID);
			for (;;) {
				int len = is.read(buffer);
				// A read of -1 means end of stream. A read of 0 also ends the loop, which can only
				// happen with an empty buffer.
				if (len <= 0) {
					break;
				}
				content.write(buffer, 0, len);
			}

			// Push onto WebView for display.
			if (mWebView != null) {
				// A file-based base URL is passed so that relative links and assets in the help
				// HTML resolve against the asset folder.
				mWebView.loadDataWithBaseURL(BROWSE_PAGE,
						content.toString("UTF-8"), "text/html",
						"UTF-8", null);
			}
		} catch (Exception e) {
			LogUtils.LOGE("viewFragment", "Failed to load HTML");
		} finally {
			// Close the stream.
			IOUtilities.closeStream(is);
		}
	}

	/**
	 * Creates a new instance of {@link HelpDialogFragment}.
	 */
	public static HelpDialogFragment newInstance() {
		return new HelpDialogFragment();
	}

	/**
	 * Sets a flag in preferences for future use.
	 */
	public static void setSeenTutorial(final Context context) {
		// The preference write is posted to the Handler of the calling thread rather than run
		// inline, so the flag is only stored once that thread's queue reaches it.
		final Handler handler = new Handler();
		handler.post(new Runnable() {
			@Override
			public void run() {
				SharedPreferences sp = context.getSharedPreferences(
						"LookupPrefs", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				editor.putBoolean("seen_tutorial", true);
				editor.commit();
			}
		});

	}

	/**
	 * Shows an instance of {@link HelpDialogFragment} by adding it to the
	 * activity.
	 */
	public static void showHelpDialog(FragmentActivity activity) {
		FragmentManager fm = activity.getSupportFragmentManager();
		// Look for any previous instances of this dialog.
		Fragment prev = fm.findFragmentByTag(FRAGMENT_NAME);
		// Any earlier instance is removed first, so only one help dialog carries this tag.
		if (prev != null) {
			FragmentTransaction ft = fm.beginTransaction();
			ft.remove(prev);
			ft.addToBackStack(null);
			ft.commit();
		}
		HelpDialogFragment dlg = new HelpDialogFragment();
		dlg.show(fm, FRAGMENT_NAME);

	}

	/**
	 * Loads the next or previous help page.
	 */
	private void viewHelp(boolean reloading, boolean fforward) {
		// Clicks that arrive after onDestroyView, or before the WebView exists, are ignored here.
		if (mWebView == null || !mIsWebViewAvailable) {
			return;
		}

		// Determine the intended view.
		int wanted = mCurrentView;
		if (reloading == false) {
			// Normal move forward or backward.
			wanted += (fforward ? 1 : -1);
		}

		// Adjust to limits.
		mCurrentView = Math.max(0,
				Math.min(wanted, TutorialMaxIndex));

		// Load up the next selected page.
		loadFromAssets(TutorialPages[mCurrentView]);

		// Let them know how far along we are.
		mBtnPrevious.setEnabled(mCurrentView > 0);
		mBtnNext.setText((mCurrentView != TutorialMaxIndex) ? R.string.label_next_cmd
				: R.string.label_finish_cmd);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// This must be set before the saved index is clamped and before viewHelp runs. While it is
		// still 0, only the first page would be reachable.
		TutorialMaxIndex = TutorialPages.length - 1;
		if (savedInstanceState != null) {
			// Restore the last shown page.
			mCurrentView = Math.min(TutorialMaxIndex, savedInstanceState
					.getInt(PROP_CURRENT, 0));
		}
		// Read the help file and display it.
		viewHelp(true, false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restore the params passed to us...
		Bundle args = getArguments();
		if (args != null) {
			mIsDialog = args.getBoolean(PROP_IS_DIALOG, false);
			mNoTitle = args.getBoolean(PROP_NO_TITLE, false);
		}
		// Saved state overrides the arguments, so values restored after a recreation take
		// precedence over the original arguments.
		if (savedInstanceState != null) {
			// Restore any original state...
			mIsDialog = savedInstanceState.getBoolean(PROP_IS_DIALOG, false);
			mNoTitle = savedInstanceState.getBoolean(PROP_NO_TITLE, false);
		}
		// Place the dialog in no title style if needed
		setStyle(mNoTitle ? STYLE_NO_TITLE : STYLE_NORMAL,
				R.style.AppDialogNoTitleTheme);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Create the dialog so that we can set any specific elements.
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// The title is set only for dialog use that allows a title; otherwise the style decides.
		if (mIsDialog && !mNoTitle) {
			// Override the default title from the style
			dialog.setTitle(R.string.view_help);
		}
		return dialog;
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// If the view is being recreated, the old WebView is destroyed first, since a new one is
		// built below.
		if (mWebView != null) {
			mWebView.destroy();
		}

		// Fetch the layout of our UI.
		View v = inflater.inflate(R.layout.help_layout, container, false);
		// Attach the actions to the various buttons
		mBtnPrevious = (Button) v.findViewById(R.id.btn_previous);
		mBtnPrevious.setOnClickListener(mViewCommand);
		mBtnNext = (Button) v.findViewById(R.id.btn_next);
		mBtnNext.setOnClickListener(mViewCommand);
		mContentView = (FrameLayout) v.findViewById(R.id.content_webview);
		mWebView = new WebView(getActivity());
		mWebView.setWebViewClient(new WebViewClient());
		mWebView.setWebChromeClient(new WebChromeClient());
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		mContentView.addView(mWebView);
		mIsWebViewAvailable = true;
		return v;
	}

	@Override
	public void onDestroy() {
		if (mWebView != null) {
			// The WebView is removed from its parent before it is destroyed, so it is not still
			// attached when destroy runs.
			mContentView.removeView(mWebView);
			mWebView.destroy();
			mWebView = null;
		}
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		// This flag is cleared while mWebView stays set, because the WebView is only released in
		// onDestroy.
		mIsWebViewAvailable = false;
		if (mWebView != null) {
			mWebView.clearFocus();
		}
		super.onDestroyView();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onPause() {
		super.onPause();
		// WebView.onPause and onResume exist only from Honeycomb on, so older platforms skip these
		// calls.
		if (!UIUtils.hasHoneycomb()) {
			return;
		}
		if (mWebView != null) {
			mWebView.onPause();
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onResume() {
		super.onResume();
		if (mWebView == null) {
			return;
		}
		mWebView.clearFocus();
		if (!UIUtils.hasHoneycomb()) {
			return;
		}
		// Resume playing of any content.
		mWebView.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(PROP_IS_DIALOG, mIsDialog);
		outState.putBoolean(PROP_NO_TITLE, mNoTitle);
		outState.putInt(PROP_CURRENT, mCurrentView);
	}

}
