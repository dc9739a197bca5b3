/*
 * Stand-in for the promo ad service behind https://api.promo-sdk.example/api/ig/sdk/... (not rebuilt).
 * JDK only. HTTPS on 127.0.0.1:443 with the keystore stubs/promo-server/promo.p12 (password changeit);
 * paths are relative to the project root.
 *   Alone:      java stubs/promo-server/PromoServer.java APPKEY APPSECRET
 *   From tests: PromoServer s = PromoServer.start(key, secret); ... s.lastParams(); s.stop();
 * Each POST (form params, UTF-8) must carry appKey == the given key and
 * sign == md5hex(params except sign, sorted by key, "k=v" joined by '&', + appSecret);
 * the answer is data/<endpoint>/<widgetId>.json.
 */
package promoserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PromoServer {
    private static final String DIR = "stubs/promo-server/";
    private static final Map<String, String> ENDPOINTS = Map.of(
            "/api/ig/sdk/lp/query", "lp",
            "/api/ig/sdk/popupbanner/query", "popupbanner",
            "/api/ig/sdk/query", "query",
            "/api/ig/sdk/query/v2", "query-v2");

    private final String appKey;
    private final String appSecret;
    private final HttpsServer server;
    private volatile Map<String, String> lastParams = Collections.emptyMap();

    private PromoServer(String appKey, String appSecret, HttpsServer server) {
        this.appKey = appKey;
        this.appSecret = appSecret;
        this.server = server;
    }

    public static PromoServer start(String appKey, String appSecret) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(DIR + "promo.p12")) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        PromoServer promo = new PromoServer(appKey, appSecret, server);
        server.createContext("/", promo::handle);
        server.start();
        return promo;
    }

    public void stop() {
        server.stop(0);
    }

    /** Decoded params of the last request to an endpoint (empty before any). */
    public Map<String, String> lastParams() {
        return lastParams;
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String endpoint = ENDPOINTS.get(ex.getRequestURI().getPath());
            if (endpoint == null) {
                reply(ex, 404, "text/plain; charset=utf-8", "not found");
                return;
            }
            Map<String, String> params = parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            lastParams = Collections.unmodifiableMap(params);
            if (!appKey.equals(params.get("appKey"))) {
                reply(ex, 401, "text/plain; charset=utf-8", "unknown appKey");
                return;
            }
            if (!sign(params, appSecret).equals(params.get("sign"))) {
                reply(ex, 401, "text/plain; charset=utf-8", "bad sign");
                return;
            }
            String widgetId = params.get("widgetId");
            Path ad = widgetId != null && widgetId.matches("\\d+") ? Path.of(DIR, "data", endpoint, widgetId + ".json") : null;
            if (ad == null || !Files.isRegularFile(ad)) {
                reply(ex, 404, "text/plain; charset=utf-8", "no ad for widget " + widgetId);
                return;
            }
            reply(ex, 200, "application/json; charset=utf-8", Files.readString(ad));
        }
    }

    private static Map<String, String> parse(String body) {
        Map<String, String> params = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    /** md5hex(params except sign, sorted by key, "k=v" joined by '&', + appSecret). */
    private static String sign(Map<String, String> params, String appSecret) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<>(params).entrySet()) {
            if (e.getKey().equals("sign")) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        sb.append(appSecret);
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(sb.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void reply(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: java stubs/promo-server/PromoServer.java APPKEY APPSECRET");
            System.exit(2);
        }
        start(args[0], args[1]);
        System.out.println("promo server stand-in on https://127.0.0.1:443 (appKey " + args[0] + ")");
    }
}
