/*
 * Horizontal container of tab title views that paints its own decorations. It draws a full-width
 * bottom border, a coloured indicator under the selected tab and short vertical dividers between
 * tabs, and it sets each title's text colour. The indicator slides and blends toward the next tab
 * as the scroll offset grows. Colours come from a custom TabColorizer when one is set, and
 * otherwise from the built-in SimpleTabColorizer. Each setter of the default colours drops the
 * custom one. setScrollPosition stores the position and offset and triggers a redraw, and onDraw
 * reads them.
 */
package com.bosch.rrc.app.activity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

class SlidingTabStrip extends LinearLayout {

    private final int selectedIndicatorThickness;
    private final Paint selectedIndicatorPaint;
    private final Paint dividerPaint;
    /**
     * Share of the strip height that each divider spans; onDraw clamps it to the range 0 to 1.
     */
    private final float dividerHeightRatio;
    private final int bottomBorderThickness;
    private final Paint bottomBorderPaint;
    private final int bottomBorderColor;
    private final SimpleTabColorizer defaultTabColorizer;
    private int selectedPosition;
    private float positionOffset;
    private SlidingTabLayout.TabColorizer customTabColorizer;

    SlidingTabStrip(Context context) {
        this(context, null);
    }

    SlidingTabStrip(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // A LinearLayout skips onDraw by default; enabling drawing lets these decorations be
        // painted.
        setWillNotDraw(false);
        float density = getResources().getDisplayMetrics().density;
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.colorForeground, typedValue, true);
        int colorFromTheme = typedValue.data;
        // The border and default divider colours reuse the theme foreground colour with a low
        // alpha, 38 and 32 out of 255.
        this.bottomBorderColor = setColorAlpha(colorFromTheme, (byte) 38);
        this.defaultTabColorizer = new SimpleTabColorizer();
        this.defaultTabColorizer.setIndicatorColors(-13388315);
        this.defaultTabColorizer.setDividerColors2(setColorAlpha(colorFromTheme, (byte) 32));
        // Thicknesses are dp values scaled by density, so 2 dp at density 3.0 gives 6 px.
        this.bottomBorderThickness = (int) (2 * density);
        this.bottomBorderPaint = new Paint();
        this.bottomBorderPaint.setColor(this.bottomBorderColor);
        this.selectedIndicatorThickness = (int) (8 * density);
        this.selectedIndicatorPaint = new Paint();
        this.dividerHeightRatio = 0.5F;
        this.dividerPaint = new Paint();
        this.dividerPaint.setStrokeWidth((int) (1 * density));
    }

    /**
     * Weights color1 by ratio and color2 by the remainder on each channel, and the result is
     * opaque. Example: ratio 0.25 with red values 200 and 40 gives 0.25*200 + 0.75*40 = 80.
     */
    private static int blendColors(int color1, int color2, float ratio) {
        float inverseRatio = 1f - ratio;
        float red = (Color.red(color1) * ratio) + (Color.red(color2) * inverseRatio);
        float green = (Color.green(color1) * ratio) + (Color.green(color2) * inverseRatio);
        float blue = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverseRatio);
        return Color.rgb((int) red, (int) green, (int) blue);
    }

    /**
     * Keeps the RGB channels and replaces alpha. The callers here pass 38 and 32, both within the
     * positive byte range.
     */
    private static int setColorAlpha(int color, byte alpha) {
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * position is the tab the scroll starts from, and positionOffset is how far the indicator has
     * moved toward the next tab, as onDraw interpolates it.
     */
    void setScrollPosition(int position, float positionOffset) {
        this.selectedPosition = position;
        this.positionOffset = positionOffset;
        invalidate();
    }

    void setCustomColorizer(SlidingTabLayout.TabColorizer tabColorizer) {
        this.customTabColorizer = tabColorizer;
        invalidate();
    }

    void setDividerColors(int ... colorArray) {
        // Dropping the custom colorizer makes the new default colours take effect; the two setters
        // that follow do the same.
        this.customTabColorizer = null;
        this.defaultTabColorizer.setDividerColors2(colorArray);
        invalidate();
    }

    void setIndicatorColors(int ... colorArray) {
        this.customTabColorizer = null;
        this.defaultTabColorizer.setIndicatorColors(colorArray);
        invalidate();
    }

    void setTitleColors(int ... colorArray) {
        this.customTabColorizer = null;
        this.defaultTabColorizer.setTitleColors(colorArray);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int height = getHeight();
        int childCount = getChildCount();
        // Divider length. With the default ratio of 0.5, a 48 px strip gives 24 px.
        int indicatorHeight = (int) (Math.min(Math.max(0.0F, this.dividerHeightRatio), 1.0F) * height);
        SlidingTabLayout.TabColorizer colorizer = this.customTabColorizer != null ? this.customTabColorizer : defaultTabColorizer;
        if (childCount > 0) {
            // selectedPosition must be a valid child index once there are children.
            View selectedView = getChildAt(this.selectedPosition);
            int selectedLeft = selectedView.getLeft();
            int selectedRight = selectedView.getRight();
            int color = colorizer.getTabColor(this.selectedPosition);
            // While scrolling toward a next tab, the colour and edges are interpolated. Example:
            // with offset 0.25, a current tab spanning 0 to 100 and a next tab spanning 100 to
            // 220, left = 0.25*100 + 0.75*0 = 25 and right = 0.25*220 + 0.75*100 = 130.
            if (this.positionOffset > 0.0F && this.selectedPosition < getChildCount() - 1) {
                int nextColor = colorizer.getTabColor(this.selectedPosition + 1);
                if (color != nextColor) {
                    // nextColor gets the offset as its weight, so the colour reaches the next
                    // tab's at offset 1.
                    color = blendColors(nextColor, color, this.positionOffset);
                }
                View nextSelectedView = getChildAt(this.selectedPosition + 1);
                selectedLeft = (int) (this.positionOffset * nextSelectedView.getLeft() + (1.0F - this.positionOffset) * selectedLeft);
                selectedRight = (int) (this.positionOffset * nextSelectedView.getRight() + (1.0F - this.positionOffset) * selectedRight);
            }
            this.selectedIndicatorPaint.setColor(color);
            canvas.drawRect(selectedLeft, height - this.selectedIndicatorThickness, selectedRight, height, this.selectedIndicatorPaint);
        }
        // Drawn after the indicator, so the border covers the indicator's bottom pixels.
        canvas.drawRect(0.0F, height - this.bottomBorderThickness, getWidth(), height, this.bottomBorderPaint);
        // Dividers are centred vertically. For the 48 px example, separatorTop = (48 - 24) / 2 =
        // 12.
        int separatorTop = (height - indicatorHeight) / 2;
        for (int i = 0; i < childCount - 1; i++) {
            View child = getChildAt(i);
            // The colorizer's getIndicatorColor supplies the divider colour, which
            // SimpleTabColorizer reads from dividerColors.
            this.dividerPaint.setColor(colorizer.getIndicatorColor(i));
            canvas.drawLine(child.getRight(), separatorTop, child.getRight(), separatorTop + indicatorHeight, this.dividerPaint);
        }
        for (int i = 0; i < childCount; i++) {
            TextView cur = (TextView) getChildAt(i);
            // getDividerColor supplies each title's text colour, which SimpleTabColorizer reads
            // from titleColors. Text colours are reapplied on every draw.
            int color = colorizer.getDividerColor(i);
            cur.setTextColor(color);
        }
    }

    /**
     * Each getter cycles its array by position modulo its length, so one colour applies to every
     * tab and two colours alternate. An array must be set and non-empty before its getter is
     * called.
     */
    private static class SimpleTabColorizer implements SlidingTabLayout.TabColorizer {
        private int[] indicatorColors;
        private int[] dividerColors;
        private int[] titleColors;

        @Override
        public final int getIndicatorColor(int position) {
            return this.dividerColors[position % this.dividerColors.length];
        }

        @Override
        public final int getDividerColor(int position) {
            return this.titleColors[position % this.titleColors.length];
        }

        @Override
        public final int getTabColor(int position) {
            return this.indicatorColors[position % this.indicatorColors.length];
        }

        void setDividerColors2(int ... colorArray) {
            this.dividerColors = colorArray;
        }

        void setIndicatorColors(int ... colorArray) {
            this.indicatorColors = colorArray;
        }

        void setTitleColors(int ... colorArray) {
            this.titleColors = colorArray;
        }
    }
}
