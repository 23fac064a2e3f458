/*
 * Stand-in for the API server that ApiUrls names (chatapi.appserver.example), which can't be had
 * here: a small HTTP server on a free loopback port. It answers the config and version endpoints
 * from what its folder holds (splash/ for the guide images, version.properties for the version)
 * and serves that folder's files, which its answers point to: the images, the APK and the page.
 */
package appserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

public class ApiServer {
    private final File root;
    private HttpServer server;

    public ApiServer(File root) {
        this.root = root;
    }

    public ApiServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        String query = exchange.getRequestURI().getRawQuery();
        System.out.println("[api server] GET " + path + (query == null ? "" : " " + URLDecoder.decode(query, "UTF-8")));
        if (path.equals("/api/system/config") || path.equals("/api/Version/index")) {
            String body = path.equals("/api/system/config") ? config(base) : version(base);
            send(exchange, 200, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
            return;
        }
        File file = new File(root, path).getCanonicalFile();
        if (!file.isFile() || !file.toPath().startsWith(root.getCanonicalFile().toPath())) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String name = file.getName();
        String type = name.endsWith(".html") ? "text/html; charset=utf-8" : name.endsWith(".png") ? "image/png"
                : name.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream";
        send(exchange, 200, type, Files.readAllBytes(file.toPath()));
    }

    /** One URL per file of splash/, in name order, and the page as dump_url. */
    private String config(String base) {
        JsonArray pictures = new JsonArray();
        String[] names = new File(root, "splash").list();
        if (names != null) {
            Arrays.sort(names);
            for (String name : names) pictures.add(base + "/splash/" + name);
        }
        JsonObject data = new JsonObject();
        data.addProperty("dump_url", base + "/index.html");
        data.add("start_page_pic", pictures);
        JsonObject answer = new JsonObject();
        answer.addProperty("code", 200);
        answer.addProperty("msg", "success");
        answer.addProperty("time", String.valueOf(System.currentTimeMillis() / 1000));
        answer.add("data", data);
        return answer.toString();
    }

    /** The version that version.properties offers; without that file, code 404 and no data. */
    private String version(String base) throws IOException {
        JsonObject answer = new JsonObject();
        File file = new File(root, "version.properties");
        if (!file.isFile()) {
            answer.addProperty("code", 404);
            answer.addProperty("message", "no version");
            answer.add("data", new JsonArray());
            return answer.toString();
        }
        Properties properties = new Properties();
        try (Reader reader = new InputStreamReader(Files.newInputStream(file.toPath()), StandardCharsets.UTF_8)) {
            properties.load(reader);
        }
        JsonObject data = new JsonObject();
        data.addProperty("version", Integer.parseInt(properties.getProperty("version")));
        data.addProperty("forced", Integer.parseInt(properties.getProperty("forced")));
        data.addProperty("description", properties.getProperty("description"));
        data.addProperty("url", base + "/" + properties.getProperty("apk"));
        answer.addProperty("code", 200);
        answer.addProperty("message", "success");
        answer.add("data", data);
        return answer.toString();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
