package com.dramenex.truenas.vcp.storage.websocket;

import com.dramenex.truenas.vcp.exception.StorageException;
import com.dramenex.truenas.vcp.retry.ExponentialBackoffRetryPolicy;
import com.dramenex.truenas.vcp.retry.RetryExecutor;
import com.dramenex.truenas.vcp.retry.RetryPolicy;
import com.dramenex.truenas.vcp.to.StorageArray;
import com.dramenex.truenas.vcp.util.Constants;
import com.dramenex.truenas.vcp.util.StringUtils;

import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Manages the lifecycle of persistent WebSocket connections to TrueNAS systems.
 * Caches connections per storage, recreates invalid ones and periodically closes idle ones.
 * Thread-safe for concurrent access.
 */
public class WebSocketConnectionManager {

    private static final Logger logger = LogManager.getLogger(WebSocketConnectionManager.class);

    // Configuration constants
    private static final long IDLE_TIMEOUT_MS = 900_000;         // 15 minutes
    private static final long CLEANUP_INTERVAL_MS = 120_000;     // 2 minutes
    private static final int CONNECT_TIMEOUT_MS = 10_000;        // 10 seconds

    private final ConcurrentHashMap<Long, ManagedConnection> connections;
    private final WebSocketFactory webSocketFactory;
    private final VersionNegotiator versionNegotiator;
    private final ScheduledExecutorService cleanupScheduler;

    /**
     * Create a new connection manager with the specified WebSocket factory and version negotiator.
     *
     * @param webSocketFactory Factory for creating WebSocket infrastructure
     * @param versionNegotiator Negotiator for discovering the TrueNAS WebSocket endpoint
     */
    public WebSocketConnectionManager(WebSocketFactory webSocketFactory, VersionNegotiator versionNegotiator) {
        this.webSocketFactory = webSocketFactory;
        this.versionNegotiator = versionNegotiator;
        this.connections = new ConcurrentHashMap<>();
        this.cleanupScheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "ws-cleanup");
            t.setDaemon(true);
            return t;
        });

        // Schedule periodic cleanup of idle connections
        cleanupScheduler.scheduleAtFixedRate(
            this::cleanupIdleConnections,
            CLEANUP_INTERVAL_MS,
            CLEANUP_INTERVAL_MS,
            TimeUnit.MILLISECONDS
        );

        logger.info("WebSocketConnectionManager initialized");
    }

    /**
     * Get or create a WebSocket connection for the specified storage.
     * Connections are cached and reused if valid.
     *
     * <h4>wsApiVersion Side Effect</h4>
     * This method sets {@link StorageArray#setWsApiVersion(String)} on the provided
     * StorageArray from the version stored in the ManagedConnection.
     *
     * @param storage Storage array containing connection details
     * @return Authenticated WebSocket client
     * @throws StorageException if connection fails
     */
    public TrueNASWebSocketClient getOrCreate(StorageArray storage) throws StorageException {
        // The auth-failure backoff check runs before the cache lookup, so a storage in backoff
        // fails fast even when a cached connection for it is still open.
        long storageId = storage.getId();

        // Check if we should skip connection attempt due to consecutive auth failures
        if (storage.shouldSkipConnectionAttempt()) {
            long backoffRemaining = getBackoffRemaining(storage);
            logger.info("Skipping connection attempt for storage {} due to {} consecutive auth failures. Retry in {}ms",
                       storageId, storage.getConsecutiveAuthFailures(), backoffRemaining);
            // This throws the same error code as a real 401, so callers handle a skipped attempt
            // exactly like an authentication failure, without any network traffic.
            throw new StorageException("truenas.error.rest.401", new ArrayList<>());
        }

        // compute runs atomically per key, so concurrent callers for the same storageId wait here
        // and at most one connection is created for that id. A failed creation removes the
        // mapping, whose old connection is closed already, and its StorageException is thrown below.
        StorageException[] failure = new StorageException[1];
        ManagedConnection managedConn = connections.compute(storageId, (id, existing) -> {
            // Arrays not yet saved all have id 0, so their connection is never reused.
            if (existing != null && existing.isValid() && id != 0) {
                existing.updateLastUsed();
                return existing;
            }

            // Close old connection if exists
            if (existing != null) {
                // The stale connection is closed before it is replaced, so its socket is not
                // leaked when the entry is overwritten.
                existing.close();
            }

            // Create new connection
            try {
                return createConnection(storage);
            } catch (StorageException e) {
                // A checked exception cannot escape the remapping function, so it is kept here and
                // thrown to the caller once compute returns.
                failure[0] = e;
                return null;
            }
        });
        if (failure[0] != null) {
            throw failure[0];
        }

        // Store the wsApiVersion from the ManagedConnection on the StorageArray for handlers to use.
        storage.setWsApiVersion(managedConn.getWsApiVersion());

        return managedConn.getClient();
    }

    /**
     * Calculate remaining backoff time before next connection attempt should be made.
     *
     * @param storage Storage array with auth failure tracking
     * @return Remaining time in milliseconds, or 0 if retry is allowed
     */
    private long getBackoffRemaining(StorageArray storage) {
        // A failure time of 0 means no failure has been recorded, so there is nothing to wait for.
        if (storage.getLastAuthFailureTime() == 0) {
            return 0;
        }

        // For example, with 3 failures and the last one at time T, the next retry is allowed at T
        // + 300000 ms. The result is clamped at 0 once that time has passed.
        long nextRetryTime = storage.getLastAuthFailureTime() + getBackoffTime(storage);
        long now = System.currentTimeMillis();
        return Math.max(0, nextRetryTime - now);
    }

    /**
     * Calculate backoff time based on number of consecutive auth failures.
     * 1st failure: 1 minute, 2nd: 2 minutes, 3rd: 5 minutes, 4th: 10 minutes, 5+: 30 minutes
     *
     * @param storage Storage array with auth failure tracking
     * @return Backoff time in milliseconds
     */
    private long getBackoffTime(StorageArray storage) {
        int failures = storage.getConsecutiveAuthFailures();
        // A count of 0 or below also falls through to the 30-minute branch. getBackoffRemaining
        // only reaches this method once a failure time has been recorded.
        if (failures == 1) {
            return 60_000;       // 1 minute
        } else if (failures == 2) {
            return 120_000;      // 2 minutes
        } else if (failures == 3) {
            return 300_000;      // 5 minutes
        } else if (failures == 4) {
            return 600_000;      // 10 minutes
        } else {
            return 1_800_000;    // 30 minutes
        }
    }

    /**
     * Create a new authenticated WebSocket connection with retry logic.
     * Uses exponential backoff strategy for resilience.
     *
     * <h4>Side Effect</h4>
     * On success: calls {@link StorageArray#resetAuthFailures()} to clear any previous auth failures
     * <br>On 401 auth failure: calls {@link StorageArray#recordAuthFailure()} to increment failure counter
     */
    private ManagedConnection createConnection(StorageArray storage) throws StorageException {
        RetryPolicy retryPolicy = new ExponentialBackoffRetryPolicy();

        String operationId = "createConnection(" + storage.getIp() + ")";

        // Every attempt made by the executor calls createConnectionInternal, so any auth-failure
        // bookkeeping there happens once per failed attempt.
        return RetryExecutor.execute(
            () -> createConnectionInternal(storage),
            retryPolicy,
            operationId
        );
    }

    /**
     * Internal connection creation without retry logic.
     * Extracted for use with RetryExecutor.
     */
    private ManagedConnection createConnectionInternal(StorageArray storage) throws StorageException {
        // Negotiate protocol version (WSS vs WS)
        String endpoint = versionNegotiator.negotiateEndpoint(storage);
        logger.info("Creating WebSocket connection to {} for storage {}", endpoint, storage.getId());

        TrueNASWebSocketClient client = null;
        try {
            // Create WebSocket client
            URI uri = new URI(endpoint);
            client = new TrueNASWebSocketClient(uri, webSocketFactory.getObjectMapper());

            // Configure SSL if WSS
            if ("wss".equals(uri.getScheme())) {
                client.configureSSL(webSocketFactory.getSSLSocketFactory());
                logger.debug("Configured SSL for wss:// connection");
            } else {
                // For plain WS, use regular socket
                client.setSocketFactory(null);
                logger.debug("Using plain socket for ws:// connection");
            }

            // Connect (blocking with timeout)
            boolean connected = client.connectBlocking(CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            // connectBlocking returns false when the connection is not open within
            // CONNECT_TIMEOUT_MS. The handshake wait below can add a second timeout of the same
            // length.
            if (!connected) {
                logger.error("Failed to connect to WebSocket endpoint: {}", endpoint);
                throw new StorageException("truenas.error.rest.501", new ArrayList<>());
            }

            // Wait for connection handshake
            if (!client.waitForConnection(CONNECT_TIMEOUT_MS)) {
                logger.error("Connection handshake failed for: {}", endpoint);
                // The half-open client is closed before throwing, because nothing else holds a
                // reference to it.
                client.close();
                throw new StorageException("truenas.error.rest.501", new ArrayList<>());
            }

            // Authenticate with decrypted password
            String encryptedPassword = storage.getPassword();
            String decryptedPassword = StringUtils.decrypt(encryptedPassword, Constants.ENCRYPT_KEY);
            client.authenticate(storage.getUsername(), decryptedPassword);

            // Reset auth failure counter on successful authentication
            storage.resetAuthFailures();

            // Store the negotiated WS API version for use by handlers
            String wsApiVersion = storage.getWsApiVersion();

            logger.info("Successfully established authenticated connection to {} (auth failures reset, wsApiVersion={})",
                       storage.getIp(), wsApiVersion);
            return new ManagedConnection(client, wsApiVersion);

        } catch (StorageException e) {
            // The client of a failed attempt is closed, so no retry leaves a socket open.
            client.close();
            // Record authentication failure if this was an auth error
            // Check HTTP response code 401 from the exception message
            if (e.getMessage() != null && e.getMessage().contains("401")) {
                storage.recordAuthFailure();
                logger.warn("Auth failure #{} for storage {}. Next retry in {}ms",
                           storage.getConsecutiveAuthFailures(),
                           storage.getId(),
                           getBackoffRemaining(storage));
            }
            throw e;
        } catch (Exception e) {
            if (client != null) {
                client.close();
            }
            logger.error("Failed to create WebSocket connection", e);
            // Every other failure, including a malformed endpoint URI, is reported under this
            // single code. The original cause is only logged.
            throw new StorageException("truenas.error.rest.500", new ArrayList<>());
        }
    }

    /**
     * Remove idle connections that haven't been used recently.
     * Called periodically by background scheduler.
     */
    private void cleanupIdleConnections() {
        long now = System.currentTimeMillis();
        int cleaned = 0;

        // ConcurrentHashMap iterators are weakly consistent, so the map can be walked while
        // getOrCreate runs on other threads. An entry is removed only if it is still expired under
        // the same lock as getOrCreate's compute, so a connection just handed out stays open.
        Iterator<Map.Entry<Long, ManagedConnection>> iterator = connections.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, ManagedConnection> entry = iterator.next();
            ManagedConnection conn = entry.getValue();

            // The check runs every 2 minutes against a 15-minute limit, so an idle connection is
            // closed after between 15 and about 17 minutes without use.
            if (conn.isExpired(now, IDLE_TIMEOUT_MS) && connections.computeIfPresent(entry.getKey(),
                    (id, current) -> current == conn && conn.isExpired(now, IDLE_TIMEOUT_MS)
                            ? null : current) == null) {
                logger.info("Closing idle connection for storage {}", entry.getKey());
                conn.close();
                cleaned++;
            }
        }

        if (cleaned > 0) {
            logger.info("Cleaned up {} idle connections", cleaned);
        }
    }

    /**
     * Close and remove a specific connection.
     */
    public void closeConnection(long storageId) {
        // The entry is removed first, so a concurrent getOrCreate builds a fresh connection
        // instead of returning the one being closed.
        ManagedConnection conn = connections.remove(storageId);
        if (conn != null) {
            logger.info("Closing connection for storage {}", storageId);
            conn.close();
        }
    }

    /**
     * Shutdown all connections and cleanup resources.
     */
    public void closeAll() {
        logger.info("Closing all WebSocket connections");

        // Shutdown cleanup scheduler
        cleanupScheduler.shutdown();
        try {
            if (!cleanupScheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                cleanupScheduler.shutdownNow();
            }
        } catch (InterruptedException e) {
            cleanupScheduler.shutdownNow();
            // The interrupt flag is restored so callers further up the stack can still see it.
            Thread.currentThread().interrupt();
        }

        // Close all connections
        for (Map.Entry<Long, ManagedConnection> entry : connections.entrySet()) {
            // A failure on one connection is logged and skipped, so the remaining connections are
            // still closed.
            try {
                entry.getValue().close();
            } catch (Exception e) {
                logger.error("Error closing connection for storage {}", entry.getKey(), e);
            }
        }
        connections.clear();

        logger.info("All WebSocket connections closed");
    }

    /**
     * Get count of active connections.
     */
    public int getActiveConnectionCount() {
        return connections.size();
    }

    /**
     * Internal class to track connection metadata.
     */
    private static class ManagedConnection {
        private final TrueNASWebSocketClient client;
        private final String wsApiVersion;
        /**
         * lastUsedTime is volatile because it is written by caller threads in updateLastUsed and
         * read by the cleanup thread in isExpired.
         */
        private volatile long lastUsedTime;

        ManagedConnection(TrueNASWebSocketClient client, String wsApiVersion) {
            this.client = client;
            this.wsApiVersion = wsApiVersion;
            this.lastUsedTime = System.currentTimeMillis();
        }

        TrueNASWebSocketClient getClient() {
            return client;
        }

        String getWsApiVersion() {
            return wsApiVersion;
        }

        void updateLastUsed() {
            this.lastUsedTime = System.currentTimeMillis();
        }

        boolean isValid() {
            // A connection counts as reusable only if it is both open and authenticated. An open
            // but unauthenticated socket is replaced.
            return client.isOpen() && client.isAuthenticated();
        }

        boolean isExpired(long now, long timeoutMs) {
            // The comparison is strict, so a connection idle for exactly timeoutMs is not yet
            // expired.
            return (now - lastUsedTime) > timeoutMs;
        }

        void close() {
            try {
                // Only open clients are closed, so closing an already-closed connection does
                // nothing.
                if (client.isOpen()) {
                    client.closeBlocking();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                // Silent catch - already closing
            }
        }
    }
}
