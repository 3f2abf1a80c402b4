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
import java.util.function.BooleanSupplier;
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
public class ProgramExploreTest {
    private final AppDriver app = new AppDriver();
    private SimulatorActivity main;

    @Before
    public void toProgramTab() throws Exception {
        app.startStandIns();
        main = app.loginToMainScreen();
        assertNotNull("main screen", main);
        showTab();
    }

    @After
    public void stop() throws Exception {
        app.stop();
    }

    /** Selects the program tab (coming from the home tab, as after a return to the main screen). */
    private void showTab() {
        text(main.findViewById(R.id.tabs), "Home").performClick();
        app.idle();
        text(main.findViewById(R.id.tabs), "Program").performClick();
        waitLoaded();
    }

    private void waitLoaded() {
        waitFor(() -> main.findViewById(R.id.programView).isClickable()
                && !summary(R.id.select_clock_program).equals(main.getString(R.string.dots)), 20000);
    }

    private void waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) app.idle(100);
        assertTrue("waited " + millis + " ms", condition.getAsBoolean());
    }

    /** The last value the gateway stand-in received for the path. */
    private String put(String path, int count) {
        String prefix = "put " + path + " ";
        List<String> found = new ArrayList<>();
        waitFor(() -> {
            found.clear();
            for (String line : app.standIns.lines()) if (line.startsWith(prefix)) found.add(line.substring(prefix.length()));
            return found.size() >= count;
        }, 10000);
        return found.get(found.size() - 1);
    }

    private String summary(int row) {
        return ((TextView) main.findViewById(row).findViewById(android.R.id.summary)).getText().toString();
    }

    private boolean checked(int row) {
        return ((Checkable) ((PreferenceLayout) main.findViewById(row)).getWidget()).isChecked();
    }

    static View text(View v, String t) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(t)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View r = text(((ViewGroup) v).getChildAt(i), t);
                if (r != null) return r;
            }
        }
        return null;
    }

    private static void texts(View v, StringBuilder out) {
        if (v instanceof TextView && !(v instanceof android.widget.EditText)) out.append(out.length() > 0 ? " " : "").append(((TextView) v).getText());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }

    /** Taps a day row (0 = Monday) of the week view and opens the day screen the tab starts. */
    private DayProgramActivity openDay(int row) throws Exception {
        ProgramView week = main.findViewById(R.id.programView);
        float y = week.getHeight() * 0.07f + week.getHeight() * 0.86f / 7 * (row + 0.5f);
        week.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, week.getWidth() / 2f, y, 0));
        week.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, week.getWidth() / 2f, y, 0));
        DayProgramActivity day = app.followTo(DayProgramActivity.class, 5000);
        app.idle(500);
        return day;
    }

    private static View page(DayProgramActivity day) {
        ViewPager pager = day.findViewById(R.id.day_view_pager);
        return day.getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":" + pager.getCurrentItem()).getView();
    }

    /** The rows of the shown day's list, e.g. "Wake up 7:00 AM to 20.5 °C". */
    private static List<String> rows(DayProgramActivity day) {
        ListView list = page(day).findViewById(R.id.lst_week_temp_time);
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            StringBuilder row = new StringBuilder();
            texts(adapter.getView(i, null, list), row);
            if (row.length() > 0) rows.add(row.toString());
        }
        return rows;
    }

    private static View row(DayProgramActivity day, String name) {
        ListView list = page(day).findViewById(R.id.lst_week_temp_time);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.txt_event_name);
            if (t != null && t.getText().toString().equals(name)) return list.getChildAt(i);
        }
        return null;
    }

    /** Turns a wheel one step at a time, as a finger does. */
    private static void turn(NumberPicker wheel, int to) throws Exception {
        Method step = NumberPicker.class.getDeclaredMethod("setValueInternal", int.class, boolean.class);
        step.setAccessible(true);
        while (wheel.getValue() != to) step.invoke(wheel, (wheel.getValue() + 1) % (wheel.getMaxValue() + 1), true);
    }

    /** Sets the shown time picker (12-hour wheels) to hour:minute and presses its positive button. */
    private void pickTime(DayProgramActivity day, String tag, int hour, int minute, boolean pm) throws Exception {
        DialogFragment picker = (DialogFragment) day.getSupportFragmentManager().findFragmentByTag(tag);
        turn(picker.getDialog().findViewById(R.id.minutes_numberpicker), minute / 5);
        turn(picker.getDialog().findViewById(R.id.hours_numberpicker), hour - 1);
        turn(picker.getDialog().findViewById(R.id.am_pm_numberpicker), pm ? 1 : 0);
        positive();
    }

    private void positive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.idle();
    }

    /** A day's enabled points in a program as the gateway received it: "minutes/temperature/name". */
    private static List<String> sent(String put, String day) throws Exception {
        JSONArray points = new JSONObject(put).getJSONArray("value");
        List<String> out = new ArrayList<>();
        for (int i = 0; i < points.length(); i++) {
            JSONObject p = points.getJSONObject(i);
            if (p.getString("d").equals(day) && p.getString("active").equals("on")) {
                out.add(p.getInt("t") + "/" + p.getDouble("T") + "/" + p.getInt("name"));
            }
        }
        return out;
    }

    @Test
    public void explore() throws Exception {
        main.findViewById(R.id.dhw_custom_program).performClick();
        app.idle(2000);
        System.out.println("PUTS " + app.standIns.lines());
        System.out.println(AppDriver.dump(main.findViewById(R.id.pager)));
        DayProgramActivity monday = openDay(0);
        System.out.println("ROWS " + rows(monday));
        Shadows.shadowOf(monday).clickMenuItem(R.id.action_add_switchpoint);
        app.idle();
        System.out.println(AppDriver.dump(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
        ListView types = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int n = types.getChildCount() - 1;
        types.performItemClick(types.getChildAt(n), n, n);
        positive();
        System.out.println("TAGS " + monday.getSupportFragmentManager().getFragments());
        pickTime(monday, "startClockTimeDialog", 1, 0, true);
        System.out.println("TAGS " + monday.getSupportFragmentManager().getFragments());
        pickTime(monday, "endClockTimeDialog", 2, 30, true);
        System.out.println("ROWS " + rows(monday));
        app.idle(1000);
        for (String l : app.standIns.lines()) if (l.startsWith("put")) System.out.println(l.length() > 300 ? l.substring(0, 300) : l);
        // edit end time of first hot water row
        monday.onBackPressed();
        showTab();
        System.out.println(AppDriver.dump(main.findViewById(R.id.pager)));
    }
}
