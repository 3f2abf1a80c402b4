/*
 * Draws heating history onto a supplied XYPlot in two modes: a stacked bar chart of twelve monthly
 * heating and warm water values for one year, and daily usage lines for up to two entries of the
 * values list, with an optional dashed goal line. configureGraph installs the shared styling, the
 * legend and its tap toggle, the month-name domain formatter and a zero baseline series.
 * drawYearlyGraph and drawDailyGraph each open the HistoryStore, read their numbers, close it,
 * scale everything down by powers of 1000 and size the range ticks before redrawing. The
 * yearlyView flag each draw method sets tells the domain formatter how to turn x into a month. The
 * multiplierLabel and rangeUnit fields together form the range label.
 */
package com.bosch.rrc.app.history;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.View;

import com.androidplot.Plot;
import com.androidplot.ui.AnchorPosition;
import com.androidplot.ui.DynamicTableModel;
import com.androidplot.ui.PositionMetrics;
import com.androidplot.ui.SizeLayoutType;
import com.androidplot.ui.TextOrientationType;
import com.androidplot.ui.XLayoutStyle;
import com.androidplot.ui.YLayoutStyle;
import com.androidplot.util.PaintUtils;
import com.androidplot.xy.BarFormatter;
import com.androidplot.xy.BarRenderer;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.PointLabelFormatter;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.XYGraphWidget;
import com.androidplot.xy.XYLegendWidget;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.androidplot.xy.XYStepMode;
import com.bosch.rrc.app.util.UiHelper;
import com.bosch.tt.bosch.control.R;

import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class DrawGraph {

    /**
     * True while the daily lines are shown and false after drawYearlyGraph. The domain formatter
     * reads it to pick x / 30 or x as the month index, and setGoal reads it to decide whether to
     * drop the goal line.
     */
    private boolean yearlyView = true;
    private Activity activity;
    private XYPlot plot;
    private int year;
    /**
     * Entries that drawDailyGraph draws and puts in the title. Only lists of one or two entries
     * lead to any lines being read and drawn.
     */
    private List<Integer> values = new ArrayList<Integer>();
    private String dataSource;
    private boolean heatingEnabled = false;

    private int scratchIndex = 0;

    /**
     * The dashed goal line now on the plot, kept so it can be removed before a new one is added.
     * It stays null until drawDailyGraph first draws a goal.
     */
    private XYSeries goalSeries;

    private HistoryStore loader;
    private long lastTimestamp = 0;
    private long lastUpdateTime = 0;

    /**
     * While true, a tap on the plot shows or hides the legend.
     */
    private boolean legendToggleEnabled = true;

    /**
     * Goal in unscaled units. drawDailyGraph compares it with the totals and divides it by the
     * same power of 1000 as the data.
     */
    private int goal = 0;
    private String rangeUnit = "";
    /**
     * Prefix such as "(x1000) " placed before rangeUnit in the range label. It is empty when no
     * scaling was needed.
     */
    private String multiplierLabel = "";

    /**
     * Flips legend visibility on each tap and redraws so the change shows at once.
     */
    private View.OnClickListener legendClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (legendToggleEnabled) {

                plot.getLegendWidget().setVisible(!plot.getLegendWidget().isVisible());
                plot.redraw();
            }
        }
    };

    /**
     * Starts on the current calendar year and styles the plot title. It also creates the
     * HistoryStore that each draw method opens before reading and closes afterwards.
     */
    public DrawGraph(Activity activity, XYPlot plot, String dataSource, boolean heatingEnabled) {
        this.activity = activity;
        this.plot = plot;
        this.dataSource = dataSource;
        this.heatingEnabled = heatingEnabled;

        Calendar c = Calendar.getInstance();
        year = c.get(Calendar.YEAR);

        plot.getTitleWidget().getLabelPaint().setColor(activity.getResources().getColor(R.color.program_text));
        PaintUtils.setFontSizeDp(plot.getTitleWidget().getLabelPaint(), 12);

        loader = new HistoryStore(activity, heatingEnabled);
    }

    private int getGoal() {
        return goal;
    }

    /**
     * Builds a filled legend box of a fixed 100 by 55 dp with white text. Its table model is one
     * column that is then set to two rows. The box is anchored by its centre 80 dp from the right
     * and 60 dp from the top, then added to the top of the layout so it draws over the graph.
     */
    private void setupLegend() {
        Paint p = new Paint();
        p.setColor(activity.getResources().getColor(R.color.history_graph_legend_background));
        p.setStyle(Paint.Style.FILL);

        XYLegendWidget xyLegendWidget = plot.getLegendWidget();

        PaintUtils.setFontSizeDp(xyLegendWidget.getTextPaint(), 12);
        xyLegendWidget.setBackgroundPaint(p);
        xyLegendWidget.setTableModel(new DynamicTableModel(1, 1));
        xyLegendWidget.setWidth(UiHelper.dpToPx(100), SizeLayoutType.ABSOLUTE);
        ((DynamicTableModel) xyLegendWidget.getTableModel()).setNumRows(2);
        xyLegendWidget.setHeight(UiHelper.dpToPx(55), SizeLayoutType.ABSOLUTE);

        xyLegendWidget.setVisible(true);

        xyLegendWidget.getTextPaint().setColor(android.graphics.Color.WHITE);

        PositionMetrics l = new PositionMetrics(UiHelper.dpToPx(80), XLayoutStyle.ABSOLUTE_FROM_RIGHT, UiHelper.dpToPx(60),
                YLayoutStyle.ABSOLUTE_FROM_TOP, AnchorPosition.CENTER);

        xyLegendWidget.setPositionMetrics(l);

        plot.getLayoutManager().addToTop(xyLegendWidget);
    }

    /**
     * A multiplier of 0 or 1 leaves the prefix empty, and 1000 gives "(x1000) ". The label is
     * rebuilt right away so the axis matches the scaled data.
     */
    private void updateMultiplierLabel(long multiplier) {
        multiplierLabel = multiplier <= 1 ? "" : String.format("(x%s) ", multiplier);
        refreshRangeLabel();
    }

    private void refreshRangeLabel() {
        plot.setRangeLabel(multiplierLabel + rangeUnit);
    }

    public void clearSeries() {
        for (XYSeries series : plot.getSeriesSet()) {
            plot.removeSeries(series);
        }
    }

    public int getYear() {
        return year;
    }


    /**
     * Returns the field itself rather than a copy, so changes to the list show up in the next
     * drawDailyGraph.
     */
    public ArrayList<Integer> getValues(){
        return (ArrayList<Integer>) values;
    }

    /**
     * Draws one stacked bar per month of the current year, combining the heating and warm water
     * values.
     */
    public void drawYearlyGraph() {
        // The bars sit at x 0 to 11, so false makes the domain formatter use x itself as the month
        // index.
        yearlyView = false; // We view the yearly graph

        // Rewrites the title with the year being shown.
        setYear(year);


        plot.setDomainStep(XYStepMode.INCREMENT_BY_VAL, 1);
        plot.setRangeLowerBoundary(0, BoundaryMode.FIXED);
        plot.setRangeValueFormat(new DecimalFormat("0"));

        plot.getGraphWidget().setGridPadding(30, 10, 30, 0);

        // Step 1: Get data

        loader.open();

        // Index i of each array lands on x = i, which the domain formatter labels with short month
        // name i.
        Number[] centralHeatingData = new Number[]{

                loader.getCentralHeatingForMonth(0, year, dataSource),
                loader.getCentralHeatingForMonth(1, year, dataSource),
                loader.getCentralHeatingForMonth(2, year, dataSource),
                loader.getCentralHeatingForMonth(3, year, dataSource),
                loader.getCentralHeatingForMonth(4, year, dataSource),
                loader.getCentralHeatingForMonth(5, year, dataSource),
                loader.getCentralHeatingForMonth(6, year, dataSource),
                loader.getCentralHeatingForMonth(7, year, dataSource),
                loader.getCentralHeatingForMonth(8, year, dataSource),
                loader.getCentralHeatingForMonth(9, year, dataSource),
                loader.getCentralHeatingForMonth(10, year, dataSource),
                loader.getCentralHeatingForMonth(11, year, dataSource)

        };

        Number[] warmWaterData = new Number[]{

                loader.getHotWaterForMonth(0, year, dataSource),
                loader.getHotWaterForMonth(1, year, dataSource),
                loader.getHotWaterForMonth(2, year, dataSource),
                loader.getHotWaterForMonth(3, year, dataSource),
                loader.getHotWaterForMonth(4, year, dataSource),
                loader.getHotWaterForMonth(5, year, dataSource),
                loader.getHotWaterForMonth(6, year, dataSource),
                loader.getHotWaterForMonth(7, year, dataSource),
                loader.getHotWaterForMonth(8, year, dataSource),
                loader.getHotWaterForMonth(9, year, dataSource),
                loader.getHotWaterForMonth(10, year, dataSource),
                loader.getHotWaterForMonth(11, year, dataSource)

        };

        loader.close();

        // The bars are stacked, so the axis must fit the sum of both values of a month, not either
        // one alone.
        float peak = 0;

        for (int i = 0; i < 12; i++) {
            float a = centralHeatingData[i].floatValue();
            float b = warmWaterData[i].floatValue();

            float c = a + b;
            if (c > peak) {
                peak = c;
            }
        }

        int exponent = 0; 

        // Each pass divides every value by 1000 until the peak fits in four digits. For example, a
        // peak of 2,500,000 takes two passes and leaves 2.5 with exponent 2.
        while(peak>9999){          //Step 1: Divide by 1000 multiple times in case of a big number
            for (int i = 0; i < 12; i++) {
                centralHeatingData[i]=centralHeatingData[i].floatValue()/1000;
            }
            for (int i = 0; i < 12; i++) {
                warmWaterData[i]=warmWaterData[i].floatValue()/1000;
            }
            peak=peak/1000;
            exponent++;
        }

        // accurateExpo is 1000 raised to exponent, or 0 when nothing was scaled.
        // updateMultiplierLabel shows 0 as no prefix, and exponent 2 gives 1,000,000.
        int accurateExpo = 0; 
        if(exponent> 0){
            accurateExpo = 1;
            for (int k=1; k<= exponent; k++){   // Step 2: Calculate the actual used exponent
                accurateExpo*= 1000;
            }
        }

        updateMultiplierLabel(accurateExpo);

        // Adds 10 percent headroom, truncated to int, so a peak of 42 gives 46.
        int peakWithExtra = (int) (peak * 1.1);



        // The tick step grows by 5 until at most 6 steps cover the peak. For 46, 46 / 5 = 9 is too
        // many, so the step becomes 10 with 4 divisions. If every month is 0, divisions stays 0.
        int divider = 5;    //Minimum space between ticks
        int divisions = peakWithExtra / divider; //Number of lines if min.space.. applied
        while (divisions > 6) {
            divider += 5; // Space min 5, max 10, 15, 20 etc.
            divisions = peakWithExtra / divider;
        }

        // SUBDIVIDE with divisions + 2 lines splits 0 to (divisions + 1) * divider into steps of
        // divider. With 4 and 10 that is 6 lines over 0 to 50, just above the 46. All-zero data
        // gives 2 lines over 0 to 5.
        plot.setRangeStep(XYStepMode.SUBDIVIDE, divisions + 2);
        plot.setTicksPerRangeLabel(1 + 0);

        plot.setRangeUpperBoundary((divisions + 1) * divider, BoundaryMode.FIXED);
        plot.getDomainLabelWidget().setOrientation(TextOrientationType.VERTICAL_DESCENDING);


        // Warm water:

        BarFormatter series1LineStyle;
        BarFormatter series4BarFormatter;
        SimpleXYSeries series4;
        SimpleXYSeries series3;

        // Y_VALS_ONLY puts array index i at x = i. The " 1. " and " 2. " prefixes number the two
        // legend entries.
        series4 = new SimpleXYSeries(
                Arrays.asList(warmWaterData), SimpleXYSeries.ArrayFormat.Y_VALS_ONLY,
                " 1. " + activity.getString(R.string.historyGraphWarmwater));

        // Heating:

        series3 = new SimpleXYSeries(
                Arrays.asList(centralHeatingData), SimpleXYSeries.ArrayFormat.Y_VALS_ONLY,
                " 2. " + activity.getString(R.string.historyGraphHeating));

        // The heating series gets the red formatter and the warm water series the grey one.
        series1LineStyle = new BarFormatter(Color.argb(150, 255, 0, 0),
                android.graphics.Color.RED);

        series4BarFormatter = new BarFormatter(
                Color.argb(200, 190, 190, 190),
                Color.LTGRAY);

        plot.addSeries(series4, series4BarFormatter);
        plot.addSeries(series3, series1LineStyle);

        // STACKED draws both series of a month as one bar, which is why the peak above adds them.
        // FIXED_WIDTH keeps every bar 15 dp wide whatever the plot width.
        BarRenderer renderer = ((BarRenderer) plot.getRenderer(BarRenderer.class));

        renderer.setBarRenderStyle(BarRenderer.BarRenderStyle.STACKED);
        renderer.setBarWidthStyle(BarRenderer.BarWidthStyle.FIXED_WIDTH);
        renderer.setBarWidth(UiHelper.dpToPx(15));

        plot.redraw();
    }

    //    Drawing the individual graph
    public void drawDailyGraph() {
        // Daily points sit at x 0 to 364, so true makes the domain formatter divide x by 30 to
        // pick the month.
        yearlyView = true; // We view the individual graphs

        // Passing the field back to itself only rebuilds the title from the current entries.
        setValues(values);

        // With two entries week1 gets the larger and week2 the smaller, so [5, 9] gives 9 and 5.
        // With one entry only week1 is set. With none, or more than two, both stay 0 and nothing
        // is read.
        int week1 = 0, week2 = 0;

        if (values.size() == 2) {
            if (values.get(0) > values.get(1)) {
                week1 = values.get(0);
                week2 = values.get(1);
            } else {
                week1 = values.get(1);
                week2 = values.get(0);
            }
        } else if (values.size() == 1) {
            week1 = values.get(0);
        }

        // -----------------------------------------------------------------

        plot.getGraphWidget().setGridPadding(0, 10, 0, 0);

        // A list left null means no line for that entry, and the series and placeholder checks
        // below test for exactly that.
        List<Number> dailyUsage1 = null, dailyUsage2 = null;

        long usageW1 = 0, usageW2 = 0;

        loader.open();

        if (week1 != 0) {

            dailyUsage1 = loader.getDailyUsage(week1, dataSource);
            // The range is sized from these totals and the goal, not from the daily points drawn.
            usageW1 = loader.getYearlyTotal(week1, dataSource);

            for (int i = 0; i < dailyUsage1.size(); i++) {
                dailyUsage1.set(i, dailyUsage1.get(i).floatValue());
            }
        }

        if (week2 != 0) {
            dailyUsage2 = loader.getDailyUsage(week2, dataSource);
            usageW2 = loader.getYearlyTotal(week2, dataSource);

            for (int i = 0; i < dailyUsage2.size(); i++) {
                dailyUsage2.set(i, dailyUsage2.get(i).floatValue());
            }
        }

        loader.close();

        int divisions;

        long highestValue = Math.max(getGoal(), Math.max(usageW2, usageW1)); //get largest value of the three compared
        int duration;                                                        //space between ticks

        long expo = 1;

        // Scaling starts only at 10,000, so values up to 9,999 stay unscaled. After that each pass
        // divides by 1000 until 1000 or less remains, so 25,500 gives expo 1000 and 25.
        if (highestValue >= 10000) {
            while (highestValue > 1000) {
                expo *= 1000;                                                      //calculate exponent
                highestValue /= 1000;                                              //divide again in case of a big number
            }
        }

        // 10 percent headroom, truncated, turns 25 into 27.
        highestValue = (long) ((float) highestValue * 1.1);
        // duration aims at about seven range steps. Below 35 it is highestValue / 7 rounded up, so
        // 27 gives 4. From 35 up it is a multiple of 5: 120 gives 120 / 35 rounded up = 4, and 5 *
        // 4 = 20. Zero or less falls back to 1.
        if (highestValue <= 0) {
            duration = 1;
        } else if (highestValue < 35 && highestValue % 7 > 0) {
            duration = (int) highestValue / 7 + 1;                          //cut off and add 1 extra
        } else if (highestValue < 35) {
            duration = (int) highestValue / 7;                              //If it happens to be divisible by 7
        } else {
            if (highestValue % 35 > 0) {
                divisions = (int) (highestValue / 35 + 1);
            } else {
                divisions = (int) highestValue / 35;
            }
            duration = 5 * divisions;
        }


        // The number of steps is rounded up so the top line reaches highestValue. 27 with step 4
        // gives 7 steps and a top of 28, while 120 with step 20 gives exactly 6 and a top of 120.
        if (highestValue > 0 && highestValue % duration > 0) {
            divisions = (int) highestValue / duration + 1;
        } else if (highestValue > 0) {
            divisions = (int) highestValue / duration;
        } else {
            divisions = 1;
        }


        // Daily values use the same divisor as the totals, so they fit the scaled axis and the
        // multiplier label.
        if (week2 != 0) {
            for (int i = 0; i < dailyUsage2.size(); i++) {
                dailyUsage2.set(i, dailyUsage2.get(i).floatValue() / expo);             // normalize the float values with exponent from above
            }
        }

        if (week1 != 0) {
            for (int i = 0; i < dailyUsage1.size(); i++) {
                dailyUsage1.set(i, dailyUsage1.get(i).floatValue() / expo);             // normalize the float values with exponent from above
            }
        }

        //-----------------------------------------------------------------------------------

        updateMultiplierLabel(expo);


        // Range ticks
        plot.setRangeStep(XYStepMode.SUBDIVIDE, divisions + 1);
        // SUBDIVIDE with divisions + 1 lines puts one labelled line at each multiple of duration
        // from 0 to the top.
        plot.setTicksPerRangeLabel(1);

        plot.setRangeUpperBoundary( divisions * duration, BoundaryMode.FIXED);

        // 30.4 x units is 365 / 12, about one month of daily points per domain line.
        plot.setDomainStep(XYStepMode.INCREMENT_BY_VAL, 30.4);
        plot.setTicksPerDomainLabel(1);

        LineAndPointFormatter lineAndPointFormatter11;
        LineAndPointFormatter lineAndPointFormatter22;


        // The fill paints use a gradient with the same colour at both ends, red here and grey
        // below, over 300 dp. CLAMP keeps that colour past 300 dp.
        Paint HIGHP = new Paint();
        HIGHP.setAlpha(150);
        HIGHP.setStrokeWidth(55);
        Shader redShader = new LinearGradient(0, 0, 0, UiHelper.dpToPx(300),
                Color.RED, Color.RED, Shader.TileMode.CLAMP);
        HIGHP.setShader(redShader);

        Paint LOWP = new Paint();
        LOWP.setAlpha(150);
        LOWP.setStrokeWidth(55);
        Shader greyShader = new LinearGradient(0, 0, 0, UiHelper.dpToPx(300),
                Color.rgb(120, 120, 120), Color.rgb(120, 120, 120), Shader.TileMode.CLAMP);
        LOWP.setShader(greyShader);

        // The larger entry gets a red line and the smaller a grey one. The transparent vertex
        // colour hides the point markers, and PointLabelFormatter(0) uses colour 0, which is fully
        // transparent in ARGB, so no point labels show.
        lineAndPointFormatter11 = new LineAndPointFormatter(Color.rgb(255, 0, 0), Color.argb(0, 0, 0, 0), Color.rgb(180, 180, 0), new PointLabelFormatter(0));
        lineAndPointFormatter22 = new LineAndPointFormatter(Color.rgb(150, 150, 150), Color.argb(0, 0, 0, 0), Color.rgb(150, 150, 150), new PointLabelFormatter(0));

        lineAndPointFormatter11.setFillPaint(HIGHP);
        lineAndPointFormatter22.setFillPaint(LOWP);


        SimpleXYSeries series3;
        SimpleXYSeries series4;

        // The smaller entry's series is added before the larger one's.
        if (dailyUsage2 != null) {
            series3 = new SimpleXYSeries(dailyUsage2,
                    SimpleXYSeries.ArrayFormat.Y_VALS_ONLY, String.valueOf(week2));
            plot.addSeries(series3, lineAndPointFormatter22);
        }

        if (dailyUsage1 != null) {
            series4 = new SimpleXYSeries(dailyUsage1,
                    SimpleXYSeries.ArrayFormat.Y_VALS_ONLY, String.valueOf(week1));
            plot.addSeries(series4, lineAndPointFormatter11);
        }

        // With nothing to draw, this series gives the plot x positions 0 to 364 with a 0 at every
        // 30th index. That lets the domain still span a year of month labels.
        if (dailyUsage1 == null && dailyUsage2 == null) {
            List<Number> dummyList = new ArrayList<Number>();

            for (int i = dummyList.size(); i < 365; i++) {
                if (i % 30 == 0) {
                    dummyList.add(0);
                } else {
                    dummyList.add(null);
                }
            }

            SimpleXYSeries placeholderLine;
            placeholderLine = new SimpleXYSeries(dummyList, SimpleXYSeries.ArrayFormat.Y_VALS_ONLY, "");
            plot.addSeries(placeholderLine, lineAndPointFormatter11);
        }

        // No goal line is drawn for a goal of 0 or below. goal / expo is float division, e.g.
        // 25,500 with expo 1000 gives 25.5.
        if (getGoal() > 0) {
            // A grey stroke 5 px wide, dashed 10 px on and 5 px off.
            Paint paint = new Paint();
            paint.setColor(activity.getResources().getColor(R.color.gray_textview));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(5f);
            paint.setPathEffect(new DashPathEffect(new float[]{10, 5}, 0));
            LineAndPointFormatter lineFormatter = new LineAndPointFormatter(paint.getColor(), null, null, null);
            lineFormatter.setLinePaint(paint);

            // 367 copies of the scaled goal make a flat line as wide as the baseline from
            // configureGraph.
            List<Float> series = new ArrayList<Float>();
            for (int i = 0; i < 367; i++) {
                series.add((float) getGoal() / expo);
            }
            // Removing the previous goal line first keeps repeated draws from piling up goal
            // series.
            plot.removeSeries(goalSeries);
            goalSeries = new SimpleXYSeries(series, SimpleXYSeries.ArrayFormat.Y_VALS_ONLY, activity.getString(R.string.history_my_goal_short));
            plot.addSeries(goalSeries, lineFormatter);
        }

        plot.redraw();
    }

    /**
     * Sets the colours, fonts, margins and border shared by both views. It also installs the
     * legend with its tap toggle, the month-name domain formatter and a zero baseline series that
     * the draw methods build on.
     */
    public void configureGraph() {

        setupLegend();
        plot.setOnClickListener(legendClickListener);

        XYGraphWidget xyGraphWidget = plot.getGraphWidget();
        xyGraphWidget.getGridBackgroundPaint().setColor(Color.TRANSPARENT);

        xyGraphWidget.getDomainGridLinePaint().setColor(activity.getResources().getColor(R.color.history_graph_grid));
        xyGraphWidget.getRangeGridLinePaint().setColor(activity.getResources().getColor(R.color.history_graph_grid));

        xyGraphWidget.getDomainOriginLinePaint().setColor(activity.getResources().getColor(R.color.history_graph_baseline));
        xyGraphWidget.getRangeOriginLinePaint().setColor(activity.getResources().getColor(R.color.history_graph_baseline));

        xyGraphWidget.getRangeLabelPaint().setColor(activity.getResources().getColor(R.color.program_text));
        xyGraphWidget.getDomainLabelPaint().setColor(activity.getResources().getColor(R.color.program_text));

        xyGraphWidget.getRangeOriginLabelPaint().setColor(activity.getResources().getColor(R.color.program_text));
        xyGraphWidget.getDomainOriginLabelPaint().setColor(activity.getResources().getColor(R.color.program_text));

        plot.getRangeLabelWidget().getLabelPaint().setColor(activity.getResources().getColor(R.color.program_text));

        plot.setBorderStyle(Plot.BorderStyle.SQUARE, null, null);
        plot.getBorderPaint().setStrokeWidth(0);
        plot.getBorderPaint().setAntiAlias(false);

        xyGraphWidget.getBackgroundPaint().setColor(android.graphics.Color.TRANSPARENT);
        plot.getBackgroundPaint().setColor(activity.getResources().getColor(R.color.program_background));
        plot.getBorderPaint().setColor(activity.getResources().getColor(R.color.program_border));

        PaintUtils.setFontSizeDp(xyGraphWidget.getDomainOriginLabelPaint(), 12);

        PaintUtils.setFontSizeDp(xyGraphWidget.getDomainLabelPaint(), 12);
        PaintUtils.setFontSizeDp(xyGraphWidget.getRangeOriginLabelPaint(), 12);
        PaintUtils.setFontSizeDp(xyGraphWidget.getRangeLabelPaint(), 12);

        // Set pane positions

        xyGraphWidget.setMarginLeft(UiHelper.dpToPx(25));
        xyGraphWidget.setMarginTop(UiHelper.dpToPx(5));
        xyGraphWidget.setMarginBottom(UiHelper.dpToPx(10));
        xyGraphWidget.setMarginRight(UiHelper.dpToPx(2));

        PaintUtils.setFontSizeDp(plot.getRangeLabelWidget().getLabelPaint(), 12);


        refreshRangeLabel();
        plot.setRangeValueFormat(new DecimalFormat("0"));
        // The range starts at 0 to 1 until a draw method sets its own upper boundary.
        plot.setRangeLowerBoundary(0, BoundaryMode.FIXED);
        plot.setRangeUpperBoundary(1, BoundaryMode.FIXED);
        plot.setTicksPerDomainLabel(1);
        // Turns an x value into a month name from the default locale, cut to three characters when
        // longer. In the daily view x / 30 picks the month, and x of 360 or more gives index 12 or
        // higher and an empty label. In the monthly view x is the month index itself.
        plot.setDomainValueFormat(new NumberFormat() {
            private static final long serialVersionUID = 1L;

            @Override
            public StringBuffer format(double arg0, StringBuffer arg1, FieldPosition arg2) {

                DateFormatSymbols symbols = new DateFormatSymbols();
                String fullMonth;

                if (yearlyView) {
                    int index = (int) arg0 / 30;
                    if (index >= 12) {
                        return new StringBuffer("");
                    }
                    fullMonth = symbols.getShortMonths()[index];

                } else {
                    fullMonth = symbols.getShortMonths()[(int) arg0];
                }

                if (fullMonth.length() >= 3) {
                    fullMonth = fullMonth.substring(0, 3);
                }

                return new StringBuffer(fullMonth);
            }

            @Override
            public StringBuffer format(long arg0, StringBuffer arg1, FieldPosition arg2) {
                return null;
            }

            @Override
            public Number parse(String arg0, ParsePosition arg1) {
                return null;
            }
        });

        // A flat zero series of 367 points, drawn grey with hidden point labels. It gives the x
        // axis a span of 0 to 366 before any data arrives.
        LineAndPointFormatter formatterVert = new LineAndPointFormatter(Color.rgb(150, 150, 150), Color.argb(0, 0, 0, 0), Color.rgb(150, 150, 150), new PointLabelFormatter(0));

        Integer zero = 0;
        List<Integer> lineSetVert = new ArrayList<Integer>();

        for (int i = 0; i < 367; i++) {
            lineSetVert.add(zero);
        }

        SimpleXYSeries LINES = new SimpleXYSeries(lineSetVert,
                SimpleXYSeries.ArrayFormat.Y_VALS_ONLY, "");

        plot.addSeries(LINES, formatterVert);
        // Same 30.4 step that drawDailyGraph uses, so month labels line up with the daily points.
        plot.setDomainStep(XYStepMode.INCREMENT_BY_VAL, 30.4);
        plot.setTicksPerDomainLabel(1); // ticks per label

    }

    /**
     * Under 500 measured pixels the domain labels drop to 8 dp. Before the plot has been measured,
     * getMeasuredWidth returns 0, so the small size applies.
     */
    public void shrinkTextIfNarrow() {
        if (plot.getMeasuredWidth() < 500) {
            PaintUtils.setFontSizeDp(plot.getGraphWidget().getDomainOriginLabelPaint(), 8);
            PaintUtils.setFontSizeDp(plot.getGraphWidget().getDomainLabelPaint(), 8);

            plot.redraw();
        }
    }

    /**
     * The scale goes to the HistoryStore that both draw methods read from.
     */
    public void setDataScale(float scale) {
        loader.setScaleFactor(scale);
    }

    /**
     * The new goal is drawn only by the next drawDailyGraph. This redraw only shows the removal of
     * the old line.
     */
    public void setGoal(int goal) {
        this.goal = goal;

        if (!yearlyView) {
            // Yearly view doesn't have goal lines
            plot.removeSeries(goalSeries);
        }
        plot.redraw();
    }

    public void setYear(int year) {
        this.year = year;
        String title = activity.getString(R.string.graph_title) + " " + year;
        plot.setTitle(title);
    }

    /**
     * The title joins the entries with ", ", so [5, 9] gives the graph title followed by "5, 9".
     * An empty list leaves the title and a trailing space.
     */
    public void setValues(List<Integer> values) {
        this.values = values;
        String title = activity.getString(R.string.graph_title) + " ";
        for (int i = 0; i < values.size(); i++) {
            title += String.valueOf(values.get(i));
            if (i != values.size() - 1) {
                title += ", ";
            }
        }
        plot.setTitle(title);
    }

    /**
     * Kept apart from the multiplier so either one can change without losing the other.
     */
    public void setRangeUnit(String rangeUnit) {
        this.rangeUnit = rangeUnit;
        refreshRangeLabel();
    }

}
