/*
 * Each method re-reads the given array with readStorage, sends one pool.snapshottask.* call
 * through the shared JSON-RPC connector and maps the answer to the return value. Create and update
 * send a map built by taskData. Update adds the id as a separate first parameter, and delete sends
 * only the id.
 */
package com.dramenex.truenas.vcp.service.impl;

import com.dramenex.truenas.vcp.dto.PeriodicSnapshotInputDTO;
import com.dramenex.truenas.vcp.dto.PeriodicSnapshotOutputDTO;
import com.dramenex.truenas.vcp.exception.StorageException;
import com.dramenex.truenas.vcp.service.PeriodicSnapshotService;
import com.dramenex.truenas.vcp.to.StorageArray;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Periodic snapshot tasks over the storage array's JSON-RPC API. The array is read from the store
 * by the id of the one given. Failures are logged and reported as an empty list, null or false.
 */
public class PeriodicSnapshotServiceImpl extends AbstractService implements PeriodicSnapshotService {

	private static final Logger logger = LogManager.getLogger(PeriodicSnapshotServiceImpl.class);

	/**
	 * JSON-RPC method names passed to the connector, one per operation of this service.
	 */
	private static final String WS_SNAPSHOTTASK_QUERY = "pool.snapshottask.query";
	private static final String WS_SNAPSHOTTASK_CREATE = "pool.snapshottask.create";
	private static final String WS_SNAPSHOTTASK_UPDATE = "pool.snapshottask.update";
	private static final String WS_SNAPSHOTTASK_DELETE = "pool.snapshottask.delete";

	/**
	 * A separate mapper from any the connector holds, used only by taskData so that fields left
	 * null are not sent.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper()
			.setSerializationInclusion(JsonInclude.Include.NON_NULL);

	@Override
	public List<PeriodicSnapshotOutputDTO> getPeriodicSnapshots(StorageArray storageArray) {
		// Null when no array is given or none is stored under its id; the stored record, not the
		// given copy, reaches the connector.
		StorageArray storage = readStorage(storageArray);
		if (storage == null) {
			return new ArrayList<>();
		}
		try {
			PeriodicSnapshotOutputDTO[] tasks = connector.query(storage, WS_SNAPSHOTTASK_QUERY, null, null,
					PeriodicSnapshotOutputDTO[].class);
			// A null answer becomes an empty list; copying into an ArrayList gives callers a list
			// they can grow, unlike the fixed-size Arrays.asList view.
			return tasks == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(tasks));
		} catch (StorageException e) {
			logger.error("Failed to list periodic snapshot tasks on " + storage.getIp(), e);
			return new ArrayList<>();
		}
	}

	@Override
	public PeriodicSnapshotInputDTO createPeriodicSnapshot(StorageArray storageArray, PeriodicSnapshotInputDTO task) {
		StorageArray storage = readStorage(storageArray);
		if (storage == null || task == null) {
			return null;
		}
		try {
			// The answer is read as the output DTO but returned as the input type, which works
			// because the output DTO is a subtype of it, as update also relies on when it passes
			// one to taskData.
			return connector.call(storage, WS_SNAPSHOTTASK_CREATE, taskData(task), PeriodicSnapshotOutputDTO.class);
		} catch (StorageException e) {
			logger.error("Failed to create a periodic snapshot task for " + task.getDataset(), e);
			return null;
		}
	}

	/**
	 * Sends {@code [id, task]}.
	 */
	@Override
	public boolean updatePeriodicSnapshot(StorageArray storageArray, PeriodicSnapshotOutputDTO task) {
		StorageArray storage = readStorage(storageArray);
		if (storage == null || task == null) {
			return false;
		}
		try {
			// Any non-null answer counts as success.
			return connector.call(storage, WS_SNAPSHOTTASK_UPDATE, new Object[] { task.getId(), taskData(task) },
					PeriodicSnapshotOutputDTO.class) != null;
		} catch (StorageException e) {
			logger.error("Failed to update periodic snapshot task " + task.getId(), e);
			return false;
		}
	}

	@Override
	public boolean deletePeriodicSnapshot(StorageArray storageArray, PeriodicSnapshotOutputDTO task) {
		StorageArray storage = readStorage(storageArray);
		if (storage == null) {
			return false;
		}
		try {
			// Only a Boolean true answer counts as deleted; a null or false answer both give
			// false.
			return Boolean.TRUE.equals(connector.call(storage, WS_SNAPSHOTTASK_DELETE, task.getId(), Boolean.class));
		} catch (StorageException e) {
			logger.error("Failed to delete periodic snapshot task " + task.getId(), e);
			return false;
		}
	}

	/**
	 * The task's fields as the API takes them for create and update: without the id, which goes
	 * apart, and without unset (null) fields.
	 */
	private static Map<String, Object> taskData(PeriodicSnapshotInputDTO task) {
		// For example, a task with id 3, a dataset and every other field null ends up as a map
		// holding only the dataset once the id is removed below.
		Map<String, Object> data = MAPPER.convertValue(task, new TypeReference<Map<String, Object>>() {
		});
		data.remove("id");
		return data;
	}
}
