/*
 * Shows an information card about locking the user interface and puts an on/off switch in the
 * action bar that reflects and changes that lock setting. The switch is found inside the inflated
 * menu item's action view and seeded from appState. Each toggle updates appState and then sends
 * the new value through helper.
 */
package com.bosch.rrc.app.activity.settings;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.bosch.rrc.app.activity.NefitActivity;
import com.bosch.tt.bosch.control.R;

public class ChildLockActivity extends NefitActivity {

    private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(final CompoundButton checkBox, final boolean isChecked) {
            // The cached value is updated first, so a later menu rebuild seeds the switch with the
            // new state without waiting for any reply.
            appState.setLockUserInterface(isChecked);
            helper.sendLockUserInterface(isChecked);
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info_card);
        final TextView configurationText = (TextView) findViewById(R.id.card_text);
        configurationText.setText(R.string.lockInterfaceInformationText);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.switch_menu, menu);
        final MenuItem alertMenuItem = menu.findItem(R.id.action_switch);
        // Each lookup is null-guarded: a missing menu item, action view or first child skips the
        // switch setup, and the menu is still shown.
        final RelativeLayout rootView = alertMenuItem != null ? (RelativeLayout) alertMenuItem.getActionView() : null;
        final SwitchCompat switchOnOff = rootView != null ? (SwitchCompat) rootView.getChildAt(0) : null;
        if (switchOnOff != null) {
            // The switch is seeded before the listener is attached, so setting the initial state
            // does not send a command.
            switchOnOff.setChecked(appState.isLockUserInterface());
            switchOnOff.setOnCheckedChangeListener(checkedChangeListener);
        }
        return true;
    }
}
