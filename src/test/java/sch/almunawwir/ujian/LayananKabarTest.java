package sch.almunawwir.ujian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.webkit.CookieManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNotificationManager;

import sekolah.ServerSekolah;

/** Background fetch and token, against the school-server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LayananKabarTest.UrutanTampil.class)
public class LayananKabarTest {
    /** Records the order of posted notifications. */
    @Implements(NotificationManager.class)
    public static class UrutanTampil extends ShadowNotificationManager {
        /**
         * Static because Robolectric makes the shadow instance, so tests read it through the
         * class. It is cleared in mulai before each test.
         */
        static final List<String> judul = new ArrayList<>();

        @Implementation
        protected void notify(String tag, int id, Notification n) {
            judul.add(n.extras.getString(Notification.EXTRA_TITLE));
            super.notify(tag, id, n);
        }
    }

    private final Context konteks = RuntimeEnvironment.getApplication();
    private ServerSekolah server;

    @Before
    public void mulai() throws Exception {
        UrutanTampil.judul.clear();
        // A fresh server per test starts with empty kabar, tokens and counter. Port 443 is fixed,
        // so berhenti must stop it, or the next test's bind would fail.
        server = new ServerSekolah();
    }

    @After
    public void berhenti() {
        server.berhenti();
    }

    private static void masuk() {
        // The server keys tokens by the whole Cookie header, which is why the token test looks up
        // "sesi=ab12".
        CookieManager.getInstance().setCookie("https://sekolah.example", "sesi=ab12");
    }

    private static JSONObject kabar(String id, String judul) throws Exception {
        return new JSONObject().put("id", id).put("judul", judul);
    }

    /** Runs the job as JobScheduler would and waits for jobFinished. */
    private LayananKabar jalankan() throws Exception {
        LayananKabar layanan = Robolectric.buildService(LayananKabar.class).create().get();
        // A true result means the work goes on in another thread. The loop then waits up to 200 ×
        // 50 ms = 10 s for jobFinished, and the job must not ask to be rescheduled.
        assertTrue(layanan.onStartJob(null));
        for (int i = 0; i < 200 && !shadowOf(layanan).getIsJobFinished(); i++) Thread.sleep(50);
        assertTrue(shadowOf(layanan).getIsJobFinished());
        assertFalse(shadowOf(layanan).getIsRescheduleNeeded());
        return layanan;
    }

    @Test
    public void fetchShowsKabarOlderFirstAndOnlyOnce() throws Exception {
        masuk();
        // tambahKabar inserts at index 0, so the server lists [Rapor, Libur]. The expected [Libur,
        // Rapor] means the job shows them oldest first.
        server.tambahKabar(kabar("k1", "Libur"));
        server.tambahKabar(kabar("k2", "Rapor"));
        jalankan();
        assertEquals(List.of("Libur", "Rapor"), UrutanTampil.judul);
        // The second run fetches again, making two requests, but the ids are already kept, so no
        // new title is posted.
        jalankan();
        assertEquals(2, UrutanTampil.judul.size());
        assertEquals(2, server.permintaan.get());
    }

    @Test
    public void fetchSkipsNonObjectsAndKabarWithoutId() throws Exception {
        masuk();
        server.tambahKabar(kabar("k1", "Libur"));
        // A bare string and an object without id are skipped, and the kabar around them still
        // show.
        server.tambahKabar("teks");
        server.tambahKabar(new JSONObject().put("judul", "Tanpa id"));
        server.tambahKabar(kabar("k2", "Rapor"));
        jalankan();
        assertEquals(List.of("Libur", "Rapor"), UrutanTampil.judul);
    }

    @Test
    public void scheduleTwiceLeavesOnePeriodicPersistedJob() {
        // Scheduling twice must replace the job, not add a second one. The job is id 71, every 15
        // min (900000 ms), on any network, and kept across reboots.
        LayananKabar.jadwalkan(konteks);
        LayananKabar.jadwalkan(konteks);
        List<JobInfo> jobs = konteks.getSystemService(JobScheduler.class).getAllPendingJobs();
        assertEquals(1, jobs.size());
        JobInfo job = jobs.get(0);
        assertEquals(71, job.getId());
        assertEquals(15 * 60 * 1000L, job.getIntervalMillis());
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.getNetworkType());
        assertTrue(job.isPersisted());
    }

    @Test
    public void newTokenReachesServerUnderItsCookie() throws Exception {
        masuk();
        Robolectric.buildService(LayananFcm.class).create().get().onNewToken("tok-1");
        // The upload is asynchronous, so the test polls up to 10 s until the server map gets an
        // entry.
        for (int i = 0; i < 200 && server.token.isEmpty(); i++) Thread.sleep(50);
        assertEquals("tok-1", server.token.get("sesi=ab12"));
    }

    @Test
    public void withoutCookieNothingReachesServer() throws Exception {
        server.tambahKabar(kabar("k1", "Libur"));
        // Without a cookie, the job still finishes without asking to be rescheduled. The 500 ms
        // sleep gives the token upload time. A count of 0 means not even a 401 was served, so
        // neither endpoint was called.
        jalankan();
        Robolectric.buildService(LayananFcm.class).create().get().onNewToken("tok-2");
        Thread.sleep(500);
        assertEquals(0, server.permintaan.get());
        assertTrue(UrutanTampil.judul.isEmpty());
    }
}
