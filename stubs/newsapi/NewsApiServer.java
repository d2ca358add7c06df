/*
 * Stand-in for the NewsAPI server (https://newsapi.org), which these machines can't reach.
 * It serves GET /v2/top-headlines from the articles in stubs/top-headlines.json and the images
 * in stubs/images over HTTPS on 127.0.0.1:443. newsapi.org is pointed here by the settings in
 * surefire's argLine (stubs/hosts), and its certificate is the key store that the build makes.
 */
package newsapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class NewsApiServer {
    private static final Path DIR = Paths.get("stubs");
    private static HttpsServer server;

    /** Starts the server once in this JVM; later calls find it running. */
    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/v2/top-headlines", NewsApiServer::topHeadlines);
        server.createContext("/images/", NewsApiServer::image);
        server.start();
    }

    /** The articles whose country and category match the query, the category compared without case. */
    private static void topHeadlines(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] keyValue = pair.split("=", 2);
            query.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
        }
        try {
            JSONArray articles = new JSONArray();
            JSONArray data = new JSONArray(new String(
                    Files.readAllBytes(DIR.resolve("top-headlines.json")), StandardCharsets.UTF_8));
            for (int i = 0; i < data.length(); i++) {
                JSONObject source = data.getJSONObject(i);
                // Only country and category are read here. The apiKey that NewsAPI requires is
                // ignored, and a request without a category matches nothing, whereas NewsAPI
                // returns every category's headlines for a country alone. Every match is returned
                // at once, with no page or pageSize limit.
                if (source.getString("country").equalsIgnoreCase(query.get("country"))
                        && source.getString("category").equalsIgnoreCase(query.get("category"))) {
                    JSONArray found = source.getJSONArray("articles");
                    for (int j = 0; j < found.length(); j++) {
                        articles.put(found.get(j));
                    }
                }
            }
            JSONObject body = new JSONObject()
                    .put("status", "ok")
                    .put("totalResults", articles.length())
                    .put("articles", articles);
            send(exchange, 200, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void image(HttpExchange exchange) throws IOException {
        Path file = DIR.resolve("images").resolve(Paths.get(exchange.getRequestURI().getPath()).getFileName());
        if (Files.isRegularFile(file)) {
            send(exchange, 200, "image/png", Files.readAllBytes(file));
        } else {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
