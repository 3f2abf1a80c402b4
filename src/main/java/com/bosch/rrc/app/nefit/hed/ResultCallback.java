/*
 * Generic asynchronous result: onSuccess delivers a value of type T, and onFailure reports failure
 * without one.
 */
package com.bosch.rrc.app.nefit.hed;

public interface ResultCallback<T> {

    void onSuccess(T result);
    void onFailure();
}
