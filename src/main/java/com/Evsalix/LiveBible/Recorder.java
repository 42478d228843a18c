package com.Evsalix.LiveBible;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Records audio either compressed through MediaRecorder or as uncompressed PCM WAV through
 * AudioRecord on a background thread, and reports state changes and errors to one listener.
 */
public class Recorder implements OnCompletionListener, OnErrorListener {

    @SuppressWarnings("unused")
    private static final String LOG_TAG = Recorder.class.getSimpleName();

    @SuppressWarnings("unused")
    private static final int GINGERBREAD_MR1 = 10;

    static final String SAMPLE_PREFIX = "recording";
    static final String SAMPLE_PATH_KEY = "sample_path";
    static final String SAMPLE_LENGTH_KEY = "sample_length";
    static final String APP_RECORDINGS = "media/audio/recordings/";

    // Format
    public static final short FORMAT_PCM = 1;
    public static final short FORMAT_ADPCM = 2;
    public static final short FORMAT_ALAW = 6;
    public static final short FORMAT_ULAW = 7;
    // State
    public static final int IDLE_STATE = 0;
    public static final int INITIALIZING_STATE = 1;
    public static final int READY_STATE = 2;
    public static final int RECORDING_STATE = 3;
    public static final int PLAYING_STATE = 4;
    public static final int PAUSING_STATE = 5;
    // Error
    public static final int NO_ERROR = 0;
    public static final int SDCARD_ACCESS_ERROR = 1;
    public static final int INTERNAL_ERROR = 2;
    public static final int IN_CALL_RECORD_ERROR = 3;
    // Error state
    public static final int ERROR_STATE = 32768;
    // Sampling rate
    private static final int SAMPLING_RATE = 44100;
    /**
     * Length in milliseconds of audio read per loop; at 44100 Hz, mono, 16-bit, one read is 44100
     * * 80 / 1000 * 1 * 2 = 7056 bytes.
     */
    private static final int TIMER_INTERVAL = 80;
    /**
     * Value 2 is accepted alongside AudioFormat.CHANNEL_IN_MONO when deciding the channel count.
     */
    private static final int CHANNEL_CONFIGURATION_MONO = 2;
    private static final int AUDIO_BITRATE = 64000;
    public interface OnStateChangedListener {
        public void onStateChanged(int state);
        public void onError(int error);
    }

    /**
     * The no-argument form selects compressed recording; the four-argument form selects
     * uncompressed WAV recording with the given AudioRecord settings.
     */
    public Recorder() {
        this.mCompressFmt = true;
    }

    public Recorder(int source, int sampleRate, int channelConfig, int audioFormat) {
        this.mSource = source;
        this.mSampleRate = sampleRate;
        this.mChannelConfig = channelConfig;
        this.mAudioFormat = audioFormat;
        this.mCompressFmt = false;
    }

    OnStateChangedListener mOnStateChangedListener = null;
    private volatile int mState = IDLE_STATE;
    private long mSampleStart = 0; // time at which latest record or play operation started
    private int mSampleLength = 0; // length of current sample
    private File mSampleFile = null;
    private boolean mCompressFmt = true;
    /* record data from non-compressed recording */
    private byte[] mWaveData;
    private short mBitsSample = 0;
    private short mChannelCount = 0;
    private int mSource = 0;
    private int mSampleRate = 0;
    private int mChannelConfig = 0;
    private int mAudioFormat = 0;
    private int mSampleSize = 0;
    /* media recorder for compressed recording */
    private MediaRecorder mMediaRecorder = null;
    /* audio recorder for non-compressed recording */
    private AudioRecord mAudioRecorder = null;
    private int mPayloadSize = 0;
    private Thread mRecordThread = null;

    /**
     * Stops the recorder and clears the sample length, optionally forgetting
     * the sample file, then signals the IDLE state.
     */
    public void reset(boolean deleteSampleFile) {
        stop();
        mSampleLength = 0;
        if (deleteSampleFile) {
            mSampleFile = null;
        }
        signalStateChanged(IDLE_STATE);
    }

    /*
     * Restores the state of a recorder from a given bundle. The state must have
     * been saved using saveState() on a Recorder object.
     * @param recorderState the bundle to use for restoring state
     */
    public void restoreState(Bundle recorderState) {
        String samplePath = recorderState.getString(SAMPLE_PATH_KEY);
        if (samplePath == null) {
            return;
        }

        int sampleLength = recorderState.getInt(SAMPLE_LENGTH_KEY, -1);
        if (sampleLength == -1) {
            return;
        }

        File file = new File(samplePath);
        if (!file.exists()) {
            return;
        }
        // Restoring the file already held is a no-op, so the current sample is not deleted.
        if (mSampleFile != null
            && mSampleFile.getAbsolutePath().compareTo(file.getAbsolutePath()) == 0) {
            return;
        }

        // Deletes any different sample before taking over the restored one.
        delete();
        mSampleFile = file;
        mSampleLength = sampleLength;

        signalStateChanged(IDLE_STATE);
    }

    /*
     * Called by the media player when an error occurs.
     */
    public boolean onError(MediaPlayer mp, int what, int extra) {
        stop();
        setError(SDCARD_ACCESS_ERROR);
        return true;
    }

    /*
     * Called by the media player when the EOS is reached.
     */
    public void onCompletion(MediaPlayer mp) {
        stop();
    }

    private void setError(int error) {
        if (mOnStateChangedListener != null) {
            mOnStateChangedListener.onError(error);
        }
    }

    private void setState(int state) {
        if (state == mState) {
            return;
        }

        // Resuming from pause keeps the original start time, so progress() counts paused time as
        // well.
        if (mState != PAUSING_STATE) {
            if (state == RECORDING_STATE) {
                mSampleStart = System.currentTimeMillis();
            }
        }
        mState = state;
        signalStateChanged(mState);
    }

    private void signalStateChanged(int state) {
        if (mOnStateChangedListener != null) {
            mOnStateChangedListener.onStateChanged(state);
        }
    }

    /**
     * Deletes the sample that this recorder represents.
     */
    public void delete() {
        stop();

        if (mSampleFile != null) {
            mSampleFile.delete();
        }

        mSampleFile = null;
        mSampleLength = 0;

        signalStateChanged(IDLE_STATE);
    }

    /**
     * Call to get the max amplitude recorded during the last sampling period
     *
     * @return int of the max recorded amplitude
     */
    public int getMaxAmplitude() {
        // Any other state reports 0, and compressed mode expects mMediaRecorder to exist while
        // recording.
        if (mState != RECORDING_STATE && mState != PAUSING_STATE) {
            return 0;
        }

        if (mCompressFmt) {
            return mMediaRecorder.getMaxAmplitude();
        } else {
           /* TODO: return audioRecorder max amplitude */
           return 0;
        }
    }

    /**
     * Pause the recording. The compressed recorder pauses itself (from Android 7.0, where
     * MediaRecorder can), the uncompressed one stops writing while the state is PAUSING_STATE.
     */
    public void pauseRecording() {
        if (mState == RECORDING_STATE) {
            if (mCompressFmt && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                mMediaRecorder.pause();
            setState(PAUSING_STATE);
        } else if (mState == PAUSING_STATE) {
            if (mCompressFmt && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                mMediaRecorder.resume();
            setState(RECORDING_STATE);
        }
    }

    /**
     * Allocates the wave buffer and readies the non-compressed recorder for
     * recording.
     */
    public void prepare() {
        try {
            // Only the uncompressed path passes through INITIALIZING; it needs an initialized
            // AudioRecord and a target file before the read buffer is allocated.
            if (mState == INITIALIZING_STATE && !mCompressFmt) {
                if ((mAudioRecorder.getState() == AudioRecord.STATE_INITIALIZED) && (mSampleFile != null)) {
                    mWaveData = new byte[mSampleSize];
                    setState(Recorder.READY_STATE);
                } else {
                    Log.e(LOG_TAG, "Failed to initialize recorder");
                    setError(Recorder.INTERNAL_ERROR);
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Unknown error occured in prepare()");
            setState(Recorder.ERROR_STATE);
        }
    }

    /**
     * Calculates the current recorded sample time in seconds.
     *
     * @return the progress of recording in seconds.
     */
    public int progress() {
        // Elapsed wall-clock seconds since start, including any time spent paused.
        if ((mState == RECORDING_STATE) || (mState == PAUSING_STATE))
            return (int) ((System.currentTimeMillis() - mSampleStart) / 1000);

        return 0;
    }

    /**
     * Stops recording and releases the recorders. An uncompressed sample that
     * is still in the READY state is deleted.
     */
    public void release() {
        stop();
        if (mRecordThread != null) {
            int temp = mState;
            // Setting IDLE makes the record loop exit so join returns; the previous state is put
            // back afterwards for the READY check below.
            try {
                if (mRecordThread.isAlive()) {
                    mState = IDLE_STATE;
                    mRecordThread.join();
                    mState = temp;
                    if (mRecordThread.isAlive())
                        mRecordThread.interrupt();
                }
            } catch (Exception e) {
            } finally {
                mRecordThread = null;
                mState = temp;
            }
        }
        // An uncompressed sample that never left READY holds no audio, so its file is removed.
        if (mState == READY_STATE && !mCompressFmt) {
            delete();
        }

        if (mWaveData != null) {
            mWaveData = null;
        }
        if (mMediaRecorder != null) {
            mMediaRecorder.release();
            mMediaRecorder = null;
        }
        synchronized (this) {
            if (mAudioRecorder != null) {
                mAudioRecorder.release();
                mAudioRecorder = null;
            }
        }
    }

    /**
     * Gets the length of recording in seconds.
     *
     * @return the sample length
     */
    public int sampleLength() {
        return mSampleLength;
    }

    /**
     * Gets the file containing the sample recording.
     *
     * @return the file that contains the sample
     */
    public File sampleFile() {
        return mSampleFile;
    }

    /*
     * Saves the state of the recorder in a Bundle.
     * @param recorderState the Bundle to save the state in
     */
    public void saveState(Bundle recorderState) {
        // Requires a sample file; with none this throws a NullPointerException.
        recorderState.putString(SAMPLE_PATH_KEY, mSampleFile.getAbsolutePath());
        recorderState.putInt(SAMPLE_LENGTH_KEY, mSampleLength);
    }

    /*
     * Sets state changed listener
     *
     * @param listener the listener that gets notified when state changes
     */
    public void setOnStateChangedListener(OnStateChangedListener listener) {
        mOnStateChangedListener = listener;
    }

    /*
     * Starts a recording, creating a temporary sample file if none is set.
     *
     * @param outputfileformat the MediaRecorder output format used for
     *           compressed recording
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
    public void startRecording(int outputfileformat, String extension, Context context) {
        // Ends any running recording first so only one recorder is ever active.
        stop();

        if (mSampleFile == null) {
            File sampleDir = Environment.getExternalStorageDirectory();
            File sampleRecordings = new File(sampleDir, APP_RECORDINGS);
            if (!sampleRecordings.exists()) {
                // The mkdirs result is not checked; a failure shows up as the IOException from
                // createTempFile.
                sampleRecordings.mkdirs();
            }
            try {
                mSampleFile = File.createTempFile(SAMPLE_PREFIX, extension, sampleRecordings);
            } catch (IOException e) {
                setError(SDCARD_ACCESS_ERROR);
                return;
            }
        }

        if (mCompressFmt) {
            mMediaRecorder = new MediaRecorder();
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mMediaRecorder.setOutputFormat(outputfileformat);

            // AAC with explicit rate and bitrate is used only from API 10; older devices fall back
            // to AMR_NB.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
                mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                MediaRecorderCompat.setAudioSamplingRate(mMediaRecorder, SAMPLING_RATE);
                MediaRecorderCompat.setAudioEncodingBitRate(mMediaRecorder, AUDIO_BITRATE);
            } else {
                mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            }

            mMediaRecorder.setOutputFile(mSampleFile.getAbsolutePath());

            // Handle IOException
             try {
                 mMediaRecorder.prepare();
             } catch (IOException exception) {
                 setError(INTERNAL_ERROR);
                 release();
                 return;
             }
             // Handle RuntimeException if the recording couldn't start
            try {
                mMediaRecorder.start();
            } catch (RuntimeException exception) {
                // A failed start during a phone call is reported separately, because the
                // microphone can be held by the call.
                AudioManager audioMngr = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                boolean inCall = (audioMngr.getMode() == AudioManager.MODE_IN_CALL);
                if (inCall) {
                    setError(IN_CALL_RECORD_ERROR);
                } else {
                    setError(INTERNAL_ERROR);
                }
                release();
                return;
            }

        } else {
            mChannelCount = (mChannelConfig == CHANNEL_CONFIGURATION_MONO
                             || mChannelConfig == AudioFormat.CHANNEL_IN_MONO)
                            ? (short) 1
                            : (short) 2;
            // Any format other than 16-bit PCM is treated as 8 bits per sample.
            mBitsSample = ((mAudioFormat == AudioFormat.ENCODING_PCM_16BIT)) ? (short) 16 : 8;

            // Bytes for one TIMER_INTERVAL; integer division happens left to right, e.g. 8000 * 80
            // / 1000 = 640 frames.
            mSampleSize = mSampleRate * TIMER_INTERVAL / 1000 * mChannelCount * (mBitsSample / 8);

            int minSampleSize = AudioRecord.getMinBufferSize(
                                    mSampleRate, mChannelConfig, mAudioFormat);

            if (mSampleSize < minSampleSize) {
                int normamount = minSampleSize / (mChannelCount * (mBitsSample / 8));

                String strTmp = "Increasing buffer size to " + Integer.toString(mSampleSize);
            }
            // The internal buffer holds 25 reads, so at 80 ms each that is about 2 seconds of
            // audio.
            mAudioRecorder = new AudioRecord(mSource, mSampleRate, mChannelConfig, mAudioFormat, mSampleSize * 25);
            if (mAudioRecorder.getState() != AudioRecord.STATE_INITIALIZED) {
                setError(INTERNAL_ERROR);
                release();
                return;
            }
            // prepare() moves to READY only from INITIALIZING, so this step must come first.
            setState(Recorder.INITIALIZING_STATE);
            prepare();
            if (mState != Recorder.READY_STATE) {
                setError(INTERNAL_ERROR);
                release();
                return;
            }
            mRecordThread = new Thread(mRecorderRunnable, "recorder");
        }
        // Restarts the clock for both paths before RECORDING is signalled; the record thread
        // starts after it, since it records only while the state is RECORDING or PAUSING.
        mSampleStart = System.currentTimeMillis();
        setState(RECORDING_STATE);
        if (mRecordThread != null) {
            mRecordThread.start();
        }
    }

    /**
     * Writes a 44-byte PCM WAV header with zero sizes, streams audio while recording or paused,
     * then patches the two size fields once the loop ends.
     */
    private Runnable mRecorderRunnable = new Runnable() {
        public void run() {
            int origpriority = Process.getThreadPriority(Process.myTid());
            RandomAccessFile randomFile = null;
            String tmp = mSampleFile.getAbsolutePath();
            try {
                mPayloadSize = 0;
                Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
                // Only files ending in .wav are written; any other extension goes to ERROR_STATE.
                if (tmp.endsWith(".wav")) {
                    randomFile = new RandomAccessFile(mSampleFile, "rw");
                } else {
                    throw new RuntimeException("Invalid format");
                }
                randomFile.setLength(0);//Set File Size
                // Multi-byte fields are reversed because RandomAccessFile writes big-endian and
                // WAV is little-endian.
                randomFile.writeBytes("RIFF");
                randomFile.writeInt(0);
                randomFile.writeBytes("WAVE");
                randomFile.writeBytes("fmt ");
                randomFile.writeInt(Integer.reverseBytes(16));//16 for PCM
                randomFile.writeShort(Short.reverseBytes((short) 1));//Wave type PCM
                randomFile.writeShort(Short.reverseBytes(mChannelCount));//Channel count
                randomFile.writeInt(Integer.reverseBytes(mSampleRate));//Sample rate
                // Byte rate is rate * bits * channels / 8, e.g. 44100 * 16 * 1 / 8 = 88200.
                randomFile.writeInt(Integer.reverseBytes(mSampleRate * mBitsSample * mChannelCount / 8));//Byte Rate
                randomFile.writeShort(Short.reverseBytes((short) (mChannelCount * mBitsSample / 8)));//Block align
                randomFile.writeShort(Short.reverseBytes((short) mBitsSample));//Bits per sample
                randomFile.writeBytes("data");
                randomFile.writeInt(0);//Payloadsize

                // Start recording from the Microphone
                mAudioRecorder.startRecording();
                while (mState == Recorder.RECORDING_STATE || mState == Recorder.PAUSING_STATE) {

                    int numberOfSamples = mAudioRecorder.read(mWaveData, 0, mSampleSize);
                    if ((numberOfSamples <= 0) || (mAudioRecorder.getRecordingState()
                                                   != AudioRecord.RECORDSTATE_RECORDING))
                        break;
                    // While paused, audio is still read so the buffer keeps draining, but it is
                    // not written.
                    if (mState == Recorder.PAUSING_STATE)
                        continue;
                    try {
                        randomFile.write(mWaveData, 0, numberOfSamples);
                        mPayloadSize += numberOfSamples;
                    } catch (Exception e) {
                        break;
                    }
                }
                // RIFF size is the file length minus 8, which is 36 plus the data bytes.
                randomFile.seek(4); // Write size to RIFF header
                randomFile.writeInt(Integer.reverseBytes(36 + mPayloadSize));
                randomFile.seek(40); // Write size to Subchunk2Size field
                randomFile.writeInt(Integer.reverseBytes(mPayloadSize));
                // Trims anything past the 44-byte header and the data.
                randomFile.setLength(mPayloadSize + 44);
            } catch (Exception e) {
                mState = Recorder.ERROR_STATE;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        signalStateChanged(Recorder.ERROR_STATE);
                    }
                });
            } finally {
                // The thread clears the buffer and releases the AudioRecord itself, so release()
                // must not rely on them after the thread ends.
                synchronized (Recorder.this) {
                    if (mWaveData != null)
                        mWaveData = null;
                    if (mAudioRecorder != null) {
                        // Release the audio recorder
                        mAudioRecorder.release();
                        mAudioRecorder = null;
                    }
                }
                if (randomFile != null) {
                    try {
                        randomFile.close();
                    } catch (Exception e) {
                    }
                }
                 // restore the original thread priority
                Process.setThreadPriority(origpriority);
            }
        }
    };

    /*
     * Returns the state of the recorder as one of the *_STATE constants
     * @return recorder state
     */
    public int state() {
        return mState;
    }

    /**
     * Stops any recording in progress and records the sample length.
     */
    public void stop() {
        stopRecording();
    }

    /**
     * Stops recording audio.
     */
    public void stopRecording() {
        if (mState == IDLE_STATE) {
            return;
        }
        // Only one recorder exists at a time, and it decides which path is stopped.
        if (mMediaRecorder != null) {
            try {
                mMediaRecorder.stop();
            } catch (RuntimeException e) {
                Log.e(LOG_TAG, "Exception occured while stopping recording");
            }
            mMediaRecorder.release();
            mMediaRecorder = null;
        } else if (mAudioRecorder != null) {
            // Stopping AudioRecord makes the pending read return, so the loop ends and join
            // completes after the header is finalised.
            synchronized (this) {
                if (mAudioRecorder != null) {
                    mAudioRecorder.stop();
                }
            }
            try {
                mRecordThread.join();
            } catch (InterruptedException e) {
                Log.e(LOG_TAG, "Exception occured while stopping recording");
            }
        }
        // Whole seconds since start, with paused time included.
        mSampleLength = (int) ((System.currentTimeMillis() - mSampleStart) / 1000);
        setState(IDLE_STATE);
    }
}
