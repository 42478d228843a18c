/*
 * Wraps one MediaPlayer behind IAudioPlayer and reports state changes to the caller's Handler as
 * empty messages 512 to 517. setDataSource creates or resets the player through setupPlayer and
 * starts asynchronous preparation. The prepared listener sets mIsPrepared and starts playback if a
 * start was requested earlier through mStartPending. Most queries and controls check mIsPrepared
 * and return 0 or do nothing before preparation. stop resets the player but keeps mPath, so a
 * later start reloads that path; release also frees the player and clears the path.
 */
package com.Evsalix.LiveBible;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;

import com.Evsalix.LiveBible.util.LogUtils;

public class MultiPlayer implements IAudioPlayer {
	public static final String LOG_TAG = "MultiPlayer";
	/**
	 * Delay in milliseconds used for error messages and for the delayed start after a reload.
	 */
	private static final int MSG_TIMEOUT = 1500;
	Context mContext = null;
	Handler mHandler = null;

	MediaPlayer mMediaPlayer = null;
	/**
	 * True once a data source is set and prepareAsync has been issued; readiness for playback is
	 * tracked separately by mIsPrepared.
	 */
	boolean mIsInitialized = false;
	boolean mIsPrepared = false;
	/**
	 * Records a start requested before preparation finished, so onPrepared can start playback
	 * then.
	 */
	boolean mStartPending = false;
	int mBuffering = 0;
	/**
	 * Last path that loaded successfully, kept so that start can reload it after stop.
	 */
	String mPath = "";

	private MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
		public void onPrepared(MediaPlayer mediaplayer) {
			mIsPrepared = true;
			if (mStartPending) {
				mStartPending = false;
				mediaplayer.start();
			}
			mHandler.sendEmptyMessage(513); // prepared

		}
	};

	/**
	 * Posted by start after a reload; if the player is still preparing by then, it defers to
	 * onPrepared.
	 */
	private final Runnable mDelayedStart = new Runnable() {
        @Override
		public void run() {
			if (mMediaPlayer != null) {
				if (mIsPrepared)
					mMediaPlayer.start();
				else
					mStartPending = true;
			}
		}
	};

	private MediaPlayer.OnBufferingUpdateListener mBufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {
        @Override
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
			mBuffering = percent;
			mHandler.sendEmptyMessage(514); // buffering update
		}
	};

	private MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
		public void onCompletion(MediaPlayer mp) {
			mHandler.sendEmptyMessage(515); // completed
		}
	};

	private MediaPlayer.OnErrorListener mErrorListener = new MediaPlayer.OnErrorListener() {
        @Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			switch (what) {
			// Releasing sets mMediaPlayer to null, so the next setupPlayer builds a new player.
			// Returning true stops MediaPlayer from also calling the completion listener.
			case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
				release();
				mHandler.sendEmptyMessageDelayed(517, MSG_TIMEOUT); // server died
				LogUtils.LOGE(LOG_TAG, new StringBuffer("Media Server Error: ").append(what).append(",").append(extra).toString());
				return true; // Error was handled
			case MediaPlayer.MEDIA_ERROR_UNKNOWN:
			default:
				// Returning false here means MediaPlayer also calls the completion listener, so
				// message 515 follows this error.
				mHandler.sendEmptyMessageDelayed(516, MSG_TIMEOUT); // error
				LogUtils.LOGE(LOG_TAG, new StringBuffer("Media Server Fatal: ").append(what).append(",").append(extra).toString());
				return false; // Error was not handled
			}
		}
	};

	public static IAudioPlayer newInstance(Context context, Handler handler) {
		return new MultiPlayer(context, handler);
	}

	private MultiPlayer(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	public int buffering() {
		if (mIsPrepared)
			return mBuffering;
		return 0;
	}

	public long duration() {
		if (mIsPrepared)	
			return mMediaPlayer.getDuration();
		return 0;
	}

	public boolean isInitialized() {
		return mIsInitialized;
	}

	public boolean isPlaying() {
        return isInitialized() && mMediaPlayer.isPlaying();
	}

	public void pause() {
		// Cancels a pending delayed start so that paused playback does not begin on its own later.
		mHandler.removeCallbacks(mDelayedStart);
		mStartPending = false;
		if (mIsPrepared)	
			mMediaPlayer.pause();
	}

	public long position() {
		if (mIsPrepared)
			return mMediaPlayer.getCurrentPosition();
		return 0;
	}

	public void release() {
        stop();
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		mPath = "";
		LogUtils.LOGD(LOG_TAG, "MultiPlayer.release");
	}

	public long seek(long whereto) {
		if (mIsPrepared) {
			// Clamps the target into 0..duration, so -50 becomes 0, and returns the value actually
			// used; it returns 0 when not prepared.
			if (whereto < 0)
				whereto = 0;

			if ( whereto > mMediaPlayer.getDuration() )
				whereto = mMediaPlayer.getDuration();

			mMediaPlayer.seekTo((int) whereto);
			return whereto;
		}
		return 0;
	}

	public void setDataSource(String path) {
		try {
			if (!setupPlayer(mContext, path)) {
				mIsInitialized = false;
                // This failure path and any exception below both send error 516 after MSG_TIMEOUT
                // and leave mIsInitialized false.
                mHandler.sendEmptyMessageDelayed(516, MSG_TIMEOUT);
				return;
			}
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

			if (path.startsWith("content://")) {
				mMediaPlayer.setDataSource(mContext, Uri.parse(path));
			} else {
				mMediaPlayer.setDataSource(path);
			}
			mMediaPlayer.prepareAsync();
		} catch (Exception e) {
			mIsInitialized = false;
            mHandler.sendEmptyMessageDelayed(516, MSG_TIMEOUT);
			return;
		}

        // The path is stored only on success, so a path that failed is not retried by start.
        mPath = path;
		mIsInitialized = true;
	}

	public void setHandler(Handler handler) {
		mHandler = handler;
	}

	public void setVolume(float vol) {
		if (mIsPrepared)	
			mMediaPlayer.setVolume(vol, vol);
	}

	/**
	 * The first call creates the player, attaches the listeners and sends 512. Later calls reset
	 * the existing player for reuse and clear the path, prepared state and buffering.
	 */
	public boolean setupPlayer(final Context context, final String path) {
		if (mMediaPlayer == null) {
			mIsInitialized = false;
            mIsPrepared = false;
			mBuffering = 0;
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setOnPreparedListener(mPreparedListener);
			mMediaPlayer.setOnCompletionListener(mCompletionListener);
			mMediaPlayer.setOnBufferingUpdateListener(mBufferingUpdateListener);
			mMediaPlayer.setOnErrorListener(mErrorListener);
			// Make sure the media player will acquire a wake-lock while
			// playing. If we don't do that, the CPU might go to sleep while the
			// song is playing, causing playback to stop.
			mMediaPlayer.setWakeMode(mContext, PowerManager.PARTIAL_WAKE_LOCK);
			mHandler.sendEmptyMessage(512); // player opened
		} else {
			mMediaPlayer.reset();
			mPath = "";
			mIsPrepared = false;
			mBuffering = 0;
		}
		return mMediaPlayer != null;
	}

	public void start() {
		LogUtils.LOGD(LOG_TAG, "MultiPlayer.start called");
		// If the player was stopped but a path is remembered, it reloads and starts after
		// MSG_TIMEOUT. If preparation has not finished by then, it starts once prepared.
		if (!mIsInitialized && !TextUtils.isEmpty(mPath)) {
			setDataSource(mPath);
			mHandler.removeCallbacks(mDelayedStart);
			mHandler.postDelayed(mDelayedStart, MSG_TIMEOUT);
		} else if (mMediaPlayer != null) {
			if (mIsPrepared)
				mMediaPlayer.start();
			else
				mStartPending = true;
		}
	}

	public void stop() {
		LogUtils.LOGD(LOG_TAG, "MultiPlayer.stop called");
		// Cancels any delayed start, then resets but keeps the MediaPlayer object so setupPlayer
		// can reuse it.
		mHandler.removeCallbacks(mDelayedStart);
		mStartPending = false;
		if (mMediaPlayer != null)
			mMediaPlayer.reset();
		mIsInitialized = false;
		mIsPrepared = false;
		mBuffering = 0;
	}
}
