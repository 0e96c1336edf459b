// Stands in for the in-app billing helper's inventory listener (com.a.a.a.a.i, QueryInventoryFinishedListener).
package com.a.a.a.a;

public interface i {
    void login(j result, k inventory);
}
