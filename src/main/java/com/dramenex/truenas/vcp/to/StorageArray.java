package com.dramenex.truenas.vcp.to;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * A registered TrueNAS storage array: its address and credentials (the password is kept
 * encrypted), the state last seen, the negotiated WebSocket API version and the authentication
 * failures that drive the connection back-off.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class StorageArray {

    /**
     * Wait after the 1st, 2nd, 3rd, 4th and 5th or later consecutive authentication failure: 1,
     * 2, 5, 10 and 30 minutes. The same schedule as WebSocketConnectionManager's (private)
     * getBackoffTime.
     */
    private static final long[] BACKOFF_SCHEDULE_MS = {60_000, 120_000, 300_000, 600_000, 1_800_000};

    private static final String WS_API_LEGACY = "legacy";

    private long id;

    /**
     * A bare host name or address, without protocol or path.
     */
    private String ip;

    private String username;

    /**
     * Encrypted. Read from JSON but never written to it.
     */
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private String password;

    /**
     * http or https.
     */
    private String protocol;

    private String version;

    private String status;

    private boolean authenticated;

    private long freeSize;

    private long lastAlertTimestamp;

    /**
     * current or legacy, as negotiated for the WebSocket endpoint.
     */
    private String wsApiVersion;

    private int consecutiveAuthFailures;

    private long lastAuthFailureTime;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    public void setAuthenticated(boolean authenticated) {
        this.authenticated = authenticated;
    }

    public long getFreeSize() {
        return freeSize;
    }

    public void setFreeSize(long freeSize) {
        this.freeSize = freeSize;
    }

    public long getLastAlertTimestamp() {
        return lastAlertTimestamp;
    }

    public void setLastAlertTimestamp(long lastAlertTimestamp) {
        this.lastAlertTimestamp = lastAlertTimestamp;
    }

    public String getWsApiVersion() {
        return wsApiVersion;
    }

    public void setWsApiVersion(String wsApiVersion) {
        this.wsApiVersion = wsApiVersion;
    }

    public int getConsecutiveAuthFailures() {
        return consecutiveAuthFailures;
    }

    public void setConsecutiveAuthFailures(int consecutiveAuthFailures) {
        this.consecutiveAuthFailures = consecutiveAuthFailures;
    }

    public long getLastAuthFailureTime() {
        return lastAuthFailureTime;
    }

    public void setLastAuthFailureTime(long lastAuthFailureTime) {
        this.lastAuthFailureTime = lastAuthFailureTime;
    }

    /**
     * @return the REST API base, {@code <protocol>://<ip>/api/v1.0}
     * @throws MalformedURLException when the protocol or the address is not usable in a URL
     */
    @JsonIgnore
    public URL getUrl() throws MalformedURLException {
        return new URL(protocol + "://" + ip + "/api/v1.0");
    }

    /**
     * @return true while the back-off after the last authentication failure has not yet passed
     */
    @JsonIgnore
    public boolean shouldSkipConnectionAttempt() {
        return getRemainingBackoffTime() > 0;
    }

    /**
     * @return milliseconds until a connection may be attempted again, 0 when it may be now
     */
    @JsonIgnore
    public long getRemainingBackoffTime() {
        if (consecutiveAuthFailures <= 0 || lastAuthFailureTime == 0) {
            return 0;
        }
        int index = Math.min(consecutiveAuthFailures, BACKOFF_SCHEDULE_MS.length) - 1;
        long nextAttempt = lastAuthFailureTime + BACKOFF_SCHEDULE_MS[index];
        return Math.max(0, nextAttempt - System.currentTimeMillis());
    }

    /**
     * Counts one more consecutive authentication failure, at the current time.
     */
    public void recordAuthFailure() {
        consecutiveAuthFailures++;
        lastAuthFailureTime = System.currentTimeMillis();
    }

    /**
     * Clears the failure count after a successful authentication.
     */
    public void resetAuthFailures() {
        consecutiveAuthFailures = 0;
        lastAuthFailureTime = 0;
    }

    /**
     * @return true unless the array only speaks the legacy WebSocket protocol
     */
    public boolean usesJsonRpc() {
        return !WS_API_LEGACY.equals(wsApiVersion);
    }

    /**
     * @return true when services are started through service.control rather than service.start
     */
    public boolean usesServiceControl() {
        return !WS_API_LEGACY.equals(wsApiVersion);
    }

    /**
     * Leaves out the credentials.
     */
    @Override
    public String toString() {
        return "StorageArray [id=" + id + ", ip=" + ip + ", protocol=" + protocol + ", version=" + version
                + ", status=" + status + ", wsApiVersion=" + wsApiVersion + ", consecutiveAuthFailures="
                + consecutiveAuthFailures + "]";
    }
}
