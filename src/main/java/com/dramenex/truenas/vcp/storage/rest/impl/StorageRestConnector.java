/*
 * Sends JSON REST calls to a storage array with HTTP Basic authentication and turns each response
 * or failure into a return value or a StorageException. The public create, update, read and delete
 * methods choose the HTTP method and go through one of two invoke overloads: a single parameter is
 * wrapped as a JSON tree, then the map-based invoke joins the array's base URL with the sub-URL,
 * builds the entity through getEntity, and the lowest invoke runs the exchange on a RestTemplate
 * from one static factory shared by all instances. The create and delete methods pass
 * StorageException on, while the update and read methods log every exception and return null.
 */
package com.dramenex.truenas.vcp.storage.rest.impl;

import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.dramenex.truenas.vcp.exception.RedirectException;
import com.dramenex.truenas.vcp.exception.StorageException;
import com.dramenex.truenas.vcp.service.SettingsService;
import com.dramenex.truenas.vcp.to.StorageArray;
import com.dramenex.truenas.vcp.util.Constants;
import com.dramenex.truenas.vcp.util.StringUtils;

import java.lang.reflect.Constructor;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.core.NestedRuntimeException;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * TrueNAS storage array connector. Makes calls based on REST protocol with HTTP response codes to derive status.
 *
 */
public class StorageRestConnector {
	private static final Logger logger = LogManager.getLogger(StorageRestConnector.class);

	/** Redirects followed for one request at most; a longer chain or a loop fails with rest.400. */
	private static final int MAX_REDIRECTS = 10;
	
	/**
	 * Built lazily once, under the class lock in getRestTemplate, and then shared by every
	 * instance of this class.
	 */
	private static SpringRestTemplateFactory factory;

	/**
	 * Only the value held by whichever instance makes the first call reaches the shared factory;
	 * later instances reuse that factory.
	 */
	private SettingsService settingsService;

	/**
	 * A non-null t is sent as the whole request body unchanged, because getEntity gives t priority
	 * over any map.
	 */
	public <T> T createSame(StorageArray storage, String urlString, Class<T> clazz, T t) throws StorageException {
		return invoke(storage, urlString, HttpMethod.POST, clazz, t, null);
	}

	/**
	 * The map entries become fields of one JSON object body, following the type rules in
	 * getEntity.
	 */
	public <T, R> T createWithMap(StorageArray storage, String urlString, Class<T> clazz, Map<String, R> param) throws StorageException {
		return invoke(storage, urlString, HttpMethod.POST, clazz, null, param);
	}
	
	public <T, R> T create(StorageArray storage, String urlString, Class<T> clazz, R param) throws StorageException {
		return invoke(storage, urlString, HttpMethod.POST, clazz, param);
	}

	public <T> T updateSame(StorageArray storage, String urlString, Class<T> clazz, T t) throws StorageException {
		return invoke(storage, urlString, HttpMethod.PUT, clazz, t, null);
	}

	/**
	 * Every exception, StorageException included, is logged and swallowed, so a null result cannot
	 * tell a failure from a non-200 reply.
	 */
	public <T, R> T updateWithMap(StorageArray storage, String urlString, Class<T> clazz, Map<String, R> param) {
		T t = null;
		try {
			t = invoke(storage, urlString, HttpMethod.PUT, clazz, null, param);

		} catch (Exception e) {
			logger.error("An error occurred while updating: " + e, e);
		}

		return t;
	}

	public <T, R> T update(StorageArray storage, String urlString, Class<T> clazz, R param) {
		T t = null;
		try {
			t = invoke(storage, urlString, HttpMethod.PUT, clazz, param);

		} catch (Exception e) {
			logger.error("An error occurred while updating: " + e, e);
		}

		return t;
	}
	
	/**
	 * Sends a GET with headers only and no body.
	 */
	public <T> T readSame(StorageArray storage, String urlString, Class<T> clazz) {
		T t = null;
		try {
			t = invoke(storage, urlString, HttpMethod.GET, clazz, null, null);

		} catch (Exception e) {
			logger.error("An error occurred while reading: " + e, e);
		}

		return t;
	}
	
	/**
	 * Each entry is also printed to standard output, and the map still becomes a JSON body even
	 * though the method is GET.
	 */
	public <T, R> T readWithMap(StorageArray storage, String urlString, Class<T> clazz, Map<String, R> param) {
		if (param != null) {
			param.forEach((k, v) -> System.out.println((k + ":" + v)));
		}
		T t = null;
		try {
			t = invoke(storage, urlString, HttpMethod.GET, clazz, null, param);

		} catch (Exception e) {
			logger.error("An error occurred while reading: " + e, e);
		}

		return t;
	}

	public <T, R> T read(StorageArray storage, String urlString, Class<T> clazz, R param) {
		T t = null;
		try {
			t = invoke(storage, urlString, HttpMethod.GET, clazz, param);

		} catch (Exception e) {
			logger.error("An error occurred while reading: " + e, e);
		}

		return t;
	}
	
	/**
	 * With a null clazz any response body is dropped; errors still surface as StorageException.
	 */
	public void delete(StorageArray storage, String urlString, Map<String, String> param) throws StorageException {
		invoke(storage, urlString, HttpMethod.DELETE, null, null, param);
	}
	
	/**
	 * A bean or map parameter becomes an ObjectNode and a String becomes a TextNode; getEntity
	 * then sends either node as the whole body, so the "object" key itself never goes on the wire.
	 */
	private <T, R> T invoke(StorageArray storage, String urlString, HttpMethod method, Class<T> clazz, R param) throws StorageException {
		Map<String, JsonNode> map = new HashMap<>();
		if (param instanceof ObjectNode) {
			map.put("object", (ObjectNode)param);
		} else {
			ObjectMapper om = new ObjectMapper();
			map.put("object", om.valueToTree(param));
		}
		
		return invoke(storage, urlString, method, clazz, null, map);
	}
	
	private <T, R> T invoke(StorageArray storage, String subUrl, HttpMethod method, Class<T> clazz, T t, Map<String, R> param)
			throws StorageException {
		try {
			if (subUrl.contains("%2F")) {
				String path = subUrl.substring(subUrl.indexOf("id")+2);
				logger.debug("path: " + path);
				subUrl = subUrl.replaceAll("id.*", "id" + path);
				logger.debug("subUrl: " + subUrl);
			}
			
			// Fails with rest.600 and the sub-URL as its only parameter.
			if (storage == null) {
				logger.warn("No storage array provided!");
				final String errorCode = "truenas.error.rest.600";
				List<String> parms = new ArrayList<>();
				parms.add(subUrl);
				throw new StorageException(errorCode, parms);
			}

			logger.trace(storage.toString());

			// Plain concatenation with no slash added or removed, so subUrl must supply whatever
			// separator the base URL lacks.
			String completeUrl = storage.getUrl().toString() + subUrl;
			
			String ip = storage.getIp();

			HttpEntity<?> httpEntity;

			logger.debug("Invoking with full URL: " + completeUrl);

			// Both branches differ only in whether the map is handed to getEntity, which alone
			// decides the body.
			if (param == null) {
				httpEntity = getEntity(t, null, storage);
				logger.trace(httpEntity);
				return invoke(ip, completeUrl, httpEntity, method, clazz, t, 0);

			} else {
				httpEntity = getEntity(t, param, storage);
				logger.trace(httpEntity);
				return invoke(ip, completeUrl, httpEntity, method, clazz, t, 0);
			}
		} catch (MalformedURLException e) {
			logger.error("Failed to execute api " + subUrl + " : " + e.getMessage(), e);
			// Reported as rest.400, carrying the array's IP only when an array was given.
			final String errorCode = "truenas.error.rest.400";
			List<String> parms = new ArrayList<>();
			if(storage != null) {
				parms.add(storage.getIp());
			}
			throw new StorageException(errorCode, parms);
		}
	}

	/**
	 * Only status 200 yields a value; any other status returns null. For a 200 with an empty body:
	 * a null clazz gives null, Boolean gives true, a class with a public no-argument constructor
	 * gives a new instance, and anything else gives null. redirects counts the redirects already
	 * followed for this request.
	 */
	private <T> T invoke(final String ip, final String url, HttpEntity<?> httpEntity, HttpMethod method,
			Class<T> clazz, T t, int redirects) throws StorageException {
		List<String> parms = new ArrayList<>();
		URI uri;
		// Fetched on every call from the shared factory; a null template means the factory failed
		// and the call ends with rest.600.
		RestTemplate restTemplate = getRestTemplate(settingsService);
		if (restTemplate == null) {
			logger.error("Failed to initalize SpringRestTemplateFactory");
			throw new StorageException("truenas.error.rest.600", parms);
		}
		try {
			try {
				/* To handle URLEncoded characters such as %2F we need to build a URI object */
				uri = new URI(url);
				// With a null clazz, as from delete, RestTemplate reads no body and the result is
				// null.
				ResponseEntity<T> response = restTemplate.exchange(uri, method, httpEntity, clazz);
				logger.trace("Status code value {}", response.getStatusCodeValue());
				if ((response.getStatusCodeValue() == 200)) {
					//Actually return the body
					T body = response.getBody();
					if (body != null) {
						logger.trace("returning body");
						return body;
					} else {
						// 200 with no body, make sure class has zero arg constructor
						if (clazz == null) {
							logger.trace("returning null, no class to convert");
							return null;
						}
						logger.debug("Null body. Trying to convert to class.");
						//Boolean is a special case. We will assume true
						if (clazz.getSimpleName().equals("Boolean")) {
							return clazz.getDeclaredConstructor(boolean.class).newInstance(true);
						}
						// getConstructors lists only public constructors, so a class whose
						// no-argument constructor is not public ends in null.
						Constructor<?>[] constructors = clazz.getConstructors();
						for (Constructor<?> c : constructors) {
							if (c.getParameterTypes().length == 0) {
								return clazz.getDeclaredConstructor().newInstance();
							}
						}
						logger.error("Returning null anyway since class " + clazz.getSimpleName()
								+ " does not have a zero argument constructor");
						return null;
					}
				} else {
					return null;
				}
			} catch (URISyntaxException eu) {
				logger.error("Could not create REST URI", eu);
			} catch (ResourceAccessException e) {
				throw e;
			} catch (NestedRuntimeException e) {
				// If we got an error deserializing the return then log the detailed root cause
				Throwable e2 = e.getRootCause();
				if (e2 instanceof JsonMappingException) {
					JsonMappingException ej = (JsonMappingException) e2;
					logger.error("REST call failed "+ej.getPath(),ej);
				} else {
					logger.error("NestedRunimeException: "+e.getMessage(),"Root cause:",e2);
				}
			} catch (Exception e) {
				logger.error("General exception occurred during REST call: ", e);
			}
		} catch (RestClientException e) {
			logger.error("invoke failed to execute REST api for " + ip + " " + e.getMessage(), e);
			// Each redirect calls this method again with the same entity, headers and method, at most
			// MAX_REDIRECTS times and never from HTTPS to HTTP, so the credentials are not sent in
			// clear. A relative Location is read against the URL that answered with it.
			if (e.getCause() instanceof RedirectException) {
				RedirectException redirect = (RedirectException) e.getCause();
				URI from = URI.create(url);
				URI redirectUri = from.resolve(redirect.getRedirectUrl());
				logger.error("going into redirect workflow "+ip + " " + redirectUri, redirect);
				// The first request runs with redirects at 0, so ten redirects are followed and
				// the eleventh is refused. HTTP to HTTPS is allowed; HTTPS to anything else fails
				// at once.
				if (redirects >= MAX_REDIRECTS || ("https".equalsIgnoreCase(from.getScheme())
						&& !"https".equalsIgnoreCase(redirectUri.getScheme()))) {
					parms.add(ip);
					throw new StorageException("truenas.error.rest.400", parms);
				}
				return invoke(ip, redirectUri.toString(), httpEntity, method, clazz, t, redirects + 1);
			} else {
				parms.add(ip);
				// ConnectException is a subclass of SocketException, so it must be tested first to
				// get 501 rather than 400.
				if (e.getCause() instanceof UnknownHostException) {
					logger.error("Unknown host", e);
					throw new StorageException("truenas.error.rest.501", parms);
				} else if (e.getCause() instanceof ConnectException) {
					logger.error("Connection failure", e);
					throw new StorageException("truenas.error.rest.501", parms);
				} else if (e.getCause() instanceof SocketException) {
					logger.error("SocketException " + e, e);
					throw new StorageException("truenas.error.rest.400", parms);
				} else if (e.getCause() == null) {
					logger.error("UnknownException " + e, e);
					throw new StorageException("truenas.error.rest.400", parms);
				} else if (e.getCause() instanceof StorageException) {
					// The cause is rethrown as is, after its raw status code is mapped to a
					// message key and its parameters are replaced by the IP alone. Any code other
					// than 401, 400, 404 or 500 becomes rest.400.
					StorageException exception = (StorageException) e.getCause();
					String errorCode = exception.getErrorCode();
					if (errorCode.equalsIgnoreCase("401")) {
						errorCode = "truenas.error.rest.401";
					} else if (errorCode.equalsIgnoreCase("400")) {
						errorCode = "truenas.error.rest.400";
					} else if (errorCode.equalsIgnoreCase("404")) {
						errorCode = "truenas.error.rest.404";
					} else if (errorCode.equalsIgnoreCase("500")) {
						errorCode = "truenas.error.rest.500";
					} else
						errorCode = "truenas.error.rest.400";

					exception.setErrorCode(errorCode);
					exception.setParms(parms);
					logger.error("StorageException " + exception, exception);
					throw exception;
				}
				logger.error("TrueNAS REST Error 400", e);
				// Any other cause, such as an unlisted IOException, is reported as rest.400.
				throw new StorageException("truenas.error.rest.400", parms);
			}
		} catch (Exception e) {
			logger.error("General REST execption", e);
			throw e;
		}
				
		// Reached only when an inner catch logged an exception and did not rethrow it.
		logger.info("Returning null for response body");
		return null;
	}

	private HttpHeaders getHeaders(StorageArray storage) {
		HttpHeaders headers = new HttpHeaders();
		// Every request, GET and DELETE included, carries a JSON content type and Basic
		// credentials.
		headers.setContentType(MediaType.APPLICATION_JSON);
		headers.add("Authorization", "Basic " + get64bitEncoded(storage));

		return headers;
	}
	
	/**
	 * The stored password is decrypted with the shared key, then "username:password" is
	 * Base64-encoded in the platform's default charset. Example: "root:pw" encodes to
	 * "cm9vdDpwdw==".
	 */
	private String get64bitEncoded(StorageArray storage) {
		if(storage != null) {
			String password = StringUtils.decrypt(storage.getPassword(), Constants.ENCRYPT_KEY);
			byte[] credentials = (storage.getUsername() + ":" + password).getBytes();
			return new String(Base64.getEncoder().encode(credentials));
		}
		// A null array gives an empty string, so the header reads just "Basic ".
		return "";
	}

	/**
	 * Body precedence: a non-null t is sent as is; otherwise the map becomes a JSON object; with
	 * neither, the entity holds headers only.
	 */
	private <T, R> HttpEntity<?> getEntity(T t, Map<String, R> param, StorageArray storage) {
		HttpHeaders headers = null;

		if (storage != null) {
			headers = getHeaders(storage);
		}

		if (t == null) {
			if (param != null) {
				ObjectMapper mapper = new ObjectMapper();

				ObjectNode jsonObject = mapper.createObjectNode();
				for (Map.Entry<String, ?> entry : param.entrySet()) {
					// Only Boolean, String, Integer, List, ObjectNode and TextNode values are
					// handled; Long, Double and other types are skipped without a trace.
					if (entry.getValue() instanceof Boolean) {
						jsonObject.put(entry.getKey(), (boolean) entry.getValue());
					} else if (entry.getValue() instanceof String) {
						jsonObject.put(entry.getKey(), (String) entry.getValue());
					} else if (entry.getValue() instanceof Integer) {
						jsonObject.put(entry.getKey(), (int) entry.getValue());
					} else if (entry.getValue() instanceof List<?>) {
						ArrayNode array = jsonObject.putArray(entry.getKey());
						logger.debug("Found list");
						List<?> list = (List<?>)entry.getValue();
						// List items other than String or ObjectNode are dropped, so a list of
						// Integers becomes an empty JSON array.
						for (Object item : list) {
							logger.debug(item);
							if(item instanceof String) {
								array.add((String)item);
							}
							if (item instanceof ObjectNode) {
								logger.debug("Found object");
								array.add((ObjectNode)item);
							}
						}
					} else if (entry.getValue() instanceof ObjectNode) {
						// The first ObjectNode or TextNode value met ends the loop and becomes the
						// whole body, discarding every other entry, including ones already added.
						return new HttpEntity<>(entry.getValue(), headers);
					} else if (entry.getValue() instanceof TextNode) {
						return new HttpEntity<>(entry.getValue(), headers);
					}
						
				}

				// Example: {name=vol1, force=true} is sent as {"name":"vol1","force":true}.
				return new HttpEntity<>(jsonObject, headers);
			}

			return new HttpEntity<>(headers);
		}

		return new HttpEntity<T>(t, headers);
	}

	public SettingsService getSettingsService() {
		return settingsService;
	}

	public void setSettingsService(SettingsService settingsService) {
		this.settingsService = settingsService;
	}
	
	/**
	 * Only the first caller's settingsService is used; later arguments are ignored. The result is
	 * the factory class's static restTemplate field, not a value asked of the instance.
	 */
	public synchronized static RestTemplate getRestTemplate(SettingsService settingsService) {
		if(factory == null) {
			factory = new SpringRestTemplateFactory(settingsService);
		}
		
		return SpringRestTemplateFactory.restTemplate;
	}
}
