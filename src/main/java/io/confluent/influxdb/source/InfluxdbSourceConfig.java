/*
 * Defines and reads the source connector's settings on top of the shared base settings that
 * addCommonConfig adds. These cover topic naming, the database, poll mode, an optional custom
 * query, batch size, retries, the timestamp delay and the measurement include and exclude lists.
 * newConfigDef builds the definition once into CONFIG, and the constructor hands CONFIG to the
 * base class, which parses and validates the supplied values. Typed getters then read the parsed
 * values, and getTopicMapper turns the mapper setting into a TopicMapper.
 */
package io.confluent.influxdb.source;

import io.confluent.influxdb.InfluxdbBaseConfig;

import java.util.Map;

import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigDef.Importance;
import org.apache.kafka.common.config.ConfigDef.Type;
import org.apache.kafka.common.config.ConfigDef.ValidString;
import org.apache.kafka.common.config.ConfigDef.Width;

public class InfluxdbSourceConfig extends InfluxdbBaseConfig {

  public static final String TOPIC_PREFIX_CONFIG = "topic.prefix";
  public static final String TOPIC_PREFIX_DEFAULT = "";

  public static final String TOPIC_MAPPER_CONFIG = "topic.mapper";
  public static final String TOPIC_MAPPER_DEFAULT = "db";

  public static final String INFLUXDB_DB_NAME_CONFIG = "influxdb.db";
  public static final String MODE_CONFIG = "mode";

  /**
   * Must match one of the values accepted by the ValidString check on MODE_CONFIG, and getMode
   * converts it through Mode.fromString.
   */
  public static final String MODE_DEFAULT = "timestamp";
  private static final String MODE_CONFIG_DOC =
      "The mode in which measurements in InfluxDB has to be polled. Supported modes are :\n"
      + "``bulk``\n"
      + "   performs a bulk load of the entire measurement to desired Apache Kafka topic, "
      + "each time it is polled.\n"
      + "``timestamp``\n"
      + "   uses the timestamp to detect newly created rows and writes them to desired Apache Kafka"
      + " topic.";

  public static final String QUERY_CONFIG = "query";
  /**
   * A null default means the key may be omitted. getQuery then returns null, and the connector and
   * mapper branch on that null to choose measurement-based polling.
   */
  public static final String QUERY_DEFAULT = null;
  private static final String QUERY_CONFIG_DOC =
      "If specified, this query will be executed and the resultant records will be "
      + "pushed to desired Apache Kafka topic. Use this setting if there's a need to select subset"
      + " of fields or tags, perform aggregations or filter data.\n"
      + "In case of mode=bulk, the connector will run the query as-is each time it polls.\n"
      + "If you use mode=timestamp, the connector puts "
      + "time > '<last fetched time>' and time <= '<current time minus the delay>' before the "
      + "query's own where conditions, to fetch new records each time it polls.";

  public static final String BATCH_SIZE = "batch.size";
  private static final String BATCH_SIZE_DOC =
      "Maximum number of points to include in a single batch when polling for new data. This "
      + "setting can be used to limit the amount of data buffered internally in the connector.";
  /**
   * Passed into the query as its LIMIT, so it caps the rows fetched per query.
   */
  public static final int BATCH_SIZE_DEFAULT = 5000;
  private static final String BATCH_SIZE_DISPLAY = "Max Points Per Batch";

  public static final String RETRY_BACKOFF_CONF = "retry.backoff.ms";
  public static final int RETRY_BACKOFF_DEFAULT = 1000;
  private static final String RETRY_BACKOFF_DISPLAY = "Backoff Time";
  private static final String RETRY_BACKOFF_DOC =
      "Backoff time duration to wait before retrying";

  public static final String MAX_RETRIES = "max.retries";
  private static final int MAX_RETRIES_DEFAULT = 10;
  static final String MAX_RETRIES_DISPLAY = "Max retries";
  private static final String MAX_RETRIES_DOC =
      "The maximum number of times to retry on errors before failing the task.";

  public static final String TIMESTAMP_DELAY_INTERVAL_MS_CONFIG =
      "timestamp.delay.interval.ms";
  private static final String TIMESTAMP_DELAY_INTERVAL_MS_DOC =
      "How long to wait after a record with certain timestamp appears before we include it in the "
      + "result. You may choose to add some delay to allow transactions with earlier timestamp "
      + "to complete. The first execution will fetch all available records (i.e. starting at "
      + "timestamp 0) until current time minus the delay. Every following execution will get "
      + "data from the last time we fetched until current time minus the delay.";
  /**
   * Zero means the end of each time window is not pulled back from the current time.
   */
  public static final long TIMESTAMP_DELAY_INTERVAL_MS_DEFAULT = 0L;
  private static final String TIMESTAMP_DELAY_INTERVAL_MS_DISPLAY = "Delay Interval (ms)";

  public static final String MEASUREMENT_WHITELIST_CONFIG =
      "influxdb.measurement.whitelist";
  /**
   * An empty string is the default, so a missing whitelist reads as "" and never as null.
   */
  public static final String MEASUREMENT_WHITELIST_DEFAULT = "";

  public static final String MEASUREMENT_BLACKLIST_CONFIG =
      "influxdb.measurement.blacklist";
  public static final String MEASUREMENT_BLACKLIST_DEFAULT = "";


  /**
   * Built once when the class loads. The constructor and the connector's config() both use this
   * instance.
   */
  public static final ConfigDef CONFIG = newConfigDef();

  public static ConfigDef newConfigDef() {

    ConfigDef configDef = new ConfigDef();
    String group = "InfluxDB";
    // Pre-incremented before each define, so the eleven settings here get display orders 6 through
    // 16.
    int orderInGroup = 5;

    // The base-class settings go into the same definition first, so one ConfigDef validates both
    // sets.
    addCommonConfig(configDef);
    configDef.define(
        TOPIC_PREFIX_CONFIG,
        Type.STRING,
        TOPIC_PREFIX_DEFAULT,
        Importance.LOW,
        "Prefix that should be prepended to measurment names to determine the name of the Apache "
        + "Kafka topic to publish data to, in case of custom query, it should be the full name of "
        + "the Apache Kafka topic.",
        group,
        ++orderInGroup,
        Width.LONG,
        "Kafka Topic Name Prefix"
    );

    // ValidString.in makes parsing fail for any other value, and it compares case-sensitively.
    configDef.define(
        TOPIC_MAPPER_CONFIG,
        Type.STRING,
        TOPIC_MAPPER_DEFAULT,
        ValidString.in("db", "measurement", "series"),
        Importance.LOW,
        "Configuration to decide how to map topics Supported options are :\n"
        + "``db``\n"
        + "   Topic name is Topic Prefix + Database name. All the records from same database go "
        + "into same topic.\n"
        + "``measurement`` or ``series``\n"
        + "   Topic name is Topic Prefix + Measurement name. All the records from same measurement"
        + " go into same topic.",
        group,
        ++orderInGroup,
        Width.LONG,
        "Kafka Topic Mapper Config"
    );

    // Defined without a default, so ConfigDef treats the database name as required and parsing
    // fails when it is absent.
    configDef.define(
        INFLUXDB_DB_NAME_CONFIG,
        Type.STRING,
        Importance.HIGH,
        "The InfluxDB database name from which record have to be read and publish data to "
        + "configured "
        + "Apache Kafka "
        + "topic.",
        group,
        ++orderInGroup,
        Width.LONG,
        "InfluxDB Database"
    );

    configDef.define(
        MODE_CONFIG,
        Type.STRING,
        MODE_DEFAULT,
        ValidString.in("timestamp", "bulk"),
        Importance.MEDIUM,
        MODE_CONFIG_DOC,
        group,
        ++orderInGroup,
        Width.LONG,
        "Mode"
    );

    // A null default is allowed for STRING, which leaves the custom query optional.
    configDef.define(
        QUERY_CONFIG,
        Type.STRING,
        QUERY_DEFAULT,
        Importance.LOW,
        QUERY_CONFIG_DOC,
        group,
        ++orderInGroup,
        Width.LONG,
        "Query"
    );

    configDef.define(
        BATCH_SIZE,
        Type.INT,
        BATCH_SIZE_DEFAULT,
        Importance.LOW,
        BATCH_SIZE_DOC,
        group,
        ++orderInGroup,
        Width.MEDIUM,
        BATCH_SIZE_DISPLAY
    );

    configDef.define(
        RETRY_BACKOFF_CONF,
        Type.INT,
        RETRY_BACKOFF_DEFAULT,
        Importance.MEDIUM,
        RETRY_BACKOFF_DOC,
        group,
        ++orderInGroup,
        Width.MEDIUM,
        RETRY_BACKOFF_DISPLAY
    );

    configDef.define(
        MAX_RETRIES,
        Type.INT,
        MAX_RETRIES_DEFAULT,
        Importance.MEDIUM,
        MAX_RETRIES_DOC,
        group,
        ++orderInGroup,
        Width.MEDIUM,
        MAX_RETRIES_DISPLAY
    );

    // Declared LONG, unlike the INT retry settings, so it must be read with getLong.
    configDef.define(
        TIMESTAMP_DELAY_INTERVAL_MS_CONFIG,
        Type.LONG,
        TIMESTAMP_DELAY_INTERVAL_MS_DEFAULT,
        Importance.HIGH,
        TIMESTAMP_DELAY_INTERVAL_MS_DOC,
        group,
        ++orderInGroup,
        Width.MEDIUM,
        TIMESTAMP_DELAY_INTERVAL_MS_DISPLAY
    );

    // Nothing here enforces that only one of the whitelist and blacklist is set; the rule lives
    // only in the doc text.
    configDef.define(
        MEASUREMENT_WHITELIST_CONFIG,
        Type.STRING,
        MEASUREMENT_WHITELIST_DEFAULT,
        Importance.MEDIUM,
        "Comma seperated list of measurements to include in copying. If specified, "
        + "influxdb.measurement.blacklist cannot be set. If left empty, all measurements will be"
        + " included.",
        group,
        ++orderInGroup,
        Width.LONG,
        "Measurement Whitelist"
    );

    configDef.define(
        MEASUREMENT_BLACKLIST_CONFIG,
        Type.STRING,
        MEASUREMENT_BLACKLIST_DEFAULT,
        Importance.MEDIUM,
        "Comma seperated list of measurements to exclude from copying. If specified, "
        + "influxdb.measurement.whitelist cannot be set. ",
        group,
        ++orderInGroup,
        Width.LONG,
        "Measurement Blacklist"
    );

    return configDef;
  }

  public String getTopicPrefix() {
    return this.getString(TOPIC_PREFIX_CONFIG);
  }

  public String getTopicMapperConfig() {
    return this.getString(TOPIC_MAPPER_CONFIG);
  }

  public String getDatabaseName() {
    return this.getString(INFLUXDB_DB_NAME_CONFIG);
  }

  public String getQuery() {
    return this.getString(QUERY_CONFIG);
  }

  /**
   * The string has already passed the "timestamp"/"bulk" check, so fromString only ever receives
   * one of those two values.
   */
  public Mode getMode() {
    return Mode.fromString(this.getString(MODE_CONFIG));
  }

  public int getBatchSize() {
    return this.getInt(BATCH_SIZE);
  }

  public int retryBackoffMs() {
    return this.getInt(RETRY_BACKOFF_CONF);
  }

  public int maxRetries() {
    return this.getInt(MAX_RETRIES);
  }

  public String getMeasurementBlackList() {
    return this.getString(MEASUREMENT_BLACKLIST_CONFIG);
  }

  public String getMeasurementWhiteList() {
    return this.getString(MEASUREMENT_WHITELIST_CONFIG);
  }

  @Override
  public String toString() {
    return "Fully qualified HTTP url";
  }

  /**
   * Parsing happens here. A missing required key or an invalid value raises Kafka's
   * ConfigException before any getter runs.
   */
  public InfluxdbSourceConfig(Map<?, ?> originals) {
    super(CONFIG, originals);
  }

  /**
   * Prints the settings' documentation as reStructuredText to standard output.
   */
  public static void main(String[] args) {
    System.out.println(CONFIG.toEnrichedRst());
  }

  /**
   * "db" yields a mapper built from the database name and prefix. "measurement" and "series" both
   * fall to the else branch and yield a series mapper built from the prefix alone.
   */
  public TopicMapper getTopicMapper() {
    if (getTopicMapperConfig().equalsIgnoreCase("db")) {
      return new TopicMappers.DatabaseTopicMapper(getDatabaseName(), getTopicPrefix());
    } else {
      return new TopicMappers.SeriesTopicMapper(getTopicPrefix());
    }
  }
}
