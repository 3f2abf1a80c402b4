/*
 * Shows an info card with an on/off switch for the thermostat's fireplace setting and, while it is
 * on, schedules a local notification. Toggling the switch updates the shared gateway state, sends
 * the value to the thermostat, shows or hides the card, and schedules or cancels a wake-up alarm.
 * The alarm time comes from today's switch points in the current program. It is measured on the
 * thermostat's clock and then applied as an offset to the device clock. When the alarm fires,
 * FireplaceAlarmReceiver calls showNotification.
 */
package com.bosch.rrc.app.main;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.bosch.rrc.app.activity.NefitActivity;
import com.bosch.rrc.app.common.RrcCommandSender;
import com.bosch.rrc.app.common.RrcGatewayManager;
import com.bosch.rrc.app.schedule.SwitchPoint;
import com.bosch.rrc.app.schedule.WeekProgram;
import com.bosch.rrc.app.util.NotificationService;
import com.bosch.rrc.app.util.UiHelper;
import com.bosch.rrc.wear.library.defaults.DefaultValues;
import com.bosch.tt.bosch.control.R;

import java.util.Calendar;
import java.util.List;

public class FireplaceActivity extends NefitActivity {

    /**
     * Message card whose visibility follows the switch; assigned in onCreate.
     */
    private TextView cardText;
    /**
     * Sends the fireplace value to the thermostat; created in onCreate, before the menu attaches
     * the switch listener that uses it.
     */
    private RrcCommandSender settings;
    /**
     * Fixed id passed to NotificationService for the fireplace notification.
     */
    private static final int NOTIFICATION_ID = 123;

    /**
     * Sets one RTC_WAKEUP alarm that broadcasts to FireplaceAlarmReceiver at the end of the
     * current period; demo mode schedules nothing.
     */
    public static void scheduleAlarm(Context ctx, RrcGatewayManager appState) {
        if (appState.isDemoMode())
            return;

        // The copy leaves the shared thermostat clock unchanged. start aliases the same copy, so
        // setting start's hour and minute also changes now.
        Calendar now = (Calendar) appState.getUiStatus().getClock().clone();
        Calendar start = now;

        // look for the last matching switch point later today
        WeekProgram p = UiHelper.getStatusLevel(appState);
        if (p != null) {
            int day = now.get(Calendar.DAY_OF_WEEK);
            SwitchPoint nextDay = null;
            // When the UI status treats today as Sunday, Sunday's points are read instead of the
            // real weekday's.
            List<SwitchPoint> points = p.getSortedPointsForDay(appState.getUiStatus().isTodayAsSunday() ? Calendar.SUNDAY : day, true);
            // Minutes since midnight on the thermostat clock, e.g. 18:10 gives 18*60+10 = 1090.
            int min = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
            for (SwitchPoint pt : points) {
                // Only points with index 0 that lie strictly after now qualify; each match
                // overwrites nextDay, so the last one in list order is kept.
                if (pt.index == 0 && pt.minutesOfDay > min) {
                    nextDay = pt;
                }
            }
            if (nextDay != null) {
                // Only hour and minute are replaced; seconds and milliseconds keep the clock's
                // values.
                start.set(Calendar.HOUR_OF_DAY, nextDay.minutesOfDay / 60);
                start.set(Calendar.MINUTE, nextDay.minutesOfDay % 60);
            } else {
                start.set(Calendar.HOUR_OF_DAY, 23);
                start.set(Calendar.MINUTE, 0);
            }
        } else {
            // no program yet, fall back to 23:00
            start.set(Calendar.HOUR_OF_DAY, 23);
            start.set(Calendar.MINUTE, 0);
        }

        // At this point we have the end time of the period.
        // Wanted is the time to show the notification, so we need the first 'now' to calculate the offset.

        long diff = (start.getTimeInMillis() - appState.getUiStatus().getClock().getTimeInMillis()) / (60*1000);
        // diff is the whole-minute gap from the thermostat clock to start. For example, 18:10 to a
        // point at 1290 (21:30) gives 200, which is added to the device time as 3 hours and 20
        // minutes. If the thermostat is already past 23:00 and no later point exists, diff is
        // negative and alarmTime moves earlier.
        Calendar alarmTime = Calendar.getInstance();
        alarmTime.add(Calendar.HOUR_OF_DAY, (int) (diff / 60));
        alarmTime.add(Calendar.MINUTE, (int) (diff % 60));

        Intent intent = new Intent(ctx, FireplaceAlarmReceiver.class);
        // The request code and intent match cancelAlarm's, so that call finds this alarm;
        // AlarmManager.set replaces an earlier alarm with an equal intent.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(ctx, 1235813, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager am = (AlarmManager) ctx.getSystemService(ALARM_SERVICE);
        am.set(AlarmManager.RTC_WAKEUP, alarmTime.getTimeInMillis(), alarmIntent);
    }

    public static void showNotification(Context ctx) {
        NotificationService.show(ctx, R.string.fireplace_notification_title, R.string.fireplaceNotificationText, NotificationService.Type.LOCAL, NOTIFICATION_ID);
    }

    /**
     * Rebuilds the same intent and request code as scheduleAlarm so AlarmManager.cancel matches
     * the pending alarm.
     */
    public static void cancelAlarm(Context ctx) {
        Intent intent = new Intent(ctx, FireplaceAlarmReceiver.class);
        PendingIntent alarmIntent = PendingIntent.getBroadcast(ctx, 1235813, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager am = (AlarmManager) ctx.getSystemService(ALARM_SERVICE);
        am.cancel(alarmIntent);
    }


    private void setCardVisible(boolean on) {
        if (on) {
            cardText.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE hides the text but keeps its space in the layout.
            cardText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Updates local state first, then the thermostat, the card and the alarm; the application
     * context keeps the alarm from depending on this activity.
     */
    private CompoundButton.OnCheckedChangeListener switchCheckedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            appState.setFireplace(UiHelper.toOnOff(isChecked));
            settings.sendFireplace(UiHelper.toOnOff(isChecked));
            setCardVisible(isChecked);
            if (isChecked) {
                FireplaceActivity.scheduleAlarm(getApplicationContext(), appState);
            } else {
                FireplaceActivity.cancelAlarm(getApplicationContext());
            }
        }
    };
    @Override
    protected void onSessionReady() {
        // The card message is filled only once the session is ready.
        cardText.setText(getString(R.string.fireplace_msg, DefaultValues.getDefaultTime().formatTime(0, 0)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info_card);
        cardText = (TextView) findViewById(R.id.card_text);
        settings = new RrcCommandSender(this);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.switch_menu, menu);
        MenuItem item = menu.findItem(R.id.action_switch);
        // The switch is the first child of the menu item's RelativeLayout action view; each step
        // is null-guarded, so a missing item or view leaves the menu without a working switch.
        RelativeLayout swLayout = (RelativeLayout) (item != null ? item.getActionView() : null);
        SwitchCompat switchView = (SwitchCompat) (swLayout != null ? swLayout.getChildAt(0) : null);
        if (switchView != null) {

            // The value is applied before the listener is attached, so restoring it sends nothing
            // and touches no alarm.
            boolean cache = UiHelper.parseOnOff(appState.getFireplace());
            // set switch value according to thermostat value
            switchView.setChecked(cache);
            // set listener for user actions
            switchView.setOnCheckedChangeListener(switchCheckedListener);
            setCardVisible(cache);
        }
        return true;
    }
}
