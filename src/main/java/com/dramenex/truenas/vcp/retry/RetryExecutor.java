package com.dramenex.truenas.vcp.retry;

import com.dramenex.truenas.vcp.error.ErrorCode;
import com.dramenex.truenas.vcp.exception.StorageException;

import java.util.concurrent.Callable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Utility for executing operations with retry logic
 */
public class RetryExecutor {

    private static final Logger logger = LogManager.getLogger(RetryExecutor.class);

    /**
     * Execute operation with retry logic
     *
     * @param operation The operation to execute
     * @param policy Retry policy to use
     * @param operationName Name for logging
     * @return Result of the operation
     * @throws StorageException if all retries fail
     */
    public static <T> T execute(Callable<T> operation, RetryPolicy policy, String operationName) throws StorageException {
        int attempt = 0;
        Exception lastException = null;

        while (attempt < policy.getMaxAttempts()) {
            attempt++;

            try {
                return operation.call();

            } catch (Exception e) {
                lastException = e;

                if (!policy.shouldRetry(e, attempt)) {
                    logger.debug("{} failed permanently (attempt {}): {}", operationName, attempt, e.getMessage());
                    break;
                }

                long delay = policy.getDelayMs(attempt);
                logger.info("{} failed (attempt {}), retrying in {}ms: {}",
                    operationName, attempt, delay, e.getMessage());

                try {
                    Thread.sleep(delay);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    throw new StorageException(ErrorCode.OPERATION_FAILED,
                        operationName + " interrupted");
                }
            }
        }

        // Operation did not succeed
        if (lastException instanceof StorageException) {
            throw (StorageException) lastException;
        }
        throw new StorageException(ErrorCode.OPERATION_FAILED,
            operationName, lastException);
    }
}
