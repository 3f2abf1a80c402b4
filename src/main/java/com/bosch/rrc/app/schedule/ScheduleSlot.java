/*
 * One time slot; zone holds the day name that ScheduleManager filters on.
 */
package com.bosch.rrc.app.schedule;

public class ScheduleSlot {
    public int end;
    public int id;
    public int start;
    public String zone;
}
