package sch.almunawwir.ujian;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Situs sekolah dalam WebView; kabar dibuka lewat extra "buka".
 */
public class MainActivity extends Activity {
    /**
     * True while a page under /ujian shows: then no kabar shows. Read from background threads.
     */
    static volatile boolean UJIAN_BERLANGSUNG;
    private static final String SITUS = "https://sekolah.example";

    private WebView web;

    @Override
    protected void onCreate(Bundle keadaan) {
        super.onCreate(keadaan);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        // Any WebViewClient keeps the site's links inside the WebView.
        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView tampilan, String url, Bitmap ikon) {
                UJIAN_BERLANGSUNG = url.startsWith(SITUS + "/ujian");
            }
        });
        setContentView(web);
        buka(getIntent());

        LayananKabar.jadwalkan(this);
        LayananFcm.daftarkanJikaPerlu(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
        }
    }

    /** Kabar yang diketuk saat aplikasi terbuka (SINGLE_TOP). */
    @Override
    protected void onNewIntent(Intent maksud) {
        super.onNewIntent(maksud);
        buka(maksud);
    }

    private void buka(Intent maksud) {
        String jalur = maksud.getStringExtra("buka");
        web.loadUrl(SITUS + (jalur == null ? "/" : jalur));
    }
}
