/*
 * Calls MediaRecorder's setAudioEncodingBitRate and setAudioSamplingRate through reflection, so
 * callers compile and run even where the runtime class lacks them. Each Method is looked up once
 * during class initialization. A missing method is stored as null, and the matching wrapper then
 * does nothing.
 */
package com.Evsalix.LiveBible;

import android.media.MediaRecorder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class MediaRecorderCompat {
    /**
     * Null when the lookup failed, which turns setAudioEncodingBitRate into a no-op.
     */
    private static final Method m_setAudioEncodingBitRate = find_setAudioEncodingBitRateMethod();
    private static final Method m_setAudioSamplingRateMethod = find_setAudioSamplingRateMethod();

    private static Method find_setAudioEncodingBitRateMethod() {
        try {
            return MediaRecorder.class.getMethod("setAudioEncodingBitRate", int.class);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    private static Method find_setAudioSamplingRateMethod() {
        try {
            return MediaRecorder.class.getMethod("setAudioSamplingRate", int.class);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    public static void setAudioEncodingBitRate(MediaRecorder mediaRecorder, int i) {
        if (m_setAudioEncodingBitRate != null) {
            try {
                // Invocation and access failures are swallowed, so the caller gets no signal
                // whether the rate was applied.
                m_setAudioEncodingBitRate.invoke(mediaRecorder, i);
            } catch (InvocationTargetException e) {
                return;
            } catch (IllegalAccessException e) {
                return;
            }
        }
    }

    public static void setAudioSamplingRate(MediaRecorder mediaRecorder, int i) {
        if (m_setAudioSamplingRateMethod != null) {
            try {
                m_setAudioSamplingRateMethod.invoke(mediaRecorder, i);
            } catch (InvocationTargetException e) {
                return;
            } catch (IllegalAccessException e) {
                return;
            }
        }
    }
}
