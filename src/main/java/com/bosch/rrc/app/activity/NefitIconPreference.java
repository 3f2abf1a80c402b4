/*
 * Preference that shows an icon in the row's android.R.id.icon view, taken from attribute 0 of the
 * NefitIconPreference styleable or from setIcon. It keeps both a drawable and a resource id.
 * onBindView applies whichever is set, preferring the id, and hides the view when neither is set.
 * The setIcon overrides store the value and, once a row has been bound, also update the last bound
 * ImageView at once.
 */
package com.bosch.rrc.app.activity;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.bosch.tt.bosch.control.R;

public class NefitIconPreference extends Preference {
    protected Drawable icon;
    private ImageView iconView;
    /**
     * Zero means no resource id. setIcon(Drawable) clears it, but setIcon(int) keeps the drawable.
     * So after setIcon(0) the view is hidden at once, yet the next bind shows the stored drawable
     * again if one exists.
     */
    private int iconResId = 0;
    /**
     * Read from attribute index 1, defaulting to true, and exposed to subclasses through
     * isIconVisible. onBindView here does not consult it.
     */
    private boolean iconEnabled;

    public NefitIconPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(attrs);
    }

    public NefitIconPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    public NefitIconPreference(Context context) {
        // Reads no attributes, so icon starts null and iconEnabled false, which makes
        // isIconVisible return false.
        super(context);
    }

    private void readAttributes(AttributeSet attrs) {
        TypedArray style = getContext().obtainStyledAttributes(attrs, R.styleable.NefitIconPreference);
        icon = style.getDrawable(0);
        iconEnabled = style.getBoolean(1, true);
        style.recycle();
    }

    protected boolean isIconVisible() {
        return iconEnabled;
    }

    @Override protected void onBindView(View view) {
        super.onBindView(view);

        iconView = (ImageView) view.findViewById(android.R.id.icon);
        // Rows whose layout has no icon view skip all icon handling. iconView is then null, so the
        // setIcon overrides only store their value.
        if (iconView == null) {
            return;
        }
        // A resource id wins over the drawable; with neither set the icon is hidden.
        if (iconResId != 0 || icon != null) {
            if (iconResId != 0) {
                iconView.setImageResource(iconResId);
            } else {
                iconView.setImageDrawable(icon);
            }
            iconView.setVisibility(View.VISIBLE);
        } else {
            iconView.setVisibility(View.GONE);
        }
    }

    @Override
    public void setIcon(Drawable icon) {
        this.icon = icon;
        iconResId = 0;
        if (iconView == null) {
            return;
        }
        if (icon == null) {
            iconView.setVisibility(View.GONE);
        } else {
            iconView.setVisibility(View.VISIBLE);
            iconView.setImageDrawable(this.icon);
        }
    }

    @Override
    public void setIcon(int resId) {
        iconResId = resId;
        if (iconView == null) {
            return;
        }
        if (resId == 0) {
            iconView.setVisibility(View.GONE);
        } else {
            iconView.setVisibility(View.VISIBLE);
            iconView.setImageResource(iconResId);
        }
    }
}
