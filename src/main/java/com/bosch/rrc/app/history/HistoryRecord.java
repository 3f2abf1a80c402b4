/*
 * Plain holder for one row of the history table, written by HistoryStore.
 */
package com.bosch.rrc.app.history;

import java.util.Date;

public class HistoryRecord {
  public Date date;
  public float hotWater;
  public float centralHeating;
  public float outdoorTemp;
  public String rrcId;
}
