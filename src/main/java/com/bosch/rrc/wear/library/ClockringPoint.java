package com.bosch.rrc.wear.library;

import java.io.Serializable;

/**
 * Serializable so a list of points can be carried inside a serialized WearStatusObject.
 */
public class ClockringPoint implements Serializable {
    public int time;
    public float temperature;
    public float startAngle; // Angle of the start in the clockring
    public float sweepAngle; // Sweep angle of the point in the clockring
    public int color; // The color used for the point in the clockring
}
