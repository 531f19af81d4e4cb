/*
 * Stand-in for a TrueNAS system, for the plug-in's tests and runs (not part of the plug-in).
 * This file holds the system's state, loaded from a JSON file and changed in memory by the calls,
 * and the middleware methods, each answer computed from that state.
 */
package stub.truenas;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.IntNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The state of the stand-in system and the methods served over it. Every call runs under this
 * object's lock, so the JSON-RPC, legacy, REST and discovery sides see one consistent state.
 */
final class State {

    static final ObjectMapper JSON = new ObjectMapper();
    /** Error number given to an unknown method; JSON-RPC's "method not found" code. */
    static final int ENOMETHOD = -32601;

    private static final Pattern ZFS_NAME = Pattern.compile("[A-Za-z0-9_.:-]+");
    private static final Pattern TARGET_NAME = Pattern.compile("[a-z0-9.:-]+");
    private static final Pattern SIZE = Pattern.compile("(\\d+)\\s*([KMGTP]?)(i?B)?", Pattern.CASE_INSENSITIVE);
    private static final Set<String> LIFETIME_UNITS = Set.of("HOUR", "DAY", "WEEK", "MONTH", "YEAR");
    /** Fields a dataset answer computes; never stored from a caller. */
    private static final List<String> DATASET_COMPUTED =
            List.of("id", "name", "pool", "mountpoint", "usedBytes", "availableBytes");

    /** A middleware error: an errno, its name and the reason. */
    static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int errno;
        final String errname;

        ApiError(int errno, String errname, String message) {
            super(message);
            this.errno = errno;
            this.errname = errname;
        }

        /** The reason as the middleware words it, e.g. "[EINVAL] name: required". */
        String reason() {
            return "[" + errname + "] " + getMessage();
        }
    }

    /** What one connection has done: the legacy handshake and the user it logged in as. */
    static final class Conn {
        boolean connected;
        String user;
    }

    private interface Method {
        JsonNode call(ArrayNode params);
    }

    private final ObjectNode root;
    private final Map<String, Method> methods = new LinkedHashMap<>();
    private int lastJob;

    private State(ObjectNode root) {
        this.root = root;
        normalizeDatasets();
        register();
    }

    /** Reads the state file. */
    static State load(Path file) throws IOException {
        JsonNode tree = JSON.readTree(file.toFile());
        if (!tree.isObject()) {
            throw new IOException(file + ": the state must be a JSON object");
        }
        return new State((ObjectNode) tree);
    }

    static ApiError einval(String message) {
        return new ApiError(22, "EINVAL", message);
    }

    static ApiError enoent(String message) {
        return new ApiError(2, "ENOENT", message);
    }

    static ApiError eexist(String message) {
        return new ApiError(17, "EEXIST", message);
    }

    // ------------------------------------------------------------------ dispatch and login

    /** Runs one method for a connection; params is the positional parameter list. */
    synchronized JsonNode call(Conn conn, String name, ArrayNode params) {
        if (name.equals("auth.login")) {
            conn.user = login(arg(params, 0).asText(), arg(params, 1).asText());
            return BooleanNode.valueOf(conn.user != null);
        }
        if (name.equals("auth.login_with_api_key")) {
            conn.user = apiKeyUser(arg(params, 0).asText());
            return BooleanNode.valueOf(conn.user != null);
        }
        Method method = methods.get(name);
        if (method == null) {
            throw new ApiError(ENOMETHOD, "ENOMETHOD", "Method " + name + " not found");
        }
        if (conn.user == null) {
            throw new ApiError(13, "ENOTAUTHENTICATED", "Not authenticated");
        }
        return method.call(params);
    }

    /** The user whose name and password match, or null. */
    synchronized String login(String user, String password) {
        for (ObjectNode u : rows("users")) {
            if (u.path("username").asText().equals(user) && u.path("password").asText().equals(password)
                    && !u.path("locked").asBoolean(false)) {
                return user;
            }
        }
        return null;
    }

    private String apiKeyUser(String key) {
        for (ObjectNode k : rows("api_keys")) {
            if (k.path("key").asText().equals(key) && !k.path("revoked").asBoolean(false)) {
                return k.path("username").asText("root");
            }
        }
        return null;
    }

    /** Names of the methods served, the two login methods included. */
    synchronized List<String> methodNames() {
        List<String> names = new ArrayList<>(List.of("auth.login", "auth.login_with_api_key"));
        names.addAll(methods.keySet());
        return names;
    }

    private void register() {
        // system and configuration
        methods.put("system.version", p -> TextNode.valueOf(root.path("version").asText()));
        methods.put("system.feature_enabled", p -> BooleanNode.valueOf(featureEnabled(arg(p, 0).asText())));
        methods.put("network.configuration.config", p -> config("network").deepCopy());
        methods.put("nfs.config", p -> nfsConfig());
        methods.put("iscsi.global.config", p -> iscsiGlobal().deepCopy());
        methods.put("iscsi.portal.listen_ip_choices", p -> JSON.valueToTree(listenIpChoices()));
        methods.put("interface.query", p -> query(view("interfaces", this::interfaceView), p));
        methods.put("alert.list", p -> query(view("alerts", ObjectNode::deepCopy), p));
        if (root.has("failover")) {
            methods.put("failover.config", p -> config("failover").deepCopy());
        }
        if (root.has("fc_ports")) {
            family("fcport", "fc_ports", ObjectNode::deepCopy, null, this::fcPortUpdate, null);
        }

        // services
        family("service", "services", this::serviceView, null, null, null);
        methods.put("service.update", p -> {
            ObjectNode s = service(arg(p, 0));
            if (object(p, 1).has("enable")) {
                s.put("enable", object(p, 1).get("enable").asBoolean());
            }
            return s.get("id");
        });
        methods.put("service.start", p -> BooleanNode.valueOf(setServiceState(service(arg(p, 0)), "START")));
        methods.put("service.stop", p -> BooleanNode.valueOf(setServiceState(service(arg(p, 0)), "STOP")));
        methods.put("service.control", p -> {
            setServiceState(service(arg(p, 1)), arg(p, 0).asText().toUpperCase());
            // The number only counts calls and no job is kept, so the service's state has already
            // changed when the id is answered, whereas the middleware's service.control answers a
            // job id and does the work in that job.
            return IntNode.valueOf(++lastJob);
        });

        // pools, datasets, snapshots
        methods.put("pool.query", p -> query(view("pools", this::poolView), p));
        family("pool.dataset", "datasets", this::datasetView, this::datasetCreate, this::datasetUpdate, null);
        methods.put("pool.dataset.delete", p -> {
            datasetDelete(need("datasets", arg(p, 0), "Dataset"), object(p, 1).path("recursive").asBoolean(false));
            return BooleanNode.TRUE;
        });
        family("zfs.snapshot", "snapshots", ObjectNode::deepCopy, this::snapshotCreate, null, null);
        methods.put("zfs.snapshot.delete", p -> {
            snapshotDelete(need("snapshots", arg(p, 0), "Snapshot"), object(p, 1).path("recursive").asBoolean(false));
            return BooleanNode.TRUE;
        });
        methods.put("zfs.snapshot.rollback", p -> {
            snapshotRollback(need("snapshots", arg(p, 0), "Snapshot"));
            return NullNode.instance;
        });
        family("pool.snapshottask", "snapshot_tasks", ObjectNode::deepCopy, this::taskCreate, this::taskUpdate, r -> { });

        // sharing and iSCSI
        family("sharing.nfs", "nfs_shares", this::nfsShareView, this::nfsShareCreate, this::nfsShareUpdate, r -> { });
        family("iscsi.portal", "iscsi_portals", this::portalView, this::portalCreate, this::portalUpdate,
                r -> dropGroups("portal", r.get("id")));
        family("iscsi.initiator", "iscsi_initiators", ObjectNode::deepCopy, this::initiatorCreate,
                this::initiatorUpdate, r -> dropGroups("initiator", r.get("id")));
        family("iscsi.target", "iscsi_targets", ObjectNode::deepCopy, this::targetCreate, this::targetUpdate,
                this::targetDeleted);
        family("iscsi.extent", "iscsi_extents", ObjectNode::deepCopy, this::extentCreate, this::extentUpdate,
                r -> removeWhere("iscsi_targetextents", "extent", r.get("id")));
        family("iscsi.targetextent", "iscsi_targetextents", ObjectNode::deepCopy, this::targetExtentCreate,
                this::targetExtentUpdate, r -> { });
    }

    /**
     * Registers the query method of a collection and, where given, create, update (id, changes)
     * and delete (id): each works on the stored record and answers with its view.
     */
    private void family(String ns, String key, Function<ObjectNode, ObjectNode> view,
            Function<ObjectNode, ObjectNode> create, BiFunction<ObjectNode, ObjectNode, ObjectNode> update,
            Consumer<ObjectNode> deleted) {
        methods.put(ns + ".query", p -> query(view(key, view), p));
        if (create != null) {
            methods.put(ns + ".create", p -> view.apply(create.apply(object(p, 0))));
        }
        if (update != null) {
            methods.put(ns + ".update", p -> view.apply(update.apply(need(key, arg(p, 0), ns), object(p, 1))));
        }
        if (deleted != null) {
            methods.put(ns + ".delete", p -> {
                ObjectNode record = need(key, arg(p, 0), ns);
                deleted.accept(record);
                remove(key, record);
                return BooleanNode.TRUE;
            });
        }
    }

    // ------------------------------------------------------------------ queries

    /** Applies query-filters ([field, op, value] lists) and query-options to the rows. */
    static JsonNode query(List<ObjectNode> rows, ArrayNode params) {
        JsonNode filters = arg(params, 0);
        JsonNode options = arg(params, 1);
        List<ObjectNode> out = new ArrayList<>();
        for (ObjectNode row : rows) {
            if (matches(row, filters)) {
                out.add(row);
            }
        }
        Comparator<ObjectNode> order = null;
        for (JsonNode f : options.path("order_by")) {
            // A nulls_first: or nulls_last: prefix is stripped and ignored. Nulls always sort
            // before other values, or after them when the field is descending, whereas the
            // middleware places nulls as the prefix says.
            String field = f.asText().replaceFirst("^nulls_(first|last):", "");
            boolean descending = field.startsWith("-");
            String name = descending ? field.substring(1) : field;
            Comparator<ObjectNode> by = (a, b) -> compare(field(a, name), field(b, name));
            by = descending ? by.reversed() : by;
            order = order == null ? by : order.thenComparing(by);
        }
        if (order != null) {
            out.sort(order);
        }
        int offset = Math.min(options.path("offset").asInt(0), out.size());
        int limit = options.path("limit").asInt(0);
        out = out.subList(offset, limit > 0 ? Math.min(out.size(), offset + limit) : out.size());
        if (options.path("select").isArray()) {
            List<ObjectNode> selected = new ArrayList<>();
            for (ObjectNode row : out) {
                ObjectNode s = JSON.createObjectNode();
                for (JsonNode f : options.get("select")) {
                    JsonNode v = field(row, f.asText());
                    if (!v.isMissingNode()) {
                        s.set(f.asText(), v);
                    }
                }
                selected.add(s);
            }
            out = selected;
        }
        if (options.path("count").asBoolean(false)) {
            return IntNode.valueOf(out.size());
        }
        if (options.path("get").asBoolean(false)) {
            if (out.isEmpty()) {
                throw enoent("MatchNotFound");
            }
            return out.get(0);
        }
        ArrayNode result = JSON.createArrayNode();
        result.addAll(out);
        return result;
    }

    private static boolean matches(ObjectNode row, JsonNode filters) {
        if (filters.isNull() || filters.isMissingNode()) {
            return true;
        }
        if (!filters.isArray()) {
            throw einval("query-filters: must be a list");
        }
        for (JsonNode f : filters) {
            // A conjunction such as ["OR", [[f1], [f2]]] has two elements, so it is refused here
            // with EINVAL, whereas the middleware's query-filters accept OR groups.
            if (!f.isArray() || f.size() != 3) {
                throw einval("query-filters: invalid filter " + f);
            }
            JsonNode have = field(row, f.get(0).asText());
            JsonNode want = f.get(2);
            boolean bothSet = !isNull(have) && !isNull(want);
            boolean ok;
            switch (f.get(1).asText()) {
                case "=": ok = equal(have, want); break;
                case "!=": ok = !equal(have, want); break;
                case "<": ok = bothSet && compare(have, want) < 0; break;
                case "<=": ok = bothSet && compare(have, want) <= 0; break;
                case ">": ok = bothSet && compare(have, want) > 0; break;
                case ">=": ok = bothSet && compare(have, want) >= 0; break;
                case "in": ok = contains(want, have); break;
                case "nin": ok = !contains(want, have); break;
                case "^": ok = bothSet && have.asText().startsWith(want.asText()); break;
                case "$": ok = bothSet && have.asText().endsWith(want.asText()); break;
                // Only these operators are known here. The middleware also accepts others, such as
                // "~" for a regular expression, which give EINVAL here.
                default: throw einval("query-filters: invalid operation " + f.get(1).asText());
            }
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    /** A field by dotted path; a {"$date": ms} value reads as its number. */
    private static JsonNode field(JsonNode row, String path) {
        JsonNode node = row;
        for (String part : path.split("\\.")) {
            node = node.path(part);
        }
        return node.has("$date") ? node.get("$date") : node;
    }

    private static boolean isNull(JsonNode n) {
        return n == null || n.isNull() || n.isMissingNode();
    }

    private static boolean contains(JsonNode list, JsonNode value) {
        for (JsonNode v : list) {
            if (equal(value, v)) {
                return true;
            }
        }
        return false;
    }

    private static boolean equal(JsonNode a, JsonNode b) {
        if (isNull(a) || isNull(b)) {
            return isNull(a) && isNull(b);
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null && (a.isNumber() || b.isNumber())) {
            return x.compareTo(y) == 0;
        }
        return a.isValueNode() && b.isValueNode() ? a.asText().equals(b.asText()) : a.equals(b);
    }

    /** Orders values: nulls first, numbers by value, everything else by text. */
    private static int compare(JsonNode a, JsonNode b) {
        if (isNull(a) || isNull(b)) {
            return Boolean.compare(!isNull(a), !isNull(b));
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        return a.asText().compareTo(b.asText());
    }

    private static BigDecimal number(JsonNode n) {
        if (n.isNumber()) {
            return n.decimalValue();
        }
        try {
            return n.isTextual() ? new BigDecimal(n.asText()) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // ------------------------------------------------------------------ state helpers

    static JsonNode arg(ArrayNode params, int i) {
        return params != null && params.size() > i ? params.get(i) : NullNode.instance;
    }

    /** A copy of the object argument i; an absent or null one reads as {}. */
    static ObjectNode object(ArrayNode params, int i) {
        JsonNode n = arg(params, i);
        if (n.isNull()) {
            return JSON.createObjectNode();
        }
        if (!n.isObject()) {
            throw einval("argument " + (i + 1) + ": an object is expected, got " + n);
        }
        return ((ObjectNode) n).deepCopy();
    }

    private ArrayNode collection(String key) {
        JsonNode n = root.get(key);
        return n instanceof ArrayNode ? (ArrayNode) n : root.putArray(key);
    }

    private List<ObjectNode> rows(String key) {
        List<ObjectNode> list = new ArrayList<>();
        for (JsonNode n : collection(key)) {
            if (n.isObject()) {
                list.add((ObjectNode) n);
            }
        }
        return list;
    }

    private List<ObjectNode> view(String key, Function<ObjectNode, ObjectNode> view) {
        List<ObjectNode> list = new ArrayList<>();
        for (ObjectNode r : rows(key)) {
            list.add(view.apply(r));
        }
        return list;
    }

    private ObjectNode config(String key) {
        JsonNode n = root.get(key);
        return n instanceof ObjectNode ? (ObjectNode) n : root.putObject(key);
    }

    /** The record of the collection whose id reads as the given one, or null. */
    private ObjectNode find(String key, JsonNode id) {
        for (ObjectNode r : rows(key)) {
            if (!isNull(id) && equal(r.get("id"), id)) {
                return r;
            }
        }
        return null;
    }

    private ObjectNode need(String key, JsonNode id, String what) {
        ObjectNode r = find(key, id);
        if (r == null) {
            throw enoent(what + " " + id.asText() + " does not exist");
        }
        return r;
    }

    private ObjectNode findBy(String key, String field, String value) {
        for (ObjectNode r : rows(key)) {
            if (r.path(field).asText().equals(value)) {
                return r;
            }
        }
        return null;
    }

    private int nextId(String key) {
        int max = 0;
        for (ObjectNode r : rows(key)) {
            max = Math.max(max, r.path("id").asInt(0));
        }
        return max + 1;
    }

    private void remove(String key, ObjectNode record) {
        ArrayNode list = collection(key);
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) == record) {
                list.remove(i);
                return;
            }
        }
    }

    private void removeWhere(String key, String field, JsonNode value) {
        for (ObjectNode r : rows(key)) {
            if (equal(r.get(field), value)) {
                remove(key, r);
            }
        }
    }

    /** Copies the given fields over the record, the listed ones excepted. */
    private static ObjectNode merge(ObjectNode record, ObjectNode changes, List<String> fixed) {
        Iterator<Map.Entry<String, JsonNode>> it = changes.fields();
        while (it.hasNext()) {
            Map.Entry<String, JsonNode> e = it.next();
            if (!fixed.contains(e.getKey())) {
                record.set(e.getKey(), e.getValue());
            }
        }
        return record;
    }

    private static int intField(JsonNode n, String what) {
        BigDecimal v = isNull(n) ? null : number(n);
        if (v == null) {
            throw einval(what + ": an integer is required");
        }
        return v.intValue();
    }

    /** A size in bytes from a number or a text such as "10G" or "512 MiB". */
    static long size(JsonNode n, String what) {
        if (n.isNumber()) {
            return n.asLong();
        }
        Matcher m = SIZE.matcher(n.asText().trim());
        if (!n.isTextual() || !m.matches()) {
            throw einval(what + ": a size is required");
        }
        String unit = m.group(2).toUpperCase();
        return Long.parseLong(m.group(1)) << (unit.isEmpty() ? 0 : 10 * ("KMGTP".indexOf(unit) + 1));
    }

    private boolean featureEnabled(String feature) {
        JsonNode features = root.path("features");
        return features.isArray() ? contains(features, TextNode.valueOf(feature)) : features.path(feature).asBoolean(false);
    }

    private ObjectNode iscsiGlobal() {
        ObjectNode g = config("iscsi_global");
        if (!g.has("basename")) {
            g.put("basename", "iqn.2005-10.org.freenas.ctl");
        }
        if (!g.has("listen_port")) {
            g.put("listen_port", 3260);
        }
        return g;
    }

    /** The port the iSCSI service listens on. */
    synchronized int iscsiPort() {
        return iscsiGlobal().path("listen_port").asInt(3260);
    }

    private ObjectNode nfsConfig() {
        ObjectNode v = config("nfs").deepCopy();
        v.set("nfs_srv_bindip", v.has("bindip") ? v.get("bindip") : JSON.createArrayNode());
        v.put("nfs_srv_v4", v.path("v4").asBoolean(false));
        return v;
    }

    // ------------------------------------------------------------------ network

    private static List<String> addresses(JsonNode aliases) {
        List<String> list = new ArrayList<>();
        for (JsonNode a : aliases) {
            if (a.path("type").asText("INET").startsWith("INET") && a.hasNonNull("address")) {
                list.add(a.get("address").asText());
            }
        }
        return list;
    }

    /**
     * An interface as the plug-in reads it: int_ipv4address is its own IPv4 address; on a
     * failover system int_vip is the virtual address and int_aliases the address pair of the two
     * nodes ("a/b").
     */
    private ObjectNode interfaceView(ObjectNode i) {
        ObjectNode v = i.deepCopy();
        for (JsonNode a : i.path("aliases")) {
            if (a.path("type").asText("INET").equals("INET") && a.hasNonNull("address")) {
                v.put("int_ipv4address", a.get("address").asText());
                break;
            }
        }
        List<String> vips = addresses(i.path("failover_virtual_aliases"));
        if (!vips.isEmpty()) {
            v.put("int_vip", vips.get(0));
            v.put("int_aliases", nodePair(i));
        }
        return v;
    }

    private static String nodePair(JsonNode i) {
        List<String> a = addresses(i.path("aliases"));
        List<String> b = addresses(i.path("failover_aliases"));
        return (a.isEmpty() ? "" : a.get(0)) + (b.isEmpty() ? "" : "/" + b.get(0));
    }

    /** Addresses a portal may listen on; on a failover system each virtual one maps to its node pair. */
    private Map<String, String> listenIpChoices() {
        Map<String, String> choices = new LinkedHashMap<>();
        choices.put("0.0.0.0", "0.0.0.0");
        choices.put("::", "::");
        for (ObjectNode i : rows("interfaces")) {
            List<String> vips = addresses(i.path("failover_virtual_aliases"));
            for (String vip : vips) {
                choices.put(vip, nodePair(i));
            }
            if (vips.isEmpty()) {
                for (String a : addresses(i.path("aliases"))) {
                    choices.put(a, a);
                }
            }
        }
        return choices;
    }

    // ------------------------------------------------------------------ services

    private ObjectNode service(JsonNode idOrName) {
        ObjectNode s = find("services", idOrName);
        s = s != null ? s : findBy("services", "service", idOrName.asText());
        if (s == null) {
            throw enoent("Service " + idOrName.asText() + " does not exist");
        }
        return s;
    }

    private ObjectNode serviceView(ObjectNode s) {
        ObjectNode v = s.deepCopy();
        v.put("srv_enable", s.path("enable").asBoolean(false));
        v.put("state", s.path("state").asText("STOPPED"));
        return v;
    }

    /** START, STOP, RESTART or RELOAD; answers whether the service now runs. */
    private boolean setServiceState(ObjectNode s, String verb) {
        switch (verb) {
            case "START": case "RESTART": case "RELOAD":
                s.put("state", "RUNNING");
                return true;
            case "STOP":
                s.put("state", "STOPPED");
                return false;
            default:
                throw einval("service.control: " + verb + " is not one of START, STOP, RESTART, RELOAD");
        }
    }

    private boolean serviceRunning(String name) {
        ObjectNode s = findBy("services", "service", name);
        return s != null && s.path("state").asText().equals("RUNNING");
    }

    // ------------------------------------------------------------------ pools and datasets

    private static String poolOf(String dataset) {
        int slash = dataset.indexOf('/');
        return slash < 0 ? dataset : dataset.substring(0, slash);
    }

    private static boolean within(String name, String parent) {
        return name.equals(parent) || name.startsWith(parent + "/");
    }

    /** Gives each dataset of the file its id, pool and mountpoint, and each pool a root dataset. */
    private void normalizeDatasets() {
        for (ObjectNode p : rows("pools")) {
            String name = p.path("name").asText();
            if (dataset(name) == null) {
                collection("datasets").insertObject(0).put("name", name);
            }
        }
        for (ObjectNode d : rows("datasets")) {
            String name = d.path("name").asText();
            d.put("id", name);
            d.put("pool", poolOf(name));
            d.put("type", d.path("type").asText("FILESYSTEM"));
            if (d.path("type").asText().equals("FILESYSTEM")) {
                d.put("mountpoint", "/mnt/" + name);
            }
        }
    }

    private ObjectNode dataset(String name) {
        return findBy("datasets", "name", name);
    }

    /** Space a dataset holds itself: a thick zvol its size, a filesystem what it references. */
    private static long charge(JsonNode d) {
        if (d.path("type").asText().equals("VOLUME")) {
            // A thick zvol is charged exactly its volsize here. ZFS sets a non-sparse volume's
            // refreservation to its size plus room for metadata, so a real pool runs out of space
            // sooner than this count shows.
            return d.path("sparse").asBoolean(false) ? 0 : d.path("volsize").asLong(0);
        }
        return d.path("referenced").asLong(0);
    }

    private long used(String name) {
        long used = 0;
        for (ObjectNode d : rows("datasets")) {
            if (within(d.path("name").asText(), name)) {
                used += charge(d);
            }
        }
        return used;
    }

    private long free(String pool) {
        ObjectNode p = findBy("pools", "name", pool);
        return p == null ? 0 : Math.max(0, p.path("size").asLong(0) - used(pool));
    }

    private ObjectNode poolView(ObjectNode p) {
        ObjectNode v = p.deepCopy();
        String name = p.path("name").asText();
        v.put("path", p.path("path").asText("/mnt/" + name));
        v.put("allocated", used(name));
        v.put("free", free(name));
        v.put("available", free(name));
        return v;
    }

    private ObjectNode datasetView(ObjectNode d) {
        ObjectNode v = d.deepCopy();
        v.put("usedBytes", used(d.path("name").asText()));
        v.put("availableBytes", free(d.path("pool").asText()));
        return v;
    }

    private void checkSpace(String name, long needed, String action) {
        long free = free(poolOf(name));
        if (needed > free) {
            throw new ApiError(28, "ENOSPC", "cannot " + action + " '" + name + "': out of space ("
                    + needed + " bytes needed, " + free + " available)");
        }
    }

    private ObjectNode datasetCreate(ObjectNode in) {
        String name = in.path("name").asText("");
        if (name.isEmpty()) {
            throw einval("pool.dataset.create.name: this field is required");
        }
        if (dataset(name) != null) {
            throw eexist("pool.dataset.create.name: " + name + " already exists");
        }
        for (String part : name.split("/", -1)) {
            if (!ZFS_NAME.matcher(part).matches()) {
                throw einval("pool.dataset.create.name: invalid dataset name '" + name + "'");
            }
        }
        int slash = name.lastIndexOf('/');
        ObjectNode parent = slash < 0 ? null : dataset(name.substring(0, slash));
        if (parent == null) {
            throw enoent("pool.dataset.create.name: parent dataset of " + name + " does not exist");
        }
        if (!parent.path("type").asText().equals("FILESYSTEM")) {
            throw einval("pool.dataset.create.name: parent " + parent.path("name").asText() + " is not a filesystem");
        }
        String type = in.path("type").asText("FILESYSTEM");
        ObjectNode d = merge(JSON.createObjectNode(), in, DATASET_COMPUTED);
        d.put("id", name);
        d.put("name", name);
        d.put("pool", poolOf(name));
        d.put("type", type);
        if (type.equals("VOLUME")) {
            long volsize = in.hasNonNull("volsize") ? size(in.get("volsize"), "pool.dataset.create.volsize") : 0;
            // Any positive size is taken here, whereas zfs create -V refuses a volsize that is not
            // a multiple of the volume's block size. The resize in datasetUpdate accepts any
            // positive size in the same way.
            if (volsize <= 0) {
                throw einval("pool.dataset.create.volsize: a volume size is required");
            }
            d.put("volsize", volsize);
            d.put("sparse", in.path("sparse").asBoolean(false));
            checkSpace(name, volsize, "create");
        } else if (type.equals("FILESYSTEM")) {
            d.remove("volsize");
            d.put("mountpoint", "/mnt/" + name);
        } else {
            throw einval("pool.dataset.create.type: " + type + " is not one of FILESYSTEM, VOLUME");
        }
        collection("datasets").add(d);
        return d;
    }

    private ObjectNode datasetUpdate(ObjectNode d, ObjectNode changes) {
        List<String> fixed = new ArrayList<>(DATASET_COMPUTED);
        fixed.add("type");
        if (changes.hasNonNull("volsize")) {
            if (!d.path("type").asText().equals("VOLUME")) {
                throw einval("pool.dataset.update.volsize: only a volume has a size");
            }
            long volsize = size(changes.get("volsize"), "pool.dataset.update.volsize");
            if (volsize <= 0) {
                throw einval("pool.dataset.update.volsize: must be greater than 0");
            }
            ObjectNode resized = d.deepCopy().put("volsize", volsize);
            checkSpace(d.path("name").asText(), charge(resized) - charge(d), "set volsize on");
            changes.put("volsize", volsize);
        }
        return merge(d, changes, fixed);
    }

    /** Deletes the dataset (with its children when recursive) and what depends on it. */
    private void datasetDelete(ObjectNode d, boolean recursive) {
        String name = d.path("name").asText();
        if (!name.contains("/")) {
            throw einval("pool.dataset.delete: " + name + " is the root dataset of a pool");
        }
        List<ObjectNode> gone = new ArrayList<>();
        for (ObjectNode x : rows("datasets")) {
            if (within(x.path("name").asText(), name)) {
                gone.add(x);
            }
        }
        if (gone.size() > 1 && !recursive) {
            throw new ApiError(16, "EBUSY", "cannot destroy '" + name + "': filesystem has children");
        }
        for (ObjectNode x : gone) {
            String n = x.path("name").asText();
            // A dataset's snapshots are removed with it even when recursive is false, whereas zfs
            // destroy without -r refuses a dataset that has snapshots.
            removeWhere("snapshots", "dataset", TextNode.valueOf(n));
            removeWhere("snapshot_tasks", "dataset", TextNode.valueOf(n));
            for (ObjectNode share : rows("nfs_shares")) {
                if (x.has("mountpoint") && within(share.path("path").asText(), x.get("mountpoint").asText())) {
                    remove("nfs_shares", share);
                }
            }
            for (ObjectNode e : rows("iscsi_extents")) {
                if (e.path("disk").asText().equals("zvol/" + n)) {
                    removeWhere("iscsi_targetextents", "extent", e.get("id"));
                    remove("iscsi_extents", e);
                }
            }
            remove("datasets", x);
        }
    }

    // ------------------------------------------------------------------ snapshots

    private ObjectNode snapshotCreate(ObjectNode in) {
        String datasetName = in.path("dataset").asText("");
        if (dataset(datasetName) == null) {
            throw enoent("zfs.snapshot.create.dataset: dataset '" + datasetName + "' does not exist");
        }
        String name = in.hasNonNull("name") ? in.get("name").asText()
                : strftime(in.path("naming_schema").asText(""), LocalDateTime.now());
        if (!ZFS_NAME.matcher(name).matches()) {
            throw einval("zfs.snapshot.create.name: invalid snapshot name '" + name + "'");
        }
        List<ObjectNode> sources = new ArrayList<>();
        for (ObjectNode d : rows("datasets")) {
            String n = d.path("name").asText();
            if (n.equals(datasetName) || (in.path("recursive").asBoolean(false) && within(n, datasetName))) {
                if (find("snapshots", TextNode.valueOf(n + "@" + name)) != null) {
                    throw eexist("zfs.snapshot.create: snapshot " + n + "@" + name + " already exists");
                }
                sources.add(d);
            }
        }
        long txg = 1;
        for (ObjectNode s : rows("snapshots")) {
            txg = Math.max(txg, s.path("createtxg").asLong(0) + 1);
        }
        ObjectNode first = null;
        for (ObjectNode d : sources) {
            String n = d.path("name").asText();
            ObjectNode s = collection("snapshots").addObject();
            s.put("id", n + "@" + name).put("name", n + "@" + name).put("snapshot_name", name).put("dataset", n)
                    .put("pool", poolOf(n)).put("type", "SNAPSHOT").put("createtxg", txg)
                    .put("referenced", charge(d)).put("created", System.currentTimeMillis());
            if (d.has("volsize")) {
                s.set("volsize", d.get("volsize"));
            }
            first = n.equals(datasetName) ? s : first;
        }
        return first;
    }

    private void snapshotDelete(ObjectNode s, boolean recursive) {
        for (ObjectNode x : rows("snapshots")) {
            if (x == s || (recursive && x.path("snapshot_name").asText().equals(s.path("snapshot_name").asText())
                    && within(x.path("dataset").asText(), s.path("dataset").asText()))) {
                remove("snapshots", x);
            }
        }
    }

    /**
     * Rolls the dataset back to the snapshot, destroying its later snapshots (zfs rollback -r): a
     * filesystem gets back what it referenced, a volume its size.
     */
    private void snapshotRollback(ObjectNode s) {
        String datasetName = s.path("dataset").asText();
        // Later snapshots are always destroyed and no options argument is read, whereas zfs
        // rollback without -r refuses when the dataset has snapshots newer than the one rolled
        // back to.
        for (ObjectNode x : rows("snapshots")) {
            if (x.path("dataset").asText().equals(datasetName)
                    && x.path("createtxg").asLong() > s.path("createtxg").asLong()) {
                remove("snapshots", x);
            }
        }
        ObjectNode d = dataset(datasetName);
        if (d != null && d.path("type").asText().equals("FILESYSTEM")) {
            d.put("referenced", s.path("referenced").asLong(0));
        } else if (d != null && s.has("volsize")) {
            d.set("volsize", s.get("volsize"));
        }
    }

    private static String strftime(String schema, LocalDateTime t) {
        // Only these six directives are filled in. Any other, such as %y or %j, stays as written,
        // and its '%' then fails ZFS_NAME with EINVAL, whereas the middleware fills the naming
        // schema with Python's strftime.
        return schema.replace("%Y", String.format("%04d", t.getYear()))
                .replace("%m", String.format("%02d", t.getMonthValue()))
                .replace("%d", String.format("%02d", t.getDayOfMonth()))
                .replace("%H", String.format("%02d", t.getHour()))
                .replace("%M", String.format("%02d", t.getMinute()))
                .replace("%S", String.format("%02d", t.getSecond()));
    }

    private ObjectNode taskCreate(ObjectNode in) {
        ObjectNode t = JSON.createObjectNode();
        t.put("id", nextId("snapshot_tasks"));
        t.put("recursive", false).putArray("exclude");
        t.put("lifetime_value", 2).put("lifetime_unit", "WEEK").put("naming_schema", "auto-%Y-%m-%d_%H-%M");
        t.putObject("schedule").put("minute", "00").put("hour", "*").put("dom", "*").put("month", "*")
                .put("dow", "*").put("begin", "00:00").put("end", "23:59");
        t.put("allow_empty", true).put("enabled", true);
        ObjectNode task = taskUpdate(t, in);
        collection("snapshot_tasks").add(task);
        return task;
    }

    private ObjectNode taskUpdate(ObjectNode task, ObjectNode in) {
        ObjectNode t = task.deepCopy();
        ObjectNode schedule = t.path("schedule").isObject() ? (ObjectNode) t.get("schedule") : t.putObject("schedule");
        if (in.path("schedule").isObject()) {
            merge(schedule, (ObjectNode) in.get("schedule"), List.of());
        }
        merge(t, in, List.of("id", "schedule"));
        String prefix = "pool.snapshottask." + (task.has("dataset") ? "update" : "create") + ".";
        if (dataset(t.path("dataset").asText()) == null) {
            throw einval(prefix + "dataset: dataset '" + t.path("dataset").asText() + "' does not exist");
        }
        if (!LIFETIME_UNITS.contains(t.path("lifetime_unit").asText())) {
            throw einval(prefix + "lifetime_unit: must be one of " + LIFETIME_UNITS);
        }
        intField(t.get("lifetime_value"), prefix + "lifetime_value");
        for (String part : List.of("%Y", "%m", "%d", "%H", "%M")) {
            if (!t.path("naming_schema").asText().contains(part)) {
                throw einval(prefix + "naming_schema: must contain " + part);
            }
        }
        return task.removeAll().setAll(t);
    }

    // ------------------------------------------------------------------ NFS shares

    private static List<String> sharePaths(JsonNode s) {
        List<String> paths = new ArrayList<>();
        if (s.path("paths").isArray()) {
            s.get("paths").forEach(p -> paths.add(p.asText()));
        } else if (s.hasNonNull("path")) {
            paths.add(s.get("path").asText());
        }
        return paths;
    }

    private ObjectNode nfsShareView(ObjectNode s) {
        ObjectNode v = s.deepCopy();
        v.put("nfs_path", s.path("path").asText(null));
        if (s.path("paths").isArray()) {
            v.set("nfs_paths", s.get("paths"));
        }
        return v;
    }

    private ObjectNode nfsShareCreate(ObjectNode in) {
        ObjectNode s = JSON.createObjectNode();
        s.put("id", nextId("nfs_shares")).put("comment", "").put("ro", false).put("enabled", true);
        s.putArray("networks");
        s.putArray("hosts");
        ObjectNode share = nfsShareUpdate(s, in);
        collection("nfs_shares").add(share);
        return share;
    }

    private ObjectNode nfsShareUpdate(ObjectNode share, ObjectNode in) {
        ObjectNode s = merge(share.deepCopy(), in, List.of("id", "nfs_path", "nfs_paths"));
        List<String> paths = sharePaths(s);
        if (paths.isEmpty()) {
            throw einval("sharing.nfs.path: this field is required");
        }
        for (String path : paths) {
            if (findBy("datasets", "mountpoint", path) == null) {
                throw einval("sharing.nfs.path: " + path + " is not the mountpoint of a dataset");
            }
            for (ObjectNode other : rows("nfs_shares")) {
                if (!equal(other.get("id"), s.get("id")) && sharePaths(other).contains(path)) {
                    throw eexist("sharing.nfs.path: " + path + " is already shared (share " + other.get("id") + ")");
                }
            }
        }
        return share.removeAll().setAll(s);
    }

    // ------------------------------------------------------------------ iSCSI

    private static List<String> portalIps(JsonNode p) {
        List<String> ips = new ArrayList<>();
        p.path("listen").forEach(l -> ips.add(l.path("ip").asText()));
        return ips;
    }

    private ObjectNode portalView(ObjectNode p) {
        ObjectNode v = p.deepCopy();
        v.set("iscsi_target_portal_ips", JSON.valueToTree(portalIps(p)));
        return v;
    }

    private ObjectNode portalCreate(ObjectNode in) {
        ObjectNode p = JSON.createObjectNode();
        int id = nextId("iscsi_portals");
        p.put("id", id).put("tag", id).put("comment", "").put("discovery_authmethod", "NONE").putNull("discovery_authgroup");
        ObjectNode portal = portalUpdate(p, in);
        collection("iscsi_portals").add(portal);
        return portal;
    }

    private ObjectNode portalUpdate(ObjectNode portal, ObjectNode in) {
        ObjectNode p = merge(portal.deepCopy(), in, List.of("id", "tag", "iscsi_target_portal_ips"));
        if (!p.path("listen").isArray() || p.get("listen").size() == 0) {
            throw einval("iscsi.portal.listen: at least one address is required");
        }
        Map<String, String> choices = listenIpChoices();
        for (JsonNode l : p.get("listen")) {
            String ip = l.path("ip").asText();
            if (!choices.containsKey(ip)) {
                throw einval("iscsi.portal.listen.ip: " + ip + " is not a valid choice " + choices.keySet());
            }
            for (ObjectNode other : rows("iscsi_portals")) {
                if (!equal(other.get("id"), p.get("id")) && portalIps(other).contains(ip)) {
                    throw einval("iscsi.portal.listen.ip: " + ip + " is already used by portal " + other.get("id"));
                }
            }
        }
        return portal.removeAll().setAll(p);
    }

    private ObjectNode initiatorCreate(ObjectNode in) {
        ObjectNode i = JSON.createObjectNode();
        i.put("id", nextId("iscsi_initiators")).put("comment", "").putArray("initiators");
        ObjectNode initiator = initiatorUpdate(i, in);
        collection("iscsi_initiators").add(initiator);
        return initiator;
    }

    private ObjectNode initiatorUpdate(ObjectNode initiator, ObjectNode in) {
        ObjectNode i = merge(initiator.deepCopy(), in, List.of("id"));
        if (!i.path("initiators").isArray()) {
            throw einval("iscsi.initiator.initiators: a list is required");
        }
        return initiator.removeAll().setAll(i);
    }

    private ObjectNode targetCreate(ObjectNode in) {
        ObjectNode t = JSON.createObjectNode();
        t.put("id", nextId("iscsi_targets")).putNull("alias").put("mode", "ISCSI");
        t.putArray("groups");
        t.putArray("auth_networks");
        ObjectNode target = targetUpdate(t, in);
        collection("iscsi_targets").add(target);
        return target;
    }

    /** Validates the target; its groups (portal, initiator) each get an id, the REST target group id. */
    private ObjectNode targetUpdate(ObjectNode target, ObjectNode in) {
        ObjectNode t = merge(target.deepCopy(), in, List.of("id"));
        String name = t.path("name").asText("");
        if (!TARGET_NAME.matcher(name).matches()) {
            throw einval("iscsi.target.name: lowercase letters, digits, '.', '-' and ':' are allowed, got '" + name + "'");
        }
        for (ObjectNode other : rows("iscsi_targets")) {
            if (!equal(other.get("id"), t.get("id")) && other.path("name").asText().equals(name)) {
                throw eexist("iscsi.target.name: target " + name + " already exists");
            }
        }
        if (!List.of("ISCSI", "FC", "BOTH").contains(t.path("mode").asText())) {
            throw einval("iscsi.target.mode: must be one of ISCSI, FC, BOTH");
        }
        int groupId = 0;
        for (ObjectNode other : rows("iscsi_targets")) {
            for (JsonNode g : other.path("groups")) {
                groupId = Math.max(groupId, g.path("id").asInt(0));
            }
        }
        for (JsonNode g : t.path("groups")) {
            if (!g.isObject() || find("iscsi_portals", g.get("portal")) == null) {
                throw einval("iscsi.target.groups.portal: portal " + g.path("portal") + " does not exist");
            }
            if (!isNull(g.get("initiator")) && find("iscsi_initiators", g.get("initiator")) == null) {
                throw einval("iscsi.target.groups.initiator: initiator group " + g.get("initiator") + " does not exist");
            }
            ObjectNode group = (ObjectNode) g;
            group.put("authmethod", g.path("authmethod").asText("NONE"));
            if (!group.has("auth")) {
                group.putNull("auth");
            }
            if (!group.has("id")) {
                group.put("id", ++groupId);
            }
        }
        return target.removeAll().setAll(t);
    }

    private void targetDeleted(ObjectNode t) {
        removeWhere("iscsi_targetextents", "target", t.get("id"));
        for (ObjectNode port : rows("fc_ports")) {
            if (equal(port.get("target_id"), t.get("id"))) {
                port.putNull("target_id");
            }
        }
    }

    /** Removes the target groups that use the deleted portal or initiator group. */
    private void dropGroups(String field, JsonNode id) {
        for (ObjectNode t : rows("iscsi_targets")) {
            Iterator<JsonNode> it = t.path("groups").iterator();
            while (it.hasNext()) {
                if (equal(it.next().get(field), id)) {
                    it.remove();
                }
            }
        }
    }

    private ObjectNode extentCreate(ObjectNode in) {
        ObjectNode e = JSON.createObjectNode();
        String serial = in.hasNonNull("serial") ? in.get("serial").asText()
                : UUID.randomUUID().toString().replace("-", "").substring(0, 15);
        e.put("id", nextId("iscsi_extents")).put("type", "DISK").put("serial", serial).put("naa", naa(serial));
        e.put("filesize", 0).put("blocksize", 512).put("pblocksize", false).putNull("avail_threshold");
        e.put("comment", "").put("insecure_tpc", true).put("xen", false).put("rpm", "SSD").put("ro", false);
        e.put("enabled", true).put("vendor", "TrueNAS").put("locked", false);
        ObjectNode extent = extentUpdate(e, in);
        collection("iscsi_extents").add(extent);
        return extent;
    }

    /** NAA of an extent: the 0x6589cfc000000 prefix and 19 hex digits from its serial. */
    private static String naa(String serial) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(serial.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return "0x6589cfc000000" + hex.substring(0, 19);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private ObjectNode extentUpdate(ObjectNode extent, ObjectNode in) {
        ObjectNode e = merge(extent.deepCopy(), in, List.of("id", "naa", "locked"));
        if (isNull(e.get("serial"))) {
            e.set("serial", extent.get("serial"));
        }
        if (e.path("blocksize").asInt(0) == 0) {
            e.put("blocksize", 512);
        }
        String name = e.path("name").asText("");
        if (name.isEmpty()) {
            throw einval("iscsi.extent.name: this field is required");
        }
        for (ObjectNode other : rows("iscsi_extents")) {
            if (!equal(other.get("id"), e.get("id")) && other.path("name").asText().equals(name)) {
                throw eexist("iscsi.extent.name: extent " + name + " already exists");
            }
        }
        if (e.path("type").asText().equals("DISK")) {
            String disk = e.path("disk").asText("").replaceFirst("^/dev/", "");
            ObjectNode zvol = disk.startsWith("zvol/") ? dataset(disk.substring(5)) : null;
            if (zvol == null || !zvol.path("type").asText().equals("VOLUME")) {
                throw einval("iscsi.extent.disk: disk '" + e.path("disk").asText("") + "' is not an existing zvol");
            }
            for (ObjectNode other : rows("iscsi_extents")) {
                if (!equal(other.get("id"), e.get("id")) && other.path("disk").asText().equals(disk)) {
                    throw einval("iscsi.extent.disk: " + disk + " is already used by extent " + other.path("name").asText());
                }
            }
            e.put("disk", disk).put("path", disk);
        } else if (e.path("type").asText().equals("FILE")) {
            String path = e.path("path").asText("");
            ObjectNode parent = findBy("datasets", "mountpoint", path.substring(0, Math.max(0, path.lastIndexOf('/'))));
            if (parent == null || size(e.path("filesize"), "iscsi.extent.filesize") <= 0) {
                throw einval("iscsi.extent.path: a file in a dataset and a filesize are required, got '" + path + "'");
            }
            e.putNull("disk");
        } else {
            throw einval("iscsi.extent.type: must be DISK or FILE");
        }
        return extent.removeAll().setAll(e);
    }

    private ObjectNode targetExtentCreate(ObjectNode in) {
        ObjectNode te = JSON.createObjectNode().put("id", nextId("iscsi_targetextents"));
        ObjectNode link = targetExtentUpdate(te, in);
        collection("iscsi_targetextents").add(link);
        return link;
    }

    private ObjectNode targetExtentUpdate(ObjectNode link, ObjectNode in) {
        ObjectNode te = merge(link.deepCopy(), in, List.of("id"));
        if (find("iscsi_targets", te.get("target")) == null) {
            throw einval("iscsi.targetextent.target: target " + te.path("target") + " does not exist");
        }
        if (find("iscsi_extents", te.get("extent")) == null) {
            throw einval("iscsi.targetextent.extent: extent " + te.path("extent") + " does not exist");
        }
        List<Integer> luns = new ArrayList<>();
        for (ObjectNode other : rows("iscsi_targetextents")) {
            if (equal(other.get("id"), te.get("id"))) {
                continue;
            }
            if (equal(other.get("extent"), te.get("extent"))) {
                throw einval("iscsi.targetextent.extent: extent " + te.get("extent") + " is already in use");
            }
            if (equal(other.get("target"), te.get("target"))) {
                luns.add(other.path("lunid").asInt());
            }
        }
        int lun = 0;
        while (isNull(te.get("lunid")) && luns.contains(lun)) {
            lun++;
        }
        lun = isNull(te.get("lunid")) ? lun : intField(te.get("lunid"), "iscsi.targetextent.lunid");
        if (luns.contains(lun)) {
            throw einval("iscsi.targetextent.lunid: LUN " + lun + " is already used on target " + te.get("target"));
        }
        te.put("target", intField(te.get("target"), "iscsi.targetextent.target"));
        te.put("extent", intField(te.get("extent"), "iscsi.targetextent.extent"));
        te.put("lunid", lun);
        return link.removeAll().setAll(te);
    }

    private ObjectNode fcPortUpdate(ObjectNode port, ObjectNode in) {
        JsonNode target = in.has("target_id") ? in.get("target_id") : in.path("target");
        if (!isNull(target) && find("iscsi_targets", target) == null) {
            throw einval("fcport.update.target_id: target " + target + " does not exist");
        }
        port.set("target_id", isNull(target) ? NullNode.instance : IntNode.valueOf(target.asInt()));
        if (in.has("mode")) {
            port.put("mode", in.get("mode").asText());
        }
        return port;
    }

    // ------------------------------------------------------------------ discovery

    /**
     * What an iSCSI discovery at the address by the initiator finds: every iSCSI target with a
     * group whose portal listens on it and whose initiator group (none or an empty one: any)
     * admits the initiator, named basename:name, with its LUNs (naa without 0x, size in bytes).
     */
    synchronized ObjectNode discovery(String address, String initiator) {
        if (!serviceRunning("iscsitarget")) {
            throw new ApiError(111, "ECONNREFUSED", "the iSCSI service is not running");
        }
        String basename = iscsiGlobal().path("basename").asText();
        ObjectNode answer = JSON.createObjectNode();
        ArrayNode targets = answer.putArray("targets");
        for (ObjectNode t : rows("iscsi_targets")) {
            boolean reachable = false;
            for (JsonNode g : t.path("groups")) {
                ObjectNode portal = find("iscsi_portals", g.get("portal"));
                List<String> ips = portal == null ? List.of() : portalIps(portal);
                reachable |= admits(g.get("initiator"), initiator)
                        && (ips.contains(address) || ips.contains("0.0.0.0") || ips.contains("::"));
            }
            if (!reachable || t.path("mode").asText().equals("FC")) {
                continue;
            }
            ObjectNode target = targets.addObject().put("name", basename + ":" + t.path("name").asText());
            ArrayNode luns = target.putArray("luns");
            List<ObjectNode> links = rows("iscsi_targetextents");
            links.sort(Comparator.comparingInt(l -> l.path("lunid").asInt()));
            for (ObjectNode link : links) {
                ObjectNode e = equal(link.get("target"), t.get("id")) ? find("iscsi_extents", link.get("extent")) : null;
                if (e == null || !e.path("enabled").asBoolean(true)) {
                    continue;
                }
                String disk = e.path("disk").asText("");
                ObjectNode zvol = disk.startsWith("zvol/") ? dataset(disk.substring(5)) : null;
                long size = zvol != null ? zvol.path("volsize").asLong() : size(e.path("filesize"), "filesize");
                luns.addObject().put("lun", link.path("lunid").asInt())
                        .put("naa", e.path("naa").asText().replaceFirst("^0x", "")).put("size", size);
            }
        }
        return answer;
    }

    /** Whether the initiator group (none, or one listing no names: any initiator) admits the initiator. */
    private boolean admits(JsonNode groupId, String initiator) {
        ObjectNode group = isNull(groupId) ? null : find("iscsi_initiators", groupId);
        if (group == null || group.path("initiators").size() == 0 || initiator == null) {
            return true;
        }
        for (JsonNode name : group.get("initiators")) {
            if (name.asText().equals(initiator)) {
                return true;
            }
        }
        return false;
    }

    /** Pools, for the REST side. */
    synchronized boolean poolExists(String name) {
        return findBy("pools", "name", name) != null;
    }

    /** Whether an interface of the state has the address; the start warns when it does not. */
    synchronized boolean hasAddress(String address) {
        return listenIpChoices().containsKey(address)
                || listenIpChoices().values().stream().anyMatch(v -> Arrays.asList(v.split("/")).contains(address));
    }
}
