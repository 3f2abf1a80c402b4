/*
 * Shows a progress bar whose progress drawable is a mutated copy of one fixed horizontal drawable,
 * tinted with a single color. The constructor installs that tinted copy, and any later call to
 * getProgressDrawable builds a fresh one.
 */
package com.bosch.rrc.app.activity;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.bosch.tt.bosch.control.R;

public class NefitProgressBar extends ProgressBar {
    public NefitProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        tintProgressDrawable(attrs);
    }

    private void tintProgressDrawable(AttributeSet attrs) {
        setProgressDrawable(getProgressDrawable());
    }

    @Override
    public Drawable getProgressDrawable() {
        Drawable drawable = getResources().getDrawable(R.drawable.progress_horizontal);
        // Mutating first keeps the color filter from affecting other users of the shared drawable
        // state.
        drawable = drawable.mutate();
        drawable.setColorFilter(getResources().getColor(R.color.connectScreen_bar), PorterDuff.Mode.SRC_ATOP);
        return drawable;
    }
}
