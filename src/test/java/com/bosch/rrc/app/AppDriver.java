package com.bosch.rrc.app;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import standin.StandInProcess;

/**
 * Drives the app under Robolectric as a user would: starts the host stand-ins, opens activities the way the
 * program starts them (following each started intent), waits for background work, and reads the screen.
 * Used by the tests and by {@link StartApp}.
 */
public class AppDriver {
    /** How long a test waits for background work (network, stand-ins, AsyncTasks): room for a loaded machine; a wait ends
     *  as soon as its condition holds. */
    public static final long WAIT = 60000;

    public StandInProcess standIns;
    public final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

    /** Starts the host stand-ins and points the app's XMPP setting at them. */
    public StandInProcess startStandIns(String... args) throws Exception {
        System.setProperty("xmpp.host", "127.0.0.1");
        System.setProperty("xmpp.port", System.getProperty("standin.xmpp.port", "5222"));
        standIns = new StandInProcess(args);
        return standIns;
    }

    public void stop() throws Exception {
        closeScreens();
        if (standIns != null) standIns.stop();
    }

    /** Closes every screen opened so far (the stand-ins keep running). */
    public void closeScreens() {
        for (ActivityController<? extends Activity> c : opened) {
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException e) {
                // already finished by the app
            }
        }
        opened.clear();
    }

    /**
     * Clears the app's static state (singletons, the connection, loaded content locale) as a new process has it.
     * Robolectric keeps statics between tests in one JVM (the application context it sets anew); call before a test
     * and after it (so demo mode or a profile does not leak into the next test).
     */
    public static void freshProcess() throws Exception {
        String[][] fields = {{"common.ProfileManager", "instance"},
                {"common.RrcGatewayManager", "instance"}, {"common.ConnectionWatchdog", "instance"},
                {"activity.EasyActivity", "cmsLocale"}, {"activity.EasyActivity", "lastLocale"},
                {"module.hed.fence.FenceManager", "instance"}, {"nefit.hed.HedDeviceRegistry", "instance"}};
        for (String[] f : fields) {
            java.lang.reflect.Field field = Class.forName("com.bosch.rrc.app." + f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            if (field.get(null) instanceof com.bosch.rrc.app.common.RrcGatewayManager) {
                ((com.bosch.rrc.app.common.RrcGatewayManager) field.get(null)).disconnectXmppManager();
            }
            field.set(null, null);
        }
        com.bosch.rrc.app.main.ConnectActivity.retryCount = 0;
    }

    /** A copy of the stand-in's data file with the given text replacements (pairs: old, new). */
    public static String dataFile(String... pairs) throws Exception {
        String data = new String(Files.readAllBytes(Paths.get("stubs/hosts/gateway.json")), StandardCharsets.UTF_8);
        for (int i = 0; i < pairs.length; i += 2) {
            if (!data.contains(pairs[i])) throw new IllegalArgumentException(pairs[i]);
            data = data.replace(pairs[i], pairs[i + 1]);
        }
        File f = File.createTempFile("gateway", ".json");
        f.deleteOnExit();
        Files.write(f.toPath(), data.getBytes(StandardCharsets.UTF_8));
        return f.getPath();
    }

    public <T extends Activity> T open(Class<T> type) {
        return open(type, new Intent(org.robolectric.RuntimeEnvironment.getApplication(), type));
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        opened.add(c);
        idle();
        return c.get();
    }

    /**
     * Back from the top screen to the one below, as on a device: the one below was paused while covered (its
     * fragments drop their listeners) and resumes now.
     */
    public void back(Activity top, Activity below) {
        ActivityController<? extends Activity> under = controller(below);
        under.pause();
        top.onBackPressed();
        ActivityController<? extends Activity> finished = controller(top);
        finished.pause().stop().destroy();
        opened.remove(finished);
        under.resume();
        idle();
    }

    private ActivityController<? extends Activity> controller(Activity activity) {
        for (ActivityController<? extends Activity> c : opened) {
            if (c.get() == activity) return c;
        }
        throw new AssertionError("not opened: " + activity);
    }

    /** Runs the main looper and lets background threads (AsyncTasks, network) work, for up to millis. */
    public void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        } while (System.currentTimeMillis() < end);
        ShadowLooper.idleMainLooper();
    }

    public void idle() {
        idle(200);
    }

    /** Runs the app until the condition holds, for up to millis, and fails if it does not. */
    public void waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) idle(100);
        assertTrue("waited " + millis + " ms", condition.getAsBoolean());
    }

    /** Texts equal but for spaces (the app groups serials and codes with spaces). */
    public static boolean same(String text, CharSequence shown) {
        return shown != null && text.replace(" ", "").equals(shown.toString().replace(" ", ""));
    }

    /** Finds the visible view showing the text. */
    public static View find(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && same(text, ((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = find(((ViewGroup) root).getChildAt(i), text);
                if (v != null) return v;
            }
        }
        // rows and footers of a list that are not laid out (below its visible part)
        if (root instanceof ListView && ((ListView) root).getAdapter() != null) {
            ListView list = (ListView) root;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (list.getAdapter().getItem(i) instanceof Preference) continue;
                View v = list.getAdapter().getView(i, null, list);
                v = v.getParent() == null || v.getParent() == list ? find(v, text) : null;
                if (v != null) return v;
            }
        }
        return null;
    }

    /** Waits until the app starts an activity (from any activity), opens it and returns it, or null. */
    public Activity follow(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Intent next = Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                return open(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
            }
            idle(100);
        }
        return null;
    }

    /** Waits until the app starts the given activity, skipping others, and opens it; null if it does not. */
    public <T extends Activity> T followTo(Class<T> type, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Activity a = follow(end - System.currentTimeMillis());
            if (type.isInstance(a)) return type.cast(a);
        }
        return null;
    }

    /** Opens Login, enters the account (the user allows location when asked) and taps login; returns Login. */
    public com.bosch.rrc.app.main.Login login(String serial, String accessCode, String password) {
        Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        com.bosch.rrc.app.main.Login login = open(com.bosch.rrc.app.main.Login.class);
        ((TextView) login.findViewById(com.bosch.tt.bosch.control.R.id.serialEdit)).setText(serial);
        ((TextView) login.findViewById(com.bosch.tt.bosch.control.R.id.accessEdit)).setText(accessCode);
        ((TextView) login.findViewById(com.bosch.tt.bosch.control.R.id.passwordEdit)).setText(password);
        login.findViewById(com.bosch.tt.bosch.control.R.id.login_btn_loging).performClick();
        return login;
    }

    /** Logs in with the stand-in's account and follows the connect chain to the main screen (null if not reached). */
    public com.bosch.rrc.app.simulator.SimulatorActivity loginToMainScreen() throws Exception {
        login("123456789", "abcdefghijklmnop", "secret1");
        return followTo(com.bosch.rrc.app.simulator.SimulatorActivity.class, WAIT);
    }

    /** The screen as text: one line a view, with its class, id, text and checked state. */
    public static String dump(View view) {
        StringBuilder out = new StringBuilder();
        dump(view, "", out);
        return out.toString();
    }

    private static void dump(View view, String indent, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        out.append(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                out.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (Resources.NotFoundException e) {
                out.append(" #").append(view.getId());
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" \"").append(((TextView) view).getText()).append('"');
        }
        if (view instanceof Checkable) out.append(((Checkable) view).isChecked() ? " [on]" : " [off]");
        out.append('\n');
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) dump(group.getChildAt(i), indent + "  ", out);
        }
    }
}
