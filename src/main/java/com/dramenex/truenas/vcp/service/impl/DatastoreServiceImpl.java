/*
 * Implements the datastore service that joins a TrueNAS storage array with vCenter. Array data
 * (pools, datasets, NFS shares, iSCSI extents and targets, network interfaces, services) comes
 * through the inherited `connector`, and arrays are looked up by IP through the inherited
 * `genericDao`. vCenter objects come from a `ServiceInstance` built from the injected user
 * session. Create, update and delete run in a new background thread and return as soon as it
 * starts, so their boolean reports only that the job was launched. Discovery in `getDatastores`
 * walks every host datastore and keeps those whose iSCSI extent NAA, extent name or NFS host and
 * path match the array.
 */
package com.dramenex.truenas.vcp.service.impl;

import com.dramenex.truenas.vcp.datastore.AbstractDatastore;
import com.dramenex.truenas.vcp.datastore.NFSDatastore;
import com.dramenex.truenas.vcp.datastore.VMFSDatastore;
import com.dramenex.truenas.vcp.dto.ServiceStatus;
import com.dramenex.truenas.vcp.exception.PluginException;
import com.dramenex.truenas.vcp.exception.StorageException;
import com.dramenex.truenas.vcp.service.DatastoreService;
import com.dramenex.truenas.vcp.to.Dataset;
import com.dramenex.truenas.vcp.to.DatastoreView;
import com.dramenex.truenas.vcp.to.Extent;
import com.dramenex.truenas.vcp.to.FCPort;
import com.dramenex.truenas.vcp.to.MountPathDetails;
import com.dramenex.truenas.vcp.to.NFSDatastoreParams;
import com.dramenex.truenas.vcp.to.NFSServiceDetails;
import com.dramenex.truenas.vcp.to.NFSShare;
import com.dramenex.truenas.vcp.to.NetworkInterface;
import com.dramenex.truenas.vcp.to.Services;
import com.dramenex.truenas.vcp.to.StorageArray;
import com.dramenex.truenas.vcp.to.Target;
import com.dramenex.truenas.vcp.to.TargetToExt;
import com.dramenex.truenas.vcp.to.VMFSDatastoreParams;
import com.dramenex.truenas.vcp.to.VmwareContext;
import com.dramenex.truenas.vcp.to.Volume;
import com.dramenex.truenas.vcp.to.VolumeDetails;
import com.dramenex.truenas.vcp.util.Constants;
import com.dramenex.truenas.vcp.vi.VCenterHostUtil;
import com.dramenex.truenas.vcp.vi.VCenterInventoryUtil;
import com.dramenex.truenas.vcp.vi.VCenterUtil;
import com.vmware.vim25.DatastoreInfo;
import com.vmware.vim25.HostNasVolume;
import com.vmware.vim25.HostSystemConnectionState;
import com.vmware.vim25.NasDatastoreInfo;
import com.vmware.vim25.VmfsDatastoreInfo;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vise.usersession.UserSessionService;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DatastoreServiceImpl extends AbstractService implements DatastoreService {
    private static final Logger logger = LogManager.getLogger(DatastoreServiceImpl.class);

    /**
     * Source of the vCenter `ServiceInstance` and user name for every vCenter call in this class;
     * the no-argument constructor leaves it null.
     */
    private UserSessionService _userSessionService;

    /**
     * Stores the session service that all later vCenter lookups in this instance read from.
     */
    public DatastoreServiceImpl(UserSessionService userSessionService) {
        _userSessionService = userSessionService;
    }

    /**
     * Creates an instance with no session service; methods that pass `_userSessionService` to
     * `VCenterUtil` will pass null.
     */
    public DatastoreServiceImpl() {
    }

    /**
     * Returns the data-path IPs chosen by `getNFSInterfaces` for the array registered under this
     * IP. The result is empty, never null, when no array is stored for the IP or the query throws
     * a `StorageException`, which is only logged. The result is a mutable `ArrayList`, which
     * `getNFSShareDetails` relies on when it appends the fallback IP.
     */
    @Override
    public List<String> getInterfaces(String ip) {
        logger.trace("Start");
        List<String> interfaces = new ArrayList<>();
        StorageArray storage = genericDao.getByData(StorageArray.class, "ip", ip);
        if (storage != null) {
            try {
                interfaces = getNFSInterfaces(storage);
            } catch (StorageException e) {
                logger.error("Failed to get NFS interfaces", e);
            }
        }
        logger.trace("Interfaces details = " + interfaces);
        return interfaces;
    }

    /**
     * Lists the addresses the iSCSI portal may listen on, dropping the IPv4 and IPv6 wildcard
     * entries. An unknown IP gives a new, mutable empty list, so `getVMFSDsInputParams` can still
     * append to it.
     */
    private List<String> getNetworkInterfaces(String ip) throws StorageException {
        logger.trace("Start");
        StorageArray storage = genericDao.getByData(StorageArray.class, "ip", ip);
        if (storage == null) {
            logger.warn("No storage array found for ip {}", ip);
            return new ArrayList<>();
        }

        List<String> storageInterfaces = new ArrayList<>();
        HashMap<String, String> networkInterfaces = connector.call(storage,
                Constants.WS_ISCSI_PORTAL_LISTEN_IP_CHOICES, null, HashMap.class);

        for (String portalIP : networkInterfaces.values()) {
            if (!portalIP.equals("0.0.0.0") && !portalIP.equals("::")) {
                storageInterfaces.add(portalIP);
            }
        }
        logger.trace("End");
        return storageInterfaces;
    }

    /**
     * Builds the vCenter inventory text for the given context. A null context returns an empty
     * string rather than throwing. Both plugin and remote failures are wrapped in a
     * `PluginException` with the same message key, so callers cannot tell them apart.
     */
    @Override
    public String getInventoryDetails(VmwareContext context) throws PluginException {
        logger.trace("Start with Input Params = " + context);
        String result = "";

        if (context == null) {
            logger.error("Could not get inventory details, context is null");
        } else {
            try {
                VCenterInventoryUtil util = new VCenterInventoryUtil();
                result = util.getInventory(context,
                        VCenterUtil.getServiceInstanceFromUserSession(_userSessionService));
                logger.debug("Inventory Output: {}", result);
            } catch (PluginException e) {
                logger.error("PluginException - Failed to fetch Inventory details:", e);
                throw new PluginException("truenas.error.Inventory.fetch_0001", e);
            } catch (RemoteException e) {
                logger.error("RemoteException - Failed to fetch Inventory details:", e);
                throw new PluginException("truenas.error.Inventory.fetch_0001", e);
            }
        }
        logger.trace("End");
        return result;
    }

    /**
     * Fills NFS creation input: the data-path IPs and the pool or dataset paths not yet exported
     * over NFS. Any exception is logged only at debug level, and the params filled so far are
     * returned, so a failure can leave both lists unset.
     */
    @Override
    public NFSDatastoreParams getNFSShareDetails(String ip) {
        NFSDatastoreParams nfsShareDetails = new NFSDatastoreParams();
        try {
            logger.trace("Obtaining NFS interfaces");
            List<String> ipsPaths = getInterfaces(ip);

            if (ipsPaths.isEmpty() && !ip.isEmpty()) {
                ipsPaths.add(ip);
            }

            logger.debug("Interfaces: " + ipsPaths);
            nfsShareDetails.setDataPathIPs(ipsPaths);

            logger.trace("Optaining path list");
            // `getVolumePath` does its own array lookup by the same IP and returns an empty list
            // rather than throwing on failure.
            nfsShareDetails.setMountPathList(getVolumePath(ip));

            logger.trace("End");
        } catch (Exception e) {
            logger.debug("Failed to get NFS share details", e);
        }
        return nfsShareDetails;
    }

    /**
     * Starts NFS datastore creation in a background thread and returns true once the thread is
     * started. The outcome of `NFSDatastore.create` is only logged, never reported to the caller.
     * False is returned only when the array is not stored or the setup before the thread throws.
     */
    @Override
    public boolean createNFSDatastore(NFSDatastoreParams datastore, String ip) {
        logger.trace("Start");

        try {
            ServiceInstance si = VCenterUtil.getServiceInstanceFromUserSession(_userSessionService);
            if (si != null) {
                logger.debug("ServiceInstance active, " + si.currentTime());
            }
            // Unlike `createVMFSDatastore`, a null service instance does not stop the method here;
            // it only skips the debug line above and is passed on as is.
            AbstractDatastore nfsDatastore = new NFSDatastore(connector, si);
            logger.debug("Has a NFSDatastore, " + nfsDatastore);
            datastore.setUserName(VCenterUtil.getUserName(_userSessionService));
            logger.trace("Will read the stored array.");
            // The array must be looked up before the thread starts, so the lambda captures an
            // effectively final reference and an unknown IP is reported synchronously as false.
            StorageArray storage = genericDao.getByData(StorageArray.class, "ip", ip);
            if (storage == null) {
                logger.error("Failed to find host for " + ip);
                return false;
            }
            logger.trace("Will launch a thread for NFS Datastorage creating.");
            // Runs on an unmanaged thread; exceptions thrown inside it are not caught by the
            // surrounding try and never reach this method's return value.
            Thread dsThread = new Thread(() -> {
                if (nfsDatastore.create(datastore, storage)) {
                    logger.debug("Datastore status is :" + nfsDatastore.getDatastoreStatus().toString());
                } else {
                    logger.error("NFS Datastore was not created due to nfsdatastore.create returns false.");
                }
            });
            dsThread.start();

        } catch (Exception e) {
            logger.error("Failed to create NFS datastore operation", e);
            return false;
        }

        logger.trace("End");
        return true;
    }

    /**
     * Builds VMFS creation input from the iSCSI portal addresses and the pool list. A storage
     * failure while reading interfaces only logs and falls back to the array IP, so the returned
     * params are never null.
     */
    @Override
    public VMFSDatastoreParams getVMFSDsInputParams(String ip) {
        logger.trace("Start");
        VMFSDatastoreParams param = new VMFSDatastoreParams();
        List<String> ipsPaths = new ArrayList<>();
        try {
            ipsPaths = getNetworkInterfaces(ip);
        } catch (StorageException e) {
            logger.error("Failed to get network interfaces", e);
        }

        // Same fallback as for NFS: an empty address list becomes [ip], so the caller always has
        // at least one data path when a non-empty IP was given.
        if (ipsPaths.isEmpty() && !ip.isEmpty()) {
            ipsPaths.add(ip);
        }

        // Each `VolumeDetails` carries a pool name and available size; an unknown IP or a failed
        // query yields an empty list.
        param.setVolumeDetails(getVolumeDetails(ip));
        param.setDataPathIPs(ipsPaths);

        logger.trace("End. VMFSDatastoreParams =" + param);
        return param;
    }

    /**
     * Launches VMFS datastore creation on a new thread after checking for a service instance and a
     * stored array. True means only that the thread started; a failed `create` is logged from
     * inside the thread.
     */
    @Override
    public boolean createVMFSDatastore(VMFSDatastoreParams datastore, String ip) {
        logger.trace("Start");

        try {
            ServiceInstance si = VCenterUtil.getServiceInstanceFromUserSession(_userSessionService);

            // A null service instance is rejected before any datastore object is built, so no
            // thread is started without a vCenter connection.
            if (si == null) {
                logger.error("Failed to create datastore. Null service instance.");
                return false;
            }

            AbstractDatastore vmfsDatastore = new VMFSDatastore(connector, si);
            datastore.setUserName(VCenterUtil.getUserName(_userSessionService));
            logger.debug("Setting datastore username " + datastore.getUserName());
            StorageArray storage = genericDao.getByData(StorageArray.class, "ip", ip);

            if (storage == null) {
                logger.error("Failed to find host for " + ip);
                return false;
            }

            Thread dsThread = new Thread(() -> {
                if (!vmfsDatastore.create(datastore, storage)) {
                    logger.error("Failed to create VMFS datastore.");
                }
            });
            dsThread.start();
            return true;
        } catch (Exception e) {
            logger.error("Failed to create VMFS datastore operation", e);
            logger.trace("End");
            return false;
        }
    }

    /**
     * Reports whether the NFS and iSCSI services on the array are in the RUNNING state. The array
     * is re-read from the database by id, so only the id of the passed object is used. Each flag
     * stays false when its query returns nothing, and a null storage returns an all-false status
     * without contacting the array.
     */
    @Override
    public ServiceStatus getServiceStatus(StorageArray storage) throws StorageException {
        ServiceStatus servicestat = new ServiceStatus();
        if (storage == null) {
            return servicestat;
        }

        logger.trace("Getting service status");
        StorageArray storageArray = genericDao.read(storage.getId(),
                StorageArray.class);

        logger.debug("Getting NFS service status");
        // Load the NFS service information from the array
        Object[][] nfsFilters = new Object[][]{{"service", "=", "nfs"}};
        // Filters are rows of [field, operator, value]; here the array returns only the service
        // named "nfs".
        Services[] nfsServices = connector
                .query(storageArray, Constants.WS_SERVICE_QUERY, nfsFilters, null, Services[].class);
        if (nfsServices != null && nfsServices.length > 0) {
            // Only the first match is used
            Services nfsService = nfsServices[0];

            logger.debug("Got NFS service status" + nfsService);
            logger.debug("Checking enabled " + nfsService.getSrv_enable());

            // The service counts as available only when it is running
            if (nfsService.getState().equals("RUNNING")) {
                servicestat.setNfs(true);
            }
        } else {
            logger.error("Could not get NFS service information");
        }

        logger.debug("Getting ISCSI service status");
        // The iSCSI lookup repeats the NFS pattern with the service id from `Constants`;
        // enabled-at-boot is only logged, and only the RUNNING state sets the flag.
        Object[][] iscsiFilters = new Object[][]{{"service", "=", Constants.SERVICE_ID_ISCSI}};
        Services[] iscsiServices = connector.query(storageArray, Constants.WS_SERVICE_QUERY, iscsiFilters, null,
                Services[].class);
        if (iscsiServices != null && iscsiServices.length > 0) {
            // Only the first match is used
            Services iscsiService = iscsiServices[0];

            logger.debug("Got ISCSI service status" + iscsiService);
            logger.debug("Checking enabled " + iscsiService.getSrv_enable());

            if (iscsiService.getState().equals("RUNNING")) {
                servicestat.setIscsi(true);
            }
        } else {
            logger.error("Could not get ISCSI service information");
        }

        return servicestat;
    }

    /**
     * Starts VMFS datastore deletion on a new thread and returns true once it is started. The
     * result of `delete` is discarded, and the array found by IP is passed to the thread without a
     * null check.
     */
    @Override
    public boolean deleteVmfsDatastore(VMFSDatastoreParams datastore, String ip) {
        logger.trace("Start");
        boolean status = false;
        try {
            ServiceInstance si = VCenterUtil.getServiceInstanceFromUserSession(_userSessionService);
            AbstractDatastore vmfsDatastore = new VMFSDatastore(connector, si);

            datastore.setUserName(VCenterUtil.getUserName(_userSessionService));
            StorageArray storage = genericDao.getByData(StorageArray.class, "ip", ip);

            // Because deletion is asynchronous, a caller that lists datastores right after this
            // returns may still see the datastore.
            Thread dsThread = new Thread(() -> {
                vmfsDatastore.delete(datastore, storage);
            });
            dsThread.start();
            status = true;
        } catch (Exception e) {
            logger.error("Failed to delete VMFS datastore operation", e);
        }

        logger.trace("End");
        return status;
    }

    /**
     * NFS counterpart of `deleteVmfsDatastore`: builds an `NFSDatastore` from the session and
     * hands the deletion to a new thread, returning true once it has started.
     */
    @Override
    public boolean deleteNfsDatastore(NFSDatastoreParams datastore, String ip) {
        logger.trace("Start");
        boolean status = false;
        try {
            ServiceInstance si = VCenterUtil.getServiceInstanceFromUserSession(_userSessionService);
            AbstractDatastore nfsDatastore = new NFSDatastore(connector, si);

            datastore.setUserName(VCenterUtil.getUserName(_userSessionService));
            StorageArray storage = genericDao.getByData(StorageArray.class, "ip", ip);

            Thread dsThread = new Thread(() -> {
                nfsDatastore.delete(datastore, storage);
            });
            dsThread.start();
            status = true;
        } catch (Exception e) {
            logger.error("Failed to delete NFS datastore operation", e);
        }
        logger.trace("End");
        return status;
    }

    /**
     * Starts a VMFS datastore update on a new thread; true means the thread started, not that the
     * update succeeded. The params are logged before the thread runs, because the update outcome
     * is not reported back.
     */
    @Override
    public boolean updateVmfsDatastore(VMFSDatastoreParams datastore, String ip) {
        logger.trace("Start");

        try {
            ServiceInstance si = VCenterUtil.getServiceInstanceFromUserSession(_userSessionService);
            AbstractDatastore vmfsDatastore = new VMFSDatastore(connector, si);
            datastore.setUserName(VCenterUtil.getUserName(_userSessionService));
            StorageArray storage = genericDao.getByData(StorageArray.class, "ip", ip);
            logger.debug("Update VMFS datastore params {}", datastore);
            Thread dsThread = new Thread(() -> {
                vmfsDatastore.update(datastore, storage);
            });
            dsThread.start();
        } catch (Exception e) {
            logger.error("Failed to update VMFS datastore operation", e);
            return false;
        }

        logger.trace("End");
        return true;
    }

    /**
     * Lists the datastores on every host in the context that are backed by this array. Each
     * accessible VMFS datastore is matched by iSCSI extent, and each NAS datastore by NFS host and
     * path. The array's extents, shares and interfaces are loaded once, before the host loop.
     * Returns an empty list when the context or storage is null, or when no service instance
     * exists; every other failure becomes a `PluginException` with one discovery message key.
     */
    @Override
    public List<DatastoreView> getDatastores(VmwareContext context, StorageArray storage) throws PluginException {
        List<DatastoreView> datastoreViews = new ArrayList<>();

        if (context != null && storage != null) {
            // Get the storage from the DB.
            storage = genericDao.read(storage.getId(), StorageArray.class);

            try {
                ServiceInstance si = VCenterUtil.getServiceInstanceFromUserSession(_userSessionService);

                if (si == null) {
                    logger.warn("Failed to find user instance");
                    return datastoreViews;
                }
                // Inventory is taken from the selected context, so one datastore mounted on
                // several hosts is visited once per host.
                List<HostSystem> hosts = VCenterHostUtil.getAllHosts(context, si);

                List<Extent> storageIscsiExtents = getIscsiExtentDetails(storage);
                List<NFSShare> storageNFSShares = getNFSSharesDetail(storage);
                List<String> storageInterfaces = new ArrayList<>();
                try {
                    // A failure here is tolerated: with no interfaces, no NFS datastore can match,
                    // but VMFS matching still proceeds.
                    storageInterfaces = getNFSInterfaces(storage);
                } catch (Exception e) {
                    logger.error("Problem fetching NFS interfaces", e);
                }

                for (HostSystem host : hosts) {
                    logger.debug("Looking for datastores on host {} for storage array {}", host, storage.getIp());

                    for (Datastore ds : VCenterHostUtil.getHostDatastores(host)) {
                        logger.trace("Found datastore {} on host {}", ds.getName(), host);

                        // Inaccessible datastores are skipped before `getInfo` is read, so they
                        // are never matched or reported.
                        if (!ds.getSummary().accessible) {
                            logger.debug("Skipping datastore {}, not accessible", ds.getName());
                            continue;
                        }

                        DatastoreView dsView = null;
                        DatastoreInfo dsInfo = ds.getInfo();

                        // Only VMFS and NAS info types are handled; any other datastore type
                        // leaves `dsView` null and is logged as unmatched.
                        if (dsInfo instanceof VmfsDatastoreInfo) {
                            dsView = matchIscsiExtents(storageIscsiExtents, ds, si);
                            if (dsView != null) {
                                // For VMFS, the data-path IP comes from the iSCSI target the host
                                // is connected to, which takes three more array queries per
                                // matched datastore.
                                dsView.setDataPathIP(findDatastoreTarget(host, storage, ds.getName()));
                            }
                        } else if (dsInfo instanceof NasDatastoreInfo) {
                            dsView = matchNfsPaths(storageNFSShares, storageInterfaces, ds, si);
                        }

                        if (dsView != null) {
                            // Duplicates from a datastore shared by several hosts are dropped with
                            // `contains`, which relies on `DatastoreView` equality; the first
                            // host's view is the one kept.
                            if (!datastoreViews.contains(dsView)) {
                                datastoreViews.add(dsView);
                            }
                        } else {
                            logger.debug("Datastore {} not matched to storage array {}", ds.getName(), storage.getIp());
                        }
                    }
                }
            } catch (PluginException ex) {
                logger.error("PluginException - Failed to fetch Datastore from the context and storage array", ex);
                throw new PluginException("truenas.error.Context.storage.discovery_0002", ex);
            } catch (RemoteException ex) {
                logger.error("RemoteException - Failed to fetch Datastore from the context and storage array", ex);
                throw new PluginException("truenas.error.Context.storage.discovery_0002", ex);
            } catch (Exception ex) {
                logger.error("General Exception - Failed to fetch Datastore from the context and Storage Array", ex);
                throw new PluginException("truenas.error.Context.storage.discovery_0002", ex);
            }

            logger.debug("Found " + datastoreViews.size() + " datastores");
        } else {
            logger.warn("No context or storage array available to discover datastores");
        }
        return datastoreViews;
    }

    /**
     * Returns the pool and dataset mount paths that no NFS share exports yet, each typed as
     * `VOLUME_TYPE`, in sorted order. For example, pool path /mnt/tank and dataset paths /mnt/tank
     * and /mnt/tank/vm, with a share on /mnt/tank/vm, yield only /mnt/tank. Any exception is
     * logged and the list built so far is returned.
     */
    public List<MountPathDetails> getVolumePath(String ip) {
        List<MountPathDetails> mountPathDetails = new ArrayList<>();
        try {
            StorageArray storage = genericDao.getByData(StorageArray.class, "ip", ip);

            logger.debug("Obtaining volume list for " + ip);
            if (storage == null) {
                logger.error("No host found. Returning empty volume path list.");
                return mountPathDetails;
            }

            // Shares are queried even when the pool query returns null, so exported paths can
            // still be computed, though with no pool paths the result is empty.
            Volume[] vols = connector.query(storage, Constants.WS_POOL_QUERY, null, null, Volume[].class);

            logger.trace("Obtaining NFShare list");
            NFSShare[] nfsShare = connector.query(storage, Constants.WS_SHARING_NFS_QUERY, null, null,
                    NFSShare[].class);

            List<String> volMountPaths = new ArrayList<>();
            if (vols != null) {
                logger.trace("Obtaining Dataset list");
                Dataset[] datasets = connector.query(storage, Constants.WS_POOL_DATASET_QUERY, null, null,
                        Dataset[].class);
                // Datasets are queried only when pools were returned; each pool path and each
                // usable dataset mount point go into one list.
                volMountPaths = getAllMountPaths(vols, datasets);
            } else {
                logger.error("Failed to load volume list");
            }

            // Share paths come from `nfs_paths`, or from `nfs_path` when that array is null.
            List<String> nfsSharePaths = getAllMountPaths(nfsShare);
            List<String> readonlyPaths = getReadonlyMountPaths(nfsShare);

            // A `TreeSet` both removes duplicate paths, such as a pool path that is also its root
            // dataset's mount point, and sorts the result.
            Set<String> volPathSet = new TreeSet<>(volMountPaths);
            Set<String> nfsPathSet = new HashSet<>(nfsSharePaths);
            Set<String> roPathSet = new HashSet<>(readonlyPaths);

            volPathSet.removeAll(nfsPathSet);
            volPathSet.removeAll(roPathSet);

            for (String path : volPathSet) {
                MountPathDetails mntPath = new MountPathDetails();
                logger.trace("Path {}", path);
                mntPath.setPath(path);
                mntPath.setType(Constants.VOLUME_TYPE);
                mountPathDetails.add(mntPath);
            }
        } catch (Exception e) {
            logger.error("Failed to fetch the volume mount path from Storage array", e);
        }
        logger.debug(Arrays.toString(mountPathDetails.toArray()));
        return mountPathDetails;
    }

    /**
     * Returns the name and the first character of the product version for the host selected in the
     * context. For example, version "7.0.3" gives "7", so a two-digit major version would keep
     * only its first digit. A missing or disconnected host gives an empty list; only remote errors
     * are rethrown.
     */
    @Override
    public List<String> getHostDetails(VmwareContext context) throws PluginException {
        logger.trace("Start");
        List<String> details = new ArrayList<>();
        try {
            HostSystem host = (HostSystem) VCenterUtil
                    .getManagedEntity(VCenterUtil.getServiceInstanceFromUserSession(_userSessionService), context);

            // The connection state is checked before `getConfig` is read, so details come only
            // from hosts reported as connected.
            if (host != null && host.getRuntime().getConnectionState().equals(HostSystemConnectionState.connected)) {
                details.add(host.getName());
                details.add(String.valueOf(host.getConfig().getProduct().getVersion().charAt(0)));
            } else {
                logger.error("host is not connected or context is null");
            }
        } catch (RemoteException e) {
            logger.error("RemoteException - ", e);
            throw new PluginException("RemoteException", e);
        }
        logger.trace("End.");
        return details;
    }

    /**
     * Lists every pool on the array with its name and available size for the VMFS creation form.
     * An unknown IP, a null query result or any exception yields the list built so far, logged
     * rather than thrown.
     */
    public List<VolumeDetails> getVolumeDetails(String ip) {
        logger.trace("Start");
        List<VolumeDetails> volumeDetails = new ArrayList<>();
        try {
            logger.debug("Obtaining list of volumes for VMFS " + ip);
            StorageArray storage = genericDao.getByData(StorageArray.class, "ip", ip);
            if (storage == null) {
                logger.error("No host found. Returning empty volume list.");
                return volumeDetails;
            }

            Volume[] vols = connector.query(storage, Constants.WS_POOL_QUERY, null, null, Volume[].class);

            if (vols != null) {
                for (Volume vol : vols) {
                    logger.debug("VMFS volume: " + vol);
                    VolumeDetails volDetails = new VolumeDetails();
                    volDetails.setName(vol.getName());
                    volDetails.setAvailableSize(vol.getAvailable());
                    volumeDetails.add(volDetails);
                }
            } else {
                logger.error("Failed to load volume list");
            }
        } catch (Exception e) {
            logger.error("Failed to fetch the volume from Storage array ", e);
        }
        logger.debug("End. Volume details: " + volumeDetails);
        return volumeDetails;
    }

    /**
     * Finds the first array extent backing this VMFS datastore and converts the datastore to a
     * view that carries the extent's path. For each extent in array order, all vCenter extents are
     * first compared by NAA; then the datastore name is compared with the extent name, or with the
     * end of the extent path. Because both checks finish for one extent before the next, an
     * earlier extent's name match wins over a later extent's NAA match. Returns null when nothing
     * matches.
     */
    private DatastoreView matchIscsiExtents(List<Extent> storageIscsiExtents, Datastore datastore, ServiceInstance si) {
        // The vCenter extent names are fetched once per datastore and reused for every array
        // extent in the loop.
        List<String> vCenterIscsiExtents = VCenterHostUtil.getVmfsDatastoresExtents(datastore);

        String datastoreName = datastore.getName();

        logger.debug("Start with extent size {} for datastore {}", storageIscsiExtents.size(), datastoreName);
        for (Extent extent : storageIscsiExtents) {
            String name = extent.getName();
            String naa = extent.getNaa();
            String path = extent.getPath();

            logger.trace("Extent found {} with naa {}", name, naa);

            for (String vmExt : vCenterIscsiExtents) {
                logger.trace("Found vmware extent {} on datastore {}", vmExt, datastoreName);
                // Example: a vCenter extent "naa.X" becomes "X" and is compared with the array
                // extent's `naa` value "X"; an extent without the prefix is compared unchanged.
                if (vmExt.startsWith("naa.")) {
                    // Strip 'naa.' from VMWare extent to match TrueNAS extent
                    vmExt = vmExt.substring(4);
                }
                if (vmExt.equals(naa)) {
                    logger.debug("VMWare extent {} for datastore {} matched to NAS path by NAA, converting to view with path {}", vmExt, datastoreName, path);
                    return VCenterUtil.convertDatastoreToView(datastore, path, si);
                }
            }
            // As backup, compare datastore name to extent name or path end
            if (datastoreName.equals(name) || path.endsWith(datastoreName)) {
                logger.debug("VMWare extent for datastore {} matched to NAS path by extent name, converting to view with path {}", datastoreName, path);
                return VCenterUtil.convertDatastoreToView(datastore, path, si);
            }
        }

        // Reached only after every array extent failed both the NAA and the name checks.
        logger.debug("Failed to match datastore {} to extent", datastore.getName());
        return null;
    }

    /**
     * Matches a NAS datastore to an array share. The datastore's remote host must be one of the
     * array's data-path IPs, and its remote path must equal one of the share's paths exactly. On
     * success the view carries that host as its data-path IP; otherwise null is returned. The
     * remote host is resolved to an IP first, so a datastore mounted by hostname can still match
     * an interface list made of addresses.
     */
    private DatastoreView matchNfsPaths(List<NFSShare> storageNFS, List<String> storageInterfaces, Datastore datastore, ServiceInstance si) {
        DatastoreInfo dsInfo = datastore.getInfo();
        HostNasVolume nasVol = ((NasDatastoreInfo) dsInfo).getNas();
        logger.debug("NFS share count: {}", storageNFS.size());

        String remoteHost = "";
        String remotePath = "";

        if (nasVol != null) {
            try {
                // `InetAddress.getByName` returns an IP literal unchanged, so the name service is
                // consulted only when the datastore was mounted by a name.
                remoteHost = InetAddress.getByName(nasVol.getRemoteHost()).getHostAddress();
            } catch (UnknownHostException ex) {
                logger.error("Failed to find ip for host {}", nasVol.getRemoteHost());
                // An unresolvable name is kept as written, so it can match only if the interface
                // list holds the same literal string.
                remoteHost = nasVol.getRemoteHost();
            }
            remotePath = nasVol.getRemotePath();
        }

        for (NFSShare storeNfs : storageNFS) {
            if (storeNfs == null) {
                logger.warn("Invalid share");
                continue;
            }

            // Same fallback as `getSharePaths`, done inline: a share with only a single `nfs_path`
            // is treated as a one-element path array.
            String[] nfsPaths = storeNfs.getNfs_paths();
            if (nfsPaths == null) {
                // if nfs_paths return null, fail back to use nfs_path
                String path = storeNfs.getNfs_path();
                if (path != null) {
                    nfsPaths = new String[]{storeNfs.getNfs_path()};
                }
            }

            // The remote host and path do not change per share, so when either is empty every
            // share is skipped and the method ends in the unmatched case.
            if (remoteHost.isEmpty() || remotePath.isEmpty() || nfsPaths == null) {
                logger.warn("Missing NFS info: Remote Host - {}  Remote Path - {}  Mount Paths - {}", remoteHost, remotePath, nfsPaths);
                continue;
            }

            for (String path : nfsPaths) {
                logger.trace(String.join(",", storageInterfaces));
                logger.trace(path);
                // Exact string equality is used: a trailing slash or a differing case in the
                // mounted path prevents a match.
                if (storageInterfaces.contains(remoteHost) && remotePath.equals(path)) {
                    DatastoreView dsView = VCenterUtil.convertDatastoreToView(datastore, remotePath, si);
                    dsView.setDataPathIP(remoteHost);
                    return dsView;
                }
            }
        }

        logger.warn("Failed to match NFS datastore with path {} to share on NAS {}", remotePath, remoteHost);
        return null;
    }

    /**
     * Merges pool paths, always added, with dataset mount points. Datasets with no mount point, a
     * "legacy" or "/" mount point, or one containing "iocage" are left out. Duplicates are kept;
     * `getVolumePath` removes them with a set.
     */
    private List<String> getAllMountPaths(Volume[] volumes, Dataset[] datasets) {
        List<String> mountPaths = new ArrayList<>();

        logger.trace("Obtaining volume mount paths");
        for (Volume vol : volumes) {
            logger.trace("vol: " + vol.getPath());
            mountPaths.add(vol.getPath());
        }

        for (Dataset ds : datasets) {
            String mp = ds.getMountpoint();
            if (mp != null) {
                if (!(mp.equals("legacy") || mp.equals("/") || mp.contains("iocage"))) {
                    logger.trace("ds: " + mp);
                    // Skip legacy, root and iocage mount points
                    mountPaths.add(ds.getMountpoint());
                }
            }
        }
        return mountPaths;
    }

    /**
     * Flattens the paths of all shares into one list, using `getSharePaths` for each. A null share
     * array or a share with no paths contributes nothing.
     */
    private List<String> getAllMountPaths(NFSShare[] nfsShare) {
        List<String> mountPaths = new ArrayList<>();

        logger.trace("Obtaining nfs mount paths");
        if (nfsShare != null) {
            for (NFSShare share : nfsShare) {
                String[] paths = getSharePaths(share);
                if (paths != null) {
                    mountPaths.addAll(Arrays.asList(paths));
                }
            }
        }
        return mountPaths;
    }

    /**
     * Collects only the paths of shares whose read-only flag is set; the same path fallback
     * applies as for all shares.
     */
    private List<String> getReadonlyMountPaths(NFSShare[] nfsShare) {
        List<String> mountPaths = new ArrayList<>();

        logger.trace("Obtaining readonly nfs mount paths");
        if (nfsShare != null) {
            for (NFSShare share : nfsShare) {
                if (share.isRo()) {
                    String[] paths = getSharePaths(share);
                    if (paths != null) {
                        logger.debug("Readonly NFS share paths: {}", Arrays.toString(paths));
                        mountPaths.addAll(Arrays.asList(paths));
                    }
                }
            }
        }
        return mountPaths;
    }

    /**
     * Returns `nfs_paths` when present, otherwise a one-element array from `nfs_path`, otherwise
     * null; callers must check for null.
     */
    private String[] getSharePaths(NFSShare share) {
        String[] paths = share.getNfs_paths();
        if (paths == null) {
            // if nfs_paths return null, fail back to use nfs_path
            final String path = share.getNfs_path();
            if (path != null) {
                paths = new String[]{path};
            }
        }
        return paths;
    }

    /**
     * Returns the Fibre Channel ports reported by the array. A null storage or a null query result
     * both give an empty list rather than null.
     */
    @Override
    public List<FCPort> getFCPorts(VmwareContext context, StorageArray storage) throws StorageException {
        List<FCPort> ports = new ArrayList<>();

        if (storage != null) {
            FCPort[] portObjs = connector.query(storage, Constants.WS_FCPORT_QUERY, null, null, FCPort[].class);

            if (portObjs != null) {
                Collections.addAll(ports, portObjs);
            }
        } else {
            logger.error("No host found");
        }

        return ports;
    }

    /**
     * Returns the array's iSCSI extents, or an empty list when the query returns null. A non-empty
     * result is a fixed-size view from `Arrays.asList`, which callers here only read.
     */
    private List<Extent> getIscsiExtentDetails(StorageArray storage) throws StorageException {
        List<Extent> extents = new ArrayList<>();

        Extent[] extentsArray = connector.query(storage, Constants.WS_ISCSI_EXTENT_QUERY, null, null, Extent[].class);

        if (extentsArray != null) {
            extents = Arrays.asList(extentsArray);
            logger.debug(Arrays.toString(extentsArray));
        }

        return extents;
    }

    /**
     * Returns all NFS shares on the array as a fixed-size list, or an empty mutable list when the
     * query returns null; entries may be null, which `matchNfsPaths` skips.
     */
    public List<NFSShare> getNFSSharesDetail(StorageArray storage) throws StorageException {
        List<NFSShare> nfsShares = new ArrayList<>();

        NFSShare[] nfsDetailsArray = connector
                .query(storage, Constants.WS_SHARING_NFS_QUERY, null, null, NFSShare[].class);

        if (nfsDetailsArray != null) {
            nfsShares = Arrays.asList(nfsDetailsArray);
        }
        logger.trace(nfsShares);

        return nfsShares;
    }

    /**
     * Resolves the iSCSI target behind a datastore in three array queries: the extent whose path
     * ends in "/" plus the name, then the target-to-extent link for that extent's id, then the
     * target with the linked id. For example, for datastore "vm1", extent path "zvol/tank/vm1"
     * with id 5, a link from 5 to target 2, and a query filtered on id = 2. Null is returned at
     * the first step that finds nothing.
     */
    @Override
    public Target findTargetForDatastore(final StorageArray storageArray, final String ds) throws StorageException {
        if (ds == null) {
            return null;
        }
        // First find the ID of the extent whose path ends with the datastore name
        Extent[] extents = connector.query(storageArray, Constants.WS_ISCSI_EXTENT_QUERY, null, null, Extent[].class);
        if (extents == null) {
            return null;
        }
        // Zero marks "not found", so an extent or target whose real id is 0 would be treated as
        // missing.
        int extentId = 0;
        for (Extent e : extents) {
            // Matching on "/" plus the name avoids suffix collisions: datastore "vm1" does not
            // match the path "zvol/tank/oldvm1".
            if (e.getPath().endsWith("/" + ds)) {
                extentId = e.getId();
                break;
            }
        }
        if (extentId == 0) {
            logger.error("Failed to find extent matching path {}", ds);
            return null;
        }

        TargetToExt[] targetToExts = connector.query(storageArray, Constants.WS_ISCSI_TARGETEXTENT_QUERY, null, null, TargetToExt[].class);
        if (targetToExts == null) {
            return null;
        }

        int targetId = 0;
        for (TargetToExt targetToExt : targetToExts) {
            // Only the first link for the extent is used; when an extent is mapped to several
            // targets, the others are ignored.
            if (targetToExt.getIscsi_extent() == extentId) {
                targetId = targetToExt.getIscsi_target();
                break;
            }
        }
        if (targetId == 0) {
            logger.error("Failed to find target for extent with ID {}", extentId);
            return null;
        }

        // Finally load up the actual target for said ID
        Object[][] filters = {{"id", "=", targetId}};
        Target[] targets = connector.query(storageArray, Constants.WS_ISCSI_TARGET_QUERY, filters, null, Target[].class);

        // The id filter should select at most one target, but the code takes the first of whatever
        // is returned.
        return targets != null && targets.length > 0 ? targets[0] : null;
    }

    /**
     * Returns the portal address the host uses for this datastore's iSCSI target, or an empty
     * string when the target or its address cannot be found. A storage error during the target
     * lookup is logged and treated as "no target".
     */
    public String findDatastoreTarget(final HostSystem host, StorageArray storage, String datastoreName) {
        Target target = null;
        try {
            target = findTargetForDatastore(storage, datastoreName);
        } catch (StorageException e) {
            logger.error("Failed to find target for datastore", e);
        }

        if (target == null) {
            logger.warn("Not target found for datastore {} on NAS {}", datastoreName, storage.getIp());
            return "";
        }

        String targetName = target.getName();
        List<String> address = VCenterHostUtil.findServersForTarget(host, targetName);
        // The address list comes from the host's own iSCSI configuration for the target's name,
        // not from the array.
        if (address.isEmpty()) {
            logger.warn("Failed to find associated address for NAS {} target named {} on datastore {}",
                    storage.getIp(), targetName, datastoreName);
            return "";
        }

        // ALUA: Parse the ALUA output
        if (address.size() > 1) {
            String aluaIP = address.get(0) + "/" + address.get(1);
            logger.debug("Parsing ALUA ip {} for NAS {}", aluaIP, storage.getIp());
            return aluaIP;
        }

        return address.get(0);
    }

    /**
     * Chooses the array's data-path IPs in three tiers and returns at the first tier that finds
     * any: interface virtual IPs, then NFS service bind IPs, then per-interface IPv4 addresses.
     * The interface query is made once and reused by the first and third tiers. A null storage
     * returns an empty list.
     */
    public List<String> getNFSInterfaces(StorageArray storage) throws StorageException {
        logger.trace("Start");
        List<String> interfaces = new ArrayList<>();

        if (storage != null) {
            NetworkInterface[] networkInterfaces = connector.query(storage, Constants.WS_INTERFACE_QUERY, null, null,
                    NetworkInterface[].class);

            if (networkInterfaces != null) {
                for (NetworkInterface networkInterface : networkInterfaces) {
                    logger.debug(networkInterface.toString());
                    // Each interface with a virtual IP adds two entries, the VIP and then its
                    // aliases value, so the list can hold alias strings as well as plain IPs.
                    if (networkInterface.getInt_vip() != null && !networkInterface.getInt_vip().isEmpty()) {
                        logger.debug("Taking Datapath IP as Virtual IP: " + networkInterface.getInt_vip());
                        interfaces.add(networkInterface.getInt_vip());
                        interfaces.add(networkInterface.getInt_aliases());
                    }
                }
            }

            // Any virtual IP means the bind-IP and IPv4 tiers are never consulted.
            if (!interfaces.isEmpty()) {
                return interfaces;
            }

            logger.debug("VIP not found trying to get NFS bind address.");
            // This tier costs one more array call, so it runs only when no VIP was found.
            NFSServiceDetails nfsServiceDetails = getNFSServiceDetails(storage);
            if (nfsServiceDetails != null) {
                logger.trace(nfsServiceDetails.toString());
                if (nfsServiceDetails.getNfs_srv_bindip() != null) {
                    List<String> bindIPs = nfsServiceDetails.getNfs_srv_bindip();
                    for (String ip : bindIPs) {
                        if (ip != null && !ip.isEmpty()) {
                            logger.debug("Taking Datapath IP as NFS Binded Addresses: " + ip);
                            interfaces.add(ip);
                        }
                    }
                }
            }

            if (!interfaces.isEmpty()) {
                return interfaces;
            }

            logger.debug("VIP & NFS bind IP not found Trying to get IP4 (Node specific) address.");
            // Without an interface list there is nothing left to try, so the empty list is
            // returned.
            if (networkInterfaces == null) {
                return interfaces;
            }

            // In the last tier, every interface with a non-empty IPv4 address contributes one
            // entry.
            for (NetworkInterface networkInterface : networkInterfaces) {
                logger.trace(networkInterface.toString());
                if (networkInterface.getInt_ipv4address() != null && !networkInterface.getInt_ipv4address().isEmpty()) {
                    logger.debug("Taking Datapath IP as ipv4address: " + networkInterface.getInt_ipv4address());
                    interfaces.add(networkInterface.getInt_ipv4address());
                }
            }

        }

        return interfaces;
    }

    /**
     * Reads the array's NFS service configuration in one `connector.call`; `getNFSInterfaces` uses
     * it for the bind-address tier.
     */
    public NFSServiceDetails getNFSServiceDetails(StorageArray storage) throws StorageException {
        logger.trace("Fetching NFSServiceDetails");
        return connector.call(storage, Constants.WS_NFS_CONFIG, null, NFSServiceDetails.class);
    }
}
