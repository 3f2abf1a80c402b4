/*
 * Shows a radio button whose button image is replaced by a state list built from drawable
 * resources. The list's base is a TintStateDrawable created with a color and the
 * checked-and-enabled state. Both constructors install a new drawable, and the static factory can
 * build the same drawable for other views.
 */
package com.bosch.rrc.app.activity;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatRadioButton;

import com.bosch.rrc.app.util.TintStateDrawable;
import com.bosch.tt.bosch.control.R;

public class NefitRadioButton extends AppCompatRadioButton {
    public NefitRadioButton(Context context) {
        super(context);
        applyButtonDrawable();
    }
    public static StateListDrawable createButtonDrawable(Context context) {
        // The base is constructed with the radio color and the checked-plus-enabled state set. How
        // it applies them is up to TintStateDrawable.
        StateListDrawable drawable = new TintStateDrawable(context.getResources().getColor(R.color.radio_button), new int[]{android.R.attr.state_checked, android.R.attr.state_enabled});
        // A StateListDrawable uses the first entry whose states all match, so order matters. The
        // specific entries for unfocused window, pressed and focused come before the plain checked
        // and unchecked fallbacks. For example, a checked, enabled, pressed button in a focused
        // window fails the first two entries and matches the pressed one below.
        drawable.addState(new int[]{android.R.attr.state_checked, android.R.attr.state_enabled, -android.R.attr.state_window_focused}, context.getResources().getDrawable(2131230864));
        drawable.addState(new int[]{-android.R.attr.state_checked, android.R.attr.state_enabled, -android.R.attr.state_window_focused}, context.getResources().getDrawable(2131230859));
        drawable.addState(new int[]{android.R.attr.state_checked, android.R.attr.state_enabled, android.R.attr.state_pressed}, context.getResources().getDrawable(2131230865));
        drawable.addState(new int[]{-android.R.attr.state_checked, android.R.attr.state_enabled, android.R.attr.state_pressed}, context.getResources().getDrawable(2131230860));
        drawable.addState(new int[]{android.R.attr.state_checked, android.R.attr.state_enabled, android.R.attr.state_focused}, context.getResources().getDrawable(2131230863));
        drawable.addState(new int[]{-android.R.attr.state_checked, android.R.attr.state_enabled, android.R.attr.state_focused}, context.getResources().getDrawable(2131230858));
        drawable.addState(new int[]{android.R.attr.state_checked, android.R.attr.state_enabled}, context.getResources().getDrawable(2131230864));
        drawable.addState(new int[]{-android.R.attr.state_checked, android.R.attr.state_enabled}, context.getResources().getDrawable(2131230859));
        // Entries from here on are reached only by disabled buttons, because the two plain enabled
        // entries above match every enabled state.
        drawable.addState(new int[]{android.R.attr.state_checked, -android.R.attr.state_window_focused}, context.getResources().getDrawable(2131230862));
        drawable.addState(new int[]{-android.R.attr.state_checked, -android.R.attr.state_window_focused}, context.getResources().getDrawable(2131230857));
        drawable.addState(new int[]{android.R.attr.state_checked, android.R.attr.state_focused}, context.getResources().getDrawable(2131230861));
        drawable.addState(new int[]{-android.R.attr.state_checked, android.R.attr.state_focused}, context.getResources().getDrawable(2131230856));
        // These last two entries catch a disabled button with a focused window that is neither
        // focused nor pressed.
        drawable.addState(new int[]{android.R.attr.state_checked}, context.getResources().getDrawable(2131230862));
        drawable.addState(new int[]{-android.R.attr.state_checked}, context.getResources().getDrawable(2131230857));

        return drawable;
    }

    private void applyButtonDrawable() {
        // Each button gets its own drawable instance, so state changes on one button do not affect
        // another.
        setButtonDrawable(createButtonDrawable(getContext()));
    }
    public NefitRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyButtonDrawable();
    }

}
