/*
 * Exposes a constant copied from bh and fourteen private fields through getters, each of which
 * reads a field with a different name. No code in the class assigns the fields, so every getter
 * returns its field's default.
 */
package com.google.android.gms.ads.search;

import com.google.android.gms.internal.bh;

/**
 * Getter names do not match the fields they return. For example, abstract_() reads id and
 * contactId() reads abstract_, so check the body before renaming.
 */
public final class a {
    /**
     * Copies bh.DEVICE_ID_EMULATOR, so code using this class reaches the value without referring
     * to bh.
     */
    public static final String DEVICE_ID_EMULATOR = bh.DEVICE_ID_EMULATOR;
    private String РѕРїР;
    private String imageId;
    /**
     * Read by continue_(), while the method name() returns for_.
     */
    private int name;
    private int registration;
    private int userId;
    private int contactId;
    private int id;
    private int abstract_;
    private int for_;
    /**
     * Read by switch_(), not by the method Р(), which returns РѕРїР instead.
     */
    private int Р;
    private int switch_;
    private String giftId;
    private int new_;
    private int continue_;

    /**
     * Sets nothing, so every field starts at 0 or null.
     */
    public a() {
    }

    public int abstract_() {
        return id;
    }

    public int contactId() {
        return abstract_;
    }

    public int continue_() {
        return name;
    }

    public int userId() {
        return registration;
    }

    public String Р() {
        return РѕРїР;
    }

    public int registration() {
        return contactId;
    }

    public int giftId() {
        return switch_;
    }

    public String new_() {
        return giftId;
    }

    public int login() {
        return userId;
    }

    public int id() {
        return continue_;
    }

    public int imageId() {
        return new_;
    }

    public int name() {
        return for_;
    }

    public int switch_() {
        return Р;
    }

    public String for_() {
        return imageId;
    }
}
