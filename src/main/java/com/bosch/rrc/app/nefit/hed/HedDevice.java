/*
 * Models one device's HED state as an Observable: its id, display name, connected and detected
 * flags, and a setpoint temperature. The methods that notify (setActive, setDetected, setName,
 * setTemperatureListener) pass one of the KEY_ constants as the data argument, so observers can
 * tell the changes apart. setConnected, configure, setId and setSanitizedName change state without
 * notifying. setActive queues its callback until flushCallbacks or failCallbacks is called.
 */
package com.bosch.rrc.app.nefit.hed;

import android.os.Build;

import com.bosch.rrc.wear.library.model.temperature.SetpointTemperature;
import com.bosch.rrc.wear.library.model.temperature.TemperatureValue;

import java.util.Observable;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * OBSERVABLE
 * EVENTS:
 *  - Device name changed
 *  - Active Changed
 *
 */
public class HedDevice extends Observable {

    public static final String KEY_ACTIVE_CHANGED = "KEY_ACTIVE_CHANGED";
    public static final String KEY_DETECTED_CHANGED = "KEY_DETECTED_CHANGED";
    public static final String KEY_NAME_CHANGED = "KEY_NAME_CHANGED";
    public static final String KEY_TEMPERATURE_CHANGED = "KEY_TEMPERATURE_CHANGED";

    /**
     * Field initializers run before this body. The name therefore already defaults to the
     * sanitized device model, and the sensor exists when its value is set to 18.0.
     */
    public HedDevice(final Integer id) {
        this.id = id;
        this.temperatureSensor.setValueFromDisplay(18.0f);
    }

    public HedDevice(final Integer id, final String name) {
        this.id = id;
        this.temperatureSensor.setValueFromDisplay(18.0f);
        this.deviceName = name;
    }

    /**
     * Removes every character that is not an ASCII letter, digit or whitespace, trims the result,
     * then keeps at most 14 characters. For example, 'Living Room #2!' becomes 'Living Room 2' and
     * 'Kitchen Tablet One' becomes 'Kitchen Tablet'.
     */
    private String sanitizeName(final String name){
        String sanitizedName = name.replaceAll("[^a-zA-Z0-9\\s]", "").trim();
        return sanitizedName.length() >= 14 ? sanitizedName.substring(0, 14) : sanitizedName;
    }

    private static final String TAG = HedDevice.class.getSimpleName();

    private String deviceName = sanitizeName(Build.MODEL);
    private boolean connected = false;
    private boolean detected = false;

    private SetpointTemperature temperatureSensor = SetpointTemperature.createDefault();

    /**
     * -1 marks a device without an id; setDetected refuses to act while the id is -1.
     */
    private Integer id = -1;

    /**
     * Holds the callbacks queued by setActive until flushCallbacks or failCallbacks answers them.
     */
    private LinkedBlockingQueue<ResultCallback<HedDevice>> pendingCallbacks = new LinkedBlockingQueue<>();

    private void notifyChange(final String key){
        setChanged();
        notifyObservers(key);
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return deviceName;
    }

    public SetpointTemperature getTemperatureSensor() {
        return temperatureSensor;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isDetected() {
        return detected;
    }

    public void setConnected(final boolean active) {
        this.connected = active;
    }

    public void configure(final String name,
                          final boolean active,
                          final boolean detected,
                          final TemperatureValue temperature){
        this.deviceName = name;
        this.connected = active;
        this.detected = detected;
        this.temperatureSensor.setFrom(temperature);
    }

    public void setSanitizedName(final String name){
        this.deviceName = sanitizeName(name);
    }

    public void flushCallbacks(){
        // The queue is drained into a local copy first, so each waiting callback is answered once.
        // Callbacks queued while these run stay in the queue for the next flush.
        LinkedBlockingQueue<ResultCallback<HedDevice>> callbacks = new LinkedBlockingQueue<>();
        pendingCallbacks.drainTo(callbacks);
        for(ResultCallback<HedDevice> callback : callbacks){
            callback.onSuccess(this);
        }
    }

    /**
     * Every queued callback is told that the change failed, then the queue is emptied.
     */
    public void failCallbacks(){
        LinkedBlockingQueue<ResultCallback<HedDevice>> callbacks = new LinkedBlockingQueue<>();
        pendingCallbacks.drainTo(callbacks);
        for(ResultCallback<HedDevice> callback : callbacks){
            callback.onFailure();
        }
    }

    /**
     * The flag changes before observers are notified, so an observer reading isConnected sees the
     * new value. The callback is not answered here; it stays queued.
     */
    public void setActive(final Boolean active, final ResultCallback<HedDevice> callback) {
        this.connected = active;

        if(callback != null){
            this.pendingCallbacks.offer(callback);
        }
        notifyChange(KEY_ACTIVE_CHANGED);
    }

    public void setDetected(final Boolean detected, final ResultCallback<Boolean> callback){

        if(id == -1 || !connected){
            // Only an active device with an id can set detected
            callback.onFailure();
        }
        else{
            // The flag is updated before the notification and before the callback, and the
            // callback receives the same value.
            this.detected = detected;
            notifyChange(KEY_DETECTED_CHANGED);
            if(callback != null){
                callback.onSuccess(detected);
            }
        }
    }

    public void setId(final Integer id){
        this.id = id;
    }

    /**
     * Unlike setSanitizedName, this stores the name unchanged and notifies observers with
     * KEY_NAME_CHANGED.
     */
    public void setName(final String newName){
        this.deviceName = newName;
        notifyChange(KEY_NAME_CHANGED);
    }

    /**
     * The existing sensor object is kept and updated through setFrom rather than replaced, so
     * references obtained earlier from getTemperatureSensor still point to the live sensor.
     */
    public void setTemperatureListener(final TemperatureValue temperature){
        this.temperatureSensor.setFrom(temperature);
        notifyChange(KEY_TEMPERATURE_CHANGED);
    }
}
