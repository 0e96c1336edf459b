/*
 * Turns a Parcel into a ConnectionResult and back in the safe-parcel format. The writer emits
 * fields 1 to 3 inside an object header, and the reader walks the fields by id until the header's
 * end, so both sides must keep the same ids and types. newArray only allocates an array of nulls
 * of the requested size.
 */
package com.google.android.gms.common;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.b;
import com.google.android.gms.common.internal.safeparcel.c;

/**
 * An implementation of {@link Parcelable.Creator} for {@link ConnectionResult}.
 */
public class a implements Parcelable.Creator {

    @Override
    public Object createFromParcel(Parcel in) {
        return login(in);
    }

    public ConnectionResult login(Parcel in) {
        int versionCode = 0;
        // The returned position marks where this object's fields stop, and the loop below reads
        // until it.
        int end = com.google.android.gms.common.internal.safeparcel.a.validateObjectHeader(in);
        PendingIntent pendingIntent = null;
        int errorCode = 0;
        while (in.dataPosition() < end) {
            int header = com.google.android.gms.common.internal.safeparcel.a.readHeader(in);
            switch (com.google.android.gms.common.internal.safeparcel.a.getFieldId(header)) {
                case 1:
                    versionCode = com.google.android.gms.common.internal.safeparcel.a.readInt(in, header);
                    break;
                case 2:
                    errorCode = com.google.android.gms.common.internal.safeparcel.a.readInt(in, header);
                    break;
                case 3:
                    pendingIntent = com.google.android.gms.common.internal.safeparcel.a.createParcelable(in, header,
                            PendingIntent.CREATOR);
                    break;
                // Ids other than 1 to 3 go to skipUnknownField instead of failing the read.
                default:
                    com.google.android.gms.common.internal.safeparcel.a.skipUnknownField(in, header);
                    break;
            }
        }

        // Any final position other than end, including one past it after a field read, raises b
        // with the parcel.
        if (in.dataPosition() != end)
        {
            throw new b("Overread allowed size end=" + end, in);
        }

        // A field absent from the parcel keeps its default, so an empty object yields versionCode
        // 0, error code 0 and no resolution.
        return new ConnectionResult(versionCode, errorCode, pendingIntent);
    }

    @Override
    public Object[] newArray(int size) {
        return login(size);
    }

    public ConnectionResult[] login(int size) {
        return new ConnectionResult[size];
    }

    static void login(ConnectionResult obj, Parcel dest, int flags) {
        // finishObjectHeader needs the position returned here to close the same header.
        int headerPosition = c.beginObjectHeader(dest);
        c.writeInt(dest, 1, obj.versionCode);
        c.writeInt(dest, 2, obj.getErrorCode());
        c.writeParcelable(dest, 3, obj.getResolution(), flags, false);
        c.finishObjectHeader(dest, headerPosition);
    }
}
