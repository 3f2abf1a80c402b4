/*
 * Shown when content data cannot be used, as a dead end that can only close the app. onCreate
 * disconnects the XMPP connection and resets the connection watchdog. onResume picks the
 * instruction text from the "failureType" intent extra and attaches the dismiss listener, which
 * ends the whole process.
 */
package com.bosch.rrc.app.main;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bosch.rrc.app.activity.NefitActivity;
import com.bosch.rrc.app.activity.NefitButton;
import com.bosch.rrc.app.common.ConnectionWatchdog;
import com.bosch.rrc.app.common.RrcGatewayManager;
import com.bosch.rrc.app.util.Logger;
import com.bosch.rrc.app.util.content.ActionListener;
import com.bosch.rrc.app.util.content.ContentManager;
import com.bosch.tt.bosch.control.R;

public class NoCMSData extends AppCompatActivity {

	private static final String TAG = NoCMSData.class.getSimpleName();
	private TextView instructionView;
	private NefitButton dismissButton;
	private String failureType;

	/**
	 * The empty body ignores the back key, so the dismiss button is the only way out.
	 */
	@Override
	public void onBackPressed() {
	}

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		NefitActivity.applyTransparentStatusBar(this);
		setContentView(R.layout.no_cms_data);

		instructionView = (TextView) findViewById(R.id.no_cms_data_instruction);
		dismissButton = (NefitButton) findViewById(R.id.no_cms_data_dismiss_button);

		// The gateway is disconnected first, and then the watchdog built over it is reset.
		RrcGatewayManager gatewayManager = RrcGatewayManager.getInstance(getApplicationContext());
		gatewayManager.disconnectXmppManager();
		ConnectionWatchdog connectionWatchdog = ConnectionWatchdog.getInstance(gatewayManager, getApplicationContext());
		connectionWatchdog.reset();

		NefitActivity.applyActionBarStyle(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		failureType = getIntent().getStringExtra("failureType");
		// The extra is compared with enum names. CONTENT_INVALID adds an extended hint that
		// carries the content version, country/language gets its own text, and any other value
		// gets the plain instruction.
		if(failureType.equals(ActionListener.FailureType.CONTENT_INVALID.toString())){
			instructionView.setText(
					getString(R.string.noCMSDataInstruction) + "\n\n" + getString(R.string.noCMSDataExtendedInstruction, ContentManager.getVersion()));
		}else if(failureType.equals(ActionListener.FailureType.COUNTRY_AND_LANGUAGE_NOT_AVAILABLE.toString())){
			instructionView.setText(getString(R.string.noCMSDataInvalidCountryInstruction));
		}else {
			instructionView.setText(getString(R.string.noCMSDataInstruction));
		}
		dismissButton.setOnClickListener(dismissClickListener);
	}

	private View.OnClickListener dismissClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Logger.info(TAG, "exit");
			// This terminates the whole process, not just this activity.
			System.exit(0);
		}
	};
}
