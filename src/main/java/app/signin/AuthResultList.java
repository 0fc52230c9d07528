package app.signin;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public final class AuthResultList extends p0.a_2 {
    private final List items;
    private final String label;
    public static final Parcelable.Creator<AuthResultList> CREATOR = new AuthResultListCreator();

    public AuthResultList(List items, String label) {
        this.items = items;
        this.label = label;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int start = p0.c_2.a(parcel);
        // Field 1 holds items and field 2 the label; AuthResultListCreator reads them back by
        // these numbers.
        p0.c_2.l(parcel, 1, this.items, false);
        p0.c_2.k(parcel, 2, this.label, false);
        p0.c_2.b(parcel, start);
    }
}
