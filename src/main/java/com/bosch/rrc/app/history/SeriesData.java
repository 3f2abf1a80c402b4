/*
 * Holds a name and an array of DataPoint values. The array passed in is stored and returned as is,
 * not copied, so callers share it.
 */
package com.bosch.rrc.app.history;

/**
 * A simple class representing a series of Data points
 */
public class SeriesData {
    private DataPoint[] points;
    private String name;

    public SeriesData(String name, DataPoint[] points) {
        this.setName(name);
        this.setPoints(points);
    }

    private void setName(String name){
        this.name = name;
    }

    private void setPoints(DataPoint[] points) {
        this.points = points;
    }

    public String getName(){
        return this.name;
    }

    public DataPoint[] getPoints(){
        return this.points;
    }
}
