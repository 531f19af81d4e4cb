package com.dramenex.truenas.vcp.service;

/**
 * Selects the storage array that the /iscsi, /snapshots and /task routes work on.
 */
public interface ContextSwitchService {

	/**
	 * Makes the registered storage array at the address in the message the current one.
	 *
	 * @param message JSON of a storage array, with at least its {@code ip}
	 */
	void changeStorage(String message);
}
