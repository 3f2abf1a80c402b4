/*
 * Text field with a state-dependent underline background and a clear icon on the right that
 * empties the field when tapped. setupEditText is static, so any EditText, including a preference
 * dialog's, can get the same behavior. It moves the cursor to the end, stores the clear icon in
 * the view's tag, and uses a TextWatcher to show the icon only while text exists.
 * ClearIconTouchListener and updateClearIcon both cast the tag back to a Drawable, so the tag must
 * stay that icon.
 */
package com.bosch.rrc.app.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.AppCompatEditText;

import com.bosch.rrc.app.util.TintStateDrawable;
import com.bosch.tt.bosch.control.R;

public class NefitEditText extends AppCompatEditText {
    public static void setupEditText(final EditText editText) {
        editText.setSelection(editText.getText().length());
        editText.setBackgroundDrawable(createUnderlineDrawable(editText.getContext()));

        Drawable clearIcon = editText.getResources().getDrawable(R.drawable.ic_clear);
        // setCompoundDrawables uses each drawable's bounds exactly as set, so without these bounds
        // the icon would be drawn at zero size.
        clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
        editText.setTag(clearIcon);

        editText.setOnTouchListener(new ClearIconTouchListener(editText));
        // Sets the starting state, because the watcher below only reacts to later changes.
        updateClearIcon(editText, editText.getText().toString().length() > 0);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {
                updateClearIcon(editText, s.toString().length() > 0);
            }
        });
    }

    @SuppressLint("InlinedApi")
    public static StateListDrawable createUnderlineDrawable(Context context) {
        int tintAttributes[] = { android.R.attr.state_focused };
        StateListDrawable drawable = new TintStateDrawable(context.getResources()
                .getColor(R.color.edittext_underline), tintAttributes);

        drawable.addState(
                new int[] { android.R.attr.state_enabled, -android.R.attr.state_window_focused },
                context.getResources().getDrawable(R.drawable.textfield_default));
        drawable.addState(
                new int[] { -android.R.attr.state_enabled, -android.R.attr.state_window_focused },
                context.getResources().getDrawable(R.drawable.textfield_disabled));
        drawable.addState(
                new int[] { android.R.attr.state_enabled, android.R.attr.state_focused },
                context.getResources().getDrawable(R.drawable.textfield_activated));
        drawable.addState(
                new int[] { android.R.attr.state_activated, android.R.attr.state_enabled },
                context.getResources().getDrawable(R.drawable.textfield_focused));
        drawable.addState(
                new int[] { android.R.attr.state_enabled },
                context.getResources().getDrawable(R.drawable.textfield_default));
        drawable.addState(
                new int[] { android.R.attr.state_focused },
                context.getResources().getDrawable(R.drawable.textfield_disabled));
        drawable.addState(
                new int[] {},
                context.getResources().getDrawable(R.drawable.textfield_disabled));
        return drawable;
    }

    /**
     * Keeps the left, top and bottom compound drawables, indexes 0, 1 and 3, and only replaces the
     * right one at index 2. Passing null there hides the icon.
     */
    private static void updateClearIcon(EditText view, boolean visible) {
        Drawable icon = visible ? (Drawable) view.getTag() : null;
        view.setCompoundDrawables(
                view.getCompoundDrawables()[0],
                view.getCompoundDrawables()[1],
                icon,
                view.getCompoundDrawables()[3]);
    }

    public NefitEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NefitEditText(Context context) {
        super(context);
        init();
    }

    private void init() {
        setupEditText(this);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // A disabled field hides the icon even when it has text. Enabling shows it again only if
        // text is present.
        updateClearIcon(this, enabled && getText().toString().length() > 0);
    }

    private static class ClearIconTouchListener implements OnTouchListener {
        private EditText editText;

        public ClearIconTouchListener(EditText editText) {
            this.editText = editText;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Acts only while the icon is showing. The hit area is everything right of width minus
            // right padding minus icon width. For example, with width 400, padding 16 and icon 48,
            // touches with x above 336 count.
            if (editText.getCompoundDrawables()[2] != null) {
                float x = event.getX();
                boolean clearTapped = x > (
                        editText.getWidth() - editText.getPaddingRight()
                                - ((Drawable) editText.getTag()).getIntrinsicWidth()
                );

                // Every touch in that strip is consumed, so the field does not move the cursor
                // there, but the text is cleared only on ACTION_UP. Returning false elsewhere
                // leaves normal editing untouched.
                if (clearTapped) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        editText.setText("");
                    }
                    return true;
                }
            }
            return false;
        }
    }
}
