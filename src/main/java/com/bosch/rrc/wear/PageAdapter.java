/*
 * Keeps one Page per column, together with the latest status and message. Each NefitDataListener
 * event posts a change to the main looper. That change updates the two fields and then pushes them
 * to every page that exists. Pages are created lazily in getFragment. The caller can save their
 * tags with getFragmentTags and pass them back in the constructor's bundle, so that fragments
 * restored by the FragmentManager are reused. A null message means the status is shown; a non-null
 * one replaces the page text and disables the buttons.
 */
package com.bosch.rrc.wear;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.wearable.view.FragmentGridPagerAdapter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bosch.rrc.wear.library.WearStatusObject;
import com.bosch.rrc.wear.library.model.temperature.SetpointTemperature;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The watch pages, in one row: temperature with the clock ring, mode, and "open on phone". Session
 * events may come from any thread; the pages are updated on the main thread.
 */
public class PageAdapter extends FragmentGridPagerAdapter implements NefitDataListener {

    private static final int PAGE_COUNT = 3;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A slot stays null until getFragment creates its page or the constructor finds a restored
     * one.
     */
    private final Page[] pages = new Page[PAGE_COUNT];
    private WearStatusObject status;
    /**
     * Written only inside the runnables that post runs on the main looper.
     */
    private String message = "Connecting";

    @SuppressWarnings("unchecked")
    public PageAdapter(Bundle savedState, FragmentManager fragmentManager) {
        super(fragmentManager);
        // Pages the FragmentManager restored are found again by the tags saved with the state.
        ArrayList<String> tags = savedState == null ? null : (ArrayList<String>) savedState.getSerializable("fragmentTags");
        // Tags beyond the third are ignored. With fewer tags, the remaining slots stay null and
        // are created on demand.
        for (int i = 0; tags != null && i < tags.size() && i < PAGE_COUNT; i++) {
            if (tags.get(i) != null) {
                // If no fragment has that tag, findFragmentByTag returns null and the slot is
                // filled later by getFragment.
                pages[i] = (Page) fragmentManager.findFragmentByTag(tags.get(i));
            }
        }
    }

    public Serializable getFragmentTags() {
        ArrayList<String> tags = new ArrayList<>();
        for (Page page : pages) {
            // A null is kept for an empty slot, so list positions keep matching the columns.
            tags.add(page == null ? null : page.getTag());
        }
        return tags;
    }

    @Override
    public int getRowCount() {
        return 1;
    }

    @Override
    public int getColumnCount(int row) {
        return PAGE_COUNT;
    }

    @Override
    public Fragment getFragment(int row, int column) {
        if (pages[column] == null) {
            pages[column] = Page.create(column);
        }
        // The current state is also given to a page whose view does not exist yet; show then just
        // stores it.
        pages[column].show(status, message);
        return pages[column];
    }

    /**
     * Runs the change first, then refreshes every existing page. Pages created later get the state
     * in getFragment.
     */
    private void post(final Runnable change) {
        mainHandler.post(() -> {
            change.run();
            for (Page page : pages) {
                if (page != null) {
                    page.show(status, message);
                }
            }
        });
    }

    @Override
    public void onSessionStart() {
        post(() -> message = "Connecting");
    }

    @Override
    public void onStateChanged(State state, WearStatusObject wearStatus) {
        post(() -> {
            status = wearStatus;
            // Any state other than CONNECTED shows its enum constant's name as the page text.
            message = state == State.CONNECTED ? null : state.name();
        });
    }

    @Override
    public void onDataReceived(Object data) {
        post(() -> {
            // Data of any other type throws ClassCastException inside the posted runnable.
            status = (WearStatusObject) data;
            message = null;
        });
    }

    @Override
    public void onConnected() {
        // "Requesting update" is shown only while no status has arrived yet.
        post(() -> message = status == null ? "Requesting update" : null);
    }

    @Override
    public void onReset() {
        post(() -> {
            status = null;
            message = "Connecting";
        });
    }

    /**
     * Keeps the failure message that onFailed set just before.
     */
    @Override
    public void onDisconnected() {
        post(() -> {
            status = null;
            // Posts run in order on one handler, so if onFailed came just before, its text stays.
            // Only a null message (data was shown) becomes "Disconnected".
            if (message == null) {
                message = "Disconnected";
            }
        });
    }

    @Override
    public void onFailed(FailedType failedType) {
        post(() -> {
            // Any FailedType other than the two missing-credential cases shows "Could not
            // connect".
            switch (failedType) {
                case CREDENTIALS_MISSING:
                    message = "Missing credentials";
                    break;
                case PASSWORD_MISSING:
                    message = "Missing password";
                    break;
                default:
                    message = "Could not connect";
                    break;
            }
        });
    }

    /**
     * Page 0: setpoint and room temperature over the clock ring, with + and -. Page 1: the mode,
     * tapped to switch between clock and manual. Page 2: opens the app on the phone.
     */
    public static class Page extends Fragment {
        private TextView text;
        private Button[] buttons;
        private ClockLayout clock;
        private WearStatusObject status;
        private String message;

        /**
         * The column is stored in the arguments, which the FragmentManager keeps when it recreates
         * the fragment.
         */
        static Page create(int column) {
            Page page = new Page();
            Bundle args = new Bundle();
            args.putInt("column", column);
            page.setArguments(args);
            return page;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
            int column = getArguments().getInt("column");
            FrameLayout root = new FrameLayout(getActivity());
            // Only column 0 gets a clock; on the other pages clock stays null, and show checks for
            // that.
            if (column == 0) {
                clock = new ClockLayout(getActivity());
                root.addView(clock);
            }
            LinearLayout layout = new LinearLayout(getActivity());
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setGravity(Gravity.CENTER);
            text = new TextView(getActivity());
            text.setGravity(Gravity.CENTER);
            layout.addView(text);
            if (column == 0) {
                buttons = new Button[]{button("+", v -> changeSetpoint(1)), button("-", v -> changeSetpoint(-1))};
            } else if (column == 1) {
                // "clock" switches to manual and any other mode to clock. The button is enabled
                // only while a status is shown, so status is set when it is clicked.
                buttons = new Button[]{button("Switch", v -> ((WearActivity) getActivity())
                        .changeMode("clock".equals(status.getCurrentMode()) ? "manual" : "clock", status))};
            } else {
                buttons = new Button[]{button("Open on phone", v -> ((WearActivity) getActivity()).bootApp())};
            }
            for (Button button : buttons) {
                layout.addView(button);
            }
            root.addView(layout);
            // Applies any status and message that show stored before the view existed.
            show(status, message);
            return root;
        }

        private Button button(String label, View.OnClickListener listener) {
            Button button = new Button(getActivity());
            button.setText(label);
            button.setOnClickListener(listener);
            return button;
        }

        private void changeSetpoint(int direction) {
            // The new setpoint is the current one plus or minus one temperature step; for example,
            // 20.0 with step 0.5 and + gives 20.5. The changed status goes to WearActivity, and
            // the page updates only when new data arrives.
            WearStatusObject changed = new WearStatusObject(status);
            SetpointTemperature setpoint = changed.getSetpointTemperature();
            setpoint.setValue(setpoint.getValue() + direction * status.getTemperatureStep());
            changed.setSetpointTemperature(setpoint);
            ((WearActivity) getActivity()).sendTemperature(changed);
        }

        void show(WearStatusObject status, String message) {
            this.status = status;
            this.message = message;
            // Before onCreateView there are no views, so only the fields are updated.
            if (text == null) {
                return;
            }
            int column = getArguments().getInt("column");
            // A message takes priority over the data. With neither message nor status, the text is
            // set to null.
            if (message != null || status == null) {
                text.setText(message);
            } else if (column == 0) {
                // Both temperatures are formatted with the UI step, not the setpoint change step.
                float step = status.getUITemperatureStep();
                text.setText(status.getSetpointTemperature().formatWithUnit(step) + "\n"
                        + status.getCurrentTemperature().formatWithUnit(step));
            } else if (column == 1) {
                text.setText(status.getCurrentMode());
            } else {
                text.setText("");
            }
            for (Button button : buttons) {
                // Buttons work only while data is shown without a message.
                button.setEnabled(message == null && status != null);
            }
            if (clock != null) {
                // Earlier ring points stay when a status has none. The clock is hidden but keeps
                // its space while there is no status.
                if (status != null && status.getClockringPoints() != null) {
                    clock.setClockRingPoints(status.getClockringPoints());
                }
                clock.setVisibility(status != null ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }
}
