/*
 * Exposes the plugin's HTTP endpoints under /services, most of which pass their request parameters
 * straight to the UI service and return its result, in most cases unchanged. A few endpoints do
 * their own work: the support endpoint gathers plugin log contents from disk, the vCenter settings
 * pair either reads the stored settings or validates and submits new ones, and the connection test
 * parses a JSON chassis description and asks the chassis service to reach the host. The three
 * services are injected once through the constructor and held in final fields, and no other
 * mutable state is kept between requests. Depending on the endpoint, failures come back as thrown
 * exceptions or as response bodies carrying an error text or code.
 */
package com.dramenex.truenas.vcp.mvc;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dramenex.truenas.vcp.error.ErrorCode;
import com.dramenex.truenas.vcp.error.ErrorResponse;
import com.dramenex.truenas.vcp.service.ChassisService;
import com.dramenex.truenas.vcp.service.SettingsService;
import com.dramenex.truenas.vcp.service.UIService;
import com.dramenex.truenas.vcp.to.ChassisInfo;
import com.dramenex.truenas.vcp.to.Settings;
import com.dramenex.truenas.vcp.util.Constants;
import com.dramenex.truenas.vcp.util.VCPUtilities;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/services")
public class ServicesController {
    private static final Logger logger = LogManager.getLogger(ServicesController.class);

    private final UIService uiService;
    private final SettingsService settingsService;
    private final ChassisService chassisService;

    /**
     * Each qualifier picks the bean with that name, so the constructor only resolves when beans
     * with exactly these names exist.
     */
    @Autowired
    public ServicesController(@Qualifier("UIServices") UIService service,
                              @Qualifier("settingsService") SettingsService settingsService,
                              @Qualifier("chassisService") ChassisService chassisService) {
        this.uiService = service;
        this.settingsService = settingsService;
        this.chassisService = chassisService;
    }


    /*
        API Endpoints
    */

    @PostMapping(value = "/getNFSDetails")
    public String getNFSDetails(String ip) {
        return uiService.getNFSDetails(ip);
    }

    @PostMapping(value = "/getVMFSDetails")
    public String getVMFSDetails(String ip) {
        return uiService.getVMFSDetails(ip);
    }

    @PostMapping(value = "/getInventory")
    public String getInventory() {
        return uiService.getInventory();
    }

    @PostMapping(value = "/createNFS")
    public boolean createNFS(String message, String ip) {
        return uiService.createNFSShare(message, ip);
    }

    @PostMapping(value = "/createVMFS")
    public boolean createVMFS(String message, String ip) {
        return uiService.createVMFSShare(message, ip);
    }

    @PostMapping(value = "/datastoreList")
    public String datastoreList(String ip) {
        return uiService.datastorelist(ip);
    }

    @PostMapping(value = "/fcportList")
    public String fcportList(String ip) {
        return uiService.getFCPortList(ip);
    }

    @PostMapping(value = "/deleteDS")
    public void deleteDS(String message, String ip) throws RemoteException {
        logger.debug("deleteDS with message {}", message);
        uiService.deleteDatastore(message, ip);
    }

    @PostMapping(value = "/hostSummary")
    public String hostSummary(String ip) {
        return uiService.getStorageArray(ip);
    }

    @PostMapping(value = "/extendDS")
    public boolean extendDS(String message, String ip) {
        return uiService.updateVMFSShare(message, ip);
    }

    @GetMapping(value = "/service_status")
    public String serviceStatus(String ip) {
        // Of the delegating endpoints, only this one turns the service result into JSON here; the
        // others return the UI service's text as they receive it.
        return VCPUtilities.createJson(uiService.getServiceStatus(ip));
    }

    @GetMapping(value = "/nas-nodes")
    public String nasNodes() {
        return uiService.getListTrueNAS();
    }

    @GetMapping(value = "/settings")
    public String settings() {
        return uiService.settingsDef();
    }

    @PutMapping(value = "/upload_config")
    public ResponseEntity<?> uploadConfig(@RequestBody Settings settings) throws IOException {
        // A null settings object is rejected with an IOException, so updateSettings is never
        // called in that case.
        if (settings == null) {
            logger.error("No settings provided when uploading config");
            throw new IOException("No settings provided!");
        }
        uiService.updateSettings(settings);
        return ResponseEntity.ok(HttpStatus.OK);
    }

    @GetMapping(value = "/support")
    public ResponseEntity<?> support() throws IOException {
        List<String> filesToDownload = new ArrayList<>();

        // Logs are looked up under the application home's log directory, built with the platform
        // separator and ending in one, e.g. APP_HOME/log/ on Unix-like systems.
        String fileRoot = Constants.APP_HOME + File.separator + "log" + File.separator;

        // Files.find walks every subdirectory depth and keeps names that start with plugin.log,
        // such as plugin.log or plugin.log.1. The try-with-resources closes the directory stream,
        // and a missing log directory makes Files.find throw an IOException out of this method.
        try (Stream<Path> logFiles = Files.find(Paths.get(fileRoot), Integer.MAX_VALUE,
                (path, basicFileAttributes) -> path.toFile().getName().matches("plugin\\.log.*"))) {
            logFiles.forEach(file -> {
                logger.debug("Loading file {}", file);
                try {
                    // Each match is read whole into memory and decoded as UTF-8, so the response
                    // grows with total log size, and the order follows the directory walk rather
                    // than file names.
                    filesToDownload.add(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
                } catch (IOException e) {
                    // The lambda cannot throw a checked exception, so a failed read is wrapped and
                    // aborts the whole request instead of skipping that file.
                    throw new RuntimeException(e);
                }
            });
        }

        // Convert list<> into a Array
        String[] fileStringArray = filesToDownload.toArray(new String[0]);
        // The body holds one string per log file and is an empty array when nothing matched.
        return new ResponseEntity<>(fileStringArray, HttpStatus.OK);
    }

    @GetMapping(value = "/vcenterSettings")
    public Map<String, Object> vcenterSettings() {
        logger.debug("Getting vCenter settings");

        // Only the host and username are copied out, so the stored password never appears in this
        // response.
        Settings s = settingsService.getSettings();
        Map<String, Object> propsMap = new HashMap<>();
        Map<String, Object> dataMap = new HashMap<>();

        // The response shape is {"success": true, "data": {"hostname": ..., "username": ...}},
        // serialized by Spring from the nested maps.
        propsMap.put("success", true);
        dataMap.put("hostname", s.getIp());
        dataMap.put("username", s.getUsername());
        propsMap.put("data", dataMap);

        logger.debug(s.getIp(), s.getUsername(), propsMap);

        return propsMap;
    }

    @PostMapping(value = "/updateVcenterSettings")
    public ResponseEntity<Map<String, Object>> updateVcenterSettings(
            @RequestParam("hostname") String hostname,
            @RequestParam("username") String username,
            @RequestParam("password") String password) {

        // Only the username and host are logged; the password stays out of the log.
        logger.debug("Updating vCenter settings for user: {} on host: {}", username, hostname);

        Map<String, Object> response = new HashMap<>();

        try {
            // Validate presence
            if (hostname == null || hostname.trim().isEmpty()) {
                response.put("error", "Hostname cannot be empty");
                return ResponseEntity.badRequest().body(response);
            }
            if (username == null || username.trim().isEmpty()) {
                response.put("error", "Username cannot be empty");
                return ResponseEntity.badRequest().body(response);
            }
            // The password is only checked for emptiness and never trimmed, so a value of spaces
            // passes and is stored as given.
            if (password == null || password.isEmpty()) {
                response.put("error", "Password cannot be empty");
                return ResponseEntity.badRequest().body(response);
            }

            // Normalize inputs
            hostname = hostname.trim();
            username = username.trim();

            // A new record: the stored one, shared with the alarm task, is changed by the settings service alone
            Settings s = new Settings();

            // Update basic fields
            s.setIp(hostname);
            s.setUsername(username);
            s.setPassword(password);

            // Any exception thrown by updateSettings falls into the catch below and becomes a 500
            // response instead of propagating.
            uiService.updateSettings(s);

            // The success body echoes the trimmed values that were submitted, not values read back
            // from the settings service.
            response.put("success", true);
            response.put("hostname", s.getIp());
            response.put("username", s.getUsername());
            response.put("message", "vCenter settings updated successfully");

            logger.info("vCenter settings updated successfully for user: {} on host: {}", username, hostname);
            return ResponseEntity.ok(response);

        } catch (Exception e) {
            logger.error("Error updating vCenter settings for user: {} on host: {}", username, hostname, e);

            // The message is chosen from the cause's text first: the first marker it contains
            // wins, in the order shown, and any other cause text is appended after a generic
            // prefix. Only when there is no cause message is the exception's own message used, and
            // with neither the generic text stays. Example: a cause whose message contains
            // truenas.error.rest.401 yields the invalid-credentials text.
            String errorMessage = "Failed to update vCenter settings";
            if (e.getCause() != null && e.getCause().getMessage() != null) {
                String causeMessage = e.getCause().getMessage();
                if (causeMessage.contains("UnknownHostException")) {
                    errorMessage = "Cannot connect to vCenter server. Please check the hostname/IP address.";
                } else if (causeMessage.contains("truenas.error.rest.401")) {
                    errorMessage = "Invalid vCenter credentials. Please check username and password.";
                } else if (causeMessage.contains("truenas.error.settings_0001")) {
                    errorMessage = "Invalid vCenter hostname or connection failed.";
                } else if (causeMessage.contains("truenas.error.settings_0003")) {
                    errorMessage = "User does not have sufficient privileges in vCenter.";
                } else {
                    errorMessage = "Failed to update vCenter settings: " + causeMessage;
                }
            } else if (e.getMessage() != null) {
                errorMessage = "Failed to update vCenter settings: " + e.getMessage();
            }

            response.put("error", errorMessage);
            response.put("success", false);
            // Every caught failure is reported with status 500 and success false, unlike the 400
            // used for blank fields above.
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(response);
        }
    }

    @PostMapping(value = "/testConnection")
    public @ResponseBody
    ErrorResponse testConnection(@RequestParam String message) {
        try {
            logger.info("Testing TrueNAS connection");

            // A new ObjectMapper with default configuration is built on each call; malformed JSON
            // raises JsonProcessingException and is answered by the catch below.
            ObjectMapper mapper = new ObjectMapper();
            ChassisInfo chassisInfo = mapper.readValue(message, ChassisInfo.class);

            // Validate required fields
            if (chassisInfo.getName() == null || chassisInfo.getName().isEmpty()) {
                return ErrorResponse.of(ErrorCode.INVALID_CONFIGURATION, "Host IP/hostname is required");
            }
            if (chassisInfo.getUsername() == null || chassisInfo.getUsername().isEmpty()) {
                return ErrorResponse.of(ErrorCode.INVALID_CONFIGURATION, "Username is required");
            }
            if (chassisInfo.getPassword() == null || chassisInfo.getPassword().isEmpty()) {
                return ErrorResponse.of(ErrorCode.INVALID_CONFIGURATION, "Password is required");
            }

            // A false result becomes CONNECTION_FAILED naming the host, while unchecked exceptions
            // from the chassis service are not caught here and leave the method.
            boolean success = chassisService.testConnection(chassisInfo);
            if (success) {
                logger.info("Connection test successful for host: {}", chassisInfo.getName());
                return ErrorResponse.success("Successfully connected to TrueNAS host " + chassisInfo.getName());
            } else {
                logger.warn("Connection test failed for host: {}", chassisInfo.getName());
                return ErrorResponse.of(ErrorCode.CONNECTION_FAILED, chassisInfo.getName(),
                        "Connection test failed");
            }
        } catch (JsonProcessingException e) {
            logger.error("Invalid JSON in connection test request: {}", e.getMessage());
            return ErrorResponse.of(ErrorCode.INVALID_CONFIGURATION, "Invalid JSON format: " + e.getMessage());
        }
    }
}
