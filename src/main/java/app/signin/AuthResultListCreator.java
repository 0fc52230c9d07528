package app.signin;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public final class AuthResultListCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = p0.b_2.r(parcel);
        // A field that is absent from the parcel leaves items or label null in the result.
        ArrayList items = null;
        String label = null;

        // Fields are matched by number, not by position, so their order in the parcel does not
        // matter.
        while(parcel.dataPosition() < end) {
            int header = p0.b_2.l(parcel);
            switch(p0.b_2.i(header)) {
                case 1:
                    items = p0.b_2.e(parcel, header);
                    break;
                case 2:
                    label = p0.b_2.d(parcel, header);
                    break;
                default:
                    p0.b_2.q(parcel, header);
            }
        }

        p0.b_2.h(parcel, end);
        return new AuthResultList(items, label);
    }

    @Override
    public final Object[] newArray(int size) {
        return new AuthResultList[size];
    }
}
