package com.Evsalix.LiveBible.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.Evsalix.LiveBible.R;

/**
 * Shows an HTML message with an optional reminder check box whose state is kept in preferences.<br/>
 */

public class ReminderDialogFragment extends DialogFragment {
	final static private String FRAGMENT_NAME = "reminder_dialog";
	public final static String PROP_TITLE = "title";
	public final static String PROP_TEXT = "text";
	public final static String PROP_FLAG = "flag";

	/**
	 * An empty property name always counts as set (true); otherwise a missing preference reads as
	 * false.
	 */
	public static boolean reminderThis(Context context, final String propName) {
		SharedPreferences settings = context.getSharedPreferences("LookupPrefs", Context.MODE_PRIVATE);
		if (TextUtils.isEmpty(propName))
			return true;
		return settings.getBoolean(propName, false);
	}

	/**
	 * The write is posted to the calling thread's Handler, so this must be called on a thread with
	 * a Looper; an empty name writes nothing.
	 */
	public static void saveReminder(final Context context, final String propName, final boolean save) {
		if (TextUtils.isEmpty(propName))
			return;
		Handler h = new Handler();
		h.post(new Runnable() {
			@Override
			public void run() {
				SharedPreferences settings = context.getSharedPreferences("LookupPrefs", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean(propName, save);
				editor.commit();

			}
		});
	}

	
	/**
	 * Displays the reminder dialog, replacing a previous one if present.
	 * @param activity host activity
	 * @param title optional reminder title, pass null if not using
	 * @param text reminder text using HTML format
	 * @param flag default flag, pass null to always show this reminder
	 * @param listener optional cycle listener, receives -1 when Yes or -2 when No
	 */
	public static void showReminder(FragmentActivity activity, String title, String text, String flag, IReminderButtonListener listener) {
		if (!TextUtils.isEmpty(text)) {
			FragmentManager fm = activity.getSupportFragmentManager();
	
			ReminderDialogFragment dlg = new ReminderDialogFragment();
			
			Bundle bundle = new Bundle();
			if (!TextUtils.isEmpty(title))
				bundle.putString(PROP_TITLE, title);
			bundle.putString(PROP_TEXT, text);
			bundle.putString(PROP_FLAG, flag);
	
			dlg.setArguments(bundle);
			dlg.setReminderButtonListener(listener);
	
			// The previous reminder is removed in its own back-stack entry before the new one is
			// shown under the same tag.
			Fragment prev = fm.findFragmentByTag(FRAGMENT_NAME);
			if (prev != null) {
		        FragmentTransaction ft = fm.beginTransaction();
		        ft.remove(prev);
		        ft.addToBackStack(null);
		        ft.commit();
			}
		    
			dlg.show(fm, FRAGMENT_NAME);
		}
	}

	public static interface IReminderButtonListener {
		/**
		 * @param which DialogInterface.BUTTON_POSITIVE or DialogInterface.BUTTON_NEGATIVE
		 * @param reminder true if the reminder was check so this message will not be displayed next time
		 */
		void onButton(int which, boolean reminder);
	}

	IReminderButtonListener mButtonListener;
	TextView mCtlMessage;
	CheckBox mCtlReminder;
	String mPropName;
	public ReminderDialogFragment() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NORMAL, R.style.AppDialogTheme);
	}

	@SuppressLint("InflateParams")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Activity activity = getActivity();
		String title = null, text = null;
		LayoutInflater inflater = activity.getLayoutInflater();
		View dlg = inflater.inflate(R.layout.message_reminder_layout, null);
		mCtlMessage = (TextView)dlg.findViewById(R.id.ctlMessage);
		mCtlReminder = (CheckBox)dlg.findViewById(R.id.ctlReminder);

		boolean cancleable = true;
		Bundle bundle = getArguments();
		if (bundle != null) {
			mPropName = bundle.getString(PROP_FLAG);
			title = bundle.getString(PROP_TITLE);
			text = bundle.getString(PROP_TEXT);
			
			// Without a flag the dialog cannot be cancelled, hides the check box and shows only
			// OK, so it appears every time.
			cancleable = !TextUtils.isEmpty(mPropName);
		}

		// The check box starts checked from the stored flag, only when a flag exists.
		boolean defChecked = cancleable && reminderThis(activity, mPropName);
		
		
		setCancelable(cancleable);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity)
		    	.setTitle(title)
		    	.setCancelable(cancleable)
		    	.setView(dlg);
		
		// Html.fromHtml would fail on null text; showReminder() only creates the dialog with
		// non-empty text.
		mCtlMessage.setText(Html.fromHtml(text), TextView.BufferType.SPANNABLE);
		mCtlReminder.setChecked(defChecked);

		if (!cancleable) {
			// hide reminder - the dialog will be displayed every time
			mCtlReminder.setVisibility(View.GONE);
			builder.setPositiveButton(R.string.label_ok_cmd, mYesListener);
		}
		else {
			// set reminder and the button listeners.
			builder.setPositiveButton(R.string.label_yes_cmd, mYesListener)
               .setNegativeButton(R.string.label_no_cmd, mNoListener);
		}

		// Create the AlertDialog object and return it
		return builder.create();

	}


	boolean reminderChecked() {
		return mCtlReminder != null && mCtlReminder.isChecked();
	}
	
	DialogInterface.OnClickListener mYesListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int id) {
			// When a listener is set it is responsible for storing the choice; the preference is
			// saved here only without one.
			if (mButtonListener != null) {
				mButtonListener.onButton(DialogInterface.BUTTON_POSITIVE, reminderChecked());
			}
			else 
				saveReminder(getActivity(), mPropName, reminderChecked());

			dialog.dismiss();
		}
	};
	DialogInterface.OnClickListener mNoListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int id) {
			if (mButtonListener != null) {
				mButtonListener.onButton(DialogInterface.BUTTON_NEGATIVE, reminderChecked());
			}
			else 
				saveReminder(getActivity(), mPropName, reminderChecked());

			// Cancel, not dismiss, so the dialog's cancel handling also runs for No.
			dialog.cancel();
		}
	};

	public void setReminderButtonListener(IReminderButtonListener buttonListener) {
		mButtonListener = buttonListener;
	}
}
