package com.dramenex.truenas.vcp.to;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * An alert of a storage array (alert.list), tagged with the array's address before it is posted
 * as a vCenter alarm.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Alert {

    /**
     * Alert levels, compared with {@link #getLevel()} through their names.
     */
    public enum Severity {
        CRITICAL, EMERGENCY, ALERT, ERROR, WARNING, NOTICE, INFO
    }

    private String id;

    /**
     * One of the {@link Severity} names.
     */
    private String level;

    private String klass;

    /**
     * Time of the alert in milliseconds since the epoch.
     */
    private long datetime;

    /**
     * Address of the array that raised the alert; not part of the array's answer.
     */
    private String ip;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getKlass() {
        return klass;
    }

    public void setKlass(String klass) {
        this.klass = klass;
    }

    public long getDatetime() {
        return datetime;
    }

    public void setDatetime(long datetime) {
        this.datetime = datetime;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }
}
