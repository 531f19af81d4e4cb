/*
 * Plugs into Spring's RestTemplate to decide which HTTP responses count as errors and to turn them
 * into exceptions. hasError flags whatever the default handler flags and also every 3xx response,
 * so handleError sees redirects too. handleError throws RedirectException carrying the Location
 * header for 3xx, and StorageException for everything else. The StorageException carries the
 * numeric status and a message cut from the response body.
 */
package com.dramenex.vcp.storage.rest.impl;

import com.dramenex.vcp.exception.RedirectException;
import com.dramenex.vcp.exception.StorageException;
import com.dramenex.vcp.modules.log.Logger;
import com.dramenex.vcp.modules.log.LoggerFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.springframework.http.HttpStatus;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.web.client.DefaultResponseErrorHandler;
import org.springframework.web.client.ResponseErrorHandler;

public class RestRespErrorHandler implements ResponseErrorHandler {

	private DefaultResponseErrorHandler defaultErrorHandler = new DefaultResponseErrorHandler();
	
	private static final Logger logger = LoggerFactory
			.getLogger(RestRespErrorHandler.class);
	
	@Override
	public void handleError(ClientHttpResponse response) throws IOException {
		
		// Must come before building the StorageException, because hasError also passes 3xx
		// responses here.
		if (response.getStatusCode().series() == HttpStatus.Series.REDIRECTION) {
			logger.debug("handleError : Throwing Redirect Exception.");
			throw new RedirectException(response.getHeaders().getLocation().toString(), "Redirecte required.");
		}
		
		// Throw default error with the status code and the message from the body.
		StorageException exc = new StorageException(response.getStatusText());
		// The status is stored as a plain number string, e.g. "404", which callers match against
		// known codes.
		exc.setErrorCode(response.getStatusCode().value()+"");	
		
		String message = getStringFromInputStream(response.getBody());
	
		// Null when the body is empty or has no colon, so the exception then keeps only the status
		// text.
		if (message != null) {
			exc.setErrorMessage(message);
		}
		
		throw exc;
	}

	@Override
	public boolean hasError(ClientHttpResponse response) throws IOException {
		// The default handler flags 4xx and 5xx statuses.
		if (defaultErrorHandler.hasError(response)) {
			return true;
		}

		logger.debug("hasError : making url to go in redirect workflow.");
		return response.getStatusCode().series() == HttpStatus.Series.REDIRECTION;
	}

	/**
	 * This is a utility method to extract error message from {@link InputStream}
	 */
	private static String getStringFromInputStream(InputStream is) {

		logger.debug("getStringFromInputStream : Start");
		BufferedReader br = null;
		StringBuilder sb = new StringBuilder();
		String errorMsg = null;

		String line;
		try {

			br = new BufferedReader(new InputStreamReader(is));
			// Lines are joined with no separator.
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}

		} catch (IOException e) {
			logger.debug("getStringFromInputStream : Failed to get String from Response",e);
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					logger.debug("getStringFromInputStream : Finally : Failed to get String from Response",e);
					e.printStackTrace();
				}
			}
		}

		String msg = sb.toString();
		if(msg != null && msg.length() > 0){
			// Keeps everything after the first colon, joined without the colons, e.g. {"error":
			// "not found"} gives  "not found"} and then  "not found" once the braces are removed.
			String[] arr = msg.split(":");
			if(arr != null && arr.length >= 2){
				StringBuffer strbf = new StringBuffer();
				for (int i = 1; i < arr.length; i++) {
					strbf.append(arr[i]);
				}
				errorMsg = strbf.toString();
				if(errorMsg != null){
					// Removes every closing brace, not only the trailing one.
					errorMsg = errorMsg.replace("}", "");
				}
			}
		}

		logger.debug("getStringFromInputStream : End");
		return errorMsg;
	}

}
