/*
 * Starts MainActivity under Robolectric and checks the URLs its WebView loads, the fetch job it
 * schedules, and how page loads set the exam flag. Firebase is initialised before each test so
 * that onCreate runs with Firebase set up, as it would be on a device.
 */
package sch.almunawwir.ujian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.firebase.FirebaseApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Start and exam mode. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Context konteks = RuntimeEnvironment.getApplication();

    @Before
    public void mulaiFirebase() {
        // What the manifest's FirebaseInitProvider does on a device.
        FirebaseApp.initializeApp(konteks);
    }

    /**
     * setContentView(web) makes the WebView the first child of android.R.id.content.
     */
    private static WebView web(ActivityController<MainActivity> c) {
        return (WebView) ((ViewGroup) c.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void startShowsSiteAndSchedulesFetch() {
        // setup runs create, start and resume. With no "buka" extra, buka loads SITUS + "/". The
        // pending job id 71 comes from LayananKabar.jadwalkan in onCreate.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("https://sekolah.example/", shadowOf(web(c)).getLastLoadedUrl());
        assertEquals(71, konteks.getSystemService(JobScheduler.class).getAllPendingJobs().get(0).getId());
    }

    @Test
    public void bukaOpensKabarAtStartAndWhileOpen() {
        Intent kabar = new Intent(konteks, MainActivity.class).putExtra("buka", "/notifikasi");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, kabar).setup();
        assertEquals("https://sekolah.example/notifikasi", shadowOf(web(c)).getLastLoadedUrl());

        // newIntent goes through onNewIntent, which loads the new path into the same WebView.
        c.newIntent(new Intent(konteks, MainActivity.class).putExtra("buka", "/kabar/7"));
        assertEquals("https://sekolah.example/kabar/7", shadowOf(web(c)).getLastLoadedUrl());
    }

    @Test
    public void examPageSetsFlagAndOtherPageClearsIt() {
        WebView w = web(Robolectric.buildActivity(MainActivity.class).setup());
        // Calls the client's onPageStarted directly, as the WebView would. "/ujian/12" starts with
        // SITUS + "/ujian", so the flag is set, and "/nilai" clears it.
        shadowOf(w).getWebViewClient().onPageStarted(w, "https://sekolah.example/ujian/12", null);
        assertTrue(MainActivity.UJIAN_BERLANGSUNG);
        shadowOf(w).getWebViewClient().onPageStarted(w, "https://sekolah.example/nilai", null);
        assertFalse(MainActivity.UJIAN_BERLANGSUNG);
    }
}
