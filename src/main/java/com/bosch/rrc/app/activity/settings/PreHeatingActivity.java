/*
 * Info card with a toolbar switch for pre-heating. The switch starts from the intent's "value"
 * extra, which defaults to false. Each toggle stores an on/off value in appState and sends the new
 * state through RrcCommandSender.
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
import com.bosch.rrc.app.common.RrcCommandSender;
import com.bosch.rrc.app.util.UiHelper;
import com.bosch.tt.bosch.control.R;

public class PreHeatingActivity extends NefitActivity
{
    private RrcCommandSender preHeatingController;
    private boolean preHeatingEnabled =false;

    private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener()
    {
        public void onCheckedChanged(CompoundButton v, boolean offOn)
        {
            // The local state is updated before the command is sent.
            appState.setPreheating(UiHelper.toOnOff(offOn));
            preHeatingController.sendPreHeating(offOn);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info_card);
        TextView textView = findViewById(R.id.card_text);
        textView.setText(R.string.preHeatingInformationLabel);
        preHeatingController = new RrcCommandSender(this);
        // Read once at creation; the switch starts from this value, not from appState.
        preHeatingEnabled = getIntent().getBooleanExtra("value", false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.switch_menu, menu);
        MenuItem menuItem = menu.findItem(R.id.action_switch);
        RelativeLayout layout = null;
        if (menuItem != null)
        {
            layout = (RelativeLayout) menuItem.getActionView();
        }

        SwitchCompat switchView = null;
        if (layout != null)
        {
            switchView = (SwitchCompat) layout.getChildAt(0);
        }

        if (switchView != null)
        {
            // The switch is checked before the listener is attached, so setting its first state
            // sends no command.
            switchView.setChecked(preHeatingEnabled);
            switchView.setOnCheckedChangeListener(checkedChangeListener);
        }


        return true;
    }
}
