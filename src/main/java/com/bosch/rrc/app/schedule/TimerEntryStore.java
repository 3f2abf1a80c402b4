/*
 * Keeps timer entries in a SparseArray keyed by an int index. Each setter fetches the entry for
 * its index, creates a blank one if none exists, changes one field and stores the entry back, so
 * fields can arrive one at a time in any order. getEntry returns null for an index that no setter
 * has touched.
 */
package com.bosch.rrc.app.schedule;

import android.util.SparseArray;

public class TimerEntryStore {
    public static class TimerEntry {
        public boolean enabled = false;
        public boolean active = false;
        public String type = null;
        public String date = null;

        public TimerEntry() {
        }

        // date is stored as "xx-yy"; the parts are returned in reverse order
        public int[] getDateParts() {
            // date must be set and hold two numeric parts around '-': "12-24" gives {24, 12},
            // while a missing part or non-digit text throws.
            String[] parts = date.split("-");
            return new int[]{Integer.valueOf(parts[1]), Integer.valueOf(parts[0])};
        }

        public boolean isRecurrent() {
            // Needs type "recurrent" and a date other than "01-01"; a null in either gives false.
            return type != null && date != null && type.equals("recurrent") && !date.equals("01-01");
        }
    }

    private SparseArray<TimerEntry> entries;

    public TimerEntryStore() {
        entries = new SparseArray<>();
    }

    public TimerEntry getEntry(int i) {
        return entries.get(i);
    }

    public void setActive(int i, boolean z) {
        TimerEntry entry = entries.get(i);
        if (entry == null) {
            entry = new TimerEntry();
        }
        entry.active = z;
        entries.put(i, entry);
    }

    public void setDate(int i, String str) {
        TimerEntry entry = entries.get(i);
        if (entry == null) {
            entry = new TimerEntry();
        }
        entry.date = str;
        entries.put(i, entry);
    }

    public void setType(int i, String str) {
        TimerEntry entry = entries.get(i);
        if (entry == null) {
            entry = new TimerEntry();
        }
        entry.type = str;
        entries.put(i, entry);
    }

    public void setEnabled(int i, boolean z) {
        TimerEntry entry = entries.get(i);
        if (entry == null) {
            entry = new TimerEntry();
        }
        entry.enabled = z;
        entries.put(i, entry);
    }
}
