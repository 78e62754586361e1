/*
 * Polls the school server for notifications in the background through a persisted, periodic
 * JobScheduler job. jadwalkan registers that job once under a fixed id. On each run, a worker
 * thread fetches the item list with the WebView session cookie and passes every entry to
 * TampilanKabar.tampilkanBaru, which drops ids already shown. A run does nothing while
 * MainActivity.UJIAN_BERLANGSUNG is set or when no cookie exists.
 */
package sch.almunawwir.ujian;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.webkit.CookieManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pengambilan kabar sekolah di latar secara berkala lewat JobScheduler.
 */
public class LayananKabar extends JobService {
    /**
     * The fixed id lets jadwalkan recognise its own job among the pending ones.
     */
    private static final int ID_TUGAS = 71;
    /** Jeda 15 menit antar pengambilan. */
    private static final long JEDA = 15 * 60 * 1000L;

    static void jadwalkan(Context konteks) {
        JobScheduler penjadwal = (JobScheduler) konteks.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (penjadwal == null) return;
        // schedule() with an existing id replaces that job, so returning early keeps the running
        // period from being reset.
        for (JobInfo sedang : penjadwal.getAllPendingJobs()) {
            if (sedang.getId() == ID_TUGAS) return; // sudah terjadwal, jangan ditumpuk
        }
        // setPersisted keeps the job across reboots, which requires the RECEIVE_BOOT_COMPLETED
        // permission.
        JobInfo.Builder rencana = new JobInfo.Builder(ID_TUGAS,
                new ComponentName(konteks, LayananKabar.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .setPeriodic(JEDA);
        try {
            penjadwal.schedule(rencana.build());
        } catch (Exception ignored) {
        }
    }

    @Override
    public boolean onStartJob(JobParameters param) {
        // onStartJob is called on the main thread, so the network fetch moves to a worker thread.
        // Returning true tells the system work continues until jobFinished.
        new Thread(() -> {
            try {
                ambil();
            } catch (Throwable ignored) {
                // Latar belakang tidak boleh menjatuhkan aplikasi.
            }
            // Passing false means this run is not retried; the periodic schedule still fires at
            // the next interval.
            jobFinished(param, false);
        }).start();
        return true;
    }

    private void ambil() throws Exception {
        if (MainActivity.UJIAN_BERLANGSUNG) return;
        String cookie = CookieManager.getInstance().getCookie("https://sekolah.example");
        if (cookie == null || cookie.isEmpty()) return;

        HttpURLConnection koneksi = (HttpURLConnection) new URL(
                "https://sekolah.example/api/aplikasi/notifikasi").openConnection();
        koneksi.setRequestProperty("Cookie", cookie);
        koneksi.setRequestProperty("User-Agent", "MyAlwisMobile/3.0");
        koneksi.setConnectTimeout(15_000);
        koneksi.setReadTimeout(20_000);
        // Any status other than 200, including a redirect to a login page, ends the run quietly.
        if (koneksi.getResponseCode() != 200) return;

        StringBuilder teks = new StringBuilder();
        try (BufferedReader baca = new BufferedReader(
                new InputStreamReader(koneksi.getInputStream(), "UTF-8"))) {
            String baris;
            while ((baris = baca.readLine()) != null) teks.append(baris);
        }

        // The response must be a JSON object with an "item" array; if the array is missing or
        // empty, the run ends.
        JSONArray daftar = new JSONObject(teks.toString()).optJSONArray("item");
        if (daftar == null || daftar.length() == 0) return;

        // Diproses dari elemen terakhir ke elemen pertama.
        for (int i = daftar.length() - 1; i >= 0; i--) {
            JSONObject kabar = daftar.optJSONObject(i);
            if (kabar == null) continue;
            // An entry without an id becomes "", which tampilkanBaru ignores.
            TampilanKabar.tampilkanBaru(this, kabar.optString("id", ""),
                    kabar.optString("judul", "Kabar sekolah"),
                    kabar.optString("isi", ""),
                    kabar.optString("url", "/notifikasi"));
        }
    }

    @Override
    public boolean onStopJob(JobParameters param) {
        // Returning true asks the system to reschedule a run that was stopped partway.
        return true;
    }
}
