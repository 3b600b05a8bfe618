/*
 * Sink task that picks one writer at start, based on whether influxdb.db is set, then hands every
 * batch from put to it unchanged. Offsets for commit come from that writer rather than from the
 * framework's consumed positions, and stop closes the writer.
 */
package io.confluent.influxdb.sink;

import com.google.common.base.Strings;

import io.confluent.connect.utils.Version;
import io.confluent.influxdb.sink.writer.InfluxDBWriter;
import io.confluent.influxdb.sink.writer.TopicToDatabaseWriter;
import io.confluent.influxdb.sink.writer.TopicToMeasurementWriter;

import java.util.Collection;
import java.util.Map;

import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.connect.sink.SinkRecord;
import org.apache.kafka.connect.sink.SinkTask;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes the records into one database when influxdb.db is set, else each topic into the database
 * named as the topic.
 */
public class InfluxDBSinkTask extends SinkTask {

  private static final Logger log = LoggerFactory.getLogger(InfluxDBSinkTask.class);

  private InfluxDBWriter writer;

  @Override
  public String version() {
    return Version.forClass(this.getClass());
  }

  @Override
  public void start(Map<String, String> props) {
    log.info("Starting InfluxDB sink task");
    InfluxDBSinkConnectorConfig config = new InfluxDBSinkConnectorConfig(props);
    if (Strings.isNullOrEmpty(config.influxDbName)) {
      // Reached for the empty default as well as for null, so setting influxdb.db to an empty
      // string is the same as leaving it out.
      writer = new TopicToDatabaseWriter(config);
    } else {
      writer = new TopicToMeasurementWriter(config);
    }
  }

  @Override
  public void put(Collection<SinkRecord> records) {
    writer.write(records);
  }

  /**
   * Only the offsets of records already written are committed.
   */
  @Override
  public Map<TopicPartition, OffsetAndMetadata> preCommit(
      Map<TopicPartition, OffsetAndMetadata> currentOffsets) {
    // currentOffsets is ignored. An empty map from the writer commits nothing, as the test run
    // before any put expects.
    return writer.offset();
  }

  @Override
  public void stop() {
    // start can fail while building the writer, as the tests with a bad URL or password show,
    // which leaves writer null when stop runs.
    if (writer != null) {
      writer.close();
    }
  }
}
