/*
 * Switch preference whose icon is tinted by state: a disabled color while the preference is
 * disabled, otherwise a checked or unchecked color. The icon comes from attribute 0 of the
 * NefitIconPreference styleable. onBindView tints it and shows it in the row's android.R.id.icon
 * view. setChecked retints it on the last bound view, so the color follows the switch without
 * waiting for a rebind.
 */
package com.bosch.rrc.app.activity;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;


import com.bosch.tt.bosch.control.R;

public class NefitIconSwitchPreference extends NefitSwitchPreference {
    private ImageView iconView;
    private Drawable icon;

    public NefitIconSwitchPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(attrs);
    }

    public NefitIconSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    private void readAttributes(AttributeSet attrs) {
        TypedArray style = getContext().obtainStyledAttributes(attrs, R.styleable.NefitIconPreference);
        icon = style.getDrawable(0);
        style.recycle();
    }

    /**
     * The disabled color wins over the checked state. MULTIPLY scales each icon pixel by the tint,
     * so white pixels take the tint color and transparent pixels stay transparent.
     */
    private void updateIconTint(boolean checked) {
        int tint;

        if(!isEnabled()) {
            tint = getContext().getResources().getColor(R.color.switch_icon_disabled_color);
        }
        else if (checked) {
            tint = getContext().getResources().getColor(R.color.switch_icon_checked_color);
        } else {
            tint = getContext().getResources().getColor(R.color.switch_icon_unchecked_color);
        }

        // The filter is set on this preference's own mutated copy of the icon, so other
        // views showing the same resource keep their own tint.
        icon = icon.mutate();
        icon.setColorFilter(new PorterDuffColorFilter(tint, PorterDuff.Mode.MULTIPLY));
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        iconView = (ImageView) view.findViewById(android.R.id.icon);
        if (iconView != null) {
            if (icon != null) {
                updateIconTint(isChecked());
                iconView.setImageDrawable(icon);
                iconView.setVisibility(View.VISIBLE);
            } else {
                iconView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);

        // Before the first bind, or when there is no icon, only the checked state changes. The
        // tint then follows at the next onBindView.
        if(icon != null && iconView != null) {
            updateIconTint(checked);
            iconView.setImageDrawable(icon);
            iconView.setVisibility(View.VISIBLE);
        }
    }
}
