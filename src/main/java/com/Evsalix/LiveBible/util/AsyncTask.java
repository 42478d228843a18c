package com.Evsalix.LiveBible.util;

/**
 * The app's base for background tasks; android.os.AsyncTask provides every member used.
 */
public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
}
