/*
 * Holds one label and float value pair. The setters are private and only the constructor calls
 * them, so both fields stay as constructed.
 */
package com.bosch.rrc.app.history;

/**
 * A simple class representing a single point in a series.
 */
public class DataPoint {
    private float value;
    private String label;

    public DataPoint(String label, float value) {
        setLabel(label);
        setValue(value);
    }

    private void setValue(float value) {
        this.value = value;
    }

    private void setLabel(String label) {
        this.label = label;
    }

    public float getValue() {
        return value;
    }

    public String getLabel() {
        return label;
    }
}
