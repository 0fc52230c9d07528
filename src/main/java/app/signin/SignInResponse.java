/*
 * A response that carries no fields: it writes an empty safe-parcel object. Its creator accepts an
 * object holding any fields by skipping each one up to the end its header states, so a sender that
 * adds fields can still be parsed.
 */
package app.signin;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class SignInResponse extends AbstractSafeParcelable {
    public static final Parcelable.Creator<SignInResponse> CREATOR = new Parcelable.Creator<SignInResponse>() {
        @Override
        public SignInResponse createFromParcel(Parcel parcel) {
            // validateObjectHeader reads the object's header and returns the position where the
            // object ends. The loop stops there, and ensureAtEnd rejects a parse that overran it.
            int end = SafeParcelReader.validateObjectHeader(parcel);
            // No field is read here; whatever the sender wrote is skipped.
            while (parcel.dataPosition() < end) {
                SafeParcelReader.skipUnknownField(parcel, SafeParcelReader.readHeader(parcel));
            }
            SafeParcelReader.ensureAtEnd(parcel, end);
            return new SignInResponse();
        }

        @Override
        public SignInResponse[] newArray(int size) {
            // Only sizes the array; its slots stay null.
            return new SignInResponse[size];
        }
    };

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        SafeParcelWriter.finishObjectHeader(parcel, SafeParcelWriter.beginObjectHeader(parcel));
    }
}
