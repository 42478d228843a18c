package com.Evsalix.LiveBible;

import android.content.Context;

/**
 * Contract for audio back ends; status codes use the 0x0200 range and MEDIA_ERROR differs from
 * MEDIA_FATAL only in being recoverable.
 */
public interface IAudioPlayer {
	// Media Status
	public static final int MEDIA_INITIALIZE = 0x0200;
	public static final int MEDIA_PREPARED   = 0x0201;
	public static final int MEDIA_BUFFERING  = 0x0202;
	public static final int MEDIA_COMPLETED  = 0x0203;
	public static final int MEDIA_ERROR		 = 0x0204;	// Stopped, but recoverable
	public static final int MEDIA_FATAL		 = 0x0205;	// Un-recoverable	
	
	// Set the data source
	public void setDataSource(String pathClz);
	
	// Create player after its data source has been set
	public boolean setupPlayer(Context ctx, String dataSrc);
	
	// Start player
	public void start();
	
	public void pause();
	
	public void stop();
	
	public void release();
	
	public boolean isPlaying();

  public boolean isInitialized();

	public long position();
	
	public long duration();
	
	public int buffering();
	
	public long seek(long position);
	
	public void setVolume(float v);
}
