/*
 * Reports readiness and a typed value from an asynchronous content lookup.
 */
package com.bosch.rrc.app.util.content;

public interface ResultCallback<T> {
    void onReady();
    void onValue(T value);
}
