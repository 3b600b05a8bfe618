/*
 * Routes each record to a database named after its Kafka topic and takes the measurement name from
 * the record's own "measurement" field. This works for Struct, Map and JSON-string values alike.
 * Because the measurement key is in the base class's skip list, it never becomes a point field.
 */
package io.confluent.influxdb.sink.writer;

import com.google.common.base.Strings;

import io.confluent.influxdb.sink.InfluxDBSinkConnectorConfig;

import java.util.Map;

import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.errors.DataException;
import org.apache.kafka.connect.sink.SinkRecord;

/**
 * The topic will be used as a influxdb database
 */
public class TopicToDatabaseWriter extends InfluxDBWriter {

  private static final String MEASUREMENT = "measurement";

  public TopicToDatabaseWriter(InfluxDBSinkConnectorConfig config) {
    super(config);
  }

  @Override
  public String getDestinationDatabase(SinkRecord record) {
    return record.topic();
  }

  @Override
  public String getDestinationMeasurement(SinkRecord record) {
    String measurement = null;
    if (record.value() instanceof Struct) {
      final Struct value = (Struct) record.value();
      measurement = value.getString(MEASUREMENT);
    } else if (record.value() instanceof Map || record.value() instanceof String) {
      final Map<String, Object> recordMap = getRecordMap(record);
      measurement = (String)recordMap.get(MEASUREMENT);
    } else {
      throw new ConnectException("Kafka record value should be a instance of Struct, "
          + "Map or String");
    }

    // A missing, null or empty measurement rejects the record, e.g. a Map value with no
    // "measurement" key.
    if (Strings.isNullOrEmpty(measurement)) {
      throw new DataException(MEASUREMENT + " is a required field.");
    }

    return measurement;
  }
}
