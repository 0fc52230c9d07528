package app.signin;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

public final class SignInResult extends p0.a_2 {
    private int resultCode;

    private Intent data;

    final int statusCode;

    public static final Parcelable.Creator<SignInResult> CREATOR = new SignInResultCreator();

    /**
     * Package-private constructor; statusCode is final while resultCode and data are not.
     */
    SignInResult(int statusCode, int resultCode, Intent data) {
        this.statusCode = statusCode;
        this.resultCode = resultCode;
        this.data = data;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int start = p0.c_2.a(parcel);
        // Field numbers 1 to 3 identify each value; any reader must match on these same numbers.
        p0.c_2.g(parcel, 1, this.statusCode);
        p0.c_2.g(parcel, 2, this.resultCode);
        p0.c_2.j(parcel, 3, this.data, flags, false);
        p0.c_2.b(parcel, start);
    }
}
