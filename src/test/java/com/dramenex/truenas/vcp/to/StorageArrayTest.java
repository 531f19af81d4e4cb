/*
 * Tests StorageArray's backoff after authentication failures, and how its URL and API mode follow
 * its fields. Backoff depends on two pieces of state: the count of consecutive failures and the
 * time of the last one. The test moves the clock by setting that time directly.
 */
package com.dramenex.truenas.vcp.to;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StorageArrayTest {

    @Test
    void authFailuresBackOffOnTheScheduleAndResetClearsIt() {
        StorageArray array = new StorageArray();
        assertFalse(array.shouldSkipConnectionAttempt());

        array.recordAuthFailure();
        assertTrue(array.shouldSkipConnectionAttempt());
        long remaining = array.getRemainingBackoffTime();
        // The first failure waits about 60 seconds; the range allows a few seconds to pass before
        // the check.
        assertTrue(remaining > 55_000 && remaining <= 60_000, String.valueOf(remaining));

        // one minute after the first failure the next attempt is allowed
        array.setLastAuthFailureTime(System.currentTimeMillis() - 61_000);
        assertFalse(array.shouldSkipConnectionAttempt());

        // the third failure waits five minutes, the sixth thirty
        array.recordAuthFailure();
        array.recordAuthFailure();
        // Three failures with the last one 250 s ago are still inside the five-minute (300 s)
        // wait.
        array.setLastAuthFailureTime(System.currentTimeMillis() - 250_000);
        assertTrue(array.shouldSkipConnectionAttempt());
        for (int i = 0; i < 3; i++) {
            array.recordAuthFailure();
        }
        // Six failures with the last one 1,700 s ago are still inside the thirty-minute (1,800 s)
        // wait.
        array.setLastAuthFailureTime(System.currentTimeMillis() - 1_700_000);
        assertTrue(array.shouldSkipConnectionAttempt());
        assertEquals(6, array.getConsecutiveAuthFailures());

        // Reset clears the failures, so attempts are allowed again and no wait remains.
        array.resetAuthFailures();
        assertFalse(array.shouldSkipConnectionAttempt());
        assertEquals(0, array.getRemainingBackoffTime());
    }

    @Test
    void urlAndProtocolModeFollowTheFields() throws Exception {
        StorageArray array = new StorageArray();
        array.setProtocol("https");
        array.setIp("nas.example");
        // The URL is the protocol and ip with /api/v1.0 appended.
        assertEquals("https://nas.example/api/v1.0", array.getUrl().toString());
        // The default API version uses JSON-RPC; "legacy" turns that off, and service control is
        // off as well.
        assertTrue(array.usesJsonRpc());
        array.setWsApiVersion("legacy");
        assertFalse(array.usesJsonRpc());
        assertFalse(array.usesServiceControl());
    }
}
