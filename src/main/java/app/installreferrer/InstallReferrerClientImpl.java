package app.installreferrer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Talks to the Play Store's install referrer service over its binder interface.
 */
class InstallReferrerClientImpl extends InstallReferrerClient {
    private static final String SERVICE_PACKAGE = "com.android.vending";
    private static final String SERVICE_CLASS = "com.google.android.finsky.externalreferrer.GetInstallReferrerService";
    private static final String DESCRIPTOR = "com.google.android.finsky.externalreferrer.IGetInstallReferrerService";

    private final Context context;
    private IBinder service;
    private ServiceConnection connection;

    InstallReferrerClientImpl(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public void startConnection(final SetupListener listener) {
        if (isReady()) {
            listener.onSetupFinished();
            return;
        }
        Intent intent = new Intent().setComponent(new ComponentName(SERVICE_PACKAGE, SERVICE_CLASS));
        if (context.getPackageManager().queryIntentServices(intent, 0).isEmpty()) {
            listener.onSetupFailed(ResponseCode.SERVICE_UNAVAILABLE);
            return;
        }
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = binder;
                listener.onSetupFinished();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                service = null;
                listener.onSetupFailed(ResponseCode.SERVICE_DISCONNECTED);
            }
        };
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            connection = null;
            listener.onSetupFailed(ResponseCode.SERVICE_UNAVAILABLE);
        }
    }

    @Override
    public void endConnection() {
        if (connection != null) {
            context.unbindService(connection);
            connection = null;
        }
        service = null;
    }

    @Override
    public boolean isReady() {
        return service != null;
    }

    @Override
    public ReferrerDetails getInstallReferrer() throws RemoteException {
        if (!isReady()) {
            throw new IllegalStateException("Service not connected. Please start a connection before using the service.");
        }
        Bundle request = new Bundle();
        request.putString("package_name", context.getPackageName());
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            data.writeInt(1);
            request.writeToParcel(data, 0);
            service.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
            reply.readException();
            Bundle result = reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
            return new ReferrerDetails(result);
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
