/*
 * Binder interface whose one call hands a SignInResponse to the app.
 */
package app.signin;

import android.os.IInterface;

public interface SignInCallbacks extends IInterface {
    void onSignInResponse(SignInResponse response);
}
