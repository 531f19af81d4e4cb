package com.dramenex.vcp.storage.rest.impl;

import com.dramenex.vcp.entities.StorageArray;
import com.dramenex.vcp.exception.RedirectException;
import com.dramenex.vcp.exception.StorageException;
import com.dramenex.vcp.modules.log.Logger;
import com.dramenex.vcp.modules.log.LoggerFactory;
import com.dramenex.vcp.storage.StorageConnector;
import com.dramenex.vcp.util.StringUtils;

import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLException;

import org.apache.commons.codec.binary.Base64;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * Requests carry basic auth. Failures become a StorageException whose code is a truenas.error.rest
 * key and whose parameter is the array IP.
 */
public class StorageRestConnector implements StorageConnector {

	private static final Logger logger = LoggerFactory
			.getLogger(StorageRestConnector.class);

	/** Redirects followed for one request at most; a longer chain or a loop fails with rest.400. */
	private static final int MAX_REDIRECTS = 10;

	@Override
	public<T> T create(StorageArray storage, String url,
			Class<T> cls,T jsonStr) throws StorageException {

		return invoke(storage, url, HttpMethod.POST,cls,jsonStr, null);
	}

	@Override
	public<T> T update(StorageArray storage, String url,
			Class<T> cls, T jsonStr) throws StorageException {

		return invoke(storage, url, HttpMethod.PUT,cls,jsonStr, null);
	}

	@Override
	public <T> T read(StorageArray storage, String url,
			Class<T> cls,Map<String, String> params) throws StorageException {

		return invoke(storage, url, HttpMethod.GET,cls, null, params);

	}

	@Override
	public boolean delete(StorageArray storage, String url,
			Map<String, String> params) throws StorageException {

		// The response body is ignored. The method returns true whenever no exception is thrown.
		invoke(storage, url,HttpMethod.DELETE, null, null, params);
		return true;

	}

	/**
	 * Builds the request entity and the complete URL for the storage array.
	 */
	private <T> T invoke(StorageArray storage, String urlString, HttpMethod method,Class<T> cls,T jsonStr, Map<String, String> params)
			throws StorageException {

		
		HttpEntity<T> httpEntity = null;
		// With no body (read and delete), only the headers are sent.
		if(jsonStr == null){
			httpEntity	= new HttpEntity<T>(getHeaders(storage));
		}else{
			httpEntity	= new HttpEntity<T>(jsonStr,getHeaders(storage));
		}

		try {


			// Plain concatenation with no separator added, so urlString must supply any leading
			// slash the base URL lacks.
			String completeUrl = storage.getUrl().toString()+ urlString;
			logger.info("StroageRestConnector : invoke : URL is ="+ completeUrl);
			// The IP is used only for log lines and error parameters.
			return invoke(storage.getIp(),completeUrl, httpEntity, method,cls,jsonStr,params, 0);

		} catch (MalformedURLException e) {
			logger.error("StroageRestConnector : invoke Faild to execute api"+e.getMessage(),e);
			String errorCode = "truenas.error.rest.400";
			List<String> parms = new ArrayList<String>();
			parms.add(storage.getIp());
			throw new StorageException(errorCode,parms);
		}
	}

	/**
	 * Executes the request, following redirects and mapping failures to storage error codes.
	 * redirects counts the redirects already followed for this request.
	 */
	private <T> T invoke(String ip, String url,
			HttpEntity<T> httpEntity, HttpMethod method,Class<T> cls,T jsonStr, Map<String, String> params,
			int redirects) throws StorageException{

		try {
			ResponseEntity<T> response = null;
			logger.info("StroageRestConnector : invoke : URL is ="+ url);
			RestTemplate restTemplate = SpringRestTemplateFactory.getInstance().getRestTemplate();

			if (params == null || params.isEmpty()) {
				response = restTemplate.exchange(url, method,httpEntity, cls);
			} else {
				response = restTemplate.exchange(url, method,httpEntity, cls, params);
			}
			
			return response.getBody();

		} catch (RestClientException e) {

			// Redirects are followed only within the same host and never from HTTPS to HTTP, so
			// the Authorization header is never sent to another server or in clear.
			if (e.getCause() instanceof RedirectException) {
				RedirectException redirect = (RedirectException) e.getCause();
				// A relative Location is read against the URL that answered with it.
				String redirectUrl = resolve(url, redirect.getRedirectUrl());

				logger.error("StroageRestConnector : going into redirect workflow "+ ip + " "+ redirectUrl, redirect);
				if (redirects >= MAX_REDIRECTS || !isSameHost(url, redirectUrl)) {
					List<String> parms = new ArrayList<String>();
					parms.add(ip);
					logger.error("StroageRestConnector : redirect to another host, to HTTP or past " + MAX_REDIRECTS
							+ " redirects is not followed for "+ ip + " "+ redirectUrl);
					throw new StorageException("truenas.error.rest.400", parms);
				}
				// Reuses the same entity, so the method, body and credentials are sent again to
				// the new location.
				return invoke(
						ip,redirectUrl, httpEntity, method,cls,jsonStr, params, redirects + 1);

			}else{
				List<String> parms = new ArrayList<String>();
				parms.add(ip);
				logger.error("StroageRestConnector : invoke Faild to execute REST api for "+ip+" "+e.getMessage(),e);
				if(e.getCause() instanceof UnknownHostException){
					throw new StorageException("truenas.error.rest.501", parms);
				}
				else if(e.getCause() instanceof ConnectException){
					// ConnectException is a SocketException, so it must be tested before the
					// SocketException branch to get 501 instead of 400.
					throw new StorageException("truenas.error.rest.501", parms);
				}
				else if(e.getCause() instanceof SSLException){
					// Validate Weak Key
					if(e.getMessage()!= null && e.getMessage().contains("Could not generate DH keypair")){
						throw new StorageException("truenas.error.rest.502", parms);
					}
					// Else Thrown Generic Storage exception
					throw new StorageException("truenas.error.rest.501", parms);
				}
				else if(e.getCause() instanceof SocketException){
					throw new StorageException("truenas.error.rest.400", parms);
				} 
				else if(e.getCause() == null){
					throw new StorageException("truenas.error.rest.400", parms);
				}
				else if(e.getCause() instanceof StorageException){
					// HTTP errors from RestRespErrorHandler arrive here carrying the numeric
					// status. Codes 401, 400, 404 and 500 keep their own key, and any other status
					// maps to 400.
					StorageException exception = (StorageException) e.getCause();
					String errorCode = exception.getErrorCode();
					if(errorCode.equalsIgnoreCase("401")){
						errorCode = "truenas.error.rest.401";
					}else if(errorCode.equalsIgnoreCase("400")){
						errorCode = "truenas.error.rest.400";
					}
					else if(errorCode.equalsIgnoreCase("404")){
						errorCode = "truenas.error.rest.404";
					}
					else if(errorCode.equalsIgnoreCase("500")){
						errorCode = "truenas.error.rest.500";
					}else{
						errorCode = "truenas.error.rest.400";
					}

					exception.setErrorCode(errorCode);
					exception.setParms(parms);
					throw exception;
				}else{
					throw new StorageException("truenas.error.rest.400", parms);
				}
			}
		} 
	}

	/**
	 * Returns true when both URLs point to the same host and the redirect does not leave HTTPS
	 * for HTTP.
	 */
	private static boolean isSameHost(String url, String redirectUrl) {
		// A missing URL counts as a different host.
		if (url == null || redirectUrl == null) {
			return false;
		}
		try {
			URL from = new URL(url);
			URL to = new URL(redirectUrl);
			String host = from.getHost();
			// The host is compared and the port may differ; HTTP may go on to HTTPS, not back.
			return host != null && host.equalsIgnoreCase(to.getHost())
					&& (!"https".equals(from.getProtocol()) || "https".equals(to.getProtocol()));
		} catch (MalformedURLException e) {
			return false;
		}
	}

	/**
	 * The redirect location read against the URL that answered with it, e.g. "/api/v1.0/x/"
	 * against "https://10.0.0.1/api/v1.0/x" gives "https://10.0.0.1/api/v1.0/x/"; null when it
	 * cannot be read.
	 */
	private static String resolve(String url, String location) {
		try {
			return new URL(new URL(url), location).toString();
		} catch (MalformedURLException e) {
			return null;
		}
	}

	private HttpHeaders getHeaders(StorageArray storage) {
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);
		headers.add("Authorization", "Basic "
				+ get64bitEncoded(storage));
		return headers;
	}

	/**
	 * Builds the Base64 encoded "username:password" value for basic authentication.
	 */
	private String get64bitEncoded(StorageArray storage) {
		
		// The stored password is encrypted and is decrypted on every request.
		String password = StringUtils.decrypt(storage.getPassword(), "DECRYPTION_KEY_PLACEHOLDER");
		// getBytes and new String use the platform default charset. The Base64 output itself is
		// ASCII.
		byte[] credentials = (storage.getUsername() + ":" + password)
				.getBytes();
		return new String(new Base64().encode(credentials));
	}
}
