/*
 * Builds toasts whose view is a centred TextView with white text on the row button background, at
 * a fixed width. Both makeText overloads funnel into the same private builder, and the resource-id
 * variant resolves the string first.
 */
package com.bosch.rrc.app.activity;

import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;

import com.bosch.rrc.app.util.UiHelper;
import com.bosch.tt.bosch.control.R;

public class CustomToast extends Toast {

    protected CustomToast() {
        super(null);
    }

    private static Toast createToast(Context context, CharSequence text, int duration) {
        TextView textView = new TextView(context);
        // Width and padding are given in dp and converted to pixels, so they scale with screen
        // density.
        textView.setWidth(UiHelper.dpToPx(300));
        // 17 is Gravity.CENTER, which centres the text both horizontally and vertically.
        textView.setGravity(17);
        textView.setText(text);
        textView.setTextColor(context.getResources().getColor(android.R.color.white));
        textView.setBackgroundResource(R.drawable.row_button_background);
        int padding = UiHelper.dpToPx(15);
        textView.setPadding(padding, padding, padding, padding);

        Toast toast = new Toast(context);
        toast.setDuration(duration);
        toast.setView(textView);

        return toast;
    }

    public static Toast makeText(final Context context, final int resId, final int duration) {
        return createToast(context, context.getString(resId), duration);
    }

    public static Toast makeText(final Context context, final CharSequence text, final int duration) {
        return createToast(context, text, duration);
    }
}
