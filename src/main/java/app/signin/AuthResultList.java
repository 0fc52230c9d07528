/*
 * Parcelable value holding a string list and a label, written in the safe-parcel format as fields
 * 1 and 2; AuthResultListCreator reads the same ids back to rebuild it.
 */
package app.signin;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import java.util.List;

public final class AuthResultList extends AbstractSafeParcelable {
    private final List items;
    private final String label;
    public static final Parcelable.Creator<AuthResultList> CREATOR = new AuthResultListCreator();

    public AuthResultList(List items, String label) {
        this.items = items;
        this.label = label;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // The field ids must match the creator's switch cases; with false, a null value writes no
        // field, so the creator leaves it null.
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeStringList(parcel, 1, this.items, false);
        SafeParcelWriter.writeString(parcel, 2, this.label, false);
        SafeParcelWriter.finishObjectHeader(parcel, start);
    }
}
