/*
 * Base activity for screens that need the gateway session. onCreate sends the user to Login when
 * no RrcGatewayManager instance exists; otherwise it fetches appState and dataRepository, creates
 * helper, and styles the status bar and action bar. Each onResume then picks one path: the login
 * screen, the no-connection screen, BlockedActivity, or a call to onSessionReady for the subclass.
 * onPause resets the watchdog and disconnects XMPP unless demo mode is on. The static helpers
 * drive the SwipeRefreshLayout with id container as a spinner controlled only from code, and the
 * static progressShowing flag they set makes onBackPressed ignore back presses.
 */
package com.bosch.rrc.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;


import com.bosch.rrc.app.common.ConnectionWatchdog;
import com.bosch.rrc.app.common.RrcCommandSender;
import com.bosch.rrc.app.common.RrcGatewayManager;
import com.bosch.rrc.app.common.RrcStateUpdater;
import com.bosch.rrc.app.main.BlockedActivity;
import com.bosch.rrc.app.main.Login;
import com.bosch.rrc.app.main.NoConnection;
import com.bosch.rrc.app.util.Logger;
import com.bosch.rrc.app.util.UiHelper;
import com.bosch.rrc.wear.library.defaults.DefaultValues;
import com.bosch.tt.bosch.control.R;

public abstract class NefitActivity extends EasyActivity {

    private static final String TAG2 = NefitActivity.class.getSimpleName();
    /**
     * Shared gateway manager, fetched in onCreate. It stays null until onCreate has run, and
     * onPause and onResume dereference it.
     */
    public RrcGatewayManager appState;
    protected RrcCommandSender helper;
    /**
     * Watchdog created for appState. onResume checks isExpired and then calls start, and onPause
     * calls reset.
     */
    public ConnectionWatchdog dataRepository;
    /** While set, a blocked thermostat UI sends the user to BlockedActivity, which clears it. */
    protected boolean redirectWhenBlocked = true;

    /**
     * Shows or hides the refresh spinner of the activity's container and
     * toggles the action bar's home button accordingly.
     */
    public static void setActivityProgress(Activity activity, boolean progress) {
        // A null activity is a no-op. Only NefitActivity instances get the home-button toggle, but
        // any activity gets the spinner; setProgressBar ignores the null returned when there is no
        // container view.
        if (activity != null) {
            if (activity instanceof NefitActivity) {
                NefitActivity nefitActivity = (NefitActivity) activity;
                // With progress true the up button is hidden and onBackPressed also returns early,
                // so neither control leaves the screen while loading.
                nefitActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(!progress);
            }
            setProgressBar((SwipeRefreshLayout) activity.findViewById(R.id.container), progress);

        }
    }

    /* blocks the back button while the progress bar is showing */
    private static boolean progressShowing = false;

    /**
     * The flag is recorded first. The refresh state is then posted to the view's message queue
     * instead of being applied at once, so it runs on the UI thread after any pending layout.
     */
    public static void setProgressBar(SwipeRefreshLayout swipeView, final boolean progress) {
        progressShowing = progress;
        if (swipeView != null) {
            Logger.warning(TAG2, "setActionbarProgressBar: " + progress);
            // Called on every update. It always sets the same values, so repeating it is harmless.
            configureSwipeLayout(swipeView);
            swipeView.post(new Runnable() {
                @Override public void run() {
                    swipeView.setRefreshing(progress);
                }
            });
        }
    }

    /*
     * Disables pull-to-refresh by the user; the spinner is only driven from code.
     */
    public static void configureSwipeLayout(SwipeRefreshLayout swipeView) {
        // Disabling the layout stops the swipe gesture from starting a refresh, while
        // setRefreshing from code still shows the spinner.
        swipeView.setEnabled(false);

        swipeView.setColorSchemeResources(R.color.loading_1, R.color.loading_2, R.color.loading_3,
                R.color.loading_4);

        swipeView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override public void onRefresh() {
                // ignore onrefresh event.
            }
        });
    }

    /**
     * Start main login and finish itself.
     */
    private void startLoginActivity() {
        Intent intent = new Intent(this, Login.class);
        startActivity(intent);
        finish();
    }

    /**
     * Start the no-connection screen and finish itself.
     */
    private void startNoConnectionActivity() {
        Intent intent = new Intent(this, NoConnection.class);
        startActivity(intent);
        finish();
    }

    /**
     * Reads attribute index 5 of the NefitTheme styleable, defaulting to true. True gives a flat
     * theme-color background; false gives the actionbar_background drawable tinted with the theme
     * color. A NullPointerException, such as when there is no support action bar, is swallowed,
     * and finally recycles the TypedArray on both paths.
     */
    public static void applyActionBarStyle(AppCompatActivity activity) {
        TypedArray style = null;
        try {
            style = activity.obtainStyledAttributes(R.styleable.NefitTheme);

            if (style.getBoolean(5, true)) {
                activity.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(UiHelper.getThemeColor(activity)));
            } else {
                activity.getSupportActionBar().setBackgroundDrawable(
                        UiHelper.tintDrawableWithThemeColor(activity, R.drawable.actionbar_background));
            }
        } catch (NullPointerException e) {
        } finally {
            if (style != null) {
                style.recycle();
            }
        }

        // Looks up the platform's own action-bar title view by resource name. If that view is not
        // found, the title styling below is skipped.
        int actionBarTitleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");

        final TextView actionBarTextView = (TextView) activity.getWindow().findViewById(actionBarTitleId);

        if (actionBarTextView != null) {

            actionBarTextView.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
            actionBarTextView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            // A repeat limit of -1 scrolls the marquee forever. setSelected(true) is what lets a
            // marquee TextView start scrolling without focus.
            actionBarTextView.setMarqueeRepeatLimit(-1);
            actionBarTextView.setTextColor(activity.getResources().getColor(android.R.color.white));
            actionBarTextView.setSelected(true);
        }
    }

    public static void applyTransparentStatusBar(Activity activity) {
        // Only on KitKat and later. The translucent-status flag lets content draw under the status
        // bar, and GlassWindowStyler is then given theme_color as the tint for that area.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = activity.getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            GlassWindowStyler windowStyler = new GlassWindowStyler(activity);
            windowStyler.setTintColor(activity.getResources().getColor(R.color.theme_color));
            windowStyler.setBlurred(true);
            windowStyler.setAlpha(1F);
            windowStyler.setDimmed(false);
        }
    }

    public void openUrl(String url) {
        if (url != null) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            if (!(url.contains("http://") || url.contains("https://"))) {
                url = "http://" + url;
            }
            i.setData(Uri.parse(url));
            startActivity(i);
        }
    }

    @Override public void onBackPressed() {
        // Back is swallowed while the static progressShowing flag is set.
        if (!progressShowing) {
            super.onBackPressed();
        }
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        // When the gateway manager singleton does not exist, login is started and the process
        // exits. System.exit does not return, so the rest of onCreate only runs when the instance
        // exists.
        if (!RrcGatewayManager.isInstanceCreated()) {
            Logger.info(TAG2, "App process stopped. Start at login");
            startLoginActivity();
            System.exit(0);
        }

        super.onCreate(savedInstanceState);

        applyTransparentStatusBar(this);

        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (NullPointerException e) {
            // ignore, toolbar is inaccessible
        }

        // The application context is passed, not the activity, so these long-lived singletons are
        // not tied to this screen.
        appState = RrcGatewayManager.getInstance(getApplicationContext());
        dataRepository = ConnectionWatchdog.getInstance(appState, getApplicationContext());

        helper = new RrcCommandSender(this);

        applyActionBarStyle(this);
    }

    @Override protected void onPause() {
        super.onPause();

        // In demo mode the watchdog and connection survive a pause. Otherwise every pause resets
        // the watchdog and disconnects XMPP, which is why onResume re-checks the session.
        if (appState.isDemoMode()) {
            return;
        } else {
            dataRepository.reset();
            appState.disconnectXmpp();
        }
    }

    @Override protected void onResume() {
        super.onResume();

        // The 24-hour preference is re-read on each resume, so a system setting changed while the
        // app was away is picked up.
        DefaultValues.setFormat24Hour(DateFormat.is24HourFormat(this));

        final SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) findViewById(R.id.container);
        // Clears any spinner left from an earlier visit. This also resets progressShowing, so back
        // works again.
        setProgressBar(refreshLayout, false);

        // If a connection attempt was flagged, this resume only clears the flag and runs none of
        // the session checks or onSessionReady.
        if (appState.isConnecting()) {
            appState.setConnecting(false);
        } else {
            appState.setConnecting(false);

            if (appState.isDemoMode()) {
                // The demo state is built once when demo mode starts (setDemoMode); rebuilding it
                // here would undo the user's demo changes on every resume.
                onSessionReady();
                return;
            }

            // The checks run in order: network first, then an expired watchdog or a session that
            // is not ready sends the user to login, and only after that is the watchdog started.
            if (UiHelper.isNetworkConnected(this, true)) {
                if (dataRepository.isExpired() || !appState.isRrcSessionReady()) {
                    startLoginActivity();
                } else {
                    dataRepository.start();
                    // If redirectWhenBlocked is set and the UI status is blocked, BlockedActivity
                    // is started on top, yet onSessionReady still runs for this screen.
                    if (redirectWhenBlocked && appState.getUiStatus() != null && appState.getUiStatus().isBlocked()) {
                        startActivity(new Intent(this, BlockedActivity.class));
                    }
                    onSessionReady();
                }
            } else {
                startNoConnectionActivity();
            }

        }
    }

    @Override public void setTitle(CharSequence title) {
        // The title is set on the support action bar when one exists and always through the
        // framework, so both stay in step.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
        super.setTitle(title);
    }

    /**
     * Called once the connection and session are ready.
     */
    protected void onSessionReady() { }
}
