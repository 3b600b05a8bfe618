/*
 * Background thread that keeps the filtered list of measurements in one InfluxDB database up to
 * date. run loops: it fetches "show measurements", filters by whitelist or blacklist, and asks the
 * connector context to reconfigure tasks when the list changes after the first load, then waits
 * pollMs on a latch. getMeasurements blocks callers for up to 2 s until the first list exists,
 * using this object's monitor with wait and notifyAll. shutdown counts the latch down, which wakes
 * the wait and ends the loop.
 */
package io.confluent.influxdb.source;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.connect.connector.ConnectorContext;
import org.apache.kafka.connect.errors.ConnectException;
import org.influxdb.InfluxDB;
import org.influxdb.dto.Query;
import org.influxdb.dto.QueryResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Periodically checks the measurements of an Influx DB database and requests a task reconfiguration
 * when the filtered set of measurements changes.
 */
public class MeasurementMonitorThread extends Thread {

    private static final Logger log = LoggerFactory.getLogger(MeasurementMonitorThread.class);
    private static final String GET_MEASUREMENTS_QUERY_COMMAND = "show measurements";
    private final String dbName;
    private final InfluxDB influx;
    private final ConnectorContext context;
    /**
     * Count of 1; the single countDown in shutdown is the only stop signal.
     */
    private final CountDownLatch shutdownLatch;
    private final long pollMs;
    private final Set<String> measurementWhitelist;
    private final Set<String> measurementBlacklist;
    /**
     * Null until the first successful update; read and replaced only under this object's lock.
     */
    private List<String> measurements;

    public MeasurementMonitorThread(ConnectorContext context, InfluxDB influx, String dbName, long pollMs,
                                    String measurementWhitelistString, String measurementBlacklistString) {
        this.influx = influx;
        this.context = context;
        this.dbName = dbName;
        this.shutdownLatch = new CountDownLatch(1);
        this.pollMs = pollMs;
        this.measurementWhitelist = extractMeasurementList(measurementWhitelistString);
        this.measurementBlacklist = extractMeasurementList(measurementBlacklistString);
        this.measurements = null;
    }

    /**
     * An empty string means no filter; the input must not be null, since equals is called on it.
     */
    private Set<String> extractMeasurementList(String names) {
        if (names.equals("")) {
            return Collections.emptySet();
        }

        Set<String> measurementSet = new HashSet<>();
        measurementSet.addAll(Arrays.asList(names.split("\\s*,\\s*")));
        return Collections.unmodifiableSet(measurementSet);
    }

    @Override
    public void run() {
        log.info("Starting thread to monitor measurements in influx DB.");
        while (shutdownLatch.getCount() > 0) {
            try {
                // The first update returns false, so the initial load never triggers a
                // reconfiguration.
                if (updateMeasurements()) {
                    log.info("Measurements updated, doing Task Reconfiguration.");
                    context.requestTaskReconfiguration();
                }
            } catch(Exception e) {
                context.raiseError(e);
                // Reports the failure to the connector, then rethrows, which ends this thread.
                throw e;
            }

            try {
                log.debug("Waiting {} ms to check for changed.", pollMs);
                // Returns true only when shutdown counted the latch down; a timeout returns false
                // and the loop polls again.
                boolean shuttingDown = shutdownLatch.await(pollMs, TimeUnit.MILLISECONDS);
                if (shuttingDown) {
                    // The latch was signaled due to shutdown request.
                    log.info("Shutting down the latch count and measurement monitor thread.");
                    return;
                }
            } catch (InterruptedException e) {
                // Continue after logging the unlikely exception.
                log.error("Unexpected InterruptedException, ignoring: ", e);
            }
        }
    }

    public synchronized List<String> getMeasurements() {
        log.info("Started checking for updated measurements");
        final long timeout = 2000L;
        long started = System.currentTimeMillis();
        long now = started;
        while (measurements == null && now - started < timeout) {
            try {
                // Waits only for the remaining part of the 2000 ms, e.g. a wakeup after 1500 ms
                // waits 500 more, so spurious wakeups cannot stretch the timeout.
                wait(timeout - (now - started));
            } catch (InterruptedException e) {
                log.error("Error while waiting for measurements to update. InterruptedException " + e);
            }
            now = System.currentTimeMillis();
        }
        if (measurements == null) {
            throw new ConnectException("Measurements could not be updated quickly enough.");
        }
        // Returns the stored list itself; this is stable because updates replace the list instead
        // of changing it.
        return measurements;
    }

    public void shutdown() {
        log.info("Shutting down thread monitoring measurements.");
        shutdownLatch.countDown();
    }

    private List<String> getMeasurementsFromInflux() {
        QueryResult queryResult = influx.query(new Query(GET_MEASUREMENTS_QUERY_COMMAND, dbName));
        QueryResult.Result result = InfluxKafkaMapper.unwrapResult(queryResult);

        List<String> currentMeasurements = new ArrayList<>();
        if (result != null) {
            if (result.getSeries() != null) {
                // Reads only the first series, taking the first column of each row as the
                // measurement name.
                for (List<Object> row : result.getSeries().get(0).getValues()) {
                    currentMeasurements.add(row.get(0).toString());
                }
            } else {
                log.debug("No measurement series returned from influxDB");
            }
        }

        return currentMeasurements;
    }

    /**
     * Synchronized so that notifyAll is legal and getMeasurements never sees a half-finished swap.
     */
    private synchronized boolean updateMeasurements() {
        List<String> currentMeasurements = getMeasurementsFromInflux();
        List<String> filteredMeasurements = new ArrayList<>(currentMeasurements.size());
        log.trace("All current measuremnets found in influx DB: {}", currentMeasurements);

        // The whitelist wins, so any blacklist is ignored while a whitelist is set.
        if (!measurementWhitelist.isEmpty()) {
            // Whitelist not empty ==> we include everything in the whitelist, regardless of blacklist
            for (String measurement : currentMeasurements) {
                if (measurementWhitelist.contains(measurement)) {
                    filteredMeasurements.add(measurement);
                }
            }
        } else if (!measurementBlacklist.isEmpty()) {
            // Blacklist not empty ==> we exclude things from the blacklist and include everything else
            for (String measurement : currentMeasurements) {
                if (!measurementBlacklist.contains(measurement)) {
                    filteredMeasurements.add(measurement);
                }
            }
        } else {
            // Both Whitelist and Blacklist are empty ==> allow everything
            filteredMeasurements.addAll(currentMeasurements);
        }

        // List equality depends on order, so going from [cpu] to [cpu, mem], or just reordering,
        // counts as a change.
        if (!filteredMeasurements.equals(measurements)) {
            List<String> previousMeasurements = measurements;
            measurements = filteredMeasurements;
            // Wake up callers waiting in getMeasurements()
            notifyAll();
            log.trace("List of filtered measurements: {}", filteredMeasurements);
            // Reports a change only when a previous list existed.
            return (previousMeasurements != null);
        } else {
            return false;
        }
    }
}
