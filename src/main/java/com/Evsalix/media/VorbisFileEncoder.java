/*
 * Java front end to a native Vorbis encoder in libEvsalixMedia. The library is loaded once, when
 * the class is initialized. Each constructor then refuses to run if that load failed, and
 * otherwise creates native state whose handle is kept in native_data.
 */
package com.evsalix.media;

import android.util.Log;

public final class VorbisFileEncoder {
	private static final String	LOG_TAG			= VorbisFileEncoder.class.getName();
	private static boolean		s_InitLibrary	= false;

	static {
		try {
			// A failed load is only logged; s_InitLibrary stays false, so every later construction
			// throws.
			System.loadLibrary("EvsalixMedia");
			s_InitLibrary = true;
		} catch (UnsatisfiedLinkError ule) {
			Log.e(LOG_TAG, "WARNING: Could not load libEvsalixMedia.so");
		}
	}

	/* Handle to the native encoder state, 0 when none */
	long native_data;

	public VorbisFileEncoder() throws RuntimeException {

		if (s_InitLibrary == false)
			throw new RuntimeException("libEvsalixMedia.so not Initialized");

		nativeInit();
	}

	/**
	 * Creates the native state first, then sets the output file, then the sound format.
	 */
	public VorbisFileEncoder(String file, int BitsPerSample, int Channels, int SampleRate) throws RuntimeException {

		if (s_InitLibrary == false)
			throw new RuntimeException("libEvsalixMedia.so not Initialized");

		nativeInit();
		setOutputFile(file);
		setSoundInfo(BitsPerSample, Channels, SampleRate);
	}

	public boolean isEncoding() {
		// Encoding is reported as active whenever the native handle is nonzero.
		return (native_data == 0) ? false : true;
	}

	/** Releases the native encoder state */
	public native void nativeFinalize();

	public native void nativeInit();

	public native boolean setInputFile(String file);

	public native boolean setOutputFile(String file);

	public native void setSoundInfo(int BitsPerSample, int Channels, int SampleRate);

	public native boolean encode(byte[] out, int off, int len);

	public native boolean closeFile();

	String	file_;

	int		BitsPerSample_, Channels_, SampleRate_;

}
