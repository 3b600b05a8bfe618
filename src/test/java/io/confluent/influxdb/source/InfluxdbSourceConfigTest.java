/*
 * Checks the source config: topic naming, the printed settings documentation, rejection of bad
 * settings, and how a query gains its time window.
 */
package io.confluent.influxdb.source;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.confluent.influxdb.InfluxdbBaseConfig;
import io.confluent.influxdb.InfluxdbTestSupport;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Map;

import org.apache.kafka.common.config.ConfigException;
import org.influxdb.dto.QueryResult;
import org.junit.jupiter.api.Test;

class InfluxdbSourceConfigTest {

  private static String topic(String mapper) {
    Map<String, String> props = InfluxdbTestSupport.props("telemetry");
    // With prefix influx_, database telemetry and series cpu, mapper db gives influx_telemetry and
    // mapper series gives influx_cpu.
    props.put(InfluxdbSourceConfig.TOPIC_PREFIX_CONFIG, "influx_");
    props.put(InfluxdbSourceConfig.TOPIC_MAPPER_CONFIG, mapper);
    QueryResult.Series series = new QueryResult.Series();
    series.setName("cpu");
    return new InfluxdbSourceConfig(props).getTopicMapper().mapTopic(series);
  }

  @Test
  void topicIsPrefixPlusDatabaseOrMeasurement() {
    assertEquals("influx_telemetry", topic("db"));
    assertEquals("influx_cpu", topic("series"));
  }

  @Test
  void mainPrintsTheSettingsDocumentation() {
    // System.out is swapped for a buffer and restored in finally, so a failing main doesn't leave
    // later tests printing into the buffer.
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed));
    try {
      InfluxdbSourceConfig.main(new String[0]);
    } finally {
      System.setOut(out);
    }
    String doc = printed.toString();
    for (String name : new String[] {"influxdb.url", "influxdb.db", "mode", "query",
        "topic.mapper", "influxdb.measurement.whitelist", "timestamp.delay.interval.ms"}) {
      // Each name must appear wrapped in double backticks, as the documentation prints it.
      assertTrue(doc.contains("``" + name + "``"), name);
    }
  }

  @Test
  void unknownModeAndMissingUrlAreRefused() {
    Map<String, String> props = InfluxdbTestSupport.props("telemetry");
    props.put(InfluxdbSourceConfig.MODE_CONFIG, "incrementing");
    assertThrows(ConfigException.class, () -> new InfluxdbSourceConfig(props));

    // Mode is removed first, so the second failure comes from the missing URL alone.
    props.remove(InfluxdbSourceConfig.MODE_CONFIG);
    props.remove(InfluxdbBaseConfig.INFLUXDB_URL_CONFIG);
    assertThrows(ConfigException.class, () -> new InfluxdbSourceConfig(props));
  }

  @Test
  void timeWindowComesBeforeTheQuerysOwnConditions() {
    InfluxQuery query = new InfluxQuery("select usage from cpu WHERE host = 'a'", true);
    query.setTimestamp("2026-01-01T00:00:00Z");

    // The stored timestamp becomes an exclusive lower bound and the passed time an inclusive upper
    // bound. The query's own WHERE condition follows them after and, and LIMIT 10 is appended.
    assertEquals("select usage from cpu where time > '2026-01-01T00:00:00Z'"
            + " and time <= '2026-01-02T00:00:00.000Z' and host = 'a' LIMIT 10",
        query.getQuery(Mode.TIMESTAMP, 10, "2026-01-02T00:00:00.000Z"));
    // In BULK mode the query text is kept as written, with only the limit added.
    assertEquals("select usage from cpu WHERE host = 'a' LIMIT 10",
        query.getQuery(Mode.BULK, 10, "2026-01-02T00:00:00.000Z"));
  }
}
