package com.talbevan.meet4u;

import org.json.JSONArray;

/**
 * Contract between EditProfileFragment and each field's tracker.
 */
interface FieldChangeTracker {

    /**
     * Adds this field's changed values as JSON objects to fields.
     */
    void appendTo(JSONArray fields);

    /**
     * True when the field's current value differs from its starting value.
     */
    boolean hasChanges();

}
