/*
 * Shown when the gateway connection fails. It offers two buttons that both lead back to Login.
 * onCreate drops the XMPP connection and resets the watchdog. It also reads the shared
 * ConnectActivity.retryCount and shows a one-off hint when that count reaches the threshold. The
 * back key goes to Login as well, always with autoconnect disabled.
 */
package com.bosch.rrc.app.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.bosch.rrc.app.activity.EasyActivity;
import com.bosch.rrc.app.activity.MultiChoiceDialogBuilder;
import com.bosch.rrc.app.activity.NefitActivity;
import com.bosch.rrc.app.common.ConnectionWatchdog;
import com.bosch.rrc.app.common.RrcGatewayManager;
import com.bosch.tt.bosch.control.R;

public class NoConnection extends EasyActivity {
	
	private View.OnClickListener retryClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(NoConnection.this, Login.class);
			// CLEAR_TOP brings back an existing Login instance and removes the activities above
			// it, rather than stacking a new one.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
			// Only the "other" button disables autoconnect. "Try again" leaves the extra absent,
			// so Login falls back to its own default.
			if (v.getId() == R.id.no_conn_btn_other) {
				intent.putExtra("autoconnect", false);
			}
			
			startActivity(intent);
			finish();
		}
	};

	@Override
	public void onBackPressed() {
		Intent intent = new Intent(this, Login.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("autoconnect", false);
		startActivity(intent);
		// Login is started before super finishes this activity, so back never leaves the app from
		// here.
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		NefitActivity.applyTransparentStatusBar(this);
		
		setContentView(R.layout.no_connection);
		
		findViewById(R.id.no_conn_btn_try_again).setOnClickListener(retryClickListener);
		findViewById(R.id.no_conn_btn_other).setOnClickListener(retryClickListener);

		RrcGatewayManager gatewayManager = RrcGatewayManager.getInstance(getApplicationContext());
		gatewayManager.disconnectXmppManager();
		ConnectionWatchdog connectionWatchdog = ConnectionWatchdog.getInstance(gatewayManager, getApplicationContext());
		connectionWatchdog.reset();

		// Once the counter reaches 3, show the restore-communication hint and reset it.
		if(ConnectActivity.retryCount >= 3) {
			MultiChoiceDialogBuilder builder = new MultiChoiceDialogBuilder(this);
			builder.setMessage(R.string.installRestoreCommunicationAlertMessage);
			builder.setPositiveButton(android.R.string.ok, null);
			builder.show();
			// Resetting the counter here means the next hint needs another three failed tries.
			ConnectActivity.retryCount = 0;
		}

		NefitActivity.applyActionBarStyle(this);
	}
}
