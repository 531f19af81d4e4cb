/*
 * Checks the plug-in's vCenter endpoints by posting through StandIns, then reads the outcome from
 * vCenter and from the array at StandIns.ARRAY. The vCenter side goes through a
 * com.vmware.vim25.mo ServiceInstance opened in setup, and the array side through the plug-in's
 * own connector bean. createNfs posts a datastore request and waits for the new vCenter task to
 * finish. mounts lists the matching datastores per host, and onArray lists the matching NFS share
 * paths and dataset names on the array. Tests that move or add inventory put it back in finally
 * blocks, and each NFS test deletes the datastores it made.
 */
package com.dramenex.truenas.vcp.mvc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dramenex.truenas.vcp.StandIns;
import com.dramenex.truenas.vcp.StandIns.Answer;
import com.dramenex.truenas.vcp.dao.Dao;
import com.dramenex.truenas.vcp.service.SettingsService;
import com.dramenex.truenas.vcp.storage.StorageConnector;
import com.dramenex.truenas.vcp.to.Dataset;
import com.dramenex.truenas.vcp.to.NFSShare;
import com.dramenex.truenas.vcp.to.StorageArray;
import com.dramenex.truenas.vcp.util.Constants;
import com.dramenex.truenas.vcp.util.StringUtils;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.vim25.ClusterConfigSpecEx;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.TaskInfo;
import com.vmware.vim25.TaskInfoState;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.Task;

import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stub.vsphere.client.VsphereClientHost;

/** The vCenter jobs of the /services routes, through the plug-in in its host, against both stand-ins. */
class VCenterRoutesTest {

    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * The parent of every share path these tests create; a datastore named n ends up at POOL/n,
     * such as /mnt/tank/vmware/nfshost.
     */
    private static final String POOL = "/mnt/tank/vmware";
    /**
     * What mounts returns when no host has a matching datastore: every host of the inventory, each
     * with an empty set.
     */
    private static final String NO_MOUNT = "{DC0_C0_H0=[], DC0_C0_H1=[], DC0_H0=[]}";
    private static ServiceInstance si;
    /**
     * Loaded once from the DAO so that onArray can query the registered array.
     */
    private static StorageArray array;

    @BeforeAll
    @SuppressWarnings("unchecked")
    static void start() throws Exception {
        StandIns.start();
        assertTrue(StandIns.register(StandIns.ARRAY));
        array = ((Dao<StorageArray, Long>) VsphereClientHost.getPluginContext().getBean("genericDao"))
                .getByData(StorageArray.class, "ip", StandIns.ARRAY);
        // The last argument makes the connection ignore the server's certificate.
        si = new ServiceInstance(new URL("https://" + StandIns.VCENTER + "/sdk"), StandIns.VCENTER_USER,
                StandIns.VCENTER_PASSWORD, true);
    }

    @Test
    void inventoryShowsDatacenterClustersAndConnectedHosts() throws Exception {
        // getInventory takes an empty form and answers with the datacenters, each listing its
        // clusters and the hosts that sit directly under it.
        JsonNode dc = JSON.readTree(StandIns.post("/services/getInventory", Map.of()).body).get("datacenters").get(0);
        assertEquals("DC0", dc.get("name").asText());
        JsonNode cluster = dc.get("clusters").get(0);
        assertEquals("DC0_C0", cluster.get("name").asText());
        assertEquals(List.of("DC0_C0_H0", "DC0_C0_H1"), cluster.get("hosts").findValuesAsText("name"));
        assertEquals(List.of("DC0_H0"), dc.get("hosts").findValuesAsText("name"));
        // A host's value is the id of its managed object reference, the same id that createNfs
        // sends back in hostList.
        assertEquals(id("HostSystem", "DC0_H0"), dc.get("hosts").get(0).get("value").asText());
    }

    @Test
    void nfsDatastoresAreCreatedListedAndDeleted() throws Exception {
        // Host targets mount only on the listed hosts, while a cluster target mounts on every host
        // of DC0_C0, so DC0_C0_H0 gets both datastores.
        assertEquals(TaskInfoState.success, createNfs("nfshost", POOL, "HostSystem",
                id("HostSystem", "DC0_H0"), id("HostSystem", "DC0_C0_H0")).getState());
        assertEquals(TaskInfoState.success, createNfs("nfscluster", POOL, "ClusterComputeResource",
                id("ClusterComputeResource", "DC0_C0")).getState());
        String made = ".*nfs(host|cluster)";
        assertEquals("{DC0_C0_H0=[nfscluster, nfshost], DC0_C0_H1=[nfscluster], DC0_H0=[nfshost]}",
                mounts(made).toString());
        // Each datastore leaves a share path under POOL and a dataset of the same name without
        // /mnt, and the TreeSet puts the paths first because / sorts before t.
        assertEquals("[/mnt/tank/vmware/nfscluster, /mnt/tank/vmware/nfshost, tank/vmware/nfscluster, "
                + "tank/vmware/nfshost]", onArray(made).toString());
        // Creating NFS datastores leaves the array's NFS service running.
        assertTrue(JSON.readTree(StandIns.get("/services/service_status?ip=" + StandIns.ARRAY).body).get("nfs").asBoolean());

        Map<String, JsonNode> listed = new TreeMap<>();
        JSON.readTree(StandIns.post("/services/datastoreList", Map.of("ip", StandIns.ARRAY)).body)
                .forEach(ds -> listed.put(ds.get("name").asText(), ds));
        // hostNameIP joins the mounting hosts with commas in no fixed order, so it is compared as
        // a set.
        assertEquals(Set.of("DC0_H0", "DC0_C0_H0"), Set.of(listed.get("nfshost").get("hostNameIP").asText().split(",")));
        assertEquals(POOL + "/nfscluster", listed.get("nfscluster").get("volumeName").asText());
        assertEquals(StandIns.ARRAY, listed.get("nfscluster").get("dataPathIP").asText());

        for (String name : new String[] {"nfshost", "nfscluster"}) {
            // deleteDS answers before the removal is done, so its result is not checked here.
            StandIns.post("/services/deleteDS", Map.of("message", name, "ip", StandIns.ARRAY));
        }
        // Polls for up to 30 seconds and joins both views into one string, so the loop ends only
        // once vCenter and the array are both empty.
        for (int i = 0; i < 300 && !(mounts(made) + "" + onArray(made)).equals(NO_MOUNT + "[]"); i++) {
            Thread.sleep(100);
        }
        assertEquals(NO_MOUNT, mounts(made).toString());
        assertEquals("[]", onArray(made).toString());
    }

    @Test
    void failedNfsCreationEndsTheTaskInErrorAndLeavesNothing() throws Exception {
        // no pool at that path: the dataset cannot be made
        TaskInfo noPool = createNfs("nfsnopool", "/mnt/nopool/vmware", "HostSystem", id("HostSystem", "DC0_H0"));
        assertEquals(TaskInfoState.error, noPool.getState());
        // The error must name the datastore that failed.
        assertTrue(noPool.getError().getLocalizedMessage().contains("nfsnopool"));
        // vCenter already holds a datastore of that name: every host refuses it, share and dataset are rolled back
        TaskInfo taken = createNfs("LocalDS_0", POOL, "HostSystem", id("HostSystem", "DC0_H0"),
                id("HostSystem", "DC0_C0_H0"));
        // The whole task ends in error even though the datastore is refused by each host
        // separately.
        assertEquals(TaskInfoState.error, taken.getState());

        // Neither failure leaves a share or dataset on the array, and nfsnopool is mounted
        // nowhere.
        assertEquals("[]", onArray(".*(nfsnopool|LocalDS_0)").toString());
        assertEquals(NO_MOUNT, mounts("nfsnopool").toString());
    }

    @Test
    void vcenterCredentialsAreStoredOnlyWhenVCenterTakesThem() throws Exception {
        SettingsService settings = VsphereClientHost.getPluginContext().getBean("settingsService", SettingsService.class);
        assertEquals(200, StandIns.post("/services/updateVcenterSettings", Map.of("hostname", StandIns.VCENTER,
                "username", StandIns.VCENTER_USER, "password", StandIns.VCENTER_PASSWORD)).status);
        String stored = settings.getSettings().getPassword();
        // A successful update stores the password encrypted, so the check decrypts it with
        // Constants.ENCRYPT_KEY.
        assertEquals(StandIns.VCENTER_PASSWORD, StringUtils.decrypt(stored, Constants.ENCRYPT_KEY));

        // Credentials that vCenter rejects give 500 with a fixed error text, and the stored
        // username and encrypted password stay as they were.
        Answer wrong = StandIns.post("/services/updateVcenterSettings", Map.of("hostname", StandIns.VCENTER,
                "username", "intruder@vsphere.local", "password", "wrong"));
        assertEquals(500, wrong.status);
        assertEquals("Invalid vCenter credentials. Please check username and password.",
                JSON.readTree(wrong.body).get("error").asText());
        assertEquals(StandIns.VCENTER_USER,
                JSON.readTree(StandIns.get("/services/vcenterSettings").body).get("data").get("username").asText());
        assertEquals(stored, settings.getSettings().getPassword());

        ObjectNode config = JSON.createObjectNode().put("ip", StandIns.VCENTER).put("username", StandIns.VCENTER_USER)
                .put("password", "wrong");
        // upload_config checks the credentials against vCenter in the same way: a wrong password
        // is refused with 500 and changes nothing, and the right one is accepted and stored.
        assertEquals(500, StandIns.put("/services/upload_config", config.toString()).status);
        assertEquals(stored, settings.getSettings().getPassword());
        assertEquals(200, StandIns.put("/services/upload_config",
                config.put("password", StandIns.VCENTER_PASSWORD).toString()).status);
        assertEquals(StandIns.VCENTER_PASSWORD,
                StringUtils.decrypt(settings.getSettings().getPassword(), Constants.ENCRYPT_KEY));
    }

    private static TaskInfo createNfs(String name, String sharePath, String type, String... contexts) throws Exception {
        // Every target in the list gets the same type, so mixed lists go through the ArrayNode
        // overload.
        ArrayNode hostList = JSON.createArrayNode();
        for (String context : contexts) {
            hostList.addObject().put("type", type).put("value", context);
        }
        return createNfs(name, sharePath, hostList);
    }

    /** Asks the plug-in to create an NFS datastore and waits for the vCenter task it starts to end. */
    private static TaskInfo createNfs(String name, String sharePath, ArrayNode hostList) throws Exception {
        // The tasks already in the recent list are remembered, so an older finished task is not
        // taken for this one.
        List<ManagedObjectReference> before = Stream.of(si.getTaskManager().getRecentTasks()).map(Task::getMOR).toList();
        // The request names the datastore, the share path and the array's ip as the data path,
        // with pathType VOLUME.
        ObjectNode message = JSON.createObjectNode().put("datastoreName", name).put("sharePath", sharePath)
                .put("pathType", "VOLUME").put("dataPathIP", StandIns.ARRAY);
        message.set("hostList", hostList);
        assertEquals("true", StandIns.post("/services/createNFS",
                Map.of("message", message.toString(), "ip", StandIns.ARRAY)).body);
        // Polls for up to 30 seconds and returns the first task not seen before that has reached
        // success or error; a task that is still running is skipped until it ends.
        for (int i = 0; i < 300; i++) {
            for (Task task : si.getTaskManager().getRecentTasks()) {
                TaskInfo info = task.getTaskInfo();
                if (!before.contains(task.getMOR()) && (info.getState() == TaskInfoState.success || info.getState() == TaskInfoState.error)) {
                    return info;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("the task of creating " + name + " did not end");
    }

    private static String id(String type, String name) throws Exception {
        // Finds the entity by type and name from the root folder and returns the value of its
        // managed object reference.
        return new InventoryNavigator(si.getRootFolder()).searchManagedEntity(type, name).getMOR().getVal();
    }

    /** The datastores each host mounts whose names match. */
    private static Map<String, Set<String>> mounts(String names) throws Exception {
        // TreeMap and TreeSet sort the hosts and the names, so toString gives a fixed text such as
        // {DC0_C0_H0=[nfscluster, nfshost], ...}; String.matches requires the whole name to match.
        Map<String, Set<String>> mounts = new TreeMap<>();
        for (ManagedEntity host : new InventoryNavigator(si.getRootFolder()).searchManagedEntities("HostSystem")) {
            Set<String> mounted = new TreeSet<>();
            for (Datastore ds : ((HostSystem) host).getDatastores()) {
                if (ds.getName().matches(names)) {
                    mounted.add(ds.getName());
                }
            }
            mounts.put(host.getName(), mounted);
        }
        return mounts;
    }

    /** The paths of the array's NFS shares and the names of its datasets that match, asked over JSON-RPC. */
    private static Set<String> onArray(String pattern) throws Exception {
        StorageConnector connector = VsphereClientHost.getPluginContext().getBean("connector", StorageConnector.class);
        Set<String> names = new TreeSet<>();
        // Both queries pass null for the two middle arguments and read the answers into arrays of
        // NFSShare and Dataset.
        for (NFSShare share : connector.query(array, Constants.WS_SHARING_NFS_QUERY, null, null, NFSShare[].class)) {
            names.add(share.getNfs_path());
        }
        for (Dataset dataset : connector.query(array, Constants.WS_POOL_DATASET_QUERY, null, null, Dataset[].class)) {
            names.add(dataset.getName());
        }
        // A name is kept only if the whole of it matches, so ".*nfsdel" keeps tank/vmware/nfsdel
        // but not tank/vmware/nfsdel2.
        names.removeIf(name -> !name.matches(pattern));
        return names;
    }

    @Test
    void inventoryShowsClustersAndHostsOfHostSubfolders() throws Exception {
        InventoryNavigator navigator = new InventoryNavigator(si.getRootFolder());
        Folder hostFolder = ((Datacenter) navigator.searchManagedEntity("Datacenter", "DC0")).getHostFolder();
        // A standalone host sits inside its own compute resource, so its parent is what gets moved
        // into the folder.
        ManagedEntity standalone = navigator.searchManagedEntity("HostSystem", "DC0_H0").getParent();
        Folder rack = hostFolder.createFolder("rack1");
        try {
            rack.createClusterEx("rack1_C0", new ClusterConfigSpecEx());
            // waitForTask returns the task's final state as a string.
            assertEquals("success", rack.moveIntoFolder_Task(new ManagedEntity[] {standalone}).waitForTask());
            JsonNode folder = JSON.readTree(StandIns.post("/services/getInventory", Map.of()).body).get("datacenters")
                    .get(0).get("folders").get(0);
            // The new subfolder must appear under folders, with its own clusters and hosts.
            assertEquals("rack1", folder.get("name").asText());
            assertEquals(List.of("rack1_C0"), folder.get("clusters").findValuesAsText("name"));
            assertEquals(List.of("DC0_H0"), folder.get("hosts").findValuesAsText("name"));
        } finally {
            // The compute resource is moved back before the folder and its new cluster are
            // destroyed, which restores the inventory the other tests expect.
            hostFolder.moveIntoFolder_Task(new ManagedEntity[] {standalone}).waitForTask();
            rack.destroy_Task().waitForTask();
        }
    }

    @Test
    void deletingAnNfsDatastoreLeavesTheOneWhoseNameItsNamePrefixes() throws Exception {
        for (String name : new String[] {"nfsdel", "nfsdel2"}) {
            assertEquals(TaskInfoState.success, createNfs(name, POOL, "HostSystem", id("HostSystem", "DC0_H0")).getState());
        }
        StandIns.post("/services/deleteDS", Map.of("message", "nfsdel", "ip", StandIns.ARRAY));
        // ".*nfsdel" fully matches only the first datastore's names, so the loop waits for that
        // deletion alone.
        for (int i = 0; i < 300 && !onArray(".*nfsdel").isEmpty(); i++) {
            Thread.sleep(100);
        }
        // nfsdel2 must keep both its share and its dataset even though its name begins with
        // nfsdel.
        assertEquals("[/mnt/tank/vmware/nfsdel2, tank/vmware/nfsdel2]", onArray(".*nfsdel2?").toString());
        StandIns.post("/services/deleteDS", Map.of("message", "nfsdel2", "ip", StandIns.ARRAY));
    }

    @Test
    void nfsOnAClusterAndAHostOfADatacenterInAFolderIsMountedOnTheClusterHostsAndThatHost() throws Exception {
        ManagedEntity[] dc = {new InventoryNavigator(si.getRootFolder()).searchManagedEntity("Datacenter", "DC0")};
        // Moving DC0 into a new root folder checks that the targets are still found when the
        // datacenter is not directly under the root.
        Folder folder = si.getRootFolder().createFolder("nfsfolder");
        folder.moveIntoFolder_Task(dc).waitForTask();
        try {
            ArrayNode hostList = JSON.createArrayNode();
            hostList.addObject().put("type", "ClusterComputeResource").put("value", id("ClusterComputeResource", "DC0_C0"));
            hostList.addObject().put("type", "HostSystem").put("value", id("HostSystem", "DC0_H0"));
            assertEquals(TaskInfoState.success, createNfs("nfsmixed", POOL, hostList).getState());
            // The cluster target mounts on both hosts of the cluster and the host target on
            // DC0_H0, which puts the one datastore on all three hosts.
            assertEquals("{DC0_C0_H0=[nfsmixed], DC0_C0_H1=[nfsmixed], DC0_H0=[nfsmixed]}", mounts("nfsmixed").toString());
        } finally {
            // The datacenter is moved back before the folder is destroyed, and the datastore is
            // deleted last.
            si.getRootFolder().moveIntoFolder_Task(dc).waitForTask();
            folder.destroy_Task().waitForTask();
            StandIns.post("/services/deleteDS", Map.of("message", "nfsmixed", "ip", StandIns.ARRAY));
        }
    }
}
