/*
 * Named integer codes for audio stream types, numbered 0 through 9.
 */
package com.evsalix.media;

public interface AudioSystem {
	/* Stream types */

	public static final int STREAM_VOICE_CALL = 0x00;
	public static final int STREAM_SYSTEM = 0x01;
	public static final int STREAM_RING = 0x02;
	public static final int STREAM_MUSIC = 0x03;
	public static final int STREAM_ALARM = 0x04;
	public static final int STREAM_NOTIFICATION = 0x05;
	public static final int STREAM_BLUETOOTH_SCO = 0x06;
	public static final int STREAM_SYSTEM_ENFORCED = 0x07;
	public static final int STREAM_DTMF = 0x08;
	public static final int STREAM_TTS = 0x09;
}
