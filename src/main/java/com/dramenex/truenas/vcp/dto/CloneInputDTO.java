/*
 * Bundles one snapshot input, one set of datastore parameters and one plain-clone input so they
 * can travel together as a single value; each is stored as given with no checks.
 */
package com.dramenex.truenas.vcp.dto;

import com.dramenex.truenas.vcp.to.AbstractDatastoreParams;

public class CloneInputDTO {
    private SnapshotInputDTO snapshotInputDTO;
    private AbstractDatastoreParams datastoreParams;
    private PlainCloneDTO plainCloneDTO;

    /**
     * The accessors are named getSnapshotDTO and setSnapshotDTO, so bean-style tools see this
     * field as the property snapshotDTO, not snapshotInputDTO.
     */
    public SnapshotInputDTO getSnapshotDTO() {
        return snapshotInputDTO;
    }

    public void setSnapshotDTO(SnapshotInputDTO snapshotInputDTO) {
        this.snapshotInputDTO = snapshotInputDTO;
    }

    public AbstractDatastoreParams getDatastoreParams() {
        return datastoreParams;
    }

    public void setDatastoreParams(AbstractDatastoreParams datastoreParams) {
        this.datastoreParams = datastoreParams;
    }

    public PlainCloneDTO getPlainCloneDTO() {
        return plainCloneDTO;
    }

    public void setPlainCloneDTO(PlainCloneDTO plainCloneDTO) {
        this.plainCloneDTO = plainCloneDTO;
    }

}
