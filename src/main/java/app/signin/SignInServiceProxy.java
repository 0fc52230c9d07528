package app.signin;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.common.internal.IAccountAccessor;

public final class SignInServiceProxy extends w0.a_2 {
    SignInServiceProxy(IBinder binder) {
        super(binder, "com.google.android.gms.signin.internal.ISignInService");
    }

    /**
     * Transaction codes 7, 9 and 12 and the order of written arguments must match the service
     * side.
     */
    public final void requestSignOut(int sessionId) throws RemoteException {
        Parcel parcel = this.a();
        parcel.writeInt(sessionId);
        this.d(7, parcel);
    }

    /**
     * Written in parameter order: the accessor first, then the int, then the boolean.
     */
    public final void saveDefaultAccount(IAccountAccessor accountAccessor, int resolveAccount, boolean useDefault) throws RemoteException {
        Parcel parcel = this.a();
        w0.c_2.e(parcel, accountAccessor);
        parcel.writeInt(resolveAccount);
        w0.c_2.c(parcel, useDefault);
        this.d(9, parcel);
    }

    public final void signIn(SignInRequest request, SignInCallbacks callbacks) throws RemoteException {
        Parcel parcel = this.a();
        w0.c_2.d(parcel, request);
        w0.c_2.e(parcel, callbacks);
        this.d(12, parcel);
    }
}
