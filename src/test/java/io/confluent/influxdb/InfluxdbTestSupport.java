/*
 * Points tests at a running InfluxDB. Each connection value comes from an environment variable
 * with a local default; connect opens a client with those values, and props turns them into
 * connector settings.
 */
package io.confluent.influxdb;

import java.util.HashMap;
import java.util.Map;

import org.influxdb.InfluxDB;
import org.influxdb.InfluxDBFactory;

/**
 * The InfluxDB that scripts/influxdb.sh starts, read from the environment it exports.
 */
public final class InfluxdbTestSupport {

  public static final String URL = env("INFLUXDB_URL", "http://127.0.0.1:8086");
  public static final String USERNAME = env("INFLUXDB_USERNAME", "admin");
  public static final String PASSWORD = env("INFLUXDB_PASSWORD", "admin-secret");

  private InfluxdbTestSupport() {
  }

  private static String env(String name, String defaultValue) {
    String value = System.getenv(name);
    // Only an unset variable falls back to the default; one set to an empty string stays empty.
    return value == null ? defaultValue : value;
  }

  public static InfluxDB connect() {
    return InfluxDBFactory.connect(URL, USERNAME, PASSWORD);
  }

  /**
   * The connection settings, plus the database when it is not null.
   */
  public static Map<String, String> props(String database) {
    Map<String, String> props = new HashMap<>();
    props.put(InfluxdbBaseConfig.INFLUXDB_URL_CONFIG, URL);
    props.put(InfluxdbBaseConfig.INFLUXDB_USERNAME_CONFIG, USERNAME);
    props.put(InfluxdbBaseConfig.INFLUXDB_PASS_CONFIG, PASSWORD);
    if (database != null) {
      // Left out for null, so a sink config falls back to its empty default and writes each topic
      // to its own database.
      props.put("influxdb.db", database);
    }
    return props;
  }
}
