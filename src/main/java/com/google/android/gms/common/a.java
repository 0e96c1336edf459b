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
        int firstValue = 0;
        int end = com.google.android.gms.common.internal.safeparcel.a.userId(in);
        PendingIntent pendingIntent = null;
        int secondValue = 0;
        while (in.dataPosition() < end) {
            int header = com.google.android.gms.common.internal.safeparcel.a.login(in);
            switch (com.google.android.gms.common.internal.safeparcel.a.login(header)) {
                case 1:
                    firstValue = com.google.android.gms.common.internal.safeparcel.a.continue_(in, header);
                    break;
                case 2:
                    secondValue = com.google.android.gms.common.internal.safeparcel.a.continue_(in, header);
                    break;
                case 3:
                    pendingIntent = com.google.android.gms.common.internal.safeparcel.a.login(in, header,
                            PendingIntent.CREATOR);
                    break;
                default:
                    com.google.android.gms.common.internal.safeparcel.a.userId(in, header);
                    break;
            }
        }

        if (in.dataPosition() != end)
        {
            throw new b("Overread allowed size end=" + end, in);
        }

        return new ConnectionResult(firstValue, secondValue, pendingIntent);
    }

    @Override
    public Object[] newArray(int size) {
        return login(size);
    }

    public ConnectionResult[] login(int size) {
        return new ConnectionResult[size];
    }

    static void login(ConnectionResult obj, Parcel dest, int flags) {
        int headerPosition = c.login(dest);
        c.login(dest, 1, obj.userId);
        c.login(dest, 2, obj.login());
        c.login(dest, 3, obj.userId(), flags, false);
        c.login(dest, headerPosition);
    }
}
