/*
 * Integration tests of the sink task against a live InfluxDB. Each test starts the task with the
 * shared connection settings plus its own, puts a batch of records, then reads points back with
 * InfluxQL queries. Record times are in milliseconds, the default precision, so 1000000L shows up
 * as 1970-01-01T00:16:40Z. After each test the task is stopped and all three databases the tests
 * may write are dropped.
 */
package io.confluent.influxdb.sink;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.confluent.influxdb.InfluxdbTestSupport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.record.TimestampType;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.errors.DataException;
import org.apache.kafka.connect.sink.SinkRecord;
import org.influxdb.InfluxDB;
import org.influxdb.InfluxDBException;
import org.influxdb.InfluxDBIOException;
import org.influxdb.dto.Query;
import org.influxdb.dto.QueryResult;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class InfluxDBSinkTaskTest {

  private static final String DB = "sink_task_test";

  /**
   * JUnit makes a new instance per test, so each test gets its own client, closed after the
   * databases are dropped.
   */
  private final InfluxDB influx = InfluxdbTestSupport.connect();
  private final InfluxDBSinkTask task = new InfluxDBSinkTask();

  @AfterEach
  void dropDatabases() {
    // Stopped first so the writer closes before its databases go; stop copes with a writer that
    // start never set.
    task.stop();
    for (String db : List.of(DB, "sink_topic_a", "sink_topic_b")) {
      influx.deleteDatabase(db);
    }
    influx.close();
  }

  /**
   * Settings come in key, value pairs; an odd count throws ArrayIndexOutOfBoundsException.
   */
  private void start(String database, String... keysAndValues) {
    Map<String, String> props = InfluxdbTestSupport.props(database);
    for (int i = 0; i < keysAndValues.length; i += 2) {
      props.put(keysAndValues[i], keysAndValues[i + 1]);
    }
    task.start(props);
  }

  private static SinkRecord record(String topic, int partition, long offset, long time,
      Object value) {
    // No key and no schemas, so the value reaches the writer schemaless.
    return new SinkRecord(topic, partition, null, null, null, value, offset, time,
        TimestampType.CREATE_TIME);
  }

  private static Map<String, Object> map(Object... keysAndValues) {
    Map<String, Object> map = new HashMap<>();
    for (int i = 0; i < keysAndValues.length; i += 2) {
      map.put((String) keysAndValues[i], keysAndValues[i + 1]);
    }
    return map;
  }

  /**
   * Each row of the query's result, column name to value.
   */
  private List<Map<String, Object>> rows(String database, String query) {
    // Only the first statement's result is read. It has no series when nothing matched, which
    // gives an empty list.
    QueryResult.Result result = influx.query(new Query(query, database)).getResults().get(0);
    List<Map<String, Object>> rows = new ArrayList<>();
    if (result.getSeries() == null) {
      return rows;
    }
    for (QueryResult.Series series : result.getSeries()) {
      for (List<Object> values : series.getValues()) {
        Map<String, Object> row = new HashMap<>();
        for (int i = 0; i < values.size(); i++) {
          // Column names and values line up by position within each series.
          row.put(series.getColumns().get(i), values.get(i));
        }
        rows.add(row);
      }
    }
    return rows;
  }

  @Test
  void structMapAndJsonValuesBecomePointsOfTheNamedMeasurement() {
    Schema schema = SchemaBuilder.struct()
        .field("temp", Schema.FLOAT64_SCHEMA)
        .field("tags", SchemaBuilder.map(Schema.STRING_SCHEMA, Schema.STRING_SCHEMA).build())
        .build();
    Struct struct = new Struct(schema).put("temp", 3.5).put("tags", Map.of("city", "Oslo"));
    // kafka_${topic} with topic weather names the measurement kafka_weather, which is queried
    // below.
    start(DB, InfluxDBSinkConnectorConfig.MEASUREMENT_NAME_FORMAT_CONFIG, "kafka_${topic}");

    // One record each as a Struct with a schema, a schemaless Map and a JSON string, each with a
    // tags entry that becomes InfluxDB tags.
    task.put(List.of(
        new SinkRecord("weather", 0, null, null, schema, struct, 0, 1000000L,
            TimestampType.CREATE_TIME),
        record("weather", 0, 1, 2000000L, map("hum", 0.5, "tags", Map.of("city", "Bergen"))),
        record("weather", 0, 2, 3000000L, "{\"wind\": 7, \"tags\": {\"city\": \"Tromso\"}}")));

    List<Map<String, Object>> rows = rows(DB, "select * from kafka_weather");
    assertEquals(3, rows.size());
    assertEquals("1970-01-01T00:16:40Z", rows.get(0).get("time"));
    assertEquals("Oslo", rows.get(0).get("city"));
    assertEquals(3.5, rows.get(0).get("temp"));
    assertEquals("Bergen", rows.get(1).get("city"));
    assertEquals(0.5, rows.get(1).get("hum"));
    assertEquals("Tromso", rows.get(2).get("city"));
    // The JSON integer 7 reads back as the double 7.0.
    assertEquals(7.0, rows.get(2).get("wind"));
  }

  @Test
  void eachTopicIsADatabaseCreatedOnFirstWrite() {
    // An empty influxdb.db puts each topic in a database of its own name, with the measurement
    // taken from the value's measurement field.
    start("");

    task.put(List.of(
        record("sink_topic_a", 0, 0, 1000000L, map("measurement", "cpu", "value", 1.0)),
        record("sink_topic_b", 0, 0, 1000000L, map("measurement", "mem", "value", 2.0))));

    assertEquals(1.0, rows("sink_topic_a", "select * from cpu").get(0).get("value"));
    assertEquals(2.0, rows("sink_topic_b", "select * from mem").get(0).get("value"));
  }

  @Test
  void preCommitGivesTheNextOffsetOfEachWrittenPartition() {
    start(DB);
    assertTrue(task.preCommit(Map.of()).isEmpty());

    // Offsets arrive out of order on partition 0. The commit is 8, one past the highest offset 7,
    // not 6 from the last record.
    task.put(List.of(
        record("cpu", 0, 7, 1000000L, map("value", 1.0)),
        record("cpu", 0, 5, 2000000L, map("value", 2.0)),
        record("cpu", 1, 3, 3000000L, map("value", 3.0))));

    assertEquals(Map.of(new TopicPartition("cpu", 0), new OffsetAndMetadata(8),
            new TopicPartition("cpu", 1), new OffsetAndMetadata(4)),
        task.preCommit(Map.of()));
  }

  @Test
  void ioErrorsAreRetriedThenThrown() {
    Map<String, String> props = InfluxdbTestSupport.props(DB);
    // Nothing listens on port 1, so each connect fails with an IO error. Two retries with a 300 ms
    // backoff mean at least 600 ms pass before start throws.
    props.put("influxdb.url", "http://127.0.0.1:1");
    props.put(InfluxDBSinkConnectorConfig.MAX_RETRIES_CONFIG, "2");
    props.put(InfluxDBSinkConnectorConfig.RETRY_BACKOFF_CONFIG, "300");

    long started = System.currentTimeMillis();
    assertThrows(InfluxDBIOException.class, () -> task.start(props));
    assertTrue(System.currentTimeMillis() - started >= 600);
  }

  @Test
  void aWrongPasswordIsRefused() {
    Map<String, String> props = InfluxdbTestSupport.props(DB);
    props.put("influxdb.password", "wrong");

    // A wrong password fails in start, not at the first put.
    assertTrue(assertThrows(InfluxDBException.class, () -> task.start(props))
        .getMessage().contains("authorization failed"));
  }

  @Test
  void recordsWithTheSameMeasurementTimeAndTagsAreOnePoint() {
    start(DB);

    // The first two records share measurement, time and the host a tag, so their user and system
    // fields merge into one point; host b makes a second point.
    task.put(List.of(
        record("cpu", 0, 0, 1000000L, map("user", 1.0, "tags", Map.of("host", "a"))),
        record("cpu", 0, 1, 1000000L, map("system", 2.0, "tags", Map.of("host", "a"))),
        record("cpu", 0, 2, 1000000L, map("user", 3.0, "tags", Map.of("host", "b")))));

    List<Map<String, Object>> rows = rows(DB, "select * from cpu group by host");
    assertEquals(2, rows.size());
    // With group by host the tag sits in the series, not in the row, so the row holds only the
    // time and the two fields.
    assertEquals(map("time", "1970-01-01T00:16:40Z", "user", 1.0, "system", 2.0), rows.get(0));
    assertEquals(3.0, rows.get(1).get("user"));
  }

  @Test
  void timestampFieldGivesThePointsTime() {
    start(DB, InfluxDBSinkConnectorConfig.TIMESTAMP_FIELD_CONFIG, "at");

    // Record times of 1 ms are ignored. The at field holds 1000000 as a long and 2000000 as a
    // digit string, giving 00:16:40 and 00:33:20.
    task.put(List.of(
        record("cpu", 0, 0, 1L, map("at", 1000000L, "value", 1.0)),
        record("cpu", 0, 1, 1L, map("at", "2000000", "value", 2.0))));

    List<Map<String, Object>> rows = rows(DB, "select * from cpu");
    assertEquals(map("time", "1970-01-01T00:16:40Z", "value", 1.0), rows.get(0));
    assertEquals(map("time", "1970-01-01T00:33:20Z", "value", 2.0), rows.get(1));
    // A record without at, and one whose at is not digits, each fail the put with a DataException.
    assertThrows(DataException.class,
        () -> task.put(List.of(record("cpu", 0, 2, 1L, map("value", 3.0)))));
    assertThrows(DataException.class,
        () -> task.put(List.of(record("cpu", 0, 3, 1L, map("at", "soon", "value", 3.0)))));
  }

  @Test
  void topicAsDatabaseNeedsTheMeasurementField() {
    start("");

    // Without a measurement field, the topic-as-database mode has no measurement name and refuses
    // the record.
    assertThrows(DataException.class,
        () -> task.put(List.of(record("sink_topic_a", 0, 0, 1L, map("value", 1.0)))));
  }
}
