/*
 * Builds the list of ClockringPoint arcs for a 12-hour clock ring from one of three sources: a
 * target temperature plus switch points (setTargetTemperature), a preview schedule (setSchedule),
 * or a single temperature (setSingleTemperature). The first source wraps its entries in Setpoint
 * objects, colors them by ranking their distinct temperatures, and turns them into points.
 * getPoints then merges neighbouring points with equal temperatures and fills in start and sweep
 * angles. The angles depend on the day and time given to setStartTime, and on the switch point and
 * flag given to setSchedule and setScheduleEnabled, so those calls should come before getPoints.
 */
package com.bosch.rrc.app.simulator;

import android.content.Context;
import android.graphics.Color;

import com.bosch.rrc.app.schedule.SchedulePoint;
import com.bosch.rrc.app.schedule.SwitchPoint;
import com.bosch.rrc.app.schedule.TemperatureRange;
import com.bosch.rrc.app.schedule.WeekProgram;
import com.bosch.rrc.app.util.Logger;
import com.bosch.rrc.app.util.UiHelper;
import com.bosch.rrc.wear.library.ClockringPoint;
import com.bosch.rrc.wear.library.model.temperature.TemperatureValue;
import com.bosch.tt.bosch.control.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ClockringScheduler
{
	private static final String TAG = "a";

	/**
	 * Filled only by setTargetTemperature, colored by assignColors and turned into points by
	 * buildPoints.
	 */
	private List<Setpoint>      setpoints;
	private List<SchedulePoint> entries;
	/**
	 * Returned by getPoints and edited in place there. removeDuplicates and setSingleTemperature
	 * replace the list rather than clearing it, so a list handed out earlier may stop being the
	 * one that gets updated.
	 */
	private List<ClockringPoint> points;
	/**
	 * Active switch point kept by setSchedule. When scheduleEnabled is true, computeAngles passes
	 * it to computeEnd to find the span of points it paints white.
	 */
	private SwitchPoint         schedule = null;
	private boolean             scheduleEnabled = false;

	/**
	 * Day of week from setStartTime. computeEnd compares it, and the day after it, with the
	 * weekday of a switch point.
	 */
	private int mode = 2;
	private int startHour = 0;
	private int startMinute = 0;

	private int lowestColor;
	private int lowest2Color;
	private int lowest3Color;

	private int highestColor;
	private int highest2Color;
	private int highest3Color;

	private Context context;

	/**
	 * Pairs a switch point with the color picked for it. When overridden is set, it reports
	 * overrideTemperature in place of the slot's rounded temperature.
	 */
	private static class Setpoint
	{
		protected SwitchPoint slot;
		protected int         color           = Color.GREEN;
		protected boolean     overridden      = false;
		protected float       overrideTemperature = 0;

		public Setpoint(final SwitchPoint setpoint)
		{
			this.slot = setpoint;
		}

		protected float getTemperature()
		{
			if (this.overridden)
			{
				return this.overrideTemperature;
			}
			return this.slot.temperature.roundToTenth();
		}
	}

	public ClockringScheduler(Context context)
	{
		this.setpoints = new ArrayList<>();
		this.entries = new ArrayList<>();
		this.points = new ArrayList<>();
		this.context = context;

		this.lowestColor = context.getResources().getColor(R.color.lowest_temp);
		this.lowest2Color = context.getResources().getColor(R.color.lowest_2_temp);
		this.lowest3Color = context.getResources().getColor(R.color.lowest_3_temp);

		this.highestColor = context.getResources().getColor(R.color.highest_temp);
		this.highest2Color = context.getResources().getColor(R.color.highest_2_temp);
		this.highest3Color = context.getResources().getColor(R.color.highest_3_temp);
	}

	/**
	 * Makes one point per setpoint, in list order, copying its color, its effective temperature
	 * and its slot's minute of the day.
	 */
	private void buildPoints()
	{
		points.clear();
		for (Setpoint set : this.setpoints)
		{
			ClockringPoint point = new ClockringPoint();

			point.color = set.color;
			point.temperature = set.getTemperature();

			point.time = set.slot.minutesOfDay;

			points.add(point);
		}
	}

	private float average(List<Float> values)
	{
		float sum = 0;
		for (Float value : values)
		{
			sum += value;
		}
		return sum / values.size();
	}

	/**
	 * Returns the minute of a switch point only if it falls 0 to 719 minutes after startTime, on
	 * the current day or the next one. Otherwise it returns startTime - 1, which means a whole
	 * turn. Example: for start 1380 and a next-day switch point at 120, diff is 120 - 1380 + 1440
	 * = 180, so the end is 120.
	 */
	private int computeEnd(int startTime, SwitchPoint schedule)
	{
		// get schedule end
		int end = startTime - 1;
		if (schedule != null)
		{
			int lastDay = this.mode;
			int nextDay = WeekProgram.nextDay(lastDay);

			int diff = schedule.minutesOfDay - startTime;
			if (schedule.getWeekday() == lastDay && diff >= 0 && diff < 720)
			{
				// the switch point lies on the current day within the next 12 hours
				end = schedule.minutesOfDay;
			}
			else if (schedule.getWeekday() == nextDay)
			{
				diff += 1440;

				// the switch point lies on the next day within the next 12 hours
				if (diff >= 0 && diff < 720)
				{
					end = schedule.minutesOfDay;
				}
			}
		}
		return end;
	}

	/**
	 * Converts a time on the 12-hour ring into degrees, then subtracts a quarter turn, so minute 0
	 * becomes -90.
	 */
	private float toStartAngle(int hours, int minutes)
	{
		return minutesToAngle(hours * 60 + minutes) - 90;
	}

	/**
	 * When the end lies before the start, the span wraps past the 12-hour mark. For start 700 and
	 * end 20 the span is 720 - 700 + 20 = 40 minutes, or 20 degrees. For start 800 and end 20 the
	 * first result, -60, gets another 720 added, giving 660.
	 */
	private float toSweepAngle(int minutesStart, int minutesEnd)
	{
		int minutesDiff = minutesEnd - minutesStart;
		if (minutesStart > minutesEnd)
		{
			minutesDiff = 720 - minutesStart + minutesEnd;
			if (minutesDiff < 0)
			{
				minutesDiff += 720;
			}
		}
		return minutesToAngle(minutesDiff);
	}

	/**
	 * Ranks the distinct temperatures and colors them in pairs from the outside in:
	 * lowest/highest, then the second colors, then the third colors. A single middle value left
	 * over is compared with the average. Example: for 16, 18, 20, 21, 22 the average is 19.4, so
	 * 16 and 22 get the outermost colors and 18 and 21 the second ones. 20 is left alone and,
	 * being above 19.4, gets highest3Color.
	 */
	private void assignColors(List<Setpoint> setpoints)
	{
		if (setpoints.size() == 1)
		{
			Setpoint setpoint = setpoints.get(0);
			if (setpoint.getTemperature() < 18)
			{
				setpoint.color = this.lowestColor;
			}
			else
			{
				setpoint.color = this.highestColor;
			}
		}
		else
		{
			List<Float> temperatures = new ArrayList<>();
			for (Setpoint setpoint : setpoints)
			{
				// contains compares Float values with equals, so each temperature enters the list
				// only once. This also guarantees the two remove calls below take out two
				// different values.
				if (!temperatures.contains(setpoint.getTemperature()))
				{
					temperatures.add(setpoint.getTemperature());
				}
			}
			Collections.sort(temperatures);

			// The average covers only the distinct temperatures, not how often each one occurs.
			float avg = average(temperatures);

			// check if all entries have the same temperature
			if (temperatures.size() == 1)
			{
				if (temperatures.get(0) < 18)
				{
					setColorForTemperature(setpoints, temperatures.get(0), this.lowestColor);
				}
				else
				{
					setColorForTemperature(setpoints, temperatures.get(0), this.highestColor);
				}
				return;
			}

			// From the third pair on, every pair keeps the third color set.
			int deep = 0;
			while (temperatures.size() > 0)
			{
				// a single temperature is left in the middle
				if (temperatures.size() == 1)
				{
					if (temperatures.get(0) > avg)
					{
						setColorForTemperature(setpoints, temperatures.get(0),
								this.highest3Color);
					}
					else
					{
						setColorForTemperature(setpoints, temperatures.get(0),
								this.lowest3Color);
					}
					return;
				}

				// get the lowest and the highest remaining temperature
				Float lowTemperature, highTemperature;
				lowTemperature = temperatures.get(0);
				highTemperature = temperatures.get(temperatures.size() - 1);

				int lowColor;
				int highColor;

				if (deep == 0)
				{
					lowColor = this.lowestColor;
					highColor = this.highestColor;
				}
				else if (deep == 1)
				{
					lowColor = this.lowest2Color;
					highColor = this.highest2Color;
				}
				else
				{
					lowColor = this.lowest3Color;
					highColor = this.highest3Color;
				}

				// change the color
				setColorForTemperature(setpoints, lowTemperature, lowColor);
				setColorForTemperature(setpoints, highTemperature, highColor);

				temperatures.remove(lowTemperature);
				temperatures.remove(highTemperature);

				deep++;
			}
		}
	}

	/**
	 * Integer division: 720 minutes give 360 degrees, and an odd minute count loses half a degree
	 * (125 gives 62).
	 */
	private float minutesToAngle(int minutes)
	{
		return minutes / 2;
	}

	/**
	 * Keeps the first point and each later point whose temperature differs from the last one kept.
	 * So 20, 20, 18, 20 becomes 20, 18, 20. An empty list is left as it is.
	 */
	private void removeDuplicates()
	{
		List<ClockringPoint> newPoints = new ArrayList<>();
		if (!points.isEmpty())
		{
			newPoints.add(points.get(0));
			for (int i = 1; i < points.size(); i++)
			{
				if (points.get(i).temperature != newPoints.get(newPoints.size() - 1).temperature)
				{
					newPoints.add(points.get(i));
				}
			}

			points.clear();
			points = newPoints;
		}
	}

	/**
	 * Uses exact float equality. It matches because the temperatures passed in were read through
	 * the same getTemperature call.
	 */
	private void setColorForTemperature(List<Setpoint> setpoints, float temperature, int color)
	{
		for (Setpoint setpoint : setpoints)
		{
			if (setpoint.getTemperature() == temperature)
			{
				setpoint.color = color;
			}
		}
	}

	/**
	 * Each arc starts at its point's time and ends at the next point's time. The first arc instead
	 * starts at the configured start time. When showAwayTime is set, the first point, and any
	 * point inside the active schedule's window, is painted white.
	 */
	private void computeAngles(boolean showAwayTime)
	{
		int scheduleStart = 0;
		int scheduleEnd   = 0;

		int endHour, endMinute;
		int startHour, startMinute;

		int size = points.size();

		for (int i = 0; i < size; i++)
		{
			// set end point as startpoint if there is no next entry
			endHour = this.startHour;
			// Used only for the last point: the ring closes one minute before the start time.
			endMinute = this.startMinute - 1;

			// start point for the first entry is always start time
			startHour = points.get(i).time / 60;
			startMinute = points.get(i).time % 60;

			if (i == 0) {
				startHour = this.startHour;
				startMinute = this.startMinute;

				if (showAwayTime)
				{
					points.get(i).color = Color.WHITE;
				}

				// scheduleStart and scheduleEnd are set only on the first pass and are reused for
				// every later point.
				if (this.scheduleEnabled) {
					scheduleStart = points.get(i).time;
					if (schedule != null) {
						scheduleEnd = computeEnd(scheduleStart, schedule);
					}
				}
			}

			// Covers both a plain window, where start is at or before time and time is before end,
			// and a window that wraps past midnight (end before start).
			if (this.scheduleEnabled && showAwayTime && ((points.get(i).time >= scheduleStart && points.get(i).time < scheduleEnd) || (scheduleEnd < scheduleStart && (points.get(i).time >= scheduleStart || points.get(i).time < scheduleEnd)))) {
				points.get(i).color = Color.WHITE;
			}

			// set endpoint if there is a next entry
			if ((i + 1) < points.size()) {
				endHour = points.get(i + 1).time / 60;
				endMinute = points.get(i + 1).time % 60;
			}
			else
			{
				// move the endpoint back by 12 hours if the current
				// entry starts before it
				// (the last entry wraps around to the start of the ring)
				int endMinutesOfDay = endHour * 60 + endMinute;
				int startMinutesOfDay = startHour * 60 + startMinute;
				// Example: start time 10:00 puts the default end at 599. A last point at 300 is
				// before that, so the end becomes -121. The sweep then comes out as 720 - 300 -
				// 121 = 299 minutes, or 149 degrees.
				if (startMinutesOfDay  < endMinutesOfDay)
				{
					endMinutesOfDay -= 720;
					endHour = endMinutesOfDay / 60;
					endMinute = endMinutesOfDay % 60;
				}
			}

			int timeStart = startHour * 60 + startMinute;
			int timeEnd = endHour * 60 + endMinute;

			float sweepAngle = this.toSweepAngle(timeStart, timeEnd);

			// Each arc gets one extra degree, so it reaches slightly into the next arc.
			points.get(i).sweepAngle = sweepAngle + 1;

			float startAngle = this.toStartAngle(startHour, startMinute);

			points.get(i).startAngle = startAngle;
		}
	}

	/**
	 * Duplicates are merged before the angles are computed, so one arc spans every merged point.
	 * The flag is handed on as showAwayTime.
	 */
	public List<ClockringPoint> getPoints(boolean isDisabled)
	{
		this.removeDuplicates();

		this.computeAngles(isDisabled);

		return this.points;
	}

	/**
	 * Returns one full-circle point colored with the same 18-degree threshold as assignColors. Its
	 * time and temperature keep their defaults.
	 */
	public List<ClockringPoint> singleColorPoints(float temperature)
	{
		List<ClockringPoint> results = new ArrayList<>();
		ClockringPoint point = new ClockringPoint();

		if (temperature < 18)
		{
			point.color = this.lowestColor;
		}
		else
		{
			point.color = this.highestColor;
		}

		point.startAngle = 0;
		point.sweepAngle = 360;

		results.add(point);
		return results;
	}

	public void setStartTime(int dayOfWeek, int hour, int minutes)
	{
		this.mode = dayOfWeek;
		this.startHour = hour;
		this.startMinute = minutes;
	}

	public void setScheduleEnabled(boolean enabled)
	{
		this.scheduleEnabled = enabled;
	}

	public void setSingleTemperature(float temperature)
	{
		this.points = singleColorPoints(temperature);
	}

	/**
	 * previewSlots must not be empty, because its first slot gives the start time. The
	 * temperatures of the given SchedulePoint objects are overwritten in place. Slots in the
	 * active window get normal, slots in the window after it get the active point's temperature,
	 * and any others keep their own.
	 */
	public void setSchedule(List<SchedulePoint> previewSlots, SwitchPoint active, SwitchPoint next, TemperatureValue normal)
	{
		entries.clear();
		schedule = active;

		int startTime = previewSlots.get(0).minutes;
		int endTime = computeEnd(startTime, active);
		// The second window starts where the first one ends and reaches up to the next switch
		// point.
		int nextDayEndTime = computeEnd(endTime, next);

		for (int i = 0; i < previewSlots.size(); i++)
		{
			SchedulePoint schedule = previewSlots.get(i);

			int entryTime = schedule.minutes;
			if (((entryTime >= startTime) && (entryTime < endTime)) || ((endTime < startTime) && ((entryTime >= startTime) || (entryTime < endTime))))
			{
				schedule.temperature.setFrom(normal);
			}
			else if ((entryTime >= endTime && entryTime < nextDayEndTime) || (nextDayEndTime < endTime) && ((entryTime >= endTime) || (entryTime < nextDayEndTime)))
			{
				schedule.temperature.setFrom(active.temperature);
			}

			entries.add(schedule);
		}

		TemperatureRange[] ranges = UiHelper.buildTemperatureRanges(previewSlots.toArray(new SchedulePoint[previewSlots.size()]));
		points.clear();

		for (SchedulePoint schedule : previewSlots)
		{
			ClockringPoint point = new ClockringPoint();
			point.temperature = schedule.temperature.getValue();
			SchedulePoint absoluteSchedule = schedule;

			point.time = absoluteSchedule.minutes;
			// The color is the color resource named by the range that UiHelper finds for this
			// slot.
			point.color = this.context.getResources().getColor(UiHelper.findTemperatureRange(schedule, ranges).slot);

			points.add(point);
		}
	}

	/**
	 * Always puts a first setpoint overridden to the given temperature ahead of the entries, so
	 * assignColors sees at least one value. A null entries list adds nothing more.
	 */
	public void setTargetTemperature(List<SwitchPoint> entries, float temperature)
	{
		setpoints.clear();

		Logger.verbose(TAG, "Set Temperature: " + temperature);

		Setpoint first = new Setpoint(new SwitchPoint());
		first.overridden = true;
		first.overrideTemperature = temperature;
		setpoints.add(first);

		if (entries != null)
		{
			for (int i = 0; i < entries.size(); i++)
			{
				SwitchPoint slot = entries.get(i);

				Setpoint setpoint = new Setpoint(slot);
				setpoints.add(setpoint);
			}
		}

		this.assignColors(setpoints);

		buildPoints();
	}
}
