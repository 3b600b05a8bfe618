/*
 * Gives each sink the InfluxDB client built by the config's own getInfluxConnection, adding no
 * settings of its own.
 */
package io.confluent.influxdb.sink;

import org.influxdb.InfluxDB;

/**
 * Opens the connection that the config's connection settings describe.
 */
public class InfluxDBFactoryImpl implements InfluxDBFactory {

  @Override
  public InfluxDB create(InfluxDBSinkConnectorConfig config) {
    return config.getInfluxConnection();
  }
}
