/*
 * Sends every record to the single configured database and names its measurement by substituting
 * the record's topic into the configured format.
 */
package io.confluent.influxdb.sink.writer;

import com.google.common.base.Strings;

import io.confluent.influxdb.sink.InfluxDBSinkConnectorConfig;

import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.sink.SinkRecord;

public class TopicToMeasurementWriter extends InfluxDBWriter {

  public TopicToMeasurementWriter(InfluxDBSinkConnectorConfig config) {
    super(config);
  }

  @Override
  public String getDestinationDatabase(SinkRecord record) {
    return config.influxDbName;
  }

  @Override
  public String getDestinationMeasurement(SinkRecord record) {
    final String topic = record.topic();
    // Every "${topic}" occurrence is replaced; e.g. format "kafka_${topic}" with topic "cpu" gives
    // "kafka_cpu". A format without the placeholder names the same measurement for all topics.
    final String measurementName = this.config.measurementNameFormat.replace(
        "${topic}",
        topic
    );

    // Only an empty result is rejected, which happens when the format itself is empty.
    if (Strings.isNullOrEmpty(measurementName)) {
      throw new ConnectException(
          String.format(
              "Destination measurement name for topic '%s' is empty using the format string '%s'",
              topic,
              this.config.measurementNameFormat
          )
      );
    }

    return measurementName;
  }
}
