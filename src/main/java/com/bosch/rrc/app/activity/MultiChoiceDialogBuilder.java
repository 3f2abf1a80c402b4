/*
 * Multi-choice AlertDialog builder that swaps the platform choice list for its own ListView of
 * NefitCheckedTextView rows, so it can cap how many items are checked. setMultiChoiceItems builds
 * that list and stores the listener and the initial states. show creates the dialog, copies the
 * initial states into the list, styles the dialog and displays it. Each row click passes through
 * itemClickListener, which checks maxChoices against the list's checked count before toggling and
 * then reports to the caller's listener. setMultiChoiceItems must run before show, or no list or
 * listener exists.
 */
package com.bosch.rrc.app.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.bosch.rrc.app.util.UiHelper;
import com.bosch.tt.bosch.control.R;

public class MultiChoiceDialogBuilder extends AlertDialog.Builder {
    private LayoutInflater inflater;
    /**
     * -1 means there is no limit on checked items.
     */
    private int maxChoices = -1;
    private ListView listView;
    private AlertDialog dialog;
    private DialogInterface.OnMultiChoiceClickListener listener;
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            int i;
            // The checked count is only read when a limit is set. Example: with maxChoices 2 and
            // two rows checked, clicking an unchecked row leaves it unchecked, while clicking a
            // checked row unchecks it.
            if (MultiChoiceDialogBuilder.this.maxChoices != -1) {
                i = MultiChoiceDialogBuilder.getCheckedItemCount(MultiChoiceDialogBuilder.this.listView);
            } else {
                i = 0;
            }
            if (MultiChoiceDialogBuilder.this.maxChoices == -1 || i < MultiChoiceDialogBuilder.this.maxChoices || ((NefitCheckedTextView) view).isChecked()) {
                ((NefitCheckedTextView) view).toggle();
                MultiChoiceDialogBuilder.this.listView.setItemChecked(((Integer) view.getTag()).intValue(), ((NefitCheckedTextView) view).isChecked());
            }
            // The listener is told about every click, refused ones included, with the row's
            // current state.
            MultiChoiceDialogBuilder.this.listener.onClick(MultiChoiceDialogBuilder.this.dialog, ((Integer) view.getTag()).intValue(), ((NefitCheckedTextView) view).isChecked());
        }
    };
    private Context context;
    private boolean[] checkedItems;

    public MultiChoiceDialogBuilder(Context context) {
        super(context);
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public static void applyDialogStyle(final Context context, Dialog dialog) {
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                UiHelper.styleDialog(context, (Dialog)dialogInterface);
            }
        });
    }

    public static int getCheckedItemCount(final ListView listView) {
        return listView.getCheckedItemCount();
    }

    public void setMaxChoices(int maxChoices) {
        this.maxChoices = maxChoices;
    }

    @Override
    public AlertDialog.Builder setMultiChoiceItems(final CharSequence[] items, final boolean[] checkedItems, final DialogInterface.OnMultiChoiceClickListener listener) {
        this.listener = listener;
        // Each getView call inflates a new row instead of reusing the recycled view. The row's tag
        // holds its position, which the click listener reads back.
        ArrayAdapter<CharSequence> arrayAdapter = new ArrayAdapter<CharSequence>(this.context, android.R.layout.simple_list_item_1, items) {
            public View getView(final int i, final View view, final ViewGroup viewGroup) {
                NefitCheckedTextView checkedTextView = (NefitCheckedTextView) MultiChoiceDialogBuilder.this.inflater.inflate(R.layout.select_dialog_multichoice, null);
                checkedTextView.setText(items[i]);
                checkedTextView.setTag(i);
                checkedTextView.setOnClickListener(MultiChoiceDialogBuilder.this.itemClickListener);
                return checkedTextView;
            }
        };
        this.listView = new ListView(this.context);
        // 2 is ListView.CHOICE_MODE_MULTIPLE, which the list needs so that setItemChecked and
        // getCheckedItemCount track several rows.
        this.listView.setChoiceMode(2);
        this.listView.setAdapter(arrayAdapter);
        this.checkedItems = checkedItems;
        setView(this.listView);
        return this;
    }

    @Override
    public AlertDialog show() {
        // create is used instead of super.show so the dialog field is set before any row click can
        // pass it to the listener.
        this.dialog = super.create();
        if (listView != null && this.checkedItems != null) {
            // The initial states go into the list view's choice state, which is the count the
            // click listener compares against maxChoices.
            for (int i = 0; i < this.checkedItems.length; ++i) {
                this.listView.setItemChecked(i, this.checkedItems[i]);
            }
        }
        // This styles the dialog's own list, not the custom listView that was installed as the
        // dialog's view.
        if (this.dialog.getListView() != null) {
            this.dialog.getListView().setSelector(R.drawable.list_selector);
        }
        applyDialogStyle(this.context, this.dialog);
        this.dialog.show();
        return this.dialog;
    }
}
