package com.dramenex.truenas.vcp.util;

import java.io.File;

/**
 * Constants of the plug-in: its home directory, TrueNAS API names and the texts of datastore
 * task messages. The TASK_* texts may hold {key} places, filled from the task's message
 * arguments (msgArgs) under that key.
 */
public final class Constants {

    /** Home directory of the plug-in (db and log live below it): system property truenas.vcp.home, default ~/.truenas-vcp. */
    public static final String APP_HOME = System.getProperty("truenas.vcp.home",
            System.getProperty("user.home") + File.separator + ".truenas-vcp");

    /** Key of the AES encryption of stored passwords. */
    public static final String ENCRYPT_KEY = "TrueNAS-vCenter-Plugin-Key";

    /** msgArgs key under which a failed task's error detail is put. */
    public static final String ERROR_MSG_ON_TASK = "error";

    /** iSCSI extent type backed by a zvol. */
    public static final String EXT_TYPE_DISK = "DISK";

    /** Prefix of a zvol in an extent's disk path, e.g. zvol/tank/ds1. */
    public static final String ZVOL_PREFIX = "zvol";

    /** Type of the mount paths offered for NFS datastores. */
    public static final String VOLUME_TYPE = "VOLUME";

    /** Name of the iSCSI service, accepted by service.update as its id. */
    public static final String SERVICE_ID_ISCSI = "iscsitarget";

    // REST API paths (below /api/v1.0)
    public static final String REST_API_VOLUME = "/storage/volume/";
    public static final String REST_API_TARGET_GROUP = "/services/iscsi/targetgroup/";

    // TrueNAS JSON-RPC methods
    public static final String WS_ALERT_LIST = "alert.list";
    public static final String WS_AUTH_LOGIN = "auth.login";
    public static final String WS_AUTH_LOGIN_WITH_API_KEY = "auth.login_with_api_key";
    public static final String WS_FAILOVER_CONFIG = "failover.config";
    public static final String WS_FCPORT_QUERY = "fcport.query";
    public static final String WS_FCPORT_UPDATE = "fcport.update";
    public static final String WS_INTERFACE_QUERY = "interface.query";
    public static final String WS_ISCSI_EXTENT_CREATE = "iscsi.extent.create";
    public static final String WS_ISCSI_EXTENT_DELETE = "iscsi.extent.delete";
    public static final String WS_ISCSI_EXTENT_QUERY = "iscsi.extent.query";
    public static final String WS_ISCSI_EXTENT_UPDATE = "iscsi.extent.update";
    public static final String WS_ISCSI_GLOBAL_CONFIG = "iscsi.global.config";
    public static final String WS_ISCSI_INITIATOR_CREATE = "iscsi.initiator.create";
    public static final String WS_ISCSI_INITIATOR_DELETE = "iscsi.initiator.delete";
    public static final String WS_ISCSI_INITIATOR_QUERY = "iscsi.initiator.query";
    public static final String WS_ISCSI_PORTAL_CREATE = "iscsi.portal.create";
    public static final String WS_ISCSI_PORTAL_DELETE = "iscsi.portal.delete";
    public static final String WS_ISCSI_PORTAL_LISTEN_IP_CHOICES = "iscsi.portal.listen_ip_choices";
    public static final String WS_ISCSI_PORTAL_QUERY = "iscsi.portal.query";
    public static final String WS_ISCSI_TARGETEXTENT_CREATE = "iscsi.targetextent.create";
    public static final String WS_ISCSI_TARGETEXTENT_DELETE = "iscsi.targetextent.delete";
    public static final String WS_ISCSI_TARGETEXTENT_QUERY = "iscsi.targetextent.query";
    public static final String WS_ISCSI_TARGET_CREATE = "iscsi.target.create";
    public static final String WS_ISCSI_TARGET_DELETE = "iscsi.target.delete";
    public static final String WS_ISCSI_TARGET_QUERY = "iscsi.target.query";
    public static final String WS_NETWORK_CONFIGURATION_CONFIG = "network.configuration.config";
    public static final String WS_NFS_CONFIG = "nfs.config";
    public static final String WS_POOL_DATASET_CREATE = "pool.dataset.create";
    public static final String WS_POOL_DATASET_DELETE = "pool.dataset.delete";
    public static final String WS_POOL_DATASET_QUERY = "pool.dataset.query";
    public static final String WS_POOL_DATASET_UPDATE = "pool.dataset.update";
    public static final String WS_POOL_QUERY = "pool.query";
    public static final String WS_SERVICE_CONTROL = "service.control";
    public static final String WS_SERVICE_QUERY = "service.query";
    public static final String WS_SERVICE_START = "service.start";
    public static final String WS_SERVICE_UPDATE = "service.update";
    public static final String WS_SHARING_NFS_CREATE = "sharing.nfs.create";
    public static final String WS_SHARING_NFS_DELETE = "sharing.nfs.delete";
    public static final String WS_SHARING_NFS_QUERY = "sharing.nfs.query";
    public static final String WS_SYSTEM_FEATURE_ENABLED = "system.feature_enabled";
    public static final String WS_SYSTEM_VERSION = "system.version";

    // Datastore task messages. {name} is the datastore name and {storage} the array's address,
    // both put into msgArgs when the task starts. The two CREATE_*_DS texts also serve as the
    // default datastore name in the status, so they hold no places.
    public static final String TASK_MSG_CREATE_NFS_DS = "Create NFS datastore";
    public static final String TASK_MSG_CREATE_VMFS_DS = "Create VMFS datastore";
    public static final String TASK_MSG_DATASET_FAILED = "Failed to create the dataset of datastore {name} on TrueNAS storage array {storage}";
    public static final String TASK_MSG_DELETE_VMFS_DS = "Delete datastore {name}";
    public static final String TASK_MSG_ERROR_CREATE_NFS_ENABLE_SRV = "Failed to enable the NFS service on TrueNAS storage array {storage}";
    public static final String TASK_MSG_ERROR_CREATE_VMFS_ADD_INITIATOR = "Failed to add the host initiators on TrueNAS storage array {storage}";
    public static final String TASK_MSG_ERROR_CREATE_VMFS_ADD_TARGET_TO_HOST = "Failed to add the iSCSI target of datastore {name} to the selected hosts";
    public static final String TASK_MSG_ERROR_CREATE_VMFS_ASSOCIATE_EXTENT = "Failed to associate the extent of datastore {name} with its target on TrueNAS storage array {storage}";
    public static final String TASK_MSG_ERROR_CREATE_VMFS_CREATE_EXTENT = "Failed to create the extent of datastore {name} on TrueNAS storage array {storage}";
    public static final String TASK_MSG_ERROR_CREATE_VMFS_CREATE_PORTAL = "Failed to create the iSCSI portal on TrueNAS storage array {storage}";
    public static final String TASK_MSG_ERROR_CREATE_VMFS_CREATE_TARGET = "Failed to create the iSCSI target of datastore {name} on TrueNAS storage array {storage}";
    public static final String TASK_MSG_ERROR_CREATE_VMFS_CREATE_ZVOL = "Failed to create the zvol of datastore {name} on TrueNAS storage array {storage}";
    public static final String TASK_MSG_ERROR_CREATE_VMFS_CREATE_ZVOL_OUTOFSPACE = "Failed to create the zvol of datastore {name}: TrueNAS storage array {storage} is out of space";
    public static final String TASK_MSG_ERROR_CREATE_VMFS_FETCH_INITIATOR = "Failed to read the initiators of TrueNAS storage array {storage}";
    public static final String TASK_MSG_ERROR_CREATE_VMFS_PLEASE_TRY_LATER = "Failed to create VMFS datastore {name}, please try again later";
    public static final String TASK_MSG_ERROR_UPDATE_VMFS_EXTEND_DATASTORE = "Failed to extend VMFS datastore {name}";
    public static final String TASK_MSG_ERROR_UPDATE_VMFS_UPDATE_ZVOL = "Failed to update the zvol of datastore {name} on TrueNAS storage array {storage}";
    public static final String TASK_MSG_NFS_SHARE_FAILED = "Failed to create the NFS share of datastore {name} on TrueNAS storage array {storage}";
    public static final String TASK_NFS_ERROR_TRY_LATER = "Failed to create NFS datastore {name}, please try again later";
    public static final String TASK_NFS_SUCCESS = "NFS datastore {name} created successfully";
    public static final String TASK_VMFS_SUCCESS = "VMFS datastore {name}: task completed successfully";
    public static final String TASK_VMFS_UPDATE_SUCCESS = "VMFS datastore {name} updated successfully";

    private Constants() {
    }
}
