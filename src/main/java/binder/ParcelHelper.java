/*
 * Gives Binder subclasses one place to read typed parcelables from a transaction Parcel.
 */
package binder;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.internal.base.zac;

/**
 * Reads the parcelables of a Binder transaction.
 */
public class ParcelHelper {

    /**
     * Reads a parcelable written after a presence flag: null when the flag is 0.
     */
    public static <T extends Parcelable> T readTyped(Parcel parcel, Parcelable.Creator<T> creator) {
        return zac.zaa(parcel, creator);
    }
}
