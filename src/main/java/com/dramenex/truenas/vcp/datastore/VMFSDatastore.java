/*
 * Creates, grows and removes a VMFS datastore backed by a TrueNAS zvol that is exported over iSCSI
 * or FC, working on the vCenter hosts and on the storage array through the connector. Creation
 * adds the array as a target on each host, then builds the portal, initiator group, target, zvol,
 * extent and target-to-extent mapping on the array, and finally formats the matching disk as VMFS
 * on the hosts. Each storage step records its ids in the shared datastore status, and rollback and
 * delete read those ids back so that they remove only what was recorded. Update resizes the zvol,
 * rewrites the extent comment and expands the datastore, retrying with rescans. Progress and
 * failure messages go through the inherited task and msgArgs, and an ALUA pair arrives as one data
 * path string of the form "a/b".
 */
package com.dramenex.truenas.vcp.datastore;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.dramenex.truenas.vcp.exception.PluginException;
import com.dramenex.truenas.vcp.exception.StorageException;
import com.dramenex.truenas.vcp.storage.StorageConnector;
import com.dramenex.truenas.vcp.to.AbstractDatastoreParams;
import com.dramenex.truenas.vcp.to.Dataset;
import com.dramenex.truenas.vcp.to.Extent;
import com.dramenex.truenas.vcp.to.FCPort;
import com.dramenex.truenas.vcp.to.HostInitiator;
import com.dramenex.truenas.vcp.to.Portal;
import com.dramenex.truenas.vcp.to.Services;
import com.dramenex.truenas.vcp.to.StorageArray;
import com.dramenex.truenas.vcp.to.Target;
import com.dramenex.truenas.vcp.to.TargetToExt;
import com.dramenex.truenas.vcp.to.VMFSDatastoreParams;
import com.dramenex.truenas.vcp.util.Constants;
import com.dramenex.truenas.vcp.util.VCPUtilities;
import com.dramenex.truenas.vcp.vi.VCenterHostUtil;
import com.vmware.vim25.DuplicateName;
import com.vmware.vim25.HostConfigFault;
import com.vmware.vim25.HostInternetScsiHbaStaticTarget;
import com.vmware.vim25.HostScsiDisk;
import com.vmware.vim25.InvalidProperty;
import com.vmware.vim25.LocalizableMessage;
import com.vmware.vim25.NotFound;
import com.vmware.vim25.PlatformConfigFault;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.VmfsDatastoreCreateSpec;
import com.vmware.vim25.VmfsDatastoreExpandSpec;
import com.vmware.vim25.VmfsDatastoreOption;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.HostDatastoreSystem;
import com.vmware.vim25.mo.HostStorageSystem;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ServiceInstance;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class contains method implementation for VMFS datastore creation and cleanup.
 *
 */
public class VMFSDatastore extends AbstractDatastore {
	
	private static final Logger logger = LogManager.getLogger(VMFSDatastore.class);

	/**
	 * Passes the connector and service instance to the base class, which also supplies the task,
	 * dsStatus and msgArgs used throughout this class.
	 */
	public VMFSDatastore(StorageConnector connector, ServiceInstance si) {
		super(connector, si);
	}
	
	/**
	 * The three overrides cast the generic parameters to VMFSDatastoreParams, so callers must pass
	 * that subtype or the cast throws ClassCastException.
	 */
	@Override
	boolean createDatastore(AbstractDatastoreParams param, StorageArray storage) {
		return createVMFSDatastore((VMFSDatastoreParams)param, storage);
	}
	
	@Override
	boolean updateDatastore(AbstractDatastoreParams param, StorageArray storage) {
		return updateVMFSDatastore((VMFSDatastoreParams)param, storage);
	}

	@Override
	void deleteDatastore(AbstractDatastoreParams param, StorageArray storage) throws StorageException {
		deleteVMFSDatastore((VMFSDatastoreParams)param, storage, false);
	}
	
	/**
	 * Runs the whole creation in a fixed order: FQDNs for ALUA, targets on hosts, storage objects,
	 * HBA rescans, static targets, the VMFS format and a final VMFS rescan. A failure after the
	 * host targets are added triggers VMFSDatastoreRollback. The success status is set inside
	 * createVCVMFSDatastore, so this method sets only failure statuses itself. An FQDN failure
	 * returns before anything has been created, so no rollback runs on that path.
	 */
	private boolean createVMFSDatastore(VMFSDatastoreParams param, StorageArray storage){
		
		logger.debug("Start with Input Parameter received from UI: "+param);
		
		List<HostSystem> hostList;
		
		try {
			String dataPathIP = param.getDataPathIP();
			// A "/" in the data path marks an ALUA pair such as "a/b", and host names for both
			// controllers are then needed before targets are added.
			if (dataPathIP.contains("/")) {
				logger.debug("Parsing FQDN because ALUA IP {} is in use", dataPathIP);
				// Check if errors occurred when parsing FQDNs
				if (!setFQDNs(param, storage)) {
					task.setTaskStatusToFail(Constants.TASK_MSG_ERROR_CREATE_VMFS_ADD_TARGET_TO_HOST, msgArgs);
					return false;
				}
			}

			//Adding Static target to selected HOST
			hostList = VCenterHostUtil.getHostSystems(param.getHostList(), si);
			// mapStorageToHost also stores the per-host config details in dsStatus, and the later
			// storage steps and HBA rescans read them from there.
			if(!mapStorageToHost(hostList, dataPathIP, param.getFQDN(), param.getFcPort())){
				logger.error("Error while adding iSCSI target to selected Host(s)");
				VMFSDatastoreRollback(param, storage);
				return false;
			}

			// The progress value is a percentage of the task, and the storage steps continue from
			// 30 to 60.
			task.updateTaskStaus(20);	
			//Creating Zvol, Portal, Initiator and Target on truenas storage.
			if(!mapHostToStorage(hostList, param, storage)){
				// Failure occurred, but the task status should already be set
				logger.error("Failed to map Host with storage");
				VMFSDatastoreRollback(param, storage);
				return false;
			}
			
			// getHostList rescans each host's HBA and keeps only hosts that have a device and a
			// successful rescan, so the VMFS format is attempted only on those hosts.
			List<HostConfigDetails> hostDetailList = dsStatus.getHostConfigDetails();
			hostList = getHostList(hostDetailList);

			// Static targets are built from the target name that addTargetOnStorage recorded, so
			// this step has to follow mapHostToStorage.
			if (dataPathIP.contains("/")) {
				createStaticTargets(storage, hostDetailList, dataPathIP);
			}
			
			//Creating VMFS Datastore on vCenter.
			if(!createVCVMFSDatastore(hostList, param)){
				VMFSDatastoreRollback(param, storage);
				return false;
			}

			// Rescans VMFS only on hosts that have a host object and a non-empty device. Hosts
			// that failed the HBA rescan still appear in hostDetailList.
			for (HostConfigDetails hostDetail : hostDetailList) {
				logger.debug("VMFS rescan for host {}", hostDetail.getHostName());
				HostSystem hs = hostDetail.getHost();
				if (hs != null && hostDetail.getDevice() != null && !hostDetail.getDevice().isEmpty()) {
					VCenterHostUtil.rescanVMFS(hs);
				}
			}

		} catch (Exception e) {
			logger.error("Failed to VMFS, rolling back", e);
			VMFSDatastoreRollback(param, storage);
			task.setTaskStatusToFail(Constants.TASK_MSG_ERROR_CREATE_VMFS_PLEASE_TRY_LATER, msgArgs);
			return false;
		}
		logger.trace("End");
		return true;
	}
	
	/**
	 * Grows an existing datastore: it re-adds host targets if needed, sets the new zvol size,
	 * finds the extent by datastore name, rewrites its comment, and then expands the VMFS volume
	 * on the hosts. Only the host-target step rolls back on failure. Later failures set a task
	 * status and return false without undoing anything.
	 */
	private boolean updateVMFSDatastore(VMFSDatastoreParams param, StorageArray storage){
		logger.trace("Start");
		task.updateTaskStaus(30);
		
		List<HostSystem> hostList;
		
		try {
			//Adding Static target to selected HOST
			hostList = VCenterHostUtil.getHostSystems(param.getHostList(), si);

			// Check if ALUA is in use and parse appropriate FQDNs
			String dataPathIP = param.getDataPathIP();
			if (dataPathIP.contains("/")) {
				logger.debug("Parsing FQDN because ALUA IP {} is in use", dataPathIP);
				// Check if errors occurred when parsing FQDNs
				if (!setFQDNs(param, storage)) {
					task.setTaskStatusToFail(Constants.TASK_MSG_ERROR_CREATE_VMFS_ADD_TARGET_TO_HOST, msgArgs);
					return false;
				}
			}

			// On failure the rollback deletes only the objects whose ids are recorded in the
			// datastore status at that point.
			if (!mapStorageToHost(hostList, param.getDataPathIP(), param.getFQDN(), param.getFcPort())) {
				logger.error("Error while adding iSCSI target to selected Host(s)");
				VMFSDatastoreRollback(param, storage);
				return false;
			}
			
			task.updateTaskStaus(40);
			//Update Zvol
			if(!updateZvol(param, storage)){
				logger.error("Failed to update zvol on TrueNAS storage array");
				task.setTaskStatusToFail(Constants.TASK_MSG_ERROR_UPDATE_VMFS_UPDATE_ZVOL, msgArgs);
				return false;
			}
			
			task.updateTaskStaus(60);
			//Update Extent
			int extentId = findExtentId(param, storage);
			// An extent id of 0 means no extent matched the datastore name. Short-circuit
			// evaluation skips updateExtent in that case, and a null response from the update also
			// counts as failure.
			if(extentId==0 || updateExtent(storage, extentId)==null){
				logger.error("Failed to update extent on TrueNAS storage array");
				task.setTaskStatusToFail(Constants.TASK_MSG_ERROR_UPDATE_VMFS_EXTEND_DATASTORE, msgArgs);
				return false;
			}
			
			task.updateTaskStaus(70);
			//Expanding Datastore
			if(!updateVCDatastore(hostList, param.getDatastoreName(), extentId, storage)){
				logger.error("Failed to expand datastore.");
				task.setTaskStatusToFail(Constants.TASK_MSG_ERROR_UPDATE_VMFS_EXTEND_DATASTORE, msgArgs);
				return false;
			}
			
		} catch (Exception e) {
			task.setTaskStatusToFail(Constants.TASK_MSG_ERROR_UPDATE_VMFS_UPDATE_ZVOL, msgArgs);
			logger.error("Error occured while updating zvol on TrueNAS storage array", e);
			return false;			
		}
		task.setTaskStatusToSuccess(Constants.TASK_VMFS_UPDATE_SUCCESS, msgArgs);
		logger.trace("End");
		return true;
	}	
	
	/**
	 * Builds one HostConfigDetails per host with the data path, FQDNs and host object, and adds
	 * the iSCSI target to a host when it is not already present. A host whose target add fails is
	 * left out. The method fails only when no host ends up in the list, and on success the list
	 * replaces the host config details in dsStatus.
	 */
	private boolean mapStorageToHost(List<HostSystem> hostList, String dataPathIP, String[] fqdn, FCPort fcPort) {
		logger.trace("Start");
		List<HostConfigDetails> hostConfigList = new ArrayList<>();
		for(HostSystem host : hostList){
			HostConfigDetails hsConfig = new HostConfigDetails();
			hsConfig.setHostName(host.getName());
			// Verify that our FQDNs are valid and set them on the host config if true
			if (fqdn != null && fqdn.length > 0){
				hsConfig.setFQDN(fqdn);
			}
			hsConfig.setAddress(dataPathIP);
			hsConfig.setHost(host);
			
			boolean targetAlreadyAdded;
			// With no data path there is nothing to look up, so the host is treated as already
			// having its target and no target is added.
			if(dataPathIP!=null)
				targetAlreadyAdded = VCenterHostUtil.isTargetAddedToHost(hsConfig, fcPort);
			else
				targetAlreadyAdded = true;
			
			hsConfig.setTargetAlreadyPresent(targetAlreadyAdded);
			
			if(targetAlreadyAdded){
				logger.info("Target IP {} is already present on host {}", dataPathIP, host.getName());
				hostConfigList.add(hsConfig);
			}
			else{
				if (VCenterHostUtil.addIscsiHBATarget(hsConfig, fcPort)) {
					logger.info("Target IP {} is successfully added on host {}", dataPathIP, host.getName());
					hostConfigList.add(hsConfig);
				}
			}
		}
		if(!hostConfigList.isEmpty()) {
			dsStatus.setHostConfigDetails(hostConfigList);
		} else {
			logger.error("Error while adding iSCSI taget to selected Host(s)");
			task.setTaskStatusToFail(Constants.TASK_MSG_ERROR_CREATE_VMFS_ADD_TARGET_TO_HOST, msgArgs);
			logger.error("Failed to add the iSCSI target into Host");
			return false;
		}
		logger.trace("End");
		return true;
	}
	
	/**
	 * Creates the storage-side objects in dependency order. The portal and initiator ids feed the
	 * target, the zvol name feeds the extent's disk path, and the extent and target ids feed the
	 * mapping. Failures set a specific task message and return false. PluginException from the
	 * helpers is caught here, while StorageException is declared and propagates to the caller.
	 */
	private boolean mapHostToStorage(List<HostSystem> hostList, VMFSDatastoreParams param, StorageArray storage) throws StorageException {
		logger.trace("Start");
		try{
			logger.debug("hostList size: "+hostList.size());
			logger.debug("getDataPathIP: "+param.getDataPathIP());
			
			// The portal step also resolves an ALUA pair to a single address before creating or
			// reusing a portal.
			if(!createPortalOnStorage(storage, param.getDataPathIP())){
				logger.error("Failed to create Portal on TrueNAS storage array");
				task.setTaskStatusToFail(Constants.TASK_MSG_ERROR_CREATE_VMFS_CREATE_PORTAL, msgArgs);
				return false;
			}
			
			task.updateTaskStaus(30);
			logger.debug("addInitiatorOnStorage: "+hostList);
			if(!addInitiatorOnStorage(storage, hostList)){
				logger.error("Failed to add initiator on TrueNAS storage array");
				task.setTaskStatusToFail(Constants.TASK_MSG_ERROR_CREATE_VMFS_ADD_INITIATOR, msgArgs);
				return false;
			}

			task.updateTaskStaus(40);
			// Get FC port for targets
			FCPort fcPort = param.getFcPort();

			logger.debug("getDatastoreName: "+param.getDatastoreName());
			
			if(!addTargetOnStorage(storage, fcPort)){
				logger.error("Failed to create Target on TrueNAS storage array");
				task.setTaskStatusToFail(Constants.TASK_MSG_ERROR_CREATE_VMFS_CREATE_TARGET, msgArgs);
				return false;
			}
			task.updateTaskStaus(50);
			// A cloned datastore skips zvol creation, and the later steps expect the zvol named
			// below to exist already.
			if(!param.isCloned() && !createZvol(param, storage)){
				logger.error("Failed to create zvol on TrueNAS storage array");
				task.setTaskStatusToFail(Constants.TASK_MSG_ERROR_CREATE_VMFS_CREATE_ZVOL, msgArgs);
				return false;
			}
			// The zvol name is recorded from the volume name, less a leading "/mnt/", even when the
			// datastore is cloned and createZvol was skipped. addExtentOnStorage builds the disk
			// path from this value, and deleteVMFSDatastore deletes it whenever both names are set.
			getDatastoreStatus().setzVolName(param.getVolumeName().replaceFirst("^/mnt/", "")+"/"+param.getDatastoreName());
			getDatastoreStatus().setVolumeName(param.getVolumeName());
			getDatastoreStatus().setDataPathIP(param.getDataPathIP());
			getDatastoreStatus().setVmfsVersion(param.getVmfsVersion());
			logger.debug(getDatastoreStatus());
			// The extent response also supplies the NAA id that createVCVMFSDatastore later uses
			// to pick the disk on each host.
			if(!addExtentOnStorage(storage, param)){
				logger.error("Failed to create Extent on TrueNAS storage array");
				task.setTaskStatusToFail(Constants.TASK_MSG_ERROR_CREATE_VMFS_CREATE_EXTENT, msgArgs);
				return false;
			}
			task.updateTaskStaus(60);
			if(!addTargetTOExtOnStorage(storage)){
				logger.error("Failed to associate Extent with Target on TrueNAS storage array");
				task.setTaskStatusToFail(Constants.TASK_MSG_ERROR_CREATE_VMFS_ASSOCIATE_EXTENT, msgArgs);
				return false;
			}
			
			// Update FC port with target if necessary
			if (fcPort != null) {
				ObjectMapper mapper = new ObjectMapper();
				ObjectNode root = mapper.createObjectNode();
				if (storage.usesJsonRpc()) {
					root.put(
						"target_id",
						mapper.convertValue(getDatastoreStatus().getTargetId(), Long.class)
					);
					root.put(
						"port",
						mapper.convertValue(fcPort.getPort(), String.class)
					);
				} else {
					root.put(
						"target",
						mapper.convertValue(getDatastoreStatus().getTargetId(), Long.class)
					);
					root.put("mode", mapper.convertValue("TARGET", String.class));
				}
				
				connector.call(storage, Constants.WS_FCPORT_UPDATE, new Object[] {fcPort.getId(), root}, Void.class);
				logger.info("Successfully updated FC port.");
			}
		} catch (PluginException e) {
			logger.error("Failed to configure Storage for Datastore creation", e);
			if(e.getErrorMessage() != null) {
				msgArgs.put(Constants.ERROR_MSG_ON_TASK, e.getErrorMessage());
			}
			task.setTaskStatusToFail(e.getMessage(), msgArgs);
			return false;
		}
		logger.trace("End");
		return true;
	}
	
	/**
	 * Creates the VMFS datastore on vCenter for the given hosts.
	 * @param hostList
	 * @param param
	 * @return
	 * @throws PluginException
	 */
	private boolean createVCVMFSDatastore(List<HostSystem> hostList, VMFSDatastoreParams param) throws PluginException {
		// For each host it lists the disks free for VMFS, rescans the HBAs and VMFS, and picks the
		// disk whose canonical name contains the extent's NAA id. It then builds a create spec
		// with retries, sets the name and VMFS version, and creates the datastore. count counts
		// the datastores created. It returns false only when no spec can be built, throws
		// PluginException on vSphere faults or when nothing was created, and otherwise marks the
		// task successful.
		task.updateTaskStaus(80);
		logger.trace("Start");

		int count = 0;
		for (HostSystem host : hostList) { 
			try {
				// A null list skips only this host, and the remaining hosts are still tried.
				HostScsiDisk[] disks = host.getHostDatastoreSystem().queryAvailableDisksForVmfs(null);
				if(disks == null){
					logger.warn("No disks found for VMFS creation. Invalid HBA?");
					continue;
				}
				HostDatastoreSystem hostDatastoreSystem = host.getHostDatastoreSystem();
				HostStorageSystem hss = host.getHostStorageSystem();
				hss.rescanAllHba();
				hss.rescanVmfs();
				
				for (HostScsiDisk hScsiDisk : disks) {
					// substring(2) drops the first two characters of the stored NAA id, and the
					// disk matches when its canonical name contains the rest.
					if(hScsiDisk.getCanonicalName().contains(getDatastoreStatus().getExtend_naaId().substring(2))){
						VmfsDatastoreCreateSpec spec = getVmfsCreateSpec(hostDatastoreSystem, hss, hScsiDisk.getDevicePath(), 0);
						if (spec == null) {
							logger.warn("Failed to generate spec for disk {}", hScsiDisk.getCanonicalName());
							return false;
						}
						
						task.updateTaskStaus(90);

						// Append a counter to keep the datastore name unique across hosts
						String dsName = param.getDatastoreName() + (count > 0 ? String.valueOf(count) : "");
						spec.getVmfs().setVolumeName(dsName);
						
						// Ensure that the selected VMFS version is set on the spec
						spec.getVmfs().setMajorVersion(param.getVmfsVersion());
						logger.info("Creating datastore with VMFS version {}", param.getVmfsVersion());
						task.updateTaskStaus(95);
						Datastore datastore = hostDatastoreSystem.createVmfsDatastore(spec);

						if (datastore != null) {
							logger.info("VMFS datastore {} created successfully", param.getDatastoreName());
							count++;
							// The break leaves the disk loop once this host has its datastore, so
							// at most one datastore is created per host.
							break;
						} else {
    						// A null result records the name in msgArgs, and the loop goes on to
    						// check the remaining disks of this host.
    						logger.error("Failed to create datastore {}", param.getDatastoreName());
    						msgArgs.put("name", param.getDatastoreName());
    					}
					}
				}
			} catch (HostConfigFault e){
				String msg = "Failed to create VMFS datastore " + param.getDatastoreName() + " - Invalid Host Config";
				// Log the platform-specific text when the fault is a PlatformConfigFault
				if(e instanceof PlatformConfigFault) {
					PlatformConfigFault ep = (PlatformConfigFault)e;
					logger.error(ep.getText());
				}
				if(e.getFaultCause() != null){
					msg += " caused by " + e.getFaultCause().getLocalizedMessage();
				}
				logger.error(msg, e);
				if(e.getFaultMessage() != null) {
					for(LocalizableMessage message : e.getFaultMessage()) {
						logger.error(message.getKey() + " " + message.getMessage());
					}
				}
				throw new PluginException(Constants.TASK_MSG_ERROR_CREATE_VMFS_PLEASE_TRY_LATER);
			} catch (DuplicateName e){
				logger.error("Failed to create VMFS datastore " + param.getDatastoreName() + " - Duplicate Name", e);
				throw new PluginException(Constants.TASK_MSG_ERROR_CREATE_VMFS_PLEASE_TRY_LATER);
			} catch (RuntimeFault e){
				logger.error("Failed to create VMFS datastore " + param.getDatastoreName() + " - Runtime Fault", e);
				throw new PluginException(Constants.TASK_MSG_ERROR_CREATE_VMFS_PLEASE_TRY_LATER);
			} catch (RemoteException e){
				logger.error("Failed to create VMFS datastore " + param.getDatastoreName() + " - Remote Error", e);
				throw new PluginException(Constants.TASK_MSG_ERROR_CREATE_VMFS_PLEASE_TRY_LATER);
			}
		}

		// A zero count means no host had a matching disk or every create call returned null.
		if (count == 0) {
			logger.error("Failed to create VMFS datastore " + param.getDatastoreName() + " - No targets reachable");
			throw new PluginException(Constants.TASK_MSG_ERROR_CREATE_VMFS_PLEASE_TRY_LATER);
		}

		task.setTaskStatusToSuccess(Constants.TASK_VMFS_SUCCESS, msgArgs);
		logger.trace("End");
		return true;
	}
	
	/**
	 * This method will create new Portal OR get already available portal with same ip address.
	 * This method stores the portal id in the datastore status.
	 * 
	 * @param storage
	 * @param dataPathIP
	 * @return
	 * @throws PluginException
	 * @throws StorageException 
	 */
	private boolean createPortalOnStorage(StorageArray storage, String dataPathIP) throws PluginException, StorageException{
		// Resolves the data path to one address, then reuses a portal that already listens on it
		// or creates a new one. A reused portal's id goes into the existing-portal slot, which
		// deletion never removes, and a new portal's id goes into the portal slot. It returns
		// false only when creation returns null and throws PluginException when the address cannot
		// be resolved.
		logger.debug("Checking if portal is already present");
		
		// Handle ALUA case: if given IP contains "/", we need to find which IP is currently serving iSCSI
		if (dataPathIP.contains("/")) {
			// For pair "a/b": if the listen choices contain key "a", "a" is used. Otherwise, if
			// some entry maps key "v" to the whole string "a/b", "v" is used. If neither holds, it
			// falls back to "a".
			String[] aluaIPs = dataPathIP.split("/");
			
			// Query storage for current listen_ip_choices to find which IP is currently serving iSCSI
			@SuppressWarnings("unchecked")
			HashMap<String, String> networkInterfaces = connector.call(storage, Constants.WS_ISCSI_PORTAL_LISTEN_IP_CHOICES, null, HashMap.class);
			
			logger.debug("ALUA IP {}, listen_ip_choices: {}", dataPathIP, networkInterfaces);
			
			// Look for the IP that's currently available (listed as a choice)
			if (!networkInterfaces.containsKey(aluaIPs[0])) {
				for (Map.Entry<String, String> entry : networkInterfaces.entrySet()) {
					if (dataPathIP.equals(entry.getValue())) {
						dataPathIP = entry.getKey();
						logger.info("Found VIP {} for ALUA pair {}", dataPathIP, entry.getValue());
						break;
					}
				}
				
				// No VIP was found, so this will be left over from the previous block
				if(dataPathIP.contains("/")) {
					dataPathIP = aluaIPs[0];
					logger.warn("No VIP found for ALUA pair, using first IP: {}", dataPathIP);
				}
			} else {
				dataPathIP = aluaIPs[0];
				logger.info("Using VIP {} from ALUA pair for portal creation", dataPathIP);
			}
		}
		
		InetAddress addr;
		try {
			// A host name resolves to its address here, and a name that cannot be resolved aborts
			// portal creation with PluginException.
			addr = InetAddress.getByName(dataPathIP);
		} catch (UnknownHostException e) {
			logger.error("Failed to find IP for host", e);
			throw new PluginException(Constants.TASK_MSG_ERROR_CREATE_VMFS_CREATE_PORTAL);
		}
		
		// Get the original IP string if it's IPv6, otherwise use resolved address
		String originalIp = dataPathIP;
		String resolvedIp = addr.getHostAddress();
		
		// Preserve IPv6 addresses in their original format if they match
		// DNS resolution might normalize IPv6 differently (e.g., expanding :: notation)
		if (originalIp.contains(":") && resolvedIp.contains(":")) {
			// Both contain colons (IPv6) - prefer original format
			dataPathIP = originalIp;
			logger.debug("Preserving original IPv6 format: {} (resolved: {})", originalIp, resolvedIp);
		} else {
			// Use resolved address for IPv4 or if format differs significantly
			dataPathIP = resolvedIp;
		}
		
		// A null portal list is only logged, and the method goes on to create a new portal.
		Portal portals[] = getPortal(storage);
		
		if(portals!=null){
			for (Portal portal : portals) {
				String[] portalIPs = portal.getIscsi_target_portal_ips();
				for (String portalIP : portalIPs) {
					// The comparison is an exact string match, so the portal's address must be in
					// the same text form as the resolved or preserved address.
					if(dataPathIP.equals(portalIP)){
						getDatastoreStatus().setExistingPortalId(portal.getId());
						logger.info("Portal {} with storage IP {} is already present", portal.getId(), dataPathIP);
						logger.trace("End");
						return true;
					}
				}			
			}
		} else {
			logger.warn("Failed to get portal details from storage appliance");
		}
		
		Portal portal = addPortal(storage, dataPathIP);
		if(portal!=null){
			getDatastoreStatus().setPortalId(portal.getId());
		} else {
			logger.warn("Failed to create portal on storage array");
			return false;
		}
		logger.trace("End");
		return true;
	}
		
	/**
	 * Reuses an initiator group on the array whose IQNs equal the IQNs collected in the host
	 * configs, storing its id as the existing initiator. Otherwise it creates a group from the
	 * IQNs that vCenter reports for each host and stores the new id. It returns false when the
	 * created id is 0, and PluginException from creation is rethrown with the add-initiator
	 * message.
	 */
	private boolean addInitiatorOnStorage(StorageArray storage,
			List<HostSystem> hostList) throws PluginException, StorageException {
		logger.trace("Start");
		try{
			List<HostConfigDetails> hsConfigDetails = dsStatus.getHostConfigDetails();
			
			List<String> initiatorFromHost = new java.util.ArrayList<>();
			/*Get iqn from the host configs.*/
			for (HostConfigDetails hostConfig : hsConfigDetails) {
				if(hostConfig.getIqn()!=null){
					initiatorFromHost.add(hostConfig.getIqn());
				}
			}
			
			HostInitiator[] initiators = getInitiator(storage);
			// Each group gets a fresh list because isIqnSame removes entries from the list passed
			// as its first argument.
			for (HostInitiator hostInititor : initiators) {
				List<String> initiatorFromStorage = new java.util.ArrayList<>();
				List<String> initiatorIqns = hostInititor.getInitiators();
				if(initiatorIqns != null) {
					initiatorFromStorage.addAll(initiatorIqns);
				}
				
				boolean isIqnsPresent = isIqnSame(initiatorFromStorage, initiatorFromHost);
				if(isIqnsPresent){
					getDatastoreStatus().setExistingInitiatorId(hostInititor.getId());
					logger.debug("Host initiator already mapped on TrueNAS with IP: " + storage.getIp());
					logger.trace("End");
					return true;
				}
			}
			logger.debug("Adding Initiator");

			/*Concat iqn of all hosts*/
			List<String> iqnList = new java.util.ArrayList<>();
			// The new group lists every IQN of every host, taken from vCenter rather than from the
			// host configs.
			for(HostSystem host: hostList){
				iqnList.addAll(VCenterHostUtil.getHostIscsiIqn(host));
			}

			int id = addInitiator(storage, iqnList);	
			if(id != 0){
				getDatastoreStatus().setInitiatorId(id);
				logger.trace("End");
				return true;
			}
		} catch (PluginException e) {
				logger.error("Failed to add Initiator on TrueNAS array: " + storage.getId(), e);
				throw new PluginException(Constants.TASK_MSG_ERROR_CREATE_VMFS_ADD_INITIATOR);
		}
		logger.debug("Initiator not added on storage array.");
		return false;
	}

	/**
	 * Creates a target named "vcenter-" plus the current epoch milliseconds, in iSCSI mode or FC
	 * mode when an FC port is given. The target is linked to one group of portal and initiator
	 * ids, and a reused id is preferred over a newly created one. On success the target id and
	 * name are recorded, and the name later forms the static target's iSCSI name. A zero portal or
	 * initiator id returns false before any call is made.
	 */
	private boolean addTargetOnStorage(StorageArray storage, FCPort fcPort) throws PluginException{
		
		long ts = new Date().getTime();
		String targetName = "vcenter-" + ts;

		logger.debug("Start with targetName = " + targetName);
		
		int portalId;
		if(getDatastoreStatus().getExistingPortalId()!=0){
			portalId = getDatastoreStatus().getExistingPortalId();
		} else if (getDatastoreStatus().getPortalId()!=0){
			portalId = getDatastoreStatus().getPortalId();
		} else {
			logger.error("Portal ID not found (0) when creating target");
			return false;
		}
		
		int initiatorId;
		if(getDatastoreStatus().getExistingInitiatorId()!=0){
			initiatorId = getDatastoreStatus().getExistingInitiatorId();
		} else if(getDatastoreStatus().getInitiatorId()!=0) {
			initiatorId = getDatastoreStatus().getInitiatorId();
		} else {
			logger.error("Initiator ID not found (0) when creating target");
			return false;
		}
		
		String mode = "ISCSI";
		
		if(fcPort != null) {
			mode = "FC";
		}
		
		// The payload has the shape {"name":..., "mode":..., "groups":[{"portal":...,
		// "initiator":...}]}.
		ObjectMapper mapper = new ObjectMapper();
		ObjectNode root = mapper.createObjectNode();
		ObjectNode groups = mapper.createObjectNode();
		
		root.put("name", mapper.convertValue(targetName, String.class));
		root.put("mode", mapper.convertValue(mode, String.class));
		groups.put("portal", mapper.convertValue(portalId, Integer.class));
		groups.put("initiator", mapper.convertValue(initiatorId, Integer.class));
		ArrayNode groupList = root.putArray("groups");
		groupList.add(groups);		
		
		try {
			Target respTarget = connector.call(storage, Constants.WS_ISCSI_TARGET_CREATE, root, Target.class);
			
			if(respTarget != null && respTarget.getId() != 0){
				getDatastoreStatus().setTargetId(respTarget.getId());
				getDatastoreStatus().setTargetName(targetName);
				logger.debug("Successfully created Target " + respTarget + " on TrueNAS storage array " + storage.getIp());
				return true;
			} else {
				logger.error("Failed to create Target on TrueNAS storage array: " + storage.getIp());
			}
		} catch (StorageException e) {
			logger.error("Failed to create Target on TrueNAS storage array: " + storage.getId(), e);
			throw new PluginException(Constants.TASK_MSG_ERROR_CREATE_VMFS_CREATE_TARGET, e.getErrorMessage());
		}
		logger.trace("End");
		return false;		
	}
	
	// Extent
	public boolean addExtentOnStorage(StorageArray storage, VMFSDatastoreParams params) throws PluginException {			
		logger.debug("Start extent creation with input param = " + params);
		
		String dsName = params.getDatastoreName();
		
		ObjectMapper mapper = new ObjectMapper();
		ObjectNode root = mapper.createObjectNode();
		
		root.put("name", mapper.convertValue(dsName, String.class));
		String serialNumber = VCPUtilities.getUUID();
		root.put("serial", mapper.convertValue(serialNumber, String.class));
		root.put("type", mapper.convertValue(Constants.EXT_TYPE_DISK, String.class));
		String devicePath = Constants.ZVOL_PREFIX + "/" + getDatastoreStatus().getzVolName();
		
		//Remove /mnt from the path
		if(devicePath.contains("/mnt/")) {
			devicePath = devicePath.substring(5);
		}

		logger.debug("devicePath = " + devicePath);
		root.put("disk", mapper.convertValue(devicePath, String.class));

		try {
			logger.debug("Create Extent input param. Ext Detail => " + mapper.writeValueAsString(root));
			Extent respExt = connector.call(storage, Constants.WS_ISCSI_EXTENT_CREATE, root, Extent.class);
			logger.debug("Successfully created Extent " + respExt + " on TrueNAS storage array " + storage.getIp());
			
			if(respExt != null && respExt.getId() != 0){
				getDatastoreStatus().setExtentId(respExt.getId());
				getDatastoreStatus().setExtend_naaId(respExt.getNaa());
				getDatastoreStatus().setSerialNumber(respExt.getSerial());
				logger.trace("End");
				return true;
			}
		} catch (Exception e) {
			logger.error("Failed to create extent on TrueNAS storage array " + storage.getIp());
			if(!(e instanceof StorageException))
				throw new PluginException(Constants.TASK_MSG_ERROR_CREATE_VMFS_CREATE_EXTENT, "Exception");
			else
				throw new PluginException(Constants.TASK_MSG_ERROR_CREATE_VMFS_CREATE_EXTENT, ((StorageException) e).getErrorMessage());
		}
		logger.trace("End");
		return false;		
	}
	
	/**
	 * Maps the recorded extent to the recorded target as LUN 0 and stores the mapping id so that
	 * deletion can remove it. A null response or zero id returns false.
	 */
	private boolean addTargetTOExtOnStorage(StorageArray storage) throws PluginException{
		logger.trace("Start");
		
		logger.debug("Extent ID: "+ getDatastoreStatus().getExtentId());
		logger.debug("Target ID: "+ getDatastoreStatus().getTargetId());
		
		ObjectMapper mapper = new ObjectMapper();
		ObjectNode root = mapper.createObjectNode();
		
		root.put("extent", mapper.convertValue(getDatastoreStatus().getExtentId(), Integer.class));
		root.put("target", mapper.convertValue(getDatastoreStatus().getTargetId(), Integer.class));
		root.put("lunid", mapper.convertValue(0, Integer.class));
		
		try {
			logger.debug("Adding TargetToExtent = " + mapper.writeValueAsString(root));
			TargetToExt targetToExt = connector.call(storage, Constants.WS_ISCSI_TARGETEXTENT_CREATE, root, TargetToExt.class);
			
			logger.debug(targetToExt);
			if(targetToExt != null && targetToExt.getId() != 0){			
				getDatastoreStatus().setTargetToExtId(targetToExt.getId());
				logger.debug("Successfully mapped Extent with Target. End.");
				return true;
			} else {
				logger.error("Failed to create TargetToExtent");
			}
		} catch (Exception e) {
			logger.error("Failed to associate Extent with Target on TrueNAS storage array: " + storage.getIp(), e);
			if(!(e instanceof StorageException))
				throw new PluginException(Constants.TASK_MSG_ERROR_CREATE_VMFS_ASSOCIATE_EXTENT, "Exception");
			else {
				throw new PluginException(Constants.TASK_MSG_ERROR_CREATE_VMFS_ASSOCIATE_EXTENT, ((StorageException) e).getErrorMessage());
			}
		}
		logger.trace("End");
		return false;		
	}
	
	/**
	 * Queries with no filters or options, so every portal on the array is returned.
	 */
	private Portal[] getPortal(StorageArray storage) throws StorageException {
		logger.trace("Start");
		Portal[] portal = connector.query(storage, Constants.WS_ISCSI_PORTAL_QUERY, null, null, Portal[].class);
		logger.trace("End");
		return portal;
	}
	
	/**
	 * Sends {"listen":[{"ip": address}]} and returns whatever the connector returns, possibly
	 * null. Storage and other errors both become the same create-portal PluginException.
	 */
	private Portal addPortal(StorageArray storage, String dataPathIP) throws PluginException{
		logger.info("Adding portal with datapath ip {} on storage array {}", dataPathIP, storage.getIp());
		
		Map<String, List<ObjectNode>> portalMap = new HashMap<>();
		List<ObjectNode> ipList = new ArrayList<>();
		
		ObjectMapper mapper = new ObjectMapper();
		ObjectNode root = mapper.createObjectNode();
		
		root.put("ip", mapper.convertValue(dataPathIP, String.class));
		ipList.add(root);
		portalMap.put("listen",  ipList); // {"listen":[{"ip": "10.20.240.6"}]}
		
		Portal respPortal = null;
		try {
			respPortal = connector.call(storage, Constants.WS_ISCSI_PORTAL_CREATE, portalMap, Portal.class);
			logger.debug(respPortal);
		} catch (StorageException e) {
			logger.error("Failed to add Portal on TrueNAS array: API error", e);
			throw new PluginException(Constants.TASK_MSG_ERROR_CREATE_VMFS_CREATE_PORTAL);
		} catch (Exception e) {
			logger.error("Failed to add Portal on TrueNAS array: General exception", e);
			throw new PluginException(Constants.TASK_MSG_ERROR_CREATE_VMFS_CREATE_PORTAL);
			
		}
		logger.trace("End");
		return respPortal;
	}
	
	// Initiator
	private HostInitiator[] getInitiator(StorageArray storage) throws StorageException {
		logger.trace("Start");
		HostInitiator[] hostInitiator = connector.query(storage, Constants.WS_ISCSI_INITIATOR_QUERY, null, null, HostInitiator[].class);
		logger.trace("End");
		return hostInitiator;
	}
	
	/**
	 * Sends {"initiators": [...]} and returns the new group's id. A storage error adds the storage
	 * id to msgArgs and is rethrown with the fetch-initiator message.
	 */
	private int addInitiator(StorageArray storage, List<String> initiatorList) throws PluginException {
		logger.trace("Start");
		
		Map<String, List<String>> initiatorMap = new HashMap<>();
		initiatorMap.put("initiators", initiatorList);
        try{
        	
        	logger.debug("Creating initiator " + Arrays.toString(initiatorList.toArray()) + " on Storage array " + storage.getIp());
			HostInitiator respInitiator = connector.call(storage, Constants.WS_ISCSI_INITIATOR_CREATE, initiatorMap, HostInitiator.class);
			logger.trace("End");
			return respInitiator.getId();
        } catch (StorageException e) {
			logger.error("Failed to add initiator on TrueNAS storage array " + storage.getId(), e);
			msgArgs.put("storage", String.valueOf(storage.getId()));
			throw new PluginException(Constants.TASK_MSG_ERROR_CREATE_VMFS_FETCH_INITIATOR);
		} 
	}
	
	/**
	 * Runs the delete path in rollback mode, which skips progress and success updates, and logs
	 * any StorageException so that the caller's return false still follows.
	 */
	private void VMFSDatastoreRollback(VMFSDatastoreParams param, StorageArray storage){
		logger.trace("Start");
		logger.info("Mapping status: "+dsStatus);
		try {
			deleteVMFSDatastore(param, storage, true);
		} catch (StorageException e) {
			logger.error("Failed to rollback VMFS datastore changes", e);
		}
		logger.trace("End");
	}

	/**
	 * Removes the storage objects in order: portal, initiator group, target-to-extent mapping,
	 * target, extent and zvol. Each removal is guarded by a recorded id or name, so it touches
	 * only what this status holds. Reused portals and initiator groups are kept. The delete
	 * helpers only log failures, so the target lookup query is the one call that can throw
	 * StorageException here.
	 */
	private void deleteVMFSDatastore(VMFSDatastoreParams param, StorageArray storage, boolean rollback) throws StorageException {
		if(!rollback)
			task.updateTaskStaus(20);
			
		// A non-zero existing-portal id means the portal was reused, and it is left in place for
		// whoever else uses it.
		if (getDatastoreStatus().getExistingPortalId() == 0 && getDatastoreStatus().getPortalId() != 0) {
			deletePortal(storage, getDatastoreStatus().getPortalId());
		}
		
		if(!rollback)
			task.updateTaskStaus(40);
		
		if (getDatastoreStatus().getExistingInitiatorId() == 0 && getDatastoreStatus().getInitiatorId() != 0) {

			deleteInitiator(storage, getDatastoreStatus().getInitiatorId());
		}
		
		if(!rollback)
			task.updateTaskStaus(50);
		
		// Get TargetToExtent ID for deletion
		int targetToExtId = getDatastoreStatus().getTargetToExtId();
		int targetId = getDatastoreStatus().getTargetId();
		
		// Without a recorded mapping id, the mapping is found by target id, and when none is found
		// the mapping step is skipped.
		if (targetToExtId != 0) {
			deleteTargetToExtAssociation(storage, targetToExtId);
		} else if (targetId != 0) {
			// If we don't have the targettoextent ID, query for it
			targetToExtId = findTargetToExtentId(storage, targetId);
			if (targetToExtId != 0) {
				deleteTargetToExtAssociation(storage, targetToExtId);
			}
		}

		if (!rollback) {
			task.updateTaskStaus(60);
		}
		
		if (targetId != 0) {
			
			// Get iSCSI target name
			Object[][] filters = new Object[][] {{"id", "=", targetId}};
			// The target name is re-read from the array into the status before the target is
			// deleted.
			Target[] targets = connector.query(storage, Constants.WS_ISCSI_TARGET_QUERY, filters, null, Target[].class);
			if(targets != null && targets.length > 0)
				getDatastoreStatus().setTargetName(targets[0].getName());
			
			deleteTarget(storage, targetId);
		}
		
		if(!rollback)
			task.updateTaskStaus(70);
		
		if (getDatastoreStatus().getExtentId() != 0) {
			deleteExtent(storage, getDatastoreStatus().getExtentId());
		}
		
		if(!rollback)
			task.updateTaskStaus(90);
		
		// Both names are set by mapHostToStorage even for cloned datastores, so the zvol is
		// deleted in that case too.
		if (getDatastoreStatus().getzVolName() != null && getDatastoreStatus().getVolumeName() != null) {
			deleteZvol(storage);
		}

		if (!rollback) {
			task.setTaskStatusToSuccess(Constants.TASK_VMFS_SUCCESS, msgArgs);
		}
	}	
	
	/**
	 * This delete and the four after it log a StorageException instead of throwing, so one failed
	 * removal does not stop the remaining cleanup.
	 */
	private void deletePortal(StorageArray storage, int portalId) {
		logger.debug("Start " + portalId);
		try{
			connector.call(storage, Constants.WS_ISCSI_PORTAL_DELETE, portalId, Void.class);
			logger.info("Succefully deleted Portal.");
		} catch (StorageException e) {
			logger.error("Datastore rollback: Failed to delete created portal. Id = " + portalId, e);
		}
		logger.trace("End");
	}
	
	/*
	 * This method will delete Initiator from TrueNAS.
	 */
	private void deleteInitiator(StorageArray storage, int initiatorId) {
		logger.debug("Start " + initiatorId);
		
		try{
			connector.call(storage, Constants.WS_ISCSI_INITIATOR_DELETE, initiatorId, Void.class);
			
			logger.info("Succefully deleted Initiator.");
		} catch (StorageException e) {
			logger.error("Datastore rollback: Failed to delete initiator. Id = " + initiatorId, e);
		}	
		logger.trace("End");
	}
	
	/*
	 * This method will delete Target from TrueNAS.
	 */
	private void deleteTarget(StorageArray storage, int targetId) {
		logger.trace("Start");
		try {
			connector.call(storage, Constants.WS_ISCSI_TARGET_DELETE, targetId, Void.class);			
			logger.info("Succefully deleted Target.");
		} catch (StorageException e) {
			logger.error("Datastore rollback: Failed to delete Target. Id = " + targetId, e);
		}
		logger.trace("End");
	}
	
	/*
	 * This method will delete Extent from TrueNAS.
	 */
	private void deleteExtent(StorageArray storage, int extentId) {
		logger.trace("Start");
		try {
			connector.call(storage, Constants.WS_ISCSI_EXTENT_DELETE, extentId, Void.class);			
			logger.info("Succefully deleted Extent.");
		} catch (StorageException e) {
			logger.error("Datastore roolback: Failed to delete Extent. Id = "+ extentId, e);
		}
		logger.trace("End");
	}
	
	private void deleteTargetToExtAssociation(StorageArray storage, int targetToExtId) {
		logger.trace("Start");
		try {
			connector.call(storage, Constants.WS_ISCSI_TARGETEXTENT_DELETE, targetToExtId, Void.class);
			logger.info("Successfully deleted TargetToExtent.");
		} catch (StorageException e) {
			logger.error("Datastore rollback: Failed to delete target To extent Id = " + targetToExtId, e);
		}
		logger.trace("End");
	}
	
	/**
	 * Query storage for targettoextent associations by target ID.
	 * @param storage The storage array
	 * @param targetId The target ID to find association for
	 * @return The targettoextent ID, or 0 if not found
	 */
	private int findTargetToExtentId(StorageArray storage, int targetId) {
		// Returns the id of the first mapping reported for the target. No match or a failed query
		// both give 0, which callers treat as nothing to delete.
		logger.debug("Querying for target-to-extent association with targetId={}", targetId);
		try {
			Object[][] filters = new Object[][] {{"target", "=", targetId}};
			TargetToExt[] associations = connector.query(storage, Constants.WS_ISCSI_TARGETEXTENT_QUERY, filters, null, TargetToExt[].class);
			
			if (associations != null && associations.length > 0) {
				logger.debug("Found target-to-extent association id={}", associations[0].getId());
				return associations[0].getId();
			}
			return 0;
		} catch (StorageException e) {
			logger.error("Failed to query target-to-extent associations", e);
			return 0;
		}
	}
	
	/**
	 * Logs the storage connection details, showing only the password's length, and then ensures
	 * that the iSCSI service is running. Any exception is logged and turned into false.
	 */
	@Override
	boolean configureService(StorageArray storage){
		logger.trace("Start");
		try {
			if(storage!=null && storage.getIp()!= null)
				logger.debug("Storage IP " + storage.getIp());
			if(storage != null && storage.getUsername()!= null)
				logger.debug("Storage username: " + storage.getUsername());
			if(storage != null && storage.getPassword() != null)
				logger.debug("Storage pasword length: " + storage.getPassword().length());
			if(storage!=null)
				logger.debug("Storage ID: " + storage.getId());
			return iscsiServiceStatus(storage, false);
			
		} catch (StorageException e) {
			logger.error("Failed to configure iSCSI service on TrueNAS storage array", e);
		} catch (Exception e) {
			logger.error("Failed to configure iSCSI service on TrueNAS storage array with generic exception", e);
		}
		logger.trace("End");
		
		return false;
	}

	/**
	 * Both lists must have the same size, after which the method removes every host IQN from the
	 * storage list and checks that nothing is left. For example, storage [x, y] against host [y,
	 * x] gives true, and storage [x, y] against host [x, z] leaves [y] and gives false. The first
	 * list is modified.
	 */
	private boolean isIqnSame(List<String> iqnFromStorage, List<String> iqnFromHost) {
		if(iqnFromStorage != null && iqnFromHost!= null && iqnFromStorage.size()==iqnFromHost.size()){
			iqnFromStorage.removeAll(iqnFromHost);
			return iqnFromStorage.isEmpty();
		} else {
			return false;
		}
	}

	/* ZVOL related methods*/
	public boolean createZvol(VMFSDatastoreParams param, StorageArray storage) throws PluginException {
		logger.trace("Start");
		
		// The unit gets "B" appended, so a unit "G" becomes "GB" before it is converted to a byte
		// count.
		long volSize = VCPUtilities.getDatastoreSizeInLong(param.getDatastoreSize(), param.getDatastoreSizeUnit()+"B");
		String volName = param.getVolumeName();
		logger.debug("Initial volume " + volName);
		
		//Remove /mnt from the path
		if(volName.contains("/mnt/")) {
			// substring(5) drops the five characters of "/mnt/" only when it is present.
			volName = volName.substring(5);
		}

		//Append the datastore name
		volName = volName+"/"+param.getDatastoreName();
		
		logger.debug("Name " + volName + " with size " + volSize );
		ObjectMapper mapper = new ObjectMapper();
		ObjectNode root = mapper.createObjectNode();
		
		root.put("name", mapper.convertValue(volName, String.class));
		root.put("volsize", mapper.convertValue(volSize, Long.class));
		root.put("sparse", mapper.convertValue(param.getIsSparse(), Boolean.class));
		root.put("type", mapper.convertValue("VOLUME", String.class));
		root.put("sync", mapper.convertValue("ALWAYS", String.class));
		
		try {
			logger.debug("Creating zvol " + mapper.writeValueAsString(root));
			Dataset respZvol = connector.call(storage, Constants.WS_POOL_DATASET_CREATE , root, Dataset.class);
			if(respZvol != null && respZvol.getName() != null) {
				logger.debug("End. Successfully created zvol: " + volName + " on Storage array: " + storage.getIp());
				getDatastoreStatus().setzVolName(volName);	
				getDatastoreStatus().setVolumeName(param.getVolumeName());
				return true;
			}
		} catch (Exception e) {
			logger.error("Failed to create zvol on TrueNAS storage array", e);
			return handleVMFSError(e);
		}
		logger.trace("End");
		return false;
	}

	/**
	 * Always throws. A non-storage exception gets the associate-extent key with the text
	 * "Exception", storage text containing "out of space" gets the out-of-space key, and any other
	 * storage error gets the create-zvol key. The boolean return type lets callers write return on
	 * the call.
	 */
	private boolean handleVMFSError(Exception e) throws PluginException {
		if(!(e instanceof StorageException))
			throw new PluginException(Constants.TASK_MSG_ERROR_CREATE_VMFS_ASSOCIATE_EXTENT, "Exception");
		else {
			String errorMessage = ((StorageException) e).getErrorMessage();
			if ( errorMessage != null && errorMessage.contains("out of space") )
				throw new PluginException(Constants.TASK_MSG_ERROR_CREATE_VMFS_CREATE_ZVOL_OUTOFSPACE, errorMessage);
			throw new PluginException(Constants.TASK_MSG_ERROR_CREATE_VMFS_CREATE_ZVOL, errorMessage);
		}
	}
	
	/**
	 * Sends only the new volsize for the dataset named by the volume. When "/mnt/" or "zvol/"
	 * appears in the name, its first five characters are dropped, so "/mnt/tank/ds1" and
	 * "zvol/tank/ds1" both become "tank/ds1". On success it records the names and the size and
	 * moves progress from 50 to 70.
	 */
	public boolean updateZvol(VMFSDatastoreParams param, StorageArray storage) throws PluginException {
		logger.debug("Start with params = " + param);
		long volSize = VCPUtilities.getDatastoreSizeInLong(param.getDatastoreSize(), param.getDatastoreSizeUnit()+"B");
		String volName = param.getVolumeName();
		//Remove the /mnt/ or zvol/ prefix from the path
		if(volName.contains("/mnt/") || volName.contains("zvol/")) {
			volName = volName.substring(5);
		}
		logger.debug(volName);
		logger.debug(volSize);
		
		ObjectMapper mapper = new ObjectMapper();
		ObjectNode root = mapper.createObjectNode();
		
		root.put("volsize", mapper.convertValue(volSize, Long.class));
		
		task.updateTaskStaus(50);
		try {
			logger.debug("Updating zvol: " + mapper.writeValueAsString(root));
			// The update call's arguments are the dataset name followed by the payload.
			Dataset respZvol = connector.call(storage, Constants.WS_POOL_DATASET_UPDATE, new Object[] {volName, root}, Dataset.class);
			if(respZvol != null) {
				logger.debug("End. Successfully updated zvol: " + volName + " on Storage array: " + storage.getIp());
				getDatastoreStatus().setzVolName(volName);
				getDatastoreStatus().setVolumeName(param.getVolumeName());
				getDatastoreStatus().setVolumeSize(volSize);
				task.updateTaskStaus(70);
				logger.trace("End");
				return true;
			}
		} catch (Exception e) {
			logger.error("Failed update zvol on TrueNAS storage array", e);
			// handleVMFSError always throws, so the lines after this catch are reached only when
			// the response is null.
			handleVMFSError(e);
		}
		logger.error("Failed to update zvol.");
		return false;
	}
	
	/**
	 * Deletes the dataset by the recorded zvol name, and a storage error is only logged.
	 */
	private void deleteZvol(StorageArray storage){
		String zvolName	= getDatastoreStatus().getzVolName();
		
		logger.debug("Start deleting "+zvolName);
		try{
			connector.call(storage, Constants.WS_POOL_DATASET_DELETE, zvolName, Void.class);
			logger.info("Successfully deleted zvol " + zvolName);
		} catch (StorageException e){
			logger.error("Failed to delete zvol " + zvolName, e);
		}
		logger.trace("End");
	}
	
	/**
	 * Creates the status lazily on first access and returns it cast to VMFSDatastoreStatus. The
	 * other methods rely on this shared object to carry ids between steps.
	 */
	@Override
	public VMFSDatastoreStatus getDatastoreStatus(){
		if(dsStatus == null){
			dsStatus = new VMFSDatastoreStatus();
			dsStatus.setDsName(Constants.TASK_MSG_CREATE_VMFS_DS);
		}
		return (VMFSDatastoreStatus)dsStatus;
	}
	
	/**
	 * Checks the iSCSI service and starts and enables it if it is not running.
	 * @param storage
	 * @param returned true when called again after starting the service
	 * @return
	 * @throws StorageException
	 */
	private boolean iscsiServiceStatus(StorageArray storage, boolean returned) throws StorageException{

		// Looks up the iSCSI service. If it is running, the result is true. If not, and this is
		// the first call, the service is enabled, started and checked once more with returned set
		// to true. If it is still not running on that second check, the result is false. A missing
		// service entry also gives false.
		Object[][] filters = new Object[][] {{"service", "=", Constants.SERVICE_ID_ISCSI}};
		Services[] services = connector.query(storage, Constants.WS_SERVICE_QUERY, filters, null, Services[].class);
		
		if(services != null && services.length!=0){
			
			Services iscsiService = services[0];
			if(iscsiService.getState().equals("RUNNING")){				
				
				if(returned) {
					logger.debug("iSCSI service status: "+iscsiService.getSrv_enable());
				} else {
					logger.debug("iSCSI service is already running on TrueNAS array " + storage.getIp());
				}
		
				// Instead of checking the enable check for returned services, just return true
				return true;
			}
			
			// A service started once that still does not run is not started again.
			if(returned) {
				return false;
			}
			
			logger.debug("Starting and enabling iSCSI service on TrueNAS array " + storage.getIp());
			Map<String, Boolean> enableMap = new HashMap<>();
			enableMap.put("enable", Boolean.TRUE);

			// Enabling makes the service start at boot, and startService below starts it now.
			connector.call(storage, Constants.WS_SERVICE_UPDATE, new Object[]{Constants.SERVICE_ID_ISCSI, enableMap}, Void.class);

			startService(storage, Constants.SERVICE_ID_ISCSI);

			return iscsiServiceStatus(storage, true);
		} else {
			logger.error("Could not obtain iSCSI service status");
		}
		
		return false;
	}

	/**
	 * Arrays that use service control get the control call with "START", the service name and
	 * {"silent": false}. Other arrays get the plain start call.
	 */
	private void startService(StorageArray storage, String serviceName) throws StorageException {
		if (storage.usesServiceControl()) {
			Map<String, Object> options = new HashMap<>();
			options.put("silent", false);
			connector.call(storage, Constants.WS_SERVICE_CONTROL, new Object[]{"START", serviceName, options}, Long.class);
		} else {
			connector.call(storage, Constants.WS_SERVICE_START, serviceName, Boolean.class);
		}
	}
	
	/**
	 * For each non-null host it rescans, finds the attached datastore whose name matches ignoring
	 * case, confirms that disks can extend it and expands it. After a failed expansion it rewrites
	 * the extent comment and tries again. Any exception is logged, and the method returns the
	 * success flag as it stood at that point.
	 */
	private boolean updateVCDatastore(List<HostSystem> hostList, String datastoreName, int extentId, StorageArray storage){
		logger.debug("Updating VC datastore {}", datastoreName);
		
		boolean success = false;
		try {
			task.updateTaskStaus(80);
			for (HostSystem host : hostList) { 
				if (host == null) {
					continue;
				}
				
				logger.debug("Host " + host.getName());
				HostDatastoreSystem hds = host.getHostDatastoreSystem();
				HostStorageSystem hss = host.getHostStorageSystem();
					
				hss.rescanAllHba();
				hss.rescanVmfs();
				
				// Get full list of datastore objects that is connected to host
				Datastore[] datastores = host.getDatastores();
				for(Datastore ds : datastores){
					if (ds.getName().equalsIgnoreCase(datastoreName)) {
						logger.debug("Datastore {} found for host {}", ds.getName(), host.getName());
						
						// The disk list is only checked for null and logged, and the expansion
						// itself uses the expand options queried inside expandDatastore.
						HostScsiDisk[] diskList = findAvailableDisksToExtend(hds, ds, 0);
						if (diskList == null) {
							logger.error("Could not find disks to expand for datastore {}", ds.getName());
						} else {
							task.updateTaskStaus(90);
							for (HostScsiDisk hScsiDisk : diskList) {
								logger.debug("Found possible disks to expand with naa {}", ds+":"+hScsiDisk.getCanonicalName());
							}
							
							success = expandDatastore(hds, hss, ds, 0);
							if (success) {
								// The break leaves only this host's datastore loop, and the outer
								// loop continues with the next host.
								break;
							}

							// If we have extent, update it and try to expand again if the first attempt failed
							if (extentId != 0 && updateExtent(storage, extentId) == null) {
								logger.error("Failed to update extent on TrueNAS storage array");
								return false;
							}

							// Extent succeeded to update, so retry the expansion
							success = expandDatastore(hds, hss, ds, 0);
							if (success) {
								break;
							}
						}
					}
				}
			}
		} catch (InvalidProperty e){
			logger.error("Failed to update datastore - InvalidProperty", e);
		} catch (RuntimeFault e){
			logger.error("Failed to update datastore - RuntimeFault", e);
		} catch (RemoteException e){
			logger.error("Failed to update datastore - RemoteException", e);
		} catch (Exception e) {
			logger.error("Failed to update datastore - General Exception", e);
		}

		if (!success) {
			logger.error("Failed to expand datastore.");
		}
		return success;
	}
	
	/**
	 * Changes only the extent's comment to "vcenter_update_" plus the epoch milliseconds, and
	 * returns the array's response. Callers treat a null response as failure.
	 */
	private Extent updateExtent(StorageArray storage, int extentId) throws StorageException{
		
		long ts = new Date().getTime();
		String extentComment = "vcenter_update_" + ts;
		
		ObjectMapper mapper = new ObjectMapper();
		ObjectNode extentRoot = mapper.createObjectNode();
		
		extentRoot.put("comment", mapper.convertValue(extentComment, String.class));
		
		return connector.call(storage, Constants.WS_ISCSI_EXTENT_UPDATE, new Object[]{extentId, extentRoot}, Extent.class);
	}
	
	/*
	 * Finds the id of the extent named after the datastore.
	 */
	private int findExtentId(VMFSDatastoreParams param, StorageArray storage) {
		
		Extent[] respExtents;
		try {
			respExtents = connector.query(storage, Constants.WS_ISCSI_EXTENT_QUERY, null, null, Extent[].class);
		} catch (StorageException e) {
			logger.error("Failed to query extents", e);
			return 0;
		}
		
		// Replace spaces with no spaces to match the name format generated during creation
		String dsName = param.getDatastoreName().replaceAll("\\s", "");
		
		for (Extent ext : respExtents) {
			String extentName = ext.getName();
			logger.trace("Checking if extent named {} with id {} matches datastore named {}",
					extentName, ext.getId(), dsName);
			if (extentName.equals(dsName)) {
				return ext.getId();
			}
		}
		return 0;
	}
	
	/**
	 * Returns the hosts whose HBA rescan on their recorded device succeeds. Hosts with no host
	 * object or no device are logged and skipped.
	 */
	private List<HostSystem> getHostList(List<HostConfigDetails> hostDetailList) {
		List<HostSystem> hostList = new ArrayList<>();
		for (HostConfigDetails hostDetail : hostDetailList) {
			HostSystem hs = hostDetail.getHost();
			String dev = hostDetail.getDevice();
			String hostName = hostDetail.getHostName();

			if (hs == null || dev == null || !VCenterHostUtil.rescanHBA(hs, dev)) {
				logger.error("HBA rescan failed on " + hostName + " with device " + dev);
				continue;
			}

			hostList.add(hs);
			logger.info("HBA rescan completed successfully on host " + hostName);
		}
		return hostList;
	}

	/*
	 * Adds static targets for both ALUA addresses instead of relying on send targets.
	 */
	private void createStaticTargets(StorageArray storage, List<HostConfigDetails> hostDetailList, String dataPathIP) throws RemoteException {

		// First get iSCSI global config info as we will need to build an iqn
		HashMap<String,Object> iscsiInfo = null;
		try {
			iscsiInfo = connector.call(storage, Constants.WS_ISCSI_GLOBAL_CONFIG, null, HashMap.class);
		} catch (StorageException e) {
			logger.error("Failed to get iSCSI global config", e);
			return;
		}

		// Parse iSCSI global config
		Object rawPort = iscsiInfo.get("listen_port");
		// 3260 is the standard iSCSI port, and it is used when the config reports no port.
		int port = 3260;
		if(rawPort != null) {
			// Fall back to the default port when none is reported
			port = (int)rawPort;
		}
		String iqn = (String)iscsiInfo.get("basename");
		String fullTargetName = iqn + ":" + getDatastoreStatus().getTargetName();

		for (HostConfigDetails hostConfigDetail : hostDetailList) {
			HostStorageSystem storageSys = hostConfigDetail.getHost().getHostStorageSystem();

			// Build target list to add: one target per ALUA address
			String[] ips = dataPathIP.split("/");
			HostInternetScsiHbaStaticTarget[] targets = new HostInternetScsiHbaStaticTarget[2];
			targets[0] = new HostInternetScsiHbaStaticTarget();
			targets[0].setAddress(ips[0]);
			targets[0].setIScsiName(fullTargetName);
			if(port != 0) {
				targets[0].setPort(port);
			}

			targets[1] = new HostInternetScsiHbaStaticTarget();
			targets[1].setAddress(ips[1]);
			targets[1].setIScsiName(fullTargetName);
			if(port != 0) {
				targets[1].setPort(port);
			}
			
			try {
				storageSys.addInternetScsiStaticTargets(hostConfigDetail.getDevice(), targets);
			} catch (Exception e) {
				logger.error("Failed to create static targets -", e);
			}
		}
	}

	/**
	 * Builds the same two static targets as createStaticTargets and removes them from each host's
	 * device. Here listen_port is cast without a default, so the config must report it.
	 */
	private void removeStaticTargets(StorageArray storage, List<HostConfigDetails> hostDetailList, String dataPathIP) throws RemoteException {

		// First get iSCSI global config info as we will need to build an iqn
		HashMap<String,Object> iscsiInfo = null;
		try {
			iscsiInfo = connector.call(storage, Constants.WS_ISCSI_GLOBAL_CONFIG, null, HashMap.class);
		} catch (StorageException e) {
			logger.error("Failed to get iSCSI global config", e);
			return;
		}

		// Parse iSCSI global config
		int port = (int)iscsiInfo.get("listen_port");
		String iqn = (String)iscsiInfo.get("basename");
		String fullTargetName = iqn + ":" + getDatastoreStatus().getTargetName();

		for (HostConfigDetails hostConfigDetail : hostDetailList) {
			HostStorageSystem storageSys = hostConfigDetail.getHost().getHostStorageSystem();

			// Build target list to remove: one target per ALUA address
			String[] ips = dataPathIP.split("/");
			HostInternetScsiHbaStaticTarget[] targets = new HostInternetScsiHbaStaticTarget[2];
			targets[0] = new HostInternetScsiHbaStaticTarget();
			targets[0].setAddress(ips[0]);
			targets[0].setIScsiName(fullTargetName);
			if(port != 0) {
				targets[0].setPort(port);
			}

			targets[1] = new HostInternetScsiHbaStaticTarget();
			targets[1].setAddress(ips[1]);
			targets[1].setIScsiName(fullTargetName);
			if(port != 0) {
				targets[1].setPort(port);
			}
			
			try {
				storageSys.removeInternetScsiStaticTargets(hostConfigDetail.getDevice(), targets);
			} catch (Exception e) {
				logger.error("Failed to remove static targets -", e);
			}
		}
	}

	/**
	 * Reads the network config and sets the param's FQDNs to hostname.domain and
	 * hostname_b.domain. For example, "nas-a", "nas-b" and "local" give "nas-a.local" and
	 * "nas-b.local". It returns false when the config read fails or any of the three values is an
	 * empty string.
	 */
	private boolean setFQDNs(VMFSDatastoreParams param, StorageArray storage) {
		// First get the network configuration to build the FQDNs
		@SuppressWarnings("unchecked")
		HashMap<String,Object> domainInfo = null;
		try {
			domainInfo = connector.call(storage, Constants.WS_NETWORK_CONFIGURATION_CONFIG, null, HashMap.class);
		} catch (StorageException e) {
			logger.error("Failed to get network configuration", e);
			return false;
		}

		// Parse network config for FQDN segments
		String hostnamea = (String)domainInfo.get("hostname");
		String hostnameb = (String)domainInfo.get("hostname_b");
		String domain = (String)domainInfo.get("domain");

		// Ensure that nothing is blank
		if(!(Objects.equals(hostnamea, "")) && !(Objects.equals(hostnameb, "")) && !(Objects.equals(domain, ""))) {
			String[] fqdns = new String[2];
			fqdns[0] = hostnamea + "." + domain;
			fqdns[1] = hostnameb + "." + domain;
			param.setFQDN(fqdns);
		} else {
			logger.warn(
				"Failed to parse FQDN from network config. Using hostnames {}, {} and domain {}",
				hostnamea, hostnameb, domain
			);
			return false;
		}
		return true;
	}

	/**
	 * A null result or an exception triggers a recursive retry while count is below 5, so a first
	 * call with count 0 queries at most six times before returning null.
	 */
	private HostScsiDisk[] findAvailableDisksToExtend(HostDatastoreSystem hds, Datastore ds, int count) {
		HostScsiDisk[] list = null;

		try {
			list = hds.queryAvailableDisksForVmfs(ds);
		} catch (Exception e) {
			logger.error("Failed to query VMFS disks for datastore", e);
			// Jump to the retry below
		}

		// Retry a limited number of times
		if (list == null && count < 5) {
			logger.warn("Could not find disks to extend, retrying");
			logger.debug("Attempt {}", count);
			count += 1;
			return findAvailableDisksToExtend(hds, ds, count);
		}
		return list;
	}

	/**
	 * Queries the expand options and uses the spec of the first one to expand the datastore. A
	 * null result or null first option triggers a VMFS rescan and a retry while count is below 5,
	 * so there are at most six queries. vSphere faults are logged and give false.
	 */
	private boolean expandDatastore(HostDatastoreSystem hds, HostStorageSystem hss, Datastore ds, int count) {
		try {
			VmfsDatastoreOption[] opt = hds.queryVmfsDatastoreExpandOptions(ds);
			if (opt == null || opt[0] == null) {
				// Rescan and retry a limited number of times
				if (count < 5) {
					logger.warn("No options found, rescanning and retrying");
					logger.debug("Attempt {}", count);
					hss.rescanVmfs();
					count += 1;
					return expandDatastore(hds, hss, ds, count);
				} else {
					logger.warn("Failed to find expansion options");
					return false;
				}
			}
			VmfsDatastoreExpandSpec spec = (VmfsDatastoreExpandSpec)opt[0].getSpec();
			String dname	= spec.getExtent().getDiskName();
			logger.debug(dname);
			spec.getExtent().setDiskName(dname);
			
			logger.info("Expanding datastore");
			hds.expandVmfsDatastore(ds, spec);
			return true;
		} catch (NotFound e) {
			logger.error("Failed to expand VMFS datastore " + ds.getName() + " - Not Found", e); 
		} catch (HostConfigFault e) {
			logger.error("Failed to expand VMFS datastore " + ds.getName() + " - Host Config Fault", e);
		} catch (RuntimeFault e) {
			logger.error("Failed to expand VMFS datastore " + ds.getName() + " - Runtime Fault", e);
		} catch (RemoteException e) {
			logger.error("Failed to expand VMFS datastore " + ds.getName() + " - Remote Exception", e);
		}
		return false;
	}

	/**
	 * Returns the spec of the first VMFS create option for the disk path. A null or empty result
	 * triggers a VMFS rescan and a retry while count is below 3, so there are at most four queries
	 * before null is returned. vSphere faults are logged and also give null.
	 */
	private VmfsDatastoreCreateSpec getVmfsCreateSpec(
		HostDatastoreSystem hostDatastoreSystem,
		HostStorageSystem hss,
		String path,
		int count
	) {
		logger.debug(path);
		try {
			VmfsDatastoreOption[] vmfsDatastoreOption = hostDatastoreSystem.queryVmfsDatastoreCreateOptions(path);
			if (vmfsDatastoreOption == null || vmfsDatastoreOption.length == 0) {
				// Rescan and retry a limited number of times
				if (count < 3) {
					logger.warn("Invalid path {} on disk, rescanning and retrying", path);
					logger.debug("Attempt {}", count);
					hss.rescanVmfs();
					count += 1;
					return getVmfsCreateSpec(hostDatastoreSystem, hss, path, count);
				} else {
					return null;
				}
			}

			logger.debug("Found {} create options, returning first", vmfsDatastoreOption.length);
			return (VmfsDatastoreCreateSpec)vmfsDatastoreOption[0].getSpec();
		} catch (NotFound e) {
			logger.error("Failed to find create options for path " + path + " - Not Found", e);
		} catch (HostConfigFault e) {
			logger.error("Failed to find create options for path " + path + " - Host Config Fault", e);
		} catch (RuntimeFault e) {
			logger.error("Failed to find create options for path " + path + " - Runtime Fault", e);
		} catch (RemoteException e) {
			logger.error("Failed to find create options for path " + path + " - Remote Exception", e);
		}

		return null;
	}
	
}
