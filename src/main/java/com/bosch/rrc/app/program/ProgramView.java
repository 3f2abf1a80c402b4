/*
 * Draws a weekly heating program as a grid of seven day rows by twenty-four hour columns. Each day
 * is shown either as coloured temperature bars between switch points or, in self-learning mode, as
 * a dotted temperature trend, with optional hot-water strips under each row. Every setter stores
 * its state and calls redraw, which starts a background thread that renders the grid and data into
 * contentBitmap and then calls postInvalidate. onDraw stacks the background, selectionBitmap and
 * contentBitmap in that order. Touches highlight a day row in selectionBitmap and report the row
 * index to the OnDayClickListener on release, using the layout values that the render thread last
 * computed.
 */
package com.bosch.rrc.app.program;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.bosch.rrc.app.schedule.DaySchedule;
import com.bosch.rrc.app.schedule.ScheduleManager;
import com.bosch.rrc.app.schedule.ScheduleSlot;
import com.bosch.rrc.app.schedule.SchedulePoint;
import com.bosch.rrc.app.schedule.SwitchPoint;
import com.bosch.rrc.app.schedule.TemperatureRange;
import com.bosch.rrc.app.schedule.WeekProgram;
import com.bosch.rrc.app.schedule.WeekSchedule;
import com.bosch.rrc.app.util.Logger;
import com.bosch.rrc.app.util.UiHelper;
import com.bosch.rrc.wear.library.defaults.DefaultValues;
import com.bosch.rrc.wear.library.model.temperature.FixedTemperature;
import com.bosch.rrc.wear.library.model.temperature.TemperatureValue;
import com.bosch.tt.bosch.control.R;

import java.util.List;

public class ProgramView extends View {
	/**
	 * Called when a press ends on the same row it started on; the argument is the row index 0–6
	 * counted from the top, not a day code, and toCalendarDay converts it.
	 */
	public interface OnDayClickListener {
		public abstract void onDayClick(int day);
	}

	private Paint backgroundPaint, gridPaint, hourTextPaint, dayTextPaint,
			barPaint, selectionPaint, timeIndicatorPaint;
	private Paint dividerPaint, tempTextPaint, coldPaint, hotPaint;
	/**
	 * Most recent render thread; each new thread joins the one stored here before it draws, so
	 * renders finish in the order they were requested.
	 */
	private Thread drawThread;
	private WeekProgram program;
    private WeekSchedule selfLearningProgram;
	/**
	 * contentBitmap is replaced on every render, while selectionBitmap holds only the pressed-row
	 * highlight; onDraw paints them one on top of the other.
	 */
	private Bitmap contentBitmap, selectionBitmap;
	private int tempTextHalfHeight;
	/**
	 * showDhw moves the bars up to a third of the row height to leave room for a hot-water strip;
	 * showCustomDhw takes the strips from customProgram instead of from switch point indices.
	 */
	private boolean showDhw = false, showCustomDhw = false;
	/**
	 * With these flags set, hot-water strips turn cold under switch points with index 0 (night) or
	 * index 2 (absence).
	 */
	private boolean dhwOffNight = false, dhwOffAbsence = false;

	private boolean drawSelfLearning = false;

	/**
	 * Set after a complete self-learning render; while this and drawSelfLearning are both true,
	 * redraw does nothing, so a new schedule has to clear it first.
	 */
	private boolean selfLearningDrawn = false;

	/**
	 * Sentinels added around each day's switch points so that the bars cover the whole day from
	 * left edge to midnight.
	 */
	private SwitchPoint startSegment, endSegment;

    private ScheduleManager customProgram;

	private RectF barRect, dhwRect;

	/**
	 * currentDay is a day code that goes through toRowIndex; the hour and minute place the time
	 * indicator and pick the highlighted slot.
	 */
	private int currentDay, currentHour, currentMinute;
	private float temperature;

	/**
	 * These are written by the render thread and read by the touch code; they stay zero until the
	 * first render has run.
	 */
	private int viewHeight;
	private float topMargin;
	private float dayHeight;
	private int cornerRadius;

	private boolean pressed = false;

	/**
	 * Row index of the pressed day, or -1 before any touch.
	 */
	private int selectedDay = -1;

	private String[] dayNames;

	private OnDayClickListener dayClickListener;

	private int dayTextHalfHeight;

	private int hourTextHalfHeight;

	private static final String TAG = ProgramView.class.getSimpleName();

	private void initPaints() {

		// Initialize day names
		dayNames = getContext().getResources().getStringArray(
				R.array.days);

		// DRAWING: backgrounds and overlays
		backgroundPaint = new Paint();
		backgroundPaint.setAntiAlias(true);
		backgroundPaint.setColor(getResources().getColor(
				R.color.program_background));
		backgroundPaint.setStyle(Paint.Style.FILL);

		gridPaint = new Paint();
		gridPaint.setColor(getResources().getColor(R.color.program_grid));

		// DRAWING: text overlays
		hourTextPaint = new Paint();
		hourTextPaint.setColor(getResources().getColor(R.color.program_text));
		hourTextPaint.setTextSize(getResources().getDimensionPixelSize(
				R.dimen.program_week_hours));
		hourTextPaint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
		hourTextPaint.setAntiAlias(true);

		Rect textBounds = new Rect();
		// Measures only the first character (end index 1); half its height is used to place the
		// hour labels above and below the grid.
		hourTextPaint.getTextBounds("10", 0, 1, textBounds);
		hourTextHalfHeight = textBounds.height() / 2;

		dayTextPaint = new Paint();
		dayTextPaint.setColor(getResources().getColor(R.color.program_text));
		dayTextPaint.setTextSize(getResources().getDimensionPixelSize(
				R.dimen.program_week_days));
		dayTextPaint.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));
		dayTextPaint.setAntiAlias(true);

		textBounds = new Rect();
		// Needs at least one day name in R.array.days; the drawing loop later reads seven.
		dayTextPaint.getTextBounds(dayNames[0], 0, 1, textBounds);
		dayTextHalfHeight = textBounds.height() / 2;

		// temperature bars and the default start/end segments of a day
		barPaint = new Paint();
		barPaint.setAntiAlias(true);
		// Fallback carry-over point at minute 0 with 17 degrees and the lowest-temperature colour,
		// used when no earlier day has enabled points.
		startSegment = new SwitchPoint();
		startSegment.temperature.setValue(17);
		startSegment.enabled = true;
		startSegment.colorRes = R.color.lowest_temp;
		endSegment = new SwitchPoint();
		endSegment.enabled = true;
		// 24 * 60 = 1440 minutes, so the last bar of every day ends at the right edge of the hour
		// grid.
		endSegment.minutesOfDay = 24 * 60;
		barRect = new RectF();
		dhwRect = new RectF();
		// rectangle for touch selection
		selectionPaint = new Paint();
		selectionPaint.setColor(this.getResources().getColor(
				R.color.theme_color));

		// line for the current time
		timeIndicatorPaint = new Paint();
		timeIndicatorPaint.setColor(getResources().getColor(
				R.color.program_time_indicator));
		timeIndicatorPaint.setStrokeWidth(getResources()
				.getDimensionPixelSize(
						R.dimen.program_week_time_indicator_width));
		cornerRadius = getResources().getDimensionPixelSize(
				R.dimen.program_week_corner_switchpoint);
		// day divider arrows and temperature text
		dividerPaint = new Paint();
		dividerPaint.setColor(getResources().getColor(R.color.program_text));
		dividerPaint.setAntiAlias(true);
		tempTextPaint = new Paint();
		tempTextPaint.setColor(getResources()
				.getColor(android.R.color.white));
		tempTextPaint.setAntiAlias(true);
		tempTextPaint.setTypeface(Typeface.create("sans-serif-condenced",
				Typeface.NORMAL));
		tempTextPaint.setTextSize(getResources().getDimensionPixelSize(
				R.dimen.program_week_days));

		textBounds = new Rect();
		tempTextPaint.getTextBounds("10.0", 0, 1, textBounds);
		tempTextHalfHeight = textBounds.height() / 2;
		coldPaint = new Paint();
		coldPaint.setColor(getResources().getColor(R.color.dhw_cold));
		hotPaint = new Paint();
		hotPaint.setColor(getResources().getColor(R.color.dhw_hot));
		
		// Without this the view would skip onDraw, and the bitmaps would never reach the screen.
		setWillNotDraw(false);

	}

	public ProgramView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaints();
	}

	private void redraw() {
		// A new thread on each change; it waits for the one still drawing, so the later state is
		// drawn last
		if (!(drawSelfLearning && selfLearningDrawn)) {
			final Thread previousThread = drawThread;
			drawThread = new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						// Waits for the previous render so an older state cannot overwrite a newer
						// one; an interruption is caught by the catch below.
						if (previousThread != null) previousThread.join();
						// If the view has not been laid out yet, its width or height is 0,
						// createBitmap throws, and the catch below ends this pass.
						contentBitmap = Bitmap.createBitmap(getWidth(), getHeight(),
								Bitmap.Config.ARGB_8888);

						Canvas canvas = new Canvas(contentBitmap);

						int canvasWidth = ProgramView.this.getWidth();
						viewHeight = ProgramView.this.getHeight();

						// Example: 1000 x 700 px gives dayTextWidth 120, topMargin 49, dayHeight
						// (700 - 98) / 7 = 86 and hourWidth (1000 - 240) / 24 ≈ 31.67.
						float dayTextWidth = canvasWidth * 0.12f;
						topMargin = viewHeight * 0.07f;
						dayHeight = (viewHeight - 2.0f * topMargin) / 7.0f;

						float hourWidth = (canvasWidth - 2.0f * dayTextWidth) / 24.0f;

						// Draw horizontal days lines
						for (int i = 0; i <= 7; i++) {
							canvas.drawLine(getPaddingLeft(), topMargin + dayHeight
									* i, canvasWidth - getPaddingRight(), topMargin
									+ dayHeight * i, gridPaint);
						}

						// Draw vertical hours lines
						for (int i = 0; i <= 24; i++) {
							float hourOffset = dayTextWidth + hourWidth * i;
							canvas.drawLine(hourOffset, topMargin, hourOffset,
									viewHeight - topMargin, gridPaint);
						}

						// 12-hour clock: AM/PM labels
						if(!DefaultValues.getDefaultTime().isFormat24Hour()){
							float textWidth = hourTextPaint.measureText("AM")/2f;
							// AM label on the left
							float variableWidth = dayTextWidth/2f;
							canvas.drawText("AM", variableWidth - textWidth,
									topMargin - hourTextHalfHeight, hourTextPaint);
							canvas.drawText("AM", variableWidth - textWidth,
									viewHeight - topMargin + hourTextHalfHeight * 3, hourTextPaint);
				
							// PM label on the right
							variableWidth = 24*hourWidth + dayTextWidth+dayTextWidth/2f;
							textWidth = hourTextPaint.measureText("PM")/2f;
							canvas.drawText("PM",  variableWidth - textWidth,
									topMargin - hourTextHalfHeight, hourTextPaint);
							canvas.drawText("PM",  variableWidth - textWidth,
									viewHeight - topMargin + hourTextHalfHeight * 3, hourTextPaint);
						}
						
						// Thirteen labels, one every two hours, above and below the grid; on the
						// 12-hour clock 0 becomes "12", 14 becomes "2" and 24 becomes "12", while
						// 12 stays "12".
						for (int i = 0; i <= 24; i+=2) {
							float hourOffset = hourWidth * i;
							String hourString;
							if(!DefaultValues.getDefaultTime().isFormat24Hour() && i >12){ // 12-hour clock
								hourString = ""+(i-12);
							} else if(!DefaultValues.getDefaultTime().isFormat24Hour() && i == 0){
								hourString = "12";
							} else 
								hourString = ""+i;
							 
							float textWidth = hourTextPaint.measureText(hourString);
							canvas.drawText(hourString, hourOffset + dayTextWidth
									- textWidth / 2, topMargin - hourTextHalfHeight,
									hourTextPaint);
							canvas.drawText(hourString, hourOffset + dayTextWidth
									- textWidth / 2, viewHeight - topMargin + hourTextHalfHeight * 3,
									hourTextPaint);
							
						}
						for (int i = 0; i < 7; i++) {
							// Day names go in the left gutter, one per row, with the baseline
							// moved down by half the text height so the text sits in the middle of
							// the row.
							canvas.drawText(dayNames[i], dayTextWidth / 3,
									topMargin + dayHeight / 2.0f + dayTextHalfHeight
											+ dayHeight * i, dayTextPaint);
						}

						// draw day dividers
						for (int i = 0; i < 7; i++) {
							// The arrow spans the last quarter-gutter before the right padding
							// and, vertically, from a third to two thirds of the row, with its
							// point at the middle.
							float leftLineX = canvasWidth - 2.0f * (dayTextWidth / 4)
									- getPaddingRight();
							float rightLineX = canvasWidth - (dayTextWidth / 4)
									- getPaddingRight();

									float leftLineY = topMargin + i * dayHeight
							+ (dayHeight / 3.0f);
							float rightLineY = topMargin + i * dayHeight
							+ (dayHeight / (3.0f / 2.0f));
							float smallLineVerticalY = (leftLineY + rightLineY) / 2.0f;
							// upper edge of the arrow
							canvas.drawLine(leftLineX, leftLineY, rightLineX,
									smallLineVerticalY, dividerPaint);

							// lower edge of the arrow
							canvas.drawLine(leftLineX, rightLineY, rightLineX,
									smallLineVerticalY, dividerPaint);

							// vertical line
							canvas.drawLine(leftLineX, leftLineY, leftLineX,
									rightLineY, dividerPaint);
						}


                        // set time indicator
						if ((program == null && !drawSelfLearning) || (selfLearningProgram == null && drawSelfLearning) || (showDhw && customProgram == null && showCustomDhw)) {
							postInvalidate();
							return;
						}

						// Example: 13:30 with hourWidth 31.67 and dayTextWidth 120 gives x = 120 +
						// 13.5 × 31.67 ≈ 547.5.
						float indicatorX = dayTextWidth + currentHour
								* hourWidth + (currentMinute / 60f) * hourWidth;
						canvas.drawLine(indicatorX, topMargin, indicatorX,
								viewHeight - topMargin, timeIndicatorPaint);

						// draw temperatures
						if (drawSelfLearning) {
                            // Data is drawn only for a full schedule; otherwise the grid and time
                            // indicator are all that is shown, and selfLearningDrawn stays false
                            // so that a later redraw can try again.
                            if (selfLearningProgram.isFull())
							{
								drawSelfLearningProgram(canvas, canvasWidth,
										hourWidth, dayTextWidth);
								selfLearningDrawn = true;
							}
                        } else {
                            if (program.isFull()) {
                                drawProgram(canvas, canvasWidth, hourWidth,
                                        dayTextWidth);
                            }
                        }

						postInvalidate();
					} catch (Exception e) {
						Logger.debug(TAG,"PrepareThread in ProgramView stopped");
					}
				}
			});
			drawThread.start();
		}
	}

	private void drawProgram(Canvas canvas, int canvasWidth, float hourWidth, float dayTextWidth)
	{
		// For each day
		for (int j = 0; j < 7; j++) {

			// Each row's bar list starts with the last enabled point of the nearest earlier day
			// that has points, which gives the temperature running at midnight, and ends with
			// endSegment at 1440.
			int previousDaycode = program.findPreviousDayWithPoints(WeekProgram.NEXT_DAY_CODES[j]);
			List<SwitchPoint> dayProgram = program.getEnabledPointsForDay(WeekProgram.NEXT_DAY_CODES[j]);
			List<SwitchPoint> previousDayProgram = program.getEnabledPointsForDay(previousDaycode);
			if (previousDayProgram.size() == 0)
				previousDayProgram.add(startSegment);
			
			// Example: points at 360 and 1320 with a carried-over point give bars 0–360 in the
			// carried point's colour, 360–1320, and 1320–1440.
			dayProgram.add(0, previousDayProgram.get(previousDayProgram.size() - 1));
			dayProgram.add(endSegment);
			// draw bars for each section of the temperature profile
			for (int i = 1; i < dayProgram.size(); i++) {
				SwitchPoint last = dayProgram.get(i - 1), next = dayProgram.get(i);
				float offsetLeft = (last.minutesOfDay / 60.0f) * hourWidth + dayTextWidth;
				float offsetRight = (next.minutesOfDay / 60.0f) * hourWidth;
				// The first bar always begins at the grid's left edge, whatever minute the
				// carried-over point had on its own day.
				if (i == 1)
					offsetLeft = dayTextWidth;

				// Each bar takes the colour of the point that starts it; setProgram calls
				// applyColors so that colorRes is filled in.
				barPaint.setColor(ContextCompat.getColor(getContext(), last.colorRes));

				float barHeight = (dayHeight / 3.5f);

				// check if current time is in current slot
				boolean isCurrentSlot = false;
				int currentMinutesOfDay = currentHour * 60 + currentMinute;
				// The first slot counts from minute 0. A slot includes its start minute and
				// excludes its end minute.
				int lastMinutes = (i == 1) ? 0 : last.minutesOfDay;
				// Example: 08:00 is minute 480, which falls in a 360–1320 slot, so on today's row
				// that bar becomes taller (dayHeight / 2) and shows the temperature.
				if(j==toRowIndex(currentDay) && currentMinutesOfDay >= lastMinutes && currentMinutesOfDay < next.minutesOfDay) {
					barHeight = dayHeight/ 2;
					isCurrentSlot = true;
				}

				// This is the top edge of the bar, chosen so the bar's middle sits at a third of
				// the row with hot water or at half the row without.
				float barCenterY = i == 1 ? (topMargin + dayHeight * j)
						+ (dayHeight / (showDhw?3:2)) - barHeight / 2.0f
						: (topMargin + dayHeight * j) + (dayHeight / (showDhw?3:2))
								- barHeight / 2.0f;
				barRect.left = offsetLeft;
				barRect.top = barCenterY;
				barRect.right = offsetRight + dayTextWidth;
				barRect.bottom = barCenterY + barHeight;

				dhwRect.left = offsetLeft;
				dhwRect.top = barCenterY;
				// Spans the same horizontal range as the bar; the strip's vertical position is set
				// later, only where it is drawn.
				dhwRect.right = offsetLeft + (offsetRight + dayTextWidth-offsetLeft);
				dhwRect.bottom = barCenterY + barHeight;

				float centerX = barRect.left + (barRect.right - barRect.left) / 2.0f;
				float barWidth = barRect.right - barRect.left;

				canvas.drawRoundRect(barRect, cornerRadius, cornerRadius, barPaint);

				boolean squarePath = false;
				// square the inner corners; a single bar for the whole day is drawn fully square
				if (i != 1 || i != dayProgram.size() - 1) {
					if (i == 1) {
						barRect.right = barRect.right - (barRect.right - barRect.left) / 2.0f;
						squarePath = true;
					} else if (i == dayProgram.size() - 1) {
						barRect.left = barRect.left + (barRect.right - barRect.left) / 2.0f;
						squarePath = true;
					}
				} else {
					squarePath = true;
				}
				if (squarePath)
					canvas.drawRoundRect(barRect, 0.0f, 0.0f, barPaint);

				// only draw center text if current time in slot
				if (isCurrentSlot) {
					// Tries the text with its unit, then without it; the text is drawn only if it
					// is narrower than the bar, and its baseline is half a text height above the
					// bar's bottom.
					String text = last.temperature.formatWithUnit(temperature);
					float textWidth = tempTextPaint.measureText(text);
					boolean enoughSpace = textWidth < barWidth ? true : false;
					if (!enoughSpace) {
						text = last.temperature.format(temperature);
						textWidth = tempTextPaint.measureText(text);
						enoughSpace = textWidth < barWidth ? true : false;
					}
					// draw text if enough space to show it
					if (enoughSpace)
						canvas.drawText(text,
								centerX - textWidth / 2.0f,
								barRect.top + barHeight - tempTextHalfHeight,
								tempTextPaint);
				}
				// A thin strip at two thirds of the row height, dayHeight / 10 tall, under each
				// bar: cold for night or absence points when the matching flag is set, hot
				// otherwise.
				if (showDhw && !showCustomDhw) {
					dhwRect.top = topMargin + j*dayHeight + (dayHeight/1.5f);
					dhwRect.bottom = dhwRect.top + (dayHeight/10f);
					if ((dhwOffNight && last.index == 0)
							|| dhwOffAbsence && last.index == 2)
						canvas.drawRect(dhwRect, coldPaint);
					else
						canvas.drawRect(dhwRect, hotPaint);
				}
			}
		}
		// Custom hot-water mode paints every row cold first and then paints each slot hot; for
		// example, start 360 and end 480 with hourWidth 31.67 cover x ≈ 310 to 373.3.
		if (showDhw && showCustomDhw && customProgram != null) {
			for (int i=0;i<7;i++){
				dhwRect.left = dayTextWidth;
				dhwRect.right = canvasWidth - dayTextWidth;
				dhwRect.top = topMargin + i*dayHeight + (dayHeight/1.5f);
				dhwRect.bottom = dhwRect.top + (dayHeight/10f);
				canvas.drawRect(dhwRect, coldPaint);
			}
			for (ScheduleSlot slot : customProgram.entries) {
				// Each slot's zone is turned into a day code and then into a row, so slots for any
				// day can arrive in any order.
				int j = toRowIndex(WeekProgram.parseDayCode(slot.zone));
				dhwRect.left = (slot.start / 60.0f) * hourWidth + dayTextWidth;
				dhwRect.right = (slot.end / 60.0f) * hourWidth + dayTextWidth;
				dhwRect.top = topMargin + j*dayHeight + (dayHeight/1.5f);
				dhwRect.bottom = dhwRect.top + (dayHeight/10f);
				canvas.drawRect(dhwRect, hotPaint);
			}
		}
	}


    // Draws the trend of the self-learning schedule in the program graph
	private void drawSelfLearningProgram(Canvas canvas, int canvasWidth, float hourWidth, float dayTextWidth) {

        DaySchedule[] dayPrograms = selfLearningProgram.getDaysMondayFirst();

        TemperatureValue maxTemp = selfLearningProgram.getMaxTemperature();
        TemperatureValue minTemp = selfLearningProgram.getMinTemperature();
        TemperatureValue tempDiff = FixedTemperature.ofValue(maxTemp.getValue()-minTemp.getValue());
        // Pixels per degree over half of the row (a third with hot water). Example: max 22, min 18
        // and dayHeight 86 give 43 / 4 = 10.75 px per degree; a zero range gives 0, which puts
        // every dot in the middle of the row.
        float dayHeightTempDiff = tempDiff.getValue() > 0 ? dayHeight/(showDhw?3:2)/tempDiff.getValue() : 0;

        // iterate over all days
        for (int j=0 ; j<dayPrograms.length; j++) {
            TemperatureRange[] tempRanges = UiHelper.buildTemperatureRanges(dayPrograms[j].getPoints());

			// draw all points of this day
            for (int k = 0; k < 144; k++) {
                SchedulePoint pk = dayPrograms[j].getPoint(k);
                float centerY = (dayHeightTempDiff == 0) ?
                        (topMargin + dayHeight * j) + dayHeight / 2.0f :
                        (topMargin + dayHeight * j) + (UiHelper.dpToPx(10) + (maxTemp.getValue() - pk.temperature.getValue()) * dayHeightTempDiff);
                float offsetLeft = (pk.minutes / 60.0f) * hourWidth + dayTextWidth + (UiHelper.dpToPx(2) / 2f);
                // The dot's colour comes from the temperature range that contains the point, built
                // from the same day's points.
                TemperatureRange currRange = UiHelper.findTemperatureRange(pk, tempRanges);
                barPaint.setColor(getContext().getResources().getColor(currRange.slot));
                canvas.drawCircle(offsetLeft, centerY, UiHelper.dpToPx(2), barPaint);
            }
        }
			// Same custom hot-water strips as in drawProgram, so both modes show them the same
			// way.
			if (showDhw && showCustomDhw && customProgram != null) {
				for (int i = 0; i < 7; i++) {
					dhwRect.left = dayTextWidth;
					dhwRect.right = canvasWidth - dayTextWidth;
					dhwRect.top = topMargin + i * dayHeight + (dayHeight / 1.5f);
					dhwRect.bottom = dhwRect.top + (dayHeight / 10f);
					canvas.drawRect(dhwRect, coldPaint);
				}
				for (ScheduleSlot slot : customProgram.entries) {
					int j = toRowIndex(WeekProgram.parseDayCode(slot.zone));
					dhwRect.left = (slot.start / 60.0f) * hourWidth + dayTextWidth;
					dhwRect.right = (slot.end / 60.0f) * hourWidth + dayTextWidth;
					dhwRect.top = topMargin + j * dayHeight + (dayHeight / 1.5f);
					dhwRect.bottom = dhwRect.top + (dayHeight / 10f);
					canvas.drawRect(dhwRect, hotPaint);
				}
			}
    }

	/**
	 * Creates the highlight bitmap at the view's current size on first use; pressing paints one
	 * row onto it, and releasing replaces it with a new transparent bitmap to clear the highlight.
	 */
	private void updateSelection() {
		if (selectionBitmap == null)
			selectionBitmap = Bitmap.createBitmap(getWidth(), getHeight(),
					Bitmap.Config.ARGB_8888);
		if (pressed) {
			Canvas canvas = new Canvas(selectionBitmap);
			// offsetLeft here is the top y of the selected row.
			float offsetLeft = topMargin + selectedDay * dayHeight;
			canvas.drawRect(getPaddingLeft(), offsetLeft, getWidth()
					- getPaddingRight(), offsetLeft + dayHeight, selectionPaint);
		} else
			selectionBitmap = Bitmap.createBitmap(getWidth(), getHeight(),
					Bitmap.Config.ARGB_8888);
		postInvalidate();
	}


	/**
	 * With the programs cleared, the next render stops after the grid, unless self-learning mode
	 * has its own schedule.
	 */
	public void clearProgram() {
		this.program = null;
        this.customProgram = null;
		redraw();
	}

    public void setShowCustomDhw(boolean show) {
        showCustomDhw = show;
        redraw();
    }

	/**
	 * program must not be null, since applyColors runs on it at once; the colours are applied
	 * before redraw so that the bars can use them.
	 */
	public void setProgram(WeekProgram program, int currentDay,
                           int currentHour, int currentMinute, float currentTemperature) {
		this.program = program;
		this.program.applyColors(getContext());
		this.currentDay = currentDay;
		this.currentHour = currentHour;
		this.currentMinute = currentMinute;
		this.temperature = currentTemperature;
		redraw();
	}

	public void setSelfLearningProgram(WeekSchedule selfLearningProgramWeek,
									   int currentHour, int currentMinute,
									   float currentTemperature) {
		
		// An equal schedule is ignored entirely, including its new time and temperature; a
		// different one clears selfLearningDrawn so that redraw is allowed through. currentDay is
		// left unchanged.
		if (selfLearningProgram == null || !selfLearningProgram.equals(selfLearningProgramWeek)) {
			this.selfLearningProgram = selfLearningProgramWeek;
			this.currentHour = currentHour;
			this.currentMinute = currentMinute;
			this.temperature = currentTemperature;
			selfLearningDrawn = false;
			
			redraw();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Paints the background, then the selection highlight, then the rendered content on top,
		// so the highlight shows only where contentBitmap is transparent.
		super.onDraw(canvas);

		// background first!
		canvas.drawRect(0, 0, getWidth(), getHeight(), backgroundPaint);

		if (selectionBitmap != null)
			canvas.drawBitmap(selectionBitmap, 0, 0, null);
		if (contentBitmap != null)
			canvas.drawBitmap(contentBitmap, 0, 0, null);

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A touch-down outside the grid's vertical range returns false, so this gesture is not
		// tracked further.
		if(!isClickable())
			return false;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// check if touch on day
			if (event.getY() > topMargin
					&& event.getY() < viewHeight - topMargin) {
				pressed = true;
				// Example: y = 200 with topMargin 49 and dayHeight 86 gives floor(151 / 86) = row
				// 1.
				selectedDay = ((int) Math.floor((event.getY() - topMargin)
						/ dayHeight));
				updateSelection();
				return true;
			}
			return false;

		case MotionEvent.ACTION_MOVE:
			// check if move out of border
			if ((int) Math.floor((event.getY() - topMargin) / dayHeight) != selectedDay) {
				pressed = false;
				updateSelection();
				return false;
			}
			return true;

		case MotionEvent.ACTION_UP:
			// Reports the row only if the press is still active, then clears the highlight.
			if (pressed) {
				if (dayClickListener != null)
					dayClickListener.onDayClick(selectedDay);
				pressed = false;
				updateSelection();
				return true;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			pressed = false;
			updateSelection();
			return true;
		}
		return false;
	}

    public void setCustomProgram(ScheduleManager program) {
        customProgram = program;
		redraw();
    }

	public void setDhwOffAbsence(boolean value) {
		dhwOffAbsence = value;
		redraw();
	}

	public void setDhwOffNight(boolean value) {
		dhwOffNight = value;
		redraw();
	}

	/**
	 * Switches between bars and the dotted trend; the next render picks the matching schedule.
	 */
	public void setDrawProgramAsSelfLearning(boolean drawAsSelfLearning) {
		drawSelfLearning = drawAsSelfLearning;
		redraw();
	}

	/**
	 * Sets the guard directly without redrawing; setting it to false lets the next redraw render
	 * the self-learning schedule again.
	 */
	public void setIsSLProgramDrawn(boolean drawn) {
		selfLearningDrawn = drawn;
	}

	public void setOnDayClickListener(OnDayClickListener listener) {
		dayClickListener = listener;
	}

	public void setShowDhw(boolean showDhw) {
		this.showDhw = showDhw;
		redraw();
	}

	/**
	 * Day code 1 goes to the last row (6), and codes 2–7 go to rows 0–5; for example, 4 gives 2.
	 * For rows 0–6 this undoes toCalendarDay.
	 */
	public static int toRowIndex(int dayCode) {
		if(dayCode==1)
			return 6;
		return dayCode-2;
	}

	/**
	 * Maps rows 0–5 to codes 2–7 and row 6 to code 1; any other index gives -1.
	 */
	public static int toCalendarDay(int index) {
		switch (index) {
			case 0:
				return 2;
			case 1:
				return 3;
			case 2:
				return 4;
			case 3:
				return 5;
			case 4:
				return 6;
			case 5:
				return 7;
			case 6:
				return 1;

			default:
				return -1;
		}
	}

}
