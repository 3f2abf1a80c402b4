// Stand-in for the device's push host: Google Play services is present (GoogleApiAvailability answers SUCCESS)
// and Firebase Cloud Messaging hands out this app's registration token and delivers its messages, for runs
// under Robolectric. FirebaseMessaging.getInstance() / getToken() / setAutoInitEnabled() are shadowed: the first
// token is issued when auto-init is switched on or a token is asked for, and every new token is announced to the
// app's messaging service (the manifest service for com.google.firebase.MESSAGING_EVENT) as Firebase does, with
// a NEW_TOKEN intent. newToken() rotates the token; deliver() sends a data message. Both reach the service
// through the real FirebaseMessagingService.handleIntent, which builds the RemoteMessage and calls the app.
// Registered in src/test/resources/robolectric.properties (shadows=).
package standin.play;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import java.util.List;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;

public class PlayPush {
    /** The sender id the gateway's alarm service sends from. */
    public static final String SENDER = "1000000000";
    static int tokens, messages;
    static boolean autoInit;
    static FirebaseMessaging instance;

    /** The app's current registration token, or null if none was issued yet. */
    public static String token() {
        return tokens == 0 ? null : "fcm-" + RuntimeEnvironment.getApplication().getPackageName() + "-" + tokens;
    }

    /** Issues a new registration token and announces it to the app's messaging service. */
    public static String newToken() {
        tokens++;
        toService(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", token()));
        return token();
    }

    /** Delivers a data message with the given collapse key and data entries to the app's messaging service. */
    public static void deliver(String collapseKey, Map<String, String> data) {
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", SENDER)
                .putExtra("google.message_id", "0:" + (++messages));
        if (collapseKey != null) message.putExtra("collapse_key", collapseKey);
        for (Map.Entry<String, String> e : data.entrySet()) message.putExtra(e.getKey(), e.getValue());
        toService(message);
    }

    /** Starts the messaging service for one intent, as Firebase does, and lets it handle the intent. */
    static void toService(Intent intent) {
        Context app = RuntimeEnvironment.getApplication();
        intent.setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager()
                .queryIntentServices(new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()), 0);
        if (found.isEmpty()) return;
        try {
            Class<? extends FirebaseMessagingService> type =
                    Class.forName(found.get(0).serviceInfo.name).asSubclass(FirebaseMessagingService.class);
            ServiceController<? extends FirebaseMessagingService> service = Robolectric.buildService(type, intent).create();
            service.get().handleIntent(intent);
            service.destroy();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implements(GoogleApiAvailability.class)
    public static class Availability {
        /** What the device answers; a test may take Play services away (and gives them back). */
        public static int status = ConnectionResult.SUCCESS;

        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            return status;
        }
    }

    @Implements(FirebaseMessaging.class)
    public static class Messaging {
        @Resetter
        public static void resetHost() {
            tokens = 0;
            messages = 0;
            autoInit = false;
            instance = null;
        }

        @Implementation
        protected static FirebaseMessaging getInstance() {
            if (instance == null) instance = Shadow.newInstanceOf(FirebaseMessaging.class);
            return instance;
        }

        @Implementation
        protected void setAutoInitEnabled(boolean enable) {
            autoInit = enable;
            if (enable && tokens == 0) newToken();
        }

        @Implementation
        protected boolean isAutoInitEnabled() {
            return autoInit;
        }

        @Implementation
        protected Task<String> getToken() {
            if (tokens == 0) newToken();
            return Tasks.forResult(token());
        }
    }
}
