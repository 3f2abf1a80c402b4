/*
 * Reads extras and actions from a Notification on API 16 to 18 by reflection on its hidden fields,
 * caching each Field in a static after the first lookup. getExtras installs a new Bundle when the
 * field is null. getActionCount and getAction share getActionObjects. getAction reads the icon,
 * title and intent of one Notification$Action object and adds its per-action extras from
 * NotificationsUtil. Every reflection failure surfaces as IllegalStateException.
 */
package android.preview.support.wearable.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.os.Bundle;

import java.lang.reflect.Field;

/**
 * Reads notification extras and actions through reflection.
 */
class NotificationsUtilJellybean {
    static Bundle getExtras(Notification notification) {
        try {
            if (sNotificationExtrasField == null) {
                Field f = Notification.class.getDeclaredField("extras");
                f.setAccessible(true);
                sNotificationExtrasField = f;
            }

            Bundle extras = (Bundle) sNotificationExtrasField.get(notification);
            // Without writing the new Bundle back, the WearableNotifications setters would put
            // values into a Bundle the notification does not hold.
            if (extras == null) {
                extras = new Bundle();
                sNotificationExtrasField.set(notification, extras);
            }
            return extras;
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Unable to access notification extras", e);
        } catch (NoSuchFieldException e) {
            throw new IllegalStateException("Unable to access notification extras", e);
        }
    }

    static int getActionCount(Notification notification) {
        Object[] actions = getActionObjects(notification);
        return actions != null ? actions.length : 0;
    }

    static WearableNotifications.Action getAction(Notification notification, int actionIndex) {
        try {
            if (sActionIconField == null) {
                Class<?> actionClass = Class.forName("android.app.Notification$Action");
                Field iconField = actionClass.getDeclaredField("icon");
                sActionTitleField = actionClass.getDeclaredField("title");
                sActionIntentField = actionClass.getDeclaredField("actionIntent");
                // The icon field is volatile and assigned after the title and intent fields, so a
                // thread that sees it non-null also sees the other two set.
                sActionIconField = iconField;
            }

            Object action = getActionObjects(notification)[actionIndex];
            return new WearableNotifications.Action(
                    sActionIconField.getInt(action),
                    (CharSequence) sActionTitleField.get(action),
                    (PendingIntent) sActionIntentField.get(action),
                    NotificationsUtil.getActionExtras(notification, actionIndex));
        } catch (Exception e) {
            // An out-of-range index or a null actions array also lands here, as
            // ArrayIndexOutOfBoundsException or NullPointerException, and is rethrown as
            // IllegalStateException.
            throw new IllegalStateException("Unable to access notification action fields", e);
        }
    }

    private static Object[] getActionObjects(Notification notification) {
        try {
            if (sNotificationActionsField == null) {
                Field f = Notification.class.getDeclaredField("actions");
                f.setAccessible(true);
                sNotificationActionsField = f;
            }

            return (Object[]) sNotificationActionsField.get(notification);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Unable to access notification actions", e);
        } catch (NoSuchFieldException e) {
            throw new IllegalStateException("Unable to access notification actions", e);
        }
    }

    /**
     * Lazily filled reflection handles shared across calls; a non-null sActionIconField is the
     * signal that all three action fields are ready.
     */
    private static Field sNotificationExtrasField;
    private static Field sNotificationActionsField;
    private static volatile Field sActionIconField;
    private static Field sActionTitleField;
    private static Field sActionIntentField;
}
