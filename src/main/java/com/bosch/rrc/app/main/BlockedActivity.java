package com.bosch.rrc.app.main;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.TextView;

import com.bosch.rrc.app.activity.NefitActivity;
import com.bosch.rrc.app.common.RingView;
import com.bosch.rrc.app.data.rrc.ServiceState;
import com.bosch.rrc.app.util.ViewHelper;
import com.bosch.rrc.wear.library.timer.RepeatingTimer;
import com.bosch.tt.bosch.control.R;

/**
 * Shown while the thermostat reports a blocked UI. It polls the status and closes itself once the
 * block is lifted.
 */
public class BlockedActivity extends NefitActivity {
    private TextView tillSummary;
    private RepeatingTimer pollTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_blocked);

        ActionBar bar = getSupportActionBar();
        bar.setDisplayHomeAsUpEnabled(false);
        bar.setHomeButtonEnabled(false);

        // Init the revoke, disconnect and till items
        View v;

        v = findViewById(R.id.revoke_preference);

        ViewHelper.initPreferenceItem(v);

        v.setOnClickListener(clickListener);

        ((TextView) v.findViewById(android.R.id.title)).setText(R.string.eserviceBlockRevokePermission);
        v.findViewById(android.R.id.summary).setVisibility(View.GONE);

        v = findViewById(R.id.disconnect_preference);

        ViewHelper.initPreferenceItem(v);

        v.setOnClickListener(clickListener);

        ((TextView) v.findViewById(android.R.id.title)).setText(R.string.noConnectionTryOther);
        v.findViewById(android.R.id.summary).setVisibility(View.GONE);

        v = findViewById(R.id.till_preference);

        ViewHelper.initPreferenceItem(v);

        ((TextView) v.findViewById(android.R.id.title)).setText(R.string.eserviceBlockAccessUntill);
        tillSummary = (TextView) v.findViewById(android.R.id.summary);
        tillSummary.setText(R.string.dots);

        // Cleared here, while this screen is the one shown for the blocked state.
        redirectWhenBlocked = false;

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(R.string.eserviceBlockTitle, getString(R.string.app_name)));
        }

        // Polls the UI status every 10000 ms (10 s). The timer starts in attachListeners and stops
        // in onPause, so polling runs only while this screen is active.
        pollTimer = new RepeatingTimer(10000L, new RepeatingTimer.Callback() {
            @Override
            public void onTick() {
                controller.request(R.string.xmpp_home_ui_status, statusListener);
            }
        });
    }

    @Override
    protected void attachListeners() {
        super.attachListeners();
        // Asks once for the expiry time that fills the "until" row. The row shows dots until it
        // arrives.
        controller.request(R.string.xmpp_sid_exptime, statusListener);

        pollTimer.start();
    }

    private RingView.StatusListener statusListener = new RingView.StatusListener() {

        @Override
        public void onStatusUpdate(int item) {
            switch (item) {
                case R.string.xmpp_home_ui_status:

                    // Hides the progress shown after a revoke, on the first status reply that
                    // follows.
                    NefitActivity.showProgress(BlockedActivity.this, false);

                    // Closes as soon as the block is gone. While it stays blocked, the service
                    // state is refreshed so the revoke dialog can tell whether the service is
                    // terminating.
                    if (!controller.getUiStatus().isBlocked()) {
                        finish();
                    } else {
                        controller.request(R.string.xmpp_service_state);
                    }

                    break;
                case R.string.xmpp_sid_exptime:
                    // Falls back to dots when the expiry time cannot be formatted.
                    tillSummary.setText(BoilerError.formatOrDefault(controller.getServiceExpiryTime(), getString(R.string.dots)));
                    break;
                default:
                    break;
            }
        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.revoke_preference:

                    final com.bosch.rrc.app.activity.NefitDialogBuilder myPermission = new com.bosch.rrc.app.activity.NefitDialogBuilder(BlockedActivity.this);

                    // While the service is terminating, revoking is not offered and the dialog
                    // only has OK. Otherwise "yes" revokes the permission, asks for the new state
                    // and shows progress until the next status poll.
                    if (controller.getServiceState() == ServiceState.SERVICE_TERMINATING) {
                        myPermission.setTitle(R.string.eserviceTerminatingTitle);
                        myPermission.setMessage(R.string.eserviceTerminatingMessage);
                        myPermission.setNegativeButton(android.R.string.ok, null);
                    } else {
                        myPermission.setTitle(R.string.eserviceBlockStoppedTitle);
                        myPermission.setMessage(R.string.eserviceBlockStoppedMessage);

                        myPermission.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                serviceHandler.revokePermission();
                                controller.request(R.string.xmpp_service_state);
                                NefitActivity.showProgress(BlockedActivity.this, true);
                            }
                        });
                        myPermission.setNegativeButton(android.R.string.no, null);
                    }
                    myPermission.show();

                    break;
                case R.id.disconnect_preference:

                    // disconnect from connection;
                    Intent i = new Intent(BlockedActivity.this, Login.class);

                    // Goes back to Login with autoconnect false, clearing the activities above it,
                    // so the user can pick another connection.
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    i.putExtra("autoconnect", false);

                    startActivity(i);
                    finish();

                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        pollTimer.stop();
    }
}
