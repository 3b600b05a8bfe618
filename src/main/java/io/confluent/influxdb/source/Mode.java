/*
 * Query modes, parsed from text ignoring case; any other value, including null, throws
 * IllegalArgumentException.
 */
package io.confluent.influxdb.source;

public enum Mode {
    TIMESTAMP, BULK;

    public static Mode fromString(String val) {
        if ("timestamp".equalsIgnoreCase(val))
            return TIMESTAMP;
        if ("bulk".equalsIgnoreCase(val))
            return BULK;
        throw new IllegalArgumentException("Invalid mode - " + val);
    }
}
