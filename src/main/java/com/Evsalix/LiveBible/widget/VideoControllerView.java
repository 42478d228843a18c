/*
 * Builds its views in code: a centered message text over the whole area and a bottom bar with
 * play/pause, current time, a 0 to 1000 seek bar, end time and fullscreen. It drives a
 * MediaPlayerControl set with setMediaPlayer and sits inside the ViewGroup given to setAnchorView.
 * show makes it visible, starts a once-a-second progress refresh and schedules hide after
 * SHOW_TIMEOUT. Both runnables go through one main-thread Handler, and each show removes pending
 * copies before posting again.
 */
package com.Evsalix.LiveBible.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

/**
 * Playback controls laid over an anchor view: play/pause, a seek bar with times, a fullscreen
 * button and a message pane.
 */
public class VideoControllerView extends FrameLayout {

	public interface MediaPlayerControl {
		void start();

		void pause();

		void stop();

		int getDuration();

		int getCurrentPosition();

		void seekTo(int pos);

		boolean isPlaying();

		int getBufferPercentage();

		boolean canPause();

		boolean canSeekBackward();

		boolean canSeekForward();

		boolean isFullScreen();

		void toggleFullScreen();

		boolean canDoFullScreen();
	}

	/**
	 * Milliseconds the controls stay up after the last show.
	 */
	private static final int SHOW_TIMEOUT = 3000;

	private MediaPlayerControl mPlayer;
	private ViewGroup mAnchor;
	private final LinearLayout mBar;
	private final ImageButton mPauseButton;
	private final ImageButton mFullscreenButton;
	private final SeekBar mProgress;
	private final TextView mCurrentTime;
	private final TextView mEndTime;
	private final TextView mMessage;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mShowing;
	/**
	 * True while the seek thumb is held; it stops progress updates from moving the thumb.
	 */
	private boolean mDragging;

	private final Runnable mUpdate = new Runnable() {
		@Override
		public void run() {
			setProgress();
			// Reposts itself only while shown, not dragged and playing, so the refresh stops on
			// pause and starts again at the next show.
			if (mShowing && !mDragging && mPlayer != null && mPlayer.isPlaying()) {
				mHandler.postDelayed(this, 1000);
			}
		}
	};

	private final Runnable mFadeOut = new Runnable() {
		@Override
		public void run() {
			hide();
		}
	};

	public VideoControllerView(Context context) {
		super(context);
		mMessage = new TextView(context);
		mMessage.setTextColor(0xFFFFFFFF);
		mMessage.setGravity(Gravity.CENTER);
		mMessage.setVisibility(GONE);
		addView(mMessage, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));

		mBar = new LinearLayout(context);
		mBar.setOrientation(LinearLayout.HORIZONTAL);
		mBar.setGravity(Gravity.CENTER_VERTICAL);
		mBar.setBackgroundColor(0xCC000000);
		mPauseButton = new ImageButton(context);
		mPauseButton.setImageResource(android.R.drawable.ic_media_play);
		mPauseButton.setContentDescription("play");
		mPauseButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				doPauseResume();
				show();
			}
		});
		mCurrentTime = new TextView(context);
		mCurrentTime.setTextColor(0xFFFFFFFF);
		mEndTime = new TextView(context);
		mEndTime.setTextColor(0xFFFFFFFF);
		mProgress = new SeekBar(context);
		// Progress is in thousandths of the duration.
		mProgress.setMax(1000);
		mProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				if (fromUser && mPlayer != null) {
					// For example, duration 200000 ms and progress 250 seek to 50000 ms; long math
					// keeps duration times progress from overflowing.
					long position = (long) mPlayer.getDuration() * progress / 1000L;
					mPlayer.seekTo((int) position);
					mCurrentTime.setText(stringForTime((int) position));
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar bar) {
				mDragging = true;
				// Cancelling the fade keeps the bar up for the whole drag; the show in
				// onStopTrackingTouch restarts the timeout.
				mHandler.removeCallbacks(mFadeOut);
			}

			@Override
			public void onStopTrackingTouch(SeekBar bar) {
				mDragging = false;
				show();
			}
		});
		mFullscreenButton = new ImageButton(context);
		mFullscreenButton.setImageResource(android.R.drawable.ic_menu_crop);
		mFullscreenButton.setContentDescription("fullscreen");
		mFullscreenButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mPlayer != null) {
					mPlayer.toggleFullScreen();
				}
				show();
			}
		});
		mBar.addView(mPauseButton);
		mBar.addView(mCurrentTime);
		mBar.addView(mProgress, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		mBar.addView(mEndTime);
		mBar.addView(mFullscreenButton);
		addView(mBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
	}

	public void setMediaPlayer(MediaPlayerControl player) {
		mPlayer = player;
		updateButtons();
	}

	public void setAnchorView(ViewGroup view) {
		if (mAnchor != null) {
			// The view is moved out of any previous anchor first, so it has one parent; it starts
			// hidden.
			mAnchor.removeView(this);
		}
		mAnchor = view;
		setVisibility(GONE);
		view.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void showMessagePane(boolean show, String text, boolean unknown) {
		mMessage.setText(text);
		// A shown message makes the whole view visible but starts no timeout; the next show hides
		// the message again.
		mMessage.setVisibility(show ? VISIBLE : GONE);
		if (show) {
			setVisibility(VISIBLE);
		}
	}

	public void show() {
		mShowing = true;
		setVisibility(VISIBLE);
		mMessage.setVisibility(GONE);
		updateButtons();
		// Removing before posting keeps at most one pending copy of each runnable, so repeated
		// shows restart the timeout rather than stacking.
		mHandler.removeCallbacks(mUpdate);
		mHandler.post(mUpdate);
		mHandler.removeCallbacks(mFadeOut);
		mHandler.postDelayed(mFadeOut, SHOW_TIMEOUT);
	}

	public void hide() {
		mShowing = false;
		mHandler.removeCallbacks(mUpdate);
		mHandler.removeCallbacks(mFadeOut);
		setVisibility(GONE);
	}

	private void doPauseResume() {
		if (mPlayer == null) {
			return;
		}
		if (mPlayer.isPlaying()) {
			mPlayer.pause();
		} else {
			mPlayer.start();
		}
		updateButtons();
	}

	private void updateButtons() {
		// Before a player is set, the buttons keep their defaults: play icon, enabled, fullscreen
		// visible.
		if (mPlayer == null) {
			return;
		}
		mPauseButton.setImageResource(mPlayer.isPlaying() ? android.R.drawable.ic_media_pause
				: android.R.drawable.ic_media_play);
		mPauseButton.setEnabled(mPlayer.canPause());
		// Seeking is allowed if the player can seek in either direction.
		mProgress.setEnabled(mPlayer.canSeekBackward() || mPlayer.canSeekForward());
		mFullscreenButton.setVisibility(mPlayer.canDoFullScreen() ? VISIBLE : GONE);
	}

	private void setProgress() {
		if (mPlayer == null || mDragging) {
			return;
		}
		int position = mPlayer.getCurrentPosition();
		int duration = mPlayer.getDuration();
		if (duration > 0) {
			// Long math again: position 50000 of 200000 ms gives 250, while an int product would
			// overflow past about 35 minutes of position. A duration of 0 or less leaves the bar
			// where it is.
			mProgress.setProgress((int) (1000L * position / duration));
		}
		// The buffer percentage, 0 to 100, is scaled to the 0 to 1000 range.
		mProgress.setSecondaryProgress(mPlayer.getBufferPercentage() * 10);
		mEndTime.setText(stringForTime(duration));
		mCurrentTime.setText(stringForTime(position));
	}

	static String stringForTime(int timeMs) {
		// Negative times show as zero. For example, 3725000 ms gives 1:02:05 and 65000 ms gives
		// 01:05; hours appear only when nonzero.
		int totalSeconds = Math.max(0, timeMs) / 1000;
		int seconds = totalSeconds % 60;
		int minutes = (totalSeconds / 60) % 60;
		int hours = totalSeconds / 3600;
		return hours > 0 ? String.format(Locale.ENGLISH, "%d:%02d:%02d", hours, minutes, seconds)
				: String.format(Locale.ENGLISH, "%02d:%02d", minutes, seconds);
	}
}
