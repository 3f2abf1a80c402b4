/*
 * Edits one weekday of a heating clock program and, when available, the hot-water periods of the
 * same day, showing them as a drawn day header above a list. The options menu starts dialog
 * chains: add a period (type list, optional name, time picker, temperature picker), delete
 * entries, or copy the day to other days. These chains share state through pendingAction,
 * selectedPeriodType, pickedHour/pickedMinute and the selected or pending entries. Each confirmed
 * change mutates the program object, serializes it to JSON, sends it to the slot chosen by the
 * activity's program index and asks the activity to refresh all day fragments. In self-learning
 * mode only the learned day is drawn and the list shows a placeholder.
 */
package com.bosch.rrc.app.program;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bosch.rrc.app.activity.BaseRefreshFragment;
import com.bosch.rrc.app.activity.CustomToast;
import com.bosch.rrc.app.activity.MultiChoiceDialogBuilder;
import com.bosch.rrc.app.activity.NefitCheckedTextView;
import com.bosch.rrc.app.activity.NefitEditText;
import com.bosch.rrc.app.activity.SingleChoiceAdapter;
import com.bosch.rrc.app.main.TimePickerFragment;
import com.bosch.rrc.app.main.TimePickerFragment.OnTimeDialogDismissedListener;
import com.bosch.rrc.app.main.temperature.TemperaturePickerDialog;
import com.bosch.rrc.app.schedule.ScheduleManager;
import com.bosch.rrc.app.schedule.ScheduleSlot;
import com.bosch.rrc.app.schedule.SwitchPoint;
import com.bosch.rrc.app.schedule.WeekProgram;
import com.bosch.rrc.app.schedule.WeekSchedule;
import com.bosch.rrc.app.util.Logger;
import com.bosch.rrc.app.util.UiHelper;
import com.bosch.rrc.wear.library.defaults.DefaultValues;
import com.bosch.rrc.wear.library.model.temperature.FixedTemperature;
import com.bosch.rrc.wear.library.model.temperature.SetpointTemperature;
import com.bosch.rrc.wear.library.model.temperature.TemperatureValue;
import com.bosch.tt.bosch.control.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;

public class DayProgramFragment extends BaseRefreshFragment {

	private static final String TAG = DayProgramFragment.class.getSimpleName();

	/**
	 * Bounds handed to the temperature picker: 5.0 to 30.0 degrees.
	 */
	private static final FixedTemperature MIN_TEMP, MAX_TEMP;
	static {
		MIN_TEMP = FixedTemperature.ofValue(5.0F);
		MAX_TEMP = FixedTemperature.ofValue(30.0F);
	}
	private ListView listView;
	private ClockListAdapter adapter;

	/**
	 * Each field holds the open dialog so its dismiss method can close it; dismissing sets the
	 * field back to null, so a second call does nothing.
	 */
	private Dialog addPeriodDialog;
	private Dialog periodNameDialog;
	private Dialog deleteDialog;
	private Dialog copyDayDialog;

	/**
	 * The clock and hot-water programs are taken in onActivityCreated from one of three slots
	 * chosen by the activity's program index; programDays holds the learned program drawn in
	 * self-learning mode.
	 */
	private WeekProgram clockProgram;
	private WeekSchedule programDays;
	private ScheduleManager hotWaterProgram;
	private ProgramDayView dayView;

	/**
	 * pickedHour/pickedMinute keep the last time chosen in periodTimeListener, so the temperature
	 * dialog can build the switch point and a back step can reopen the picker at the same time.
	 */
	private int pickedHour, pickedMinute;
	/**
	 * -1 means no flow is running; 1 adds a normal period, 2 edits an existing clock switch point,
	 * 3 adds a period in HED mode. Set by onOptionsItemSelected and switchPointListener, and reset
	 * when a flow ends or is cancelled.
	 */
	private int pendingAction = -1;
	private int currentHour, currentMinute;
	/**
	 * Day number as used by WeekProgram and Calendar: 1 is Sunday, 2 Monday and so on through 7
	 * Saturday. Read from the fragment arguments.
	 */
	private int weekDay;

	/**
	 * Both lists are refilled by refreshList. Until the first refresh clockSwitchPoints is null,
	 * and hotWaterPeriods is only filled while hasHotWater is true.
	 */
	private List<SwitchPoint> clockSwitchPoints;
	private List<ScheduleSlot> hotWaterPeriods;
	private SwitchPoint selectedSwitchPoint;
	private ScheduleSlot selectedHotWaterPeriod;
	/**
	 * hasHotWater needs the firmware check, DHW enabled and the active hot-water mode;
	 * hasCustomHotWater needs the custom operation type. Hot-water entries are listed and editable
	 * only when both are true.
	 */
	private boolean hasHotWater, hasCustomHotWater;

	/**
	 * Position chosen in the add-period list; showTemperatureDialog maps it to a switch point
	 * priority.
	 */
	private int selectedPeriodType = 0;
	private String customPeriodName = "";

	/**
	 * New hot-water period built across two pickers: created when the start time is set, completed
	 * when the end time is set, dropped when the start picker is cancelled.
	 */
	private ScheduleSlot pendingHotWaterPeriod;
	/**
	 * Handles start or end edits of an existing hot-water period, told apart by the picker's tag.
	 * It reads selectedHotWaterPeriod, so that field must be set before either picker opens.
	 */
	private OnTimeDialogDismissedListener hotWaterTimeListener = new OnTimeDialogDismissedListener() {
		@Override
		public void onTimeSet(String tag, int hourOfDay, int minute) {
			int start = selectedHotWaterPeriod.start;
			int end = selectedHotWaterPeriod.end;

			if (tag.equals("startClockTimeDialog")) {
				// Minutes since midnight, e.g. 06:30 gives 390.
				start = hourOfDay * 60 + minute;
			} else if (tag.equals("endClockTimeDialog")) {
				// An end of 00:00 means the end of the day: 0:00 gives 1440, while 0:30 still
				// gives 30.
				end = (hourOfDay == 0 && minute == 0 ? 24 : hourOfDay) * 60 + minute;
			}
			// The candidate range is checked with the period's own id passed along. The second
			// test reads the picked start and end.
			if (!hotWaterProgram.isRangeAvailable(WeekProgram.getDayName(weekDay), start, end, selectedHotWaterPeriod.id)
					|| end <= start) {
				// An end before the start gets its own toast and reopens the same picker at the
				// rejected value. An equal end or an unavailable range instead reopens it at the
				// period's stored, unchanged value. E.g. for a 06:00–07:00 period, picking end
				// 05:30 gives 330 < 360 and the end picker returns at 05:30.
				if (end < start) {
					CustomToast.makeText(getActivity(), R.string.dhw_end_before_start, Toast.LENGTH_SHORT).show();
					if (tag.equals("startClockTimeDialog")) {
						showHotWaterStartTimePicker(true, start);
					} else if (tag.equals("endClockTimeDialog")) {
						showHotWaterEndTimePicker(true, end);
					}
				} else {
					reshowTimePickerAfterError(true, tag);
				}
				return;
			}
			// The period is changed only after both checks pass, so a rejected pick leaves it
			// intact.
			selectedHotWaterPeriod.start = start;
			selectedHotWaterPeriod.end = end;
			hotWaterProgram.updateEntry(selectedHotWaterPeriod);
			saveHotWaterProgram();
			refreshList();
			dayView.invalidate();
		}

		@Override
		public void onTimeCancelled(String tag) {
		}
	};

	/**
	 * Drives adding a new hot-water period. The start picker always comes first and the end picker
	 * follows, so pendingHotWaterPeriod is already set whenever the end tag arrives.
	 */
	private OnTimeDialogDismissedListener newPeriodTimeListener = new OnTimeDialogDismissedListener() {
		@Override
		public void onTimeCancelled(String tag) {
			// Backing out of the end picker returns to the start picker at the pending start
			// instead of dropping the period.
			if (tag.equals("endClockTimeDialog")) {
				showHotWaterStartTimePicker(false, pendingHotWaterPeriod.start);
			} else {
				// cancel from start picker
				pendingHotWaterPeriod = null;
			}
		}

		@Override
		public void onTimeSet(String tag, int hour, int minute) {
			if (tag.equals("startClockTimeDialog")) {
				pendingHotWaterPeriod = new ScheduleSlot();
				pendingHotWaterPeriod.zone = WeekProgram.getDayName(weekDay);
				pendingHotWaterPeriod.start = hour * 60 + minute;

				// The start alone is checked first, so an occupied start is rejected before an end
				// is asked for.
				if (hotWaterProgram.isSlotFree(WeekProgram.getDayName(weekDay), pendingHotWaterPeriod)) {
					// Suggests an end one hour after the start, e.g. 07:15 gives 08:15 (495).
					showHotWaterEndTimePicker(false, (hour + 1) * 60 + minute);
				} else {
					reshowTimePickerAfterError(false, tag);
				}
			} else if (tag.equals("endClockTimeDialog")) {
				int end = (hour == 0 && minute == 0 ? 24 : hour) * 60 + minute;
				pendingHotWaterPeriod.end = end;

				// Availability of the whole range is checked before the order of start and end, so
				// an unavailable range shows the end-time error even when the end is also before
				// the start.
				if (!hotWaterProgram.isSlotAvailable(WeekProgram.getDayName(weekDay), pendingHotWaterPeriod)) {
					reshowTimePickerAfterError(false, tag);
				} else if (pendingHotWaterPeriod.end > pendingHotWaterPeriod.start) {
					// Only here is the period added to the program; the earlier steps touch only
					// pendingHotWaterPeriod.
					hotWaterProgram.addEntry(pendingHotWaterPeriod);
					saveHotWaterProgram();
					refreshList();
					dayView.invalidate();
				} else {
					CustomToast.makeText(getActivity(), R.string.dhw_end_before_start, Toast.LENGTH_SHORT).show();
					showHotWaterEndTimePicker(false, pendingHotWaterPeriod.end);
				}
			}
		}
	};

	/**
	 * Selections made in the delete dialog: clock entries by switch point priority, hot-water
	 * entries by period id. Cleared when the dialog opens and after deleting.
	 */
	private List<Integer> clockIdsToDelete = new ArrayList<Integer>();
	private List<Integer> hotWaterIdsToDelete = new ArrayList<Integer>();

	/**
	 * Time picker result for clock switch points; what happens next depends on pendingAction.
	 */
	private OnTimeDialogDismissedListener periodTimeListener = new OnTimeDialogDismissedListener() {
		@Override
		public void onTimeCancelled(String tag) {
			// Cancelling steps back one dialog. When adding, it returns to the type list, or to
			// the name dialog for the two custom types 4 and 5. When adding in HED mode, it
			// returns to the HED type list. An edit simply ends.
			switch (pendingAction) {
			case 1:
				if (selectedPeriodType != 4 && selectedPeriodType != 5) {
					showPeriodTypeDialog(selectedPeriodType);
				} else {
					showCustomNameDialog(customPeriodName);
				}
				break;
			case 2:
				pendingAction = -1;
				break;
			case 3:
				showPeriodTypeDialogHed(selectedPeriodType);
				break;
			default:
				break;
			}
		}

		@Override
		public void onTimeSet(String tag, int hourOfDay, int minute) {
			pickedHour = hourOfDay;
			pickedMinute = minute;
			// e.g. 22:45 gives 1365.
			int minOfDay = hourOfDay * 60 + minute;

			switch (pendingAction) {
			case 2:
				// When editing, only a point with a different priority at the same minute blocks
				// the change, so saving a point at its own time passes.
				if (hasConflictingSwitchPoint(minOfDay, selectedSwitchPoint.priority)) {
					CustomToast.makeText(getActivity(), R.string.dayprogramAlertMessageImpossible, Toast.LENGTH_SHORT).show();
					showTimePicker(false);
					return;
				}
				if (selectedSwitchPoint != null) {
					selectedSwitchPoint.minutesOfDay = pickedHour * 60 + pickedMinute;
					clockProgram.applyPoint(selectedSwitchPoint);
					saveClockProgram();
					pendingAction = -1;
					refreshList();
				}
				return;
			case 1:
			case 3:
				break;
			// With no flow running, the temperature dialog opens in editing mode.
			default:
				showTemperatureDialog(true);
				return;
			}

			// A new point may not share its minute with any enabled point of the day.
			if (hasSwitchPointAt(minOfDay)) {
				CustomToast.makeText(getActivity(), R.string.dayprogramAlertMessageImpossible, Toast.LENGTH_SHORT).show();
				showTimePicker(false);
			} else if (pendingAction == 3) {
				// HED mode takes the temperature from the program instead of asking for it
				int priority = 0;
				TemperatureValue temperature;
				// Type 0 is the day entry, stored at priority 1 with the day temperature. Type 3
				// is the night entry, kept at priority 0 with the night temperature. Any other
				// type ends the flow without adding anything.
				if (selectedPeriodType == 0) {
					temperature = clockProgram != null ? clockProgram.getDayTemperatures()
							: WeekProgram.DEFAULT_DAY_TEMPERATURE;
					priority = 1;
				} else if (selectedPeriodType == 3) {
					temperature = clockProgram != null ? clockProgram.getNightTemperatures()
							: WeekProgram.DEFAULT_NIGHT_TEMPERATURE;
				} else {
					pendingAction = -1;
					refreshList();
					return;
				}
				updateSwitchPoint(priority, temperature, minOfDay, true);
				pendingAction = -1;
				refreshList();
			} else {
				showTemperatureDialog(false);
			}
		}
	};

	/**
	 * Linear scan over the enabled points of the current day; true on an exact minute match.
	 */
	private boolean hasSwitchPointAt(int minutes) {
		List<SwitchPoint> points = clockProgram.getEnabledPointsForDay(weekDay);
		for (SwitchPoint point : points) {
			if (point.minutesOfDay == minutes) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Same scan as hasSwitchPointAt, but points with the given priority are ignored.
	 */
	private boolean hasConflictingSwitchPoint(int minutes, int priority) {
		List<SwitchPoint> points = clockProgram.getEnabledPointsForDay(weekDay);
		for (SwitchPoint point : points) {
			if (point.minutesOfDay == minutes && point.priority != priority) {
				return true;
			}
		}
		return false;
	}

	private void dismissAddPeriodDialog() {
		if (addPeriodDialog != null) {
			addPeriodDialog.dismiss();
			addPeriodDialog = null;
		}
	}

	private void dismissPeriodNameDialog() {
		if (periodNameDialog != null) {
			periodNameDialog.dismiss();
			periodNameDialog = null;
		}
	}

	private void dismissCopyDayDialog() {
		if (copyDayDialog != null) {
			copyDayDialog.dismiss();
			copyDayDialog = null;
		}
	}

	private void dismissDeleteDialog() {
		if (deleteDialog != null) {
			deleteDialog.dismiss();
			deleteDialog = null;
		}
	}

	/**
	 * Maps a switch point priority to its label: 0 sleep, 1 wakeup, 2 departure, 3 home, 4 and 5
	 * the user-defined names from dataManager. Any other value gives an empty string.
	 */
	private String getPeriodName(int priority) {
		switch (priority) {
		case 1:
			return getResources().getString(R.string.periodNameWakeup);
		case 0:
			return getResources().getString(R.string.periodNameSleep);
		case 2:
			return getResources().getString(R.string.periodNameDeparture);
		case 3:
			return getResources().getString(R.string.periodNameHome);
		case 4:
			return dataManager.getUserSwitch1();
		case 5:
			return dataManager.getUserSwitch2();
		}
		return "";
	}

	/**
	 * Takes the time from the UI status clock held by dataManager, not from the phone's own clock.
	 */
	private void loadCurrentTime() {
		Calendar c = dataManager.getUiStatus().getClock();
		currentHour = c.get(Calendar.HOUR_OF_DAY);
		currentMinute = c.get(Calendar.MINUTE);
	}

	/**
	 * Rebuilds the list rows as a title row followed by that section's entries. Clock points are
	 * shown unless in self-learning mode; hot-water periods follow when both hot-water flags are
	 * true and the day has any.
	 */
	private void refreshList() {
		// Colors are applied to the program before the rows and the day view are built from it.
		clockProgram.applyColors(getActivity());
		List<ClockListAdapter.ItemOfList> switchPoints = new ArrayList<ClockListAdapter.ItemOfList>();
		clockSwitchPoints = clockProgram.getEnabledPointsForDay(weekDay);
		if (hasHotWater) {
			hotWaterPeriods = hotWaterProgram.getEntriesFor(weekDay);
		}

		if (clockSwitchPoints.size() > 0 && !dataManager.getUiStatus().isSelfLearning()) {
			switchPoints.add(new ClockListAdapter.ItemOfList(getString(R.string.program_clock)));
			for (SwitchPoint point : clockSwitchPoints) {
				switchPoints.add(new ClockListAdapter.ItemOfList(point));
			}
		}
		if (hasHotWater && hasCustomHotWater && hotWaterPeriods.size() > 0) {
			switchPoints.add(new ClockListAdapter.ItemOfList(getString(R.string.hot_water_program)));
			for (ScheduleSlot switchPoint : hotWaterPeriods) {
				switchPoints.add(new ClockListAdapter.ItemOfList(switchPoint));
			}
		}
		// The first call creates the adapter; later calls swap its items and notify the list.
		if (listView.getAdapter() == null) {
			adapter = new ClockListAdapter(dataManager, getActivity(), R.id.textView1, switchPoints, switchPointListener);
			listView.setAdapter(adapter);
		} else {
			adapter.setItems(switchPoints);
			adapter.notifyDataSetChanged();
		}

		// Rebuilds the menu so onCreateOptionsMenu can hide add or delete according to the new
		// counts.
		getActivity().invalidateOptionsMenu();

		// The view gets the time read just before it is updated.
		loadCurrentTime();
		dayView.setProgramData(clockProgram, weekDay, currentHour, currentMinute);
	}

	/**
	 * Self-learning view: draws the learned day and replaces the list with one row that has an
	 * empty title. The days array is 0-based, so weekDay 1 reads index 0.
	 */
	private void showCustomProgramPlaceholder() {
		loadCurrentTime();
		dayView.setSelfLearningProgram(programDays.getDays()[weekDay - 1], weekDay, currentHour, currentMinute);
		List<ClockListAdapter.ItemOfList> switchPoints = new ArrayList<ClockListAdapter.ItemOfList>();
		switchPoints.add(new ClockListAdapter.ItemOfList(""));
		adapter = new ClockListAdapter(dataManager, getActivity(), R.id.textView1, switchPoints, switchPointListener);
		listView.setAdapter(adapter);
	}

	/**
	 * Opens the clock time picker, preset from pendingAction. Editing starts at the point's time;
	 * adding starts at the current full hour, or at the last pick when returning from the
	 * temperature dialog. The picker moves in 5-minute steps and uses clock mode 1 for 24-hour
	 * format, 2 otherwise.
	 */
	private void showTimePicker(boolean isEditing) {
		int minOfDay = 0;
		int hourOfDay = 0;
		int okTextId = 0;
		int cancelTextId = 0;

		switch (pendingAction) {
		case 2:
			// Splits minutes into hour and minute, e.g. 390 gives 6 and 30; minOfDay then holds
			// only the minute.
			minOfDay = selectedSwitchPoint.minutesOfDay;
			hourOfDay = minOfDay / 60;
			minOfDay = minOfDay % 60;
			okTextId = R.string.stringSave;
			cancelTextId = android.R.string.cancel;
			break;
		case 1:
		case 3:
			if (isEditing) {
				// should only occur when coming back from the temperature dialog
				hourOfDay = pickedHour;
				minOfDay = pickedMinute;
			} else {
				// default to the current full hour
				hourOfDay = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
				minOfDay = 0;
			}
			okTextId = R.string.stringNext;
			cancelTextId = R.string.stringBack;
			break;
		// With no flow running, the picker opens at 00:00 and the button text ids stay 0.
		default:
			break;
		}
		TimePickerFragment timepickerDialogSpinner = new TimePickerFragment();
		timepickerDialogSpinner.setListener(periodTimeListener);
		timepickerDialogSpinner.setTitleResId(R.string.dayprogramToolbarTime);
		timepickerDialogSpinner.setHourOfDay(hourOfDay);
		timepickerDialogSpinner.setMinute(minOfDay);
		timepickerDialogSpinner.setMinuteInterval(5);
		if (DefaultValues.getDefaultTime().isFormat24Hour()) {
			timepickerDialogSpinner.setClockMode(1);
		} else {
			timepickerDialogSpinner.setClockMode(2);
		}
		timepickerDialogSpinner.setPositiveButtonTextResId(okTextId);
		timepickerDialogSpinner.setNegativeButtonTextResId(cancelTextId);
		// The tag is always "clockTimeDialog", so periodTimeListener never receives the hot-water
		// tags.
		timepickerDialogSpinner.show(getActivity().getSupportFragmentManager(), "clockTimeDialog");
	}

	/**
	 * Shows the matching error toast and reopens the picker at the value stored in the entry being
	 * edited, or in the pending new period, not at the rejected pick.
	 */
	private void reshowTimePickerAfterError(boolean isEditing, String tag) {
		// re-show time picker on error
		if (tag.equals("startClockTimeDialog")) {
			CustomToast.makeText(getActivity(), R.string.dhw_toast_incorrect_starttime, Toast.LENGTH_SHORT).show();
			int start = (isEditing ? selectedHotWaterPeriod : pendingHotWaterPeriod).start;
			showHotWaterStartTimePicker(isEditing, start);
		} else if (tag.equals("endClockTimeDialog")) {
			CustomToast.makeText(getActivity(), R.string.dhw_toast_incorrect_endtime, Toast.LENGTH_SHORT).show();
			int end = (isEditing ? selectedHotWaterPeriod : pendingHotWaterPeriod).end;
			showHotWaterEndTimePicker(isEditing, end);
		}
	}

	/**
	 * Show dialog for custom period name.
	 */
	private void showCustomNameDialog(String customName) {
		// Name dialog for the two user-defined types. The text is limited to 20 characters and is
		// only saved once the temperature is confirmed.
		MultiChoiceDialogBuilder builder = new MultiChoiceDialogBuilder(getActivity());
		builder.setTitle(R.string.clock_prog_period_name);

		final NefitEditText editText = new NefitEditText(getActivity());
		editText.setText(customName);
		editText.setSingleLine();
		editText.setSelection(customName.length());
		editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(20) });
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// 6 is EditorInfo.IME_ACTION_DONE; Done only hides the keyboard and leaves the
				// dialog open.
				if (actionId == 6) {
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
					return true;
				}
				return false;
			}
		});
		builder.setView(editText);

		builder.setNegativeButton(R.string.stringBack, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				showPeriodTypeDialog(selectedPeriodType);
			}
		});

		builder.setPositiveButton(R.string.stringNext, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// customPeriodName keeps the text, so cancelling the next time picker can reopen
				// this dialog with it.
				showTimePicker(false);
				dismissPeriodNameDialog();
				customPeriodName = editText.getText().toString();
			}
		});

		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancelling the dialog outside its buttons ends the add flow.
				pendingAction = -1;
			}
		});
		periodNameDialog = builder.show();
	}

	/**
	 * Temperature step of both clock flows. It is preset to 17 degrees, or to the edited point's
	 * temperature, and only the day temperature from the selection is used. Confirming either
	 * updates the edited point or creates a new one from pickedHour/pickedMinute, then ends the
	 * flow and refreshes the list.
	 */
	private void showTemperatureDialog(final boolean isEditing) {
		// init defaults from temperature values if available
		SetpointTemperature defaultTemp = SetpointTemperature.fromTemperature(FixedTemperature.ofValue(17.0F));
		if (pendingAction == 2) {
			defaultTemp.setFrom(selectedSwitchPoint.temperature);
		}
		TemperaturePickerDialog d = new TemperaturePickerDialog(getActivity(), defaultTemp, MIN_TEMP, MAX_TEMP,
				dataManager.getTemperatureStep());
		d.setTitle(R.string.roomTableSetTemp);

		// The positive button has no listener of its own; the selection arrives through
		// addListener.
		d.setPositiveButton(R.string.stringSave, null);
		// When adding, back reopens the time picker at the last pick; when editing, cancel ends
		// the edit.
		d.setNegativeButton(isEditing ? android.R.string.cancel : R.string.stringBack, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (pendingAction) {
				case 2:
					pendingAction = -1;
					break;
				case 1:
				case 3:
					showTimePicker(true);
					break;
				default:
				}
			}
		});

		d.addListener(new TemperaturePickerDialog.SelectionListener() {
			@Override
			public void onTemperaturesSelected(FixedTemperature nightTemperature, FixedTemperature dayTemperature) {
				int minOfDay = pickedHour * 60 + pickedMinute;

				if (pendingAction == 2) {
					if (selectedSwitchPoint != null) {
						selectedSwitchPoint.temperature.setFrom(dayTemperature);
						clockProgram.applyPoint(selectedSwitchPoint);
						saveClockProgram();
					}
				} else {
					int priority = 0;
					// The name is trimmed before saving, so "  Study " is stored as "Study".
					String customName = customPeriodName.trim();
					// the list position differs from the switch point type
					switch (selectedPeriodType) {
					case 0:
						priority = 1;
						break;
					case 1:
						priority = 2;
						break;
					case 2:
						priority = 3;
						break;
					case 3:
						priority = 0;
						break;
					case 4:
						priority = 4;
						// Types 4 and 5 also send and store their name before the point is
						// written.
						saveCustomPeriodName(customName, 4);
						break;
					case 5:
						priority = 5;
						saveCustomPeriodName(customName, 5);
						break;
					}

					// The new point takes a free slot of the day (see updateSwitchPoint).
					updateSwitchPoint(priority, dayTemperature, minOfDay, true);
				}
				pendingAction = -1;
				refreshList();
			}
		});
		d.show();

	}

	/**
	 * Opens the hot-water start picker at minOfDay, e.g. 420 shows 07:00. When editing, the result
	 * goes to hotWaterTimeListener with OK/Cancel buttons; when adding, it goes to
	 * newPeriodTimeListener with Next/Back.
	 */
	private void showHotWaterStartTimePicker(boolean isEditing, int minOfDay) {
		int hrs = minOfDay / 60;
		int okTextId = isEditing ? android.R.string.ok : R.string.stringNext;
		int cancelTextId = isEditing ? android.R.string.cancel : R.string.stringBack;
		TimePickerFragment picker = new TimePickerFragment();
		picker.setListener(isEditing ? hotWaterTimeListener : newPeriodTimeListener);
		picker.setTitleResId(R.string.dhw_start_time);
		picker.setHourOfDay(hrs);
		picker.setMinute(minOfDay % 60);
		picker.setMinuteInterval(5);
		if (DefaultValues.getDefaultTime().isFormat24Hour()) {
			picker.setClockMode(1);
		} else {
			picker.setClockMode(2);
		}
		picker.setPositiveButtonTextResId(okTextId);
		picker.setNegativeButtonTextResId(cancelTextId);
		picker.show(getActivity().getSupportFragmentManager(), "startClockTimeDialog");
	}

	/**
	 * Same as the start picker, but titled for the end and always confirmed with Save. The
	 * "endClockTimeDialog" tag is how both listeners tell the two pickers apart.
	 */
	private void showHotWaterEndTimePicker(boolean isEditing, int minOfDay) {
		int hrs = minOfDay / 60;
		int okTextId = R.string.stringSave;
		int cancelTextId = isEditing ? android.R.string.cancel : R.string.stringBack;
		TimePickerFragment picker = new TimePickerFragment();
		picker.setListener(isEditing ? hotWaterTimeListener : newPeriodTimeListener);
		picker.setTitleResId(R.string.dhw_end_time);
		picker.setHourOfDay(hrs);
		picker.setMinute(minOfDay % 60);
		picker.setMinuteInterval(5);

		if (DefaultValues.getDefaultTime().isFormat24Hour()) {
			picker.setClockMode(1);
		} else {
			picker.setClockMode(2);
		}

		picker.setPositiveButtonTextResId(okTextId);
		picker.setNegativeButtonTextResId(cancelTextId);
		picker.show(getActivity().getSupportFragmentManager(), "endClockTimeDialog");
	}

	/**
	 * Sends the name for user type 4 or 5 through dataHelper and stores it in dataManager, so
	 * getPeriodName and the type list show it. Any other priority does nothing.
	 */
	private void saveCustomPeriodName(String customName, int priority) {
		if (priority == 4) {
			dataHelper.sendClockUserSwitch1(customName);
			dataManager.setUserSwitch1(customName);
		} else if (priority == 5) {
			dataHelper.sendClockUserSwitch2(customName);
			dataManager.setUserSwitch2(customName);
		}
	}

	/**
	 * Serializes the hot-water program and sends it to the slot matching the program index (1, 2,
	 * otherwise 0). If serializing throws a RuntimeException, the error is logged and nothing is
	 * sent; a null result also stops here.
	 */
	private void saveHotWaterProgram() {
		String json = null;
		try {
			json = hotWaterProgram.toJson();
		} catch (RuntimeException e) {
			Logger.debug(TAG, "Error on parsing program JSON: " + e.getMessage());
		}

		if (json == null) {
			return;
		}

		// After sending, every day fragment of the activity is refreshed, so copied or edited days
		// show the change.
		switch (((DayProgramActivity) getActivity()).getProgramIndex()) {
		case 1:
			dataHelper.sendDhwProgram1(json);
			break;
		case 2:
			dataHelper.sendDhwProgram2(json);
			break;
		default:
			dataHelper.sendDhwProgram0(json);
		}
		((DayProgramActivity) getActivity()).refreshDayFragments();
	}

	/**
	 * Same flow as saveHotWaterProgram, for the clock program.
	 */
	private void saveClockProgram() {
		String json = null;
		try {
			json = clockProgram.toJson();
		} catch (RuntimeException e) {
			Logger.debug(TAG, "Error on parsing program JSON: " + e.getMessage());
		}

		if (json == null) {
			return;
		}

		switch (((DayProgramActivity) getActivity()).getProgramIndex()) {
		case 1:
			dataHelper.sendClockProg1(json);
			break;
		case 2:
			dataHelper.sendClockProg2(json);
			break;
		default:
			dataHelper.sendClockProg0(json);
		}
		((DayProgramActivity) getActivity()).refreshDayFragments();
	}

	/**
	 * Turns the first disabled switch point of the day into the new one and stores the type number
	 * in its index. The day must still have a disabled point, or get(0) on the empty list throws.
	 * The type list offers clock types only while the day has fewer than 6 enabled points.
	 */
	private void updateSwitchPoint(int priority, TemperatureValue temp, int minOfDay, boolean isEnabled) {
		SwitchPoint s = clockProgram.getDisabledPointsForDay(weekDay).get(0);
		s.index = priority;
		s.temperature.setFrom(temp);
		s.minutesOfDay = minOfDay;
		s.enabled = isEnabled;
		clockProgram.applyPoint(s);
		saveClockProgram();
	}

	private void startAddPeriod() {
		showPeriodTypeDialog(0);
	}

	/**
	 * Add-period type list. It offers the switch point names and then the two user names, but only
	 * outside self-learning mode and while the day has fewer than 6 enabled points. A hot-water
	 * item follows while the day has fewer than 3 periods. The choice decides the next step: name
	 * dialog, hot-water start picker or clock time picker.
	 */
	private void showPeriodTypeDialog(int period) {
		selectedPeriodType = period;
		MultiChoiceDialogBuilder builder = new MultiChoiceDialogBuilder(getActivity());
		builder.setTitle(R.string.dayprogramToolbarAddPeriod);

		List<String> items = new ArrayList<String>();
		if (!dataManager.getUiStatus().isSelfLearning()) {
			String[] baseItems = getResources().getStringArray(R.array.switchpoint_names);
			if (clockSwitchPoints.size() < 6) {
				Collections.addAll(items, baseItems);
				items.add(dataManager.getUserSwitch1());
				items.add(dataManager.getUserSwitch2());
			}
		}
		if (hasHotWater && hasCustomHotWater && hotWaterPeriods.size() < 3) {
			items.add(getString(R.string.dhw_hot_water_switch_name));
		}

		ListAdapter adapter = new SingleChoiceAdapter(getActivity(), items);

		builder.setSingleChoiceItems(adapter, period, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				selectedPeriodType = which;
			}
		});

		builder.setPositiveButton(R.string.stringNext, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dismissAddPeriodDialog();

				// Positions 4 and 5 are the user-defined types, which ask for a name first.
				if ((selectedPeriodType == 4)
						|| (selectedPeriodType == 5)) {
					showPeriodNameDialog();
				} else if (items.get(selectedPeriodType).equals(getString(R.string.dhw_hot_water_switch_name))) {
					// The hot-water start defaults to the current full hour, e.g. 14:37 gives 840.
					showHotWaterStartTimePicker(false, Calendar.getInstance().get(Calendar.HOUR_OF_DAY) * 60);
				} else {
					showTimePicker(false);
				}
			}
		});
		builder.setNegativeButton(android.R.string.cancel, null);

		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingAction = -1;
			}
		});
		addPeriodDialog = builder.show();
	}

	private void startAddPeriodHed() {
		// Create task Dialog
		showPeriodTypeDialogHed(0);
	}

	/**
	 * HED variant: offers the HED switch names plus the hot-water item. A list position maps to
	 * type 0 (day) or type 3 (night), and a preset of type 3 preselects position 1.
	 */
	private void showPeriodTypeDialogHed(int period) {
		selectedPeriodType = period;

		int selected = 0;
		if (period == 3) {
			selected = 1;
		}

		MultiChoiceDialogBuilder builder = new MultiChoiceDialogBuilder(getActivity());
		builder.setTitle(R.string.dayprogramToolbarAddPeriod);

		String[] baseItems = getResources().getStringArray(R.array.switchpoint_names_HED_active);
		List<String> items = new ArrayList<String>();
		if (clockSwitchPoints.size() < 6) {
			Collections.addAll(items, baseItems);
		}
		if (hasHotWater && hasCustomHotWater && hotWaterPeriods.size() < 3) {
			items.add(getString(R.string.dhw_hot_water_switch_name));
		}

		ListAdapter adapter = new SingleChoiceAdapter(getActivity(), items);

		builder.setSingleChoiceItems(adapter, selected, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Position 1 and any later position map to type 3.
				switch (which) {
				case 0:
					selectedPeriodType = 0;
					break;
				case 1:
					selectedPeriodType = 3;
					break;
				default:
					selectedPeriodType = 3;
					break;
				}
			}
		});

		builder.setPositiveButton(R.string.stringNext, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// The checked row is read from the dialog's own list when confirming, so the
				// hot-water check uses the shown labels rather than selectedPeriodType.
				ListView lv = ((AlertDialog) dialog).getListView();
				if (items.get(lv.getCheckedItemPosition()).equals(getString(R.string.dhw_hot_water_switch_name))) {
					showHotWaterStartTimePicker(false, Calendar.getInstance().get(Calendar.HOUR_OF_DAY) * 60);
				} else {
					dismissAddPeriodDialog();
					showTimePicker(false);
				}
			}
		});
		builder.setNegativeButton(android.R.string.cancel, null);

		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingAction = -1;
			}
		});
		addPeriodDialog = builder.show();
	}

	/**
	 * Prefills the name dialog with the stored user name of type 4 or 5.
	 */
	private void showPeriodNameDialog() {
		String initialText = "";
		if (selectedPeriodType == 4)
			initialText = dataManager.getUserSwitch1();
		else if (selectedPeriodType == 5)
			initialText = dataManager.getUserSwitch2();
		showCustomNameDialog(initialText);
	}

	/**
	 * Copy dialog with a check box for each weekday; the current day's box is disabled, using the
	 * 1 = Sunday to 7 = Saturday numbering. Save copies the clock points, and with custom hot
	 * water also the hot-water entries, from this day to every checked day, then saves each
	 * program once.
	 */
	private void showCopyDayDialog() {
		MultiChoiceDialogBuilder builder = new MultiChoiceDialogBuilder(getActivity());
		builder.setTitle(R.string.copydayTitle);

		LayoutInflater inflater = getActivity().getLayoutInflater();
		View weekday = inflater.inflate(R.layout.clock_day_copy_to, null);
		builder.setView(weekday);

		final NefitCheckedTextView monday = (NefitCheckedTextView) weekday.findViewById(R.id.mondayCheckedView);
		final NefitCheckedTextView tuesday = (NefitCheckedTextView) weekday.findViewById(R.id.tuesdayCheckedView);
		final NefitCheckedTextView wednesday = (NefitCheckedTextView) weekday.findViewById(R.id.wednesdayCheckedView);
		final NefitCheckedTextView thursday = (NefitCheckedTextView) weekday.findViewById(R.id.thursdayCheckedView);
		final NefitCheckedTextView friday = (NefitCheckedTextView) weekday.findViewById(R.id.fridayCheckedView);
		final NefitCheckedTextView saturday = (NefitCheckedTextView) weekday.findViewById(R.id.saturdayCheckedView);
		final NefitCheckedTextView sunday = (NefitCheckedTextView) weekday.findViewById(R.id.sundayCheckedView);

		monday.setEnabled(weekDay != 2);
		tuesday.setEnabled(weekDay != 3);
		wednesday.setEnabled(weekDay != 4);
		thursday.setEnabled(weekDay != 5);
		friday.setEnabled(weekDay != 6);
		saturday.setEnabled(weekDay != 7);
		sunday.setEnabled(weekDay != 1);

		builder.setPositiveButton(R.string.stringSave, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// The source day name comes from WeekProgram; the targets use the two-letter names
				// "Mo" through "Su".
				String fromDay = WeekProgram.getDayName(weekDay);

				if (monday.isChecked()) {
					clockProgram.copyDaySwitchPoints(fromDay, "Mo");
					if (hasHotWater && hasCustomHotWater) {
						hotWaterProgram.copyEntriesTo(fromDay, "Mo");
					}
				}
				if (tuesday.isChecked()) {
					clockProgram.copyDaySwitchPoints(fromDay, "Tu");
					if (hasHotWater && hasCustomHotWater) {
						hotWaterProgram.copyEntriesTo(fromDay, "Tu");
					}
				}
				if (wednesday.isChecked()) {
					clockProgram.copyDaySwitchPoints(fromDay, "We");
					if (hasHotWater && hasCustomHotWater) {
						hotWaterProgram.copyEntriesTo(fromDay, "We");
					}
				}
				if (thursday.isChecked()) {
					clockProgram.copyDaySwitchPoints(fromDay, "Th");
					if (hasHotWater && hasCustomHotWater) {
						hotWaterProgram.copyEntriesTo(fromDay, "Th");
					}
				}
				if (friday.isChecked()) {
					clockProgram.copyDaySwitchPoints(fromDay, "Fr");
					if (hasHotWater && hasCustomHotWater) {
						hotWaterProgram.copyEntriesTo(fromDay, "Fr");
					}
				}
				if (saturday.isChecked()) {
					clockProgram.copyDaySwitchPoints(fromDay, "Sa");
					if (hasHotWater && hasCustomHotWater) {
						hotWaterProgram.copyEntriesTo(fromDay, "Sa");
					}
				}
				if (sunday.isChecked()) {
					clockProgram.copyDaySwitchPoints(fromDay, "Su");
					if (hasHotWater && hasCustomHotWater) {
						hotWaterProgram.copyEntriesTo(fromDay, "Su");
					}
				}
				// reset checks
				monday.setChecked(false);
				tuesday.setChecked(false);
				wednesday.setChecked(false);
				thursday.setChecked(false);
				friday.setChecked(false);
				saturday.setChecked(false);
				sunday.setChecked(false);

				// Both programs are sent after all copies are done, so several target days cost
				// one send per program.
				dismissCopyDayDialog();
				saveClockProgram();
				if (hasHotWater && hasCustomHotWater) {
					saveHotWaterProgram();
				}
			}
		});
		builder.setNegativeButton(android.R.string.cancel, null);

		copyDayDialog = builder.show();
	}

	/**
	 * Delete dialog listing the day's clock points (unless in self-learning mode) followed by its
	 * hot-water periods. Checked rows are collected into the id lists and removed on confirm.
	 */
	private void showDeleteDialog() {
		clockIdsToDelete.clear();
		hotWaterIdsToDelete.clear();
		MultiChoiceDialogBuilder builder = new MultiChoiceDialogBuilder(getActivity());
		builder.setTitle(R.string.dayprogramButtonRemove);

		List<String> items = new ArrayList<String>();
		if (!dataManager.getUiStatus().isSelfLearning()) {
			List<SwitchPoint> switchpoints = clockProgram.getEnabledPointsForDay(weekDay);
			for (SwitchPoint point : switchpoints) {
				String periodName = getPeriodName(point.index);
				items.add(periodName);
			}
		}
		if (hasHotWater && hasCustomHotWater) {
			for (ScheduleSlot slot : hotWaterPeriods) {
				items.add(getString(R.string.dhw_hot_water_switch_name));
			}
		}

		String[] array = items.toArray(new String[items.size()]);
		// No row starts checked.
		builder.setMultiChoiceItems(array, new boolean[array.length], new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				// In self-learning mode only hot-water rows are listed, so the row index is a
				// hot-water index.
				if (dataManager.getUiStatus().isSelfLearning()) {
					if (isChecked) {
						hotWaterIdsToDelete.add(hotWaterPeriods.get(which).id);
					} else {
						hotWaterIdsToDelete.remove(Integer.valueOf(hotWaterPeriods.get(which).id));
					}
				} else {
					// Rows after the clock points are hot-water periods, e.g. with 2 points and 2
					// periods, row 3 is period 1.
					List<SwitchPoint> switchpoints = clockProgram.getEnabledPointsForDay(weekDay);
					if (which < switchpoints.size()) {
						if (isChecked) {
							clockIdsToDelete.add(switchpoints.get(which).priority);
						} else {
							clockIdsToDelete.remove(Integer.valueOf(switchpoints.get(which).priority));
						}
					} else {
						if (isChecked) {
							hotWaterIdsToDelete.add(hotWaterPeriods.get(which - switchpoints.size()).id);
						} else {
							hotWaterIdsToDelete.remove(Integer
									.valueOf(hotWaterPeriods.get(which - switchpoints.size()).id));
						}
					}
				}
			}
		});

		// Clock points are disabled rather than removed, and the program is sent once. Hot-water
		// periods are removed by id and sent once. The list is refreshed only if something
		// changed.
		builder.setPositiveButton(R.string.clock_dialog_delete, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dismissDeleteDialog();
				boolean refreshNeeded = false;
				if (clockIdsToDelete.size() > 0) {
					for (Integer priority : clockIdsToDelete) {
						clockProgram.disablePoint(priority);
					}
					clockIdsToDelete.clear();
					saveClockProgram();
					refreshNeeded = true;
				}
				if (hotWaterIdsToDelete.size() > 0) {
					for (Integer id : hotWaterIdsToDelete) {
						hotWaterProgram.removeEntry(id);
					}
					hotWaterIdsToDelete.clear();
					saveHotWaterProgram();
					refreshNeeded = true;
				}

				if (refreshNeeded) {
					refreshList();
				}
			}
		});
		builder.setNegativeButton(android.R.string.cancel, null);
		deleteDialog = builder.show();
	}

	/**
	 * Add picks the HED flow when the UI status reports HED enabled. pendingAction is set before
	 * the first dialog so every later step knows which flow it belongs to.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_add_switchpoint:
			if (dataManager.getUiStatus() != null && dataManager.getUiStatus().isHedEnabled()) {
				pendingAction = 3;
				startAddPeriodHed();
			} else {
				pendingAction = 1;
				startAddPeriod();
			}
			break;
		case R.id.action_discard_switchpoints:
			showDeleteDialog();
			break;
		case R.id.action_copy_day:
			showCopyDayDialog();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	/**
	 * Called on data refresh. In self-learning mode only the day view is redrawn with the learned
	 * day; otherwise the list is rebuilt.
	 */
	@Override
	public void loadData() {
		super.loadData();
		if (dataManager.getUiStatus().isSelfLearning()) {
			loadCurrentTime();
			dayView.setSelfLearningProgram(programDays.getDays()[weekDay - 1], weekDay, currentHour, currentMinute);
		} else {
			refreshList();
		}
	}

	/**
	 * Like loadData, but in self-learning mode it also swaps the list to the placeholder row.
	 */
	public void refreshView() {
		if (dataManager.getUiStatus().isSelfLearning()) {
			showCustomProgramPlaceholder();
		} else {
			refreshList();
		}
	}

	/**
	 * Picks the programs for the activity's program index, derives the hot-water flags and builds
	 * the day view as a non-selectable list header, 220 dp high or 256 dp with hot water. It then
	 * draws once if data is already loaded, and enables the options menu only outside
	 * self-learning mode.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		switch (((DayProgramActivity) getActivity()).getProgramIndex()) {
		case 1:
			clockProgram = dataManager.getProgram1();
			hotWaterProgram = dataManager.getDhwProgram1();
			break;
		case 2:
			clockProgram = dataManager.getProgram2();
			hotWaterProgram = dataManager.getDhwProgram2();
			break;
		default:
			clockProgram = dataManager.getProgram0();
			hotWaterProgram = dataManager.getDhwProgram0();
		}
		programDays = dataManager.getLearnedProgram();

		hasHotWater = dataManager.getFirmware().isAtLeast21101Fourth() && dataManager.getUiStatus().isDhwEnabled()
				&& dataManager.getHotWaterMode().equals(getString(R.string.hotwater_active_raw));
		hasCustomHotWater = dataManager.getDhwOperationType().equals(getString(R.string.dhw_operation_custom));

		int clockOnlyHeight = UiHelper.dpToPx(220);
		int clockDhwHeight = hasHotWater ? UiHelper.dpToPx(256) : clockOnlyHeight;

		boolean isSelfLearning = dataManager.getUiStatus().isSelfLearning();

		dayView = new ProgramDayView(getActivity());
		dayView.setDrawProgramAsSelfLearning(isSelfLearning);
		dayView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, clockDhwHeight));
		dayView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		dayView.setCustomProgram(UiHelper.getPrimaryStatus(dataManager));
		// Hot-water bands and highlighting are turned off in self-learning mode.
		dayView.setShowDhw(hasHotWater && !isSelfLearning);
		dayView.setHighlightActive(hasCustomHotWater && !isSelfLearning);
		dayView.setDhwOffNight(dataManager.isDhwOffDuringNight());
		dayView.setDhwOffAbsence(dataManager.isDhwOffDuringAbsence());
		dayView.requestLayout();

		LinearLayout layout = new LinearLayout(getActivity());
		layout.setBackgroundResource(R.drawable.card_background);
		layout.addView(dayView);

		listView.addHeaderView(layout, null, false);
		listView.addFooterView(new View(getActivity()), null, false);

		Bundle args = getArguments();
		// weekDay must be read before refreshView, which uses it to pick the day.
		weekDay = args.getInt("week_day_extra");

		if (dataManager.isDataLoaded()) {
			refreshView();
		}
		setHasOptionsMenu(!dataManager.getUiStatus().isSelfLearning());
	}

	/**
	 * Until the first refreshList, clockSwitchPoints is null and both items stay visible. Delete
	 * is hidden when the day has no clock points and no listed hot-water periods. Add is hidden
	 * when the day has 6 points and the hot-water list is full or not in use.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.program_day, menu);
		if (clockSwitchPoints != null) {
			if (clockSwitchPoints.size() == 0 && (!hasHotWater || !hasCustomHotWater || hotWaterPeriods.size() == 0)) {
				menu.findItem(R.id.action_discard_switchpoints).setVisible(false);
			} else if (clockSwitchPoints.size() == 6 && (!hasHotWater || !hasCustomHotWater || hotWaterPeriods.size() == 3)) {
				menu.findItem(R.id.action_add_switchpoint).setVisible(false);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// listView is set here and used by onActivityCreated, which runs afterwards.
		View rootView = inflater.inflate(R.layout.clockweek_list_dynamic, null);
		listView = (ListView) rootView.findViewById(R.id.lst_week_temp_time);
		return rootView;
	}

	/**
	 * Callbacks from the list rows for editing an entry's temperature or time, or a hot-water
	 * period's start or end.
	 */
	public interface SwitchPointListener {
		public void onSwitchPointTemperatureEdit(SwitchPoint point);

		public void onSwitchPointTimeEdit(SwitchPoint point);

		public void onHotWaterEndTimeEdit(ScheduleSlot hotwaterPeriod);

		public void onHotWaterStartTimeEdit(ScheduleSlot hotwaterPeriod);
	}

	/**
	 * Each callback stores the tapped entry before opening its dialog, because the dialog
	 * listeners read it from these fields; clock edits also set pendingAction to 2.
	 */
	public SwitchPointListener switchPointListener = new SwitchPointListener() {
		@Override
		public void onSwitchPointTemperatureEdit(SwitchPoint point) {
			pendingAction = 2;
			selectedSwitchPoint = point;
			showTemperatureDialog(true);
		}

		@Override
		public void onSwitchPointTimeEdit(SwitchPoint point) {
			pendingAction = 2;
			selectedSwitchPoint = point;
			showTimePicker(true);
		}

		@Override
		public void onHotWaterStartTimeEdit(ScheduleSlot hotwaterPeriod) {
			selectedHotWaterPeriod = hotwaterPeriod;
			showHotWaterStartTimePicker(true, hotwaterPeriod.start);

		}

		@Override
		public void onHotWaterEndTimeEdit(ScheduleSlot hotwaterPeriod) {
			selectedHotWaterPeriod = hotwaterPeriod;
			showHotWaterEndTimePicker(true, hotwaterPeriod.end);
		}
	};
}
