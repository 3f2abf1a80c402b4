/*
 * Base fragment that creates the gateway manager, connection watchdog and command sender in
 * onCreate, then calls loadData on each resume when data may be fetched. Subclasses override
 * loadData. A refreshing flag decides whether setRefreshing touches the swipe layout's progress
 * bar, so startRefreshing has to run before setRefreshing has any effect. stopRefreshing clears
 * the manager's response listeners along with the flag.
 */
package com.bosch.rrc.app.activity;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bosch.rrc.app.common.ConnectionWatchdog;
import com.bosch.rrc.app.common.RrcCommandSender;
import com.bosch.rrc.app.common.RrcGatewayManager;
import com.bosch.rrc.app.common.RrcStateUpdater;
import com.bosch.tt.bosch.control.R;

public abstract class BaseRefreshFragment extends Fragment {

    protected RrcGatewayManager dataManager;
    protected RrcCommandSender dataHelper;
    protected ConnectionWatchdog stateHelper;
    private boolean refreshing = false;


    /**
     * Reapplies the shared swipe-layout setup to the R.id.container view. It returns early while
     * no view exists, which is the case when onCreate calls it.
     */
    private void resetRefreshLayout() {
        if (getView() == null) {
            return;
        }
        final SwipeRefreshLayout swipeLayout = getView().findViewById(R.id.container);
        if (swipeLayout != null) {
            NefitActivity.configureSwipeLayout(swipeLayout);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // In demo mode the listeners are kept. Otherwise the manager's response listeners are
        // cleared on every pause.
        if (dataManager.isDemoMode()) {
            return;
        }
        dataManager.clearResponseListeners();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetched again here so a null field at resume still gets a manager before it is used
        // below.
        if (dataManager == null) {
            dataManager = RrcGatewayManager.getInstance(getActivity());
        }
        // Demo mode loads the local demo state without a connection check. Otherwise data
        // loads only when the connection is up and no error is flagged.
        if (dataManager.isDemoMode()) {
            loadData();
        } else {
            // The watchdog is started on every non-demo resume, even when the expiry or session
            // check then skips loadData.
            stateHelper.start();
            if (!stateHelper.isExpired() && dataManager.isRrcSessionReady()) {
                loadData();
            }
        }
    }


    public boolean isRefreshing() {
        return refreshing;
    }

    public void startRefreshing() {
        refreshing = true;
    }

    /**
     * The argument only drives the progress bar. The flag itself changes only in startRefreshing
     * and stopRefreshing, and nothing happens unless the flag is already true and the view exists.
     */
    public void setRefreshing(final boolean refreshing) {
        if (this.refreshing && getView() != null) {
            NefitActivity.setProgressBar((SwipeRefreshLayout) getView().findViewById(R.id.container),
                refreshing);
            resetRefreshLayout();
        }
    }

    /**
     * Final, so subclasses cannot change the order of clearing listeners, resetting the flag and
     * updating the bar.
     */
    public final void stopRefreshing() {
        dataManager.clearResponseListeners();
        refreshing = false;
        setRefreshing(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dataManager = RrcGatewayManager.getInstance(getActivity());
        stateHelper = ConnectionWatchdog.getInstance(dataManager, getActivity());
        dataHelper = new RrcCommandSender(getActivity());
        resetRefreshLayout();
    }

    /**
     * Empty hook that onResume calls. It runs in demo mode, or when the watchdog is not expired
     * and the session is ready.
     */
    public void loadData() {
    }
}
