/*
 * Base TextWatcher that hands the EditText to a subclass's formatText after each edit.
 */
package com.bosch.rrc.app.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public abstract class EditTextWatcher implements TextWatcher
{
    private final EditText editText;

    protected EditTextWatcher(EditText editText){
        this.editText = editText;
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count)
    {
    }

    @Override
    public final void afterTextChanged(Editable s)
    {
        // Detaching first keeps the edits made by formatText from triggering afterTextChanged
        // again; re-adding restores it for the next user edit.
        editText.removeTextChangedListener(this);

        formatText(editText);

        editText.addTextChangedListener(this);
    }

    public abstract void formatText(EditText editText);
}
