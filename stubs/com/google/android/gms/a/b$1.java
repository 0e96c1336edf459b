// Stands in for the delegate-created listener of Play services' dynamic lifecycle helper
// (com.google.android.gms.a.b$1, which b names as a class of its own): once the delegate exists it
// is stored in the helper, the actions waiting for it are run and dropped, and the saved state is let go.
package com.google.android.gms.a;

class b$1<T extends a> implements h<T> {
    private final b<T> helper;

    b$1(b<T> helper) {
        this.helper = helper;
    }

    @Override
    public void login(T delegate) {
        helper.login = delegate;
        if (helper.registration != null) {
            for (c action : helper.registration) {
                action.login(helper.login);
            }
            helper.registration.clear();
        }
        helper.userId = null;
    }
}
