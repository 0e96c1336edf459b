package com.google.android.gms.a;

import android.os.Bundle;

import java.util.LinkedList;

public abstract class b<T extends a> {
    T login;
    Bundle userId;
    LinkedList<c> registration;
    private final h<T> contactId = new b$1(this);

    public b() {
    }

    /**
     * Returns null until login is assigned, because the constructor leaves it unset.
     */
    public T login() {
    	return login;
    }
}
