package com.dramenex.truenas.vcp.service;

import com.dramenex.truenas.vcp.dto.SnapshotDatasetInputDTO;
import com.dramenex.truenas.vcp.dto.SnapshotInputDTO;
import com.dramenex.truenas.vcp.dto.SnapshotOutputDTO;
import com.dramenex.truenas.vcp.to.StorageArray;

import java.util.List;

/**
 * ZFS snapshots of a storage array.
 */
public interface SnapshotService {

	/**
	 * @return the snapshots of the storage array
	 */
	List<SnapshotOutputDTO> getSnapshots(StorageArray storageArray);

	/**
	 * Takes a snapshot of a dataset.
	 *
	 * @return the snapshot made, or null when it could not be made
	 */
	SnapshotOutputDTO createSnapshot(StorageArray storageArray, SnapshotInputDTO snapshot);

	/**
	 * Deletes the snapshot with the given id ({@code dataset@name}).
	 */
	boolean deleteSnapshot(StorageArray storageArray, SnapshotDatasetInputDTO snapshot);

	/**
	 * Rolls the dataset back to the named snapshot.
	 */
	boolean revertSnapshot(StorageArray storageArray, SnapshotDatasetInputDTO snapshot);
}
