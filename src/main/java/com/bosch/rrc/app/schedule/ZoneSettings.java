/*
 * Plain holder for a zone's id and name and its enabled and locked flags.
 */
package com.bosch.rrc.app.schedule;

public class ZoneSettings {
    public boolean enabled;
    public int id;
    public String name;
    public boolean locked;

    public ZoneSettings() {
    }
}
