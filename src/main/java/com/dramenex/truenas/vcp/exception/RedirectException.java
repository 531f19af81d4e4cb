package com.dramenex.truenas.vcp.exception;

import java.io.IOException;

/**
 * Thrown by the REST error handler when the array answers with a redirect; the REST connector
 * repeats the call at the new location.
 */
public class RedirectException extends IOException {

    private static final long serialVersionUID = 1L;

    private final String redirectUrl;

    /**
     * @param redirectUrl the location the array redirects to
     * @param message the reason
     */
    public RedirectException(String redirectUrl, String message) {
        super(message);
        this.redirectUrl = redirectUrl;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }
}
