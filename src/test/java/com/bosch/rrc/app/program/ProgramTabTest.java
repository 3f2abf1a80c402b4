package com.bosch.rrc.app.program;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;
import com.bosch.rrc.app.AppDriver;
import com.bosch.rrc.app.main.SelectClockProgramActivity;
import com.bosch.rrc.app.simulator.SimulatorActivity;
import com.bosch.tt.bosch.control.R;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/** The clock program tab from the main screen, against the gateway stand-in (stubs/hosts/gateway.json). */
@RunWith(RobolectricTestRunner.class)
public class ProgramTabTest {
    /**
     * JUnit builds a new instance for each test method, so every test gets its own driver and
     * login.
     */
    private final AppDriver app = new AppDriver();
    private SimulatorActivity main;

    @Before
    public void toProgramTab() throws Exception {
        app.startStandIns();
        main = app.loginToMainScreen();
        // Stops the setup early when the login did not reach the main screen.
        assertNotNull("main screen", main);
        showTab();
    }

    @After
    public void stop() throws Exception {
        app.stop();
    }

    private void showTab() {
        // The tab is found by its visible label rather than by an id, and the click is followed by
        // a wait for the data.
        AppDriver.find(main.findViewById(R.id.tabs), "Program").performClick();
        waitLoaded();
    }

    private void waitLoaded() {
        // Loaded means the week view accepts clicks and the program-name summary no longer equals
        // the dots string.
        app.waitFor(() -> main.findViewById(R.id.programView).isClickable()
                && !summary(R.id.select_clock_program).equals(main.getString(R.string.dots)), AppDriver.WAIT);
    }

    /** The last value the gateway stand-in received for the path. */
    private String put(String path, int count) {
        // The trailing space keeps a path from matching a longer path that starts with it.
        String prefix = "put " + path + " ";
        List<String> found = new ArrayList<>();
        // Each poll rescans the whole log, so found is cleared first and lines are not counted
        // twice.
        app.waitFor(() -> {
            found.clear();
            for (String line : app.standIns.lines()) if (line.startsWith(prefix)) found.add(line.substring(prefix.length()));
            // The count is how many writes to the path must have arrived; for example, 4 waits for
            // the fourth write to program0.
            return found.size() >= count;
        }, AppDriver.WAIT);
        // Returns the newest body. If nothing matched, found is empty and get(-1) throws
        // IndexOutOfBoundsException, which fails the test.
        return found.get(found.size() - 1);
    }

    private String summary(int row) {
        // Every preference row keeps its summary in a TextView with the framework id
        // android.R.id.summary.
        return ((TextView) main.findViewById(row).findViewById(android.R.id.summary)).getText().toString();
    }

    private boolean checked(int row) {
        // The row must be a PreferenceLayout whose widget implements Checkable, such as a switch;
        // otherwise the cast throws.
        return ((Checkable) ((PreferenceLayout) main.findViewById(row)).getWidget()).isChecked();
    }

    private static void texts(View v, StringBuilder out) {
        // EditText is left out even though it is a TextView. A space goes only between pieces, so
        // "Wake up" and "7:00 AM" become "Wake up 7:00 AM".
        if (v instanceof TextView && !(v instanceof android.widget.EditText)) out.append(out.length() > 0 ? " " : "").append(((TextView) v).getText());
        // Recursion is depth-first in child order, so the joined text follows the order of the
        // view tree.
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }

    /** Taps a day row (0 = Monday) of the week view and opens the day screen the tab starts. */
    private DayProgramActivity openDay(int row) throws Exception {
        ProgramView week = main.findViewById(R.id.programView);
        // Aims at the middle of the row-th seventh of the band from 7% to 93% of the height. With
        // a height of 1000, row 0 gives 70 + 122.86 × 0.5 ≈ 131 and row 6 gives 70 + 122.86 × 6.5
        // ≈ 869.
        float y = week.getHeight() * 0.07f + week.getHeight() * 0.86f / 7 * (row + 0.5f);
        // A down event and an up event at the same point, 10 ms apart, form a tap and not a drag.
        week.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, week.getWidth() / 2f, y, 0));
        week.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, week.getWidth() / 2f, y, 0));
        // Picks up the activity that the tap started.
        DayProgramActivity day = app.followTo(DayProgramActivity.class, AppDriver.WAIT);
        // Gives the day screen time to fill its list.
        app.idle(500);
        return day;
    }

    private static View page(DayProgramActivity day) {
        ViewPager pager = day.findViewById(R.id.day_view_pager);
        // FragmentPagerAdapter tags each page fragment "android:switcher:<pager id>:<position>",
        // so this tag finds the fragment of the page now showing.
        return day.getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":" + pager.getCurrentItem()).getView();
    }

    /** The rows of the shown day's list, e.g. "Wake up 7:00 AM to 20.5 °C". */
    private static List<String> rows(DayProgramActivity day) {
        ListView list = page(day).findViewById(R.id.lst_week_temp_time);
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            StringBuilder row = new StringBuilder();
            // A null convertView makes the adapter build a fresh view for each position, so rows
            // scrolled off screen are read too.
            texts(adapter.getView(i, null, list), row);
            // Rows without any text are skipped.
            if (row.length() > 0) rows.add(row.toString());
        }
        return rows;
    }

    private static View row(DayProgramActivity day, String name) {
        ListView list = page(day).findViewById(R.id.lst_week_temp_time);
        // Unlike rows, this walks only the attached children, because the caller clicks the
        // returned view; a row off screen gives null.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.txt_event_name);
            if (t != null && t.getText().toString().equals(name)) return list.getChildAt(i);
        }
        return null;
    }

    /** Turns a wheel one step at a time, as a finger does. */
    private static void turn(NumberPicker wheel, int to) throws Exception {
        // The private setValueInternal with true notifies the change listener the way a finger
        // scroll does, while setValue does not notify it.
        Method step = NumberPicker.class.getDeclaredMethod("setValueInternal", int.class, boolean.class);
        // Reflection needs this before a private method can be invoked.
        step.setAccessible(true);
        while (wheel.getValue() != to) step.invoke(wheel, (wheel.getValue() + 1) % (wheel.getMaxValue() + 1), true);
    }

    /** Sets the shown time picker (12-hour wheels) to hour:minute and presses its positive button. */
    private void pickTime(DayProgramActivity day, String tag, int hour, int minute, boolean pm) throws Exception {
        DialogFragment picker = (DialogFragment) day.getSupportFragmentManager().findFragmentByTag(tag);
        // The minute wheel moves in 5-minute steps, so 30 minutes is index 6.
        turn(picker.getDialog().findViewById(R.id.minutes_numberpicker), minute / 5);
        // Hour indices start at 1:00, so 8 becomes index 7; on the AM/PM wheel, 0 is AM and 1 is
        // PM.
        turn(picker.getDialog().findViewById(R.id.hours_numberpicker), hour - 1);
        turn(picker.getDialog().findViewById(R.id.am_pm_numberpicker), pm ? 1 : 0);
        positive();
    }

    private void positive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the work queued by the click run before the caller continues.
        app.idle();
    }

    /** A day's enabled points in a program as the gateway received it: "minutes/temperature/name". */
    private static List<String> sent(String put, String day) throws Exception {
        // The write body carries every point under "value"; each point has d, active, t, T and
        // name.
        JSONArray points = new JSONObject(put).getJSONArray("value");
        List<String> out = new ArrayList<>();
        for (int i = 0; i < points.length(); i++) {
            JSONObject p = points.getJSONObject(i);
            // Keeps only the points for the given day that are switched on.
            if (p.getString("d").equals(day) && p.getString("active").equals("on")) {
                // t is minutes after midnight, so Wake up at 7:00 AM and 20.5 °C comes out as
                // "420/20.5/1".
                out.add(p.getInt("t") + "/" + p.getDouble("T") + "/" + p.getInt("name"));
            }
        }
        return out;
    }

    @Test
    public void showsTheWeekProgramAndHotWaterSwitchesFromTheGateway() throws Exception {
        // The gateway data has program A active when the tab opens.
        assertEquals("Program A", summary(R.id.select_clock_program));
        // hot water on, following the clock program, off at night and during absence
        assertTrue(checked(R.id.dhw_adjusted_program));
        assertTrue(checked(R.id.dhw_follow_clock));
        assertTrue(!checked(R.id.dhw_custom_program));
        assertTrue(checked(R.id.dhw_off_sleep));
        assertTrue(checked(R.id.dhw_off_absence));
        // Tapping the checked night switch turns it off, and the gateway receives the string
        // "false" inside JSON.
        main.findViewById(R.id.dhw_off_sleep).performClick();
        assertEquals("{\"value\":\"false\"}", put("/dhwCircuits/dhwA/dhwOffDuringNight", 1));

        // the week view's last row is Sunday, with Sunday's switch points
        DayProgramActivity sunday = openDay(6);
        // Row 6 of the week view is Sunday; its list starts with the "Clock program" header row.
        assertEquals(List.of("Clock program", "Wake up 8:00 AM to 20.5 °C", "Sleep 11:00 PM to 15.0 °C"), rows(sunday));
    }

    @Test
    public void choosesTheActiveProgram() throws Exception {
        // Opens the list of programs to choose from.
        main.findViewById(R.id.select_clock_program).performClick();
        SelectClockProgramActivity choice = app.followTo(SelectClockProgramActivity.class, AppDriver.WAIT);
        ListView list = choice.findViewById(android.R.id.list);
        // Program A is the first entry and starts out selected.
        assertTrue(((Checkable) list.getChildAt(0).findViewById(R.id.radio1)).isChecked());
        // Choosing the second entry must write active program 1, which is matched as an exact log
        // line.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        app.waitFor(() -> app.standIns.lines().contains("put /ecus/rrc/userprogram/activeprogram {\"value\":1}"), AppDriver.WAIT);
        // The radio buttons follow the choice only after it has been written.
        assertTrue(((Checkable) list.getChildAt(1).findViewById(R.id.radio1)).isChecked());
        assertTrue(!((Checkable) list.getChildAt(0).findViewById(R.id.radio1)).isChecked());

        // The log size is taken now, so only reads made after returning count.
        int gets = app.standIns.lines().size();
        app.back(choice, main);
        // the tab reloads by itself on the return
        app.waitFor(() -> "Program B".equals(summary(R.id.select_clock_program)), AppDriver.WAIT);
        // the program shown is the one the gateway has as program 1
        app.waitFor(() -> app.standIns.lines().subList(gets, app.standIns.lines().size()).contains("get /ecus/rrc/userprogram/program1"), AppDriver.WAIT);
    }

    @Test
    public void editsADayAndTheGatewayKeepsTheEditedDay() throws Exception {
        // Monday is row 0 of the week view.
        DayProgramActivity monday = openDay(0);
        assertEquals(List.of("Clock program", "Wake up 7:00 AM to 20.5 °C", "Leave 9:00 AM to 17.0 °C",
                "Home 5:00 PM to 20.5 °C", "Sleep 11:00 PM to 15.0 °C"), rows(monday));

        // move: Leave from 9:00 to 8:30
        row(monday, "Leave").findViewById(R.id.txt_event_time).performClick();
        // Lets the time dialog appear before its fragment is looked up.
        app.idle();
        // 8:30 AM means minute index 6, hour index 7 and AM.
        pickTime(monday, "clockTimeDialog", 8, 30, false);
        // Moving Leave from 9:00 to 8:30 changes its t from 540 to 510; the other points stay
        // unchanged.
        assertEquals(List.of("420/20.5/1", "510/17.0/2", "1020/20.5/3", "1380/15.0/0"),
                sent(put("/ecus/rrc/userprogram/program0", 1), "Mo"));

        // add: Home at 1:00 PM, 19.5 degrees
        Shadows.shadowOf(monday).clickMenuItem(R.id.action_add_switchpoint);
        app.idle();
        ListView types = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The type at position 2 is stored with name 3, the same as the existing Home point.
        types.performItemClick(types.getChildAt(2), 2, 2);
        positive();
        // 1:00 PM is minute 780.
        pickTime(monday, "clockTimeDialog", 1, 0, true);
        NumberPicker temperature = ShadowDialog.getLatestDialog().findViewById(R.id.number_picker);
        // Five steps up the temperature wheel; the saved point below expects 19.5 °C.
        temperature.setValue(temperature.getValue() + 5);
        positive();
        // delete: the Sleep point
        Shadows.shadowOf(monday).clickMenuItem(R.id.action_discard_switchpoints);
        app.idle();
        // The discard dialog lists the points by name; Sleep is the one ticked.
        AppDriver.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Sleep").performClick();
        positive();
        // copy Monday to Wednesday
        Shadows.shadowOf(monday).clickMenuItem(R.id.action_copy_day);
        app.idle();
        // Ticks Wednesday as the target of the copy.
        ShadowDialog.getLatestDialog().findViewById(R.id.wednesdayCheckedView).performClick();
        positive();
        // Waits for at least four writes to program0, one for each of the four edits, and takes
        // the newest.
        String saved = put("/ecus/rrc/userprogram/program0", 4);
        List<String> edited = List.of("420/20.5/1", "510/17.0/2", "780/19.5/3", "1020/20.5/3");
        assertEquals(edited, sent(saved, "Mo"));
        assertEquals(edited, sent(saved, "We"));
        // Tuesday keeps the original points, including Leave at 540 and Sleep at 1380.
        assertEquals(List.of("420/20.5/1", "540/17.0/2", "1020/20.5/3", "1380/15.0/0"), sent(saved, "Tu"));

        // back on the tab the program is read again from the gateway, which answers with the saved one
        int gets = app.standIns.lines().size();
        app.back(monday, main);
        // The tab must read program0 again after the return instead of keeping its copy in memory.
        app.waitFor(() -> app.standIns.lines().subList(gets, app.standIns.lines().size()).contains("get /ecus/rrc/userprogram/program0"), AppDriver.WAIT);
        // Lets the tab rebuild the week view from the answer before it is tapped.
        app.idle(1500);
        // Row 2 is Wednesday, which shows the copied Monday as the gateway returned it.
        assertEquals(List.of("Clock program", "Wake up 7:00 AM to 20.5 °C", "Leave 8:30 AM to 17.0 °C",
                "Home 1:00 PM to 19.5 °C", "Home 5:00 PM to 20.5 °C"), rows(openDay(2)));
    }
}
