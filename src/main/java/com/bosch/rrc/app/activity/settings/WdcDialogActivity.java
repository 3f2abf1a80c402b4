/*
 * Shows a single message dialog with an OK button and closes itself when that dialog is dismissed
 * in any way. While it is in the foreground outside demo mode, it checks network and session. No
 * network opens NoConnection; an expired watchdog or an unready session opens Login; otherwise the
 * watchdog starts. Pausing resets the watchdog and drops the XMPP connection. The gateway manager
 * and watchdog are both shared instances taken from the application context.
 */
package com.bosch.rrc.app.activity.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bosch.rrc.app.activity.MultiChoiceDialogBuilder;
import com.bosch.rrc.app.common.ConnectionWatchdog;
import com.bosch.rrc.app.common.RrcGatewayManager;
import com.bosch.rrc.app.main.Login;
import com.bosch.rrc.app.main.NoConnection;
import com.bosch.rrc.app.util.UiHelper;
import com.bosch.tt.bosch.control.R;

/**
 * Shows a dialog telling that the weather dependent setting is not allowed and
 * finishes once it is dismissed. While visible it keeps the connection state in check.
 */
public class WdcDialogActivity extends Activity {

	/**
	 * Assigned in onCreate; onPause and onResume read it, so they rely on onCreate having run
	 * first.
	 */
	public RrcGatewayManager appState;
	public ConnectionWatchdog connectionMonitor;

	private void openLogin() {
		Intent intent = new Intent(this, Login.class);
		startActivity(intent);
		// Finishing after the new screen starts keeps back navigation from returning to this
		// dialog.
		finish();
	}

	private void openNoConnection() {
		Intent intent = new Intent(this, NoConnection.class);
		startActivity(intent);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appState = RrcGatewayManager.getInstance(getApplicationContext());
		connectionMonitor = ConnectionWatchdog.getInstance(appState, getApplicationContext());

		MultiChoiceDialogBuilder builder = new MultiChoiceDialogBuilder(this);
		builder.setTitle(R.string.weather_title);
		// The message takes the adapter-connect string as its format argument; onShow sets the
		// same text again.
		builder.setMessage(getString(R.string.weatherDepNotAllowedMessage, getString(R.string.connect_adapter)));
		builder.setPositiveButton(android.R.string.ok, null);
		Dialog alert = builder.create();
		alert.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				Dialog d = (Dialog) dialog;
				// Platform view ids are looked up by name; any view not found gives null, and that
				// styling step is skipped.
				TextView tv1 = (TextView) d.findViewById(android.content.res.Resources.getSystem().getIdentifier("alertTitle", "id", "android"));
				if (tv1 != null) {
					tv1.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
					tv1.setTextColor(getResources().getColor(R.color.theme_color));
				}
				View line = d.findViewById(android.content.res.Resources.getSystem().getIdentifier("titleDivider", "id", "android"));
				if (line != null) {
					line.setBackgroundColor(getResources().getColor(R.color.theme_color));
				}

				if (dialog instanceof AlertDialog) {
					Button button = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
					if (button != null) {
						// Replaces the OK button's background with the app's drawable; this only
						// runs when the dialog is an AlertDialog.
						button.setBackgroundDrawable(UiHelper.createButtonBackground(WdcDialogActivity.this));
					}
				}

				TextView tv = (TextView) d.findViewById(android.content.res.Resources.getSystem().getIdentifier("message", "id", "android"));
				if (tv != null) {
					tv.setMovementMethod(LinkMovementMethod.getInstance());
					tv.setLinksClickable(true);
					tv.setAutoLinkMask(Linkify.ALL);
					// The text is set again after the auto-link mask, so the mask is applied to
					// this text.
					tv.setText(getString(R.string.weatherDepNotAllowedMessage, getString(R.string.connect_adapter)));
				}
			}
		});
		alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Any dismissal, by OK, back or an outside tap, ends the activity.
				finish();
			}
		});
		alert.show();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// In demo mode no connection handling happens on pause or resume.
		if (appState.isDemoMode())
			return;

		connectionMonitor.reset();
		appState.disconnectXmpp();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (appState.isDemoMode())
			return;

		if (UiHelper.isNetworkConnected(this, true)) {
			// An expired watchdog or an unready session sends the user back to Login. Otherwise
			// monitoring restarts for this screen.
			if (connectionMonitor.isExpired() || !appState.isRrcSessionReady())
				openLogin();
			else
				connectionMonitor.start();
		} else
			openNoConnection();
	}
}
