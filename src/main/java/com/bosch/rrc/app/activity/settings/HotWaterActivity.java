/*
 * Info card with a toolbar switch for the hot-water mode. The switch position maps to the active
 * or inactive raw mode string from resources. A toggle stores that string in appState, sends it
 * through RrcCommandSender and updates the info text. On create, a one-button notice dialog is
 * shown whenever the boiler properties' isNotOnOffSupport() returns false.
 */
package com.bosch.rrc.app.activity.settings;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.bosch.rrc.app.activity.MultiChoiceDialogBuilder;
import com.bosch.rrc.app.activity.NefitActivity;
import com.bosch.rrc.app.common.RrcCommandSender;
import com.bosch.tt.bosch.control.R;

public class HotWaterActivity extends NefitActivity
{
    private RrcCommandSender hotWaterController;
    
    private TextView infoText;
    
    private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener()
    {
        public void onCheckedChanged(CompoundButton v, boolean offOn)
        {
            // The mode defaults to inactive and is replaced by the active string only when the
            // switch is checked. The mode is stored locally before the command is sent.
            String hotWaterOpModeRaw = getString(R.string.hotwater_inactive_raw);
            
            if (offOn)
            {
                hotWaterOpModeRaw = getString(R.string.hotwater_active_raw);
            }
            
            appState.setHotWaterMode(hotWaterOpModeRaw);
            
            hotWaterController.sendDhwOperationMode(hotWaterOpModeRaw);
            
            updateInfoText(hotWaterOpModeRaw);
        }
    };
    
    /**
     * A stored mode that matches neither raw string leaves the text unchanged.
     */
    private void updateInfoText(final String hotWaterOpModeRaw)
    {
        if (hotWaterOpModeRaw.equals(getString(R.string.hotwater_inactive_raw)))
        {
            infoText.setText(R.string.hotwater_inactive_msg);
        }
        else if (hotWaterOpModeRaw.equals(getString(R.string.hotwater_active_raw)))
        {
            infoText.setText(R.string.followCvEcoHelp);
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info_card);
        infoText = findViewById(R.id.card_text);
        hotWaterController = new RrcCommandSender(this);
        // Sets the text from the stored mode at once, because the switch only exists once the menu
        // is created.
        updateInfoText(appState.getHotWaterMode());
        
        final var properties = appState.getBoilerRecognizer();
        if (!properties.isNotOnOffSupport())
        {
            var alert = new MultiChoiceDialogBuilder(this);
            alert.setTitle(getString(R.string.dhw_moved_title));
            alert.setMessage(getString(R.string.dhw_moved_message));
            alert.setPositiveButton(android.R.string.ok, null);
            alert.show();
        }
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
        
        // The switch is checked before the listener is attached, so setting its first state sends
        // no command.
        if (switchView != null)
        {
            String hotWaterOpModeRaw = appState.getHotWaterMode();
            switchView.setChecked(hotWaterOpModeRaw.equals(getString(R.string.hotwater_active_raw)));
            switchView.setOnCheckedChangeListener(checkedChangeListener);
            updateInfoText(hotWaterOpModeRaw);
        }
        
        return true;
    }
}
