/*
 * Stand-in for the analytics service, which can't be had here: its config server (/appcfg.php)
 * and its event collector (/tx.php), over HTTPS on 127.0.0.1:443. It needs org.json, which the
 * build copies to target/json.jar; run from the project's folder after a build has made the
 * certificate:
 *   java -cp target/json.jar stubs/AnalyticsServer.java [C1|C2|C3]
 * Its config is stubs/appcfg.json, read on each request. A code given as argument goes with
 * every event answer; without one, C3 goes with an event answer whose configVersion is not the
 * file's.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsServer {

    public static void main(String[] args) throws Exception {
        String fixedCode = args.length > 0 ? args[0] : null;
        char[] password = System.getProperty("stub.password", "changeit").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub-keystore.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/appcfg.php", exchange -> handle(exchange, false, fixedCode));
        server.createContext("/tx.php", exchange -> handle(exchange, true, fixedCode));
        server.start();
        System.out.println("Analytics stand-in listening on https://127.0.0.1:443 (config: stubs/appcfg.json)");
    }

    private static void handle(HttpExchange exchange, boolean events, String fixedCode) {
        try (exchange) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] config = Files.readAllBytes(Paths.get("stubs", "appcfg.json"));
            JSONObject request;
            try {
                request = new JSONObject(body);
            } catch (JSONException e) {
                exchange.getResponseHeaders().add("IOLError", "The request is not a JSON object: " + e.getMessage());
                exchange.sendResponseHeaders(400, -1);
                return;
            }
            JSONObject library = request.optJSONObject("library", new JSONObject());
            Object configVersion = new JSONObject(new String(config, StandardCharsets.UTF_8)).getJSONObject("configuration")
                    .get("configVersion");
            boolean current = configVersion.equals(library.opt("configVersion"));
            if (events) {
                System.out.println("Events of " + library.opt("offerIdentifier") + ", stats " + plain(request.opt("stats")));
                for (Object item : request.getJSONArray("events")) {
                    JSONObject event = (JSONObject) item;
                    System.out.println("  " + event.opt("identifier") + "." + event.opt("state") + " category=" + event.opt("category")
                            + " comment=" + event.opt("comment") + " parameter=" + plain(event.opt("parameter")));
                }
                String code = fixedCode != null ? fixedCode : current ? null : "C3";
                if (code != null) {
                    exchange.getResponseHeaders().add("IOLConfigCode", code);
                }
                exchange.sendResponseHeaders(200, -1);
            } else if (current) {
                System.out.println("Config " + configVersion + " is current: 304");
                exchange.sendResponseHeaders(304, -1);
            } else {
                System.out.println("Config " + configVersion + " sent to a library with " + library.get("configVersion"));
                exchange.sendResponseHeaders(200, config.length);
                exchange.getResponseBody().write(config);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Maps for objects, so stats and parameters print as they always have. */
    private static Object plain(Object value) {
        return value instanceof JSONObject ? ((JSONObject) value).toMap() : value;
    }
}
