/*
 * Array adapter for single-choice lists. Each row uses the select_dialog_singlechoice layout with
 * black text at size 18 and a check mark drawable built by NefitRadioButton.
 */
package com.bosch.rrc.app.activity;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import com.bosch.tt.bosch.control.R;

import java.util.List;

public class SingleChoiceAdapter extends ArrayAdapter<String> {

    public SingleChoiceAdapter(Context context, List<String> strings) {
        super(context, R.layout.select_dialog_singlechoice, strings);
    }

    public SingleChoiceAdapter(Context context, String[] strings) {
        super(context, R.layout.select_dialog_singlechoice, strings);
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        CheckedTextView textView = (CheckedTextView) inflater.inflate(R.layout.select_dialog_singlechoice, parent, false);
        textView.setTextColor(Color.BLACK);
        textView.setText(getItem(position));
        textView.setCheckMarkDrawable(NefitRadioButton.createButtonDrawable(getContext()));
        textView.setTextSize(18.0F);
        return textView;
    }
}
