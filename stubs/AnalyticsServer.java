/*
 * Stand-in for the analytics service, which can't be had here: its config server (/appcfg.php)
 * and its event collector (/tx.php), over HTTPS on 127.0.0.1:443. JDK only; run from the
 * project's folder after a build has made the certificate:
 *   java stubs/AnalyticsServer.java [C1|C2|C3]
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
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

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
            Object request;
            try {
                request = new Json(body).value();
            } catch (RuntimeException e) {
                request = e.getMessage();
            }
            if (!(request instanceof Map)) {
                exchange.getResponseHeaders().add("IOLError", "The request is not a JSON object: " + request);
                exchange.sendResponseHeaders(400, -1);
                return;
            }
            Map<?, ?> library = map(((Map<?, ?>) request).get("library"));
            Object configVersion = map(map(new Json(new String(config, StandardCharsets.UTF_8)).value()).get("configuration"))
                    .get("configVersion");
            boolean current = configVersion.equals(library.get("configVersion"));
            if (events) {
                System.out.println("Events of " + library.get("offerIdentifier") + ", stats " + ((Map<?, ?>) request).get("stats"));
                for (Object item : (List<?>) ((Map<?, ?>) request).get("events")) {
                    Map<?, ?> event = map(item);
                    System.out.println("  " + event.get("identifier") + "." + event.get("state") + " category=" + event.get("category")
                            + " comment=" + event.get("comment") + " parameter=" + event.get("parameter"));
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

    private static Map<?, ?> map(Object value) {
        return value instanceof Map ? (Map<?, ?>) value : Map.of();
    }

    /**
     * A small JSON reader: objects become maps, arrays lists, numbers doubles.
     */
    private static final class Json {
        private final String text;
        private int pos;

        Json(String text) {
            this.text = text;
        }

        Object value() {
            Object result = read();
            skipSpace();
            if (pos < text.length()) {
                throw new IllegalArgumentException("unexpected '" + text.charAt(pos) + "' at " + pos);
            }
            return result;
        }

        private Object read() {
            skipSpace();
            if (pos >= text.length()) {
                throw new IllegalArgumentException("unexpected end at " + pos);
            }
            char c = text.charAt(pos);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                pos++;
                while (!next('}')) {
                    skipSpace();
                    String key = string();
                    expect(':');
                    map.put(key, read());
                    next(',');
                }
                return map;
            } else if (c == '[') {
                List<Object> list = new ArrayList<>();
                pos++;
                while (!next(']')) {
                    list.add(read());
                    next(',');
                }
                return list;
            } else if (c == '"') {
                return string();
            }
            int start = pos;
            while (pos < text.length() && "{}[],: \t\r\n".indexOf(text.charAt(pos)) < 0) {
                pos++;
            }
            String word = text.substring(start, pos);
            switch (word) {
                case "true": return true;
                case "false": return false;
                case "null": return null;
                default: return word.matches("-?\\d+") ? (Object) Long.valueOf(word) : Double.valueOf(word);
            }
        }

        private String string() {
            expect('"');
            StringBuilder out = new StringBuilder();
            for (char c = text.charAt(pos++); c != '"'; c = text.charAt(pos++)) {
                if (c == '\\') {
                    c = text.charAt(pos++);
                    int escape = "bfnrt".indexOf(c);
                    if (c == 'u') {
                        c = (char) Integer.parseInt(text.substring(pos, pos + 4), 16);
                        pos += 4;
                    } else if (escape >= 0) {
                        c = "\b\f\n\r\t".charAt(escape);
                    }
                }
                out.append(c);
            }
            return out.toString();
        }

        private boolean next(char c) {
            skipSpace();
            if (pos < text.length() && text.charAt(pos) == c) {
                pos++;
                return true;
            }
            return false;
        }

        private void expect(char c) {
            if (!next(c)) {
                throw new IllegalArgumentException("expected '" + c + "' at " + pos);
            }
        }

        private void skipSpace() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }
    }
}
