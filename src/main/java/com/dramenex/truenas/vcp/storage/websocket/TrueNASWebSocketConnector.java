package com.dramenex.truenas.vcp.storage.websocket;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dramenex.truenas.vcp.error.ErrorCode;
import com.dramenex.truenas.vcp.exception.StorageException;
import com.dramenex.truenas.vcp.storage.StorageConnector;
import com.dramenex.truenas.vcp.to.StorageArray;
import com.dramenex.truenas.vcp.util.Constants;
import com.dramenex.truenas.vcp.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * WebSocket implementation of StorageConnector.
 * Uses JSON-RPC over WebSocket for communication with TrueNAS.
 */
public class TrueNASWebSocketConnector implements StorageConnector {

    private static final Logger logger = LogManager.getLogger(TrueNASWebSocketConnector.class);

    /**
     * Supplies the shared per-storage clients used by call and query; testConnection builds its
     * own client instead.
     */
    private final WebSocketConnectionManager connectionManager;
    private final ObjectMapper objectMapper;
    private final WebSocketFactory webSocketFactory;
    private final VersionNegotiator versionNegotiator;

    /**
     * Creates a new TrueNAS WebSocket connector.
     *
     * @param connectionManager the connection manager for WebSocket connections
     * @param webSocketFactory  the WebSocket factory for creating connections
     * @param versionNegotiator the negotiator used to pick the WebSocket endpoint
     */
    public TrueNASWebSocketConnector(WebSocketConnectionManager connectionManager,
                                      WebSocketFactory webSocketFactory,
                                      com.dramenex.truenas.vcp.storage.websocket.VersionNegotiator versionNegotiator) {
        this.connectionManager = connectionManager;
        this.objectMapper = webSocketFactory.getObjectMapper();
        this.webSocketFactory = webSocketFactory;
        this.versionNegotiator = versionNegotiator;
    }

    @Override
    public <T> T call(StorageArray storage, String method, Object params, Class<T> responseType)
            throws StorageException {
        logger.debug("call - method: {}, params: {}", method, params);

        // Get WebSocket client for this storage
        TrueNASWebSocketClient client = connectionManager.getOrCreate(storage);

        // Build params array for JSON-RPC
        Object rpcParams;
        // JSON-RPC params are always sent as an array; for example null gives [], and "x" or a
        // List gives ["x"] or [list], one element. Only an Object[] is sent as-is.
        if (params == null) {
            rpcParams = new Object[]{};
        } else if (params instanceof Object[]) {
            rpcParams = params;
        } else {
            rpcParams = new Object[]{params};
        }

        // Send JSON-RPC request and get full message with potential error
        JsonRpcMessage response = client.sendRequest(method, rpcParams);
        
        // Check for JSON-RPC errors and map to appropriate StorageException
        if (response.isError()) {
            // In JSON-RPC mode sendRequest already throws on an error reply, so this branch sees
            // only legacy errors built by convertLegacyResponse, whose code defaults to -1.
            JsonRpcError error = response.getError();
            logger.error("JSON-RPC error for method {}: code={}, message={}", 
                    method, error.getCode(), error.getMessage());
            
            // Map JSON-RPC error codes to StorageException error codes
            switch (error.getCode()) {
                // These are the reserved JSON-RPC 2.0 codes; any other code, including -1, ends in
                // JSONRPC_ERROR.
                case -32700: // Parse error
                    throw new StorageException(ErrorCode.PARSE_ERROR, error.getMessage());
                case -32603: // Internal error
                    throw new StorageException(ErrorCode.INTERNAL_ERROR, error.getMessage());
                case -32602: // Invalid params
                    throw new StorageException(ErrorCode.INVALID_PARAMS, method, error.getMessage());
                case -32601: // Method not found
                    String version = storage.getWsApiVersion() != null ? storage.getWsApiVersion() : "unknown";
                    throw new StorageException(ErrorCode.METHOD_NOT_FOUND, method, version);
                default:
                    // Application-defined error or other JSON-RPC error
                    throw new StorageException(ErrorCode.JSONRPC_ERROR, error.getMessage());
            }
        }
        
        // Get result from successful response
        JsonNode result = response.getResult();

        // Check for null result
        if (result == null || result.isNull()) {
            // This is checked before responseType, so a null result returns null for any requested
            // type.
            logger.debug("Null result for method: {}", method);
            return null;
        }

        // If no response type expected, return null
        if (responseType == null || responseType == Void.class) {
            // Errors have already been thrown above, so a Void call still fails on an error reply.
            return null;
        }

        // Deserialize result to response type
        try {
            return objectMapper.treeToValue(result, responseType);
        } catch (Exception e) {
            logger.error("Failed to deserialize result for method: {}", method, e);
            throw new StorageException("truenas.error.rest.500", new ArrayList<>());
        }
    }

    @Override
    public <T> T query(StorageArray storage, String method, Object[][] filters,
                       Map<String, Object> options, Class<T> responseType) throws StorageException {
        // Params are always sent as [filters, options]; for example null filters and null options
        // give [[], {}].
        logger.debug("query - method: {}, filters: {}, options: {}", method, filters != null ? Arrays.deepToString(filters) : "null", options);

        // Build params with filters and options
        Object[] queryParams = new Object[2];

        // First element is the filters array
        if (filters == null || filters.length == 0) {
            queryParams[0] = new Object[]{}; // Empty array for no filters
        } else {
            queryParams[0] = filters;
        }

        // Second element is the options object
        if (options == null || options.isEmpty()) {
            queryParams[1] = new HashMap<>(); // Empty object for no options
        } else {
            queryParams[1] = options;
        }

        // Call using JSON-RPC
        return call(storage, method, queryParams, responseType);
    }

    @Override
    public void testConnection(StorageArray storage) throws StorageException {
        // Uses a fresh client with its own connect and login, and closes it in finally, so it
        // never touches the connection manager's cached client.
        logger.info("Testing connection to TrueNAS host: {}", storage.getIp());
        
        TrueNASWebSocketClient client = null;
        try {
            // Step 1: Test network connectivity to the WebSocket endpoint
            String endpoint = versionNegotiator.negotiateEndpoint(storage);
            logger.debug("Test connection endpoint: {}", endpoint);
            
            java.net.URI uri = new java.net.URI(endpoint);
            
            // Create a test WebSocket client
            client = new TrueNASWebSocketClient(uri, objectMapper);
            
            // Configure SSL for wss endpoints, plain socket otherwise
            if ("wss".equals(uri.getScheme())) {
                client.configureSSL(webSocketFactory.getSSLSocketFactory());
                logger.debug("Configured SSL for test connection");
            } else {
                client.setSocketFactory(null);
                logger.debug("Using plain socket for test connection");
            }
            
            // Use connectBlocking() which internally waits for connection to be established
            boolean connected = client.connectBlocking(10000, java.util.concurrent.TimeUnit.MILLISECONDS);
            if (!connected) {
                throw new StorageException(ErrorCode.CONNECTION_TIMEOUT, storage.getIp(), "10000");
            }
            
            // Double-check connection state
            if (!client.waitForConnection(10000)) {
                throw new StorageException(ErrorCode.CONNECTION_TIMEOUT, storage.getIp(), "10000");
            }

            // Step 2: Test authentication
            String password = StringUtils.decrypt(storage.getPassword(), Constants.ENCRYPT_KEY);
            boolean authSuccess = client.authenticate(storage.getUsername(), password);
            
            if (!authSuccess) {
                throw new StorageException(ErrorCode.AUTH_FAILED, storage.getIp());
            }
            
            logger.info("Test connection successful for host: {}", storage.getIp());
            
        } catch (StorageException e) {
            logger.error("Test connection failed for {}: {}", storage.getIp(), e.getMessage());
            throw e;
        } catch (Exception e) {
            logger.error("Test connection error for {}: {}", storage.getIp(), e.getMessage());
            // URI syntax, negotiation and interrupt errors are all reported as CONNECTION_FAILED
            // with their message.
            throw new StorageException(ErrorCode.CONNECTION_FAILED, storage.getIp(), e.getMessage());
        } finally {
            // Always close the test connection
            if (client != null && client.isOpen()) {
                try {
                    client.closeBlocking();
                    logger.debug("Closed test connection");
                } catch (Exception e) {
                    logger.debug("Error closing test connection", e);
                }
            }
        }
    }


}
