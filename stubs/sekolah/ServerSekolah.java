/*
 * Stand-in for the school server, which can't be had here: its two app endpoints over HTTPS on
 * 127.0.0.1:443 (stubs/hosts), with the build's keystore, which the app's JVM trusts too. Kabar
 * and tokens live in memory; whoever starts it adds the kabar.
 */
package sekolah;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServerSekolah {
    /** Kabar, newest first. */
    private final List<Object> kabar = new CopyOnWriteArrayList<>();
    /** FCM token by the login cookie that sent it. */
    public final Map<String, String> token = new ConcurrentHashMap<>();
    public final AtomicInteger permintaan = new AtomicInteger();
    private final HttpsServer server;

    public ServerSekolah() throws Exception {
        char[] sandi = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore kunci = KeyStore.getInstance(new File(System.getProperty("javax.net.ssl.trustStore")), sandi);
        KeyManagerFactory pengelola = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        pengelola.init(kunci, sandi);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(pengelola.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/api/aplikasi/notifikasi", layani((t, cookie) -> {
            byte[] isi = new JSONObject().put("item", new JSONArray(kabar)).toString()
                    .getBytes(StandardCharsets.UTF_8);
            t.sendResponseHeaders(200, isi.length);
            t.getResponseBody().write(isi);
        }));
        server.createContext("/api/aplikasi/fcm-token", layani((t, cookie) -> {
            String badan = new String(t.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            token.put(cookie, new JSONObject(badan).getString("token"));
            t.sendResponseHeaders(204, -1);
        }));
        server.start();
    }

    /** Adds a kabar (any JSON value) as the newest. */
    public void tambahKabar(Object item) {
        kabar.add(0, item);
    }

    public void berhenti() {
        server.stop(0);
    }

    private interface Jawab {
        void jawab(HttpExchange t, String cookie) throws Exception;
    }

    /** Counts the request; without a login cookie 401, a bad body 400. */
    private HttpHandler layani(Jawab jawab) {
        return t -> {
            permintaan.incrementAndGet();
            String cookie = t.getRequestHeaders().getFirst("Cookie");
            try {
                if (cookie == null || cookie.isEmpty()) t.sendResponseHeaders(401, -1);
                else jawab.jawab(t, cookie);
            } catch (Exception e) {
                t.sendResponseHeaders(400, -1);
            } finally {
                t.close();
            }
        };
    }
}
