/*
 * Each public method first resolves the stored array through the inherited readStorage and returns
 * early when it is null. It then sends one JSON-RPC call through the inherited connector. A
 * StorageException is logged and becomes the same empty result as a missing array. Create passes
 * the input DTO itself as params, while delete and rollback send the single string built by
 * snapshotId.
 */
package com.dramenex.truenas.vcp.service.impl;

import com.dramenex.truenas.vcp.dto.SnapshotDatasetInputDTO;
import com.dramenex.truenas.vcp.dto.SnapshotInputDTO;
import com.dramenex.truenas.vcp.dto.SnapshotOutputDTO;
import com.dramenex.truenas.vcp.exception.StorageException;
import com.dramenex.truenas.vcp.service.SnapshotService;
import com.dramenex.truenas.vcp.to.StorageArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * ZFS snapshots over the storage array's JSON-RPC API. The array is read from the store by the id
 * of the one given. Failures are logged and reported as an empty list, null or false.
 */
public class SnapshotServiceImpl extends AbstractService implements SnapshotService {

	private static final Logger logger = LogManager.getLogger(SnapshotServiceImpl.class);

	/**
	 * These are the array's API method names, one per operation of this service.
	 */
	private static final String WS_SNAPSHOT_QUERY = "zfs.snapshot.query";
	private static final String WS_SNAPSHOT_CREATE = "zfs.snapshot.create";
	private static final String WS_SNAPSHOT_DELETE = "zfs.snapshot.delete";
	private static final String WS_SNAPSHOT_ROLLBACK = "zfs.snapshot.rollback";

	@Override
	public List<SnapshotOutputDTO> getSnapshots(StorageArray storageArray) {
		// A null here returns an empty list before any request is sent, so callers see the same
		// result for an unknown array as for one with no snapshots.
		StorageArray storage = readStorage(storageArray);
		if (storage == null) {
			return new ArrayList<>();
		}
		try {
			SnapshotOutputDTO[] snapshots = connector.query(storage, WS_SNAPSHOT_QUERY, null, null,
					SnapshotOutputDTO[].class);
			// A null answer becomes an empty list. Copying Arrays.asList into an ArrayList gives
			// callers a list they can resize.
			return snapshots == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(snapshots));
		} catch (StorageException e) {
			logger.error("Failed to list snapshots on " + storage.getIp(), e);
			return new ArrayList<>();
		}
	}

	/**
	 * Sends {@code {dataset, name, recursive}}.
	 */
	@Override
	public SnapshotOutputDTO createSnapshot(StorageArray storageArray, SnapshotInputDTO snapshot) {
		StorageArray storage = readStorage(storageArray);
		// A null snapshot is treated like a missing array: null comes back and nothing is sent.
		if (storage == null || snapshot == null) {
			return null;
		}
		try {
			// The DTO is serialized as the call's params, and the array's answer is mapped to a
			// SnapshotOutputDTO.
			return connector.call(storage, WS_SNAPSHOT_CREATE, snapshot, SnapshotOutputDTO.class);
		} catch (StorageException e) {
			logger.error("Failed to create snapshot " + snapshot.getDataset() + "@" + snapshot.getName(), e);
			return null;
		}
	}

	@Override
	public boolean deleteSnapshot(StorageArray storageArray, SnapshotDatasetInputDTO snapshot) {
		StorageArray storage = readStorage(storageArray);
		if (storage == null) {
			return false;
		}
		String id = snapshotId(snapshot);
		try {
			// Only a literal true answer counts as success; false, or a null result, yields false.
			return Boolean.TRUE.equals(connector.call(storage, WS_SNAPSHOT_DELETE, id, Boolean.class));
		} catch (StorageException e) {
			logger.error("Failed to delete snapshot " + id, e);
			return false;
		}
	}

	@Override
	public boolean revertSnapshot(StorageArray storageArray, SnapshotDatasetInputDTO snapshot) {
		StorageArray storage = readStorage(storageArray);
		if (storage == null) {
			return false;
		}
		String id = snapshotId(snapshot);
		try {
			// The result is read as Void and discarded, so success means only that the call threw
			// no StorageException.
			connector.call(storage, WS_SNAPSHOT_ROLLBACK, id, Void.class);
			return true;
		} catch (StorageException e) {
			logger.error("Failed to roll back to snapshot " + id, e);
			return false;
		}
	}

	/**
	 * @return the snapshot's id when given, else {@code dataset@name}
	 */
	private static String snapshotId(SnapshotDatasetInputDTO snapshot) {
		// A set id wins over dataset and name. Without one, dataset tank/vm and name daily give
		// "tank/vm@daily".
		if (snapshot.getId() != null) {
			return snapshot.getId();
		}
		return snapshot.getDataset() + "@" + snapshot.getName();
	}
}
