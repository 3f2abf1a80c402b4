/*
 * Tests the home-screen widget against a logged-in app. Adding a widget makes the app request
 * service starts, and serveStarts delivers them to a single WidgetService built on the first
 * start. shownWidget waits until the widget displays the 20.5 setpoint. The tests then tap its
 * controls, deliver the starts those taps cause and check which requests reach the thermostat.
 */
package com.bosch.rrc.app.wear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import com.bosch.rrc.app.AppDriver;
import com.bosch.rrc.app.widget.MyWidgetProvider;
import com.bosch.rrc.app.widget.WidgetService;
import com.bosch.tt.bosch.control.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The home-screen widget: MyWidgetProvider starts WidgetService, which shows the thermostat and sends its taps. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private final AppDriver app = new AppDriver();
    private final Application ctx = RuntimeEnvironment.getApplication();
    private final AppWidgetManager widgets = AppWidgetManager.getInstance(ctx);
    /**
     * Stays null until the first start, then is reused so the service is created only once per
     * test.
     */
    private ServiceController<WidgetService> service;

    @Before
    public void loggedIn() throws Exception {
        app.startStandIns();
        assertNotNull(app.loginToMainScreen());
    }

    @After
    public void stop() throws Exception {
        app.stop();
        AppDriver.freshProcess();
    }

    /** Hands each start the app asked for to the widget service, as Android does (one instance, created once). */
    private void serveStarts() {
        // Drains the app's queue of started-service intents; the loop ends when none is left.
        for (Intent start; (start = shadowOf(ctx).getNextStartedService()) != null; ) {
            if (service == null) service = Robolectric.buildService(WidgetService.class, start).create();
            // startCommand(0, 1) passes flags 0 and start id 1 for every delivered intent.
            service.withIntent(start).startCommand(0, 1);
        }
    }

    private String text(View widget, int id) {
        return String.valueOf(((TextView) widget.findViewById(id)).getText());
    }

    /** Adds a widget and returns it once it shows the thermostat's setpoint. */
    private View shownWidget() throws Exception {
        // Creating the widget runs MyWidgetProvider, whose service start is then served.
        int id = shadowOf(widgets).createWidget(MyWidgetProvider.class, R.layout.widget_layout);
        serveStarts();
        View widget = null;
        // Re-reads the widget view every 200 ms until it shows 20.5 or AppDriver.WAIT ms have
        // passed.
        for (long end = System.currentTimeMillis() + AppDriver.WAIT; System.currentTimeMillis() < end; app.idle(200)) {
            widget = shadowOf(widgets).getViewFor(id);
            if (text(widget, R.id.widget_setpoint_temp).contains("20.5")) break;
        }
        // Checked again after the loop, so a timeout fails here with the setpoint text not showing
        // 20.5.
        assertTrue(text(widget, R.id.widget_setpoint_temp).startsWith("20.5"));
        return widget;
    }

    @Test
    public void widgetShowsTheThermostatAndItsButtonRaisesTheSetpoint() throws Exception {
        View widget = shownWidget();
        widget.findViewById(R.id.increase_temp).performClick();
        // The tap queues a service start; idle and serveStarts then deliver it to WidgetService.
        app.idle();
        serveStarts();
        // The widget's button raises the 20.5 setpoint to 21.
        assertEquals("put /heatingCircuits/hc1/manualTempOverride/temperature {\"value\":21}",
                app.standIns.await("put /heatingCircuits/hc1/manualTempOverride/temperature", AppDriver.WAIT));
    }

    @Test
    public void modeTapSwitchesModeWithoutTemperatureOverride() throws Exception {
        shownWidget().findViewById(R.id.mode_image_left).performClick();
        app.idle();
        serveStarts();
        assertNotNull(app.standIns.await("put /heatingCircuits/hc1/usermode", AppDriver.WAIT));
        // No status put may appear within 3 s, so the mode tap changes only the mode and sets no
        // temperature override.
        assertNull(app.standIns.await("put /heatingCircuits/hc1/manualTempOverride/status", 3000));
    }
}
