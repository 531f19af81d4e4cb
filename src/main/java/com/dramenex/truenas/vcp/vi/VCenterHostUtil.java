package com.dramenex.truenas.vcp.vi;

import com.dramenex.truenas.vcp.datastore.HostConfigDetails;
import com.dramenex.truenas.vcp.exception.PluginException;
import com.dramenex.truenas.vcp.to.FCPort;
import com.dramenex.truenas.vcp.to.VmwareContext;
import com.vmware.vim25.DatastoreHostMount;
import com.vmware.vim25.DatastoreInfo;
import com.vmware.vim25.HostHostBusAdapter;
import com.vmware.vim25.HostInternetScsiHba;
import com.vmware.vim25.HostInternetScsiHbaSendTarget;
import com.vmware.vim25.HostInternetScsiHbaStaticTarget;
import com.vmware.vim25.HostNasVolume;
import com.vmware.vim25.HostScsiDiskPartition;
import com.vmware.vim25.HostStorageDeviceInfo;
import com.vmware.vim25.HostSystemConnectionState;
import com.vmware.vim25.NasDatastoreInfo;
import com.vmware.vim25.VmfsDatastoreInfo;
import com.vmware.vim25.mo.ComputeResource;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.HostStorageSystem;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.util.MorUtil;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Host lookups and host storage configuration in vCenter: the hosts behind a context, their
 * iSCSI adapter, send and static targets, and their datastores.
 */
public class VCenterHostUtil {

	private static final Logger logger = LogManager.getLogger(VCenterHostUtil.class);

	private static final int ISCSI_PORT = 3260;
	private static final String DATASTORE = "Datastore";

	/**
	 * Returns the context of the datastore with the given name, or null when there is none.
	 */
	public static VmwareContext getContext(String dsName, ServiceInstance si) {
		if (si == null || dsName == null) {
			logger.warn("Cannot find datastore {} without a service instance", dsName);
			return null;
		}
		try {
			ManagedEntity ds = new InventoryNavigator(si.getRootFolder()).searchManagedEntity(DATASTORE, dsName);
			if (ds == null) {
				logger.warn("Datastore {} not found", dsName);
				return null;
			}
			VmwareContext context = new VmwareContext();
			context.setType(ds.getMOR().getType());
			context.setValue(ds.getMOR().getVal());
			return context;
		} catch (RemoteException e) {
			logger.error("Failed to find datastore " + dsName, e);
			return null;
		}
	}

	/**
	 * Resolves each context to hosts: a host itself, the hosts of a compute resource or cluster,
	 * the hosts mounting a datastore, or the hosts below a folder or datacenter. Null contexts are
	 * skipped.
	 */
	public static List<HostSystem> getHostSystems(List<VmwareContext> contexts, ServiceInstance si)
			throws RemoteException {
		List<HostSystem> hosts = new ArrayList<>();
		if (contexts == null || si == null) {
			logger.warn("No contexts or service instance to resolve hosts from");
			return hosts;
		}
		for (VmwareContext context : contexts) {
			if (context == null) {
				continue;
			}
			ManagedEntity entity = VCenterUtil.getManagedEntity(si, context);
			if (entity == null) {
				logger.warn("No managed entity for context {} {}", context.getType(), context.getValue());
				continue;
			}
			for (HostSystem host : getHosts(entity, si)) {
				if (!containsHost(hosts, host)) {
					hosts.add(host);
				}
			}
		}
		return hosts;
	}

	/**
	 * Returns every connected host under the context; the global and root contexts give all
	 * hosts.
	 */
	public static List<HostSystem> getAllHosts(VmwareContext context, ServiceInstance si) throws PluginException {
		if (context == null || si == null) {
			throw new PluginException("No context or service instance to find hosts in");
		}
		try {
			ManagedEntity entity;
			if (VCenterConstants.GLOBAL.equalsIgnoreCase(context.getType())
					|| VCenterConstants.ROOT.equalsIgnoreCase(context.getType())) {
				entity = si.getRootFolder();
			} else {
				entity = VCenterUtil.getManagedEntity(si, context);
			}
			if (entity == null) {
				throw new PluginException("No managed entity for context " + context.getType() + " "
						+ context.getValue());
			}
			List<HostSystem> hosts = new ArrayList<>();
			for (HostSystem host : getHosts(entity, si)) {
				if (host.getRuntime() != null
						&& host.getRuntime().getConnectionState() == HostSystemConnectionState.connected) {
					hosts.add(host);
				}
			}
			return hosts;
		} catch (RemoteException e) {
			throw new PluginException("Failed to find the hosts of context " + context.getType() + " "
					+ context.getValue(), e);
		}
	}

	/**
	 * Returns the iSCSI names of the host's iSCSI adapters.
	 */
	public static List<String> getHostIscsiIqn(HostSystem host) throws PluginException {
		List<String> iqns = new ArrayList<>();
		try {
			for (HostInternetScsiHba hba : getIscsiHbas(host)) {
				if (hba.getIScsiName() != null) {
					iqns.add(hba.getIScsiName());
				}
			}
		} catch (RemoteException e) {
			throw new PluginException("Failed to read the iSCSI adapters of host " + host.getName(), e);
		}
		return iqns;
	}

	/**
	 * Returns the remote hosts of the host's NFS datastores.
	 */
	public static List<String> getConnectedNfsStorageIp(HostSystem host) throws PluginException {
		List<String> ips = new ArrayList<>();
		try {
			for (Datastore ds : getHostDatastores(host)) {
				DatastoreInfo info = ds.getInfo();
				if (!(info instanceof NasDatastoreInfo) || ((NasDatastoreInfo) info).getNas() == null) {
					continue;
				}
				HostNasVolume nas = ((NasDatastoreInfo) info).getNas();
				if (nas.getRemoteHost() != null) {
					ips.add(nas.getRemoteHost());
				}
				if (nas.getRemoteHostNames() != null) {
					ips.addAll(Arrays.asList(nas.getRemoteHostNames()));
				}
			}
		} catch (RemoteException e) {
			throw new PluginException("Failed to read the NFS datastores of host " + host.getName(), e);
		}
		return ips;
	}

	public static Datastore[] getHostDatastores(HostSystem host) throws RemoteException {
		Datastore[] datastores = host.getDatastores();
		return datastores != null ? datastores : new Datastore[0];
	}

	/**
	 * Returns the disk names of a VMFS datastore's extents, e.g. "naa.6589cfc000000..."; empty for
	 * other datastores.
	 */
	public static List<String> getVmfsDatastoresExtents(Datastore datastore) {
		List<String> extents = new ArrayList<>();
		DatastoreInfo info = datastore.getInfo();
		if (info instanceof VmfsDatastoreInfo && ((VmfsDatastoreInfo) info).getVmfs() != null
				&& ((VmfsDatastoreInfo) info).getVmfs().getExtent() != null) {
			for (HostScsiDiskPartition extent : ((VmfsDatastoreInfo) info).getVmfs().getExtent()) {
				extents.add(extent.getDiskName());
			}
		}
		return extents;
	}

	/**
	 * Returns the addresses of the host's static iSCSI targets whose name ends with ":" and the
	 * target name.
	 */
	public static List<String> findServersForTarget(HostSystem host, String targetName) {
		List<String> addresses = new ArrayList<>();
		try {
			for (HostInternetScsiHba hba : getIscsiHbas(host)) {
				if (hba.getConfiguredStaticTarget() == null) {
					continue;
				}
				for (HostInternetScsiHbaStaticTarget target : hba.getConfiguredStaticTarget()) {
					if (target.getIScsiName() != null && target.getIScsiName().endsWith(":" + targetName)
							&& !addresses.contains(target.getAddress())) {
						addresses.add(target.getAddress());
					}
				}
			}
		} catch (RemoteException e) {
			logger.error("Failed to read the iSCSI targets of host " + host.getName(), e);
		}
		return addresses;
	}

	/**
	 * Fills the iSCSI name and adapter device of the host in hostConfig, and says whether its
	 * send targets are already configured on that adapter. With an FC port no iSCSI target is
	 * needed, so the answer is true.
	 */
	public static boolean isTargetAddedToHost(HostConfigDetails hostConfig, FCPort fcPort) {
		try {
			HostInternetScsiHba hba = fillIscsiDetails(hostConfig);
			if (fcPort != null) {
				return true;
			}
			if (hba == null) {
				logger.warn("No iSCSI adapter on host {}", hostConfig.getHostName());
				return false;
			}
			List<String> configured = new ArrayList<>();
			if (hba.getConfiguredSendTarget() != null) {
				for (HostInternetScsiHbaSendTarget target : hba.getConfiguredSendTarget()) {
					configured.add(target.getAddress());
				}
			}
			return configured.containsAll(getTargetAddresses(hostConfig));
		} catch (RemoteException e) {
			logger.error("Failed to read the iSCSI adapter of host " + hostConfig.getHostName(), e);
			return false;
		}
	}

	/**
	 * Adds the storage as send targets (its FQDNs when set, else its address, port 3260) to the
	 * host's iSCSI adapter. With an FC port there is nothing to add.
	 */
	public static boolean addIscsiHBATarget(HostConfigDetails hostConfig, FCPort fcPort) {
		if (fcPort != null) {
			return true;
		}
		try {
			if (fillIscsiDetails(hostConfig) == null) {
				logger.error("No iSCSI adapter on host {}", hostConfig.getHostName());
				return false;
			}
			List<String> addresses = getTargetAddresses(hostConfig);
			HostInternetScsiHbaSendTarget[] targets = new HostInternetScsiHbaSendTarget[addresses.size()];
			for (int i = 0; i < targets.length; i++) {
				targets[i] = new HostInternetScsiHbaSendTarget();
				targets[i].setAddress(addresses.get(i));
				targets[i].setPort(ISCSI_PORT);
			}
			hostConfig.getHost().getHostStorageSystem().addInternetScsiSendTargets(hostConfig.getDevice(), targets);
			logger.info("Added send targets {} to {} on host {}", addresses, hostConfig.getDevice(),
					hostConfig.getHostName());
			return true;
		} catch (RemoteException e) {
			logger.error("Failed to add send targets on host " + hostConfig.getHostName(), e);
			return false;
		}
	}

	/**
	 * Rescans the host bus adapter with the given device.
	 */
	public static boolean rescanHBA(HostSystem host, String device) {
		try {
			host.getHostStorageSystem().rescanHba(device);
			return true;
		} catch (RemoteException e) {
			logger.error("Failed to rescan adapter " + device + " on host " + host.getName(), e);
			return false;
		}
	}

	/**
	 * Rescans the host for new VMFS volumes.
	 */
	public static void rescanVMFS(HostSystem host) throws RemoteException {
		host.getHostStorageSystem().rescanVmfs();
	}

	/**
	 * The hosts behind one managed entity.
	 */
	private static List<HostSystem> getHosts(ManagedEntity entity, ServiceInstance si) throws RemoteException {
		List<HostSystem> hosts = new ArrayList<>();
		if (entity instanceof HostSystem) {
			hosts.add((HostSystem) entity);
		} else if (entity instanceof ComputeResource) {
			HostSystem[] members = ((ComputeResource) entity).getHosts();
			if (members != null) {
				hosts.addAll(Arrays.asList(members));
			}
		} else if (entity instanceof Datastore) {
			DatastoreHostMount[] mounts = ((Datastore) entity).getHost();
			if (mounts != null) {
				for (DatastoreHostMount mount : mounts) {
					hosts.add((HostSystem) MorUtil.createExactManagedEntity(si.getServerConnection(), mount.getKey()));
				}
			}
		} else {
			ManagedEntity[] found = new InventoryNavigator(entity).searchManagedEntities(VCenterConstants.HOST);
			if (found != null) {
				for (ManagedEntity host : found) {
					hosts.add((HostSystem) host);
				}
			}
		}
		return hosts;
	}

	private static boolean containsHost(List<HostSystem> hosts, HostSystem host) {
		for (HostSystem known : hosts) {
			if (known.getMOR().getVal().equals(host.getMOR().getVal())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The host's iSCSI adapters, software ones first.
	 */
	private static List<HostInternetScsiHba> getIscsiHbas(HostSystem host) throws RemoteException {
		List<HostInternetScsiHba> hbas = new ArrayList<>();
		HostStorageSystem storageSystem = host.getHostStorageSystem();
		HostStorageDeviceInfo info = storageSystem != null ? storageSystem.getStorageDeviceInfo() : null;
		if (info == null || info.getHostBusAdapter() == null) {
			return Collections.emptyList();
		}
		for (HostHostBusAdapter hba : info.getHostBusAdapter()) {
			if (hba instanceof HostInternetScsiHba) {
				if (((HostInternetScsiHba) hba).isIsSoftwareBased()) {
					hbas.add(0, (HostInternetScsiHba) hba);
				} else {
					hbas.add((HostInternetScsiHba) hba);
				}
			}
		}
		return hbas;
	}

	/**
	 * Sets the iSCSI name and device of the host's first iSCSI adapter in hostConfig and returns
	 * the adapter, or null when the host has none.
	 */
	private static HostInternetScsiHba fillIscsiDetails(HostConfigDetails hostConfig) throws RemoteException {
		List<HostInternetScsiHba> hbas = getIscsiHbas(hostConfig.getHost());
		if (hbas.isEmpty()) {
			return null;
		}
		HostInternetScsiHba hba = hbas.get(0);
		hostConfig.setIqn(hba.getIScsiName());
		hostConfig.setDevice(hba.getDevice());
		return hba;
	}

	/**
	 * The send target addresses for the storage: its FQDNs when set, else its address.
	 */
	private static List<String> getTargetAddresses(HostConfigDetails hostConfig) {
		if (hostConfig.getFQDN() != null && hostConfig.getFQDN().length > 0) {
			return Arrays.asList(hostConfig.getFQDN());
		}
		return Collections.singletonList(hostConfig.getAddress());
	}
}
