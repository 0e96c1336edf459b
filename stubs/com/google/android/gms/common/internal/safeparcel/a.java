// Stands in for Play services' safe-parcel reader (com.google.android.gms.common.internal.safeparcel.a),
// reading what safeparcel.c writes (its header layout is described there).
package com.google.android.gms.common.internal.safeparcel;

import android.os.Parcel;
import android.os.Parcelable;

public final class a {
    private a() {
    }

    /** Reads an object header; returns the position where the object ends. */
    public static int validateObjectHeader(Parcel in) {
        int header = readHeader(in);
        int size = size(in, header);
        int start = in.dataPosition();
        if (getFieldId(header) != c.OBJECT_ID) {
            throw new b("Expected object header. Got 0x" + Integer.toHexString(header), in);
        }
        int end = start + size;
        if (end < start || end > in.dataSize()) {
            throw new b("Size read is invalid start=" + start + " end=" + end, in);
        }
        return end;
    }

    /** Reads a field header. */
    public static int readHeader(Parcel in) {
        return in.readInt();
    }

    /** The field id of a header. */
    public static int getFieldId(int header) {
        return header & 0xffff;
    }

    /** Reads an int field. */
    public static int readInt(Parcel in, int header) {
        int size = size(in, header);
        if (size != 4) {
            throw new b("Expected size 4 got " + size + " (0x" + Integer.toHexString(size) + ")", in);
        }
        return in.readInt();
    }

    /** Reads a parcelable field; null when the field is empty. */
    public static <T extends Parcelable> T createParcelable(Parcel in, int header, Parcelable.Creator<T> creator) {
        int size = size(in, header);
        int start = in.dataPosition();
        if (size == 0) {
            return null;
        }
        T value = creator.createFromParcel(in);
        in.setDataPosition(start + size);
        return value;
    }

    /** Skips a field the reader does not know. */
    public static void skipUnknownField(Parcel in, int header) {
        int size = size(in, header);
        in.setDataPosition(in.dataPosition() + size);
    }

    private static int size(Parcel in, int header) {
        int bits = header >>> 16;
        return bits == c.SIZE_FOLLOWS ? in.readInt() : bits;
    }
}
