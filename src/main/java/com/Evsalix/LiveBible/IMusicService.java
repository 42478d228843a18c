/*
 * Declares a set of operations named for playback, queue and recorder control, and carries each
 * one between processes over Android Binder. A client calls Stub.asInterface, which returns the
 * service object itself when it lives in the same process and otherwise wraps the binder in a
 * Proxy. Each Proxy method writes the interface token and its arguments into a Parcel and calls
 * transact with a fixed code. On the service side, Stub.onTransact checks the token, reads the
 * arguments in the same order, calls the abstract method a subclass implements, and writes an
 * exception header followed by any result. A process-wide default implementation, set once through
 * Stub.setDefaultImpl, answers calls the remote side does not handle, and Default supplies a no-op
 * version whose methods return zero, false or null.
 */
package com.Evsalix.LiveBible;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Every method declares RemoteException because a call through the Proxy crosses a process
 * boundary and can fail in transit, even when the implementation itself never throws.
 */
public interface IMusicService
  extends IInterface
{
  /**
   * Travels as transaction code 9 with no arguments; the result comes back as a single int after
   * the exception header.
   */
  public abstract int buffering()
    throws RemoteException;
  
  public abstract long duration()
    throws RemoteException;
  
  public abstract boolean isPlaying()
    throws RemoteException;
  
  public abstract boolean isRecording()
    throws RemoteException;
  
  /**
   * The list is parceled as a length-prefixed long array and position as an int after it, so a
   * null list arrives as null on the service side rather than as an empty array.
   */
  public abstract void open(long[] list, int position)
    throws RemoteException;
  
  /**
   * The three strings are written and read strictly in the order uri, name, type; a null string
   * passes through as null.
   */
  public abstract void openFile(String uri, String name, String type)
    throws RemoteException;
  
  public abstract void pause()
    throws RemoteException;
  
  public abstract void pauseRecorder()
    throws RemoteException;
  
  public abstract void play()
    throws RemoteException;
  
  public abstract long position()
    throws RemoteException;
  
  public abstract void prev()
    throws RemoteException;
  
  /**
   * The requested position goes out as a long and the service's long return value comes back in
   * the reply, so the result can differ from the argument.
   */
  public abstract long seek(long pos)
    throws RemoteException;
  
  /**
   * The boolean result is carried as an int, 1 for true and 0 for false, because the reply holds
   * no native boolean here.
   */
  public abstract boolean startRecorder(int source, int format, String path)
    throws RemoteException;
  
  public abstract void stop()
    throws RemoteException;
  
  /**
   * The flag is sent as an int, 1 or 0, and decoded on the service side as nonzero meaning true.
   */
  public abstract void stopRecorder(boolean save)
    throws RemoteException;
  
  public abstract String getAlbumName()
    throws RemoteException;
  
  public abstract long getAlbumId()
    throws RemoteException;
  
  public abstract String getArtistName()
    throws RemoteException;
  
  public abstract long getArtistId()
    throws RemoteException;
  
  public abstract void setQueuePosition(int index)
    throws RemoteException;
  
  public abstract int getQueuePosition()
    throws RemoteException;
  
  public abstract long getAudioId()
    throws RemoteException;
  
  /**
   * The returned array crosses as a length-prefixed long array, so a null queue from the
   * implementation reaches the caller as null.
   */
  public abstract long[] getQueue()
    throws RemoteException;
  
  public abstract void moveQueueItem(int from, int to)
    throws RemoteException;
  
  public abstract int removeTracks(int first, int last)
    throws RemoteException;
  
  public abstract int removeTrack(long id)
    throws RemoteException;
  
  public abstract void setShuffleMode(int mode)
    throws RemoteException;
  
  public abstract int getShuffleMode()
    throws RemoteException;
  
  public abstract void setRepeatMode(int mode)
    throws RemoteException;
  
  public abstract int getRepeatMode()
    throws RemoteException;
  
  public abstract int getMediaMountedCount()
    throws RemoteException;
  
  public abstract void next()
    throws RemoteException;
  
  public abstract String getTrackName()
    throws RemoteException;
  
  public abstract void updateStatus()
    throws RemoteException;
  
  public abstract String getPath()
    throws RemoteException;
  
  public abstract int getRecorderTime()
    throws RemoteException;
  
  /**
   * Service-side base class: a subclass implements the interface methods, and Binder hands each
   * incoming transaction to onTransact, which unpacks it and calls those methods.
   */
  public static abstract class Stub
    extends Binder
    implements IMusicService
  {
    /**
     * The token string identifies this interface. The same text appears as a literal in
     * attachInterface, queryLocalInterface, writeInterfaceToken, enforceInterface and
     * getInterfaceDescriptor, so changing it in one place alone makes enforceInterface reject
     * every call.
     */
    private static final String DESCRIPTOR = "com.Evsalix.LiveBible.IMusicService";
    /**
     * Each code here must equal both the case label in onTransact and the literal the matching
     * Proxy method passes to transact; the set covers 1 through 36 with no gaps and no repeats,
     * and changing a number on one side alone sends calls to the wrong method.
     */
    static final int TRANSACTION_buffering = 9;
    static final int TRANSACTION_duration = 10;
    static final int TRANSACTION_getAlbumId = 17;
    static final int TRANSACTION_getAlbumName = 16;
    static final int TRANSACTION_getArtistId = 19;
    static final int TRANSACTION_getArtistName = 18;
    static final int TRANSACTION_getAudioId = 20;
    static final int TRANSACTION_getMediaMountedCount = 31;
    static final int TRANSACTION_getPath = 13;
    static final int TRANSACTION_getQueue = 21;
    static final int TRANSACTION_getQueuePosition = 22;
    static final int TRANSACTION_getRecorderTime = 33;
    static final int TRANSACTION_getRepeatMode = 30;
    static final int TRANSACTION_getShuffleMode = 28;
    static final int TRANSACTION_getTrackName = 15;
    static final int TRANSACTION_isPlaying = 1;
    static final int TRANSACTION_isRecording = 32;
    static final int TRANSACTION_moveQueueItem = 23;
    static final int TRANSACTION_next = 8;
    static final int TRANSACTION_open = 3;
    static final int TRANSACTION_openFile = 2;
    static final int TRANSACTION_pause = 5;
    static final int TRANSACTION_pauseRecorder = 36;
    static final int TRANSACTION_play = 6;
    static final int TRANSACTION_position = 11;
    static final int TRANSACTION_prev = 7;
    static final int TRANSACTION_removeTrack = 26;
    static final int TRANSACTION_removeTracks = 25;
    static final int TRANSACTION_seek = 12;
    static final int TRANSACTION_setQueuePosition = 24;
    static final int TRANSACTION_setRepeatMode = 29;
    static final int TRANSACTION_setShuffleMode = 27;
    static final int TRANSACTION_startRecorder = 34;
    static final int TRANSACTION_stop = 4;
    static final int TRANSACTION_stopRecorder = 35;
    static final int TRANSACTION_updateStatus = 14;
    
    /**
     * Registering this object under the token lets queryLocalInterface on this same binder return
     * it, which is how same-process callers skip parceling entirely.
     */
    public Stub()
    {
      attachInterface(this, "com.Evsalix.LiveBible.IMusicService");
    }
    
    /**
     * A null binder yields null. A binder from this process yields the Stub itself, so calls run
     * directly. Any other binder gets a fresh Proxy on every call; nothing is cached.
     */
    public static IMusicService asInterface(IBinder binder)
    {
      if (binder == null) {
        return null;
      }
      IInterface iin = binder.queryLocalInterface("com.Evsalix.LiveBible.IMusicService");
      // The instanceof check keeps a local object registered under the same token but of another
      // type from being cast; such a binder is wrapped in a Proxy instead.
      if ((iin != null) && ((iin instanceof IMusicService))) {
        return (IMusicService)iin;
      }
      return new Stub.Proxy(binder);
    }
    
    /**
     * The returned value is a single static slot shared by every Proxy in the process.
     */
    public static IMusicService getDefaultImpl()
    {
      return Stub.Proxy.sDefaultImpl;
    }
    
    /**
     * The slot can be filled only once: any call after it is set throws, even with a null
     * argument. A null argument on an empty slot returns false and leaves it empty, so a later
     * call with a real implementation can still succeed.
     */
    public static boolean setDefaultImpl(IMusicService impl)
    {
      if (Stub.Proxy.sDefaultImpl != null) {
        throw new IllegalStateException("setDefaultImpl() called twice");
      }
      if (impl != null)
      {
        Stub.Proxy.sDefaultImpl = impl;
        return true;
      }
      return false;
    }
    
    /**
     * Stub is itself the Binder, so the local object and its binder are the same instance.
     */
    public IBinder asBinder()
    {
      return this;
    }
    
    /**
     * Every handled case follows the same order: check the token, read arguments in the order the
     * Proxy wrote them, call the implementation, write the no-exception header, then write any
     * result. Returning true tells Binder the code was handled; the Proxy relies on that value to
     * decide whether to use the default implementation.
     */
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      switch (code)
      {
      // Codes outside 1 to 36 and the interface query go to Binder's own handling, which deals
      // with its built-in codes and returns false for the rest; the Proxy then sees an unhandled
      // transaction.
      default: 
        return super.onTransact(code, data, reply, flags);
      // interface transaction: reply with the descriptor
      case 1598968902: 
        reply.writeString("com.Evsalix.LiveBible.IMusicService");
        return true;
      // Even a void call with no arguments writes the exception header, because the Proxy always
      // calls readException before returning.
      case 36: 
        data.enforceInterface("com.Evsalix.LiveBible.IMusicService");
        pauseRecorder();
        reply.writeNoException();
        return true;
      // A sent 1 becomes stopRecorder(true) and a sent 0 becomes stopRecorder(false); any other
      // nonzero int also counts as true.
      case 35: 
        data.enforceInterface("com.Evsalix.LiveBible.IMusicService");
        stopRecorder(data.readInt() != 0);
        reply.writeNoException();
        return true;
      // Java evaluates arguments left to right, so the two ints and the string are consumed as
      // source, format and path, matching the Proxy's write order.
      case 34: 
        data.enforceInterface("com.Evsalix.LiveBible.IMusicService");
        boolean started = startRecorder(data.readInt(), data.readInt(), data.readString());
        reply.writeNoException();
        reply.writeInt(started ? 1 : 0);
        return true;
      // The code variable is reused to hold the int result; the switch has already picked this
      // case, so overwriting it does not affect dispatch.
      case 33: 
        data.enforceInterface("com.Evsalix.LiveBible.IMusicService");
        code = getRecorderTime();
        reply.writeNoException();
        reply.writeInt(code);
        return true;
      case 32: 
        data.enforceInterface("com.Evsalix.LiveBible.IMusicService");
        boolean recording = isRecording();
        reply.writeNoException();
        reply.writeInt(recording ? 1 : 0);
        return true;
      case 31: 
        data.enforceInterface("com.Evsalix.LiveBible.IMusicService");
        code = getMediaMountedCount();
        reply.writeNoException();
        reply.writeInt(code);
        return true;
      case 30: 
        data.enforceInterface("com.Evsalix.LiveBible.IMusicService");
        code = getRepeatMode();
        reply.writeNoException();
        reply.writeInt(code);
        return true;
      // The mode int is passed straight to the implementation with no range check, so any value
      // the client sends reaches it.
      case 29: 
        data.enforceInterface("com.Evsalix.LiveBible.IMusicService");
        setRepeatMode(data.readInt());
        reply.writeNoException();
        return true;
      case 28: 
        data.enforceInterface("com.Evsalix.LiveBible.IMusicService");
        code = getShuffleMode();
        reply.writeNoException();
        reply.writeInt(code);
        return true;
      case 27: 
        data.enforceInterface("com.Evsalix.LiveBible.IMusicService");
        setShuffleMode(data.readInt());
        reply.writeNoException();
        return true;
      // The id is read as a long to match the Proxy's writeLong; reading a narrower type would
      // misalign the parcel.
      case 26: 
        data.enforceInterface("com.Evsalix.LiveBible.IMusicService");
        code = removeTrack(data.readLong());
        reply.writeNoException();
        reply.writeInt(code);
        return true;
      // The bounds are read first then last. For example, a client calling removeTracks(3, 7)
      // arrives here as removeTracks(3, 7), and the int the implementation returns goes back in
      // the reply.
      case 25: 
        data.enforceInterface("com.Evsalix.LiveBible.IMusicService");
        code = removeTracks(data.readInt(), data.readInt());
        reply.writeNoException();
        reply.writeInt(code);
        return true;
      case 24: 
        data.enforceInterface("com.Evsalix.LiveBible.IMusicService");
        setQueuePosition(data.readInt());
        reply.writeNoException();
        return true;
      // The indices are read in write order. A client moveQueueItem(2, 5) parcels 2 then 5, and
      // this case calls moveQueueItem(2, 5).
      case 23: 
        data.enforceInterface("com.Evsalix.LiveBible.IMusicService");
        moveQueueItem(data.readInt(), data.readInt());
        reply.writeNoException();
        return true;
      case 22: 
        data.enforceInterface("com.Evsalix.LiveBible.IMusicService");
        code = getQueuePosition();
        reply.writeNoException();
        reply.writeInt(code);
        return true;
      // writeLongArray writes the length and then each element, and writes a length of -1 for
      // null, which the Proxy's createLongArray turns back into null.
      case 21: 
        data.enforceInterface("com.Evsalix.LiveBible.IMusicService");
        long[] queue = getQueue();
        reply.writeNoException();
        reply.writeLongArray(queue);
        return true;
      case 20: 
        data.enforceInterface("com.Evsalix.LiveBible.IMusicService");
        long audioId = getAudioId();
        reply.writeNoException();
        reply.writeLong(audioId);
        return true;
      case 19: 
        data.enforceInterface("com.Evsalix.LiveBible.IMusicService");
        long artistId = getArtistId();
        reply.writeNoException();
        reply.writeLong(artistId);
        return true;
      case 18: 
        data.enforceInterface("com.Evsalix.LiveBible.IMusicService");
        String artistName = getArtistName();
        reply.writeNoException();
        reply.writeString(artistName);
        return true;
      case 17: 
        data.enforceInterface("com.Evsalix.LiveBible.IMusicService");
        long albumId = getAlbumId();
        reply.writeNoException();
        reply.writeLong(albumId);
        return true;
      case 16: 
        data.enforceInterface("com.Evsalix.LiveBible.IMusicService");
        String albumName = getAlbumName();
        reply.writeNoException();
        reply.writeString(albumName);
        return true;
      case 15: 
        data.enforceInterface("com.Evsalix.LiveBible.IMusicService");
        String trackName = getTrackName();
        reply.writeNoException();
        reply.writeString(trackName);
        return true;
      case 14: 
        data.enforceInterface("com.Evsalix.LiveBible.IMusicService");
        updateStatus();
        reply.writeNoException();
        return true;
      case 13: 
        data.enforceInterface("com.Evsalix.LiveBible.IMusicService");
        String path = getPath();
        reply.writeNoException();
        reply.writeString(path);
        return true;
      // The requested position is read as a long, and whatever long the implementation returns is
      // written back, not the input.
      case 12: 
        data.enforceInterface("com.Evsalix.LiveBible.IMusicService");
        long seekPosition = seek(data.readLong());
        reply.writeNoException();
        reply.writeLong(seekPosition);
        return true;
      case 11: 
        data.enforceInterface("com.Evsalix.LiveBible.IMusicService");
        long currentPosition = position();
        reply.writeNoException();
        reply.writeLong(currentPosition);
        return true;
      case 10: 
        data.enforceInterface("com.Evsalix.LiveBible.IMusicService");
        long trackDuration = duration();
        reply.writeNoException();
        reply.writeLong(trackDuration);
        return true;
      case 9: 
        data.enforceInterface("com.Evsalix.LiveBible.IMusicService");
        code = buffering();
        reply.writeNoException();
        reply.writeInt(code);
        return true;
      case 8: 
        data.enforceInterface("com.Evsalix.LiveBible.IMusicService");
        next();
        reply.writeNoException();
        return true;
      case 7: 
        data.enforceInterface("com.Evsalix.LiveBible.IMusicService");
        prev();
        reply.writeNoException();
        return true;
      case 6: 
        data.enforceInterface("com.Evsalix.LiveBible.IMusicService");
        play();
        reply.writeNoException();
        return true;
      case 5: 
        data.enforceInterface("com.Evsalix.LiveBible.IMusicService");
        pause();
        reply.writeNoException();
        return true;
      case 4: 
        data.enforceInterface("com.Evsalix.LiveBible.IMusicService");
        stop();
        reply.writeNoException();
        return true;
      // The array must be read before the int because its length prefix decides how many longs are
      // consumed. For example, open({10, 20, 30}, 1) is parceled as 3, 10, 20, 30, 1, and this
      // case rebuilds the array from the first four values and then reads 1.
      case 3: 
        data.enforceInterface("com.Evsalix.LiveBible.IMusicService");
        open(data.createLongArray(), data.readInt());
        reply.writeNoException();
        return true;
      // Three strings are read in the order uri, name, type, matching openFile's writes.
      case 2: 
        data.enforceInterface("com.Evsalix.LiveBible.IMusicService");
        openFile(data.readString(), data.readString(), data.readString());
        reply.writeNoException();
        return true;
      // The boolean is written as 1 or 0, which the Proxy decodes as nonzero meaning true.
      case 1: 
        data.enforceInterface("com.Evsalix.LiveBible.IMusicService");
        boolean playing = isPlaying();
        reply.writeNoException();
        reply.writeInt(playing ? 1 : 0);
        return true;
      }
    }
    
    /**
     * Client-side wrapper around a remote binder. Each method takes two parcels from the pool,
     * writes the token and its arguments, makes a blocking transact call, falls back to the
     * default implementation if the service did not handle the code, then reads the exception
     * header and result. Both parcels are recycled on every exit path.
     */
    private static class Proxy
      implements IMusicService
    {
      /**
       * This single process-wide fallback is written through Stub.setDefaultImpl and read by every
       * Proxy method when transact returns false.
       */
      public static IMusicService sDefaultImpl;
      /**
       * All calls go through this binder, which is fixed when the Proxy is built.
       */
      private IBinder mRemote;
      
      Proxy(IBinder remote)
      {
        this.mRemote = remote;
      }
      
      /**
       * Returns the remote binder, not this wrapper, so whatever the caller passes along refers to
       * the service object.
       */
      public IBinder asBinder()
      {
        return this.mRemote;
      }
      
      /**
       * Sends code 9 with no arguments; on a normal reply, the int after the exception header is
       * the result.
       */
      public int buffering()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.Evsalix.LiveBible.IMusicService");
          // Flags of 0 make this a two-way call: the thread blocks until the service writes the
          // reply. A false return means the service did not handle this code.
          boolean handled = this.mRemote.transact(9, data, reply, 0);
          // The default implementation is consulted only when the code went unhandled and one has
          // been set; otherwise the reply is read as usual.
          if ((!handled) && (Stub.getDefaultImpl() != null))
          {
            int result = Stub.getDefaultImpl().buffering();
            return result;
          }
          // readException reads the header the service wrote first and rethrows any exception
          // recorded there, so it has to come before reading the result.
          reply.readException();
          int value = reply.readInt();
          return value;
        }
        finally
        {
          // The finally block runs on the fallback return and on thrown exceptions too, so both
          // pooled parcels always go back and must not be touched afterwards.
          reply.recycle();
          data.recycle();
        }
      }
      
      /**
       * Code 10 with no arguments; the result is read as a long.
       */
      public long duration()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.Evsalix.LiveBible.IMusicService");
          boolean handled = this.mRemote.transact(10, data, reply, 0);
          if ((!handled) && (Stub.getDefaultImpl() != null))
          {
            long result = Stub.getDefaultImpl().duration();
            return result;
          }
          reply.readException();
          long value = reply.readLong();
          return value;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      /**
       * Code 17 with no arguments; the result is read as a long.
       */
      public long getAlbumId()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.Evsalix.LiveBible.IMusicService");
          boolean handled = this.mRemote.transact(17, data, reply, 0);
          if ((!handled) && (Stub.getDefaultImpl() != null))
          {
            long result = Stub.getDefaultImpl().getAlbumId();
            return result;
          }
          reply.readException();
          long value = reply.readLong();
          return value;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      /**
       * Code 16; the reply string may be null if the implementation returned null.
       */
      public String getAlbumName()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.Evsalix.LiveBible.IMusicService");
          boolean handled = this.mRemote.transact(16, data, reply, 0);
          if ((!handled) && (Stub.getDefaultImpl() != null))
          {
            String result = Stub.getDefaultImpl().getAlbumName();
            return result;
          }
          reply.readException();
          String value = reply.readString();
          return value;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      /**
       * Code 19 with no arguments; the result is read as a long.
       */
      public long getArtistId()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.Evsalix.LiveBible.IMusicService");
          boolean handled = this.mRemote.transact(19, data, reply, 0);
          if ((!handled) && (Stub.getDefaultImpl() != null))
          {
            long result = Stub.getDefaultImpl().getArtistId();
            return result;
          }
          reply.readException();
          long value = reply.readLong();
          return value;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      /**
       * Code 18; the reply string may be null if the implementation returned null.
       */
      public String getArtistName()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.Evsalix.LiveBible.IMusicService");
          boolean handled = this.mRemote.transact(18, data, reply, 0);
          if ((!handled) && (Stub.getDefaultImpl() != null))
          {
            String result = Stub.getDefaultImpl().getArtistName();
            return result;
          }
          reply.readException();
          String value = reply.readString();
          return value;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      /**
       * Code 20 with no arguments; the result is read as a long.
       */
      public long getAudioId()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.Evsalix.LiveBible.IMusicService");
          boolean handled = this.mRemote.transact(20, data, reply, 0);
          if ((!handled) && (Stub.getDefaultImpl() != null))
          {
            long result = Stub.getDefaultImpl().getAudioId();
            return result;
          }
          reply.readException();
          long value = reply.readLong();
          return value;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      /**
       * Code 31 with no arguments; the result is read as an int.
       */
      public int getMediaMountedCount()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.Evsalix.LiveBible.IMusicService");
          boolean handled = this.mRemote.transact(31, data, reply, 0);
          if ((!handled) && (Stub.getDefaultImpl() != null))
          {
            int result = Stub.getDefaultImpl().getMediaMountedCount();
            return result;
          }
          reply.readException();
          int value = reply.readInt();
          return value;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      /**
       * Code 13; the reply string may be null if the implementation returned null.
       */
      public String getPath()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.Evsalix.LiveBible.IMusicService");
          boolean handled = this.mRemote.transact(13, data, reply, 0);
          if ((!handled) && (Stub.getDefaultImpl() != null))
          {
            String result = Stub.getDefaultImpl().getPath();
            return result;
          }
          reply.readException();
          String value = reply.readString();
          return value;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      /**
       * Code 21; createLongArray rebuilds the array from its length prefix and yields null when
       * the service wrote a null array.
       */
      public long[] getQueue()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.Evsalix.LiveBible.IMusicService");
          boolean handled = this.mRemote.transact(21, data, reply, 0);
          if ((!handled) && (Stub.getDefaultImpl() != null))
          {
            long[] result = Stub.getDefaultImpl().getQueue();
            return result;
          }
          reply.readException();
          long[] value = reply.createLongArray();
          return value;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      /**
       * Code 22 with no arguments; the result is read as an int.
       */
      public int getQueuePosition()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.Evsalix.LiveBible.IMusicService");
          boolean handled = this.mRemote.transact(22, data, reply, 0);
          if ((!handled) && (Stub.getDefaultImpl() != null))
          {
            int result = Stub.getDefaultImpl().getQueuePosition();
            return result;
          }
          reply.readException();
          int value = reply.readInt();
          return value;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      /**
       * Code 33 with no arguments; the result is read as an int.
       */
      public int getRecorderTime()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.Evsalix.LiveBible.IMusicService");
          boolean handled = this.mRemote.transact(33, data, reply, 0);
          if ((!handled) && (Stub.getDefaultImpl() != null))
          {
            int result = Stub.getDefaultImpl().getRecorderTime();
            return result;
          }
          reply.readException();
          int value = reply.readInt();
          return value;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      /**
       * Code 30 with no arguments; the result is read as an int.
       */
      public int getRepeatMode()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.Evsalix.LiveBible.IMusicService");
          boolean handled = this.mRemote.transact(30, data, reply, 0);
          if ((!handled) && (Stub.getDefaultImpl() != null))
          {
            int result = Stub.getDefaultImpl().getRepeatMode();
            return result;
          }
          reply.readException();
          int value = reply.readInt();
          return value;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      /**
       * Code 28 with no arguments; the result is read as an int.
       */
      public int getShuffleMode()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.Evsalix.LiveBible.IMusicService");
          boolean handled = this.mRemote.transact(28, data, reply, 0);
          if ((!handled) && (Stub.getDefaultImpl() != null))
          {
            int result = Stub.getDefaultImpl().getShuffleMode();
            return result;
          }
          reply.readException();
          int value = reply.readInt();
          return value;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      /**
       * Code 15; the reply string may be null if the implementation returned null.
       */
      public String getTrackName()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.Evsalix.LiveBible.IMusicService");
          boolean handled = this.mRemote.transact(15, data, reply, 0);
          if ((!handled) && (Stub.getDefaultImpl() != null))
          {
            String result = Stub.getDefaultImpl().getTrackName();
            return result;
          }
          reply.readException();
          String value = reply.readString();
          return value;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      /**
       * Returns the same token the Stub uses, so a caller can check which interface this proxy
       * speaks.
       */
      public String getInterfaceDescriptor()
      {
        return "com.Evsalix.LiveBible.IMusicService";
      }
      
      public boolean isPlaying()
        throws RemoteException
      {
        // The result starts as true and is cleared only when the reply int is 0, so any nonzero
        // value, such as 1 or 7, reads as true. On the fallback path it is overwritten with the
        // default implementation's answer.
        boolean result = true;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.Evsalix.LiveBible.IMusicService");
          boolean handled = this.mRemote.transact(1, data, reply, 0);
          if ((!handled) && (Stub.getDefaultImpl() != null))
          {
            result = Stub.getDefaultImpl().isPlaying();
            return result;
          }
          reply.readException();
          int value = reply.readInt();
          if (value == 0) {
            result = false;
          }
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      public boolean isRecording()
        throws RemoteException
      {
        // Uses the same int-to-boolean rule as isPlaying: 0 means false, anything else true.
        boolean result = true;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.Evsalix.LiveBible.IMusicService");
          boolean handled = this.mRemote.transact(32, data, reply, 0);
          if ((!handled) && (Stub.getDefaultImpl() != null))
          {
            result = Stub.getDefaultImpl().isRecording();
            return result;
          }
          reply.readException();
          int value = reply.readInt();
          if (value == 0) {
            result = false;
          }
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      /**
       * The indices are written from then to, the order case 23 reads them. The fallback receives
       * the original arguments, not the parcel.
       */
      public void moveQueueItem(int from, int to)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.Evsalix.LiveBible.IMusicService");
          data.writeInt(from);
          data.writeInt(to);
          boolean handled = this.mRemote.transact(23, data, reply, 0);
          if ((!handled) && (Stub.getDefaultImpl() != null))
          {
            Stub.getDefaultImpl().moveQueueItem(from, to);
            return;
          }
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      /**
       * Code 8 carries no arguments and no result; only the exception header is read back.
       */
      public void next()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.Evsalix.LiveBible.IMusicService");
          boolean handled = this.mRemote.transact(8, data, reply, 0);
          if ((!handled) && (Stub.getDefaultImpl() != null))
          {
            Stub.getDefaultImpl().next();
            return;
          }
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      /**
       * For open({10, 20, 30}, 1), the parcel holds the token, then 3, 10, 20, 30, then 1. The
       * service's createLongArray and readInt take them back in that order.
       */
      public void open(long[] list, int position)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.Evsalix.LiveBible.IMusicService");
          data.writeLongArray(list);
          data.writeInt(position);
          boolean handled = this.mRemote.transact(3, data, reply, 0);
          if ((!handled) && (Stub.getDefaultImpl() != null))
          {
            Stub.getDefaultImpl().open(list, position);
            return;
          }
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      /**
       * The three strings are written uri, name, type; swapping any two would swap them on the
       * service side as well.
       */
      public void openFile(String uri, String name, String type)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.Evsalix.LiveBible.IMusicService");
          data.writeString(uri);
          data.writeString(name);
          data.writeString(type);
          boolean handled = this.mRemote.transact(2, data, reply, 0);
          if ((!handled) && (Stub.getDefaultImpl() != null))
          {
            Stub.getDefaultImpl().openFile(uri, name, type);
            return;
          }
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      /**
       * Code 5 with no payload; it returns once the service has replied, since the call is not
       * one-way.
       */
      public void pause()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.Evsalix.LiveBible.IMusicService");
          boolean handled = this.mRemote.transact(5, data, reply, 0);
          if ((!handled) && (Stub.getDefaultImpl() != null))
          {
            Stub.getDefaultImpl().pause();
            return;
          }
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      /**
       * Code 36 with no payload; only the exception header is read back.
       */
      public void pauseRecorder()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.Evsalix.LiveBible.IMusicService");
          boolean handled = this.mRemote.transact(36, data, reply, 0);
          if ((!handled) && (Stub.getDefaultImpl() != null))
          {
            Stub.getDefaultImpl().pauseRecorder();
            return;
          }
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      /**
       * Code 6 with no payload; only the exception header is read back.
       */
      public void play()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.Evsalix.LiveBible.IMusicService");
          boolean handled = this.mRemote.transact(6, data, reply, 0);
          if ((!handled) && (Stub.getDefaultImpl() != null))
          {
            Stub.getDefaultImpl().play();
            return;
          }
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      /**
       * Code 11 with no arguments; the result is read as a long.
       */
      public long position()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.Evsalix.LiveBible.IMusicService");
          boolean handled = this.mRemote.transact(11, data, reply, 0);
          if ((!handled) && (Stub.getDefaultImpl() != null))
          {
            long result = Stub.getDefaultImpl().position();
            return result;
          }
          reply.readException();
          long value = reply.readLong();
          return value;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      /**
       * Code 7 with no payload; only the exception header is read back.
       */
      public void prev()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.Evsalix.LiveBible.IMusicService");
          boolean handled = this.mRemote.transact(7, data, reply, 0);
          if ((!handled) && (Stub.getDefaultImpl() != null))
          {
            Stub.getDefaultImpl().prev();
            return;
          }
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      /**
       * The id goes out as a long for case 26, and the int the service returns is passed through
       * unchanged.
       */
      public int removeTrack(long id)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.Evsalix.LiveBible.IMusicService");
          data.writeLong(id);
          boolean handled = this.mRemote.transact(26, data, reply, 0);
          if ((!handled) && (Stub.getDefaultImpl() != null))
          {
            int result = Stub.getDefaultImpl().removeTrack(id);
            return result;
          }
          reply.readException();
          int value = reply.readInt();
          return value;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      /**
       * The bounds go out as first then last for case 25, and the int result is passed through
       * unchanged.
       */
      public int removeTracks(int first, int last)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.Evsalix.LiveBible.IMusicService");
          data.writeInt(first);
          data.writeInt(last);
          boolean handled = this.mRemote.transact(25, data, reply, 0);
          if ((!handled) && (Stub.getDefaultImpl() != null))
          {
            int result = Stub.getDefaultImpl().removeTracks(first, last);
            return result;
          }
          reply.readException();
          int value = reply.readInt();
          return value;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      /**
       * The position goes out as a long for code 12, and the long the service returns replaces it
       * as the result.
       */
      public long seek(long pos)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.Evsalix.LiveBible.IMusicService");
          data.writeLong(pos);
          boolean handled = this.mRemote.transact(12, data, reply, 0);
          if ((!handled) && (Stub.getDefaultImpl() != null))
          {
            long result = Stub.getDefaultImpl().seek(pos);
            return result;
          }
          reply.readException();
          long value = reply.readLong();
          return value;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      /**
       * The index is sent as an int with no check here; any range handling is left to the
       * implementation.
       */
      public void setQueuePosition(int index)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.Evsalix.LiveBible.IMusicService");
          data.writeInt(index);
          boolean handled = this.mRemote.transact(24, data, reply, 0);
          if ((!handled) && (Stub.getDefaultImpl() != null))
          {
            Stub.getDefaultImpl().setQueuePosition(index);
            return;
          }
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      /**
       * Code 29 sends the mode as a single int.
       */
      public void setRepeatMode(int mode)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.Evsalix.LiveBible.IMusicService");
          data.writeInt(mode);
          boolean handled = this.mRemote.transact(29, data, reply, 0);
          if ((!handled) && (Stub.getDefaultImpl() != null))
          {
            Stub.getDefaultImpl().setRepeatMode(mode);
            return;
          }
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      /**
       * Code 27 sends the mode as a single int.
       */
      public void setShuffleMode(int mode)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.Evsalix.LiveBible.IMusicService");
          data.writeInt(mode);
          boolean handled = this.mRemote.transact(27, data, reply, 0);
          if ((!handled) && (Stub.getDefaultImpl() != null))
          {
            Stub.getDefaultImpl().setShuffleMode(mode);
            return;
          }
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      /**
       * The arguments are written source, format, path. The reply int decodes as in isPlaying, so
       * 0 gives false and any nonzero value gives true.
       */
      public boolean startRecorder(int source, int format, String path)
        throws RemoteException
      {
        boolean result = true;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.Evsalix.LiveBible.IMusicService");
          data.writeInt(source);
          data.writeInt(format);
          data.writeString(path);
          boolean handled = this.mRemote.transact(34, data, reply, 0);
          if ((!handled) && (Stub.getDefaultImpl() != null))
          {
            result = Stub.getDefaultImpl().startRecorder(source, format, path);
            return result;
          }
          reply.readException();
          int value = reply.readInt();
          if (value == 0) {
            result = false;
          }
          return result;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      /**
       * Code 4 with no payload; only the exception header is read back.
       */
      public void stop()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.Evsalix.LiveBible.IMusicService");
          boolean handled = this.mRemote.transact(4, data, reply, 0);
          if ((!handled) && (Stub.getDefaultImpl() != null))
          {
            Stub.getDefaultImpl().stop();
            return;
          }
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      /**
       * The flag is written as 1 for true and 0 for false, which case 35 compares against 0.
       */
      public void stopRecorder(boolean save)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.Evsalix.LiveBible.IMusicService");
          data.writeInt(save ? 1 : 0);
          boolean handled = this.mRemote.transact(35, data, reply, 0);
          if ((!handled) && (Stub.getDefaultImpl() != null))
          {
            Stub.getDefaultImpl().stopRecorder(save);
            return;
          }
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
      
      /**
       * Code 14 with no payload; only the exception header is read back.
       */
      public void updateStatus()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.Evsalix.LiveBible.IMusicService");
          boolean handled = this.mRemote.transact(14, data, reply, 0);
          if ((!handled) && (Stub.getDefaultImpl() != null))
          {
            Stub.getDefaultImpl().updateStatus();
            return;
          }
          reply.readException();
          return;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
    }
  }
  
  /**
   * A no-op implementation: value methods return 0, 0L, false or null, and void methods do
   * nothing. Passed to setDefaultImpl, it makes unhandled transactions return these neutral values
   * instead of reading an unanswered reply.
   */
  public static class Default
    implements IMusicService
  {
    /**
     * Returning null means this object is backed by no binder and cannot be sent to another
     * process.
     */
    public IBinder asBinder()
    {
      return null;
    }
    
    public int buffering()
      throws RemoteException
    {
      return 0;
    }
    
    public long duration()
      throws RemoteException
    {
      return 0L;
    }
    
    public long getAlbumId()
      throws RemoteException
    {
      return 0L;
    }
    
    public String getAlbumName()
      throws RemoteException
    {
      return null;
    }
    
    public long getArtistId()
      throws RemoteException
    {
      return 0L;
    }
    
    public String getArtistName()
      throws RemoteException
    {
      return null;
    }
    
    public long getAudioId()
      throws RemoteException
    {
      return 0L;
    }
    
    public int getMediaMountedCount()
      throws RemoteException
    {
      return 0;
    }
    
    public String getPath()
      throws RemoteException
    {
      return null;
    }
    
    /**
     * Returns null rather than an empty array, so callers that fall back to this class must handle
     * a null queue.
     */
    public long[] getQueue()
      throws RemoteException
    {
      return null;
    }
    
    public int getQueuePosition()
      throws RemoteException
    {
      return 0;
    }
    
    public int getRecorderTime()
      throws RemoteException
    {
      return 0;
    }
    
    public int getRepeatMode()
      throws RemoteException
    {
      return 0;
    }
    
    public int getShuffleMode()
      throws RemoteException
    {
      return 0;
    }
    
    public String getTrackName()
      throws RemoteException
    {
      return null;
    }
    
    public boolean isPlaying()
      throws RemoteException
    {
      return false;
    }
    
    public boolean isRecording()
      throws RemoteException
    {
      return false;
    }
    
    public void moveQueueItem(int from, int to)
      throws RemoteException
    {}
    
    public void next()
      throws RemoteException
    {}
    
    public void open(long[] list, int position)
      throws RemoteException
    {}
    
    public void openFile(String uri, String name, String type)
      throws RemoteException
    {}
    
    public void pause()
      throws RemoteException
    {}
    
    public void pauseRecorder()
      throws RemoteException
    {}
    
    public void play()
      throws RemoteException
    {}
    
    public long position()
      throws RemoteException
    {
      return 0L;
    }
    
    public void prev()
      throws RemoteException
    {}
    
    public int removeTrack(long id)
      throws RemoteException
    {
      return 0;
    }
    
    public int removeTracks(int first, int last)
      throws RemoteException
    {
      return 0;
    }
    
    public long seek(long pos)
      throws RemoteException
    {
      return 0L;
    }
    
    public void setQueuePosition(int index)
      throws RemoteException
    {}
    
    public void setRepeatMode(int mode)
      throws RemoteException
    {}
    
    public void setShuffleMode(int mode)
      throws RemoteException
    {}
    
    /**
     * Returns false, so a fallback to this class always reports that the recorder did not start.
     */
    public boolean startRecorder(int source, int format, String path)
      throws RemoteException
    {
      return false;
    }
    
    public void stop()
      throws RemoteException
    {}
    
    public void stopRecorder(boolean save)
      throws RemoteException
    {}
    
    public void updateStatus()
      throws RemoteException
    {}
  }
}
