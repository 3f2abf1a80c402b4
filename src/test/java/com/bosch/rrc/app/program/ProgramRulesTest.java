package com.bosch.rrc.app.program;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import com.bosch.rrc.app.common.JsonParser;
import com.bosch.rrc.app.schedule.ScheduleManager;
import com.bosch.rrc.app.schedule.ScheduleSlot;
import com.bosch.rrc.app.schedule.SwitchPoint;
import com.bosch.rrc.app.schedule.WeekProgram;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The program rules the day editor and the week view rest on, on a program in the gateway's own format. */
@RunWith(RobolectricTestRunner.class)
public class ProgramRulesTest {
    private static final String[] DAYS = {"Su", "Mo", "Tu", "We", "Th", "Fr", "Sa"};

    /** 6 points a day; Monday: 06:30 wake-up 21, 22:00 sleep 15; other days 07:00 wake-up 20, 23:00 sleep 16. */
    private static WeekProgram program() throws Exception {
        JSONArray points = new JSONArray();
        for (String d : DAYS) {
            boolean mo = d.equals("Mo");
            points.put(point(d, mo ? 390 : 420, mo ? 21 : 20, "on", 1)).put(point(d, mo ? 1320 : 1380, mo ? 15 : 16, "on", 0));
            for (int i = 0; i < 4; i++) points.put(point(d, 0, 5, "off", 0));
        }
        return JsonParser.parseChannelList(new JSONObject().put("value", points).toString());
    }

    private static JSONObject point(String d, int t, double temp, String active, int name) throws Exception {
        return new JSONObject().put("d", d).put("t", t).put("T", temp).put("active", active).put("name", name);
    }

    /** The enabled points of a day as "minutes/temperature/name". */
    private static List<String> day(WeekProgram p, int day) {
        List<String> out = new ArrayList<>();
        for (SwitchPoint s : p.getEnabledPointsForDay(day)) out.add(s.minutesOfDay + "/" + s.temperature.getRawValue() + "/" + s.index);
        return out;
    }

    @Test
    public void movedAndAddedPointsStayInTimeOrderOnTheWayToTheGateway() throws Exception {
        WeekProgram p = program();
        // move the sleep point before the wake-up point, and fill a free slot at 12:00 (as the day editor does)
        SwitchPoint sleep = p.getEnabledPointsForDay(Calendar.MONDAY).get(1);
        sleep.minutesOfDay = 300;
        p.applyPoint(sleep);
        SwitchPoint free = p.getDisabledPointsForDay(Calendar.MONDAY).get(0);
        free.minutesOfDay = 720;
        free.temperature.setValue(19f);
        free.index = 3;
        free.enabled = true;
        p.applyPoint(free);
        assertEquals(List.of("300/15.0/0", "390/21.0/1", "720/19.0/3"), day(p, Calendar.MONDAY));

        // what is sent: each day's enabled points in time order before its disabled ones, and it reads back the same
        JSONArray sent = new JSONArray(p.toJson());
        assertEquals(42, sent.length());
        assertEquals("Mo", sent.getJSONObject(6).getString("d"));
        assertEquals(300, sent.getJSONObject(6).getInt("t"));
        assertEquals(720, sent.getJSONObject(8).getInt("t"));
        assertEquals("off", sent.getJSONObject(9).getString("active"));
        WeekProgram back = JsonParser.parseChannelList(new JSONObject().put("value", sent).toString());
        assertTrue(back.isFull());
        assertEquals(day(p, Calendar.MONDAY), day(back, Calendar.MONDAY));
        assertEquals(day(p, Calendar.SUNDAY), day(back, Calendar.SUNDAY));
    }

    @Test
    public void aDayWithoutSwitchPointsKeepsThePreviousDaysTemperature() throws Exception {
        WeekProgram p = program();
        for (SwitchPoint s : p.getEnabledPointsForDay(Calendar.MONDAY)) p.disablePoint(s.priority);
        assertTrue(day(p, Calendar.MONDAY).isEmpty());
        // the week view still draws (all 42 points are kept) and Tuesday starts from Sunday's last point
        assertTrue(p.isFull());
        assertEquals(Calendar.SUNDAY, p.findPreviousDayWithPoints(Calendar.TUESDAY));
        // the next switch point after Sunday night lies on Tuesday
        SwitchPoint next = p.findNextSwitchPoint(Calendar.MONDAY, 0, false, false);
        assertEquals(Calendar.TUESDAY, next.getWeekday());
        assertEquals(420, next.minutesOfDay);
        JSONArray sent = new JSONArray(p.toJson());
        for (int i = 6; i < 12; i++) {
            assertEquals("Mo", sent.getJSONObject(i).getString("d"));
            assertEquals("off", sent.getJSONObject(i).getString("active"));
        }
        // a week without any point falls back to the default day and night temperatures
        for (int d : WeekProgram.DAY_CODES) for (SwitchPoint s : p.getEnabledPointsForDay(d)) p.disablePoint(s.priority);
        assertEquals(-1, p.findPreviousDayWithPoints(Calendar.TUESDAY));
        assertEquals(17f, p.getDayTemperatures().getRawValue(), 0);
        assertEquals(15f, p.getNightTemperatures().getRawValue(), 0);
    }

    @Test
    public void copyingADayReplacesTheTargetDaysPointsAndHotWaterPeriods() throws Exception {
        WeekProgram p = program();
        p.copyDaySwitchPoints("Mo", "We");
        p.copyDaySwitchPoints("Mo", "Su");
        assertEquals(List.of("390/21.0/1", "1320/15.0/0"), day(p, Calendar.WEDNESDAY));
        assertEquals(day(p, Calendar.WEDNESDAY), day(p, Calendar.SUNDAY));
        assertEquals(List.of("420/20.0/1", "1380/16.0/0"), day(p, Calendar.TUESDAY));
        assertEquals(6, p.getSortedPointsForDay(Calendar.WEDNESDAY, false).size());
        JSONArray sent = new JSONArray(p.toJson());
        assertEquals("We", sent.getJSONObject(18).getString("d"));
        assertEquals(390, sent.getJSONObject(18).getInt("t"));

        ScheduleManager hotWater = new ScheduleManager();
        hotWater.addEntry(slot("Mo", 360, 480));
        hotWater.addEntry(slot("Mo", 1020, 1200));
        hotWater.addEntry(slot("We", 600, 660));
        hotWater.copyEntriesTo("Mo", "We");
        List<ScheduleSlot> we = hotWater.getEntriesFor(Calendar.WEDNESDAY);
        assertEquals(2, we.size());
        assertEquals(360, we.get(0).start);
        assertEquals(1200, we.get(1).end);
        assertEquals(2, hotWater.getEntriesFor(Calendar.MONDAY).size());
    }

    @Test
    public void theDayViewDrawsItsGridBeforeTheProgramArrives() {
        // the day editor adds its day view at once and sets the program only once the data has loaded
        ProgramDayView view = new ProgramDayView(RuntimeEnvironment.getApplication());
        view.layout(0, 0, 600, 300);
        Canvas canvas = new Canvas(Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        view.setDrawProgramAsSelfLearning(true);
        view.draw(canvas);
    }

    private static ScheduleSlot slot(String day, int start, int end) {
        ScheduleSlot s = new ScheduleSlot();
        s.zone = day;
        s.start = start;
        s.end = end;
        return s;
    }
}
