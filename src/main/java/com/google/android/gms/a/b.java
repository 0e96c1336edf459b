package com.google.android.gms.a;

import android.os.Bundle;

import java.util.LinkedList;

public abstract class b<T extends a> {
    T delegate;
    Bundle savedState;
    LinkedList<c> pendingActions;
    private final h<T> onDelegateCreated = new h<T>() {
        /**
         * Stores the new delegate, runs and drops the actions that waited for it, and lets the
         * saved state go.
         */
        @Override
        public void login(T created) {
            delegate = created;
            if (pendingActions != null) {
                for (c action : pendingActions) {
                    action.login(delegate);
                }
                pendingActions.clear();
            }
            savedState = null;
        }
    };

    public b() {
    }

    /**
     * Returns null until the delegate is created, because the constructor leaves it unset.
     */
    public T getDelegate() {
    	return delegate;
    }
}
