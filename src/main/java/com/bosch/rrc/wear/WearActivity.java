/*
 * Runs the watch side of a link to a connected node over the Wearable Data and Message APIs and
 * feeds the results to the grid pager's PageAdapter. onStart connects a GoogleApiClient, whose
 * onConnected registers listeners and, on a worker thread, picks a nearby node and sends
 * /message-connect-now. A reply code of 1 starts a HandlerTimer sending /message-ui-status, and
 * the WearStatusObject data items that come back go to the adapter; negative codes or too many
 * unanswered requests report a FailedType. The send methods pass user actions back, and onStop
 * sends /message-disconnect and tears everything down.
 */
package com.bosch.rrc.wear;

import android.app.Activity;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.support.wearable.view.GridViewPager;
import android.view.View;

import com.bosch.rrc.app.util.Logger;
import com.bosch.rrc.wear.library.Serializer;
import com.bosch.rrc.wear.library.WearStatusObject;
import com.bosch.rrc.wear.library.timer.HandlerTimer;
import com.bosch.tt.bosch.control.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.CapabilityApi;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import java.util.List;

public class WearActivity extends Activity {

    private static final String TAG = WearActivity.class.getSimpleName();
    /**
     * Bound on requestCount in the timer tick: because the test is <=, requests go out at counts 0
     * through 5, so six unanswered requests are sent and the seventh tick reports CONNECTION.
     */
    private static final Integer MAX_REQUEST_ATTEMPTS = 5;
    private static final Integer MAX_UPDATE_COUNT = 5;
    private static final Integer INITIAL_SKIP_COUNT = 2;

    private GoogleApiClient apiClient;
    private PageAdapter pagerAdapter;
    private GridViewPager gridViewPager;

    private HandlerTimer requestTimer;

    private Node connectedNode;

    /**
     * Counts status requests sent since the last data batch or connect; onDataChanged and
     * startTimedRequest reset it to 0.
     */
    private Integer requestCount = 0;
    private Integer pendingStatusCount = 0;
    /**
     * Starting at INITIAL_SKIP_COUNT means nothing is skipped until changeMode sets it to 0; the
     * next two non-empty status objects are then dropped (0 to 1, 1 to 2) and the third reaches
     * the adapter.
     */
    private Integer skippedUpdates = INITIAL_SKIP_COUNT;

    private GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {

        // Listeners are registered before checkConnectedNodes so the connect response and the
        // status data items it triggers can be received.
        @Override
        public void onConnected(Bundle bundle) {
            Logger.debug(TAG, "Wear: Connected to Google Api Service");
            Wearable.DataApi.addListener(apiClient, dataListener);
            Wearable.MessageApi.addListener(apiClient, messageListener);
            Wearable.CapabilityApi.addListener(apiClient, nodeListener, Uri.parse("wear://"), CapabilityApi.FILTER_PREFIX);
            checkConnectedNodes();
        }

        @Override
        public void onConnectionSuspended(int i) {
            Logger.debug(TAG, "Wear: onConnectionSuspended");
        }
    };

    private GoogleApiClient.OnConnectionFailedListener connectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
        @Override
        public void onConnectionFailed(ConnectionResult connectionResult) {
            Logger.debug(TAG, "Wear: onConnectionFailed");
            pagerAdapter.onFailed(NefitDataListener.FailedType.GOOGLE_API_CLIENT);
        }
    };

    /**
     * Any data batch counts as an answer and resets requestCount, even when every item in it is
     * skipped, which keeps the request timer from reporting failure.
     */
    private DataApi.DataListener dataListener = new DataApi.DataListener() {
        @Override
        public void onDataChanged(DataEventBuffer dataEventBuffer) {
            Logger.debug(TAG, "update WearStatusObject received");
            requestCount = 0;
            for (DataEvent event : dataEventBuffer) {

                event.getDataItem().getUri().getHost();

                WearStatusObject wearStatusObject = (WearStatusObject) Serializer.deserialize(event.getDataItem().getData());

                //skip update if there is no object or its current mode is null
                if (wearStatusObject != null && wearStatusObject.getCurrentMode() != null) {
                    //ignore the first updates after a local mode change, as they
                    //would override the mode that we want the wearable to have.
                    if (skippedUpdates >= INITIAL_SKIP_COUNT) {
                        pagerAdapter.onDataReceived(wearStatusObject);
                    } else {
                        skippedUpdates += 1;
                    }

                } else {
                    Logger.debug(TAG, "Skipping empty WearStatusObject");
                }

            }
        }
    };

    private MessageApi.MessageListener messageListener = new MessageApi.MessageListener() {

        @Override
        public void onMessageReceived(MessageEvent messageEvent) {

            // Only the connect-now reply is handled; its payload is a four-byte status code
            // decoded by bytesToInt, and codes other than 1, -1, -2 and -3 are ignored.
            if (messageEvent.getPath().equals("/message-connect-now-response")) {
                switch (bytesToInt(messageEvent.getData())) {
                    // Each failure code stops status polling, then reports the failure type and
                    // the disconnect to the adapter.
                    case -2:
                        Logger.debug(TAG, "Missing credentials!");
                        stopTimedRequest();
                        pagerAdapter.onFailed(NefitDataListener.FailedType.CREDENTIALS_MISSING);
                        pagerAdapter.onDisconnected();
                        break;
                    case -3:
                        Logger.debug(TAG, "Missing password! We probably do have credentials, but the 'Remember password' function is not on");
                        stopTimedRequest();
                        pagerAdapter.onFailed(NefitDataListener.FailedType.PASSWORD_MISSING);
                        pagerAdapter.onDisconnected();
                        break;
                    case -1:
                        Logger.debug(TAG, "Could not connect!");
                        stopTimedRequest();
                        pagerAdapter.onFailed(NefitDataListener.FailedType.CONNECTION);
                        pagerAdapter.onDisconnected();
                        break;
                    case 1:
                        Logger.debug(TAG, "Connected!");
                        // Success restarts polling with requestCount at 0 before the adapter is
                        // told.
                        startTimedRequest();
                        pagerAdapter.onConnected();
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * play-services-wearable no longer has NodeApi.NodeListener: a capability change that drops
     * the node in use counts as its disconnect, any other as a peer connect.
     */
    private CapabilityApi.CapabilityListener nodeListener = new CapabilityApi.CapabilityListener() {
        @Override
        public void onCapabilityChanged(CapabilityInfo capabilityInfo) {
            // A change that drops the node in use is handled as its disconnect; otherwise a
            // non-empty node set counts as a connect with its first node, which reruns node
            // selection instead of using that node directly.
            if (connectedNode != null && !capabilityInfo.getNodes().contains(connectedNode)) {
                onPeerDisconnected(connectedNode);
            } else if (!capabilityInfo.getNodes().isEmpty()) {
                onPeerConnected(capabilityInfo.getNodes().iterator().next());
            }
        }

        public void onPeerConnected(Node node) {
            Logger.debug(TAG, "Peer Connected");
            pagerAdapter.onSessionStart();
            checkConnectedNodes();
        }

        public void onPeerDisconnected(Node node) {
            Logger.debug(TAG, "Peer Disconnected");
            if (node.equals(connectedNode)) {
                // Resets the adapter and stops polling before the failure is reported.
                disconnectFromPeer();
                pagerAdapter.onFailed(NefitDataListener.FailedType.GOOGLE_API_CLIENT);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setContentView(R.layout.activity_wear);
        Logger.info(TAG, "onCreate");

        if (apiClient == null) {
            apiClient = new GoogleApiClient.Builder(this)
                    .addApi(Wearable.API)
                    .addConnectionCallbacks(connectionCallbacks)
                    .addOnConnectionFailedListener(connectionFailedListener)
                    .build();
        }

        gridViewPager = (GridViewPager) findViewById(R.id.gridViewPager);
        // The adapter receives the saved bundle, which holds the fragmentTags stored in
        // onSaveInstanceState.
        pagerAdapter = new PageAdapter(savedState, getFragmentManager());
        gridViewPager.setAdapter(pagerAdapter);

        // Restore the previously shown page once the pager has been laid out
        if (savedState != null) {
            final Integer currentRow = savedState.getInt("currentRow", 0);
            final Integer currentColumn = savedState.getInt("currentColumn", 0);

            // setCurrentItem waits for the first layout change, and the listener removes itself so
            // later layouts do not jump back to the saved page.
            gridViewPager.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View view, int left, int top, int right, int bottom, int leftWas, int topWas, int rightWas, int bottomWas) {

                    gridViewPager.setCurrentItem(currentRow, currentColumn, false);
                    gridViewPager.getAdapter().notifyDataSetChanged();

                    gridViewPager.removeOnLayoutChangeListener(this);
                }
            });

        }
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // GridViewPager reports its position as a Point with x as column and y as row; onCreate
        // reads them back under the same keys.
        Point p = gridViewPager.getCurrentItem();
        outState.putInt("currentColumn", p.x);
        outState.putInt("currentRow", p.y);

        outState.putSerializable("fragmentTags", pagerAdapter.getFragmentTags());
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger.info(TAG, "onStart");
        // The adapter is told a session starts before the client connects; the flow continues in
        // connectionCallbacks.onConnected.
        pagerAdapter.onSessionStart();
        apiClient.connect();
    }

    @Override
    protected void onStop() {
        Logger.info(TAG, "onStop");
        // The peer goes first because its /message-disconnect is sent through apiClient, which
        // disconnectApi then disconnects.
        disconnectFromPeer();
        disconnectApi();
        super.onStop();
    }

    private void disconnectFromPeer() {
        pagerAdapter.onReset();
        if ((requestTimer != null) && (requestTimer.isRunning())) {
            requestTimer.stop();
        }
        // connectedNode is kept after the message, so it still names this node afterwards.
        if (connectedNode != null) {
            Wearable.MessageApi.sendMessage(apiClient, connectedNode.getId(), "/message-disconnect", new byte[0]);
        }
    }

    public void checkConnectedNodes() {
        // getConnectedNodes().await() blocks, so it runs on a new thread; the connect message and
        // the adapter's onFailed calls are made from that thread too.
        new Thread(new Runnable() {
            @Override
            public void run() {
                NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(apiClient).await();
                List<Node> connectedNodes = nodes.getNodes();
                if (connectedNodes != null && connectedNodes.size() > 0) {
                    // The last nearby node in the list wins; connectedNode is not cleared first,
                    // so a node chosen on an earlier call remains when none is nearby now.
                    for (Node node : connectedNodes) {
                        if (node.isNearby()) {
                            connectedNode = node;
                        }
                    }
                    if (connectedNode != null) {
                        sendConnectMessage();
                    } else {
                        pagerAdapter.onFailed(NefitDataListener.FailedType.GOOGLE_API_CLIENT);
                    }
                } else {
                    pagerAdapter.onFailed(NefitDataListener.FailedType.GOOGLE_API_CLIENT);
                }
            }
        }).start();
    }

    private void disconnectApi() {
        // Listeners are removed only from a connected client, and before disconnect, so none of
        // them gets further events.
        if (apiClient != null && apiClient.isConnected()) {
            Wearable.DataApi.removeListener(apiClient, dataListener);
            Wearable.MessageApi.removeListener(apiClient, messageListener);
            Wearable.CapabilityApi.removeListener(apiClient, nodeListener);
            apiClient.disconnect();
        }
    }


    private void sendConnectMessage() {
        Logger.debug(TAG, "Send connect message");
        Wearable.MessageApi.sendMessage(apiClient, connectedNode.getId(), "/message-connect-now", new byte[0]);

    }

    /**
     * Asks the node to boot the app and finishes this activity right after sending; like the other
     * senders it needs connectedNode to be set.
     */
    public void bootApp() {
        Wearable.MessageApi
                .sendMessage(apiClient, connectedNode.getId(), "/message-boot-app", new byte[0]);
        finish();
    }

    public void stopTimedRequest() {
        Logger.debug(TAG, "stopTimedRequest");
        if ((requestTimer != null) && (requestTimer.isRunning())) {
            requestTimer.stop();
        }
    }

    /**
     * Resets the attempt counter and stops any running timer first, so a repeated success reply
     * restarts polling from zero; the timer is created once and reused.
     */
    public void startTimedRequest() {
        requestCount = 0;
        stopTimedRequest();

        Logger.debug(TAG, "initTimedRequest");
        if (requestTimer == null) {

            // 10000 is the period handed to HandlerTimer; each tick either sends one status
            // request or gives up.
            requestTimer = new HandlerTimer(10000L, new HandlerTimer.Callback() {

                @Override
                public void onTick() {
                    Logger.debug(TAG, "timertask");
                    if (connectedNode != null && requestCount <= MAX_REQUEST_ATTEMPTS) {
                        Logger.debug(TAG, "request wear status");
                        Wearable.MessageApi.sendMessage(apiClient, connectedNode.getId(), "/message-ui-status", new byte[0]);
                        requestCount++;
                    } else {
                        pagerAdapter.onFailed(NefitDataListener.FailedType.CONNECTION);
                        stopTimedRequest();
                        requestCount = 0;
                    }
                }
            });
        }

        if (!requestTimer.isRunning()) {
            requestTimer.start();
        }
    }

    /**
     * Reads the first four bytes as a big-endian signed int: {0,0,0,1} gives 1 and
     * {0xFF,0xFF,0xFF,0xFE} gives -2. Shorter arrays throw ArrayIndexOutOfBoundsException and any
     * further bytes are ignored.
     */
    public static int bytesToInt(byte[] bytes) {
        return ((bytes[3] & 0xff) | ((bytes[2] & 0xff) << 8)
                | ((bytes[1] & 0xff) << 16) | ((bytes[0] & 0xff) << 24));
    }

    /**
     * Sends only the serialized setpoint value on /message-change-temp; unlike changeMode it
     * leaves the shown status unchanged.
     */
    public void sendTemperature(WearStatusObject newWearStatusObject) {

        Wearable.MessageApi.sendMessage(apiClient, connectedNode.getId(), "/message-change-temp", Serializer.serialize(newWearStatusObject.getSetpointTemperature().getValue()));
        Logger.debug(TAG, "Sending temperature to phone: " + newWearStatusObject.getSetpointTemperature().getDisplayValue());
    }

    public void sendMode(String currentMode) {

        Wearable.MessageApi.sendMessage(apiClient, connectedNode.getId(), "/message-change-mode", Serializer.serialize(currentMode));
        Logger.debug(TAG, "Sending mode to phone: " + currentMode);

    }

    public void changeMode(String currentMode, WearStatusObject wearStatusObject) {
        //first send the message to the phone, then change the wear status object and display the change from the view
        sendMode(currentMode);

        WearStatusObject newWearStatus = new WearStatusObject(wearStatusObject);
        newWearStatus.setCurrentMode(currentMode);
        pagerAdapter.onDataReceived(newWearStatus);
        // Zero makes onDataChanged drop the next two non-empty status objects before it passes
        // updates on again.
        skippedUpdates = 0;

    }
}
