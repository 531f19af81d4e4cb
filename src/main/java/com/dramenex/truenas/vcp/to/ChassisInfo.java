package com.dramenex.truenas.vcp.to;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Connection details of a storage array entered in the UI for a connection test: its host name
 * or address and the login (password in plain text).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ChassisInfo {

    /**
     * Host name or address of the array.
     */
    private String name;

    private String username;

    private String password;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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
}
