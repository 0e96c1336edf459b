// Stands in for Play services' safe-parcel writer (com.google.android.gms.common.internal.safeparcel.c).
// An object is a header (the object id, then its size) followed by fields; each field is a header int
// (field id in the low 16 bits, payload size in the high 16 bits, or 0xffff there and the size in the
// next int) followed by its payload. The reader is safeparcel.a.
package com.google.android.gms.common.internal.safeparcel;

import android.os.Parcel;
import android.os.Parcelable;

public final class c {
    /** Id of an object header. */
    static final int OBJECT_ID = 0x4f45;
    /** Size bits meaning "the size follows in the next int". */
    static final int SIZE_FOLLOWS = 0xffff;

    private c() {
    }

    /** Begins an object; returns the position to hand to finishObjectHeader when it is written. */
    public static int beginObjectHeader(Parcel out) {
        return beginField(out, OBJECT_ID);
    }

    /** Finishes the object or field begun at start by filling in its size. */
    public static void finishObjectHeader(Parcel out, int start) {
        int end = out.dataPosition();
        out.setDataPosition(start - 4);
        out.writeInt(end - start);
        out.setDataPosition(end);
    }

    public static void writeInt(Parcel out, int id, int value) {
        out.writeInt((4 << 16) | id);
        out.writeInt(value);
    }

    /** A parcelable field; a null one is written as an empty field only when writeNull. */
    public static void writeParcelable(Parcel out, int id, Parcelable value, int flags, boolean writeNull) {
        if (value == null) {
            if (writeNull) {
                out.writeInt(id);
            }
            return;
        }
        int start = beginField(out, id);
        value.writeToParcel(out, flags);
        finishObjectHeader(out, start);
    }

    private static int beginField(Parcel out, int id) {
        out.writeInt((SIZE_FOLLOWS << 16) | id);
        out.writeInt(0);
        return out.dataPosition();
    }
}
