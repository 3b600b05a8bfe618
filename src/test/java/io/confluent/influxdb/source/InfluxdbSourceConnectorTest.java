/*
 * Tests the source connector against a live InfluxDB holding four points at 1000 s: cpu with hosts
 * a and b, disk, and mem. The tests cover how measurements are filtered and split into per-task
 * whitelists, how a custom query goes to a single task, and how the measurement monitor asks for
 * reconfiguration when a new measurement appears.
 */
package io.confluent.influxdb.source;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;

import io.confluent.influxdb.InfluxdbTestSupport;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.kafka.connect.connector.ConnectorContext;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.source.SourceRecord;
import org.influxdb.InfluxDB;
import org.influxdb.dto.Point;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class InfluxdbSourceConnectorTest {

  private static final String DB = "source_connector_test";

  private final InfluxDB influx = InfluxdbTestSupport.connect();
  private InfluxdbSourceConnector connector;

  @BeforeEach
  void createDatabase() {
    influx.createDatabase(DB);
    influx.setDatabase(DB);
    write("cpu", "a", 1.0);
    write("cpu", "b", 2.0);
    write("disk", "a", 3.0);
    write("mem", "a", 4.0);
  }

  @AfterEach
  void dropDatabase() {
    if (connector != null) {
      connector.stop();
    }
    influx.deleteDatabase(DB);
    influx.close();
  }

  private void write(String measurement, String host, double value) {
    influx.write(Point.measurement(measurement).time(1000, TimeUnit.SECONDS)
        .tag("host", host).addField("value", value).build());
  }

  private List<String> taskWhitelists(String key, String value, int maxTasks) {
    Map<String, String> props = InfluxdbTestSupport.props(DB);
    props.put(key, value);
    connector = new InfluxdbSourceConnector();
    // A mock context lets the connector start without a Connect runtime.
    connector.initialize(mock(ConnectorContext.class));
    connector.start(props);
    List<String> whitelists = connector.taskConfigs(maxTasks).stream()
        .map(config -> config.get(InfluxdbSourceConfig.MEASUREMENT_WHITELIST_CONFIG))
        .collect(Collectors.toList());
    // The connector field stays set, so AfterEach calls stop on it a second time.
    connector.stop();
    return whitelists;
  }

  @Test
  void measurementsAreFilteredAndSplitAmongTasks() {
    String whitelist = InfluxdbSourceConfig.MEASUREMENT_WHITELIST_CONFIG;
    String blacklist = InfluxdbSourceConfig.MEASUREMENT_BLACKLIST_CONFIG;
    // The space in the whitelist is dropped, and the two tasks get one measurement each.
    assertEquals(List.of("cpu", "mem"), taskWhitelists(whitelist, "cpu, mem", 2));
    // Blacklisting disk leaves cpu and mem, joined with a trailing comma for the single task.
    assertEquals(List.of("cpu,mem,"), taskWhitelists(blacklist, "disk", 1));
    // With nothing excluded, three measurements over two tasks give cpu and disk to the first task
    // and mem to the second.
    assertEquals(List.of("cpu,disk,", "mem"), taskWhitelists(blacklist, "", 2));
  }

  @Test
  void customQueryRunsInOneTask() {
    Map<String, String> props = InfluxdbTestSupport.props(DB);
    props.put(InfluxdbSourceConfig.QUERY_CONFIG, "select value from cpu where host = 'b'");
    connector = new InfluxdbSourceConnector();
    connector.initialize(mock(ConnectorContext.class));
    connector.start(props);
    List<Map<String, String>> configs = connector.taskConfigs(3);
    // A custom query is not split, so three allowed tasks still give one config.
    assertEquals(1, configs.size());

    InfluxdbSourceTask task = new InfluxdbSourceTask();
    // A null stored offset makes the task start from no saved position.
    task.initialize(InfluxdbSourceTaskTest.context(null));
    task.start(configs.get(0));
    List<SourceRecord> records = task.poll();
    task.stop();

    assertEquals(1, records.size());
    assertEquals(2.0, ((Struct) records.get(0).value()).getFloat64("value"));
    // The source partition is keyed by the query text itself.
    assertEquals(Map.of(InfluxdbSourceTask.CUSTOM_QUERY_PARTITION_KEY,
        props.get(InfluxdbSourceConfig.QUERY_CONFIG)), records.get(0).sourcePartition());
  }

  @Test
  void newMeasurementAsksForTaskReconfiguration() {
    ConnectorContext context = mock(ConnectorContext.class);
    // With these arguments disk is left out of the list, as the expected lists show.
    MeasurementMonitorThread monitor =
        new MeasurementMonitorThread(context, influx, DB, 50L, "", "disk");
    monitor.start();
    try {
      assertEquals(List.of("cpu", "mem"), monitor.getMeasurements());
      write("net", "a", 5.0);
      // The monitor must notice net and call requestTaskReconfiguration within the 5 s the verify
      // waits.
      verify(context, timeout(5000)).requestTaskReconfiguration();
      assertEquals(List.of("cpu", "mem", "net"), monitor.getMeasurements());
    } finally {
      // Shut down in finally so the thread doesn't outlive a failed assertion.
      monitor.shutdown();
    }
  }
}
