/*
 * Pluggable way to build an InfluxDB client from a sink connector config.
 */
package io.confluent.influxdb.sink;

import org.influxdb.InfluxDB;

public interface InfluxDBFactory {
    InfluxDB create(InfluxDBSinkConnectorConfig config);
}
