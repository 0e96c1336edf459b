// Stands in for the in-app billing helper's multi-consume listener (com.a.a.a.a.f, OnConsumeMultiFinishedListener).
package com.a.a.a.a;

import java.util.List;

public interface f {
    void login(List<l> purchases, List<j> results);
}
