/*
 * Answers sign-in callback transactions arriving over Binder for the named interface descriptor,
 * decoding each by its transaction code. Every handled code reads its typed arguments in the order
 * the sender wrote them, checks that nothing is left in the parcel, and writes an empty
 * no-exception reply. Only code 8 passes its decoded SignInResponse on, to onSignInResponse.
 */
package app.signin;

import android.os.Parcel;

import app.binder.BinderStubBase;
import app.binder.ParcelHelper;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;

public abstract class SignInCallbacksStub extends BinderStubBase implements SignInCallbacks
{
    public SignInCallbacksStub()
    {
        // The descriptor identifies the interface this stub answers for and must match the token
        // the caller writes.
        super("com.google.android.gms.signin.internal.ISignInCallbacks");
    }

    @Override
    protected final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) {
        switch(code) {
            case 3:
                // Both objects must be read in this order before enforceNoDataAvail can check that
                // nothing follows them.
                ConnectionResult connectionResult = ParcelHelper.readTypedObject(data, ConnectionResult.CREATOR);
                SignInResult signInResult = ParcelHelper.readTypedObject(data, SignInResult.CREATOR);
                ParcelHelper.enforceNoDataAvail(data);
                reply.writeNoException();
                return true;
            case 4:
            case 6:
                Status status = ParcelHelper.readTypedObject(data, Status.CREATOR);
                ParcelHelper.enforceNoDataAvail(data);
                reply.writeNoException();
                return true;
            // Code 5 and any unlisted code return false without reading data or writing a reply.
            case 5:
            default:
                return false;
            case 7:
                Status accountStatus = ParcelHelper.readTypedObject(data, Status.CREATOR);
                GoogleSignInAccount account = ParcelHelper.readTypedObject(data, GoogleSignInAccount.CREATOR);
                ParcelHelper.enforceNoDataAvail(data);
                reply.writeNoException();
                return true;
            case 8:
                SignInResponse response = ParcelHelper.readTypedObject(data, SignInResponse.CREATOR);
                ParcelHelper.enforceNoDataAvail(data);
                // The response is handed on only after the parcel has been fully checked, and the
                // reply is written after the handler returns.
                onSignInResponse(response);
                reply.writeNoException();
                return true;
            case 9:
                AuthResultList resultList = ParcelHelper.readTypedObject(data, AuthResultList.CREATOR);
                ParcelHelper.enforceNoDataAvail(data);
                reply.writeNoException();
                return true;
        }
    }
}
