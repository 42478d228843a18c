/*
 * Counts daily impressions against a per-day maximum and records when an action happened, with
 * @Expose marking the fields Gson serialises. The maximum for a fresh day grows with the whole
 * days between that day's midnight and the last action. resetSession looks it up in
 * DAILY_TRACKING, capped at the last index.
 */
package com.Evsalix.LiveBible;

import com.google.gson.annotations.Expose;

import java.util.Calendar;
import java.util.UUID;

public class StatsTracker {
    private static final int TRACKING_FIRST = 0;
    private static final int TRACKING_LAST = 3;
    private static final int SECOND = 1000;
    private static final int MINUTE = 60 * SECOND;
    private static final int HOUR   = 60 * MINUTE;
    private static final int DAY    = 24 * HOUR;

    /**
     * Maximum impressions by days since the last action: 0 gives 100, 1 gives 200, 2 gives 350, 3
     * or more gives 500. The last entry also caps impression counts.
     */
    private static final int[] DAILY_TRACKING = {
        100, 200,  350, 500
    };

    @Expose
    public String version = null;
    @Expose
    public String application = null;
    @Expose
    public String tracker = null;
    @Expose
    public long current_date;
    @Expose
    public int max_impression;
    @Expose
    public int num_impression;
    @Expose
    public long last_action;
    @Expose
    public int last_count;

    public StatsTracker() {
        version = "1.0";
        application = "com.evsalix.livebible";
        tracker = UUID.randomUUID().toString();
        resetSession();
    }
    /**
     * True within 24 hours either side of today's local midnight, so any time from yesterday's
     * midnight up to tomorrow's midnight counts.
     */
    public static boolean isCurrentDay(long timeInMs) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return (Math.abs(timeInMs - calendar.getTimeInMillis()) < DAY);
    }
    /**
     * Starts a new session when the stored day has passed, then clamps the count to 1..500.
     * Example: 498 + 5 gives 500, and 0 - 3 gives 1.
     */
    public void doImpression(int multipler) {
        if (!isCurrentDay(current_date))
            resetSession();

        num_impression = Math.min(Math.max(num_impression + multipler, 1), DAILY_TRACKING[TRACKING_LAST]);
    }
    /**
     * Returns true if an action was recorded and the impressions of the
     * current day reached the daily maximum, otherwise false is returned.
     */
    public boolean isActiveToday() {
        return (last_action > 0) &&
               (isCurrentDay(current_date) &&
                num_impression >= max_impression);
    }
    public void recordAction(long timeInMs) {
        // A zero time or no session counts five impressions and records the session's midnight as
        // the action time.
        if (timeInMs == 0 || current_date == 0) {
            doImpression(5);
            timeInMs = current_date;
        }
        last_action = timeInMs;
        // last_count is the impression count clamped to 100..500.
        last_count = Math.min(Math.max(num_impression, DAILY_TRACKING[TRACKING_FIRST]), DAILY_TRACKING[TRACKING_LAST]);
    }
    public void resetSession() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        long timeInMs =  calendar.getTimeInMillis();
        // Example: a last action three days before midnight gives 3, so the maximum is 500; a
        // last_action of 0 gives a huge count, also clamped to 3.
        int dailyCount = (int)(Math.abs(timeInMs - last_action)/DAY);
        dailyCount = Math.max(dailyCount, TRACKING_FIRST);
        dailyCount = Math.min(dailyCount, TRACKING_LAST);

        current_date = timeInMs;
        num_impression = 0;
        max_impression = Math.max(DAILY_TRACKING[dailyCount],
                                  DAILY_TRACKING[TRACKING_FIRST]);
    }
}
