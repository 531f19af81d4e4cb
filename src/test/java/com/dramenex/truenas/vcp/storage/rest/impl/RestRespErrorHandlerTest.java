/*
 * Tests how RestRespErrorHandler turns HTTP responses into exceptions, using responses built in
 * memory by response. hasError flags both error statuses and a redirect but not 200. handleError
 * then throws a StorageException carrying the status code and text from the body, or a
 * RedirectException carrying the Location header.
 */
package com.dramenex.truenas.vcp.storage.rest.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dramenex.truenas.vcp.exception.RedirectException;
import com.dramenex.truenas.vcp.exception.StorageException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.client.ClientHttpResponse;

class RestRespErrorHandlerTest {

    private final RestRespErrorHandler handler = new RestRespErrorHandler();

    /**
     * Builds a response from a status, a body and an optional Location; a null location leaves the
     * headers empty.
     */
    private static ClientHttpResponse response(HttpStatus status, String body, String location) {
        return new ClientHttpResponse() {
            @Override
            public HttpStatus getStatusCode() {
                return status;
            }

            @Override
            public int getRawStatusCode() {
                return status.value();
            }

            @Override
            public String getStatusText() {
                return status.getReasonPhrase();
            }

            @Override
            public void close() {
            }

            @Override
            public InputStream getBody() {
                // A fresh stream on each call, so the body can be read more than once.
                return new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8));
            }

            @Override
            public HttpHeaders getHeaders() {
                HttpHeaders headers = new HttpHeaders();
                if (location != null) {
                    headers.setLocation(URI.create(location));
                }
                return headers;
            }
        };
    }

    @Test
    void errorStatusBecomesStorageExceptionWithCodeAndMessage() throws Exception {
        ClientHttpResponse resp = response(HttpStatus.CONFLICT, "{\"__all__\": \"Zvol already exists\"}", null);
        assertTrue(handler.hasError(resp));
        StorageException e = assertThrows(StorageException.class, () -> handler.handleError(resp));
        // The error code is the numeric status as text.
        assertEquals("409", e.getErrorCode());
        // The message is the body text after the first colon, leading space and quotes kept,
        // without the closing brace.
        assertEquals(" \"Zvol already exists\"", e.getErrorMessage());
        assertTrue(e.getMessage().contains("409"), e.getMessage());
    }

    @Test
    void bodyWithoutColonLeavesNoErrorMessage() {
        StorageException e = assertThrows(StorageException.class,
                () -> handler.handleError(response(HttpStatus.NOT_FOUND, "gone", null)));
        assertEquals("404", e.getErrorCode());
        // With no colon in the body, the message is null but the code is still set.
        assertEquals(null, e.getErrorMessage());
    }

    @Test
    void redirectCarriesTheLocation() throws Exception {
        // A 302 with an empty body counts as an error, so handleError is reached.
        ClientHttpResponse resp = response(HttpStatus.FOUND, "", "https://10.0.0.1/api/v1.0/");
        assertTrue(handler.hasError(resp));
        RedirectException e = assertThrows(RedirectException.class, () -> handler.handleError(resp));
        assertEquals("https://10.0.0.1/api/v1.0/", e.getRedirectUrl());
        assertFalse(handler.hasError(response(HttpStatus.OK, "{}", null)));
    }
}
