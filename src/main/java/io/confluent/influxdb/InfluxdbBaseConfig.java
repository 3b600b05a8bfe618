/*
 * Holds the InfluxDB connection settings (URL, optional username, password) shared by connector
 * configs and turns them into a client connection. Subclasses pass a ConfigDef to the constructor,
 * and addCommonConfig must first register these three keys on that definition, or the getters in
 * getInfluxConnection throw. The client is built from the parsed values, choosing an authenticated
 * or an anonymous connect by whether a username is set.
 */
package io.confluent.influxdb;

import java.util.Map;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.types.Password;
import org.apache.kafka.connect.errors.ConnectException;
import org.influxdb.InfluxDB;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class InfluxdbBaseConfig extends AbstractConfig {

    private static final Logger log = LoggerFactory.getLogger(InfluxdbBaseConfig.class);

    public static final String INFLUXDB_URL_CONFIG = "influxdb.url";
    public static final String INFLUXDB_USERNAME_CONFIG = "influxdb.username";
    public static final String INFLUXDB_USERNAME_DEFAULT = null;
    public static final String INFLUXDB_PASS_CONFIG = "influxdb.password";
    /**
     * The empty-string default means that, with the key unset, getPassword returns a non-null
     * Password, so value() can be called without a check.
     */
    public static final Password INFLUXDB_PASS_DEFAULT = new Password("");

    public InfluxdbBaseConfig(
            ConfigDef definition, Map<?, ?> originals
    ) {
        super(definition, originals);
    }

    public static void addCommonConfig(ConfigDef configDef){
        final String group = "InfluxDB";
        // The counter is pre-incremented before each define, so URL, username and password get
        // display order 1, 2 and 3 in the InfluxDB group.
        int orderInGroup = 0;
        // There is no default, so parsing a config without influxdb.url fails validation.
        configDef
                .define(
                        INFLUXDB_URL_CONFIG,
                        ConfigDef.Type.STRING,
                        ConfigDef.NO_DEFAULT_VALUE,
                        ConfigDef.Importance.HIGH,
                        "Fully qualified InfluxDB API URL used for establishing connection.",
                        group, ++orderInGroup, ConfigDef.Width.LONG,
                        "InfluxDB API URL");
        configDef
                .define(
                        INFLUXDB_USERNAME_CONFIG,
                        ConfigDef.Type.STRING,
                        INFLUXDB_USERNAME_DEFAULT,
                        ConfigDef.Importance.MEDIUM,
                        "InfluxDB username on whose behalf database connection has to be established.",
                        group, ++orderInGroup, ConfigDef.Width.LONG,
                        "InfluxDB Username");
        configDef
                .define(
                        INFLUXDB_PASS_CONFIG,
                        ConfigDef.Type.PASSWORD,
                        INFLUXDB_PASS_DEFAULT,
                        ConfigDef.Importance.MEDIUM,
                        "The InfluxDB user's password used for establishing database connection.",
                        group, ++orderInGroup, ConfigDef.Width.LONG,
                        "InfluxDB Password");
    }

    /**
     * Returns the connection to the InfluxDB.
     *
     * @return InfluxDB
     */
    public InfluxDB getInfluxConnection() {
        final String username = getString(INFLUXDB_USERNAME_CONFIG);
        final String password = getPassword(INFLUXDB_PASS_CONFIG).value();
        final String url = getString(INFLUXDB_URL_CONFIG);
        log.debug("Influx Connection username: {} url: {}", username, url);
        try {
            // Only the username picks the auth mode: a null username (the default) connects
            // anonymously and ignores any password that is set.
            if (username != null) {
                return org.influxdb.InfluxDBFactory.connect(url, username, password);
            } else {
                return org.influxdb.InfluxDBFactory.connect(url);
            }
        } catch (Exception e) {
            throw new ConnectException(e);
        }
    }

}
