/*
 * Builds a preference screen for the current account. It shows the device's display name, contact
 * name, phone and email, a map entry, a password entry, and a list of registered devices with a
 * dialog for removing them. onCreate inflates the screen, finds the entries by key and attaches
 * listeners. onResume reloads the current profile, asks appState for the personal details and
 * loads the device list asynchronously, keeping a progress indicator up until the load reports
 * back. Edits go through preferenceChangeListener, which updates the profile or the cached
 * ConnectionInfo and sends contact changes through helper. A map result carrying SAVE_GPS
 * re-registers the profile, and if that fails it deactivates the active device.
 */
package com.bosch.rrc.app.main;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.bosch.rrc.app.activity.MultiChoiceDialogBuilder;
import com.bosch.rrc.app.activity.CustomToast;
import com.bosch.rrc.app.activity.NefitActivity;
import com.bosch.rrc.app.activity.NefitEditTextPreference;
import com.bosch.rrc.app.activity.NefitPreferenceActivity;
import com.bosch.rrc.app.common.RrcGatewayManager;
import com.bosch.rrc.app.common.Profile;
import com.bosch.rrc.app.common.ProfileManager;
import com.bosch.rrc.app.common.SettingsDefaults;
import com.bosch.rrc.app.schedule.ConnectionInfo;
import com.bosch.rrc.app.nefit.hed.HedDevice;
import com.bosch.rrc.app.nefit.hed.HedDeviceRegistry;
import com.bosch.rrc.app.nefit.hed.HedProfileManager;
import com.bosch.rrc.app.nefit.hed.ResultCallback;
import com.bosch.rrc.app.service.ServiceEvents;
import com.bosch.rrc.app.util.Logger;
import com.bosch.tt.bosch.control.R;

import java.util.ArrayList;
import java.util.Map;

/**
 * Activity class for My Easy Account page
 */
public class InfoMyEasyAccount extends NefitPreferenceActivity {
	/**
	 * Shared-preferences name given to the preference manager in onCreate, so the values this
	 * screen's edit-text entries keep are stored under this name rather than the default file.
	 */
	public static final String INFO_MY_ACCOUNT_PREFERENCES_NAME = "infoMyEasyAccount";
	
    private static final String TAG = InfoMyEasyAccount.class.getSimpleName();

    /**
     * Key of the category holding the three contact entries; when weather is disabled, onCreate
     * retitles this category and removes those entries from it.
     */
    private static final String INFO_ACCOUNT_PERSONAL_INFORMATION = "info_account_personal_information";

    private PreferenceCategory nefitEasyCategory;

    private PreferenceCategory personalInfoCategory;
    
    private NefitEditTextPreference nefitNamePreference;

    private NefitEditTextPreference contactNamePreference;

    private NefitEditTextPreference contactPhonePreference;

    private NefitEditTextPreference contactEmailPreference;

    /**
     * ProfileManager instance fetched in onCreate; the name-change branch uses it to find the
     * stored profile whose serial number matches the current one.
     */
    private ProfileManager accountStore;

    /** The persistent user account details (matching currently-logged-in user) */
    private Profile userAccount;

    /** Cached contact info, updated when server reports changes */
    private ConnectionInfo contactInfo = null;

    /**
     * Key of the category that showDevices creates and clearDevices removes; onCreateOptionsMenu
     * also checks for it to decide whether the info menu is inflated.
     */
    private static final String PREF_HEDDEVICES_TITLE_KEY = "info_account_devicestitle";

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the one mapClickListener passes to startActivityForResult for
        // MapClass, so only a successful map result with data reaches the GPS handling below.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK && null != data) {
            final boolean saveGps = data.getBooleanExtra("SAVE_GPS", false);
            if (saveGps) {
                // userAccount is normally filled in onResume; this fallback loads the current
                // profile when the result is delivered before that has happened.
                if (null == userAccount) {
                    userAccount = ProfileManager.getInstance(this).getCurrentProfile();
                }
                if (RrcGatewayManager.getInstance(this).getUiStatus().isHedEnabled()) {
                    // Re-registration runs only when the gateway UI status reports HED enabled,
                    // and its success callback does nothing. On failure it looks up the active
                    // device and calls setActive(FALSE) on it. Every result of that chain, success
                    // or failure, is ignored.
                    HedProfileManager.getInstance().reregisterProfile(this, userAccount, new ServiceEvents() {

                        @Override
                        public void onFailure() {

                            HedDeviceRegistry.getInstance(InfoMyEasyAccount.this).getCurrentDevice()
                                .getActiveDevice(new ResultCallback<HedDevice>() {
                                @Override
                                public void onSuccess(final HedDevice hedDevice) {
                                    hedDevice.setActive(Boolean.FALSE, new ResultCallback<HedDevice>() {
                                        
                                        @Override
                                        public void onSuccess(final HedDevice result) {
                                            // nothing needed by this action
                                        }
                                        
                                        @Override
                                        public void onFailure() {
                                            // nothing needed by this action 
                                        }
                                    });
                                }

                                @Override
                                public void onFailure() {
                                    // nothing needed by this action
                                }
                            });
                        }

                        @Override
                        public void onSuccess() {
                            // nothing needed by this action
                        }
                    });
                }
            }
        }
    }

    /**
     * Opens MapClass with request code 1, which onActivityResult uses to recognise the answer, but
     * only when Play services are available. Otherwise it offers a dialog whose install button
     * opens the Play services store page through a market URI. If no activity can handle that URI,
     * the ActivityNotFoundException is caught and a second dialog says the store is not available.
     * It returns true so the click counts as handled.
     */
    private Preference.OnPreferenceClickListener mapClickListener =
        new Preference.OnPreferenceClickListener() {
            
            @Override
            public boolean onPreferenceClick(final Preference pref) {
                if (MapClass.isGooglePlayServicesAvailable(InfoMyEasyAccount.this)) {
                    final Intent intent = new Intent(InfoMyEasyAccount.this, MapClass.class);
                    InfoMyEasyAccount.this.startActivityForResult(intent, 1);
                } else {
                    final MultiChoiceDialogBuilder builder =
                        new MultiChoiceDialogBuilder(InfoMyEasyAccount.this);
                    builder.setTitle(R.string.play_service_not_available_title);
                    builder.setMessage(R.string.play_service_not_available_message);
                    builder.setNegativeButton(android.R.string.cancel, null);
                    builder.setPositiveButton(R.string.install, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri
                                        .parse("market://details?id=com.google.android.gms"));
                                InfoMyEasyAccount.this.startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                e.printStackTrace();
                                MultiChoiceDialogBuilder playStoreNotFound = new MultiChoiceDialogBuilder(
                                        InfoMyEasyAccount.this);
                                playStoreNotFound
                                        .setTitle(R.string.play_store_not_available_title);
                                playStoreNotFound
                                        .setMessage(R.string.play_store_not_available_message);
                                playStoreNotFound.setNegativeButton(android.R.string.ok, null);
                                playStoreNotFound.show();
                            }
                        }
                    });
                    builder.show();
                }
                return true;
            }
        };

    private Preference.OnPreferenceClickListener passwordClickListener =
        new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference pref) {
                // The password screen opens only outside demo mode. In demo mode a demo notice is
                // shown instead.
                if (appState.isDemoMode()) {
                    MultiChoiceDialogBuilder altBuilder = new MultiChoiceDialogBuilder(
                            InfoMyEasyAccount.this);
                    altBuilder.setTitle(R.string.demo);
                    altBuilder.setMessage(R.string.demo_blocked_message);
                    altBuilder.setNegativeButton(android.R.string.ok, null);
                    altBuilder.show();
                } else {
                	startActivity(new Intent(InfoMyEasyAccount.this, PasswordActivity.class));
                }
                return true;
            }
        };
        
    /**
     * Handles edits of the name entry and the three contact entries. save decides whether the
     * summary is updated and the contact details are sent; the method returns true in every
     * branch, so the entry keeps the typed value even when validation fails.
     */
    private Preference.OnPreferenceChangeListener preferenceChangeListener =
        new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(final Preference pref, final Object newValue) {
                boolean save = false;
                // The cast relies on every entry with this listener being an edit-text preference,
                // which delivers its new value as a String.
                final String stringValue = (String) newValue;
                // Nefit Easy name has changed
                if (pref == nefitNamePreference) {
                    // A name change updates both the in-memory userAccount and the stored profile
                    // that has the current serial number. It leaves save false, so nothing is sent
                    // through helper. For example, entering "Kitchen" sets both display names and
                    // the summary to "Kitchen".
                    userAccount.setDisplayName(stringValue);
                    final Profile matchProf =
                        accountStore.findBySerialNumber(accountStore.getCurrentProfile()
                            .getSerialNumber());
                    if (matchProf != null) {
                        matchProf.setDisplayName(stringValue);
                    }
                    pref.setSummary(stringValue);
                } else if (pref == contactNamePreference) {
                    // contactInfo is replaced by personalDetailsListener when the server answers;
                    // these branches write into whatever instance it currently holds.
                    contactInfo.setFirstField(stringValue);
                    save = true;
                } else if (pref == contactEmailPreference) {
                    // setCode reports whether the address was accepted. When it is rejected, a
                    // toast is shown and save stays false, so the summary keeps its old text and
                    // nothing is sent.
                    final boolean validEmail = contactInfo.setCode(stringValue);
                    if (!validEmail) {
                        CustomToast.makeText(InfoMyEasyAccount.this,
                            R.string.email_valid, Toast.LENGTH_SHORT).show();
                    } else {
                        save = true;
                    }
                } else if (pref == contactPhonePreference) {
                    // Phone validation follows the same rule as the email branch, with its own
                    // toast message.
                    final boolean validPhone = contactInfo.setPhone(stringValue);
                    if (!validPhone) {
                        CustomToast.makeText(InfoMyEasyAccount.this,
                            R.string.phone_valid, Toast.LENGTH_SHORT).show();
                    } else {
                        save = true;
                    }
                } else {
                    save = true;
                }
                // Update the persisted information of the account:
                if (save) {
                    pref.setSummary(stringValue);
                    helper.sendPersonalDetails(contactInfo);
                }
                return true;
            }
        };

    /**
     * Registered in onResume through requestPutWith. Only the personal-details resource id
     * replaces the cached contactInfo with appState's copy and fills the contact entries; any
     * other id is only logged.
     */
    private RrcGatewayManager.ResponseListener personalDetailsListener =
        new RrcGatewayManager.ResponseListener() {
            
            @Override
            public void onResponse(final int xmlResId) {
                if (xmlResId == R.string.xmpp_personal_details) {
                    contactInfo = appState.getPersonalDetails();
                    populateContactInfo(contactInfo);
                } else {
                    Logger.debug(TAG, "Unexpected response: " + getString(xmlResId));
                }
            }
        };

    /**
     * Entries are looked up by their XML keys, and the casts assume the types declared in
     * info_myeasyaccount. The name listener is always attached. The three contact listeners are
     * attached only when weather is enabled; otherwise those entries are removed and the category
     * is retitled to location information.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        accountStore = ProfileManager.getInstance(this);
        getPreferenceManager().setSharedPreferencesName(INFO_MY_ACCOUNT_PREFERENCES_NAME);
        inflatePreferences(R.xml.info_myeasyaccount);

        nefitEasyCategory =
            (PreferenceCategory) findPreference("info_account_nefiteasy");
                
        personalInfoCategory = (PreferenceCategory) findPreference(INFO_ACCOUNT_PERSONAL_INFORMATION);   
        
        nefitNamePreference =
            (NefitEditTextPreference) findPreference("info_account_nefiteasy_name");
            
        contactNamePreference =
            (NefitEditTextPreference) findPreference("info_account_contact_name");
        contactPhonePreference =
            (NefitEditTextPreference) findPreference("info_account_contact_telephone");
        contactEmailPreference =
            (NefitEditTextPreference) findPreference("info_account_contact_email");
        
        nefitNamePreference.setOnPreferenceChangeListener(preferenceChangeListener);
        if (SettingsDefaults.isWeatherEnabled()) {
            contactNamePreference.setOnPreferenceChangeListener(preferenceChangeListener);
            contactPhonePreference.setOnPreferenceChangeListener(preferenceChangeListener);
            contactEmailPreference.setOnPreferenceChangeListener(preferenceChangeListener);
        }else{        	
        	personalInfoCategory.setTitle(getResources().getString(R.string.myAccountLocationInfo));
        	personalInfoCategory.removePreference(contactNamePreference);
        	personalInfoCategory.removePreference(contactPhonePreference);
        	personalInfoCategory.removePreference(contactEmailPreference);
        	
        }
        findPreference("Maintenanceerror_map_btn").setOnPreferenceClickListener(mapClickListener);
        findPreference("info_account_nefiteasy_password")
        .setOnPreferenceClickListener(passwordClickListener);
        findPreference("Maintenanceerror_map_btn").setEnabled(true);
        if(getSupportActionBar() != null) {
        	getSupportActionBar().setTitle(getString(R.string.infoMyAccountTitle, getString(R.string.product_name)));
        }
    }

	/**
	 * The info item is added only if the devices category exists at the moment the menu is built,
	 * which depends on showDevices having already run with a non-empty map.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		if (getPreferenceScreen().findPreference(PREF_HEDDEVICES_TITLE_KEY) != null) {
			getMenuInflater().inflate(R.menu.info_my_easy_account, menu);
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * R.id.action_info opens a one-button dialog explaining the device list; every other item goes
	 * to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_info:
			MultiChoiceDialogBuilder builder = new MultiChoiceDialogBuilder(
					this);
			builder.setTitle(R.string.info_account_info_title);
			builder.setMessage(R.string.myAccountHedInfoMessages);
			builder.setPositiveButton(android.R.string.ok, null);
			builder.show();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

    /**
     * Rebuilds the device list from index-to-name pairs and returns early, leaving no category,
     * when the map is empty. Each device becomes a disabled entry that shows only its name. The
     * remove entry is skipped when the only device is the current one: {3:"A"} with current 3
     * gives no remove entry, while {3:"A",5:"B"} with current 3 adds one.
     */
    final void showDevices(final Map<Integer, String> hedIndexNames, final int currentHedIndex) {
        clearDevices();
        if (hedIndexNames.size() <= 0) {
            return;
        }
        final PreferenceScreen root = getPreferenceScreen();
        // clearDevices has just removed the category from the screen, so this lookup normally
        // finds nothing and a new category is created and added to the root.
        PreferenceCategory heddevicesTitle =
            (PreferenceCategory) getPreferenceManager().findPreference(PREF_HEDDEVICES_TITLE_KEY);
        if (null == heddevicesTitle) {
            heddevicesTitle = new PreferenceCategory(this);
            heddevicesTitle.setKey(PREF_HEDDEVICES_TITLE_KEY);
            heddevicesTitle.setTitle(getString(R.string.myAccountRegisteredTitle));
            root.addPreference(heddevicesTitle);
        }
        for (final Map.Entry<Integer, String> hedAndName : hedIndexNames.entrySet()) {
            hedAndName.getKey();
            final String deviceName = hedAndName.getValue();
            final Preference pref = new Preference(this);
            pref.setTitle(deviceName);
            pref.setLayoutResource(R.layout.preference_layout_clickable);
            pref.setEnabled(false);
            heddevicesTitle.addPreference(pref);

        }

        if (hedIndexNames.containsKey(currentHedIndex) && hedIndexNames.size() == 1) {
            return;
        }
        final Preference deletePref = new Preference(this);
        deletePref.setTitle(R.string.info_account_devices_remove_title);
        deletePref.setSummary(R.string.myAccountDeleteDevices);
        deletePref.setDefaultValue(getString(R.string.myAccountDeleteDevices));
        deletePref.setLayoutResource(R.layout.preference_layout_clickable_bottom);
        // The listener receives this same map instance and removes the current index from it when
        // clicked, so the map is changed after it has been displayed.
        deletePref.setOnPreferenceClickListener(new RemoveDevicesClickListener(this,
                hedIndexNames, currentHedIndex));
        heddevicesTitle.addPreference(deletePref);
    }

	/**
	 * Empties the devices category and then removes it from the root screen; it does nothing when
	 * the category is absent.
	 */
	final void clearDevices() {
		final PreferenceScreen root = getPreferenceScreen();

		final PreferenceCategory heddevicesTitle = (PreferenceCategory) getPreferenceManager()
				.findPreference(PREF_HEDDEVICES_TITLE_KEY);
		if (null != heddevicesTitle) {
			heddevicesTitle.removeAll();
			root.removePreference(heddevicesTitle);
		}
	}

    /**
     * Sets each contact entry's stored text and its summary to the same value from info and
     * enables the entry, so what the edit dialog opens with matches what the screen shows.
     */
    private void populateContactInfo(final ConnectionInfo info) {
        contactNamePreference.setText(info.getFirstField());
        contactNamePreference.setSummary(info.getFirstField());
        contactNamePreference.setEnabled(true);
        contactPhonePreference.setText(info.getPhone());
        contactPhonePreference.setSummary(info.getPhone());
        contactPhonePreference.setEnabled(true);
        contactEmailPreference.setText(info.getCode());
        contactEmailPreference.setSummary(info.getCode());
        contactEmailPreference.setEnabled(true);
    }

    /**
     * Builds the removal dialog from the device map. The current device is removed from the map
     * first, so it can never be offered for deletion. Item names and their device indices are read
     * from the same map one after the other, so dialog position i pairs with changesets[i]. With
     * {3:"A",5:"B",7:"C"} and current 5, iterating 3 then 7 gives items ["A","C"] and changesets
     * [3,7].
     */
    class RemoveDevicesClickListener implements Preference.OnPreferenceClickListener {

		final InfoMyEasyAccount owner;
		final Map devices;
		final int currentHedIndex;

		RemoveDevicesClickListener(final InfoMyEasyAccount owner,
				final Map hedIndexNames, final int currentHedIndex) {
			this.owner = owner;
			this.devices = hedIndexNames;
			this.currentHedIndex = currentHedIndex;
		}

		@Override
		public boolean onPreferenceClick(final Preference pref) {

			final MultiChoiceDialogBuilder builder = new MultiChoiceDialogBuilder(
					owner);
			builder.setTitle(R.string.info_account_devices_remove_popup_title);

			final ArrayList selected = new ArrayList();

			if (devices.containsKey(currentHedIndex)) {
				devices.remove(currentHedIndex);
			}

			final Integer[] changesets = (Integer[]) devices.keySet().toArray(
					new Integer[devices.size()]);

			builder.setMultiChoiceItems(
					(String[]) devices.values().toArray(new String[devices.size()]),
					new boolean[devices.size()], new DeviceSelectionListener(
							this, selected));
			builder.setNegativeButton(
					R.string.info_account_devices_remove_popup_cancel, null);
			builder.setPositiveButton(
					R.string.info_account_devices_remove_popup_delete,
					new RemoveDevicesConfirmListener(this, selected, changesets));

			builder.show();
			return false;
		}

		/**
		 * Keeps the set of checked dialog positions, which are item positions rather than device
		 * indices. A check adds a position once. An uncheck removes by Integer.valueOf, so
		 * ArrayList.remove(Object) takes out that value instead of the element at that position.
		 */
		class DeviceSelectionListener implements
				DialogInterface.OnMultiChoiceClickListener {

			final RemoveDevicesClickListener parent;
			final ArrayList selected;

			DeviceSelectionListener(final RemoveDevicesClickListener parent,
					final ArrayList selected) {
				this.parent = parent;
				this.selected = selected;
			}

			@Override
			public void onClick(final DialogInterface dialog,
					final int which, final boolean isChecked) {
				if (isChecked) {
					if (!selected.contains(which)) {
						selected.add(which);
					}
				} else {
					selected.remove(Integer.valueOf(which));

				}
			}
		}

		/**
		 * On Delete, it shows progress and asks the current device to remove each selected device.
		 * Each selected position is mapped through changesets, so in the example above a checked
		 * "C" at position 1 removes index 7. It then clears the displayed list and the selection
		 * and reloads the devices; the progress indicator is hidden in either reload callback.
		 */
		class RemoveDevicesConfirmListener implements
				DialogInterface.OnClickListener {

			final RemoveDevicesClickListener parent;
			final ArrayList selected;
			final Integer[] changesets;

			RemoveDevicesConfirmListener(
					final RemoveDevicesClickListener parent,
					final ArrayList selected, final Integer[] changesets) {
				this.parent = parent;
				this.selected = selected;
				this.changesets = changesets;
			}

			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				NefitActivity.setActivityProgress(parent.owner, true);

				// The raw list is cast to ArrayList<Integer>, and each stored position is unboxed
				// to index changesets.
				for (final int changeset : (ArrayList<Integer>) selected) {

					HedDeviceRegistry
							.getInstance(parent.owner)
							.getCurrentDevice()
							.removeDevice(changesets[changeset]);
				}
				parent.owner.clearDevices();
				selected.clear();
				HedDeviceRegistry.getInstance(parent.owner).getCurrentDevice()
						.loadDevices(new DevicesReloadCallback(this));
			}

			/**
			 * Redraws the list after a deletion, using the current index captured when the dialog
			 * was built, so the current device again gets no remove option when it is the only one
			 * left.
			 */
			class DevicesReloadCallback implements
					ResultCallback<Map<Integer, String>> {

				final RemoveDevicesConfirmListener parent;

				DevicesReloadCallback(final RemoveDevicesConfirmListener parent) {
					this.parent = parent;
				}

				@Override
				public void onSuccess(final Map<Integer, String> result) {
					parent.parent.owner.showDevices(result, parent.parent.currentHedIndex);
					NefitActivity.setActivityProgress(parent.parent.owner,
							false);
				}

				@Override
				public void onFailure() {
					NefitActivity.setActivityProgress(parent.parent.owner,
							false);
				}
			}
		}
	}

    /**
     * Shows progress and reloads the current profile on every resume. The name entry is added and
     * filled only when location is enabled and the gateway is not in demo mode; otherwise it is
     * removed and the category is retitled. It then requests personal details, resets home
     * entrance detection outside demo mode, and loads devices, passing the profile's hedIndex as
     * the current device.
     */
    @Override
    public void onResume() {
        super.onResume();
        NefitActivity.setActivityProgress(this, true);
        userAccount = ProfileManager.getInstance(this).getCurrentProfile();
        if (SettingsDefaults.isLocationEnabled() && !RrcGatewayManager.getInstance(InfoMyEasyAccount.this).isDemoMode() ) {
		    // The name entry is added back here because an earlier resume may have removed it from
		    // the category.
		    nefitEasyCategory.addPreference(nefitNamePreference);
			nefitEasyCategory.setTitle(getString(R.string.app_name));
			nefitNamePreference.setSummary(userAccount.getDisplayName());
			nefitNamePreference.setText(userAccount.getDisplayName());
			nefitNamePreference.setEnabled(true);
        }else{       	
        	nefitEasyCategory.removePreference(nefitNamePreference);
			nefitEasyCategory.setTitle(R.string.installCredentialsPassword);
        }

        // The contact entries are filled only when this request's response reaches
        // personalDetailsListener, not synchronously here.
        appState.requestPutWith(R.string.xmpp_personal_details, personalDetailsListener);

        if (this.appState.isDemoMode() == false) {
            this.appState.resetHomeEntranceDetection();
        }

        // Both callbacks clear the progress indicator that was set at the start of onResume; only
        // success redraws the device list.
        HedDeviceRegistry.getInstance(InfoMyEasyAccount.this).getCurrentDevice()
                .loadDevices(new ResultCallback<Map<Integer, String>>() {
                    @Override
                    public void onSuccess(final Map<Integer, String> result) {
                        showDevices(result, userAccount.getHedIndex());
                        NefitActivity.setActivityProgress(InfoMyEasyAccount.this, false);
                    }

                    @Override
                    public void onFailure() {
                        NefitActivity.setActivityProgress(InfoMyEasyAccount.this, false);
                    }
                });

    }

}
