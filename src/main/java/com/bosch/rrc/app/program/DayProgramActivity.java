/*
 * Shows the programs for one week as seven swipeable pages, one per weekday, opening on the page
 * index passed in the intent. It also keeps a program index from the intent, which pages read
 * through getProgramIndex. Once the session is ready, the two user switch values and the
 * temperature step are requested with settingsListener. If any of them is still unknown, a
 * cancellable wait dialog is shown. Each matching response checks the values again; once all three
 * are present, every page built so far is refreshed and the dialog is dismissed.
 */
package com.bosch.rrc.app.program;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bosch.rrc.app.activity.NefitActivity;
import com.bosch.rrc.app.common.RrcGatewayManager;
import com.bosch.rrc.app.util.UiHelper;
import com.bosch.tt.bosch.control.R;

import java.util.Locale;

/**
 * Activity shows programs in {@link ViewPager} for all week days. Day program for
 * currently selected day is shown in current tab.
 */
public class DayProgramActivity extends NefitActivity {

    /**
     * Non-null only while the wait dialog exists; it is reset to null on dismiss and on cancel, so
     * later responses do not touch a closed dialog.
     */
    private ProgressDialog loadingDialog;
    private ViewPager viewPager;
    private DayProgramPagerAdapter pagerAdapter;
    /**
     * Taken from the "program_extra" intent extra, default 0, and never changed afterwards.
     */
    private int programIndex;

    private RrcGatewayManager.ResponseListener settingsListener = new RrcGatewayManager.ResponseListener() {
        @Override
        public void onResponse(int requestId) {
            // The three cases fall through to one shared body, and other request ids are ignored.
            // Any of the three responses triggers the check, but the refresh and dismiss only
            // happen once all three values are known, so the dialog stays up until the last one
            // arrives.
            switch (requestId) {
                case R.string.xmpp_clock_user_switch1:
                case R.string.xmpp_clock_user_switch2:
                case R.string.xmpp_temperature_step:
                    if (hasRequiredSettings()) {
                        refreshDayFragments();

                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                            loadingDialog = null;
                        }
                    }
            }
        }
    };

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.program_day_activity);
        this.viewPager = (ViewPager) this.findViewById(R.id.day_view_pager);
        pagerAdapter = new DayProgramPagerAdapter(this.getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        // Used here as a pager position from 0 (Monday, per getPageTitle) to 6, defaulting to the
        // first page. The fragments get a Calendar day under the same key instead.
        viewPager.setCurrentItem(getIntent().getIntExtra("week_day_extra", 0));
        programIndex = getIntent().getIntExtra("program_extra", 0);
    }

    // Looks up the fragment the pager adapter created for the given position by its tag
    private Fragment getFragmentAt(int index) {
        // FragmentPagerAdapter tags its fragments "android:switcher:<pagerId>:<itemId>", and
        // getItemId defaults to the position. The lookup returns null for a page that has not been
        // created yet.
        return this.getSupportFragmentManager().findFragmentByTag("android:switcher:" + viewPager.getId() + ":" + pagerAdapter.getItemId(index));
    }

    /**
     * An empty string counts as missing, and a temperature increment of exactly 0 counts as not
     * yet received.
     */
    private boolean hasRequiredSettings() {
        //Both user switch values and the temperature step must be known
        return appState.getUserSwitch1() != null && !appState.getUserSwitch1().equals("") &&
                appState.getUserSwitch2() != null && !appState.getUserSwitch2().equals("") &&
                appState.getTemperatureIncrement() != 0.0f;
    }

    private void showLoadingDialog() {
        loadingDialog = UiHelper.createProgressDialog(this);
        loadingDialog.setMessage(this.getString(R.string.one_moment_please));
        loadingDialog.setCancelable(true);
        loadingDialog.setCanceledOnTouchOutside(false);
        // Backing out of the wait closes the whole screen, because the pages cannot be drawn
        // without these settings.
        loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                DayProgramActivity.this.finish();
            }
        });

        loadingDialog.show();
    }

    @Override
    protected void onSessionReady() {
        super.onSessionReady();

        // With 7 pages and a limit of 7, every page stays within range of any current page, so all
        // of them stay created and refreshDayFragments can reach each one.
        viewPager.setOffscreenPageLimit(7);

        appState.requestPutWith(R.string.xmpp_clock_user_switch1, settingsListener);
        appState.requestPutWith(R.string.xmpp_clock_user_switch2, settingsListener);
        appState.requestPutWith(R.string.xmpp_temperature_step, settingsListener);

        // If the values are already known, no dialog is shown. Responses that arrive later still
        // refresh the pages through the listener.
        if (!hasRequiredSettings()) {
            showLoadingDialog();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Cancelling, unlike dismissing, fires the OnCancelListener, so leaving the screen during
        // the wait also finishes the activity.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.cancel();
            loadingDialog = null;
        }
    }

    public int getProgramIndex() {
        return programIndex;
    }

    public void refreshDayFragments() {
        // Pages that were never created are null and are skipped.
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            DayProgramFragment frag = (DayProgramFragment) getFragmentAt(i);
            if (frag != null) {
                frag.refreshView();
            }
        }
    }

    /**
     * Pager adapter for returning programs for week days.
     */
    public class DayProgramPagerAdapter extends FragmentPagerAdapter {

        /**
         * Instantiates new pager adapter.
         *
         * @param hostFragment the fragment manager
         */
        public DayProgramPagerAdapter(FragmentManager hostFragment) {
            // Only the visible page is resumed; the other pages stay at most started.
            super(hostFragment, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public Fragment getItem(final int index) {
            Fragment input = new DayProgramFragment();
            Bundle args = new Bundle();
            // The fragment argument holds the day converted by ProgramView.toCalendarDay, not the
            // raw pager position.
            int abstractDay = ProgramView.toCalendarDay(index);
            args.putInt("week_day_extra", abstractDay);
            input.setArguments(args);
            return input;
        }

        @Override
        public int getCount() {
            return 7;
        }

        @Override
        public CharSequence getPageTitle(int day) {
            String title = null;
            Locale l = Locale.getDefault();
            // Positions 0 to 6 map Monday to Sunday, uppercased in the default locale. Any other
            // position gets a null title.
            switch (day) {
                case 0:
                    title = DayProgramActivity.this.getString(R.string.homeWeekMonday).toUpperCase(l);
                    break;
                case 1:
                    title = DayProgramActivity.this.getString(R.string.homeWeekTuesday).toUpperCase(l);
                    break;
                case 2:
                    title = DayProgramActivity.this.getString(R.string.homeWeekWednesday).toUpperCase(l);
                    break;
                case 3:
                    title = DayProgramActivity.this.getString(R.string.homeWeekThursday).toUpperCase(l);
                    break;
                case 4:
                    title = DayProgramActivity.this.getString(R.string.homeWeekFriday).toUpperCase(l);
                    break;
                case 5:
                    title = DayProgramActivity.this.getString(R.string.homeWeekSaturday).toUpperCase(l);
                    break;
                case 6:
                    title = DayProgramActivity.this.getString(R.string.homeWeekSunday).toUpperCase(l);
                    break;
                default:
                    break;
            }
            return title;
        }
    }
}
