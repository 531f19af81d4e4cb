/*
 * Stand-in for a TrueNAS system, for the plug-in's tests and runs (not part of the plug-in).
 * This file is its start: Jetty on the given address, port 80, serving JSON-RPC 2.0 at
 * /api/current, the legacy protocol at /websocket and REST at /api/v1.0, and iSCSI discovery
 * on the iSCSI port (3260).
 */
package stub.truenas;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.UUID;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;
import org.eclipse.jetty.websocket.servlet.WebSocketServlet;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;

/**
 * Starts the stand-in.
 * Usage: {@code TrueNasStub <state.json> [--address 127.0.0.3] [--port 80] [--legacy-only]}.
 * With --legacy-only only /websocket is served, as on an older system.
 */
public final class TrueNasStub {

    private TrueNasStub() {
    }

    public static void main(String[] args) throws Exception {
        String file = null;
        String address = "127.0.0.3";
        int port = 80;
        boolean legacyOnly = false;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--address": address = args[++i]; break;
                case "--port": port = Integer.parseInt(args[++i]); break;
                case "--legacy-only": legacyOnly = true; break;
                default:
                    if (file != null || args[i].startsWith("--")) {
                        usage("unexpected argument " + args[i]);
                    }
                    file = args[i];
            }
        }
        if (file == null) {
            usage("no state file given");
        }
        State state = State.load(Paths.get(file));
        if (!state.hasAddress(address)) {
            System.err.println("warning: no interface of " + file + " has the address " + address);
        }

        Server http = server(address, port);
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        context.setContextPath("/");
        if (!legacyOnly) {
            context.addServlet(new ServletHolder(endpoint(state, false)), "/api/current");
        }
        context.addServlet(new ServletHolder(endpoint(state, true)), "/websocket");
        context.addServlet(new ServletHolder(new RestApi(state)), "/api/v1.0/*");
        http.setHandler(context);

        Server iscsi = server(address, state.iscsiPort());
        iscsi.setHandler(new Discovery(state));

        try {
            http.start();
            iscsi.start();
        } catch (Exception e) {
            System.err.println("could not start: " + e);
            http.stop();
            iscsi.stop();
            System.exit(1);
        }
        System.out.println("TrueNAS stand-in on " + address + ":" + port + " ("
                + (legacyOnly ? "legacy /websocket only" : "/api/current and /websocket") + ", REST /api/v1.0)"
                + ", iSCSI discovery on " + address + ":" + state.iscsiPort());
        System.out.println("methods: " + String.join(" ", state.methodNames()));
        http.join();
    }

    private static void usage(String problem) {
        System.err.println(problem);
        System.err.println("usage: TrueNasStub <state.json> [--address 127.0.0.3] [--port 80] [--legacy-only]");
        System.exit(2);
    }

    /**
     * Only a plain HTTP connector is set up here, with no TLS, unlike TrueNAS, which also serves
     * its API over HTTPS.
     */
    private static Server server(String address, int port) {
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost(address);
        connector.setPort(port);
        server.addConnector(connector);
        return server;
    }

    private static WebSocketServlet endpoint(State state, boolean legacy) {
        return new WebSocketServlet() {
            @Override
            public void configure(WebSocketServletFactory factory) {
                factory.getPolicy().setIdleTimeout(3_600_000);
                factory.getPolicy().setMaxTextMessageSize(16 << 20);
                factory.setCreator((request, response) -> new Socket(state, legacy));
            }
        };
    }

    /** One WebSocket connection; its messages are answered in order. */
    private static final class Socket extends WebSocketAdapter {
        private final State state;
        private final boolean legacy;
        private final State.Conn conn = new State.Conn();

        Socket(State state, boolean legacy) {
            this.state = state;
            this.legacy = legacy;
        }

        @Override
        public void onWebSocketText(String message) {
            String reply = legacy ? legacy(state, conn, message) : jsonRpc(state, conn, message);
            if (reply != null && isConnected()) {
                try {
                    getRemote().sendString(reply);
                } catch (IOException e) {
                    System.err.println("could not answer: " + e);
                }
            }
        }
    }

    /** Answers a JSON-RPC 2.0 request; a notification (no id) gets no answer. */
    static String jsonRpc(State state, State.Conn conn, String message) {
        ObjectNode reply = State.JSON.createObjectNode().put("jsonrpc", "2.0");
        JsonNode request;
        try {
            request = State.JSON.readTree(message);
        } catch (IOException e) {
            reply.putNull("id");
            reply.putObject("error").put("code", -32700).put("message", "Parse error");
            return reply.toString();
        }
        reply.set("id", request.path("id").isMissingNode() ? null : request.get("id"));
        JsonNode params = request.path("params");
        if (!request.path("method").isTextual()) {
            reply.putObject("error").put("code", -32600).put("message", "Invalid Request");
        } else if (!params.isArray() && !params.isMissingNode() && !params.isNull()) {
            reply.putObject("error").put("code", -32602).put("message", "Invalid params: a list is required");
        } else {
            String method = request.get("method").asText();
            ArrayNode list = params.isArray() ? (ArrayNode) params : State.JSON.createArrayNode();
            try {
                reply.set("result", state.call(conn, method, list));
            } catch (State.ApiError e) {
                ObjectNode error = reply.putObject("error");
                error.put("code", e.errno == State.ENOMETHOD ? State.ENOMETHOD : -32001);
                error.put("message", e.reason());
                error.putObject("data").put("error", e.errno).put("errname", e.errname).put("reason", e.reason())
                        .putNull("trace").putArray("extra");
            } catch (RuntimeException e) {
                reply.putObject("error").put("code", -32603).put("message", "Internal error: " + e);
            }
            log(method, list, reply.get("error"));
        }
        return request.has("id") ? reply.toString() : null;
    }

    /** Answers a legacy message: connect, ping or method. */
    static String legacy(State state, State.Conn conn, String message) {
        ObjectNode reply = State.JSON.createObjectNode();
        JsonNode request;
        try {
            request = State.JSON.readTree(message);
        } catch (IOException e) {
            return null;
        }
        switch (request.path("msg").asText()) {
            case "connect":
                conn.connected = request.path("version").asText().equals("1");
                if (conn.connected) {
                    return reply.put("msg", "connected").put("session", UUID.randomUUID().toString()).toString();
                }
                return reply.put("msg", "failed").put("version", "1").toString();
            case "ping":
                return reply.put("msg", "pong").set("id", request.get("id")).toString();
            case "method":
                reply.put("msg", "result").set("id", request.get("id"));
                ArrayNode params = request.path("params").isArray() ? (ArrayNode) request.get("params")
                        : State.JSON.createArrayNode();
                String method = request.path("method").asText();
                try {
                    if (!conn.connected) {
                        throw new State.ApiError(107, "ENOTCONN", "connect first");
                    }
                    reply.set("result", state.call(conn, method, params));
                } catch (State.ApiError e) {
                    reply.putObject("error").put("error", e.errno).put("errname", e.errname).putNull("type")
                            .put("reason", e.reason()).putNull("trace").putNull("extra");
                } catch (RuntimeException e) {
                    reply.putObject("error").put("error", 14).put("errname", "EFAULT").putNull("type")
                            .put("reason", "[EFAULT] " + e).putNull("trace").putNull("extra");
                }
                log(method, params, reply.get("error"));
                return reply.toString();
            default:
                return null;
        }
    }

    private static void log(String method, ArrayNode params, JsonNode error) {
        String shown = method.startsWith("auth.") ? "[…]" : params.toString();
        System.out.println(method + " " + shown + (error == null ? "" : " -> " + error.path("message").asText(
                error.path("reason").asText())));
    }
}
