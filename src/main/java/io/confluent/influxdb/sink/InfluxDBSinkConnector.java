/*
 * Kafka Connect sink connector that parses its settings once at start, only to reject a bad config
 * early, then gives every task an identical copy of them. The copies carry no task-specific keys,
 * so how records are split among tasks rests on the topic partitions the framework assigns to each
 * task.
 */
package io.confluent.influxdb.sink;

import io.confluent.connect.utils.Version;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.connect.connector.Task;
import org.apache.kafka.connect.sink.SinkConnector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands its settings unchanged to every task; each task writes the records of its partitions.
 */
public class InfluxDBSinkConnector extends SinkConnector {

  private static final Logger log = LoggerFactory.getLogger(InfluxDBSinkConnector.class);

  private Map<String, String> props;

  @Override
  public String version() {
    return Version.forClass(this.getClass());
  }

  @Override
  public void start(Map<String, String> props) {
    log.info("Starting InfluxDB Sink Connector.");
    // Parsed here so that a bad config fails at start.
    new InfluxDBSinkConnectorConfig(props);
    this.props = props;
  }

  @Override
  public Class<? extends Task> taskClass() {
    return InfluxDBSinkTask.class;
  }

  @Override
  public List<Map<String, String>> taskConfigs(int maxTasks) {
    // Needs start to have run first: with props still null, the HashMap copy below throws. A
    // maxTasks of zero gives an empty list.
    List<Map<String, String>> taskConfigs = new ArrayList<>(maxTasks);
    for (int i = 0; i < maxTasks; i++) {
      // A separate map per task, so one task's changes can't reach another task's map or this
      // connector's.
      taskConfigs.add(new HashMap<>(props));
    }
    return taskConfigs;
  }

  @Override
  public void stop() {
    log.info("Stopping InfluxDB Sink Connector.");
  }

  @Override
  public ConfigDef config() {
    return InfluxDBSinkConnectorConfig.CONFIG;
  }
}
