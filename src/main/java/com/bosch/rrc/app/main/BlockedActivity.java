/*
 * Screen shown while the UI status reports blocked. It offers to revoke the service permission or
 * disconnect, shows the access expiry time, and polls the UI status every 10 seconds.
 * onSessionReady requests the expiry time and starts polling, and onPause stops it. Every response
 * goes to statusListener, which closes the screen once the status is no longer blocked and
 * otherwise refreshes the service state. The revoke dialog's content depends on whether that
 * service state is SERVICE_TERMINATING.
 */
package com.bosch.rrc.app.main;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.bosch.rrc.app.activity.NefitActivity;
import com.bosch.rrc.app.activity.MultiChoiceDialogBuilder;
import com.bosch.rrc.app.common.RrcGatewayManager;
import com.bosch.rrc.app.data.rrc.ServiceState;
import com.bosch.rrc.app.util.UiHelper;
import com.bosch.rrc.wear.library.timer.HandlerTimer;
import com.bosch.tt.bosch.control.R;

public class BlockedActivity extends NefitActivity {
    /**
     * Summary view of the till row; it shows dots until the expiry time response replaces them.
     */
    private TextView tillSummary;
    /**
     * Created in onCreate, started in onSessionReady and stopped in onPause, so polling runs from
     * session ready until the screen pauses.
     */
    private HandlerTimer pollTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_blocked);

        ActionBar bar = getSupportActionBar();
        bar.setDisplayHomeAsUpEnabled(false);
        bar.setHomeButtonEnabled(false);

        // Init the revoke, disconnect and till items
        View v;

        // Each row reuses standard title and summary views. The summary is hidden on the two
        // action rows and kept on the till row to show the expiry time.
        v = findViewById(R.id.revoke_preference);

        UiHelper.hideIconAndFrame(v);

        v.setOnClickListener(clickListener);

        ((TextView) v.findViewById(android.R.id.title)).setText(R.string.eserviceBlockRevokePermission);
        v.findViewById(android.R.id.summary).setVisibility(View.GONE);

        v = findViewById(R.id.disconnect_preference);

        UiHelper.hideIconAndFrame(v);

        v.setOnClickListener(clickListener);

        ((TextView) v.findViewById(android.R.id.title)).setText(R.string.noConnectionTryOther);
        v.findViewById(android.R.id.summary).setVisibility(View.GONE);

        v = findViewById(R.id.till_preference);

        UiHelper.hideIconAndFrame(v);

        ((TextView) v.findViewById(android.R.id.title)).setText(R.string.eserviceBlockAccessUntill);
        tillSummary = (TextView) v.findViewById(android.R.id.summary);
        tillSummary.setText(R.string.dots);

        redirectWhenBlocked = false;

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(R.string.eserviceBlockTitle, getString(R.string.app_name)));
        }

        // Every 10000 ms this asks for the UI status; the answer arrives in statusListener as
        // xmpp_home_ui_status.
        pollTimer = new HandlerTimer(10000L, new HandlerTimer.Callback() {
            @Override
            public void onTick() {
                appState.requestPutWith(R.string.xmpp_home_ui_status, statusListener);
            }
        });
    }

    @Override
    protected void onSessionReady() {
        super.onSessionReady();
        // The expiry time is requested once per session; its answer fills tillSummary.
        appState.requestPutWith(R.string.xmpp_sid_exptime, statusListener);

        pollTimer.start();
    }

    private RrcGatewayManager.ResponseListener statusListener = new RrcGatewayManager.ResponseListener() {

        @Override
        public void onResponse(int item) {
            switch (item) {
                case R.string.xmpp_home_ui_status:

                    // Clears the progress indicator that confirming a revoke turns on, so it stays
                    // up until the next UI status answer.
                    NefitActivity.setActivityProgress(BlockedActivity.this, false);

                    // Once the status is no longer blocked the screen closes. While still blocked,
                    // the service state that the revoke dialog checks is refreshed.
                    if (!appState.getUiStatus().isBlocked()) {
                        finish();
                    } else {
                        appState.requestPut(R.string.xmpp_service_state);
                    }

                    break;
                case R.string.xmpp_sid_exptime:
                    // Shows the formatted expiry time, or dots as the default.
                    tillSummary.setText(BoilerError.formatOrDefault(appState.getServiceExpiryTime(), getString(R.string.dots)));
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

                    final MultiChoiceDialogBuilder myPermission = new MultiChoiceDialogBuilder(BlockedActivity.this);

                    // A terminating service gets only an informational dialog with OK. Any other
                    // state asks the user to confirm revoking.
                    if (appState.getServiceState() == ServiceState.SERVICE_TERMINATING) {
                        myPermission.setTitle(R.string.eserviceTerminatingTitle);
                        myPermission.setMessage(R.string.eserviceTerminatingMessage);
                        myPermission.setNegativeButton(android.R.string.ok, null);
                    } else {
                        myPermission.setTitle(R.string.eserviceBlockStoppedTitle);
                        myPermission.setMessage(R.string.eserviceBlockStoppedMessage);

                        myPermission.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Confirming invalidates the service, requests the new service
                                // state and shows progress until the next UI status response
                                // clears it.
                                helper.sendServiceInvalidate();
                                appState.requestPut(R.string.xmpp_service_state);
                                NefitActivity.setActivityProgress(BlockedActivity.this, true);
                            }
                        });
                        myPermission.setNegativeButton(android.R.string.no, null);
                    }
                    myPermission.show();

                    break;
                case R.id.disconnect_preference:

                    // disconnect from connection;
                    Intent i = new Intent(BlockedActivity.this, Login.class);

                    // CLEAR_TOP removes any activities above an existing Login in the task, and
                    // finish also drops this screen.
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
        // Stops polling while the screen is paused; it starts again only when onSessionReady runs
        // again.
        pollTimer.stop();
    }
}
