package app.signin;

import android.os.Parcel;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;

public abstract class SignInCallbacksStub extends w0.b_2 implements SignInCallbacks
{
    public SignInCallbacksStub()
    {
        // Interface descriptor for this binder; it must match the caller's descriptor exactly.
        super("com.google.android.gms.signin.internal.ISignInCallbacks");
    }

    @Override
    protected final boolean y(int code, Parcel data, Parcel reply, int flags) {
        // Each handled code reads its arguments from data in the sender's order before replying; 5
        // and unknown codes return false.
        switch(code) {
            case 3:
                ConnectionResult connectionResult = (ConnectionResult)w0.c_2.a(data, ConnectionResult.CREATOR);
                SignInResult signInResult = (SignInResult)w0.c_2.a(data, SignInResult.CREATOR);
                w0.c_2.b(data);
                reply.writeNoException();
                return true;
            case 4:
            case 6:
                Status status = (Status)w0.c_2.a(data, Status.CREATOR);
                w0.c_2.b(data);
                reply.writeNoException();
                return true;
            case 5:
            default:
                return false;
            case 7:
                // Argument order must match the sender: the status first, then the account.
                Status accountStatus = (Status)w0.c_2.a(data, Status.CREATOR);
                GoogleSignInAccount account = (GoogleSignInAccount)w0.c_2.a(data, GoogleSignInAccount.CREATOR);
                w0.c_2.b(data);
                reply.writeNoException();
                return true;
            case 8:
                SignInResponse response = (SignInResponse)w0.c_2.a(data, SignInResponse.CREATOR);
                w0.c_2.b(data);
                // onSignInResponse runs before the reply is written, so if it throws,
                // writeNoException is never reached.
                onSignInResponse(response);
                reply.writeNoException();
                return true;
            case 9:
                AuthResultList resultList = (AuthResultList)w0.c_2.a(data, AuthResultList.CREATOR);
                w0.c_2.b(data);
                reply.writeNoException();
                return true;
        }
    }
}
