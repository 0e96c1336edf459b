/*
 * Callback receiving the logged-in Profile once login finishes.
 */
package com.talbevan.meet4u;

import com.talbevan.meet4u.server.Profile;

public interface LoginCallback {

    void onLogin(Profile profile);

}
