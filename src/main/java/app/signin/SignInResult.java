/*
 * Parcelable sign-in outcome carrying a status code, a result code and an optional Intent, written
 * in the safe-parcel format as fields 1, 2 and 3 in that order.
 */
package app.signin;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class SignInResult extends AbstractSafeParcelable {
    private int resultCode;

    private Intent data;

    final int statusCode;

    public static final Parcelable.Creator<SignInResult> CREATOR = new SignInResultCreator();

    SignInResult(int statusCode, int resultCode, Intent data) {
        this.statusCode = statusCode;
        this.resultCode = resultCode;
        this.data = data;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeInt(parcel, 1, this.statusCode);
        SafeParcelWriter.writeInt(parcel, 2, this.resultCode);
        // Passing flags through writes the nested Intent with the same parcel flags; false means a
        // null Intent writes no field at all.
        SafeParcelWriter.writeParcelable(parcel, 3, this.data, flags, false);
        SafeParcelWriter.finishObjectHeader(parcel, start);
    }
}
