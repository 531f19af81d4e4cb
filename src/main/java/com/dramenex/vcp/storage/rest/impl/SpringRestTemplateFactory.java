/*
 * Builds one shared RestTemplate, created lazily on the first getInstance call and handed out to
 * every caller. The template's only message converter is Jackson-based; it ignores unknown JSON
 * properties and omits null fields. HTTP errors and redirects go to RestRespErrorHandler. Requests
 * run through a Commons HttpClient with a custom SSL socket factory for https and 15 second
 * timeouts. Any key or algorithm failure while setting up SSL surfaces as StorageException from
 * getInstance.
 */
package com.dramenex.vcp.storage.rest.impl;

import com.dramenex.vcp.exception.StorageException;
import com.dramenex.vcp.modules.log.Logger;
import com.dramenex.vcp.modules.log.LoggerFactory;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.CommonsClientHttpRequestFactory;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.web.client.RestTemplate;

/**
 * This's singleton class to get instance of Spring REST API.
 *
 */
class SpringRestTemplateFactory {

	/**
	 * Entries are logged under StorageRestConnector's class, not this one.
	 */
	private static final Logger logger = LoggerFactory
			.getLogger(StorageRestConnector.class);

	/**
	 * Set only inside the synchronized getInstance.
	 */
	private static SpringRestTemplateFactory factory;

	private  RestTemplate restTemplate;

	/**
	 * Private constructor for implementing singleton
	 * @throws StorageException 
	 */
	private SpringRestTemplateFactory() throws StorageException{

		logger.info("SpringRestTemplateFactory : Start");
		restTemplate = new RestTemplate();

		List<HttpMessageConverter<?>> messageConverters = new ArrayList<HttpMessageConverter<?>>();
		JacksonHttpMessageConverter jackosonHttpMessageConvertor = new JacksonHttpMessageConverter();
		ObjectMapper mapper = new ObjectMapper();
		// Unknown properties in a response are skipped rather than failing deserialization.
		mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES , false);
		// Null fields are left out of request bodies.
		mapper.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
		jackosonHttpMessageConvertor.setObjectMapper(mapper);
		messageConverters.add(jackosonHttpMessageConvertor);
		// Replaces the template's default converters, so bodies are read and written only as JSON.
		restTemplate.setMessageConverters(messageConverters);

		// Set custom Http Error Handler.
		restTemplate.setErrorHandler(new RestRespErrorHandler());

		restTemplate.setRequestFactory(getHttpRequestFacroty());
		logger.info("SpringRestTemplateFactory : End");
	}

	public RestTemplate getRestTemplate() {
		return restTemplate;
	}

	/**
	 * Synchronized so concurrent first calls create just one instance; if the constructor throws,
	 * factory stays null and the next call tries again.
	 */
	public static synchronized SpringRestTemplateFactory getInstance() throws StorageException{

		if(factory == null){
			factory = new SpringRestTemplateFactory();
		}
		return factory;
	}

	/**
	 * Private method to get HttpFactory for creating {@link CommonsClientHttpRequestFactory}
	 * @throws StorageException 
	 */
	private ClientHttpRequestFactory getHttpRequestFacroty() throws StorageException{
		
		try {
			// Value is in milliseconds: 15000 ms is 15 seconds.
			final int SECONDS_15 = 15000;
			ProtocolSocketFactory socketFactory = CustomSslSocketFactory.getInstance();
			Protocol protocol = new Protocol("https",socketFactory, 443);
			// Registration is static in Commons HttpClient, so https connections made through
			// Protocol lookup in this JVM use this socket factory.
			Protocol.registerProtocol("https", protocol);
			// A multithreaded connection manager lets the single shared client serve concurrent
			// requests.
			HttpClient httpClient = new HttpClient(new MultiThreadedHttpConnectionManager());
			// Limit for opening the connection.
			httpClient.getParams().setIntParameter("http.connection.timeout", SECONDS_15);
			// Limit for waiting on data from an open socket.
			httpClient.getParams().setIntParameter("http.socket.timeout", SECONDS_15);
			CommonsClientHttpRequestFactory client = new CommonsClientHttpRequestFactory();
			client.setHttpClient(httpClient);
			return client;
		} catch (KeyManagementException e) {
			throw getStorageException(e);
		} catch (UnrecoverableKeyException e) {
			throw getStorageException(e);
		} catch (NoSuchAlgorithmException e) {
			throw getStorageException(e);
		} catch (KeyStoreException e) {
			throw getStorageException(e);
		}
	}

	/**
	 * Logs the failure and keeps the original exception as the cause.
	 */
	private StorageException getStorageException(Exception e) {
		logger.error("Error while creating HTTPS socket Factory : "+e.getMessage(),e);
		return new StorageException(e.getMessage(), e);
	}
}
