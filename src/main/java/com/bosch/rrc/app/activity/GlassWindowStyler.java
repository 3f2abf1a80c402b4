package com.bosch.rrc.app.activity;

import android.app.Activity;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Tints the system bars of a window whose status bar is translucent: a view of the status bar's
 * height is laid over the top of the decor view (shown while blurred), and one of the navigation
 * bar's height over its bottom (shown while dimmed). Both start hidden.
 */
public class GlassWindowStyler {
    private final View statusBarView;
    private final View navigationBarView;

    public GlassWindowStyler(Activity activity) {
        ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        statusBarView = addBarView(decorView, "status_bar_height", Gravity.TOP);
        navigationBarView = addBarView(decorView, "navigation_bar_height", Gravity.BOTTOM);
    }

    private static View addBarView(ViewGroup decorView, String heightName, int gravity) {
        Resources resources = decorView.getResources();
        int id = resources.getIdentifier(heightName, "dimen", "android");
        int height = id > 0 ? resources.getDimensionPixelSize(id) : 0;
        View view = new View(decorView.getContext());
        view.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height, gravity));
        view.setVisibility(View.GONE);
        decorView.addView(view);
        return view;
    }

    public void setBlurred(boolean enabled) {
        statusBarView.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    public void setDimmed(boolean enabled) {
        navigationBarView.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    public void setTintColor(int color) {
        statusBarView.setBackgroundColor(color);
        navigationBarView.setBackgroundColor(color);
    }

    public void setBackground(int drawableResId) {
        statusBarView.setBackgroundResource(drawableResId);
        navigationBarView.setBackgroundResource(drawableResId);
    }

    public void setAlpha(float alpha) {
        statusBarView.setAlpha(alpha);
        navigationBarView.setAlpha(alpha);
    }
}
