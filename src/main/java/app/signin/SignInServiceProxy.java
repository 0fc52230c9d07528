/*
 * Client-side Binder proxy for the named sign-in service interface. Each method obtains a parcel
 * that already carries the interface token and writes its arguments in a fixed order. It then
 * sends them with a fixed transaction code (7, 9 or 12) through transactAndReadException.
 */
package app.signin;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import app.binder.BinderProxyBase;
import app.binder.ParcelHelper;

import com.google.android.gms.common.internal.IAccountAccessor;

public final class SignInServiceProxy extends BinderProxyBase {
    SignInServiceProxy(IBinder binder) {
        super(binder, "com.google.android.gms.signin.internal.ISignInService");
    }

    public final void requestSignOut(int sessionId) throws RemoteException {
        Parcel parcel = this.obtainAndWriteInterfaceToken();
        parcel.writeInt(sessionId);
        this.transactAndReadException(7, parcel);
    }

    public final void saveDefaultAccount(IAccountAccessor accountAccessor, int resolveAccount, boolean useDefault) throws RemoteException {
        Parcel parcel = this.obtainAndWriteInterfaceToken();
        ParcelHelper.writeStrongInterface(parcel, accountAccessor);
        parcel.writeInt(resolveAccount);
        ParcelHelper.writeBoolean(parcel, useDefault);
        this.transactAndReadException(9, parcel);
    }

    public final void signIn(SignInRequest request, SignInCallbacks callbacks) throws RemoteException {
        Parcel parcel = this.obtainAndWriteInterfaceToken();
        // The request goes first and the callbacks binder second; the remote side must read them
        // in this same order.
        ParcelHelper.writeTypedObject(parcel, request);
        ParcelHelper.writeStrongInterface(parcel, callbacks);
        this.transactAndReadException(12, parcel);
    }
}
