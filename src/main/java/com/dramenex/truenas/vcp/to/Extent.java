/*
 * Maps an extent record from the array and skips JSON fields it does not declare. On write, null
 * strings are omitted, but the int id is always written, as 0 when unset.
 */
package com.dramenex.truenas.vcp.to;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * An iSCSI extent of a storage array: the LUN backing a VMFS datastore.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Extent {

    private int id;

    private String name;

    /**
     * NAA identifier without the "naa." prefix vCenter shows.
     */
    private String naa;

    /**
     * Backing device, e.g. zvol/tank/ds1.
     */
    private String path;

    private String serial;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNaa() {
        return naa;
    }

    public void setNaa(String naa) {
        this.naa = naa;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    @Override
    public String toString() {
        // Prints every field, so one log line ties the numeric id to the NAA and backing path.
        return "Extent [id=" + id + ", name=" + name + ", naa=" + naa + ", path=" + path + ", serial=" + serial + "]";
    }
}
