/*
 * Keeps a flat list of schedule slots, each tagged with a day name in its zone field and with a
 * numeric id, and answers questions about one day at a time. getEntriesFor is the common path: it
 * filters the list by the name WeekProgram gives a day code and sorts by start. The copy, overlap
 * and JSON methods all build on it. A new id is the id of the last slot in the list plus one.
 */
package com.bosch.rrc.app.schedule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class ScheduleManager {
    public List<ScheduleSlot> entries;

    public ScheduleManager() {
        this.entries = new ArrayList();
    }

    /**
     * Removes every slot whose zone equals str; each slot's zone must be non-null, because equals
     * is called on it.
     */
    private void removeEntriesForName(String str) {
        Iterator<ScheduleSlot> it = this.entries.iterator();
        while (it.hasNext()) {
            if (it.next().zone.equals(str)) {
                it.remove();
            }
        }
    }

    /**
     * Example: with ids 0, 1, 2 the new slot gets 3. After slot 2 is removed, the next new slot
     * gets 2 again, because the id comes from the last element rather than the largest id ever
     * used.
     */
    public void addEntry(ScheduleSlot scheduleSlot) {
        int index = 0;
        if (entries.size() > 0) {
            index = entries.get(entries.size() - 1).id + 1;
        }
        scheduleSlot.id = index;
        this.entries.add(scheduleSlot);
    }

    public void copyEntriesTo(String str, String str2) {
        // The source list is taken before the target's slots are removed, so copying a day onto
        // itself still has slots to copy. Each copy gets a fresh id, assigned the same way
        // addEntry does it.
        List<ScheduleSlot> entriesFor = getEntriesFor(WeekProgram.parseDayCode(str));
        removeEntriesForName(str2);
        for (ScheduleSlot scheduleSlot : entriesFor) {
            ScheduleSlot scheduleSlot2 = new ScheduleSlot();
            scheduleSlot2.zone = str2;
            scheduleSlot2.start = scheduleSlot.start;
            scheduleSlot2.end = scheduleSlot.end;
            int i = 0;
            if (this.entries.size() > 0) {
                i = this.entries.get(this.entries.size() - 1).id + 1;
            }
            scheduleSlot2.id = i;
            this.entries.add(scheduleSlot2);
        }
    }

    /**
     * Removes only the first slot with this id; num is unboxed for the comparison, and no match
     * leaves the list unchanged.
     */
    public void removeEntry(Integer num) {
        ScheduleSlot found = null;
        Iterator<ScheduleSlot> it = this.entries.iterator();
        while (it.hasNext()) {
            ScheduleSlot scheduleSlot = it.next();
            if (scheduleSlot.id == num) {
                found = scheduleSlot;
                break;
            }
        }
        if (found != null) {
            this.entries.remove(found);
        }
    }

    // Each slot becomes a start and an end switch point; every day is padded to three slots.
    public String toJson() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("[");
        for (int dayCode : WeekProgram.DAY_CODES) {
            List<ScheduleSlot> entriesFor = getEntriesFor(dayCode);
            for (ScheduleSlot scheduleSlot : entriesFor) {
                String valueOf = String.valueOf(scheduleSlot.start);
                String valueOf2 = String.valueOf(scheduleSlot.end);
                String str = scheduleSlot.zone;
                stringBuilder.append("{\"d\":\"");
                stringBuilder.append(str);
                stringBuilder.append("\",\"t\":");
                stringBuilder.append(valueOf);
                stringBuilder.append(",\"active\":");
                stringBuilder.append("\"on\"");
                stringBuilder.append(",\"dhw\":");
                stringBuilder.append("\"on\"");
                stringBuilder.append("},");
                stringBuilder.append("{\"d\":\"");
                stringBuilder.append(str);
                stringBuilder.append("\",\"t\":");
                stringBuilder.append(valueOf2);
                stringBuilder.append(",\"active\":");
                stringBuilder.append("\"on\"");
                stringBuilder.append(",\"dhw\":");
                stringBuilder.append("\"off\"");
                stringBuilder.append("},");
            }
            // Padding pairs are inactive and both have t 0. A day with one slot gets two padding
            // pairs, six objects in all; a day with more than three slots gets none, since 3 -
            // size is then negative.
            for (int i = 0; i < 3 - entriesFor.size(); i++) {
                String valueOf3 = "0";
                String dayName = WeekProgram.getDayName(dayCode);
                stringBuilder.append("{\"d\":\"");
                stringBuilder.append(dayName);
                stringBuilder.append("\",\"t\":");
                stringBuilder.append(valueOf3);
                stringBuilder.append(",\"active\":");
                stringBuilder.append("\"off\"");
                stringBuilder.append(",\"dhw\":");
                stringBuilder.append("\"on\"");
                stringBuilder.append("},");
                stringBuilder.append("{\"d\":\"");
                stringBuilder.append(dayName);
                stringBuilder.append("\",\"t\":");
                stringBuilder.append(valueOf3);
                stringBuilder.append(",\"active\":");
                stringBuilder.append("\"off\"");
                stringBuilder.append(",\"dhw\":");
                stringBuilder.append("\"off\"");
                stringBuilder.append("},");
            }
        }
        // Drops the comma left after the last object so the array closes as valid JSON.
        stringBuilder.deleteCharAt(stringBuilder.length() - 1);
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    /**
     * Returns a new list, so reordering it leaves entries alone, but the slot objects are shared
     * and edits to them show in the manager. Collections.sort is stable, so slots with equal
     * starts keep their list order.
     */
    public List<ScheduleSlot> getEntriesFor(int i) {
        String dayName = WeekProgram.getDayName(i);
        List<ScheduleSlot> arrayList = new ArrayList();
        for (ScheduleSlot scheduleSlot : this.entries) {
            if (scheduleSlot.zone.equals(dayName)) {
                arrayList.add(scheduleSlot);
            }
        }
        Collections.sort(arrayList, new Comparator<ScheduleSlot>() {
            public int compare(ScheduleSlot scheduleSlot, ScheduleSlot scheduleSlot2) {
                int i = scheduleSlot.start;
                int i2 = scheduleSlot2.start;
                if (i < i2) {
                    return -1;
                }
                return i > i2 ? 1 : 0;
            }
        });
        return arrayList;
    }

    /**
     * Only the candidate's start is tested, against each slot's closed range. With a slot 60–120,
     * a start of 120 is not free, while a candidate 30–90 counts as free because 30 lies outside.
     */
    public boolean isSlotFree(String str, ScheduleSlot scheduleSlot) {
        List<ScheduleSlot> entriesFor = getEntriesFor(WeekProgram.parseDayCode(str));
        for (ScheduleSlot scheduleSlot2 : entriesFor) {
            int i = scheduleSlot.start;
            if (i >= scheduleSlot2.start && i <= scheduleSlot2.end) {
                return false;
            }
        }
        return true;
    }

    /**
     * Uses a half-open overlap test that skips the slot with id i3, so a slot being edited is not
     * compared with itself. Against 60–120, the range 120–180 is available and 100–150 is not. A
     * range with i2 <= i is never available.
     */
    public boolean isRangeAvailable(String str, int i, int i2, int i3) {
        List<ScheduleSlot> entriesFor = getEntriesFor(WeekProgram.parseDayCode(str));
        if (i2 <= i) {
            return false;
        }
        for (ScheduleSlot scheduleSlot : entriesFor) {
            if (scheduleSlot.id != i3 && i < scheduleSlot.end && i2 > scheduleSlot.start) {
                return false;
            }
        }
        return true;
    }

    public boolean isSlotAvailable(String str, ScheduleSlot scheduleSlot) {
        // addEntry never assigns -1, so no slot is skipped.
        return isRangeAvailable(str, scheduleSlot.start, scheduleSlot.end, -1);
    }

    /**
     * Copies only start and end onto the listed slot with the same id and leaves its zone as it
     * is. No overlap check is made here, and an unknown id changes nothing.
     */
    public void updateEntry(ScheduleSlot scheduleSlot) {
        ScheduleSlot found = null;
        for (ScheduleSlot entry : this.entries) {
            if (scheduleSlot.id == entry.id) {
                found = entry;
                break;
            }
        }
        if (found != null) {
            found.start = scheduleSlot.start;
            found.end = scheduleSlot.end;
        }
    }
}
