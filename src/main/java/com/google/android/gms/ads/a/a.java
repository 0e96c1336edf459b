/*
 * Declares five accessors, returning a Date, a Location, a boolean, a set of strings and an int,
 * with no implementation here.
 */
package com.google.android.gms.ads.a;

import android.location.Location;

import java.util.Date;
import java.util.Set;

/**
 * Accessors only, with no setters declared.
 */
public interface a {
    Date login();

    Location contactId();

    boolean abstract_();

    Set<String> registration();
    
    int userId();
}
