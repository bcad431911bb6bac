// A small working replacement for the app's server https://api.service.example (backup, restore, membership
// order) and for the captcha's two APIs, which can't be had here. HTTPS on 127.0.0.1:443 with the key in
// stubs/api.service.example.p12; stubs/hosts points the host name at this machine. It keeps what it receives
// in memory, per uniwebToken.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AppServer {
    /** The captcha's two APIs, to give to RNGeetest.initManager. */
    public static final String CAPTCHA_API1 = "https://api.service.example/captcha/register";
    public static final String CAPTCHA_API2 = "https://api.service.example/captcha/validate";

    private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");
    private static HttpsServer running;

    private final Map<String, byte[]> backups = new ConcurrentHashMap<>();
    private final Set<String> challenges = ConcurrentHashMap.newKeySet();

    /** Starts the server; later calls do nothing. */
    public static synchronized void start() throws Exception {
        if (running != null) {
            return;
        }
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/api.service.example.p12")) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        running = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        running.setHttpsConfigurator(new HttpsConfigurator(ssl));
        running.createContext("/", new AppServer()::handle);
        running.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        Map<String, String> form = form(new String(body, StandardCharsets.UTF_8));
        switch (exchange.getRequestURI().getPath()) {
            case "/api/v1/backup_db_file": {
                Map<String, byte[]> parts = multipart(exchange.getRequestHeaders().getFirst("Content-Type"), body);
                byte[] file = parts.get("dbFile");
                backups.put(new String(parts.get("uniwebToken"), StandardCharsets.UTF_8), file);
                json(exchange, 200, "{\"error\":\"\",\"data\":{\"size\":" + file.length + "}}");
                break;
            }
            case "/api/v1/retrive_db_file": {
                byte[] file = backups.get(form.get("uniwebToken"));
                if (file == null) {
                    json(exchange, 404, "{\"error\":\"no backup\"}");
                } else {
                    reply(exchange, 200, "application/octet-stream", file);
                }
                break;
            }
            case "/api/v1/get_membership_alipay_url":
                json(exchange, 200, "{\"data\":\"product_id=" + form.get("productId")
                        + "&uniweb_token=" + form.get("uniwebToken") + "\"}");
                break;
            case "/captcha/register": {
                String challenge = UUID.randomUUID().toString().replace("-", "");
                challenges.add(challenge);
                json(exchange, 200, "{\"success\":1,\"challenge\":\"" + challenge + "\"}");
                break;
            }
            case "/captcha/validate":
                json(exchange, 200, challenges.remove(form.get("challenge"))
                        ? "{\"status\":\"success\",\"token\":\"" + UUID.randomUUID() + "\"}" : "{\"status\":\"fail\"}");
                break;
            default:
                json(exchange, 404, "{\"error\":\"not found\"}");
        }
    }

    private static void json(HttpExchange exchange, int status, String text) throws IOException {
        reply(exchange, status, "application/json", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> form(String body) {
        Map<String, String> params = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length == 2) {
                params.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                        URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    /** The parts of a multipart/form-data body by name; ISO-8859-1 keeps every byte as one char. */
    private static Map<String, byte[]> multipart(String contentType, byte[] body) {
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        Map<String, byte[]> parts = new HashMap<>();
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            Matcher name = PART_NAME.matcher(part);
            if (headersEnd >= 0 && name.find() && name.start() < headersEnd) {
                String content = part.substring(headersEnd + 4, part.length() - 2);
                parts.put(name.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        return parts;
    }
}
