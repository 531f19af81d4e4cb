/*
 * Drives the plug-in's settings and support endpoints over HTTP through StandIns, with no storage
 * array registered, and checks the JSON they return. StandIns.start() runs once before the tests.
 * Each test then sends its requests and parses the answers with one shared ObjectMapper.
 */
package com.dramenex.truenas.vcp.mvc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dramenex.truenas.vcp.StandIns;
import com.dramenex.truenas.vcp.StandIns.Answer;
import com.dramenex.truenas.vcp.service.impl.UIServiceImpl;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stub.vsphere.client.HostRegistry;
import stub.vsphere.client.VsphereClientHost;

/** The /services routes that need no storage array, through the plug-in in its host. */
class SettingsRoutesTest {

    private static final ObjectMapper JSON = new ObjectMapper();

    @BeforeAll
    static void start() throws Exception {
        StandIns.start();
    }

    @Test
    void startRegistersThePropertyAdapterWithTheHost() {
        // The registry bean is looked up in the parent of the plug-in context, so the check passes
        // only if starting the plug-in added a UIServiceImpl to the host's own adapters.
        HostRegistry registry = VsphereClientHost.getPluginContext().getParent()
                .getBean("dataServiceExtensionRegistry", HostRegistry.class);
        assertTrue(registry.getAdapters().stream().anyMatch(a -> a instanceof UIServiceImpl));
    }

    @Test
    void uploadedSettingsAreReadBack() throws Exception {
        assertEquals(200, StandIns.put("/services/upload_config", "{\"ip\":\"vc.example\"}").status);

        // The upload took effect only if the stored settings now carry the uploaded ip under row
        // id 1.
        JsonNode settings = JSON.readTree(StandIns.get("/services/settings").body);
        assertEquals(1, settings.get("id").asLong());
        assertEquals("vc.example", settings.get("ip").asText());

        // The same value comes back from vcenterSettings as data.hostname, wrapped with a success
        // flag.
        JsonNode vcenter = JSON.readTree(StandIns.get("/services/vcenterSettings").body);
        assertTrue(vcenter.get("success").asBoolean());
        assertEquals("vc.example", vcenter.get("data").get("hostname").asText());
    }

    @Test
    void emptyFieldsAreRefused() throws Exception {
        // A hostname of a single space is refused with 400, so blank input is caught as well as
        // the empty string.
        Answer vcenter = StandIns.post("/services/updateVcenterSettings",
                Map.of("hostname", " ", "username", "admin", "password", "x"));
        assertEquals(400, vcenter.status);
        assertTrue(vcenter.body.contains("Hostname cannot be empty"), vcenter.body);
        vcenter = StandIns.post("/services/updateVcenterSettings",
                Map.of("hostname", "vc.example", "username", "admin", "password", ""));
        assertTrue(vcenter.body.contains("Password cannot be empty"), vcenter.body);

        // testConnection takes its JSON inside the form field message; an empty username gives
        // success false in the body rather than an HTTP error.
        JsonNode test = JSON.readTree(StandIns.post("/services/testConnection",
                Map.of("message", "{\"name\":\"127.0.0.3\",\"username\":\"\",\"password\":\"x\"}")).body);
        assertEquals(false, test.get("success").asBoolean());
        assertTrue(test.get("message").asText().contains("Username is required"), test.toString());
        // A message that is not JSON at all is also answered in the body, with the parse failure
        // named.
        test = JSON.readTree(StandIns.post("/services/testConnection", Map.of("message", "not json")).body);
        assertTrue(test.get("message").asText().contains("Invalid JSON format"), test.toString());
    }

    @Test
    void supportReturnsThePluginLog() throws Exception {
        // The log is read before the request, so its text should be a prefix of what support
        // returns; lines written while the request is served do not break the startsWith check.
        String log = new String(Files.readAllBytes(
                Paths.get(System.getProperty("truenas.vcp.home"), "log", "plugin.log")), StandardCharsets.UTF_8);
        JsonNode files = JSON.readTree(StandIns.get("/services/support").body);
        assertEquals(1, files.size());
        // The newline check keeps the prefix test from passing on an empty log, where startsWith
        // would hold for any text.
        assertTrue(log.contains("\n") && files.get(0).asText().startsWith(log), files.get(0).asText());
    }
}
