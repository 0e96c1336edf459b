// Stands in for the plural-formatting compat library's formatter (com.util.plurals.compat.PluralFormatter):
// it hands each call on to Resources.getQuantityString, which picks the plural form for the locale.
package com.util.plurals.compat;

import android.content.res.Resources;

public class PluralFormatter {
    private final Resources resources;

    /** Declares the exceptions the callers catch; the platform formatter needs no lookup that fails. */
    public PluralFormatter(Resources resources) throws NoSuchMethodException, SecurityException {
        this.resources = resources;
    }

    public String getQuantityString(int id, int quantity, Object... formatArgs) {
        return resources.getQuantityString(id, quantity, formatArgs);
    }
}
