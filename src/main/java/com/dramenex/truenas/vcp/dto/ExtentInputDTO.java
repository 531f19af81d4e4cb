/*
 * Carries one iSCSI extent record between Java and JSON through Jackson, mapping each short JSON
 * key from its @JsonProperty to a long Java field name. On reading, keys with no matching field
 * are skipped; on writing, null strings are left out, but int and boolean fields are primitives
 * and so are always written, as 0 or false when never set. The zVol and storage references are
 * @JsonIgnore, so they exist only in memory to tie the extent to its volume and array and never
 * reach or come from the JSON. Each field is reached through a plain getter and setter with no
 * checks.
 */
package com.dramenex.truenas.vcp.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.dramenex.truenas.vcp.to.StorageArray;

/**
 * DTO class to hold Extent related information.
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ExtentInputDTO {

    private int id;

    /**
     * Each field name matches its accessor names: Jackson joins the field and
     * getIscsi_target_extent_name by their shared implied name, then renames the pair to name;
     * renaming the field alone would leave the accessors as a second property under the old name.
     */
    @JsonProperty("name")
    private String iscsi_target_extent_name;

    @JsonProperty("serial")
    private String iscsi_target_extent_serial;

    @JsonProperty("type")
    private String iscsi_target_extent_type;

    @JsonProperty("path")
    private String iscsi_target_extent_path;

    /**
     * The file size is kept as a String, so no number parsing or unit check happens here; whatever
     * text the JSON holds, or null, is passed on as is.
     */
    @JsonProperty("filesize")
    private String iscsi_target_extent_filesize;

    /**
     * blocksize and avail_threshold are ints, so an absent key and an explicit 0 look alike once
     * read, and both are sent back as 0 on write.
     */
    @JsonProperty("blocksize")
    private int iscsi_target_extent_blocksize;

    @JsonProperty("pblocksize")
    private boolean iscsi_target_extent_pblocksize;

    @JsonProperty("avail_threshold")
    private int iscsi_target_extent_avail_threshold;

    @JsonProperty("comment")
    private String iscsi_target_extent_comment;

    /**
     * naa and serial are held as plain text; nothing here checks their format or that they are
     * present.
     */
    @JsonProperty("naa")
    private String iscsi_target_extent_naa;

    /**
     * insecure_tpc, xen and ro read as false when absent, which cannot be told apart from an
     * explicit false in the JSON.
     */
    @JsonProperty("insecure_tpc")
    private boolean iscsi_target_extent_insecure_tpc;

    @JsonProperty("xen")
    private boolean iscsi_target_extent_xen;

    @JsonProperty("rpm")
    private String iscsi_target_extent_rpm;

    @JsonProperty("ro")
    private boolean iscsi_target_extent_ro;

    @JsonProperty("enabled")
    private boolean enabled;

    @JsonProperty("vendor")
    private String vendor;

    @JsonProperty("disk")
    private String iscsi_target_extent_disk;

    @JsonProperty("locked")
    private boolean locked;

    @JsonIgnore
    private ZvolDTO zVol;

    /**
     * Like zVol, storage is only set in code; a deserialized extent has no storage array until
     * setStorage runs.
     */
    @JsonIgnore
    private StorageArray storage;

    /**
     * @return the storage
     */
    public StorageArray getStorage() {
        return storage;
    }

    /**
     * @param storage the storage to set
     */
    public void setStorage(StorageArray storage) {
        this.storage = storage;
    }

    /**
     * @return the type
     */
    public String getIscsi_target_extent_type() {
        return iscsi_target_extent_type;
    }

    /**
     * @param iscsi_target_extent_type to set
     */
    public void setIscsi_target_extent_type(String iscsi_target_extent_type) {
        this.iscsi_target_extent_type = iscsi_target_extent_type;
    }

    /**
     * @return the name
     */
    public String getIscsi_target_extent_name() {
        return iscsi_target_extent_name;
    }

    /**
     * @param iscsi_target_extent_name to set
     */
    public void setIscsi_target_extent_name(String iscsi_target_extent_name) {
        this.iscsi_target_extent_name = iscsi_target_extent_name;
    }

    /**
     * @return the filesize
     */
    public String getIscsi_target_extent_filesize() {
        return iscsi_target_extent_filesize;
    }

    /**
     * @param iscsi_target_extent_filesize to set
     */
    public void setIscsi_target_extent_filesize(String iscsi_target_extent_filesize) {
        this.iscsi_target_extent_filesize = iscsi_target_extent_filesize;
    }

    /**
     * @return the path
     */
    public String getIscsi_target_extent_path() {
        return iscsi_target_extent_path;
    }

    /**
     * @param iscsi_target_extent_path to set
     */
    public void setIscsi_target_extent_path(String iscsi_target_extent_path) {
        this.iscsi_target_extent_path = iscsi_target_extent_path;
    }

    /**
     * @return the disk
     */
    public String getIscsi_target_extent_disk() {
        return iscsi_target_extent_disk;
    }

    /**
     * @param iscsi_target_extent_disk to set
     */
    public void setIscsi_target_extent_disk(String iscsi_target_extent_disk) {
        this.iscsi_target_extent_disk = iscsi_target_extent_disk;
    }


    /**
     * @return the id
     */
    public int getId() {
        return id;
    }

    /**
     * @param id to set
     */
    public void setId(int id) {
        this.id = id;
    }

    public ZvolDTO getzVol() {
        return zVol;
    }

    public void setzVol(ZvolDTO zVol) {
        this.zVol = zVol;
    }

    /**
     * @return the iscsi_target_extent_naa
     */
    public String getIscsi_target_extent_naa() {
        return iscsi_target_extent_naa;
    }

    /**
     * @param iscsi_target_extent_naa to set
     */
    public void setIscsi_target_extent_naa(String iscsi_target_extent_naa) {
        this.iscsi_target_extent_naa = iscsi_target_extent_naa;
    }

    /**
     * @return the serial
     */
    public String getIscsi_target_extent_serial() {
        return iscsi_target_extent_serial;
    }

    /**
     * @param iscsi_target_extent_serial to set
     */
    public void setIscsi_target_extent_serial(String iscsi_target_extent_serial) {
        this.iscsi_target_extent_serial = iscsi_target_extent_serial;
    }

    /**
     * Prints only id, type, name, filesize, path, disk, naa and serial; the flags, block sizes,
     * vendor, comment, zVol and storage are left out, and null strings print as the text null.
     */
    @Override
    public String toString() {
        return "Extent [id=" + id + ", iscsi_target_extent_type=" + iscsi_target_extent_type
                + ", iscsi_target_extent_name=" + iscsi_target_extent_name + ", iscsi_target_extent_filesize="
                + iscsi_target_extent_filesize + ", iscsi_target_extent_path=" + iscsi_target_extent_path
                + ", iscsi_target_extent_disk=" + iscsi_target_extent_disk + ", iscsi_target_extent_naa="
                + iscsi_target_extent_naa + ", iscsi_target_extent_serial=" + iscsi_target_extent_serial + "]";
    }

    /**
     * @return the iscsi_target_extent_insecure_tpc
     */
    public boolean isIscsi_target_extent_insecure_tpc() {
        return iscsi_target_extent_insecure_tpc;
    }

    /**
     * @param iscsi_target_extent_insecure_tpc the iscsi_target_extent_insecure_tpc to set
     */
    public void setIscsi_target_extent_insecure_tpc(boolean iscsi_target_extent_insecure_tpc) {
        this.iscsi_target_extent_insecure_tpc = iscsi_target_extent_insecure_tpc;
    }

    /**
     * @return the iscsi_target_extent_xen
     */
    public boolean isIscsi_target_extent_xen() {
        return iscsi_target_extent_xen;
    }

    /**
     * @param iscsi_target_extent_xen the iscsi_target_extent_xen to set
     */
    public void setIscsi_target_extent_xen(boolean iscsi_target_extent_xen) {
        this.iscsi_target_extent_xen = iscsi_target_extent_xen;
    }

    /**
     * @return the iscsi_target_extent_comment
     */
    public String getIscsi_target_extent_comment() {
        return iscsi_target_extent_comment;
    }

    /**
     * @param iscsi_target_extent_comment the iscsi_target_extent_comment to set
     */
    public void setIscsi_target_extent_comment(String iscsi_target_extent_comment) {
        this.iscsi_target_extent_comment = iscsi_target_extent_comment;
    }

    /**
     * @return the iscsi_target_extent_avail_threshold
     */
    public int getIscsi_target_extent_avail_threshold() {
        return iscsi_target_extent_avail_threshold;
    }

    /**
     * @param iscsi_target_extent_avail_threshold the iscsi_target_extent_avail_threshold to set
     */
    public void setIscsi_target_extent_avail_threshold(int iscsi_target_extent_avail_threshold) {
        this.iscsi_target_extent_avail_threshold = iscsi_target_extent_avail_threshold;
    }

    /**
     * @return the iscsi_target_extent_blocksize
     */
    public int getIscsi_target_extent_blocksize() {
        return iscsi_target_extent_blocksize;
    }

    /**
     * @param iscsi_target_extent_blocksize the iscsi_target_extent_blocksize to set
     */
    public void setIscsi_target_extent_blocksize(int iscsi_target_extent_blocksize) {
        this.iscsi_target_extent_blocksize = iscsi_target_extent_blocksize;
    }

    /**
     * @return the iscsi_target_extent_pblocksize
     */
    public boolean isIscsi_target_extent_pblocksize() {
        return iscsi_target_extent_pblocksize;
    }

    /**
     * @param iscsi_target_extent_pblocksize the iscsi_target_extent_pblocksize to set
     */
    public void setIscsi_target_extent_pblocksize(boolean iscsi_target_extent_pblocksize) {
        this.iscsi_target_extent_pblocksize = iscsi_target_extent_pblocksize;
    }

    /**
     * @return the iscsi_target_extent_rpm
     */
    public String getIscsi_target_extent_rpm() {
        return iscsi_target_extent_rpm;
    }

    /**
     * @param iscsi_target_extent_rpm the iscsi_target_extent_rpm to set
     */
    public void setIscsi_target_extent_rpm(String iscsi_target_extent_rpm) {
        this.iscsi_target_extent_rpm = iscsi_target_extent_rpm;
    }

    /**
     * @return the iscsi_target_extent_ro
     */
    public boolean isIscsi_target_extent_ro() {
        return iscsi_target_extent_ro;
    }

    /**
     * @param iscsi_target_extent_ro the iscsi_target_extent_ro to set
     */
    public void setIscsi_target_extent_ro(boolean iscsi_target_extent_ro) {
        this.iscsi_target_extent_ro = iscsi_target_extent_ro;
    }

    /**
    * @return the enabled
    */
    public boolean getEnabled() {
        return enabled;
    }

    /**
    * @param enabled the enabled to set
    */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
    * @return the vendor
    */
    public String getVendor() {
        return vendor;
    }

    /**
    * @param vendor the vendor to set
    */
    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    /**
     * @return the locked
     */
    public boolean getLocked() {
        // Returns the stored flag unchanged; a JSON body without locked leaves it false.
        return locked;
    }

    /**
     * @param locked the locked to set
     */
    public void setLocked(boolean locked) {
        this.locked = locked;
    }
}
