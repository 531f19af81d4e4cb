package com.dramenex.truenas.vcp.storage.websocket;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

/**
 * A JSON-RPC 2.0 message: a request (method, params) or a response (result or error), matched by id.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class JsonRpcMessage {

    private static final String JSONRPC_VERSION = "2.0";

    private String jsonrpc = JSONRPC_VERSION;
    private int id;
    private String method;
    private Object params;
    private JsonNode result;
    private JsonRpcError error;

    /**
     * Builds a request for the given method, params and id.
     */
    public static JsonRpcMessage createRequest(String method, Object params, int id) {
        JsonRpcMessage request = new JsonRpcMessage();
        request.setMethod(method);
        request.setParams(params);
        request.setId(id);
        return request;
    }

    /**
     * True when this response carries an error object. Ignored by Jackson, which maps "error"
     * through the annotated getError/setError.
     */
    @JsonIgnore
    public boolean isError() {
        return error != null;
    }

    public String getJsonrpc() {
        return jsonrpc;
    }

    public void setJsonrpc(String jsonrpc) {
        this.jsonrpc = jsonrpc;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public Object getParams() {
        return params;
    }

    public void setParams(Object params) {
        this.params = params;
    }

    public JsonNode getResult() {
        return result;
    }

    public void setResult(JsonNode result) {
        this.result = result;
    }

    @JsonProperty("error")
    public JsonRpcError getError() {
        return error;
    }

    @JsonProperty("error")
    public void setError(JsonRpcError error) {
        this.error = error;
    }
}
