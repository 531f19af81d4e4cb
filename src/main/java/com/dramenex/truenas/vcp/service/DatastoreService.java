package com.dramenex.truenas.vcp.service;

import com.dramenex.truenas.vcp.dto.ServiceStatus;
import com.dramenex.truenas.vcp.exception.PluginException;
import com.dramenex.truenas.vcp.exception.StorageException;
import com.dramenex.truenas.vcp.to.DatastoreView;
import com.dramenex.truenas.vcp.to.FCPort;
import com.dramenex.truenas.vcp.to.NFSDatastoreParams;
import com.dramenex.truenas.vcp.to.StorageArray;
import com.dramenex.truenas.vcp.to.Target;
import com.dramenex.truenas.vcp.to.VMFSDatastoreParams;
import com.dramenex.truenas.vcp.to.VmwareContext;

import java.util.List;

/**
 * NFS and VMFS datastores backed by a storage array: their parameters, creation, extension and
 * removal, and the storage-side details they need.
 */
public interface DatastoreService {

	/**
	 * @return the iSCSI portal addresses of the storage array at the given ip
	 */
	List<String> getInterfaces(String ip);

	/**
	 * @return JSON of the vCenter inventory under the context
	 */
	String getInventoryDetails(VmwareContext context) throws PluginException;

	/**
	 * @return the NFS datastore parameters for the storage array at the given ip
	 */
	NFSDatastoreParams getNFSShareDetails(String ip);

	boolean createNFSDatastore(NFSDatastoreParams datastore, String ip);

	/**
	 * @return the VMFS datastore parameters for the storage array at the given ip
	 */
	VMFSDatastoreParams getVMFSDsInputParams(String ip);

	boolean createVMFSDatastore(VMFSDatastoreParams datastore, String ip);

	/**
	 * @return the NFS and iSCSI service status of the storage array
	 */
	ServiceStatus getServiceStatus(StorageArray storage) throws StorageException;

	boolean deleteVmfsDatastore(VMFSDatastoreParams datastore, String ip);

	boolean deleteNfsDatastore(NFSDatastoreParams datastore, String ip);

	boolean updateVmfsDatastore(VMFSDatastoreParams datastore, String ip);

	/**
	 * @return the datastores under the context that the storage array backs
	 */
	List<DatastoreView> getDatastores(VmwareContext context, StorageArray storage) throws PluginException;

	/**
	 * @return the hosts under the context
	 */
	List<String> getHostDetails(VmwareContext context) throws PluginException;

	/**
	 * @return the Fibre Channel ports of the storage array
	 */
	List<FCPort> getFCPorts(VmwareContext context, StorageArray storage) throws StorageException;

	/**
	 * @return the iSCSI target that serves the named datastore, or null
	 */
	Target findTargetForDatastore(StorageArray storageArray, String ds) throws StorageException;
}
