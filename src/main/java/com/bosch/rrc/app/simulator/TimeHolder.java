/*
 * Draws the clock ring as colored arcs centered in the view, one arc per ClockringPoint.
 * setClockRingPoints swaps the point list and invalidates the view. onDraw then sizes the ring
 * from the view width and two dimension resources read at construction.
 */
package com.bosch.rrc.app.simulator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.bosch.rrc.wear.library.ClockringPoint;
import com.bosch.tt.bosch.control.R;

import java.util.ArrayList;
import java.util.List;

public class TimeHolder extends View  {

    private final static String TAG = TimeHolder.class.getSimpleName();
    private Paint paint;
    private RectF bounds;

    private float viewWidth = 0, viewHeight = 0;
    private float ringInnerScale = 0, ringOuterScale = 0;

    private List<ClockringPoint> points = new ArrayList<ClockringPoint>();

    public TimeHolder(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }


    private void initPaint() {
        paint = new Paint();
        paint.setStrokeWidth(8);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        bounds = new RectF();

        ringInnerScale = getResources().getDimension(R.dimen.clockring_inner_scale) / 1000;
        ringOuterScale = getResources().getDimension(R.dimen.clockring_outer_scale) / 1000;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        viewWidth = this.getWidth();
        viewHeight = this.getHeight();

        // d is the arc radius and the stroke width is d divided by the outer scale. Example: a
        // width of 400 with an inner scale of 2.5 gives d = 160, so the arcs sit on a 320-wide
        // square centered in the view.
        float d = this.viewWidth / ringInnerScale;
        // calculate stroke width from ringInnerScale and ringOuterScale
        paint.setStrokeWidth(d / ringOuterScale);
        bounds.set(viewWidth / 2 - d, viewHeight / 2 - d, viewWidth / 2 + d, viewHeight / 2 + d);

        // Angles are in degrees, clockwise from the 3 o'clock position; useCenter false draws only
        // the arc stroke.
        for (ClockringPoint point : points) {
            paint.setColor(point.color);
            canvas.drawArc(bounds, point.startAngle, point.sweepAngle, false, paint);
        }
    }


    public void setClockRingPoints(List<ClockringPoint> points) {
        // Keeps the caller's list itself, not a copy; invalidate schedules a redraw that uses it.
        this.points = points;
        this.invalidate();
    }
}
