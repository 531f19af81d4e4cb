/*
 * Builds a tree of inventory objects (root, folders, datacenters, clusters, hosts) from a vCenter
 * connection and returns its string form for a requested context. The context-taking getInventory
 * stores the service instance in a field, which the root-wide walk later reads. It then dispatches
 * on the context type: a global context walks from the root folder, while datacenter, cluster and
 * host contexts resolve one entity through VCenterUtil.getManagedEntity and build just that
 * subtree. Folder and datacenter builders recurse on one shared start time and drop a node once
 * the time budget or depth limit is used up; cluster and host builders check neither. Only hosts
 * in the connected state are ever added.
 */
package com.dramenex.truenas.vcp.vi;

import com.dramenex.truenas.vcp.exception.PluginException;
import com.dramenex.truenas.vcp.to.InvCluster;
import com.dramenex.truenas.vcp.to.InvDatacenter;
import com.dramenex.truenas.vcp.to.InvFolder;
import com.dramenex.truenas.vcp.to.InvHost;
import com.dramenex.truenas.vcp.to.InvRoot;
import com.dramenex.truenas.vcp.to.VmwareContext;
import com.vmware.vim25.HostSystemConnectionState;
import com.vmware.vim25.mo.ClusterComputeResource;
import com.vmware.vim25.mo.ComputeResource;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ServiceInstance;

import java.rmi.RemoteException;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class VCenterInventoryUtil {

	private static final Logger logger = LogManager.getLogger(VCenterInventoryUtil.class);

	/**
	 * Shared between calls: written by the context-taking getInventory or by the setter, and read
	 * by getInventory(int), which needs it set first.
	 */
	private ServiceInstance serviceInstance = null;
	
	// RECURSION CONTROL CONSTANTS
	private static final long DEFAULT_TIMEOUT_SECONDS = 60;
	/**
	 * Depth counts from the entity where the walk starts, and any folder or datacenter whose depth
	 * reaches this value is dropped. From the root folder at depth 0, its direct child folders sit
	 * at 1, so a chain of nested folders keeps levels 1 to 7 and loses level 8 and below.
	 */
	private static final int DEFAULT_MAX_RECURSION_DEPTH = 8;

	/**
	 * Returns the inventory string for the context type. It returns an empty string when either
	 * argument is null, when the type matches none of the four names, or when a host context is
	 * not connected. Any exception inside the branches is logged and rethrown as PluginException
	 * with the fetch error key.
	 */
	public String getInventory(VmwareContext context, ServiceInstance serviceInstance) throws PluginException {

		// The field is set before the null check, so a null argument still replaces it; the global
		// branch relies on this assignment because getInventory() reads the field.
		this.setServiceInstance(serviceInstance);
		if (context == null || serviceInstance == null) {
			logger.error("VMware Context or ServiceInstance is null");
			return "";
		}

		try {
			ManagedEntity managedEntity;
			if (context.getType().equalsIgnoreCase(VCenterConstants.GLOBAL)) {
				String result = getInventory().toString();
				logger.debug("Got global: {}", result);
				return result;
			} else if (context.getType().equalsIgnoreCase(VCenterConstants.DATACENTER)) {
				// An entity that cannot be resolved comes back null, and using it in any of the
				// three branches raises an exception that ends as PluginException.
				managedEntity = VCenterUtil.getManagedEntity(serviceInstance, context);

				// A fresh start time and depth 0 give this single datacenter the full time budget
				// and the full depth limit.
				InvDatacenter invDatacenter = createDatacenterInfo((Datacenter) managedEntity,
						System.currentTimeMillis(), 0, DEFAULT_MAX_RECURSION_DEPTH);

				// The null check covers the guards in createDatacenterInfo, which return null once
				// the budget or depth is used up.
				String result = invDatacenter != null ? invDatacenter.toString() : "";
				logger.debug("Got datacenter: {}", result);
				return result;
			} else if (context.getType().equalsIgnoreCase(VCenterConstants.CLUSTER)) {
				managedEntity = VCenterUtil.getManagedEntity(serviceInstance, context);

				// Cluster contexts skip the time and depth guards, since createClusterInfo has
				// neither.
				InvCluster invCluster = createClusterInfo((ClusterComputeResource) managedEntity);

				String result = invCluster.toString();
				logger.debug("Got cluster: {}", result);
				return result;
			} else if (context.getType().equalsIgnoreCase(VCenterConstants.HOST)) {
				managedEntity = VCenterUtil.getManagedEntity(serviceInstance, context);

				HostSystem hostSystem = (HostSystem) managedEntity;
				// If the runtime or connection state is missing, or the state is anything but
				// connected, the result is an empty string rather than a partial host.
				if (hostSystem.getRuntime() != null && hostSystem.getRuntime().getConnectionState() != null
						&& hostSystem.getRuntime().getConnectionState()
								.equals(com.vmware.vim25.HostSystemConnectionState.connected)) {
					InvHost invHost = createHostInfo(hostSystem);

					String result = invHost.toString();
					logger.debug("Got host: {}", result);
					return result;
				} else {
					return "";
				}
			}
		} catch (Exception e) {
			logger.error("Failed to fetch Inventory details", e);
			throw new PluginException("truenas.error.Inventory.fetch_0001", e);
		}
		// Reached when the context type matches none of global, Datacenter, ClusterComputeResource
		// or HostSystem.
		return "";
	}

	/**
	 * Get inventory with the default maximum recursion depth
	 */
	public InvRoot getInventory() throws RemoteException {
		return getInventory(DEFAULT_MAX_RECURSION_DEPTH);
	}
	
	/**
	 * Get inventory with configurable maximum recursion depth
	 */
	public InvRoot getInventory(int maxRecursionDepth) throws RemoteException {
		logger.trace("Start - using deep recursive inventory collection with max depth: {}", maxRecursionDepth);
		
		InvRoot invRoot = new InvRoot();
		Folder rootFolder = serviceInstance.getRootFolder();
		logger.debug(rootFolder);
		// The root is named after the host part of the connection URL and keyed by the service
		// instance's own reference value, not by the root folder's value.
		invRoot.setName(serviceInstance.getServerConnection().getUrl().getHost());
		logger.debug(serviceInstance.getServerConnection().getUrl().getHost());
		invRoot.setValue(serviceInstance.getMOR().val);
		// This one start time is passed through the whole walk, so the 60-second budget covers the
		// entire tree rather than each node.
		long startTime = System.currentTimeMillis();

		// Process only the root folder children recursively without duplication
		processEntityRecursively(rootFolder, invRoot, startTime, 0, maxRecursionDepth);

		logger.trace("End - processed {} folders, {} datacenters in {}ms", 
			invRoot.getFolders().size(), 
			invRoot.getDatacenters().size(), 
			System.currentTimeMillis() - startTime);
			
		return invRoot;
	}

	/**
	 * Collects the folders and datacenters below the given entity, bounded by depth and time
	 */
	private void processEntityRecursively(ManagedEntity entity, InvRoot root, long startTime, int currentDepth, int maxDepth) throws RemoteException {
		// Timeout check
		if (System.currentTimeMillis() - startTime > TimeUnit.SECONDS.toMillis(DEFAULT_TIMEOUT_SECONDS)) {
			logger.warn("Timeout reached during inventory processing at depth {}, stopping recursion", currentDepth);
			return;
		}
		
		// Recursion guard
		if (currentDepth >= maxDepth) {
			logger.warn("Maximum recursion depth ({}) reached, stopping recursion", maxDepth);
			return;
		}
		
		logger.debug("Processing entity: {} at depth {}/{}", entity.getName(), currentDepth, maxDepth);
		
		// Handle folders by processing their children directly
		if (entity instanceof Folder) {
			Folder folder = (Folder) entity;
			ManagedEntity[] children = folder.getChildEntity();
			
			// If folder has no children, omit it from view
			if (children == null || children.length == 0) {
				logger.debug("Folder '{}' has no children, omitting from view", folder.getName());
				return; // Don't add empty folders to root
			}
			
			logger.debug("Folder '{}' has {} children", folder.getName(), children.length);
			
			// The root folder itself is never added. Its child folders and datacenters are built
			// one level deeper and attached directly to the root, and any other child type is
			// ignored at this level.
			for (ManagedEntity child : children) {
				// Timeout check before processing each child
				if (System.currentTimeMillis() - startTime > TimeUnit.SECONDS.toMillis(DEFAULT_TIMEOUT_SECONDS)) {
					logger.warn("Timeout reached while processing folder children at depth {}", currentDepth);
					break;
				}
				
				if (child instanceof Folder) {
					InvFolder invFolder = createFolderInfo((Folder) child, startTime, currentDepth + 1, maxDepth);
					if (invFolder != null) {
						root.getFolders().add(invFolder);
					}
				} else if (child instanceof Datacenter) {
					InvDatacenter invDatacenter = createDatacenterInfo((Datacenter) child, startTime, currentDepth + 1, maxDepth);
					if (invDatacenter != null) {
						root.getDatacenters().add(invDatacenter);
					}
				}
			}
			return; // Don't process the folder itself, just its children
		}
		
		// Handle direct datacenters at root level
		if (entity instanceof Datacenter) {
			// The datacenter keeps the caller's depth because it is the entity being processed,
			// not a child of it.
			InvDatacenter invDatacenter = createDatacenterInfo((Datacenter) entity, startTime, currentDepth, maxDepth);
			if (invDatacenter != null) {
				root.getDatacenters().add(invDatacenter);
			}
		}
	}

	/**
	 * Builds a folder node from its nested folders and datacenters (one level deeper), its
	 * clusters, and the connected hosts of standalone compute resources. It returns null when the
	 * budget or depth is used up, and every caller skips a null. Unlike the root folder, a folder
	 * with no children is still returned, with empty lists.
	 */
	private InvFolder createFolderInfo(Folder folder, long startTime, int currentDepth, int maxDepth) throws RemoteException {
		// Timeout check
		if (System.currentTimeMillis() - startTime > TimeUnit.SECONDS.toMillis(DEFAULT_TIMEOUT_SECONDS)) {
			logger.warn("Timeout reached while creating folder info for '{}' at depth {}", folder.getName(), currentDepth);
			return null;
		}
		
		// Recursion guard
		if (currentDepth >= maxDepth) {
			logger.warn("Maximum depth ({}) reached for folder '{}', stopping recursion", maxDepth, folder.getName());
			return null;
		}
		
		logger.debug("Creating folder info for '{}' at depth {}/{}", folder.getName(), currentDepth, maxDepth);
		
		InvFolder invFolder = new InvFolder();
		invFolder.setValue(folder.getMOR().val);
		invFolder.setName(folder.getName());

		ManagedEntity[] children = folder.getChildEntity();
		if (children != null) {
			for (ManagedEntity child : children) {
				// Timeout check before processing each child
				if (System.currentTimeMillis() - startTime > TimeUnit.SECONDS.toMillis(DEFAULT_TIMEOUT_SECONDS)) {
					logger.warn("Timeout reached while processing children of folder '{}'", folder.getName());
					// Breaking out keeps the children built so far, so a folder that times out is
					// returned partly filled rather than dropped.
					break;
				}
				
				// The ClusterComputeResource test must come before the ComputeResource test
				// because the first type is a subclass of the second; with the tests swapped,
				// clusters would be flattened into host lists.
				if (child instanceof Folder) {
					InvFolder childFolder = createFolderInfo((Folder) child, startTime, currentDepth + 1, maxDepth);
					if (childFolder != null) {
						invFolder.getFolders().add(childFolder);
					}
				} else if (child instanceof Datacenter) {
					InvDatacenter childDatacenter = createDatacenterInfo((Datacenter) child, startTime, currentDepth + 1, maxDepth);
					if (childDatacenter != null) {
						invFolder.getDataCenters().add(childDatacenter);
					}
				} else if (child instanceof ClusterComputeResource) {
					// createClusterInfo never returns null and checks neither time nor depth, so
					// no null test is needed here.
					invFolder.getClusters().add(createClusterInfo((ClusterComputeResource) child));
				} else if (child instanceof ComputeResource) {
					// A standalone host's resource: its connected hosts, gathered as a cluster's are.
					invFolder.getHosts().addAll(createClusterInfo((ComputeResource) child).getHosts());
				}
			}
		}
		
		logger.debug("Completed folder '{}' with {} subfolders, {} datacenters", 
			folder.getName(), invFolder.getFolders().size(), invFolder.getDataCenters().size());
		
		return invFolder;
	}
	
	/**
	 * Builds a datacenter node only from the children of its host folder: clusters, the connected
	 * hosts of standalone compute resources, and nested folders one level deeper. The datacenter's
	 * other folders are not visited. It returns null when the budget or depth is used up.
	 */
	private InvDatacenter createDatacenterInfo(Datacenter datacenter, long startTime, int currentDepth, int maxDepth) throws RemoteException {
		// Timeout check
		if (System.currentTimeMillis() - startTime > TimeUnit.SECONDS.toMillis(DEFAULT_TIMEOUT_SECONDS)) {
			logger.warn("Timeout reached while creating datacenter info for '{}' at depth {}", datacenter.getName(), currentDepth);
			return null;
		}
		
		// Recursion guard
		if (currentDepth >= maxDepth) {
			logger.warn("Maximum depth ({}) reached for datacenter '{}', stopping recursion", maxDepth, datacenter.getName());
			return null;
		}
		
		logger.debug("Creating datacenter info for '{}' at depth {}/{}", datacenter.getName(), currentDepth, maxDepth);

		InvDatacenter invDatacenter = new InvDatacenter();

		invDatacenter.setValue(datacenter.getMOR().val);
		invDatacenter.setName(datacenter.getName());
		ManagedEntity[] computes = datacenter.getHostFolder().getChildEntity();
		if (computes != null) {
			// A timeout stops this loop but still returns the datacenter with whatever was
			// gathered so far.
			for (ManagedEntity compute : computes) {
				// Timeout check before processing each compute resource
				if (System.currentTimeMillis() - startTime > TimeUnit.SECONDS.toMillis(DEFAULT_TIMEOUT_SECONDS)) {
					logger.warn("Timeout reached while processing datacenter '{}' host folder children", datacenter.getName());
					break;
				}
				
				if (compute instanceof ClusterComputeResource) {
					invDatacenter.getClusters().add(createClusterInfo((ClusterComputeResource) compute));
				} else if (compute instanceof ComputeResource) {
					// Standalone hosts are listed directly on the datacenter and filtered to
					// connected ones, just as createClusterInfo filters cluster members.
					HostSystem[] systems = ((ComputeResource) compute).getHosts();
					if (systems != null) {
						for (HostSystem system : systems) {
							if (system.getRuntime() != null && system.getRuntime().getConnectionState() != null
									&& system.getRuntime().getConnectionState()
											.equals(com.vmware.vim25.HostSystemConnectionState.connected)) {
								invDatacenter.getHosts().add(createHostInfo(system));
							}
						}
					}
				} else if (compute instanceof Folder) {
					// Recursively process folders within datacenter
					InvFolder folderInfo = createFolderInfo((Folder) compute, startTime, currentDepth + 1, maxDepth);
					if (folderInfo != null) {
						invDatacenter.getFolders().add(folderInfo);
					}
				}
			}
		}
		
		logger.debug("Completed datacenter '{}' with {} clusters, {} hosts, {} folders", 
			datacenter.getName(), 
			invDatacenter.getClusters().size(), 
			invDatacenter.getHosts().size(), 
			invDatacenter.getFolders().size());
		
		return invDatacenter;
	}

	/**
	 * Not bounded by the time budget; every connected host of the cluster (or of a standalone
	 * host's compute resource) is added.
	 */
	private InvCluster createClusterInfo(ComputeResource clusterResource) {
		InvCluster invCluster = new InvCluster();
		invCluster.setValue(clusterResource.getMOR().val);
		invCluster.setName(clusterResource.getName());
		HostSystem[] systems = clusterResource.getHosts();
		if (systems != null) {
			for (HostSystem system : systems) {
				if (system.getRuntime() != null && system.getRuntime().getConnectionState() != null && system
						.getRuntime().getConnectionState().equals(com.vmware.vim25.HostSystemConnectionState.connected))
					invCluster.getHosts().add(createHostInfo(system));
			}
		}
		return invCluster;
	}

	/**
	 * Builds a host node. Its version is the first character of the product version, so "7.0.3"
	 * gives "7". Its parent is the nearest ancestor that is neither a Folder nor a plain
	 * ComputeResource.
	 */
	private InvHost createHostInfo(HostSystem hostSystem) {
		InvHost invHost = new InvHost();
		invHost.setValue(hostSystem.getMOR().val);
		invHost.setName(hostSystem.getName());
		invHost.setVersion(String.valueOf(hostSystem.getConfig().getProduct().getVersion().charAt(0)));
		ManagedEntity parent = hostSystem.getParent();

		// Types must match exactly apart from case. A host under a ClusterComputeResource stops at
		// once and records the cluster's value. A standalone host under a ComputeResource inside
		// the host folder climbs past both and records the Datacenter's value.
		while (parent.getMOR().getType().equalsIgnoreCase(VCenterConstants.FOLDER)
				|| (parent.getMOR().getType().equalsIgnoreCase(VCenterConstants.COMPUTE_RESOURCE))) {
			parent = parent.getParent();
		}

		invHost.setParent(parent.getMOR().getVal());
		return invHost;
	}

	public ServiceInstance getServiceInstance() {
		return serviceInstance;
	}

	public void setServiceInstance(ServiceInstance serviceInstance) {
		this.serviceInstance = serviceInstance;
	}

}
