package com.bosch.rrc.app.common;

import android.text.InputFilter;
import android.text.Spanned;
import android.widget.EditText;

import com.bosch.rrc.wear.library.defaults.DefaultValues;

import java.util.regex.Pattern;

/**
 * Lets into the field only text that stays a number: digits, a leading minus when signed, and one
 * locale decimal separator when decimal. The field itself is not consulted: dest holds its text.
 */
public class DecimalInputFilter implements InputFilter {
    private final Pattern pattern;

    public DecimalInputFilter(boolean signed, boolean decimal, EditText editText) {
        pattern = Pattern.compile((signed ? "-?" : "") + "\\d*" + (decimal ? "(" + Pattern.quote(
                String.valueOf(DefaultValues.getDecimalSeparator2())) + "\\d*)?" : ""));
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());
        // null keeps the input as typed, "" drops it
        return pattern.matcher(result).matches() ? null : "";
    }
}
