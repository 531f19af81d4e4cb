/*
 * Tests the retry layer. ExponentialBackoffRetryPolicy decides whether a failure at a given
 * attempt is retried and how long to wait first, and RetryExecutor.execute runs an operation under
 * such a policy. NO_WAIT keeps the default decisions but returns zero delay, so the executor tests
 * do not sleep. Call counters show the attempts made: three for a transient error, one for a
 * permanent one.
 */
package com.dramenex.truenas.vcp.retry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dramenex.truenas.vcp.exception.StorageException;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class RetryExecutorTest {

    /** The default policy's decisions, with no wait between attempts. */
    private static final RetryPolicy NO_WAIT = new ExponentialBackoffRetryPolicy() {
        @Override
        public long getDelayMs(int attemptNumber) {
            return 0;
        }
    };

    @Test
    void policyStopsOnPermanentErrorsAndAfterThreeAttempts() {
        RetryPolicy policy = new ExponentialBackoffRetryPolicy();
        // These codes are not retried even at attempt 1.
        for (String code : new String[] {"truenas.error.rest.401", "truenas.error.version.incompatible",
                "truenas.error.rest.404"}) {
            assertFalse(policy.shouldRetry(new StorageException(code, new ArrayList<>()), 1), code);
        }
        // A 500 is still retried at attempt 2, as is a non-storage exception at attempt 1.
        assertTrue(policy.shouldRetry(new StorageException("truenas.error.rest.500", new ArrayList<>()), 2));
        assertTrue(policy.shouldRetry(new IllegalStateException("down"), 1));
        // Attempt 3 is the last one, so even a transient error stops there.
        assertFalse(policy.shouldRetry(new IllegalStateException("down"), 3));
        // The delay doubles per attempt: 2000 ms after attempt 1, then 4000 ms after attempt 2.
        assertEquals(2000, policy.getDelayMs(1));
        assertEquals(4000, policy.getDelayMs(2));
    }

    @Test
    void executorRetriesUntilSuccess() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        String result = RetryExecutor.execute(() -> {
            // Fails on calls 1 and 2 and succeeds on call 3, which is exactly the three-attempt
            // limit.
            if (calls.incrementAndGet() < 3) {
                throw new IllegalStateException("not yet");
            }
            return "done";
        }, NO_WAIT, "op");
        assertEquals("done", result);
        assertEquals(3, calls.get());
    }

    @Test
    void executorRethrowsPermanentStorageErrorAtOnce() {
        AtomicInteger calls = new AtomicInteger();
        StorageException unauthorized = new StorageException("truenas.error.rest.401", new ArrayList<>());
        StorageException thrown = assertThrows(StorageException.class, () -> RetryExecutor.execute(() -> {
            calls.incrementAndGet();
            throw unauthorized;
        }, NO_WAIT, "login"));
        // The permanent error comes out as the same instance, not wrapped.
        assertSame(unauthorized, thrown);
        assertEquals(1, calls.get());
    }

    @Test
    void executorWrapsOtherErrorsAsOperationFailed() {
        AtomicInteger calls = new AtomicInteger();
        StorageException thrown = assertThrows(StorageException.class, () -> RetryExecutor.execute(() -> {
            calls.incrementAndGet();
            throw new IllegalStateException("boom");
        }, NO_WAIT, "query"));
        // A non-storage error uses all three attempts. It is then wrapped in a StorageException
        // whose cause is the original and whose message names the operation.
        assertEquals(3, calls.get());
        assertTrue(thrown.getCause() instanceof IllegalStateException);
        assertTrue(thrown.getMessage().contains("query"), thrown.getMessage());
    }
}
