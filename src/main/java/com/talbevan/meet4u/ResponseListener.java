/*
 * Callback with one method that receives a result named by a string key.
 */
package com.talbevan.meet4u;

public interface ResponseListener {

    void onResult(String key);

}
