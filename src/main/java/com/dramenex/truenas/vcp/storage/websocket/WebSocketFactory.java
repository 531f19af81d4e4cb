/*
 * Builds, once in the constructor, the shared pieces that WebSocket clients use: a Jackson
 * ObjectMapper, a hostname verifier and an SSL socket factory whose TLS context pairs key managers
 * from a keystore file with a ThumbprintTrustManager. Callers get them through the getters, so
 * every client built from one factory shares the same instances. If SSL setup throws one of the
 * caught checked exceptions, the JVM's default SSLSocketFactory is used instead, so keystore or
 * TLS errors do not stop construction.
 */
package com.dramenex.truenas.vcp.storage.websocket;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dramenex.truenas.vcp.service.SettingsService;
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

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Factory for creating WebSocket-related infrastructure components.
 * Centralizes shared resources like SSLSocketFactory, ObjectMapper, and HostnameVerifier.
 */
public class WebSocketFactory {

    private static final Logger logger = LogManager.getLogger(WebSocketFactory.class);

    private final SSLSocketFactory sslSocketFactory;
    private final ObjectMapper objectMapper;
    private final ThumbprintHostNameVerifier hostnameVerifier;

    /**
     * Create a new WebSocketFactory with initialized SSL context and shared components.
     *
     * @param settingsService Settings service for accessing keystore password
     */
    public WebSocketFactory(SettingsService settingsService) {
        logger.trace("Initializing WebSocketFactory");

        this.objectMapper = createObjectMapper();
        this.hostnameVerifier = new ThumbprintHostNameVerifier();
        // createSSLSocketFactory logs the checked exceptions it catches and returns a default
        // factory, so this field always gets a value.
        this.sslSocketFactory = createSSLSocketFactory(settingsService);

        logger.trace("WebSocketFactory initialized");
    }

    /**
     * Create configured ObjectMapper for WebSocket message handling.
     */
    private ObjectMapper createObjectMapper() {
        logger.debug("Creating ObjectMapper");
        ObjectMapper mapper = new ObjectMapper();

        // Ignore unknown properties, omit nulls, accept single values as arrays
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // Outgoing messages leave out fields whose value is null instead of sending them as JSON
        // null.
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        // A field holding a single value, such as "ids": 5, can bind to a list or array field as a
        // one-element collection.
        mapper.enable(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY);

        return mapper;
    }

    /**
     * Create SSL socket factory with thumbprint-based certificate verification.
     */
    private SSLSocketFactory createSSLSocketFactory(SettingsService settingsService) {
        String keyStoreFile = "/usr/java/jre-vmware/lib/security/cacerts";
        String encryptedKeyStorePass = settingsService.getSettings().getKeystore();
        String keyStorePassword = StringUtils.decrypt(encryptedKeyStorePass, Constants.ENCRYPT_KEY);

        // When decryption yields null, a fixed password is used so the keystore load below can
        // still be tried.
        if (keyStorePassword == null) {
            logger.warn("Failed to read keystore password from settings, using default");
            keyStorePassword = "changeit";
        }

        try {
            String keystoreType = KeyStore.getDefaultType();
            KeyManagerFactory keyManagerFactory =
                    KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());

            // The file is read only when the platform's default keystore type is JKS; for any
            // other type the key managers are initialised with no keystore and the file is never
            // opened.
            if (keystoreType.equals("JKS")) {
                KeyStore keystore = KeyStore.getInstance(keystoreType);

                // try-with-resources closes the stream even when load throws, for example on a
                // wrong password, which arrives as an IOException in the keystore catch below.
                try (InputStream keystoreStream = Files.newInputStream(Paths.get(keyStoreFile))) {
                    keystore.load(keystoreStream, keyStorePassword.toCharArray());
                }

                // The store password also serves as the key password, so a key protected by a
                // different password raises UnrecoverableKeyException.
                keyManagerFactory.init(keystore, keyStorePassword.toCharArray());
            } else {
                keyManagerFactory.init(null, null);
            }

            SSLContext sc = SSLContext.getInstance("TLS");
            // A null SecureRandom lets the provider pick its default source of randomness.
            sc.init(keyManagerFactory.getKeyManagers(),
                    new TrustManager[]{new ThumbprintTrustManager()},
                    null);

            logger.info("SSL context initialized for WebSocket connections");
            return sc.getSocketFactory();

        } catch (KeyManagementException | NoSuchAlgorithmException e) {
            logger.error("Failed to set up SSL context using TLS instance", e);
        } catch (KeyStoreException | IOException e) {
            logger.error("Failed to load keystore file: {}", keyStoreFile, e);
        } catch (UnrecoverableKeyException | CertificateException e) {
            logger.error("Failed to load system key", e);
        }

        // Reached only through one of the catches; this factory uses the JVM's default trust
        // settings rather than ThumbprintTrustManager.
        logger.warn("Falling back to default SSLSocketFactory");
        return (SSLSocketFactory) SSLSocketFactory.getDefault();
    }

    /**
     * Get the shared SSLSocketFactory instance.
     */
    public SSLSocketFactory getSSLSocketFactory() {
        return sslSocketFactory;
    }

    /**
     * Get the shared ObjectMapper instance.
     */
    public ObjectMapper getObjectMapper() {
        return objectMapper;
    }

    /**
     * Get the shared HostnameVerifier instance.
     */
    public ThumbprintHostNameVerifier getHostnameVerifier() {
        return hostnameVerifier;
    }
}
