/*
 * Builds the RestTemplate used for storage REST calls and stores it in a static field, so each
 * construction replaces the shared instance. The constructor sets up Jackson JSON and plain-string
 * message converters, loads a key store for client keys, builds a TLS context with the thumbprint
 * trust manager, and wraps an Apache HttpClient with 30 second timeouts and redirects disabled.
 * Responses are checked by RestRespErrorHandler. If any SSL or key store step throws, the
 * exception is only logged and the field keeps its previous value, which may be null.
 */
package com.dramenex.truenas.vcp.storage.rest.impl;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.deser.std.NumberDeserializers;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.dramenex.truenas.vcp.service.SettingsService;
import com.dramenex.truenas.vcp.storage.websocket.ThumbprintHostNameVerifier;
import com.dramenex.truenas.vcp.storage.websocket.ThumbprintTrustManager;
import com.dramenex.truenas.vcp.util.Constants;
import com.dramenex.truenas.vcp.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.HttpClients;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.http.MediaType;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestTemplate;

public class SpringRestTemplateFactory {
    private static final Logger logger = LogManager.getLogger(SpringRestTemplateFactory.class);

    /**
     * All timeouts are in milliseconds and feed both the HttpClient RequestConfig and the request
     * factory.
     */
    private static final int CONNECTION_TIMEOUT = 30000; // 30 seconds
    private static final int READ_TIMEOUT = 30000;      // 30 seconds
    private static final int SOCKET_TIMEOUT = 30000;    // 30 seconds


    /**
     * This field is package-visible and set only by the constructor. It is assigned at the end of
     * the try block, so a failed setup leaves it unchanged.
     */
    static RestTemplate restTemplate;

    public SpringRestTemplateFactory(final SettingsService settingsService) {

        logger.trace("Start");

        final List<HttpMessageConverter<?>> messageConverters = new ArrayList<HttpMessageConverter<?>>();
        final MappingJackson2HttpMessageConverter jacksonHttpMessageConverter = new MappingJackson2HttpMessageConverter();
        final StringHttpMessageConverter stringHttpMessageConverter = new StringHttpMessageConverter();

        final JacksonNonBlockingObjectMapperFactory factory = new JacksonNonBlockingObjectMapperFactory();
        logger.debug("Adding deserializers");

        // The deserializers must be handed to the factory before createObjectMapper builds the
        // mapper that the settings below then adjust.
        factory.setJsonDeserializers(Arrays.asList(new StdDeserializer[]{
                new NumberDeserializers.ShortDeserializer(Short.class, null),
                new NumberDeserializers.BooleanDeserializer(Boolean.class, null),
                new NumberDeserializers.ByteDeserializer(Byte.class, null),
                new NumberDeserializers.IntegerDeserializer(Integer.class, null),
                new NumberDeserializers.CharacterDeserializer(Character.class, null),
                new NumberDeserializers.LongDeserializer(Long.class, null),
                new NumberDeserializers.FloatDeserializer(Float.class, null),
                new NumberDeserializers.DoubleDeserializer(Double.class, null),
                new NumberDeserializers.NumberDeserializer(),
                new NumberDeserializers.BigDecimalDeserializer(),
                new NumberDeserializers.BigIntegerDeserializer()
            })
        );

        ObjectMapper mapper = factory.createObjectMapper();
        // Unknown JSON fields are ignored, null fields are left out when writing, and a lone value
        // is accepted where an array is expected. For example, "x" read into a List<String>
        // becomes a one-element list.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        mapper.enable(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY);
        mapper.configure(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY,true);

        // RestTemplate uses the first converter that can handle the type and media type. Jackson
        // is added first and also claims text/plain, so plain-text bodies are tried as JSON before
        // the string converter.
        jacksonHttpMessageConverter.setSupportedMediaTypes(Arrays.asList(MediaType.TEXT_PLAIN,
                MediaType.APPLICATION_JSON));
        jacksonHttpMessageConverter.setObjectMapper(mapper);
        messageConverters.add(jacksonHttpMessageConverter);
        messageConverters.add(stringHttpMessageConverter);

        final String keyStoreFile = "/usr/java/jre-vmware/lib/security/cacerts";
        // The stored key store password is decrypted here; if that gives null, the next lines fall
        // back to a fixed default.
        String keyStorePassword = StringUtils.decrypt(settingsService.getSettings().getKeystore(),
                Constants.ENCRYPT_KEY);

        if (keyStorePassword == null) {
            logger.warn("Failed to read keystore password from settings, using default");
            keyStorePassword = "changeit";
        }

        KeyManagerFactory keyManagerFactory;
        try {
            final String keystoreType = KeyStore.getDefaultType();
            keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());

            // The key store file is loaded only when the JVM default type is JKS; otherwise the
            // key manager factory is initialised with no key store.
            if (keystoreType.equals("JKS")) {
                final KeyStore keystore = KeyStore.getInstance(keystoreType);
                // try-with-resources closes the stream, and a missing or unreadable file throws an
                // IOException that is caught below.
                try (InputStream keystoreStream = Files.newInputStream(Paths.get(keyStoreFile))) {
                    keystore.load(keystoreStream, keyStorePassword.toCharArray());
                }
                keyManagerFactory.init(keystore, keyStorePassword.toCharArray());
            } else {
                keyManagerFactory.init(null, null);
            }

            final SSLContext sc = SSLContext.getInstance("TLS");
            // Passing null as the SecureRandom makes the context use the default source.
            sc.init(keyManagerFactory.getKeyManagers(), new TrustManager[]{new ThumbprintTrustManager()}, null);
            // These setters change the process-wide defaults for HttpsURLConnection; the
            // RestTemplate itself uses the HttpClient built below with the same context.
            HttpsURLConnection.setDefaultHostnameVerifier(new ThumbprintHostNameVerifier());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());

            // Configure timeout settings for HTTP client. Redirects are left to StorageRestConnector,
            // which follows them for every method and never from HTTPS to HTTP.
            RequestConfig requestConfig = RequestConfig.custom()
                    .setRedirectsEnabled(false)
                    .setConnectionRequestTimeout(CONNECTION_TIMEOUT)
                    .setConnectTimeout(CONNECTION_TIMEOUT)
                    .setSocketTimeout(SOCKET_TIMEOUT)
                    .build();

            logger.info("Configuring HTTP client with timeouts - Connection: {}ms, Socket: {}ms",
                CONNECTION_TIMEOUT, SOCKET_TIMEOUT);

            HttpComponentsClientHttpRequestFactory requestFactory =
                    new HttpComponentsClientHttpRequestFactory(
                            HttpClients.custom()
                                    .setSSLContext(sc)
                                    .setDefaultRequestConfig(requestConfig)
                                    .build());

            // Set timeouts on the request factory itself
            requestFactory.setConnectTimeout(CONNECTION_TIMEOUT);
            // These values equal the RequestConfig ones, so the connect and read limits are 30
            // seconds at either layer.
            requestFactory.setReadTimeout(READ_TIMEOUT);

            restTemplate = new RestTemplate(requestFactory);
            restTemplate.setMessageConverters(messageConverters);
            // Because the client does not follow redirects, 3xx responses reach this handler and
            // come back to callers as RedirectException.
            restTemplate.setErrorHandler(new RestRespErrorHandler());
        } catch (KeyManagementException | NoSuchAlgorithmException e) {
            logger.error("Failed to set up SSL context using TLS instance", e);
        } catch (KeyStoreException | IOException e) {
            logger.error("Failed to load keystore file: $VMWARE_JAVA_HOME/lib/security/cacerts", e);
        } catch (UnrecoverableKeyException | CertificateException e) {
            logger.error("Failed to load system key", e);
        }
        logger.trace("End");

    }
}
