// Stands in for the in-app billing helper's setup listener (com.a.a.a.a.h, OnIabSetupFinishedListener).
package com.a.a.a.a;

public interface h {
    void login(j result);
}
