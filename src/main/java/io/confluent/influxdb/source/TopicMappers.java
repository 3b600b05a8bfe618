/*
 * Two TopicMapper strategies: one appends the series name to the prefix, the other appends the
 * fixed database name, so every series goes to one shared topic.
 */
package io.confluent.influxdb.source;

import org.influxdb.dto.QueryResult;

public final class TopicMappers {

    public static class SeriesTopicMapper implements TopicMapper {
        private final String prefix;

        public SeriesTopicMapper(String prefix) {
            this.prefix = prefix;
        }

        @Override
        public String mapTopic(QueryResult.Series series) {
            // For example, prefix "influx_" and series "cpu" give "influx_cpu"; no separator is
            // added.
            return prefix + series.getName();
        }
    }

    public static class DatabaseTopicMapper implements TopicMapper {
        private final String prefix;
        private final String dbName;

        public DatabaseTopicMapper(String dbName, String prefix) {
            this.dbName = dbName;
            this.prefix = prefix;
        }

        @Override
        public String mapTopic(QueryResult.Series series) {
            return prefix + dbName;
        }
    }

}
