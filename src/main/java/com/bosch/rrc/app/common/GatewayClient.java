/*
 * Keeps one link to a gateway, over XMPP (connectionType 1) or HTTP (connectionType 2), and sends
 * requests through a MessageQueueThread. connect tries XMPP first while a DiscoveryThread looks
 * for an HTTP endpoint. If XMPP fails while Wi-Fi is up, connect switches to type 2 and calls
 * itself to wait for that endpoint. Send methods encode bodies with PayloadCodec and enqueue them;
 * the queue thread calls back onSend, which hands each request to whichever transport is active.
 * Replies from both transports come back through responseListener, are checked against the request
 * in flight and passed to listeners, and each reply resets the watchdog that otherwise tears
 * everything down.
 */
package com.bosch.rrc.app.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarException;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;

import com.bosch.rrc.app.common.RrcGatewayManager.ResultCallback;
import com.bosch.rrc.app.schedule.MessageRequest;
import com.bosch.rrc.app.util.Logger;
import com.bosch.rrc.wear.library.timer.TickCounter;

/**
 * Client to send messages to the gateway over xmpp or http
 */
public class GatewayClient {
    /* static vars */
    private final static String TAG = "m";

    /* instance vars */
    private ArrayList<MessageListener> messageListeners;

    /**
     * Null until initQueueThread runs, which connect does every time; isQueueInitialized only
     * tests this reference.
     */
    private MessageQueueThread messageQueue;
    /**
     * Volatile because onDeviceFound assigns it and the queue thread reads it inside onSend.
     */
    private volatile HttpRequester httpManager;

    private String serverName;
    /**
     * Created by connect; sends with a non-empty body dereference it, so connect must have run
     * first.
     */
    private PayloadCodec credentials;

    // 1: xmpp, 2: http
    private int connectionType;
    private boolean connected = false;
    /**
     * Monitor for pendingCallbacks and pendingCallback, which send methods, the queue thread and
     * getPendingCallback all touch.
     */
    private final Object lock = new Object();
    private DisconnectListener disconnectListener;
    private ArrayList<ConnectionCallback> connectionCallbacks;
    /**
     * Callback of the type 2 or 6 request now in flight, moved out of pendingCallbacks in onSend
     * and put back there when that request is retried.
     */
    private ResultCallback pendingCallback;
    /**
     * Keyed by request path, so a second send with the same path replaces the first callback
     * before it is sent.
     */
    private HashMap<String, ResultCallback> pendingCallbacks;
    private DiscoveryThread networkMonitor;
    /**
     * Replaced on each successful connect and reset on every reply; when it finishes, it clears
     * the get queue and calls disconnect.
     */
    private TickCounter watchdog;
    /**
     * Request last handed to a transport; handleResponse reads its attached listeners and then
     * sets it back to null.
     */
    private MessageRequest currentMessage;

    private volatile XmppConnectionManager xmppManager;

    /**
     * Both methods run in registration order, on the thread that calls connect or disconnect.
     */
    public interface ConnectionCallback {
        /**
         * called after the connection is established, just before the queue starts
         */
        void onConnected();

        /**
         * called on disconnect()
         */
        void onDisconnected();
    }

    /**
     * notifyFailure also calls this when a reply cannot be decoded or does not match the request
     * in flight, even if the link is still up.
     */
    public interface DisconnectListener {
        public void onDisconnect();
    }

    /**
     * response is the text decoded by PayloadCodec, and rawResponse is the payload as received.
     */
    public interface MessageListener {
        public void onMessage(String response, String rawResponse);
    }

    public void setDisconnectListener(DisconnectListener listener){
        this.disconnectListener = listener;
    }

    /**
     * Nothing checks for duplicates, so a callback added twice is called twice.
     */
    public void addConnectionCallback(ConnectionCallback listener){
        if(listener != null)
            connectionCallbacks.add(listener);
    }

    public void addMessageListener(MessageListener listener) {
        if (listener != null) {
            messageListeners.add(listener);
        }
    }

    /**
     * Abort all running connections; also triggered on watchdog timeout
     */
    public void disconnect() {
        // Stopping the watchdog first keeps its onFinished, which itself calls disconnect, from
        // starting a second teardown.
        if (watchdog != null) {
            watchdog.stop();
        }
        stopNetworkMonitor();
        // stopThread fails every pending callback through onClear and wakes the thread; join then
        // waits at most 2000 ms for the loop to end.
        if (isQueueInitialized()) {
            messageQueue.stopThread();
            try {
                messageQueue.join(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        for(int i = 0;i< connectionCallbacks.size(); i++) {
            ConnectionCallback cb = connectionCallbacks.get(i);
            cb.onDisconnected();
        }
        // For HTTP, the XMPP manager is dropped as well, and disconnectHttp puts connectionType
        // back to 1, so the next connect starts with XMPP.
        if (getConnectionType() == 1) {
            disconnectXmpp();
        } else if (getConnectionType() == 2) {
            disconnectXmpp();
            disconnectHttp();
        }
        connected = false;
    }

    /**
     * Wait until the http endpoint is known, at most 20 times 500 ms.
     */
    private void waitForHttp() {
        // start a timed wait on httpManager
        int attempts = 0;
        final int MAX_ATTEMPTS = 20;
        // Stops when an endpoint is set or after 20 waits; this.wait needs the monitor that
        // synchronized connect holds, and it releases that monitor while waiting, so other
        // synchronized calls can run. An interrupted wait does not count as an attempt.
        while (httpManager == null || !httpManager.hasEndpoint()) {
            if (attempts < MAX_ATTEMPTS) {
                try {
                    this.wait(500);
                    attempts++;
                    Logger.debug(TAG, "Wait nr. " + attempts + " and http is " + isHttpConnected());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                break;
            }
        }
    }

    /**
     * Disconnect the xmpp api safely
     */
    private void disconnectXmpp() {
        Logger.info(TAG, serverName + "- xmppConnectionManagerDisconnect");
        if (xmppManager != null) {
            // Setting the field to null right away makes isXmppConnected false even while the
            // async disconnect is still running.
            xmppManager.disconnectAsync();
            xmppManager = null;
        }
    }

    private void disconnectHttp() {
        Logger.info(TAG, serverName + "- httpConnectionManagerDisconnect");
        httpManager = null;
        connectionType = 1;
    }


    /**
     * Types 1, 2, 5 and 6 go to the priority queue, 3 to the get queue and 4 to the inferior
     * queue. Other types, and any request made while no transport is available, are not queued,
     * and a callback already stored for the path stays in pendingCallbacks.
     */
    private void enqueueMessage(MessageRequest mr) {
        switch (mr.getType()) {
            case 1:
            case 2:
            case 5:
            case 6:
                if (isAvailable()) {
                    // Creates the queue if needed and starts it if it has not started, because
                    // connect starts it only once a transport is up.
                    if (!isQueueInitialized()) {
                        initQueueThread();
                    }
                    startQueueIfNew();
                    messageQueue.addToPriorityQueueLast(mr);
                }
                break;
            case 3:
                if (isAvailable()) {
                    if (!isQueueInitialized()) {
                        initQueueThread();
                    }
                    startQueueIfNew();
                    messageQueue.addToGetQueueLast(mr);
                }
                break;
            case 4:
                if (isAvailable()) {
                    if (!isQueueInitialized()) {
                        initQueueThread();
                    }
                    startQueueIfNew();
                    messageQueue.addToInferiorQueueLast(mr);
                }
                break;
        }
    }

    public boolean isConnected(){
        return connected;
    }

    /**
     * Is any connection available?
     */
    public boolean isAvailable() {
        return isXmppConnected() || isHttpConnected();
    }

    public boolean isHttpConnected(){
        // Requiring connectionType to match means an endpoint found while in XMPP mode does not
        // count, so only one transport is ever reported as connected.
        return httpManager != null && httpManager.hasEndpoint() && connectionType == 2;
    }

    public boolean isXmppConnected(){
        return xmppManager != null && xmppManager.isConnected() && connectionType == 1;
    }

    public void resetWatchdog()  {
        if (watchdog != null) {
            watchdog.reset();
        }
    }

    /**
     * Send a plaintext alarm message to the gservice_alarm recipient.
     */
    public void sendAlarm(String message, ResultCallback callback) {
        // The callback is keyed by the message text, which also becomes the request path, so
        // onSend can find it again.
        if(callback != null){
            synchronized (lock){
                pendingCallbacks.put(message,callback);
            }
        }
        MessageRequest mr = new MessageRequest(6);
        mr.setRecipient("gservice_alarm");
        // A null or empty message leaves path and body unset. If encoding throws JarException, the
        // request is still queued, without a body.
        if (message != null && !message.equals("")) {
            try {
                mr.setPath(message);
                mr.setBody(credentials.encodeAlarm(message));
                Logger.info(TAG, "sendAlarmMessage -" + serverName + " : "
                        + message);
            } catch (JarException e) {
                e.printStackTrace();
            }
        }
        if (isAvailable()) {
            if (!isQueueInitialized()) {
                initQueueThread();
            }
            startQueueIfNew();
            messageQueue.addToPriorityQueueLast(mr);
        }
    }

    /**
     * Send a mail through rrc gateway smtp
     */
    public void sendEmail(String msg) {
        // Type 5 requests carry no callback and, like alarms, go straight to the priority queue.
        MessageRequest mr = new MessageRequest(5);
        mr.setRecipient("gservice_smtp");
        if (msg != null && !msg.equals("")) {
            try {
                mr.setBody(credentials.encodeEmail(msg));
                Logger.info(TAG, "sendEmailPut - " + serverName + " : "
                        + msg);
            } catch (JarException e) {
                e.printStackTrace();
            }
        }
        if (isAvailable()) {
            if (!isQueueInitialized()) {
                initQueueThread();
            }
            startQueueIfNew();
            messageQueue.addToPriorityQueueLast(mr);
        }
    }

    /**
     * onSend takes callbacks back out only for types 2 and 6; callbacks stored for other types
     * stay in the map until onClear fails them.
     */
    public void sendMessage(int type, String path, String message, ResultCallback callback) {
        if(callback != null){
            synchronized (lock){
                pendingCallbacks.put(path,callback);
            }
        }
        MessageRequest mr = new MessageRequest(type);
        mr.setRecipient("rrcgateway_" + serverName);
        mr.setPath(path);

        if (message != null && !message.equals("")) {
            try {
                mr.setBody(credentials.encodeMessage(message));
                Logger.info(TAG, "sendMessage - " + serverName + ": " + path
                        + " => " + message);
            } catch (JarException e) {
                e.printStackTrace();
            }
        }
        enqueueMessage(mr);
    }

    /**
     * The listener travels with the request as an item; when an equal request replaces a queued
     * one, the items are merged, and handleResponse posts to them on the main thread.
     */
    public void sendMessageWithListener(int type, String path, String message, MessageListener listener) {
        MessageRequest mr = new MessageRequest(type);
        mr.setRecipient("rrcgateway_" + serverName);
        mr.setPath(path);
        mr.addItem(listener);
        if (message != null && !message.equals("")) {
            try {
                mr.setBody(credentials.encodeMessage(message));
                Logger.info(TAG, "sendMessage - " + serverName + ": " + path
                        + " => " + message);
            } catch (JarException e) {
                e.printStackTrace();
            }
        }
        enqueueMessage(mr);
    }

    /**
     * Only type 3 requests are removed; priority and inferior requests, and the one in flight,
     * stay.
     */
    public void clearQueue() {
        if (isQueueInitialized()) {
            messageQueue.clearGetQueue();
        }
    }

    /**
     * Drops the in-flight callback without calling onFailure on it.
     */
    public void clearPendingCallback(){
        pendingCallback = null;
    }

    /**
     * Starts in XMPP mode; credentials and messageQueue stay null until connect.
     */
    public GatewayClient() {
        super();
        messageListeners = new ArrayList<MessageListener>();
        pendingCallbacks = new HashMap<String,ResultCallback>();
        connectionCallbacks = new ArrayList<ConnectionCallback>();
        xmppManager = null;
        httpManager = null;
        connectionType = 1;
        connected = false;
        disconnectListener = null;
        pendingCallback = null;
        watchdog = null;
        currentMessage = null;
        networkMonitor = null;
    }

    /**
     * Listener to handle connection-level events
     */
    private ConnectionListener connectionListener = new ConnectionListener() {
        // Pauses and resumes the queue on XMPP events; while HTTP is the active transport,
        // reconnects and errors leave sending alone.
        @Override
        public void connected(XMPPConnection connection) {
            if (!isHttpConnected()) {
                messageQueue.setSendEnabled(true);
                Logger.info(TAG, serverName + "- ConnectionListener: reconnectionSuccessful");
            }
        }

        @Override
        public void authenticated(XMPPConnection connection, boolean resumed) {
            if (resumed && !isHttpConnected()) {
                messageQueue.setSendEnabled(true);
                Logger.info(TAG, serverName + "- ConnectionListener: reconnectionSuccessful");
            }
        }

        @Override
        public void connectionClosed() {
            Logger.info(TAG, serverName + "- ConnectionListener: connectionClosed");
            // Unlike the error case below, a clean close pauses the queue even when HTTP is the
            // transport.
            messageQueue.setSendEnabled(false);
        }

        @Override
        public void connectionClosedOnError(Exception e) {
            Logger.wtf(TAG, serverName + "- ConnectionListener: Connection closed on error: " + e.getMessage());
            if (!isHttpConnected()) {
                messageQueue.setSendEnabled(false);
            }
        }
    };

    /**
     * Listener to handle message-queue events
     */
    private MessageQueueThread.QueueListener queueListener = new MessageQueueThread.QueueListener() {
        // A type 2 or 6 request that will be retried gets its in-flight callback stored under its
        // path again, so the next onSend takes it back. A dropped alarm fails its callback; a
        // dropped type 2 keeps pendingCallback until the next type 2 or 6 send replaces it or
        // onClear fails it.
        @Override
        public void onFailed(MessageRequest request, boolean dropped) {
            Logger.debug(TAG, serverName + "- Failed sending url: " + request.getPath() + " ; Dropped: " + dropped);
            if(!dropped && (request.getType() == 2 ||
                    request.getType() == 6) ){
                synchronized (lock) {
                    if (pendingCallback != null) {
                        pendingCallbacks.put(request.getPath(), pendingCallback);
                    }
                }
            }else if(dropped && request.getType() == 6) {
                if(pendingCallback != null) {
                    pendingCallback.onFailure();
                    pendingCallback = null;
                }
            }
        }

        // Runs from stopThread, so every stored callback and the in-flight one are failed when the
        // queue stops.
        @Override
        public void onClear(){
            // remove all pending callbacks
            synchronized (lock){
                for(Map.Entry<String,ResultCallback> entry : pendingCallbacks.entrySet()){
                    if(entry.getValue() != null) {
                        entry.getValue().onFailure();
                    }
                }
                pendingCallbacks.clear();
                if(pendingCallback != null) {
                    pendingCallback.onFailure();
                    pendingCallback = null;
                }
            }
        }

        // Runs on the queue thread while it holds the queue's lock. At most one transport matches
        // connectionType; if neither does, nothing is sent, and the queue's 5000 ms wait ends with
        // the request counted as lost.
        @Override
        public void onSend(MessageRequest request) {
            currentMessage = request;
            if(request.getType() == 2 ||
                    request.getType() == 6) {
                synchronized (lock) {
                    pendingCallback = pendingCallbacks.remove(request.getPath());
                }
            }
            if (isHttpConnected()) {
                // fire http connection
                httpManager.send(request);
            } else if (isXmppConnected()) {
                try {
                    xmppManager.sendRequest(request);
                } catch (Exception e) {
                    // An exception from the XMPP send is reported as a drop at once, which fails
                    // an alarm's callback right away.
                    onFailed(request, true);
                }
            }
        }
    };

    /**
     * doInBackground does nothing on its worker thread except post to the main looper. The list is
     * cloned at construction, so later changes to the request's items do not reach this delivery.
     */
    private static class MessageBroadcastTask extends AsyncTask{
        private ArrayList<MessageListener> listeners;
        private String response, rawResponse;

        /**
         * Delivers a message response to the given listeners on the main thread
         */
        public MessageBroadcastTask(ArrayList<MessageListener> listeners, String response, String rawResponse){
            this.listeners = (ArrayList<MessageListener>) listeners.clone();
            this.response = response;
            this.rawResponse = rawResponse;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            Handler mHandler = new Handler(Looper.getMainLooper());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (MessageListener ml : listeners) {
                        ml.onMessage(response, rawResponse);
                    }
                }
            });
            return null;
        }
    }

    /**
     * Listeners attached to the request get the reply later on the main thread; global listeners
     * get it at once on the transport's callback thread. resetWaiting then clears the queue's wait
     * for an acknowledgement, so the request is not retried and the next one can go.
     */
    private void handleResponse(String decodedResponse, String rawResponse) {
        if (currentMessage.getItems() != null && currentMessage.getItems().size() > 0) {
            new MessageBroadcastTask(currentMessage.getItems(), decodedResponse, rawResponse).execute();
        }

        for (int i = 0; i < messageListeners.size(); i++) {
            MessageListener ml = messageListeners.get(i);
            if (ml != null) {
                ml.onMessage(decodedResponse, rawResponse);
            }
        }
        currentMessage = null;
        messageQueue.resetWaiting();
    }

    /**
     * Both transports report here: onStatus for HTTP results and onStanza for incoming XMPP
     * messages.
     */
    private StanzaReceiver.StanzaCallback responseListener = new StanzaReceiver.StanzaCallback() {

        @Override
        public void onStatus(String result, boolean success) {
            // on http status
            watchdog.reset();
            // A forced notify wakes the queue while awaitingAck is still set, so handleQueue
            // counts the request as lost and retries it at once instead of after 5000 ms.
            if (!success) {
                messageQueue.notifyThreadIf(true);
            } else {
                try {
                    String decodedResponse = credentials.decodeResponse(result);
                    // isValidResponse compares against the queue thread's own current request, not
                    // the currentMessage field here.
                    if(messageQueue.isValidResponse(decodedResponse)) {
                        handleResponse(decodedResponse, result);
                    } else {
                        notifyFailure();
                    }
                } catch (JarException e) {
                    e.printStackTrace();
                    // A body that cannot be decoded is treated like a mismatched reply and
                    // reported through the disconnect listener.
                    notifyFailure();
                }
            }

        }

        @Override
        public void onStanza(Stanza stanza) {
            // on xmpp receive
            if (stanza instanceof Message) {
                watchdog.reset();
                Message m = (Message) stanza;
                if (m.getBody() == null) {
                    Logger.debug(TAG, "message.getBody() == null");
                    return;
                }
                // Only the last line, trimmed, is decoded: a body of "a\nb\n" splits to ["a","b"]
                // and gives "b". A body made only of newlines splits to an empty array, and data
                // stays empty.
                String[] arrData = m.getBody().split("\n");
                if (arrData.length == 0) {
                    Logger.debug(TAG, "arrData.length == 0");
                }
                String data = "";
                for (String part : arrData)
                    data = part;
                data = data.trim();
                try {
                    String decodedResponse = credentials.decodeResponse(data);
                    if(messageQueue.isValidResponse(decodedResponse)) {
                        Logger.info(TAG, "Response- " + serverName + " => " + decodedResponse);
                        handleResponse(decodedResponse, data);
                    } else {
                        notifyFailure();
                    }
                } catch (JarException e) {
                    // Unlike the HTTP path, a decode failure here is only logged; the queue's wait
                    // then times out and retries the request.
                    e.printStackTrace();
                }
            }
        }
    };

    private void notifyFailure() {
        if (disconnectListener != null) {
            disconnectListener.onDisconnect();
        }
    }

    /**
     * Only the first address found while httpManager is null creates an HttpRequester; later finds
     * just call markReady again.
     */
    private DiscoveryThread.DeviceListener networkListener = new DiscoveryThread.DeviceListener() {
        @Override
        public void onDeviceFound(ServerAddress sAddress) {
            if (xmppManager != null) {
                xmppManager.markReady();
            }
            if (httpManager == null) {
                httpManager = new HttpRequester();
                httpManager.setCallback(responseListener);
                httpManager.setEndpoint(sAddress);
            }
        }
    };

    private void stopNetworkMonitor() {
        if (networkMonitor != null) {
            networkMonitor.stopDiscovery();
        }
    }

    /**
     * Synchronized on this like connect, which calls it while already holding the monitor. The
     * stanza listener is added only when the connection came up.
     */
    private synchronized void connectXmpp(String endpoint, String contactId)
            throws XmppConnectionManager.AuthenticationException, IOException,
            InterruptedException, SmackException.AlreadyConnectedException,
            SmackException.AlreadyLoggedInException, SmackException.SecurityRequiredByClientException,
            XMPPException {
        Logger.info(TAG, serverName + " - xmppConnectionManagerConnect");
        if (xmppManager != null) {
            disconnectXmpp();
        }
            xmppManager = new XmppConnectionManager(endpoint, contactId, connectionListener);
            xmppManager.setCallback(responseListener);
            xmppManager.connectWithRetries();

            if (isXmppConnected()) {
                xmppManager.addStanzaListener();
            }
    }

    private boolean isQueueInitialized(){
        return messageQueue!=null;
    }

    /**
     * Starts the queue thread unless it has run already; an enqueue may have started it before
     * connect does.
     */
    private void startQueueIfNew() {
        // A Thread can be started only once, so checking for NEW avoids
        // IllegalThreadStateException when enqueue and connect both try to start it.
        if (messageQueue.getState() == Thread.State.NEW) {
            messageQueue.start();
        }
    }

    /**
     * Reset the MessageQueueThread
     */
    private void initQueueThread() {
        Logger.warning(TAG, serverName +"- init QueueThread");
        // The new instance starts with empty queues; requests held by an earlier instance are not
        // carried over.
        messageQueue = new MessageQueueThread(queueListener);
    }

    /**
     * Connect to the gateway, falling back to http if xmpp can't be reached
     */
    public synchronized void connect(Context context, final String endpoint, final String contactId, String password)
            throws XmppConnectionManager.AuthenticationException, IOException, InterruptedException,
            SmackException.AlreadyConnectedException, SmackException.AlreadyLoggedInException,
            SmackException.SecurityRequiredByClientException, XMPPException {
        serverName = endpoint;
        credentials = new PayloadCodec(endpoint, contactId, password);

        // The queue is created here but started only once a transport turns out to be available.
        initQueueThread();
        // Only the fallback below sets type 2, so this branch normally runs in the recursive call
        // and waits on the DiscoveryThread that the outer call started.
        if (connectionType == 2) {
            waitForHttp();
        } else if (connectionType == 1) {
            if (networkMonitor != null)
                stopNetworkMonitor();
            networkMonitor = new DiscoveryThread(context, endpoint, networkListener);
            networkMonitor.start();

            connectXmpp(endpoint, contactId);

        }
        ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the Wi-Fi network is checked, and CONNECTING already counts as available for the
        // fallback.
        NetworkInfo.State wifiState = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
        boolean networkAvailable = wifiState == NetworkInfo.State.CONNECTED
                || wifiState == NetworkInfo.State.CONNECTING;

        // check connection status here
        if (this.isAvailable()) {
            Logger.info(TAG, serverName + " - The xmpp server is reached");

            // watchdog

            if (watchdog != null) {
                watchdog.stop();
            }

            watchdog = new TickCounter(5000, 10, new TickCounter.TickListener() {

                @Override
                public void onFinished() {
                    Logger.debug(TAG, "Watchdog - " + serverName + " => disconnect");
                    clearQueue();
                    disconnect();
                }

                @Override
                public void onProgress(long currentTick, long maximumTick) {
                    Logger.debug(TAG, "Watchdog - " + serverName + " : " + currentTick + "/" + maximumTick);
                }
            }).start();

            // The queue starts before the callbacks run, so a request may already be in flight
            // when onConnected fires.
            connected = true;
            startQueueIfNew();

            for(int i = 0; i< connectionCallbacks.size(); i++) {
                ConnectionCallback cb = connectionCallbacks.get(i);
                cb.onConnected();
            }

        } else {
            // Example: the outer call in type 1 fails XMPP with Wi-Fi up, sets type 2 and
            // recurses; if the inner call sees no endpoint after 20 waits of 500 ms, it sets type
            // 1 again. Both calls then return unconnected, and discovery keeps running.
            if (getConnectionType() == 1 && networkAvailable) {
                connectionType = 2;
                connect(context, endpoint, contactId, password);
            } else if (getConnectionType() == 2) {
                connectionType = 1;
            }
        }
        // The monitor stops once connected, or when unconnected in HTTP mode or without Wi-Fi; an
        // unconnected XMPP attempt on Wi-Fi leaves discovery running.
        if (isAvailable() || !isAvailable() && (getConnectionType() == 2 || !networkAvailable)) {
            stopNetworkMonitor();
        }
    }

    public PayloadCodec getCredentials()  {
        return credentials;
    }

    public int getConnectionType() {
        return connectionType;
    }

    /**
     * Read under lock, matching where the queue thread writes it.
     */
    public ResultCallback getPendingCallback(){
        synchronized (lock){
            return pendingCallback;
        }
    }

}
