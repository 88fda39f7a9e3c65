/*
 * Runs an in-memory HTTP server on an ephemeral localhost port that sums each package's Stop minus
 * Start across requests and answers with the running totals.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the playtime backend, for the tests and the example: an HTTP server on 127.0.0.1
 * that adds up the playtime it receives per package (stop - start of each entry) and answers
 * {"AppUsages": {package: total ms}} for the packages in the request.
 */
public final class BackendStandIn implements AutoCloseable {

    private final HttpServer server;
    private final Map<String, Long> totals = new HashMap<>();

    public BackendStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address to give the library as config_BackendUrl */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/usage";
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String answer;
        try {
            JSONArray usages = new JSONObject(new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8)).getJSONArray("Usages");
            JSONObject appUsages = new JSONObject();
            synchronized (totals) {
                for (int i = 0; i < usages.length(); i++) {
                    JSONObject usage = usages.getJSONObject(i);
                    String packageName = usage.getString("PackageName");
                    appUsages.put(packageName, totals.merge(packageName,
                            usage.getLong("Stop") - usage.getLong("Start"), Long::sum));
                }
            }
            answer = new JSONObject().put("AppUsages", appUsages).toString();
        } catch (JSONException e) {
            status = 400;
            answer = e.getMessage();
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
