/*
 * Neither check method throws, so every presented chain passes. The only work done is logging the
 * first certificate's thumbprint: at info level for a server chain and at debug level for a client
 * chain.
 */
package com.dramenex.truenas.vcp.storage.websocket;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Accepts the certificate chain a TrueNAS array presents and logs the SHA-1 thumbprint of its
 * certificate.
 */
public class ThumbprintTrustManager implements X509TrustManager {

    private static final Logger logger = LogManager.getLogger(ThumbprintTrustManager.class);

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
        logger.debug("Accepting client certificate {}", thumbprint(chain));
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) {
        logger.info("Accepting server certificate with SHA-1 thumbprint {}", thumbprint(chain));
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // An empty array, not null, so no issuer is advertised as accepted.
        return new X509Certificate[0];
    }

    /**
     * SHA-1 of the first certificate of the chain as colon-separated hex, e.g. "AB:01:...".
     */
    private static String thumbprint(X509Certificate[] chain) {
        // Guards chain[0] below; a null or empty chain logs a placeholder instead of throwing.
        if (chain == null || chain.length == 0) {
            return "(no certificate)";
        }
        try {
            // The hash is taken over the certificate's DER encoding. SHA-1 yields 20 bytes, which
            // gives 20 hex pairs and 19 colons, 59 characters in all.
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(chain[0].getEncoded());
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // A colon goes before every byte except the first.
                if (sb.length() > 0) {
                    sb.append(':');
                }
                // For a Byte argument, %02X adds 256 to negative values, so (byte) -1 prints "FF"
                // and 10 prints "0A".
                sb.append(String.format("%02X", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | CertificateEncodingException e) {
            // A failed digest is logged and replaced by a placeholder, so the trust check still
            // returns normally.
            logger.warn("Failed to compute certificate thumbprint", e);
            return "(unknown)";
        }
    }
}
