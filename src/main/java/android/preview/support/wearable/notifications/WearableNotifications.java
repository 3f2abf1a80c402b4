package android.preview.support.wearable.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import androidx.core.app.NotificationCompat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Helper for accessing features in {@link Notification}s.
 */
public final class WearableNotifications {
    /**
     * Indicate that this notification should not be transported. Use
     * {@link #setLocalOnly}.
     */
    static final String EXTRA_LOCAL_ONLY = "android.support.localOnly";

    /**
     * Supply a {@link PendingIntent} whose contents should be shown
     * in the place of this notification. Use {@link #setDisplayIntent} and
     * {@link #getDisplayIntent}
     */
    static final String EXTRA_DISPLAY_INTENT = "android.preview.support.wearable.displayIntent";

    /**
     * Supply an array of pages of type {@code Notification[]}.
     */
    static final String EXTRA_PAGES = "android.preview.support.wearable.pages";

    /**
     * Specify an notification group key.
     */
    static final String EXTRA_GROUP_KEY = "android.preview.support.groupKey";

    /**
     * Specify an notification group summary order.
     */
    static final String EXTRA_GROUP_ORDER = "android.preview.support.groupOrder";

    /**
     * Sparse array of per-action extras {@link Bundle}s, keyed by action index.
     */
    static final String EXTRA_ACTION_EXTRAS = "android.preview.support.actionExtras";

    /**
     * Boolean hint that the icon of the notification should be hidden.
     */
    static final String EXTRA_HINT_HIDE_ICON = "android.preview.support.wearable.hintHideIcon";

    /**
     * Icon resource and subtext of the "big action".
     */
    static final String EXTRA_BIG_ACTION_ICON =
            "android.preview.support.wearable.bigActionIcon";
    static final String EXTRA_BIG_ACTION_SUBTEXT =
            "android.preview.support.wearable.bigActionSubtext";

    /**
     * Key under which {@link RemoteInput}s are stored in notification and action extras.
     */
    static final String EXTRA_REMOTE_INPUTS = "android.preview.support.wearable.remoteInputs";

    /**
     * Key of the RemoteInput array inside the nested Bundle that the content intent stores under
     * EXTRA_REMOTE_INPUTS.
     */
    private static final String KEY_VALUE = "android.preview.support.wearable.value";

    /**
     * Notification action carrying wearable-specific extras.
     */
    public static class Action extends NotificationCompat.Action {
        /**
         * Null when the action was built with neither extras nor remote inputs.
         */
        public final Bundle extras;

        Action(int icon, CharSequence text, PendingIntent intent, Bundle extras) {
            super(icon, text, intent);
            this.extras = extras;
        }

        /**
         * @return The {@link RemoteInput}s stored in this action's extras, or {@code null}.
         */
        public RemoteInput[] getWearableRemoteInputs() {
            // Null when there are no extras or no inputs were stored in them.
            return getRemoteInputsFromBundle(extras, EXTRA_REMOTE_INPUTS);
        }

        /**
         * Convenience class for building {@link Action} objects.
         */
        public static class Builder {
            private final int mIcon;
            private final CharSequence mTitle;
            private final PendingIntent mIntent;
            private Bundle mExtras;
            private final ArrayList<RemoteInput> mRemoteInputs = new ArrayList<RemoteInput>();

            /**
             * Construct a new builder for {@link Action} object.
             * @param icon icon to show for this action
             * @param title the title of the action
             * @param intent the {@link android.app.PendingIntent} to fire when users trigger this
             *               action
             */
            public Builder(int icon, CharSequence title, PendingIntent intent) {
                mIcon = icon;
                mTitle = title;
                mIntent = intent;
            }

            /**
             * Adds a {@link RemoteInput} instance to this action.
             *
             * @param remoteInput the {@link RemoteInput} object to be added
             * @return this object for method chaining
             */
            public Action.Builder addRemoteInput(RemoteInput remoteInput) {
                mRemoteInputs.add(remoteInput);
                return this;
            }

            /**
             * Created lazily. The same Bundle is returned each time, so callers can fill it before
             * build().
             */
            public Bundle getExtras() {
                if (mExtras == null) {
                    mExtras = new Bundle();
                }
                return mExtras;
            }

            public Action build() {
                // Remote inputs are stored only if any were added, so an action with none and no
                // getExtras() call keeps null extras. Each build() rewrites the array from the
                // whole list.
                if (!mRemoteInputs.isEmpty()) {
                    Bundle extras = getExtras();
                    extras.putParcelableArray(
                            WearableNotifications.EXTRA_REMOTE_INPUTS,
                            mRemoteInputs.toArray(new RemoteInput[mRemoteInputs.size()]));
                }
                // The Action keeps the builder's Bundle itself, so later changes through
                // getExtras() also show in actions already built.
                return new Action(mIcon, mTitle, mIntent, mExtras);
            }
        }
    }

    /**
     * Wraps a {@link NotificationCompat.Builder} and applies the wearable extras when the
     * notification is built.
     */
    public static final class Builder {
        private final NotificationCompat.Builder mBuilder;
        private final List<Action> mActions = new ArrayList<Action>();
        private final List<Notification> mPages = new ArrayList<Notification>();
        private boolean mLocalOnly;
        private boolean mMinPriority;
        private PendingIntent mDisplayIntent;
        private String mGroupKey;
        /**
         * Boxed so it can stay unset. setGroup always assigns it together with mGroupKey.
         */
        private Integer mGroupOrder;
        private boolean mHintHideIcon;
        private int mBigActionIcon;
        private CharSequence mBigActionSubtext;
        private Bundle mExtras;
        private ArrayList<RemoteInput> mRemoteInputsForContentIntent;

        public Builder(Context context) {
            mBuilder = new NotificationCompat.Builder(context);
        }

        /**
         * build() adds the wearable actions to this builder, so it is changed by building.
         */
        public Builder(NotificationCompat.Builder builder) {
            mBuilder = builder;
        }

        public NotificationCompat.Builder getCompatBuilder() {
            return mBuilder;
        }

        public Builder addAction(Action action) {
            mActions.add(action);
            return this;
        }

        public Builder setLocalOnly(boolean localOnly) {
            mLocalOnly = localOnly;
            return this;
        }

        public Builder setMinPriority() {
            mMinPriority = true;
            return this;
        }

        public Builder setDisplayIntent(PendingIntent intent) {
            mDisplayIntent = intent;
            return this;
        }

        public Builder addPage(Notification page) {
            mPages.add(page);
            return this;
        }

        public Builder addPages(Collection<Notification> pages) {
            mPages.addAll(pages);
            return this;
        }

        public Builder setGroup(String groupKey, int groupOrder) {
            mGroupKey = groupKey;
            mGroupOrder = groupOrder;
            return this;
        }

        public Builder setGroup(String groupKey) {
            return setGroup(groupKey, GROUP_ORDER_DEFAULT);
        }

        public Builder setHintHideIcon(boolean hintHideIcon) {
            mHintHideIcon = hintHideIcon;
            return this;
        }

        public Builder setBigActionIcon(int resourceId) {
            return setBigActionIcon(resourceId, null /* subText */);
        }

        public Builder setBigActionIcon(int resourceId, CharSequence subText) {
            mBigActionIcon = resourceId;
            mBigActionSubtext = subText;
            return this;
        }

        public Bundle getExtras() {
            if (mExtras == null) {
                mExtras = new Bundle();
            }
            return mExtras;
        }

        public Builder addRemoteInputForContentIntent(RemoteInput remoteInput) {
            if (mRemoteInputsForContentIntent == null) {
                mRemoteInputsForContentIntent = new ArrayList<RemoteInput>();
            }
            mRemoteInputsForContentIntent.add(remoteInput);
            return this;
        }

        /**
         * Order matters. Compat actions must be on mBuilder before mBuilder.build(), and
         * per-action extras can only be attached afterwards, once those actions exist in the
         * notification. Builder extras are merged first, so the explicit settings below overwrite
         * any same keys put through getExtras().
         */
        public Notification build() {
            if (!mActions.isEmpty()) {
                populateCompatActions();
            }
            Notification notification = mBuilder.build();
            if (mExtras != null) {
                populateExtras(notification);
            }
            if (!mActions.isEmpty()) {
                populateActionExtras(notification);
            }
            // Only true is written, so leaving it false keeps any value already in the extras.
            if (mLocalOnly) {
                WearableNotifications.setLocalOnly(notification, mLocalOnly);
            }
            if (mMinPriority) {
                WearableNotifications.setMinPriority(notification);
            }
            if (mDisplayIntent != null) {
                WearableNotifications.setDisplayIntent(notification, mDisplayIntent);
            }
            if (!mPages.isEmpty()) {
                WearableNotifications.setPages(notification,
                        mPages.toArray(new Notification[mPages.size()]));
            }
            if (mGroupKey != null) {
                // mGroupOrder is always set whenever mGroupKey is, so unboxing here never meets
                // null.
                WearableNotifications.setGroup(notification, mGroupKey, mGroupOrder.intValue());
            }
            if (mHintHideIcon) {
                WearableNotifications.setHintHideIcon(notification, mHintHideIcon);
            }
            // An icon of 0 with no subtext counts as unset and writes nothing.
            if (mBigActionIcon != 0 || mBigActionSubtext != null) {
                WearableNotifications.setBigActionIcon(notification, mBigActionIcon,
                        mBigActionSubtext);
            }
            if (mRemoteInputsForContentIntent != null) {
                WearableNotifications.setContentIntentRemoteInputs(notification,
                        mRemoteInputsForContentIntent.toArray(
                                new RemoteInput[mRemoteInputsForContentIntent.size()]));
            }
            return notification;
        }

        /** Copies the builder extras into the notification without overwriting existing keys. */
        private void populateExtras(Notification notification) {
            // Keys already in the notification extras win over builder extras. Only the copy is
            // trimmed, so mExtras itself is unchanged.
            Bundle extras = WearableNotifications.getExtras(notification);
            if (extras != null) {
                Bundle toAdd = new Bundle(mExtras);
                for (String key : mExtras.keySet()) {
                    if (extras.containsKey(key)) {
                        toAdd.remove(key);
                    }
                }
                extras.putAll(toAdd);
            }
        }

        private void populateCompatActions() {
            for (Action action : mActions) {
                // Only icon, title and intent reach the compat builder. Extras are attached later
                // by index in populateActionExtras.
                mBuilder.addAction(action.icon, action.title, action.actionIntent);
            }
        }

        /** The wearable actions are the last ones added to the notification. */
        private void populateActionExtras(Notification notification) {
            // Wearable actions were appended after any actions already on the compat builder, so
            // they fill the last mActions.size() slots. For example, 2 existing plus 3 wearable
            // actions give a count of 5 and a start index of 5 - 3 = 2.
            int actionIndex = NotificationsUtil.getActionCount(notification) - mActions.size();
            for (Action action : mActions) {
                if (action.extras != null) {
                    NotificationsUtil.setActionExtras(notification, actionIndex, action.extras);
                }
                // The index advances even for actions without extras, so each later action stays
                // on its own slot.
                actionIndex++;
            }
        }
    }

    private WearableNotifications() {
    }

    /**
     * Get the number of actions in the {@code notification}.
     */
    public static int getActionCount(Notification notification) {
        return NotificationsUtil.getActionCount(notification);
    }

    /**
     * Restores the details of the specified action.
     *
     * @return The action extracted from the {@code Notification} or {@code null}
     */
    public static Action getAction(Notification notification, int actionIndex) {
        // Returns null below API 16.
        return NotificationsUtil.getAction(notification, actionIndex);
    }

    /**
     * Indicate that this notification should not be transported. This
     * will cause notifications to be displayed ephemerally on a given device.
     *
     * @param notification the notification to make local-only
     * @param localOnly if true, keep this notification local to this device
     */
    public static void setLocalOnly(Notification notification, boolean localOnly) {
        Bundle extras = getExtras(notification);
        if (extras != null) {
            extras.putBoolean(EXTRA_LOCAL_ONLY, localOnly);
        }
    }

    /**
     * @return true if this notification should be kept local to this device
     */
    public static boolean getLocalOnly(Notification notification) {
        Bundle extras = getExtras(notification);
        return extras == null ? false : extras.getBoolean(EXTRA_LOCAL_ONLY);
    }

    /**
     * Sets the notification priority to {@link Notification#PRIORITY_MIN} and marks it
     * for the side channel.
     *
     * @param notification the notification to mark as eligible for the side
     *     channel
     */
    public static void setMinPriority(Notification notification) {
        // Priority is set even below API 16, where there are no extras to mark.
        notification.priority = NotificationCompat.PRIORITY_MIN;
        Bundle extras = getExtras(notification);
        if (extras != null) {
            extras.putBoolean("android.preview.support.useSideChannel", true);
        }
    }

    /**
     * Supply a {@link PendingIntent} whose contents should be shown
     * in the place of this notification.
     *
     * @param notification the notification to attach this extra to
     * @param intent the {@link PendingIntent} for the Notification
     */
    public static void setDisplayIntent(Notification notification, PendingIntent intent) {
        Bundle extras = getExtras(notification);
        if (extras != null) {
            extras.putParcelable(EXTRA_DISPLAY_INTENT, intent);
        }
    }

    /**
     * Get the intent to display instead of this notification on wearables
     *
     * @return the intent
     */
    public static PendingIntent getDisplayIntent(Notification notification) {
        Bundle extras = getExtras(notification);
        return extras == null
                ? null
                : (PendingIntent) extras.getParcelable(EXTRA_DISPLAY_INTENT);
    }

    /**
     * Supply an array of pages for a given notification
     *
     * @param notification the main Notification
     * @param pages a {@code Notification[]}, may be null
     */
    public static void setPages(Notification notification, Notification[] pages) {
        Bundle extras = getExtras(notification);
        if (extras != null) {
            // A null array is stored as a null value, and getPages then returns null.
            extras.putParcelableArray(EXTRA_PAGES, pages);
        }
    }

    /**
     * @return the {@link Notification}s associated with the given
     *     {@code notification}
     */
    public static Notification[] getPages(Notification notification) {
        Bundle extras = getExtras(notification);
        // Pages read from a parceled notification may be retyped and written back into the extras
        // by this call.
        return extras == null
                ? null
                : NotificationsUtil.getNotificationArrayExtra(extras, EXTRA_PAGES);
    }

    /**
     * Specify the group that a {@link Notification} belongs to.
     *
     * @param notification the {@code Notification} to update
     * @param groupKey A {@code String} key used to define the group
     * @param groupOrder Order of this {@code Notification} within the group
     */
    public static void setGroup(Notification notification, String groupKey, int groupOrder) {
        Bundle extras = getExtras(notification);
        if (extras != null) {
            extras.putString(EXTRA_GROUP_KEY, groupKey);
            extras.putInt(EXTRA_GROUP_ORDER, groupOrder);
            // Only the summary order skips the side-channel flag. Setting a later order does not
            // clear a flag already set.
            if (groupOrder != GROUP_ORDER_SUMMARY) {
                extras.putBoolean("android.preview.support.useSideChannel", true);
            }
        }
    }

    /**
     * Convenient constant to indicate that this notification is the summary
     * notification for a group.
     */
    public static final int GROUP_ORDER_SUMMARY = -1;

    /**
     * Convenient constant to use for the default notification order in a
     * group.
     */
    public static final int GROUP_ORDER_DEFAULT = 0;

    /**
     * Specify the group that a {@link Notification} belongs to.
     *
     * @param notification the {@code Notification} to update
     * @param groupKey A {@code String} key used to define the group
     */
    public static void setGroup(Notification notification, String groupKey) {
        setGroup(notification, groupKey, GROUP_ORDER_DEFAULT);
    }

    /**
     * @return A {@code String} key used to define the group, or {@code null} if the
     *     {@link Notification} does not define a group
     */
    public static String getGroupKey(Notification notification) {
        Bundle extras = getExtras(notification);
        return extras == null
                ? null
                : extras.getString(EXTRA_GROUP_KEY);
    }

    /**
     * @return Get the order of this {@link Notification} within the group, or
     *     {@link #GROUP_ORDER_DEFAULT} if it is not part of a {@code Notification} group
     */
    public static int getGroupOrder(Notification notification) {
        Bundle extras = getExtras(notification);
        // getInt gives 0 for a missing key, which equals GROUP_ORDER_DEFAULT.
        return extras == null
                ? GROUP_ORDER_DEFAULT
                : extras.getInt(EXTRA_GROUP_ORDER);
    }

    /**
     * Set a boolean hint that the icon of a notification should be hidden.
     *
     * @param notification the notification to extend with this flag
     * @param hintHideIcon if true, hide the icon
     */
    public static void setHintHideIcon(Notification notification, boolean hintHideIcon) {
        Bundle extras = getExtras(notification);
        if (extras != null) {
            extras.putBoolean(EXTRA_HINT_HIDE_ICON, hintHideIcon);
        }
    }

    /**
     * Returns true if the icon of the notification should be hidden.
     */
    public static boolean getHintHideIcon(Notification notification) {
        Bundle extras = getExtras(notification);
        return extras == null ? false : extras.getBoolean(EXTRA_HINT_HIDE_ICON);
    }

    /**
     * Sets the icon resource of the big action.
     */
    public static void setBigActionIcon(Notification notification, int resourceId) {
        setBigActionIcon(notification, resourceId, null /* subText */);
    }

    /**
     * Sets the icon resource of the big action, with the option of adding a subtext.
     * @param subText the subtext to add to the displayed action. Use null to avoid displaying a
     *                subtext.
     */
    public static void setBigActionIcon(Notification notification, int resourceId, CharSequence
            subText) {
        Bundle extras = getExtras(notification);
        if (extras != null) {
            extras.putInt(EXTRA_BIG_ACTION_ICON, resourceId);
            // A null subText is stored as a null value, replacing any earlier subtext.
            extras.putCharSequence(EXTRA_BIG_ACTION_SUBTEXT, subText);
        }
    }

    /** Retrieves the resource ID of the big action icon from the notification. */
    public static int getBigActionIcon(Notification notification) {
        Bundle extras = getExtras(notification);
        return extras == null ? 0 : extras.getInt(EXTRA_BIG_ACTION_ICON);
    }

    /** Retrieves the subtext of the big action from the notification. */
    public static CharSequence getBigActionSubtext(Notification notification) {
        Bundle extras = getExtras(notification);
        return extras == null ? null : extras.getCharSequence(EXTRA_BIG_ACTION_SUBTEXT);
    }


    /**
     * Sets the {@link RemoteInput}s to be collected when the user triggers the
     * {@link Notification#contentIntent} on a wearable device.
     *
     * @param notification the notification containing the contentIntent
     * @param remoteInputs the list of inputs to be collected
     */
    public static void setContentIntentRemoteInputs(
            Notification notification, RemoteInput[] remoteInputs) {
        Bundle extras = getExtras(notification);
        if (extras != null) {
            // Content-intent inputs sit in a nested Bundle under EXTRA_REMOTE_INPUTS, while action
            // extras hold the array directly under that key. Readers must use the matching layout.
            Bundle remoteInputExtras = new Bundle();
            remoteInputExtras.putParcelableArray(KEY_VALUE, remoteInputs);
            extras.putBundle(EXTRA_REMOTE_INPUTS, remoteInputExtras);
        }
    }

    /**
     * Get the list of remote inputs that will be collected when a remote device responds to a
     * notification.
     *
     * @param notification the notification containing the contentIntent
     * @return A {@link RemoteInput} array containing the inputs that will be collected.
     */
    public static RemoteInput[] getContentIntentRemoteInputs(Notification notification) {
        Bundle extras = getExtras(notification);
        if (extras == null) {
            return null;
        }
        Bundle remoteInputExtras = extras.getBundle(EXTRA_REMOTE_INPUTS);
        return getRemoteInputsFromBundle(remoteInputExtras, KEY_VALUE);
    }

    private static RemoteInput[] getRemoteInputsFromBundle(Bundle remoteInputExtras, String key) {
        if (remoteInputExtras == null) {
            return null;
        }
        // Setting the class loader lets RemoteInput entries be unparceled from a Bundle that
        // arrived from another process.
        remoteInputExtras.setClassLoader(RemoteInput.class.getClassLoader());
        final Parcelable[] parcelables = remoteInputExtras.getParcelableArray(key);
        RemoteInput[] remoteInputs = null;
        if (parcelables != null) {
            remoteInputs = new RemoteInput[parcelables.length];
            // Elements are cast one by one because an unparceled array is Parcelable[] and cannot
            // be cast as a whole. A non-RemoteInput element throws ClassCastException.
            for (int i = 0; i < parcelables.length; i++) {
                remoteInputs[i] = (RemoteInput) parcelables[i];
            }
        }
        return remoteInputs;
    }

    /**
     * Null below API 16. Every setter then does nothing and every getter returns its default.
     */
    public static Bundle getExtras(Notification notification) {
        return NotificationsUtil.getExtras(notification);
    }
}
