/*
 * CheckedTextView that toggles itself on click and uses a check mark built by createCheckDrawable
 * plus a button background from UiHelper. applyCheckMark and createCheckDrawable are static, so
 * other CheckedTextView instances can get the same check mark. The drawable is a TintStateDrawable
 * given the theme color and the focused, pressed and checked states, with one image per
 * combination of enabled, checked, pressed, focused and window-focus state.
 */
package com.bosch.rrc.app.activity;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckedTextView;

import androidx.appcompat.widget.AppCompatCheckedTextView;

import com.bosch.rrc.app.util.TintStateDrawable;
import com.bosch.rrc.app.util.UiHelper;

public class NefitCheckedTextView extends AppCompatCheckedTextView {
    /**
     * Installed by init. A later setOnClickListener call replaces it, and clicks then no longer
     * toggle the check.
     */
    private OnClickListener clickListener = new OnClickListener() {
        public void onClick(View view) {
            toggle();
        }
    };

    public static void applyCheckMark(CheckedTextView checkedTextView) {
        checkedTextView.setCheckMarkDrawable(createCheckDrawable(checkedTextView.getContext()));
    }

    /**
     * The first matching entry wins. All enabled entries come before the others, each checked
     * entry is paired with an unchecked one, and window-unfocused entries lead each group. For
     * example, an enabled, checked, pressed view in an unfocused window matches the first entry,
     * not the pressed one. A disabled, checked view in a focused window skips every enabled and
     * window-unfocused entry and ends at checked-focused if focused, or at the plain checked entry
     * otherwise.
     */
    public static StateListDrawable createCheckDrawable(Context context) {
        TintStateDrawable drawable = new TintStateDrawable(
                UiHelper.getThemeColor(context),
                new int[] { android.R.attr.state_focused, android.R.attr.state_pressed,
                        android.R.attr.state_checked }
        );
        drawable.addState(
                new int[] { android.R.attr.state_enabled, android.R.attr.state_checked,
                        -android.R.attr.state_window_focused },
                context.getResources().getDrawable(2131230854)
        );
        drawable.addState(
                new int[] { android.R.attr.state_enabled,
                        -android.R.attr.state_checked, -android.R.attr.state_window_focused },
                context.getResources().getDrawable(2131230849)
        );
        drawable.addState(
                new int[] { android.R.attr.state_enabled, android.R.attr.state_checked,
                        android.R.attr.state_pressed },
                context.getResources().getDrawable(2131230855)
        );
        drawable.addState(
                new int[] { android.R.attr.state_enabled,
                        -android.R.attr.state_checked, android.R.attr.state_pressed },
                context.getResources().getDrawable(2131230850)
        );
        drawable.addState(
                new int[] { android.R.attr.state_enabled, android.R.attr.state_checked,
                        android.R.attr.state_focused },
                context.getResources().getDrawable(2131230853)
        );
        drawable.addState(
                new int[] { android.R.attr.state_enabled,
                        -android.R.attr.state_checked, android.R.attr.state_focused },
                context.getResources().getDrawable(2131230848)
        );
        drawable.addState(
                new int[] { android.R.attr.state_enabled, android.R.attr.state_checked },
                context.getResources().getDrawable(2131230854)
        );
        drawable.addState(
                new int[] { android.R.attr.state_enabled, -android.R.attr.state_checked },
                context.getResources().getDrawable(2131230849)
        );
        drawable.addState(
                new int[] { android.R.attr.state_checked,
                        -android.R.attr.state_window_focused },
                context.getResources().getDrawable(2131230852)
        );
        drawable.addState(
                new int[] { -android.R.attr.state_checked, -android.R.attr.state_window_focused },
                context.getResources().getDrawable(2131230847)
        );
        drawable.addState(
                new int[] { android.R.attr.state_checked, android.R.attr.state_focused },
                context.getResources().getDrawable(2131230851)
        );
        drawable.addState(
                new int[] { -android.R.attr.state_checked, android.R.attr.state_focused },
                context.getResources().getDrawable(2131230846)
        );
        drawable.addState(
                new int[] { android.R.attr.state_checked },
                context.getResources().getDrawable(2131230852)
        );
        drawable.addState(
                new int[] { -android.R.attr.state_checked },
                context.getResources().getDrawable(2131230847)
        );
        return drawable;
    }

    /**
     * Only the XML constructor exists, so the view is meant to be inflated from a layout.
     */
    public NefitCheckedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        applyCheckMark(this);
        setOnClickListener(clickListener);
        setBackgroundDrawable(UiHelper.createButtonBackground(getContext()));
    }
}
