/*
 * Stand-in for the SDK's API server, on this machine, over the JDK's HTTP server. It assigns an
 * AppViewerID to each install ID, and stores per AppViewerID the push token, country, sandbox
 * flag, push-enabled flag and the launches from notifications. Not the real server.
 *
 * Run on its own: mvn -q test-compile exec:java -Dexec.classpathScope=test
 *   -Dexec.mainClass=jp.zenvanex.omotenashi.apistub.ApiServerStub [-Dexec.args=PORT]
 */
package jp.zenvanex.omotenashi.apistub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiServerStub {

    /** What the server stores for one AppViewerID. */
    public static class Device {
        public String token;
        public String country;
        public boolean sandbox;
        public Boolean pushEnabled;
        public final List<String> launches = new ArrayList<>();
    }

    private final Map<String, String> appViewerIds = new HashMap<>();
    private final Map<String, Device> devices = new HashMap<>();
    private HttpServer server;

    public static void main(String[] args) throws IOException {
        ApiServerStub stub = new ApiServerStub().start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("[api] listening at " + stub.url());
    }

    /** Starts listening on the loopback address; port 0 takes a free port. */
    public ApiServerStub start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The URL that the host app's OMOTENASHI_API_URL gives. */
    public String url() {
        return "http://localhost:" + port() + "/api";
    }

    public synchronized String appViewerIdOf(String installId) {
        return appViewerIds.get(installId);
    }

    public synchronized Device device(String appViewerId) {
        return devices.get(appViewerId);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String reply;
        try {
            reply = answer(exchange).put("result", "ok").toString();
        } catch (JSONException | IllegalArgumentException e) {
            status = 400;
            reply = "{\"error\":" + JSONObject.quote(e.getMessage()) + "}";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject answer(HttpExchange exchange) throws IOException, JSONException {
        JSONObject body = new JSONObject(read(exchange.getRequestBody()));
        JSONObject answer = new JSONObject();
        String path = exchange.getRequestURI().getPath().substring("/api".length());
        String installId = exchange.getRequestHeaders().getFirst("X-Omotenashi-Install-Id");
        String appViewerId = exchange.getRequestHeaders().getFirst("X-Omotenashi-App-Viewer-Id");
        if (path.equals("/conversion")) {
            required("X-Omotenashi-Install-Id", installId);
            String assigned = appViewerIds.computeIfAbsent(installId, id -> UUID.randomUUID().toString());
            devices.putIfAbsent(assigned, new Device());
            System.out.println("[api] AppViewerID " + assigned + " for install " + installId);
            return answer.put("app_viewer_id", assigned);
        }
        Device device = devices.get(appViewerId);
        if (device == null) {
            throw new IllegalArgumentException("unknown AppViewerID: " + appViewerId);
        }
        switch (path) {
            case "/push/token":
                device.token = required("token", body.optString("token", null));
                device.country = required("country", body.optString("country", null));
                device.sandbox = Boolean.parseBoolean(body.optString("sandbox"));
                System.out.println("[api] " + appViewerId + ": token " + device.token
                        + ", country " + device.country + ", sandbox " + device.sandbox);
                break;
            case "/push/enable":
                device.pushEnabled = Boolean.valueOf(required("enabled", body.optString("enabled", null)));
                System.out.println("[api] " + appViewerId + ": push enabled " + device.pushEnabled);
                break;
            case "/push/launch":
                device.launches.add(required("message_id", body.optString("message_id", null)));
                System.out.println("[api] " + appViewerId + ": launched from message "
                        + body.optString("message_id") + " (" + body.optString("message") + ")");
                break;
            default:
                throw new IllegalArgumentException("no such API: " + path);
        }
        return answer;
    }

    private static String required(String field, String value) {
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException(field + " is required");
        }
        return value;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        in.transferTo(bytes);
        return bytes.toString(StandardCharsets.UTF_8);
    }
}
