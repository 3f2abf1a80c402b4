/*
 * Draws one white, anti-aliased ring that grows clockwise from 12 o'clock to a full circle over
 * one second, then reports which ring finished. A RingAnimation started on the view sets
 * sweepAngle on every frame and invalidates the view, so onDraw redraws the arc at the new angle.
 * The ring field decides two things: the inset in onDraw and which listener callback fires at the
 * end.
 */
package com.bosch.rrc.wear;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * One ring of the clock's waiting loop: ring 1 is the inner ring, ring 2 the outer ring. A
 * RingAnimation draws the ring once around and tells the RingListener when it is done.
 */
public class RingView extends View {

    public interface RingListener {
        void onInnerRingFinished();

        void onOuterRingFinished();
    }

    public class RingAnimation extends Animation {

        public RingAnimation() {
            setDuration(1000);
            setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // With no listener the ring still animates; its end is simply not reported.
                    if (listener == null) {
                        return;
                    }
                    // Any value other than 1 counts as the outer ring, including the default 0
                    // when setRing was never called.
                    if (ring == 1) {
                        listener.onInnerRingFinished();
                    } else {
                        listener.onOuterRingFinished();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // interpolatedTime runs from 0 to 1, so 0.25 gives 90 degrees, a quarter circle.
            sweepAngle = 360f * interpolatedTime;
            invalidate();
        }
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int ring;
    private float sweepAngle;
    private RingListener listener;

    public RingView(Context context) {
        super(context);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
    }

    public void setRing(int ring) {
        this.ring = ring;
    }

    public void setAnimatedRingListener(RingListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is a twentieth of the shorter side: a 200 by 300 view gives 10 px.
        float stroke = Math.min(getWidth(), getHeight()) / 20f;
        // The inner ring lies one stroke width inside the outer one.
        float inset = stroke * (ring == 1 ? 2.5f : 0.5f);
        paint.setStrokeWidth(stroke);
        // A stroke is centred on its path. With a 10 px stroke, the outer inset of 5 puts that
        // ring's edge on the view border (0 to 10 px). The inner inset of 25 draws the inner ring
        // from 20 to 30 px, leaving a 10 px gap.
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        // Starts at 12 o'clock.
        canvas.drawArc(bounds, -90, sweepAngle, false, paint);
    }
}
