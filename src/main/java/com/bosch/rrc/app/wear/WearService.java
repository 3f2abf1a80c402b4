/*
 * Bridges a paired watch and the thermostat connection. Watch messages arrive by path in
 * onMessageReceived and become ThermostatCommander calls, whose answers come back through
 * responseCallback. A UI status answer triggers a temperature-step request, and the UI
 * temperature-step answer picks which program data to fetch. Those answers fill the controller's
 * simulator, which is serialized and published as the /uistatusobject data item. Connect outcomes
 * go back as four-byte codes to the watch node that sent the last message. The Google API client
 * connects in the background in onCreate and is disconnected in onDestroy.
 */
package com.bosch.rrc.app.wear;

import android.content.Intent;

import com.bosch.rrc.app.common.RrcGatewayManager;
import com.bosch.rrc.app.schedule.DeviceStatus;
import com.bosch.rrc.app.schedule.SwitchPoint;
import com.bosch.rrc.app.schedule.WeekProgram;
import com.bosch.rrc.app.main.Login;
import com.bosch.rrc.app.util.Logger;
import com.bosch.rrc.wear.library.Serializer;
import com.bosch.rrc.wear.library.WearStatusObject;
import com.bosch.rrc.wear.library.model.temperature.SetpointTemperature;
import com.bosch.tt.bosch.control.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

public class WearService extends WearableListenerService {
    private static final String TAG = "Phone: WearService";
    private GoogleApiClient googleApiClient;
    /**
     * Node of the most recent message. Every connect response goes here, so a reply targets
     * whichever watch spoke last.
     */
    private String sourceNodeId;
    /**
     * Passed to getWearStatusObject on the next send and cleared after every send; only a
     * temperature change sets it.
     */
    private boolean forceUpdate = false;

    private ThermostatCommander thermostatCommander;
    private RrcGatewayManager controller;

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.debug(TAG, "Service onCreate");

        thermostatCommander = new ThermostatCommander(this, responseCallback);

        controller = RrcGatewayManager.getInstance(this);

        // Setup google api client connection
        googleApiClient = new GoogleApiClient.Builder(this).addApi(Wearable.API).build();
        // blockingConnect waits up to 30 seconds, so it runs on its own thread. Messages handled
        // before it completes use a client that is not yet connected.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ConnectionResult connectionResult = googleApiClient.blockingConnect(30, TimeUnit.SECONDS);
                if (connectionResult.isSuccess()) {
                    Logger.debug(TAG, "Connected to GoogleApiClient");
                } else {
                    Logger.debug(TAG, "Failed to connect to GoogleApiClient.");
                }
            }
        }).start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    /**
     * Snapshots the simulator state, serializes it and puts it at the fixed path /uistatusobject,
     * so each send replaces the item the watch sees.
     */
    private void sendWearStatus() {
        WearStatusObject obj = controller.getSimulator().getWearStatusObject(forceUpdate);
        PutDataRequest dataItemRequest = PutDataRequest.create("/uistatusobject");
        dataItemRequest.setData(Serializer.serialize(obj));
        Wearable.DataApi.putDataItem(googleApiClient, dataItemRequest);
        forceUpdate = false;
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        super.onDataChanged(dataEvents);
        Logger.debug(TAG, "onDataChanged " + dataEvents.getStatus().toString());
        Iterator<DataEvent> it = dataEvents.iterator();
        while(it.hasNext()){
            Logger.debug(TAG, "Event:" + it.next().getDataItem().getUri().toString());
        }
    }

    @Override
    public void onDestroy() {
        googleApiClient.disconnect();
        super.onDestroy();
        Logger.debug(TAG, "onDestroy");
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        super.onMessageReceived(messageEvent);
        Logger.debug(TAG, "onMessageReceived " + messageEvent.toString());
        Logger.debug(TAG, "Path: " + messageEvent.getPath());

        // Saved before dispatch so the callbacks triggered below reply to this sender.
        sourceNodeId = messageEvent.getSourceNodeId();

        if (messageEvent.getPath().equals("/message-connect-now")) {
            // Received connect message
            Logger.debug(TAG, "CONNECT to thermostat");

            // Runs on a worker thread. When isDemoMode is true the watch is told connected (code
            // 1) at once; otherwise the commander connects and reports through responseCallback.
            new Thread (new Runnable() {
                @Override
                public void run() {
                    RrcGatewayManager rv = RrcGatewayManager.getInstance(getApplicationContext());
                    if (rv.isDemoMode()) {
                        //connected
                        responseCallback.onConnected();
                    } else {
                        //not connected
                        thermostatCommander.connect(getApplicationContext());
                    }
                }
            }).start();
        } else if(messageEvent.getPath().equals("/message-ui-status")) {
            Logger.debug(TAG, "Request ui status");
            thermostatCommander.request(R.string.xmpp_home_ui_status);
        } else if (messageEvent.getPath().equals("/message-change-temp")) {
            // Change temperature requested
            Float temp = (Float) Serializer.deserialize(messageEvent.getData());
            // Starts from the default setpoint and overrides its value with the float sent by the
            // watch. The setpoint goes to the thermostat and into the simulator and is pushed back
            // at once with forceUpdate set, without waiting for a reply.
            SetpointTemperature targetTemp = SetpointTemperature.createDefault();
            targetTemp.setValue(temp.floatValue());
            Logger.debug(TAG, "Request change temperature to: " + targetTemp);
            thermostatCommander.setTemperature(targetTemp);
            controller.getSimulator().setSetpointTemperature(targetTemp);
            forceUpdate = true;
            sendWearStatus();
        } else if (messageEvent.getPath().equals("/message-change-mode")) {
            // Change operating mode requested
            String mode = (String) Serializer.deserialize(messageEvent.getData());
            Logger.debug(TAG, "Request change mode to: " + mode);
            // The mode string is forwarded as received, and no status is sent back from here.
            thermostatCommander.setMode(mode);
        } else if (messageEvent.getPath().equals("/message-disconnect")) {
            // Disconnect requested
            Logger.debug(TAG, "Request disconnect");
            thermostatCommander.disconnect();
        } else if (messageEvent.getPath().equals("/message-boot-app")) {
            //Boot app
            Logger.debug(TAG, "Booting app");
            // NEW_TASK is required because the activity is started from a service context rather
            // than an activity.
            Intent mainActivity = new Intent(getApplicationContext(), Login.class);
            mainActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mainActivity.putExtra("opened_by_wear", true);
            startActivity(mainActivity);
        }
    }

    @Override
    public void onPeerConnected(Node peer) {
        super.onPeerConnected(peer);
        Logger.debug(TAG, "onPeerConnected " + peer.getDisplayName());
    }

    @Override
    public void onPeerDisconnected(Node peer) {
        super.onPeerDisconnected(peer);
        Logger.debug(TAG, "onPeerDisconnected " + peer.getDisplayName());
    }

    /**
     * Each connect outcome is sent as a four-byte big-endian int on /message-connect-now-response:
     * 1 for connected, -1 failed, -2 rejected and -3 postponed. Cancellation sends nothing.
     */
    private ThermostatCommander.ResponseCallback responseCallback = new ThermostatCommander.ResponseCallback() {
        @Override
        public void onConnected() {
            // App is connected
            byte[] data = ByteBuffer.allocate(4).putInt(1).array();
            Wearable.MessageApi.sendMessage(googleApiClient, sourceNodeId, "/message-connect-now-response", data);
        }

        @Override
        public void onConnectFailed() {
            byte[] data = ByteBuffer.allocate(4).putInt(-1).array();
            Wearable.MessageApi.sendMessage(googleApiClient, sourceNodeId, "/message-connect-now-response", data);
        }

        @Override
        public void onConnectRejected() {
            byte[] data = ByteBuffer.allocate(4).putInt(-2).array();
            Wearable.MessageApi.sendMessage(googleApiClient, sourceNodeId, "/message-connect-now-response", data);
        }

        @Override
        public void onConnectPostponed() {
            byte[] data = ByteBuffer.allocate(4).putInt(-3).array();
            Wearable.MessageApi.sendMessage(googleApiClient, sourceNodeId, "/message-connect-now-response", data);
        }

        @Override
        public void onConnectCancelled() {
        }

        @Override
        public void onUiStatus(DeviceStatus uiStatus) {
            // The simulator is updated first. A blocked status is sent straight away; otherwise
            // the temperature step is requested and nothing is sent yet.
            controller.getSimulator().updateFromUiStatus(uiStatus);
            if(uiStatus.isBlocked()) {
                sendWearStatus();
            } else {
                thermostatCommander.request(R.string.xmpp_temperature_step);
            }
        }

        @Override
        public void onTemperatureStep(float temp) {
            // Only stores the step; nothing is sent from here.
            controller.getSimulator().setTemperatureStep(temp);
        }

        @Override
        public void onUiTemperatureStep(float setpointTemp) {
            controller.getSimulator().setUITemperatureStep(setpointTemp);

            DeviceStatus uiStatus = controller.getUiStatus();
            // Picks the data source for the clock ring. An active setting is sent at once.
            // Self-learning, the second program or the active program are requested first and sent
            // from onClockProgram or the program-entry callbacks.
            // Manual mode (user mode 1) holds one setpoint, so the ring shows that single value.
            if(uiStatus.getUserMode() == 1) {
                controller.getSimulator().updateClockRing(uiStatus.getRoomTemperature().getValue());
                sendWearStatus();
            } else if(uiStatus.isSelfLearning()) {
                thermostatCommander.request(R.string.xmpp_selflearning_ns);
                thermostatCommander.request(R.string.xmpp_selflearning_ns_endtime);
                thermostatCommander.request(R.string.xmpp_learned_program);
            } else if(uiStatus.isHedEnabled()) {
                // Program 2 is the home entrance detection program.
                thermostatCommander.request(R.string.xmpp_clock_prog2);
            } else {
                thermostatCommander.request(R.string.xmpp_clock_prog_active);
            }
        }

        @Override
        public void onClockProgram(WeekProgram program) {
            controller.getSimulator().updateClockRing(program);
            sendWearStatus();
        }

        @Override
        public void onProgramEntry(SwitchPoint entry) {
            // Both entry callbacks build the ring the same way, from the controller's learned
            // program, this entry and the next switchpoint end time, and then publish it.
            controller.getSimulator().updateClockRing(controller.getLearnedProgram(), entry, controller.getNextSwitchpointEndtime());
            sendWearStatus();
        }

        @Override
        public void onActiveProgramEntry(SwitchPoint entry) {
            controller.getSimulator().updateClockRing(controller.getLearnedProgram(), entry, controller.getNextSwitchpointEndtime());
            sendWearStatus();
        }
    };
}
