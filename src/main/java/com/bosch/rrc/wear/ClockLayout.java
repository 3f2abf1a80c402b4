/*
 * Switches between an animated pair of rings and a TimeHolder points view stacked in one
 * RelativeLayout. While no point list is set, showing the layout starts the outer ring, and the
 * shared ring listener then alternates between the rings. Once a list is set, the next inner-ring
 * finish or visible transition hides both rings and shows the points. Hiding the layout hides all
 * three.
 */
package com.bosch.rrc.wear;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.bosch.rrc.app.simulator.TimeHolder;
import com.bosch.rrc.wear.library.ClockringPoint;

import java.util.List;

public class ClockLayout extends RelativeLayout {

    private RingView innerRing;
    private RingView outerRing;
    private TimeHolder pointsView;
    /**
     * Null selects the ring loop; any non-null list, even an empty one, selects the points view,
     * both in ringListener and in setVisibility.
     */
    private List<ClockringPoint> clockRingPoints;

    /**
     * Shared by both rings: outer finished starts the inner ring, and inner finished either
     * restarts the outer ring through showOuterRing or switches to the points, so the rings keep
     * cycling until a list is set.
     */
    private RingView.RingListener ringListener = new RingView.RingListener() {

        @Override
        public void onInnerRingFinished() {
            if (clockRingPoints == null) {
                showOuterRing();
            } else {
                hideRings();
                pointsView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onOuterRingFinished() {
            RingView.RingAnimation animation = innerRing.new RingAnimation();
            innerRing.startAnimation(animation);
            innerRing.setVisibility(View.VISIBLE);
        }
    };

    public ClockLayout(Context context) {
        super(context);
        initViews();
    }

    public ClockLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public ClockLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    /**
     * Every constructor calls this, so all three views exist before any listener or setVisibility
     * call. Children added later draw above earlier ones, which puts pointsView on top of
     * innerRing and innerRing on top of outerRing.
     */
    private void initViews() {
        innerRing = new RingView(getContext());
        innerRing.setRing(1);
        innerRing.setAnimatedRingListener(ringListener);

        outerRing = new RingView(getContext());
        outerRing.setRing(2);
        outerRing.setAnimatedRingListener(ringListener);

        pointsView = new TimeHolder(getContext(), null);

        // A View starts VISIBLE and setVisibility below acts only on a change, so nothing starts
        // animating until the layout has been hidden (or created hidden through its attributes)
        // and then made VISIBLE.
        innerRing.setVisibility(INVISIBLE);
        outerRing.setVisibility(INVISIBLE);
        pointsView.setVisibility(INVISIBLE);
        addView(outerRing);
        addView(innerRing);
        addView(pointsView);
    }

    private void showOuterRing() {
        // Start the ring from the beginning.
        pointsView.setVisibility(View.INVISIBLE);
        innerRing.setVisibility(View.INVISIBLE);
        RingView.RingAnimation animation = outerRing.new RingAnimation();
        outerRing.startAnimation(animation);
        outerRing.setVisibility(View.VISIBLE);
    }

    /**
     * Drops each ring's animation as well as hiding it, so the next showOuterRing starts from a
     * fresh RingAnimation.
     */
    private void hideRings() {
        innerRing.setAnimation(null);
        innerRing.setVisibility(ClockLayout.INVISIBLE);
        outerRing.setAnimation(null);
        outerRing.setVisibility(ClockLayout.INVISIBLE);
    }

    @Override
    public void setVisibility(int visibility) {
        // Repeating the current visibility does nothing, so the outer ring is not restarted; GONE
        // and INVISIBLE both take the hide branch.
        if (getVisibility() != visibility) {
            super.setVisibility(visibility);
            if (visibility == VISIBLE) {
                if (clockRingPoints == null) {
                    showOuterRing();
                } else {
                    hideRings();
                    pointsView.setVisibility(View.VISIBLE);
                }
            } else {
                hideRings();
                pointsView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Only stores and forwards the list; the visible views change at the next inner-ring finish or
     * visible transition, and passing null returns to the ring loop on those same events.
     */
    public void setClockRingPoints(List<ClockringPoint> clockRingPoints) {
        this.clockRingPoints = clockRingPoints;
        pointsView.setClockRingPoints(clockRingPoints);
    }

}
