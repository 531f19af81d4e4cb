/*
 * Receives the error member of a JSON-RPC response, filled by Jackson through the setters. When
 * the code is absent it stays 0. The data member is kept as an untyped JsonNode, so any JSON the
 * server attaches is preserved.
 */
package com.dramenex.truenas.vcp.storage.websocket;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * The error object of a JSON-RPC 2.0 response: code, message and optional data.
 */
public class JsonRpcError {

    private int code;
    private String message;
    private JsonNode data;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public JsonNode getData() {
        return data;
    }

    public void setData(JsonNode data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "JsonRpcError [code=" + code + ", message=" + message + ", data=" + data + "]";
    }
}
