/*
 * Shows the info menu as a list built from a string-array resource, an optional maintenance entry
 * and an account entry, and opens the matching screen when a row is tapped. Rows are matched by
 * their displayed text, so the click handler compares against the same strings that were used to
 * build the list.
 */
package com.bosch.rrc.app.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.bosch.rrc.app.config.prefs.FcmPrefs;

import com.bosch.rrc.app.activity.BaseRefreshFragment;
import com.bosch.rrc.app.util.UiHelper;
import com.bosch.rrc.app.util.log.LogService;
import com.bosch.tt.bosch.control.R;

import java.util.ArrayList;
import java.util.List;

public class InfoFragment extends BaseRefreshFragment {

    private ListView infoList;
    private ArrayAdapter<String> infoAdapter;
    private String logToggleTitle = "";
    /**
     * Kept as a field because it is formatted with the product name, and the click handler must
     * compare against exactly this text.
     */
    private String accountTitle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.main_info, null);
        infoList = (ListView) view.findViewById(R.id.infoList);
        // An empty view added as a footer. The false flag makes it not selectable.
        View headerView = new View(getActivity());
        infoList.addFooterView(headerView, null, false);

        List<String> infoMenuList = new ArrayList<>();
        String[] items = getResources().getStringArray(R.array.info_screen);
        for (String item : items) {
            infoMenuList.add(item);
        }
        // The maintenance row appears only when the maintenance flag in FcmPrefs is on.
        if (FcmPrefs.isMaintenanceEnabled()) {
            infoMenuList.add(getString(R.string.infoMaintenanceTitle));
        }
        accountTitle = getString(R.string.infoMyAccountTitle, getString(R.string.product_name));
        // The account row always comes last.
        infoMenuList.add(accountTitle);

        infoAdapter = new InfoRowAdapter(getActivity(), infoMenuList);
        infoList.setAdapter(infoAdapter);
        infoList.setOnItemClickListener(itemClickListener);
        UiHelper.applySelectorStyle(getActivity(), infoList);
        return view;
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent intent = null;
            // The row is identified by its text, so if two rows share a title, the first matching
            // branch below wins.
            String item = (String) infoList.getAdapter().getItem(position);

            if (item.equals(getString(R.string.infoProductTitle))) {
                intent = new Intent(getActivity(), InfoAbout.class);
            } else if (item.equals(getString(R.string.infoHelpTitle))) {
                intent = new Intent(getActivity(), InfoHelp.class);
            } else if (item.equals(getString(R.string.infoLawTitle))) {
                intent = new Intent(getActivity(), InfoLegal.class);
            } else if (item.equals(getString(R.string.infoMaintenanceTitle))) {
                intent = new Intent(getActivity(), BoilerError.class);
            } else if (item.equals(accountTitle)) {
                intent = new Intent(getActivity(), InfoMyEasyAccount.class);
            } else if (item.equals(logToggleTitle)) {
                // This row starts LogService when its title contains "Start" and stops it
                // otherwise. intent is then cleared, so no activity is started for this row.
                intent = new Intent(getActivity(), LogService.class);
                if (logToggleTitle.contains("Start")) {
                    getActivity().startService(intent);
                    toggleLogService(true);
                } else {
                    getActivity().stopService(intent);
                    toggleLogService(false);
                }
                intent = null;
            }

            // A row that matches no branch does nothing.
            if (intent != null) {
                startActivity(intent);
            }
        }
    };
    private void toggleLogService(boolean serviceRunning) {
        // Does nothing.
    }

}
