// Stands in for the in-app billing helper's result (com.a.a.a.a.j, IabResult).
package com.a.a.a.a;

public class j {
    private final int response;
    private final String message;

    public j(int response, String message) {
        this.response = response;
        this.message = message;
    }

    /** isSuccess. */
    public boolean userId() {
        return response == d.RESULT_OK;
    }

    @Override
    public String toString() {
        // The sample IabResult adds the response's description to its message; this stub prints
        // only the response number.
        return "IabResult: " + message + " (response " + response + ")";
    }
}
