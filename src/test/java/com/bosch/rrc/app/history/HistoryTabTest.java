/*
 * Drives the history tab end to end: setUp starts from a fresh process, logs in, opens the History
 * tab and waits until the period row reads 2025, which shows the two recorded pages have been
 * imported. The tests then read the androidplot series and the preference-row summaries. choose
 * and the price dialog change the unit, gas type and price, and each change redraws the plotted
 * series. The expected figures follow from the per-day usage given in the class comment.
 */
package com.bosch.rrc.app.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.bosch.rrc.app.AppDriver;
import com.bosch.rrc.app.simulator.SimulatorActivity;
import com.bosch.tt.bosch.control.R;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The history tab from the main screen, against the gateway stand-in: its gateway.json serves 40 recorded days in
 * two pages (January 2025: 4 kWh hot water + 60 kWh heating a day; 1-9 February: 5 + 50), pointer 41.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryTabTest {
    private final AppDriver app = new AppDriver();
    private SimulatorActivity main;
    private XYPlot plot;

    @Before
    public void toHistoryTab() throws Exception {
        // the history settings live in the profile: each test starts without the last one's
        AppDriver.freshProcess();
        app.startStandIns();
        main = app.loginToMainScreen();
        assertNotNull("main screen", main);
        AppDriver.find(main.findViewById(R.id.tabs), "History").performClick();
        plot = main.findViewById(R.id.xyplot);
        // Waits on the period summary rather than a fixed delay: the plot is filled only after
        // both gasusage pages have been fetched and imported, and asserting earlier would see
        // empty series.
        app.waitFor(() -> summary(R.id.select_period_preference).equals("2025"), AppDriver.WAIT);
    }

    @After
    public void stop() throws Exception {
        app.stop();
    }

    private String summary(int row) {
        return ((TextView) main.findViewById(row).findViewById(android.R.id.summary)).getText().toString();
    }

    /** The plotted series with the given title: its values from index from to index to. */
    private List<Float> series(String title, int from, int to) {
        // Looks the series up by its exact title, including the leading space and number the chart
        // gives each legend entry.
        for (XYSeries s : plot.getSeriesSet()) {
            if (s.getTitle().equals(title)) {
                List<Float> values = new ArrayList<>();
                // Rounds each y value to two decimals, for example 228.9231 becomes 228.92, so
                // that float conversions can be compared with plain list equality.
                for (int i = from; i <= to; i++) values.add(Math.round(s.getY(i).floatValue() * 100) / 100f);
                return values;
            }
        }
        throw new AssertionError("no series " + title + " in " + plot.getSeriesSet());
    }

    /** Chooses an entry of a row's single-choice dialog and confirms it. */
    private void choose(int row, String entry) {
        main.findViewById(row).performClick();
        app.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        // Scans the dialog's list children for the entry whose text matches exactly; entries must
        // already be laid out as children for getChildAt to find them.
        int i = 0;
        while (!((TextView) list.getChildAt(i)).getText().toString().equals(entry)) i++;
        list.performItemClick(list.getChildAt(i), i, i);
        // Some single-choice dialogs close on the item click alone, so OK is pressed only if the
        // dialog is still showing and has a positive button.
        if (dialog.isShowing() && dialog.getButton(DialogInterface.BUTTON_POSITIVE) != null) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        app.idle();
    }

    @Test
    public void recordedPagesBecomeTheMonthlyAndDailySeries() {
        // The gateway is expected to have been asked for both pages, 001 and 002, in turn.
        assertTrue(app.standIns.lines().contains("get /ecus/rrc/recordings/gasusage?page=001"));
        assertTrue(app.standIns.lines().contains("get /ecus/rrc/recordings/gasusage?page=002"));
        assertEquals("Usage 2025", plot.getTitleWidget().getText());
        // Monthly hot water: January 31 × 4 = 124, February 9 × 5 = 45, and March has no records,
        // so it is 0.
        assertEquals(List.of(124f, 45f, 0f), series(" 1. Hot water", 0, 2));
        assertEquals(List.of(1860f, 450f, 0f), series(" 2. Heating", 0, 2));
        // The year total adds both series: 124 + 45 + 1860 + 450 = 2479, shown with one decimal
        // and the kWh unit.
        assertEquals("2479.0 kWh", summary(R.id.history_current_year));

        // cumulative: the running total per day of the year
        main.findViewById(R.id.cumulativeRadio).performClick();
        app.idle();
        // Day 0 is 4 + 60 = 64, and day 1 doubles that to 128.
        assertEquals(List.of(64f, 128f), series("2025", 0, 1));
        // Day 30 (31 January) is 31 × 64 = 1984; day 31 (1 February) adds 5 + 50 = 55, giving
        // 2039.
        assertEquals(List.of(1984f, 2039f), series("2025", 30, 31));
        // Day 39 (9 February) is 1984 + 9 × 55 = 2479; index 40, the day after the last record, is
        // expected to read 0 rather than repeat the total.
        assertEquals(List.of(2479f, 0f), series("2025", 39, 40));
    }

    @Test
    public void energyUseInTheChosenGasTypeUnitAndPrice() {
        choose(R.id.show_as_preference, "m³");
        assertEquals("Natural gas", summary(R.id.history_used_gas_type));
        // In m³ both heating months are scaled by the same natural-gas factor, so their ratio
        // stays 1860 : 450.
        assertEquals(List.of(228.92f, 55.38f), series(" 2. Heating", 0, 1));
        choose(R.id.history_used_gas_type, "LPG");
        assertEquals("LPG", summary(R.id.history_used_gas_type));
        // Switching the gas type to LPG rescales the same kWh data by a different factor, which
        // gives smaller m³ values.
        assertEquals(List.of(75.78f, 18.33f), series(" 2. Heating", 0, 1));
        // The year total follows the gas type too: 2479 kWh converted for LPG, rounded to one
        // decimal.
        assertEquals("101.0 m³", summary(R.id.history_current_year));

        // the price field keeps only a decimal number
        main.findViewById(R.id.history_actual_gas_price).performClick();
        app.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText price = (EditText) AppDriver.find(dialog.getWindow().getDecorView(), "0.6500");
        price.setText("");
        for (char c : "2.-5.0x".toCharArray()) price.append(String.valueOf(c));
        // Typing char by char runs the input filter: the second '.', the '-' and the 'x' are
        // dropped, leaving "2.50".
        assertEquals("2.50", price.getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.idle();
        assertEquals("$ 2.5 / m³", summary(R.id.history_actual_gas_price));
        choose(R.id.show_as_preference, "$");
        // Price mode multiplies the LPG volumes by the price: 75.78 × 2.5 = 189.45, and 18.33
        // (unrounded 18.334) × 2.5 rounds to 45.84.
        assertEquals(List.of(189.45f, 45.84f), series(" 2. Heating", 0, 1));
    }
}
