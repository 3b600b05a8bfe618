/*
 * Turns an InfluxDB query result into Kafka Connect source records. toSourceRecords unwraps the
 * single result and maps every series in turn. Each row of a series becomes one Struct whose
 * schema is built from that row's non-null values, plus the series' measurement name and tags. The
 * row's "time" value becomes the source offset. The source partition is keyed by the custom query
 * when one is given, else by the measurement name. The topic comes from the injected TopicMapper.
 */
package io.confluent.influxdb.source;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.source.SourceRecord;
import org.influxdb.dto.QueryResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class InfluxKafkaMapper {

  private static final Logger log = LoggerFactory.getLogger(InfluxKafkaMapper.class);

  /**
   * Map schema shared by every record's required "tags" field, with string keys and string values.
   */
  private static final Schema TAG_SCHEMA =
      SchemaBuilder.map(Schema.STRING_SCHEMA, Schema.STRING_SCHEMA).build();

  private final TopicMapper topicMapper;

  public InfluxKafkaMapper(TopicMapper topicMapper) {
    this.topicMapper = topicMapper;
  }


  /**
   * Returns null, after a warning, when the wrapper is null or holds no results. It throws
   * ConnectException when the wrapper reports an error or holds more than one result, since one
   * statement should yield exactly one result.
   */
  public static QueryResult.Result unwrapResult(QueryResult resultWrapper) {
    if (resultWrapper == null) {
      log.warn("Found null QueryResult.");
      return null;
    }
    if (resultWrapper.hasError()) {
      throw new ConnectException(resultWrapper.getError());
    }

    List<QueryResult.Result> results = resultWrapper.getResults();
    if (results == null || results.isEmpty()) {
      log.warn("Results list within QueryResult was null or empty");
      return null;
    }
    if (results.size() > 1) {
      throw new ConnectException(
          "Unexpectedly received multiple result objects. This should not be possible, because we "
              + "only executed 1 statement. "
      );
    }
    return results.get(0);
  }

  /**
   * Returns an empty list when there is no result or no series. Otherwise the records of all
   * series are concatenated in series order.
   */
  public List<SourceRecord> toSourceRecords(QueryResult resultWrapper, String customQuery) {
    QueryResult.Result result = unwrapResult(resultWrapper);
    if (result == null || result.getSeries() == null) {
      return Collections.emptyList();
    }

    List<SourceRecord> records = new ArrayList<>();
    List<QueryResult.Series> series = result.getSeries();

    for (QueryResult.Series s : series) {
      records.addAll(mapSeriesToRecords(s, customQuery));
    }
    return records;
  }

  private List<SourceRecord> mapSeriesToRecords(QueryResult.Series series, String customQuery) {

    log.trace("Series data from influx DB to be mapped to Source records: {}", series);
    // The topic is resolved per series, before the empty check, so every row of the series goes to
    // the same topic.
    String topic = topicMapper.mapTopic(series);
    List<String> columnNames = series.getColumns();
    List<List<Object>> points = series.getValues();
    if (points == null || points.isEmpty()) {
      return Collections.emptyList();
    }

    List<SourceRecord> records = new ArrayList<>();
    for (List<Object> point : points) {
      // Every row must carry one value per column. A mismatch aborts the whole conversion, not
      // only this row.
      if (point.size() != columnNames.size()) {
        throw new ConnectException(
            "Invalid InfluxDB response. Size of column name ("
                + columnNames.size() + ") != size of values ("
                + point.size() + ")" + "Column Names = " + columnNames + ", Values = " + point
        );
      }
      // Stays empty when the series has no "time" column, so the offset is then an empty string.
      String sourceOffsetTimeStamp = "";
      // The schema is built per row, so rows of one series can get different schemas. For columns
      // [time, temp, host] and a row [t, null, "a"], the schema has measurement, tags, time and
      // host, and no temp field.
      Schema valueSchema = getSchemaForPoint(series, point);
      Struct value = new Struct(valueSchema);

      Map<String, String> tags;
      if (series.getTags() != null) {
        tags = series.getTags();
      } else {
        tags = Collections.emptyMap();
      }
      value.put("tags", tags);
      value.put("measurement", series.getName());

      for (int i = 0; i < columnNames.size(); i++) {
        String colName = columnNames.get(i);
        Object colValue = point.get(i);
        // Null values are skipped because getSchemaForPoint defines no field for them, so putting
        // one would fail.
        if (colValue != null) {
          value.put(colName, colValue);
        }
        if (colName.equals("time")) {
          sourceOffsetTimeStamp = colValue.toString();
        }
      }

      Map<String, String> sourceOffset = new HashMap<>();
      sourceOffset.put("time", sourceOffsetTimeStamp);
      Map<String, String> sourcePartition = new HashMap<>();
      // Offsets are tracked per custom query or per measurement, whichever applies.
      if (customQuery != null) {
        sourcePartition.put(InfluxdbSourceTask.CUSTOM_QUERY_PARTITION_KEY, customQuery);
      } else {
        sourcePartition.put(InfluxdbSourceTask.MEASUREMENT_PARTITION_KEY, series.getName());
      }
      // The record has no key; the value schema is the per-row schema built above.
      SourceRecord record = new SourceRecord(
          sourcePartition,
          sourceOffset,
          topic,
          valueSchema,
          value
      );
      records.add(record);
    }
    log.trace("List Source Records: {}", records);
    return records;
  }

  /**
   * Builds a struct named after the series, with required measurement and tags fields, then one
   * optional field per non-null column. "time" is always a string. String, Double and Boolean map
   * to optional string, float64 and boolean, and any other type throws IllegalArgumentException.
   */
  private Schema getSchemaForPoint(QueryResult.Series series, List<Object> point) {
    SchemaBuilder schema = SchemaBuilder.struct().name(series.getName());
    schema.field("measurement", Schema.STRING_SCHEMA);
    schema.field("tags", TAG_SCHEMA);
    List<String> columnNames = series.getColumns();
    for (int i = 0; i < columnNames.size(); i++) {
      String colName = columnNames.get(i);
      // The field type follows the type of this point's non-null value.
      Object value = point.get(i);
      if (value != null) {
        if (colName.equals("time")) {
          // Influx returns this as a string.
          schema.field(colName, Schema.OPTIONAL_STRING_SCHEMA);
        } else if (value instanceof String) {
          schema.field(colName, Schema.OPTIONAL_STRING_SCHEMA);
        } else if (value instanceof Double) {
          schema.field(colName, Schema.OPTIONAL_FLOAT64_SCHEMA);
        } else if (value instanceof Boolean) {
          schema.field(colName, Schema.OPTIONAL_BOOLEAN_SCHEMA);
        } else {
          throw new IllegalArgumentException("Found invalid datatype in InfluxDB "
                                             + "response - {}" + value.getClass() +
                                             " with value " + value);
        }
      }
    }
    return schema.build();
  }

}
