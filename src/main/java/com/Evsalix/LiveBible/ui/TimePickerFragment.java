/*
 * Dialog fragment that shows a 24-hour time picker and forwards the chosen hour and minute to a
 * listener, if one is set.
 */
package com.Evsalix.LiveBible.ui;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.TimePicker;

import java.util.Calendar;

public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

    OnPickerTimeSet mPickerTimeSet = null;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the current time as the default values for the picker
        final Calendar c = Calendar.getInstance();
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);
        // The current time is the default. Arguments replace it with the "time" value in
        // milliseconds, read in the device's time zone, and an absent key reads as 0.
        Bundle args = getArguments();
        if (args != null) {
            long alarmTime = args.getLong("time");
            c.setTimeInMillis(alarmTime);
            hour = c.get(Calendar.HOUR_OF_DAY);
            minute = c.get(Calendar.MINUTE);
        }
        // Create a new instance of TimePickerDialog and return it
        return new TimePickerDialog(getActivity(), this, hour, minute,
                true);
    }

    /**
     * When no listener is set, the chosen time is dropped.
     */
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        if (mPickerTimeSet != null) {
            mPickerTimeSet.onTimeSet(view, hourOfDay, minute);
        }
    }

    /**
     * The listener is kept only in this field and is not saved with the fragment's state.
     */
    public void setOnPickerTimeSet(OnPickerTimeSet listener) {
        mPickerTimeSet = listener;
    }

    public interface OnPickerTimeSet {
        void onTimeSet(TimePicker view, int hourOfDay, int minute);
    }

}
