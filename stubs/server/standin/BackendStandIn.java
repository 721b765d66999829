package standin;

/*
 * STAND-IN, not the real services. One small HTTP server (JDK com.sun.net.httpserver only) that
 * stands in for the backends the SDK and the rewards client talk to and that can't be had here:
 *  - the stage-config service        GET  /stages/<stageName>
 *  - the payments service (ppsUrl)   POST /pps/payment/product/details, /pps/payment/transaction/approved,
 *                                         /pps/payment/transaction/acknowledge
 *  - the update service (prasServiceUrl) with its APK files
 *                                    GET  /pras/app/update/check?versionCode=&package=&sdkAndroidId=&appUid=,
 *                                    GET  /apk/<package>_<versionCode>.apk
 *  - the event-stream collector (esUrl)  POST /es/collect (answers 200), /es/down (always answers 500)
 *  - the segmentation proxy          POST /seg/segmentation-proxy/1.0/public/init and .../evaluate
 *  - the rewards API (oneRewardUrl) with its instrument log
 *                                    POST /onereward/api/rewards/widgetData?appKey=, /onereward/api/rewards/instrument
 *  - the Total Rewards API (trUrl)   POST /tr/getUserInfo
 * Every answer is computed from the request and the data file (stubs/server/backend-data.json): in the
 * data, "{base}" becomes this server's own http://host:port and "{now}", "{now+N}", "{now-N}" the current
 * time in seconds (plus or minus N). Billing answers unpaid: no approved purchase exists unless a test
 * adds one with addApprovedPurchase.
 * By hand, from the project root: java stubs/server/standin/BackendStandIn.java [port [dataFile]]
 * (port 8765 by default).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BackendStandIn {

    public static final String DEFAULT_DATA_FILE = "stubs/server/backend-data.json";
    public static final String REWARDS_PATH = "/onereward/api/rewards";

    private final int requestedPort;
    private final Map<String, Object> data;
    private HttpServer server;
    private ExecutorService executor;
    private volatile int apkSizeSkew;

    private final List<String[]> requests = new ArrayList<>();          // {path, body}
    private final List<String> eventBatches = new ArrayList<>();
    private final List<String> instrumentLogs = new ArrayList<>();
    private final List<String> acknowledgedTokens = new ArrayList<>();
    private final Map<String, List<String[]>> approved = new HashMap<>(); // appUid -> {token, data, signature, productId}
    private final Map<String, Integer> widgetDataCounts = new HashMap<>();
    private final Map<String, Integer> statusChangeOnRequest = new HashMap<>();

    public BackendStandIn(int port) {
        this(port, DEFAULT_DATA_FILE);
    }

    @SuppressWarnings("unchecked")
    public BackendStandIn(int port, String dataFile) {
        this.requestedPort = port;
        try {
            this.data = (Map<String, Object>) Json.parse(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (Map.Entry<String, Object> user : map(map(data.get("rewards")).get("users")).entrySet()) {
            Object n = map(user.getValue()).get("statusChangeOnRequest");
            if (n != null) statusChangeOnRequest.put(user.getKey(), ((Number) n).intValue());
        }
    }

    public static void main(String[] args) {
        BackendStandIn standIn = new BackendStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8765,
                args.length > 1 ? args[1] : DEFAULT_DATA_FILE).start();
        System.out.println("Backend stand-in listening on " + standIn.baseUrl());
    }

    // ---- control, for tests and runs

    public synchronized BackendStandIn start() {
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", requestedPort), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public synchronized void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    /** The oneRewardUrl to give OneReward.init. */
    public String oneRewardUrl() {
        return baseUrl() + REWARDS_PATH;
    }

    /** Adds an approved, unacknowledged purchase for appUid; returns its purchaseData. */
    public String addApprovedPurchase(String appUid, String purchaseToken, String productId, String packageName) {
        String purchaseData = Json.write(obj("purchaseToken", purchaseToken, "productId", productId,
                "packageName", packageName, "appUid", appUid, "purchaseTime", System.currentTimeMillis(),
                "purchaseState", 0));
        synchronized (approved) {
            approved.computeIfAbsent(appUid, k -> new ArrayList<>())
                    .add(new String[]{purchaseToken, purchaseData, signatureOf(purchaseData), productId});
        }
        return purchaseData;
    }

    /** The purchaseDataSignature the stand-in gives a purchaseData: hex SHA-256 of it. */
    public static String signatureOf(String purchaseData) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(purchaseData.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Added to the size the update check advertises (the APK bytes stay as they are). */
    public void setApkSizeSkew(int skew) {
        apkSizeSkew = skew;
    }

    /** The user's widgetData answers carry the statusChangeEvent from their n-th request on (n <= 0: never). */
    public void setStatusChangeOnRequest(String userId, int n) {
        synchronized (widgetDataCounts) {
            statusChangeOnRequest.put(userId, n);
        }
    }

    public List<String> eventBatches() {
        synchronized (eventBatches) {
            return new ArrayList<>(eventBatches);
        }
    }

    public List<String> instrumentLogs() {
        synchronized (instrumentLogs) {
            return new ArrayList<>(instrumentLogs);
        }
    }

    public List<String> acknowledgedTokens() {
        synchronized (acknowledgedTokens) {
            return new ArrayList<>(acknowledgedTokens);
        }
    }

    /** Number of requests whose path starts with pathPrefix. */
    public int requestCount(String pathPrefix) {
        return requestBodies(pathPrefix).size();
    }

    /** Bodies of the requests whose path starts with pathPrefix, in arrival order. */
    public List<String> requestBodies(String pathPrefix) {
        List<String> bodies = new ArrayList<>();
        synchronized (requests) {
            for (String[] request : requests) {
                if (request[0].startsWith(pathPrefix)) bodies.add(request[1]);
            }
        }
        return bodies;
    }

    // ---- the endpoints

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        synchronized (requests) {
            requests.add(new String[]{path, body});
        }
        String host = exchange.getRequestHeaders().getFirst("Host");
        String base = "http://" + (host != null ? host : "127.0.0.1:" + port());
        long now = System.currentTimeMillis() / 1000L;
        int status = 200;
        Object answer;
        try {
            Map<String, Object> req = body.trim().startsWith("{") ? map(Json.parse(body)) : new HashMap<>();
            if (path.startsWith("/stages/")) {
                answer = stage(path.substring("/stages/".length()));
                if (answer == null) {
                    status = 404;
                    answer = obj("error", "unknown stage");
                }
            } else if (path.equals("/pps/payment/product/details")) {
                answer = productDetails(req);
            } else if (path.equals("/pps/payment/transaction/approved")) {
                answer = approvedPurchases(req);
            } else if (path.equals("/pps/payment/transaction/acknowledge")) {
                answer = acknowledge(req);
            } else if (path.equals("/pras/app/update/check")) {
                answer = updateCheck(query(exchange.getRequestURI().getRawQuery()), base);
            } else if (path.startsWith("/apk/") && path.endsWith(".apk")) {
                answer = apk(path.substring("/apk/".length(), path.length() - ".apk".length()));
                if (answer == null) {
                    status = 404;
                    answer = obj("error", "unknown apk");
                }
            } else if (path.startsWith("/seg/segmentation-proxy/1.0/public/")) {
                Map<String, Object> user = map(map(data.get("users")).get(req.get("userId")));
                if (Boolean.TRUE.equals(user.get("segmentationFails"))) {
                    status = 500;
                    answer = obj("error", "segmentation unavailable");
                } else if (path.endsWith("/evaluate")) {
                    List<Object> granted = new ArrayList<>(list(req.get("featureIds")));
                    granted.retainAll(list(user.get("features")));
                    answer = obj("featureIds", granted);
                } else {
                    answer = obj();
                }
            } else if (path.equals("/es/collect")) {
                synchronized (eventBatches) {
                    eventBatches.add(body);
                }
                answer = obj();
            } else if (path.equals("/es/down")) {
                status = 500;
                answer = obj("error", "event stream down");
            } else if (path.equals(REWARDS_PATH + "/widgetData")) {
                answer = widgetData(req);
            } else if (path.equals(REWARDS_PATH + "/instrument")) {
                synchronized (instrumentLogs) {
                    instrumentLogs.add(body);
                }
                answer = obj();
            } else if (path.equals("/tr/getUserInfo")) {
                answer = totalRewardsUserInfo(req);
            } else {
                status = 404;
                answer = obj("error", "not found");
            }
            if (answer instanceof Map) answer = fill(answer, base, now);
        } catch (Exception e) {
            status = 500;
            answer = obj("error", String.valueOf(e));
        }
        byte[] bytes = answer instanceof byte[] ? (byte[]) answer : Json.write(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type",
                answer instanceof byte[] ? "application/vnd.android.package-archive" : "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The stage as in the data: "extends" copies another stage first, "omit" drops keys. */
    private Map<String, Object> stage(String name) {
        Map<String, Object> own = map(map(data.get("stages")).get(name));
        if (own.isEmpty()) return null;
        Map<String, Object> stage = own.containsKey("extends") ? stage((String) own.get("extends")) : new LinkedHashMap<>();
        stage.putAll(own);
        stage.remove("extends");
        for (Object key : list(stage.remove("omit"))) stage.remove(key);
        return stage;
    }

    private Object productDetails(Map<String, Object> req) {
        List<Object> details = new ArrayList<>();
        for (Object sku : list(req.get("skus"))) {
            Map<String, Object> product = map(map(data.get("catalogue")).get(sku));
            if (!product.isEmpty()) {
                Map<String, Object> detail = obj("productId", sku);
                detail.putAll(product);
                details.add(detail);
            }
        }
        return obj("responseCode", 0, "details", details);
    }

    /** With a "type" in the request, only the purchases whose product has that type in the catalogue. */
    private Object approvedPurchases(Map<String, Object> req) {
        List<Object> purchases = new ArrayList<>();
        Object type = req.get("type");
        synchronized (approved) {
            for (String[] p : approved.getOrDefault(String.valueOf(req.get("appUid")), Collections.emptyList())) {
                if (type != null && !type.equals(map(map(data.get("catalogue")).get(p[3])).get("type"))) continue;
                purchases.add(obj("purchaseData", p[1], "purchaseDataSignature", p[2]));
            }
        }
        return obj("responseCode", 0, "purchases", purchases);
    }

    private Object acknowledge(Map<String, Object> req) {
        Object token = req.get("purchaseToken");
        synchronized (approved) {
            for (List<String[]> purchases : approved.values()) {
                if (purchases.removeIf(p -> p[0].equals(token))) {
                    synchronized (acknowledgedTokens) {
                        acknowledgedTokens.add((String) token);
                    }
                    return obj("responseCode", 0);
                }
            }
        }
        return obj("responseCode", 5);
    }

    private Object updateCheck(Map<String, String> query, String base) {
        String pkg = query.get("package");
        long versionCode = Long.parseLong(query.getOrDefault("versionCode", "0"));
        Map<String, Object> app = map(map(data.get("apps")).get(pkg));
        if (app.isEmpty()) {
            return obj("responseCode", 0, "versionCode", versionCode, "package", pkg);
        }
        long latest = ((Number) app.get("versionCode")).longValue();
        if (latest <= versionCode) {
            return obj("responseCode", 0, "versionCode", latest, "versionName", app.get("versionName"), "package", pkg);
        }
        return obj("responseCode", 1, "versionCode", latest, "versionName", app.get("versionName"),
                "apk", base + "/apk/" + pkg + "_" + latest + ".apk",
                "size", ((Number) app.get("size")).intValue() + apkSizeSkew, "package", pkg);
    }

    /** name is <package>_<versionCode>: exactly "size" bytes, the same for every fetch. */
    private byte[] apk(String name) {
        int split = name.lastIndexOf('_');
        Map<String, Object> app = split < 0 ? map(null) : map(map(data.get("apps")).get(name.substring(0, split)));
        if (app.isEmpty() || !name.substring(split + 1).equals(String.valueOf(app.get("versionCode")))) return null;
        byte[] bytes = new byte[((Number) app.get("size")).intValue()];
        // The bytes come from a Random seeded with the name, so they are not a ZIP archive as a
        // real APK file is, and anything that opens, verifies or installs the download will reject
        // it; only the length and the repeat of the same bytes can be relied on here.
        new Random(name.hashCode()).nextBytes(bytes);
        return bytes;
    }

    private Object widgetData(Map<String, Object> req) {
        Map<String, Object> rewards = map(data.get("rewards"));
        Object userId = req.get("userId");
        Map<String, Object> user = map(map(rewards.get("users")).get(userId));
        if (user.isEmpty()) {
            return obj("error", "unknown user", "userId", userId);
        }
        int count;
        boolean statusChange;
        synchronized (widgetDataCounts) {
            count = widgetDataCounts.merge((String) userId, 1, Integer::sum);
            int from = statusChangeOnRequest.getOrDefault(userId, 0);
            statusChange = from > 0 && count >= from;
        }
        Map<String, Object> rates = map(rewards.get("exchangeRates"));
        Object rate = rates.containsKey(req.get("currency")) ? rates.get(req.get("currency")) : rates.get("USD");
        Map<String, Object> answer = obj(
                "oneApiVersion", user.getOrDefault("oneApiVersion", rewards.get("oneApiVersion")),
                "timestamp", "{now}",
                "expiration", rewards.get("expiration"),
                "config", rewards.get("config"),
                "status", user.get("status"),
                "exchangeRate", rate,
                "promotions", user.getOrDefault("promotions", new ArrayList<>()),
                "appRewards", user.get("appRewards"),
                "message", user.get("message"));
        if (statusChange) answer.put("statusChangeEvent", rewards.get("statusChangeEvent"));
        return answer;
    }

    private Object totalRewardsUserInfo(Map<String, Object> req) {
        Map<String, Object> header = new LinkedHashMap<>(map(req.get("header")));
        header.remove("apiKey");
        Object accountId = map(req.get("body")).get("accountId");
        Map<String, Object> account = map(map(data.get("totalRewardsAccounts")).get(accountId));
        header.put("resultCode", account.isEmpty() ? 2 : 0);
        header.put("resultMessage", account.isEmpty() ? "account not found" : "OK");
        Map<String, Object> body = obj("accountId", accountId);
        body.putAll(account);
        return obj("header", header, "body", body);
    }

    // ---- small helpers

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>();
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object o) {
        return o instanceof List ? (List<Object>) o : new ArrayList<>();
    }

    /** An ordered JSON object from key, value pairs; null values are left out. */
    private static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            if (keysAndValues[i + 1] != null) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return m;
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> q = new HashMap<>();
        if (rawQuery == null) return q;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static final Pattern NOW = Pattern.compile("\\{now([+-]\\d+)?\\}");

    /** A deep copy with "{base}" replaced and "{now}", "{now+N}", "{now-N}" turned into seconds. */
    private static Object fill(Object value, String base, long now) {
        if (value instanceof Map) {
            Map<String, Object> copy = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : map(value).entrySet()) copy.put(e.getKey(), fill(e.getValue(), base, now));
            return copy;
        }
        if (value instanceof List) {
            List<Object> copy = new ArrayList<>();
            for (Object item : list(value)) copy.add(fill(item, base, now));
            return copy;
        }
        if (value instanceof String) {
            Matcher m = NOW.matcher((String) value);
            if (m.matches()) return now + (m.group(1) == null ? 0 : Long.parseLong(m.group(1)));
            return ((String) value).replace("{base}", base);
        }
        return value;
    }

    /** Just enough JSON: objects as LinkedHashMap, arrays as ArrayList, Long/Double, String, Boolean, null. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        static Object parse(String text) {
            Json json = new Json(text);
            Object value = json.value();
            json.ws();
            if (json.i != text.length()) throw new IllegalArgumentException("JSON: trailing text at " + json.i);
            return value;
        }

        private void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        private Object value() {
            ws();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                ws();
                if (s.charAt(i) == '}') {
                    i++;
                    return m;
                }
                do {
                    ws();
                    String key = string();
                    ws();
                    expect(':');
                    m.put(key, value());
                    ws();
                } while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != '}') throw new IllegalArgumentException("JSON: '}' expected at " + (i - 1));
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                ws();
                if (s.charAt(i) == ']') {
                    i++;
                    return l;
                }
                do {
                    l.add(value());
                    ws();
                } while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != ']') throw new IllegalArgumentException("JSON: ']' expected at " + (i - 1));
                return l;
            }
            if (c == '"') return string();
            for (String word : new String[]{"true", "false", "null"}) {
                if (s.startsWith(word, i)) {
                    i += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String number = s.substring(start, i);
            if (number.isEmpty()) throw new IllegalArgumentException("JSON: unexpected '" + c + "' at " + start);
            return number.matches("-?\\d+") ? (Object) Long.valueOf(number) : Double.valueOf(number);
        }

        private void expect(char c) {
            if (s.charAt(i++) != c) throw new IllegalArgumentException("JSON: '" + c + "' expected at " + (i - 1));
        }

        private String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            for (char c = s.charAt(i++); c != '"'; c = s.charAt(i++)) {
                if (c != '\\') {
                    b.append(c);
                    continue;
                }
                char e = s.charAt(i++);
                switch (e) {
                    case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    case 'n': b.append('\n'); break;
                    case 'r': b.append('\r'); break;
                    case 't': b.append('\t'); break;
                    case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    default: b.append(e);
                }
            }
            return b.toString();
        }

        static String write(Object v) {
            StringBuilder b = new StringBuilder();
            write(v, b);
            return b.toString();
        }

        private static void write(Object v, StringBuilder b) {
            if (v instanceof Map) {
                b.append('{');
                String sep = "";
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    b.append(sep);
                    write(String.valueOf(e.getKey()), b);
                    b.append(':');
                    write(e.getValue(), b);
                    sep = ",";
                }
                b.append('}');
            } else if (v instanceof List) {
                b.append('[');
                String sep = "";
                for (Object item : (List<?>) v) {
                    b.append(sep);
                    write(item, b);
                    sep = ",";
                }
                b.append(']');
            } else if (v instanceof String) {
                b.append('"');
                for (char c : ((String) v).toCharArray()) {
                    if (c == '"' || c == '\\') b.append('\\').append(c);
                    else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
                }
                b.append('"');
            } else {
                b.append(v); // Number, Boolean, null
            }
        }
    }
}
