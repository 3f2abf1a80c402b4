/*
 * Checks push handling: a device token registered at the alarm service after login and moved to a
 * new token, notifications built from delivered alarm messages, and the log service's error path.
 * Messages arrive through PlayPush.deliver and through the older C2DM receive broadcast.
 * Notifications are looked up by id through the Robolectric NotificationManager shadow, and text
 * returns null when none is posted under that id.
 */
package com.bosch.rrc.app.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import com.bosch.rrc.app.AppDriver;
import com.bosch.rrc.app.main.Login;
import com.bosch.rrc.app.util.log.LogService;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import standin.play.PlayPush;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    private String text(int id) {
        Notification shown = shadowOf(notifications).getNotification(id);
        // Null means no notification is posted under that id, for example after it has been
        // cancelled.
        return shown == null ? null : shown.extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void tokenIsRegisteredAtTheAlarmServiceAfterLoginAndMovedToANewToken() throws Exception {
        AppDriver driver = new AppDriver();
        try {
            driver.startStandIns();
            assertNotNull(driver.loginToMainScreen());
            // await returns the matching log line, which holds the request body.
            String registered = driver.standIns.await("alarm registerDevice", AppDriver.WAIT);
            assertTrue(registered, registered.contains("\"deviceIdentificationKey\":\"" + PlayPush.token() + "\""));

            // The old token must be read before newToken replaces it.
            String old = PlayPush.token(), next = PlayPush.newToken();
            driver.idle();
            String updated = driver.standIns.await("alarm updateDeviceGroup", AppDriver.WAIT);
            assertTrue(updated, updated.contains("\"deviceIdentificationKeyOld\":\"" + old + "\"")
                    && updated.contains("\"deviceIdentificationKeyNew\":\"" + next + "\""));
        } finally {
            driver.stop();
            // Runs in finally so that a failed assertion still stops the driver and resets the
            // process state.
            AppDriver.freshProcess();
        }
    }

    @Test
    public void alarmMessageShowsItsNotificationUntilAnEmptyOneCancelsIt() {
        // The message arrives URL-encoded. The notification shows it decoded, with the serial
        // grouped in threes ("123 456 789"), and the serial is also the notification id.
        PlayPush.deliver("123456789", Map.of("message", "Low%20water%20pressure"));
        assertEquals("123 456 789 - Low water pressure", text(123456789));
        Notification shown = shadowOf(notifications).getNotification(123456789);
        // Tapping the notification starts Login.
        assertEquals(Login.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

        // An empty message for the same serial removes that notification.
        PlayPush.deliver("123456789", Map.of("message", ""));
        assertNull(text(123456789));
    }

    @Test
    public void serialOfAnotherLengthSharesOneNotification() {
        // A five-digit serial is shown ungrouped, and it is posted under the fixed id 1337 rather
        // than under the serial.
        PlayPush.deliver("12345", Map.of("message", "Service%20due"));
        assertEquals("12345 - Service due", text(1337));
    }

    @Test
    public void olderGcmPushShowsTheSameNotification() {
        // setPackage sends the broadcast only to this app. The serial travels as collapse_key, and
        // the text is encoded as for PlayPush.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("message", "Low%20water%20pressure").putExtra("collapse_key", "123456789"));
        // The broadcast is handled on the main looper, which has to run before the notification
        // exists.
        ShadowLooper.idleMainLooper();
        assertEquals("123 456 789 - Low water pressure", text(123456789));
    }

    @Test
    public void debugLogStartedWhereLogcatIsMissingReportsTheError() {
        // Creates the service and starts it with flags 0 and start id 1.
        LogService log = Robolectric.buildService(LogService.class).create().startCommand(0, 1).get();
        assertFalse(log.isLogging());
        // The toast text doubles as the failure message, so a mismatch shows what was shown.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Error logging"));
    }
}
