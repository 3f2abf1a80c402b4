/*
 * Mirrors up to ten HED device slots held on a gateway as per-slot labels (name, active, detected,
 * temperature) and keeps them in step with local HedDevice objects. Every read or write goes
 * through sendQueued, which fails at once in demo mode, sends directly when the connection is
 * available, and otherwise parks the request until a background connect drains the queue.
 * sendMessage arms a per-attempt timer that retries through sendQueued. Device-list and
 * active-device loads let concurrent callers share one running load, and the manager observes each
 * device it stores so that local changes are written back.
 */
package com.bosch.rrc.app.nefit.hed;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;

import com.bosch.rrc.app.common.GatewayClient;
import com.bosch.rrc.app.common.JsonParser;
import com.bosch.rrc.app.common.Profile;
import com.bosch.rrc.app.common.ProfileManager;
import com.bosch.rrc.app.common.RrcGatewayManager;
import com.bosch.rrc.app.util.Logger;
import com.bosch.rrc.app.util.UiHelper;
import com.bosch.rrc.wear.library.timer.TickCounter;
import com.bosch.tt.bosch.control.R;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

public class HedDeviceManager implements Observer {
    private static final String logTag = HedDeviceManager.class.getSimpleName();

    /**
     * Per-attempt reply timeout. With maxRetries 4 a request gets up to five attempts (retry 0 to
     * 4), so a silent gateway fails the callback after at least 100 s.
     */
    private static final Integer requestTimeoutMs = 20 * 1000; // 20 secs
    private static final Integer maxRetries = 4;
    /**
     * Number of slots: valid ids are 0 to 9, and loadDeviceList reads each one in turn.
     */
    private static final Integer maxDevices = 10;

    /**
     * Indexed by device id, and a null entry is a free slot. loadDeviceList replaces the whole
     * array before reading, so the list stays empty until replies arrive.
     */
    private HedDevice[] devices = new HedDevice[maxDevices];
    /**
     * The phone's own device, with id -1. It is never put into devices, and update treats id < 0
     * as not yet placed in a slot.
     */
    private HedDevice ownDevice = null;

    private Context context;
    private Profile boundUnit;
    private ProfileManager deviceStore;
    private GatewayClient connection;
    private RrcGatewayManager session;

    /**
     * While a load runs, extra callers are only queued in the matching callback queue, and the
     * flush of that single load answers them all.
     */
    private boolean devicesLoading = false;
    private boolean activeLoading = false;
    private LinkedBlockingQueue<ResultCallback> deviceListCallbacks = new LinkedBlockingQueue<ResultCallback>();
    private LinkedBlockingQueue<ResultCallback> activeCallbacks = new LinkedBlockingQueue<ResultCallback>();

    /**
     * Requests waiting for the connection. sending stays true from the start of a connect attempt
     * until the drain loop finds this queue empty or the connect fails, so enqueue starts a new
     * connect task only when none is in progress.
     */
    private LinkedBlockingQueue<Runnable> pendingRequests = new LinkedBlockingQueue<Runnable>();
    private boolean sending = false;
    /**
     * Set once the connection callback has been added, so it is registered only once.
     */
    private boolean callbackRegistered = false;

    public HedDeviceManager(Context context, Profile boundUnit) {
        this.context = context;
        this.deviceStore = ProfileManager.getInstance(context);
        this.boundUnit = boundUnit;

        this.connection = new GatewayClient();
        resetConnection();

        this.session = RrcGatewayManager.getInstance(context);
    }

    /**
     * A null request only starts a connect cycle and queues nothing.
     */
    private synchronized void enqueue(Runnable request) {
        if (request != null) {
            pendingRequests.offer(request);
        }

        if (!sending) {
            sending = true;

            new AsyncTask<Void, Void, Void>() {
                @Override protected Void doInBackground(Void... params) {
                    try {
                        // The connection callback is added once. Later cycles only call connect
                        // again and rely on that same callback to drain the queue.
                        if (!callbackRegistered) {
                            callbackRegistered = true;
                            connection.addConnectionCallback(new GatewayClient.ConnectionCallback() {
                                @Override
                                public void onConnected() {
                                    // Takes each request off the queue before it runs, until the queue is empty.
                                    while (true) {
                                        Runnable command;
                                        // Polling and clearing sending happen under the manager
                                        // lock that enqueue also holds. A request offered before
                                        // the empty poll is therefore still drained, and one
                                        // offered after it sees sending false and starts a new
                                        // cycle. Each command runs outside the lock.
                                        synchronized (HedDeviceManager.this) {
                                            command = pendingRequests.poll();
                                            if (command == null) {
                                                sending = false;
                                                break;
                                            }
                                        }
                                        command.run();
                                    }
                                }

                                @Override
                                public void onDisconnected() {

                                }
                            });
                        }

                        connection.connect(context, boundUnit.getSerialNumber(), boundUnit.getAccessCode(), boundUnit.getPassword());
                        // If connect leaves no usable connection, sending is cleared so the next
                        // enqueue tries again. Queued requests stay queued, and their 120 s
                        // timeouts in sendQueued still run.
                        if (!connection.isAvailable()) {
                            synchronized (HedDeviceManager.this) {
                                sending = false;
                            }
                        }

                    } catch (Exception ex) {
                        // Any exception during the attempt also clears sending and leaves the
                        // queue intact.
                        ex.printStackTrace();
                        synchronized (HedDeviceManager.this) {
                            sending = false;
                        }
                    }
                    return null;
                }
            }.execute();
        }
    }

    /**
     * Sends one message and starts a reply timer. The index is not sent but copied into the
     * HedResponse, which is how loadDeviceList knows which slot a reply belongs to.
     */
    private void sendMessage(
        final int index,
        final int type,
        final String ref,
        final String value,
        final ResultCallback<HedResponse> callback,
        final int retry) {
        final TickCounter waitTimer = new TickCounter(requestTimeoutMs, 1,
            new TickCounter.TickListener() {
                @Override public void onProgress(long millisLeft, long progress) {}

                @Override
                public void onFinished() {
                    // Resends go back through sendQueued with retry + 1, so they are also parked
                    // if the connection dropped. For example, the timer for retry 3 schedules
                    // retry 4, and retry 4's timeout fails the callback.
                    if (retry < maxRetries) {
                        Logger.debug(logTag, String.format("sendMessageForResponse: %s, Retries: %d/%d", ref, retry + 1, maxRetries));
                        sendQueued(index, type, ref, value, callback, retry + 1);
                    }
                    else {
                        Logger.debug(logTag, String.format("sendMessageForResponse failed: %s", ref));

                        if (callback != null) {
                            callback.onFailure();
                        }
                    }
                }
        }).start();

        connection.sendMessageWithListener(
            type,
            ref,
            value,
            new GatewayClient.MessageListener() {
                @Override public void onMessage(String response, String rawResponse) {
                    // A reply stops the timer of the attempt that sent it before the callback
                    // runs.
                    waitTimer.stop();

                    if (callback != null) {
                        callback.onSuccess(new HedResponse(index, response, rawResponse));
                    }
                }
            });
    }

    /**
     * Labels are resource format strings filled with the device id, so each slot has its own name,
     * active, detected and temperature label.
     */
    final String getActiveLabel(final HedDevice device) {
        return String.format(context.getString(R.string.xmpp_hed_userprofile_x_active), device.getId());
    }

    final String getDetectedLabel(final HedDevice device) {
        return String.format(context.getString(R.string.xmpp_hed_userprofile_x_detected), device.getId());
    }

    /**
     * Returns the lowest free index, for example 2 when slots 0 and 1 are taken and 2 is null, or
     * -1 when every slot is taken.
     */
    final Integer findFreeSlot() {
        for (int i = 0; i < maxDevices; ++i) {
            if (devices[i] == null) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Index form, used by loadDeviceList before any HedDevice exists for the slot.
     */
    private String getNameLabel(final int index) {
        return String.format(context.getString(R.string.xmpp_hed_userprofile_x_name), index);
    }

    private String getNameLabel(final HedDevice device) {
        return String.format(context.getString(R.string.xmpp_hed_userprofile_x_name), device.getId());
    }

    final String getTemperatureLabel(final HedDevice device) {
        return String.format(context.getString(R.string.xmpp_hed_userprofile_x_temperature), device.getId());
    }

    /**
     * The waiting callbacks move to a local queue, and devicesLoading is cleared before any of
     * them is called. A callback that starts a new load therefore joins that new load instead of
     * being answered by this flush. Every waiter gets the same outcome.
     */
    private void flushDeviceListCallbacks(boolean success, final HedDeviceManager deviceManager) {
        LinkedBlockingQueue<ResultCallback> callbacks = new LinkedBlockingQueue<ResultCallback>();
        deviceListCallbacks.drainTo(callbacks);
        deviceListCallbacks.clear();
        devicesLoading = false;

        if (success) {
            for (ResultCallback callback : callbacks) {
                if (callback != null) {
                    callback.onSuccess(deviceManager);
                }
            }
        }
        else {
            for (ResultCallback callback : callbacks) {
                if (callback != null) {
                    callback.onFailure();
                }
            }
        }

        callbacks.clear();
    }

    /**
     * Same pattern as flushDeviceListCallbacks, for active-device waiters; on success every waiter
     * receives the same device.
     */
    private void flushActiveCallbacks(boolean success, final HedDevice activeDevice) {
        LinkedBlockingQueue<ResultCallback> callbacks = new LinkedBlockingQueue<ResultCallback>();
        activeCallbacks.drainTo(callbacks);
        activeCallbacks.clear();
        activeLoading = false;

        if (success) {
            for (ResultCallback callback : callbacks) {
                if (callback != null) {
                    callback.onSuccess(activeDevice);
                }
            }
        }
        else {
            for (ResultCallback callback : callbacks) {
                if (callback != null) {
                    callback.onFailure();
                }
            }
        }

        callbacks.clear();
    }

    /**
     * Starts a chain of four reads: name, then active, detected and temperature. Each link is a
     * callback object that issues the next request, and the chain ends in NameSaveCallback
     * configuring the device.
     */
    private void loadDeviceDetails(final HedDevice device, final ResultCallback<HedDevice> callback) {
        sendRequest(3, getNameLabel(device), "", new ActiveStepCallback(this, device, callback));
    }

    private HedDevice getOrCreateOwnDevice() {
        // The own device is created once and observed, so its changes reach update.
        if (ownDevice == null) {
            ownDevice = new HedDevice(-1);
            ownDevice.addObserver(this);
        }

        // An empty name falls back to the phone model.
        if (ownDevice.getName().isEmpty()) {
            ownDevice.setSanitizedName(Build.MODEL);
        }

        // Reset on every call, so the own device is always returned as not connected.
        ownDevice.setConnected(false);

        return ownDevice;
    }

    /**
     * Writes the active flag as on/off. When the device is connected, a second write sets the
     * option label to "on", and a read-back must parse as on for success. When it is not
     * connected, success follows the first write. Every failure along the way reaches callback,
     * which may be null.
     */
    final void setActive(final HedDevice device, final ResultCallback callback) {
        postStringValue(
            getActiveLabel(device),
            UiHelper.toOnOff(device.isConnected()),
            new ResultCallback() {
                @Override
                public void onSuccess(Object value) {
                    if (device.isConnected()) {
                        postStringValue(
                            context.getString(R.string.xmpp_hed_option),
                            "on",
                            new ResultCallback() {
                                @Override
                                public void onSuccess(Object value) {
                                    sendRequest(3, context.getString(R.string.xmpp_hed_option), "", new ResultCallback<HedResponse>() {
                                        @Override public void onFailure() {
                                            if (callback != null) {
                                                callback.onFailure();
                                            }
                                        }

                                        @Override public void onSuccess(HedResponse reply) {
                                            // For example, a read-back that parses as off fails
                                            // the call even though both writes succeeded.
                                            if (UiHelper.parseOnOff(JsonParser.parseValueString(reply.getValue()))) {
                                                if (callback != null) {
                                                    callback.onSuccess(null);
                                                }
                                            }
                                            else if (callback != null) {
                                                callback.onFailure();
                                            }
                                        }
                                    });
                                }

                                @Override
                                public void onFailure() {
                                    if (callback != null) {
                                        callback.onFailure();
                                    }
                                }
                            });
                    }
                    else if (callback != null) {
                        callback.onSuccess(null);
                    }
                }

                @Override
                public void onFailure() {
                    if (callback != null) {
                        callback.onFailure();
                    }
                }
            });
    }

    final void writeDetected(final HedDevice device, final ResultCallback callback) {
        postStringValue(getDetectedLabel(device), UiHelper.toOnOff(device.isDetected()), callback);
    }

    final void writeName(final HedDevice device, final ResultCallback callback) {
        postStringValue(getNameLabel(device), device.getName(), callback);
    }

    final void writeTemperature(final HedDevice device, final ResultCallback callback) {
        postValue(getTemperatureLabel(device), device.getTemperatureSensor().getValue(), callback, 0);
    }

    /**
     * Wraps the value as {"value": value} and sends it as a type-2 message on index 0. A JSON
     * error fails the callback without sending. attempt becomes the retry count.
     */
    private void postValue(final String label, final Object value, final ResultCallback callback, final int attempt) {
        JSONObject root = new JSONObject();
        try {
            root.put("value", value);
        } catch (JSONException e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onFailure();
            }
            return;
        }

        sendQueued(
            0,
            2,
            label,
            root.toString(),
            callback,
            attempt);
    }

    private void postStringValue(final String label, final String value, final ResultCallback callback) {
        postValue(label, value, callback, 0);
    }

    /**
     * Keeps the caller's index, whereas sendRequest always uses 0.
     */
    private void postRequest(final int index, final int type, final String ref, final String value, final ResultCallback<HedResponse> callback) {
        sendQueued(index, type, ref, value, callback, 0);
    }

    /**
     * Routes every request: demo mode fails it at once, an available connection sends it now, and
     * otherwise it waits in the pending queue.
     */
    private void sendQueued(
        final int index,
        final int type,
        final String ref,
        final String value,
        final ResultCallback<HedResponse> callback,
        final int retry) {

        if (session.isDemoMode()) {
            if (callback != null) {
                callback.onFailure();
            }
        }
        else if (!connection.isAvailable()) {
            // new Handler() binds to the calling thread's Looper, so this branch needs a thread
            // that has one. If the queued command has not run within 120 s, the timeout
            // disconnects and fails the request; running the command removes the timeout first.
            final Handler timeoutPlanner = new Handler();
            final Runnable timeout = new Runnable() {
                @Override public void run() {
                    connection.disconnect();

                    if (callback != null) {
                        callback.onFailure();
                    }
                }
            };

            timeoutPlanner.postDelayed(timeout, 120 * 1000L);

            enqueue(new Runnable() {
                @Override public void run() {
                    timeoutPlanner.removeCallbacks(timeout);

                    sendMessage(
                        index,
                        type,
                        ref,
                        value,
                        callback,
                        retry);
                }
            });
        }
        else {
            sendMessage(
                index,
                type,
                ref,
                value,
                callback,
                retry);
        }
    }

    /**
     * Always index 0. The callers here use type 3 with an empty value and read the value from the
     * reply.
     */
    final void sendRequest(final int type, final String ref, final String value, final ResultCallback<HedResponse> callback) {
        sendQueued(0, type, ref, value, callback, 0);
    }

    /**
     * Stores the index both in the current profile, when it is the bound unit, and in the stored
     * profile with the bound unit's serial. -1 means no slot, which getActiveDevice answers with
     * the own device.
     */
    final void setDeviceIndex(final int index) {
        Profile current = deviceStore.getCurrentProfile();

        if (current.equals(boundUnit)) {
            current.setHedIndex(index);
        }

        Profile existing = deviceStore.findBySerialNumber(boundUnit.getSerialNumber());

        if (existing != null) {
            existing.setHedIndex(index);
        }
    }

    /**
     * Same two targets as setDeviceIndex, for the stored name that getActiveDevice compares
     * against.
     */
    final void setDeviceName(final String name) {
        Profile current = deviceStore.getCurrentProfile();

        if (current.equals(boundUnit)) {
            current.setHedName(name);
        }

        Profile existing = deviceStore.findBySerialNumber(boundUnit.getSerialNumber());

        if (existing != null) {
            existing.setHedName(name);
        }
    }

    /**
     * A stored device is observed so its changes reach update, and null frees the slot.
     */
    final synchronized void setDevice(final int index, final HedDevice device) {
        if (device != null) {
            device.addObserver(this);
        }

        devices[index] = device;
    }

    /**
     * Reads the name label of each slot one after another, 0 through 9, filling devices as replies
     * arrive. A second caller during a load only waits for this one.
     */
    private void loadDeviceList(final ResultCallback callback) {
        if (!devicesLoading) {
            devicesLoading = true;
            deviceListCallbacks.offer(callback);
            devices = new HedDevice[maxDevices];

            postRequest(
                0,
                3,
                getNameLabel(0),
                "",
                new ResultCallback<HedResponse>() {
                    @Override
                    public void onSuccess(HedResponse reply) {
                        final String name = JsonParser.parseValueString(reply.getValue());
                        final int index = reply.getIndex();

                        // An empty or missing name leaves the slot free. For example, slot 4
                        // replying "Kitchen" stores HedDevice(4, "Kitchen") and then asks for slot
                        // 5.
                        if (name == null || name.equals("")) {
                            setDevice(index, null);
                        }
                        else {
                            setDevice(index, new HedDevice(reply.getIndex(), name));
                        }

                        // The reply for slot 9 ends the load. The same callback object is passed
                        // for the next slot, so the chain advances by the index carried back in
                        // each reply.
                        if (index == maxDevices - 1) {
                            flushDeviceListCallbacks(true, null);
                        }
                        else {
                            final int nextIndex = index + 1;
                            postRequest(
                                nextIndex,
                                3,
                                getNameLabel(nextIndex),
                                "",
                                this);
                        }
                    }

                    @Override
                    public void onFailure() {
                        // A failure at any slot fails all waiters, and the later slots stay null.
                        flushDeviceListCallbacks(false, null);
                    }
                });
        }
        else {
            deviceListCallbacks.offer(callback);
        }
    }

    /**
     * Resolves which device this phone is. It answers synchronously when no stored profile or no
     * HED index exists, and otherwise answers after reading the stored slot.
     */
    public void getActiveDevice(final ResultCallback<HedDevice> callback) {
        // This local shadows the field: it is the stored profile for the bound unit's serial.
        Profile boundUnit = deviceStore.findBySerialNumber(this.boundUnit.getSerialNumber());

        if (boundUnit == null) {
            callback.onSuccess(getOrCreateOwnDevice());
        }
        else {
            final Integer hedIndex = boundUnit.getHedIndex();
            final String hedName = boundUnit.getHedName();

            if (hedIndex >= 0) {
                if (!activeLoading) {
                    activeLoading = true;
                    activeCallbacks.offer(callback);
                    final HedDevice device = new HedDevice(hedIndex);

                    loadDeviceDetails(device, new ResultCallback<HedDevice>() {
                        @Override public void onFailure() {
                            flushActiveCallbacks(false, null);

                        }

                        @Override public void onSuccess(HedDevice active) {
                            // The slot counts as this phone's only while its name still matches
                            // the stored one. For example, a stored "Hall" against a slot now
                            // reading "Attic" clears the stored index and name and returns a fresh
                            // own device.
                            if (active.getName().equals(hedName)) {
                                setDevice(hedIndex, active);
                                flushActiveCallbacks(true, active);
                            }
                            else {
                                setDeviceIndex(-1);
                                setDeviceName("");
                                ownDevice = null;
                                flushActiveCallbacks(true, getOrCreateOwnDevice());
                            }
                        }
                    });
                }
                else {
                    activeCallbacks.offer(callback);
                }
            }
            else {
                callback.onSuccess(getOrCreateOwnDevice());
            }
        }
    }

    /**
     * Once the list is loaded, reports id-to-name for every named slot. For each unnamed slot it
     * also reads the active flag and, when that flag is on, writes active off and an empty name.
     * These clean-up requests do not hold back the result.
     */
    public void loadDevices(final ResultCallback<Map<Integer, String>> callback) {
        loadDeviceList(new ResultCallback() {
            @Override public void onSuccess(Object deviceManager) {
                final Map<Integer, String> knownDevices = new HashMap<Integer, String>();

                for (int i = 0; i < maxDevices; ++i) {
                    final HedDevice device = devices[i];

                    if (device != null && !device.getName().equals("")) {
                        knownDevices.put(device.getId(), device.getName());
                    }
                    else {
                        final HedDevice newDevice = new HedDevice(i, "");
                        newDevice.setConnected(false);

                        sendRequest(
                            3,
                            getActiveLabel(newDevice),
                            "",
                            new ResultCallback<HedResponse>() {
                                @Override public void onFailure() {}

                                @Override
                                public void onSuccess(HedResponse reply) {
                                    if (UiHelper.parseOnOff(JsonParser.parseValueString(reply.getValue()))) {
                                        setActive(newDevice, null);
                                        writeName(newDevice, null);
                                    }
                                }
                            });
                    }
                }

                callback.onSuccess(knownDevices);
            }

            @Override public void onFailure() {
                callback.onFailure();
            }
        });
    }

    /**
     * id must be a slot index, and an empty slot is only logged. Otherwise the device is marked
     * inactive and nameless before its slot is freed.
     */
    public void removeDevice(final int id) {
        HedDevice device = devices[id];

        if (device == null) {
            Logger.debug(logTag, String.format("==> ERROR couldn't remove HED device with index='%s'", id));
        }
        else {
            device.setActive(false, null);
            device.setName("");
            setDevice(id, null);
        }
    }

    /**
     * Called on construction, and again when HedDeviceRegistry hands out an existing manager.
     */
    public void resetConnection() {
        connection.resetWatchdog();
    }

    /**
     * Writes each reported change of a slotted device back to its label. The own device (id < 0)
     * only reacts to an active change, which starts adding it to a free slot.
     */
    @Override
    public void update(Observable observable, Object data) {
        final HedDevice device = (HedDevice)observable;
        final String key = (String)data;

        switch (key) {
            case "KEY_TEMPERATURE_CHANGED":
                if (device.getId() >= 0) {
                    writeTemperature(device, null);
                }
                break;
            case "KEY_NAME_CHANGED":
                if (device.getId() >= 0) {
                    // When the renamed slot is the current profile's HED index, the stored name is
                    // updated too, so getActiveDevice keeps matching it.
                    if (device.getId() == deviceStore.getCurrentProfile().getHedIndex()) {
                        setDeviceName(device.getName());
                    }

                    writeName(device, null);
                }
                break;
            case "KEY_DETECTED_CHANGED":
                if (device.getId() >= 0) {
                    writeDetected(device, null);
                }
                break;
            // The name is written before the active flag. On success, a device that is now
            // disconnected loses its name, and if it was the current profile's device the own
            // device is dropped and the stored index cleared. The device's callbacks are flushed
            // on success and failed on failure.
            case "KEY_ACTIVE_CHANGED":
                if (device.getId() >= 0) {
                    writeName(device, null);
                    setActive(device, new ResultCallback() {
                        @Override
                        public void onFailure() {
                            device.failCallbacks();
                        }

                        @Override
                        public void onSuccess(Object deviceManager) {
                            if (!device.isConnected()) {
                                device.setName("");

                                if (device.getId() == deviceStore.getCurrentProfile().getHedIndex()) {
                                    if (ownDevice != null) {
                                        ownDevice.deleteObserver(HedDeviceManager.this);
                                        ownDevice = null;
                                    }

                                    setDeviceIndex(-1);
                                }
                            }

                            device.flushCallbacks();
                        }
                    });
                }
                else {
                    // A fresh list load runs first, so AddDeviceCallback picks a free slot from
                    // current gateway data.
                    loadDeviceList(new AddDeviceCallback(this, device));
                }
                break;
        }
    }

    /**
     * One reply: index is the slot of the request, value the parsed response and detail the raw
     * response, which no getter exposes.
     */
    static class HedResponse {
        private int index;
        private String value;
        private String detail;

        public HedResponse(final int index, final String value, final String detail) {
            this.index = index;
            this.value = value;
            this.detail = detail;
        }

        public int getIndex() {
            return index;
        }

        public String getValue() {
            return value;
        }
    }
}
