/*
 * Pairs a device id with a usage value, or with a series category when no usage is known yet; -1
 * marks the unset case.
 */
package com.bosch.rrc.app.history;

public class UsageRecord {
  private float usage;
  private String rrcId;
  private SeriesData category;

  public UsageRecord(String rrcId, float usage) {
    setRrcId(rrcId);
    setUsage(usage);
  }

  private void setUsage(float usage) {
    this.usage = usage;
  }

  private void setRrcId(String rrcId) {
    this.rrcId = rrcId;
  }

  private void setCategory(SeriesData category) {
    this.category = category;
  }

  public float getUsage() {
    return usage;
  }

  public String getRrcId() {
    return rrcId;
  }

  public SeriesData getCategory() {
    return category;
  }

  /**
   * Exact comparison with the -1 set by the category constructor; the usage constructor leaves
   * category null.
   */
  public boolean isUnset() {
    return usage == -1;
  }

  public UsageRecord(String rrcId, SeriesData category) {
    setRrcId(rrcId);
    setUsage(-1.0f);
    setCategory(category);
  }
}
