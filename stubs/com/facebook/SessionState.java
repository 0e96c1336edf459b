// Stands in for the Facebook SDK's session states (com.facebook.SessionState).
package com.facebook;

public enum SessionState {
    /**
     * Only OPENED exists here; the SDK also has CREATED, OPENING, CLOSED and other states.
     */
    OPENED
}
