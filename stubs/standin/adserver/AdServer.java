// Stand-in for the ad server behind https://ads-api.example/api/, which cannot be had here: it runs on
// 127.0.0.1, answers the rewarded-ad retrieve call with the ad in rewarded-ad.json, takes the
// tracking posts, and serves the ad's files (small placeholders made at start).
package standin.adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public final class AdServer {
    public final HttpServer server;
    /** Each request it got: method, path and body, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<String>();
    public final Map<String, byte[]> files = new HashMap<String, byte[]>();
    private final String ad;

    private AdServer(HttpServer server) throws IOException {
        this.server = server;
        try (InputStream in = AdServer.class.getResourceAsStream("rewarded-ad.json")) {
            ad = new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("{{server}}", getBaseUrl());
        }
        files.put("video.mp4", randomBytes(64 * 1024, 1));
        files.put("image.png", png(Color.ORANGE));
        files.put("icon.png", png(Color.BLUE));
        files.put("app.apk", randomBytes(256 * 1024, 2));
        files.put("taptap.apk", randomBytes(128 * 1024, 3));
        server.createContext("/api/v2/sales/retrieve/rewarded", this::retrieve);
        server.createContext("/api/v2/sales/track", this::track);
        server.createContext("/files/", this::file);
        server.setExecutor(Executors.newCachedThreadPool());
    }

    /** Starts on 127.0.0.1 at a free port. */
    public static AdServer start() throws IOException {
        AdServer adServer = new AdServer(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
        adServer.server.start();
        return adServer;
    }

    /** What the plug-in's API setting is pointed at. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public String getApiBase() {
        return getBaseUrl() + "api/";
    }

    public void stop() {
        server.stop(0);
    }

    private String log(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String range = exchange.getRequestHeaders().getFirst("Range");
        String line = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + body
                + (range == null ? "" : "Range: " + range);
        requests.add(line);
        System.out.println("[ad server] " + line);
        return body;
    }

    private void retrieve(HttpExchange exchange) throws IOException {
        String body = log(exchange);
        try {
            JSONObject request = new JSONObject(body);
            JSONObject answer;
            if (request.optString("appId").isEmpty()) {
                answer = new JSONObject().put("code", 1).put("message", "appId is required");
            } else {
                answer = new JSONObject(ad).put("code", 0);
            }
            send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8), "application/json");
        } catch (JSONException e) {
            send(exchange, 400, e.getMessage().getBytes(StandardCharsets.UTF_8), "text/plain");
        }
    }

    private void track(HttpExchange exchange) throws IOException {
        log(exchange);
        send(exchange, 200, "{\"code\":0}".getBytes(StandardCharsets.UTF_8), "application/json");
    }

    /** GET /files/NAME, whole or from the offset of a "Range: bytes=N-" header. */
    private void file(HttpExchange exchange) throws IOException {
        log(exchange);
        byte[] content = files.get(exchange.getRequestURI().getPath().substring("/files/".length()));
        if (content == null) {
            send(exchange, 404, new byte[0], "text/plain");
            return;
        }
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.matches("bytes=\\d+-")) {
            int from = Integer.parseInt(range.substring(6, range.length() - 1));
            byte[] rest = java.util.Arrays.copyOfRange(content, Math.min(from, content.length), content.length);
            exchange.getResponseHeaders().put("Content-Range",
                    Collections.singletonList("bytes " + from + "-" + (content.length - 1) + "/" + content.length));
            send(exchange, 206, rest, "application/octet-stream");
        } else {
            send(exchange, 200, content, "application/octet-stream");
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().put("Content-Type", Collections.singletonList(type));
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] randomBytes(int size, long seed) {
        byte[] bytes = new byte[size];
        new Random(seed).nextBytes(bytes);
        return bytes;
    }

    private static byte[] png(Color color) throws IOException {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D graphics = image.createGraphics();
        graphics.setColor(color);
        graphics.fillRect(0, 0, 16, 16);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
