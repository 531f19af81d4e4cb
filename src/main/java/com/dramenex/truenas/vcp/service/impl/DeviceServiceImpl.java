/*
 * Discovers TrueNAS storage arrays and reports which of them are reachable from a VMware context.
 * discoverDevice resolves the given address with a time-limited DNS lookup, merges the input into
 * any stored array with the same address, encrypts the password, checks the version over the
 * connector, and saves only if that check succeeds. getDiscoveredDevices loads stored arrays and
 * builds one Device per array in parallel (getAllDevices, then getStorageDetails). Outside the
 * global context it keeps only online devices whose NFS interfaces or iSCSI initiators match a
 * host in that context. setProductVersion is the shared step that sets the version and the status
 * (ONLINE, OFFLINE, AUTH_FAILED or BACKOFF) and keeps the auth-failure count; getStorageDetails
 * decides what to query from the status it leaves.
 */
package com.dramenex.truenas.vcp.service.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.dramenex.truenas.vcp.exception.PluginException;
import com.dramenex.truenas.vcp.exception.StorageException;
import com.dramenex.truenas.vcp.service.DeviceService;
import com.dramenex.truenas.vcp.storage.StorageConnector;
import com.dramenex.truenas.vcp.to.Dataset;
import com.dramenex.truenas.vcp.to.Device;
import com.dramenex.truenas.vcp.to.HighAvailability;
import com.dramenex.truenas.vcp.to.HostInitiator;
import com.dramenex.truenas.vcp.to.StorageArray;
import com.dramenex.truenas.vcp.to.VmwareContext;
import com.dramenex.truenas.vcp.util.Constants;
import com.dramenex.truenas.vcp.util.StringUtils;
import com.dramenex.truenas.vcp.vi.VCenterConstants;
import com.dramenex.truenas.vcp.vi.VCenterHostUtil;
import com.dramenex.truenas.vcp.vi.VCenterUtil;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vise.usersession.UserSessionService;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Uses genericDao and connector without declaring them, so both are inherited from
 * AbstractService; genericDao reads and saves StorageArray records, and connector carries the
 * calls and queries to each array.
 */
public class DeviceServiceImpl extends AbstractService implements DeviceService {

  private static final Logger logger = LogManager.getLogger(DeviceServiceImpl.class);
  
  /**
   * Maximum time to wait for device discovery operations across all storage arrays.
   */
  private static final int DEVICE_DISCOVERY_TIMEOUT_SECONDS = 100;
  
  /**
   * Maximum time to wait for DNS resolution of storage server hostnames.
   */
  private static final int DNS_RESOLUTION_TIMEOUT_SECONDS = 10;

  /**
   * Used only by getVimServiceInstance, to reach vCenter through the current user's session.
   */
  private final UserSessionService _userSessionService;

  public DeviceServiceImpl(UserSessionService userSessionService) {
    this._userSessionService = userSessionService;
  }

  @Override
  public List<Device> getDiscoveredDevices(VmwareContext context, String ip) throws StorageException {
    logger.debug("Started for Context: " + context.getType() + " Value: " + context.getValue());

    logger.debug("Loading all devices from db");
    List<StorageArray> storageList = new ArrayList<>();
    if (ip == null) {
      storageList = genericDao.getAll(StorageArray.class);
    } else {
      storageList.add(genericDao.getByData(StorageArray.class, "ip", ip));
    }

    // An empty list returns at once, before any storage array or vCenter is contacted.
    if ((storageList == null) || (storageList.isEmpty())) {
      logger.debug("Retrieved with null or zero");
      return Collections.emptyList();
    } else {
      logger.debug("Getting all devices");
      Map<String, Device> devicestoIpMap = getAllDevices(storageList);
      Set<Device> devices = new HashSet<>();

      // No status or connectivity filter applies here, and the order follows the map's values.
      if (context.getType().equalsIgnoreCase(VCenterConstants.GLOBAL)) {
        logger.info("Got " + devicestoIpMap.size() + " devices in global context");
        return new ArrayList<>(devicestoIpMap.values());
      } else {
        try {
          logger.debug("Loading all non-global hosts");
          List<HostSystem> hosts = VCenterHostUtil.getAllHosts(context, getVimServiceInstance());

          // These are unions over all hosts, so a device counts as reachable if any one host in
          // the context can reach it.
          Set<String> iscsiNames = new HashSet<>();
          Set<String> connectedNfsIps = new HashSet<>();

          logger.debug("Fetching Host Adapters iscsi names and NFS Storage IP");
          for (HostSystem host : hosts) {
            iscsiNames.addAll(VCenterHostUtil.getHostIscsiIqn(host));
            connectedNfsIps.addAll(VCenterHostUtil.getConnectedNfsStorageIp(host));
          }

          logger.debug("Matching Host Adapters iscsi names and NFS Storage IP");
          for (StorageArray storage : storageList) {
            // The map is keyed by storage.getIp() in getAllDevices, so the lookup uses the same
            // key; arrays whose worker failed or timed out are absent and are skipped.
            Device device = devicestoIpMap.get(storage.getIp());

            // devices whose details could not be retrieved are missing from the map
            if (device != null && device.getStatus().equalsIgnoreCase("ONLINE")) {
              // The initiators are fetched for every online device, even though they are read only
              // when the NFS check below fails.
              Set<HostInitiator> initiators = getIscsiInitiators(storage, connector);
              List<String> storageInterfaces = new ArrayList<String>();

              // get all interface IP addresses of the NAS device
              HashMap<String, String> networkInterfaces = connector.call(storage,
                  Constants.WS_ISCSI_PORTAL_LISTEN_IP_CHOICES, null, HashMap.class);

              // skip all non-specific IP
              for (String portalIP : networkInterfaces.keySet()) {
                // Wildcard listen addresses are skipped because they stand for all interfaces
                // rather than a concrete address a host could have mounted from.
                if (!portalIP.equals("0.0.0.0") && !portalIP.equals("::"))
                  storageInterfaces.add(portalIP);
              }

              logger.debug("All interfaces for matching NFS IP = " + storageInterfaces);

              // match the connectedNfsIps with the NAS interface IPs -> NFS is okay
              if (!Collections.disjoint(connectedNfsIps, storageInterfaces)) {
                devices.add(device);
              }
              else {
                // match the iscsiNames with storage initiators -> iscsi is okay
                for (HostInitiator ini : initiators) {
                  // Example: a host IQN appears in this initiator group's list, so the sets
                  // overlap and the device is added; a device matched by several groups is the
                  // same object, and the set keeps it once.
                  List<String> iscsiIni = ini.getInitiators();
                  if (!Collections.disjoint(iscsiNames, iscsiIni)) {
                    devices.add(device);
                  }
                }
              }
            }
          }
          logger.debug("End");
        } catch (PluginException ex) {
          logger.error("Failed to discover storage devices from the given VMware context", ex);
          // Only PluginException is wrapped here; a StorageException from the connector or from
          // getVimServiceInstance propagates unchanged.
          throw new StorageException("truenas.error.Context.storage.discovery_0001", ex);
        }
        logger.debug("Devices size: " + devices.size());
        return new ArrayList<>(devices);
      }
    }
  }

  @Override
  public boolean discoverDevice(StorageArray storage) throws StorageException {
    logger.debug("Looking for TrueNAS device at: " + storage.getIp());

    InetAddress addr;
    String ipAddr, hostName;
    boolean foundDevice = false;
    StorageArray previousStorage = null;

    try {
      // DNS resolution with timeout to prevent indefinite hangs
      String ipToResolve = storage.getIp();
      // The lookup runs asynchronously so that the wait below can be bounded. UnknownHostException
      // is wrapped because the supplier cannot throw checked exceptions; get then reports it as an
      // ExecutionException, which the generic catch handles.
      CompletableFuture<InetAddress> dnsLookup = CompletableFuture.supplyAsync(() -> {
        try {
          return InetAddress.getByName(ipToResolve);
        } catch (UnknownHostException e) {
          throw new RuntimeException(e);
        }
      });
      addr = dnsLookup.get(DNS_RESOLUTION_TIMEOUT_SECONDS, TimeUnit.SECONDS);
      ipAddr = addr.getHostAddress();
      // When the input is a name, getHostName returns that name; when it is a literal IP,
      // getHostName may do a reverse lookup.
      hostName = addr.getHostName();

      logger.debug("IP: " + ipAddr);
      logger.debug("hostname: " + hostName);
    } catch (TimeoutException e) {
      logger.error("DNS resolution timeout after {} seconds for hostname: {}", 
                   DNS_RESOLUTION_TIMEOUT_SECONDS, storage.getIp());
      java.util.ArrayList<String> parms = new java.util.ArrayList<String>();
      parms.add(storage.getIp());
      parms.add(storage.getVersion());
      // A timeout and any other lookup failure both produce the same error code, with the entered
      // address and version as parameters.
      throw new StorageException("truenas.error.rest.400", parms);
    } catch (Exception e) {
      logger.error("Could not find TrueNAS host. Ensure hostname is formatted correctly (without protocol or routes) and reachable.");
      java.util.ArrayList<String> parms = new java.util.ArrayList<String>();
      parms.add(storage.getIp());
      parms.add(storage.getVersion());
      throw new StorageException("truenas.error.rest.400", parms);
    }

    logger.debug("Retrieve list of all storage devices");
    List<StorageArray> storageList = genericDao.getAll(StorageArray.class);

    if (!storageList.isEmpty()) {
      for (StorageArray stoArr : storageList) {
        if (stoArr.getIp() != null) {
          if (stoArr.getIp().equalsIgnoreCase(ipAddr) || (stoArr.getIp().equalsIgnoreCase(hostName))) {
            logger.info("Device already exists in the database " + storage.getIp());
            previousStorage = stoArr;
            foundDevice = true;
            break;
          }
        } else {
          // Records with a null ip are logged and ignored, so they can never match.
          logger.error("Invalid storage array in db");
        }
      }
    }

    if (foundDevice) {

      // The existing record is updated instead of a second one being created, and its ip takes the
      // form the user just entered.
      previousStorage.setIp(storage.getIp());
      previousStorage.setUsername(storage.getUsername());
      previousStorage.setPassword(storage.getPassword());
      previousStorage.setAuthenticated(storage.isAuthenticated());
      previousStorage.setFreeSize(storage.getFreeSize());
      previousStorage.setLastAlertTimestamp(storage.getLastAlertTimestamp());
      previousStorage.setProtocol(storage.getProtocol());
      previousStorage.setStatus(storage.getStatus());
      previousStorage.setVersion(storage.getVersion());
      logger.debug(storage);
      // From here on, storage refers to the stored record, so the save below updates it rather
      // than inserting a new one.
      storage = previousStorage;
    }

    // The password is encrypted before the version check, so the connector receives the array
    // holding the encrypted value.
    storage.setPassword(StringUtils.encrypt(storage.getPassword(), Constants.ENCRYPT_KEY));

    // determine the product version prior to saving the device info to db
    if (!setProductVersion(storage)) {
      // Offline, auth-failed and backed-off arrays are not saved, and neither is the merge above.
      return false;
    }

    genericDao.save(storage);
    logger.debug("Storage array successfully discovered: " + storage.getIp() + ". End");
    return true;
  }

  /**
   * Never throws for an array that is down: its status after setProductVersion picks either a
   * zeroed Device or the detailed queries. Sizes come only from root datasets, and HA and FC
   * failures degrade to NOT AVAILABLE and false.
   */
  private Device getStorageDetails(StorageArray storage) throws StorageException {
    logger.debug("Start : " + storage.getIp());
    
    // Version check also handles backoff
    setProductVersion(storage);

    Device device = new Device(storage);
    
    // If storage is offline, in back-off or refusing its login, don't try to retrieve detailed information
    if (Device.Status.OFFLINE.name().equals(storage.getStatus()) || Device.Status.BACKOFF.name().equals(storage.getStatus())
        || Device.Status.AUTH_FAILED.name().equals(storage.getStatus())) {
      // No connector call is made in these states, so a backed-off array gets no further login
      // attempts from here.
      logger.debug("Device {} is offline, skipping detailed queries", storage.getIp());
      device.setTotalSize(0L);
      device.setUsedSize(0L);
      device.setFreeSize(0L);
      device.setHighAvailability("NOT AVAILABLE");
      device.setFCSupport(false);
      return device;
    }
    
    long totalSize = 0;
    long usedSize = 0;
    long freeSize = 0;

    logger.debug("Getting root dataset information");
    
    // Query datasets with only the used/available properties, without children
    ObjectMapper mapper = new ObjectMapper();
    Map<String, Object> options = new HashMap<>();
    ObjectNode extra = mapper.createObjectNode();
    ArrayNode properties = mapper.createArrayNode();
    properties.add("used");
    properties.add("available");
    extra.set("properties", properties);
    extra.put("retrieve_children", false);
    options.put("extra", extra);
    
    // The options ask only for the used and available properties of top-level datasets.
    Dataset[] datasets = connector.query(storage, Constants.WS_POOL_DATASET_QUERY, null, options, Dataset[].class);
    
    if (datasets == null) {
      logger.error("Failed to query datasets for storage {}", storage.getIp());
    }
    
    // A null or empty result returns early with zero sizes, and HA and FC are left as Device sets
    // them by default.
    if ((datasets != null) && (datasets.length != 0)) {
      logger.debug("Found {} datasets for storage {}", datasets.length, storage.getIp());
      
      // Sum up sizes from root datasets only (one per pool, not children)
      for (Dataset ds : datasets) {
        if (ds == null) {
          logger.warn("Null dataset in results");
          continue;
        }
        
        String dsName = ds.getName();
        String poolName = ds.getPool();
        
        logger.debug("Dataset: name='{}', pool='{}', isRoot={}", dsName, poolName, 
            (dsName != null && dsName.equals(poolName)));
        
        // Only count root dataset of each pool (name matches pool name)
        // Child datasets would have name like "poolname/datasetname"
        if (dsName != null && dsName.equals(poolName)) {
          // Example: pool "tank" with used 2 GiB and available 6 GiB adds 8 GiB to the total,
          // while "tank/vm" is skipped, so nested usage is not counted twice.
          long used = ds.getUsedBytes();
          long avail = ds.getAvailableBytes();
          usedSize += used;
          freeSize += avail;
          totalSize += used + avail;
          // Dividing by 1024^3 gives GiB, but only for the log; the stored values stay in bytes.
          logger.debug("Root pool {} stats: used={}GB, avail={}GB, total={}GB", 
              poolName, used / (1024.0 * 1024.0 * 1024.0), 
              avail / (1024.0 * 1024.0 * 1024.0), 
              (used + avail) / (1024.0 * 1024.0 * 1024.0));
        } else {
          logger.debug("Skipping non-root dataset: {}", dsName);
        }
      }
      
      logger.debug("Final sizes for {}: total={}GB, used={}GB, free={}GB", 
          storage.getIp(), totalSize / (1024.0 * 1024.0 * 1024.0), 
          usedSize / (1024.0 * 1024.0 * 1024.0), 
          freeSize / (1024.0 * 1024.0 * 1024.0));
    } else {
      // No datasets - set all sizes to 0
      device.setFreeSize(0);
      device.setUsedSize(0);
      device.setTotalSize(0);
      logger.warn("No datasets found for storage {}, sizes set to 0", storage.getIp());
      return device;
    }

    device.setTotalSize(totalSize);
    device.setUsedSize(usedSize);
    device.setFreeSize(freeSize);

    logger.debug("Get HA stat");
    try {
      // Only the first entry's disabled flag decides the result; the other entries are only
      // logged.
      HighAvailability ha[] = connector.call(storage, Constants.WS_FAILOVER_CONFIG, null, HighAvailability[].class);

      if ((ha != null) && (ha.length != 0)) {
        for (HighAvailability haOne : ha) {
          logger.debug("HA: " + haOne);
        }
        logger.debug("HA id: " + ha[0].getId());
        if (ha[0].isDisabled()) {
          device.setHighAvailability("DISABLED");
        } else {
          device.setHighAvailability("ENABLED");
        }
      } else {
        device.setHighAvailability("NOT AVAILABLE");
      }

      logger.debug("Looking for fibre channel support");
      
      // First check if FIBRECHANNEL feature is enabled
      Boolean fcSupport = connector.call(storage, Constants.WS_SYSTEM_FEATURE_ENABLED, "FIBRECHANNEL", Boolean.class);
      
      if (fcSupport != null && fcSupport) {
        // Feature is enabled, verify by trying to query fcport
        try {
          connector.query(storage, Constants.WS_FCPORT_QUERY, null, null, Object[].class);
          logger.debug("FC support verified: fcport service exists");
          device.setFCSupport(true);
        } catch (StorageException e) {
          // Only a message containing ENOMETHOD means there is no FC support. Any other error is
          // rethrown into the outer catch, which resets HA to NOT AVAILABLE even if it had been
          // read, and keeps the sizes already set.
          if (e.getMessage() != null && e.getMessage().contains("ENOMETHOD")) {
            logger.info("FC feature enabled but fcport service not available");
            device.setFCSupport(false);
          } else {
            throw e;
          }
        }
      } else {
        device.setFCSupport(false);
      }
    } catch (Exception e) {
      logger.error("Failed to get HA status", e);
      device.setHighAvailability("NOT AVAILABLE");
      device.setFCSupport(false);
      return device;
    }

    logger.info("Device details :" + device);
    logger.debug("End: " + storage.getIp());
    return device;
  }

  /**
   * Collects the array's iSCSI initiator groups into a set, so entries that compare equal collapse
   * into one.
   */
  private Set<HostInitiator> getIscsiInitiators(StorageArray storage, StorageConnector storageConnector)
      throws StorageException {

    logger.debug("Start");

    final HostInitiator[] aInnitiators = storageConnector.query(storage, Constants.WS_ISCSI_INITIATOR_QUERY, null, null, HostInitiator[].class);

    final Set<HostInitiator> initiators = new HashSet<>(Arrays.asList(aInnitiators));

    logger.debug("End.");
    return initiators;
  }

  /**
   * Any failure to get the vCenter connection from the user session becomes a StorageException
   * carrying the cause.
   */
  private ServiceInstance getVimServiceInstance() throws StorageException {
    logger.debug("Start");
    final ServiceInstance si;

    try {
      si = VCenterUtil.getServiceInstanceFromUserSession(_userSessionService);
    } catch (Exception e) {
      logger.error("Failed to get ServiceInstance from vise.usersession.UserSessionService", e);
      throw new StorageException("Failed to get ServiceInstance from vise.usersession.UserSessionService ", e);
    }

    logger.debug("End");
    return si;
  }

  /**
   * Never throws. An array whose worker fails, or does not finish in time, is only logged and left
   * out of the returned map, keyed by IP.
   */
  private Map<String, Device> getAllDevices(List<StorageArray> storageList) {
    logger.trace("Start");
    // filled concurrently by the worker threads
    Map<String, Device> devices = Collections.synchronizedMap(new HashMap<>());

    try {
      // There is one thread per array, so all arrays are queried at once. A fixed pool needs at
      // least one thread, and the caller returns early on an empty list.
      ExecutorService executor = Executors.newFixedThreadPool(storageList.size());
      
      for (StorageArray storage : storageList) {
        executor.execute(() -> {
          try {
            logger.debug("Getting storage details for {}", storage.getIp());
            Device device = getStorageDetails(storage);
            devices.put(storage.getIp(), device);
            logger.debug("Successfully retrieved device info for {}: total={}GB, used={}GB, free={}GB",
                storage.getIp(),
                device.getTotalSize() / (1024.0 * 1024.0 * 1024.0),
                device.getUsedSize() / (1024.0 * 1024.0 * 1024.0),
                device.getFreeSize() / (1024.0 * 1024.0 * 1024.0));
          } catch (StorageException e) {
            logger.error("StorageException getting details for {}: {} - {}", 
                storage.getIp(), e.getErrorCode(), e.getMessage());
          } catch (Exception e) {
            logger.error("Unexpected exception getting details for {}", storage.getIp(), e);
          }
        });
      }
      
      executor.shutdown();
      // Waits up to DEVICE_DISCOVERY_TIMEOUT_SECONDS, then interrupts the workers and waits five
      // more seconds; devices finished by then are in the map.
      if (!executor.awaitTermination(DEVICE_DISCOVERY_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
        logger.warn("Device discovery timeout after {} seconds, forcing shutdown", 
                    DEVICE_DISCOVERY_TIMEOUT_SECONDS);
        executor.shutdownNow();
        if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
          logger.error("Executor did not terminate after forced shutdown");
        }
      }
    } catch (Exception e) {
      // Any error setting up the threads is logged, and whatever was collected so far is still
      // returned.
      logger.error("Cannot run threads...", e);
    }
    logger.info("Devices size: " + devices.size());
    return devices;
  }

  /**
   * Returns true whenever the version call completes, even with a null version, which marks the
   * array OFFLINE. It returns false for backoff and for every exception, and it records the
   * outcome in the array's status.
   */
  private boolean setProductVersion(StorageArray storage) {
    try {
      // Check if we should back off authentication for repeatedly failing storage
      if (storage.shouldSkipConnectionAttempt()) {
        long remainingMs = storage.getRemainingBackoffTime();
        logger.debug("Storage {} in backoff, retry in {}ms", storage.getIp(), remainingMs);
        storage.setStatus(Device.Status.BACKOFF.name());
        return false;
      }
      
      String version = connector.call(storage, Constants.WS_SYSTEM_VERSION, null, String.class);
      logger.debug("Version: " + version);
      if (version != null) {
        storage.setVersion(version);
        storage.setStatus(Device.Status.ONLINE.name());
        // recordAuthFailure and resetAuthFailures keep the count that getConsecutiveAuthFailures
        // reports, and a successful call starts it again.
        storage.resetAuthFailures();  // Reset on successful connection
      } else {
        storage.setVersion("NOT FOUND");
        storage.setStatus(Device.Status.OFFLINE.name());
      }
      return true;
    } catch (StorageException e) {
      // Check for authentication failures
      if ("truenas.error.rest.401".equals(e.getErrorCode()) || "truenas.error.ws.auth".equals(e.getErrorCode())) {
        storage.setStatus(Device.Status.AUTH_FAILED.name());
        storage.recordAuthFailure();  // Track auth failures for backoff
        logger.warn("Auth failed for storage {}, failures: {}", storage.getIp(), 
            storage.getConsecutiveAuthFailures());
      } else {
        storage.setStatus(Device.Status.OFFLINE.name());
      }
      logger.error("Failed to read TrueNAS version from {}: {}", storage.getIp(), e.getMessage());
      return false;
    } catch (Exception exception) {
      logger.error("Failed to read TrueNAS version from {}: {}", storage.getIp(), exception.getMessage());
      // Unexpected errors also mark the array offline, but they do not add to the auth-failure
      // count.
      storage.setStatus(Device.Status.OFFLINE.name());
      return false;
    }

  }
}
