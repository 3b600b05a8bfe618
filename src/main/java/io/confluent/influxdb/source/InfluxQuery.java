/*
 * Holds the InfluxQL statement for one measurement or for a custom query, and renders it for each
 * poll. In timestamp mode it inserts a time window from the last fetched timestamp to a given end
 * timestamp, and it always appends LIMIT. setTimestamp moves the window's lower bound forward
 * between polls.
 */
package io.confluent.influxdb.source;

import java.util.Arrays;
import java.util.List;

class InfluxQuery {

  private final String query;
  private final boolean isQuery;
  /**
   * Lower bound of the time window; it starts at the epoch so the first poll fetches everything up
   * to the end timestamp.
   */
  private String timestamp;

  public InfluxQuery(String measurementOrQuery, boolean isQuery) {
    this.isQuery = isQuery;
    if (isQuery) {
      this.query = measurementOrQuery;
    } else {
      this.query = buildQueryFor(measurementOrQuery);
    }
    //the timestamp in the first query
    this.timestamp = "1970-01-01T00:00:00.000Z";
  }

  /**
   * For measurement cpu, timestamp mode, batch 100 and end E, this gives "select * from cpu where
   * time > '1970-01-01T00:00:00.000Z' and time <= 'E' group by * LIMIT 100". Custom queries get no
   * "group by *".
   */
  public String getQuery(Mode mode, int batchSize, String endTimestamp) {
    String query = this.query;
    if (Mode.TIMESTAMP.equals(mode)) {
      query = appendWhere(endTimestamp);
    }

    if (isQuery) {
      return query + " LIMIT " + batchSize;
    }
    return query + " group by * LIMIT " + batchSize;
  }

  public void setTimestamp(String timestamp) {
    this.timestamp = timestamp;
  }

  private String buildQueryFor(String measurement) {
    return "select * from " + measurement;
  }

  private String appendWhere(String endTimestamp) {
    // Splits case-insensitively on a whitespace-padded "where". The query's own conditions follow
    // the time window after "and", so "select x from m WHERE a=1" becomes "... where time > 'T'
    // and time <= 'E' and a=1". Only the first two pieces are used.
    List<String> split = Arrays.asList(query.split("(?i:\\s+where\\s+)"));
    String appendedQuery =
        split.get(0)
        + " where time > '"
        + timestamp
        + "' and time <= '"
        + endTimestamp
        + "'";
    if (split.size() > 1) {
      appendedQuery = appendedQuery + " and " + split.get(1);
    }
    return appendedQuery;
  }

  @Override
  public String toString() {
    return
        "InfluxQuery : "
        + " query=" + query
        + "]";
  }
}
