// Stand-in for the utils library's RetryPolicy, which no registry here serves: only what the
// connectors call.
package io.confluent.connect.utils.retry;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.apache.kafka.connect.errors.ConnectException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs a call again, after a constant backoff, while it throws an exception that the condition
 * matches, at most maxRetries more times.
 */
public class RetryPolicy {

  private static final Logger log = LoggerFactory.getLogger(RetryPolicy.class);

  private final int maxRetries;
  private final Duration backoff;
  private final RetryCondition condition;

  private RetryPolicy(int maxRetries, Duration backoff, RetryCondition condition) {
    this.maxRetries = maxRetries;
    this.backoff = backoff;
    this.condition = condition;
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Throws the last matching exception once the retries are used up, and any other exception at
   * once, a checked one wrapped in a ConnectException.
   */
  public <T> T call(String description, Callable<T> callable) {
    for (int attempt = 0; ; attempt++) {
      try {
        return callable.call();
      } catch (Exception e) {
        if (attempt >= maxRetries || !condition.matches(e)) {
          if (e instanceof RuntimeException) {
            throw (RuntimeException) e;
          }
          throw new ConnectException(description + " failed", e);
        }
        log.warn("{} failed, retry {} of {} in {}", description, attempt + 1, maxRetries, backoff, e);
        try {
          Thread.sleep(backoff.toMillis());
        } catch (InterruptedException ie) {
          Thread.currentThread().interrupt();
          throw new ConnectException(description + " interrupted", e);
        }
      }
    }
  }

  public static class Builder {
    private int maxRetries;
    private Duration backoff = Duration.ZERO;
    private RetryCondition condition = error -> false;

    public Builder maxRetries(int maxRetries) {
      this.maxRetries = maxRetries;
      return this;
    }

    public Builder constantBackoffPolicy(Duration backoff) {
      this.backoff = backoff;
      return this;
    }

    public Builder when(RetryCondition condition) {
      this.condition = condition;
      return this;
    }

    public RetryPolicy build() {
      return new RetryPolicy(maxRetries, backoff, condition);
    }
  }
}
