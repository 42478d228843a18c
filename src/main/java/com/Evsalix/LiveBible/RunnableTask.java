/*
 * Runs a Runnable on a background thread through the project's AsyncTask, then calls a completion
 * listener. Both references are held only until that completion callback finishes.
 */
package com.Evsalix.LiveBible;

import com.Evsalix.LiveBible.util.AsyncTask;
import com.Evsalix.LiveBible.util.LogUtils;

public class RunnableTask extends AsyncTask<Void, Void, Void> {

    private static final String LOG_TAG = "BackgroundTask";

    Runnable mRun;

    public interface RunnableCompletionListener {
        public void onTaskComplete();
    }

    ;

    RunnableCompletionListener mListener;

    public RunnableTask(Runnable r, RunnableCompletionListener listener) {
        // Rejecting nulls here lets the later callbacks use both fields without checks.
        if (r == null || listener == null) {
            throw new NullPointerException("Invalid pointer");
        }
        this.mRun = r;
        this.mListener = listener;
    }

    @Override
    protected Void doInBackground(Void... arg0) {
        try {
            mRun.run();

        } catch (Exception e) {
            LogUtils.LOGE(LOG_TAG, "Error executing background task:" + e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {

        super.onPostExecute(result);

        try {
            mListener.onTaskComplete();
        } catch (Exception e) {
            LogUtils.LOGE(LOG_TAG, "Error running background task:" + e.getMessage());
        } finally {
            // Clearing the references in finally releases them even if the listener throws.
            mRun = null;
            mListener = null;
        }
    }

}
