package com.dramenex.truenas.vcp.service.impl;

import com.dramenex.truenas.vcp.service.ContextSwitchService;
import com.dramenex.truenas.vcp.to.StorageArray;
import com.dramenex.truenas.vcp.util.StorageArrayUtil;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Makes a registered storage array the current one of StorageArrayUtil.
 */
public class ContextSwitchServiceImpl extends AbstractService implements ContextSwitchService {

	private static final Logger logger = LogManager.getLogger(ContextSwitchServiceImpl.class);

	private static final ObjectMapper MAPPER = new ObjectMapper();

	/**
	 * Only the {@code ip} of the message is read; the array itself comes from the store.
	 *
	 * @throws IllegalArgumentException when the message holds no ip or no array is registered at it
	 */
	@Override
	public void changeStorage(String message) {
		String ip = readIp(message);
		StorageArray storage = genericDao.getByData(StorageArray.class, "ip", ip);
		if (storage == null) {
			throw new IllegalArgumentException("No storage array registered at " + ip);
		}
		StorageArrayUtil.setStorageArray(storage);
		logger.info("Current storage array: {}", ip);
	}

	private static String readIp(String message) {
		JsonNode ip = null;
		if (message != null) {
			try {
				ip = MAPPER.readTree(message).get("ip");
			} catch (JsonProcessingException e) {
				logger.error("Storage array message is not JSON: {}", message);
			}
		}
		if (ip == null || !ip.isTextual() || ip.asText().isEmpty()) {
			throw new IllegalArgumentException("The message names no storage array ip");
		}
		return ip.asText();
	}
}
