package com.bosch.rrc.app.history;

import static org.junit.Assert.assertEquals;

import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the history graphs rest on: the store HistoryFragment fills from the gateway's pages and DrawGraph reads. */
@RunWith(RobolectricTestRunner.class)
public class HistoryRulesTest {
    private HistoryStore store;

    @Before
    public void open() {
        store = new HistoryStore(RuntimeEnvironment.getApplication()).open();
    }

    @After
    public void close() {
        store.close();
    }

    private static String day(String date, double hw, double ch) {
        return "{\"d\":\"" + date + "\",\"hw\":" + hw + ",\"ch\":" + ch + ",\"T\":3.5}";
    }

    @Test
    public void aDayIsStoredOncePerThermostat() {
        String page = "[" + day("30-12-2024", 1, 10) + "," + day("31-12-2024", 2, 20) + "]";
        store.importJson(page, "123456789");
        // the same page again, and a next page that repeats the last day
        store.importJson(page, "123456789");
        store.importJson("[" + day("31-12-2024", 9, 90) + "," + day("01-01-2025", 3, 30) + "]", "123456789");
        assertEquals(3, store.countRecords("123456789"));
        assertEquals(3f, store.getHotWaterForMonth(11, 2024, "123456789"), 0.001f);
        assertEquals(30f, store.getCentralHeatingForMonth(11, 2024, "123456789"), 0.001f);
        // another thermostat keeps its own days; entries before 2013 and unreadable dates are not stored
        store.importJson("[" + day("31-12-2024", 5, 50) + "," + day("31-12-2012", 5, 50) + "," + day("x", 5, 50) + "]", "987654321");
        assertEquals(1, store.countRecords("987654321"));
        assertEquals(3, store.countRecords("123456789"));
    }

    @Test
    public void monthsYearsAndDaysEndAtTheirBoundaries() {
        store.importJson("[" + day("31-12-2023", 100, 100) + "," + day("01-01-2024", 1, 10) + "," + day("31-01-2024", 2, 20) + ","
                + day("01-02-2024", 4, 40) + "," + day("29-02-2024", 8, 80) + "," + day("31-12-2024", 16, 160) + "]", "rrc");
        assertEquals(30f, store.getCentralHeatingForMonth(0, 2024, "rrc"), 0.001f);
        assertEquals(12f, store.getHotWaterForMonth(1, 2024, "rrc"), 0.001f);
        assertEquals(16f, store.getHotWaterForMonth(11, 2024, "rrc"), 0.001f);
        assertEquals(341, store.getYearlyTotal(2024, "rrc"));
        // cumulative per day of year: a day without a record repeats the running total, leap day and 31 December included
        List<Number> daily = store.getDailyUsage(2024, "rrc");
        assertEquals(366, daily.size());
        assertEquals(11f, daily.get(0).floatValue(), 0.001f);
        assertEquals(11f, daily.get(29).floatValue(), 0.001f);
        assertEquals(33f, daily.get(30).floatValue(), 0.001f);
        assertEquals(77f, daily.get(31).floatValue(), 0.001f);
        assertEquals(165f, daily.get(59).floatValue(), 0.001f);
        assertEquals(165f, daily.get(364).floatValue(), 0.001f);
        assertEquals(341f, daily.get(365).floatValue(), 0.001f);
        assertEquals(List.of(2024, 2023), store.getYears("rrc"));
        // a past year whose usage adds up to less than 1 is still listed
        store.importJson("[" + day("15-06-2022", 0.2, 0.3) + "]", "small");
        assertEquals(List.of(2022), store.getYears("small"));
    }

    @Test
    public void usageIsConvertedToTheChosenUnitExceptInTheDemo() {
        String page = "[" + day("01-03-2025", 16.25, 65) + "]";
        store.importJson(page, "rrc");
        store.setScaleFactor(1f / 8.125f);
        assertEquals(2f, store.getHotWaterForMonth(2, 2025, "rrc"), 0.001f);
        assertEquals(8f, store.getCentralHeatingForMonth(2, 2025, "rrc"), 0.001f);
        assertEquals(10f, store.getDailyUsage(2025, "rrc").get(59).floatValue(), 0.001f);
        // price mode scales by unit and price together
        store.setScaleFactor(0.5f);
        assertEquals(40, store.getYearlyTotal(2025, "rrc"));
        HistoryStore demo = new HistoryStore(RuntimeEnvironment.getApplication(), true).open();
        demo.setScaleFactor(0.5f);
        assertEquals(65f, demo.getCentralHeatingForMonth(2, 2025, "rrc"), 0.001f);
        demo.close();
    }
}
