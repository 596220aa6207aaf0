/*
 * Static adapters over SafeParcelReader for parsing a SafeParcelable. A caller reads the object
 * header to learn the end position, then reads field headers in a loop. It sends each field id to
 * readString, readStringList or skipField until the parcel position reaches that end, and finally
 * calls ensureAtEnd.
 */
package parcel;

import android.os.Parcel;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import java.util.ArrayList;

/**
 * Reads the field-tagged parcels of Play services (SafeParcelable) under the names the app uses.
 */
public class ParcelReader {

    /** Reads the object header and returns the position where the object ends. */
    public static int readObjectHeader(Parcel parcel) {
        return SafeParcelReader.validateObjectHeader(parcel);
    }

    /** Reads the header of the next field. */
    public static int readHeader(Parcel parcel) {
        return SafeParcelReader.readHeader(parcel);
    }

    /** The field id held in a field header. */
    public static int getFieldId(int header) {
        return SafeParcelReader.getFieldId(header);
    }

    public static ArrayList<String> readStringList(Parcel parcel, int header) {
        return SafeParcelReader.createStringList(parcel, header);
    }

    public static String readString(Parcel parcel, int header) {
        return SafeParcelReader.createString(parcel, header);
    }

    /** Moves past a field the reader does not know. */
    public static void skipField(Parcel parcel, int header) {
        // Skipping unknown ids keeps the reader in step with parcels that carry fields it does not
        // parse.
        SafeParcelReader.skipUnknownField(parcel, header);
    }

    /** Throws when reading did not stop exactly at end. */
    public static void ensureAtEnd(Parcel parcel, int end) {
        SafeParcelReader.ensureAtEnd(parcel, end);
    }
}
