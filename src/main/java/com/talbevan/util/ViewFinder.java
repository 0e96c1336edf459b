/*
 * Looks up a view by id in an activity, a dialog or a view tree and casts it to the type the
 * caller assigns it to; a wrong type fails with ClassCastException at the assignment, and an id
 * not found yields null.
 */
package com.talbevan.util;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

public final class ViewFinder {

    public static <V extends View> V find(final Activity activity, final int viewId) {
        return (V)activity.findViewById(viewId);
    }

    public static <V extends View> V find(final Dialog dialog, final int viewId) {
        return (V) dialog.findViewById(viewId);
    }

    public static <V extends View> V find(final View rootView, final int viewId) {
        return (V) rootView.findViewById(viewId);
    }

}
