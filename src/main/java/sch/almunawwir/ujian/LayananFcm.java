/*
 * Receives Firebase Cloud Messaging pushes and turns their data fields into school notifications
 * through TampilanKabar.tampilkanBaru, filling in defaults for missing fields. It also registers
 * the device's FCM token with the school server. Registration happens when FCM issues a new token
 * or when daftarkanJikaPerlu is called. Each registration runs on its own thread as a JSON POST
 * authenticated with the WebView session cookie.
 */
package sch.almunawwir.ujian;

import android.content.Context;
import android.webkit.CookieManager;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class LayananFcm extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        // daftarkan does blocking network I/O, so it gets its own thread instead of running in the
        // callback.
        new Thread(() -> daftarkan(token)).start();
    }

    @Override
    public void onMessageReceived(RemoteMessage pesan) {
        // While MainActivity.UJIAN_BERLANGSUNG is set, the push is dropped rather than kept for
        // later.
        if (MainActivity.UJIAN_BERLANGSUNG) return;
        // A missing id is passed on as null, which tampilkanBaru rejects, so a push without an id
        // shows nothing.
        TampilanKabar.tampilkanBaru(this,
                pesan.getData().get("id"),
                str(pesan.getData().get("judul"), "Kabar sekolah"),
                str(pesan.getData().get("isi"), ""),
                str(pesan.getData().get("url"), "/notifikasi"));
    }

    /**
     * Treats null and empty alike: str(null, "x") and str("", "x") both give "x".
     */
    private static String str(String v, String cadangan) {
        return v == null || v.isEmpty() ? cadangan : v;
    }

    /** Pastikan token FCM terdaftar di server. */
    static void daftarkanJikaPerlu(Context konteks) {
        // getToken is asynchronous, and only a successful lookup leads to registration.
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token ->
                new Thread(() -> daftarkan(token)).start());
    }

    /** POST token FCM (beserta sesi login) ke server sekolah. */
    private static void daftarkan(String token) {
        try {
            String cookie = CookieManager.getInstance().getCookie("https://sekolah.example");
            // Without a login cookie the token cannot be tied to a user, so nothing is sent until
            // a later onNewToken or daftarkanJikaPerlu call.
            if (cookie == null || cookie.isEmpty() || token == null || token.isEmpty()) return;
            byte[] data = new JSONObject().put("token", token).toString().getBytes(StandardCharsets.UTF_8);
            HttpURLConnection koneksi = (HttpURLConnection) new URL(
                    "https://sekolah.example/api/aplikasi/fcm-token").openConnection();
            koneksi.setRequestMethod("POST");
            koneksi.setDoOutput(true);
            koneksi.setRequestProperty("Content-Type", "application/json");
            // The cookie copied from the WebView's CookieManager is what links this token to the
            // logged-in session.
            koneksi.setRequestProperty("Cookie", cookie);
            koneksi.setRequestProperty("User-Agent", "MyAlwisMobile/3.0");
            koneksi.setConnectTimeout(15_000);
            koneksi.setReadTimeout(15_000);
            try (OutputStream keluar = koneksi.getOutputStream()) {
                keluar.write(data);
            }
            // The status code is read only to make the request complete; its value is not checked.
            koneksi.getResponseCode(); // picu kirim
            koneksi.disconnect();
        } catch (Exception ignored) {
        }
    }
}
