package com.dramenex.truenas.vcp.service;

import com.dramenex.truenas.vcp.dto.PeriodicSnapshotInputDTO;
import com.dramenex.truenas.vcp.dto.PeriodicSnapshotOutputDTO;
import com.dramenex.truenas.vcp.to.StorageArray;

import java.util.List;

/**
 * Periodic snapshot tasks of a storage array.
 */
public interface PeriodicSnapshotService {

	/**
	 * @return the periodic snapshot tasks of the storage array
	 */
	List<PeriodicSnapshotOutputDTO> getPeriodicSnapshots(StorageArray storageArray);

	/**
	 * Creates a periodic snapshot task.
	 *
	 * @return the task made, or null when it could not be made
	 */
	PeriodicSnapshotInputDTO createPeriodicSnapshot(StorageArray storageArray, PeriodicSnapshotInputDTO task);

	/**
	 * Replaces the settings of the task with the same id.
	 */
	boolean updatePeriodicSnapshot(StorageArray storageArray, PeriodicSnapshotOutputDTO task);

	/**
	 * Deletes the task with the same id.
	 */
	boolean deletePeriodicSnapshot(StorageArray storageArray, PeriodicSnapshotOutputDTO task);
}
