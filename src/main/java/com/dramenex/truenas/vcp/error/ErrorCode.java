package com.dramenex.truenas.vcp.error;

import java.text.MessageFormat;

/**
 * Error codes of the plug-in. Each has a message key, which StorageException.getErrorCode()
 * returns, and an English MessageFormat text whose {0}, {1} places take the arguments.
 */
public enum ErrorCode {

    OPERATION_FAILED("truenas.error.operation.failed", "Operation {0} failed"),
    PARSE_ERROR("truenas.error.jsonrpc.parse", "TrueNAS could not parse the request: {0}"),
    INTERNAL_ERROR("truenas.error.jsonrpc.internal", "TrueNAS internal error: {0}"),
    INVALID_PARAMS("truenas.error.jsonrpc.params", "Invalid parameters for {0}: {1}"),
    METHOD_NOT_FOUND("truenas.error.jsonrpc.method", "[ENOMETHOD] Method {0} not found (API version {1})"),
    JSONRPC_ERROR("truenas.error.jsonrpc", "TrueNAS error: {0}"),
    CONNECTION_TIMEOUT("truenas.error.ws.timeout", "Connection to {0} timed out after {1} ms"),
    AUTH_FAILED("truenas.error.ws.auth", "Authentication failed for {0}"),
    CONNECTION_FAILED("truenas.error.ws.connection", "Connection to {0} failed: {1}"),
    INVALID_CONFIGURATION("truenas.error.config.invalid", "Invalid configuration: {0}");

    private final String code;
    private final String text;

    ErrorCode(String code, String text) {
        this.code = code;
        this.text = text;
    }

    /**
     * @return the message key, e.g. truenas.error.ws.auth
     */
    public String getCode() {
        return code;
    }

    /**
     * Fills the text of this code with the given arguments.
     * @param args the values of the {0}, {1} places
     * @return the message
     */
    public String format(String... args) {
        return MessageFormat.format(text, (Object[]) args);
    }
}
