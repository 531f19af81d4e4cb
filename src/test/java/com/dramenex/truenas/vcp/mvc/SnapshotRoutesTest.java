/*
 * Exercises the snapshot and periodic-task endpoints against the array at StandIns.ARRAY. Setup
 * registers that array and makes it the current context by posting its ip to /context/create.
 * Every request goes through StandIns: read checks for status 200 and parses the body, values
 * collects one field from each element of a listed array, and snapshot posts a create request. The
 * array's state carries over between tests, and each test works with snapshot names that no other
 * test uses, such as routes-1 or revert-1.
 */
package com.dramenex.truenas.vcp.mvc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dramenex.truenas.vcp.StandIns;
import com.dramenex.truenas.vcp.StandIns.Answer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The /snapshots and /task routes on the current storage array, through the plug-in in its host. */
class SnapshotRoutesTest {

    private static final ObjectMapper JSON = new ObjectMapper();

    @BeforeAll
    static void start() throws Exception {
        StandIns.start();
        assertTrue(StandIns.register(StandIns.ARRAY));
        // Later requests name no array, so they depend on this context being set; a non-200 answer
        // fails the whole class before any test runs.
        assertEquals(200, StandIns.post("/context/create",
                Map.of("message", "{\"ip\":\"" + StandIns.ARRAY + "\"}")).status);
    }

    private static JsonNode read(Answer answer) throws Exception {
        // The body is passed as the failure message, so a refused request shows the server's
        // reason.
        assertEquals(200, answer.status, answer.body);
        return JSON.readTree(answer.body);
    }

    private static Set<String> values(String path, String field) throws Exception {
        Set<String> values = new HashSet<>();
        // path() yields a missing node for an absent field, and its asText is "", so such elements
        // add an empty string instead of throwing.
        read(StandIns.get(path)).forEach(n -> values.add(n.path(field).asText()));
        return values;
    }

    private static JsonNode snapshot(String dataset, String name) throws Exception {
        // The dataset and name are pasted into the JSON unescaped, so both must be plain text
        // without quotes.
        return read(StandIns.post("/snapshots/create",
                Map.of("message", "{\"dataset\":\"" + dataset + "\",\"name\":\"" + name + "\"}")));
    }

    @Test
    void snapshotsAreCreatedListedAndDeleted() throws Exception {
        // tank/home@base is in the array's starting state, so listing can be checked before
        // anything is created.
        assertTrue(values("/snapshots", "id").contains("tank/home@base"));

        JsonNode home = snapshot("tank/home", "routes-1");
        // A snapshot id is the dataset and the name joined with @: tank/home and routes-1 give
        // tank/home@routes-1.
        assertEquals("tank/home@routes-1", home.get("id").asText());
        assertEquals("tank/home", home.get("dataset").asText());
        snapshot("tank/vmware", "routes-1");
        assertTrue(values("/snapshots", "id").containsAll(Set.of("tank/home@routes-1", "tank/vmware@routes-1")));

        for (String id : new String[] {"tank/home@routes-1", "tank/vmware@routes-1"}) {
            // Delete answers with the bare text true or false, not JSON.
            assertEquals("true", StandIns.post("/snapshots/delete", Map.of("id", id)).body);
        }
        Set<String> left = values("/snapshots", "id");
        assertFalse(left.contains("tank/home@routes-1") || left.contains("tank/vmware@routes-1"), left.toString());
    }

    @Test
    void revertDropsTheLaterSnapshotsOfTheDataset() throws Exception {
        snapshot("tank/vmware", "revert-1");
        snapshot("tank/vmware", "revert-2");
        snapshot("tank/home", "revert-2");

        // Reverting tank/vmware to revert-1 must drop revert-2 of that dataset, while
        // tank/home@revert-2, taken later but on another dataset, survives.
        assertEquals("true", StandIns.post("/snapshots/revert",
                Map.of("dataset", "tank/vmware", "name", "revert-1")).body);
        Set<String> left = values("/snapshots", "id");
        assertTrue(left.containsAll(Set.of("tank/vmware@revert-1", "tank/home@revert-2")), left.toString());
        assertFalse(left.contains("tank/vmware@revert-2"), left.toString());
    }

    @Test
    void missingSnapshotsAndDatasetsAreRefused() throws Exception {
        // A dataset that does not exist still gets 200, but with an empty body and no snapshot
        // made.
        Answer created = StandIns.post("/snapshots/create",
                Map.of("message", "{\"dataset\":\"tank/none\",\"name\":\"routes-x\"}"));
        assertEquals(200, created.status);
        assertEquals("", created.body);
        assertFalse(values("/snapshots", "id").contains("tank/none@routes-x"));

        // Unknown snapshots are refused with the body false rather than with an error status.
        assertEquals("false", StandIns.post("/snapshots/delete", Map.of("id", "tank/home@none")).body);
        assertEquals("false", StandIns.post("/snapshots/revert", Map.of("dataset", "tank/home", "name", "none")).body);
    }

    @Test
    void tasksAreCreatedUpdatedListedAndDeleted() throws Exception {
        // Shared by both tasks: 02:15 every day, with all cron-style fields held as strings.
        String schedule = "\"schedule\":{\"minute\":\"15\",\"hour\":\"2\",\"dom\":\"*\",\"month\":\"*\",\"dow\":\"*\"}";
        JsonNode home = read(StandIns.post("/task/create", Map.of("message", "{\"dataset\":\"tank/home\","
                + "\"lifetime_value\":3,\"lifetime_unit\":\"DAY\",\"naming_schema\":\"home-%Y-%m-%d_%H-%M\"," + schedule + "}")));
        JsonNode vmware = read(StandIns.post("/task/create", Map.of("message", "{\"dataset\":\"tank/vmware\","
                + "\"recursive\":true,\"lifetime_value\":1,\"lifetime_unit\":\"WEEK\","
                + "\"naming_schema\":\"vm-%Y-%m-%d_%H-%M\"," + schedule + "}")));
        assertEquals("tank/home", home.get("dataset").asText());
        assertEquals("15", home.get("schedule").get("minute").asText());
        // The second task sets recursive and the first leaves it out, so the flag is seen to
        // round-trip when given.
        assertTrue(vmware.get("recursive").asBoolean());

        String id = home.get("id").asText();
        // The update resends every field with the task's own id, changes the lifetime to 5 HOUR
        // and turns enabled off; the answer is the text true.
        assertEquals("true", StandIns.post("/task/update", Map.of("message", "{\"id\":" + id
                + ",\"dataset\":\"tank/home\",\"lifetime_value\":5,\"lifetime_unit\":\"HOUR\","
                + "\"naming_schema\":\"home-%Y-%m-%d_%H-%M\",\"enabled\":false," + schedule + "}")).body);
        JsonNode updated = null;
        // The loop keeps the last task whose id matches; if none matches, updated stays null and
        // the next line throws.
        for (JsonNode task : read(StandIns.get("/task"))) {
            updated = task.get("id").asText().equals(id) ? task : updated;
        }
        assertEquals(5, updated.get("lifetime_value").asInt());
        assertEquals("HOUR", updated.get("lifetime_unit").asText());
        assertFalse(updated.get("enabled").asBoolean());
        // Updating one task must leave the other one listed.
        assertTrue(values("/task", "id").contains(vmware.get("id").asText()));

        for (String task : new String[] {id, vmware.get("id").asText()}) {
            assertEquals("true", StandIns.post("/task/delete", Map.of("id", task)).body);
        }
        Set<String> left = values("/task", "id");
        assertFalse(left.contains(id) || left.contains(vmware.get("id").asText()), left.toString());
    }

    @Test
    void badTasksAreRefused() throws Exception {
        // An id that is not a number fails with 500 and a JSON body that names the id and has no
        // stack trace, while a numeric id matching no task is simply answered false.
        Answer delete = StandIns.post("/task/delete", Map.of("id", "daily"));
        assertEquals(500, delete.status);
        assertTrue(JSON.readTree(delete.body).get("message ").asText().contains("daily"), delete.body);
        assertFalse(JSON.readTree(delete.body).has("stackTrace"), delete.body);
        assertEquals("false", StandIns.post("/task/delete", Map.of("id", "9999")).body);
        assertEquals("false", StandIns.post("/task/update",
                Map.of("message", "{\"id\":9999,\"dataset\":\"tank/home\"}")).body);
    }

    @Test
    void aMalformedSnapshotFailsWithNoStackTrace() throws Exception {
        // JSON cut off after its first key fails the same way, with 500 and no stackTrace field in
        // the body.
        Answer created = StandIns.post("/snapshots/create", Map.of("message", "{\"dataset\":"));
        assertEquals(500, created.status);
        assertFalse(JSON.readTree(created.body).has("stackTrace"), created.body);
    }
}
