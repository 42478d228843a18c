/*
 * Reads text aloud on a background thread with Android's TextToSpeech engine. Commands arrive as
 * start intents (speak, stop, update) or through the bound binder, and progress goes out as local
 * EVENT_STATUS broadcasts. speak() stores the text and language, sets TASK_SPEAKING and starts a
 * thread running mPlayerRunnable. That thread waits for the engine, picks a locale, strips HTML,
 * splits the text at sup-tagged titles and queues each piece as an utterance keyed by its title.
 * The player loop and the engine's completion callback share mCount, mStop and mUtterancePending
 * across threads. When the loop ends it releases the engine and posts to mHandler, which rechecks
 * every 15 seconds and stops the service only once nothing is speaking and no player thread is
 * left.
 */
package com.Evsalix.LiveBible;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.Evsalix.LiveBible.util.LogUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SpeechService extends ServiceBase {
    /**
     * Actions accepted by handleCommand; ACTION_SPEAK reads EXTRA_TEXT and EXTRA_LANGUAGE from the
     * same intent.
     */
    public static final String ACTION_SPEAK  = "com.evsalix.speechservice.action.SPEAK";
    public static final String ACTION_STOP   = "com.evsalix.speechservice.action.STOP";
    public static final String ACTION_UPDATE = "com.evsalix.speechservice.action.UPDATE";

    /**
     * notifyEvent puts one of the EVENT_ codes below in EXTRA_STATUS and an engine status or
     * result in EXTRA_CODE. It adds utterance IDs as EXTRA_INQUEUE and EXTRA_SPOKEN only when they
     * are non-empty.
     */
    public static final String EVENT_STATUS = "com.evsalix.speechservice.action.STATUS";
    public static final String EXTRA_CODE     = "code";
    public static final String EXTRA_INQUEUE  = "inqueue";
    public static final String EXTRA_LANGUAGE = "language";
    public static final String EXTRA_SPOKEN   = "spoken";
    public static final String EXTRA_STATUS   = "status";
    public static final String EXTRA_TEXT     = "text";
    public static final int EVENT_ERROR = 127;
    public static final int EVENT_PLAY_INITIALIZED = 1;
    public static final int EVENT_PLAY_STARTED     = 2;
    public static final int EVENT_PLAY_STOPPED     = 3;
    public static final int EVENT_PLAY_UTTERANCE   = 4;
    /**
     * Besides being a public status value, EVENT_SHUTDOWN is also the handler message that finally
     * stops the service.
     */
    public static final int EVENT_SHUTDOWN = 32;

    private static final String LOG_TAG = "SpeechService";

    /**
     * Handler-only message, never broadcast; it re-posts itself every 15 seconds while
     * mServiceInUse is true.
     */
    private static final int EVENT_WAIT_SHUTDOWN = 9;
    private static final int NOTIFICATION_SPEAKER_ID = 5;
    /**
     * Bit in mTaskFlag. speak() sets it and shutdown() or an EVENT_PLAY_STOPPED message clears it;
     * the player loop runs only while it is set.
     */
    private static final int TASK_SPEAKING = 1;

    /**
     * Latest start ID, passed to stopSelf(int), which stops the service only if no newer start has
     * arrived since.
     */
    private int mServiceStartId = -1;
    /**
     * Read by EVENT_WAIT_SHUTDOWN to choose between checking again and scheduling the final
     * shutdown.
     */
    private boolean mServiceInUse = false;
    private int mTaskFlag;

    private Thread mPlayerHandler = null;
    private TextToSpeech mSpeech = null;
    private String mLanguage = "";
    /**
     * Text still to be spoken. The player loop cuts pieces from it and empties it once the last
     * piece is taken.
     */
    private StringBuilder mFullText = null;
    /**
     * Set by the engine's init callback and polled by the player thread, which cannot speak until
     * the engine has reported.
     */
    private AtomicBoolean mInit = new AtomicBoolean();
    /**
     * Request for the player loop to end. It is set by stop(), shutdown(), init or language
     * errors, and the last completed utterance.
     */
    private AtomicBoolean mStop = new AtomicBoolean();
    /**
     * Utterances handed to the engine but not yet completed; the loop stops feeding the engine
     * while more than 20 are outstanding.
     */
    private AtomicLong mCount  = new AtomicLong();
    /**
     * Utterance IDs in speaking order, used to report which piece finished and which one comes
     * next.
     */
    private ConcurrentLinkedQueue<String> mUtterancePending = new ConcurrentLinkedQueue<String>();

    /**
     * The binder reaches the service only through a weak reference.
     */
    private final IBinder mBinder = new ServiceBinder(this);
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case EVENT_PLAY_STOPPED:
                    // Clears the speaking bit in case the player ended without shutdown() having
                    // already reset the flags.
                    if ((mTaskFlag & TASK_SPEAKING) != 0) // clean up in-case
                        mTaskFlag = mTaskFlag & ~TASK_SPEAKING;
                    break;
                case EVENT_WAIT_SHUTDOWN:
                    // The player thread has finished, so it is forgotten; the next speak() creates
                    // a fresh thread.
                    mPlayerHandler = null;
                    // If speak() set the flag again before this message ran, a new player is
                    // already going, so no shutdown is scheduled.
                    if ((mTaskFlag & TASK_SPEAKING) != 0) {
                        LogUtils.LOGV(LOG_TAG, "Restarting Speech...");
                        return;
                    }
                    // While bound keep waiting, otherwise schedule a delayed shutdown.
                    if (mServiceInUse)
                        mHandler.sendEmptyMessageDelayed(EVENT_WAIT_SHUTDOWN, 15000);
                    else mHandler.sendEmptyMessageDelayed(EVENT_SHUTDOWN, 15000);
                    break;
                case EVENT_SHUTDOWN:
                    // Locks on the Handler itself. The service stops only when no task bit is set
                    // and no player thread is recorded; a new ACTION_SPEAK removes this message
                    // before it can run.
                    synchronized (this) {
                        if (mTaskFlag == 0 && mPlayerHandler == null)
                            stopSelf(mServiceStartId);
                    }
                    break;
            }
        }
    };
    /**
     * The engine calls this once after the player thread constructs it. ERROR sets mStop before
     * mInit so the player skips speaking, and setting mInit last releases the player's wait loop.
     */
    TextToSpeech.OnInitListener mInitListener = new TextToSpeech.OnInitListener() {
        @Override
        public void onInit(int status) {
            // status can be either TextToSpeech.SUCCESS or TextToSpeech.ERROR.
            if (status == TextToSpeech.SUCCESS)
                notifyEvent(EVENT_PLAY_INITIALIZED, status, null, null);
            else if (status == TextToSpeech.ERROR) {
                mStop.set(true);
                notifyEvent(EVENT_ERROR, status, null, null);
            }
            mInit.set(true);
        }
    };
    TextToSpeech.OnUtteranceCompletedListener mUtteranceListener = new TextToSpeech.OnUtteranceCompletedListener() {
        @Override
        public void onUtteranceCompleted(String uttID) {
            // Each completion lowers the outstanding count. At zero with no text left the whole
            // run is done, so the loop is told to stop; otherwise the completed ID is drained from
            // the pending queue.
            if (mCount.decrementAndGet() == 0 && (mFullText == null || mFullText.length() == 0))
                mStop.set(true);
            else {
                String utc = "";
                // Polls until it removes uttID or the queue runs dry, dropping earlier IDs whose
                // callbacks never came. Example: queue [A, B, C] and uttID B removes A and B,
                // leaving C at the head.
                do {
                    utc = mUtterancePending.poll();
                } while (!TextUtils.isEmpty(utc) && !utc.equals(uttID));

                if (!TextUtils.isEmpty(utc)) {
                    // Notify of next utterance to be processed...we are letting it
                    // slide through the pending queue.
                    utc = mUtterancePending.peek();
                    // The new head is the next utterance, broadcast as in-queue along with the
                    // finished ID as spoken.
                    notifyEvent(EVENT_PLAY_UTTERANCE, 0, utc, uttID);
                }
            }
        }
    };
    private Runnable mPlayerRunnable = new Runnable() {
        @Override
        public void run() {
            // sup elements mark where the text splits; group 2, the text inside the tag, becomes
            // the utterance ID.
            final Pattern utteranceTitles = Pattern.compile("(\\<sup[^>]*>)(.*?)(\\</sup>)");
            // Quotes, asterisks, percent signs, parentheses, hyphens and plus signs are removed
            // from each piece before it is spoken.
            final Pattern specialSymbols = Pattern.compile("['\"\\*%\\(\\)\\-\\+]");
            final Pattern stripTags = Pattern.compile("\\<.*?>");

            try {
                Matcher titles;
                // This ID is used when the text contains no sup title at all.
                String uttID = "finish";
                int lastPosition = 0;
                int lastPosition2 = 0;
                // The first piece flushes whatever the engine already holds; every later piece is
                // appended.
                int queueMode  = TextToSpeech.QUEUE_FLUSH;
                StringBuilder line = new StringBuilder();

                mUtterancePending.clear();
                mHandler.sendEmptyMessage(EVENT_PLAY_STARTED);

                Context context = getApplicationContext();
                mInit.set(false);
                // The engine is built on the player thread and reports readiness through
                // mInitListener.
                mSpeech = new TextToSpeech(context, mInitListener);

                // Waits in 50 ms steps with no timeout until onInit has run.
                while (!mInit.get())
                    Thread.sleep(50);

                // new Locale(mLanguage) fills only the language part, so its country is empty. The
                // device default is therefore kept only when its own country is empty and the
                // engine supports it down to the variant; otherwise the requested language is
                // used.
                Locale locale = Locale.getDefault();
                Locale language = new Locale(mLanguage);
                if (!language.getCountry().equalsIgnoreCase(locale.getCountry()) ||
                    mSpeech.isLanguageAvailable(locale) != TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE)
                    locale = language;

                // Any result below the available levels stops playback with EVENT_ERROR carrying
                // the result code. The mStop check avoids a second error report after an init
                // failure.
                int result = mSpeech.isLanguageAvailable(locale);
                switch (result) {
                    case TextToSpeech.LANG_AVAILABLE:
                    case TextToSpeech.LANG_COUNTRY_AVAILABLE:
                    case TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE:
                        mSpeech.setLanguage(locale);
                        break;
                    default:
                        if (!mStop.get()) {
                            mStop.set(true);
                            notifyEvent(EVENT_ERROR, result, null, null);
                        }
                        break;
                }

                if (!mStop.get()) {
                    mSpeech.setOnUtteranceCompletedListener(mUtteranceListener);
                    // Strip out html markup
                    extractFromHtml(mFullText);
                    titles = utteranceTitles.matcher(mFullText);
                    // Starts the outstanding count fresh for this run.
                    mCount.set(0);
                    notifyEvent(EVENT_PLAY_STARTED, 0, null, null);
                    // Keeps the service in the foreground with a stop action for as long as the
                    // loop runs.
                    showSpeechReaderForeground();
                    while ((mTaskFlag & TASK_SPEAKING) != 0)  {
                        if (mStop.get()) {
                            notifyEvent(EVENT_PLAY_STOPPED, 0, null, null);
                            break;
                        }
                        // A new piece is fed only while text remains, or nothing is outstanding,
                        // and at most 20 utterances are queued; otherwise the loop sleeps 50 ms.
                        if (mFullText != null && (mFullText.length() != 0 || mCount.get() <= 0) && mCount.get() <= 20) {
                            // Finds a title from lastPosition2 and speaks the text between it and
                            // the next title. Example: "<sup>1</sup>In<sup>2</sup>And" yields ID
                            // "1" with line "In" and sets lastPosition2 one before the second sup.
                            // The next round yields ID "2" with line "And" and empties the text.
                            if (titles.find(lastPosition2)) {
                                uttID = titles.group(2);
                                lastPosition2 = titles.start();
                                lastPosition = titles.end();
                                if (titles.find(lastPosition)) {
                                    line.replace(0, line.length(), mFullText.substring(lastPosition, titles.start()));
                                    lastPosition2 = titles.start() - 1;
                                } else {
                                    line.replace(0, line.length(), mFullText.substring(lastPosition, mFullText.length()));
                                    mFullText.replace(0, mFullText.length(), "");
                                }
                            } else {
                                // With no further title, everything from lastPosition2 to the end
                                // becomes one piece under the current ID, and the text is emptied.
                                line.replace(0, line.length(), mFullText.substring(lastPosition2, mFullText.length()));
                                mFullText.replace(0, mFullText.length(), "");
                            }
                            // Just in-case any of these are left...let's strip it out, then
                            // lowercase the line.
                            IBibleProvider.replaceString(line, stripTags, "");
                            IBibleProvider.replaceString(line, specialSymbols, "");
                            HashMap<String, String> params = new HashMap<String, String>();
                            // The utterance ID lets the completion callback match this piece
                            // against mUtterancePending.
                            params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, uttID);
                            line.replace(0, line.length(),line.toString().toLowerCase(locale));
                            // Queued before speak() so the completion callback finds the ID even
                            // if it fires at once.
                            mUtterancePending.add(uttID);
                            mSpeech.speak(line.toString(), queueMode, params);
                            // Only the first piece of a run is announced here; later ones are
                            // announced by the completion callback.
                            if (mCount.incrementAndGet() == 1)
                                notifyEvent(EVENT_PLAY_UTTERANCE, 0, uttID, null);
                            if (queueMode == TextToSpeech.QUEUE_FLUSH)
                                queueMode = TextToSpeech.QUEUE_ADD;
                        } else Thread.sleep(50);
                    }
                }
            } catch (Exception ex) {
                // Any exception, including an interrupt during a sleep, ends playback through the
                // finally block.
                LogUtils.LOGE(LOG_TAG, "SpeechPlayer stopped");
            } finally {
                // Reports the pending head as the last spoken ID, with nothing in queue.
                if (!mUtterancePending.isEmpty())
                    notifyEvent(EVENT_PLAY_UTTERANCE, 0, null, mUtterancePending.peek());
                removeSpeechReaderNotification();
                // Releases the engine and clears mTaskFlag before the main-thread cleanup messages
                // are posted.
                shutdown();
                mHandler.sendEmptyMessage(EVENT_PLAY_STOPPED);
                // Starts the idle cycle that eventually stops the service.
                mHandler.sendEmptyMessage(EVENT_WAIT_SHUTDOWN);
                mUtterancePending.clear();
            }
        }
    };

    @Override
    public void handleCommand(Intent intent, int id) {
        // Kept so later stopSelf calls name the latest start.
        mServiceStartId = id;
        final String action = intent != null ? intent.getAction() : null;
        if (!isNullOrEmpty(action))
            if (action.equals(ACTION_SPEAK)) {
                // Cancels any scheduled shutdown so the service survives this new request.
                mHandler.removeMessages(EVENT_SHUTDOWN);
                speak(intent.getStringExtra(EXTRA_TEXT),
                      intent.getStringExtra(EXTRA_LANGUAGE));
            } else if (action.equals(ACTION_STOP)) {
                stop();
            } else if (action.equals(ACTION_UPDATE)) {
                // Replies with the current state; when idle, stop() also starts the shutdown
                // cycle.
                notifyEvent(isSpeaking() ? EVENT_PLAY_INITIALIZED : EVENT_PLAY_STOPPED, 0, null, null);
                if (!isSpeaking()) stop();
            }
    }

    boolean isSpeaking() {
        return (mTaskFlag & TASK_SPEAKING) != 0;
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers inside this app get it.
     */
    void notifyEvent(int status, int code, String inQueue, String spoken) {
        Intent intent = new Intent(EVENT_STATUS);
        intent.putExtra(EXTRA_STATUS, status);
        intent.putExtra(EXTRA_CODE, code);
        if (!TextUtils.isEmpty(inQueue))
            intent.putExtra(EXTRA_INQUEUE, inQueue);
        if (!TextUtils.isEmpty(spoken))
            intent.putExtra(EXTRA_SPOKEN, spoken);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        mTaskFlag = 0;
    }
    @Override
    public void onDestroy() {
        // Drops pending shutdown checks before stopping the player and the service.
        mHandler.removeCallbacksAndMessages(null);
        stopService();
        super.onDestroy();
    }
    @Override
    public void onRebind(Intent intent) {
        mServiceInUse = true;
    }
    /**
     * Returning true makes Android call onRebind on a later bind. While speaking the service stays
     * up; otherwise it stops for the latest start ID.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        mServiceInUse = false;
        // Don't shutdown while speaking.
        if (isSpeaking())
            return true;

        stopSelf(mServiceStartId);
        return true;
    }

    void removeSpeechReaderNotification() {
        stopForegroundCompat(NOTIFICATION_SPEAKER_ID);
    }

    /**
     * The notification opens FrameworkActivity with extra view=1, and its stop action sends
     * ACTION_STOP back to this service before the service goes to the foreground.
     */
    void showSpeechReaderForeground() {
        Context context = getApplicationContext();
        Intent intent = new Intent(context, FrameworkActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("view", 1);
        PendingIntent activity = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        intent = new Intent(this, SpeechService.class);
        intent.setAction(SpeechService.ACTION_STOP);
        PendingIntent stopIntent = PendingIntent.getService(this, 0, intent, 0);
        Notification notify = new NotificationCompat.Builder(this, "Channel2")
            .setSmallIcon(R.drawable.ic_stat_listener)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.msg_nowreading))
            .setContentIntent(activity)
            .setOngoing(true)
            .addAction(R.drawable.ic_stat_stop, getString(R.string.label_stop_cmd), stopIntent)
            .build();
        startForegroundCompat(NOTIFICATION_SPEAKER_ID, notify);
    }
    /**
     * Called from the player's finally block. When no engine exists only the finally runs, which
     * still clears the flags and the engine reference.
     */
    void shutdown() {
        try {
            if (mSpeech != null) {
                mStop.set(true);
                mSpeech.stop();
                mSpeech.shutdown();
            }
        } catch (Exception ex) {
            LogUtils.LOGW(LOG_TAG, "Failed to stop Speech service");
        } finally {
            mTaskFlag = 0;
            mSpeech = null;
        }
    }
    /**
     * stop() flags the current player to end, and a live player is interrupted and waited for
     * before the new run's state is set. A
     * null text makes the StringBuilder constructor throw, which is logged before stopService() is
     * called.
     */
    void speak(String text, String language) {
        stop();
        try {
            if (mPlayerHandler != null && mPlayerHandler.isAlive()) {
                mPlayerHandler.interrupt();
                mPlayerHandler.join();
                mHandler.removeMessages(EVENT_PLAY_STOPPED);
                mHandler.removeMessages(EVENT_WAIT_SHUTDOWN);
            }
            mFullText = new StringBuilder(text);
            mLanguage = language;
            mStop.set(false);
            mTaskFlag |= TASK_SPEAKING;
            startPlayerThread();
        } catch (Exception ex) {
            LogUtils.LOGE(LOG_TAG, "Failed to Speak, Error:" + ex.getMessage());
            stopService();
        }
    }
    /**
     * Starts a thread only when none is alive; otherwise the running player keeps going.
     */
    void startPlayerThread() throws IllegalThreadStateException {
        if (mPlayerHandler == null || !mPlayerHandler.isAlive()) {
            mPlayerHandler = new Thread(mPlayerRunnable, "speechThread");
            mPlayerHandler.start();
        }
    }
    /**
     * While speaking this only asks the loop to end, and the player's finally then schedules
     * shutdown; when idle it starts the wait-shutdown cycle directly.
     */
    void stop() {
        if (isSpeaking())
            mStop.set(true);
        else mHandler.sendEmptyMessage(EVENT_WAIT_SHUTDOWN);
    }
    /**
     * Asks the player to stop and forgets the thread. It then calls stopSelf() with no start ID,
     * so the service ends even if newer starts have arrived.
     */
    void stopService() {
        try {
            if (mPlayerHandler != null) {
                mStop.set(true);
                if (mPlayerHandler.isAlive()) {
                    mPlayerHandler.join(10000);
                    if (mPlayerHandler.isAlive())
                        mPlayerHandler.interrupt();
                }
            }
        } catch (Exception ex) {
            LogUtils.LOGW(LOG_TAG, "Failed to stop SpeechPlayer");
        } finally {
            mPlayerHandler = null;
        }
        stopSelf();
    }

    /**
     * Binder calls forward to the service through a weak reference, so the binder does not keep
     * the service alive.
     */
    static class ServiceBinder extends ISpeechService.Stub {
        WeakReference<SpeechService> serviceRef;
        ServiceBinder(SpeechService service) {
            serviceRef = new WeakReference<>(service);
        }
        @Override
        public boolean isSpeaking() throws RemoteException {
            return serviceRef.get().isSpeaking();
        }
        @Override
        public void speak(String fullText, String language) throws RemoteException {
            serviceRef.get().speak(fullText, language);
        }
        @Override
        public void stop() throws RemoteException {
            serviceRef.get().stop();
        }
    }
    /**
     * Edits builder in place: drops the head, turns h3 to h5 headings into a space and keeps only
     * link text. The copyr div is dropped before the remaining div tags, because its pattern
     * depends on those tags still being present.
     */
    private StringBuilder extractFromHtml(StringBuilder builder) {
        // Repeats lines that may end in a line break, so a head spanning several lines is removed.
        final Pattern header     = Pattern.compile("(<head>)(.*?[\\r\\n]?)*(</head>)");
        final Pattern heading    = Pattern.compile("(<(h[345])[^>]*>)(.*?)(</h[345]>)");
        final Pattern hyperlinks = Pattern.compile("(<a[^>]*>)(.*?)(</a>)");
        final Pattern copyright  = Pattern.compile("(<div id=\"copyr\">)(.*?)(</div>)");
        final Pattern dividers   = Pattern.compile("(<[/]*div[^>]*>)");

        IBibleProvider.replaceString(builder, header, "");
        IBibleProvider.replaceString(builder, heading, " ");
        IBibleProvider.replaceString(builder, hyperlinks, "$2");
        IBibleProvider.replaceString(builder, copyright, "");
        IBibleProvider.replaceString(builder, dividers, "");

        return builder;
    }
}
