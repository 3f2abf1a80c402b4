package com.bosch.rrc.app.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import com.bosch.rrc.app.main.Login;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.play.PlayPush;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    @Test
    public void alarmMessageShowsItsNotificationUntilAnEmptyOneCancelsIt() {
        PlayPush.deliver("123456789", Map.of("message", "Low%20water%20pressure"));
        Notification shown = shadowOf(notifications).getNotification(123456789);
        assertEquals("123 456 789 - Low water pressure", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Login.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

        PlayPush.deliver("123456789", Map.of("message", ""));
        assertNull(shadowOf(notifications).getNotification(123456789));
    }
}
