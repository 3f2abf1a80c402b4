/*
 * List preference with a custom dialog: the dialog shows a message layout when a message is set,
 * and its choices use SingleChoiceAdapter. Tapping a choice selects it and closes the dialog
 * straight away. The value is committed in onDialogClosed from selectedIndex rather than by the
 * base class's own selection handling.
 */
package com.bosch.rrc.app.activity.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.bosch.rrc.app.activity.SingleChoiceAdapter;
import com.bosch.rrc.app.util.UiHelper;
import com.bosch.tt.bosch.control.R;

public class NefitListPreference extends ListPreference
{
    public NefitListPreference(Context context)
    {
        super(context);
    }
    
    @Override
    protected View onCreateDialogView()
    {
        View view;
        // A null or empty message keeps the default dialog view.
        if (getDialogMessage() == null || getDialogMessage().equals(""))
        {
            view = super.onCreateDialogView();
        }
        else
        {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.settings_dialog, null);
            ((TextView) view.findViewById(R.id.dialogText)).setText(getDialogMessage());
        }
        return view;
    }
    
    @Override
    protected void onDialogClosed(boolean positiveResult)
    {
        super.onDialogClosed(positiveResult);
        
        // A value is applied only for a positive close with a real index: findIndexOfValue gives
        // -1 when the current value is not in the list. A change listener can veto the new value.
        if (positiveResult && selectedIndex >= 0 && getEntryValues() != null)
        {
            String newValue = getEntryValues()[selectedIndex].toString();
            if (callChangeListener(newValue))
            {
                setValue(newValue);
            }
        }
        
    }
    
    /**
     * Set from the current value each time the dialog is prepared, and updated on every tap.
     */
    private int selectedIndex;
    
    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
    {
        super.onPrepareDialogBuilder(builder);
        
        // The entries are copied into a String array for the adapter.
        String[] entries = new String[getEntries().length];
        int i = 0;
        for (CharSequence cs : getEntries())
        {
            entries[i++] = cs.toString();
        }
        
        selectedIndex = findIndexOfValue(getValue());
        
        // A tap records its index and reports the positive button, so the dismiss that follows
        // closes the dialog with positiveResult true and the choice is committed.
        builder.setSingleChoiceItems(new SingleChoiceAdapter(getContext(), entries), selectedIndex, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                selectedIndex = which;
                NefitListPreference.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                dialog.dismiss();
            }
        });
    }

    @Override
    protected void showDialog(Bundle state)
    {
        super.showDialog(state);
        // Styling must come after super.showDialog, because the dialog exists only from then on.
        UiHelper.styleDialog(getContext(), getDialog());
    }
    
    public NefitListPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
}
