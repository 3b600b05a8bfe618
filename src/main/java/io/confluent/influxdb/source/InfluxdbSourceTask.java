/*
 * Kafka Connect source task that copies InfluxDB query results into SourceRecords. start, or the
 * package-level constructor given a ready connection, reads the config, builds the retry policy
 * and creates one InfluxQuery for the custom query or for each listed measurement, seeding each
 * with its committed "time" offset. poll runs every query up to an end time that lags UTC now,
 * retries on InfluxDBIOException and maps the result through InfluxKafkaMapper. In timestamp mode,
 * poll then moves each query's start to the last record's time. stop closes the connection and
 * clears the running flag, so later polls return null.
 */
package io.confluent.influxdb.source;

import io.confluent.connect.utils.Version;
import io.confluent.connect.utils.retry.RetryCondition;
import io.confluent.connect.utils.retry.RetryPolicy;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.kafka.connect.source.SourceRecord;
import org.apache.kafka.connect.source.SourceTask;
import org.apache.kafka.connect.source.SourceTaskContext;
import org.apache.kafka.connect.storage.OffsetStorageReader;
import org.influxdb.InfluxDB;
import org.influxdb.InfluxDBIOException;
import org.influxdb.dto.Query;
import org.influxdb.dto.QueryResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InfluxdbSourceTask extends SourceTask {

    public final static String MEASUREMENT_PARTITION_KEY = "measurement";
    public final static String CUSTOM_QUERY_PARTITION_KEY = "customQuery";
    private static final Logger log = LoggerFactory.getLogger(InfluxdbSourceTask.class);
    /**
     * Millisecond pattern with a literal Z, which is correct only because poll formats
     * LocalDateTime values taken in UTC.
     */
    private final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    private InfluxDB influxDb;
    protected InfluxKafkaMapper mapper;
    private String influxDbName;
    private String customQuery;
    private Mode mode;
    private int batchSize;
    private int backOffTime;
    private int maxRetries;
    private RetryCondition retryCondition;
    private RetryPolicy retryPolicy;
    /**
     * Stays 0 until configured, which gives an end time of "now".
     */
    private Long timestampDelayInterval = 0L;
    /**
     * Holds one entry per source partition, either the single custom query or one per measurement,
     * and keeps each query's moving start timestamp between polls.
     */
    private List<InfluxQuery> queries = new ArrayList<>();
    /**
     * Flag shared by poll and stop, so poll can return early once the task is stopped.
     */
    private final AtomicBoolean isRunning = new AtomicBoolean(false);

    public InfluxdbSourceTask() {
    }

    /**
     * Does the same setup as start, but uses the given connection and context; the context must be
     * set before prepareInfluxQueries runs, because the offset lookup reads it.
     */
    InfluxdbSourceTask(SourceTaskContext context, InfluxDB influxDB, InfluxdbSourceConfig config) {
        this.context = context;
        this.influxDb = influxDB;
        this.mode = config.getMode();
        this.batchSize = config.getBatchSize();
        this.backOffTime = config.retryBackoffMs();
        this.maxRetries = config.maxRetries();
        this.timestampDelayInterval = config.getLong(InfluxdbSourceConfig.TIMESTAMP_DELAY_INTERVAL_MS_CONFIG);
        this.influxDbName = config.getDatabaseName();
        TopicMapper topicMapper = config.getTopicMapper();
        this.mapper = new InfluxKafkaMapper(topicMapper);
        prepareInfluxQueries(config);
        this.retryCondition = RetryCondition.retryOn(InfluxDBIOException.class);
        // Retries only InfluxDBIOException, up to maxRetries times, with the same fixed backoff
        // between attempts; other exceptions are not matched by this condition.
        this.retryPolicy = RetryPolicy.builder()
                .maxRetries(maxRetries)
                .constantBackoffPolicy(Duration.ofMillis(backOffTime))
                .when(retryCondition).build();
        isRunning.set(true);
    }

    @Override
    public void start(Map<String, String> props) {
        log.info("Starting InfluxDB source task");
        InfluxdbSourceConfig config = new InfluxdbSourceConfig(props);
        this.mode = config.getMode();
        this.batchSize = config.getBatchSize();
        this.backOffTime = config.retryBackoffMs();
        this.maxRetries = config.maxRetries();
        this.timestampDelayInterval = config.getLong(InfluxdbSourceConfig.TIMESTAMP_DELAY_INTERVAL_MS_CONFIG);
        this.influxDbName = config.getDatabaseName();
        this.influxDb = config.getInfluxConnection();
        TopicMapper topicMapper = config.getTopicMapper();
        this.mapper = new InfluxKafkaMapper(topicMapper);
        prepareInfluxQueries(config);
        this.retryCondition = RetryCondition.retryOn(InfluxDBIOException.class);
        this.retryPolicy = RetryPolicy.builder()
                .maxRetries(maxRetries)
                .constantBackoffPolicy(Duration.ofMillis(backOffTime))
                .when(retryCondition).build();
        isRunning.set(true);
    }

    private void prepareInfluxQueries(InfluxdbSourceConfig config) {
        customQuery = config.getQuery();
        // A custom query takes precedence, so the measurement whitelist is ignored whenever a
        // query is configured.
        if (customQuery != null) {
            InfluxQuery influxQuery = new InfluxQuery(customQuery, true);
            setTimestampFromOffset(influxQuery, CUSTOM_QUERY_PARTITION_KEY, customQuery);
            this.queries.add(influxQuery);
        } else {
            // With neither a query nor measurements, queries stays empty and every poll returns
            // null.
            if (config.getMeasurementWhiteList().equals("")) {
                log.warn("No queries or measurements to pull from.");
                return;
            }
            // Splits on commas and trims the spaces around them, e.g. "cpu , mem" becomes ["cpu",
            // "mem"].
            List<String> includedMeasurements = Arrays.asList(config.getMeasurementWhiteList().split("\\s*,\\s*"));
            for (String measurement: includedMeasurements) {
                InfluxQuery influxQuery = new InfluxQuery(measurement, false);
                setTimestampFromOffset(influxQuery, MEASUREMENT_PARTITION_KEY, measurement);
                queries.add(influxQuery);
            }
        }
        log.trace("List of Influx Queries : {}", queries);
    }

    private void setTimestampFromOffset(InfluxQuery influxQuery, String partitionKey, String partitionValue) {
        // The partition map's key records the query type, so a custom query and a measurement with
        // the same text keep separate offsets.
        Map<String, String> sourcePartition = new HashMap<>();
        sourcePartition.put(partitionKey, partitionValue);
        OffsetStorageReader reader = context.offsetStorageReader();
        Map<String, Object> offset = reader.offset(sourcePartition);
        // With no stored offset the query keeps its initial timestamp; otherwise it resumes from
        // the committed "time".
        if (offset != null && offset.size() != 0) {
            influxQuery.setTimestamp(offset.get("time").toString());
        }
    }

    @Override
    public List<SourceRecord> poll() {
        log.trace("Beginning poll for new records from Influx DB.");

        /**
         * Poll() is called continuously by the connect framework. If the task has been stopped, then isRunning flag will be set to false.
         * In such a scenario, the control will return early to the connect framework.
         */
        if (!isRunning.get()) {
            return null;
        }
        List<SourceRecord> records = new ArrayList<>();
        for (InfluxQuery influxQuery : queries) {
            /**
             * The end timestamp of the query lags the current time by the configured delay interval.
             */
            String endTimestamp = LocalDateTime.now(ZoneOffset.UTC).minus(timestampDelayInterval, ChronoUnit.MILLIS).format(formatter);
            Query builtQuery = new Query(influxQuery.getQuery(mode, batchSize, endTimestamp), influxDbName);
            log.debug("Influx Query to being executed to read data from Influx DB: {}", builtQuery.getCommand());
            QueryResult result = retryPolicy.call("Executing query ...", () -> influxDb.query(builtQuery));
            // customQuery is null in measurement mode, which lets the mapper tell the two cases
            // apart.
            List<SourceRecord> queryRecords = mapper.toSourceRecords(result, customQuery);
            records.addAll(queryRecords);

            /*
            -In "timestamp" mode, take the timestamp of this query's last record and store that in the influxQuery
              object so that the next query continues from there
            -In "bulk" mode, the timestamp from the last record is not kept track of
             */
            if (mode == Mode.TIMESTAMP && queryRecords.size() > 0) {
                String timestamp = getTimestampOfLastRecord(queryRecords);
                influxQuery.setTimestamp(timestamp);
            }
        }
        // Returns null rather than an empty list when no query produced records.
        return records.isEmpty() ? null : records;
    }

    private String getTimestampOfLastRecord(List<SourceRecord> records) {
        SourceRecord lastRecord = records.get(records.size() - 1);
        // The cast requires the mapper to store "time" in the offset as a String, and the value
        // becomes the next query's start.
        return (String) lastRecord.sourceOffset().get("time");
    }

    @Override
    public String version() {
        return Version.forClass(getClass());
    }

    @Override
    public void stop() {
        influxDb.close();
        isRunning.set(false);
    }

}
