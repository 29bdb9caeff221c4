/*
 * Stand-in for the vendor's version server that CheckVersionUtils asks on start
 * (GET https://.../app/checkversion?data=...). The app reaches it through the JVM's HTTPS proxy
 * settings: the stand-in answers the proxy's CONNECT and ends the tunnelled TLS itself, with the key
 * in target/versionserver/server.p12 that the build makes (its certificate, for the app's host, is
 * in target/versionserver/trust.p12, the trust store that the app's JVM is given). It decrypts
 * data with the app's DES key, reads the reported app name and version and compares them with what
 * it was started with: a newer latest version is answered with {"v":...,"must":0|1,"url":...}
 * (must 1 when the reported version is below the lowest one still allowed); the same app when up
 * to date, or another app, gets an empty answer.
 * Run: VersionServer <port> <app name> <latest version> <download url> [<lowest allowed version>]
 */
package com.quavilin.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class VersionServer {
    /** The key CheckVersionUtils encrypts its report with. */
    private static final String KEY = "CHANGEME";
    private final String appName, latest, url, lowest;
    private HttpsServer server;
    private ServerSocket proxy;
    /** Each decrypted report, in the order received. */
    public final List<String> reports = new CopyOnWriteArrayList<>();

    public VersionServer(String appName, String latest, String url, String lowest) {
        this.appName = appName;
        this.latest = latest;
        this.url = url;
        this.lowest = lowest;
    }

    public static void main(String[] args) throws Exception {
        VersionServer vs = new VersionServer(args[1], args[2], args[3], args.length > 4 ? args[4] : null);
        System.out.println("version server on port " + vs.start(Integer.parseInt(args[0])));
    }

    /** The proxy listens on this machine; port 0 takes a free one. Returns the port. */
    public int start(int port) throws Exception {
        char[] password = "versionserver".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/versionserver/server.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/app/checkversion", this::answer);
        server.start();
        proxy = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        daemon(() -> {
            try {
                while (true) {
                    Socket client = proxy.accept();
                    daemon(() -> tunnel(client));
                }
            } catch (IOException closed) {
            }
        });
        return proxy.getLocalPort();
    }

    public void stop() {
        try {
            proxy.close();
        } catch (IOException e) {
        }
        server.stop(0);
    }

    private static void daemon(Runnable runnable) {
        Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        thread.start();
    }

    /** Answers the CONNECT, whatever host it names, and relays the tunnel to the HTTPS server. */
    private void tunnel(Socket client) {
        try (Socket c = client; Socket https = new Socket("127.0.0.1", server.getAddress().getPort())) {
            InputStream in = c.getInputStream();
            // the request's head ends with an empty line
            for (int ends = 0, b; ends < 4 && (b = in.read()) != -1; ) {
                ends = b == '\r' || b == '\n' ? ends + 1 : 0;
            }
            c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            daemon(() -> relay(in, https));
            relay(https.getInputStream(), c);
        } catch (IOException e) {
        }
    }

    private static void relay(InputStream from, Socket to) {
        try {
            from.transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException e) {
        }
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
