/*
 * Runs one background worker thread from a retained, UI-less fragment so the thread outlives
 * configuration changes, and reports lifecycle events to a single listener. Subclasses supply
 * runLoop(), which can poll canRun() and wait on the Thread object's monitor; notifyThread(),
 * cancel(), restart() and the lifecycle callbacks wake it by calling notify() on that same
 * monitor. mReady is true from onActivityCreated() until onDetach() or onDestroy(), and notifyTo()
 * only fires onAttach() while it is set. Every read or change of mNotify happens under mLock, so
 * listener calls from different paths do not overlap.
 */
package com.Evsalix.LiveBible.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.Evsalix.LiveBible.util.LogUtils;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A simple Helper Fragment: does not have UI and used to persist data during configuration changes.
 * It owns a worker thread that runs {@link #runLoop()}.
 */

public abstract class PersistentThreadFragment extends Fragment {

    /** Optional. True to put the thread into Wait state after creating the fragment **/
    public final static String PROP_WAIT = "wait";

    /**
     * Callbacks for the single registered listener; each is invoked while mLock is held, so a
     * callback that blocks on another thread waiting for mLock can stall the fragment.
     */
    public static interface IPersistentTaskNotify {
        /** Called from Task.onActivityCreated() **/
        void onCreate(PersistentThreadFragment task);
        /** Called from Task.onDestroy() **/
        void onDestroy(PersistentThreadFragment task);
        /** Called from Task.notifyTo() when the task is already ready **/
        void onAttach(PersistentThreadFragment task);
        /** Called from Task.onDetach() or when replaced in Task.notifyTo() **/
        void onDetach(PersistentThreadFragment task);
        /** Called from Task.restart() **/
        void onRestart(PersistentThreadFragment task);
    };

    /**
     * Guards mNotify and the creation of a new thread in startThread(); it is not the monitor the
     * worker waits on.
     */
    protected final Object mLock = new Object();
    protected final AtomicBoolean mReady = new AtomicBoolean(false);
    /**
     * Set by cancel() and stopThread() and cleared by startThread(); runLoop() sees it only
     * through canRun().
     */
    protected final AtomicBoolean mQuiting = new AtomicBoolean(false);
    /**
     * Doubles as the monitor used to wake the worker; startThread() replaces it and stopThread()
     * sets it to null.
     */
    Thread mThread = null;
    IPersistentTaskNotify mNotify = null;

    //---------------------------------------------------------------------------
    protected PersistentThreadFragment() {
    }

    public boolean isReady() {
        return mReady.get();
    }

    /**
     * Locks on the fragment instance, a different monitor from mLock and from mThread.
     */
    public synchronized boolean isRunning() {
        return mThread != null && mThread.isAlive();
    }


    protected void notifyThread() {
        // Reads the field once so that stopThread() setting it to null cannot strike between the
        // null check and the lock.
        Thread thread = mThread;
        if (thread != null) {
            synchronized (thread) {
                // this causes the worker thread to activate:
                thread.notify();
            }
        }
    }

    public boolean canRun() {
        return !mQuiting.get();
    }

    /**
     * The quit flag is raised before the notify, so a worker woken here sees canRun() return
     * false.
     */
    public void cancel() {
        mQuiting.set(true);
        synchronized (mThread) {
            // this causes the worker thread to exit:
            mThread.notify();
        }
    }

    /**
     * The previous listener gets onDetach() even when it is the same object being registered
     * again; the new one gets onAttach() only once the fragment is ready, otherwise it waits for
     * onCreate().
     */
    public void notifyTo(IPersistentTaskNotify listener) {
        synchronized (mLock) {
            if (mNotify != null)
                mNotify.onDetach(this);
            mNotify = listener;
            if (mNotify != null && mReady.get())
                mNotify.onAttach(this);
        }
    }

    /**
     * A dead or missing thread is started first; onRestart() and the wake-up are sent only if a
     * live thread exists afterwards.
     */
    public void restart() {
        if (!isRunning())
            startThread();

        if (isRunning()) {
            synchronized (mLock) {
                if (mNotify != null)
                    mNotify.onRestart(this);
            }
            synchronized (mThread) {
                mThread.notify();
            }
        }
    }

    /**
     * Clears the listener only if it is the same instance, and unlike notifyTo() sends no
     * onDetach().
     */
    public void removeNotify(IPersistentTaskNotify listener) {
        synchronized (mLock) {
            if (mNotify == listener)
                mNotify = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, its thread and its fields across activity re-creation.
        setRetainInstance(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle bundle = getArguments();
        // With PROP_WAIT true the thread is not started here and must be started later, for
        // example through restart().
        if (bundle == null || !bundle.getBoolean(PROP_WAIT, false))
            startThread();

        mReady.set(true);

        synchronized (mLock) {
            if (mNotify != null) {
                // onCreate() is one-shot: the listener is dropped right after, so later events
                // need a new notifyTo().
                mNotify.onCreate(this);
                mNotify = null;
            }
            notifyThread();
        }
    }

    @Override
    public void onDestroy() {
        // Cleared before the listener runs, so isReady() already reports false inside onDestroy().
        mReady.set(false);
        synchronized (mLock) {
            if (mNotify != null) {
                mNotify.onDestroy(this);
                mNotify = null;
            }
            notifyThread();
        }
        super.onDestroy();
    }

    protected void removeFromFragmentManager() {
        FragmentManager fm = getFragmentManager();
        if (fm != null) {
            fm.beginTransaction()
                    .remove(this)
                    .commit();
        }
    }

    @Override
    public void onDetach() {
        // Unlike onDestroy(), the listener is kept, so it can still receive onDetach() from a
        // later notifyTo().
        mReady.set(false);
        synchronized (mLock) {
            if (mNotify != null) {
                mNotify.onDetach(this);
            }
            notifyThread();
        }
        super.onDetach();
    }


    //--------------------------------------------------------------------------------
    final Runnable mRunnable = new Runnable() {
        public void run() {
            runLoop();
        }
    };

    //--------------------------------------------------------------------------------
    protected boolean startThread() {
        // An already live thread counts as success and is reused.
        boolean bSuccess = ((mThread != null) && mThread.isAlive());

        try {
            // Cleared even when the thread is reused, which undoes a pending cancel() on that
            // thread.
            mQuiting.set(false);

            synchronized (mLock) {
                if (!bSuccess) {
                    mThread = new Thread(mRunnable);
                    mThread.start();
                    bSuccess = true;
                }
            }

        } catch (IllegalThreadStateException ex) {
            // On a start failure the thread reference is dropped and false is returned.
            mQuiting.set(false);
            mThread = null;
            LogUtils.LOGE("Error", "Error starting task: " + ex.getMessage());
        }

        return bSuccess;
    }

    /**
     * Example: stopThread(500) raises the quit flag, waits up to 500 ms on the thread's monitor,
     * interrupts the thread if it is still alive, then clears mThread.
     */
    protected void stopThread(long millsISec) {
        try {
            boolean bSuccess = ((mThread != null) && mThread.isAlive());
            if (bSuccess) {

                mQuiting.set(true);

                synchronized (mThread) {
                    // Returns early when the worker ends, since a terminating Thread notifies
                    // waiters on its own monitor.
                    mThread.wait(millsISec);
                }
                if (mThread != null) {
                    if (mThread.isAlive())
                        mThread.interrupt();
                }
            }
        } catch (InterruptedException ex) {
            LogUtils.LOGE("Error", "Error starting task: " + ex.getMessage());
        } finally {
            // The quit flag is reset only when the thread is gone, so a thread still alive after
            // the interrupt keeps seeing canRun() false.
            Thread thread = mThread;
            mThread = null;
            if (thread == null || !thread.isAlive())
                mQuiting.set(false);
        }
    }

    /**
     * Body of the worker thread; it is expected to return once canRun() turns false.
     */
    protected abstract void runLoop();
}
