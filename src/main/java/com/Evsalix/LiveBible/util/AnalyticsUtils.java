/*
 * Sends screen views and events to Google Analytics through one tracker, kept in a static
 * SparseArray under TRACKER_DEFAULT, and reports activity start, activity stop and the app's
 * opt-out flag to the same GoogleAnalytics instance. getInstance builds the single real instance
 * on the first call that has a non-null context. Until then, a null context yields a shared no-op
 * instance that only logs. Callers fetch the instance, call activityStart and activityStop from
 * the activity lifecycle, and call trackEvent or trackPageView at any time. The sending work runs
 * on an AsyncTask, so the calling thread does not wait for it.
 */
package com.Evsalix.LiveBible.util;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.SparseArray;

import com.Evsalix.LiveBible.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.lang.ref.WeakReference;

/** Helper class for sending analytic events */
public class AnalyticsUtils {
    private static final String LOG_TAG = "AnalyticsUtils";

    private static final boolean ANALYTICS_ENABLED = true;

    // Key of the default tracker in mTrackers.
    private static final int TRACKER_DEFAULT = 1;

    /**
     * Static, so every AnalyticsUtils shares it. Only the real constructor fills it, so until one
     * exists the tracker lookups in trackEvent and trackPageView find nothing and skip the send.
     */
    private static SparseArray<Tracker> mTrackers = new SparseArray<Tracker>();
    /**
     * Set once by getInstance with a non-null context and never replaced, so the first context
     * passed decides which context the instance keeps.
     */
    private static AnalyticsUtils sInstance;
    /**
     * Built with a null context, so its constructor returns early and sAppContext stays null.
     * Every override here avoids that field, and the two tracking overrides only log when
     * ANALYTICS_ENABLED is true.
     */
    private static AnalyticsUtils sEmptyAnalyticsUtils = new AnalyticsUtils(null) {
        @Override
        public void activityStart(Activity activity) {
        }

        @Override
        public void activityStop(Activity activity) {
        }

        @Override
        public void setOptOut(boolean enabled) {
        }

        @Override
        public void trackEvent(String category, String action, String label, long value) {
            if (ANALYTICS_ENABLED) {
                LogUtils.LOGD(LOG_TAG, "Analytics trackEvent: " +
                        category + " / " + action + " / " + label + " / " + value);
            }
        }

        @Override
        public void trackPageView(String viewName) {
            if (ANALYTICS_ENABLED) {
                LogUtils.LOGD(LOG_TAG, "Analytics trackPageView: " + viewName);
            }
        }
    };

    /**
     * Weak, so the static instance does not keep the passed context from being collected. Each use
     * re-reads it with get(), which returns null once the context is gone.
     */
    private WeakReference<Context> sAppContext;

    private AnalyticsUtils(Context context) {
        if (context == null) {
            return;  // means null AnalyticsUtils
        }
        sAppContext = new WeakReference<>(context);
        // The application context is passed so the GoogleAnalytics singleton is not tied to an
        // activity. The tracker's settings come from the global_tracker XML resource.
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(context.getApplicationContext());
        mTrackers.put(TRACKER_DEFAULT, analytics.newTracker(R.xml.global_tracker));
    }

    /**
     * While no instance is stored, a null context returns the no-op instance without caching it,
     * so a later call with a real context still creates and stores the real one. Once one is
     * stored, the context argument is ignored.
     */
    public static AnalyticsUtils getInstance(Context context) {
        if (sInstance == null) {
            if (context == null) {
                return sEmptyAnalyticsUtils;
            } else {
                sInstance = new AnalyticsUtils(context);
            }
        }

        return sInstance;
    }

    public void activityStart(Activity activity) {
        // Any exception here, including one caused by a collected context, is swallowed, so
        // analytics errors do not propagate into the activity lifecycle callbacks.
        try {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(sAppContext.get());
            if (analytics != null) {
                analytics.reportActivityStart(activity);
            }
        } catch (Exception ignored) {
        }
    }

    public void activityStop(Activity activity) {
        try {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(sAppContext.get());
            if (analytics != null) {
                analytics.reportActivityStop(activity);
            }
        } catch (Exception ignored) {
        }
    }

    public void setOptOut(boolean enabled) {
        if (sAppContext != null) {
            try {
                GoogleAnalytics ga = GoogleAnalytics.getInstance(sAppContext.get());
                if (ga == null) {
                    return;
                }
                // The same flag drives both opt-out and dry run, so opting out also switches the
                // library into dry-run mode, and opting back in turns dry run off.
                ga.setAppOptOut(enabled);
                ga.setDryRun(enabled);
            } catch (Exception ignored) {
                LogUtils.LOGE(LOG_TAG, "App OptOut!");
            }
        }
    }

    /**
     * Sends an event to the default tracker in the background.
     * @param category Event category.
     * @param action Event action.
     * @param label Event label.
     * @param value Value that is only written to the log.
     */
    public void trackEvent(final String category, final String action,
                           final String label, final long value) {
        if (!ANALYTICS_ENABLED) {
            return;
        }
        // The instance and tracker lookups and the send all run in doInBackground. The parameters
        // are final so the anonymous task can capture them.
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    GoogleAnalytics analytics = GoogleAnalytics.getInstance(sAppContext.get());
                    if (analytics != null) {
                        Tracker defaultTracker = mTrackers.get(TRACKER_DEFAULT);
                        if (defaultTracker != null) {
                            defaultTracker.send(new HitBuilders.EventBuilder()
                                    .setCategory(category)
                                    .setAction(action)
                                    .setLabel(label)
                                    .build());
                        }
                        // Logged whenever the GoogleAnalytics instance was obtained, even when no
                        // tracker was registered and nothing was sent.
                        LogUtils.LOGD(LOG_TAG, "Analytics trackEvent: " +
                                category + " / " + action + " / " + label + " / " + value);
                    }
                } catch (Exception ignored) {
                    LogUtils.LOGE(LOG_TAG, "Analytics trackEvent error: " +
                            category + " / " + action + " / " + label + " / " + value);
                }
                return null;
            }
        };
        // Per AsyncTask's rules, execute() must be called from the UI thread, and each task object
        // runs only once, which is why a new one is built per call.
        task.execute();
    }

    /**
     * Sends a screen view with the given name to the default tracker in the background.
     */
    public void trackPageView(final String viewName) {
        if (!ANALYTICS_ENABLED) {
            return;
        }
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    GoogleAnalytics analytics = GoogleAnalytics.getInstance(sAppContext.get());
                    if (analytics != null) {
                        Tracker defaultTracker = mTrackers.get(TRACKER_DEFAULT);
                        if (defaultTracker != null) {
                            // The screen name stays set on the tracker, so later hits from it,
                            // such as events from trackEvent, carry the same name until the next
                            // page view replaces it.
                            defaultTracker.setScreenName(viewName);
                            defaultTracker.send(new HitBuilders.AppViewBuilder().build());
                        }
                        LogUtils.LOGD(LOG_TAG, "Analytics trackPageView: " + viewName);
                    }
                } catch (Exception ignored) {
                    LogUtils.LOGE(LOG_TAG, "Analytics trackPageView error: " + viewName);
                }
                return null;
            }
        };
        task.execute();
    }
}
