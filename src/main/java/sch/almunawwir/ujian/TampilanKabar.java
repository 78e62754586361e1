/*
 * Posts each school notification at most once, identified by its id. tampilkanBaru loads the shown
 * ids from SharedPreferences. It prefers the newline-joined list and falls back to the string set
 * when the list is absent. If the id is new, tampilkanBaru posts the notification through
 * tampilkan and then saves the list, trimmed to the newest 200 ids. The method is synchronized, so
 * the FCM service and the polling job cannot interleave this read-check-write. A tap on a
 * notification opens MainActivity with the url in the "buka" extra.
 */
package sch.almunawwir.ujian;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

final class TampilanKabar {
    /**
     * A channel's sound and importance cannot be changed by the app after it is created, so
     * changing them requires a new channel id.
     */
    private static final String SALURAN = "kabar-sekolah-v2";
    private static final String PREF = "kabar";
    private static final String KUNCI_TAMPIL = "sudah-tampil";
    /** Shown ids, oldest first, one per line; older versions kept only the set above. */
    private static final String KUNCI_URUTAN = "urutan-tampil";
    private static final int SIMPAN_ID = 200;

    private TampilanKabar() {}

    /** Hanya kabar baru yang boleh bunyi; ID lama tersimpan supaya tidak tampil ulang. */
    static synchronized void tampilkanBaru(Context konteks, String id, String judul, String isi,
            String url) {
        // An id is required to detect repeats and to key the notification, so null or empty ids
        // are dropped.
        if (MainActivity.UJIAN_BERLANGSUNG || id == null || id.isEmpty()) return;
        SharedPreferences simpanan = konteks.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        String urutan = simpanan.getString(KUNCI_URUTAN, null);
        // LinkedHashSet keeps the stored order and removes duplicates; ids from the string set
        // come in no defined order.
        Set<String> pernahTampil = new LinkedHashSet<>(urutan != null
                ? Arrays.asList(TextUtils.split(urutan, "\n"))
                : simpanan.getStringSet(KUNCI_TAMPIL, new HashSet<>()));
        if (pernahTampil.contains(id)) return;

        // The notification is posted before the id is saved, and the saved list is the only record
        // used to suppress repeats.
        tampilkan(konteks, id, judul, isi, url);

        pernahTampil.add(id);
        List<String> daftar = new ArrayList<>(pernahTampil);
        // The new id was absent, so it is last and always kept. With 201 entries, the first one,
        // the oldest, is dropped.
        List<String> terakhir = daftar.size() > SIMPAN_ID
                ? daftar.subList(daftar.size() - SIMPAN_ID, daftar.size())
                : daftar;
        // apply() updates the in-memory preferences at once and writes to disk later, so the next
        // synchronized call already sees this id. The old string set is only read, never
        // rewritten.
        simpanan.edit().putString(KUNCI_URUTAN, TextUtils.join("\n", terakhir)).apply();
    }

    private static void tampilkan(Context konteks, String id, String judul, String isi, String url) {
        NotificationManager pengelola = (NotificationManager)
                konteks.getSystemService(Context.NOTIFICATION_SERVICE);
        if (pengelola == null) return;

        // Channels exist only from Android 8. Creating an existing channel again does not change
        // its sound or importance, so this runs safely on every notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_HIGH memaksa sistem membunyikan & memunculkan heads-up.
            NotificationChannel kanal = new NotificationChannel(SALURAN,
                    "Kabar sekolah", NotificationManager.IMPORTANCE_HIGH);
            kanal.setDescription("Pengumuman, pengingat, dan kabar dari sekolah");
            kanal.enableVibration(true);
            kanal.setVibrationPattern(new long[]{0, 250, 150, 250});
            kanal.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                    new AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .build());
            pengelola.createNotificationChannel(kanal);
        }

        Intent tuju = new Intent(konteks, MainActivity.class)
                .setAction(Intent.ACTION_VIEW)
                .putExtra("buka", url)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // Using id.hashCode() as the request code gives each id its own PendingIntent, so
        // FLAG_UPDATE_CURRENT does not overwrite another notification's url. Two ids with equal
        // hashes would share one.
        PendingIntent saat = PendingIntent.getActivity(konteks, id.hashCode(), tuju,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder pembuat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(konteks, SALURAN)
                : new Notification.Builder(konteks);
        // BigTextStyle shows the full isi when the notification is expanded; the plain content
        // text may be cut to one line.
        pembuat.setContentTitle(judul).setContentText(isi)
                .setStyle(new Notification.BigTextStyle().bigText(isi))
                .setSmallIcon(R.drawable.ic_kabar)
                .setAutoCancel(true)
                .setContentIntent(saat);
        pembuat.setColor(Color.rgb(15, 26, 69));
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Di bawah Android 8 tanpa ini notifikasi muncul senyap.
            pembuat.setPriority(Notification.PRIORITY_HIGH);
            pembuat.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
        }
        // The notification id matches the request code, so an id with the same hash replaces the
        // earlier notification instead of adding one.
        pengelola.notify(id.hashCode(), pembuat.build());
    }
}
