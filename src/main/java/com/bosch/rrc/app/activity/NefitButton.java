/*
 * Button whose constructors set a background built by createStateDrawable. When XML attributes are
 * given, they also choose a light or regular text color list from attribute index 5 of the
 * NefitTheme styleable. The background is a TintStateDrawable given the button color and the
 * pressed and focused states, with one background added per state combination in priority order.
 */
package com.bosch.rrc.app.activity;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;


import com.bosch.rrc.app.util.TintStateDrawable;
import com.bosch.tt.bosch.control.R;

/**
 * Button with a tinted state background.
 */
public class NefitButton extends androidx.appcompat.widget.AppCompatButton {
    public NefitButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyStyle(attrs);
    }

    public NefitButton(Context context) {
        super(context);
        applyStyle(null);
    }

    /**
     * StateListDrawable uses the first entry whose state set matches, so order decides the result.
     * Window-unfocused entries come first, pressed comes before enabled-focused, and the empty set
     * last is the fallback. For example, a pressed, enabled button in a focused window fails the
     * first two entries, which need the window unfocused, and matches the pressed entry.
     */
    public static StateListDrawable createStateDrawable(Context context) {
        StateListDrawable drawable = new TintStateDrawable(
                context.getResources().getColor(R.color.button),
                new int[] { android.R.attr.state_pressed, android.R.attr.state_focused }
        );

        drawable.addState(
                new int[] { android.R.attr.state_enabled, -android.R.attr.state_window_focused },
                context.getResources().getDrawable(2131230814));
        drawable.addState(
                new int[] { -android.R.attr.state_enabled, -android.R.attr.state_window_focused },
                context.getResources().getDrawable(2131230812));
        drawable.addState(
                new int[] { android.R.attr.state_pressed },
                context.getResources().getDrawable(2131230815));
        drawable.addState(
                new int[] { android.R.attr.state_enabled, android.R.attr.state_focused },
                context.getResources().getDrawable(2131230813));
        drawable.addState(
                new int[] { android.R.attr.state_enabled },
                context.getResources().getDrawable(2131230814));
        drawable.addState(
                new int[] { android.R.attr.state_focused },
                context.getResources().getDrawable(2131230811));
        drawable.addState(
                new int[] {},
                context.getResources().getDrawable(2131230812));
        return drawable;
    }

    /**
     * A button built in code passes null, so its text color is left unchanged and only the
     * background is set. Index 5 defaults to true, which picks the light selector.
     */
    private void applyStyle(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray style = getContext().obtainStyledAttributes(attrs, R.styleable.NefitTheme);

            if (style.getBoolean(5, true)) {
                setTextColor(getResources().getColorStateList(R.color.preference_text_selector_light));
            } else {
                setTextColor(getResources().getColorStateList(R.color.preference_text_selector));
            }

            style.recycle();
        }
        setBackgroundDrawable(createStateDrawable(getContext()));
    }
}
