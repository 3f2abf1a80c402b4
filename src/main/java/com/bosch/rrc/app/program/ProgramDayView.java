/*
 * Draws one day of a heating program on a 24-hour grid, with five temperature labels on each side,
 * an optional hot water row underneath and a current time line. In program mode, setProgramData
 * builds the list of bars from the previous day's last enabled point followed by the day's enabled
 * points, and computeTemperatureScale turns their temperatures into the labels and into
 * maxTemperature and temperatureRange, which map a temperature to a y position. In self learning
 * mode, drawSelfLearningProgram works out its own scale while drawing and plots schedule points as
 * dots. onDraw takes the margins and row height from the current size, draws the shared
 * background, and then hands off to one of the two mode painters. invalidate is overridden so that
 * every setter also rebuilds the program scale.
 */
package com.bosch.rrc.app.program;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.bosch.rrc.app.schedule.DaySchedule;
import com.bosch.rrc.app.schedule.ScheduleManager;
import com.bosch.rrc.app.schedule.ScheduleSlot;
import com.bosch.rrc.app.schedule.SchedulePoint;
import com.bosch.rrc.app.schedule.SwitchPoint;
import com.bosch.rrc.app.schedule.TemperatureRange;
import com.bosch.rrc.app.schedule.WeekProgram;
import com.bosch.rrc.app.util.UiHelper;
import com.bosch.rrc.wear.library.defaults.DefaultValues;
import com.bosch.rrc.wear.library.model.temperature.FixedTemperature;
import com.bosch.rrc.wear.library.model.temperature.TemperatureValue;
import com.bosch.tt.bosch.control.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * The view for displaying time temperature "switchpoints" for a single day.
 */
public class ProgramDayView extends View {
    //Computed from the view size in onDraw
    private float segmentHeight;
    /**
     * 10% of the view height, set in onDraw and read by both painters, so it is 0 until the first
     * draw.
     */
    private float verticalMargin;

    private WeekProgram programData;
    /**
     * Index 0 holds the point carried over from the previous day, followed by this day's enabled
     * points in the order returned.
     */
    private List<SwitchPoint> programSegments;

    private SwitchPoint lowestTempSegment;
    private SwitchPoint highestTempSegment;
    private Paint backgroundPaint;
    private Paint gridPaint;

    /**
     * Half the pixel height of a digit, used to centre text vertically on a line.
     */
    private int hourTextHalfHeight;
    private int tempTextHalfHeight;

    private Paint hourTextPaint;
    private Paint tempTextPaint;

    private Paint segmentPaint;
    /**
     * Top of the scale in degrees, which is the top label plus half a step; together with
     * temperatureRange it maps temperatures onto the rows. Each mode overwrites both values.
     */
    private float maxTemperature;
    private float temperatureRange;
    /**
     * Copied from getHeight in onDraw; the painters use it to compute the usable height.
     */
    private int viewHeight;
    private int cornerRadius;
    private RectF rectangle;
    /**
     * The five label values, in descending order, so index 0 belongs to the top row.
     */
    private List<Integer> temperatures;

    private Paint themePaint;
    private Paint timeIndicatorPaint;

    /**
     * A Calendar day constant, compared with today's DAY_OF_WEEK and with the days decoded from
     * slot zones.
     */
    private int dayOfWeek;
    /**
     * Hour and minute at which the time indicator is drawn on the day that matches today.
     */
    private int switchHour;
    private int switchMinute;

    //Schedule drawn in self learning mode
    private DaySchedule schedule;
    //If it's a self learning view
    private boolean drawProgramAsSelfLearning;

    /**
     * Hot water slots. The slot row and its tap icons are drawn only when this is set and showDhw
     * is true.
     */
    private ScheduleManager customProgram;
    private Bitmap dhwTapBitmap;
    private RectF dhwTapRect;
    private Paint highlightedPaint;
    private Paint normalPaint;
    private RectF highlightRect;
    /**
     * Reserves a sixth row below the five temperature rows for hot water.
     */
    private boolean showDhw = true;
    /**
     * True: onDraw paints the hot water row from the customProgram slots. False:
     * drawProgramSegments colors it segment by segment.
     */
    private boolean activeDhw = false;
    /**
     * When set, segments with index 2 get the highlighted (dhw_cold) color in the hot water row;
     * dhwOffNight does the same for index 0.
     */
    private boolean dhwOffAbsence = true;
    private boolean dhwOffNight = true;

    private boolean dirty = false;
    private int selectedSegment = -1;

    /**
     * Constructor.
     */
    public ProgramDayView(Context context) {
        super(context);
        initPaints();
    }

    private void computeTemperatureScale() {
        List<TemperatureValue> segmentTemps = new ArrayList<>();
        // Stays empty until setProgramData runs. After that the list always holds at least the
        // prefixed point, so max and min never get an empty list.
        if (programSegments == null) return;
        for (SwitchPoint point : programSegments) {
            segmentTemps.add(point.temperature);
        }
        TemperatureValue maxTemp = Collections.max(segmentTemps);
        TemperatureValue minTemp = Collections.min(segmentTemps);
        // Extremes are widened to whole degrees, for example 16.5 and 21.0 become 16 and 21.
        int decentopMax = (int) Math.ceil(maxTemp.roundToTenth());
        int decentopMin = (int) Math.floor(minTemp.roundToTenth());
        // Four equal steps cover the five labels, rounded up. For 16 to 21: ceil(5 / 4) = 2.
        int stepValue = (int) Math.ceil((decentopMax - decentopMin) / 4.0f);

        // A flat program gives a step of 0, which is raised to 1. A flat day below 18, for example
        // 15, then gets labels 15 to 19, with the bar on the bottom label.
        if (stepValue == 0) {
            stepValue = 1;
            //Flat program at 18 degrees or more: start the scale 4 degrees lower
            if (maxTemp.compareTo(FixedTemperature.ofValue(18.0f)) >= 0)
                decentopMin -= FixedTemperature.ofValue(4.0f).roundToTenth();
        }

        temperatures = new ArrayList<>();

        int aux = 0;
        // Builds min, min+step, and so on. For 16 with step 2 this gives 16, 18, 20, 22, 24.
        for (int i = 0; i < 5; i++) {
            if (i == 0) aux = decentopMin;
            else aux += stepValue;
            temperatures.add(aux);
        }
        // Sorted in reverse so index 0 is the top row, matching the top-to-bottom drawing loop.
        Collections.sort(temperatures, Collections.reverseOrder());

        maxTemperature = Collections.max(temperatures);
        // Half a step of padding above the top label and below the bottom one makes
        // temperatureRange exactly five steps, so each step fills one row and labels sit at row
        // centres. Example: max 24 + 1 = 25, range 25 - 16 + 1 = 10.
        float stepAdjust = (stepValue / 2.0f);
        maxTemperature += stepAdjust;
        temperatureRange = maxTemperature - Collections.min(temperatures) + stepAdjust;
    }

    private void initPaints() {
        backgroundPaint = new Paint();
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setColor(getResources().getColor(R.color.program_background));
        backgroundPaint.setStyle(Paint.Style.FILL);

        gridPaint = new Paint();
        gridPaint.setColor(getResources().getColor(R.color.program_grid));

        hourTextPaint = new Paint();
        hourTextPaint.setColor(getResources().getColor(R.color.program_text));
        hourTextPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.program_week_hours));
        hourTextPaint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        hourTextPaint.setAntiAlias(true);
        Rect dim = new Rect();
        // Measures only the first character "1", giving the height of a single digit.
        hourTextPaint.getTextBounds(String.valueOf(10), 0, 1, dim);
        hourTextHalfHeight = dim.height() / 2;

        tempTextPaint = new Paint();
        tempTextPaint.setColor(getResources().getColor(R.color.program_text));
        tempTextPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.program_day_temperature));
        tempTextPaint.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));
        tempTextPaint.setAntiAlias(true);

        Rect dim2 = new Rect();
        tempTextPaint.getTextBounds("15", 0, 1, dim2);
        tempTextHalfHeight = dim2.height() / 2;

        segmentPaint = new Paint();
        segmentPaint.setAntiAlias(true);

        lowestTempSegment = new SwitchPoint();
        lowestTempSegment.temperature.setValue(17.0f);
        lowestTempSegment.enabled = true;
        lowestTempSegment.colorRes = R.color.lowest_temp;

        highestTempSegment = new SwitchPoint();
        highestTempSegment.enabled = true;
        highestTempSegment.minutesOfDay = 1440;

        rectangle = new RectF();
        highlightRect = new RectF();

        themePaint = new Paint();
        themePaint.setColor(getResources().getColor(R.color.theme_color));

        timeIndicatorPaint = new Paint();
        timeIndicatorPaint.setColor(getResources().getColor(R.color.program_time_indicator));
        timeIndicatorPaint.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.program_week_time_indicator_width));

        cornerRadius = getResources().getDimensionPixelSize(R.dimen.program_week_corner_switchpoint);

        highlightedPaint = new Paint();
        highlightedPaint.setColor(getResources().getColor(R.color.dhw_cold));
        normalPaint = new Paint();
        normalPaint.setColor(getResources().getColor(R.color.dhw_hot));
        dhwTapBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dhw_tap_dayoverview);
        dhwTapRect = new RectF();
    }

    /**
     * Draws temp line + program segments.
     *
     * @param canvas           the main canvas we got in the overriden ProgramDayView's onDraw
     * @param horizontalHourWidth the width of every hour rectangle
     * @param horizontalMargin    the horizontal space on the right and the left side of the view's control.
     * @param width            the view's width
     */
    public void drawProgramSegments(final Canvas canvas, float horizontalHourWidth, float horizontalMargin, int width) {
        // The labels come from the program's scale, so nothing is drawn before setProgramData.
        if (programData == null) return;

        /* draw lines and temps first */
        for (int i = 0; i < 5; i++) {
            // Label i goes in the centre of row i, and the unit comes from the default
            // temperature.
            String textTemp = temperatures.get(i) + " " + DefaultValues.getDefaultTemperature().getUnit();
            float len = hourTextPaint.measureText(textTemp);
            // Centred in the left margin, with the right label mirrored from the right edge. Each
            // label gets a short tick that runs into the grid.
            canvas.drawText(textTemp, (horizontalMargin / 2) - len / 2, verticalMargin + (segmentHeight / 2) + tempTextHalfHeight + (segmentHeight * i), tempTextPaint);
            canvas.drawLine(horizontalMargin - (horizontalMargin - len) / 4, verticalMargin + (segmentHeight / 2) + (segmentHeight * i), horizontalMargin, verticalMargin + (segmentHeight / 2) + (segmentHeight * i), gridPaint);
            canvas.drawText(textTemp, width - (horizontalMargin / 2) - len / 2, verticalMargin + (segmentHeight / 2) + tempTextHalfHeight + (segmentHeight * i), tempTextPaint);
            canvas.drawLine(width - horizontalMargin, verticalMargin + (segmentHeight / 2) + (segmentHeight * i), (float) width - horizontalMargin + (horizontalMargin - len) / 4, verticalMargin + (segmentHeight / 2) + (segmentHeight * i), gridPaint);
        }

        // A 1-based counter, so programSegments.get(currentIndex) is the following point. It is
        // null for the last point.
        int currentIndex = 1;
        for (SwitchPoint point : programSegments) {
            SwitchPoint nextPoint = null;
            if (currentIndex != programSegments.size()) {
                nextPoint = programSegments.get(currentIndex);
            }

            // Minutes become x, for example 390 minutes = 6.5 hour columns past the left margin.
            float startMinutes = ((float) point.minutesOfDay / 60) * horizontalHourWidth + horizontalMargin;
            // The margin is added at the right edge below. For the last bar this gives width -
            // horizontalMargin, the right edge of the grid.
            float endMinutes = nextPoint != null ?
                    ((float) nextPoint.minutesOfDay / 60) * horizontalHourWidth :
                    width - horizontalMargin * 2;

            boolean roundLeft = false;
            boolean roundRight = nextPoint == null;

            // The first bar is the point carried over from the previous day, so its own time is
            // ignored and it starts at the left edge of the grid.
            if (currentIndex == 1) {
                startMinutes = horizontalMargin;
                roundLeft = true;
            }

            segmentPaint.setColor(ContextCompat.getColor(getContext(), point.colorRes));

            float rectHalfHeight = segmentHeight / 3;
            // Excludes the hot water row. Example: a usable height of 500, range 10, max 25 and a
            // temperature of 21 give (25 - 21) * 50 = 200 plus the margin, minus half the bar
            // thickness so the bar is centred.
            float usableHeight = viewHeight - verticalMargin * 2 - (showDhw ? segmentHeight : 0);
            float top = usableHeight / temperatureRange * (maxTemperature - point.temperature.roundToTenth()) + verticalMargin - rectHalfHeight / 2;

            rectangle.left = startMinutes;
            rectangle.top = top;
            rectangle.right = endMinutes + horizontalMargin;
            rectangle.bottom = top + rectHalfHeight;
            canvas.drawRoundRect(rectangle, cornerRadius, cornerRadius, segmentPaint);

            // The horizontal span is copied before rectangle is halved below; the vertical bounds
            // come from onDraw, which runs first.
            highlightRect.left = rectangle.left;
            highlightRect.right = rectangle.right;

            /* Redraw the inner half of the first and last segments (or a single segment) with square corners */
            boolean roundBoth = roundLeft && roundRight;
            if (!roundBoth) {
                if (roundLeft) {
                    rectangle.right = rectangle.right - (rectangle.right - rectangle.left) / 2;
                    roundRight = true;
                } else if (roundRight) {
                    rectangle.left = rectangle.left + (rectangle.right - rectangle.left) / 2;
                    roundLeft = true;
                }
            }

            // Reached only when exactly one end flag was set at first, meaning the first or last
            // of several bars. That halved rectangle is drawn again with zero radius. Middle bars
            // skip this.
            if (roundLeft && roundRight) {
                canvas.drawRoundRect(rectangle, 0, 0, segmentPaint);
            }

            // The bar's time span in the hot water row is colored by its point index and the two
            // off flags.
            if (showDhw && !activeDhw) {
                if ((dhwOffNight && point.index == 0) || (dhwOffAbsence && point.index == 2)) {
                    canvas.drawRect(highlightRect, highlightedPaint);
                } else {
                    canvas.drawRect(highlightRect, normalPaint);
                }
            }

            currentIndex++;
        }
    }

    /**
     * Switches the hot water row between the slot-based painting in onDraw and the per-segment
     * painting.
     */
    public void setHighlightActive(boolean newValue) {
        activeDhw = newValue;
        invalidate();
    }


    /**
     * Sets the week program whose enabled switch points are drawn for the given day.
     *
     * @param weekProgram The week program.
     * @param dayOfWeek   Day of the week as a {@link Calendar} day.
     */
    public void setProgramData(final WeekProgram weekProgram, int dayOfWeek, int switchHour, int switchMin) {
        this.programData = weekProgram;
        programData.applyColors(getContext());
        this.dayOfWeek = dayOfWeek;
        this.switchHour = switchHour;
        this.switchMinute = switchMin;
        // The previous day's last enabled point is put in front, so the day starts at the
        // temperature that is in force at midnight.
        int previousWithPoints = this.programData.findPreviousDayWithPoints(this.dayOfWeek);
        List<SwitchPoint> previousPoints = this.programData.getEnabledPointsForDay(previousWithPoints);
        if (previousPoints.size() == 0) {
            //if previous day has no program, use a fake point at 17 degrees
            previousPoints.add(lowestTempSegment);
        }
        this.programSegments = this.programData.getEnabledPointsForDay(dayOfWeek);
        this.programSegments.add(0, previousPoints.get(previousPoints.size() - 1));

        // This sets up the scale before the first draw; invalidate below computes it again in
        // program mode.
        computeTemperatureScale();

        setWillNotDraw(false);
        invalidate();
    }

    //Data drawn when drawProgramAsSelfLearning is set
    public void setSelfLearningProgram(DaySchedule schedule, int dayOfWeek, int switchHour, int switchMinute) {
        this.schedule = schedule;
        this.dayOfWeek = dayOfWeek;
        this.switchHour = switchHour;
        this.switchMinute = switchMinute;
        setWillNotDraw(false);
        invalidate();
    }

    /**
     * Draws temperature labels and the self learning schedule points.
     *
     * @param canvas           the main canvas we got in the overriden ProgramDayView's onDraw
     * @param horizontalHourWidth the width of every hour rectangle
     * @param horizontalMargin    the horizontal space on the right and the left side of the view's control.
     * @param width            the view's width
     */
    public void drawSelfLearningProgram(final Canvas canvas, float horizontalHourWidth, float horizontalMargin, int width) {
        // The labels come from the schedule, so nothing is drawn before setSelfLearningProgram.
        if (schedule == null) return;

        // Extremes widened to whole degrees. Equal extremes are spread to one degree so the step
        // below is at least 1.
        float min = (float) Math.floor(schedule.getMinTemperature().roundToTenth());
        float max = (float) Math.ceil(schedule.getMaxTemperature().roundToTenth());
        if (max == min) {
            max += 1;
        }
        // Example: min 16 and max 22 give ceil(6 / 4) = 2, bestMax 24, and bestMin 16 - round(1) =
        // 15. The spare headroom is shared above and below.
        float dTemp = (float) Math.ceil((max - min) / 4);
        float bestMax = min + dTemp * 4;
        float bestMin = min - Math.round((bestMax - max) / 2);
        //Half a step of padding above the top label
        maxTemperature = dTemp * 4 + bestMin + (dTemp / 2f);
        temperatureRange = maxTemperature - bestMin + (dTemp / 2f);

        /* draw lines and temps first */
        for (int i = 0; i < 5; i++) {
            // Truncated to whole degrees: 15, 17, 19, 21, 23 in the example.
            int temp = (int) (bestMin + (i * dTemp));
            String textTemp = (temp) + " " + DefaultValues.getDefaultTemperature().getUnit();
            float len = hourTextPaint.measureText(textTemp);
            // The text row is 4 - i, so the lowest value sits at the bottom. The ticks use i
            // because they are the same on all five rows.
            canvas.drawText(textTemp, (horizontalMargin / 2) - len / 2, verticalMargin + (segmentHeight / 2) + tempTextHalfHeight + (segmentHeight * (4 - i)), tempTextPaint);
            canvas.drawLine(horizontalMargin - (horizontalMargin - len) / 4, verticalMargin + (segmentHeight / 2) + (segmentHeight * i), horizontalMargin, verticalMargin + (segmentHeight / 2) + (segmentHeight * i), gridPaint);
            canvas.drawText(textTemp, width - (horizontalMargin / 2) - len / 2, verticalMargin + (segmentHeight / 2) + tempTextHalfHeight + (segmentHeight * (4 - i)), tempTextPaint);
            canvas.drawLine(width - horizontalMargin, verticalMargin + (segmentHeight / 2) + (segmentHeight * i), (float) width - horizontalMargin + (horizontalMargin - len) / 4, verticalMargin + (segmentHeight / 2) + (segmentHeight * i), gridPaint);
        }

        TemperatureRange[] ranges = UiHelper.buildTemperatureRanges(schedule.getPoints());
        // Pixels per degree over the height left after the margins and the hot water row.
        float pixelsPerDegree = (viewHeight - verticalMargin * 2 - (showDhw ? segmentHeight : 0)) / temperatureRange;
        // Reads indices 0 to 143, so the schedule must supply that many points. Each point is
        // placed by its own minutes value.
        for (int i = 0; i < 144; i++) {
            SchedulePoint point = schedule.getPoint(i);
            // Measured down from maxTemperature. Example: 50 px per degree with max 24 puts 20
            // degrees 200 px below the top margin.
            float top = (maxTemperature - point.temperature.roundToTenth()) * pixelsPerDegree;
            float x = point.minutes / 60f * horizontalHourWidth + horizontalMargin + UiHelper.dpToPx(3) / 2;
            float y = top + verticalMargin;
            // Each dot takes the color resource held in the slot of the temperature range that
            // contains it.
            segmentPaint.setColor(getResources().getColor(UiHelper.findTemperatureRange(point, ranges).slot));
            canvas.drawCircle(x, y, UiHelper.dpToPx(3), segmentPaint);
        }
    }

    @Override
    public void invalidate() {
        // Only program mode rebuilds its scale here; self learning mode builds its scale on every
        // draw.
        if (!drawProgramAsSelfLearning) {
            computeTemperatureScale();
        }
        super.invalidate();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        final int width = getWidth();
        // Stored so the mode painters, called later in this method, use the current height.
        final int height = viewHeight = getHeight();

        canvas.drawRect(0, 0, width, height, backgroundPaint);

        // Margins are 12% and 10% of the size. Example: a height of 600 gives a margin of 60 and
        // 480 px of content, which makes rows 80 px tall with the hot water row or 96 px without.
        float hMargin = 0.12f;
        float vMargin = 0.10f;

        float horizontalMargin = width * hMargin;
        verticalMargin = height * vMargin;
        segmentHeight = (height - verticalMargin * 2) / (5 + ((showDhw) ? 1 : 0));

        float horizontalHourWidth = (width - horizontalMargin * 2) / 24;

        //Horizontal grid lines
        for (int i = 0; i <= 5 + (showDhw ? 1 : 0); i++) {
            canvas.drawLine(getPaddingLeft(), verticalMargin + segmentHeight * i, width - getPaddingRight(), verticalMargin + segmentHeight * i, gridPaint);
        }
        for (int i = 0; i <= 24; i++) {
            canvas.drawLine(horizontalMargin + (horizontalHourWidth * i), verticalMargin, horizontalMargin + horizontalHourWidth * i, height - verticalMargin, gridPaint);
        }

        // In 12-hour mode, AM is drawn over the left margin and PM over the right margin, at both
        // the top and the bottom.
        if (!DefaultValues.getDefaultTime().isFormat24Hour()) {
            float wa = hourTextPaint.measureText("AM") / 2;
            canvas.drawText("AM", horizontalMargin / 2 - wa, verticalMargin - hourTextHalfHeight, hourTextPaint);
            canvas.drawText("AM", horizontalMargin / 2 - wa, height - verticalMargin + (hourTextHalfHeight * 3), hourTextPaint);

            float wp = hourTextPaint.measureText("PM") / 2;
            float pmPosition = horizontalHourWidth * 24 + horizontalMargin + horizontalMargin / 2;
            canvas.drawText("PM", pmPosition - wp, verticalMargin - hourTextHalfHeight, hourTextPaint);
            canvas.drawText("PM", pmPosition - wp, height - verticalMargin + (hourTextHalfHeight * 3), hourTextPaint);
        }
        // One label every two hours, 13 in all. In 12-hour mode, 0 shows as 12, 14 as 2 and 24 as
        // 12, while 12 stays 12.
        for (int i = 0; i <= 24; i += 2) {
            int hour = i;
            String str = "" + i;
            if (!DefaultValues.getDefaultTime().isFormat24Hour() && i > 12) {
                hour -= 12;
                str = "" + hour;
            } else if (!DefaultValues.getDefaultTime().isFormat24Hour() && i == 0) {
                hour = 12;
                str = "" + hour;
            }
            float w = hourTextPaint.measureText(str) / 2;
            canvas.drawText(str, horizontalHourWidth * i + horizontalMargin - w, verticalMargin - hourTextHalfHeight, hourTextPaint);
            canvas.drawText(str, horizontalHourWidth * i + horizontalMargin - w, height - verticalMargin + (hourTextHalfHeight * 3), hourTextPaint);
        }

        // The hot water bar is one fifth of a row thick and centred in the sixth row.
        // drawProgramSegments relies on this vertical span being set here first.
        int increment = (int) (segmentHeight / 5.0f);
        highlightRect.top = verticalMargin + (segmentHeight * 5) + segmentHeight / 2 - increment / 2;
        highlightRect.bottom = highlightRect.top + increment;

        if (showDhw && customProgram != null) {
            dhwTapRect.top = verticalMargin + (segmentHeight * 5) + segmentHeight / 5;
            dhwTapRect.left = horizontalMargin / 2 - dhwTapBitmap.getWidth() / 2f;
            dhwTapRect.right = dhwTapRect.left + dhwTapBitmap.getWidth();
            dhwTapRect.bottom = dhwTapRect.top + dhwTapBitmap.getHeight();

            canvas.drawBitmap(dhwTapBitmap, null, dhwTapRect, null);
            dhwTapRect.left = width - horizontalMargin / 1.2f;
            dhwTapRect.right = dhwTapRect.left + dhwTapBitmap.getWidth();

            canvas.drawBitmap(dhwTapBitmap, null, dhwTapRect, null);

            highlightRect.left = horizontalMargin;
            highlightRect.right = width - horizontalMargin;
            // The whole row is painted in the highlighted color, then each of this day's slots is
            // painted over it in the normal color from its start minute to its end minute.
            if (activeDhw) {
                canvas.drawRect(highlightRect, highlightedPaint);
                for (ScheduleSlot slot : customProgram.entries) {
                    if (WeekProgram.parseDayCode(slot.zone) == dayOfWeek) {
                        highlightRect.left = (slot.start / 60f) * horizontalHourWidth + horizontalMargin;
                        highlightRect.right = (slot.end / 60f) * horizontalHourWidth + horizontalMargin;
                        canvas.drawRect(highlightRect, normalPaint);
                    }
                }
            }
        }

        // Draw time indicator
        Calendar today = Calendar.getInstance();
        // The line appears only when the shown day is today. Example: 14:30 puts it 14.5 hour
        // columns past the left margin.
        if (dayOfWeek == today.get(Calendar.DAY_OF_WEEK)) {

            float x = horizontalMargin + (horizontalHourWidth * switchHour) + (((float) switchMinute) / 60) * horizontalHourWidth;
            canvas.drawLine(x, verticalMargin, x, height - verticalMargin, timeIndicatorPaint);
        }

        // The bars or dots are drawn last, on top of the grid, the labels and the hot water row.
        if (drawProgramAsSelfLearning) {
            drawSelfLearningProgram(canvas, horizontalHourWidth, horizontalMargin, width);
        } else {
            drawProgramSegments(canvas, horizontalHourWidth, horizontalMargin, width);
        }
    }

    /**
     * Each setter stores its value and calls the overridden invalidate, so in program mode the
     * scale is also rebuilt.
     */
    public void setCustomProgram(ScheduleManager customProgram) {
        this.customProgram = customProgram;
        invalidate();
    }

    public void setDhwOffAbsence(boolean dhwOffAbsence) {
        this.dhwOffAbsence = dhwOffAbsence;
        invalidate();
    }

    public void setDhwOffNight(boolean dhwOffNight) {
        this.dhwOffNight = dhwOffNight;
        invalidate();
    }

    public void setDrawProgramAsSelfLearning(boolean selfLearning) {
        drawProgramAsSelfLearning = selfLearning;
        invalidate();
    }

    public void setShowDhw(boolean showDhw) {
        this.showDhw = showDhw;
        invalidate();
    }

    /**
     * This two-argument constructor is the one used for layout inflation; it sets up the same
     * paints.
     */
    public ProgramDayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }
}
