/*
 * Stand-in for the app's API server (https://api.example/iot/...) and its update host
 * (https://update.example/download/app/android/iot/check_version_pro.php), which can't be had here:
 * the JDK's HTTPS server on 127.0.0.1 (port: property test.https.port, default 443; key store:
 * test.server.keystore, password "changeit"), reached through the test JVM's hosts file and trust
 * store. All state is in memory; the starting data comes from stubs/hosts/api-data.json.
 */
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.*;

import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.function.*;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.*;

/**
 * One server per JVM ({@link #start()}). Each answer is HTTP 200 with a numeric "result" and a
 * "message"; an unknown path gets 404, a call refused by {@link #refuseNext} 503, a call without
 * an open session (Cookie "sid=...") result 401. Orders are kept as the JSON the app sent, beside
 * the server's own keys, whose names start with '$' and are never sent. Order status 1 is in
 * transit, 2 received. Times are UTC strings.
 */
public final class ApiServer implements HttpHandler {

    private static final DateTimeFormatter UTC =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter ISO =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    /** the calls that the app makes without a cookie */
    private static final Set<String> OPEN = Set.of("account/login/", "order/get/orders_by_number/", "current/off/");
    private static ApiServer instance;

    private interface Call {
        JSONObject answer(JSONObject user, JSONObject in);
    }

    private final Map<String, Call> calls = new HashMap<>();
    private final JSONObject app;
    private final JSONObject gatewayDefaults;
    private final Map<Integer, JSONObject> companies = new HashMap<>();
    private final List<JSONObject> accounts = new ArrayList<>();
    private final Map<String, Integer> failedLogins = new HashMap<>();
    private final Map<String, JSONObject> sessions = new HashMap<>();
    /** by upper-case MAC; the first use (ms) is $first_use */
    private final Map<String, JSONObject> tags = new LinkedHashMap<>();
    private final Map<String, JSONObject> orders = new LinkedHashMap<>();
    /** by upper-case id */
    private final Map<String, JSONObject> gateways = new LinkedHashMap<>();
    /** the tags taken off each gateway since it last fetched its tag list */
    private final Map<String, Set<String>> removedTags = new HashMap<>();
    private final Set<String> readingKeys = new HashSet<>();
    /** what the app sent: readings, events, heartbeats, receipts, reports (e-mail requests) */
    private final Map<String, List<JSONObject>> records = new HashMap<>();
    private int nextOrderId = 1001;
    /** the calls whose next request is answered 503, as by a server that is down */
    private final Set<String> refused = new HashSet<>();

    private ApiServer(JSONObject data) {
        app = data.getJSONObject("app");
        gatewayDefaults = data.getJSONObject("gateway");
        for (Object c : data.getJSONArray("companies")) {
            companies.put(((JSONObject) c).getIntValue("company_id"), (JSONObject) c);
        }
        for (Object a : data.getJSONArray("accounts")) {
            accounts.add((JSONObject) a);
        }
        // path: the app's tag; the results it gets
        calls.put("account/login/", (u, in) -> login(in));              // 38: 200 + Set-Cookie, 1, 18, 4 + time, 4005, 5
        calls.put("account/check/", (u, in) -> reply(200, "logged in")); // 311: 200
        calls.put("account/logout/", (u, in) -> reply(200, "logged out")); // 310: 200
        calls.put("account/get/device/profiles/", (u, in) -> profiles(u)); // 312: 200, 3 none
        calls.put("order/check/device/", this::checkDevice);             // 313: 200 known, 2 first seen now
        calls.put("order/check/device/day/", (u, in) -> deviceDays(in)); // 321: 200 days since first use, 4
        calls.put("order/get/devicestatus/", (u, in) -> deviceStatus(in)); // 317: 0 free, 1 + start time
        calls.put("order/get/", (u, in) -> findOrders(in));              // 33: 0 "success" + orders, 4
        calls.put("order/receiveuser/", (u, in) -> receiveUser(in));     // 39: 200 consignee, 4
        calls.put("order/register/", this::registerOne);                 // 31: 0 + order_id, 1 repeated
        calls.put("order/register/devices/", this::registerDevices);     // 319: 0 + [mac, order_id], 1
        calls.put("order/register/orders/", this::registerOrders);       // 318: 0 + [number, order_id], 1
        calls.put("order/update/", (u, in) -> updateOrder(in));          // 34: 0, 4
        calls.put("order/reset/", (u, in) -> resetOrder(in));            // 316: 0 + is_set_gateway, 4
        calls.put("order/get/orderinfo/", (u, in) -> companyOrders(u));  // 32: 200 the company's orders
        calls.put("order/commit/", this::commit);                        // CommitService: 200 + order_id, 4003
        calls.put("temperature/get_report/", this::emailReport);         // 35: 1 sent, 0
        calls.put("current/set/currentinfo/", this::bindGateway);        // 320, 3014: 200 + is_set_time, 4, 4001
        calls.put("current/get/alarmgroup/", (u, in) -> alarmGroups(u)); // 3016: 200, 4 none
        calls.put("current/add/gateway/", this::addGateway);             // 3001: 200, 4002 ours, 4001 others'
        calls.put("current/update/gateway/", (u, in) -> onGateway(u, in.getString("mac"), g -> g.put("name", in.get("name")))); // 3015
        calls.put("current/off/", (u, in) -> onGateway(null, in.getString("gw"), g -> g.put("closed", true))); // 3017
        calls.put("current/upload/gatewayinfo/", (u, in) -> heartbeat(in)); // 3009: 200 + is_closed_flag, 4
        calls.put("order/get/app/current_order/info/", (u, in) -> gatewayTags(in)); // 3004: 200 intervals + tag_list, 4
        calls.put("order/get/app/orderinfo/", (u, in) -> tagOrders(in)); // 3011: 200, 4000 none
        calls.put("order/get/orders_by_number/", (u, in) -> ordersByNumber(in)); // 3013: 200
        calls.put("current/upload/current/temp/", (u, in) -> uploadReadings(in)); // 3002: 200, 4006
        calls.put("current/upload/offline/message/", (u, in) -> uploadEvents(in)); // 3003: 200, 4006
    }

    /** Starts the server once per JVM; later calls give the running one. */
    public static synchronized ApiServer start() {
        if (instance != null) {
            return instance;
        }
        try {
            ApiServer api = new ApiServer(JSON.parseObject(new String(
                    Files.readAllBytes(Paths.get("stubs/hosts/api-data.json")), StandardCharsets.UTF_8)));
            char[] password = "changeit".toCharArray();
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(
                    System.getProperty("test.server.keystore", "target/test-certs/server.p12"))) {
                keyStore.load(in, password);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, password);
            // the default provider: under Robolectric Conscrypt, with which a SunJSSE server fails
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer server = HttpsServer.create(
                    new InetSocketAddress("127.0.0.1", Integer.getInteger("test.https.port", 443)), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server.createContext("/", api);
            // started from a daemon thread, so that its dispatcher thread never keeps the JVM alive
            Thread starter = new Thread(server::start);
            starter.setDaemon(true);
            starter.start();
            starter.join();
            instance = api;
            return api;
        } catch (Exception e) {
            throw new IllegalStateException("API stand-in failed to start", e);
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String call = path.startsWith("/iot/") ? path.substring(5) : path;
            String cookie = exchange.getRequestHeaders().getFirst("Cookie");
            JSONObject answer = null;
            byte[] reply = null;
            if (call.startsWith("logo/")) {
                reply = logo(call);
            } else if (call.equals("/download/app/android/iot/check_version_pro.php")) {
                synchronized (this) {
                    answer = copy(app);
                }
                if (answer.get("app_version") == null) {
                    byte[] down = "no version published".getBytes(StandardCharsets.UTF_8);
                    exchange.sendResponseHeaders(503, down.length);
                    exchange.getResponseBody().write(down);
                    return;
                }
            } else if (calls.containsKey(call) && refused(call)) {
                byte[] down = "service unavailable".getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(503, down.length);
                exchange.getResponseBody().write(down);
                return;
            } else if (calls.containsKey(call)) {
                JSONObject in = readBody(exchange);
                synchronized (this) {
                    JSONObject user = sessions.get(sessionId(cookie));
                    try {
                        answer = user == null && !OPEN.contains(call) ? reply(401, "not logged in")
                                : calls.get(call).answer(user, in);
                    } catch (RuntimeException e) {
                        // a request the app would not send: told, not dropped
                        answer = reply(400, String.valueOf(e));
                    }
                    if (call.equals("account/logout/")) {
                        sessions.remove(sessionId(cookie));
                    }
                }
            }
            if (answer != null) {
                Object setCookie = answer.remove("$cookie");
                if (setCookie != null) {
                    exchange.getResponseHeaders().set("Set-Cookie", (String) setCookie);
                }
                reply = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
            }
            if (reply == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", answer == null ? "image/png" : "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
        } finally {
            exchange.close();
        }
    }

    /** The body as JSON (empty when there is none), inflated first when it says it is gzipped. */
    private static JSONObject readBody(HttpExchange exchange) throws IOException {
        byte[] raw = exchange.getRequestBody().readAllBytes();
        String encoding = exchange.getRequestHeaders().getFirst("Content-Encoding");
        if (encoding != null && encoding.contains("gzip") && raw.length > 0) {
            raw = new GZIPInputStream(new ByteArrayInputStream(raw)).readAllBytes();
        }
        String text = new String(raw, StandardCharsets.UTF_8).trim();
        return text.isEmpty() ? new JSONObject() : JSON.parseObject(text);
    }

    /** A company logo (the user's url): a square in a colour taken from its path. */
    private static byte[] logo(String path) throws IOException {
        BufferedImage image = new BufferedImage(60, 60, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 3600; i++) {
            image.setRGB(i % 60, i / 60, path.hashCode() | 0x404040);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private static JSONObject obj(Object... keysAndValues) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            o.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return o;
    }

    private static JSONObject reply(int result, String message, Object... more) {
        JSONObject o = obj(more);
        o.put("result", result);
        o.put("message", message);
        return o;
    }

    /** A shallow copy (fastjson's JSONObject(Map) would share the map). */
    private static JSONObject copy(JSONObject source) {
        JSONObject o = new JSONObject();
        o.putAll(source);
        return o;
    }

    private void record(String kind, JSONObject what) {
        records.computeIfAbsent(kind, k -> new ArrayList<>()).add(what);
    }

    // ---- accounts ----

    private JSONObject account(String key, String value) {
        return accounts.stream().filter(a -> value != null && value.equalsIgnoreCase(a.getString(key))).findFirst().orElse(null);
    }

    private JSONObject login(JSONObject in) {
        String key = in.containsKey("email") ? "email" : "username";
        JSONObject account = account(key, in.getString(key));
        if (account == null) {
            return key.equals("email") ? reply(1, "no such e-mail") : reply(18, "account and password do not match");
        }
        String name = account.getString("username");
        int failed = failedLogins.getOrDefault(name, 0);
        if (failed < 10 && !account.getString("password").equals(in.getString("password"))) {
            failedLogins.put(name, ++failed);
            if (failed < 10) {
                return reply(4, "wrong password", "time", failed);
            }
        }
        if (failed >= 10) {
            return reply(4005, "too many failed logins");
        }
        if (!account.getBooleanValue("active")) {
            return reply(5, "account not active");
        }
        failedLogins.remove(name);
        return reply(200, "success", "data", userOf(account), "$cookie", openSession(account));
    }

    /** Opens a session; gives the Set-Cookie value, which the app sends back whole as Cookie. */
    private String openSession(JSONObject account) {
        String sid = UUID.randomUUID().toString().replace("-", "");
        sessions.put(sid, account);
        return "sid=" + sid + "; Path=/; HttpOnly";
    }

    private static String sessionId(String cookie) {
        for (String part : cookie == null ? new String[0] : cookie.split(";")) {
            if (part.trim().startsWith("sid=")) {
                return part.trim().substring(4);
            }
        }
        return "";
    }

    private JSONObject company(JSONObject user) {
        return companies.get(user.getIntValue("company_id"));
    }

    private JSONObject userOf(JSONObject account) {
        JSONObject u = obj("company", company(account).get("company"), "url", company(account).get("url"));
        for (String k : new String[]{"user_id", "username", "email", "user_role", "user_right", "is_show", "company_id"}) {
            u.put(k, account.get(k));
        }
        return u;
    }

    private JSONObject profiles(JSONObject user) {
        JSONArray list = new JSONArray();
        for (Object p : company(user).getJSONArray("profiles")) {
            JSONObject profile = copy((JSONObject) p);
            // the data file writes a trigger set as JSON; the app reads it from a string
            Object content = profile.get("content");
            profile.put("content", content instanceof JSONObject ? JSON.toJSONString(content) : content);
            list.add(profile);
        }
        return list.isEmpty() ? reply(3, "no profiles") : reply(200, "success", "data", list);
    }

    // ---- tags ----

    /** The tag with this MAC; given a user, an unknown one is added as first used now by them. */
    private JSONObject tag(String mac, JSONObject user) {
        String key = mac == null ? "" : mac.toUpperCase();
        if (!tags.containsKey(key) && user != null && !key.isEmpty()) {
            tags.put(key, obj("SN", key, "device_id", tags.size() + 1, "$first_use", System.currentTimeMillis(),
                    "users_id", user.get("user_id"), "user", user.get("username")));
        }
        return tags.get(key);
    }

    private JSONObject checkDevice(JSONObject user, JSONObject in) {
        boolean isNew = tag(in.getString("mac"), null) == null;
        JSONObject t = tag(in.getString("mac"), user);
        if (t == null) {
            return reply(4, "no mac");
        }
        JSONObject device = obj("SN", t.get("SN"), "mmc_id", t.get("SN"), "device_id", t.get("device_id"),
                "users_id", t.get("users_id"), "user", t.get("user"), "update_time", ISO.format(Instant.now()),
                "create_time", ISO.format(Instant.ofEpochMilli(t.getLongValue("$first_use"))));
        return reply(isNew ? 2 : 200, isNew ? "new device" : "success", "data", device);
    }

    private JSONObject deviceDays(JSONObject in) {
        JSONObject t = tag(in.getString("mac"), null);
        return t == null ? reply(4, "unknown device")
                : reply(200, "success", "data", (System.currentTimeMillis() - t.getLongValue("$first_use")) / 86_400_000L);
    }

    // ---- orders ----

    /** A time sent as epoch ms is kept, like the app's strings, as "yyyy-MM-dd HH:mm:ss" UTC. */
    private static Object utc(String key, Object value) {
        return key.endsWith("_time") && value instanceof Number ? UTC.format(Instant.ofEpochMilli(((Number) value).longValue())) : value;
    }

    private List<JSONObject> find(Predicate<JSONObject> test) {
        List<JSONObject> found = new ArrayList<>();
        orders.values().stream().filter(test).forEach(found::add);
        return found;
    }

    /** In transit, and on this tag and under this number where they are not null. */
    private static boolean inTransit(JSONObject order, String mac, String number) {
        return order.getIntValue("status") == 1 && (mac == null || mac.equalsIgnoreCase(order.getString("mac")))
                && (number == null || number.equals(order.getString("number")));
    }

    private JSONObject inTransit(String mac, String number) {
        List<JSONObject> found = find(o -> inTransit(o, mac, number));
        return mac == null || found.isEmpty() ? null : found.get(0);
    }

    /** The order as the app reads it. */
    private static JSONObject out(JSONObject order) {
        JSONObject o = obj("battery_level", "");
        order.forEach((k, v) -> {
            if (!k.startsWith("$")) {
                o.put(k, v);
            }
        });
        return o;
    }

    /** Copies the app's fields into the order, keeping the server's. */
    private static void merge(JSONObject order, JSONObject in) {
        in.forEach((k, v) -> {
            if (!k.startsWith("$") && !k.equals("order_id") && !k.equals("status") && !k.equals("temperatures")) {
                order.put(k, utc(k, v));
            }
        });
    }

    /** Stores what the app sent as a new order in transit, with a numeric id. */
    private JSONObject store(JSONObject user, JSONObject sent) {
        String id = String.valueOf(nextOrderId++);
        JSONObject order = obj("order_id", id, "status", 1, "$company", user.getIntValue("company_id"),
                "$user", user.getString("username"), "$created", System.currentTimeMillis());
        merge(order, sent);
        tag(order.getString("mac"), user);
        orders.put(id, order);
        return order;
    }

    private JSONObject registerOne(JSONObject user, JSONObject in) {
        return registerBatch(user, List.of(in), null);
    }

    /** One order per tag, all under one courier number. */
    private JSONObject registerDevices(JSONObject user, JSONObject in) {
        List<JSONObject> batch = new ArrayList<>();
        for (Object d : in.getJSONArray("devices")) {
            JSONObject order = copy((JSONObject) d);
            for (String k : new String[]{"number", "company_address", "client_id", "contact_id", "contact_number", "send_coordinate"}) {
                order.put(k, in.get(k));
            }
            batch.add(order);
        }
        return registerBatch(user, batch, "mac");
    }

    /** One order per courier number, all on one tag. */
    private JSONObject registerOrders(JSONObject user, JSONObject in) {
        List<JSONObject> batch = new ArrayList<>();
        for (Object item : in.getJSONArray("orders")) {
            JSONObject order = copy(in);
            order.remove("orders");
            for (String k : new String[]{"number", "company_address", "client_id", "contact_id", "contact_number"}) {
                order.put(k, ((JSONObject) item).get(k));
            }
            batch.add(order);
        }
        return registerBatch(user, batch, "number");
    }

    /** Stores all or, with one already in transit on that tag under that number, none (result 1). */
    private JSONObject registerBatch(JSONObject user, List<JSONObject> batch, String key) {
        for (JSONObject order : batch) {
            if (inTransit(order.getString("mac"), order.getString("number")) != null) {
                return reply(1, "order repeated");
            }
        }
        JSONArray data = new JSONArray();
        for (JSONObject order : batch) {
            String id = store(user, order).getString("order_id");
            data.add(key == null ? id : obj(key, order.getString(key), "order_id", id));
        }
        return key == null ? reply(0, "success", "order_id", data.get(0)) : reply(0, "success", "data", data);
    }

    private JSONObject updateOrder(JSONObject in) {
        JSONObject order = orders.get(in.getString("order_id"));
        if (order == null) {
            return reply(4, "order not found");
        }
        merge(order, in);
        return reply(0, "success");
    }

    private JSONObject resetOrder(JSONObject in) {
        JSONObject order = orders.get(in.getString("order_id"));
        if (order == null) {
            return reply(4, "order not found", "is_set_gateway", false);
        }
        order.put("start_time", utc("start_time", in.get("start_time")));
        order.put("reset_start_times", order.getIntValue("reset_start_times") + 1);
        return reply(0, "success", "is_set_gateway", order.containsKey("$gateway"));
    }

    /** Orders with the asked status (default 1) by tag and/or courier number. */
    private JSONObject findOrders(JSONObject in) {
        String mac = in.getString("mac");
        String number = in.getString("number");
        int status = in.containsKey("status") ? in.getIntValue("status") : 1;
        JSONArray found = new JSONArray();
        for (JSONObject o : find(o -> o.getIntValue("status") == status && (mac != null || number != null)
                && (mac == null || mac.equalsIgnoreCase(o.getString("mac"))) && (number == null || number.equals(o.getString("number"))))) {
            found.add(out(o));
        }
        return found.isEmpty() ? reply(4, "not found", "orders", found) : reply(0, "success", "orders", found);
    }

    private JSONObject deviceStatus(JSONObject in) {
        JSONObject order = inTransit(in.getString("mac"), null);
        return order == null ? reply(0, "free", "data", "") : reply(1, "in transit", "data", order.get("start_time"));
    }

    /** The consignee last registered under this courier number. */
    private JSONObject receiveUser(JSONObject in) {
        List<JSONObject> found = find(o -> o.getString("number") != null && o.getString("number").equals(in.getString("number")));
        if (found.isEmpty()) {
            return reply(4, "unknown number");
        }
        JSONObject last = found.get(found.size() - 1);
        return reply(200, "success", "data", obj("client_name", last.get("client_id"), "name", last.get("contact_id"),
                "company_address", last.get("company_address"), "phone", last.get("contact_number")));
    }

    private JSONObject companyOrders(JSONObject user) {
        JSONArray list = new JSONArray();
        find(o -> o.getIntValue("status") == 1 && o.getIntValue("$company") == user.getIntValue("company_id"))
                .forEach(o -> list.add(out(o)));
        return reply(200, "success", "data", list);
    }

    /**
     * The receiver's order with its "temperatures", as CommitService uploads it. An order the
     * server never had is stored as it comes; one received before gets 4003.
     */
    private JSONObject commit(JSONObject user, JSONObject in) {
        JSONObject order = orders.containsKey(in.getString("order_id")) ? orders.get(in.getString("order_id"))
                : inTransit(in.getString("mac"), in.getString("number"));
        if (order != null && order.getIntValue("status") == 2) {
            return reply(4003, "order already received");
        }
        order = order == null ? store(user, in) : order;
        merge(order, in);
        order.put("status", 2);
        unbind(order);
        JSONObject receipt = copy(in);
        receipt.put("order_id", order.getString("order_id"));
        receipt.put("$user", user.getString("username"));
        record("receipts", receipt);
        return reply(200, "success", "order_id", order.getString("order_id"));
    }

    /** Recorded with its result: 1 when the order is known and an address given. */
    private JSONObject emailReport(JSONObject user, JSONObject in) {
        JSONArray to = in.getJSONArray("email");
        JSONObject r = !orders.containsKey(in.getString("order_id")) ? reply(0, "order not found")
                : to == null || to.isEmpty() ? reply(0, "no address") : reply(1, "report sent");
        JSONObject request = copy(in);
        request.put("$user", user.getString("username"));
        request.put("$result", r.get("result"));
        record("reports", request);
        return r;
    }

    // ---- gateways ----

    private JSONObject gateway(String id) {
        return id == null ? null : gateways.get(id.toUpperCase());
    }

    private Set<String> removed(String gateway) {
        return removedTags.computeIfAbsent(gateway.toUpperCase(), k -> new LinkedHashSet<>());
    }

    /** Changes a gateway (of the user's company, when there is a user): 200, or 4 when there is none. */
    private JSONObject onGateway(JSONObject user, String id, Consumer<JSONObject> change) {
        JSONObject g = gateway(id);
        if (g == null || user != null && g.getIntValue("company_id") != user.getIntValue("company_id")) {
            return reply(4, "unknown gateway");
        }
        change.accept(g);
        return reply(200, "success");
    }

    /** The upper-case MACs of the tags in transit that are bound to this gateway. */
    private Set<String> tagsOf(String gateway) {
        Set<String> set = new LinkedHashSet<>();
        find(o -> o.getIntValue("status") == 1 && gateway != null && gateway.equalsIgnoreCase(o.getString("$gateway")))
                .forEach(o -> set.add(o.getString("mac").toUpperCase()));
        return set;
    }

    /** Takes the order off its gateway, which hears of it (removed_tag) once no order keeps the tag there. */
    private void unbind(JSONObject order) {
        String old = (String) order.remove("$gateway");
        if (old != null && !tagsOf(old).contains(order.getString("mac").toUpperCase())) {
            removed(old).add(order.getString("mac").toUpperCase());
        }
    }

    private JSONObject addGateway(JSONObject user, JSONObject in) {
        JSONObject g = gateway(in.getString("mac"));
        if (g != null && g.getIntValue("company_id") != user.getIntValue("company_id")) {
            return reply(4001, "gateway belongs to another company");
        }
        JSONObject r = g == null ? reply(200, "registered") : reply(4002, "already registered");
        if (g == null) {
            g = obj("mac", in.getString("mac"), "company_id", user.getIntValue("company_id"));
            g.putAll(gatewayDefaults);
            gateways.put(in.getString("mac").toUpperCase(), g);
        }
        g.put("dev_model", in.get("dev_model"));
        g.put("closed", false);
        return r;
    }

    private JSONObject alarmGroups(JSONObject user) {
        JSONArray groups = company(user).getJSONArray("alarm_groups");
        return reply(groups.isEmpty() ? 4 : 200, groups.isEmpty() ? "no alarm groups" : "success", "data", groups);
    }

    /**
     * Binds orders in transit to a gateway (one the server does not know is added for the user's
     * company), with the alarm group and scene when given. is_set_time: all had their start reset.
     */
    private JSONObject bindGateway(JSONObject user, JSONObject in) {
        String id = in.getString("gate_way_id");
        JSONArray ids = in.getJSONArray("order_ids");
        List<JSONObject> bound = new ArrayList<>();
        for (Object orderId : ids == null ? new JSONArray() : ids) {
            bound.add(orders.get(String.valueOf(orderId)));
        }
        if (id == null || id.isEmpty() || bound.isEmpty() || bound.stream().anyMatch(o -> o == null || o.getIntValue("status") != 1)) {
            return reply(4, "no gateway, or an order not in transit");
        }
        if (in.containsKey("alarmgroupId") && company(user).getJSONArray("alarm_groups").stream()
                .noneMatch(g -> ((JSONObject) g).getIntValue("id") == in.getIntValue("alarmgroupId"))) {
            return reply(4, "unknown alarm group");
        }
        if (gateway(id) == null) {
            addGateway(user, obj("mac", id));
        }
        if (gateway(id).getIntValue("company_id") != user.getIntValue("company_id")) {
            return reply(4001, "gateway belongs to another company");
        }
        boolean timeSet = true;
        for (JSONObject o : bound) {
            unbind(o);
            o.put("$gateway", gateway(id).getString("mac"));
            o.put("$alarmgroupId", in.get("alarmgroupId"));
            o.put("$scene", in.get("scene"));
            removed(id).remove(o.getString("mac").toUpperCase());
            timeSet &= o.getIntValue("reset_start_times") > 0;
        }
        return reply(200, "success", "is_set_time", timeSet);
    }

    /** The gateway's intervals and its tags, each with its order's trigger set. */
    private JSONObject gatewayTags(JSONObject in) {
        JSONObject g = gateway(in.getString("gw_mac"));
        if (g == null) {
            return reply(4, "unknown gateway");
        }
        JSONArray list = new JSONArray();
        for (String mac : tagsOf(g.getString("mac"))) {
            JSONObject order = inTransit(mac, null);
            String content = order.getString("content");
            if (content == null || !content.contains("triggers")) {
                // an order without a trigger set: its limits as one
                content = JSON.toJSONString(obj("triggers", List.of(obj("type", 0, "temp1", Math.round(order.getFloatValue("low_temp")),
                        "temp2", Math.round(order.getFloatValue("high_temp"))))));
            }
            list.add(obj("tag_id", mac, "content", content));
        }
        removed(g.getString("mac")).clear();
        return reply(200, "success", "data", obj("measure_interval", g.get("measure_interval"),
                "upload_interval", g.get("upload_interval"), "tag_list", list));
    }

    private JSONObject tagOrders(JSONObject in) {
        JSONArray list = new JSONArray();
        find(o -> in.getString("tag_id") != null && inTransit(o, in.getString("tag_id"), null)).forEach(o ->
                list.add(obj("number", o.get("number"), "tag_id", o.get("mac"), "iotprofile", o.getIntValue("profile_id"))));
        return reply(list.isEmpty() ? 4000 : 200, list.isEmpty() ? "no orders" : "success", "data", list);
    }

    private JSONObject ordersByNumber(JSONObject in) {
        JSONArray list = new JSONArray();
        find(o -> in.getString("number") != null && inTransit(o, null, in.getString("number"))).forEach(o ->
                list.add(obj("orderId", Integer.parseInt(o.getString("order_id")), "mac", o.get("mac"),
                        "createTime", utc("_time", o.get("$created")), "number", o.get("number"))));
        return reply(200, list.isEmpty() ? "not found" : "success", "data", list);
    }

    private JSONObject heartbeat(JSONObject in) {
        JSONObject g = gateway(in.getString("gw_mac"));
        if (g == null) {
            return reply(4, "unknown gateway");
        }
        record("heartbeats", in);
        return reply(200, "success", "is_closed_flag", String.valueOf(g.getBooleanValue("closed")));
    }

    /**
     * Stores the readings of the gateway's tags (one stored before counts as stored): 200 with
     * them in success_data and removed_tag. With a reading of a tag the gateway does not have:
     * 4006, data."4006" naming those tags and data."4000" the readings stored.
     */
    private JSONObject uploadReadings(JSONObject in) {
        JSONArray done = new JSONArray();
        JSONArray stored = new JSONArray();
        Set<String> unbound = new LinkedHashSet<>();
        String gw = "";
        for (Object x : in.getJSONArray("data")) {
            JSONObject reading = (JSONObject) x;
            String tagId = reading.getString("tag_id").toUpperCase();
            gw = reading.getString("gw_mac");
            if (!tagsOf(gw).contains(tagId)) {
                unbound.add(tagId);
                continue;
            }
            if (readingKeys.add(tagId + "|" + reading.get("time"))) {
                record("readings", reading);
            }
            done.add(obj("rd", reading.getIntValue("rd"), "tag_id", reading.get("tag_id")));
            stored.add(obj("d", reading.get("tag_id"), "raw_scan_time", reading.getLongValue("time")));
        }
        JSONArray gone = new JSONArray();
        gone.addAll(removed(gw));
        return unbound.isEmpty() ? reply(200, "success", "success_data", done, "removed_tag", gone) : failure(stored, unbound);
    }

    /** The offline events of the gateway's tags, answered like the readings. */
    private JSONObject uploadEvents(JSONObject in) {
        String gw = in.getString("gw_mac");
        JSONArray stored = new JSONArray();
        Set<String> unbound = new LinkedHashSet<>();
        for (Object x : in.getJSONArray("devices")) {
            JSONObject event = copy((JSONObject) x);
            if (!tagsOf(gw).contains(event.getString("device_mac").toUpperCase())) {
                unbound.add(event.getString("device_mac").toUpperCase());
                continue;
            }
            event.put("gw_mac", gw);
            record("events", event);
            stored.add(obj("device_mac", event.get("device_mac"), "raw_scan_time", event.getLongValue("time"), "event", 0));
        }
        return unbound.isEmpty() ? reply(200, "success") : failure(stored, unbound);
    }

    private static JSONObject failure(JSONArray stored, Set<String> unbound) {
        JSONArray gone = new JSONArray();
        unbound.forEach(tagId -> gone.add(obj("device_mac", tagId)));
        return reply(4006, "tags not on this gateway", "data", obj("4000", stored, "4006", gone));
    }

    // ---- for the tests: set up a case, read the state ----

    /** Logs the account in as account/login/ does: the user "data" and the "Set-Cookie" value. */
    public synchronized JSONObject login(String username) {
        JSONObject a = Objects.requireNonNull(account("username", username), username);
        return obj("data", userOf(a), "Set-Cookie", openSession(a));
    }

    /**
     * Publishes an app version such as "lilly-9.0.0"; the update is optional or mandatory. With
     * none (null) the update host answers 503.
     */
    public synchronized void setAppVersion(String appVersion, boolean mandatory) {
        app.put("app_version", appVersion);
        app.put("is_upgrade_mandatory", mandatory ? "YES" : "NO");
    }

    /**
     * Registers an order in transit as this account's order/register/ would (started now unless
     * it says when); gives its id.
     */
    public synchronized String addOrder(String username, JSONObject order) {
        JSONObject sent = obj("start_time", System.currentTimeMillis());
        sent.putAll(order);
        return store(Objects.requireNonNull(account("username", username), username), sent).getString("order_id");
    }

    /** Answers the next request of this call (a path such as "order/get/orderinfo/") with 503. */
    public synchronized void refuseNext(String call) {
        refused.add(call);
    }

    private synchronized boolean refused(String call) {
        return refused.remove(call);
    }

    /** Takes the order off the server, as if it had never been registered. */
    public synchronized void removeOrder(String orderId) {
        orders.remove(orderId);
    }

    /**
     * Copies of the state (with the server's '$' keys): "orders", "gateways", or of what
     * the app sent: "readings", "events", "heartbeats", "receipts", "reports".
     */
    public synchronized List<JSONObject> list(String kind) {
        Map<String, JSONObject> map = kind.equals("orders") ? orders : kind.equals("gateways") ? gateways : null;
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject o : map != null ? map.values() : records.getOrDefault(kind, List.of())) {
            list.add(copy(o));
        }
        return list;
    }
}
