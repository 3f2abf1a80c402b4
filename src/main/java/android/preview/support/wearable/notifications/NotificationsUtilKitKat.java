/*
 * Reads extras and actions directly from the public Notification fields on API 19 and later. A
 * null actions array counts as zero actions, and per-action extras come from NotificationsUtil.
 */
package android.preview.support.wearable.notifications;

import android.app.Notification;
import android.os.Bundle;

class NotificationsUtilKitKat {
    static Bundle getExtras(Notification notification) {
        return notification.extras;
    }

    static int getActionCount(Notification notification) {
        Notification.Action[] actions = notification.actions;
        return actions != null ? notification.actions.length : 0;
    }

    static WearableNotifications.Action getAction(Notification notification, int actionIndex) {
        // An index outside the actions array throws here, before any extras lookup.
        Notification.Action action = notification.actions[actionIndex];
        return new WearableNotifications.Action(
                action.icon,
                action.title,
                action.actionIntent,
                NotificationsUtil.getActionExtras(notification, actionIndex));
    }
}
