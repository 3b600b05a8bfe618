/*
 * Picks the destination topic name for one InfluxDB result series.
 */
package io.confluent.influxdb.source;

import org.influxdb.dto.QueryResult;

public interface TopicMapper {
    String mapTopic(QueryResult.Series series);
}
