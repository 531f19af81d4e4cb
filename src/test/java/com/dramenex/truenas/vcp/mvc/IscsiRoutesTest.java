package com.dramenex.truenas.vcp.mvc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dramenex.truenas.vcp.StandIns;
import com.dramenex.truenas.vcp.StandIns.Answer;
import com.dramenex.truenas.vcp.dao.Dao;
import com.dramenex.truenas.vcp.dto.AssociatedTargetToExtentDTO;
import com.dramenex.truenas.vcp.dto.ExtentInputDTO;
import com.dramenex.truenas.vcp.dto.TargetInputDTO;
import com.dramenex.truenas.vcp.dto.ZvolInputDTO;
import com.dramenex.truenas.vcp.exception.StorageException;
import com.dramenex.truenas.vcp.storage.rest.impl.StorageRestConnector;
import com.dramenex.truenas.vcp.to.StorageArray;
import com.dramenex.truenas.vcp.util.Constants;
import com.dramenex.truenas.vcp.util.StorageArrayUtil;
import com.dramenex.truenas.vcp.util.StringUtils;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stub.vsphere.client.VsphereClientHost;

/** The /context and /iscsi routes on the current storage array, through the plug-in in its host. */
class IscsiRoutesTest {

    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * A separate client for the array's REST API, apart from the StandIns client used for the
     * plug-in's routes.
     */
    private static HttpClient http;
    /**
     * Found or made once in start, then used as target portal groups.
     */
    private static int portal1;
    private static int portal2;
    /**
     * Holds the id from the last authorized-initiator POST in start; every target made by route
     * uses it as its initiator group.
     */
    private static int initiators;

    @BeforeAll
    static void start() throws Exception {
        StandIns.start();
        http = HttpClient.newHttpClient();
        assertTrue(StandIns.register(StandIns.ARRAY));
        select();
        portal1 = portal("0.0.0.0");
        portal2 = portal("::");
        // One entry is posted per initiator name. The field keeps only the second id, but the
        // listing test checks both names.
        for (String iqn : new String[] {"esx-routes-1", "esx-routes-2"}) {
            initiators = array("POST", "/services/iscsi/authorizedinitiator/",
                    "{\"initiators\":[\"iqn.1998-01.com.vmware:" + iqn + "\"]}").get("id").asInt();
        }
    }

    private static void select() throws Exception {
        // Makes the array the current one; the route answers with the fixed body asserted here,
        // and every route test depends on this selection.
        assertEquals("retured", StandIns.post("/context/create", Map.of("message", "{\"ip\":\"" + StandIns.ARRAY + "\"}")).body);
    }

    /** The array's own REST API, as its administrator uses it. */
    private static JsonNode array(String method, String path, String body) throws Exception {
        // Basic auth: Base64 of user:password, encoded with the platform's default charset.
        String login = Base64.getEncoder().encodeToString((StandIns.ARRAY_USER + ":" + StandIns.ARRAY_PASSWORD).getBytes());
        String answer = http.send(HttpRequest.newBuilder(URI.create("http://" + StandIns.ARRAY + "/api/v1.0" + path))
                .header("Authorization", "Basic " + login)
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
                .build(), HttpResponse.BodyHandlers.ofString()).body();
        // An empty body becomes null, so callers that ignore the result, such as the DELETE in the
        // target-group test, do not fail while parsing.
        return answer.isEmpty() ? null : JSON.readTree(answer);
    }

    /** The id of the array's portal on that address, made if there is none. */
    private static int portal(String ip) throws Exception {
        for (JsonNode p : array("GET", "/services/iscsi/portal/", null)) {
            if (p.get("iscsi_target_portal_ips").toString().contains("\"" + ip + "\"")) {
                return p.get("id").asInt();
            }
        }
        // When none matches, posts a portal listening on that one address and returns the new id.
        return array("POST", "/services/iscsi/portal/", "{\"listen\":[{\"ip\":\"" + ip + "\"}]}").get("id").asInt();
    }

    private static Answer post(String route, String name, String value) throws Exception {
        return StandIns.post(route, Map.of(name, value));
    }

    private static JsonNode list(String route) throws Exception {
        // Fails the test, showing the body, unless the route answered 200; then parses the body as
        // JSON.
        Answer answer = StandIns.get(route);
        assertEquals(200, answer.status, answer.body);
        return JSON.readTree(answer.body);
    }

    private static JsonNode find(JsonNode list, String field, String value) {
        // path gives a missing node for an absent field, and its text is empty, so such rows never
        // match a non-empty value. The first match wins, and null means there is none.
        for (JsonNode n : list) {
            if (n.path(field).asText().equals(value)) {
                return n;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static <T> List<T> stored(String dao, Class<T> type) {
        // Reads every row of the type straight from the named DAO bean, to see what the plug-in
        // stored as opposed to what it lists.
        return VsphereClientHost.getPluginContext().getBean(dao, Dao.class).getAll(type);
    }

    private static void zvol(String name) throws Exception {
        // Creates the zvol on pool tank. The answer's volume must be its device path: routes-z1,
        // for example, gives /dev/zvol/tank/routes-z1.
        assertEquals("/dev/zvol/tank/" + name, JSON.readTree(post("/iscsi/zvol/create", "message",
                "{\"name\":\"" + name + "\",\"volume\":\"tank\"}").body).get("volume").asText());
    }

    private static String target(String name, int portal) throws Exception {
        // Creates the target on the given portal with the initiator group from start, then reads
        // its id back by name from the listed targets. The id is kept as text, the form in which
        // the routes compare it.
        assertEquals("True", post("/iscsi/target/create", "message", "{\"iscsi_target_name\":\"" + name
                + "\",\"iscsi_target_portalgroup\":\"" + portal + "\",\"iscsi_target_initiatorgroup\":\"" + initiators + "\"}").body);
        return find(list("/iscsi/target"), "iscsi_target_name", name).get("id").asText();
    }

    private static int extent(String name, String zvol) throws Exception {
        // Each extent first gets a new zvol and is made as a DISK extent on zvol/tank/<zvol>; its
        // id is read back by name.
        zvol(zvol);
        assertEquals("True", post("/iscsi/extent/create", "message", "{\"iscsi_target_extent_name\":\"" + name
                + "\",\"iscsi_target_extent_type\":\"DISK\",\"iscsi_target_extent_disk\":\"zvol/tank/" + zvol + "\"}").body);
        return find(list("/iscsi/extent"), "name", name).get("id").asInt();
    }

    @Test
    void routesWorkOnTheArrayContextCreateSelects() throws Exception {
        // With no current array, a listing route and a changing route must both fail with 500 and
        // that message. finally selects the array again, so the other tests keep working even if
        // an assertion here fails.
        StorageArrayUtil.setStorageArray(null);
        try {
            for (Answer answer : new Answer[] {StandIns.get("/iscsi/portal"), post("/iscsi/target/delete", "id", "1")}) {
                assertEquals(500, answer.status);
                assertEquals("No storage array is selected", JSON.readTree(answer.body).get("message ").asText());
            }
        } finally {
            select();
        }
        assertTrue(list("/iscsi/portal").isArray());
    }

    @Test
    void portalsAndInitiatorsOfTheArrayAreListed() throws Exception {
        JsonNode portals = list("/iscsi/portal");
        assertEquals("[\"0.0.0.0\"]", find(portals, "id", "" + portal1).get("iscsi_target_portal_ips").toString());
        assertEquals("[\"::\"]", find(portals, "id", "" + portal2).get("iscsi_target_portal_ips").toString());
        String listed = list("/iscsi/initiator").toString();
        assertTrue(listed.contains("esx-routes-1") && listed.contains("esx-routes-2"), listed);
    }

    @Test
    void zvolsAreCreatedListedUpdatedAndDeleted() throws Exception {
        zvol("routes-z1");
        zvol("routes-z2");
        // Creating a name that already exists answers with an empty body.
        assertEquals("", post("/iscsi/zvol/create", "message", "{\"name\":\"routes-z1\",\"volume\":\"tank\"}").body);
        JsonNode zvols = list("/iscsi/zvol");
        // Listed zvols have pool/name as id and the device path as volume.
        assertEquals("tank/routes-z1", find(zvols, "volume", "/dev/zvol/tank/routes-z1").get("id").asText());
        assertEquals("tank/routes-z2", find(zvols, "volume", "/dev/zvol/tank/routes-z2").get("id").asText());

        // Updating by id changes the stored comments, as seen in zvolDao; updating an id that does
        // not exist answers with an empty body.
        assertEquals(" true", post("/iscsi/zvol/update", "message", "{\"id\":\"tank/routes-z2\",\"name\":\"routes-z2\","
                + "\"volume\":\"/dev/zvol/tank/routes-z2\",\"volsize\":\"2G\",\"comments\":\"resized\"}").body);
        assertTrue(stored("zvolDao", ZvolInputDTO.class).stream().anyMatch(z -> "resized".equals(z.getComments())));
        assertEquals("", post("/iscsi/zvol/update", "message",
                "{\"id\":\"tank/routes-none\",\"name\":\"routes-none\",\"volume\":\"/dev/zvol/tank/routes-none\"}").body);

        // Delete takes the device path, but the row is checked gone by its id tank/routes-z1 in
        // the route's list, the DAO and the array's own zvol list. A second delete answers with an
        // empty body.
        assertEquals("true", post("/iscsi/zvol/delete", "id", "/dev/zvol/tank/routes-z1").body);
        assertEquals(null, find(list("/iscsi/zvol"), "id", "tank/routes-z1"));
        assertFalse(stored("zvolDao", ZvolInputDTO.class).stream().anyMatch(z -> "tank/routes-z1".equals(z.getId())));
        assertEquals(null, find(array("GET", "/storage/volume/tank/zvols/", null), "id", "tank/routes-z1"));
        assertEquals("", post("/iscsi/zvol/delete", "id", "/dev/zvol/tank/routes-z1").body);
    }

    @Test
    void targetsAreCreatedWithTheirGroupListedUpdatedAndDeleted() throws Exception {
        String t1 = target("routes-t1", portal1);
        String t2 = target("routes-t2", portal1);
        // Creating a target also made its target group on the array, linking the given portal with
        // auth type None.
        JsonNode group = find(array("GET", "/services/iscsi/targetgroup/", null), "iscsi_target", t2);
        assertEquals(portal1, group.get("iscsi_target_portalgroup").asInt());
        assertEquals("None", group.get("iscsi_target_authtype").asText());

        // The update renames the target and moves its group to portal2, with a null initiator
        // group; an unknown id such as 4242 answers with an empty body.
        assertEquals("True", post("/iscsi/target/update", "message", "{\"id\":\"" + t2 + "\",\"iscsi_target_name\":"
                + "\"routes-t2b\",\"iscsi_target_portalgroup\":\"" + portal2 + "\",\"iscsi_target_initiatorgroup\":null}").body);
        assertEquals(portal2, find(array("GET", "/services/iscsi/targetgroup/", null), "iscsi_target", t2)
                .get("iscsi_target_portalgroup").asInt());
        assertEquals("routes-t2b", find(list("/iscsi/target"), "id", t2).get("iscsi_target_name").asText());
        assertEquals("", post("/iscsi/target/update", "message", "{\"id\":\"4242\",\"iscsi_target_name\":\"x\"}").body);

        // Delete answers true and removes the target from the list and from targetDao; deleting it
        // again answers false.
        assertEquals("true", post("/iscsi/target/delete", "id", t1).body);
        assertEquals(null, find(list("/iscsi/target"), "id", t1));
        assertFalse(stored("targetDao", TargetInputDTO.class).stream().anyMatch(t -> t1.equals(t.getId())));
        assertEquals("false", post("/iscsi/target/delete", "id", t1).body);
    }

    @Test
    void extentsAreCreatedOnTheirZvolListedUpdatedAndDeleted() throws Exception {
        int e1 = extent("routes-e1", "routes-ez1");
        int e2 = extent("routes-e2", "routes-ez2");
        // The stored extent keeps the zvol it was made on, found here by the numeric id that
        // extent returned.
        ExtentInputDTO saved = stored("extentDao", ExtentInputDTO.class).stream().filter(e -> e.getId() == e2).findFirst().get();
        assertEquals("routes-ez2", saved.getzVol().getName());

        // Update renames the extent and sets its comment by numeric id; the listed row shows the
        // comment under its new name.
        assertEquals("True", post("/iscsi/extent/update", "message", "{\"id\":" + e2 + ",\"iscsi_target_extent_name\":"
                + "\"routes-e2b\",\"iscsi_target_extent_comment\":\"moved\"}").body);
        assertEquals("moved", find(list("/iscsi/extent"), "name", "routes-e2b").get("comment").asText());
        assertEquals("", post("/iscsi/extent/update", "message", "{\"id\":4242,\"iscsi_target_extent_name\":\"x\"}").body);

        // Delete removes the extent from the route's list and from the array's own list; a second
        // delete answers false.
        assertEquals("true", post("/iscsi/extent/delete", "id", "" + e1).body);
        assertEquals(null, find(list("/iscsi/extent"), "name", "routes-e1"));
        assertEquals(null, find(array("GET", "/services/iscsi/extent/", null), "name", "routes-e1"));
        assertEquals("false", post("/iscsi/extent/delete", "id", "" + e1).body);
    }

    @Test
    void targetExtentLinksAreCreatedListedUpdatedAndDeleted() throws Exception {
        String t = target("routes-lt", portal1);
        String t2 = target("routes-lt2", portal1);
        int e1 = extent("routes-le1", "routes-lz1");
        int e2 = extent("routes-le2", "routes-lz2");
        // Links both extents to target t, e1 as LUN 0 and e2 as LUN 1.
        for (int e : new int[] {e1, e2}) {
            assertEquals("True", post("/iscsi/targetExt/create", "message",
                    "{\"iscsi_target\":" + t + ",\"iscsi_extent\":" + e + ",\"iscsi_lunid\":" + (e == e1 ? 0 : 1) + "}").body);
        }
        // Listed links carry target and extent names. The link's id is kept as text for the update
        // and delete below.
        JsonNode link2 = find(list("/iscsi/targetExt"), "extent_name", "routes-le2");
        assertEquals("routes-lt", link2.get("target_name").asText());
        String id = link2.get("id").asText();

        // Moves the link to target t2 with LUN 3; the listed row must then show the new target
        // name and LUN.
        assertEquals("True", post("/iscsi/targetExt/update", "message", "{\"id\":" + id + ",\"iscsi_target\":" + t2
                + ",\"iscsi_extent\":" + e2 + ",\"iscsi_lunid\":3}").body);
        link2 = find(list("/iscsi/targetExt"), "id", id);
        assertEquals("routes-lt2", link2.get("target_name").asText());
        assertEquals(3, link2.get("lunid").asInt());
        assertEquals("", post("/iscsi/targetExt/update", "message", "{\"id\":4242,\"iscsi_target\":" + t2 + "}").body);

        assertEquals("true", post("/iscsi/targetExt/delete", "id", id).body);
        assertEquals(null, find(list("/iscsi/targetExt"), "id", id));
        assertFalse(stored("tgtExtDao", AssociatedTargetToExtentDTO.class).stream().anyMatch(l -> ("" + l.getId()).equals(id)));
        assertEquals("false", post("/iscsi/targetExt/delete", "id", id).body);
    }

    @Test
    void aMalformedIdFailsWithItsMessageAndNoStackTrace() throws Exception {
        // An id that is not a number fails with 500, and the JSON error names the bad value but
        // carries no stackTrace field.
        Answer answer = post("/iscsi/extent/delete", "id", "first");
        assertEquals(500, answer.status);
        JsonNode error = JSON.readTree(answer.body);
        assertTrue(error.get("message ").asText().contains("first"), answer.body);
        assertFalse(error.has("stackTrace"), answer.body);
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    void emptyTablesListAsEmptyLists() throws Exception {
        // The DAO bean names and row types line up by index.
        String[] daos = {"zvolDao", "targetDao", "extentDao", "tgtExtDao"};
        Class<?>[] types = {ZvolInputDTO.class, TargetInputDTO.class, ExtentInputDTO.class, AssociatedTargetToExtentDTO.class};
        List<List<?>> kept = new ArrayList<>();
        // Every row of each table is kept in memory and then deleted, so each of the four list
        // routes sees an empty table and must answer the literal [].
        for (int i = 0; i < daos.length; i++) {
            Dao dao = VsphereClientHost.getPluginContext().getBean(daos[i], Dao.class);
            kept.add(dao.getAll(types[i]));
            kept.get(i).forEach(dao::delete);
        }
        try {
            for (String route : new String[] {"/iscsi/zvol", "/iscsi/target", "/iscsi/extent", "/iscsi/targetExt"}) {
                assertEquals("[]", StandIns.get(route).body, route);
            }
        } finally {
            // Puts the kept rows back through create even if an assertion failed, so later tests
            // see the tables as they were.
            for (int i = 0; i < daos.length; i++) {
                kept.get(i).forEach(VsphereClientHost.getPluginContext().getBean(daos[i], Dao.class)::create);
            }
        }
    }

    @Test
    void aTargetWhoseGroupIsGoneFailsToUpdateAndItsRowFollowsTheArray() throws Exception {
        String t = target("routes-t3", portal1);
        // the array's administrator removed the target's group
        array("DELETE", "/services/iscsi/targetgroup/"
                + find(array("GET", "/services/iscsi/targetgroup/", null), "iscsi_target", t).get("id").asText() + "/", null);
        // With its group gone the update answers with an empty body, yet the listed target shows
        // the new name.
        assertEquals("", post("/iscsi/target/update", "message", "{\"id\":\"" + t
                + "\",\"iscsi_target_name\":\"routes-t3b\",\"iscsi_target_portalgroup\":\"" + portal1 + "\"}").body);
        assertEquals("routes-t3b", find(list("/iscsi/target"), "id", t).get("iscsi_target_name").asText());
    }

    @Test
    void theRestConnectorFollowsARelativeRedirectAndStopsALoop() throws Exception {
        // an array whose REST API moved a path, answering with a relative Location, and one path
        // that redirects to itself
        com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/v1.0/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.endsWith("/moved") || path.endsWith("/loop/")) {
                exchange.getResponseHeaders().add("Location", path.endsWith("/moved") ? "here/" : "/api/v1.0/loop/");
                // A length of -1 sends the 307 with no body.
                exchange.sendResponseHeaders(307, -1);
            } else {
                byte[] body = "{\"id\":\"7\"}".getBytes();
                exchange.getResponseHeaders().add("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        try {
            // Built in memory and never stored; its ip carries the test server's port.
            StorageArray array = new StorageArray();
            array.setIp("127.0.0.1:" + server.getAddress().getPort());
            array.setProtocol("http");
            array.setUsername(StandIns.ARRAY_USER);
            array.setPassword(StringUtils.encrypt(StandIns.ARRAY_PASSWORD, Constants.ENCRYPT_KEY));
            StorageRestConnector rest = VsphereClientHost.getPluginContext().getBean("restConnector", StorageRestConnector.class);
            // Following the redirect yields a TargetInputDTO with id 7. The loop must end in a
            // StorageException with error code truenas.error.rest.400 rather than redirecting
            // forever.
            assertEquals("7", rest.create(array, "/x/moved", TargetInputDTO.class, JSON.createObjectNode()).getId());
            assertEquals("truenas.error.rest.400", assertThrows(StorageException.class,
                    () -> rest.create(array, "/loop/", TargetInputDTO.class, JSON.createObjectNode())).getErrorCode());
        } finally {
            // Stops the server at once, whatever the assertions did.
            server.stop(0);
        }
    }
}
