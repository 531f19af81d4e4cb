package com.dramenex.truenas.vcp.service.impl;

import com.dramenex.truenas.vcp.dao.Dao;
import com.dramenex.truenas.vcp.storage.StorageConnector;
import com.dramenex.truenas.vcp.storage.rest.impl.StorageRestConnector;
import com.dramenex.truenas.vcp.to.StorageArray;

/**
 * Base of the services: the store of registered storage arrays, the JSON-RPC connector and the REST
 * connector, set by property injection.
 */
public abstract class AbstractService {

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
}
