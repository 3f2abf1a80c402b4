/*
 * Fills an about screen with app, account, device and content-store details. onCreate binds each
 * row, shows the locally stored serial number and access code at once, and puts placeholder text
 * in the rows whose values arrive later. onSessionReady starts six content or recognizer loads and
 * three gateway requests. Each completion calls onLoadStepDone, which counts pendingLoads down and
 * turns the progress indicator off when it reaches zero. Gateway answers go to xmppUpdateListener,
 * which is registered with each request and removed in onPause, and a button opens the open-source
 * licence list.
 */
package com.bosch.rrc.app.main;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bosch.rrc.app.activity.NefitActivity;
import com.bosch.rrc.app.common.RrcGatewayManager;
import com.bosch.rrc.app.util.content.ContentManager;
import com.bosch.rrc.app.util.content.FailableCallback;
import com.bosch.tt.bosch.control.R;
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;

import java.util.Calendar;

/*
 * InfoAbout is responsible for the screen with contact information, versions and serial numbers
 */
public class InfoAbout extends NefitActivity {
    /**
     * Summary views for values that are written after onCreate; onCreate assigns them, and the
     * load callbacks and xmppUpdateListener later write into them.
     */
    private TextView softwareVersionText;
    private TextView hardwareVersionText;
    private TextView boilerVersionText;
    private TextView connectAdapterVersionText;
    private TextView cmsVersionText;
    private TextView timezoneText;
    private TextView infoLinkText;
    private TextView helpdeskText;
    private TextView phoneNumberText;
    private TextView copyrightText;
    /**
     * Number of load steps still outstanding; onSessionReady sets it to the number of steps it
     * starts, and onLoadStepDone takes one off per finished step.
     */
    private int pendingLoads;

    private void loadPhoneNumber() {
        // Asks the content provider for the helpdesk number; onValue and onReady each end one load
        // step, while onUnavailable leaves pendingLoads unchanged.
        ContentManager.getProvider().loadHelpdeskPhone(new FailableCallback<String>() {
            @Override
            public void onValue(String helpDeskNo) {
                // phoneNumberText got an auto-link mask in onCreate, so the number becomes
                // tappable once it is set here.
                phoneNumberText.setText(helpDeskNo);
                onLoadStepDone();
            }

            @Override
            public void onReady() {
                // A failure shows the invalid-content notice and counts down pendingLoads.
                showContentInvalid(InfoAbout.this);
                onLoadStepDone();
            }

            @Override
            public void onUnavailable() {
                // TODO does content store provide a "not available" answer?
            }
        });
    }

    private void loadInfoLink() {
        // Same pattern as the phone number, for the about URL: the value goes into infoLinkText, a
        // failure shows the invalid-content notice, and both outcomes end one load step.
        ContentManager.getProvider().loadAboutUrl(new FailableCallback<String>() {
            @Override
            public void onValue(String info) {
                infoLinkText.setText(info);
                onLoadStepDone();
            }

            @Override
            public void onReady() {
                showContentInvalid(InfoAbout.this);
                onLoadStepDone();
            }

            @Override
            public void onUnavailable() {
                // TODO does content store provide a "not available" answer?
            }
        });
    }

    private void loadBoilerVersion() {
        // The boiler name comes from the boiler recognizer, given the current firmware, rather
        // than from the content provider; its callbacks end a load step like the content loads.
        appState.getBoilerRecognizer().fetchName(this, appState.getFirmware(),
                new FailableCallback<String>() {
                    @Override
                    public void onValue(String boilerVersion) {
                        boilerVersionText.setText(boilerVersion);
                        onLoadStepDone();
                    }

                    @Override
                    public void onReady() {
                        showContentInvalid(InfoAbout.this);
                        onLoadStepDone();
                    }

                    @Override
                    public void onUnavailable() {
                        // TODO does content store provide a "not available" answer?
                    }
                });
    }

    private void loadCmsVersion() {
        ContentManager.getProvider().loadVersion(new FailableCallback<String>() {
            @Override
            public void onValue(String cmsVersion) {
                // Replaces the dots placeholder set in onCreate with the content-store version.
                cmsVersionText.setText(cmsVersion);
                onLoadStepDone();
            }

            @Override
            public void onReady() {
                showContentInvalid(InfoAbout.this);
                onLoadStepDone();
            }

            @Override
            public void onUnavailable() {
                // TODO does content store provide a "not available" answer?
            }
        });
    }

    private void loadHelpdeskText() {
        ContentManager.getProvider().loadCompanyName(new FailableCallback<String>() {
            @Override
            public void onValue(String helpDeskName) {
                // The company name is inserted into the aboutContactLabel format string rather
                // than shown on its own.
                helpdeskText.setText(getString(R.string.aboutContactLabel, helpDeskName));
                onLoadStepDone();
            }

            @Override
            public void onReady() {
                showContentInvalid(InfoAbout.this);
                onLoadStepDone();
            }

            @Override
            public void onUnavailable() {
                // TODO does content store provide a "not available" answer?
            }
        });
    }

    private void loadCopyright() {
        ContentManager.getProvider().loadLongCompanyName(new FailableCallback<String>() {
            @Override
            public void onValue(String appCompanyName) {
                copyrightText.setText(getString(R.string.aboutCompanyNameLabel, appCompanyName,
                        Integer.toString(Calendar.getInstance().get(Calendar.YEAR))));
                onLoadStepDone();
            }

            @Override
            public void onReady() {
                showContentInvalid(InfoAbout.this);
                onLoadStepDone();
            }

            @Override
            public void onUnavailable() {
                // TODO does content store provide a "not available" answer?
            }
        });
    }

    private void onLoadStepDone() {
        // if everything has been loaded, disable progress icon
        pendingLoads--;
        // Progress turns off only on the call that brings the counter to exactly zero.
        if (pendingLoads == 0) {
            setActivityProgress(this, false);
        }
    }

    @Override
    protected void onSessionReady() {
        super.onSessionReady();
        // disable progress icon after everything has been loaded
        pendingLoads = 9;
        setActivityProgress(this, true);

        loadCmsVersion();
        loadInfoLink();
        loadPhoneNumber();
        loadHelpdeskText();
        loadCopyright();
        // versions are loaded via RRC
        loadBoilerVersion();
        // Firmware version, hardware version and timezone come from the gateway;
        // xmppUpdateListener tells the answers apart by their resource id.
        appState.requestPutWith(R.string.xmpp_version_firmware, xmppUpdateListener);
        appState.requestPutWith(R.string.xmpp_version_hardware, xmppUpdateListener);
        appState.requestPutWith(R.string.xmpp_timezone, xmppUpdateListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregisters the gateway listener, so responses that arrive after pausing no longer touch
        // the views or the counter.
        appState.removeResponseListener(xmppUpdateListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info_about);

        ((TextView) findViewById(R.id.info_txt_about)).setText(getString(R.string.aboutAppVersion,
                getString(R.string.app_name), "3.11.5"));

        // The serial number and access code come from the app's private myPrefs store, not from
        // the gateway, so they are shown during onCreate.
        SharedPreferences the_prefs = getSharedPreferences("myPrefs", MODE_PRIVATE);

        // Each row layout reuses the platform icon, title and summary ids: the icon is hidden when
        // present, the title gets a label and the summary holds the value.
        View view = findViewById(R.id.serial_number_pref);
        View icon = view.findViewById(android.R.id.icon);
        if (null != icon) icon.setVisibility(View.GONE);
        ((TextView) view.findViewById(android.R.id.title)).setText(R.string.aboutSerial);
        // Each run of nine digits is split into groups of three, e.g. 123456789 is shown as 123
        // 456 789; other text passes through unchanged.
        String serial = the_prefs.getString("name_serial", "");
        ((TextView) view.findViewById(android.R.id.summary)).setText(serial.replaceAll("([0-9]{3})([0-9]{3})([0-9]{3})", "$1 $2 $3"));

        view = findViewById(R.id.accesscode_pref);
        icon = view.findViewById(android.R.id.icon);
        if (null != icon) icon.setVisibility(View.GONE);
        ((TextView) view.findViewById(android.R.id.title)).setText(R.string.aboutAccessCode);
        String acCode = the_prefs.getString("et_access_code", "");
        StringBuilder aBuilder = new StringBuilder();
        // Puts a space before every fourth character after the first, e.g. ABCDEFGHIJ becomes ABCD
        // EFGH IJ.
        for (int i = 0; i < acCode.length(); i++) {
            if (i != 0 && i % 4 == 0) {
                aBuilder.append(" ");
            }
            aBuilder.append(String.valueOf(acCode.charAt(i)));
        }
        ((TextView) view.findViewById(android.R.id.summary)).setText(aBuilder.toString());

        view = findViewById(R.id.software_pref);
        icon = view.findViewById(android.R.id.icon);
        if (null != icon) icon.setVisibility(View.GONE);
        ((TextView) view.findViewById(android.R.id.title)).setText(R.string.aboutSoftwareVersion);
        softwareVersionText = ((TextView) view.findViewById(android.R.id.summary));
        // Dots stay as a placeholder until xmppUpdateListener receives a non-empty firmware
        // version.
        softwareVersionText.setText(R.string.dots);

        view = findViewById(R.id.hardware_pref);
        icon = view.findViewById(android.R.id.icon);
        if (null != icon) icon.setVisibility(View.GONE);
        ((TextView) view.findViewById(android.R.id.title)).setText(R.string.aboutHardwareVersion);
        hardwareVersionText = ((TextView) view.findViewById(android.R.id.summary));
        hardwareVersionText.setText(R.string.dots);

        view = findViewById(R.id.cms_version);
        icon = view.findViewById(android.R.id.icon);
        if (null != icon) icon.setVisibility(View.GONE);
        ((TextView) view.findViewById(android.R.id.title)).setText(R.string.aboutCmsVersion);
        cmsVersionText = ((TextView) view.findViewById(android.R.id.summary));
        cmsVersionText.setText(R.string.dots);

        View boilerPreference = findViewById(R.id.boiler_pref);
        View firmwarePreference = findViewById(R.id.firmware_pref);
        // With a supported boiler recognizer, the boiler row gets the preference background and
        // the connect-adapter row is filled; otherwise that row and firmware_view are hidden and
        // connectAdapterVersionText is never assigned.
        if (appState.getBoilerRecognizer().isSupported()) {
            boilerPreference.setBackgroundColor(
                    getResources().getColor(R.color.preference_layout_background));

            icon = firmwarePreference.findViewById(android.R.id.icon);
            if (null != icon) icon.setVisibility(View.GONE);
            ((TextView) firmwarePreference.findViewById(android.R.id.title)).setText(
                    getString(R.string.aboutEasyConnectVersion,
                            getString(R.string.connect_adapter)));
            connectAdapterVersionText = (TextView) firmwarePreference.findViewById(
                    android.R.id.summary);
            // The connect-adapter value depends on the firmware check: getApplianceVersion when
            // isAtLeast21209 holds, otherwise getApplianceCmVersion. It is set here directly and
            // so is not counted in pendingLoads.
            if (appState.getFirmware().isAtLeast21209()) {
                connectAdapterVersionText.setText(String.valueOf(appState.getApplianceVersion()));
            } else {
                connectAdapterVersionText.setText(String.valueOf(appState.getApplianceCmVersion()));
            }
        } else {
            firmwarePreference.setVisibility(View.GONE);
            findViewById(R.id.firmware_view).setVisibility(View.GONE);
        }

        // The boiler row is set up in both branches, and onSessionReady calls loadBoilerVersion
        // whether or not the recognizer is supported.
        icon = boilerPreference.findViewById(android.R.id.icon);
        if (null != icon) icon.setVisibility(View.GONE);
        ((TextView) boilerPreference.findViewById(android.R.id.title)).setText(R.string.aboutBoiler);
        boilerVersionText = ((TextView) boilerPreference.findViewById(android.R.id.summary));
        boilerVersionText.setText(R.string.dots);

        view = findViewById(R.id.timezone_pref);
        icon = view.findViewById(android.R.id.icon);
        if (null != icon) icon.setVisibility(View.GONE);
        ((TextView) view.findViewById(android.R.id.title)).setText(R.string.aboutTimezone);
        timezoneText = ((TextView) view.findViewById(android.R.id.summary));
        timezoneText.setText(R.string.dots);

        findViewById(R.id.img_info).setOnClickListener(infoClickListener);

        infoLinkText = (TextView) findViewById(R.id.about_info_link_txt);

        helpdeskText = (TextView) findViewById(R.id.callHelpdeskText);

        phoneNumberText = ((TextView) findViewById(R.id.about_info_number));
        phoneNumberText.setAutoLinkMask(Linkify.ALL);

        copyrightText = (TextView) findViewById(R.id.copyrightText);

        // The img_info view that received infoClickListener above is cast to a Button here and
        // labelled with the app name.
        Button btn = (Button) findViewById(R.id.img_info);
        btn.setText(getString(R.string.aboutOpenSourceLabel, getString(R.string.app_name)));
    }

    private View.OnClickListener infoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens the licence list activity from the Google Play services OSS licenses library.
            InfoAbout.this.startActivity(
                    new Intent(InfoAbout.this.getBaseContext(), OssLicensesMenuActivity.class));
        }
    };

    private RrcGatewayManager.ResponseListener xmppUpdateListener = new RrcGatewayManager.ResponseListener() {
        @Override
        public void onResponse(int id) {
            // Every response counts down one step before its id is checked, which matches the
            // three requests counted in onSessionReady.
            onLoadStepDone();

            switch (id) {
                case R.string.xmpp_timezone:
                    // An empty value leaves the dots placeholder in place; the firmware and
                    // hardware cases below follow the same rule.
                    if (!appState.getTimezone().equalsIgnoreCase("")) {
                        timezoneText.setText(appState.getTimezone());
                    }
                    break;
                case R.string.xmpp_version_firmware:
                    if (!appState.getFirmware().getVersion().equalsIgnoreCase("")) {
                        softwareVersionText.setText(appState.getFirmware().getVersion());
                    }
                    break;
                case R.string.xmpp_version_hardware:
                    if (!appState.getHardwareVersion().equalsIgnoreCase("")) {
                        hardwareVersionText.setText(appState.getHardwareVersion());
                    }
                    break;
            }
        }
    };
}
