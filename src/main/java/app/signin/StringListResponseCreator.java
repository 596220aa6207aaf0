/*
 * Rebuilds a zag object from a parcel written as tagged fields. Field 1 becomes the string list,
 * field 2 becomes the string, and any other field id is skipped.
 */
package app.signin;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.signin.internal.zag;

import java.util.ArrayList;

import parcel.ParcelReader;

public final class StringListResponseCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        // A field absent from the parcel leaves its value null in the result.
        ArrayList<String> list = null;
        String string = null;
        // end marks where this object's data stops, and the loop reads field headers until the
        // parcel position reaches it.
        int end = ParcelReader.readObjectHeader(parcel);

        while (parcel.dataPosition() < end) {
            int header = ParcelReader.readHeader(parcel);
            switch (ParcelReader.getFieldId(header)) {
                case 1:
                    list = ParcelReader.readStringList(parcel, header);
                    break;

                case 2:
                    string = ParcelReader.readString(parcel, header);
                    break;

                default:
                    ParcelReader.skipField(parcel, header);
                    break;
            }
        }

        ParcelReader.ensureAtEnd(parcel, end);
        return new zag(list, string);
    }

    @Override
    public final Object[] newArray(int size) {
        return new zag[size];
    }
}
