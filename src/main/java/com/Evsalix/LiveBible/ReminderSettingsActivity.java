/*
 * Loads the reminder choices from LookupPrefs into a spinner, two groups of check boxes and a time
 * button, and lets the user change them. On Save it writes them back and asks RSSFeedService to
 * re-arm its reminder. Ticked boxes are stored as comma-separated child indices, so each box's
 * position in its layout is its stored value. A picked time lives only in mTimeSet until Save;
 * leaving by the Up button stores nothing.
 */
package com.Evsalix.LiveBible;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TimePicker;

import com.Evsalix.LiveBible.ui.TimePickerFragment;

import java.util.Calendar;

/**
 * Reading reminders: how often (LookupPrefs "reminder": 0 off, 1 once a day at the set time,
 * 2-5 every 4/3/2/1 hours), on which days ("reminder_days", 0 = Sunday), in which hour ranges
 * ("reminder_hours", indices of RSSFeedService's ranges) and at what time ("reminder_timeset").
 * Saving re-arms RSSFeedService's reminder alarm (command 6).
 */
public class ReminderSettingsActivity extends AppCompatActivity {

	private static final int COMMAND_REMINDER = 6;
	private static final String TAG_TIME = "reminder_time";

	Spinner mPeriod;
	ViewGroup mDays;
	ViewGroup mHours;
	Button mTime;
	/**
	 * The reminder time in epoch milliseconds. This screen sets only its hour and minute; the date
	 * part is the day on which the value was made.
	 */
	long mTimeSet;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reminder_settings_activity);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		SharedPreferences prefs = getSharedPreferences("LookupPrefs", MODE_PRIVATE);
		mPeriod = (Spinner) findViewById(R.id.ctlSelection);
		mPeriod.setAdapter(new ArrayAdapter<String>(this, R.layout.simple_spinner,
				getResources().getStringArray(R.array.reminder_periods)));
		// The period is stored as a string holding the spinner position, so the order of
		// reminder_periods must match the meaning of each stored number.
		mPeriod.setSelection(Integer.parseInt(prefs.getString("reminder", "0")));

		mDays = (ViewGroup) findViewById(R.id.layout_commands);
		showChecked(mDays, prefs.getString("reminder_days", "0,1,2,3,4,5,6"));
		mHours = (ViewGroup) findViewById(R.id.layout_hours);
		showChecked(mHours, prefs.getString("reminder_hours", "2,3,4,5,6"));

		mTimeSet = prefs.getLong("reminder_timeset", 0);
		// With nothing saved yet, the button shows 8:00 today.
		if (mTimeSet == 0) {
			Calendar c = Calendar.getInstance();
			c.set(Calendar.HOUR_OF_DAY, 8);
			c.set(Calendar.MINUTE, 0);
			mTimeSet = c.getTimeInMillis();
		}
		mTime = (Button) findViewById(R.id.btn_next);
		mTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TimePickerFragment picker = new TimePickerFragment();
				Bundle args = new Bundle();
				args.putLong("time", mTimeSet);
				picker.setArguments(args);
				picker.setOnPickerTimeSet(new TimePickerFragment.OnPickerTimeSet() {
					@Override
					public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
						// Hour, minute and second are set on a fresh Calendar, so the stored value
						// carries today's date.
						Calendar c = Calendar.getInstance();
						c.set(Calendar.HOUR_OF_DAY, hourOfDay);
						c.set(Calendar.MINUTE, minute);
						c.set(Calendar.SECOND, 0);
						mTimeSet = c.getTimeInMillis();
						showTime();
					}
				});
				picker.show(getSupportFragmentManager(), TAG_TIME);
			}
		});
		showTime();

		findViewById(R.id.cmdSave).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
				finish();
			}
		});
	}

	void showTime() {
		mTime.setText(DateFormat.getTimeFormat(this).format(mTimeSet));
	}

	/** Ticks the boxes whose indices the comma-separated list holds. */
	static void showChecked(ViewGroup boxes, String list) {
		// Wrapping the list in commas makes each index match whole: ",11," does not contain ",1,",
		// so box 1 is not ticked by an entry of 11.
		list = "," + list + ",";
		// Every child must be a CheckBox, or the cast throws.
		for (int i = 0; i < boxes.getChildCount(); i++) {
			((CheckBox) boxes.getChildAt(i)).setChecked(list.contains("," + i + ","));
		}
	}

	/** The indices of the ticked boxes, comma-separated. */
	static String checkedList(ViewGroup boxes) {
		StringBuilder list = new StringBuilder();
		for (int i = 0; i < boxes.getChildCount(); i++) {
			if (((CheckBox) boxes.getChildAt(i)).isChecked()) {
				// Ticked boxes 0, 2 and 5 give "0,2,5"; no ticked box gives an empty string.
				if (list.length() > 0) {
					list.append(',');
				}
				list.append(i);
			}
		}
		return list.toString();
	}

	/**
	 * Stores the choice; with no day or no hour range ticked the defaults are kept, as the alarm
	 * needs at least one of each.
	 */
	void save() {
		String days = checkedList(mDays);
		String hours = checkedList(mHours);
		// commit writes synchronously, so the values are stored before the service command below
		// is sent.
		getSharedPreferences("LookupPrefs", MODE_PRIVATE).edit()
				.putString("reminder", String.valueOf(mPeriod.getSelectedItemPosition()))
				.putString("reminder_days", TextUtils.isEmpty(days) ? "0,1,2,3,4,5,6" : days)
				.putString("reminder_hours", TextUtils.isEmpty(hours) ? "2,3,4,5,6" : hours)
				.putLong("reminder_timeset", mTimeSet)
				.commit();
		ServiceUtils.sendServiceCommand(this, RSSFeedService.ACTION_COMMAND, COMMAND_REMINDER, 0);
		// The result is set here, before the click handler calls finish, so the caller receives
		// RESULT_OK.
		setResult(RESULT_OK, new Intent());
	}

	@Override
	public boolean onSupportNavigateUp() {
		finish();
		return true;
	}
}
