/*
 * Static helpers for vCenter: they resolve a VmwareContext to a managed entity, open a
 * ServiceInstance from the client's user session cookie, run calls on a shared thread pool with a
 * 30-second wait, build an NFS mount spec, turn a Datastore into a DatastoreView and read the
 * session user name. The session and timeout helpers share one executor and one timeout constant,
 * and opening a service instance first sets JVM-wide timeout properties. A missing session or an
 * unresolved entity yields a null or empty result, while timeouts and construction errors are
 * thrown as RemoteException.
 */
package com.dramenex.truenas.vcp.vi;

import com.dramenex.truenas.vcp.to.DatastoreView;
import com.dramenex.truenas.vcp.to.VmwareContext;
import com.vmware.vim25.DatastoreHostMount;
import com.vmware.vim25.HostMountMode;
import com.vmware.vim25.HostNasVolumeSpec;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.NasDatastoreInfo;
import com.vmware.vim25.VmfsDatastoreInfo;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.util.MorUtil;
import com.vmware.vise.usersession.ServerInfo;
import com.vmware.vise.usersession.UserSession;
import com.vmware.vise.usersession.UserSessionService;

import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class VCenterUtil {

	private static final Logger logger = LogManager.getLogger(VCenterUtil.class);

	// TIMEOUT CONTROL CONSTANTS
	private static final long VCENTER_CONNECTION_TIMEOUT_SECONDS = 30;
	/**
	 * One cached pool serves every asynchronous call in this class; it creates threads as needed
	 * and reuses idle ones.
	 */
	private static final ExecutorService executorService = Executors.newCachedThreadPool();

	/**
	 * Maps the context to a reference and resolves it: a "root" type (in any case) uses the root
	 * folder, and any other type uses the context's type and value. A resolution error is logged
	 * and null is returned, so callers must check for null. The type comparison runs outside the
	 * try, so a null context or type throws.
	 */
	public static ManagedEntity getManagedEntity(ServiceInstance si, VmwareContext context) {

		ManagedEntity managedEntity = null;
		logger.trace("Start");
		ManagedObjectReference ref;

		if (context.getType().equalsIgnoreCase(VCenterConstants.ROOT)) {
			ref = si.getRootFolder().getMOR();

		} else {

			ref = new ManagedObjectReference();
			ref.setType(context.getType());
			ref.setVal(context.getValue());

		}
		try {

			// createExactManagedEntity returns the subclass named by the reference type, which
			// lets callers cast the result to HostSystem, Datacenter or a cluster.
			managedEntity = MorUtil.createExactManagedEntity(si.getServerConnection(), ref);
		} catch (Exception e) {
			logger.error("Failed to extract managed entity from context", e);

		}
		return managedEntity;
	}

	/**
	 * Builds a read-write NFS mount spec. The local path is the datastore name, and the remote
	 * host appears both as the single host and as the only entry of the host-name array.
	 */
	public static com.vmware.vim25.HostNasVolumeSpec getHostNasVolumeSpec(String dsName, String datapathIp,
			String sharePath) {
		com.vmware.vim25.HostNasVolumeSpec config = new HostNasVolumeSpec();
		logger.debug("Creating config for NFS dataset creation with " + dsName + " " + datapathIp + " " + sharePath
				+ " " + com.vmware.vim25.HostMountMode.readWrite);
		config.setLocalPath(dsName);
		config.setRemoteHost(datapathIp);
		config.setRemoteHostNames(new String[] { datapathIp });
		config.setRemotePath(sharePath);
		config.setType("nfs");
		config.setAccessMode(com.vmware.vim25.HostMountMode.readWrite.toString());
		return config;
	}
	

	/**
	 * Reads the first server entry of the user session, builds a SOAP session cookie from it and
	 * opens a ServiceInstance on the pool, waiting at most 30 seconds. It returns null when there
	 * is no session, no server entry or cookie, or a malformed URL. A timeout, an interrupt or a
	 * construction failure is thrown as RemoteException.
	 */
	public static ServiceInstance getServiceInstanceFromUserSession(UserSessionService userSessionService)
			throws RemoteException {
		ServiceInstance si = null;
		UserSession session = VCenterUtil.getSessionFromService(userSessionService);
		if (session == null) {
			logger.warn("Cannot get service instance: Null user session.");
			return si;
		}
		final ServerInfo info = session.serversInfo[0];

		if (info == null || info.sessionCookie == null) {
			logger.warn("Null service instance for user session.");
			return si;
		}

		// Quotes are added only when the cookie does not already start with one, so abc becomes
		// vmware_soap_session="abc" while "abc" is used unchanged.
		String appendString = (info.sessionCookie.indexOf("\"") == 0) ? "" : "\"";
		final String cookie = "vmware_soap_session=" + appendString + info.sessionCookie + appendString;

		// Set explicit timeouts for VMware SDK at system level
		setVMwareSDKTimeouts();

		// Wrap ServiceInstance creation in timeout protection
		try {
			final URL url = new URL(info.serviceUrl);
			logger.debug("Creating ServiceInstance for URL: {} with timeout: {}s", 
				info.serviceUrl, VCENTER_CONNECTION_TIMEOUT_SECONDS);
			
			CompletableFuture<ServiceInstance> future = CompletableFuture.supplyAsync(() -> {
				try {
					return new ServiceInstance(url, cookie, false);
				} catch (RemoteException | MalformedURLException e) {
					// Checked exceptions are wrapped so the lambda fits a Supplier; the
					// ExecutionException branch below unwraps a RemoteException again.
					throw new RuntimeException(e);
				}
			}, executorService);

			si = future.get(VCENTER_CONNECTION_TIMEOUT_SECONDS, TimeUnit.SECONDS);
			logger.debug("Successfully created ServiceInstance for URL: {}", info.serviceUrl);
			
		} catch (MalformedURLException e) {
			logger.warn("Invalid service URL {} for service instance", info.serviceUrl, e);
		} catch (TimeoutException e) {
			logger.error("Timeout ({} seconds) reached while creating ServiceInstance for URL: {}", 
				VCENTER_CONNECTION_TIMEOUT_SECONDS, info.serviceUrl, e);
			throw new RemoteException("ServiceInstance creation timeout for URL: " + info.serviceUrl, e);
		} catch (InterruptedException e) {
			logger.error("ServiceInstance creation interrupted for URL: {}", info.serviceUrl, e);
			// Restores the interrupt flag that catching InterruptedException cleared, so callers
			// can still see it.
			Thread.currentThread().interrupt();
			throw new RemoteException("ServiceInstance creation interrupted for URL: " + info.serviceUrl, e);
		} catch (ExecutionException e) {
			logger.error("Error creating ServiceInstance for URL: {}", info.serviceUrl, e.getCause());
			// future.get reports the RuntimeException thrown in the lambda as the cause, so a
			// RemoteException one level below it is rethrown as it is; any other cause is wrapped
			// in a new RemoteException.
			if (e.getCause() instanceof RuntimeException && e.getCause().getCause() instanceof RemoteException) {
				throw (RemoteException) e.getCause().getCause();
			}
			throw new RemoteException("ServiceInstance creation failed for URL: " + info.serviceUrl, e.getCause());
		}
		return si;
	}

	/**
	 * Set VMware SDK timeouts at system level
	 */
	private static void setVMwareSDKTimeouts() {
		// 30 seconds times 1000 gives "30000", the value used for all four properties.
		String timeoutMs = String.valueOf(VCENTER_CONNECTION_TIMEOUT_SECONDS * 1000);
		
		// System properties are process-wide, so these values apply to anything in the JVM that
		// reads them, and they are written again on every session call.
		System.setProperty("axis.connection.timeout", timeoutMs);
		System.setProperty("axis.socket.timeout", timeoutMs);
		System.setProperty("com.vmware.vim.vcenter.connectionTimeout", timeoutMs);
		System.setProperty("com.vmware.vim.vcenter.readTimeout", timeoutMs);
		
		logger.debug("Set VMware SDK timeout properties - Connection: {}ms, Read: {}ms", timeoutMs, timeoutMs);
	}

	/**
	 * Execute VMware API operation with timeout protection
	 */
	public static <T> T executeWithTimeout(Callable<T> operation, String operationName) 
			throws TimeoutException, ExecutionException, InterruptedException {
		
		// Checked exceptions from the callable are wrapped, so a caller's ExecutionException has
		// this RuntimeException as its cause and the original exception one level deeper.
		CompletableFuture<T> future = CompletableFuture.supplyAsync(() -> {
			try {
				return operation.call();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}, executorService);
		
		try {
			return future.get(VCENTER_CONNECTION_TIMEOUT_SECONDS, TimeUnit.SECONDS);
		} catch (TimeoutException e) {
			// Cancelling a CompletableFuture completes it exceptionally but does not interrupt its
			// worker thread, so the operation may keep running in the pool after the timeout is
			// rethrown.
			future.cancel(true);
			logger.error("VMware API operation timed out after {}s: {}", 
				VCENTER_CONNECTION_TIMEOUT_SECONDS, operationName);
			throw e;
		}
	}

	/**
	 * Execute void VMware API operation with timeout protection
	 */
	public static void executeVoidWithTimeout(Runnable operation, String operationName) 
			throws TimeoutException, ExecutionException, InterruptedException {
		
		// Unchecked exceptions from the runnable reach the caller as the cause of the
		// ExecutionException, with no extra wrapping.
		CompletableFuture<Void> future = CompletableFuture.runAsync(operation, executorService);
		
		try {
			future.get(VCENTER_CONNECTION_TIMEOUT_SECONDS, TimeUnit.SECONDS);
		} catch (TimeoutException e) {
			future.cancel(true);
			logger.error("VMware API operation timed out after {}s: {}", 
				VCENTER_CONNECTION_TIMEOUT_SECONDS, operationName);
			throw e;
		}
	}

	/**
	 * Fills a view with the names of the hosts the datastore is mounted on (comma-separated), a
	 * status label, capacity and the given volume name. Free space, version and type are set only
	 * for VMFS or NAS datastores; any other kind leaves those three unset.
	 */
	public static DatastoreView convertDatastoreToView(Datastore dataStoreObject, String volumeName,
			ServiceInstance si) {

		// Maps vSphere overall-status colours to labels; a status missing from the map is shown by
		// its own name.
		HashMap<String, String> vCenterStatus = new HashMap<>();

		vCenterStatus.put("green", "Normal");

		vCenterStatus.put("gray", "Unknown");

		vCenterStatus.put("yellow", "Warning");

		vCenterStatus.put("red", "Critical");

		DatastoreView dsView = new DatastoreView();
		dsView.setName(dataStoreObject.getName());
		StringBuffer hostIps = new StringBuffer();

		// A datastore mounted on no host has no mounts (null) and an empty host list.
		DatastoreHostMount[] hostMounts = dataStoreObject.getHost();
		for (DatastoreHostMount hostmount : hostMounts != null ? hostMounts : new DatastoreHostMount[0]) {
			ManagedObjectReference mRef = hostmount.getKey();
			VmwareContext reference = new VmwareContext();
			reference.setType(mRef.getType());
			reference.setValue(mRef.getVal());
			com.vmware.vim25.mo.HostSystem host = (com.vmware.vim25.mo.HostSystem) getManagedEntity(si, reference);
			// A host that cannot be resolved is left out of the list.
			if (host == null)
				continue;
			// Each name is prefixed with a comma and the first comma is cut off later: hosts a and
			// b give ",a,b", stored as "a,b", and no hosts give "".
			hostIps = hostIps.append(",").append(host.getName());
		}

		dsView.setHostNameIP(hostIps.length() > 0 ? hostIps.substring(1) : "");
		// The enum name selects the label, so green becomes Normal.
		String status = dataStoreObject.getOverallStatus().name();
		String customStatus = vCenterStatus.get(status);
		if (null != customStatus) {
			dsView.setStatus(customStatus);
		} else {
			dsView.setStatus(status);
		}
		dsView.setCapacity(dataStoreObject.getSummary().getCapacity());

		logger.debug("convertDatastoreToView - " + dataStoreObject.getName() + " CAPACITY :   "
				+ dataStoreObject.getSummary().getCapacity());
		dsView.setVolumeName(volumeName);

		if (dataStoreObject.getInfo() instanceof com.vmware.vim25.VmfsDatastoreInfo) {
			com.vmware.vim25.VmfsDatastoreInfo dsInfo = (com.vmware.vim25.VmfsDatastoreInfo) dataStoreObject.getInfo();
			dsView.setFree(dsInfo.getFreeSpace());
			dsView.setVersion(dsInfo.getVmfs().getMajorVersion());
			dsView.setType("VMFS");
		} else if (dataStoreObject.getInfo() instanceof com.vmware.vim25.NasDatastoreInfo) {
			com.vmware.vim25.NasDatastoreInfo dsInfo = (com.vmware.vim25.NasDatastoreInfo) dataStoreObject.getInfo();
			dsView.setFree(dsInfo.getFreeSpace());
			// NAS datastores get a fixed version value rather than one read from the datastore
			// info.
			dsView.setVersion(3);
			dsView.setType("NFS");
		}
		return dsView;
	}

	/**
	 * Returns null when no session service is given; otherwise it returns whatever the service
	 * reports.
	 */
	public static UserSession getSessionFromService(UserSessionService userSessionService) {
		if (userSessionService == null) {
			logger.warn("No user session service available");
			return null;
		}

		return userSessionService.getUserSession();
	}

	/**
	 * Returns an empty string when there is no session; otherwise it returns the session user name
	 * reformatted by convertUserName.
	 */
	public static String getUserName(UserSessionService userSessionService) {
		String username = "";

		UserSession session = getSessionFromService(userSessionService);
		if (session == null) {
			logger.warn("No user session found - failing to find username");
			return username;
		}

		username = userSessionService.getUserSession().userName;

		return convertUserName(username);
	}

	private static String convertUserName(String username) {
		if (username.contains("@") && '@' != username.charAt(0)) {
			String[] parts = username.split("@");
			if (parts.length == 2) {
				if (parts[1].equalsIgnoreCase("localos")) {
					username = parts[0];
				} else {
					username = parts[1] + "\\" + parts[0];
				}
			}
		}

		return username;
	}

}
