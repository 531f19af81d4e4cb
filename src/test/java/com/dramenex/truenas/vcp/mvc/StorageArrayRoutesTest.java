/*
 * Tests the array-facing endpoints and array registration against StandIns.ARRAY,
 * StandIns.LEGACY_ARRAY and FC_ARRAY. FC_ARRAY is launched by startArray as a separate JVM from an
 * edited copy of the example state. Setup registers all three. stop destroys that process and
 * deletes the rows for FC_ARRAY and LOST_ARRAY from the DAO. Some tests start further arrays at
 * other addresses on the same network and remove them in finally blocks. The helpers send the
 * requests and read the stored StorageArray rows by ip, so the tests can compare the HTTP answers
 * with what the plug-in persisted.
 */
package com.dramenex.truenas.vcp.mvc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dramenex.truenas.vcp.StandIns;
import com.dramenex.truenas.vcp.dao.Dao;
import com.dramenex.truenas.vcp.exception.StorageException;
import com.dramenex.truenas.vcp.service.DeviceService;
import com.dramenex.truenas.vcp.storage.websocket.TrueNASWebSocketClient;
import com.dramenex.truenas.vcp.to.StorageArray;
import com.dramenex.truenas.vcp.util.Constants;
import com.dramenex.truenas.vcp.util.StringUtils;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stub.vsphere.client.VsphereClientHost;

/**
 * The storage-array jobs of /services and the registration of arrays, through the plug-in in its
 * host, on the two stand-in arrays and a third started here (older, with HA, Fibre Channel, NFS
 * running and a dataset shared).
 */
class StorageArrayRoutesTest {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final String NET = StandIns.ARRAY.substring(0, StandIns.ARRAY.lastIndexOf('.'));
    private static final String FC_ARRAY = NET + ".7";
    private static final String LOST_ARRAY = NET + ".8";
    private static final String REFUSING_ARRAY = NET + ".16";
    /**
     * Passed where a password goes; the tests show that both the current and the legacy array
     * accept it at login.
     */
    private static final String API_KEY = "1-stubkey0123456789abcdefghijklmnopqrstuvwxyz";

    /**
     * Kept so that stop can end the FC_ARRAY process after all tests.
     */
    private static Process fcArray;

    @BeforeAll
    static void start() throws Exception {
        StandIns.start();
        assertTrue(StandIns.register(StandIns.ARRAY));
        assertTrue(StandIns.register(StandIns.LEGACY_ARRAY));
        // The lambda edits the parsed state before it is written out: the version, features,
        // fc_ports, failover, the first entry of services and one NFS share, all of which later
        // assertions on this array rely on.
        fcArray = startArray(FC_ARRAY, state -> {
            state.put("version", "TrueNAS-13.0-U6.1");
            state.putArray("features").add("FIBRECHANNEL");
            state.putArray("fc_ports").addObject().put("id", 1).put("port", "fc0");
            ((ObjectNode) state.get("failover")).put("disabled", false);
            ((ObjectNode) state.get("services").get(0)).put("state", "RUNNING");
            state.putArray("nfs_shares").addObject().put("id", 1).put("path", "/mnt/tank/home").put("ro", false);
        });
        // Registered last, after the other two arrays are stored.
        assertTrue(StandIns.register(FC_ARRAY));
    }

    @AfterAll
    static void stop() {
        if (fcArray != null) {
            fcArray.destroy();
        }
        // Only FC_ARRAY and LOST_ARRAY are removed here, and StandIns.ARRAY and LEGACY_ARRAY stay
        // stored; the null check covers a test that failed before LOST_ARRAY was stored.
        for (String ip : new String[] {FC_ARRAY, LOST_ARRAY}) {
            StorageArray stored = stored(ip);
            if (stored != null) {
                dao().delete(stored);
            }
        }
    }

    @Test
    void testConnectionTakesThePasswordOrAnApiKey() throws Exception {
        assertTrue(testConnection(StandIns.ARRAY, StandIns.ARRAY_PASSWORD).get("success").asBoolean());
        // A wrong password is answered in the body with success false and the code
        // truenas.error.ws.connection, not with an HTTP error.
        JsonNode wrong = testConnection(StandIns.ARRAY, "wrong-pw");
        assertFalse(wrong.get("success").asBoolean());
        assertEquals("truenas.error.ws.connection", wrong.get("code").asText(), wrong.toString());
        // The API key is accepted in the password field by both the current and the legacy array.
        assertTrue(testConnection(StandIns.ARRAY, API_KEY).get("success").asBoolean());
        assertTrue(testConnection(StandIns.LEGACY_ARRAY, API_KEY).get("success").asBoolean());
    }

    @Test
    void registeringStoresEachArrayFromItsOwnConnectionAndUpdatesARegisteredOne() throws Exception {
        StorageArray array = stored(StandIns.ARRAY);
        // The stored row records the API flavour, status and version read from the array itself,
        // which is why ARRAY and LEGACY_ARRAY differ in wsApiVersion.
        assertEquals("current", array.getWsApiVersion());
        assertEquals("ONLINE", array.getStatus());
        assertEquals("TrueNAS-SCALE-24.10.2", array.getVersion());
        assertEquals("legacy", stored(StandIns.LEGACY_ARRAY).getWsApiVersion());
        // registered after the others while it had no id yet
        assertEquals("TrueNAS-13.0-U6.1", stored(FC_ARRAY).getVersion());

        try {
            // Registering an ip that is already stored must update that row, keeping its id and
            // replacing the encrypted password, rather than add a second row.
            assertTrue(register(StandIns.ARRAY, API_KEY));
            assertEquals(1, dao().getAll(StorageArray.class).stream()
                    .filter(a -> a.getIp().equals(StandIns.ARRAY)).count());
            StorageArray updated = stored(StandIns.ARRAY);
            assertEquals(array.getId(), updated.getId());
            assertEquals(API_KEY, StringUtils.decrypt(updated.getPassword(), Constants.ENCRYPT_KEY));
        } finally {
            // Re-registering with the usual password in finally restores the row for the other
            // tests, even when an assertion above failed.
            assertTrue(StandIns.register(StandIns.ARRAY));
        }
    }

    @Test
    void nasNodesAndHostSummaryGiveSizesHighAvailabilityAndFibreChannel() throws Exception {
        // Each of the three arrays is found in the nas-nodes list by ip through node, which fails
        // and shows the list if one is missing.
        JsonNode nodes = JSON.readTree(StandIns.get("/services/nas-nodes").body);
        for (String ip : new String[] {StandIns.ARRAY, StandIns.LEGACY_ARRAY, FC_ARRAY}) {
            JsonNode node = node(nodes, ip);
            assertEquals("ONLINE", node.get("status").asText(), node.toString());
            // the root dataset of the 100 GiB pool
            assertEquals(107374182400L, node.get("totalSize").asLong(), node.toString());
            // For each array, the used and free sizes must add up exactly to the total.
            assertEquals(node.get("totalSize").asLong(),
                    node.get("usedSize").asLong() + node.get("freeSize").asLong());
            // Only a lower bound is checked, so data added by other tests does not change the
            // result.
            assertTrue(node.get("usedSize").asLong() >= 6442450944L, node.toString());
        }
        // hostSummary takes the ip as a form field and answers with a JSON array of one entry.
        JsonNode legacy = JSON.readTree(StandIns.post("/services/hostSummary", Map.of("ip", StandIns.LEGACY_ARRAY)).body);
        assertEquals(1, legacy.size());
        assertEquals("DISABLED", legacy.get(0).get("highAvailability").asText());
        assertFalse(legacy.get(0).get("fcSupport").asBoolean());
        // The failover, feature and version edits made in setup show up here as ENABLED, fcSupport
        // true and the older version string.
        JsonNode fc = JSON.readTree(StandIns.post("/services/hostSummary", Map.of("ip", FC_ARRAY)).body).get(0);
        assertEquals("ENABLED", fc.get("highAvailability").asText());
        assertTrue(fc.get("fcSupport").asBoolean());
        assertEquals("TrueNAS-13.0-U6.1", fc.get("version").asText());
    }

    @Test
    void serviceStatusTellsWhichServicesRun() throws Exception {
        // other tests may start the shared stand-ins' services
        assertTrue(StandIns.get("/services/service_status?ip=" + StandIns.LEGACY_ARRAY).body
                .matches("\\{\"nfs\":(true|false),\"iscsi\":(true|false)\\}"));
        // FC_ARRAY is used only by this class and setup set its first service to RUNNING, so its
        // answer can be compared as exact text.
        assertEquals("{\"nfs\":true,\"iscsi\":false}", StandIns.get("/services/service_status?ip=" + FC_ARRAY).body);
    }

    @Test
    void nfsDetailsOfferTheDataPathsAndTheUnsharedMountPaths() throws Exception {
        JsonNode legacy = JSON.readTree(StandIns.post("/services/getNFSDetails", Map.of("ip", StandIns.LEGACY_ARRAY)).body);
        // Both detail endpoints give the array's own ip as its only data path.
        assertEquals("[\"" + StandIns.LEGACY_ARRAY + "\"]", legacy.get("dataPathIPs").toString());
        // paths strips the spaces from the list's text, so the legacy list starts with
        // ["/mnt/tank","/mnt/tank/home", and only that start is checked.
        assertTrue(paths(legacy).startsWith("[\"/mnt/tank\",\"/mnt/tank/home\","), paths(legacy));
        JsonNode fc = JSON.readTree(StandIns.post("/services/getNFSDetails", Map.of("ip", FC_ARRAY)).body);
        // On FC_ARRAY, /mnt/tank/home already has the NFS share set in setup, so it drops out and
        // only the pool root and /mnt/tank/vmware remain.
        assertEquals("[\"/mnt/tank\",\"/mnt/tank/vmware\"]", paths(fc));
    }

    @Test
    void vmfsDetailsOfferThePoolsWithTheirFreeSpaceAndThePortalAddresses() throws Exception {
        for (String ip : new String[] {StandIns.ARRAY, StandIns.LEGACY_ARRAY}) {
            JsonNode vmfs = JSON.readTree(StandIns.post("/services/getVMFSDetails", Map.of("ip", ip)).body);
            assertEquals("[\"" + ip + "\"]", vmfs.get("dataPathIPs").toString());
            JsonNode pool = vmfs.get("volumeDetails").get(0);
            assertEquals("tank", pool.get("name").asText());
            JsonNode node = JSON.readTree(StandIns.post("/services/hostSummary", Map.of("ip", ip)).body).get(0);
            // The pool's availableSize must equal the freeSize that hostSummary gives for the same
            // array.
            assertEquals(node.get("freeSize").asLong(), pool.get("availableSize").asLong(), vmfs.toString());
        }
    }

    @Test
    void fcPortListGivesTheArraysPorts() throws Exception {
        // The port list is the fc_ports array set in setup, passed through as it is; an array
        // without ports gives an empty array.
        assertEquals("[{\"id\":1,\"port\":\"fc0\"}]", StandIns.post("/services/fcportList", Map.of("ip", FC_ARRAY)).body);
        assertEquals("[]", StandIns.post("/services/fcportList", Map.of("ip", StandIns.LEGACY_ARRAY)).body);
    }

    @Test
    void anArrayThatStopsAnsweringIsOfflineAndOneInAuthBackOffIsNotContacted() throws Exception {
        // A fresh array at LOST_ARRAY, with the example state left unchanged.
        Process lost = startArray(LOST_ARRAY, state -> { });
        try {
            // Registration with a wrong password returns false and stores nothing, so the register
            // call with the right password that follows creates the first row for this ip.
            assertFalse(register(LOST_ARRAY, "wrong-pw"));
            assertNull(stored(LOST_ARRAY));
            assertTrue(StandIns.register(LOST_ARRAY));
        } finally {
            // The process is killed and awaited, so the array is really gone before nas-nodes is
            // asked.
            lost.destroy();
            lost.waitFor();
        }
        JsonNode nodes = JSON.readTree(StandIns.get("/services/nas-nodes").body);
        // The killed array is OFFLINE while the others stay ONLINE, so one dead array does not
        // spoil the list.
        assertEquals("OFFLINE", node(nodes, LOST_ARRAY).get("status").asText());
        assertEquals("ONLINE", node(nodes, StandIns.ARRAY).get("status").asText());

        // two failed logins a moment ago: the array is left alone for two minutes
        StorageArray array = stored(LOST_ARRAY);
        // The failure count and time are written straight to the DAO, which puts the array into
        // back-off without any real failed logins.
        array.setConsecutiveAuthFailures(2);
        array.setLastAuthFailureTime(System.currentTimeMillis());
        dao().save(array);
        // contacted, it would be OFFLINE
        JsonNode node = JSON.readTree(StandIns.post("/services/hostSummary", Map.of("ip", LOST_ARRAY)).body).get(0);
        // BACKOFF rather than OFFLINE shows that hostSummary answered from the stored failures
        // without trying the killed array.
        assertEquals("BACKOFF", node.get("status").asText(), node.toString());
    }

    /** Starts a TrueNAS stand-in at that address on the example state as changed, and waits for it. */
    private static Process startArray(String ip, java.util.function.Consumer<ObjectNode> change) throws Exception {
        Path dir = Files.createDirectories(Paths.get("target/stand-ins"));
        ObjectNode state = (ObjectNode) JSON.readTree(
                Files.readString(Paths.get("stubs/truenas/state.json")).replace("127.0.0.3", ip));
        change.accept(state);
        Path file = dir.resolve("truenas-" + ip + ".json");
        JSON.writeValue(file.toFile(), state);
        // The array runs in its own JVM, started from the same java binary and classpath as the
        // tests, and binds to the given address.
        Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "stub.truenas.TrueNasStub", file.toString(),
                "--address", ip).redirectErrorStream(true)
                .redirectOutput(dir.resolve("truenas-" + ip + ".log").toFile()).start();
        // Up to 150 tries, each a connect with a 200 ms timeout followed by a 200 ms sleep after a
        // failure, so a refused port is retried for at least 30 seconds before the process is
        // destroyed.
        for (int i = 0; i < 150; i++) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(ip, 80), 200);
                return process;
            } catch (java.io.IOException e) {
                Thread.sleep(200);
            }
        }
        process.destroy();
        throw new IllegalStateException("the stand-in at " + ip + " did not start");
    }

    private static JsonNode testConnection(String ip, String password) throws Exception {
        // The username is always StandIns.ARRAY_USER; only the password or API key varies.
        String message = JSON.createObjectNode().put("name", ip).put("username", StandIns.ARRAY_USER)
                .put("password", password).toString();
        return JSON.readTree(StandIns.post("/services/testConnection", Map.of("message", message)).body);
    }

    /**
     * Registers by calling the deviceService bean directly rather than over HTTP, with the
     * password unencrypted; the returned flag tells whether discovery succeeded.
     */
    private static boolean register(String ip, String password) throws Exception {
        StorageArray array = new StorageArray();
        array.setIp(ip);
        array.setUsername(StandIns.ARRAY_USER);
        array.setPassword(password);
        array.setProtocol("http");
        return VsphereClientHost.getPluginContext().getBean("deviceService", DeviceService.class).discoverDevice(array);
    }

    @SuppressWarnings("unchecked")
    private static Dao<StorageArray, Long> dao() {
        return VsphereClientHost.getPluginContext().getBean("genericDao", Dao.class);
    }

    private static StorageArray stored(String ip) {
        // Returns null when no row has that ip, which the LOST_ARRAY test relies on.
        return dao().getByData(StorageArray.class, "ip", ip);
    }

    private static JsonNode node(JsonNode nodes, String ip) {
        for (JsonNode node : nodes) {
            if (node.get("ip").asText().equals(ip)) {
                return node;
            }
        }
        throw new AssertionError(ip + " is not in " + nodes);
    }

    private static String paths(JsonNode nfs) {
        // findValues gathers every path field under mountPathList, and the spaces that the list's
        // text puts after commas are removed so that expected strings can be written without them.
        return nfs.get("mountPathList").findValues("path").toString().replace(" ", "");
    }

    @Test
    void anArrayWithoutFailoverKeepsItsSizes() throws Exception {
        String ip = NET + ".9";
        // Removing failover entirely, not just disabling it, must give NOT AVAILABLE while the
        // sizes are still read.
        Process plain = startArray(ip, state -> state.remove("failover"));
        try {
            assertTrue(register(ip, StandIns.ARRAY_PASSWORD));
            JsonNode node = JSON.readTree(StandIns.post("/services/hostSummary", Map.of("ip", ip)).body).get(0);
            assertEquals("NOT AVAILABLE", node.get("highAvailability").asText(), node.toString());
            assertEquals(107374182400L, node.get("totalSize").asLong(), node.toString());
        } finally {
            plain.destroy();
            plain.waitFor();
            // The row is deleted here because stop removes only FC_ARRAY and LOST_ARRAY.
            dao().delete(stored(ip));
        }
    }

    @Test
    void anArrayThatRefusesTheStoredPasswordIsInAuthFailureAndKeepsNoSocketOfTheLogin() throws Exception {
        Process refusing = startArray(REFUSING_ARRAY, state -> { });
        try {
            StorageArray array = new StorageArray();
            array.setIp(REFUSING_ARRAY);
            array.setUsername(StandIns.ARRAY_USER);
            // The row is saved directly with an encrypted wrong password, because discovery would
            // refuse to store it.
            array.setPassword(StringUtils.encrypt("wrong-pw", Constants.ENCRYPT_KEY));
            array.setProtocol("http");
            dao().save(array);
            // A login that the array refuses gives AUTH_FAILED in hostSummary.
            JsonNode node = JSON.readTree(StandIns.post("/services/hostSummary", Map.of("ip", REFUSING_ARRAY)).body).get(0);
            assertEquals("AUTH_FAILED", node.get("status").asText(), node.toString());
            // Waits up to 5 seconds, with 50 checks 100 ms apart, for the connection opened by the
            // login to close, and then requires that none are left.
            for (int i = 0; i < 50 && openSockets(REFUSING_ARRAY) > 0; i++) {
                Thread.sleep(100);
            }
            assertEquals(0, openSockets(REFUSING_ARRAY));
        } finally {
            refusing.destroy();
            refusing.waitFor();
            dao().delete(stored(REFUSING_ARRAY));
        }
    }

    @Test
    void anErrorAnswerToTheLoginTriesTheApiKeyAndOneToTheApiKeyIsRefusedCredentials() throws Exception {
        // an array that answers auth.login with an error and knows only the API key
        TrueNASWebSocketClient client = new TrueNASWebSocketClient(URI.create("ws://" + StandIns.ARRAY + "/api/current"), JSON) {
            // The overridden send answers each request at once through onMessage, with no network
            // involved, so the URI only serves to build the client.
            @Override
            public void send(String text) {
                try {
                    JsonNode request = JSON.readTree(text);
                    // Echoing the request id lets the client match the reply to the call that is
                    // waiting for it.
                    ObjectNode reply = JSON.createObjectNode().put("jsonrpc", "2.0").put("id", request.get("id").asInt());
                    if (request.get("method").asText().equals("auth.login_with_api_key")
                            && request.get("params").get(0).asText().equals(API_KEY)) {
                        reply.put("result", true);
                    } else {
                        reply.putObject("error").put("code", -32001).put("message", "refused");
                    }
                    onMessage(reply.toString());
                } catch (java.io.IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        };
        // With API_KEY, the password login gets the error reply and the API-key call is accepted,
        // so authenticate returns true.
        assertTrue(client.authenticate(StandIns.ARRAY_USER, API_KEY));
        // With any other secret both calls get errors, and the client raises a StorageException
        // with the code truenas.error.rest.401.
        assertEquals("truenas.error.rest.401",
                assertThrows(StorageException.class, () -> client.authenticate(StandIns.ARRAY_USER, "wrong-pw")).getErrorCode());
    }

    @Test
    void loginsLeaveThePasswordAndTheApiKeyOutOfTheLog() throws Exception {
        Path log = Paths.get(System.getProperty("truenas.vcp.home"), "log", "plugin.log");
        // The log's size before the logins marks where their lines begin, so only text written
        // after that point is searched.
        long size = Files.size(log);
        assertTrue(testConnection(StandIns.ARRAY, StandIns.ARRAY_PASSWORD).get("success").asBoolean());
        assertTrue(testConnection(StandIns.LEGACY_ARRAY, API_KEY).get("success").asBoolean());
        String written;
        try (java.io.InputStream in = Files.newInputStream(log)) {
            in.skipNBytes(size);
            written = new String(in.readAllBytes(), StandardCharsets.US_ASCII);
        }
        // The API-key login method name shows that the logins were logged, so the absence check
        // below has lines to search.
        assertTrue(written.contains("auth.login_with_api_key"), written);
        assertFalse(written.contains(StandIns.ARRAY_PASSWORD) || written.contains(API_KEY), written);
    }

    /** Established TCP connections to port 80 of that address (IPv4 or IPv4-mapped), from /proc/net. */
    private static long openSockets(String ip) throws Exception {
        String[] b = ip.split("\\.");
        String remote = String.format("%02X%02X%02X%02X:0050", Integer.parseInt(b[3]), Integer.parseInt(b[2]),
                Integer.parseInt(b[1]), Integer.parseInt(b[0]));
        long count = 0;
        for (String table : new String[] {"/proc/net/tcp", "/proc/net/tcp6"}) {
            // The third column is the remote address and the fourth the state, where 01 means
            // established; endsWith also matches an IPv4-mapped address in tcp6, whose last eight
            // digits hold the same bytes.
            count += Files.readAllLines(Paths.get(table)).stream().map(l -> l.trim().split("\\s+"))
                    .filter(f -> f[2].endsWith(remote) && f[3].equals("01")).count();
        }
        return count;
    }
}
