package com.bosch.rrc.app.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.preference.Preference;
import android.view.View;
import android.widget.ListView;
import com.bosch.rrc.app.AppDriver;
import org.robolectric.shadows.ShadowDialog;

/** Steps the login tests share: dialogs and taps as a user makes them. */
final class Steps {
    private Steps() {
    }

    /** Waits for a dialog (other than the one given) to be showing and returns it, or null. */
    static AlertDialog dialog(AppDriver app, Dialog previous, long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            Dialog d = ShadowDialog.getLatestDialog();
            if (d instanceof AlertDialog && d != previous && d.isShowing()) return (AlertDialog) d;
            app.idle(100);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    static String text(Dialog d) {
        return AppDriver.dump(d.getWindow().getDecorView());
    }

    /** Taps the button with the text once it is enabled (as a user waits for it). */
    static void tap(AppDriver app, Activity a, String text, long millis) {
        long end = System.currentTimeMillis() + millis;
        View v = AppDriver.find(a.getWindow().getDecorView(), text);
        while ((v == null || !v.isEnabled()) && System.currentTimeMillis() < end) {
            app.idle(200);
            v = AppDriver.find(a.getWindow().getDecorView(), text);
        }
        if (v == null || !v.isEnabled()) throw new AssertionError("no enabled \"" + text + "\" on " + AppDriver.dump(a.getWindow().getDecorView()));
        v.performClick();
        app.idle();
    }

    /** Taps the preference row with the title in a preference screen's list. */
    static void tapRow(AppDriver app, Activity a, String title) {
        ListView list = a.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && AppDriver.same(title, ((Preference) item).getTitle())) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                app.idle();
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** The controllers of these screens are not paused at the end: their onPause ends the process before a connection. */
    static void keepUnpaused(AppDriver app, Class<?> type) {
        app.opened.removeIf(c -> type.isInstance(c.get()));
    }
}
