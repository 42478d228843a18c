/*
 * Builds a DatePickerDialog opened at the millisecond time passed in "time" (or now) and passes
 * the picked date straight through to one optional listener.
 */
package com.Evsalix.LiveBible.ui;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * Date picker; the chosen date goes to the listener set with setOnPickerDateSet, if any. The
 * initial date comes from the "time" argument (milliseconds), else today.
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    /**
     * Held only in this field, not in the arguments, so a recreated fragment has no listener until
     * setOnPickerDateSet is called again.
     */
    OnPickerDateSet mPickerDateSet = null;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Calendar c = Calendar.getInstance();
        Bundle args = getArguments();
        if (args != null && args.containsKey("time")) {
            c.setTimeInMillis(args.getLong("time"));
        }
        // Calendar.MONTH is zero-based, as the dialog expects, so March is 2 here and also in
        // onDateSet.
        return new DatePickerDialog(getActivity(), this, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
                c.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        if (mPickerDateSet != null) {
            mPickerDateSet.onDateSet(view, year, month, dayOfMonth);
        }
    }

    public void setOnPickerDateSet(OnPickerDateSet listener) {
        mPickerDateSet = listener;
    }

    public interface OnPickerDateSet {
        void onDateSet(DatePicker view, int year, int month, int dayOfMonth);
    }
}
