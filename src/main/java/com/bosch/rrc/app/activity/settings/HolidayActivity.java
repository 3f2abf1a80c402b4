/*
 * Lets the user turn the "day as Sunday" setting on or off for each weekday, for a special day
 * keyed 12, and for up to two recurrent dated days held in slots 7 and 8. Preference keys are the
 * numeric day indices, so every listener parses the key back into the index it passes to appState
 * and to the RrcCommandSender. onCreate seeds the switches from the cached entries, and
 * onSessionReady shows progress and registers settingChangeListener for each setting. As replies
 * arrive, that listener enables and refreshes the rows. The slot 8 date reply ends the progress
 * and allows the add and discard menu. Recurrent days are added through a date dialog and removed
 * through a multi-choice dialog.
 */
package com.bosch.rrc.app.activity.settings;

import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.Preference;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;

import com.bosch.rrc.app.activity.MultiChoiceDialogBuilder;
import com.bosch.rrc.app.activity.NefitActivity;
import com.bosch.rrc.app.activity.NefitPreferenceActivity;
import com.bosch.rrc.app.activity.NefitSwitchPreference;
import com.bosch.rrc.app.common.RrcCommandSender;
import com.bosch.rrc.app.common.RrcGatewayManager;
import com.bosch.rrc.app.schedule.TimerEntryStore.TimerEntry;
import com.bosch.rrc.app.main.DateDialog;
import com.bosch.rrc.app.main.HomeControl;
import com.bosch.tt.bosch.control.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Manage holiday days.
 */
public class HolidayActivity extends NefitPreferenceActivity {
	/* holiday days */
	private static final String KEY_SPECIAL_DAY = "12";
	/**
	 * Weekday keys are day indices as strings, Sunday being 0; they must parse as integers because
	 * preferenceChangeListener calls Integer.valueOf on the key.
	 */
	private static final String KEY_SUNDAY = "0";
	private static final String KEY_MONDAY = "1";
	private static final String KEY_TUESDAY = "2";
	private static final String KEY_WEDNESDAY = "3";
	private static final String KEY_THURSDAY = "4";
	private static final String KEY_FRIDAY = "5";
	private static final String KEY_SATURDAY = "6";
	/**
	 * Slot numbers for the two recurrent dated days; their preference keys are built as the number
	 * plus "", for example "7".
	 */
	private static final int FIRST_SPECIAL_DAY = 7;
	private static final int SECOND_SPECIAL_DAY = 8;
	private NefitSwitchPreference specialDaySwitch;
	private NefitSwitchPreference sundaySwitch;
	private NefitSwitchPreference mondaySwitch;
	private NefitSwitchPreference tuesdaySwitch;
	private NefitSwitchPreference wednesdaySwitch;
	private NefitSwitchPreference thursdaySwitch;
	private NefitSwitchPreference fridaySwitch;
	private NefitSwitchPreference saturdaySwitch;

	/**
	 * Sends the active, date and mode commands. It is assigned at the end of onCreate, and every
	 * listener below relies on it.
	 */
	private RrcCommandSender holidayPreferenceStore;
	/**
	 * Stays false until the slot 8 date reply arrives; until then onCreateOptionsMenu inflates no
	 * holiday items.
	 */
	private boolean showHolidayMenu = false;

	private Preference.OnPreferenceChangeListener preferenceChangeListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(final Preference preference, final Object newValue) {
			// The key is the day index, so toggling the row keyed "3" updates entry 3 and sends
			// the command for day 3.
			final int dayIndex = Integer.valueOf(preference.getKey());
			final TimerEntry entry = appState.getDayAsSunday(dayIndex);
			// Changes the cached entry returned by getDayAsSunday directly. Returning true lets
			// the switch keep its new state.
			entry.active = (Boolean) newValue;
			holidayPreferenceStore.sendDayActive(dayIndex, (Boolean) newValue);
			return true;
		}
	};

	/**
	 * Checkbox selections of the delete dialog. They are cleared when the dialog opens and after a
	 * delete.
	 */
	private boolean deleteFirstChecked = false;
	private boolean deleteSecondChecked = false;
	private DateDialog.OnDateSetListener dateSetListener = new DateDialog.OnDateSetListener() {
		@Override
		public void onDateSet(final int day, final int month, final int year) {
			// Picks the free slot. If slot 7 already holds a recurrent day, the new day goes to
			// slot 8; otherwise it goes to slot 7. The add item is hidden when both slots are
			// recurrent, so the menu does not reach this point with both slots taken.
			final int addedDay = appState.getDayAsSunday(FIRST_SPECIAL_DAY).isRecurrent()
					? SECOND_SPECIAL_DAY : FIRST_SPECIAL_DAY;
			// The row is added enabled. The dialog's month is passed as is because formatDateTitle
			// uses it as a zero-based index into the months array.
			addHolidayPreference(day, month, true, addedDay, true);

			final TimerEntry entry = appState.getDayAsSunday(addedDay);
			entry.active = true;
			// The stored date uses a one-based month, so day 5 with dialog month 0 becomes
			// "01-05".
			entry.date = formatDate(day, month + 1);
			entry.type = "recurrent";
			// The updated entry is written back into appState before the three commands below are
			// sent.
			appState.restoreDayAsSunday(addedDay, entry);

			holidayPreferenceStore.sendDayActive(addedDay, true);
			holidayPreferenceStore.sendDayDate(addedDay, formatDate(day, month + 1));
			holidayPreferenceStore.sendDayMode(addedDay, "recurrent");

			// Rebuilds the menu so the add and discard items follow the new slot state.
			invalidateOptionsMenu();
		}
	};

	/* select date on a recurrent day */
	private Preference.OnPreferenceClickListener preferenceClickListener = new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(final Preference preference) {
			try {
				// Remembers which slot is being edited for recurrentDateSetListener. A non-numeric
				// key throws NumberFormatException, which the catch handles; the edit is then
				// dropped and the click is not consumed.
				pendingDayIndex = Integer.valueOf(preference.getKey());
			}
			catch (final IllegalArgumentException e) {
				pendingDayIndex = -1;
				return false;
			}
			// Only rows created by addHolidayPreference carry this click listener, so the index
			// here is a slot such as 7 or 8.
			final TimerEntry entry = appState.getDayAsSunday(pendingDayIndex);
			final DateDialog dialog = new DateDialog(HolidayActivity.this, getString(R.string.choose_date),
					recurrentDateSetListener);
			dialog.setSkipFirstDay(true);
			dialog.setYearVisible(false);
			// Presets the dialog with the stored date: part 0 is the day and part 1 is the
			// one-based month, lowered by one for the dialog.
			dialog.setDayAndMonth(entry.getDateParts()[0], entry.getDateParts()[1] - 1);
			dialog.show();

			return true;
		}
	};

	/**
	 * A value of -1 means no slot is waiting for a date. The click listener sets it, and
	 * recurrentDateSetListener clears it once the date is applied.
	 */
	private int pendingDayIndex = -1;

	private DateDialog.OnDateSetListener recurrentDateSetListener = new DateDialog.OnDateSetListener() {
		@Override
		public void onDateSet(final int day, final int month, final int year) {
			// A date that arrives with no pending slot is ignored.
			if (pendingDayIndex != -1) {
				final TimerEntry entry = appState.getDayAsSunday(pendingDayIndex);
				entry.active = true;
				entry.date = formatDate(day, month + 1);
				entry.type = "recurrent";
				appState.restoreDayAsSunday(pendingDayIndex, entry);

				holidayPreferenceStore.sendDayActive(pendingDayIndex, true);
				holidayPreferenceStore.sendDayDate(pendingDayIndex, formatDate(day, month + 1));
				holidayPreferenceStore.sendDayMode(pendingDayIndex, "recurrent");

				// Only the row's title changes. The row is found by its slot key, for example "8".
				final Preference dayPreference = findPreference(pendingDayIndex + "");
				final String titleString = formatDateTitle(day, month);
				dayPreference.setTitle(titleString);

				// Clearing the pending slot means a repeated callback cannot overwrite the slot a
				// second time.
				pendingDayIndex = -1;
			}
		}
	};

	/**
	 * @param day
	 *            the day of month
	 * @param month
	 *            the month
	 * @param isActive
	 *            is the day active
	 * @param code
	 *            7 for the first special day or 8 for the second special day
	 * @param enabled
	 *            whether the preference is enabled
	 */
	private void addHolidayPreference(final int day, final int month, final boolean isActive, final int code,
			final boolean enabled) {
		final NefitSwitchPreference holidayPreference = new NefitSwitchPreference(HolidayActivity.this);
		holidayPreference.setLayoutResource(R.layout.preference_layout_clickable);
		holidayPreference.setWidgetLayoutResource(R.layout.styled_switch);
		final String titleString = formatDateTitle(day, month);
		holidayPreference.setTitle(titleString);
		holidayPreference.setChecked(isActive);
		holidayPreference.setEnabled(enabled);
		// The slot number becomes the key, so the listeners can parse it and findPreference(code +
		// "") finds this row again.
		holidayPreference.setKey(code + "");
		holidayPreference.setOnPreferenceChangeListener(preferenceChangeListener);
		holidayPreference.setOnPreferenceClickListener(preferenceClickListener);
		getPreferenceScreen().addPreference(holidayPreference);
		// Layouts are refreshed so the newly appended row, now last, gets the bottom layout.
		refreshPreferenceLayouts();
	}

	/**
	 * Clears a slot in the cached entry and on the device: inactive, date "01-01" (from
	 * formatDate(1, 1)) and mode "once".
	 */
	private void resetHolidayDay(final int day) {
		final TimerEntry emptyDay = appState.getDayAsSunday(day);
		emptyDay.active = false;
		emptyDay.date = formatDate(1, 1);
		emptyDay.type = "once";
		holidayPreferenceStore.sendDayActive(day, false);
		holidayPreferenceStore.sendDayDate(day, formatDate(1, 1));
		holidayPreferenceStore.sendDayMode(day, "once");
	}

	private String formatDate(final int day, final int month) {
		// The month comes first and both fields are padded to two digits, so formatDate(5, 1)
		// gives "01-05".
		return String.format("%02d-%02d", month, day);
	}

	private String formatDateTitle(final int day, final int month) {
		// The month is a zero-based index into the months array, so formatDateTitle(5, 0) gives "5
		// " followed by the first month name.
		return day + " " + getResources().getStringArray(R.array.months)[month];
	}

	/**
	 * Colors the whole title with the theme color when the row is enabled, and with the disabled
	 * color otherwise. It is only applied to the slot rows, from refreshPreferenceLayouts.
	 */
	private void applyTitleColor(final Preference preference) {
		if (preference != null && preference.getTitle() != null) {
			final Spannable spannable = new SpannableString(preference.getTitle());
			final int color = getResources().getColor(preference.isEnabled()
					? R.color.theme_color : R.color.preference_disabled_text);
			spannable.setSpan(new ForegroundColorSpan(color), 0, spannable.length(), 0);
			preference.setTitle(spannable);
		}
	}

	/**
	 * Shows dialog to delete special days.
	 */
	private void showDeleteDialog() {
		final MultiChoiceDialogBuilder dialog = new MultiChoiceDialogBuilder(this);
		dialog.setTitle(R.string.dayprogramButtonRemove);
		// Clears any selections left over from a previous dialog, because all choices below start
		// unchecked.
		deleteFirstChecked = false;
		deleteSecondChecked = false;
		final List<String> options = new ArrayList<String>();

		final int[] dateParts1 = appState.getDayAsSunday(FIRST_SPECIAL_DAY).getDateParts();
		final String firstOption = formatDateTitle(dateParts1[0], dateParts1[1] - 1);
		// Only recurrent slots are offered, slot 7 before slot 8, so the list holds zero, one or
		// two entries.
		if (appState.getDayAsSunday(FIRST_SPECIAL_DAY).isRecurrent()) {
			options.add(firstOption);
		}
		final int[] dateParts2 = appState.getDayAsSunday(SECOND_SPECIAL_DAY).getDateParts();
		final String secondOption = formatDateTitle(dateParts2[0], dateParts2[1] - 1);
		if (appState.getDayAsSunday(SECOND_SPECIAL_DAY).isRecurrent()) {
			options.add(secondOption);
		}

		final String[] optionsArray = options.toArray(new String[options.size()]);
		// Captured once and used to map a list position to a slot. For example, if only slot 8 is
		// recurrent, its option at index 0 sets deleteSecondChecked.
		final boolean firstListed = appState.getDayAsSunday(FIRST_SPECIAL_DAY).isRecurrent();
		final boolean[] choices = new boolean[optionsArray.length];
		dialog.setMultiChoiceItems(optionsArray, choices, new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which, final boolean isChecked) {
				// Options are matched by position: the first slot, when listed, is always at
				// index 0.
				if (firstListed && which == 0) {
					deleteFirstChecked = isChecked;
				}
				else {
					deleteSecondChecked = isChecked;
				}
			}
		});

		dialog.setPositiveButton(R.string.clock_dialog_delete, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				// Each checked slot is reset on the device and its row is removed from the screen.
				if (deleteFirstChecked) {
					resetHolidayDay(FIRST_SPECIAL_DAY);
					final Preference preference = findPreference(FIRST_SPECIAL_DAY + "");
					getPreferenceScreen().removePreference(preference);
				}
				if (deleteSecondChecked) {
					resetHolidayDay(SECOND_SPECIAL_DAY);
					final Preference preference = findPreference(SECOND_SPECIAL_DAY + "");
					getPreferenceScreen().removePreference(preference);
				}
				deleteFirstChecked = false;
				deleteSecondChecked = false;
				// The remaining last row gets the bottom layout again, and the menu is rebuilt so
				// the add item reappears.
				refreshPreferenceLayouts();
				invalidateOptionsMenu();
			}
		});

		// Cancelling changes nothing; the flags are cleared the next time the dialog opens.
		dialog.setNegativeButton(android.R.string.cancel, null);
		dialog.show();
	}

	/* refresh preferences layout */
	private void refreshPreferenceLayouts() {
		/* set appropriate layout type for each preference */
		for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
			// Every row first gets the plain clickable layout, so a row that used to be last loses
			// the bottom layout before the new last row gets it.
			final Preference pref = getPreferenceScreen().getPreference(i);
			getPreferenceScreen().getPreference(i).setLayoutResource(R.layout.preference_layout_clickable);
			// Only the two slot rows get a colored title; the weekday and special-day rows keep
			// their default title.
			if (pref.getKey().equals(FIRST_SPECIAL_DAY + "") || pref.getKey().equals(SECOND_SPECIAL_DAY + "")) {
				applyTitleColor(getPreferenceScreen().getPreference(i));
			}
		}
		/* set the bottom layout */
		getPreferenceScreen().getPreference(getPreferenceScreen().getPreferenceCount() - 1)
				.setLayoutResource(R.layout.preference_layout_clickable_bottom);
	}

	@Override
	protected void onSessionReady() {
		// Progress stays visible until settingChangeListener handles the slot 8 date reply.
		super.onSessionReady();
		/* show progress until last response listener is triggered */
		NefitActivity.setActivityProgress(this, true);

		/* register response listeners for the holiday settings */
		appState.requestPutWith(R.string.xmpp_dayassunday_day12_active, settingChangeListener);
		appState.requestPutWith(R.string.xmpp_dayassunday_day0_active, settingChangeListener);
		appState.requestPutWith(R.string.xmpp_dayassunday_day1_active, settingChangeListener);
		appState.requestPutWith(R.string.xmpp_dayassunday_day2_active, settingChangeListener);
		appState.requestPutWith(R.string.xmpp_dayassunday_day3_active, settingChangeListener);
		appState.requestPutWith(R.string.xmpp_dayassunday_day4_active, settingChangeListener);
		appState.requestPutWith(R.string.xmpp_dayassunday_day5_active, settingChangeListener);
		appState.requestPutWith(R.string.xmpp_dayassunday_day6_active, settingChangeListener);
		// For slots 7 and 8, the active, mode and date settings are all registered, but the
		// listener acts only on the date replies.
		appState.requestPutWith(R.string.xmpp_dayassunday_day7_active, settingChangeListener);
		appState.requestPutWith(R.string.xmpp_dayassunday_day7_mode, settingChangeListener);
		appState.requestPutWith(R.string.xmpp_dayassunday_day7_date, settingChangeListener);
		appState.requestPutWith(R.string.xmpp_dayassunday_day8_active, settingChangeListener);
		appState.requestPutWith(R.string.xmpp_dayassunday_day8_mode, settingChangeListener);
		// This is registered last, and the listener treats its reply as the final one: it clears
		// progress and enables the holiday menu.
		appState.requestPutWith(R.string.xmpp_dayassunday_day8_date, settingChangeListener);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Keeps these switch values in their own shared-preferences file, apart from the
		// activity's other settings.
		getPreferenceManager().setSharedPreferencesName("holiday_prefs");
		inflatePreferences(R.xml.holiday);

		/* Setup holiday day preferences. */
		specialDaySwitch = (NefitSwitchPreference) findPreference(KEY_SPECIAL_DAY);
		// The fixed rows are found by their day-index keys from the inflated XML.
		sundaySwitch = (NefitSwitchPreference) findPreference(KEY_SUNDAY);
		mondaySwitch = (NefitSwitchPreference) findPreference(KEY_MONDAY);
		tuesdaySwitch = (NefitSwitchPreference) findPreference(KEY_TUESDAY);
		wednesdaySwitch = (NefitSwitchPreference) findPreference(KEY_WEDNESDAY);
		thursdaySwitch = (NefitSwitchPreference) findPreference(KEY_THURSDAY);
		fridaySwitch = (NefitSwitchPreference) findPreference(KEY_FRIDAY);
		saturdaySwitch = (NefitSwitchPreference) findPreference(KEY_SATURDAY);
		// Each switch is seeded only when appState already holds an entry for that index;
		// otherwise it keeps its XML default until a reply arrives.
		if (appState.getDayAsSunday(12) != null) {
			specialDaySwitch.setChecked(appState.getDayAsSunday(12).active);
		}
		if (appState.getDayAsSunday(0) != null) {
			sundaySwitch.setChecked(appState.getDayAsSunday(0).active);
		}
		if (appState.getDayAsSunday(1) != null) {
			mondaySwitch.setChecked(appState.getDayAsSunday(1).active);
		}
		if (appState.getDayAsSunday(2) != null) {
			tuesdaySwitch.setChecked(appState.getDayAsSunday(2).active);
		}
		if (appState.getDayAsSunday(3) != null) {
			wednesdaySwitch.setChecked(appState.getDayAsSunday(3).active);
		}
		if (appState.getDayAsSunday(4) != null) {
			thursdaySwitch.setChecked(appState.getDayAsSunday(4).active);
		}
		if (appState.getDayAsSunday(5) != null) {
			fridaySwitch.setChecked(appState.getDayAsSunday(5).active);
		}
		if (appState.getDayAsSunday(6) != null) {
			saturdaySwitch.setChecked(appState.getDayAsSunday(6).active);
		}

		/* show first recurrent day */
		final TimerEntry firstDay = appState.getDayAsSunday(FIRST_SPECIAL_DAY);
		// Cached recurrent slots are shown disabled; the matching date reply later enables them
		// and refreshes their title and state.
		if (firstDay != null && firstDay.isRecurrent()) {
			final int[] dateParts = firstDay.getDateParts();
			addHolidayPreference(dateParts[0], dateParts[1] - 1, firstDay.active, FIRST_SPECIAL_DAY, false);
		}

		/* show second recurrent day */
		final TimerEntry secondDay = appState.getDayAsSunday(SECOND_SPECIAL_DAY);
		if (secondDay != null && secondDay.isRecurrent()) {
			final int[] dateParts = secondDay.getDateParts();
			addHolidayPreference(dateParts[0], dateParts[1] - 1, secondDay.active, SECOND_SPECIAL_DAY, false);
		}

		// All eight fixed switches share one listener that decodes the day index from the key.
		specialDaySwitch.setOnPreferenceChangeListener(preferenceChangeListener);
		mondaySwitch.setOnPreferenceChangeListener(preferenceChangeListener);
		wednesdaySwitch.setOnPreferenceChangeListener(preferenceChangeListener);
		sundaySwitch.setOnPreferenceChangeListener(preferenceChangeListener);
		thursdaySwitch.setOnPreferenceChangeListener(preferenceChangeListener);
		tuesdaySwitch.setOnPreferenceChangeListener(preferenceChangeListener);
		fridaySwitch.setOnPreferenceChangeListener(preferenceChangeListener);
		saturdaySwitch.setOnPreferenceChangeListener(preferenceChangeListener);

		holidayPreferenceStore = new RrcCommandSender(this);
	}

	/**
	 * Show 'add holiday' item in action bar, if possible.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Until the final reply sets showHolidayMenu, no add or discard items are inflated.
		if (showHolidayMenu) {
			getMenuInflater().inflate(R.menu.holiday, menu);
			/* show appropriate buttons "add" and "discard" */
			final boolean firstDay = appState.getDayAsSunday(FIRST_SPECIAL_DAY).isRecurrent();
			final boolean secondDay = appState.getDayAsSunday(SECOND_SPECIAL_DAY).isRecurrent();
			// Both slots recurrent hides add, neither hides discard, and exactly one recurrent
			// slot shows both items.
			if (firstDay && secondDay) {
				final MenuItem addItem = menu.findItem(R.id.action_add_holiday);
				addItem.setVisible(false);
			}
			else if (!firstDay && !secondDay) {
				final MenuItem removeItem = menu.findItem(R.id.action_discard_holiday);
				removeItem.setVisible(false);
			}
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_add_holiday:
				// Opens a date dialog without a year. The chosen day and month go to
				// dateSetListener, which places them in a free slot.
				final DateDialog dialog = new DateDialog(this, getString(R.string.choose_date), dateSetListener);
				dialog.setSkipFirstDay(true);
				dialog.setYearVisible(false);
				dialog.show();
				return true;
			case R.id.action_discard_holiday:
				// Opens the multi-choice dialog that lists the recurrent slots for removal.
				showDeleteDialog();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	private RrcGatewayManager.ResponseListener settingChangeListener = new RrcGatewayManager.ResponseListener() {

		@Override
		public void onResponse(final int nameId) {
			/* check id */
			final int dayIndex = HomeControl.getDayIndex(getApplicationContext(), nameId);
			switch (nameId) {
				case R.string.xmpp_dayassunday_day0_active:
					// Each weekday or special-day reply enables its switch and syncs it with the
					// cached entry for the index resolved above.
					sundaySwitch.setEnabled(true);
					sundaySwitch.setChecked(appState.getDayAsSunday(dayIndex).active);
					break;
				case R.string.xmpp_dayassunday_day12_active:
					specialDaySwitch.setEnabled(true);
					specialDaySwitch.setChecked(appState.getDayAsSunday(dayIndex).active);
					break;
				case R.string.xmpp_dayassunday_day1_active:
					mondaySwitch.setEnabled(true);
					mondaySwitch.setChecked(appState.getDayAsSunday(dayIndex).active);
					break;
				case R.string.xmpp_dayassunday_day2_active:
					tuesdaySwitch.setEnabled(true);
					tuesdaySwitch.setChecked(appState.getDayAsSunday(dayIndex).active);
					break;
				case R.string.xmpp_dayassunday_day3_active:
					wednesdaySwitch.setEnabled(true);
					wednesdaySwitch.setChecked(appState.getDayAsSunday(dayIndex).active);
					break;
				case R.string.xmpp_dayassunday_day4_active:
					thursdaySwitch.setEnabled(true);
					thursdaySwitch.setChecked(appState.getDayAsSunday(dayIndex).active);
					break;
				case R.string.xmpp_dayassunday_day5_active:
					fridaySwitch.setEnabled(true);
					fridaySwitch.setChecked(appState.getDayAsSunday(dayIndex).active);
					break;
				case R.string.xmpp_dayassunday_day6_active:
					saturdaySwitch.setEnabled(true);
					saturdaySwitch.setChecked(appState.getDayAsSunday(dayIndex).active);
					break;
				case R.string.xmpp_dayassunday_day7_date:
					/* only consider recurrent days */
					final TimerEntry entry1 = appState.getDayAsSunday(FIRST_SPECIAL_DAY);
					// A slot that is not recurrent gets no row.
					if (!entry1.isRecurrent()) {
						break;
					}
					final int[] dateParts1 = entry1.getDateParts();
					final NefitSwitchPreference pref1 = (NefitSwitchPreference) findPreference(FIRST_SPECIAL_DAY + "");
					// If the slot has no row yet, an enabled one is created; otherwise the
					// existing row's title and state are updated and it is enabled.
					if (pref1 == null) {
						/* create new preference */
						addHolidayPreference(dateParts1[0], dateParts1[1] - 1, entry1.active, FIRST_SPECIAL_DAY, true);
					}
					else {
						pref1.setTitle(formatDateTitle(dateParts1[0], dateParts1[1] - 1));
						pref1.setChecked(entry1.active);
						pref1.setEnabled(true);
					}
					break;
				case R.string.xmpp_dayassunday_day8_date:
					/* only consider recurrent days */
					final TimerEntry entry2 = appState.getDayAsSunday(SECOND_SPECIAL_DAY);
					// Unlike slot 7, this check wraps only the row update, so the progress and
					// menu steps below run even when slot 8 is not recurrent.
					if (entry2.isRecurrent()) {
						final int[] dateParts2 = entry2.getDateParts();
						final NefitSwitchPreference pref2 = (NefitSwitchPreference) findPreference(SECOND_SPECIAL_DAY
								+ "");
						if (pref2 == null) {
							/* create new preference */
							addHolidayPreference(dateParts2[0], dateParts2[1] - 1, entry2.active, SECOND_SPECIAL_DAY, true);
						}
						else {
							pref2.setTitle(formatDateTitle(dateParts2[0], dateParts2[1] - 1));
							pref2.setChecked(entry2.active);
							pref2.setEnabled(true);
						}
					}
					/* the last response right now */
					NefitActivity.setActivityProgress(HolidayActivity.this, false);
					// Enables the holiday menu and rebuilds it so the add and discard items are
					// shown.
					showHolidayMenu = true;
					invalidateOptionsMenu();
					break;
				// The active and mode replies for slots 7 and 8 fall through here and change
				// nothing on screen.
				default:
					break;
			}
		}
	};
}
