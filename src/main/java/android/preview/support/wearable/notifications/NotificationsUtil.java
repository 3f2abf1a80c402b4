/*
 * Routes notification extras and action reads to a per-API-level implementation: public fields
 * from API 19, reflection on API 16 to 18, and null or zero below 16. Per-action extras live
 * inside the notification's extras as a SparseArray of Bundles keyed by action index.
 * setActionExtras fills that array and getActionExtras reads it. Both version-specific getAction
 * methods call back into getActionExtras, so an index is valid only while it is below
 * getActionCount.
 */
package android.preview.support.wearable.notifications;

import android.app.Notification;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseArray;

import java.util.Arrays;

class NotificationsUtil {
    static Bundle getExtras(Notification notification) {
        if (Build.VERSION.SDK_INT >= 19) {
            return NotificationsUtilKitKat.getExtras(notification);
        } else if (Build.VERSION.SDK_INT >= 16) {
            return NotificationsUtilJellybean.getExtras(notification);
        } else {
            return null;
        }
    }

    /**
     * A Bundle can return a plain Parcelable[] rather than a Notification[] for this key. That
     * case is copied into a typed array and written back, so later reads take the direct cast; a
     * missing key yields null.
     */
    static Notification[] getNotificationArrayExtra(Bundle bundle, String key) {
        Parcelable[] parcelables = bundle.getParcelableArray(key);

        Notification[] notifications;

        if (!(parcelables instanceof Notification[]) && parcelables != null) {
            // Replace the stored array with a correctly typed copy.
            notifications =
                    Arrays.copyOf(parcelables, parcelables.length, Notification[].class);
            bundle.putParcelableArray(key, notifications);
        } else {
            notifications = (Notification[]) parcelables;
        }

        return notifications;
    }
    static int getActionCount(Notification notification) {
        if (Build.VERSION.SDK_INT >= 19) {
            return NotificationsUtilKitKat.getActionCount(notification);
        } else if (Build.VERSION.SDK_INT >= 16) {
            return NotificationsUtilJellybean.getActionCount(notification);
        } else {
            return 0;
        }
    }

    static WearableNotifications.Action getAction(Notification notification, int actionIndex) {
        if (Build.VERSION.SDK_INT >= 19) {
            return NotificationsUtilKitKat.getAction(notification, actionIndex);
        } else if (Build.VERSION.SDK_INT >= 16) {
            return NotificationsUtilJellybean.getAction(notification, actionIndex);
        } else {
            return null;
        }
    }

    static void setActionExtras(Notification notification, int actionIndex, Bundle extras) {
        // Below API 16 the count is 0, so every index throws here before the null extras from
        // getExtras could be used. With 3 actions, indexes 0 to 2 pass and 3 throws.
        if (actionIndex < 0 || actionIndex >= getActionCount(notification)) {
            throw new IllegalArgumentException("Action index not in bounds for notification");
        }

        Bundle actionExtras = WearableNotifications.getExtras(notification);
        SparseArray<Bundle> wearExtras =
                actionExtras.getSparseParcelableArray(WearableNotifications.EXTRA_ACTION_EXTRAS);
        // The sparse array is created on the first write only.
        if (wearExtras == null) {
            wearExtras = new SparseArray<Bundle>();
            actionExtras.putSparseParcelableArray(
                    WearableNotifications.EXTRA_ACTION_EXTRAS, wearExtras);
        }

        wearExtras.put(actionIndex, extras);
    }

    static Bundle getActionExtras(Notification notification, int actionIndex) {
        if (actionIndex < 0 || actionIndex >= getActionCount(notification)) {
            throw new IllegalArgumentException("Action index not in bounds for notification");
        }

        Bundle extras = WearableNotifications.getExtras(notification);
        SparseArray<Bundle> wearExtras =
                extras.getSparseParcelableArray(WearableNotifications.EXTRA_ACTION_EXTRAS);
        // No action has extras yet; a present array with no entry at this index also yields null
        // from get.
        if (wearExtras == null) {
            return null;
        }

        return wearExtras.get(actionIndex);
    }
}
