/*
 * Rebuilds an AuthResultList from a safe-parcel by reading fields up to the end offset found in
 * the object header, taking id 1 as the string list and id 2 as the label.
 */
package app.signin;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import java.util.ArrayList;

public final class AuthResultListCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        ArrayList items = null;
        String label = null;

        // Fields may arrive in any order; an absent field stays null, and an unknown id is skipped
        // so it does not stop parsing.
        while(parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch(SafeParcelReader.getFieldId(header)) {
                case 1:
                    items = SafeParcelReader.createStringList(parcel, header);
                    break;
                case 2:
                    label = SafeParcelReader.createString(parcel, header);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
            }
        }

        SafeParcelReader.ensureAtEnd(parcel, end);
        return new AuthResultList(items, label);
    }

    @Override
    public final Object[] newArray(int size) {
        return new AuthResultList[size];
    }
}
