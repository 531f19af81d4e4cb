package com.dramenex.truenas.vcp.storage.websocket;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Accepts the host name of a TrueNAS array; the certificate itself is seen by ThumbprintTrustManager.
 */
public class ThumbprintHostNameVerifier implements HostnameVerifier {

    private static final Logger logger = LogManager.getLogger(ThumbprintHostNameVerifier.class);

    @Override
    public boolean verify(String hostname, SSLSession session) {
        logger.debug("Accepting host name {}", hostname);
        return true;
    }
}
