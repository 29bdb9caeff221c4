/*
 * Stand-in for the vendor's version server that CheckVersionUtils asks on start
 * (GET /app/checkversion?data=...). The app reaches it through the JVM's HTTP proxy settings, so it
 * takes the absolute URL of a proxy request. It decrypts data with the app's DES key, reads the
 * reported app name and version and compares them with what it was started with: a newer latest
 * version is answered with {"v":...,"must":0|1,"url":...} (must 1 when the reported version is
 * below the lowest one still allowed); the same app when up to date, or another app, gets an empty
 * answer.
 * Run: VersionServer <port> <app name> <latest version> <download url> [<lowest allowed version>]
 */
package com.quavilin.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class VersionServer {
    /** The key CheckVersionUtils encrypts its report with. */
    private static final String KEY = "CHANGEME";
    private final String appName, latest, url, lowest;
    private HttpServer server;
    /** Each decrypted report, in the order received. */
    public final List<String> reports = new CopyOnWriteArrayList<>();

    public VersionServer(String appName, String latest, String url, String lowest) {
        this.appName = appName;
        this.latest = latest;
        this.url = url;
        this.lowest = lowest;
    }

    public static void main(String[] args) throws IOException {
        VersionServer vs = new VersionServer(args[1], args[2], args[3], args.length > 4 ? args[4] : null);
        System.out.println("version server on port " + vs.start(Integer.parseInt(args[0])));
    }

    /** Listens on this machine; port 0 takes a free one. Returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/app/checkversion", this::answer);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        int status = 200;
        String body = "";
        try {
            String report = decrypt(query(exchange.getRequestURI().getRawQuery()).get("data"));
            reports.add(report);
            System.out.println("report: " + report);
            Map<String, String> params = query(report);
            String version = params.get("v");
            if (appName.equals(params.get("name")) && compare(latest, version) > 0) {
                int must = lowest != null && compare(version, lowest) < 0 ? 1 : 0;
                body = "{\"v\":\"" + latest + "\",\"must\":" + must + ",\"url\":\"" + url + "\"}";
            }
        } catch (Exception e) {
            status = 400;
            body = "bad report";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static Map<String, String> query(String query) throws IOException {
        Map<String, String> map = new HashMap<>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return map;
    }

    private static String decrypt(String data) throws Exception {
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES")
                .generateSecret(new DESKeySpec(KEY.getBytes(StandardCharsets.UTF_8))));
        return new String(cipher.doFinal(Base64.getDecoder().decode(data)), StandardCharsets.UTF_8);
    }

    /** Dotted versions, part by part as numbers: 1.10 is above 1.9. */
    private static int compare(String a, String b) {
        String[] pa = a.split("\\."), pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int x = i < pa.length ? Integer.parseInt(pa[i]) : 0;
            int y = i < pb.length ? Integer.parseInt(pb[i]) : 0;
            if (x != y) {
                return Integer.compare(x, y);
            }
        }
        return 0;
    }
}
