package android.preview.support.wearable.notifications;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Class that represents user supplied-input that should be collected from a wearable device when
 * the user activates an action associated with a notification.
 */
public class RemoteInput implements Parcelable {
    public final String returnKey;
    public final String label;
    public final boolean allowFreeFormInput;
    public final String[] choices;

    public static final Parcelable.Creator<RemoteInput> CREATOR =
            new Parcelable.Creator<RemoteInput>() {
        @Override
        public RemoteInput createFromParcel(Parcel in) {
            return new RemoteInput(in);
        }

        @Override
        public RemoteInput[] newArray(int size) {
            return new RemoteInput[size];
        }
    };

    /**
     * Enforces two rules: returnKey must not be null, and either free-form input is allowed or at
     * least one choice is given. Fields are assigned before the second check, but a throwing
     * constructor yields no object.
     */
    private RemoteInput(String returnKey, String label, String[] choices,
            boolean allowFreeFormInput) {
        if (returnKey == null) {
            throw new IllegalArgumentException("Return key can't be null");
        }
        this.returnKey = returnKey;
        this.label = label;
        this.choices = choices;
        this.allowFreeFormInput = allowFreeFormInput;
        if (!allowFreeFormInput && (choices == null || choices.length == 0)) {
            throw new IllegalArgumentException(
                    "allowFreeFormInput must be true or choices must be non-null and non-empty");
        }
    }

    /**
     * Values come straight from the bundle without the checks above. An absent label or choices
     * reads back as null, and an absent allowFreeFormInput as false.
     */
    private RemoteInput(Parcel in) {
        Bundle b = in.readBundle();
        returnKey = b.getString(KEY_RETURN_KEY);
        label = b.getString(KEY_LABEL);
        choices = b.getStringArray(KEY_CHOICES);
        allowFreeFormInput = b.getBoolean(KEY_ALLOW_FREE_FORM_INPUT);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields travel as named Bundle entries, so reading does not depend on write order. A null
        // label or choices is left out rather than stored.
        Bundle b = new Bundle();
        b.putString(KEY_RETURN_KEY, returnKey);
        if (label != null) {
            b.putString(KEY_LABEL, label);
        }
        if (choices != null) {
            b.putStringArray(KEY_CHOICES, choices);
        }
        b.putBoolean(KEY_ALLOW_FREE_FORM_INPUT, allowFreeFormInput);
        dest.writeBundle(b);
    }

    /**
     * Builder class for {@link RemoteInput} objects.
     */
    public static class Builder {
        private final String mReturnKey;
        private String mLabel;
        private String[] mChoices;
        private boolean mAllowFreeFormInput = true;

        /**
         * Construct a builder for {@link RemoteInput} objects. A return key must be specified.
         * @param returnKey Set the key used to return data from the remote input.
         */
        public Builder(String returnKey) {
            // Null is not rejected here; build() throws for it.
            mReturnKey = returnKey;
        }

        /**
         * Set the label to display while collecting the {@link RemoteInput}.
         * @param label The label to set.
         * @return The same builder object.
         */
        public Builder setLabel(String label) {
            mLabel = label;
            return this;
        }

        /**
         * Set a list of allowed choices to be displayed with the input field.
         * If allowFreeFormInput is false, this must be set to something.
         * @param choices A list of choices to set on the input field.
         * @return The same builder object.
         */
        public Builder setChoices(String[] choices) {
            mChoices = choices;
            return this;
        }

        /**
         * Set whether or not a free form value from the user is valid. If false,
         * choices must be set with {@link #setChoices(String[])}.
         * Defaults to true.
         * @param allowFreeFormInput Whether or not to allow free form input.
         * @return The same builder object.
         */
        public Builder setAllowFreeFormInput(boolean allowFreeFormInput) {
            mAllowFreeFormInput = allowFreeFormInput;
            return this;
        }


        /**
         * Construct a {@link RemoteInput} object with the given parameters.
         *
         * @return The RemoteInput object.
         */
        public RemoteInput build() {
            // Throws IllegalArgumentException when the return key is null, or when free-form input
            // is off and choices are null or empty.
            return new RemoteInput(mReturnKey, mLabel, mChoices, mAllowFreeFormInput);
        }
    }

    /**
     * These names are the parcel format. Renaming one makes values written under the old name read
     * back as null or false.
     */
    private static final String KEY_RETURN_KEY = "return_key";
    private static final String KEY_LABEL = "label";
    private static final String KEY_CHOICES = "choices";
    private static final String KEY_ALLOW_FREE_FORM_INPUT = "allowFreeFormInput";
}
