/*
 * Shows the heating system's water pressure as a needle on a dial, polling the gateway on a timer
 * while the screen is in the foreground. Each pressure response brightens the needle, rotates it
 * to the angle pressureToDegrees derives from appState, and rearms a five-second delayed
 * close-valve prompt. When no response comes in time, the prompt appears and the needle is dimmed
 * again. For OpenTherm boilers a menu switch, kept in shared preferences, chooses between the dial
 * and a text layout and also decides whether the prompt is shown. onPause undoes the timer,
 * pending prompt and listener that onResume sets up.
 */
package com.bosch.rrc.app.main;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ViewSwitcher;

import androidx.appcompat.widget.SwitchCompat;

import com.bosch.rrc.app.activity.MultiChoiceDialogBuilder;
import com.bosch.rrc.app.activity.NefitActivity;
import com.bosch.rrc.app.common.RrcGatewayManager;
import com.bosch.rrc.app.util.BoilerRecognizer;
import com.bosch.rrc.app.util.Logger;
import com.bosch.rrc.wear.library.timer.HandlerTimer;
import com.bosch.tt.bosch.control.R;

public class ManoMeterActivity extends NefitActivity {

    private static final String LOG_TAG = ManoMeterActivity.class.getSimpleName();
    private ImageView needleImage;
    private ImageView needleBackground;
    private ImageView needleReflection;
    private Handler handler;
    private HandlerTimer waterPressureTimer;
    private Dialog pressureDialog;
    /**
     * Whether the OpenTherm dial switch is on; read from preferences in onCreate and updated by
     * switchListener, it selects the dial view and allows the close-valve prompt.
     */
    private Boolean switchOn = false;
    private RelativeLayout imageLayout;
    private LinearLayout textLayout;
    private ViewSwitcher viewSwitcher;
    /**
     * Angle in degrees the needle was last rotated to; each new rotation starts from it so the
     * animation begins where the needle is drawn.
     */
    private float currentAngle = 0;

    private CompoundButton.OnCheckedChangeListener switchListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton v, boolean checked) {
            // Written under the same file and key that onCreate reads, so the choice survives
            // restarts; commit writes synchronously before the view is switched.
            SharedPreferences preferences = getBaseContext().getSharedPreferences(
                    "opentherm_switch_preference", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = preferences.edit();
            edit.putBoolean("switch_value", checked);
            edit.commit();
            switchOn = checked;
            if (checked) {
                viewSwitcher.setDisplayedChild(viewSwitcher.indexOfChild(imageLayout));
            } else {
                viewSwitcher.setDisplayedChild(viewSwitcher.indexOfChild(textLayout));
            }
        }
    };

    /**
     * Runs 5000 ms after the last pressure response unless another response or onPause removes it
     * first; it returns early on a finishing activity so no dialog opens on a closing window.
     */
    private Runnable closeValveRunnable = new Runnable() {

        @Override
        public void run() {
            if (isFinishing()) {
                return;
            }
            // The prompt is skipped only for an OpenTherm boiler with the switch off, the same
            // case in which onCreate shows the text layout instead of the dial.
            if (appState.getBoilerRecognizer().getBoilerType() != BoilerRecognizer.BoilerType.OPENTHERM_BOILER
                    || switchOn) {
                MultiChoiceDialogBuilder dialogBuilder = new MultiChoiceDialogBuilder(
                        ManoMeterActivity.this);
                dialogBuilder.setTitle(R.string.manoCloseValveTitle);
                dialogBuilder.setMessage(R.string.manoCloseValveMessage);
                dialogBuilder.setPositiveButton(android.R.string.ok, null);
                // Kept so the next pressure response can dismiss it.
                pressureDialog = dialogBuilder.show();
            }
            // Dims the needle to mark the reading as stale and redraws it from the pressure last
            // stored in appState.
            setNeedleAlpha(false);
            updateNeedle();
        }
    };
    private RrcGatewayManager.ResponseListener waterPressureListener = new RrcGatewayManager.ResponseListener() {

        @Override
        public void onResponse(int item) {
            // Only responses for the water pressure item are handled; any other item is ignored.
            if (item == R.string.xmpp_home_water_press) {
                setNeedleAlpha(true);
                setActivityProgress(ManoMeterActivity.this, false);
                Logger.info(LOG_TAG, "Received water pressure update: "
                        + appState.getWaterPressure());
                updateNeedle();
                // The close-valve prompt is armed only outside demo mode. Each update clears the
                // pending one first, so it fires only after 5 seconds with no further update.
                if (appState.isDemoMode()) {
                    return;
                }
                // Ask to close the valve after 5 seconds without a further update

                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(closeValveRunnable, 5000L);
                // A fresh reading means a prompt shown by an earlier timeout no longer applies, so
                // it is closed.
                if (pressureDialog != null && pressureDialog.isShowing()) {
                    pressureDialog.dismiss();
                    pressureDialog = null;
                }
            }
        }
    };

    private void setNeedleAlpha(boolean fullAlpha) {
        // Full opacity (255) marks a fresh reading; 120 of 255 dims the dial while waiting or
        // stale.
        int alpha = fullAlpha ? 255 : 120;
        needleBackground.setAlpha(alpha);
        needleImage.setAlpha(alpha);
        needleReflection.setAlpha(alpha);
    }

    /**
     * Maps pressure piecewise onto -π to π/2 radians, one linear segment per unit from 0 to 4,
     * with segments meeting at their ends so the needle moves continuously; 0 or less gives -180
     * degrees, 4 or more gives 90. Example: 1.5 falls in the second segment, (-0.645 + 0.37 ×
     * 0.5)π = -0.46π, which is -82.8 degrees.
     */
    private double pressureToDegrees(float pressure) {
        double pressureRadians;

        if (pressure <= 0) {
            pressureRadians = -1 * Math.PI;
        } else if (pressure < 1) {
            pressureRadians = (-1 + 0.355 * pressure) * Math.PI;
        } else if (pressure < 2) {
            pressureRadians = (-0.645 + 0.37 * (pressure - 1)) * Math.PI;
        } else if (pressure < 3) {
            pressureRadians = (-0.275 + 0.38 * (pressure - 2)) * Math.PI;
        } else if (pressure < 4) {
            pressureRadians = (0.105 + 0.395 * (pressure - 3)) * Math.PI;
        } else {
            pressureRadians = Math.PI / 2;
        }

        double degrees = Math.toDegrees(pressureRadians);
        Logger.verbose(LOG_TAG, "Pressure " + pressure + " is " + pressureRadians
                + " radians and " + degrees + " degree");
        return degrees;
    }

    /**
     * Rotates about the image centre; fillAfter holds the final angle after the animation ends.
     * Both callers pass a duration of 0, so the needle jumps straight to the target.
     */
    private void rotateNeedle(float pDegreesFrom, float pDegreesTo, int pDuration) {
        RotateAnimation rotateAnimation = new RotateAnimation(pDegreesFrom, pDegreesTo,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        rotateAnimation.setDuration(pDuration);
        rotateAnimation.setFillEnabled(true);
        rotateAnimation.setFillAfter(true);
        needleImage.startAnimation(rotateAnimation);
    }

    /**
     * Sets the needle to the zero-pressure position, the same -180 degrees pressureToDegrees
     * returns for 0, so the first reading after resuming rotates from there.
     */
    private void resetNeedle() {
        currentAngle = -180;
        Logger.info(LOG_TAG, "Rotating pressure needle to -180");
        rotateNeedle(currentAngle, currentAngle, 0);
    }

    private void updateNeedle() {
        try {
            // If reading the pressure throws NumberFormatException, the catch below leaves both
            // the needle and currentAngle unchanged.
            float degrees = (float) pressureToDegrees(appState.getWaterPressure());
            Logger.info(LOG_TAG, "Rotating pressure needle from " + currentAngle + " to "
                    + degrees);
            rotateNeedle(currentAngle, degrees, 0);
            currentAngle = degrees;
        } catch (NumberFormatException e) {
            Logger.debug(LOG_TAG, "Received invalid water pressure: "
                    + appState.getWaterPressure());
        }
    }

    @Override
    protected void onCreate(Bundle aSavedInstanceState) {
        super.onCreate(aSavedInstanceState);
        setContentView(R.layout.manometer_layout);
        setTitle(R.string.manometerTitle);

        SharedPreferences preferences = getSharedPreferences("opentherm_switch_preference",
                Context.MODE_PRIVATE);
        switchOn = preferences.getBoolean("switch_value", false);


        viewSwitcher = (ViewSwitcher) findViewById(R.id.viewSwitcher);
        textLayout = (LinearLayout) findViewById(R.id.manometer_text);
        imageLayout = (RelativeLayout) findViewById(R.id.manometer_image);
        needleImage = (ImageView) findViewById(R.id.manometer_needle_image);
        needleBackground = (ImageView) findViewById(R.id.manometer_needle_background);
        needleReflection = (ImageView) findViewById(R.id.manometer_needle_background_reflection);

        // Same rule as the close-valve prompt: only an OpenTherm boiler with the switch off shows
        // the text layout.
        if (appState.getBoilerRecognizer().getBoilerType() == BoilerRecognizer.BoilerType.OPENTHERM_BOILER
                && !switchOn) {
            viewSwitcher.setDisplayedChild(viewSwitcher.indexOfChild(textLayout));
        } else {
            viewSwitcher.setDisplayedChild(viewSwitcher.indexOfChild(imageLayout));
        }
        handler = new Handler();
        // Each tick requests the water pressure with waterPressureListener; the timer is started
        // in onResume and stopped in onPause.
        waterPressureTimer = new HandlerTimer(2400, new HandlerTimer.Callback() {

            @Override
            public void onTick() {
                appState.requestPutWith(R.string.xmpp_home_water_press, waterPressureListener);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The switch exists only for OpenTherm boilers; other boiler types get no menu entries.
        if (appState.getBoilerRecognizer().getBoilerType() == BoilerRecognizer.BoilerType.OPENTHERM_BOILER) {
            getMenuInflater().inflate(R.menu.switch_menu, menu);
            MenuItem item = menu.findItem(R.id.action_switch);
            RelativeLayout layout = (RelativeLayout) (item != null ? item.getActionView() : null);
            // The switch is taken as the first child of the item's action view; each lookup is
            // null-checked, so a missing view leaves the switch unwired.
            SwitchCompat switchView = (SwitchCompat) (layout != null ? layout.getChildAt(0)
                    : null);
            if (switchView != null) {
                switchView.setChecked(switchOn);
                switchView.setOnCheckedChangeListener(switchListener);
            }
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        waterPressureTimer.stop();
        // Stopping the timer, dropping a pending close-valve prompt and removing the listener
        // together keep responses and dialogs from reaching a paused screen.
        handler.removeCallbacksAndMessages(null);
        appState.removeResponseListener(waterPressureListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts from a dimmed needle at zero with a progress indicator until the first response
        // arrives.
        setNeedleAlpha(false);
        resetNeedle();
        setActivityProgress(this, true);
        // Outside demo mode, only the timer's ticks request the pressure.
        if (appState.isDemoMode()) {
            appState.requestPutWith(R.string.xmpp_home_water_press, waterPressureListener);
        }
        waterPressureTimer.start();
    }

}
