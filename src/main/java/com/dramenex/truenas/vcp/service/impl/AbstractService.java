package com.dramenex.truenas.vcp.service.impl;

import com.dramenex.truenas.vcp.dao.Dao;
import com.dramenex.truenas.vcp.storage.StorageConnector;
import com.dramenex.truenas.vcp.storage.rest.impl.StorageRestConnector;
import com.dramenex.truenas.vcp.to.StorageArray;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base of the services: the store of registered storage arrays, the JSON-RPC connector and the REST
 * connector, set by property injection.
 */
public abstract class AbstractService {

	private static final Logger logger = LogManager.getLogger(AbstractService.class);

	protected Dao<StorageArray, Long> genericDao;

	protected StorageConnector connector;

	protected StorageRestConnector restTemplate;

	public void setGenericDao(Dao<StorageArray, Long> genericDao) {
		this.genericDao = genericDao;
	}

	public void setConnector(StorageConnector connector) {
		this.connector = connector;
	}

	public void setRestTemplate(StorageRestConnector restTemplate) {
		this.restTemplate = restTemplate;
	}

	/**
	 * The stored record of the given (selected) storage array, or null when none is stored.
	 */
	protected StorageArray readStorage(StorageArray storageArray) {
		StorageArray storage = storageArray == null ? null : genericDao.read(storageArray.getId(), StorageArray.class);
		if (storage == null) {
			logger.error("No registered storage array selected");
		}
		return storage;
	}
}
