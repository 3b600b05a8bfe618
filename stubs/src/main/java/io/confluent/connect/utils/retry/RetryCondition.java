// Stand-in for the utils library's RetryCondition, which no registry here serves: only what the
// connectors call.
package io.confluent.connect.utils.retry;

/**
 * Tells which exceptions a RetryPolicy retries.
 */
public interface RetryCondition {

  boolean matches(Throwable error);

  static RetryCondition retryOn(Class<? extends Throwable> type) {
    return type::isInstance;
  }
}
