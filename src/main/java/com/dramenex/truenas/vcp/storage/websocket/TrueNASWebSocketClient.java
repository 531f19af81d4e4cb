package com.dramenex.truenas.vcp.storage.websocket;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dramenex.truenas.vcp.exception.StorageException;
import com.dramenex.truenas.vcp.util.Constants;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

/**
 * WebSocket client for TrueNAS API communication.
 * Handles JSON-RPC over WebSocket connection lifecycle and request/response correlation.
 */
public class TrueNASWebSocketClient extends WebSocketClient {

    /**
     * Shared by every client instance; each message logs at trace or debug, so full request and
     * response bodies reach the log at those levels.
     */
    private static final Logger logger = LogManager.getLogger(TrueNASWebSocketClient.class);
    
    /**
     * Default wait for each request or legacy handshake; sendRequest with an explicit timeout
     * overrides it per call.
     */
    private static final int DEFAULT_TIMEOUT_MS = 30000; // 30 seconds
    private static final String LEGACY_WS_VERSION = "1";

    private final ObjectMapper objectMapper;
    
    // JSON-RPC 2.0 request/response tracking
    private final ConcurrentHashMap<Integer, CompletableFuture<JsonRpcMessage>> pendingRequests;
    
    // Legacy DDP-style request/response tracking
    private final ConcurrentHashMap<String, CompletableFuture<JsonNode>> pendingLegacyRequests;
    
    /**
     * One counter feeds both JSON-RPC ids and legacy ids, so ids run 1, 2, 3… across both modes.
     * Legacy ids are their decimal strings, which never equal the reserved "connect" key.
     */
    private final AtomicInteger requestIdCounter;
    
    /**
     * Completed true by onOpen, false by onClose, or exceptionally by onError; only the first
     * completion counts, so a close after a successful open leaves it true.
     */
    private final CompletableFuture<Boolean> connectionFuture;
    private volatile boolean authenticated;
    private volatile boolean legacyMode;
    private volatile String sessionId;

    /**
     * Creates a new TrueNAS WebSocket client.
     *
     * @param serverUri    the WebSocket server URI (auto-detects legacy mode from /websocket path)
     * @param objectMapper the ObjectMapper for JSON serialization/deserialization
     */
    public TrueNASWebSocketClient(URI serverUri, ObjectMapper objectMapper) {
        // Legacy mode is fixed here: any URI path containing "/websocket" selects the DDP-style
        // protocol for the life of this client.
        super(serverUri);
        this.objectMapper = objectMapper;
        this.pendingRequests = new ConcurrentHashMap<>();
        this.pendingLegacyRequests = new ConcurrentHashMap<>();
        this.requestIdCounter = new AtomicInteger(1);
        this.connectionFuture = new CompletableFuture<>();
        this.authenticated = false;
        // Detect legacy mode based on URI path
        this.legacyMode = serverUri.getPath().contains("/websocket");
    }


    
    /**
     * Configures SSL for the WebSocket connection.
     * Should be called BEFORE connect() or connectBlocking().
     *
     * @param sslSocketFactory the SSL socket factory to use
     */
    public void configureSSL(javax.net.ssl.SSLSocketFactory sslSocketFactory) {
        // Must run before connect; the socket factory is read when the connection is opened.
        this.setSocketFactory(sslSocketFactory);
    }
    
    /**
     * Called before the WebSocket handshake to set SSL parameters.
     * Enables Server Name Indication (SNI) for proper TLS handshake.
     *
     * @param sslParameters the SSL parameters to configure
     */
    @Override
    protected void onSetSSLParameters(javax.net.ssl.SSLParameters sslParameters) {
        // Set SNI (Server Name Indication) for TLS handshake
        sslParameters.setServerNames(Collections.singletonList(
            new javax.net.ssl.SNIHostName(this.getURI().getHost())
        ));
    }

    /**
     * Unblocks waitForConnection with true.
     */
    @Override
    public void onOpen(ServerHandshake handshake) {
        logger.info("WebSocket connection opened to {}", getURI());
        connectionFuture.complete(true);
    }

    /**
     * Runs on the library's read thread. Unparseable text is logged and dropped, so the caller
     * waiting on that reply only learns of it through its timeout.
     */
    @Override
    public void onMessage(String message) {
        logger.trace("Received message: {}", message);
        try {
            JsonNode jsonNode = objectMapper.readTree(message);
            
            // Check if this is a legacy response (has 'msg' field)
            if (jsonNode.has("msg")) {
                // A "msg" field marks a legacy frame in either mode, so it never reaches the
                // JSON-RPC parsing below.
                handleLegacyMessage(jsonNode);
                return;
            }
            
            // JSON-RPC 2.0 response handling
            JsonRpcMessage response = objectMapper.treeToValue(jsonNode, JsonRpcMessage.class);
            int id = response.getId();
            
            // remove, not get: each id is answered once, and a reply that arrives after its caller
            // timed out finds no entry and is only logged.
            CompletableFuture<JsonRpcMessage> future = pendingRequests.remove(id);
            
            if (future != null) {
                future.complete(response);
            } else {
                logger.warn("Received response for unknown request ID: {}", id);
            }
        } catch (JsonProcessingException e) {
            logger.error("Failed to parse WebSocket message: {}", message, e);
        }
    }
    
    /**
     * Handles legacy DDP-style messages from older TrueNAS versions.
     */
    private void handleLegacyMessage(JsonNode jsonNode) {
        String msgType = jsonNode.path("msg").asText();
        // asText turns a numeric id 7 into "7", so it matches the string keys used by
        // sendLegacyRequest and sendLegacyMethod.
        String id = jsonNode.path("id").asText();
        
        switch (msgType) {
            case "connected":
                // Connection established - store session and complete connection future
                this.sessionId = jsonNode.path("session").asText();
                logger.debug("Legacy connection established, session: {}", sessionId);
                CompletableFuture<JsonNode> connectFuture = pendingLegacyRequests.remove("connect");
                if (connectFuture != null) {
                    connectFuture.complete(jsonNode);
                }
                break;
                
            case "result":
                // Method result - complete the pending future
                CompletableFuture<JsonNode> resultFuture = pendingLegacyRequests.remove(id);
                if (resultFuture != null) {
                    resultFuture.complete(jsonNode);
                } else {
                    logger.warn("Received legacy result for unknown request ID: {}", id);
                }
                break;
                
            default:
                logger.debug("Unhandled legacy message type: {}", msgType);
                break;
        }
    }

    /**
     * Also runs when the server drops the socket; every waiter is failed now instead of sitting
     * out its full timeout.
     */
    @Override
    public void onClose(int code, String reason, boolean remote) {
        logger.info("WebSocket connection closed: code={}, reason={}, remote={}", code, reason, remote);
        // Has no effect if onOpen already completed the future.
        connectionFuture.complete(false);
        
        // Fail all pending JSON-RPC requests
        for (CompletableFuture<JsonRpcMessage> future : pendingRequests.values()) {
            // Callers see this through future.get as an ExecutionException, which the send methods
            // turn into "truenas.error.rest.500".
            future.completeExceptionally(
                new StorageException("WebSocket connection closed", new ArrayList<>())
            );
        }
        pendingRequests.clear();
        
        // Fail all pending legacy requests
        for (CompletableFuture<JsonNode> future : pendingLegacyRequests.values()) {
            future.completeExceptionally(
                new StorageException("WebSocket connection closed", new ArrayList<>())
            );
        }
        pendingLegacyRequests.clear();
    }

    @Override
    public void onError(Exception ex) {
        logger.error("WebSocket error", ex);
        // Only a failure before open reaches waitForConnection; errors after that are only logged.
        if (!connectionFuture.isDone()) {
            connectionFuture.completeExceptionally(ex);
        }
    }

    /**
     * Authenticates with the TrueNAS WebSocket API.
     * First tries auth.login with username/password, then tries auth.login_with_api_key.
     * For legacy mode, uses the old DDP-style protocol.
     *
     * @param username the username
     * @param password the password or API key
     * @return true if authentication succeeded
     * @throws StorageException if authentication fails
     */
    public boolean authenticate(String username, String password) throws StorageException {
        // Returns true or throws; it never returns false. In legacy mode the DDP connect handshake
        // is sent first, outside the try, so its own error codes pass through unchanged.
        logger.debug("Authenticating as user: {} (legacy mode: {})", username, legacyMode);
        
        if (legacyMode) {
            // For legacy mode, first send 'connect' and wait for 'connected'
            sendLegacyConnect();
        }
        
        // Trim password
        String cleanPassword = (password != null) ? password.trim() : "";

        try {
            // A null password becomes "" and surrounding whitespace is trimmed before it is sent
            // to either login method.
            if (legacyMode) {
                // Legacy DDP-style authentication
                return authenticateLegacy(username, cleanPassword);
            }
            
            // JSON-RPC 2.0 authentication
            // First try auth.login with username and password/API key
            List<String> loginParams = Arrays.asList(username, cleanPassword);
            JsonRpcMessage response = null;
            try {
                response = sendRequest(Constants.WS_AUTH_LOGIN, loginParams);
            } catch (StorageException e) {
                // sendRequest throws an error reply as truenas.error.jsonrpc.
                if (!"truenas.error.jsonrpc".equals(e.getErrorCode())) {
                    throw e;
                }
            }
            
            // An error reply, a null result or a non-true result all fall through to the API-key
            // attempt instead of failing here.
            if (response != null && !response.isError()) {
                JsonNode result = response.getResult();
                this.authenticated = (result != null && result.asBoolean(false));
                if (this.authenticated) {
                    logger.info("Successfully authenticated as user: {} using auth.login", username);
                    return true;
                }
            }
            
            // If auth.login failed, try auth.login_with_api_key (throws on failure)
            logger.warn("auth.login failed for user: {}, attempting auth.login_with_api_key", username);
            // The API-key attempt sends only the password value; the username is used only by
            // auth.login.
            List<String> apiKeyParams = Collections.singletonList(cleanPassword);
            tryAuthMethod(Constants.WS_AUTH_LOGIN_WITH_API_KEY, apiKeyParams);
            logger.info("Successfully authenticated as user: {} using auth.login_with_api_key", username);
            return true;
            
        } catch (StorageException e) {
            throw e;
        } catch (Exception e) {
            logger.error("Authentication error", e);
            // Any non-StorageException, including an interrupt, is reported as a 401 message key.
            throw new StorageException("truenas.error.rest.401", new ArrayList<>());
        }
    }
    
    /**
     * Sends the legacy DDP 'connect' message and waits for 'connected' response.
     */
    private void sendLegacyConnect() throws StorageException {
        logger.debug("Sending legacy 'connect' handshake");
        
        try {
            Map<String, Object> connectMsg = new java.util.LinkedHashMap<>();
            connectMsg.put("msg", "connect");
            connectMsg.put("version", LEGACY_WS_VERSION);
            connectMsg.put("support", Collections.singletonList(LEGACY_WS_VERSION));
            
            CompletableFuture<JsonNode> future = new CompletableFuture<>();
            // Registered before send so a fast "connected" reply is not missed; the handler looks
            // it up under the fixed key "connect".
            pendingLegacyRequests.put("connect", future);
            
            String json = objectMapper.writeValueAsString(connectMsg);
            logger.debug("Sending connect: {}", json);
            send(json);
            
            // Wait for 'connected' response
            JsonNode response = future.get(DEFAULT_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            String msgType = response.path("msg").asText();
            
            if (!"connected".equals(msgType)) {
                logger.error("Legacy connect failed, got msg: {}", msgType);
                throw new StorageException("truenas.error.ws.connection", new ArrayList<>());
            }
            
            logger.info("Legacy connection established, session: {}", sessionId);
        } catch (java.util.concurrent.TimeoutException e) {
            // Drops the stale entry so a late "connected" frame only updates the session id.
            pendingLegacyRequests.remove("connect");
            logger.error("Legacy connect timed out");
            throw new StorageException("truenas.error.ws.timeout", new ArrayList<>());
        } catch (StorageException e) {
            throw e;
        } catch (Exception e) {
            logger.error("Legacy connect error", e);
            throw new StorageException("truenas.error.ws.connection", new ArrayList<>());
        }
    }
    
    /**
     * Performs legacy DDP-style authentication.
     */
    private boolean authenticateLegacy(String username, String password) throws StorageException {
        logger.debug("Authenticating with legacy protocol");
        
        try {
            // Try auth.login first (uses 'method' message type)
            JsonNode response = sendLegacyMethod(Constants.WS_AUTH_LOGIN, 
                    Arrays.asList(username, password));
            
            JsonNode result = response.path("result");
            // Only a JSON boolean true counts; a string "true" or a number is treated as failure.
            if (result.isBoolean() && result.asBoolean()) {
                authenticated = true;
                logger.info("Successfully authenticated as user: {} using legacy auth.login", username);
                return true;
            }
            
            // Try auth.login_with_api_key
            logger.warn("Legacy auth.login failed, attempting auth.login_with_api_key");
            response = sendLegacyMethod(Constants.WS_AUTH_LOGIN_WITH_API_KEY, 
                    Collections.singletonList(password));
            
            result = response.path("result");
            if (result.isBoolean() && result.asBoolean()) {
                authenticated = true;
                logger.info("Successfully authenticated using legacy auth.login_with_api_key");
                return true;
            }
            
            logger.error("Legacy authentication failed");
            throw new StorageException("truenas.error.rest.401", new ArrayList<>());
        } catch (StorageException e) {
            throw e;
        } catch (Exception e) {
            logger.error("Legacy authentication error", e);
            throw new StorageException("truenas.error.rest.401", new ArrayList<>());
        }
    }
    
    /**
     * Sends a legacy DDP-style method call and waits for response.
     */
    private JsonNode sendLegacyMethod(String method, List<?> params) throws StorageException {
        String id = String.valueOf(requestIdCounter.getAndIncrement());
        
        try {
            Map<String, Object> msg = new java.util.LinkedHashMap<>();
            msg.put("id", id);
            msg.put("msg", "method");
            msg.put("method", method);
            msg.put("params", params);
            
            CompletableFuture<JsonNode> future = new CompletableFuture<>();
            // Put before send for the same reason as the connect future: the reply can arrive
            // before send returns.
            pendingLegacyRequests.put(id, future);
            
            String json = objectMapper.writeValueAsString(msg);
            // The login methods' params hold the password or API key, so only their name is logged.
            logger.debug("Sending legacy method: {}", method.startsWith("auth.") ? method : json);
            send(json);
            
            return future.get(DEFAULT_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (java.util.concurrent.TimeoutException e) {
            pendingLegacyRequests.remove(id);
            logger.error("Legacy method {} timed out", method);
            throw new StorageException("truenas.error.ws.timeout", new ArrayList<>());
        } catch (Exception e) {
            // Covers send failure, interrupt, and the ExecutionException raised when onClose fails
            // the future.
            pendingLegacyRequests.remove(id);
            logger.error("Legacy method {} error", method, e);
            throw new StorageException("truenas.error.rest.500", new ArrayList<>());
        }
    }
    
    /**
     * Succeeds only on a non-error reply whose result reads as boolean true; on success
     * authenticated is set, and every other outcome throws "truenas.error.rest.401".
     */
    private void tryAuthMethod(String method, List<String> params) throws StorageException {
        try {
            JsonRpcMessage response = sendRequest(method, params);
            if (response.isError()) {
                logger.error("{} failed with error: {}", method, response.getError());
                throw new StorageException("truenas.error.rest.401", new ArrayList<>());
            }
            JsonNode result = response.getResult();
            this.authenticated = (result != null && result.asBoolean(false));
            if (!this.authenticated) {
                logger.error("{} returned false", method);
                throw new StorageException("truenas.error.rest.401", new ArrayList<>());
            }
        } catch (StorageException e) {
            // sendRequest throws an error reply, logged there, as truenas.error.jsonrpc; it is a
            // refused login too.
            if ("truenas.error.jsonrpc".equals(e.getErrorCode())) {
                throw new StorageException("truenas.error.rest.401", new ArrayList<>());
            }
            throw e;
        } catch (Exception e) {
            logger.error("{} error", method, e);
            throw new StorageException("truenas.error.rest.401", new ArrayList<>());
        }
    }

    /**
     * Sends a JSON-RPC request and waits for the response.
     *
     * @param method the JSON-RPC method name
     * @param params the method parameters
     * @return the JSON-RPC response
     * @throws StorageException if the request fails
     */
    public JsonRpcMessage sendRequest(String method, Object params) throws StorageException {
        return sendRequest(method, params, DEFAULT_TIMEOUT_MS);
    }

    /**
     * Sends a JSON-RPC request and waits for the response with a custom timeout.
     * In legacy mode, uses DDP-style messages. In JSON-RPC mode, uses standard 2.0 protocol.
     *
     * @param method    the JSON-RPC method name
     * @param params    the method parameters (can be List, array, or single object)
     * @param timeoutMs the timeout in milliseconds
     * @return the JSON-RPC response (always JsonRpcMessage for compatibility)
     * @throws StorageException if the request fails
     */
    public JsonRpcMessage sendRequest(String method, Object params, int timeoutMs) throws StorageException {
        // For legacy mode, send DDP-style request
        if (legacyMode) {
            return sendLegacyRequest(method, params, timeoutMs);
        }
        
        // JSON-RPC 2.0 mode
        return sendJsonRpcRequest(method, params, timeoutMs);
    }
    
    /**
     * Sends a legacy DDP-style request and wraps response as JsonRpcMessage.
     */
    private JsonRpcMessage sendLegacyRequest(String method, Object params, int timeoutMs) throws StorageException {
        // Convert params to list for legacy format
        List<?> paramList;
        if (params == null) {
            paramList = Collections.emptyList();
        } else if (params instanceof List) {
            paramList = (List<?>) params;
        } else if (params.getClass().isArray()) {
            // Object-element arrays become a list; for example new Object[]{"a", 1} is sent as
            // ["a", 1], and a single non-list value is wrapped as [value].
            paramList = Arrays.asList((Object[]) params);
        } else {
            paramList = Collections.singletonList(params);
        }
        
        String id = String.valueOf(requestIdCounter.getAndIncrement());
        
        try {
            Map<String, Object> msg = new java.util.LinkedHashMap<>();
            msg.put("id", id);
            msg.put("msg", "method");
            msg.put("method", method);
            msg.put("params", paramList);
            
            CompletableFuture<JsonNode> future = new CompletableFuture<>();
            pendingLegacyRequests.put(id, future);
            
            String json = objectMapper.writeValueAsString(msg);
            logger.debug("Sending legacy request: {}", json);
            send(json);
            
            JsonNode response = future.get(timeoutMs, TimeUnit.MILLISECONDS);
            
            // Convert legacy response to JsonRpcMessage for compatibility
            return convertLegacyResponse(response, Integer.parseInt(id));
        } catch (java.util.concurrent.TimeoutException e) {
            pendingLegacyRequests.remove(id);
            logger.error("Legacy request timed out: method={}, id={}", method, id);
            throw new StorageException("truenas.error.timeout", new ArrayList<>());
        } catch (Exception e) {
            pendingLegacyRequests.remove(id);
            logger.error("Failed to send legacy request: method={}", method, e);
            throw new StorageException("truenas.error.rest.500", new ArrayList<>());
        }
    }
    
    /**
     * Converts a legacy DDP response to JsonRpcMessage format.
     */
    private JsonRpcMessage convertLegacyResponse(JsonNode response, int id) {
        JsonRpcMessage message = new JsonRpcMessage();
        message.setId(id);
        
        // An "error" key holding JSON null counts as success.
        if (response.has("error") && !response.path("error").isNull()) {
            // Error response
            JsonNode errorNode = response.path("error");
            JsonRpcError error = new JsonRpcError();
            // The code is read from error.error and the text from error.reason; for example
            // {"error":{"error":22,"reason":"x"}} gives code 22 and message "x". A missing code
            // becomes -1.
            error.setCode(errorNode.path("error").asInt(-1));
            error.setMessage(errorNode.path("reason").asText("Unknown error"));
            message.setError(error);
        } else {
            // Success response
            message.setResult(response.path("result"));
        }
        
        return message;
    }
    
    /**
     * Sends a standard JSON-RPC 2.0 request.
     */
    private JsonRpcMessage sendJsonRpcRequest(String method, Object params, int timeoutMs) throws StorageException {
        // Generate unique request ID
        int id = requestIdCounter.getAndIncrement();
        
        // Create JSON-RPC request
        JsonRpcMessage request = JsonRpcMessage.createRequest(method, params, id);
        
        // Create future for response
        CompletableFuture<JsonRpcMessage> responseFuture = new CompletableFuture<>();
        // Put before send so a reply that arrives before send returns still finds its future.
        pendingRequests.put(id, responseFuture);
        
        try {
            // Send request
            String requestJson = objectMapper.writeValueAsString(request);
            // The login methods' params hold the password or API key, so only their name is logged.
            logger.debug("Sending JSON-RPC request: {}", method.startsWith("auth.") ? method : requestJson);
            send(requestJson);
            
            // Wait for response
            JsonRpcMessage response = responseFuture.get(timeoutMs, TimeUnit.MILLISECONDS);
            
            // Check for error
            if (response.isError()) {
                JsonRpcError error = response.getError();
                logger.error("JSON-RPC error: {}", error);
                List<String> parms = new ArrayList<>();
                parms.add(error.getMessage());
                StorageException ex = new StorageException("truenas.error.jsonrpc", parms);
                ex.setErrorMessage(error.getMessage());
                // The error entry was already removed by onMessage, so this path has nothing to
                // clean up. Legacy requests never take it: sendLegacyRequest returns error replies
                // as messages.
                throw ex;
            }
            
            return response;
        } catch (java.util.concurrent.TimeoutException e) {
            pendingRequests.remove(id);
            logger.error("Request timed out: method={}, id={}", method, id);
            throw new StorageException("truenas.error.timeout", new ArrayList<>());
        } catch (StorageException e) {
            throw e;
        } catch (Exception e) {
            // Covers serialization and send failures, interrupts, and the ExecutionException
            // raised when onClose fails the future.
            pendingRequests.remove(id);
            logger.error("Failed to send request: method={}", method, e);
            throw new StorageException("truenas.error.rest.500", new ArrayList<>());
        }
    }
    
    /**
     * Sends a JSON-RPC request with no parameters.
     *
     * @param method the JSON-RPC method name
     * @return the JSON-RPC response
     * @throws StorageException if the request fails
     */
    public JsonRpcMessage sendRequest(String method) throws StorageException {
        // Sends an empty params array, encoded as [].
        return sendRequest(method, new Object[]{});
    }

    /**
     * Waits for the WebSocket connection to be established.
     *
     * @param timeoutMs the timeout in milliseconds
     * @return true if connection was successful, false otherwise
     */
    public boolean waitForConnection(int timeoutMs) {
        try {
            // A future failed by onError, an interrupt or a timeout all return false here.
            return connectionFuture.get(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            logger.error("Failed waiting for connection", e);
            return false;
        }
    }

    /**
     * Returns whether the client is authenticated.
     *
     * @return true if authenticated, false otherwise
     */
    public boolean isAuthenticated() {
        return authenticated;
    }
}
