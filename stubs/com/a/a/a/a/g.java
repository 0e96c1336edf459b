// Stands in for the in-app billing helper's purchase listener (com.a.a.a.a.g, OnIabPurchaseFinishedListener).
package com.a.a.a.a;

public interface g {
    void login(j result, l purchase);
}
