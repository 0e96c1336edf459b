// Stands in for the in-app billing helper's consume listener (com.a.a.a.a.e, OnConsumeFinishedListener).
package com.a.a.a.a;

public interface e {
    void login(l purchase, j result);
}
