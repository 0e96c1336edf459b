/*
 * Maps each geographic level to its text value, and fromValue turns any string other than
 * "country" or "region", null included, into CITY.
 */
package com.talbevan.meet4u.server;

public enum GeoLevel {

    COUNTRY("country"),
    STATE("region"),
    CITY("city");
    private final String value;

    GeoLevel(String value) {
        this.value = value;
    }

    public static GeoLevel fromValue(String value) {
        return COUNTRY.getValue().equals(value) ? COUNTRY : (STATE.getValue().equals(value) ? STATE : CITY);
    }

    public String getValue() {
        return value;
    }
}
