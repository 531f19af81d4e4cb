package com.dramenex.truenas.vcp.retry;

/**
 * Interface for defining retry policies
 */
public interface RetryPolicy {

    /**
     * Determine if operation should be retried
     * @param exception Exception that occurred
     * @param attemptNumber Current attempt number (1-based)
     * @return true if should retry, false otherwise
     */
    boolean shouldRetry(Exception exception, int attemptNumber);

    /**
     * Get delay before next retry in milliseconds
     * @param attemptNumber Current attempt number (1-based)
     * @return Delay in milliseconds
     */
    long getDelayMs(int attemptNumber);

    /**
     * Get maximum number of attempts
     * @return Maximum attempts (including initial attempt)
     */
    int getMaxAttempts();
}
