/*
 * Stand-in for the ad server, for tests and the example. It answers the calls the library makes
 * (activation, play plan, impressions, ping, media download) from its own table of issued codes,
 * its media folder and the clock. Nothing is canned: every answer is computed from that state.
 */
package adserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class StubAdServer {
    private static final List<String> IMAGE_EXTS = Arrays.asList("png", "jpg", "jpeg", "webp", "gif", "bmp");
    private static final List<String> VIDEO_EXTS = Arrays.asList("mp4", "3gp", "avi", "mov", "mkv");

    /** The config handed out on activation and with every play plan; tests may change it. */
    public final Map<String, Object> config = new LinkedHashMap<>();

    private final File mediaDir;
    private final Gson gson = new Gson();
    private final Map<String, String> issued = new ConcurrentHashMap<>();
    private final Set<String> activated = ConcurrentHashMap.newKeySet();
    private final Map<String, Integer> pings = new ConcurrentHashMap<>();
    private final List<JsonObject> impressions = new ArrayList<>();
    private final AtomicInteger sessionCounter = new AtomicInteger();
    private HttpServer server;
    private ExecutorService executor;

    public StubAdServer(File mediaDir) {
        this.mediaDir = mediaDir;
        config.put("idforshow", 1);
        config.put("isfullscreen", 0);
        config.put("minstorage", 512);
        config.put("impfreq", 1);
        config.put("reqfreq", 1);
        config.put("pingfreq", 60);
        config.put("implogttl", 600);
        config.put("filling", new ArrayList<>());
    }

    public void start() {
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void issue(String deviceCode, String activationCode) {
        issued.put(deviceCode, activationCode);
    }

    public List<JsonObject> impressions() {
        synchronized (impressions) {
            return new ArrayList<>(impressions);
        }
    }

    public int pingCount(String deviceCode) {
        return pings.getOrDefault(deviceCode, 0);
    }

    public boolean isActivated(String deviceCode) {
        return activated.contains(deviceCode);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        if (method.equals("POST") && path.equals("/hippo/screen/activated")) {
            sendJson(exchange, activate(exchange, readBody(exchange)));
        } else if (method.equals("POST") && path.equals("/hippo/screen/r")) {
            sendJson(exchange, playPlan(exchange, readBody(exchange)));
        } else if (method.equals("POST") && path.equals("/hippo/screen/imp")) {
            JsonObject body = readBody(exchange);
            synchronized (impressions) {
                impressions.add(body);
            }
            sendJson(exchange, codeOnly(0));
        } else if (method.equals("GET") && path.equals("/hippo/screen/ping")) {
            pings.merge(queryParam(exchange, "devcode"), 1, Integer::sum);
            sendJson(exchange, codeOnly(0));
        } else if (method.equals("GET") && path.startsWith("/media/") && mediaFile(path) != null) {
            send(exchange, 200, "application/octet-stream", Files.readAllBytes(mediaFile(path).toPath()));
        } else {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private File mediaFile(String path) {
        File file = new File(mediaDir, path.substring("/media/".length()));
        return file.isFile() && mediaDir.equals(file.getParentFile()) ? file : null;
    }

    private JsonObject activate(HttpExchange exchange, JsonObject body) {
        String devcode = body.get("devcode").getAsString();
        String actcode = body.get("actcode").getAsString();
        if (!signatureOk(exchange, devcode, actcode, body.get("time").getAsLong())) {
            return codeOnly(-10001);
        }
        if (!actcode.equals(issued.get(devcode))) {
            return codeOnly(-10010);
        }
        if (!activated.add(devcode)) {
            return codeOnly(-10020);
        }
        JsonObject answer = codeOnly(0);
        answer.add("config", gson.toJsonTree(config));
        return answer;
    }

    private JsonObject playPlan(HttpExchange exchange, JsonObject body) throws IOException {
        String devcode = body.get("devcode").getAsString();
        String actcode = issued.get(devcode);
        if (actcode == null) {
            return codeOnly(-10003);
        }
        if (!signatureOk(exchange, devcode, actcode, body.get("time").getAsLong())) {
            return codeOnly(-10001);
        }
        if (!activated.contains(devcode)) {
            return codeOnly(-10003);
        }
        JsonArray creatives = creatives();
        JsonArray clist = new JsonArray();
        int total = 0;
        for (int i = 0; i < creatives.size(); i++) {
            JsonObject creative = creatives.get(i).getAsJsonObject();
            JsonObject play = new JsonObject();
            play.addProperty("aid", 1);
            play.add("cid", creative.get("cid"));
            JsonArray cids = new JsonArray();
            cids.add(creative.get("cid"));
            play.add("cids", cids);
            play.add("duration", creative.get("duration"));
            clist.add(play);
            total += creative.get("duration").getAsInt();
        }
        JsonArray groups = new JsonArray();
        if (!clist.isEmpty()) {
            JsonObject ad = new JsonObject();
            ad.addProperty("loop", 1);
            ad.add("clist", clist);
            JsonArray adlist = new JsonArray();
            adlist.add(ad);
            JsonObject group = new JsonObject();
            group.addProperty("type", 1);
            group.addProperty("duration", total);
            group.addProperty("btime", 0);
            group.addProperty("etime", 0);
            group.add("adlist", adlist);
            groups.add(group);
        }
        long now = System.currentTimeMillis() / 1000;
        JsonObject period = new JsonObject();
        period.addProperty("btime", now - 60);
        period.addProperty("etime", now + 86400);
        period.add("group", groups);
        JsonArray playlist = new JsonArray();
        playlist.add(period);
        JsonObject answer = codeOnly(0);
        answer.addProperty("sid", String.valueOf(sessionCounter.incrementAndGet()));
        answer.add("config", gson.toJsonTree(config));
        answer.add("playlist", playlist);
        answer.add("creatives", creatives);
        return answer;
    }

    private JsonArray creatives() throws IOException {
        JsonArray creatives = new JsonArray();
        File[] files = mediaDir.listFiles(File::isFile);
        if (files == null) {
            return creatives;
        }
        Arrays.sort(files);
        for (File file : files) {
            String name = file.getName();
            String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
            boolean video = VIDEO_EXTS.contains(ext);
            if (!video && !IMAGE_EXTS.contains(ext)) {
                continue;
            }
            JsonObject creative = new JsonObject();
            creative.addProperty("cid", creatives.size() + 1);
            creative.addProperty("aid", 1);
            creative.addProperty("url", getBaseUrl() + "/media/" + name);
            creative.addProperty("md5", md5(Files.readAllBytes(file.toPath())));
            creative.addProperty("ctype", video ? 1 : 2);
            creative.addProperty("duration", video ? 15 : 5);
            creatives.add(creative);
        }
        return creatives;
    }

    private static boolean signatureOk(HttpExchange exchange, String devcode, String actcode, long time) {
        String content = "devcode=" + devcode + "&actcode=" + actcode + "&time=" + time;
        String expected = md5(content.getBytes(StandardCharsets.UTF_8));
        return expected.equals(exchange.getRequestHeaders().getFirst("TR-SCREEN-SDK-SIG"));
    }

    private static String md5(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String queryParam(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return pair.substring(name.length() + 1);
                }
            }
        }
        return "";
    }

    private static JsonObject codeOnly(int code) {
        JsonObject answer = new JsonObject();
        answer.addProperty("code", code);
        return answer;
    }

    private static JsonObject readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    private void sendJson(HttpExchange exchange, JsonObject body) throws IOException {
        send(exchange, 200, "application/json", gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
