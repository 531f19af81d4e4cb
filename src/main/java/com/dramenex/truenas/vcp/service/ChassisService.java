package com.dramenex.truenas.vcp.service;

import com.dramenex.truenas.vcp.to.ChassisInfo;

/**
 * Checks of storage arrays that are not registered yet.
 */
public interface ChassisService {

	/**
	 * Connects and logs into the storage array described by the chassis information.
	 *
	 * @return whether the login succeeded
	 */
	boolean testConnection(ChassisInfo chassisInfo);
}
