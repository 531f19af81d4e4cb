/*
 * Turns error and redirect responses from a Spring RestTemplate into exceptions. hasError flags
 * whatever the default handler treats as an error, plus any 3xx response. handleError then throws
 * a RedirectException carrying the Location header for 3xx, or else a StorageException holding the
 * status text, the numeric status code and a message taken from the body.
 */
package com.dramenex.truenas.vcp.storage.rest.impl;

import com.dramenex.truenas.vcp.exception.RedirectException;
import com.dramenex.truenas.vcp.exception.StorageException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.http.HttpStatus;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.web.client.DefaultResponseErrorHandler;
import org.springframework.web.client.ResponseErrorHandler;

public class RestRespErrorHandler implements ResponseErrorHandler {

  private static final Logger logger = LogManager.getLogger(RestRespErrorHandler.class);
  private final DefaultResponseErrorHandler defaultErrorHandler = new DefaultResponseErrorHandler();

  /**
   * Reads the whole body and returns the text after the first colon with every '}' removed. For
   * example, {"error":"Not found"} gives "Not found" with its quotes kept. Returns null for an
   * empty body or one with no colon; an IOException is logged and whatever was read so far is
   * still parsed.
   */
  private static String getStringFromInputStream(final InputStream is) {
    BufferedReader br = null;
    final StringBuilder sb = new StringBuilder();

    String line;
    String errorMsg = null;
    try {
      br = new BufferedReader(new InputStreamReader(is));
      // readLine drops line terminators, so the lines of a multi-line body are joined with no
      // separator.
      while ((line = br.readLine()) != null) {
        sb.append(line);
      }

    } catch (final IOException e) {
      logger.error("Failed to get String from Response", e);
    } finally {
      if (br != null) {
        try {
          br.close();
        } catch (final IOException e) {
          logger.debug("Finally: Failed to get String from Response", e);
          e.printStackTrace();
        }
      }
    }

    final String msg = sb.toString();
    if (!msg.isEmpty()) {
      // The limit of 2 gives at most two parts, so the loop appends only arr[1], and any later
      // colons stay in the message.
      final String[] arr = msg.split(":", 2);
      if (arr.length >= 2) {
        final StringBuilder strbf = new StringBuilder();
        for (int i = 1; i < arr.length; i++) {
          strbf.append(arr[i]);
        }

        errorMsg = strbf.toString();
        errorMsg = errorMsg.replace("}", "");
      }
    }

    return errorMsg;
  }

  /**
   * RestTemplate calls this only after hasError returned true, and every path ends in a throw.
   */
  public void handleError(final ClientHttpResponse response) throws IOException {
    if (response.getStatusCode().series() == HttpStatus.Series.REDIRECTION) {
      logger.debug("Throwing redirect exception");
      final URI uri = response.getHeaders().getLocation();
      throw new RedirectException(uri.toString(), "Redirect required.");
    } else {
      final StorageException exc = new StorageException(response.getStatusText());
      exc.setErrorCode(String.valueOf(response.getStatusCode().value()));
      logger.debug("Retrieving response: " + response.getBody());

      // The body is read here and the parsed text overrides nothing unless it is non-null.
      final String message = getStringFromInputStream(response.getBody());
      if (message != null) {
        logger.error("Handling error with message " + message);
        exc.setErrorMessage(message);
      }

      throw exc;

    }

  }

  /**
   * A 200 returns false, a 302 returns true, and 4xx or 5xx are caught by the default handler
   * first.
   */
  public boolean hasError(final ClientHttpResponse response) throws IOException {
    if (defaultErrorHandler.hasError(response)) {
      return true;
    }

    if (!response.getStatusText().equals("OK")) {
      logger.debug("hasError: Response complete, with error. Text: " + response.getStatusText());
    }

    return response.getStatusCode().series() == HttpStatus.Series.REDIRECTION;
  }

}
