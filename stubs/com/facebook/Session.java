// Stands in for the Facebook SDK's login session (com.facebook.Session). There is no Facebook
// login here: a session opens only when a test's own call has made one with a token
// (new Session(token) + setActiveSession); otherwise openActiveSession leaves the user signed out.
package com.facebook;

import android.app.Activity;

import java.util.List;

public class Session {
    private static Session activeSession;

    private final String accessToken;

    /** A session already signed in with the given access token. */
    public Session(String accessToken) {
        // The SDK's Session is built from a Context and gets its token by logging in; this one
        // takes the token as given.
        this.accessToken = accessToken;
    }

    public static synchronized void setActiveSession(Session session) {
        activeSession = session;
    }

    /**
     * Opens the active session: the callback hears OPENED when a signed-in session was set,
     * and nothing otherwise (no login UI exists to ask the user). Returns the active session, or null.
     */
    public static Session openActiveSession(Activity activity, boolean allowLoginUI, List<String> permissions,
            StatusCallback callback) {
        Session session;
        synchronized (Session.class) {
            session = activeSession;
        }
        // Here allowLoginUI and permissions are ignored, where the SDK would show its login UI
        // when that is allowed.
        if (session != null && session.accessToken != null && callback != null) {
            callback.call(session, SessionState.OPENED, null);
        }
        return session;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }
}
