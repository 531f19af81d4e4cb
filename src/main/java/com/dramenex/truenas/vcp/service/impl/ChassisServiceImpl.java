package com.dramenex.truenas.vcp.service.impl;

import com.dramenex.truenas.vcp.exception.StorageException;
import com.dramenex.truenas.vcp.service.ChassisService;
import com.dramenex.truenas.vcp.to.ChassisInfo;
import com.dramenex.truenas.vcp.to.StorageArray;
import com.dramenex.truenas.vcp.util.Constants;
import com.dramenex.truenas.vcp.util.StringUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Tests the login to a storage array before it is registered.
 */
public class ChassisServiceImpl extends AbstractService implements ChassisService {

	private static final Logger logger = LogManager.getLogger(ChassisServiceImpl.class);

	/**
	 * Builds an unsaved storage array from the host name and login, with the password encrypted as
	 * stored arrays keep it, and lets the JSON-RPC connector connect and log in.
	 */
	@Override
	public boolean testConnection(ChassisInfo chassisInfo) {
		StorageArray storage = new StorageArray();
		storage.setIp(chassisInfo.getName());
		storage.setUsername(chassisInfo.getUsername());
		storage.setProtocol("https");
		try {
			storage.setPassword(StringUtils.encrypt(chassisInfo.getPassword(), Constants.ENCRYPT_KEY));
			connector.testConnection(storage);
			return true;
		} catch (StorageException e) {
			logger.warn("Connection test to {} failed: {}", chassisInfo.getName(), e.getMessage());
			return false;
		}
	}
}
