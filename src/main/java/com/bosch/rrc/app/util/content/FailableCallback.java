/*
 * Adds onUnavailable, which RequestQueue calls when the content file isn't set yet.
 */
package com.bosch.rrc.app.util.content;

public interface FailableCallback<T> extends ResultCallback<T> {
    void onUnavailable();
}
