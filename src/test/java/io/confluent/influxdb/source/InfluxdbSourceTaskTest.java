/*
 * Tests the source task against a live InfluxDB. Each test writes points with a host tag and a
 * value field, starts or builds a task with a stubbed stored offset, and checks what successive
 * polls return. Times are in seconds, so 1000 s is 1970-01-01T00:16:40Z, 2000 s is 00:33:20 and
 * 3000 s is 00:50:00.
 */
package io.confluent.influxdb.source;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import io.confluent.influxdb.InfluxdbTestSupport;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.source.SourceRecord;
import org.apache.kafka.connect.source.SourceTaskContext;
import org.apache.kafka.connect.storage.OffsetStorageReader;
import org.influxdb.InfluxDB;
import org.influxdb.dto.Point;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class InfluxdbSourceTaskTest {

  private static final String DB = "source_task_test";

  private final InfluxDB influx = InfluxdbTestSupport.connect();
  private InfluxdbSourceTask task;

  @BeforeEach
  void createDatabase() {
    influx.createDatabase(DB);
    influx.setDatabase(DB);
  }

  @AfterEach
  void dropDatabase() {
    if (task != null) {
      task.stop();
    }
    influx.deleteDatabase(DB);
    influx.close();
  }

  private void write(String measurement, String host, long seconds, double value) {
    influx.write(Point.measurement(measurement).time(seconds, TimeUnit.SECONDS)
        .tag("host", host).addField("value", value).build());
  }

  /**
   * Shared with the connector test. The reader returns the same offset for every partition asked
   * for, and null means none was stored.
   */
  static SourceTaskContext context(Map<String, Object> storedOffset) {
    OffsetStorageReader reader = mock(OffsetStorageReader.class);
    when(reader.offset(any())).thenReturn(storedOffset);
    SourceTaskContext context = mock(SourceTaskContext.class);
    when(context.offsetStorageReader()).thenReturn(reader);
    return context;
  }

  private List<SourceRecord> startAndPoll(Map<String, String> props, Map<String, Object> offset) {
    task = new InfluxdbSourceTask();
    // initialize runs before start so the offset reader is in place when the task starts.
    task.initialize(context(offset));
    task.start(props);
    return task.poll();
  }

  private Map<String, String> props(String whitelist) {
    Map<String, String> props = InfluxdbTestSupport.props(DB);
    props.put(InfluxdbSourceConfig.MEASUREMENT_WHITELIST_CONFIG, whitelist);
    // Topics take this prefix; with the default mapping, the topic is the prefix plus the database
    // name, as the first test checks.
    props.put(InfluxdbSourceConfig.TOPIC_PREFIX_CONFIG, "influx_");
    return props;
  }

  @Test
  void timestampModeSendsEachPointOnceOnTheDatabaseTopic() {
    write("cpu", "a", 1000, 1.5);
    write("cpu", "b", 2000, 2.5);

    // No stored offset, so every cpu point is new.
    List<SourceRecord> records = startAndPoll(props("cpu"), null);

    assertEquals(2, records.size());
    for (SourceRecord record : records) {
      assertEquals("influx_" + DB, record.topic());
      assertEquals("cpu", ((Struct) record.value()).getString("measurement"));
    }
    assertEquals(Map.of("host", "a"), ((Struct) records.get(0).value()).getMap("tags"));
    assertEquals(1.5, ((Struct) records.get(0).value()).getFloat64("value"));
    // Timestamp mode already sent both points, so the next poll finds none and returns null.
    assertNull(task.poll());
  }

  @Test
  void bulkModeSendsTheWholeMeasurementEachPoll() {
    write("cpu", "a", 1000, 1.5);
    write("cpu", "a", 2000, 2.5);
    Map<String, String> props = props("cpu");
    props.put(InfluxdbSourceConfig.MODE_CONFIG, "bulk");

    // Bulk mode has no offset to advance, so a second poll sends both points again.
    assertEquals(2, startAndPoll(props, null).size());
    assertEquals(2, task.poll().size());
  }

  @Test
  void constructedTaskResumesAfterTheStoredOffsetInItsDatabase() {
    write("cpu", "a", 1000, 1.0);
    write("cpu", "a", 2000, 2.0);
    write("cpu", "a", 3000, 3.0);
    // The stored offset is 2000 s and the window's lower bound is exclusive, so only the 3000 s
    // point remains.
    Map<String, Object> offset = Map.of("time", "1970-01-01T00:33:20Z");

    // Built through the constructor with its own client instead of through start; AfterEach still
    // stops it.
    task = new InfluxdbSourceTask(context(offset), InfluxdbTestSupport.connect(),
        new InfluxdbSourceConfig(props("cpu")));
    List<SourceRecord> records = task.poll();

    assertEquals(1, records.size());
    assertEquals(3.0, ((Struct) records.get(0).value()).getFloat64("value"));
    // The record's offset advances to its own time, 3000 s.
    assertEquals(Map.of("time", "1970-01-01T00:50:00Z"), records.get(0).sourceOffset());
  }

  @Test
  void eachMeasurementResumesAfterItsOwnLastPoint() {
    write("cpu", "a", 1000, 1.0);
    write("mem", "a", 5000, 5.0);
    // cpu at 1000 s and mem at 5000 s both go out on the first poll.
    assertEquals(2, startAndPoll(props("cpu,mem"), null).size());

    // cpu gets a point older than mem's last one, and mem nothing new.
    write("cpu", "a", 2000, 2.0);
    // The 2000 s point still comes out because cpu resumes after its own 1000 s, not after mem's
    // 5000 s.
    List<SourceRecord> records = task.poll();
    assertEquals(1, records.size());
    assertEquals("cpu", ((Struct) records.get(0).value()).getString("measurement"));
    // Nothing is new in either measurement, so the poll returns null.
    assertNull(task.poll());
  }
}
