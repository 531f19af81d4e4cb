/*
 * Serves the plugin's UI calls. It turns JSON messages from the client into datastore, device and
 * settings requests and returns the results as JSON strings, booleans or status objects.
 * Storage-side work goes to the injected datastore, device and settings services, while
 * vCenter-side work uses the service instance taken from the user session. Storage arrays are
 * looked up by IP through the inherited DAO before they are handed to the datastore service. Most
 * failures are logged and turned into empty lists, empty strings or false; deleting a datastore
 * and updating settings raise exceptions instead.
 */
package com.dramenex.truenas.vcp.service.impl;

import com.dramenex.truenas.vcp.dto.ServiceStatus;
import com.dramenex.truenas.vcp.exception.PluginException;
import com.dramenex.truenas.vcp.exception.StorageException;
import com.dramenex.truenas.vcp.service.DatastoreService;
import com.dramenex.truenas.vcp.service.DeviceService;
import com.dramenex.truenas.vcp.service.SettingsService;
import com.dramenex.truenas.vcp.service.UIService;
import com.dramenex.truenas.vcp.to.DatastoreView;
import com.dramenex.truenas.vcp.to.Device;
import com.dramenex.truenas.vcp.to.FCPort;
import com.dramenex.truenas.vcp.to.InvCluster;
import com.dramenex.truenas.vcp.to.InvDatacenter;
import com.dramenex.truenas.vcp.to.InvFolder;
import com.dramenex.truenas.vcp.to.InvHost;
import com.dramenex.truenas.vcp.to.InvRoot;
import com.dramenex.truenas.vcp.to.NFSDatastoreParams;
import com.dramenex.truenas.vcp.to.Settings;
import com.dramenex.truenas.vcp.to.StorageArray;
import com.dramenex.truenas.vcp.to.VMFSDatastoreParams;
import com.dramenex.truenas.vcp.to.VmwareContext;
import com.dramenex.truenas.vcp.util.VCPUtilities;
import com.dramenex.truenas.vcp.vi.VCenterConstants;
import com.dramenex.truenas.vcp.vi.VCenterHostUtil;
import com.dramenex.truenas.vcp.vi.VCenterInventoryUtil;
import com.dramenex.truenas.vcp.vi.VCenterUtil;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vise.data.query.DataServiceExtensionRegistry;
import com.vmware.vise.data.query.PropertyProviderAdapter;
import com.vmware.vise.data.query.PropertyRequestSpec;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.TypeInfo;
import com.vmware.vise.usersession.UserSessionService;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UIServiceImpl extends AbstractService implements UIService, PropertyProviderAdapter {

	private static final Logger logger = LogManager.getLogger(UIServiceImpl.class);
	
	private static final String VM_TYPE = "VirtualMachine";
	private static final String HOST_TYPE = "HostSystem";
	
	/**
	 * Property names this adapter declares to the registry for virtual machine and host objects;
	 * getProperties returns no values for them.
	 */
	private static final String VMDATA_PROPERTY = "samples:vmData";
	private static final String POWEREDON_PROPERTY = "samples:isPoweredOn";
	private static final String HOSTDATA_PROPERTY = "samples:hostData";
	
	/**
	 * Used on each vCenter-side call to obtain the ServiceInstance of the current user session.
	 */
	private final UserSessionService userSessionService;
	private final DeviceService deviceService;
	private final DatastoreService datastoreService;
	private final SettingsService settingsService;

	/**
	 * The fields are assigned before registerDataAdapter receives this, so the adapter is fully
	 * set up when the registry first holds it. The implementation-typed parameters are stored
	 * under their service interfaces.
	 */
	public UIServiceImpl(
			UserSessionService userSessionService, 
			DataServiceExtensionRegistry registry, 
			SettingsServiceImpl settingsService, 
			DatastoreServiceImpl datastoreService, 
			DeviceServiceImpl deviceService) {
		this.userSessionService = userSessionService;
		this.settingsService = settingsService;
		this.datastoreService = datastoreService;
		this.deviceService = deviceService;
		registry.registerDataAdapter(this, getProvidedTypeInfos());
	}
	
	/**
	 * Builds the registration list: virtual machines declare two properties and hosts declare one.
	 */
	private TypeInfo[] getProvidedTypeInfos() {
	      
	      // register for sample:vmData property for vm objects
	      TypeInfo vmTypeInfo = new TypeInfo();
	      vmTypeInfo.type = VM_TYPE;
	      vmTypeInfo.properties = new String[] { VMDATA_PROPERTY, POWEREDON_PROPERTY };
	      
	      // register for sample:hostData property for host objects
	      TypeInfo hostTypeInfo = new TypeInfo();
	      hostTypeInfo.type = HOST_TYPE;
	      hostTypeInfo.properties = new String[] { HOSTDATA_PROPERTY };
	      
	      return new TypeInfo[] { vmTypeInfo, hostTypeInfo };
	   }
	
	@Override
	public String getStorageArray(String ip) {
		List<Device> devices = new ArrayList<>();
		try {
			// A new context is created on each call. The discovery result replaces the empty list
			// only on success, so a StorageException still yields the JSON of an empty list.
			devices = deviceService.getDiscoveredDevices(VCPUtilities.createContext(), ip);
		} catch (StorageException e) {
			logger.error("Discovery failed", e);
		}
		return VCPUtilities.createJson(devices);
	}
	
	@Override
	public String getInventory(){
		String inventory="";
		try {
			// On PluginException the empty string set above is returned in place of inventory
			// details.
			inventory = datastoreService.getInventoryDetails(VCPUtilities.createContext());
		} catch (PluginException e) {
			logger.error("List Inventory details: " + e, e);
		}
		return inventory;
	}
	
	@Override
	public ServiceStatus getServiceStatus(String ip) {
		// The array is found by its ip field. On StorageException a newly constructed
		// ServiceStatus is returned rather than null.
		StorageArray storageArray = genericDao.getByData(StorageArray.class, "ip", ip);
		try {
			return datastoreService.getServiceStatus(storageArray);
		} catch (StorageException e) {
			logger.error("Failed to get service status", e);
		}
		return new ServiceStatus();
	}
	
	/**
	 * Resolves the vCenter context of the named datastore through the session's service instance.
	 * Any failure to obtain that instance returns null instead of throwing.
	 */
	public VmwareContext getVContext(String dsname) {
		logger.debug("Finding context for " + dsname);
		ServiceInstance si;
		try {
			si = VCenterUtil.getServiceInstanceFromUserSession(userSessionService);
		} catch (Exception e) {
			return null;
		}
		return VCenterHostUtil.getContext(dsname, si);
	}
	
	@Override
	public void deleteDatastore(String dsName, String ip) throws RemoteException {
		List<VmwareContext> contexts = new ArrayList<>();
		// The list holds one entry, the context of the named datastore, and that entry may be null
		// when getVContext fails. The hosts to scan are resolved from it.
		contexts.add(getVContext(dsName));
		ServiceInstance si = VCenterUtil.getServiceInstanceFromUserSession(userSessionService);
		List<HostSystem> hostList = VCenterHostUtil.getHostSystems(contexts, si);
		try {
			for (HostSystem host : hostList) {
				if (host == null) {
					continue;
				}
				for (Datastore ds : host.getDatastores()) {
					// Names match case-insensitively, and every listed host that mounts the
					// datastore is processed. Only the vmfs and nfs summary types are acted on, so
					// datastores of other types are left in place.
					if (ds.getName().equalsIgnoreCase(dsName)) {
						String type = ds.getSummary().type;
						logger.debug("Datastore type {}", type);
						if (type.equalsIgnoreCase("vmfs")) {
							VMFSDatastoreParams datastore = new VMFSDatastoreParams();
							datastore.setDatastoreName(dsName);
							// The datastore is removed from the host before the storage-side
							// delete runs. If either step throws, the outer catch logs it and
							// passes it to the caller; every remaining host and datastore is
							// skipped.
							host.getHostDatastoreSystem().removeDatastore(ds);
							datastoreService.deleteVmfsDatastore(datastore, ip);
						}
						if (type.equalsIgnoreCase("nfs")) {
							// For NFS the share parameters are fetched from the storage array by
							// IP. The name is then set to the datastore being deleted before the
							// host unmounts it and the storage side deletes it.
							NFSDatastoreParams datastore = datastoreService.getNFSShareDetails(ip);
							datastore.setDatastoreName(dsName);
							host.getHostDatastoreSystem().removeDatastore(ds);
							datastoreService.deleteNfsDatastore(datastore, ip);
						}
					}
				}
			}
		} catch (Exception e) {
			logger.error("Failed to delete datastore", e);
			// Any exception, including one from a single host, is logged and wrapped in a
			// RemoteException that names the datastore.
			throw new RemoteException("Failed to delete datastore " + dsName, e);
		}
	}
	
	@Override
	public String datastorelist(String ip) {
		return VCPUtilities.createJson(getDatastoreList(ip));
	}
	
	public List<DatastoreView> getDatastoreList(String ip) {
		List<DatastoreView> datastoreViews = new ArrayList<>();
		try {
			StorageArray storageArray = genericDao.getByData(StorageArray.class, "ip", ip);
			// A PluginException from the lookup or from the datastore query leaves the empty list
			// in place. Only the exception's text is logged, without a stack trace.
			datastoreViews = datastoreService.getDatastores(VCPUtilities.createContext(), storageArray);
		} catch (PluginException e) {
			logger.error("Datastore list failed: " + e);
		}
		return datastoreViews;
	}
	
	@Override
	public String getFCPortList(String ip) {
		StorageArray storageArray = genericDao.getByData(StorageArray.class, "ip", ip);
		// Ports are replaced with an empty list only on StorageException; otherwise the service
		// result is serialized as returned.
		List<FCPort> ports = null;
		try {
			ports = datastoreService.getFCPorts(VCPUtilities.createContext(), storageArray);
		} catch (StorageException e) {
			logger.error("Failed to get FC ports", e);
			ports = new ArrayList<>();
		}
		logger.debug("FC Ports {}", ports);
		return VCPUtilities.createJson(ports);
	}

	@Override
	public String getNFSDetails(String ip) {
		NFSDatastoreParams nfsShareDetails = new NFSDatastoreParams();
    	// An empty IP skips the storage lookup, and the default-constructed params object is
    	// serialized instead.
    	if (!ip.isEmpty()) {	
    		nfsShareDetails = datastoreService.getNFSShareDetails(ip);
    	} else {
    		logger.error("Null storage array, returning null NFS details");
    	}
		return VCPUtilities.createJson(nfsShareDetails);
	}
	
	@Override
	public boolean createVMFSShare(String message, String ip) {
		// A message that cannot be parsed gives null, and the request is rejected with false
		// before any vCenter call.
		VMFSDatastoreParams vmfsShareDetails = VCPUtilities.createObjectFromJson(message, VMFSDatastoreParams.class);
		if (vmfsShareDetails == null) {
			logger.error("Aborting VMFS share creation: Failed to get share details from UI");
			logger.debug(message);
			return false;
		}
		List<VmwareContext> hostList;
		// The first cluster-type context replaces the UI-supplied hosts with the hosts of the
		// clusters the UI selected, and the loop then stops. If the session or inventory cannot be
		// read, or no host of the selected clusters is found, the list from the UI is kept.
		for (VmwareContext context : vmfsShareDetails.getHostList()) {
			if (!context.getType().equals(VCenterConstants.CLUSTER))
				continue;
			
			logger.debug("Cluster mode detected");
			
			ServiceInstance si;
			try {
				si = VCenterUtil.getServiceInstanceFromUserSession(userSessionService);
			} catch (Exception e) {
				logger.error("Error while fetching ServiceInstance.");
				break;
			}
			// Example: the UI sends [host h1, cluster c1], and inventory cluster c1 has hosts h2
			// and h3. getHostList returns contexts for h2 and h3, which replace the whole list, so
			// h1 is dropped.
			hostList = getHostList(si, vmfsShareDetails.getHostList());
			if (!hostList.isEmpty()) {
				vmfsShareDetails.setHostList(hostList);
			}
			break;
		}
		vmfsShareDetails.setDatastoreSizeUnit("G"); //just gb but can be MB? TB?
		try {
			// Any exception from creation, checked or unchecked, is logged and reported as false.
			return datastoreService.createVMFSDatastore(vmfsShareDetails, ip);
		} catch (Exception e) {
			logger.error("createVMFSShare failed", e);
			return false;
		}
	}

	@Override
	public boolean updateVMFSShare(String message, String ip) {
		ServiceInstance si = null;
		
		// A null parse result is not rejected here. It skips the host matching below and is passed
		// to the update call as it is.
		VMFSDatastoreParams vmfsShareDetails = VCPUtilities.createObjectFromJson(message, 
				VMFSDatastoreParams.class);
		logger.debug("VMFSDatastoreParams: {}", vmfsShareDetails);
		
		try {
			// If the session lookup fails, the error is logged, si stays null and the method
			// continues.
			si = VCenterUtil.getServiceInstanceFromUserSession(userSessionService);
		} catch (Exception e) {
			logger.error("Error while fetching ServiceInstance", e);
		}
		
		VCenterInventoryUtil vCenterInventoryUtil = new VCenterInventoryUtil();
		try {
			vCenterInventoryUtil.setServiceInstance(si);
		} catch (Exception e) {
			logger.error("Error while fetching vCenterInventoryUtil at root level.");
		}
		
		logger.debug("Getting datastores");
		List<DatastoreView> datastoreViews = getDatastoreList(ip);
		
		List<VmwareContext> hostList = new ArrayList<>();
		// Host contexts are built only for storage datastores whose name equals the requested one
		// exactly, which is case-sensitive, unlike deletion. Each match adds the context from
		// getVContext, which may be null.
		for (DatastoreView ds : datastoreViews) {
			if (vmfsShareDetails != null && ds.getName().equals(vmfsShareDetails.getDatastoreName())) {
				logger.debug("Found ds " + ds.getName());
				hostList.add(getVContext(ds.getName()));
			}
		}
		
		if (vmfsShareDetails != null) {
			// The matched contexts replace whatever host list the UI sent. With no match, the host
			// list becomes empty.
			vmfsShareDetails.setHostList(hostList);
			vmfsShareDetails.setDatastoreSizeUnit("G"); //just gb but can be MB? TB?
		}
		
		// The result mirrors the datastore service's boolean, and exceptions from that call are
		// not caught here.
		if (datastoreService.updateVmfsDatastore(vmfsShareDetails, ip)) {
			logger.info("Successfully extended datastore");
			return true;
		} else {
			logger.error("Failed to update zvol");
			return false;
		}
	}

	@Override
	public String getVMFSDetails(String ip) {
		VMFSDatastoreParams vmfsShareDetails = datastoreService.getVMFSDsInputParams(ip);
		// A null params object from the service gives an empty string instead of JSON.
		if (vmfsShareDetails == null) {
			return "";
		} else {
			return VCPUtilities.createJson(vmfsShareDetails);
		}
	}
	
	@Override
	public boolean createNFSShare(String message, String ip) {
		// The parsed params are passed on even when parsing returned null. Any exception during
		// creation is logged and reported as false.
		NFSDatastoreParams nfsShareDetails = VCPUtilities.createObjectFromJson(message, NFSDatastoreParams.class);
		
		try {
			return datastoreService.createNFSDatastore(nfsShareDetails, ip);
		} catch (Exception e) {
			logger.error("NFS datastore creation failed", e);
			return false;
		}
	}
	
	/**
	 * Called when the properties are requested by the client. No properties are
	 * calculated; an empty result set is returned.
	 */
	public ResultSet getProperties(PropertyRequestSpec propertyRequest) {
		return new ResultSet();
	}
	
	@Override
	public String settingsDef() {
		return VCPUtilities.createJson(settingsService.getSettings());
	}
	
	@Override
	public void updateSettings(Settings settings) {
		if (settings == null) {
			logger.error("Null settings!");
			return;
		}
		
		// The id is fixed to 1 before any update is applied.
		settings.setId(1L);
		try {
			// Only non-null fields are applied. The IP is applied on its own, while credentials
			// change only when both username and password are present, so a settings object with
			// just a username leaves the credentials unchanged.
			if (settings.getIp()!=null) {
				settingsService.updateIp(settings.getIp());
			}
			
			if (settings.getUsername() != null && settings.getPassword() != null) {
				settingsService.updateCredentials(settings.getUsername(), settings.getPassword());
			}
			// This update runs on every call with fixed arguments, after any IP and credential
			// changes. A PluginException from any step is rethrown wrapped in an unchecked
			// RuntimeException.
			settingsService.updatePluginSettings("Error", 300L);
		} catch (PluginException e) {
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public String getListTrueNAS() {
		List<Device> devices = new ArrayList<>();
		try {
			// Same flow as getStorageArray, but the discovery call gets null where an IP would go.
			// A failure leaves the empty list, which is then serialized.
			devices = deviceService.getDiscoveredDevices(VCPUtilities.createContext(), null);
		} catch (StorageException e) {
			logger.error("Problem with access for Storage Array", e);
		}
		return VCPUtilities.createJson(devices);
	}
	
	/**
	 * Collects the hosts of the selected clusters in the vCenter inventory as host
	 * contexts.
	 *
	 * @param si
	 *            service instance of the current user session
	 * @param selected
	 *            contexts selected in the UI; clusters of the inventory whose value none of them
	 *            has are skipped
	 * @return list of host contexts, empty if the inventory could not be read
	 */
	private List<VmwareContext> getHostList(ServiceInstance si, List<VmwareContext> selected) {
		// Returns an empty list when the inventory cannot be read. Hosts are collected by walking
		// folders, then datacenters, then the selected clusters.
		List<VmwareContext> hostList = new ArrayList<>();
		
		VCenterInventoryUtil vCenterInventoryUtil = new VCenterInventoryUtil();
		InvRoot root;
		try {
			vCenterInventoryUtil.setServiceInstance(si);
			root = vCenterInventoryUtil.getInventory();
		} catch (Exception e1) {
			logger.error("Error while fetching vCenterInventoryUtil at root level.");
			return hostList;
		}

		for (InvFolder folder : root.getFolders()) {
			for (InvDatacenter datacenter : folder.getDataCenters()) {
				for (InvCluster cluster : datacenter.getClusters()) {
					// A cluster is kept when any selected context has an equal value; the
					// context's type is not compared. Example: with selected [c1] and inventory
					// clusters c1 with 2 hosts and c2 with 3 hosts, 2 contexts are returned.
					if (selected.stream().noneMatch(context -> cluster.getValue().equals(context.getValue())))
						continue;
					for (InvHost host : cluster.getHosts()) {
						VmwareContext contextHost = new VmwareContext();
						contextHost.setType(host.getType());
						contextHost.setValue(host.getValue());
						// The second setType overrides the inventory host's type, so every
						// returned context carries the HostSystem type constant.
						contextHost.setType(HOST_TYPE);
						hostList.add(contextHost);
					}
				}
			}
		}
		logger.debug("host size " + hostList.size());
		return hostList;
	}
}
