/*
 * Stand-in for a TrueNAS system, for the plug-in's tests and runs (not part of the plug-in).
 * This file is its REST API at /api/v1.0 (basic auth against the state's users): the zvol and
 * iSCSI paths, answered through the same methods as the WebSocket side.
 */
package stub.truenas;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves /storage/volume/ (pools), /storage/volume/{pool}/zvols/[{name within the pool}/] and
 * /services/iscsi/{target,targetgroup,extent,targettoextent,portal,authorizedinitiator}/[{id}/]
 * with GET, POST, PUT and DELETE. A create or update answers 200 with the object, a delete 204;
 * an unknown id is 404, a duplicate 409, any other refusal 400.
 */
final class RestApi extends HttpServlet {

    private static final long serialVersionUID = 1L;

    /** REST collection name → JSON-RPC namespace, for the collections that keep their field names. */
    private static final Map<String, String> SAME_FIELDS = Map.of("extent", "iscsi.extent",
            "targettoextent", "iscsi.targetextent", "portal", "iscsi.portal", "authorizedinitiator", "iscsi.initiator");
    /**
     * Size (1 GiB) of a zvol created with none: the plug-in's zvol DTO never sends its volsize
     * (Jackson ignores it there), so the REST create takes what it is given and sizes it so.
     */
    private static final long DEFAULT_VOLSIZE = 1L << 30;
    private static final Map<String, String> AUTH_TYPES = Map.of("None", "NONE", "CHAP", "CHAP", "CHAP Mutual", "CHAP_MUTUAL");

    private final transient State state;

    RestApi(State state) {
        this.state = state;
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        State.Conn conn = new State.Conn();
        conn.user = user(request.getHeader("Authorization"));
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        String verb = request.getMethod();
        int status = 200;
        JsonNode answer;
        try {
            if (conn.user == null) {
                response.setHeader("WWW-Authenticate", "Basic realm=\"TrueNAS\"");
                throw new State.ApiError(13, "ENOTAUTHENTICATED", "Authentication credentials were not provided or are wrong");
            }
            List<String> path = new ArrayList<>();
            for (String s : String.valueOf(request.getPathInfo()).split("/")) {
                if (!s.isEmpty()) {
                    path.add(s);
                }
            }
            ObjectNode body = State.JSON.createObjectNode();
            if (verb.equals("POST") || verb.equals("PUT")) {
                byte[] bytes = request.getInputStream().readAllBytes();
                JsonNode parsed = bytes.length == 0 ? body : State.JSON.readTree(bytes);
                if (!parsed.isObject()) {
                    throw State.einval("the request body must be a JSON object");
                }
                body = (ObjectNode) parsed;
            }
            answer = route(conn, verb, path, body);
            // A create answers 200 here, whereas the FreeNAS v1.0 REST API answers a successful
            // POST with 201 Created; an update gets 200 and a delete 204 in both.
            status = answer == null ? 204 : 200;
        } catch (State.ApiError e) {
            status = e.errname.equals("ENOENT") ? 404 : e.errname.equals("EEXIST") ? 409
                    : e.errname.equals("ENOTAUTHENTICATED") ? 401 : e.errno == State.ENOMETHOD ? 405 : 400;
            answer = State.JSON.createObjectNode().put("error", e.reason());
        } catch (IOException e) {
            status = 400;
            answer = State.JSON.createObjectNode().put("error", "[EINVAL] the request body is not JSON: " + e.getMessage());
        }
        System.out.println("REST " + verb + " " + request.getPathInfo() + " -> " + status);
        response.setStatus(status);
        if (answer != null) {
            response.getOutputStream().write(answer.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private String user(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        try {
            String pair = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
            int colon = pair.indexOf(':');
            return colon < 0 ? null : state.login(pair.substring(0, colon), pair.substring(colon + 1));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private JsonNode route(State.Conn conn, String verb, List<String> path, ObjectNode body) {
        int n = path.size();
        if (n >= 2 && path.get(0).equals("storage") && path.get(1).equals("volume")) {
            if (n == 2 && verb.equals("GET")) {
                return call(conn, "pool.query");
            }
            if (n >= 3 && !state.poolExists(path.get(2))) {
                throw State.enoent("volume " + path.get(2) + " does not exist");
            }
            if (n == 3 && verb.equals("GET")) {
                return call(conn, "pool.query", filter("name", path.get(2)), getOne());
            }
            if (n >= 4 && path.get(3).equals("zvols")) {
                return zvols(conn, verb, path.get(2), n > 4 ? String.join("/", path.subList(4, n)) : null, body);
            }
        }
        if (n >= 3 && n <= 4 && path.get(0).equals("services") && path.get(1).equals("iscsi")) {
            String id = n == 4 ? path.get(3) : null;
            String kind = path.get(2);
            if (SAME_FIELDS.containsKey(kind)) {
                return sameFields(conn, verb, SAME_FIELDS.get(kind), id, body);
            }
            if (kind.equals("target")) {
                return targets(conn, verb, id, body);
            }
            if (kind.equals("targetgroup")) {
                return targetGroups(conn, verb, id, body);
            }
        }
        throw new State.ApiError(State.ENOMETHOD, "ENOMETHOD", verb + " " + String.join("/", path) + " is not served");
    }

    private JsonNode call(State.Conn conn, String method, Object... params) {
        return state.call(conn, method, State.JSON.valueToTree(params));
    }

    private static ArrayNode filter(String field, Object value) {
        ArrayNode filters = State.JSON.createArrayNode();
        filters.addArray().add(field).add("=").addPOJO(value);
        return State.JSON.valueToTree(filters);
    }

    private static ObjectNode getOne() {
        return State.JSON.createObjectNode().put("get", true);
    }

    /** Collections whose REST fields are the JSON-RPC ones; a body's id is ignored. */
    private JsonNode sameFields(State.Conn conn, String verb, String ns, String id, ObjectNode body) {
        body.remove(List.of("id", "locked", "iscsi_target_portal_ips"));
        switch (verb + (id == null ? "" : " id")) {
            case "GET": return call(conn, ns + ".query");
            case "POST": return call(conn, ns + ".create", body);
            case "GET id": return call(conn, ns + ".query", filter("id", id), getOne());
            case "PUT id": return call(conn, ns + ".update", id, body);
            case "DELETE id": call(conn, ns + ".delete", id); return null;
            default: throw new State.ApiError(State.ENOMETHOD, "ENOMETHOD", verb + " is not allowed here");
        }
    }

    /** A zvol of the pool, named within it. */
    private static ObjectNode zvolView(JsonNode d) {
        ObjectNode z = State.JSON.createObjectNode();
        String name = d.path("name").asText();
        z.put("id", name).put("name", name.substring(name.indexOf('/') + 1)).put("pool", d.path("pool").asText())
                .put("type", "VOLUME").put("volsize", d.path("volsize").asLong()).put("sparse", d.path("sparse").asBoolean())
                .put("used", d.path("usedBytes").asLong()).put("avail", d.path("availableBytes").asLong())
                .put("comments", d.path("comments").asText(""));
        return z;
    }

    private JsonNode zvols(State.Conn conn, String verb, String pool, String name, ObjectNode body) {
        ObjectNode changes = State.JSON.createObjectNode();
        for (String field : List.of("volsize", "sparse", "comments")) {
            if (body.hasNonNull(field)) {
                changes.set(field, body.get(field));
            }
        }
        if (name == null && verb.equals("GET")) {
            ArrayNode list = State.JSON.createArrayNode();
            for (JsonNode d : call(conn, "pool.dataset.query", filter("pool", pool))) {
                if (d.path("type").asText().equals("VOLUME")) {
                    list.add(zvolView(d));
                }
            }
            return list;
        }
        if (name == null && verb.equals("POST")) {
            changes.put("name", pool + "/" + body.path("name").asText("")).put("type", "VOLUME");
            if (!changes.has("volsize")) {
                changes.put("volsize", DEFAULT_VOLSIZE);
            }
            return zvolView(call(conn, "pool.dataset.create", changes));
        }
        String dataset = pool + "/" + name;
        JsonNode zvol = call(conn, "pool.dataset.query", filter("id", dataset), getOne());
        if (!zvol.path("type").asText().equals("VOLUME")) {
            throw State.enoent("zvol " + dataset + " does not exist");
        }
        switch (verb) {
            case "GET": return zvolView(zvol);
            case "PUT": return zvolView(call(conn, "pool.dataset.update", dataset, changes));
            case "DELETE": call(conn, "pool.dataset.delete", dataset); return null;
            default: throw new State.ApiError(State.ENOMETHOD, "ENOMETHOD", verb + " is not allowed here");
        }
    }

    /** A target in REST fields; its portal and initiator groups are served as target groups. */
    private static ObjectNode targetView(JsonNode t) {
        ObjectNode r = State.JSON.createObjectNode();
        r.put("id", t.path("id").asInt()).put("iscsi_target_name", t.path("name").asText())
                .put("iscsi_target_alias", t.path("alias").asText(null)).put("iscsi_target_mode", t.path("mode").asText());
        return r;
    }

    private JsonNode targets(State.Conn conn, String verb, String id, ObjectNode body) {
        ObjectNode in = State.JSON.createObjectNode();
        for (String field : List.of("name", "alias", "mode")) {
            if (body.has("iscsi_target_" + field)) {
                in.set(field, body.get("iscsi_target_" + field));
            }
        }
        switch (verb + (id == null ? "" : " id")) {
            case "GET":
                ArrayNode list = State.JSON.createArrayNode();
                call(conn, "iscsi.target.query").forEach(t -> list.add(targetView(t)));
                return list;
            case "POST": return targetView(call(conn, "iscsi.target.create", in));
            case "GET id": return targetView(call(conn, "iscsi.target.query", filter("id", id), getOne()));
            case "PUT id": return targetView(call(conn, "iscsi.target.update", id, in));
            case "DELETE id": call(conn, "iscsi.target.delete", id); return null;
            default: throw new State.ApiError(State.ENOMETHOD, "ENOMETHOD", verb + " is not allowed here");
        }
    }

    /** A target group in REST fields: one entry of a target's groups. */
    private static ObjectNode groupView(JsonNode target, JsonNode g) {
        String auth = "None";
        for (Map.Entry<String, String> e : AUTH_TYPES.entrySet()) {
            auth = e.getValue().equals(g.path("authmethod").asText()) ? e.getKey() : auth;
        }
        ObjectNode r = State.JSON.createObjectNode();
        r.put("id", g.path("id").asInt()).put("iscsi_target", target.path("id").asInt())
                .put("iscsi_target_portalgroup", g.path("portal").asInt())
                .put("iscsi_target_initiatorgroup", g.path("initiator").isNumber() ? g.get("initiator").asText() : null)
                .put("iscsi_target_authtype", auth).set("iscsi_target_authgroup", g.get("auth"));
        return r;
    }

    private JsonNode targetGroups(State.Conn conn, String verb, String id, ObjectNode body) {
        JsonNode owner = null;
        JsonNode group = null;
        ArrayNode list = State.JSON.createArrayNode();
        for (JsonNode t : call(conn, "iscsi.target.query")) {
            for (JsonNode g : t.path("groups")) {
                list.add(groupView(t, g));
                if (id != null && g.path("id").asText().equals(id)) {
                    owner = t;
                    group = g;
                }
            }
        }
        if (id == null && verb.equals("GET")) {
            return list;
        }
        if (id != null && group == null) {
            throw State.enoent("target group " + id + " does not exist");
        }
        switch (verb) {
            case "GET":
                return groupView(owner, group);
            case "DELETE":
                call(conn, "iscsi.target.update", owner.get("id"), withGroups(owner, group, null));
                return null;
            case "POST": case "PUT":
                ObjectNode g = group == null ? State.JSON.createObjectNode() : ((ObjectNode) group).deepCopy();
                if (body.hasNonNull("iscsi_target_portalgroup")) {
                    g.put("portal", number(body.get("iscsi_target_portalgroup"), "iscsi_target_portalgroup"));
                }
                if (body.has("iscsi_target_initiatorgroup")) {
                    JsonNode i = body.get("iscsi_target_initiatorgroup");
                    g.set("initiator", i.isNull() ? i : State.JSON.valueToTree(number(i, "iscsi_target_initiatorgroup")));
                }
                if (body.hasNonNull("iscsi_target_authtype")) {
                    String auth = AUTH_TYPES.get(body.get("iscsi_target_authtype").asText());
                    if (auth == null) {
                        throw State.einval("iscsi_target_authtype: must be one of " + AUTH_TYPES.keySet());
                    }
                    g.put("authmethod", auth);
                }
                JsonNode target = owner;
                if (body.hasNonNull("iscsi_target") || owner == null) {
                    target = call(conn, "iscsi.target.query",
                            filter("id", number(body.path("iscsi_target"), "iscsi_target")), getOne());
                }
                boolean moved = owner != null && !owner.get("id").equals(target.get("id"));
                if (moved) {
                    call(conn, "iscsi.target.update", owner.get("id"), withGroups(owner, group, null));
                    target = call(conn, "iscsi.target.query", filter("id", target.get("id")), getOne());
                }
                // the changed or new group goes last in the target's groups
                JsonNode saved = call(conn, "iscsi.target.update", target.get("id"),
                        withGroups(target, moved ? null : group, g));
                JsonNode groups = saved.path("groups");
                return groupView(saved, groups.get(groups.size() - 1));
            default:
                throw new State.ApiError(State.ENOMETHOD, "ENOMETHOD", verb + " is not allowed here");
        }
    }

    /** The target's groups with old replaced by added (either may be null), as an update body. */
    private static ObjectNode withGroups(JsonNode target, JsonNode old, JsonNode added) {
        ObjectNode changes = State.JSON.createObjectNode();
        ArrayNode groups = changes.putArray("groups");
        for (JsonNode g : target.path("groups")) {
            if (old == null || !g.path("id").equals(old.get("id"))) {
                groups.add(g);
            }
        }
        if (added != null) {
            groups.add(added);
        }
        return changes;
    }

    private static int number(JsonNode n, String field) {
        try {
            return Integer.parseInt(n.asText().trim());
        } catch (NumberFormatException e) {
            throw State.einval(field + ": an id is required, got " + n);
        }
    }
}
