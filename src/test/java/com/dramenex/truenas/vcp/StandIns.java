package com.dramenex.truenas.vcp;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Starts, once for the whole test run, what stubs/start.sh starts: the vCenter stand-in on
 * 127.0.0.2:443, the TrueNAS stand-in on 127.0.0.3 (JSON-RPC) and on 127.0.0.4 (legacy protocol
 * only), and the plug-in in its host on a free port of 127.0.0.1; then calls the plug-in's routes.
 */
public final class StandIns {

    private static final Logger logger = LogManager.getLogger(StandIns.class);

    /** The first three parts of the stand-ins' loopback addresses (-Dstandins.net, default 127.0.0). */
    private static final String NET = System.getProperty("standins.net", "127.0.0");
    public static final String VCENTER = NET + ".2";
    public static final String VCENTER_USER = "administrator@vsphere.local";
    public static final String VCENTER_PASSWORD = "Admin!23";
    public static final String ARRAY = NET + ".3";
    public static final String LEGACY_ARRAY = NET + ".4";
    public static final String ARRAY_USER = "root";
    public static final String ARRAY_PASSWORD = "truenas-pw";

    /**
     * Holds the built binary, the rewritten array state files and the Go build cache. It is made
     * absolute because go build runs in stubs/vcenter, where a relative output path would resolve
     * under that directory instead.
     */
    private static final Path RUN = Paths.get("target", "stand-ins").toAbsolutePath();
    /** Made once the JVM trusts the vCenter stand-in: the first SSL use fixes the trust store. */
    private static HttpClient HTTP;
    private static String base;

    private StandIns() {
    }

    /** Starts everything on the first call; later calls return at once. */
    public static synchronized void start() throws Exception {
        // A set base means an earlier call finished. A call that threw leaves base null, so the
        // next call starts everything again.
        if (base != null) {
            return;
        }
        Files.createDirectories(RUN);
        // Needs the truenas.vcp.home system property, since Paths.get with a null first part
        // throws. Only entries directly inside db are deleted, and Files.delete throws on a
        // subdirectory that is not empty.
        Path db = Paths.get(System.getProperty("truenas.vcp.home"), "db");
        if (Files.exists(db)) {
            try (java.util.stream.Stream<Path> files = Files.list(db)) {
                for (Path file : (Iterable<Path>) files::iterator) {
                    Files.delete(file);
                }
            }
        }
        // Order matters: startVCenter sets the trust store properties that the client made on the
        // next line picks up.
        startVCenter();
        HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
        String state = new String(Files.readAllBytes(Paths.get("stubs/truenas/state.json")), StandardCharsets.UTF_8);
        Path arrayState = RUN.resolve("truenas.json");
        Files.write(arrayState, state.replace("127.0.0.3", ARRAY).getBytes(StandardCharsets.UTF_8));
        Path legacyState = RUN.resolve("truenas-legacy.json");
        Files.write(legacyState, state.replace("127.0.0.3", LEGACY_ARRAY).getBytes(StandardCharsets.UTF_8));
        daemon(() -> stub.truenas.TrueNasStub.main(new String[] {arrayState.toString(), "--address", ARRAY}));
        daemon(() -> stub.truenas.TrueNasStub.main(
                new String[] {legacyState.toString(), "--address", LEGACY_ARRAY, "--legacy-only"}));

        int port;
        // Binding port 0 lets the system pick a free port, and closing the socket at once leaves
        // that port for the host to bind.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Set before the host's thread starts, so they are in place when it comes up.
        System.setProperty("vcenter.url", "https://" + VCENTER + "/sdk");
        System.setProperty("vcenter.user", VCENTER_USER);
        System.setProperty("vcenter.password", VCENTER_PASSWORD);
        String address = NET + ".1:" + port;
        daemon(() -> stub.vsphere.client.VsphereClientHost.main(new String[] {address}));
        String url = "http://" + address;
        // Polls /services/settings up to 300 times, 200 ms apart, which is about a minute plus
        // connect times. Any HTTP answer, whatever its status, counts as started; only an
        // IOException, such as a refused connection, means try again.
        for (int i = 0; i < 300; i++) {
            try {
                HTTP.send(HttpRequest.newBuilder(URI.create(url + "/services/settings")).build(),
                        HttpResponse.BodyHandlers.discarding());
                base = url;
                return;
            } catch (java.io.IOException e) {
                Thread.sleep(200);
            }
        }
        throw new IllegalStateException("the plug-in's host did not start on " + address);
    }

    /** Builds and starts the vCenter stand-in, and has this JVM trust its certificate. */
    private static void startVCenter() throws Exception {
        Path dir = RUN.resolve("vcenter");
        Files.createDirectories(dir);
        Path binary = RUN.resolve("vcenter-stub");
        // Compiles stubs/vcenter in GOPATH mode with modules off, against packages under
        // /usr/share/gocode. The go tool must be on the PATH, and its output goes to this JVM's
        // console.
        ProcessBuilder build = new ProcessBuilder("go", "build", "-o", binary.toString(), ".")
                .directory(new File("stubs/vcenter")).inheritIO();
        build.environment().put("GOPATH", "/usr/share/gocode");
        build.environment().put("GO111MODULE", "off");
        build.environment().put("GOCACHE", RUN.resolve("gocache").toString());
        if (build.start().waitFor() != 0) {
            throw new IllegalStateException("go build of stubs/vcenter failed");
        }
        // Standard error is merged into standard output, so the one reader below sees every line.
        Process vcenter = new ProcessBuilder(binary.toString(), "-addr", VCENTER, "-dir", dir.toString(),
                "-user", VCENTER_USER, "-password", VCENTER_PASSWORD).redirectErrorStream(true).start();
        // The child is a separate OS process that would otherwise keep running after the tests
        // end.
        Runtime.getRuntime().addShutdownHook(new Thread(vcenter::destroy));
        BufferedReader out = new BufferedReader(new InputStreamReader(vcenter.getInputStream()));
        String line;
        // Blocks until a line containing "ready on" and logs the lines before it. A null line
        // means the process closed its output before it got ready.
        while ((line = out.readLine()) != null && !line.contains("ready on")) {
            logger.info("vcenter: {}", line);
        }
        if (line == null) {
            // Gives the exited process up to five seconds to finish before failing.
            vcenter.waitFor(5, TimeUnit.SECONDS);
            throw new IllegalStateException("the vCenter stand-in did not start");
        }
        // Keeps draining the rest of the output on a daemon thread, at debug level, so the child
        // does not stall on a full pipe.
        daemon(() -> out.lines().forEach(l -> logger.debug("vcenter: {}", l)));
        System.setProperty("javax.net.ssl.trustStore", dir.resolve("vcenter-truststore.p12").toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    private interface Body {
        void run() throws Exception;
    }

    /**
     * The daemon thread does not keep the JVM alive. Any exception from the body ends the thread
     * and is logged as an error instead of reaching a test.
     */
    private static void daemon(Body body) {
        Thread thread = new Thread(() -> {
            try {
                body.run();
            } catch (Exception e) {
                logger.error("stand-in stopped", e);
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Registers the array at that address with the stand-in's password, as the host's registration
     * step does: DeviceService.discoverDevice, a public call with no route.
     */
    public static boolean register(String ip) throws Exception {
        com.dramenex.truenas.vcp.to.StorageArray array = new com.dramenex.truenas.vcp.to.StorageArray();
        array.setIp(ip);
        array.setUsername(ARRAY_USER);
        array.setPassword(ARRAY_PASSWORD);
        array.setProtocol("http");
        // Reaches the bean directly in the host's Spring context, so this works only after start
        // has brought the host up.
        return stub.vsphere.client.VsphereClientHost.getPluginContext()
                .getBean("deviceService", com.dramenex.truenas.vcp.service.DeviceService.class).discoverDevice(array);
    }

    /** The answer of one call: its status and body. */
    public static final class Answer {
        public final int status;
        public final String body;

        Answer(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    /**
     * The path is appended to base as given, so it must start with a slash, as in
     * get("/iscsi/portal").
     */
    public static Answer get(String path) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(base + path)).GET());
    }

    /** POSTs the parameters as a form, as the plug-in's UI does. */
    public static Answer post(String path, Map<String, String> params) throws Exception {
        // Keys and values are URL-encoded in UTF-8 and joined with &. For example,
        // message={"ip":"x"} becomes message=%7B%22ip%22%3A%22x%22%7D. Fields follow the map's
        // iteration order.
        StringJoiner form = new StringJoiner("&");
        params.forEach((k, v) -> form.add(URLEncoder.encode(k, StandardCharsets.UTF_8) + "="
                + URLEncoder.encode(v, StandardCharsets.UTF_8)));
        return send(HttpRequest.newBuilder(URI.create(base + path))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form.toString())));
    }

    /**
     * Sends the JSON text unchanged as the PUT body.
     */
    public static Answer put(String path, String json) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(base + path)).header("Content-Type", "application/json")
                .PUT(HttpRequest.BodyPublishers.ofString(json)));
    }

    /**
     * Any HTTP status, including 500, comes back as an Answer. Only transport failures and the
     * three-minute request timeout throw.
     */
    private static Answer send(HttpRequest.Builder request) throws Exception {
        HttpResponse<String> response = HTTP.send(request.timeout(Duration.ofMinutes(3)).build(),
                HttpResponse.BodyHandlers.ofString());
        return new Answer(response.statusCode(), response.body());
    }
}
