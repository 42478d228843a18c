/*
 * Binder IPC contract for a speech service with three calls: isSpeaking, speak(text, config) and
 * stop. Stub is the receiving side. Its onTransact reads each call by transaction code and runs
 * the local implementation. Its asInterface hands back the local object in the same process or
 * wraps a remote binder in SpeechServiceProxy. The proxy writes the interface token and arguments
 * in the order Stub reads them. When a transaction is not handled and a default implementation is
 * registered, the call goes to that instead. Default is a no-op implementation.
 */
package com.Evsalix.LiveBible;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ISpeechService extends IInterface {
  public static abstract class Stub extends Binder implements ISpeechService {

    private static final String DESCRIPTOR = "com.Evsalix.LiveBible.ISpeechService";

    /**
     * Codes are consecutive from FIRST_CALL_TRANSACTION; proxy and stub must agree on them or
     * calls land on the wrong method.
     */
    static final int TRANSACTION_isSpeaking = IBinder.FIRST_CALL_TRANSACTION + 0;
    static final int TRANSACTION_speak = IBinder.FIRST_CALL_TRANSACTION + 1;
    static final int TRANSACTION_stop = IBinder.FIRST_CALL_TRANSACTION + 2;

    public Stub() {
      this.attachInterface(this, DESCRIPTOR);
    }

    /**
     * Null gives null, and a same-process binder returns its local object so no parceling happens.
     */
    public static ISpeechService asInterface(IBinder obj) {
      if ((obj == null)) {
        return null;
      }
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin != null) && (iin instanceof ISpeechService))) {
        return ((ISpeechService) iin);
      }
      return new SpeechServiceProxy(obj);
    }

    /**
     * Throws once a default is set, even when impl is null; a null impl on the first call returns
     * false and stores nothing.
     */
    public static boolean setDefaultImpl(ISpeechService impl) {
      // Only one user of this interface can use this function
      // at a time. This is a heuristic to detect if two different
      // users in the same process use this function.
      if (SpeechServiceProxy.defaultImpl != null) {
        throw new IllegalStateException("setDefaultImpl() called twice");
      }
      if (impl != null) {
        SpeechServiceProxy.defaultImpl = impl;
        return true;
      }
      return false;
    }

    public static ISpeechService getDefaultImpl() {
      return SpeechServiceProxy.defaultImpl;
    }

    @Override
    public IBinder asBinder() {
      return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws android.os.RemoteException {
      String descriptor = DESCRIPTOR;
      switch (code) {
        // Answers interface queries with the descriptor so callers can check which interface the
        // binder serves.
        case INTERFACE_TRANSACTION: {
          reply.writeString(descriptor);
          return true;
        }
        case TRANSACTION_isSpeaking: {
          // Checks the token the proxy wrote with writeInterfaceToken before reading any argument.
          data.enforceInterface(descriptor);
          boolean result = this.isSpeaking();
          reply.writeNoException();
          // The boolean travels as an int; the proxy treats any nonzero value as true.
          reply.writeInt(((result) ? (1) : (0)));
          return true;
        }
        case TRANSACTION_speak: {
          data.enforceInterface(descriptor);
          // Text is read before config, matching the order speak writes them in the proxy.
          String v_text = data.readString();
          String v_config = data.readString();
          this.speak(v_text, v_config);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_stop: {
          data.enforceInterface(descriptor);
          this.stop();
          reply.writeNoException();
          return true;
        }
        default: {
          // Codes not handled here go to Binder's own handling.
          return super.onTransact(code, data, reply, flags);
        }
      }
    }

    private static class SpeechServiceProxy implements ISpeechService {
      private IBinder remote;

      SpeechServiceProxy(IBinder remote) {
        this.remote = remote;
      }

      @Override
      public IBinder asBinder() {
        return remote;
      }

      public String getInterfaceDescriptor() {
        return DESCRIPTOR;
      }

      @Override
      public boolean isSpeaking() throws android.os.RemoteException {
        // Both parcels come from the pool and are recycled in finally, even when transact or
        // readException throws.
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        boolean result;
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          boolean status = remote.transact(Stub.TRANSACTION_isSpeaking, data, reply, 0);
          // A false status means the remote did not handle the code, so a registered default
          // answers instead.
          if (!status && getDefaultImpl() != null) {
            return getDefaultImpl().isSpeaking();
          }
          // Rethrows any exception the stub side recorded with writeNoException's counterpart
          // before the result is read.
          reply.readException();
          result = (0 != reply.readInt());
        } finally {
          reply.recycle();
          data.recycle();
        }
        return result;
      }

      @Override
      public void speak(String v_text, String v_config) throws android.os.RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeString(v_text);
          data.writeString(v_config);
          boolean status = remote.transact(Stub.TRANSACTION_speak, data, reply, 0);
          if (!status && getDefaultImpl() != null) {
            getDefaultImpl().speak(v_text, v_config);
            return;
          }
          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public void stop() throws android.os.RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          boolean status = remote.transact(Stub.TRANSACTION_stop, data, reply, 0);
          if (!status && getDefaultImpl() != null) {
            getDefaultImpl().stop();
            return;
          }
          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      /**
       * Shared by every proxy in the process; set through Stub.setDefaultImpl.
       */
      public static ISpeechService defaultImpl;
    }
  }

  boolean isSpeaking() throws android.os.RemoteException;
  void speak(String txt, String utt) throws android.os.RemoteException;
  void stop() throws android.os.RemoteException;

  /**
   * Does nothing, reports not speaking, and has no binder.
   */
  class Default implements ISpeechService {
    @Override
    public void stop() throws android.os.RemoteException {
    }

    @Override
    public void speak(String txt, String utt) throws android.os.RemoteException {
    }

    @Override
    public boolean isSpeaking() throws android.os.RemoteException {
      return false;
    }

    @Override
    public IBinder asBinder() {
      return null;
    }
  }
}
