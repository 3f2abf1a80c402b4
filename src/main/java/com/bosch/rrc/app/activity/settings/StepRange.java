package com.bosch.rrc.app.activity.settings;

/**
 * Whole-number range with a default, e.g. the room-influence steps of the heating curve.
 */
public class StepRange {
    private final int min;
    private final int max;
    private final int value;

    public StepRange(int min, int max, int value) {
        this.min = min;
        this.max = max;
        this.value = value;
    }

    public int getMin() {
        return min;
    }

    public int getMax() {
        return max;
    }

    public int getValue() {
        return value;
    }
}
