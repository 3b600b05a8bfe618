/*
 * Serves as the Kafka Connect entry point for the InfluxDB source. start parses the settings and,
 * when no custom query is set, starts a MeasurementMonitorThread that tracks the database's
 * measurements under the whitelist and blacklist. taskConfigs then either gives one task the whole
 * configuration for a custom query, or splits the monitor's current measurements into at most
 * maxTasks groups and gives each task a whitelist of its group. stop shuts the monitor down.
 */
package io.confluent.influxdb.source;

import io.confluent.connect.utils.Version;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.connect.connector.Task;
import org.apache.kafka.connect.source.SourceConnector;
import org.apache.kafka.connect.util.ConnectorUtils;
import org.influxdb.InfluxDB;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InfluxdbSourceConnector extends SourceConnector {

  private static final Logger log = LoggerFactory.getLogger(InfluxdbSourceConnector.class);

  private InfluxdbSourceConfig config;

  private MeasurementMonitorThread measurementMonitorThread;

  public InfluxdbSourceConnector() {

  }

  /**
   * Takes an InfluxDB client directly instead of opening one from the settings. The monitor is
   * built here but not started.
   */
  InfluxdbSourceConnector(Map<String, String> props, InfluxDB influx) {
    config = new InfluxdbSourceConfig(props);
    measurementMonitorThread = new MeasurementMonitorThread(
        context,
        influx,
        config.getDatabaseName(),
        10000L,
        config.getMeasurementWhiteList(),
        config.getMeasurementBlackList()
    );

  }

  @Override
  public String version() {
    return Version.forClass(this.getClass());
  }

  @Override
  public void start(Map<String, String> props) {
    log.info("Starting InfluxDb Source Connector.");
    config = new InfluxdbSourceConfig(props);
    String whiteListString = config.getMeasurementWhiteList();
    String blackListString = config.getMeasurementBlackList();
    log.trace(
        "Whitelisted measurements: {} And balcklisted measurements: {}",
        whiteListString,
        blackListString
    );
    measurementMonitorThread = new MeasurementMonitorThread(
        this.context,
        config.getInfluxConnection(),
        config.getDatabaseName(), 10000L, whiteListString, blackListString
    );
    // The monitor runs only in measurement mode; with a custom query it is created but never
    // started.
    if (config.getQuery() == null) {
      measurementMonitorThread.start();
    }
  }

  @Override
  public Class<? extends Task> taskClass() {
    return InfluxdbSourceTask.class;
  }

  /*
    Set the configurations for number of tasks to poll for new measurements.
   */
  @Override
  public List<Map<String, String>> taskConfigs(int maxTasks) {
    log.info("Started taskconfig for InfluxDb Source Connect.");

    //in case of custom query, the tasks should be only one.
    if (config.getQuery() != null) {
      // A custom query runs in exactly one task whatever maxTasks is, with an unchanged copy of
      // the original settings.
      List<Map<String, String>> taskConfigs = new ArrayList<>(1);
      Map<String, String> taskProps = new HashMap<>(config.originalsStrings());
      taskConfigs.add(taskProps);
      return taskConfigs;
    }

    List<String> currentMeasurements = measurementMonitorThread.getMeasurements();
    log.debug("Current Measurements : {}", currentMeasurements);

    // With 5 measurements and maxTasks 3 there are 3 groups, and groupPartitions fills them in
    // order as [m1,m2], [m3,m4] and [m5].
    int numGroups = Math.min(currentMeasurements.size(), maxTasks);
    // With no measurements yet, one group is still made. groupPartitions returns one empty list
    // for it, so one task gets an empty whitelist string.
    numGroups = numGroups < 1 ? 1 : numGroups;
    List<List<String>> groupedMeasurementList = ConnectorUtils.groupPartitions(
        currentMeasurements,
        numGroups
    );

    List<Map<String, String>> taskConfigs = new ArrayList<>(groupedMeasurementList.size());
    for (List<String> taskMeasurement : groupedMeasurementList) {
      // Each task gets its own copy of the originals, so its whitelist replaces the user's
      // whitelist for that task only.
      Map<String, String> taskProps = new HashMap<>(config.originalsStrings());

      String whiteListString = appendWhiteListMeasurements(taskMeasurement);
      taskProps.put(InfluxdbSourceConfig.MEASUREMENT_WHITELIST_CONFIG, whiteListString);
      taskConfigs.add(taskProps);
    }
    log.info("Completed doing taskconfig for InfluxDb Source Connect.");
    return taskConfigs;
  }

  /**
   * A single name is returned bare. Otherwise every name is followed by a comma, so [a, b] gives
   * "a,b," and an empty list gives "".
   */
  private String appendWhiteListMeasurements(List<String> measurementList) {
    StringBuilder stringBuilder = new StringBuilder();
    if (measurementList.size() == 1) {
      return measurementList.get(0);
    }
    for (String measurement : measurementList) {
      stringBuilder.append(measurement);
      stringBuilder.append(",");
    }
    return stringBuilder.toString();
  }

  @Override
  public void stop() {
    log.info("Stoping InfluxDb Source Connector.");
    measurementMonitorThread.shutdown();
  }

  @Override
  public ConfigDef config() {
    return InfluxdbSourceConfig.CONFIG;
  }
}
