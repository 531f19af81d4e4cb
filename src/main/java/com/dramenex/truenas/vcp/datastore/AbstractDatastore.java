package com.dramenex.truenas.vcp.datastore;

import com.dramenex.truenas.vcp.exception.StorageException;
import com.dramenex.truenas.vcp.storage.StorageConnector;
import com.dramenex.truenas.vcp.to.AbstractDatastoreParams;
import com.dramenex.truenas.vcp.to.StorageArray;
import com.vmware.vim25.mo.ServiceInstance;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Create, update and delete of a datastore, each reported through a vCenter task. Subclasses do
 * the work for one datastore type.
 */
public abstract class AbstractDatastore {

	private static final Logger logger = LogManager.getLogger(AbstractDatastore.class);

	StorageConnector connector;

	ServiceInstance si;

	DatastoreTask task;

	DatastoreStatus dsStatus;

	/**
	 * Values for the {key} places of the task messages.
	 */
	Map<String, String> msgArgs = new HashMap<>();

	public AbstractDatastore(StorageConnector connector, ServiceInstance si) {
		this.connector = connector;
		this.si = si;
	}

	/**
	 * Starts the create task, configures the storage service and creates the datastore.
	 */
	public boolean create(AbstractDatastoreParams param, StorageArray storage) {
		startTask(DatastoreTask.TASK_CREATE_DATASTORE, param, storage);
		if (!configureService(storage)) {
			logger.warn("Storage service not configured on {}, creating the datastore anyway",
					storage != null ? storage.getIp() : null);
		}
		return createDatastore(param, storage);
	}

	/**
	 * Starts the update task and updates the datastore.
	 */
	public boolean update(AbstractDatastoreParams param, StorageArray storage) {
		startTask(DatastoreTask.TASK_UPDATE_DATASTORE, param, storage);
		return updateDatastore(param, storage);
	}

	/**
	 * Starts the delete task and deletes the datastore; a storage failure fails the task.
	 */
	public boolean delete(AbstractDatastoreParams param, StorageArray storage) {
		startTask(DatastoreTask.TASK_DELETE_DATASTORE, param, storage);
		try {
			deleteDatastore(param, storage);
			return true;
		} catch (StorageException e) {
			logger.error("Failed to delete datastore " + param.getDatastoreName(), e);
			task.setTaskStatusToFail(e.getMessage(), msgArgs);
			return false;
		}
	}

	public abstract DatastoreStatus getDatastoreStatus();

	abstract boolean createDatastore(AbstractDatastoreParams param, StorageArray storage);

	abstract boolean updateDatastore(AbstractDatastoreParams param, StorageArray storage);

	abstract void deleteDatastore(AbstractDatastoreParams param, StorageArray storage) throws StorageException;

	abstract boolean configureService(StorageArray storage);

	/**
	 * Creates the task for the operation and sets up the status and the message values the hooks
	 * use.
	 */
	private void startTask(String taskTypeId, AbstractDatastoreParams param, StorageArray storage) {
		task = new DatastoreTask(si, taskTypeId, param.getUserName());
		getDatastoreStatus();
		msgArgs.put("name", param.getDatastoreName());
		if (storage != null) {
			msgArgs.put("storage", storage.getIp());
		}
	}
}
