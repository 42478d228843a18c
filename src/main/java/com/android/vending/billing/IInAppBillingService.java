/*
 * Declares the five billing calls and carries them across a Binder. Stub.asInterface hands back
 * the local object when the binder lives in this process, and otherwise wraps the binder in a
 * Proxy. The Proxy writes the interface token, the api version, the package name and then each
 * call's own arguments into a parcel, transacts, and reads back an int or an optional bundle.
 * Stub.onTransact reads the same fields in the same order and calls the matching method. Both
 * sides must agree on the transaction codes and on argument order, or every later read falls out
 * of step.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The in-app billing (version 3) service interface the app binds to, written out as its AIDL
 * compiler would write it.
 */
public interface IInAppBillingService extends IInterface {

    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {
        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
        /**
         * The codes run consecutively upward from FIRST_CALL_TRANSACTION. onTransact's range check
         * depends on isBillingSupported being the lowest and consumePurchase the highest, so a new
         * call only reaches the switch once that bound is widened.
         */
        static final int TRANSACTION_isBillingSupported = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_getSkuDetails = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getBuyIntent = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getPurchases = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_consumePurchase = IBinder.FIRST_CALL_TRANSACTION + 4;

        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface in asInterface
            // finds it, and in-process callers skip parceling altogether.
            attachInterface(this, DESCRIPTOR);
        }

        public static IInAppBillingService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // Non-null only when the binder object was created in this process and attached with
            // the same descriptor.
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IInAppBillingService) {
                return (IInAppBillingService) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The framework's descriptor query is answered with DESCRIPTOR straight away, without
            // reading anything from data.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Any code outside the five calls, for example FIRST_CALL_TRANSACTION + 5, goes to
            // Binder's default handling instead of the switch.
            if (code < TRANSACTION_isBillingSupported || code > TRANSACTION_consumePurchase) {
                return super.onTransact(code, data, reply, flags);
            }
            // enforceInterface throws when the caller's token differs from DESCRIPTOR. apiVersion
            // and packageName are then read once for every call, because Proxy.call always writes
            // them first.
            data.enforceInterface(DESCRIPTOR);
            int apiVersion = data.readInt();
            String packageName = data.readString();
            switch (code) {
                case TRANSACTION_isBillingSupported:
                    reply.writeNoException();
                    // The one remaining argument is the billing type string.
                    reply.writeInt(isBillingSupported(apiVersion, packageName, data.readString()));
                    return true;
                case TRANSACTION_getSkuDetails: {
                    String type = data.readString();
                    // A leading int of 1 marks a bundle that follows and 0 marks null, the same
                    // flag that writeBundle and Proxy.call use.
                    Bundle skus = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                    writeBundle(reply, getSkuDetails(apiVersion, packageName, type, skus));
                    return true;
                }
                case TRANSACTION_getBuyIntent:
                    // Java evaluates arguments left to right, so the three strings are read in the
                    // order sku, type, developerPayload, matching the order the Proxy wrote them.
                    writeBundle(reply, getBuyIntent(apiVersion, packageName, data.readString(), data.readString(),
                            data.readString()));
                    return true;
                case TRANSACTION_getPurchases:
                    writeBundle(reply, getPurchases(apiVersion, packageName, data.readString(), data.readString()));
                    return true;
                // Only consumePurchase can reach here, because the range check leaves five codes
                // and the other four have their own cases.
                default:
                    reply.writeNoException();
                    reply.writeInt(consumePurchase(apiVersion, packageName, data.readString()));
                    return true;
            }
        }

        /**
         * writeNoException goes first so that the Proxy's readException sees success. It is
         * followed by the 1/0 presence flag and, when the flag is 1, the bundle itself.
         */
        private static void writeBundle(Parcel reply, Bundle result) {
            reply.writeNoException();
            if (result != null) {
                reply.writeInt(1);
                result.writeToParcel(reply, 0);
            } else {
                reply.writeInt(0);
            }
        }

        /**
         * Built by asInterface only when the binder belongs to another process; each method turns
         * its call into one transact on mRemote.
         */
        private static class Proxy implements IInAppBillingService {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returns the remote binder rather than this object, so asInterface on the result
                // finds the same remote service.
                return mRemote;
            }

            /**
             * Every argument after the shared header is written in order. A Bundle gets a 1 flag
             * before its contents, and anything else is cast to String, so only String or Bundle
             * values may be passed. The data parcel is recycled here. The reply is returned
             * unrecycled and must go to readBundle or readInt, which recycle it.
             */
            private Parcel call(int code, int apiVersion, String packageName, Object... args) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(apiVersion);
                    data.writeString(packageName);
                    for (Object arg : args) {
                        if (arg instanceof Bundle) {
                            data.writeInt(1);
                            ((Bundle) arg).writeToParcel(data, 0);
                        } else {
                            data.writeString((String) arg);
                        }
                    }
                    mRemote.transact(code, data, reply, 0);
                    // Rethrows an exception that the remote side wrote into the reply in place of
                    // writeNoException.
                    reply.readException();
                    return reply;
                } finally {
                    data.recycle();
                }
            }

            /**
             * The finally block returns the reply to the parcel pool even when creating the bundle
             * throws.
             */
            private static Bundle readBundle(Parcel reply) {
                try {
                    return reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                }
            }

            private static int readInt(Parcel reply) {
                try {
                    return reply.readInt();
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException {
                // type goes after the header, matching the single readString on the Stub side.
                return readInt(call(TRANSACTION_isBillingSupported, apiVersion, packageName, type));
            }

            @Override
            public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
                    throws RemoteException {
                return readBundle(call(TRANSACTION_getSkuDetails, apiVersion, packageName, type, skusBundle));
            }

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                    String developerPayload) throws RemoteException {
                return readBundle(call(TRANSACTION_getBuyIntent, apiVersion, packageName, sku, type, developerPayload));
            }

            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
                    throws RemoteException {
                return readBundle(call(TRANSACTION_getPurchases, apiVersion, packageName, type, continuationToken));
            }

            @Override
            public int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException {
                return readInt(call(TRANSACTION_consumePurchase, apiVersion, packageName, purchaseToken));
            }
        }
    }
}
