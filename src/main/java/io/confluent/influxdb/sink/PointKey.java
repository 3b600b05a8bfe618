/*
 * Key of measurement, time and tags that decides which records become one InfluxDB point. equals
 * and hashCode cover all three and compare the tag maps by content, so the map type or entry order
 * doesn't matter.
 */
package io.confluent.influxdb.sink;

import java.util.Map;
import java.util.Objects;

/**
 * Identifies an InfluxDB point: records with equal keys are merged into one point.
 */
public class PointKey {

  public final String measurement;
  public final long time;
  public final Map<String, String> tags;

  private PointKey(String measurement, long time, Map<String, String> tags) {
    this.measurement = measurement;
    this.time = time;
    // The tags map is kept as passed, not copied, so changing it after the key is stored in a hash
    // map breaks lookups.
    this.tags = tags;
  }

  public static PointKey of(String measurement, long time, Map<String, String> tags) {
    return new PointKey(measurement, time, tags);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof PointKey)) {
      return false;
    }
    PointKey that = (PointKey) o;
    return time == that.time
        && Objects.equals(measurement, that.measurement)
        && Objects.equals(tags, that.tags);
  }

  @Override
  public int hashCode() {
    return Objects.hash(measurement, time, tags);
  }
}
