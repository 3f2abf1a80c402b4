/*
 * EditTextPreference that sets its summary to sans-serif-light whenever its row view is built.
 * Each time its dialog opens, it gives the dialog's EditText the underline and clear-icon behavior
 * of NefitEditText.setupEditText and styles the dialog with UiHelper.
 */
package com.bosch.rrc.app.activity;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bosch.rrc.app.util.UiHelper;

public class NefitEditTextPreference extends EditTextPreference {
    public NefitEditTextPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public NefitEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NefitEditTextPreference(Context context) {
        super(context);
    }

    @Override
    public View getView(View convertView, ViewGroup parent) {
        View view = super.getView(convertView, parent);

        TextView summary = (TextView) view.findViewById(android.R.id.summary);
        if(summary != null) {
            summary.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        }

        return view;
    }

    @Override
    protected void showDialog(Bundle state) {
        super.showDialog(state);
        // Runs after super.showDialog, because only then do the dialog and its bound EditText
        // exist, holding the stored value that the cursor move and initial icon state depend on.
        NefitEditText.setupEditText(getEditText());
        UiHelper.styleDialog(getContext(), getDialog());
    }
}
