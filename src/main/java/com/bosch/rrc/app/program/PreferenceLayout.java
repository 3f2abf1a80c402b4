package com.bosch.rrc.app.program;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Layout that wraps a preference's title, summary, icon and widget frame.
 */
public class PreferenceLayout extends LinearLayout {

    private TextView titleView;
    private TextView summaryView;
    private ImageView iconView;
    private LinearLayout widgetFrame;

    /**
     * The main constructor.
     */
    public PreferenceLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setupHierarchyListener();
    }

    private void setupHierarchyListener() {

        // The title, summary, icon and widget views are looked up again after every added child,
        // because they are inflated into this layout after construction. Until then these fields
        // are null.
        this.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewRemoved(View parent, View child) {
                //ignore on remove
            }

            @Override
            public void onChildViewAdded(View parent, View child) {
                titleView = (TextView) findViewById(android.R.id.title);
                summaryView = (TextView) findViewById(android.R.id.summary);
                if (summaryView != null && (summaryView.getText() == null || summaryView.getText().length() == 0))
                    summaryView.setVisibility(GONE);

                //Hide icon view
                iconView = (ImageView) findViewById(android.R.id.icon);
                widgetFrame = (LinearLayout) findViewById(android.R.id.widget_frame);
                if (iconView != null)
                    iconView.setVisibility(GONE);
            }
        });
    }

    /**
     * Get widget object.
     */
    public View getWidget() {
        // Requires a widget_frame child to have been found. Returns only the first widget, or null
        // if none was added.
        return widgetFrame.getChildCount() > 0 ? widgetFrame.getChildAt(0) : null;
    }

    /**
     * Set preference layout enabled or disabled.
     *
     * @param enabled true if enabled, false if disabled
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        // Only the first widget child follows the enabled state.
        if (widgetFrame.getChildAt(0) != null) {
            widgetFrame.getChildAt(0).setEnabled(enabled);
        }
    }

    /**
     * Set preference summary.
     *
     * @param summary preference summary
     */
    public void setSummary(String summary) {
        // A null or empty summary hides the summary view instead of showing blank text.
        if (summary != null && !summary.equals("")) {
            summaryView.setVisibility(VISIBLE);
            summaryView.setText(summary);
        } else {
            summaryView.setVisibility(GONE);
        }
    }

    /**
     * Set preference title
     *
     * @param resource string resource
     */
    public void setTitle(int resource) {
        this.titleView.setText(resource);
    }

    /**
     * Set widget on the preference layout.
     */
    public void setWidget(View widget) {
        // Appends rather than replaces. A second call leaves two widgets, and only the first is
        // seen by getWidget and setEnabled.
        widgetFrame.addView(widget);
        invalidate();
    }
}
