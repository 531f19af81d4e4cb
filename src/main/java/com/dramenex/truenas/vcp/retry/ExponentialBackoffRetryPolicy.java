/*
 * Decides whether a failed storage call is tried again and how long to wait first, allowing up to
 * three attempts with delays that double each time.
 */
package com.dramenex.truenas.vcp.retry;

import com.dramenex.truenas.vcp.exception.StorageException;

/**
 * Default retry policy with exponential backoff, up to 3 attempts
 */
public class ExponentialBackoffRetryPolicy implements RetryPolicy {

    private static final int MAX_ATTEMPTS = 3;
    private static final long BASE_DELAY_MS = 1000;

    @Override
    public boolean shouldRetry(Exception exception, int attemptNumber) {
        // Attempt numbers are 1-based, so attempt 3 is never retried and only attempts 1 and 2 can
        // be.
        if (attemptNumber >= MAX_ATTEMPTS) {
            return false;
        }

        if (exception instanceof StorageException) {
            StorageException se = (StorageException) exception;
            String code = se.getErrorCode();

            // Don't retry auth failures, incompatible version, or resource not found
            if ("truenas.error.rest.401".equals(code)) {
                return false;
            }
            if ("truenas.error.version.incompatible".equals(code)) {
                return false;
            }
            if ("truenas.error.rest.404".equals(code)) {
                return false;
            }
        }

        // Any other failure, including exceptions that are not StorageException, is retried while
        // attempts remain.
        return true;
    }

    @Override
    public long getDelayMs(int attemptNumber) {
        // Attempt 1 waits 2000 ms and attempt 2 waits 4000 ms; shifting a long keeps the product
        // from overflowing an int.
        return BASE_DELAY_MS * (1L << attemptNumber);  // doubles with each attempt
    }

    @Override
    public int getMaxAttempts() {
        return MAX_ATTEMPTS;
    }
}
