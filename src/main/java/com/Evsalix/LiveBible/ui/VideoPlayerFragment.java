/*
 * Plays a video from a path or URL inside the fragment, showing a preview image until the image is
 * tapped and falling back to it when playback fails. A tap on the preview calls initVideoPlayer,
 * which resets the MediaPlayer and sets its source, then hands off to preparePlayer, which wires
 * the listeners, attaches the surface and starts asynchronous preparation. When preparation
 * finishes, the prepared listener calls prepareStartMediaPlayer, which runs restartPlayer to
 * resize the surface and seek, then shows the VideoControllerView. mCurrentState and mTargetState
 * are shared by every callback and track where the player is and where it was last asked to go.
 * The instance is retained, and the path, full-screen flag and position also survive recreation
 * through saved state.
 */
package com.Evsalix.LiveBible.ui;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.Evsalix.LiveBible.R;
import com.Evsalix.LiveBible.util.LogUtils;
import com.Evsalix.LiveBible.widget.RoundedImageView;
import com.Evsalix.LiveBible.widget.VideoControllerView;

import java.io.IOException;

/**
 * Video player fragment that shows a static preview until the user starts
 * playback, and falls back to the preview if playback fails.
 */
public class VideoPlayerFragment extends Fragment implements
        View.OnClickListener, SurfaceHolder.Callback, VideoControllerView.MediaPlayerControl {
    /**
     * Key for the video path, read from the fragment arguments in onCreate and also written to and
     * read back from the saved instance state.
     */
    public final static String PROP_PATH = "_path";
    /**
     * Fallback source used by onCreate when the arguments give no path or an empty one.
     */
    private static final String VIDEO_URL = "http://clips.vorwaerts-gmbh.de/big_buck_bunny.mp4";
    private static final String PROP_FULLSCREEN = "_fullscreen";
    /**
     * Key for the playback position in milliseconds, read from both the arguments and the saved
     * state into mSeekWhenPrepared.
     */
    private static final String PROP_POSITION = "_position";
    private static final String LOG_TAG = "VideoPlayerFragment";

    
    /**
     * mCurrentState holds the state the MediaPlayer has reached and mTargetState the one last
     * requested; isInPlaybackState treats ERROR, IDLE and PREPARING as not ready.
     */
    private static final int STATE_ERROR = -1;
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PREPARED = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_PAUSED = 4;
    private static final int STATE_PLAYBACK_COMPLETED = 5;
    
    SurfaceView mSurfaceView;
    SurfaceHolder mSurfaceHolder;
    RoundedImageView mCtlImage;
    VideoControllerView mController;
    ViewGroup mRootView;
    MediaPlayer mMediaPlayer;
    
    int mCurrentState = STATE_IDLE;
    int mTargetState = STATE_IDLE;
    /**
     * Position that restartPlayer seeks to; set from arguments or saved state, captured in
     * onSaveInstanceState, and reset to 0 after each restart and on release.
     */
    int mSeekWhenPrepared = 0; // start position
    int mVideoWidth = 0;
    int mVideoHeight = 0;
    int mCurrentBufferPercentage = 0;
    boolean mFullScreen = false;
    /**
     * Set once initVideoPlayer has set the source and started preparing; onDestroy releases the
     * player when it is set.
     */
    boolean mReady = false;
    String mPath = null;
    
    /**
     * Any touch on the root view shows the controller; returning false lets the view's own touch
     * handling run as well.
     */
    View.OnTouchListener mScreenTouched = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.performClick();
            }
            
            // Runs for every action of the gesture, not only ACTION_DOWN.
            showMediaController(true);
            return false;
        }
        
    };
    
    MediaPlayer.OnPreparedListener mPreparedListener =
            new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                     // Both states become PREPARED even when the fragment is not resumed, so
                     // isInPlaybackState accepts the player later; reading the size and restarting
                     // only happen while resumed.
                     mTargetState = STATE_PREPARED;
                     mCurrentState = STATE_PREPARED;
                    if (isResumed()) {
                        mCurrentState = STATE_PREPARED;
                        mVideoWidth = mp.getVideoWidth();
                        mVideoHeight = mp.getVideoHeight();
                        
                        // MediaPlayer reports 0 when there is no video track or its size is not
                        // known yet, so only a video with both dimensions known triggers a resize.
                        boolean adjustSize = (mVideoWidth != 0) && 
                                (mVideoHeight != 0);
                        // With forceStart false, restartPlayer never calls start, so after
                        // preparation the player sits at the seek position until start() is called
                        // from the controller.
                        prepareStartMediaPlayer(true, false, adjustSize);
                    }
                }
            };
    
    MediaPlayer.OnBufferingUpdateListener mBufferingUpdateListener =
            new MediaPlayer.OnBufferingUpdateListener()  {
                @Override
                public void onBufferingUpdate(MediaPlayer mp, int percent) {
                    mCurrentBufferPercentage = percent;
                }
            };
    
    MediaPlayer.OnErrorListener mErrorListener = new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int framework_err, int impl_err) {
                    // If we get an error, we will need to restart again
                    // also, show only the preview
                    mCurrentState = STATE_ERROR;
                    mTargetState = STATE_ERROR;
                    
                    if (isResumed()) {
                        // The states become ERROR regardless of whether the fragment is resumed,
                        // which lets showMediaPlayer run initVideoPlayer again on the next preview
                        // tap.
                        showControllerStatus(R.string.message_media_failed);
                        showMediaPreview(true);
                        
                        //  media server died
                        if (framework_err == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
                            // Releasing sets mMediaPlayer to null and both states back to IDLE,
                            // replacing the ERROR set above, and the controller is hidden.
                            releasePlayer();
                            showMediaController(false);
                        }
                    }
                    
                    // return OK -- we've already handled the error
                    return true;
                }
    };
    
    MediaPlayer.OnCompletionListener mCompletionListener =
            new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer unused) {
                    mCurrentState = STATE_PLAYBACK_COMPLETED;
                    mTargetState = STATE_PLAYBACK_COMPLETED;
                    
                    // we need to restart
                    if (isResumed()) {
                        // Seek position 0 with autoPlay and forceStart false makes restartPlayer
                        // rewind the completed player (PLAYBACK_COMPLETED counts as a playback
                        // state) without starting it, then the controller is shown.
                        mSeekWhenPrepared = 0;
                        prepareStartMediaPlayer(false, false, false);
                    }
                }
            };
    
    
    /*
     * (non-Javadoc)
     * 
     * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The instance, and with it mMediaPlayer, survives activity recreation, so surfaceCreated
        // can reattach the existing player to the new surface instead of building a new one.
        setRetainInstance(true);
        
        // initial defaults
        mReady = false;
        mFullScreen = false;
        mCurrentBufferPercentage = 0;
        
        // check if we have arguments
        Bundle args = getArguments();
        if (args != null) {
            mPath = args.getString(PROP_PATH);
            mSeekWhenPrepared = args.getInt(PROP_POSITION, 0);
        }
        
        // if the path is empty, load a default video
        if (TextUtils.isEmpty(mPath)) {
            mPath = VIDEO_URL;
        }
        
        // Saved state, when present, overrides both the arguments and the default, including the
        // path.
        if (savedInstanceState != null) {
            mPath = savedInstanceState.getString(PROP_PATH);
            mFullScreen = savedInstanceState.getBoolean(PROP_FULLSCREEN);
            mSeekWhenPrepared = savedInstanceState.getInt(PROP_POSITION, 0);
        }
    };
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mRootView = (ViewGroup) inflater.inflate(
                R.layout.videoplayer_fragment, parent, false);
        // ctlImage is the preview that showMediaPlayer swaps with the videoSurface view.
        mCtlImage = (RoundedImageView) mRootView.findViewById(R.id.ctlImage);
        mSurfaceView = (SurfaceView) mRootView.findViewById(R.id.videoSurface);
        
        return mRootView;
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // The controller is built from the current activity in preparePlayer, so it is dropped
        // here and rebuilt on the next prepare.
        mController = null;
        mSurfaceHolder = mSurfaceView.getHolder();
        // With this callback registered, surfaceCreated sets up or reattaches the player, and
        // surfaceDestroyed pauses it.
        mSurfaceHolder.addCallback(this);
                
        // initialize here
        mCtlImage.setOnClickListener(this);
        mRootView.setOnTouchListener(mScreenTouched);
        
        // set the dimensions
        ViewGroup.LayoutParams lp = mSurfaceView.getLayoutParams();
        // Seeds the stored size from the layout so surfaceChanged can compare it with the real
        // surface size before the video size is known.
        mVideoWidth = lp.width;
        mVideoHeight = lp.height;

    }
    
    
    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        outState.putString(PROP_PATH, mPath);
        outState.putBoolean(PROP_FULLSCREEN, mFullScreen);
        
        // A live player's position replaces the stored one, e.g. a player at 42000 ms saves 42000
        // under PROP_POSITION so the video resumes there.
        if (mMediaPlayer != null) {
            mSeekWhenPrepared = mMediaPlayer.getCurrentPosition();
        }
        outState.putInt(PROP_POSITION, mSeekWhenPrepared);
    }
    
    @Override
    public void onDestroy() {
        // Either condition triggers release; releasePlayer itself does nothing when mMediaPlayer
        // is null.
        if (mReady || mMediaPlayer != null)
            releasePlayer();
                    
        super.onDestroy();
    }
    
    
    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onDetach()
     */
    @Override
    public void onDetach() {
        // This is cleared before pause; onDestroy, which comes later for a retained
        // fragment, still releases a player that exists.
        mReady = false;
        // Pauses only a player that is actually playing, but always records PAUSED as the target.
        pause();
        super.onDetach();
    }
    
    
    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ctlImage:
                // Tapping the preview sets up the player when none exists or the last one errored,
                // then swaps the preview for the surface.
                showMediaPlayer(true);
                break;
            
            default:
                break;
        }        
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see 
     * android.view.SurfaceHolder.Callback#surfaceChanged(android.view.SurfaceHolder
     * , int, int, int)
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format,
            int width, int height) {
        // True after a reattachment: surfaceCreated's preparePlayer call sets the target back to
        // PREPARING while mCurrentState stays PLAYING or PAUSED, and this restart then starts
        // playback again.
        boolean ready = (mCurrentState == STATE_PLAYING || mCurrentState == STATE_PAUSED) && 
                mTargetState == STATE_PREPARING;
        // True when the stored size already equals the new surface size; e.g. stored 640x360
        // against a 1280x720 surface makes restartPlayer re-read the video size and refit.
        boolean adjustedSize = (mVideoWidth == width && mVideoHeight == height);
        
        // player available - lets start it
        if (mMediaPlayer != null && ready) {
            restartPlayer(mSeekWhenPrepared, true, true, !adjustedSize);
        }
    }
    
    /*
     * (non-Javadoc)
     * @see android.view.SurfaceHolder.Callback#surfaceCreated(android.view.SurfaceHolder)
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceHolder = holder;
        // With no player the whole setup runs; with an existing one the player is bound to the new
        // holder without preparing again and seeked back without starting.
        if (mMediaPlayer == null && holder != null) {
            initVideoPlayer(mPath);
        } else {
            try {
                // async false leaves mCurrentState as it was, so an already prepared player is not
                // prepared twice; only the target becomes PREPARING.
                preparePlayer(mSurfaceHolder, false);
                restartPlayer(mSeekWhenPrepared, false, false, true);
                
            } catch (IllegalStateException ex) {
                LogUtils.LOGE(LOG_TAG, "MediaPlayer - Failed to attach media player");
            }
        }
    }
    
    
    /*
     * (non-Javadoc)
     * @see android.view.SurfaceHolder.Callback#surfaceDestroyed(android.view.SurfaceHolder)
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // destroying the surface does the same the pause does
        pause();
        // Cleared because the surface is gone; surfaceCreated stores the new holder.
        mSurfaceHolder = null;
    }
    
    /**
     * Whether we are in full-screen mode and whether the player can do full
     * screen.
     */
    @Override
    public boolean isFullScreen() {
        return mMediaPlayer != null && mFullScreen;
    }
    
    /**
     * Toggle full screen mode (callback from the controls).
     */
    @Override
    public void toggleFullScreen() {
        if (mMediaPlayer != null) {
            // The surface is refit after the action bar is toggled, using the flag just flipped.
            mFullScreen = !mFullScreen;
            showActivityFullScreen(mFullScreen);
            fixMediaPlayerSize();
        }
    }
    
    /**
     * Whether we can play forward
     */
    @Override
    public boolean canSeekForward() {
        return mMediaPlayer != null;
    }
    
    /**
     * Whether we can play backwards
     */
    @Override
    public boolean canSeekBackward() {
        return mMediaPlayer != null;
    }
    
    /**
     * Whether we can pause
     */
    @Override
    public boolean canPause() {
        return mMediaPlayer != null; 
    }
    
    /**
     * Whether we can switch to fullscreen mode. 
     */
    @Override
    public boolean canDoFullScreen() {
        // A root view at least as wide as it is tall qualifies, e.g. 1920x1080 allows full screen
        // and 1080x1920 does not.
        int width = getView().getWidth();
        int height = getView().getHeight();
                
        // if the width is greater than height, then we can do full-screen
        // and we have a video player
        return (mMediaPlayer != null) && (width >= height);
    }
    

    /*
     * (non-Javadoc)
     * 
     * @see VideoControllerView.MediaPlayerControl#start()
     */
    @Override
    public void start() {
        // Before the player is prepared only the requested state is recorded; MediaPlayer.start is
        // called only in a playback state.
        if (isInPlaybackState()) {
            mMediaPlayer.start();
            mCurrentState = STATE_PLAYING;
        }

        mTargetState = STATE_PLAYING;
    }
    
    /*
     * (non-Javadoc)
     * @see VideoControllerView.MediaPlayerControl#pause()
     */
    @Override
    public void pause() {
        if (isInPlaybackState()) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
                mCurrentState = STATE_PAUSED;
            }
        }

        mTargetState = STATE_PAUSED;
    }
    
    
    /*
     * (non-Javadoc)
     * 
     * @see VideoControllerView.MediaPlayerControl#stop()
     */
    @Override
    public void stop() {
        if (mMediaPlayer != null && isInPlaybackState()) {
            mMediaPlayer.stop();
        }
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see VideoControllerView.MediaPlayerControl#getDuration()
     */
    @Override
    public int getDuration() {
        // Returns 0 whenever the player is not actively playing, including while paused;
        // getCurrentPosition follows the same rule.
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            return mMediaPlayer.getDuration();
        } else {
            return 0;
        }
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see VideoControllerView.MediaPlayerControl#getCurrentPosition
     * ()
     */
    @Override
    public int getCurrentPosition() {
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            return mMediaPlayer.getCurrentPosition();
        } else {
            return 0;
        }
    }
    
    
    /*
     * (non-Javadoc)
     * 
     * @see VideoControllerView.MediaPlayerControl#getBufferPercentage
     * ()
     */
    @Override
    public int getBufferPercentage() {
        // The last buffering percentage is exposed only while playing.
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            return mCurrentBufferPercentage;
        } else {
            return 0;
        }
    }    
    
    
    /*
     * (non-Javadoc)
     * 
     * @see VideoControllerView.MediaPlayerControl#isPlaying()
     */
    @Override
    public boolean isPlaying() {
        return mMediaPlayer != null && isInPlaybackState() &&
                mMediaPlayer.isPlaying();
    }

    /*
     * (non-Javadoc)
     * 
     * @see VideoControllerView.MediaPlayerControl#seekTo(int)
     */
    @Override
    public void seekTo(int i) {
        // Seeks are applied only while playing; a seek while paused or merely prepared has no
        // effect.
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.seekTo(i);
        }
    }

    /**
     * Fix the size of the media player
     */
    void fixMediaPlayerSize() {
        // The stored size is the video's own size here, so a 0 in either dimension means nothing
        // is known to scale by.
        if (mVideoWidth != 0 && mVideoHeight != 0) {
            // get the view dimensions
            int width = getView().getWidth();
            int height = getView().getHeight();
            
            // get the surface view layout params
            ViewGroup.LayoutParams lp = mSurfaceView.getLayoutParams();
            
            // get the scale
            float widthScale = (float)width / mVideoWidth;
            float heightScale = (float)height / mVideoHeight;
            // The smaller scale fits the video inside the view and keeps its aspect ratio, e.g. an
            // 800x600 view and a 1600x900 video give scales 0.5 and 0.667, so 0.5 and an 800x450
            // surface.
            float scale = (float)Math.min(widthScale, heightScale);
            
            // adjust the values based on the scale
            lp.width = (int)(scale * mVideoWidth);
            lp.height = (int)(scale * mVideoHeight);

            // full screen -- assume that the canvas has no status bar and 
            // set to use the full screen height
            if (mFullScreen && width > height) {
                DisplayMetrics dm = getActivity().getResources().getDisplayMetrics();
                
                Math.min(1.0f, heightScale);
                
                lp.width = (int)(dm.widthPixels * 1.0f);
                lp.height = (int)(dm.heightPixels * 1.0f);
            }
            
            // fix the size
            mSurfaceView.setLayoutParams(lp);
        }   
    }    
    
    /**
     * Play the video
     */
    void initVideoPlayer(String path) {
        final Activity activity = getActivity();
        boolean releasePlayer = false;
        
        // create the media player
        if (mMediaPlayer == null) {
            // An existing player is reused; reset below returns it to the idle state before a new
            // source is set.
            mMediaPlayer = new MediaPlayer();
        }
        
        // Fire a command to music player service to shut down playback
        try {
            // Broadcasts the platform music service's pause command so other audio stops before
            // the video plays; a failure is only logged.
            Intent intent = new Intent("com.android.music.musicservicecommand");
            intent.putExtra("command", "pause");
            activity.sendBroadcast(intent);
        } catch (Exception ex) {
            LogUtils.LOGE(LOG_TAG, "Could not pause mediaservice");
        }
        
        try {
            mCurrentState = STATE_IDLE;
            mCurrentBufferPercentage = 0;
            
            mMediaPlayer.reset();
            mMediaPlayer.setScreenOnWhilePlaying(true);
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // Uri.parse accepts any string, so a source that cannot be played fails here or later
            // through the error listener.
            mMediaPlayer.setDataSource(activity.getApplicationContext(), Uri.parse(path));
            
            // Starts asynchronous preparation, which the prepared listener picks up; mReady is set
            // only if nothing above threw.
            preparePlayer(mSurfaceHolder, true);
            mReady = true;
           
        } catch (IllegalArgumentException variable) {
            LogUtils.LOGE(LOG_TAG, "IllegalArgumentException - " +
                    "Could not start player");
            mCurrentState = STATE_ERROR;
            mTargetState = STATE_ERROR;
            releasePlayer = true;
        } catch (SecurityException variable) {
            LogUtils.LOGE(LOG_TAG, "Security Error - Could not start player");
            mCurrentState = STATE_ERROR;
            mTargetState = STATE_ERROR;
            releasePlayer = true;
        } catch (IOException variable) {
            LogUtils.LOGE(LOG_TAG, "IO Error - Could not start player");
            mCurrentState = STATE_ERROR;
            mTargetState = STATE_ERROR;
            releasePlayer = true;
        } catch (Exception variable) {
            LogUtils.LOGE(LOG_TAG, "Error - Could not start player");
            mCurrentState = STATE_ERROR;
            mTargetState = STATE_ERROR;
            releasePlayer = true;
        } catch (Throwable t) {
            // Anything else is rethrown, after the finally block has released the player.
            releasePlayer = true;
            throw t;
        } finally {
            if (releasePlayer) {
                releasePlayer();
            }
        }
    }
    
    /**
     * Prepare the player for playback. 
     * @param sh
     * @param async
     */
    void preparePlayer(SurfaceHolder sh, boolean async) {
        // Switching holders removes this fragment from the old holder's callbacks before the new
        // holder is stored.
        if (mSurfaceHolder != sh) {
            mSurfaceHolder.removeCallback(this);
        }
                
        mSurfaceHolder = sh;
        if (mMediaPlayer == null || sh == null) {
            return; // cannot display anything without having the player or the holder
        }
        
        final FragmentActivity activity = getActivity();
        
        // create the video contnroller
        if (mController == null) {
            // Created once per activity, since onActivityCreated clears it, and reused across
            // later prepares.
            mController = new VideoControllerView(activity);
        }
                
        try {
            mCurrentBufferPercentage = 0;
            mMediaPlayer.setOnPreparedListener(mPreparedListener);
            mMediaPlayer.setOnErrorListener(mErrorListener);
            mMediaPlayer.setOnCompletionListener(mCompletionListener);
            mMediaPlayer.setOnBufferingUpdateListener(mBufferingUpdateListener);
            
            // Binding the surface before preparation lets the video render into it.
            mMediaPlayer.setDisplay(sh);
            
            // prepare the controller
            mController.setAnchorView(mRootView);
            mController.setMediaPlayer(this);
            // The loading message stays up until restartPlayer hides the pane.
            mController.showMessagePane(true, getString(R.string.message_loading), false);
            
            // if async, prepare 
            if (async) {
                mMediaPlayer.prepareAsync();
                mCurrentState = STATE_PREPARING;
            }
            
            // Without async, only the target becomes PREPARING and mCurrentState is kept;
            // surfaceChanged relies on this pair to resume playback.
            mTargetState = STATE_PREPARING;
            
        } catch (IllegalStateException ex) {
            // MediaPlayer throws IllegalStateException when a call is made in a state it does not
            // allow, such as prepareAsync on a player that is already preparing.
            LogUtils.LOGE(LOG_TAG, "MediaPlayer - Prepare Async failed");
            mCurrentState = STATE_ERROR;
            mTargetState = STATE_ERROR;
        }
        
        
    }
    
    /**
     * restart the player
     * @param position
     * @param autoPlay
     * @param forceStart
     * @param adjustSize
     */
    void restartPlayer(final int position, final boolean autoPlay,
            final boolean forceStart, final boolean adjustSize) {
        if (mMediaPlayer != null) {
            try {
                if (mController != null) {
                    mController.showMessagePane(false, null, false);
                }
                
                // When the player reports a size of 0, the stored size is overwritten with 0 and
                // no refit happens.
                if (adjustSize) {
                    // fix the video preferred sizes depending on the media player
                    mVideoWidth = mMediaPlayer.getVideoWidth();
                    mVideoHeight = mMediaPlayer.getVideoHeight();
                    
                    if (mVideoWidth != 0 && mVideoHeight != 0) {
                        fixMediaPlayerSize();
                    }
                }
                
                // seek only once the player is prepared
                if (isInPlaybackState()) {
                    mMediaPlayer.seekTo(position);
                }
                
                // autoPlay with forceStart starts playback and records PLAYING; autoPlay alone
                // only pauses a player that is already playing while keeping PLAYING as the
                // target; without autoPlay the play state is untouched.
                if (autoPlay) {
                    if (forceStart) {
                        mMediaPlayer.start();
                        mCurrentState = STATE_PLAYING;
                        mTargetState = STATE_PLAYING;
                    } else {
                        if (mMediaPlayer.isPlaying()) {
                            mMediaPlayer.pause();
                            mCurrentState = STATE_PAUSED;
                            mTargetState = STATE_PLAYING;
                        }                    
                    }
                }
                
            } catch (IllegalStateException ex) {
                LogUtils.LOGE(LOG_TAG, "Failed to restart player");
            } finally {
                // Runs even after a failed restart: the pending seek and buffer value are consumed
                // and the preview is hidden.
                mSeekWhenPrepared = 0;
                mCurrentBufferPercentage = 0;
                showMediaPreview(false);
            }
        }        
    }
    
    /**
     * Restart the player on the UI thread and show the controller
     * @param autoPlay
     * @param forceStart
     * @param adjustSize
     */
    void prepareStartMediaPlayer(final boolean autoPlay,
            final boolean forceStart, final boolean adjustSize) {
        // restart needs to happen in the ui thread
        UINavigationUtils.runInUIThread(getActivity(), new Runnable() {
           @Override
           public void run() {
               // mSeekWhenPrepared is read when the runnable runs, not when it is posted, and
               // restartPlayer then clears it.
               restartPlayer(mSeekWhenPrepared, autoPlay, forceStart, adjustSize);
               showMediaController(true);
           }
        });
    }
    
    /**
     * Release media player resources
     */
    void releasePlayer() {
        if (mMediaPlayer != null) {
            // The finally block clears the reference, state and pending seek even if reset or
            // release throws, so later null checks treat the player as gone.
            LogUtils.LOGD(LOG_TAG, "Releasing media player");
            
            // release the player
            try {
                mMediaPlayer.reset();
                mMediaPlayer.release();
            } catch (IllegalStateException ex) {
                LogUtils.LOGE(LOG_TAG, "Failed to release player");
            } finally {
                mCurrentState = STATE_IDLE;
                mTargetState = STATE_IDLE;
                mMediaPlayer = null;
                mSeekWhenPrepared = 0;
            }
        }
    }
    
    /**
     * Hide the action bar in full screen mode, show it again otherwise
     * @param show
     */
    void showActivityFullScreen(boolean show) {
        // The host activity has to be an AppCompatActivity for this cast to succeed.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBar ab = activity.getSupportActionBar();
        
        if (ab != null) {
            // show true means entering full screen, so the action bar is hidden.
            if (show) {
                ab.hide();
            } else {
                if (!ab.isShowing()) {
                    ab.show();
                }
            }
        }
    }
    
    /**
     * Show or hide the media controller
     * @param show
     */
    void showMediaController(boolean show) {
        if (mController != null) {
            if (show) {
                mController.show();
            } else {
                mController.hide();
            }
        }
    }
    
    /**
     * Show or hide the controller message status
     * @param id
     */
    void showControllerStatus(int id) {
        if (mController != null) {
            String status = getString(id);
            // The message is looked up from the given string resource and shown in the
            // controller's pane.
            mController.showMessagePane(true, status, false);
        } else {
            showMediaController(false);
        }
    }
    
    /**
     * Show the preview
     * @param show
     */
    void showMediaPreview(boolean show) {
        if (mCtlImage != null) {
            mCtlImage.setVisibility(show? View.VISIBLE: View.GONE);
        }
    }
    
    /**
     * Show the player or the preview based on the param
     * @param show
     */
    void showMediaPlayer(boolean show) {
        // param -- show the media player
        if (show && (mMediaPlayer == null || mCurrentState == STATE_ERROR)) {
            // A player that errored is set up again from mPath; a working one is left as is.
            initVideoPlayer(mPath);
        }
        
        // param -- hide the media player
        if (!show && mMediaPlayer != null) {
            // Hiding stops a playing player but keeps it; it is not released.
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
        }
        
        boolean playerVisible = mSurfaceView.getVisibility() == View.VISIBLE;
        // The views are swapped only when the surface's visibility differs from the request, so
        // repeated calls leave them as they are.
        if (playerVisible != show) {
            mCtlImage.setVisibility(show? View.GONE: View.VISIBLE);
            mSurfaceView.setVisibility(show? View.VISIBLE: View.GONE);
        }

    }
    

    /**
     * launch the video player using an intent
     */
    void startVideoIntent() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(mPath), "video/*");
            startActivity(intent);
        } catch (Exception ex) {
            LogUtils.LOGE("viewFragment", "Could not start player: " + mPath);
        }
    }
    
    /**
     * True only for PREPARED, PLAYING, PAUSED and PLAYBACK_COMPLETED; it guards start, pause and
     * seek calls, which MediaPlayer allows only after preparation.
     */
    private boolean isInPlaybackState() {
        return (mMediaPlayer != null &&
                mCurrentState != STATE_ERROR &&
                mCurrentState != STATE_IDLE &&
                mCurrentState != STATE_PREPARING);
    }    
}
