package com.Evsalix.LiveBible.ui;

/**
 * The clock-style time picker; it picks a time as TimePickerFragment does.
 */
public class ClockPickerFragment extends TimePickerFragment {
}
