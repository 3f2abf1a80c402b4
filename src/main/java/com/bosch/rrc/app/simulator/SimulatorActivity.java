package com.bosch.rrc.app.simulator;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bosch.rrc.app.activity.BaseRefreshFragment;
import com.bosch.rrc.app.activity.NefitActivity;
import com.bosch.rrc.app.activity.SlidingTabLayout;
import com.bosch.rrc.app.activity.settings.SettingsFragment;
import com.bosch.rrc.app.activity.settings.ThermalDesinfectionActivity;
import com.bosch.rrc.app.history.HistoryFragment;
import com.bosch.rrc.app.main.InfoFragment;
import com.bosch.rrc.app.main.MainHomeFragment;
import com.bosch.rrc.app.program.ClockProgramFragment;
import com.bosch.tt.bosch.control.R;

/**
 * The main screen after login (real or demo): one tab each for home, clock program, history,
 * settings and info. The selected tab's fragment is refreshed when it is chosen.
 */
public class SimulatorActivity extends NefitActivity {
    private static final int[] TITLES = {R.string.tab_home, R.string.tab_program,
            R.string.tab_history, R.string.tab_settings, R.string.tab_info};
    private final BaseRefreshFragment[] pages = {new MainHomeFragment(), new ClockProgramFragment(),
            new HistoryFragment(), new SettingsFragment(), new InfoFragment()};
    private SlidingTabLayout tabLayout;
    private ViewPager viewPager;
    private boolean resumedBefore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Fragments restored by the system would not be the ones in pages, so none are restored.
        super.onCreate(null);
        setContentView(R.layout.activity_simulator);

        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setOffscreenPageLimit(pages.length);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return pages[position];
            }

            @Override
            public int getCount() {
                return pages.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(TITLES[position]);
            }
        });

        tabLayout = (SlidingTabLayout) findViewById(R.id.tabs);
        tabLayout.setTextColors(Color.BLACK);
        tabLayout.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                pages[position].startRefreshing();
            }
        });
        tabLayout.setViewPager(viewPager);

        // Set by ConnectActivity when the hot water system still has thermal disinfection
        // "notSet": its settings screen is opened once, on top of this one.
        if (getIntent().getBooleanExtra("FromStartKey", false)) {
            startActivity(new Intent(this, ThermalDesinfectionActivity.class));
        }
    }

    /** Back from a screen opened on top: the tabs' onPause dropped their listeners, so the shown tab reloads. */
    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        if (resumedBefore) {
            pages[viewPager.getCurrentItem()].startRefreshing();
        }
        resumedBefore = true;
    }

    /** The tab bar; the home tab highlights it while the boiler reports a problem. */
    public SlidingTabLayout getTabLayout() {
        return tabLayout;
    }
}
