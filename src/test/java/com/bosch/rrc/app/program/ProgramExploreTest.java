package com.bosch.rrc.app.program;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;
import com.bosch.rrc.app.AppDriver;
import com.bosch.rrc.app.main.Login;
import com.bosch.tt.bosch.control.R;
import java.lang.reflect.Method;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ProgramExploreTest {
    AppDriver app = new AppDriver();

    static View row(View v, String name) {
        if (v.getId() == R.id.txt_event_name && ((TextView) v).getText().toString().equals(name)) return (View) v.getParent();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View r = row(((ViewGroup) v).getChildAt(i), name);
                if (r != null) return r;
            }
        }
        return null;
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

    static void turn(NumberPicker p, int target) throws Exception {
        Method m = NumberPicker.class.getDeclaredMethod("setValueInternal", int.class, boolean.class);
        m.setAccessible(true);
        while (p.getValue() != target) m.invoke(p, (p.getValue() + 1) % (p.getMaxValue() + 1), true);
    }

    static void positive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    DayProgramFragment page(DayProgramActivity a) {
        ViewPager vp = a.findViewById(R.id.day_view_pager);
        return (DayProgramFragment) a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + vp.getId() + ":" + vp.getCurrentItem());
    }

    void print(String title, View v) {
        System.out.println("=== " + title + "\n" + AppDriver.dump(v));
    }

    @Test
    public void demo() throws Exception {
        try {
            Login login = app.open(Login.class);
            login.findViewById(R.id.demo_login_button).performClick();
            app.idle();
            ClockProgramFragment f = new ClockProgramFragment();
            AppCompatActivity host = app.open(AppCompatActivity.class);
            host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
            app.idle(1000);
            f.startRefreshing();
            app.idle(2000);
            host.findViewById(R.id.select_clock_program).performClick();
            android.app.Activity sel = app.follow(3000);
            app.idle(1000);
            print("SELECT " + sel, sel.getWindow().getDecorView());
            text(sel.getWindow().getDecorView(), "Program B").performClick();
            app.idle(500);
            print("SELECTED", sel.getWindow().getDecorView());
            if (true) return;
            ProgramView pv = host.findViewById(R.id.programView);
            float y = pv.getHeight() * 0.07f + pv.getHeight() * 0.86f / 7 * 0.5f;
            pv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, y, 0));
            pv.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 100, y, 0));
            DayProgramActivity day = (DayProgramActivity) app.follow(3000);
            app.idle(1000);
            View list = page(day).getView();
            // move Leave 9:00 -> 9:30
            row(list, "Leave").findViewById(R.id.txt_event_time).performClick();
            app.idle();
            DialogFragment tp = (DialogFragment) day.getSupportFragmentManager().findFragmentByTag("clockTimeDialog");
            print("TIME", tp.getDialog().getWindow().getDecorView());
            NumberPicker min = tp.getDialog().findViewById(R.id.minutes_numberpicker);
            turn(min, 6);
            positive();
            app.idle();
            print("AFTER MOVE", list);
            // add Home at 12:00? via menu
            Shadows.shadowOf(day).clickMenuItem(R.id.action_add_switchpoint);
            app.idle();
            print("ADD DIALOG", ShadowDialog.getLatestDialog().getWindow().getDecorView());
            ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            choices.performItemClick(choices.getChildAt(3), 3, 3);
            positive();
            app.idle();
            tp = (DialogFragment) day.getSupportFragmentManager().findFragmentByTag("clockTimeDialog");
            print("TIME2", tp.getDialog().getWindow().getDecorView());
            NumberPicker hour = tp.getDialog().findViewById(R.id.hours_numberpicker);
            turn(hour, 2);
            positive();
            app.idle();
            print("TEMP", ShadowDialog.getLatestDialog().getWindow().getDecorView());
            NumberPicker temp = ShadowDialog.getLatestDialog().findViewById(R.id.number_picker);
            temp.setValue(temp.getValue() + 2);
            positive();
            app.idle();
            print("AFTER ADD", list);
            Shadows.shadowOf(day).clickMenuItem(R.id.action_discard_switchpoints);
            app.idle();
            print("DELETE DIALOG", ShadowDialog.getLatestDialog().getWindow().getDecorView());
            text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Sleep").performClick();
            positive();
            app.idle();
            print("AFTER DELETE", list);
            Shadows.shadowOf(day).clickMenuItem(R.id.action_copy_day);
            app.idle();
            Dialog cd = ShadowDialog.getLatestDialog();
            print("COPY DIALOG", cd.getWindow().getDecorView());
            cd.findViewById(R.id.wednesdayCheckedView).performClick();
            positive();
            app.idle();
            ((ViewPager) day.findViewById(R.id.day_view_pager)).setCurrentItem(2);
            app.idle();
            print("WEDNESDAY", page(day).getView());
        } finally {
            app.stop();
        }
    }
}
