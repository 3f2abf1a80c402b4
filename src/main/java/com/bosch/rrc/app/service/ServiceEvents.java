/*
 * Callbacks reporting whether an asynchronous TransportService operation succeeded or failed.
 */
package com.bosch.rrc.app.service;

public interface ServiceEvents {

    void onSuccess();

    void onFailure();
}
