package com.dramenex.truenas.vcp.service;

import com.dramenex.truenas.vcp.dto.ServiceStatus;
import com.dramenex.truenas.vcp.to.Settings;

import java.rmi.RemoteException;

/**
 * Operations behind the /services routes: datastores, storage arrays and plug-in settings, each
 * answered as JSON text or a plain value for the UI.
 */
public interface UIService {

	/**
	 * @return JSON of the NFS share parameters for the storage array at the given ip
	 */
	String getNFSDetails(String ip);

	/**
	 * @return JSON of the VMFS datastore parameters for the storage array at the given ip
	 */
	String getVMFSDetails(String ip);

	/**
	 * @return JSON of the vCenter inventory
	 */
	String getInventory();

	/**
	 * Creates an NFS datastore from the JSON parameters in the message.
	 */
	boolean createNFSShare(String message, String ip);

	/**
	 * Creates a VMFS datastore from the JSON parameters in the message.
	 */
	boolean createVMFSShare(String message, String ip);

	/**
	 * @return JSON of the datastores backed by the storage array at the given ip
	 */
	String datastorelist(String ip);

	/**
	 * @return JSON of the Fibre Channel ports of the storage array at the given ip
	 */
	String getFCPortList(String ip);

	/**
	 * Removes the named datastore from its hosts and from the storage array.
	 */
	void deleteDatastore(String dsName, String ip) throws RemoteException;

	/**
	 * @return JSON of the discovered device for the given ip
	 */
	String getStorageArray(String ip);

	/**
	 * Extends a VMFS datastore from the JSON parameters in the message.
	 */
	boolean updateVMFSShare(String message, String ip);

	/**
	 * @return the NFS and iSCSI service status of the storage array at the given ip
	 */
	ServiceStatus getServiceStatus(String ip);

	/**
	 * @return JSON of every registered storage array
	 */
	String getListTrueNAS();

	/**
	 * @return JSON of the plug-in settings
	 */
	String settingsDef();

	/**
	 * Stores the vCenter address and credentials and the plug-in settings.
	 */
	void updateSettings(Settings settings);
}
