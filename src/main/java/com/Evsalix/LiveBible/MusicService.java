/*
 * Runs as an Android service that plays media-store tracks and network streams and records audio.
 * Intents reach handleCommand and binder calls reach MusicBinder, and both route into the *Request
 * methods. Those methods drive the mState machine, the audio-focus state, the wake and WiFi locks
 * and the ongoing notifications. Player events come back as messages on mMediaPlayerHandler, which
 * starts playback, advances the queue or stops. The queue is an array of media-store ids with a
 * cursor on the current row and a shuffle history. It is saved to and restored from
 * SharedPreferences as hex strings, and a delayed handler stops the service once it sits idle.
 */
package com.Evsalix.LiveBible;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.AudioFormat;
import android.media.MediaRecorder;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import stream.player.Engine;
import stream.player.PlayerListener;
import stream.player.StreamPlayer;

import com.Evsalix.LiveBible.mediaservice.AsxParser;
import com.Evsalix.LiveBible.mediaservice.M3uParser;
import com.Evsalix.LiveBible.mediaservice.PlaylistParser;
import com.Evsalix.LiveBible.mediaservice.PlsParser;
import com.Evsalix.LiveBible.mediaservice.SmilParser;
import com.Evsalix.LiveBible.util.IOUtilities;
import com.Evsalix.LiveBible.util.LogUtils;
import com.Evsalix.LiveBible.util.ToastUtils;
import com.Evsalix.LiveBible.util.UIUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Vector;

/**
 * The service also takes focus callbacks through MusicFocusable (onGainedAudioFocus,
 * onLostAudioFocus) and stream metadata callbacks through PlayerListener (onNewHeaders,
 * onNewStreamTitle), which the StreamPlayer delivers because playNextSong registers this object as
 * its listener.
 */
@SuppressWarnings("deprecation")
public class MusicService extends ServiceBase implements 
		MusicFocusable, PlayerListener {

	private static final String LOG_TAG = "MusicService";

	/**
	 * startRecorder compares the requested type against these MIME strings to choose the recorder
	 * setup; ANY_ANY is the initial mRequestedType, which addToMediaDB writes as the MIME type of
	 * a new recording.
	 */
	private static final String AUDIO_ANY = "audio/*";
    private static final String AUDIO_FLAC = "audio/flac";
    private static final String AUDIO_OGG = "audio/ogg";
    private static final String AUDIO_SPEEX = "audio/spx";
    private static final String AUDIO_WAV = "audio/wav";
    private static final String AUDIO_3GPP = "audio/3gpp";
    private static final String AUDIO_MPG4 = "audio/m4a";
    private static final String ANY_ANY = "*/*";

    /**
     * BOOKMARK is the media-store column name that saveBookmarkIfNeeded uses as the key when it
     * writes a podcast position back to the track's row.
     */
    private static final String BOOKMARK = "bookmark";
    private static final String IS_PODCAST = "is_podcast";
    /**
     * Passed as the channel configuration to the Recorder constructor used for the PCM-based
     * formats in startRecorder.
     */
    private static final int CHANNEL_CONFIGURATION_MONO = 2;

    // Indicates the status of the service when playing audio in streaming mod
    enum PlaybackState {
        Stopped,    // State when playback is stopped / idle
        Preparing,  // State when preparing to start playback
        Playing,    // State when playback is in progress
        Paused      // State when playback is paused
    }
    /**
     * Moves to Preparing in playNextSong, to Playing when the player reports it is prepared or
     * playRequest resumes, to Paused in pauseRequest, and back to Stopped in stopRequest or
     * whenever releaseResources frees an existing player.
     */
    PlaybackState mState = PlaybackState.Stopped;
    
	// Indicates if the service needs to pause playback because audio focus was lost   
    enum PauseReason {
    	UserRequest,
    	FocusLoss
    }
    PauseReason mPauseReason = PauseReason.UserRequest;

    // Indicates the state of audio focus
    enum AudioFocusState {
    	NoFocusNoDuck,		// No focus granted, must release resources
    	NoFocusCanDuck,		// No focus granted, duck if play requested
    	Focused 			// Focus was granted
    }

    // Requests a change broadcast for the UI
    private static final int EVENT_UPDATE_STATUS = 16;
    // AudioFocus changed
    private static final int EVENT_FOCUSCHANGE = 14;
    // Fades the volume in
    private static final int ACTION_FADEIN = 2;
    // Releases the wake lock once nothing is playing or recording
    private static final int ACTION_WAKELOCK = 1;

    /**
     * These column indices must match the order of mCursorCols: 0 is the aliased id, 8 is
     * IS_PODCAST and 9 is BOOKMARK; reordering that array without updating them makes isPodcast,
     * getBookmark and saveBookmarkIfNeeded read the wrong columns.
     */
    private static final int PODCASTCOLIDX = 8;    
    private static final int BOOKMARKCOLIDX = 9;
    private static final int IDCOLIDX = 0;

    /**
     * notifyChange broadcasts these action strings; the extras it adds depend on which one is
     * sent, so receivers must read the extras that match the action.
     */
    public static final String EVENT_META_CHANGED = "com.evsalix.musicservice.event.META";
    public static final String EVENT_QUEUE_CHANGED = "com.evsalix.musicservice.event.QUEUE";
    public static final String EVENT_CHANGE = "com.evsalix.musicservice.event.CHANGE";
    public static final String EVENT_UPDATE = "com.evsalix.musicservice.event.UPDATE";
    public static final String EVENT_CLOSE = "com.evsalix.musicservice.event.CLOSE";
    public static final String EVENT_RECORD = "com.evsalix.musicservice.event.RECORD";

    /**
     * handleCommand dispatches on these action strings; the notifications built here send
     * ACTION_STOP and ACTION_STOPRECORDING back to this service.
     */
    public static final String ACTION_PLAY = "com.evsalix.musicservice.action.PLAY";
    public static final String ACTION_PAUSE = "com.evsalix.musicservice.action.PAUSE";
    public static final String ACTION_STOP = "com.evsalix.musicservice.action.STOP";
    public static final String ACTION_STOPRECORDING = "com.evsalix.musicservice.action.STOPRECORDING";
    public static final String ACTION_SKIP = "com.evsalix.musicservice.action.SKIP";
    public static final String ACTION_REWIND = "com.evsalix.musicservice.action.REWIND";
    public static final String ACTION_URL = "com.evsalix.musicservice.action.URL";
    public static final String ACTION_TOGGLE_PLAYBACK = "com.evsalix.musicservice.action.TOGGLE_PLAYBACK";

    public static final String EXTRA_VIEWER = "view";
    public static final String EXTRA_ACTION = "action";
    public static final String EXTRA_DESCRIPTION = "description";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_PLAYING = "playing";
    public static final String EXTRA_STORYID = "storyid";
    public static final String EXTRA_POSITION = "position";
    public static final String EXTRA_DURATION = "duration";
    public static final String EXTRA_BUFFERING = "buffering";

    /**
     * Player and recorder use distinct ids so both notifications can be shown at once, and
     * removePlayerNotification and removeRecorderNotification can cancel one without touching the
     * other.
     */
    private static final int NOTIFICATION_PLAYER_ID = 1;
    private static final int NOTIFICATION_RECORDER_ID = NOTIFICATION_PLAYER_ID+1;

	/**
	 * These values are persisted as ints under "shufflemode" and "repeatmode"; reloadQueue turns
	 * any stored value outside these sets back into SHUFFLE_NONE or REPEAT_NONE.
	 */
	public static final int SHUFFLE_NONE = 0;
	public static final int SHUFFLE_NORMAL = 1;
	public static final int SHUFFLE_AUTO = 2;
	public static final int REPEAT_NONE = 0;
	public static final int REPEAT_CURRENT = 1;
	public static final int REPEAT_ALL = 2;

    // Max time for wake lock to be acquired
    private static final int WAKE_TIMEOUT = 15000;
    // Max time for idle delay
    private static final int IDLE_DELAY = 15000;

    // WiFi high performance locked made available in API level 12
	private static final int WIFI_MODE_FULL_HIGH_PERF = 3;

	// Precomputed version codes
	private static final int SDK_FROYO = 8;
	private static final int SDK_HONEYCOMB_MR1 = 12;

    // Volume to duck to when focus is lost but ducking is allowed
	private static final float DUCK_VOLUME = 0.1f;
	/**
	 * Starts without focus, so configAndStartMediaPlayer keeps the player paused until
	 * tryToGetAudioFocus succeeds; on platforms below SDK_FROYO onCreate sets it to Focused and it
	 * stays there.
	 */
	AudioFocusState mAudioFocus = AudioFocusState.NoFocusNoDuck;

	/**
	 * Holds the id of the latest start request; stopSelf(int) with this id only stops the service
	 * if no newer start arrived in the meantime.
	 */
	int mServiceStartId = -1;
	/**
	 * True while a client is bound; the delayed stop handler refuses to stop the service while it
	 * is set.
	 */
	private boolean mServiceInUse = false;
	/**
	 * Set when playback was interrupted by a focus loss so the idle logic in onUnbind and the
	 * delayed stop handler keep the service alive until focus returns.
	 */
	private boolean mPausedByTransientLossOfFocus = false;

	String mStoryId;
	/**
	 * Path or URL of the current source; releaseResources sets it back to null when it frees the
	 * player, and getPath returns it as is.
	 */
	String mFileToPlay;
    String mSongTitle;
    /**
     * Holds the stream title part before the first ';' as set by onNewStreamTitle; getArtistName
     * and getTrackName split it at the first '-'.
     */
    String mTrackInfo;
    String mTrackUri;
    Notification mPlayerNotification;

	PowerManager.WakeLock mWakeLock;
	WifiManager.WifiLock mWifiLock;
	private SharedPreferences mPreferences;	

    private int mShuffleMode = SHUFFLE_NONE;
    private int mRepeatMode = REPEAT_NONE;
    private int mMediaMountedCount = 0;    
    /**
     * Ids of every music track in the media store, filled by makeAutoShuffleList; in auto-shuffle
     * mode doAutoShuffleUpdate draws random entries from it into the queue.
     */
    private long [] mAutoShuffleList = null;
    /**
     * Only the first mPlayListLen slots hold queue entries; the array is usually larger because
     * ensurePlayListCapacity over-allocates.
     */
    private long [] mPlayList = null;
    private int mPlayListLen = 0;
    /**
     * Holds previously played queue positions in normal shuffle mode and indices into
     * mAutoShuffleList in auto mode; callers trim it to MAX_HISTORY_SIZE entries, dropping the
     * oldest first.
     */
    private Vector<Integer> mHistory = new Vector<Integer>(MAX_HISTORY_SIZE);
    /**
     * Cursor positioned on the media-store row of the current track, with the columns of
     * mCursorCols; null for streams and after clearPlaylistCursor.
     */
    private Cursor mCursor = null;

    /**
     * Index into mPlayList of the current track, or -1 when nothing is queued.
     */
    private int mPlayPos = -1;

    private static final int MAX_HISTORY_SIZE = 100;

    private boolean mIsSupposedToBePlaying = false;
    /**
     * Cleared between a media eject and the next mount so saveQueue cannot overwrite the saved
     * queue while the card is missing.
     */
    private boolean mQueueIsSaveable = true;
    /**
     * Identifies the storage card the queue was built from; saveQueue stores it and reloadQueue
     * only restores a queue saved with the same value.
     */
    private int mCardId = 0;
    private final RandomPicker mRand = new RandomPicker();

    /**
     * The id column is written as "audio._id AS _id" so the result still has a plain _id column;
     * the column positions noted here are what the *COLIDX constants depend on.
     */
    String[] mCursorCols = new String[] {
            "audio._id AS _id",     // index 0
            MediaStore.Audio.Media.ARTIST,         // index 1
            MediaStore.Audio.Media.ALBUM,             // index 2
            MediaStore.Audio.Media.TITLE,             // index 3
            MediaStore.Audio.Media.DATA,                 // index 4
            MediaStore.Audio.Media.MIME_TYPE,         // index 5
            MediaStore.Audio.Media.ALBUM_ID,            // index 6
            MediaStore.Audio.Media.ARTIST_ID,        // index 7
            MediaStore.Audio.Media.IS_PODCAST,        // index 8
            MediaStore.Audio.Media.BOOKMARK            // index 9
    };

    private BroadcastReceiver mUnmountReceiver = null;
    AudioFocusHelper mAudioFocusHelper = null;

    /**
     * Created with no looper argument, so it runs on the thread that creates the service; player
     * events, fade steps, wake-lock checks and status broadcasts are all serialized there.
     */
    @SuppressLint("HandlerLeak")
	private Handler mMediaPlayerHandler = new Handler() {
        // Fade-in volume that lasts across messages, so each ACTION_FADEIN step continues from the
        // previous one.
        float volume = 1.0f;
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ACTION_WAKELOCK:
                    // The wake lock is checked on this handler rather than released directly, so
                    // that stopRecorder has already cleared mRecorder when the check runs.
                    if (mPlayer == null && mRecorder == null 
                    		&& mWakeLock.isHeld())
                        mWakeLock.release();
                    break;

                case EVENT_FOCUSCHANGE:
                    // Clearing the flag lets the delayed stop handler and onUnbind treat the
                    // service as idle again.
                    mPausedByTransientLossOfFocus = false;
                    break;

                case 513: // player prepared
                    // State moves to Playing before configAndStartMediaPlayer, which may still
                    // keep the player paused without focus while the state records that playback
                    // is wanted.
                    mState = PlaybackState.Playing;
                    configAndStartMediaPlayer();
                    showPlayerAsForeground(mSongTitle);
                    break;

                case 514: // player progress update
                    if (mPlayer != null) {
                        notifyChange(EVENT_UPDATE);
                    }
                    break;

                case 515: // playback completed
                    {
                        String path = getPath();
                        // Streams, and REPEAT_NONE at the last queue entry, stop outright;
                        // REPEAT_CURRENT rewinds and replays the same track; otherwise nextTrack
                        // moves on, wrapping from the last entry to the first under REPEAT_ALL.
                        if (isStreaming(path) || (mRepeatMode == REPEAT_NONE && mPlayPos >= mPlayListLen - 1)) {
                            stopRequest();
                        } else if (mRepeatMode == REPEAT_CURRENT) {
                            seek(0);
                            play();									
                        } else {
                            nextTrack();
                        }
                    }
                    break;

                case 516: // player errors
                case 517: 
                    onError();
                    break;

                case EVENT_UPDATE_STATUS:
                    notifyChange(EVENT_CHANGE);
                    break;

                case ACTION_FADEIN:
                    // A message with arg1 set to 1 starts a new fade from silence. Each message
                    // raises the volume by 0.01 and schedules the next step after 10 ms until it
                    // reaches full volume, or DUCK_VOLUME while ducked, where it is clamped; a
                    // rise of 0.5 takes 50 steps, about half a second.
                    if (msg.arg1 == 1)
                        volume = 0f;
                    float target = mAudioFocus == AudioFocusState.NoFocusCanDuck ?
                            DUCK_VOLUME : 1.0f;
                    volume += 0.01f;
                    if (volume < target)
                        mMediaPlayerHandler.sendEmptyMessageDelayed(ACTION_FADEIN, 10);
                    else
                        volume = target;

                    if (mPlayer != null) {
                        mPlayer.setVolume(volume);
                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Recorder callbacks; both paths update mRecorderError and broadcast EVENT_RECORD so the UI
     * can read the recorder time, state and error from notifyChange's extras.
     */
    Recorder.OnStateChangedListener mRecorderStateChangeListener = 
    		new Recorder.OnStateChangedListener() {

    	@Override
    	public void onError(int error) {
    		// Error 1 is also the value the storage eject handler stores, and only that value
    		// raises the storage-access error notification.
    		if (error == 1) {
    			UIUtils.showNotification(MusicService.this, 
    					R.drawable.stat_notify_error, 
    					R.string.error_sdcard_access, 
    					3, 
    					mNotificationManager, 
    					AudioRecorderActivity.class);
    		}
    		mRecorderError = error;
    		notifyChange(EVENT_RECORD);
    		// Releasing after an error goes through stopRecorder(true), so the partial sample is
    		// deleted rather than added to the media store.
    		releaseRecorder();
    	}

    	@Override
    	public void onStateChanged(int state) {
    		// On state 3 the wake lock is taken with the WAKE_TIMEOUT limit and the recording
    		// notification is shown.
    		if (state == 3) {
    			if (!mWakeLock.isHeld()) {
    				mWakeLock.acquire(WAKE_TIMEOUT);
    			}
    			showRecorderNotification();
    		}
    		mRecorderError = 0;
    		notifyChange(EVENT_RECORD);
    	}
	};

	/**
	 * Non-null exactly while a recording session exists; isRecording tests this field, and several
	 * stop paths keep the service alive while it is set.
	 */
	Recorder mRecorder;
	Notification mRecordNotification;
    private int mRecorderError = 0;
    /**
     * Remembers the MIME type passed to startRecorder so addToMediaDB can record it for the saved
     * file.
     */
    private String mRequestedType = ANY_ANY;
    
	/**
	 * Digit table for the queue and history encoding: saveQueue writes each value
	 * least-significant hex digit first followed by ';', so id 300 (0x12C) becomes "c21;", and
	 * reloadQueue decodes it by shifting each digit 4 bits further left.
	 */
	private final char[] hexdigits = new char [] { 
			'0', '1', '2', '3', '4', '5', '6', '7', 
			'8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	/**
	 * One binder instance is handed out by onBind and onRebind to every client.
	 */
	private final IBinder mBinder = new MusicBinder(this);
	
    /**
     * Forwards each AIDL call to the service it holds weakly, so a binder retained by a client
     * does not keep the service object reachable; these calls arrive on binder threads, which is
     * why the service methods synchronize on the service.
     */
    static class MusicBinder extends IMusicService.Stub {

    	WeakReference<MusicService> serviceRef;

    	MusicBinder(MusicService service) {
    		serviceRef = new WeakReference<MusicService>(service);
    	}

		@Override
		public void openFile(String path, String title, String id) {
			serviceRef.get().openFile(path, title, id);
		}

		@Override
		public void open(long[] list, int position) {
			serviceRef.get().open(list, position);
		}

		@Override
		public int getQueuePosition() {
			return serviceRef.get().getQueuePosition();
		}

		@Override
		public void setQueuePosition(int index) {
			serviceRef.get().setQueuePosition(index);
		}

		@Override
		public boolean isPlaying() {
			return serviceRef.get().isPlaying();
		}

        @Override
        public boolean isRecording() {
            return serviceRef.get().isRecording();
        }

		@Override
		public void stop() {
			serviceRef.get().stop();
		}

		@Override
		public void pause() {
			serviceRef.get().pause();
		}

		@Override
		public void play() {
			serviceRef.get().play();
		}

		@Override
		public void prev() {
			serviceRef.get().prev();
		}

		@Override
		public void next() {
			serviceRef.get().next();
		}

		@Override
		public String getTrackName() {
			return serviceRef.get().getTrackName();
		}

		@Override
		public String getAlbumName() {
			return serviceRef.get().getAlbumName();
		}

		@Override
		public long getAlbumId() {
			return serviceRef.get().getAlbumId();
		}

		@Override
		public String getArtistName() {
			return serviceRef.get().getArtistName();
		}

		@Override
		public long getArtistId() {
			return serviceRef.get().getArtistId();
		}

		@Override
		public long[] getQueue() {
			return serviceRef.get().getQueue();
		}

		@Override
		public void moveQueueItem(int from, int to) {
			serviceRef.get().moveQueueItem(from, to);
		}

		@Override
		public String getPath() {
			return serviceRef.get().getPath();
		}

		@Override
		public long getAudioId() {
			return serviceRef.get().getAudioId();
		}

		@Override
		public void setShuffleMode(int shuffleMode) {
			serviceRef.get().setShuffleMode(shuffleMode);
		}

		@Override
		public int getShuffleMode() {
			return serviceRef.get().getShuffleMode();
		}

		@Override
		public int removeTracks(int first, int last) {
			return serviceRef.get().removeTracks(first, last);
		}

		@Override
		public int removeTrack(long id) {
			return serviceRef.get().removeTrack(id);
		}

		@Override
		public void setRepeatMode(int repeatMode) {
			serviceRef.get().setRepeatMode(repeatMode);
		}

		@Override
		public int getRepeatMode() {
			return serviceRef.get().getRepeatMode();
		}

		@Override
		public int getMediaMountedCount() {
			return serviceRef.get().getMediaMountedCount();
		}

		@Override
		public int buffering() {
			return serviceRef.get().buffering();
		}

		@Override
		public long seek(long position) {
			return serviceRef.get().seek(position);
		}

		@Override
		public long position() {
			return serviceRef.get().position();
		}

		@Override
		public long duration() {
			return serviceRef.get().duration();
		}

		@Override
		public void pauseRecorder() {
			serviceRef.get().pauseRecorder();
		}
		        
		@Override
		public boolean startRecorder(int source, int outFormat, String mimeType) {
			return serviceRef.get().startRecorder(source, outFormat, mimeType);
		}

		@Override
		public void stopRecorder(boolean delete) {
			serviceRef.get().stopRecorder(delete);
		}

		@Override
		public int getRecorderTime() {
			return serviceRef.get().getRecorderTime();
		}
		
		@Override
		public void updateStatus() {
			serviceRef.get().updateStatus();
		}
    }
    
	/**
	 * Random source that avoids returning the same index twice in a row; lastIndex starts at 0, so
	 * the first pick with mod greater than 1 never returns 0.
	 */
	private static class RandomPicker {
    	private Random random = new Random();
    	private int lastIndex;
    	
    	// Picks a random index, avoiding a repeat of the previous one when possible
    	public int nextIndex(int mod) {
            int index;
            do {
            	// mod must be positive, since Random.nextInt throws for 0; with mod 1 the loop
            	// ends on the first draw and returns 0 even if it repeats.
            	index = random.nextInt(mod);
            }
            while (index == lastIndex && mod > 1);
            
            lastIndex = index;
            return index;
    	}
    }

    /**
     * Idle stop check, posted IDLE_DELAY after onCreate, gotoIdleState or onUnbind; it re-tests
     * every reason to stay alive because the state may have changed during the delay.
     */
    @SuppressLint("HandlerLeak")
	private Handler mDelayedStopHandler = new Handler() {
    	@Override
    	public void handleMessage(Message msg) {
    		// Check again to make sure nothing is playing
    		if (isPlaying() || mPausedByTransientLossOfFocus
    				|| mServiceInUse 
    				|| mMediaPlayerHandler.hasMessages(515)) {
    			return;
    		}

    		// The queue is saved before the recording check, so even a service kept alive by the
    		// recorder stores its queue at this point.
    		saveQueue(true);    		
    		if (isRecording()) {
    			return;
    		}
    		
    		// Passing the saved start id stops the service only if no later start command arrived
    		// after it.
    		stopSelf(mServiceStartId);
    	}
    };

    final int RECORDER_UPDATE_PERIOD = 1000;

    /**
     * Null whenever no player is active; releaseResources releases it and sets it back to null,
     * and most getters return 0 or false in that case.
     */
    IAudioPlayer mPlayer = null;
    /**
     * Set by playNextSong for http, https and rtsp sources; while true getAudioId reports -1
     * because the queue does not describe the current source.
     */
    boolean mIsStreaming = false;

    /**
     * Registers a finished recording: the row title is the current time formatted with a resource
     * pattern, album and artist come from the "MusicPrefs" preferences with resource defaults, and
     * the new row is added to the named playlist before a media scan broadcast is sent.
     */
    private Uri addToMediaDB(File file) {
        Resources res = getResources();
        ContentValues cv = new ContentValues();
        long current = System.currentTimeMillis();
        long modDate = file.lastModified();
        Date date = new Date(current);
        SimpleDateFormat formatter = new SimpleDateFormat(
        		res.getString(R.string.audio_db_title_format), Locale.ENGLISH);
        String title = formatter.format(date);
        SharedPreferences prefs = getSharedPreferences("MusicPrefs", MODE_PRIVATE);
        String playlist = prefs.getString(
        		"playlist", getString(R.string.audio_db_playlist_name));
        String album = prefs.getString(
        		"album", getString(R.string.audio_db_album_name));
        String artist = prefs.getString(
        		"author", getString(R.string.audio_db_artist_name));

        // IS_MUSIC 0 keeps recordings out of makeAutoShuffleList, which only selects rows with
        // IS_MUSIC=1.
        cv.put(MediaStore.Audio.Media.IS_MUSIC, "0");
        cv.put(MediaStore.Audio.Media.TITLE, title);
        cv.put(MediaStore.Audio.Media.DATA, file.getAbsolutePath());
        // Media-store date columns hold seconds, so the millisecond times are divided by 1000 and
        // narrowed to int.
        cv.put(MediaStore.Audio.Media.DATE_ADDED, (int) (current / 1000));
        cv.put(MediaStore.Audio.Media.DATE_MODIFIED, (int) (modDate / 1000));
        cv.put(MediaStore.Audio.Media.MIME_TYPE, mRequestedType);
        cv.put(MediaStore.Audio.Media.ARTIST, artist);
        cv.put(MediaStore.Audio.Media.ALBUM, album);

        LogUtils.LOGD(LOG_TAG, "Inserting audio record: " + cv.toString());
        ContentResolver resolver = getContentResolver();
        Uri base = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        LogUtils.LOGD(LOG_TAG, "ContentURI: " + base);
        Uri result = resolver.insert(base, cv);
        // A null insert result means no row was created; the user gets an error notification and
        // nothing is added to a playlist.
        if (result == null) {
            UIUtils.showNotification(this, 
            		R.drawable.stat_notify_error, 
            		R.string.error_mediadb_new_record, 
            		3, 
            		mNotificationManager, 
            		AudioRecorderActivity.class);
        	return null;
        }

        int playlistid = MusicUtils.getPlaylistId(this, res, playlist);
        // A result of -1 means no playlist with that name was found, so one is created and looked
        // up again before the new track id, taken from the last path segment of the inserted row's
        // Uri, is added.
        if (playlistid == -1) {
        	createPlaylist(res, resolver);
        	playlistid = MusicUtils.getPlaylistId(this, res, playlist);
        }
        if (playlistid != -1) {
        	MusicUtils.addToPlaylist(resolver, 
        			Integer.valueOf(result.getLastPathSegment()), playlistid);
        }

        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, result));
		return result;
    }

    /**
     * Inserts ids at a queue position; a negative position replaces the whole queue and a position
     * past the end appends, with later entries shifted right by the number of ids inserted.
     */
    private void addToPlayList(long [] list, int position) {
        int addlen = list.length;
        if (position < 0) { // overwrite
            mPlayListLen = 0;
            position = 0;
        }
        ensurePlayListCapacity(mPlayListLen + addlen);
        if (position > mPlayListLen) {
            position = mPlayListLen;
        }

        // move part of list after insertion point
        int tailsize = mPlayListLen - position;
        for (int i = tailsize; i > 0 ; i--) {
            mPlayList[position + i] = mPlayList[position + i - addlen];
        }

        // copy list into playlist
        for (int i = 0; i < addlen; i++) {
            mPlayList[position + i] = list[i];
        }
        mPlayListLen += addlen;
        // An empty result leaves no current track, so the cursor on the old row is closed.
        if (mPlayListLen == 0) {
            clearPlaylistCursor();
        }
    }

    /**
     * Closes and forgets the current-track cursor; safe to call repeatedly because it returns when
     * the cursor is already null.
     */
    private void clearPlaylistCursor() {
    	if (mCursor == null) {
    		return;
    	}
    	
    	mCursor.close();
    	mCursor = null;
    }

    /**
     * Creates a playlist named from the "playlist" preference, defaulting to the
     * audio_db_playlist_name resource, in the external media store and returns its Uri, or null
     * if the insert fails.
     */
    private Uri createPlaylist(Resources res, ContentResolver resolver) {
        ContentValues cv = new ContentValues();
        cv.put(MediaStore.Audio.Playlists.NAME, 
        		getSharedPreferences("MusicPrefs", MODE_PRIVATE).getString(
        				"playlist", res.getString(R.string.audio_db_playlist_name)));
        Uri uri = resolver.insert(MediaStore.Audio.Playlists.
        		getContentUri("external"), cv);
        return uri;
    }

    /**
     * Keeps a sliding window for auto-shuffle: at most a few played entries before the current one
     * and at least seven from the current position onward, topped up with random library tracks.
     */
    private void doAutoShuffleUpdate() {
        // remove old entries
        if (mPlayPos > 10) {
            // With mPlayPos 11 this removes entries 0 through 2, and removeTracksInternal shifts
            // mPlayPos down to 8, so eight played entries remain in front of the current one.
            removeTracks(0, mPlayPos - 9);
        }
        // add new entries if needed
        int to_add = 7 - (mPlayListLen - (mPlayPos < 0 ? -1 : mPlayPos));
        for (int i = 0; i < to_add; i++) {
        	int lookback = mHistory.size();
        	int idx = -1;
        	while (true) {
        		// A candidate found in the last lookback history entries is rejected and the
        		// window is halved (100, 50, 25, ... 0); a window of 0 accepts any index, so the
        		// loop always ends.
        		idx = mRand.nextIndex(mAutoShuffleList.length);
        		if (!wasRecentlyUsed(idx, lookback)) {
        			break;
        		}
                lookback /= 2;
            }

        	mHistory.add(idx);
            if (mHistory.size() > MAX_HISTORY_SIZE) {
                mHistory.remove(0);
            }
            ensurePlayListCapacity(mPlayListLen + 1);
            mPlayList[mPlayListLen++] = mAutoShuffleList[idx];
        }
    }

    /**
     * Resolves a remote playlist: the body is saved to "playlist_data" in the cache directory, and
     * a parser chosen by the extension of the query-stripped URL returns its entry URLs; an
     * unrecognised extension returns null.
     */
    private List<String> downloadPlaylist(String uri) 
    		throws MalformedURLException, IOException {

    	List<String> playarray = null;
    	LogUtils.LOGD(LOG_TAG, "Downloading playlist: " + uri);

    	URL url = new URL(uri);        

    	URLConnection conn = url.openConnection();
    	conn.connect();

    	InputStream is = conn.getInputStream();
    	if (is != null) {
    		PlaylistParser parser = null;
    		File file = new File(getCacheDir(), "playlist_data");
    		FileOutputStream fos = new FileOutputStream(file);
    		try {
    			IOUtilities.copy(is, fos);
    		} finally {
    			IOUtilities.closeStream(fos);
    			is.close();
    		}

    		String fileName = getFilePart(uri).toLowerCase(Locale.ENGLISH);
    		if (fileName.endsWith(".m3u") || fileName.endsWith(".m3u8")) {
    			parser = new M3uParser(file);
    		} else if (fileName.endsWith(".pls")) {
    			parser = new PlsParser(file);
    		} else if (fileName.endsWith(".asx")) {
    			parser = new AsxParser(file);
    		} else if (fileName.endsWith(".smil")) {
    			parser = new SmilParser(file);
    		}

    		if (parser != null) {
    			playarray = parser.getUrls();
    		}
    	} else {
    		LogUtils.LOGE(LOG_TAG, "Unable to create InputStream for url:" + uri);
    	}

    	return playarray;
    }

    /**
     * Grows the backing array to twice the requested size so repeated single appends rarely
     * reallocate; for example, a request for 5 slots on a null array allocates 10.
     */
    private void ensurePlayListCapacity(int size) {
        if (mPlayList == null || size > mPlayList.length) {
            long [] newlist = new long[size * 2];
            int len = mPlayList != null ? mPlayList.length : mPlayListLen;
            for (int i = 0; i < len; i++) {
                newlist[i] = mPlayList[i];
            }
            mPlayList = newlist;
        }
    }

    /**
     * Reads the stored bookmark of the current row, returning 0 when there is no cursor or the
     * column cannot be read.
     */
    private long getBookmark() {
    	long result = 0;
        synchronized(this) {
            if (mCursor == null) {
            	return result;
            }
            try {
            	result = mCursor.getLong(BOOKMARKCOLIDX);
            } catch (Exception ex) {
                // ignore
            }
        }
        return result;
    }

    private static String getFilePart(String uri) {
        int idx = TextUtils.indexOf(uri, '?');
    	if (idx > 0) {
    		StringBuffer sb = new StringBuffer(uri);
    		sb.delete(idx, sb.length());
    		uri = sb.toString();
    	}
		
    	return uri;
    }

    private void gotoIdleState() {
        // Removing earlier messages first leaves exactly one pending stop check, due IDLE_DELAY
        // from now.
        mDelayedStopHandler.removeCallbacksAndMessages(null);
        Message msg = mDelayedStopHandler.obtainMessage();
        mDelayedStopHandler.sendMessageDelayed(msg, IDLE_DELAY);
        removePlayerNotification();
    }
		
	/**
	 * Returns true when any entry of the default_feed_audio resource array appears anywhere in the
	 * URL, as a plain substring match.
	 */
	private static boolean isKnownServer(Context context, String uri) {
    	String[] servers = context.getResources().getStringArray(R.array.default_feed_audio);
    	for(String server : servers) {
    		if(uri.indexOf(server) >= 0) {
    			return true;
    		}
    	}
    	
    	return false;
    }
    
    /**
     * Lower-cases the query-stripped URL so ".PLS" and ".pls" are treated alike, then checks for
     * the playlist extensions that downloadPlaylist can parse.
     */
    private static boolean isPlaylist(String uri) {
    	uri = getFilePart(uri);
    	uri = uri.toLowerCase(Locale.ENGLISH);
    	return (uri.endsWith(".pls")
    			|| uri.endsWith(".m3u")
    			|| uri.endsWith(".m3u8")
    			|| uri.endsWith(".smil")
    			|| uri.endsWith(".asx"));
    }
    
    /**
     * Reads IS_PODCAST from the current row; any value above 0 counts as a podcast, and a missing
     * cursor or unreadable column gives false.
     */
    private boolean isPodcast() {
    	boolean result = false;
        synchronized(this) {
            if (mCursor == null) {
            	return result;
            }
            try {
                int val = mCursor.getInt(PODCASTCOLIDX);
                result = val > 0;
            } catch (Exception e) {
                // ignore
            }
        }
        return result;
    }

    /**
     * Loads the ids of every IS_MUSIC row into mAutoShuffleList; it returns false, leaving the old
     * list in place, when the query fails, returns no rows or throws a RuntimeException, and the
     * cursor is closed in every case.
     */
    private boolean makeAutoShuffleList() {
    	ContentResolver resolver = getContentResolver();
    	Cursor cursor = null;
    	try {
    		cursor = resolver.query(
                       MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                       new String[] { MediaStore.Audio.Media._ID }, 
                       MediaStore.Audio.Media.IS_MUSIC + "=1", null, null);
    		if (cursor == null || cursor.getCount() == 0) {
    			return false;
    		}

    		int len = cursor.getCount();
    		long [] list = new long[len];
    		for (int i = 0; i < len; i++) {
    			cursor.moveToNext();
    			list[i] = cursor.getLong(0);
    		}
    		mAutoShuffleList = list;
    		return true;
    	} catch (RuntimeException ex) {
    		// ignore
    	} finally {
    		if (cursor != null) {
    			cursor.close();
    			cursor = null;
    		}
    	}

    	return false;
    }

    /**
     * Chooses the next queue position according to the shuffle and repeat modes and then opens and
     * starts it; an empty queue does nothing.
     */
    private void nextTrack() {
    	synchronized (this) {
            if (mPlayListLen <= 0) {
            	LogUtils.LOGD(LOG_TAG, "No play queue");
            	return;
            }

            if (mShuffleMode == SHUFFLE_NORMAL) {
                // Pick random next position
            	if (mPlayPos >= 0) {
            		// Only valid positions go into the history, since -1 means nothing was
            		// playing.
            		mHistory.add(mPlayPos);
            	}
            	
            	if (mHistory.size() > MAX_HISTORY_SIZE) {
                    mHistory.removeElementAt(0);
                }

                // numbers starts as the identity list of positions, and every position found in
                // the history is overwritten with -1, leaving newlen unplayed positions. The idx <
                // mPlayListLen test skips history entries that point past a queue that has since
                // shrunk.
                int [] numbers = new int[mPlayListLen];
                for (int i = 0; i < mPlayListLen; i++) {
                    numbers[i] = i;
                }

                int size = mHistory.size();
                int newlen = mPlayListLen;
                for (int i = 0; i < size; i++) {
                    int idx = mHistory.get(i);
                    if (idx < mPlayListLen && numbers[idx] >= 0) {
                        newlen--;
                        numbers[idx] = -1;
                	}
                }

                // When every position is in the history, a new round starts only under REPEAT_ALL;
                // otherwise the service goes idle and reports the change.
                if (newlen <= 0) {
                    // All songs played once; start a new cycle.
                    if (mRepeatMode != REPEAT_ALL) {
                    	gotoIdleState();
                        if (mIsSupposedToBePlaying) {
                            mIsSupposedToBePlaying = false;
                            notifyChange(EVENT_CHANGE);
                        }
                        return;
                    }
                    newlen = mPlayListLen;
                    for (int i = 0; i < newlen; i++) {
                        numbers[i] = i;
                    }
                }

                // Takes the desiredpos-th unplayed position: with length 5 and history {1,3},
                // numbers is [0,-1,2,-1,4]; a random 2 counts down past 0 and 2 and lands on 4,
                // and the -1 entries never decrement the counter.
                int desiredpos = mRand.nextIndex(newlen);
                for (int i = 0; i < numbers.length; i++) {
                    if (numbers[i] >= 0 && desiredpos-- == 0) {
                        desiredpos = numbers[i];
                        break;
                    }
                }
                mPlayPos = desiredpos;
            } else if (mShuffleMode == SHUFFLE_AUTO) {
                // In auto mode the window update runs first, so the position after the current one
                // is guaranteed to exist before mPlayPos moves to it.
                doAutoShuffleUpdate();
                mPlayPos++;
            } else {
                // At the last entry, REPEAT_NONE ends playback, REPEAT_ALL wraps to 0, and
                // REPEAT_CURRENT leaves mPlayPos unchanged so the same track is reopened.
                if (mPlayPos >= mPlayListLen - 1) {
                	if (mRepeatMode == REPEAT_NONE) {
                		// All done
                		gotoIdleState();
                		mIsSupposedToBePlaying = false;
                		notifyChange(EVENT_CHANGE);
                		return;
                	} else if (mRepeatMode == REPEAT_ALL) {
                		mPlayPos = 0;
                	}
                } else {
                	mPlayPos++;
                }
            }
            // The bookmark must be saved before openCurrent, because openCurrent replaces mCursor
            // and the player that saveBookmarkIfNeeded reads.
            saveBookmarkIfNeeded();
            openCurrent();
            play();
            updateStatus();
        }
    }

    /**
     * Broadcasts one event intent: EVENT_CHANGE carries track metadata and the playing flag,
     * EVENT_UPDATE carries buffering, position and duration only while a player exists, and
     * EVENT_RECORD carries time, state and error, which default to 0 without a recorder.
     */
    private void notifyChange(String what) {
        Intent intent = new Intent(what);
        if (EVENT_CHANGE.equals(what)) {
        	intent.putExtra("id", getAudioId());
        	intent.putExtra("trackuri", mTrackUri);
        	intent.putExtra("trackinfo", mTrackInfo);
        	intent.putExtra("artist", getArtistName());
        	intent.putExtra("album",getAlbumName());
        	intent.putExtra("track", getTrackName());
        	intent.putExtra(EXTRA_PLAYING, isPlaying());
        	intent.putExtra(EXTRA_TITLE, mSongTitle);
        } else if (EVENT_UPDATE.equals(what)) {
        	if (mPlayer != null) {
        		intent.putExtra(EXTRA_BUFFERING, mPlayer.buffering());
        		intent.putExtra(EXTRA_POSITION, mPlayer.position());
        		intent.putExtra(EXTRA_DURATION, mPlayer.duration());
        	}
        } else if (EVENT_RECORD.equals(what)) {
        	int time = 0;
        	int state = 0;
        	int error = mRecorderError;
        	if (mRecorder != null) {
        		time = mRecorder.progress();
        		state = mRecorder.state();
        	}
        	intent.putExtra("time", time);
        	intent.putExtra("state", state);
        	intent.putExtra("error", error);
        }

        sendBroadcast(intent);
    }

    /**
     * Opens the track at mPlayPos: the player is released while audio focus is kept, the row for
     * its id is queried and, if found, the track is opened through its content URI.
     */
    private void openCurrent() {
        synchronized(this) {
            clearPlaylistCursor();
            if (mPlayListLen == 0) {
                return;
            }
            releaseResources(true, false);
            String id = String.valueOf(mPlayList[mPlayPos]);
            mCursor = getContentResolver().query(MediaStore.
            		Audio.Media.EXTERNAL_CONTENT_URI, 
            		mCursorCols, "_id=" + id, null, null);

            if (mCursor != null) {
                if (mCursor.moveToFirst()) {
                    // mCursor is already set at this point, so openMedia skips its own lookup and
                    // does not reset the queue to a single entry.
                    openMedia(MediaStore.Audio.Media.
                    		EXTERNAL_CONTENT_URI + "/" + id);
                    if (isPodcast()) {
                    	// Podcasts resume 5 seconds before the saved bookmark, so a bookmark of
                    	// 60000 ms seeks to 55000 ms.
                    	seek(getBookmark() - 5000);
                    }
                }
            }
        }
    }

    /**
     * Steps back in the queue: normal shuffle pops the most recent history entry and does nothing
     * when the history is empty, while other modes go back one and wrap from 0 to the last entry
     * (length 4: 0 becomes 3, 2 becomes 1).
     */
    private void prevTrack() {
    	synchronized (this) {
            if (mShuffleMode == SHUFFLE_NORMAL) {
                int numhistory = mHistory.size();
                if (numhistory == 0) {
                    return;
                }
                mPlayPos = mHistory.remove(numhistory - 1);
            } else {
            	mPlayPos = (mPlayPos > 0 ? mPlayPos : mPlayListLen) - 1;
            }
            // As in nextTrack, the bookmark of the outgoing track is saved before openCurrent
            // replaces the cursor and player.
            saveBookmarkIfNeeded();
            openCurrent();
            play();
            updateStatus();
        }
    }

    /**
     * Registers the eject and mount receiver once; the filter needs the "file" data scheme because
     * these media broadcasts carry a file URI, and a filter without a scheme does not match
     * intents that have data.
     */
    private void registerExternalStorageListener() {
        if (mUnmountReceiver == null) {
            mUnmountReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    try {
                        final String action = intent.getAction();
                        if (action.equals(Intent.ACTION_MEDIA_EJECT)) {
                    		// The queue is saved first and then further saves are blocked, so the
                    		// state written while the card was present is what the next mount
                    		// restores.
                    		saveQueue(true);
                    		mQueueIsSaveable = false;
                    		Uri uri = intent.getData();
                            String path = uri != null ? uri.getPath() : "";
                            // The count never goes below zero, even if an eject arrives without a
                            // matching mount.
                            if (mMediaMountedCount > 0) {
                            	mMediaMountedCount--;
                            }
                            closeExternalStorageFiles(path);
                            // Error 1 makes the recorder listener's error path and the UI treat
                            // this as lost storage, and the recording is discarded by
                            // releaseRecorder.
                            mRecorderError = 1;
                            notifyChange(EVENT_RECORD);
                            releaseRecorder();
                        } else if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
                            mMediaMountedCount++;
                            // A new card id is read before reloadQueue, so a queue saved for a
                            // different card is not restored.
                            mCardId = MusicUtils.getCardId(MusicService.this);
                            reloadQueue(true);
                            mQueueIsSaveable = true;
                            notifyChange(EVENT_QUEUE_CHANGED);
                            notifyChange(EVENT_META_CHANGED);
                        }
                    } catch (Exception e) {
                    	// Any failure inside the receiver is logged and dropped, so one bad
                    	// broadcast does not crash the service.
                    	LogUtils.LOGE(LOG_TAG, "Storage listener failed");
                    }
                }
            };

            final IntentFilter iFilter = new IntentFilter();
            iFilter.addAction(Intent.ACTION_MEDIA_EJECT);
            iFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            iFilter.addDataScheme("file");
            registerReceiver(mUnmountReceiver, iFilter);
        }
    }

    /**
     * Rebuilds the queue, position, repeat and shuffle modes and shuffle history from preferences;
     * when restore_position is true it also opens the current track and seeks to the saved
     * position.
     */
    private void reloadQueue(boolean restore_position) {
        String q = null;

        int id = mCardId;
        if (mPreferences.contains("cardid")) {
            // The default ~mCardId is the bitwise complement, which always differs from mCardId,
            // so an unreadable value cannot count as the same card.
            id = mPreferences.getInt("cardid", ~mCardId);
        }
        if (id == mCardId) {
            // Only restore the saved playlist if the card is still
            // the same one as when the playlist was saved
            q = mPreferences.getString("queue", "");
        }
        int qlen = q != null ? q.length() : 0;
        // A string of one character or less is treated as no saved queue, and only the modes are
        // restored.
        if (qlen > 1) {
            int plen = 0;
            int n = 0;
            int shift = 0;
            for (int i = 0; i < qlen; i++) {
                char c = q.charAt(i);
                if (c == ';') {
                    ensurePlayListCapacity(plen + 1);
                    // Each ';' ends one id; digits arrive least significant first, so "c21;" adds
                    // 12, then 2<<4 and then 1<<8, which gives 300.
                    mPlayList[plen] = n;
                    plen++;
                    n = 0;
                    shift = 0;
                } else {
                    if (c >= '0' && c <= '9') {
                        n += ((c - '0') << shift);
                    } else if (c >= 'a' && c <= 'f') {
                        n += ((10 + c - 'a') << shift);
                    } else {
                        // bogus playlist data
                        plen = 0;
                        break;
                    }
                    shift += 4;
                }
            }
            mPlayListLen = plen;

            int pos = mPreferences.getInt("curpos", 0);
            // A saved position outside the decoded queue marks the queue as invalid, so it is
            // dropped instead of opening an out-of-range entry.
            if (pos < 0 || pos >= mPlayListLen) {
                // The saved playlist is bogus, discard it
                mPlayListLen = 0;
                return;
            }
            mPlayPos = pos;

            // When restoring a playlist, also restore the track position that was
            // saved when the playlist was last stopped
            if (restore_position) {
                Cursor cursor = MusicUtils.query(this,
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        new String [] { MediaStore.Audio.Media._ID },
                        MediaStore.Audio.Media._ID + "=" + mPlayList[mPlayPos], null,
                        null);
                // If the row is not found, the thread sleeps for 3 seconds and the query runs once
                // more; that cursor is only closed, and openCurrent does the lookup that is used.
                if (cursor == null || cursor.getCount() == 0) {
                    SystemClock.sleep(3000);
                    cursor = getContentResolver().query(
                    		MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                            mCursorCols, "_id=" + mPlayList[mPlayPos], null, null);
                }
                if (cursor != null) {
                     cursor.close();
                }
                openCurrent();
                // If the track cannot be opened, the restored queue is dropped; the return also
                // skips restoring the repeat and shuffle modes.
                if (mPlayer == null || !mPlayer.isInitialized()) {
                    mPlayListLen = 0;
                    return;
                }
                
    	        long seekpos = mPreferences.getLong("seekpos", 0);
    	        // The saved offset is used only when it lies within the track's duration;
    	        // otherwise playback starts from 0.
    	        seek(seekpos >= 0 && seekpos < duration() ? seekpos : 0);
    		}
            int repmode = mPreferences.getInt("repeatmode", REPEAT_NONE);
            if (repmode != REPEAT_ALL && repmode != REPEAT_CURRENT) {
                repmode = REPEAT_NONE;
            }
            mRepeatMode = repmode;
            
            int shufmode = mPreferences.getInt("shufflemode", SHUFFLE_NONE);
            if (shufmode != SHUFFLE_AUTO && shufmode != SHUFFLE_NORMAL) {
                shufmode = SHUFFLE_NONE;
            }
            // History uses the same hex encoding; an entry at or beyond the queue length or an
            // invalid character clears all of it, leaving shuffle to start with no history.
            if (shufmode != SHUFFLE_NONE) {
                // in shuffe mode we need to restore the history too
                q = mPreferences.getString("history", "");
                qlen = q != null ? q.length() : 0;
                if (qlen > 1) {
                    plen = 0;
                    n = 0;
                    shift = 0;
                    mHistory.clear();
                    for (int i = 0; i < qlen; i++) {
                        char c = q.charAt(i);
                        if (c == ';') {
                            if (n >= mPlayListLen) {
                                // bogus history data
                                mHistory.clear();
                                break;
                            }
                            mHistory.add(n);
                            n = 0;
                            shift = 0;
                        } else {
                            if (c >= '0' && c <= '9') {
                                n += ((c - '0') << shift);
                            } else if (c >= 'a' && c <= 'f') {
                                n += ((10 + c - 'a') << shift);
                            } else {
                                // bogus history data
                                mHistory.clear();
                                break;
                            }
                            shift += 4;
                        }
                    }
                }
            }
            if (shufmode == SHUFFLE_AUTO) {
                // Auto-shuffle also needs the library id list; if it cannot be built, the restored
                // mode falls back to no shuffle.
                if (!makeAutoShuffleList()) {
                    shufmode = SHUFFLE_NONE;
                }
            }
            mShuffleMode = shufmode;
        } else {
            int repmode = mPreferences.getInt("repeatmode", REPEAT_NONE);
            if (repmode != REPEAT_ALL && repmode != REPEAT_CURRENT) {
                repmode = REPEAT_NONE;
            }
            mRepeatMode = repmode;

            int shufmode = mPreferences.getInt("shufflemode", SHUFFLE_NONE);
            if (shufmode != SHUFFLE_AUTO && shufmode != SHUFFLE_NORMAL) {
                shufmode = SHUFFLE_NONE;
            }
            mShuffleMode = shufmode;
        }
    }

    /**
     * Removes the inclusive range [first, last], clamped to the queue, and returns the number of
     * entries removed. With length 6, mPlayPos 4 and range 1..2, the queue shrinks to 4 and
     * mPlayPos becomes 2.
     */
    private int removeTracksInternal(int first, int last) {
    	synchronized (this) {
            if (last < first) return 0;
            if (first < 0) first = 0;
            if (last >= mPlayListLen) last = mPlayListLen - 1;

            boolean gotonext = false;
            // If the current track is removed, the position moves to the first entry after the gap
            // and the next track is reopened; if the current track lies after the range, its index
            // shifts down by the size of the range.
            if (first <= mPlayPos && mPlayPos <= last) {
                mPlayPos = first;
                gotonext = true;
            } else if (mPlayPos > last) {
                mPlayPos -= (last - first + 1);
            }
            int num = mPlayListLen - last - 1;
            for (int i = 0; i < num; i++) {
                mPlayList[first + i] = mPlayList[last + 1 + i];
            }
            mPlayListLen -= last - first + 1;

            if (gotonext) {
                // Removing the last remaining entries releases the player and focus and leaves no
                // current position.
                if (mPlayListLen == 0) {
                    releaseResources(true, true);
                    mPlayPos = -1;
                    clearPlaylistCursor();
                } else {
                    // If the removed range ran to the end, playback wraps to the start of the
                    // queue.
                    if (mPlayPos >= mPlayListLen) {
                        mPlayPos = 0;
                    }
                    // The next track is reopened and started only if the player was playing; a
                    // paused or stopped player keeps the new position without loading it.
                    boolean wasPlaying = isPlaying();

                    if (wasPlaying) {
                        openCurrent();
                        play();
                    }
                }
                notifyChange(EVENT_META_CHANGED);
            }
            return last - first + 1;
        }
    }

    /**
     * Stores the current playback position of a podcast as its bookmark in the media store; any
     * failure is ignored so leaving a track is never blocked.
     */
    private void saveBookmarkIfNeeded() {
        try {
            if (isPodcast()) {
                long pos = position();
                long bookmark = getBookmark();
                long duration = duration();
                // Writes within 10 seconds of the existing bookmark are skipped, so position 42000
                // ms with bookmark 38000 ms leaves the row unchanged.
                if ((pos < bookmark && (pos + 10000) > bookmark) ||
                        (pos > bookmark && (pos - 10000) < bookmark)) {
                    // The existing bookmark is close to the current
                    // position, so don't update it.
                    return;
                }
                // Positions in the first 15 seconds or the last 10 seconds store 0, so position
                // 12000 ms clears the bookmark and the track later starts from the beginning.
                if (pos < 15000 || (pos + 10000) > duration) {
                    // if we're near the start or end, clear the bookmark
                    pos = 0;
                }

                if (mCursor != null) {
    	            // write 'pos' to the bookmark field
    	            ContentValues values = new ContentValues();
    	            values.put(BOOKMARK, pos);
    	            Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.
    	            		EXTERNAL_CONTENT_URI, mCursor.getLong(IDCOLIDX));
    	            getContentResolver().update(uri, values, null, null);
                }
            }
        } catch (Exception ex) {
        	// ignore
        }
    }

    /**
     * Persists playback state to preferences; full also rewrites the encoded queue, the card id
     * and, in shuffle modes, the history, while the position, seek offset and modes are always
     * written.
     */
    private void saveQueue(boolean full) {
        if (!mQueueIsSaveable) {
            return;
        }

        SharedPreferences.Editor ed = mPreferences.edit();
        if (full) {
            StringBuilder q = new StringBuilder();
            int len = mPlayListLen;
            for (int i = 0; i < len; i++) {
                long n = mPlayList[i];
                // Negative ids are skipped rather than encoded, and 0 is written as "0;" because
                // the digit loop below produces no digits for it.
                if (n < 0) {
                    continue;
                } else if (n == 0) {
                    q.append("0;");
                } else {
                    while (n != 0) {
                        int digit = (int)(n & 0xf);
                        // The unsigned shift (>>>) moves each id right 4 bits per digit until
                        // nothing remains, so 300 produces the digits c, 2, 1.
                        n >>>= 4;
                        q.append(hexdigits[digit]);
                    }
                    q.append(";");
                }
            }
            ed.putString("queue", q.toString());
            ed.putInt("cardid", mCardId);
            if (mShuffleMode != SHUFFLE_NONE) {
                // In shuffle mode we need to save the history too
                len = mHistory.size();
                q.setLength(0);
                for (int i = 0; i < len; i++) {
                    int n = mHistory.get(i);
                    if (n == 0) {
                        q.append("0;");
                    } else {
                        while (n != 0) {
                            int digit = (n & 0xf);
                            n >>>= 4;
                            q.append(hexdigits[digit]);
                        }
                        q.append(";");
                    }
                }
                ed.putString("history", q.toString());
            }
        }
        ed.putInt("curpos", mPlayPos);
        // The seek offset is written only while the player is initialized, so the value from an
        // earlier save stays in place otherwise.
        if (mPlayer != null && mPlayer.isInitialized()) {
            ed.putLong("seekpos", mPlayer.position());
        }
        ed.putInt("repeatmode", mRepeatMode);
        ed.putInt("shufflemode", mShuffleMode);
        SharedPreferencesCompat.apply(ed);
    }

    /**
     * Reports whether idx is among the last lookbacksize history entries, scanning from the
     * newest; a window of 0 always returns false, and a window larger than the history is reduced
     * to the history size.
     */
    private boolean wasRecentlyUsed(int idx, int lookbacksize) {
        if (lookbacksize == 0) {
            return false;
        }

        int histsize = mHistory.size();
        if (histsize < lookbacksize) {
            LogUtils.LOGW(LOG_TAG, "lookback too big");
            lookbacksize = histsize;
        }

        int maxidx = histsize - 1;
        for (int i = 0; i < lookbacksize; i++) {
            long entry = mHistory.get(maxidx - i);
            if (entry == idx) {
                return true;
            }
        }

        return false;
    }
    
    /**
     * A new URL is accepted in every state except Preparing, so requests made while a source is
     * still loading are dropped.
     */
    void addRequest(String url, String title) {
    	if (mState == PlaybackState.Playing ||
    			mState == PlaybackState.Paused ||
    			mState == PlaybackState.Stopped) {
    		
    		LogUtils.LOGD(LOG_TAG, "Playing from URL/path: " + url);
    		tryToGetAudioFocus();
    		playNextSong(url, title);
    	}    	
    }

    /**
     * Returns the player's buffering value, or 0 when there is no player.
     */
    public int buffering() { 
    	synchronized(this) {
    		if(mPlayer != null) {
    			return mPlayer.buffering();
    		}
    	
    		return 0; // no data available
    	}
    }

    /**
     * Stops playback and tells listeners that both the queue and the metadata have changed, so the
     * UI refreshes after the card goes away.
     */
    public void closeExternalStorageFiles(String path) {
        // stop playback and clean up if the SD card is going to be unmounted.
        stopRequest();
        notifyChange(EVENT_QUEUE_CHANGED);
        notifyChange(EVENT_META_CHANGED);
    }

    void configAndStartMediaPlayer() {
        if (mPlayer == null) {
            return;
        }

        if (mAudioFocus == AudioFocusState.NoFocusNoDuck) {
            // If we don't have audio focus and can't duck, we have to pause,
            // even if mState is State.Playing. But we stay in the Playing
            // state so that we know we have to resume playback once we get
            // the focus back.
            if (mPlayer.isPlaying()) {
                mPlayer.pause();
            }
            return;
        } else { // we have audio focus
            // With focus the volume is full; when the focus loss allows ducking it drops to
            // DUCK_VOLUME, one tenth of full.
            mPlayer.setVolume(mAudioFocus == AudioFocusState.NoFocusCanDuck ? 
            		DUCK_VOLUME : 1.0f);
            if (!mPlayer.isPlaying()) {
                mPlayer.start();
            }
            // Status is broadcast through the coalescing updateStatus message rather than sent
            // directly.
            updateStatus();
        }
    }

    /**
     * Reuses an existing player after stopping it instead of creating another, and takes the wake
     * lock with the WAKE_TIMEOUT limit so it expires even if no release happens.
     */
    void createMediaPlayerIfNeeded() {
        if (mPlayer == null) {
            mPlayer = MultiPlayer.newInstance(this, mMediaPlayerHandler);
        } else {
            mPlayer.stop();
        }
        if (!mWakeLock.isHeld()) {
            mWakeLock.acquire(WAKE_TIMEOUT);
        }
    }

    /**
     * Deletes the cached track info file so data fetched for an earlier track is never reused for
     * the next one.
     */
    void deleteMetaInfo() {
        IOUtilities.safeDeleteFile(new File(getCacheDir(), "trackinfo.dat"));
    }
    
    public long duration() {
    	synchronized(this) {
    		if (mPlayer != null) {
    			return mPlayer.duration();
    		}
    		return 0; // no data available
    	}
    }

    /**
     * Returns the album id
     */
    public long getAlbumId() {
        // Returns -1 when there is no cursor or the album id column cannot be read.
        synchronized (this) {
            if (mCursor == null) {
                return -1;
            }
            try {
                return mCursor.getLong(mCursor.getColumnIndexOrThrow(
                		MediaStore.Audio.Media.ALBUM_ID));
            } catch (Exception ex) {
                //Ignore
            }
        }
        return -1; // no data available
    }

    /**
     * Returns the album name
     */
    public String getAlbumName() {
    	// Returns null when there is no cursor or the column cannot be read.
    	synchronized (this) {
            if (mCursor == null) {
            	return null;
            }
            try {
            	return mCursor.getString(mCursor.getColumnIndexOrThrow(
            			MediaStore.Audio.Media.ALBUM));
            } catch (Exception ex) {
            	//Ignore
            }
        }
        return null; // no data available
    }

    /**
     * Returns the artist id
     */
    public long getArtistId() {
    	synchronized (this) {
            // Without a cursor, for example while streaming, the artist id is -1.
            if (mCursor == null) {
                return -1;
            }
            return mCursor.getLong(mCursor.getColumnIndexOrThrow(
            		MediaStore.Audio.Media.ARTIST_ID));
        }
    }

    /**
     * Returns the artist name
     */
    public String getArtistName() {
    	synchronized (this) {
            if (mCursor == null) {
            	// Without a cursor, the text before the first '-' in the stream title is taken as
            	// the artist, so "Band - Song" gives "Band"; a '-' at index 0 is ignored.
            	if(!ServiceBase.isNullOrEmpty(mTrackInfo)) {
            		int pos = mTrackInfo.indexOf('-');
            		if(pos > 0) {
            			return mTrackInfo.substring(0, pos).trim();
            		}
            	}
            	
                // Otherwise streams and file: paths give an empty artist, and any other path is
                // returned as the artist text.
                return isStreaming(mFileToPlay) || isAudioFile(mFileToPlay) ? "" : mFileToPlay;
            }
            return mCursor.getString(mCursor.getColumnIndexOrThrow(
            		MediaStore.Audio.Media.ARTIST));
        }
    }

    public long getAudioId() {
    	synchronized (this) {
            // Returns -1 while streaming, with no current position or without an initialized
            // player, so callers see no media-store id unless a queue track is loaded.
            if (mIsStreaming || mPlayPos < 0 || mPlayer ==null || 
            		!mPlayer.isInitialized()) {
                return -1;
            }
            return mPlayList[mPlayPos];
        }
    }

    public int getMediaMountedCount() { 
    	return mMediaMountedCount;
    }

    public String getPath() {
        synchronized(this) {
        	return mFileToPlay;
        }
    }

    /**
     * Returns a copy of just the valid part of the queue, so callers cannot change the service's
     * array.
     */
    public long[] getQueue() {
    	synchronized (this) {
    		int len = mPlayListLen;
            long [] list = new long[len];
            for (int i = 0; i < len; i++) {
                list[i] = mPlayList[i];
            }
            return list;
        }
    }

    public int getQueuePosition() {
        synchronized(this) {
            return mPlayPos;
        }
    }

    /**
     * Returns the recorder's progress value, or 0 when nothing is recording.
     */
    int getRecorderTime() {
    	int result = 0;
        synchronized(this) {
            if (mRecorder != null) {
            	result = mRecorder.progress();
            }
        }

        return result;
    }

    public int getRepeatMode() {
        return mRepeatMode;
    }

	public int getShuffleMode() {
        return mShuffleMode;
    }

	/**
	 * Returns the title column when a cursor exists, or "" if it cannot be read; for streams it
	 * takes the text after the first '-' in the stream title ("Band - Song" gives "Song") and
	 * otherwise falls back to mSongTitle.
	 */
	public String getTrackName() {
		synchronized(this) {
            if (mCursor == null) {
            	if(!ServiceBase.isNullOrEmpty(mTrackInfo)) {
            		int pos = mTrackInfo.indexOf('-');
            		if(pos > 0) {
            			return mTrackInfo.substring(pos + 1).trim();
            		}
            	}
            	
                return mSongTitle;
            }
            
            try {
            	return mCursor.getString(mCursor.getColumnIndexOrThrow(
            			MediaStore.Audio.Media.TITLE));
            } catch (Exception e) {
            	// ignore
            }
            
            return "";
        }
    }

	/**
	 * The state changes only if focus was held and the helper confirms the release; a failed
	 * release or any exception leaves mAudioFocus as it was.
	 */
	void giveUpAudioFocus() {
		try {
	        if (mAudioFocus == AudioFocusState.Focused && 
	        		mAudioFocusHelper != null
	        		&& mAudioFocusHelper.abandonFocus()) {	            
	            mAudioFocus = AudioFocusState.NoFocusNoDuck;
	        }
		} catch(Exception ex) {
			// ignore
		}
    }

	@Override
	public void handleCommand(Intent command, int startId) {
		// The start id is saved even for commands without an action, so a later
		// stopSelf(mServiceStartId) refers to the latest start request.
		mServiceStartId = startId;
		String action = command != null ? command.getAction() : null;
		if(ServiceBase.isNullOrEmpty(action))
			return;
		
		if(action.equals(ACTION_PLAY)) {
			// For ACTION_PLAY and ACTION_URL the intent's data string is the path or URL, and the
			// "title" extra is the display title.
			String path = command.getDataString();
			String title = command.getStringExtra("title");

			playRequest(path, title);
		} else if(action.equals(ACTION_PAUSE)) {
			pauseRequest();
		} else if(action.equals(ACTION_STOP)) {
			stopRequest();
		} else if(action.equals(ACTION_STOPRECORDING)) {
			// EXTRA_ACTION is the delete flag: true discards the recording, false saves it to the
			// media store; the recorder notification sends false.
			boolean delete = command.getBooleanExtra(EXTRA_ACTION, false);
			stopRecorder(delete);
		} else if(action.equals(ACTION_SKIP)) {
			nextTrack();
		} else if (action.equals(ACTION_REWIND)) {
			rewindRequest();
		} else if (action.equals(ACTION_TOGGLE_PLAYBACK)) {
			togglePlaybackRequest();
		} else if (action.equals(ACTION_URL)) {
			String path = command.getDataString();
			String title = command.getStringExtra("title");

			addRequest(path, title);
		}
	}

	/**
	 * Treats only strings starting with "file:" as local files; null or empty gives false.
	 */
	boolean isAudioFile(String filename) {
		return TextUtils.isEmpty(filename) ? false : filename.startsWith("file:");
	}
	
	public boolean isPlaying() {
		synchronized(this) {
			if (mPlayer != null) {
				return mPlayer.isPlaying();
			}
		}
		return false;
	}

	boolean isRecording() {
		return mRecorder != null;
	}

	/**
	 * Treats http, https and rtsp URLs as streams by a case-sensitive prefix check; null or empty
	 * gives false.
	 */
	boolean isStreaming(String filename) {
		return TextUtils.isEmpty(filename) ? false : 
			filename.startsWith("http:") || 
			filename.startsWith("https:") ||
			filename.startsWith("rtsp:");
	}

	/**
	 * Moves one queue entry and shifts those in between, and mPlayPos follows the current track:
	 * moving 1 to 3 turns position 2 into 1, and moving 3 to 1 turns position 2 into 3.
	 */
	public void moveQueueItem(int from, int to) {
        synchronized (this) {
            // Indices past the end are clamped to the last entry; negative indices are not
            // adjusted.
            if (from >= mPlayListLen) {
                from = mPlayListLen - 1;
            }
            if (to >= mPlayListLen) {
                to = mPlayListLen - 1;
            }
            if (from < to) {
                long tmp = mPlayList[from];
                for (int i = from; i < to; i++) {
                    mPlayList[i] = mPlayList[i + 1];
                }
                mPlayList[to] = tmp;
                if (mPlayPos == from) {
                    mPlayPos = to;
                } else if (mPlayPos >= from && mPlayPos <= to) {
                    mPlayPos--;
                }
            } else if (to < from) {
                long tmp = mPlayList[from];
                for (int i = from; i > to; i--) {
                    mPlayList[i] = mPlayList[i - 1];
                }
                mPlayList[to] = tmp;
                if (mPlayPos == from) {
                    mPlayPos = to;
                } else if (mPlayPos >= to && mPlayPos <= from) {
                    mPlayPos++;
                }
            }
            notifyChange(EVENT_QUEUE_CHANGED);
        }
    }

	public void next() {
		synchronized (this) {
			nextTrack();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Cancels any pending idle stop so the service stays up while a client is bound.
		mDelayedStopHandler.removeCallbacksAndMessages(null);
		mServiceInUse = true;
		return mBinder;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// The same "MusicPrefs" file is used by saveQueue, reloadQueue and addToMediaDB.
		mPreferences = getSharedPreferences("MusicPrefs", Context.MODE_PRIVATE);
		PowerManager powerMgr = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        mWakeLock = powerMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, MusicService.class.getName());
        // A non-reference-counted wake lock is freed by a single release, however many times
        // acquire was called.
        mWakeLock.setReferenceCounted(false);

        try {
        	// The high-performance WiFi mode is used only from SDK_HONEYCOMB_MR1 on; if the lock
        	// cannot be created it stays null, and every user checks for null.
        	int wifilock = Build.VERSION.SDK_INT >= SDK_HONEYCOMB_MR1 ? WIFI_MODE_FULL_HIGH_PERF : WifiManager.WIFI_MODE_FULL;
        	mWifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(wifilock, "mylock");
        } catch (Exception ex) {
        	mWifiLock = null;
        	LogUtils.LOGE(LOG_TAG, "Failed to capture lock: " + ex.getMessage());
        }

        if (Build.VERSION.SDK_INT >= SDK_FROYO) {
        	mAudioFocusHelper = new AudioFocusHelper(getApplicationContext(), this); 
        } else {
        	mAudioFocus = AudioFocusState.Focused; // no focus feature, so we always "have" audio focus        	
        }

        // Restores the queue and modes at startup without opening a player, since restore_position
        // is false.
        reloadQueue(false);
        registerExternalStorageListener();

        // If the service was idle, but got killed before it stopped itself, the
        // system will relaunch it. Make sure it gets stopped again in that case.
        Message msg = mDelayedStopHandler.obtainMessage();
        mDelayedStopHandler.sendMessageDelayed(msg, IDLE_DELAY);
	}

	@Override
    public void onDestroy() {
    	mState = PlaybackState.Stopped;

		// The recorder is released first, which discards any unsaved recording, and then the
		// player and audio focus are released.
		releaseRecorder();
		releaseResources(true, true);		
        mAutoShuffleList = null;
        mPlayList = null;
        mPlayListLen = 0;
        if(mHistory != null) {
        	mHistory.clear();
        	mHistory = null;
        }

        clearPlaylistCursor();
        // The focus helper is closed only after releaseResources has given up focus through it.
        if (mAudioFocusHelper != null) {
        	mAudioFocusHelper.close();
        	mAudioFocusHelper = null;
        }

        if (mUnmountReceiver != null) {
            unregisterReceiver(mUnmountReceiver);
            mUnmountReceiver = null;
        }

        // Both handlers are cleared so that no idle stop, fade step or player event runs after the
        // service is destroyed.
        mDelayedStopHandler.removeCallbacksAndMessages(null);
        mMediaPlayerHandler.removeCallbacksAndMessages(null);
        
		MusicUtils.clearAlbumArtCache();
		super.onDestroy();
    }

	/**
	 * Any player error posted to the handler stops playback completely instead of trying to
	 * recover.
	 */
	void onError() {
		ToastUtils.showDebugToast(getApplicationContext(), "Media player error! Resetting.", false);
		stopRequest();
	}
    
	@Override
	public void onGainedAudioFocus() {
		ToastUtils.showDebugToast(getApplicationContext(), "Gained audio focus.", false);
		mAudioFocus = AudioFocusState.Focused;

        // Restart playback if necessary.
        mPausedByTransientLossOfFocus = false;
        // Playback resumes only if mState is still Playing, which configAndStartMediaPlayer keeps
        // through a focus loss without ducking.
        if (mState == PlaybackState.Playing) {
            configAndStartMediaPlayer();
        }
    }

    @Override
    public void onLostAudioFocus(boolean canDuck) {
    	ToastUtils.showDebugToast(getApplicationContext(), "Lost audio focus." + (canDuck ? "can duck" : "no duck"), false);
    	// The new focus state alone decides what configAndStartMediaPlayer does next: duck the
    	// volume or pause.
    	mAudioFocus = canDuck ? AudioFocusState.NoFocusCanDuck : AudioFocusState.NoFocusNoDuck;

        // If we are playing, we need to reset media player by calling configAndStartMediaPlayer if we have audio focus or can duck.
        if (isPlaying()) {
            // The flag keeps the idle logic from stopping the service while playback waits for
            // focus to return.
            mPausedByTransientLossOfFocus = true;
        }

        if (mPlayer != null && mPlayer.isPlaying()) {
            configAndStartMediaPlayer();
        }
    }
    
    @Override
    public void onNewHeaders(String uri, List<String> icyName, 
    		List<String> icyDesc, List<String> icyBr, List<String> icyGenre, 
    		List<String> audioInfo) {
    	
    	// Each header list is joined into one string with a space after every value, and the
    	// results are logged.
    	StringBuilder name = new StringBuilder();
    	for(String s : icyName) {
    		name.append(s); name.append(" ");
    	}

    	StringBuilder desc = new StringBuilder();
    	for(String s : icyDesc) {
    		desc.append(s); desc.append(" ");
    	}

    	StringBuilder br = new StringBuilder();
    	for(String s : icyBr) {
    		br.append(s); br.append(" ");
    	}

    	StringBuilder genre = new StringBuilder();
    	for(String s : icyGenre) {
    		genre.append(s); genre.append(" ");
    	}

    	StringBuilder info = new StringBuilder();
    	for(String s : audioInfo) {
    		info.append(s); info.append(" ");
    	}

    	LogUtils.LOGI(LOG_TAG, String.format("onNewHeaders: Uri - %s", uri));
    	LogUtils.LOGI(LOG_TAG, String.format("Icy-name: %s", name.toString()));
    	LogUtils.LOGI(LOG_TAG, String.format("Icy-description: %s", desc.toString()));
    	LogUtils.LOGI(LOG_TAG, String.format("Icy-br: %s", br.toString()));
    	LogUtils.LOGI(LOG_TAG, String.format("Icy-genre: %s", genre.toString()));
    	LogUtils.LOGI(LOG_TAG, String.format("Ice-audio-info: %s", info.toString()));

    	Intent intent = new Intent("action_headers");
    	intent.putExtra("name", name.toString());
    	intent.putExtra("desc", desc.toString());
    	intent.putExtra("br", br.toString());
    	intent.putExtra("genre", genre.toString());
    	intent.putExtra("info", info.toString());    	
    	sendBroadcast(intent);
    }

    @Override
    public void onNewStreamTitle(String uri, String streamTitle) {
    	LogUtils.LOGD(LOG_TAG, String.format("Uri: %1$s # streamTitle: %2$s", uri, streamTitle));
    	String[] params = streamTitle.split(";");

    	mTrackUri = "";

    	if(params.length >= 1) {
    		mTrackInfo = params[0];
    	}
    	
    	if(params.length == 2 && params[1].startsWith("http")) {
    		mTrackUri = params[1];
    	}

		// The change broadcast carries the updated artist and track values taken from mTrackInfo.
		notifyChange(EVENT_CHANGE);
		
    	Intent i = new Intent("action_stream_title");
    	i.putExtra("stream_title", streamTitle);
    }

	@Override
	public void onRebind(Intent intent) {
		// Like onBind, cancels any pending idle stop and marks the service as bound.
		mDelayedStopHandler.removeCallbacksAndMessages(null);
		mServiceInUse = true;
	}

    @Override
	public boolean onUnbind(Intent intent) {
    	mServiceInUse = false;

		saveQueue(true);
        // The service stays alive while playing or while waiting for focus to return after a
        // temporary loss.
        if (isPlaying() || mPausedByTransientLossOfFocus) {
            return true;
        }

        // With a queue or an unhandled completion event, the stop decision is put off to the
        // delayed stop handler.
        if (mPlayListLen > 0 || mMediaPlayerHandler.hasMessages(515)) {
        	Message msg = mDelayedStopHandler.obtainMessage();
        	mDelayedStopHandler.sendMessageDelayed(msg, IDLE_DELAY);
            return true;
        }

        if (isRecording()) {
            return true;
        }

        stopSelf(mServiceStartId);
        return true;
    }

	/**
	 * Loads a list of media ids and opens, but does not start, the track at position, or at a
	 * random position when position is negative.
	 */
	public void open(long [] list, int position) {
    	synchronized (this) {
            saveBookmarkIfNeeded();
            releaseResources(true, false);

            if (mShuffleMode == SHUFFLE_AUTO) {
            	mShuffleMode = SHUFFLE_NORMAL;
            }
            long oldId = getAudioId();
            int listlength = list.length;
            boolean newlist = true;
            // When the new list has the same length and the same ids in order, the queue is kept
            // and no queue-change broadcast is sent.
            if (mPlayListLen == listlength) {
                // possible fast path: list might be the same
                newlist = false;
                for (int i = 0; i < listlength; i++) {
                    if (list[i] != mPlayList[i]) {
                        newlist = true;
                        break;
                    }
                }
            }
            if (newlist) {
                addToPlayList(list, -1);
                notifyChange(EVENT_QUEUE_CHANGED);
            }
            if (position >= 0) {
                mPlayPos = position;
            } else {
                mPlayPos = mRand.nextIndex(mPlayListLen);
            }
            // The history is cleared because its positions refer to the previous queue.
            mHistory.clear();

            openCurrent();
            if (oldId != getAudioId()) {
                notifyChange(EVENT_META_CHANGED);
            }
        }
    }

	/**
	 * Replaces whatever is playing with a single path or URL, keeping audio focus during the
	 * switch, and remembers the caller's story id.
	 */
	public void openFile(String path, String title, String storyId) {
		synchronized(this) {
			releaseResources(true, false);
			mStoryId = storyId;
	  	  
			playRequest(path, title);
		}
    }

	public void openMedia(String path) {
		synchronized (this) {
            if (ServiceBase.isNullOrEmpty(path)) {
                return;
            }

            if (mCursor == null) {
                ContentResolver resolver = getContentResolver();
                Uri uri;
                String where;
                String selectionArgs[];
                if (path.startsWith("content://media/")) {
                    uri = Uri.parse(path);
                    where = null;
                    selectionArgs = null;
                } else {
                    uri = MediaStore.Audio.Media.getContentUriForPath(path);
                    where = MediaStore.Audio.Media.DATA + "=?";
                    selectionArgs = new String[]{path};
                }

                try {
	                mCursor = resolver.query(uri, mCursorCols, where, 
	                		selectionArgs, null);
	                if (mCursor != null) {
	                    if (mCursor.getCount() == 0) {
	                        mCursor.close();
	                        mCursor = null;
	                    } else {
	                        mCursor.moveToNext();
	                        // A match makes the queue a single entry holding that row's id, with
	                        // the current position 0.
	                        ensurePlayListCapacity(1);
	                        mPlayListLen = 1;
	                        mPlayList[0] = mCursor.getLong(IDCOLIDX);
	                        mPlayPos = 0;
	                    }
	                }
                } catch (UnsupportedOperationException ex) {
                	// ignore
                }
            }
            
			createMediaPlayerIfNeeded();
			mFileToPlay = path;
			mPlayer.setDataSource(mFileToPlay);
			
            // If the data source cannot be opened, the player and focus are released so no
            // half-open player is left behind.
            if (!mPlayer.isInitialized()) {
                releaseResources(true, true);
            	LogUtils.LOGE(LOG_TAG, "Failed to open file for playback");
            } else {
            	// The display title comes from getTrackName, which now reads the cursor title when
            	// one was found.
            	mSongTitle = getTrackName();
            }
        }
	}

	public void pause() {
		synchronized(this) {
			pauseRequest();
		}
	}
	
	void pauseRecorder() {
		synchronized(this) {
			if (mRecorder != null) {
				try {
					mRecorder.pauseRecording();
				} catch(Exception ex) {
					LogUtils.LOGE(LOG_TAG, "Failed to pause recording:" + ex.getMessage());
				}
			}
		}
	}

	/**
	 * Acts only while Playing: with a player it pauses and keeps the player, giving up focus and
	 * the notification; without one it moves to Stopped and releases everything.
	 */
	void pauseRequest() {
        if (mState == PlaybackState.Playing) {        	
            if (mPlayer != null) {
                mState = PlaybackState.Paused;
                mPlayer.pause();
            } else {
            	mState = PlaybackState.Stopped;
            }

            releaseResources(mState == PlaybackState.Stopped, true);
        }
    }

	public void play() {
		synchronized(this) {
			playRequest(null, null);
		}
	}

	/**
	 * Loads and starts preparing the given source: remote playlists are resolved in the background
	 * first, direct streams go to the stream player and the local player, and other paths go
	 * through openMedia.
	 */
	void playNextSong(String path, String title) {
		if(ServiceBase.isNullOrEmpty(path)) {
			return;
		}

		// Only the notification and cached track info are cleared here; the player and focus are
		// kept.
		releaseResources(false, false);

		try {
			if (isStreaming(path)) {
				mIsStreaming = true;
				clearPlaylistCursor();
				   
				if (isPlaylist(path)) {
   					// The playlist is downloaded on a background task; its first entry becomes
   					// mFileToPlay, and PlaylistCompletionListener then calls this method again
   					// with that URL, which takes the direct-stream branch unless it is itself a
   					// playlist.
   					new RunnableTask(new Runnable() {
   						@Override
   						public void run() {
   							try {
   								List<String> urlArray = downloadPlaylist(path);
   								if(urlArray == null || urlArray.size() == 0) {
   	   								stopRequest();
   	   								return;
   								}
   								
   								mFileToPlay = urlArray.get(0);
	   							mSongTitle = title;
   								mTrackUri = "";
   								mTrackInfo = "";
   							} catch(IOException ex) {
   								LogUtils.LOGE(LOG_TAG, "Exception playing next song: " + ex.getMessage());
   								mIsStreaming = false;
   							}
   						}
   					}, 
   					new PlaylistCompletionListener()).execute();
				} else {
					// The stream player gets this service as its listener, so header and
					// stream-title callbacks arrive in onNewHeaders and onNewStreamTitle.
					StreamPlayer.getInstance()
						.setUrl(path)
						.setListener(this)
						.setEngine(Engine.WINDOWS_MEDIA_PLAYER)
						.start2();
					
					// A fade-in step is queued before the player is set up, so the first step runs
					// on the handler after this method returns.
					mMediaPlayerHandler.removeMessages(MusicService.ACTION_FADEIN);
					mMediaPlayerHandler.obtainMessage(MusicService.ACTION_FADEIN, 1, 0).sendToTarget();

					createMediaPlayerIfNeeded();
					mPlayer.setDataSource(path);
					mFileToPlay = path;
					mSongTitle = title;
					mTrackUri = "";
					mTrackInfo = "";
				}
			} else {
				createMediaPlayerIfNeeded();
				openMedia(path);
			}

			// Preparing lasts until the player posts its prepared message, which moves the state
			// to Playing.
			mState = PlaybackState.Preparing;
			showPlayerAsForeground(mSongTitle);
			
			// The WiFi lock is held only for streams and released when local media is played.
			if(mWifiLock != null) {
				if(mIsStreaming) {
					if(!mWifiLock.isHeld()) {
						mWifiLock.acquire();
					}
				} else if(mWifiLock.isHeld()) {
					mWifiLock.release();
				}
			}			
		} catch(Exception ex) {
			LogUtils.LOGE(LOG_TAG, "Exception playing next song: " + ex.getMessage());
			mIsStreaming = false;
		}
	}

	void playRequest(String path, String title) {
      	// A new path that differs from the current one releases the old player and focus first; a
      	// null path, as from play(), keeps the current source.
      	if(!ServiceBase.isNullOrEmpty(path) && !path.equals(mFileToPlay)) {
      		releaseResources(true, true);
      	}

      	tryToGetAudioFocus();
      	if(!TextUtils.isEmpty(title)) {
      		mSongTitle = title;
      	}
      	
    	// From Stopped the source is loaded; from Paused or Playing the existing player is
    	// resumed; during Preparing only focus and title are updated.
    	if (mState == PlaybackState.Stopped) {    		
    		playNextSong(path, title);
    	} else if (mState == PlaybackState.Paused || mState == PlaybackState.Playing) {
    		mState = PlaybackState.Playing;
    		configAndStartMediaPlayer();
    		showPlayerAsForeground(mSongTitle);
    	}
    }

    public long position() {
    	synchronized(this) {
    		if (mPlayer != null) {
    			return mPlayer.position();
    		}
    		return 0; // no data available
    	}
    }

    public void prev() {
    	synchronized (this) {
            prevTrack();
        }
    }

    /**
     * Fetches extra track info over the network into "trackinfo.dat" in the cache directory, then
     * broadcasts a change if the file exists; it does nothing offline.
     */
    void queryMetaInfo() {
    	if(!IOUtilities.isNetworkConnected(this)) {
    		return;
    	}
    	
    	final String artist = getArtistName();
    	final String track = getTrackName();
    	final String infoUrl = getString(R.string.url_track_getinfo);

    	String lowerCaseArtist = artist.toLowerCase(Locale.ENGLISH);
    	// When the artist text looks like a stream URL or a file path, there is no real artist to
    	// look up, so the old cache is deleted and no request is made.
    	if(isStreaming(lowerCaseArtist) || isAudioFile(lowerCaseArtist)) {
    		// clear any old metadata
    		deleteMetaInfo();
    		return;
    	}
    	
    	new RunnableTask(new Runnable() {
    		@Override
    		public void run() {
    			File file = new File(getCacheDir(), "trackinfo.dat");
    			FileOutputStream fos = null;
    			try {
    				// The resource URL is a format string filled with the URL-encoded track and
    				// then the artist, in that order.
    				String uri = String.format(Locale.ENGLISH, infoUrl, URLEncoder.encode(track, "UTF-8"), URLEncoder.encode(artist, "UTF-8"));
    				fos = new FileOutputStream(file);

    				IOUtilities.downloadFile(uri, 0, -1, fos, null);
    				IOUtilities.closeStream(fos);
    			} catch(Exception ex) {
    				// On failure the stream is closed and the partial file deleted, so the
    				// completion listener finds no file and sends no broadcast.
    				IOUtilities.closeStream(fos);					
    				IOUtilities.safeDeleteFile(file);
    				LogUtils.LOGW(LOG_TAG, "Failed to get track info: " + ex.getMessage());
    			}
    		}
    	},
    	new TrackInfoCompletionListener()).execute();
    }

    /**
     * Ends any recording by deleting its sample file rather than saving it.
     */
    void releaseRecorder() {
    	stopRecorder(true);
    }
    
	/**
	 * releasePlayer stops the stream engine and frees the player, clearing track metadata and
	 * broadcasting EVENT_CLOSE only if a player existed; releaseFocus gives up audio focus. The
	 * WiFi and wake locks are released only with the player, and the wake lock only when no
	 * recorder remains.
	 */
	void releaseResources(boolean releasePlayer, boolean releaseFocus) {
	    removePlayerNotification();
	    deleteMetaInfo();
		    
	    if (releasePlayer) {    	
	    	// make sure streaming player stops too
			StreamPlayer.getInstance().stop();

	        if (mPlayer != null) {
	        	mPlayer.release();
	            mPlayer = null;
				mFileToPlay = null;
		        mSongTitle = null;
		        mTrackUri = null;
		        mTrackInfo = null;
		        mState = PlaybackState.Stopped;
	            sendBroadcast(new Intent(EVENT_CLOSE));
	        }
	    }

	    if(releaseFocus) {
	    	giveUpAudioFocus();
	    }
	
	    
	    if (mWifiLock != null && releasePlayer) {	    
	        if (mWifiLock.isHeld()) {
	            mWifiLock.release();
	        }
	    }
	
	    if (mWakeLock != null && releasePlayer) {
	    	if(mPlayer == null && mRecorder == null)
	    	if (mWakeLock.isHeld()) {
	            mWakeLock.release();
	        }
	    }
	}

	void removePlayerNotification() {
		// While recording, only the player notification is cancelled so the recorder notification
		// stays; otherwise the service leaves the foreground.
		if(mRecorder != null) {
			mNotificationManager.cancel(NOTIFICATION_PLAYER_ID);
		} else if(mPlayerNotification != null) {
			stopForegroundCompat(NOTIFICATION_PLAYER_ID);
		}
		mPlayerNotification = null;
	}
    
	void removeRecorderNotification() {
		// If a player still exists, the recorder notification is cancelled and the player
		// notification is shown again as the foreground one.
		if(mPlayer != null) {
			mNotificationManager.cancel(NOTIFICATION_RECORDER_ID);
			showPlayerAsForeground(mSongTitle);
		} else if(mRecordNotification != null) {
			stopForegroundCompat(NOTIFICATION_RECORDER_ID);
		}
		mRecordNotification = null;
	}
	
    /**
     * Removes every queue entry with this id and returns how many were removed, with one
     * queue-change broadcast at the end.
     */
    public int removeTrack(long id) {
        int numremoved = 0;
        synchronized (this) {
            for (int i = 0; i < mPlayListLen; i++) {
                if (mPlayList[i] == id) {
                    numremoved += removeTracksInternal(i, i);
                    // The index steps back so that the entry shifted into slot i is checked too:
                    // [5,7,7,9] with id 7 removes both 7s and leaves [5,9].
                    i--;
                }
            }
        }
        if (numremoved > 0) {
            notifyChange(EVENT_QUEUE_CHANGED);
        }

        return numremoved;
    }

	public int removeTracks(int first, int last) {
        // Callers are notified only if at least one entry was removed.
        int numremoved = removeTracksInternal(first, last);
        if (numremoved > 0) {
            notifyChange(EVENT_QUEUE_CHANGED);
        }
        return numremoved;
    }

    void rewindRequest() {
        // If the playback position is past 0, it returns to the start of the track; at position 0
        // it goes to the previous track instead.
        if (mState == PlaybackState.Playing || mState == PlaybackState.Paused) {
            if (mPlayer.position() > 0) {
                mPlayer.seek(0);
            } else {
                // already at the start, so go to the previous track
                prevTrack();
            }
        }
    }

	public long seek(long position) {
		synchronized(this) {
			if (mPlayer != null) {
				return mPlayer.seek(position);
			}
			
			return 0; // no data available
		}
	}
	
	/**
	 * Stops the current playback, jumps to the given queue index, opens and starts it, and in auto
	 * mode tops up the queue afterwards.
	 */
	public void setQueuePosition(int index) {
        synchronized (this) {
            mState = PlaybackState.Stopped;
            releaseResources(true, true);
            mPlayPos = index;
            openCurrent();
            play();
            notifyChange(EVENT_META_CHANGED);
            if (mShuffleMode == SHUFFLE_AUTO) {
            	doAutoShuffleUpdate();
            }
        }
    }

	public void setRepeatMode(int repeatmode) {
        synchronized(this) {
            // Saves only the modes and position, without rewriting the encoded queue.
            mRepeatMode = repeatmode;
            saveQueue(false);
        }
    }

	public void setShuffleMode(int shufflemode) {
		synchronized(this) {
	         // Setting the same mode again is ignored only while the queue has entries.
	         if (mShuffleMode == shufflemode && mPlayListLen > 0) {
	             return;
	         }
	         mShuffleMode = shufflemode;
	         if (mShuffleMode == SHUFFLE_AUTO) {
	             // Auto-shuffle discards the current queue, fills it with random library tracks
	             // and starts playing the first of them; if no library list can be built, the mode
	             // falls back to SHUFFLE_NONE.
	             if (makeAutoShuffleList()) {
	                 mPlayListLen = 0;
	                 doAutoShuffleUpdate();
	                 mPlayPos = 0;
	                 openCurrent();
	                 play();
	                 return;
	             } else {
	            	 // failed to build shuffle list
	            	 mShuffleMode = SHUFFLE_NONE;
	             }
	         }
	         saveQueue(false);
		}
    }

	/**
	 * Builds the ongoing playback notification, whose tap opens MediaPlaybackActivity and whose
	 * stop action sends ACTION_STOP to this service, and makes the service a foreground service
	 * with it; any failure is ignored.
	 */
	void showPlayerAsForeground(String title) {
		try {
			Context context = getApplicationContext();
			Intent intent = new Intent(context, MediaPlaybackActivity.class);
			intent.setAction(Intent.ACTION_VIEW);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			Intent stopIntent = new Intent(this, MusicService.class);
		    stopIntent.setAction(ACTION_STOP);
		    PendingIntent pstopIntent = PendingIntent.getService(this, 0, stopIntent, 0);

		    mPlayerNotification = new NotificationCompat.Builder(context, "Channel2")
	    		.setSmallIcon(R.drawable.ic_stat_audioplayer)
	    		.setContentTitle(getString(R.string.app_name))
	    		.setContentText(title)
	    		.setContentIntent(contentIntent)
	    		.setOngoing(true)
	    		.addAction(R.drawable.ic_stat_stop, getString(R.string.label_stop_cmd), pstopIntent)
	    		.build();  			
			
		    mNotificationManager.notify(NOTIFICATION_PLAYER_ID, mPlayerNotification);	    
			startForegroundCompat(NOTIFICATION_PLAYER_ID, mPlayerNotification);
		} catch(Exception ex) {
			// ignore
		}
	}

	/**
	 * Builds the recording notification, whose tap opens AudioRecorderActivity and whose stop
	 * action saves the recording; it is posted with notify only and does not move the service to
	 * the foreground.
	 */
	void showRecordAsForeground(String title) {
		try {
			Context context = getApplicationContext();
			Intent intent = new Intent(context, AudioRecorderActivity.class);
			intent.setAction(Intent.ACTION_VIEW);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		    Intent deleteIntent = new Intent(this, MusicService.class);
		    deleteIntent.setAction(ACTION_STOPRECORDING);
		    deleteIntent.putExtra(EXTRA_ACTION, false);
		    PendingIntent pstopIntent = PendingIntent.getService(this, 0, deleteIntent, 0);

		    mRecordNotification = new NotificationCompat.Builder(context, "Channel2")
				.setSmallIcon(R.drawable.ic_stat_recorder)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(title)
				.setContentIntent(contentIntent) 
				.setOngoing(true)
				.addAction(R.drawable.ic_stat_stop, getString(R.string.label_stop_cmd), pstopIntent)
				.build();
		    	    
		    mNotificationManager.notify(NOTIFICATION_RECORDER_ID, mRecordNotification);
	    } catch(Exception ex) {
	    	// ignore
	    }
	}

	void showRecorderNotification() {
	    showRecordAsForeground(getString(R.string.status_recording));
	}

	/**
	 * Starts a recording if none is running and returns whether one was started; an unknown MIME
	 * type starts nothing and returns false.
	 */
	boolean startRecorder(int source, int outFormat, String mimeType) {
		boolean result = false;
        synchronized(this) {
            try {
            	// When a recording is already running, the current recorder state is broadcast and
            	// false is returned.
            	if (mRecorder == null) {
	            	mRecorderError = 0;
	            	mRequestedType = mimeType;
	                if (AUDIO_3GPP.equals(mimeType)) {
	                    mRecorder = new Recorder();
	                    mRecorder.setOnStateChangedListener(mRecorderStateChangeListener);
	                    mRecorder.startRecording(MediaRecorder.OutputFormat.THREE_GPP, 
	                			".3gp", this);
	                    result = true;
	                } else if (AUDIO_MPG4.equals(mimeType)) {
	                    mRecorder = new Recorder();
	                    mRecorder.setOnStateChangedListener(mRecorderStateChangeListener);
	                    mRecorder.startRecording(MediaRecorder.OutputFormat.MPEG_4, 
	                			".m4a", this);
	                    result = true;
	                } else if (AUDIO_WAV.equals(mimeType) 
	                		|| AUDIO_OGG.equals(mimeType)
	                		|| AUDIO_SPEEX.equals(mimeType) 
	                		|| AUDIO_FLAC.equals(mimeType)) {
	                	
	                    // For the PCM-based types the file extension comes from the MIME subtype,
	                    // so "audio/flac" gives ".flac"; source and outFormat go to the Recorder
	                    // constructor only on this path.
	                    String extension = mimeType.replace("audio/", ".");
	                    mRecorder = new Recorder(source, outFormat, 
	                    		CHANNEL_CONFIGURATION_MONO, 
	                    		AudioFormat.ENCODING_PCM_16BIT);
	                    
	                    mRecorder.setOnStateChangedListener(mRecorderStateChangeListener);
	                    mRecorder.startRecording(MediaRecorder.OutputFormat.DEFAULT, 
	                			extension, this);
	                    result = true;
	                }
            	} else {
            		notifyChange(EVENT_RECORD);
            	}
            } catch(Exception ex) {
            	LogUtils.LOGE(LOG_TAG, "Failed to start recording :" + ex.getMessage());
            	// A failure while starting leaves no recorder, so isRecording reports false.
            	mRecorder = null;
            }
        }
        return result;
	}

	public void stop() {
		synchronized(this) {
			stopRequest();
		}
	}

	/**
	 * Ends the recording, deleting the sample or stopping and adding it to the media store; the
	 * finally block clears mRecorder even if that fails, and the wake-lock check is queued on the
	 * handler in every case.
	 */
	void stopRecorder(boolean delete) {
		synchronized(this) {
            if (mRecorder != null) {
            	try {
	                if (delete) {
	                    mRecorder.delete();
	                } else {
	                    mRecorder.stop();
	                    addToMediaDB(mRecorder.sampleFile());
	                }
            	} catch(Exception ex) {
            		LogUtils.LOGE(LOG_TAG, "Failed to stop recorder:" + ex.getMessage());
            	} finally {
                    mRecorder.setOnStateChangedListener(null);
                    mRecorder = null;
            	}
                
                removeRecorderNotification();
            }
            mMediaPlayerHandler.sendEmptyMessage(ACTION_WAKELOCK);
		}
	}
    
    void stopRequest() {
    	// Acts only from Preparing, Playing or Paused: it releases everything and stops the
    	// service unless a recording keeps it alive.
    	if (mState == PlaybackState.Preparing ||
    			mState == PlaybackState.Playing || 
    			mState == PlaybackState.Paused) {
    		
    		mState = PlaybackState.Stopped;
   		    releaseResources(true, true);

   		    if(isRecording()) {
   		    	return;
   		    }
    		stopSelf();
    	}
    }
    
    /**
     * Paused or Stopped resumes or starts; Playing pauses; Preparing goes to pauseRequest, which
     * does nothing in that state.
     */
    void togglePlaybackRequest() {
    	if (mState == PlaybackState.Paused || mState == PlaybackState.Stopped) {
    		playRequest(null, null);
    	} else {
    		pauseRequest();
    	}
    }
        
	/**
	 * Focus is requested only when not already held and a helper exists; on platforms below
	 * SDK_FROYO mAudioFocus is already Focused, so nothing is requested.
	 */
	void tryToGetAudioFocus() {
		try {
			if (mAudioFocus != AudioFocusState.Focused && 
					mAudioFocusHelper != null && 
					mAudioFocusHelper.requestFocus()) {
				
				mAudioFocus = AudioFocusState.Focused;
			}
		} catch (Exception ex) {
			// ignore
		}
	}

	/**
	 * Removing any pending status message before sending a new one merges rapid calls into a
	 * single EVENT_CHANGE broadcast on the handler thread.
	 */
	public void updateStatus() {
		synchronized(this) {
			mMediaPlayerHandler.removeMessages(EVENT_UPDATE_STATUS);
			mMediaPlayerHandler.sendEmptyMessage(EVENT_UPDATE_STATUS);
		}
	}
    
    /**
     * Runs after the playlist download task and plays the first resolved URL with the title saved
     * earlier.
     */
    class PlaylistCompletionListener implements RunnableTask.RunnableCompletionListener {
		@Override
		public void onTaskComplete() {
			playNextSong(mFileToPlay, mSongTitle);
		}    	
    }
    
    /**
     * Runs after the track info download and broadcasts a change only if the cache file was
     * written.
     */
    class TrackInfoCompletionListener implements RunnableTask.RunnableCompletionListener {
		@Override
		public void onTaskComplete() {
            File file = new File(getCacheDir(), "trackinfo.dat");
            if(file.exists()) {
            	notifyChange(EVENT_CHANGE);
            }
		}    	
    }
}
