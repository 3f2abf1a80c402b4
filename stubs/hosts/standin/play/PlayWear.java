// Stand-in for the Wear data layer of Google Play services (play-services-wearable's GoogleApiClient with
// Wearable.API, DataApi, MessageApi, NodeApi, CapabilityApi), for runs under Robolectric. Two nodes share it:
// the phone (clients built by a WearableListenerService, i.e. the app's manifest service for
// com.google.android.gms.wearable.MESSAGE_RECEIVED) and the watch (clients built anywhere else, e.g. the watch
// screen). A message sent to the phone goes to that listener service (created once, as Play services binds it);
// a message sent to the watch goes to the MessageListeners its clients added. A data item put by either side is
// kept (uri wear://<node>/<path>) and its change goes to every DataListener and to the phone's listener service.
// Everything is delivered on the main looper, as Play services calls the listeners. Registered in
// src/test/resources/robolectric.properties (shadows=): the Wearable API objects are play-services-wearable
// 17.1.0's internal classes (zzcj = DataApi, zzfc = MessageApi, zzfp = NodeApi, zzz = CapabilityApi).
package standin.play;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import androidx.fragment.app.FragmentActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.wearable.CapabilityApi;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataItemAsset;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.WearableListenerService;
import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

public class PlayWear {
    public static final Node PHONE = node("phone-node", "Phone"), WATCH = node("watch-node", "Watch");

    /** A message as one side sent it. */
    public static class Sent {
        public final Node from, to;
        public final String path;
        public final byte[] data;

        Sent(Node from, Node to, String path, byte[] data) {
            this.from = from;
            this.to = to;
            this.path = path;
            this.data = data;
        }
    }

    static final List<Sent> sent = new ArrayList<>();
    static final Map<Uri, byte[]> items = new LinkedHashMap<>();
    static final Map<MessageApi.MessageListener, Node> messageListeners = new LinkedHashMap<>();
    static final Map<DataApi.DataListener, Node> dataListeners = new LinkedHashMap<>();
    static WearableListenerService phoneService;
    static int requests;

    /** Every message sent so far, in order. */
    public static synchronized List<Sent> sent() {
        return new ArrayList<>(sent);
    }

    /** The data items put so far, by uri. */
    public static synchronized Map<Uri, byte[]> items() {
        return new LinkedHashMap<>(items);
    }

    /** Sends a message as the given node would (e.g. a test playing the watch). */
    public static synchronized int send(Node from, String toNodeId, String path, byte[] data) {
        Node to = PHONE.getId().equals(toNodeId) ? PHONE : WATCH.getId().equals(toNodeId) ? WATCH : null;
        if (to == null || to == from) return -1;
        sent.add(new Sent(from, to, path, data));
        MessageEvent event = message(++requests, path, data, from.getId());
        main(() -> {
            if (to == PHONE && phoneService() != null) phoneService.onMessageReceived(event);
            for (Map.Entry<MessageApi.MessageListener, Node> l : new ArrayList<>(messageListeners.entrySet())) {
                if (l.getValue() == to) l.getKey().onMessageReceived(event);
            }
        });
        return requests;
    }

    public static void reset() {
        synchronized (PlayWear.class) {
            sent.clear();
            items.clear();
            messageListeners.clear();
            dataListeners.clear();
            requests = 0;
        }
        phoneService = null;
    }

    /** The phone app's WearableListenerService, created on first use as Play services binds it. */
    static WearableListenerService phoneService() {
        if (phoneService == null) {
            Context app = RuntimeEnvironment.getApplication();
            Intent bind = new Intent(MessageApi.ACTION_MESSAGE_RECEIVED, Uri.parse("wear://" + WATCH.getId() + "/"))
                    .setPackage(app.getPackageName());
            // Only a service declared for MESSAGE_RECEIVED is found, so a listener service
            // declared just for DATA_CHANGED gets no data changes here, though Play services
            // delivers them to it.
            List<ResolveInfo> found = app.getPackageManager().queryIntentServices(bind, 0);
            if (found.isEmpty()) return null;
            try {
                Class<? extends WearableListenerService> type =
                        Class.forName(found.get(0).serviceInfo.name).asSubclass(WearableListenerService.class);
                phoneService = Robolectric.buildService(type, bind).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return phoneService;
    }

    static void main(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    static Node node(String id, String name) {
        return new Node() {
            public String getId() {
                return id;
            }

            public String getDisplayName() {
                return name;
            }

            // Always nearby here, while a real node may report being out of direct reach.
            public boolean isNearby() {
                return true;
            }
        };
    }

    static MessageEvent message(int id, String path, byte[] data, String source) {
        return new MessageEvent() {
            public int getRequestId() {
                return id;
            }

            public String getPath() {
                return path;
            }

            public byte[] getData() {
                return data;
            }

            public String getSourceNodeId() {
                return source;
            }
        };
    }

    static Node nodeOf(GoogleApiClient client) {
        return client instanceof Client ? ((Client) client).node : WATCH;
    }

    static DataItem item(Uri uri, byte[] data) {
        return new DataItem() {
            public Uri getUri() {
                return uri;
            }

            public byte[] getData() {
                return data;
            }

            public DataItem setData(byte[] d) {
                throw new UnsupportedOperationException("a delivered data item is read-only");
            }

            // Assets of the put request are dropped, so a stored item always answers an empty map,
            // while a real data item carries the request's assets.
            public Map<String, DataItemAsset> getAssets() {
                return Collections.emptyMap();
            }

            public DataItem freeze() {
                return this;
            }

            public boolean isDataValid() {
                return true;
            }
        };
    }

    /** One changed data item as a DataEventBuffer, the form Play services delivers changes in. */
    static DataEventBuffer changed(DataItem dataItem) {
        DataEvent event = new DataEvent() {
            public DataItem getDataItem() {
                return dataItem;
            }

            public int getType() {
                return DataEvent.TYPE_CHANGED;
            }

            public DataEvent freeze() {
                return this;
            }

            public boolean isDataValid() {
                return true;
            }
        };
        return new DataEventBuffer(DataHolder.empty(0)) {
            @Override
            public int getCount() {
                return 1;
            }

            @Override
            public Iterator<DataEvent> iterator() {
                return Collections.singletonList(event).iterator();
            }
        };
    }

    /** A client of the data layer on one node; connecting always succeeds. */
    static class Client extends GoogleApiClient {
        final Node node;
        final List<ConnectionCallbacks> callbacks = new ArrayList<>();
        final List<OnConnectionFailedListener> failed = new ArrayList<>();
        boolean connected;

        Client(Node node) {
            this.node = node;
        }

        /**
         * Connecting never fails: OnConnectionFailedListeners are kept but never called, while a
         * real client reports a failed connection to them.
         */
        public void connect() {
            if (connected) return;
            connected = true;
            main(() -> {
                for (ConnectionCallbacks c : new ArrayList<>(callbacks)) c.onConnected(null);
            });
        }

        public ConnectionResult blockingConnect() {
            connected = true;
            return ConnectionResult.RESULT_SUCCESS;
        }

        public ConnectionResult blockingConnect(long time, TimeUnit unit) {
            return blockingConnect();
        }

        public void disconnect() {
            connected = false;
        }

        public void reconnect() {
            disconnect();
            connect();
        }

        public boolean isConnected() {
            return connected;
        }

        /**
         * Always false, since connected is set before the onConnected callbacks run; a real client
         * answers true until it has connected.
         */
        public boolean isConnecting() {
            return false;
        }

        public boolean hasConnectedApi(Api<?> api) {
            return connected;
        }

        public ConnectionResult getConnectionResult(Api<?> api) {
            return ConnectionResult.RESULT_SUCCESS;
        }

        public PendingResult<Status> clearDefaultAccountAndReconnect() {
            reconnect();
            return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
        }

        public void stopAutoManage(FragmentActivity activity) {
        }

        public void registerConnectionCallbacks(ConnectionCallbacks c) {
            callbacks.add(c);
        }

        public boolean isConnectionCallbacksRegistered(ConnectionCallbacks c) {
            return callbacks.contains(c);
        }

        public void unregisterConnectionCallbacks(ConnectionCallbacks c) {
            callbacks.remove(c);
        }

        public void registerConnectionFailedListener(OnConnectionFailedListener l) {
            failed.add(l);
        }

        public boolean isConnectionFailedListenerRegistered(OnConnectionFailedListener l) {
            return failed.contains(l);
        }

        public void unregisterConnectionFailedListener(OnConnectionFailedListener l) {
            failed.remove(l);
        }

        public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        }
    }

    @Implements(GoogleApiClient.Builder.class)
    public static class Builder {
        @RealObject GoogleApiClient.Builder real;
        Client client;

        @Implementation
        protected void __constructor__(Context context) {
            // Only a client built with a WearableListenerService as its context is the phone; an
            // activity, the application or any other context makes a watch client.
            client = new Client(context instanceof WearableListenerService ? PHONE : WATCH);
        }

        @Implementation
        protected GoogleApiClient.Builder addApi(Api<? extends Api.ApiOptions.NotRequiredOptions> api) {
            return real;
        }

        @Implementation
        protected GoogleApiClient.Builder addConnectionCallbacks(GoogleApiClient.ConnectionCallbacks c) {
            client.registerConnectionCallbacks(c);
            return real;
        }

        @Implementation
        protected GoogleApiClient.Builder addOnConnectionFailedListener(GoogleApiClient.OnConnectionFailedListener l) {
            client.registerConnectionFailedListener(l);
            return real;
        }

        @Implementation
        protected GoogleApiClient build() {
            return client;
        }

        @Resetter
        public static void resetHost() {
            reset();
        }
    }

    @Implements(className = "com.google.android.gms.wearable.internal.zzfc")
    public static class Messages {
        @Implementation
        protected PendingResult<MessageApi.SendMessageResult> sendMessage(GoogleApiClient client, String nodeId, String path, byte[] data) {
            // The result is ready at once, whereas the real call completes later; an unknown node
            // id or the sender's own node gives request id -1 and a failed status instead of a
            // delivery.
            int id = send(nodeOf(client), nodeId, path, data);
            Status status = id < 0 ? new Status(4000, "TARGET_NODE_NOT_CONNECTED") : Status.RESULT_SUCCESS;
            return PendingResults.immediatePendingResult(new MessageApi.SendMessageResult() {
                public int getRequestId() {
                    return id;
                }

                public Status getStatus() {
                    return status;
                }
            });
        }

        @Implementation
        protected PendingResult<Status> addListener(GoogleApiClient client, MessageApi.MessageListener listener) {
            synchronized (PlayWear.class) {
                messageListeners.put(listener, nodeOf(client));
            }
            return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
        }

        @Implementation
        protected PendingResult<Status> removeListener(GoogleApiClient client, MessageApi.MessageListener listener) {
            synchronized (PlayWear.class) {
                messageListeners.remove(listener);
            }
            return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
        }
    }

    @Implements(className = "com.google.android.gms.wearable.internal.zzcj")
    public static class Data {
        @Implementation
        protected PendingResult<DataApi.DataItemResult> putDataItem(GoogleApiClient client, PutDataRequest request) {
            Uri uri = new Uri.Builder().scheme(PutDataRequest.WEAR_URI_SCHEME).authority(nodeOf(client).getId())
                    .path(request.getUri().getPath()).build();
            DataItem stored = item(uri, request.getData());
            synchronized (PlayWear.class) {
                items.put(uri, request.getData());
            }
            main(() -> {
                for (DataApi.DataListener l : new ArrayList<>(dataListeners.keySet())) l.onDataChanged(changed(stored));
                if (phoneService() != null) phoneService.onDataChanged(changed(stored));
            });
            return PendingResults.immediatePendingResult(new DataApi.DataItemResult() {
                public DataItem getDataItem() {
                    return stored;
                }

                public Status getStatus() {
                    return Status.RESULT_SUCCESS;
                }
            });
        }

        @Implementation
        protected PendingResult<Status> addListener(GoogleApiClient client, DataApi.DataListener listener) {
            synchronized (PlayWear.class) {
                dataListeners.put(listener, nodeOf(client));
            }
            return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
        }

        @Implementation
        protected PendingResult<Status> removeListener(GoogleApiClient client, DataApi.DataListener listener) {
            synchronized (PlayWear.class) {
                dataListeners.remove(listener);
            }
            return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
        }
    }

    @Implements(className = "com.google.android.gms.wearable.internal.zzfp")
    public static class Nodes {
        /** The other node: the phone and the watch are always paired and in reach. */
        @Implementation
        protected PendingResult<NodeApi.GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client) {
            List<Node> others = Collections.singletonList(nodeOf(client) == PHONE ? WATCH : PHONE);
            return PendingResults.immediatePendingResult(new NodeApi.GetConnectedNodesResult() {
                public List<Node> getNodes() {
                    return others;
                }

                public Status getStatus() {
                    return Status.RESULT_SUCCESS;
                }
            });
        }
    }

    @Implements(className = "com.google.android.gms.wearable.internal.zzz")
    public static class Capabilities {
        /** The pairing never changes here, so capability listeners are kept by nobody. */
        @Implementation
        protected PendingResult<Status> addListener(GoogleApiClient client, CapabilityApi.CapabilityListener listener, Uri uri, int filter) {
            return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
        }

        @Implementation
        protected PendingResult<Status> removeListener(GoogleApiClient client, CapabilityApi.CapabilityListener listener) {
            return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
        }
    }
}
