package com.dramenex.truenas.vcp.service.impl;

import com.dramenex.truenas.vcp.service.ContextSwitchService;
import com.dramenex.truenas.vcp.to.StorageArray;
import com.dramenex.truenas.vcp.util.StorageArrayUtil;
import com.dramenex.truenas.vcp.util.VCPUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Makes a registered storage array the current one of StorageArrayUtil.
 */
public class ContextSwitchServiceImpl extends AbstractService implements ContextSwitchService {

	private static final Logger logger = LogManager.getLogger(ContextSwitchServiceImpl.class);

	/**
	 * Only the {@code ip} of the message is read; the array itself comes from the store.
	 *
	 * @throws IllegalArgumentException when the message holds no ip or no array is registered at it
	 */
	@Override
	public void changeStorage(String message) {
		StorageArray given = message == null ? null : VCPUtilities.createObjectFromJson(message, StorageArray.class);
		String ip = given == null ? null : given.getIp();
		StorageArray storage = ip == null ? null : genericDao.getByData(StorageArray.class, "ip", ip);
		if (storage == null) {
			throw new IllegalArgumentException("No storage array registered at " + ip);
		}
		StorageArrayUtil.setStorageArray(storage);
		logger.info("Current storage array: {}", ip);
	}
}
