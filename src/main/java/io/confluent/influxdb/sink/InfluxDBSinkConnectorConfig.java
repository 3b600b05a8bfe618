/*
 * Defines the sink connector's settings on top of the shared connection settings, and parses a
 * given map into public final fields that the task and its writers read. The static CONFIG is
 * built once and serves both for validation here and for the connector's config(). newConfigDef
 * builds a fresh definition on every call. The superclass constructor validates every value
 * against CONFIG first, so the enum lookups in the constructor only ever see names the validators
 * allowed.
 */
package io.confluent.influxdb.sink;

import io.confluent.influxdb.InfluxdbBaseConfig;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigDef.Importance;
import org.apache.kafka.common.config.ConfigDef.Type;
import org.apache.kafka.common.config.ConfigDef.ValidString;
import org.apache.kafka.common.config.ConfigDef.Width;
import org.influxdb.InfluxDB;

/**
 * Sink connector settings, added on top of the common connection settings.
 */
public class InfluxDBSinkConnectorConfig extends InfluxdbBaseConfig {

  /**
   * Its empty default is what selects the topic-as-database mode: the task checks this value for
   * null or empty.
   */
  public static final String INFLUXDB_DB_CONFIG = "influxdb.db";
  private static final String INFLUXDB_DB_DOC =
      "The InfluxDB database to write every record to. If left empty, each topic is written to "
      + "the database named as the topic, which is created on its first write, and the "
      + "record's ``measurement`` field names the measurement.";

  /**
   * With the default, the measurement takes the topic's name; kafka_${topic} for topic weather
   * gives kafka_weather, as the task test checks.
   */
  public static final String MEASUREMENT_NAME_FORMAT_CONFIG = "measurement.name.format";
  private static final String MEASUREMENT_NAME_FORMAT_DOC =
      "The measurement name when ``influxdb.db`` is set. ``${topic}`` is replaced with the "
      + "record's topic.";

  /**
   * Defaults to null, so timestampFieldName is null when the setting is absent.
   */
  public static final String TIMESTAMP_FIELD_CONFIG = "timestamp.field";
  private static final String TIMESTAMP_FIELD_DOC =
      "The value field holding the point's time, a long or a string of digits. If left empty, "
      + "the record's timestamp is the point's time.";

  public static final String TIMESTAMP_PRECISION_CONFIG = "timestamp.precision";
  private static final String TIMESTAMP_PRECISION_DOC =
      "The unit of the points' times: NANOSECONDS, MICROSECONDS, MILLISECONDS or SECONDS.";

  public static final String CONSISTENCY_LEVEL_CONFIG = "consistency.level";
  private static final String CONSISTENCY_LEVEL_DOC =
      "The consistency level of the writes: ALL, ANY, ONE or QUORUM.";

  public static final String MAX_RETRIES_CONFIG = "max.retries";
  private static final String MAX_RETRIES_DOC =
      "The maximum number of times to retry a write that fails with an IO error before failing "
      + "the task.";

  /**
   * Read as an int number of milliseconds into backOffTime.
   */
  public static final String RETRY_BACKOFF_CONFIG = "retry.backoff.ms";
  private static final String RETRY_BACKOFF_DOC =
      "Backoff time duration to wait before retrying";

  public static final ConfigDef CONFIG = newConfigDef();

  public final String influxDbName;
  public final String measurementNameFormat;
  public final String timestampFieldName;
  public final TimeUnit precision;
  public final InfluxDB.ConsistencyLevel consistencyLevel;
  public final int maxRetries;
  public final int backOffTime;

  public static ConfigDef newConfigDef() {
    ConfigDef configDef = new ConfigDef();
    String group = "InfluxDB";
    // Pre-incremented before each define, so this class's seven settings take orders 4 to 10 in
    // the InfluxDB group.
    int orderInGroup = 3;

    // The shared settings go in first. ConfigDef throws if a name is defined twice, so none of the
    // names below may repeat one of them.
    addCommonConfig(configDef);
    configDef.define(
        INFLUXDB_DB_CONFIG, Type.STRING, "", Importance.HIGH, INFLUXDB_DB_DOC,
        group, ++orderInGroup, Width.LONG, "InfluxDB Database"
    );
    configDef.define(
        MEASUREMENT_NAME_FORMAT_CONFIG, Type.STRING, "${topic}", Importance.MEDIUM,
        MEASUREMENT_NAME_FORMAT_DOC, group, ++orderInGroup, Width.LONG, "Measurement Name Format"
    );
    configDef.define(
        TIMESTAMP_FIELD_CONFIG, Type.STRING, null, Importance.MEDIUM, TIMESTAMP_FIELD_DOC,
        group, ++orderInGroup, Width.LONG, "Timestamp Field"
    );
    // ValidString matches exact, case-sensitive names, so milliseconds or MINUTES is refused with
    // a ConfigException when the config is parsed.
    configDef.define(
        TIMESTAMP_PRECISION_CONFIG, Type.STRING, TimeUnit.MILLISECONDS.name(),
        ValidString.in(TimeUnit.NANOSECONDS.name(), TimeUnit.MICROSECONDS.name(),
            TimeUnit.MILLISECONDS.name(), TimeUnit.SECONDS.name()),
        Importance.LOW, TIMESTAMP_PRECISION_DOC, group, ++orderInGroup, Width.SHORT,
        "Timestamp Precision"
    );
    configDef.define(
        CONSISTENCY_LEVEL_CONFIG, Type.STRING, InfluxDB.ConsistencyLevel.ONE.name(),
        ValidString.in(InfluxDB.ConsistencyLevel.ALL.name(), InfluxDB.ConsistencyLevel.ANY.name(),
            InfluxDB.ConsistencyLevel.ONE.name(), InfluxDB.ConsistencyLevel.QUORUM.name()),
        Importance.LOW, CONSISTENCY_LEVEL_DOC, group, ++orderInGroup, Width.SHORT,
        "Consistency Level"
    );
    // No validator bounds this value or the backoff below, so zero or a negative number passes
    // parsing.
    configDef.define(
        MAX_RETRIES_CONFIG, Type.INT, 10, Importance.MEDIUM, MAX_RETRIES_DOC,
        group, ++orderInGroup, Width.MEDIUM, "Max retries"
    );
    configDef.define(
        RETRY_BACKOFF_CONFIG, Type.INT, 1000, Importance.MEDIUM, RETRY_BACKOFF_DOC,
        group, ++orderInGroup, Width.MEDIUM, "Backoff Time"
    );
    return configDef;
  }

  public InfluxDBSinkConnectorConfig(Map<?, ?> originals) {
    // Parses and validates originals against CONFIG; a missing required value or an invalid one
    // throws here, before any field is set.
    super(CONFIG, originals);
    this.influxDbName = getString(INFLUXDB_DB_CONFIG);
    this.measurementNameFormat = getString(MEASUREMENT_NAME_FORMAT_CONFIG);
    this.timestampFieldName = getString(TIMESTAMP_FIELD_CONFIG);
    // valueOf cannot meet a name outside the four allowed, since the validator already checked it.
    this.precision = TimeUnit.valueOf(getString(TIMESTAMP_PRECISION_CONFIG));
    this.consistencyLevel =
        InfluxDB.ConsistencyLevel.valueOf(getString(CONSISTENCY_LEVEL_CONFIG));
    this.maxRetries = getInt(MAX_RETRIES_CONFIG);
    this.backOffTime = getInt(RETRY_BACKOFF_CONFIG);
  }
}
