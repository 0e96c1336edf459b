/*
 * Holds one name and phone number that can be invited, plus a selection flag. The flag starts as
 * true, so every new contact begins selected until setSelected or toggleSelected changes it.
 */
package com.talbevan.meet4u;

public class InviteContact {

    private String name;
    private String phone;
    private boolean selected = true;

    public InviteContact(String name, String phone) {
        this.name = name;
        this.phone = phone;
    }

    public String getName() {
        return name;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

    public void toggleSelected() {
        selected = !selected;
    }

    public String getPhone() {
        return phone;
    }
}
