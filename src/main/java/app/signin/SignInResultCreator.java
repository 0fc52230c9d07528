/*
 * Rebuilds a SignInResult from a safe-parcel object. Fields can come in any order and are matched
 * by field number: 1 is the status code, 2 the result code and 3 an optional Intent. A field that
 * isn't sent keeps its default of 0, 0 or null, and any other number is skipped. For example,
 * fields 9 and 2 (value 7) give status 0, result 7 and no data.
 */
package app.signin;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class SignInResultCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        int statusCode = 0;
        int resultCode = 0;
        Intent data = null;

        // Matched by the field numbers that SignInResult.writeToParcel writes.
        while(parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch(SafeParcelReader.getFieldId(header)) {
                case 1:
                    statusCode = SafeParcelReader.readInt(parcel, header);
                    break;
                case 2:
                    resultCode = SafeParcelReader.readInt(parcel, header);
                    break;
                case 3:
                    // The Intent is read by its own creator, within the size that the field's
                    // header gives.
                    data = SafeParcelReader.createParcelable(parcel, header, Intent.CREATOR);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
            }
        }

        SafeParcelReader.ensureAtEnd(parcel, end);
        return new SignInResult(statusCode, resultCode, data);
    }

    @Override
    public final Object[] newArray(int size) {
        // The creator is raw, so this returns SignInResult[] typed as Object[].
        return new SignInResult[size];
    }
}
