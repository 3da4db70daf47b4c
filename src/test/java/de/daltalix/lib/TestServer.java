package de.daltalix.lib;

import static org.junit.Assert.assertNotNull;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * The analytics service for one test, on 127.0.0.1:443 with the build's certificate: it keeps
 * what it receives and answers as the test sets it.
 */
final class TestServer implements AutoCloseable {

    final BlockingQueue<JSONObject> configRequests = new LinkedBlockingQueue<>();
    final BlockingQueue<JSONObject> eventRequests = new LinkedBlockingQueue<>();
    /**
     * The fields are volatile because the server's handler threads read them while the test thread
     * sets them.
     */
    volatile int configStatus = 200;
    volatile String config = config("remote-1", 60, 86400, 50);
    volatile int eventStatus = 200;
    volatile String configCode;
    private final HttpsServer server;

    TestServer() throws Exception {
        char[] password = System.getProperty("stub.password").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        // Config answers carry the config text and no code; event answers carry no body and the
        // current configCode.
        server.createContext("/appcfg.php", exchange -> answer(exchange, configRequests, configStatus, config, null));
        server.createContext("/tx.php", exchange -> answer(exchange, eventRequests, eventStatus, null, configCode));
        server.start();
    }

    /**
     * A config with these values in which only view, deviceOrientation and application events
     * are active.
     */
    static String config(String version, long ttl, int cache, int maxBulkEvents) {
        // The format order is ttl, version, cache, maxBulkEvents, unlike the parameter order, so
        // config("remote-1", 60, 1, 50) gives configTtl 60, configVersion remote-1, cache 1 and
        // maxBulkEvents 50.
        return String.format("{\"configTtl\":%d,\"configuration\":{\"configVersion\":\"%s\",\"cache\":%d,\"maxBulkEvents\":%d,"
                + "\"activeEvents\":{\"view\":[\"appeared\",\"refreshed\"],\"deviceOrientation\":[\"changed\"],"
                + "\"application\":[\"start\",\"enterForeground\",\"enterBackground\",\"crashed\"]}}}",
                ttl, version, cache, maxBulkEvents);
    }

    private static void answer(HttpExchange exchange, BlockingQueue<JSONObject> requests, int status, String body, String code) {
        try (exchange) {
            // A body that is not a JSON object throws here, before anything is queued; the
            // exchange then closes with no response sent, and nextEvents times out.
            requests.add(new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            if (code != null) {
                exchange.getResponseHeaders().add("IOLConfigCode", code);
            }
            // A length of -1 sends no body, so any non-200 status and every event answer go out
            // empty.
            if (body == null || status != 200) {
                exchange.sendResponseHeaders(status, -1);
            } else {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(status, bytes.length);
                exchange.getResponseBody().write(bytes);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The next request to the event server.
     */
    JSONObject nextEvents() throws InterruptedException {
        // Waits up to 20 seconds, since the library sends from its own thread.
        JSONObject request = eventRequests.poll(20, TimeUnit.SECONDS);
        assertNotNull("no events reached the server", request);
        return request;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
