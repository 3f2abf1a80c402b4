package com.bosch.rrc.app.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;
import com.bosch.rrc.app.AppDriver;
import com.bosch.rrc.app.main.Login;
import com.bosch.rrc.app.simulator.SimulatorActivity;
import com.bosch.tt.bosch.control.R;
import org.robolectric.shadows.ShadowDialog;

/** Test helper: reaches the main screen from Login and works rows, dialogs and action-bar switches as a user does. */
public class Screens {
    /** Login -> demo button -> notice OK -> main screen. */
    public static SimulatorActivity demo(AppDriver app) throws Exception {
        Activity login = app.open(Login.class);
        app.idle(500);
        login.findViewById(R.id.demo_login_button).performClick();
        app.idle();
        ok();
        SimulatorActivity main = app.followTo(SimulatorActivity.class, AppDriver.WAIT);
        app.idle(500);
        return main;
    }

    /** Waits for the gateway stand-in's record "put <path> {json}" and returns it (null if none comes). */
    public static String put(AppDriver app, int path) throws InterruptedException {
        return app.standIns.await("put " + org.robolectric.RuntimeEnvironment.getApplication().getString(path), AppDriver.WAIT);
    }

    /** Selects a tab of the main screen and returns its fragment. */
    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T tab(AppDriver app, SimulatorActivity main, int index) {
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(index);
        app.idle(1500);
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f.getView() != null && index == ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem()
                    && f.isMenuVisible()) return (T) f;
        }
        throw new AssertionError("no fragment for tab " + index);
    }

    /** A tap on the list row holding this preference (or this text). */
    public static void tapRow(ListView list, Object item) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object at = adapter.getItem(i);
            if (at == item || (item instanceof String && item.equals(at))) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                return;
            }
        }
        throw new AssertionError("no row " + item);
    }

    /** A tap on the switch inside a preference's row. */
    public static void tapSwitch(ListView list, Preference pref) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == pref) {
                adapter.getView(i, null, list).findViewById(android.R.id.toggle).performClick();
                return;
            }
        }
        throw new AssertionError("no row " + pref.getKey());
    }

    /** The on/off switch an activity puts into its action bar. */
    public static SwitchCompat actionSwitch(Activity activity) {
        return find(activity.findViewById(R.id.action_bar), SwitchCompat.class);
    }

    static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    public static AlertDialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? (AlertDialog) d : null;
    }

    /** The positive button of the dialog showing now. */
    public static void ok() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Picks an item of the list dialog showing now. */
    public static void pick(int position) {
        ListView list = dialog().getListView();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }
}
