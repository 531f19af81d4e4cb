/*
 * Exercises the plug-in's VMFS routes end to end. Each test POSTs a JSON message to a /services
 * route, then checks two things: the array's objects, read back through the plug-in's own
 * connector bean, and the vSphere inventory, seen through a ServiceInstance. start runs once
 * before any test, because every helper relies on the shared static si and on the array it
 * registers. Create, extend and delete run as vSphere tasks, so the tests poll recent tasks with
 * await instead of trusting the route's reply. Each test uses its own datastore name, so tests can
 * share one array and inventory without matching each other's objects or tasks.
 */
package com.dramenex.truenas.vcp.mvc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dramenex.truenas.vcp.StandIns;
import com.dramenex.truenas.vcp.dao.Dao;
import com.dramenex.truenas.vcp.storage.StorageConnector;
import com.dramenex.truenas.vcp.to.StorageArray;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.vim25.ClusterConfigSpecEx;
import com.vmware.vim25.HostConnectSpec;
import com.vmware.vim25.HostHostBusAdapter;
import com.vmware.vim25.HostInternetScsiHba;
import com.vmware.vim25.TaskInfo;
import com.vmware.vim25.TaskInfoState;
import com.vmware.vim25.VirtualMachineConfigSpec;
import com.vmware.vim25.VirtualMachineFileInfo;
import com.vmware.vim25.VmfsDatastoreInfo;
import com.vmware.vim25.mo.ClusterComputeResource;
import com.vmware.vim25.mo.ComputeResource;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ResourcePool;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.Task;

import java.net.URL;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stub.vsphere.client.VsphereClientHost;

/** VMFS datastores over iSCSI through the /services routes of the plug-in in its host. */
class VmfsRoutesTest {

    /**
     * Shared mapper, used only by listed to parse the datastoreList reply.
     */
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Bytes in one GiB (2^30). Messages carry sizes as whole GiB, so a size of 2 is expected back
     * as 2 * GIB = 2147483648 bytes.
     */
    private static final long GIB = 1L << 30;
    /**
     * descriptionId of the task that createVMFS starts; await compares it exactly.
     */
    private static final String CREATE = "com.dramenex.truenas.vcp.task.createDatastore";
    /**
     * Set once in start and reused by every test and helper; the last constructor argument tells
     * the vim25 library to skip certificate checks.
     */
    private static ServiceInstance si;

    @BeforeAll
    static void start() throws Exception {
        // The array is registered once here, and register must report true; every later route call
        // passes the same ip to pick this array.
        StandIns.start();
        assertTrue(StandIns.register(StandIns.ARRAY));
        si = new ServiceInstance(new URL("https://" + StandIns.VCENTER + "/sdk"), StandIns.VCENTER_USER,
                StandIns.VCENTER_PASSWORD, true);
    }

    @Test
    void createMapsANewLunToBothHosts() throws Exception {
        // With two host contexts, one LUN is expected, along with one initiator group listing both
        // hosts.
        TaskInfo task = create("vmfs-a", 2, context("HostSystem", "DC0_C0_H0"), context("HostSystem", "DC0_C0_H1"));
        assertEquals(TaskInfoState.success, task.getState());
        assertEquals("VMFS datastore vmfs-a: task completed successfully", task.getResult());

        // Follows the chain on the array: zvol, extent on its zvol/ path, target-extent link, the
        // first group of the target, then that group's portal and initiator. one asserts exactly
        // one row at each step.
        JsonNode zvol = one("pool.dataset.query", "name", "tank/vmfs-a");
        assertEquals(2 * GIB, zvol.get("volsize").asLong());
        JsonNode extent = one("iscsi.extent.query", "name", "vmfs-a");
        assertEquals("zvol/tank/vmfs-a", extent.get("disk").asText());
        JsonNode link = one("iscsi.targetextent.query", "extent", extent.get("id").asInt());
        JsonNode group = one("iscsi.target.query", "id", link.get("target").asInt()).get("groups").get(0);
        // The portal is matched by its JSON text containing the quoted array address, not by a
        // named field.
        assertTrue(one("iscsi.portal.query", "id", group.get("portal").asInt()).toString()
                .contains("\"" + StandIns.ARRAY + "\""));
        // Both initiator names in host order, compared as JSON text.
        assertEquals("[\"iqn.1998-01.com.vmware:dc0-c0-h0\",\"iqn.1998-01.com.vmware:dc0-c0-h1\"]",
                one("iscsi.initiator.query", "id", group.get("initiator").asInt()).get("initiators").toString());

        Datastore ds = datastore("vmfs-a");
        // The disk name is "naa." plus the extent's naa with its first two characters dropped; for
        // example "0xabc" gives "naa.abc".
        assertEquals("naa." + extent.get("naa").asText().substring(2),
                ((VmfsDatastoreInfo) ds.getInfo()).getVmfs().getExtent()[0].getDiskName());
        assertEquals(2, ds.getHost().length);
        // On each host, every iSCSI adapter must list the array as its first send target.
        for (String name : new String[] {"DC0_C0_H0", "DC0_C0_H1"}) {
            HostSystem host = (HostSystem) new InventoryNavigator(si.getRootFolder()).searchManagedEntity("HostSystem", name);
            for (HostHostBusAdapter hba : host.getConfig().getStorageDevice().getHostBusAdapter()) {
                if (hba instanceof HostInternetScsiHba) {
                    assertEquals(StandIns.ARRAY, ((HostInternetScsiHba) hba).getConfiguredSendTarget()[0].getAddress());
                }
            }
        }
    }

    @Test
    void listGivesADatastoreOfAClusterWithItsDataPath() throws Exception {
        // A cluster context alone must expand to both of the cluster's hosts.
        assertEquals(TaskInfoState.success, create("vmfs-b", 1, context("ClusterComputeResource", "DC0_C0")).getState());
        assertEquals(2, datastore("vmfs-b").getHost().length);

        // The listing gives type, dataPathIP, volumeName and capacity in bytes; 1 GiB is expected
        // as GIB.
        JsonNode view = listed("vmfs-b");
        assertEquals("VMFS", view.get("type").asText());
        assertEquals(StandIns.ARRAY, view.get("dataPathIP").asText());
        assertEquals("zvol/tank/vmfs-b", view.get("volumeName").asText());
        assertEquals(GIB, view.get("capacity").asLong());
    }

    @Test
    void extendGrowsTheZvolAndTheDatastore() throws Exception {
        create("vmfs-c", 2, context("HostSystem", "DC0_C0_H0"));
        JsonNode view = listed("vmfs-c");
        // The extend message reuses volumeName and dataPathIP from the listing; "5" is the new
        // total size in GiB, so the datastore grows from 2 to 5 GiB.
        String message = "{\"datastoreName\":\"vmfs-c\",\"datastoreSize\":\"5\",\"volumeName\":\""
                + view.get("volumeName").asText() + "\",\"dataPathIP\":\"" + view.get("dataPathIP").asText() + "\"}";
        // The "true" body only shows the request was taken; the change itself is checked after the
        // update task ends.
        assertEquals("true", StandIns.post("/services/extendDS", Map.of("message", message, "ip", StandIns.ARRAY)).body);

        TaskInfo task = await("com.dramenex.truenas.vcp.task.updateDatastore", "vmfs-c");
        assertEquals(TaskInfoState.success, task.getState());
        assertEquals(5 * GIB, one("pool.dataset.query", "name", "tank/vmfs-c").get("volsize").asLong());
        assertEquals(5 * GIB, datastore("vmfs-c").getSummary().getCapacity());
    }

    @Test
    void deleteRemovesTheDatastoreFromItsHosts() throws Exception {
        create("vmfs-d", 1, context("HostSystem", "DC0_C0_H0"), context("HostSystem", "DC0_C0_H1"));
        // deleteDS takes the bare datastore name as its message; only status 200 is checked here,
        // and the outcome is checked through the task.
        assertEquals(200, StandIns.post("/services/deleteDS", Map.of("message", "vmfs-d", "ip", StandIns.ARRAY)).status);

        assertEquals(TaskInfoState.success, await("com.dramenex.truenas.vcp.task.deleteDatastore", "vmfs-d").getState());
        assertNull(new InventoryNavigator(si.getRootFolder()).searchManagedEntity("Datastore", "vmfs-d"));
    }

    @Test
    void aZvolLargerThanThePoolRollsBackTheArray() throws Exception {
        // Every kind of array object that a create can add.
        String[] kinds = {"iscsi.portal", "iscsi.initiator", "iscsi.target", "iscsi.extent", "iscsi.targetextent",
            "pool.dataset"};
        // Snapshot taken before the failed create, as the concatenated query results.
        String before = objects(kinds);
        // 500 GiB is expected to exceed the pool, so the task ends in error with an out-of-space
        // message.
        TaskInfo task = create("vmfs-e", 500, context("HostSystem", "DC0_C0_H0"));
        assertEquals(TaskInfoState.error, task.getState());
        assertTrue(task.getError().getLocalizedMessage().contains("out of space"), task.getError().getLocalizedMessage());

        // the task fails before the rollback runs: wait for the rollback to reach the array
        for (int i = 0; i < 300 && !before.equals(objects(kinds)); i++) {
            Thread.sleep(100);
        }
        // Up to 300 polls of 100 ms, about 30 seconds. Equal text means every kind lists the same
        // objects it did before the create.
        assertEquals(before, objects(kinds));
        assertNull(new InventoryNavigator(si.getRootFolder()).searchManagedEntity("Datastore", "vmfs-e"));
    }

    private static TaskInfo create(String name, int gib, String... contexts) throws Exception {
        // Uses the pool "tank" as the volume.
        return create(name, "tank", gib, contexts);
    }

    /** POSTs createVMFS for a datastore of that many GiB in that volume and waits for its task. */
    private static TaskInfo create(String name, String volume, int gib, String... contexts) throws Exception {
        // Hand-built JSON. Each context is already a JSON object, and they are joined into
        // hostList; vmfsVersion is fixed at 6.
        String message = "{\"datastoreName\":\"" + name + "\",\"datastoreSize\":\"" + gib + "\",\"volumeName\":\"" + volume + "\","
                + "\"vmfsVersion\":6,\"dataPathIP\":\"" + StandIns.ARRAY + "\",\"hostList\":["
                + String.join(",", contexts) + "]}";
        // A body of "true" means the request was accepted; the task is then found by its
        // descriptionId and datastore name.
        assertEquals("true", StandIns.post("/services/createVMFS", Map.of("message", message, "ip", StandIns.ARRAY)).body);
        return await(CREATE, name);
    }

    private static String context(String type, String name) throws Exception {
        // The entity's managed object reference value identifies it in the message. A missing
        // entity gives null here and fails with NullPointerException.
        String value = new InventoryNavigator(si.getRootFolder()).searchManagedEntity(type, name).getMOR().getVal();
        return "{\"type\":\"" + type + "\",\"value\":\"" + value + "\"}";
    }

    /** Waits (at most a minute) for a task of that type to end with a message naming the datastore. */
    private static TaskInfo await(String type, String name) throws Exception {
        // 600 polls of 100 ms give the one-minute limit.
        for (int i = 0; i < 600; i++) {
            for (Task task : si.getTaskManager().getRecentTasks()) {
                TaskInfo info = task.getTaskInfo();
                // Uses the error text if there is one, else the result. A running task has
                // neither, so it gives "null" and is skipped; only ended tasks match.
                String message = info.getError() != null ? info.getError().getLocalizedMessage()
                        : String.valueOf(info.getResult());
                // A space must come before the name, as in "VMFS datastore vmfs-a: ...". The first
                // matching recent task wins.
                if (type.equals(info.getDescriptionId()) && message.contains(" " + name)) {
                    return info;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no " + type + " task of " + name + " ended");
    }

    private static Datastore datastore(String name) throws Exception {
        // A missing datastore comes back null through the cast, so assertNotNull fails with the
        // name.
        Datastore ds = (Datastore) new InventoryNavigator(si.getRootFolder()).searchManagedEntity("Datastore", name);
        assertNotNull(ds, name);
        return ds;
    }

    private static JsonNode listed(String name) throws Exception {
        // The datastoreList reply is a JSON array of views, scanned for an exact name match.
        for (JsonNode view : JSON.readTree(StandIns.post("/services/datastoreList", Map.of("ip", StandIns.ARRAY)).body)) {
            if (view.get("name").asText().equals(name)) {
                return view;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    /** The array's answer to a query, through the plug-in's connector. */
    private static JsonNode array(String method, Object... filter) throws Exception {
        // Reaches into the plug-in's own context: genericDao finds the StorageArray record by ip,
        // and the connector bean runs the query against it.
        Dao<StorageArray, Long> dao = VsphereClientHost.getPluginContext().getBean("genericDao", Dao.class);
        StorageArray storage = dao.getByData(StorageArray.class, "ip", StandIns.ARRAY);
        return VsphereClientHost.getPluginContext().getBean("connector", StorageConnector.class)
                .query(storage, method, filter.length == 0 ? null : new Object[][] {filter}, null, JsonNode.class);
    }

    /** The array's objects of those kinds, one query after another. */
    private static String objects(String... kinds) throws Exception {
        StringBuilder objects = new StringBuilder();
        for (String kind : kinds) {
            // Results are appended as JSON text in the order of kinds, so two snapshots can be
            // compared as plain strings.
            objects.append(array(kind + ".query"));
        }
        return objects.toString();
    }

    private static JsonNode one(String method, String field, Object value) throws Exception {
        JsonNode rows = array(method, field, "=", value);
        // Requires exactly one row; the failure message includes the rows returned.
        assertEquals(1, rows.size(), method + " " + field + "=" + value + ": " + rows);
        return rows.get(0);
    }

    @Test
    void aVolumeNamedByItsMountPathGetsTheZvolInThatPool() throws Exception {
        // A volume given as the mount path "/mnt/tank" must still put the zvol in pool tank.
        assertEquals(TaskInfoState.success, create("vmfs-m", "/mnt/tank", 1, context("HostSystem", "DC0_C0_H0")).getState());
        assertEquals(GIB, one("pool.dataset.query", "name", "tank/vmfs-m").get("volsize").asLong());
        assertEquals("zvol/tank/vmfs-m", one("iscsi.extent.query", "name", "vmfs-m").get("disk").asText());
    }

    @Test
    void aClusterGivesItsOwnHostsAndADatastoreInUseIsNotDeleted() throws Exception {
        // Later removed in finally, so the extra datacenter, cluster and host go away even when an
        // assert fails.
        Folder folder = si.getRootFolder().createFolder("vmfs-f");
        try {
            // another datacenter, in a folder, with a cluster of its own host
            ClusterComputeResource other = folder.createDatacenter("vmfs-f-dc").getHostFolder()
                    .createClusterEx("vmfs-f-cluster", new ClusterConfigSpecEx());
            HostConnectSpec spec = new HostConnectSpec();
            spec.setHostName("vmfs-f-host");
            // The second argument of addHost_Task is true, forcing the host to be added.
            assertEquals(Task.SUCCESS, other.addHost_Task(spec, true, null, null).waitForTask());
            // Only DC0_C0's own two hosts may receive the datastore, not the host in the other
            // datacenter's cluster.
            assertEquals(TaskInfoState.success, create("vmfs-f", 1, context("ClusterComputeResource", "DC0_C0")).getState());
            assertEquals(2, datastore("vmfs-f").getHost().length);
        } finally {
            folder.destroy_Task().waitForTask();
        }

        VirtualMachineConfigSpec vm = new VirtualMachineConfigSpec();
        vm.setName("vm-on-vmfs-f");
        vm.setGuestId("otherGuest");
        vm.setFiles(new VirtualMachineFileInfo());
        // The path "[vmfs-f]" puts the VM's files on the datastore, so the datastore is in use.
        vm.getFiles().setVmPathName("[vmfs-f]");
        HostSystem host = (HostSystem) new InventoryNavigator(si.getRootFolder()).searchManagedEntity("HostSystem", "DC0_C0_H0");
        // The VM goes into the resource pool of the host's parent compute resource.
        ResourcePool pool = ((ComputeResource) host.getParent()).getResourcePool();
        Datacenter dc = (Datacenter) new InventoryNavigator(si.getRootFolder()).searchManagedEntity("Datacenter", "DC0");
        assertEquals(Task.SUCCESS, dc.getVmFolder().createVM_Task(vm, pool, host).waitForTask());
        try {
            // the hosts refuse to remove a datastore that holds a VM
            assertEquals(500, StandIns.post("/services/deleteDS", Map.of("message", "vmfs-f", "ip", StandIns.ARRAY)).status);
            // Fails unless vmfs-f is still in the inventory after the refused delete.
            datastore("vmfs-f");
        } finally {
            // Removes the VM even when the checks above fail.
            new InventoryNavigator(si.getRootFolder()).searchManagedEntity("VirtualMachine", "vm-on-vmfs-f").destroy_Task()
                    .waitForTask();
        }
    }
}
