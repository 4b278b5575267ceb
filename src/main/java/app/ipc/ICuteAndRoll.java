/*
 * Defines a two-method binder interface and the code that carries its calls between processes. A
 * service subclasses Stub and implements notifyEvent and showText. A client passes the service's
 * IBinder to asInterface and gets back either the object itself, when it is in the same process,
 * or a Proxy2. Proxy2 writes each call's token and arguments into a Parcel and sends them under a
 * transaction code. Stub.onTransact checks the token, reads the arguments back in the same order
 * and dispatches to the implementation, so both sides must share DESCRIPTOR and the codes.
 */
package app.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ICuteAndRoll extends IInterface {

    void notifyEvent(int type,
                     long userId,
                     boolean close,
                     float progress,
                     double progress2,
                     String content) throws RemoteException;

    void showText(String text) throws RemoteException;

    abstract class Stub extends Binder implements ICuteAndRoll {

        /**
         * Codes start at FIRST_CALL_TRANSACTION so they stay clear of system codes such as
         * INTERFACE_TRANSACTION; onTransact switches on these exact values.
         */
        static final int TRANSACTION_notifyEvent = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_showText = IBinder.FIRST_CALL_TRANSACTION + 1;
        private static final String DESCRIPTOR = "com.blibee.util.ICuteAndRoll";

        public Stub() {
            // Registering under DESCRIPTOR lets queryLocalInterface on this binder return the stub
            // itself, which is how asInterface avoids a proxy inside one process.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static ICuteAndRoll asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iIn = obj.queryLocalInterface(DESCRIPTOR);
            // A local object is used directly, so calls are plain method calls with no parceling.
            if (((iIn != null) && (iIn instanceof ICuteAndRoll))) {
                return ((ICuteAndRoll) iIn);
            }
            return new ICuteAndRoll.Stub.Proxy2(obj);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_notifyEvent:
                    // enforceInterface reads the token written by writeInterfaceToken and throws
                    // if it differs, before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    // Reads must follow Proxy2's write order exactly (int, long, int for the
                    // boolean, float, double, string), or every later value shifts. Any nonzero
                    // int gives true.
                    int type = data.readInt();
                    long userId = data.readLong();
                    boolean close = data.readInt() != 0;
                    float progress = data.readFloat();
                    double progress2 = data.readDouble();
                    String content = data.readString();
                    this.notifyEvent(type, userId, close, progress, progress2, content);
                    // Proxy2 reads this marker with readException, which rethrows an exception if
                    // one was written in its place.
                    reply.writeNoException();
                    return true;
                case TRANSACTION_showText:
                    data.enforceInterface(DESCRIPTOR);
                    String text = data.readString();
                    this.showText(text);
                    reply.writeNoException();
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy2 implements ICuteAndRoll {

            private IBinder remote;

            Proxy2(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public void notifyEvent(int type,
                                    long userId,
                                    boolean close,
                                    float progress,
                                    double progress2,
                                    String content) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(type);
                    _data.writeLong(userId);
                    _data.writeInt(((close == true) ? 1 : 0));
                    _data.writeFloat(progress);
                    _data.writeDouble(progress2);
                    _data.writeString(content);
                    // Flags 0 makes the call synchronous, so the caller blocks until the remote
                    // onTransact has filled the reply.
                    remote.transact(Stub.TRANSACTION_notifyEvent, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    // The finally block returns both parcels to the pool even when transact or
                    // readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void showText(String text) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(text);
                    remote.transact(Stub.TRANSACTION_showText, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }
        }
    }
}
