package com.dramenex.truenas.vcp.storage.websocket;

import com.dramenex.truenas.vcp.error.ErrorCode;
import com.dramenex.truenas.vcp.exception.StorageException;
import com.dramenex.truenas.vcp.to.StorageArray;

import java.net.URI;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Finds the WebSocket endpoint a TrueNAS array serves: the JSON-RPC 2.0 API at /api/current, or
 * the legacy protocol at /websocket on older systems, each over wss and then ws.
 * The first endpoint that opens is kept per array ip.
 */
public class VersionNegotiator {

    private static final Logger logger = LogManager.getLogger(VersionNegotiator.class);

    private static final int PROBE_TIMEOUT_MS = 5_000;
    private static final String WS_API_CURRENT = "current";
    private static final String WS_API_LEGACY = "legacy";
    private static final String LEGACY_PATH = "/websocket";

    /**
     * Tried in this order; %s is the array's host.
     */
    private static final String[] ENDPOINTS = {
        "wss://%s/api/current",
        "ws://%s/api/current",
        "wss://%s" + LEGACY_PATH,
        "ws://%s" + LEGACY_PATH
    };

    private final WebSocketFactory webSocketFactory;
    private final ConcurrentHashMap<String, String> endpoints = new ConcurrentHashMap<>();

    public VersionNegotiator(WebSocketFactory webSocketFactory) {
        this.webSocketFactory = webSocketFactory;
    }

    /**
     * Returns the WebSocket URI for the array and sets its wsApiVersion to "current" or "legacy".
     *
     * @throws StorageException if none of the endpoints opens
     */
    public String negotiateEndpoint(StorageArray storage) throws StorageException {
        String ip = storage.getIp();
        String endpoint = endpoints.get(ip);
        if (endpoint == null) {
            endpoint = probe(ip);
            endpoints.put(ip, endpoint);
        }
        storage.setWsApiVersion(endpoint.contains(LEGACY_PATH) ? WS_API_LEGACY : WS_API_CURRENT);
        return endpoint;
    }

    private String probe(String ip) throws StorageException {
        // A bare IPv6 address needs brackets in a URI.
        String host = ip.contains(":") && !ip.startsWith("[") ? "[" + ip + "]" : ip;
        for (String template : ENDPOINTS) {
            String endpoint = String.format(template, host);
            TrueNASWebSocketClient client = null;
            try {
                URI uri = new URI(endpoint);
                client = new TrueNASWebSocketClient(uri, webSocketFactory.getObjectMapper());
                if ("wss".equals(uri.getScheme())) {
                    client.configureSSL(webSocketFactory.getSSLSocketFactory());
                } else {
                    client.setSocketFactory(null);
                }
                if (client.connectBlocking(PROBE_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                    logger.info("Using WebSocket endpoint {} for {}", endpoint, ip);
                    return endpoint;
                }
                logger.debug("WebSocket endpoint {} did not open", endpoint);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new StorageException(ErrorCode.CONNECTION_FAILED, ip, "interrupted");
            } catch (Exception e) {
                logger.debug("WebSocket endpoint {} failed: {}", endpoint, e.getMessage());
            } finally {
                if (client != null) {
                    client.close();
                }
            }
        }
        logger.error("No WebSocket endpoint of {} opened", ip);
        throw new StorageException(ErrorCode.CONNECTION_FAILED, ip, "no WebSocket endpoint opened");
    }
}
