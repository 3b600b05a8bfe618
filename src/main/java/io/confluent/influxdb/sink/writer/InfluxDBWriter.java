/*
 * Turns batches of Kafka Connect sink records into InfluxDB points, writes them, and tracks the
 * next offset to commit for each topic partition. write groups records by the database that the
 * subclass's getDestinationDatabase picks, creates any database not yet known, builds one
 * BatchPoints per database through getBatch, writes it under the retry policy, and then advances
 * the offsets. getBatch gathers fields from Struct, Map or JSON-string values and derives a
 * PointKey of measurement, time and tags for each record. Records whose keys are equal are merged
 * into one point. The set of known databases and the offsets map both persist across write calls.
 */
package io.confluent.influxdb.sink.writer;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Joiner;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import io.confluent.connect.utils.retry.RetryCondition;
import io.confluent.connect.utils.retry.RetryPolicy;
import io.confluent.influxdb.sink.InfluxDBFactory;
import io.confluent.influxdb.sink.InfluxDBFactoryImpl;
import io.confluent.influxdb.sink.InfluxDBSinkConnectorConfig;
import io.confluent.influxdb.sink.PointKey;

import java.io.IOException;
import java.time.Duration;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.connect.data.Decimal;
import org.apache.kafka.connect.data.Field;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.errors.DataException;
import org.apache.kafka.connect.sink.SinkRecord;
import org.influxdb.InfluxDB;
import org.influxdb.InfluxDBIOException;
import org.influxdb.dto.BatchPoints;
import org.influxdb.dto.Point;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class InfluxDBWriter {

  private static final Logger log = LoggerFactory.getLogger(InfluxDBWriter.class);

  /**
   * A Struct "tags" field is read only when its schema equals this string-to-string map schema or
   * its optional twin below. A tags field with any other schema yields no tags.
   */
  private static final Schema TAG_SCHEMA = SchemaBuilder
      .map(Schema.STRING_SCHEMA, Schema.STRING_SCHEMA)
      .build();

  private static final Schema TAG_OPTIONAL_SCHEMA = SchemaBuilder
      .map(Schema.STRING_SCHEMA, Schema.STRING_SCHEMA)
      .optional()
      .build();

  /**
   * A Struct field becomes a point field when its logical name is Decimal (whose base type is
   * BYTES) or its type is in INCLUDE_TYPES. Plain BYTES, ARRAY, MAP and STRUCT fields are dropped.
   */
  private static final Set<String> INCLUDE_LOGICAL = ImmutableSet.of(Decimal.LOGICAL_NAME);
  private static final Set<Schema.Type> INCLUDE_TYPES = ImmutableSet.of(
      Schema.Type.FLOAT32
      , Schema.Type.FLOAT64
      , Schema.Type.INT8
      , Schema.Type.INT16
      , Schema.Type.INT32
      , Schema.Type.INT64
      , Schema.Type.STRING
      , Schema.Type.BOOLEAN
  );

  /**
   * These keys carry the tags and the measurement name, so they are never copied into point
   * fields, on either the Struct path or the Map path.
   */
  private static final Set<String> SKIP_FIELDS = ImmutableSet.of("tags", "measurement");

  protected InfluxDBSinkConnectorConfig config;
  protected InfluxDB influxDB;
  /**
   * Holds database names known to exist. createDatabases issues a create only for names missing
   * from this set.
   */
  private Set<String> existingDatabases = new HashSet<>();
  /**
   * Maps each partition to one past the highest record offset written so far. Entries only ever
   * move forward; offset() exposes the map.
   */
  private Map<TopicPartition, OffsetAndMetadata> offsets = new HashMap<>();

  private RetryCondition retryCondition;
  private RetryPolicy retryPolicy;

  private final ObjectMapper mapper = new ObjectMapper();

  /**
   * Builds the client through the factory and retries only on InfluxDBIOException, with constant
   * backoff and config.maxRetries. The database listing also goes through this policy, so known
   * databases are seeded before any write.
   */
  InfluxDBWriter(InfluxDBSinkConnectorConfig config) {
    this.config = config;
    InfluxDBFactory factory = new InfluxDBFactoryImpl();
    this.influxDB = factory.create(this.config);

    this.retryCondition = RetryCondition.retryOn(InfluxDBIOException.class);

    this.retryPolicy = RetryPolicy.builder()
        .maxRetries(config.maxRetries)
        .constantBackoffPolicy(Duration.ofMillis(config.backOffTime))
        .when(this.retryCondition)
        .build();

    this.existingDatabases.addAll(
        this.retryPolicy.call("Describing databases ...", () -> influxDB.describeDatabases())
    );
  }

  /**
   * Takes its collaborators as given and does not list the existing databases. existingDatabases
   * therefore starts empty, and every database seen gets one createDatabase call.
   */
  public InfluxDBWriter(InfluxDBSinkConnectorConfig config
      , RetryCondition retryCondition
      , RetryPolicy retryPolicy
      , InfluxDB influxDB) {
    this.config = config;
    this.retryCondition = retryCondition;
    this.retryPolicy = retryPolicy;
    this.influxDB = influxDB;
  }

  /**
   * All needed databases are created before any batch is written. A database's offsets are
   * recorded only after its batch write returns, so a failure leaves them untouched. Offsets of
   * databases already written in the same call stay recorded. Example: records from topic t,
   * partition 0, at offsets 5 and 7 going to one database leave offsets[t-0] = 8.
   */
  public void write(Collection<SinkRecord> records) {
    final HashMultimap<String, SinkRecord> recordsByDatabase = HashMultimap.create();

    for (SinkRecord record : records) {
      String databaseName = getDestinationDatabase(record);
      recordsByDatabase.put(databaseName, record);
    }

    createDatabases(recordsByDatabase.keySet());

    for (String databaseName : recordsByDatabase.keySet()) {
      final BatchPoints batch = getBatch(databaseName, recordsByDatabase.get(databaseName));

      this.retryPolicy.call(
          "Writing batch of records to influxDB ...",
          () -> {
            influxDB.write(batch);
            return null;
          }
      );

      log.trace(
          "Written following batch to influxDB, starting writing into offsets : '{}'",
          batch.toString()
      );

      for (SinkRecord sinkRecord : recordsByDatabase.get(databaseName)) {
        final TopicPartition topicPartition =
            new TopicPartition(sinkRecord.topic(), sinkRecord.kafkaPartition());

        // Record order within the multimap is not defined, so only a larger next offset is stored.
        // With offsets 7 then 5, the entry stays at 8 rather than dropping to 6.
        if (!offsets.containsKey(topicPartition)
            || offsets.get(topicPartition).offset() < sinkRecord.kafkaOffset() + 1L) {
          offsets.put(topicPartition, new OffsetAndMetadata(sinkRecord.kafkaOffset() + 1L));
        }
      }
    }
  }

  /**
   * Records with an equal PointKey share one field map, and putAll lets a later record overwrite
   * same-named fields. Example: two records for measurement cpu, time 100, tags host=a, with
   * fields {a:1} and {b:2}, become one point carrying a=1 and b=2.
   */
  protected BatchPoints getBatch(String databaseName, Collection<SinkRecord> records) {
    log.trace("Processing records for database '{}'", databaseName);
    final Map<PointKey, Map<String, Object>> batch = new HashMap<>(records.size());

    for (SinkRecord record : records) {
      final Map<String, Object> fields = new HashMap<>();
      addToBatch(record, fields);

      // The key must be built before the timestamp field is removed, because getTimestamp reads
      // that field from this map.
      final PointKey pk = getKey(record, fields);

      // The configured timestamp field is the point's time, so it is not kept as a field.
      if (null != config.timestampFieldName) {
        fields.remove(config.timestampFieldName);
      }

      final Map<String, Object> existingFields = batch.get(pk);

      if (null == existingFields) {
        batch.put(pk, fields);
      } else {
        existingFields.putAll(fields);
      }
    }

    // Translate the batch to the Influx DTOs
    final BatchPoints.Builder batchBuilder = BatchPoints
        .database(databaseName)
        .consistency(config.consistencyLevel);

    // Each distinct key becomes exactly one point, and its time is read in the unit given by
    // config.precision.
    for (PointKey key : batch.keySet()) {
      final Point.Builder builder = Point.measurement(key.measurement);
      builder.time(key.time, config.precision);

      // Tags are set only when present; records without tags produce untagged points.
      if (null != key.tags && !key.tags.isEmpty()) {
        builder.tag(key.tags);
      }

      builder.fields(batch.get(key));

      final Point point = builder.build();
      if (log.isTraceEnabled()) {
        log.trace("Adding point {}", point.toString());
      }

      batchBuilder.point(point);
    }

    return batchBuilder.build();
  }

  protected PointKey getKey(SinkRecord record, Map<String, Object> fields) {
    String measurement = getDestinationMeasurement(record);
    long time = getTimestamp(record, fields);
    Map<String, String> tags = getPointTags(record);
    return PointKey.of(measurement, time, tags);
  }

  /**
   * With a timestamp field configured, its value must be present in the collected fields. Null
   * values and fields of unsupported Struct types never reach the map, so both count as missing. A
   * String value is parsed as a decimal long, e.g. "1600000000". Any other value must already be a
   * Long, so an Integer fails the cast and becomes a DataException. With no field configured, the
   * record's Kafka timestamp is used.
   */
  protected Long getTimestamp(SinkRecord record, Map<String, Object> fields) {
    Long timestamp = null;

    if (config.timestampFieldName != null) {
      if (fields.get(config.timestampFieldName) == null) {
        log.error(config.timestampFieldName + " field not present in message.");
        throw new DataException(config.timestampFieldName + " field not present in message.");
      } else if (fields.get(config.timestampFieldName) instanceof String) {
        try {
          timestamp = Long.parseLong((String) fields.get(config.timestampFieldName));
        } catch (NumberFormatException e) {
          log.error(
              "Timestamp field can't be converted to long (INT64) type in record: " + record
          );
          throw new DataException("Timestamp field is not of long (INT64) type");
        }
      } else {
        try {
          timestamp = (Long) fields.get(config.timestampFieldName);
        } catch (ClassCastException e) {
          log.error("Timestamp field is not of long (INT64) type in record: " + record);
          throw new DataException("Timestamp field is not of long (INT64) type");
        }
      }
    }
    //fallback to kafka timestamp if no timestamp field is configured
    if (timestamp == null) {
      timestamp = record.timestamp();
    }

    return timestamp;
  }

  /**
   * A name is added to the set only after its create call returns, so a failed creation is
   * attempted again on the next write.
   */
  protected void createDatabases(final Set<String> databases) {
    // Create databases where the connector has not already seen them
    for (String databaseName : databases) {
      if (!existingDatabases.contains(databaseName)) {
        this.retryPolicy.call(
            "Creating database ...",
            () -> {
              influxDB.createDatabase(databaseName);
              return null;
            }
        );

        existingDatabases.add(databaseName);
      }
    }
  }

  /**
   * String values are parsed as JSON objects by getRecordMap. Other value types, including null,
   * are rejected.
   */
  protected void addToBatch(SinkRecord record, Map<String, Object> fields) {
    // Process the value ...
    if (record.value() instanceof Struct) {
      addStructToBatch((Struct) record.value(), fields);
    } else if (record.value() instanceof Map || record.value() instanceof String) {
      addMapToBatch(getRecordMap(record), fields);
    } else {
      throw new ConnectException("Kafka record value should be of instance Struct, schemaless "
          + "JSON or JSON String.");
    }
  }

  /**
   * Unlike the Struct path, there is no type filter here: every non-null entry except tags and
   * measurement is copied as is, including nested maps or lists.
   */
  private void addMapToBatch(Map<String, Object> recordMap, Map<String, Object> fields) {
    for (String key : recordMap.keySet()) {
      // Tags and measurement are not stored as fields
      if (SKIP_FIELDS.contains(key)) {
        log.trace("put() - Skipping field '{}'", key);
        continue;
      }
      log.trace("put() - Processing field '{}'", key);

      // The field data is null
      Object fieldValue = recordMap.get(key);
      if (null != fieldValue) {
        fields.put(key, fieldValue);
      } else {
        log.trace("put() - Ignoring field '{}'", key);
      }
    }
  }

  /**
   * Field values are taken from the Struct unchanged, and null values are left out so they never
   * become point fields.
   */
  protected void addStructToBatch(Struct value, Map<String, Object> fields) {
    for (Field field : value.schema().fields()) {
      String name = field.name();

      // Tags and measurement are not stored as fields
      if (SKIP_FIELDS.contains(name)) {
        log.trace("Skipping field '{}'", name);
        continue;
      }

      Schema.Type type = field.schema().type();
      String schemaName = field.schema().name();
      log.trace("Processing field '{}':{}:'{}'", name, type, schemaName);

      // The field datatype is unsupported
      if (!INCLUDE_LOGICAL.contains(schemaName) && !INCLUDE_TYPES.contains(type)) {
        log.trace("Ignoring field '{}':{}:'{}'", name, type, schemaName);
        continue;
      }

      // The field data is null
      Object fieldValue = value.get(field);
      if (null != fieldValue) {
        fields.put(name, fieldValue);
      }
    }
  }

  /**
   * Uses the same dispatch on value type as addToBatch, so a record that passed that step also
   * passes this one.
   */
  protected Map<String, String> getPointTags(SinkRecord record) {
    Map<String, String> tags;

    if (record.value() instanceof Struct) {
      tags = extractPointTags((Struct) record.value());
    } else if (record.value() instanceof Map || record.value() instanceof String) {
      tags = extractPointTags(record);
    } else {
      throw new ConnectException("Kafka record value should be a instance of Struct, "
          + "Map or String");
    }

    return tags;
  }

  /**
   * The tags map is copied without checking entry types, so its values are assumed to be strings.
   * ImmutableMap.copyOf throws on null keys or values. Each call to getRecordMap parses a String
   * value again.
   */
  private Map<String, String> extractPointTags(SinkRecord record) {
    log.trace("put() - Looking for tags");
    Map<String, Object> recordMap = getRecordMap(record);
    Object tagsObject = recordMap.get("tags");

    final Map<String, String> tags;
    if (null == tagsObject) {
      log.trace("tags field not found.");
      tags = ImmutableMap.of();
    } else if (!(tagsObject instanceof Map)) {
      log.trace("tags field found but isn't a dictionary");
      tags = ImmutableMap.of();
    } else {
      log.trace("tags field found.");
      tags = ImmutableMap.copyOf((Map<String, String>) tagsObject);
    }

    return tags;
  }

  /**
   * A tags field whose schema differs from the two accepted ones, e.g. a map of string to int32,
   * is ignored rather than rejected.
   */
  protected Map<String, String> extractPointTags(Struct value) {
    final Field tagField = value.schema().field("tags");
    log.trace("Looking for tags");

    final Map<String, String> tags;
    if (null == tagField) {
      log.trace("tags field not found.");
      tags = ImmutableMap.of();
    } else if (TAG_SCHEMA.equals(tagField.schema())
        || TAG_OPTIONAL_SCHEMA.equals(tagField.schema())) {
      log.trace("tags field found.");
      final Map<String, String> tagMap = value.getMap(tagField.name());
      // An optional tags field may hold null, which gives an empty tag map.
      if (null != tagMap) {
        tags = ImmutableMap.copyOf(tagMap);
      } else {
        tags = ImmutableMap.of();
      }
    } else {
      log.trace("tags field found but doesn't match {} or {}."
          , TAG_SCHEMA
          , TAG_OPTIONAL_SCHEMA
      );
      tags = ImmutableMap.of();
    }
    if (log.isTraceEnabled()) {
      log.trace(
          "tags = {}"
          , Joiner.on(", ").withKeyValueSeparator("=").join(tags)
      );
    }
    return tags;
  }

  /**
   * A Map value is returned as the same instance, cast unchecked. A String is parsed by Jackson,
   * and parse errors become ConnectException. Any other value type yields null.
   */
  @SuppressWarnings("unchecked")
  protected Map<String, Object> getRecordMap(SinkRecord record) {
    Map<String, Object> recordMap = null;

    if (record.value() instanceof Map) {
      recordMap = (Map<String, Object>) record.value();
    } else if (record.value() instanceof String) {
      try {
        recordMap = mapper.readValue((String) record.value(), Map.class);
      } catch (IOException e) {
        throw new ConnectException(
            String.format(
                "Exception occurred while parsing value string: %s into Map.",
                record.value()
            ), e
        );
      }
    }
    return recordMap;
  }

  /**
   * The null check covers a client passed as null to the public constructor.
   */
  public void close() {
    if (null != this.influxDB) {
      log.info("Closing InfluxDB client.");
      this.influxDB.close();
    }
  }

  /**
   * Returns the live map, not a copy, so callers see later updates made by write.
   */
  public Map<TopicPartition, OffsetAndMetadata> offset() {
    return offsets;
  }

  /**
   * Decides how write groups records into batches; every record is mapped to one database name.
   */
  public abstract String getDestinationDatabase(SinkRecord record);

  public abstract String getDestinationMeasurement(SinkRecord record);
}
