/*
 * Provisions and removes NFS-backed datastores by coordinating a TrueNAS array, reached through
 * the connector's call and query methods, with vCenter hosts reached through the service instance.
 * Creation finds or creates a dataset, widens any selected clusters into their hosts, creates an
 * NFS share and makes sure the NFS service runs. It then mounts the share as a NAS datastore on
 * each host and succeeds if at least one host mounts it. A failed share step, a run where no host
 * mounts, and plugin exceptions all call rollback, which deletes the share by id and the dataset
 * by name. The share step writes the datastore name into the lazily built status object and the
 * host step reads it back, so the share must exist before hosts are mounted.
 */
package com.dramenex.truenas.vcp.datastore;

import com.dramenex.truenas.vcp.exception.PluginException;
import com.dramenex.truenas.vcp.exception.StorageException;
import com.dramenex.truenas.vcp.storage.StorageConnector;
import com.dramenex.truenas.vcp.to.AbstractDatastoreParams;
import com.dramenex.truenas.vcp.to.Dataset;
import com.dramenex.truenas.vcp.to.InvCluster;
import com.dramenex.truenas.vcp.to.InvDatacenter;
import com.dramenex.truenas.vcp.to.InvFolder;
import com.dramenex.truenas.vcp.to.InvHost;
import com.dramenex.truenas.vcp.to.InvRoot;
import com.dramenex.truenas.vcp.to.NFSDatastoreParams;
import com.dramenex.truenas.vcp.to.NFSServiceDetails;
import com.dramenex.truenas.vcp.to.NFSShare;
import com.dramenex.truenas.vcp.to.Services;
import com.dramenex.truenas.vcp.to.StorageArray;
import com.dramenex.truenas.vcp.to.VmwareContext;
import com.dramenex.truenas.vcp.util.Constants;
import com.dramenex.truenas.vcp.vi.VCenterConstants;
import com.dramenex.truenas.vcp.vi.VCenterHostUtil;
import com.dramenex.truenas.vcp.vi.VCenterInventoryUtil;
import com.dramenex.truenas.vcp.vi.VCenterUtil;
import com.vmware.vim25.HostNasVolumeSpec;
import com.vmware.vim25.InvalidProperty;
import com.vmware.vim25.PlatformConfigFault;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.HostDatastoreSystem;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ServiceInstance;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NFSDatastore extends AbstractDatastore {

	private static final Logger logger = LogManager.getLogger(NFSDatastore.class);

	public NFSDatastore(StorageConnector connector, ServiceInstance si) {
		super(connector, si);
	}

	/**
	 * The cast requires the params to be an NFSDatastoreParams and throws ClassCastException for
	 * any other subtype.
	 */
	@Override
	boolean createDatastore(AbstractDatastoreParams param, StorageArray storage) {
		return createNFSDatastore((NFSDatastoreParams) param, storage);
	}

	/**
	 * Returns true only after the share exists and at least one host mounted it; every false
	 * return has already marked the task as failed. Task progress climbs from 20 to 70 during the
	 * share and host work.
	 */
	public boolean createNFSDatastore(NFSDatastoreParams param, StorageArray storage) {
		logger.debug("Start with Input Param for NFS Datastore " + param.toString());

		// Identify if Cluster
		boolean isCluster = false;
		// Stays -1 until a share exists; rollback skips share deletion for any value not above
		// zero.
		int newShareId = -1;
		// newDataset is set only when this call created the dataset, so a dataset that already
		// existed is never rolled back. newDatasetName carries the clone path, or the created
		// dataset's name once a failure is handled.
		Dataset newDataset = null;
		String newDatasetName = null;
		logger.debug("CREATE NFS DATASTORE WITH THE FOLLOWING INFORMATION:");
		logger.debug("pathType= " + param.getPathType());
		logger.debug("getUserName= " + param.getUserName());
		logger.debug("getDatastoreName= " + param.getDatastoreName());
		logger.debug("hostList= " + param.getHostList());

		try {
			// A clone already has its dataset, so only a fresh datastore builds a dataset name and
			// creates the dataset if it is missing.
			if (!param.isCloned()) {
				// Create new default dataset
				String defaultDatasetName = getDatasetName(param.getSharePath());
				Dataset defaultDataset = new Dataset();
				try {
					logger.debug("defaultDatasetName = " + defaultDatasetName);
					// Splitting /mnt/tank/vm gives an empty first part, then mnt, tank and vm; the
					// parts from index 2 join to tank/vm, and datastore name ds1 makes
					// tank/vm/ds1.
					String[] pathShare = defaultDatasetName.split("/");
					if (pathShare.length > 2) {
						StringBuilder loc = new StringBuilder();
						for (int i = 2; i < pathShare.length; i++) {
							loc.append(pathShare[i]);
							if (i != pathShare.length - 1) {
								loc.append("/");
							}
						}
						String fullName = loc + "/" + param.getDatastoreName();
						defaultDataset.setName(fullName);
						logger.info("fullName = " + fullName);
					} else {
						logger.error("Invalid dataset name");
						defaultDataset.setName(defaultDatasetName);
					}

				} catch (Exception ex) {
					logger.error("Could not retrieve name from param", ex);
					defaultDataset.setName(defaultDatasetName);
				}

				// An existing dataset with this exact name is reused and left untouched. If the
				// dataset list cannot be fetched, the dataset counts as missing and creation is
				// attempted.
				if (!hasDataset(param, storage, defaultDataset)) {
					// Create default dataset
					newDataset = createDataset(param, storage, defaultDataset);
					if (newDataset == null) {
						task.setTaskStatusToFail(Constants.TASK_MSG_DATASET_FAILED, msgArgs);
						logger.error("Failed to create Default dataset on TrueNAS array");
						return false;
					}
				}
			} else {
				logger.debug("Getting dataset name from params " + param);
				// For a clone the share path doubles as the dataset name that rollback would
				// delete.
				newDatasetName = param.getSharePath();
				logger.debug("Cloned dataset name " + newDatasetName);
			}

			logger.info("Name = " + param.getDatastoreName());
			// One cluster entry is enough to switch modes, so the loop stops at the first one.
			for (VmwareContext context : param.getHostList()) {
				logger.debug("Context: " + context.getType() + ", value: " + context.getValue());
				if (context.getType().equals(VCenterConstants.CLUSTER)) {
					logger.debug("Cluster mode detected");
					isCluster = true;
					break;
				}
			}

			if (isCluster) {
				logger.debug("Cluster mode detected: step fetching service instance");
				VCenterInventoryUtil vCenterInventoryUtil = new VCenterInventoryUtil();
				// Any failure during expansion is logged and swallowed. The host list stays as it
				// stood, which may already be a list set while processing an earlier folder.
				try {

					vCenterInventoryUtil.setServiceInstance(si);
					logger.debug("Cluster mode detected: step fetching global inventory ");
					// fetch inventory
					InvRoot root = vCenterInventoryUtil.getInventory();
					logger.debug("Cluster mode detected:  global inventory " + root.toString());
					List<VmwareContext> selected = param.getHostList();
					// A copy, so the selected list stays unchanged for the membership test while
					// hosts are appended.
					List<VmwareContext> hostList = new ArrayList<VmwareContext>(selected);
					// This keeps the selected entries and adds the hosts of each selected cluster,
					// found in every datacenter of every folder. The list grows across folders and
					// replaces the host list each time it is non-empty.
					for (InvFolder folder : root.getFolders()) {
						logger.debug("Cluster mode detected:  @folder");
						for (InvDatacenter datacenter : folder.getDataCenters()) {
							logger.debug("Cluster mode detected:  @datacenter");
							for (InvCluster cluster : datacenter.getClusters()) {
								if (selected.stream().noneMatch(c -> cluster.getValue().equals(c.getValue()))) {
									continue;
								}
								logger.debug("Cluster mode detected:  @cluster");
								for (InvHost host : cluster.getHosts()) {
									logger.debug("Cluster mode detected:  @host");
									VmwareContext contextHost = new VmwareContext();
									contextHost.setType(host.getType());
									contextHost.setValue(host.getValue());
									contextHost.setType(VCenterConstants.HOST);
									hostList.add(contextHost);
								}
							}
						}
						if (!hostList.isEmpty()) {
							param.setHostList(hostList);
						}
					}
					logger.debug("Cluster mode detected:  host size " + hostList.size());
				} catch (Exception e) {
					logger.error("Error while fetching vCenterInventoryUtil at root level.");
				}
			}

			// A new datastore gets its own folder below the share path, so /mnt/tank/vm and ds1
			// give /mnt/tank/vm/ds1. A clone uses its path unchanged.
			String sharePath = param.getSharePath() + "/" + param.getDatastoreName();

			if (param.isCloned())
				sharePath = param.getSharePath();

			logger.debug("NFS share path: " + sharePath);

			// Must run before the host loop, because on success it records the datastore name in
			// the status object that the NAS spec reads.
			newShareId = createNFSShare(param, sharePath, storage);

			// Returns -1 when either the share or the NFS service fails; the share is then already
			// gone, and the new dataset is rolled back.
			if (newShareId <= 0) {
				logger.error("Failed to create NFS share {} for datastore {} on storage array {}", sharePath,
						this.getDatastoreStatus().getDsName(), storage.getIp());
				if (newDataset != null) {
					newDatasetName = newDataset.getName();
				}
				rollback(storage, newDatasetName, newShareId);
				task.setTaskStatusToFail(Constants.TASK_NFS_ERROR_TRY_LATER, msgArgs);
				return false;
			}

			logger.debug("Creating datastore: " + sharePath);
			task.updateTaskStaus(20);
			logger.debug("Get param hostlist: " + param.getHostList());

			// Starts empty, so a failed host lookup leads to no mounts and then to the rollback
			// below.
			List<HostSystem> hostList = new ArrayList<HostSystem>();
			try {
				hostList = VCenterHostUtil.getHostSystems(param.getHostList(), si);
			} catch (Exception e) {
				logger.error("Could not access hostlist");
			}
			logger.debug("Get hostlist: " + hostList);
			task.updateTaskStaus(30);

			List<String> hostName = new ArrayList<>();

			// 40 progress points are split over hosts + 1, so an empty list cannot divide by zero.
			// With 3 hosts, 40 / 4 = 10, and the hosts report 40, 50 and 60.
			int increment = (70 - 30) / (hostList.size() + 1);

			// A host that fails is logged and skipped; the loop does not stop at the first
			// failure.
			for (HostSystem host : hostList) {
				// The spec is built from the status name, the data path IP and the share path,
				// none of which depend on the host.
				HostNasVolumeSpec hostNasSpec = VCenterUtil.getHostNasVolumeSpec(
						this.getDatastoreStatus().getDsName(), param.getDataPathIP(), sharePath);
				logger.debug("Get hostnas spec: " + hostNasSpec);
				logger.info("Creating NFS datastore on host " + host.getName() + " | " + param.getDatastoreName());

				task.updateTaskStaus(30 + increment * (hostList.indexOf(host) + 1));

				if (createNFSDatastore(host, hostNasSpec, param.getDatastoreName())) {
					hostName.add(host.getName());
				}
			}

			task.updateTaskStaus(70);

			// Success needs at least one mounted host. When none mounted, the share and any
			// dataset created here are undone.
			if (hostName.isEmpty()) {
				logger.info("No host found. Rolling back");
				if (newDataset != null) {
					newDatasetName = newDataset.getName();
				}
				rollback(storage, newDatasetName, newShareId);
				task.setTaskStatusToFail(Constants.TASK_MSG_NFS_SHARE_FAILED, msgArgs);
				return false;
			}

			task.setTaskStatusToSuccess(Constants.TASK_NFS_SUCCESS, msgArgs);

		} catch (PluginException e) {
			// Plugin errors, such as a wrapped storage error from dataset creation, also trigger
			// rollback with whatever share id and dataset name had been reached.
			logger.error("Failed to create NFS Datastore on TrueNAS storage array. Rolling back.");

			if (newDataset != null) {
				newDatasetName = newDataset.getName();
			}
			rollback(storage, newDatasetName, newShareId);

			// The error's own message is passed on through the task arguments; without one, a
			// generic try-later message is used.
			if (e.getErrorMessage() != null) { 
				msgArgs.put(Constants.ERROR_MSG_ON_TASK, e.getErrorMessage());
				logger.error(e.getErrorMessage());
				task.setTaskStatusToFail(Constants.TASK_MSG_NFS_SHARE_FAILED, msgArgs);
			} else {
				task.setTaskStatusToFail(Constants.TASK_NFS_ERROR_TRY_LATER, msgArgs);
			}
			return false;
		}
		logger.debug("End");
		return true;
	}

	/**
	 * Mounts the NAS spec on one host through its datastore system, bounded by a timeout, and
	 * reports the outcome as a boolean; every Exception is caught here and turned into false.
	 */
	private boolean createNFSDatastore(HostSystem host, HostNasVolumeSpec hostNasSpec, String dsName) {
		logger.info("Creating NFS datastore " + dsName + " on Host " + host.getName());

		try {
			HostDatastoreSystem hds = host.getHostDatastoreSystem();

			Datastore ds = VCenterUtil.executeWithTimeout(() -> hds.createNasDatastore(hostNasSpec),
					"createNasDatastore(" + dsName + ", " + host.getName() + ")");

			// A null datastore from the call counts as failure, just like an exception.
			if (ds == null) {
				logger.error("End. Failed to create Datastore " + dsName + " on Host " + host.getName());
				return false;
			}

			logger.debug("End. Successfully created Datastore " + dsName + " on Host " + host.getName());
			return true;

		} catch (TimeoutException e) {
			logger.error("NFS datastore creation timed out for " + dsName + " on Host " + host.getName());
			return false;
		} catch (ExecutionException e) {
			// When the failure arrives wrapped in a RuntimeException, its inner cause is used so
			// the vSphere fault type can be recognised.
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException && cause.getCause() != null) {
				cause = cause.getCause();
			}
			// Every fault type ends in false; the branches change only the log label.
			if (cause instanceof InvalidProperty) {
				logger.error("Failed to create datastore " + dsName + " .InvalidProperty", cause);
				return false;
			} else if (cause instanceof RuntimeFault) {
				logger.error("Failed to create datastore " + dsName + " .RuntimeFault", cause);
				return false;
			} else if (cause instanceof PlatformConfigFault) {
				logger.error("Failed to create datastore " + dsName + " .PlatformConfigFault", cause);
				return false;
			} else if (cause instanceof RemoteException) {
				logger.error("Failed to create datastore " + dsName + " .RemoteException " + cause, cause);
				return false;
			} else {
				logger.error("Failed to create datastore " + dsName, e);
				return false;
			}
		} catch (Exception e) {
			logger.error("Failed to create datastore " + dsName, e);
			return false;
		}
	}

	/**
	 * Sends the dataset, which holds only its name here, to the array's create call and returns
	 * the response unchanged. The caller fails only on a null result, not on a response without a
	 * name.
	 */
	private Dataset createDataset(NFSDatastoreParams param, StorageArray storage, Dataset dataset) throws PluginException {
		logger.debug("Start with Input Param to create Dataset = " + param + " with " + dataset.toString());

		String volumeName = this.getVolumeName(param.getSharePath());
		String datasetName = dataset.getName();
		logger.debug("Creating Dataset on Pool = " + volumeName + " with dataset name = " + datasetName);

		try {
			Dataset respDataset = connector.call(storage, Constants.WS_POOL_DATASET_CREATE, dataset, Dataset.class);
			if (respDataset == null || respDataset.getName() == null) {
				logger.error("Failed to create dataset {} on TrueNAS storage array {}", datasetName, storage.getIp());
			} else {
				logger.debug("Successfully created dataset {} on TrueNAS storage array {}", respDataset.getName(), storage.getIp());
			}
			return respDataset;
		} catch (StorageException e) {
			logger.error("Failed to create dataset on TrueNAS storage array", e);
			// Storage errors become a PluginException that carries the array's message. The
			// caller's catch uses it for rollback and for the task message.
			throw new PluginException("Failed to create dataset on TrueNAS storage array", e.getErrorMessage());
		}
	}

	/**
	 * Returns the datasets from the array query, or an empty array when the query fails, so
	 * callers see a failed query as no datasets.
	 */
	private Dataset[] getDatasets(StorageArray storage) {
		logger.debug("Getting all datasets");
		Dataset[] datasets;
		try {
			java.util.Map<String, Object> options = new java.util.HashMap<>();
			options.put("limit", 0);
			datasets = connector.query(storage, Constants.WS_POOL_DATASET_QUERY, null, options, Dataset[].class);
		} catch (StorageException e) {
			logger.error("Failed to get datasets from TrueNAS storage array", e);
			return new Dataset[0];
		}
		logger.debug("End.");
		return datasets;
	}

	/**
	 * Reports whether a dataset with exactly the given name exists; for example, tank/vm/ds1 is
	 * compared only against datasets in pool tank.
	 */
	private boolean hasDataset(NFSDatastoreParams param, StorageArray storage, Dataset dataset) {
		Set<String> allDatasetNames = new HashSet<>();
		logger.trace("Start");
		// volumeName is used only for the log line.
		String volumeName = this.getVolumeName(param.getSharePath());
		String datasetName = dataset.getName();

		logger.debug("Checking for datasets in " + volumeName + " matching " + dataset);
		Dataset[] datasets = getDatasets(storage);
		logger.debug("Found " + datasets.length + " datasets.");
		// Only datasets in the pool that the dataset name starts with are compared, and the match
		// is by exact full name.
		for (Dataset ds : datasets) {
			if (datasetName.startsWith(ds.getPool() + "/")) {
				allDatasetNames.add(ds.getName());
			}
		}

		logger.debug("Found " + allDatasetNames.size() + " datasets in pool.");
		return allDatasetNames.contains(datasetName);
	}

	@Override
	boolean configureService(StorageArray storage) {
		logger.debug("Start");

		try {
			Object[][] filters = { { "service", "=", "nfs" } };
			Services[] services = connector.query(storage, Constants.WS_SERVICE_QUERY, filters, null, Services[].class);

			if (services != null && services.length > 0) {
				// Only the first service returned by the nfs filter is examined.
				Services nfsService = services[0];
				if (nfsService.getState().equals("RUNNING")) {
					logger.debug("NFS service is already running on TrueNAS array " + storage.getIp());
					return true;
				}

				logger.debug("Starting NFS service on TrueNAS array " + storage.getIp());

				boolean started = startService(storage, "nfs");

				// Set enable_on_boot via service.update
				java.util.Map<String, Boolean> updateData = new java.util.HashMap<>();
				updateData.put("enable", true);
				Object[] updateParams = new Object[] { "nfs", updateData };
				connector.call(storage, Constants.WS_SERVICE_UPDATE, updateParams, Void.class);

				return started;
			} else {
				logger.error("Failed to connect to TrueNAS API or NFS service not found.");
			}
		} catch (StorageException e) {
			logger.error("Failed to configure NFS service on TrueNAS storage array", e);
		}

		logger.debug("End.");
		return false;
	}

	/**
	 * Chooses between the two service APIs by the array's capability. The control path returns
	 * true whenever the call raises no error and ignores the Long it returns, while the start path
	 * needs a true reply.
	 */
	private boolean startService(StorageArray storage, String serviceName) throws StorageException {
		if (storage.usesServiceControl()) {
			java.util.Map<String, Object> options = new java.util.HashMap<>();
			options.put("silent", false);
			connector.call(storage, Constants.WS_SERVICE_CONTROL,
					new Object[] { "START", serviceName, options }, Long.class);
			return true;
		} else {
			Boolean result = connector.call(storage, Constants.WS_SERVICE_START,
					serviceName, Boolean.class);
			return result != null && result;
		}
	}

	@SuppressWarnings("unused")
	private boolean setNFSVersion(StorageArray storage, boolean returned) {
		logger.debug("Start");

		logger.debug("Retrieving current NFSVersion.");

		try {
			NFSServiceDetails nfsService = connector.call(storage, Constants.WS_SERVICE_QUERY, null, NFSServiceDetails.class);
			if (nfsService == null) {
				logger.error("Failed to connect to TrueNAS API.");
				return false;
			}

			if (nfsService.isNfs_srv_v4()) {
				if (returned) {
					logger.debug("Successfully set the NFS version to 4. End.");
					return true;
				}
				logger.info("NFSv4 already enabled.");
				return true;
			} else {
				if (returned) {
					logger.error("Failed to configure NFS version to 4. End.");
					return false;
				}

				logger.debug("Enabling NFSv4.");
				nfsService.setNfs_srv_v4(true);
				connector.call(storage, Constants.WS_SERVICE_QUERY, nfsService, Void.class);
				setNFSVersion(storage, true);
			}
		} catch (StorageException e) {
			logger.error("Failed to set NFS version on TrueNAS storage array", e);
			return false;
		}
		return false;
	}

	/**
	 * Creates the share with only its path set, then makes sure the NFS service runs. Returns the
	 * new share id, or -1 when the share call fails or returns nothing, or when the service cannot
	 * be started; in that last case the share is deleted here and the task is marked failed.
	 */
	private int createNFSShare(NFSDatastoreParams param, String shareName, StorageArray storage) {
		logger.debug("Start");

		java.util.Map<String, Object> shareInput = new java.util.HashMap<>();
		shareInput.put("path", shareName);
		logger.debug("Creating Share " + shareInput + " on TrueNAS storage array");

		NFSShare share = null;
		try {
			share = connector.call(storage, Constants.WS_SHARING_NFS_CREATE, shareInput, NFSShare.class);
		} catch (StorageException e) {
			// A storage error is logged and leaves the share null, which is handled as failure
			// just below.
			logger.error("Failed to create NFS share {} - {}", shareName, e);
		}
		if (share == null) {
			return -1;
		} else {
			// Enable NFS service
			if (!configureService(storage)) {
				logger.error("Failed to enable service.");
				deleteShare(storage, share.getId());
				task.setTaskStatusToFail(Constants.TASK_MSG_ERROR_CREATE_NFS_ENABLE_SRV, msgArgs);
				return -1;
			}
			logger.debug("Share: " + share + " created successfully on Storage array: " + storage.getIp());
			// The mount path recorded is the parameter's share path, not the full share path that
			// includes the datastore name.
			this.getDatastoreStatus().setShareId(share.getId());
			this.getDatastoreStatus().setMountPath(param.getSharePath());
			this.getDatastoreStatus().setDsName(param.getDatastoreName());
			return share.getId();
		}

	}

	/**
	 * Drops the first five characters whenever /mnt/ occurs anywhere in the path, then returns the
	 * last slash-separated segment; /mnt/tank/vm becomes tank/vm and then vm. A null path yields
	 * null.
	 */
	private String getVolumeName(String path) {
		String volumeName = null;
		if (path != null) {
			if (path.contains("/mnt/"))
				path = path.substring(5);
			String[] pathSplit = path.split("/");
			volumeName = pathSplit[pathSplit.length - 1];
		}
		logger.info("Input = " + path + " and output = " + volumeName);
		return volumeName;
	}

	/**
	 * Cleanup goes step by step: the share is deleted only for an id above zero, and the dataset
	 * only for a non-null name. Both delete helpers log errors instead of throwing, so the second
	 * step runs even if the first fails.
	 */
	private void rollback(StorageArray storage, String datasetName, int newShareId) {
		logger.debug("Start with new Dataset name = " + datasetName + " and share Id " + newShareId);
		if (newShareId > 0) {
			deleteShare(storage, newShareId);
		} else {
			logger.error("Could not delete NFS share. Invalid params");
		}

		if (datasetName != null) {
			deleteDataset(storage, datasetName);
		} else {
			logger.error("Could not delete dataset. Invalid params");
		}

		logger.debug("End.");
	}

	/**
	 * A name containing /mnt/ loses its first five characters, so /mnt/tank/clone is sent as
	 * tank/clone.
	 */
	private void deleteDataset(StorageArray storage, String name) {
		if (name.contains("/mnt/"))
			name = name.substring(5);
		logger.debug("Deleting dataset {}", name);
		try {
			connector.call(storage, Constants.WS_POOL_DATASET_DELETE, name, Void.class);
			logger.debug("Successfully deleted dataset {}", name);
		} catch (StorageException e) {
			logger.error("Failed to delete dataset {} - {}", name, e.getErrorMessage(), e);
		}
		logger.trace("End.");
	}

	/**
	 * Errors are logged and not rethrown, so callers carry on after a failed delete.
	 */
	private void deleteShare(StorageArray storage, int shareId) {
		logger.debug("Start");
		try {
			connector.call(storage, Constants.WS_SHARING_NFS_DELETE, shareId, Void.class);
			logger.info("Deleted NFS share successfully.");
		} catch (StorageException e) {
			logger.error("Failed to delete share with id {} - {}", shareId, e.getErrorMessage(), e);
		}
	}

	/**
	 * The removal pattern is a regular expression built from the last path segment. For
	 * /mnt/tank/vm that pattern is /mnt/vm/, which does not occur, so the path comes back
	 * unchanged.
	 */
	private String getDatasetName(String mountPath) {
		String volumeName = this.getVolumeName(mountPath);

		// delete /mnt/pool
		mountPath = mountPath.replaceAll("/mnt/" + volumeName + "/", "");
		return mountPath;
	}

	@Override
	boolean updateDatastore(AbstractDatastoreParams param, StorageArray storage) {
		// Expansion of NFS datastores is not supported
		return true;
	}

	@Override
	void deleteDatastore(AbstractDatastoreParams param, StorageArray storage) throws StorageException {
		try {
			task.updateTaskStaus(50);
			// 0 stands for no matching share, and then no share delete is sent.
			int shareId = 0;
			// Find the share and then delete

			NFSShare[] shareList;
			try {
				shareList = connector.query(storage, Constants.WS_SHARING_NFS_QUERY, null, null, NFSShare[].class);
			} catch (StorageException e) {
				logger.error("Failed to query NFS shares", e);
				throw e;
			}
			// The match is a path whose last segment is the datastore name. The break leaves only
			// the inner loop, so a later matching share replaces an earlier id.
			for (NFSShare share : shareList) {
				String[] paths = share.getNfs_paths();
				// A share may list several paths or carry a single path field; with neither, the
				// share is skipped.
				if (paths == null) {
					String path = share.getNfs_path();
					if (path == null) continue;
					paths = new String[] { path };
				}
				for (String path : paths) {
					if (path.endsWith("/" + param.getDatastoreName())) {
						shareId = share.getId();
						break;
					}
				}
			}

			if (shareId != 0)
				deleteShare(storage, shareId);
			else {
				logger.info("Could not find share to delete");
			}

			task.updateTaskStaus(70);

			// Find dataset and delete

			String mp = "";
			Dataset[] datasetList;
			try {
				datasetList = connector.query(storage, Constants.WS_POOL_DATASET_QUERY, null, null, Dataset[].class);
			} catch (StorageException e) {
				logger.error("Failed to query datasets", e);
				throw e;
			}

			// The last dataset whose name ends with the datastore name as its last segment supplies
			// the mountpoint to delete.
			for (Dataset ds : datasetList) {
				if (ds.getName().endsWith("/" + param.getDatastoreName())) {
					mp = ds.getMountpoint();
				}
			}

			deleteDataset(storage, mp);

			task.updateTaskStaus(90);

		} catch (Exception e) {
			logger.error("Failed to delete datastore", e);
			task.setTaskStatusToFail(Constants.TASK_MSG_DELETE_VMFS_DS, msgArgs);
			return;
		}
		task.setTaskStatusToSuccess(Constants.TASK_MSG_DELETE_VMFS_DS, msgArgs);

	}

	@Override
	public NFSDatastoreStatus getDatastoreStatus() {
		// The status is built on first access with a default name from the constants, which
		// createNFSShare later replaces with the datastore name.
		if (dsStatus == null) {
			dsStatus = new NFSDatastoreStatus();
			dsStatus.setDsName(Constants.TASK_MSG_CREATE_NFS_DS);
		}
		return (NFSDatastoreStatus) dsStatus;

	}

}
