package com.dramenex.truenas.vcp.service;

import com.dramenex.truenas.vcp.exception.StorageException;
import com.dramenex.truenas.vcp.to.Device;
import com.dramenex.truenas.vcp.to.StorageArray;
import com.dramenex.truenas.vcp.to.VmwareContext;

import java.util.List;

/**
 * Registered storage arrays seen as devices.
 */
public interface DeviceService {

	/**
	 * @param ip the storage array's address, or null for every registered array
	 * @return the devices visible from the context
	 */
	List<Device> getDiscoveredDevices(VmwareContext context, String ip) throws StorageException;

	/**
	 * Registers the storage array, or updates the registration at the same address.
	 *
	 * @return whether the array was found and stored
	 */
	boolean discoverDevice(StorageArray storage) throws StorageException;
}
