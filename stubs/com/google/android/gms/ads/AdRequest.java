// Stands in for Google Play services' ad request (com.google.android.gms.ads.AdRequest) and its Builder.
package com.google.android.gms.ads;

import java.util.Date;

public final class AdRequest {
    private final int gender;
    private final Date birthday;

    private AdRequest(Builder builder) {
        gender = builder.gender;
        birthday = builder.birthday;
    }

    /**
     * Unlike the Play services Builder, this stub offers only setGender and setBirthday.
     */
    public static final class Builder {
        private int gender;
        private Date birthday;

        public Builder() {
        }

        /** 0 unknown, 1 male, 2 female. */
        public Builder setGender(int gender) {
            this.gender = gender;
            return this;
        }

        public Builder setBirthday(Date birthday) {
            this.birthday = birthday;
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
