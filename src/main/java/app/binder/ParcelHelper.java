/*
 * Writes and reads binder call arguments in one shared layout. A nullable parcelable is an int
 * flag, 0 for null or 1 followed by the object's own fields; a boolean is an int 1 or 0; an
 * interface is sent as its binder. enforceNoDataAvail lets a reader check that it has used up
 * every byte of the call.
 */
package app.binder;

import android.os.BadParcelableException;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcel helpers for the binder calls: a nullable parcelable is written as a 0/1 flag first.
 */
public final class ParcelHelper {

    private ParcelHelper() {
    }

    /**
     * Reads the flag that writeTypedObject writes. A 0 gives null without calling the creator, and
     * any other value, not only 1, makes the creator read the object at the current position.
     */
    public static <T extends Parcelable> T readTypedObject(Parcel parcel, Parcelable.Creator<T> creator) {
        return parcel.readInt() == 0 ? null : creator.createFromParcel(parcel);
    }

    // Every argument must have been read.
    public static void enforceNoDataAvail(Parcel parcel) {
        // dataAvail counts the bytes between the read position and the end, so this check only
        // works after the last argument has been read; one unread int leaves 4.
        int left = parcel.dataAvail();
        if (left > 0) {
            throw new BadParcelableException("Parcel data not fully consumed, unread size: " + left);
        }
    }

    public static void writeBoolean(Parcel parcel, boolean value) {
        parcel.writeInt(value ? 1 : 0);
    }

    public static void writeTypedObject(Parcel parcel, Parcelable value) {
        if (value == null) {
            parcel.writeInt(0);
        } else {
            parcel.writeInt(1);
            value.writeToParcel(parcel, 0);
        }
    }

    public static void writeStrongInterface(Parcel parcel, IInterface value) {
        // A null interface is written as a null binder.
        parcel.writeStrongBinder(value == null ? null : value.asBinder());
    }
}
