/*
 * Checks, under Robolectric, that data pushes given to LayananFcm.onMessageReceived become
 * notifications, and how a kabar id decides whether one shows. Each test builds a RemoteMessage
 * from key/value pairs, then reads what the shadow NotificationManager holds: channel, title,
 * text, icon, and the PendingIntent that leads back to MainActivity with a "buka" path. Shown ids
 * are kept in the "kabar" SharedPreferences under "urutan-tampil", so a repeated id stays silent,
 * and at most 200 ids are kept. While MainActivity.UJIAN_BERLANGSUNG is true, a push posts nothing
 * and its id is not kept.
 */
package sch.almunawwir.ujian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** Push and display, with the exam rule. */
@RunWith(RobolectricTestRunner.class)
public class LayananFcmTest {
    private final Context konteks = RuntimeEnvironment.getApplication();
    /**
     * Built and created through Robolectric so the service has a Context when onMessageReceived
     * runs.
     */
    private final LayananFcm fcm = Robolectric.buildService(LayananFcm.class).create().get();
    private final ShadowNotificationManager notifikasi =
            shadowOf(konteks.getSystemService(NotificationManager.class));

    /**
     * Arguments alternate key, value; an odd count throws at kunciNilai[i + 1]. For example,
     * push("id", "p2") adds the single entry id=p2.
     */
    private void push(String... kunciNilai) {
        RemoteMessage.Builder pesan = new RemoteMessage.Builder("sekolah@fcm");
        for (int i = 0; i < kunciNilai.length; i += 2) pesan.addData(kunciNilai[i], kunciNilai[i + 1]);
        fcm.onMessageReceived(pesan.build());
    }

    @Test
    public void pushShowsKabarThatOpensItsUrl() {
        push("id", "p1", "judul", "Rapat wali", "isi", "Sabtu pukul 8", "url", "/kabar/p1");
        assertEquals(1, notifikasi.size());
        Notification n = notifikasi.getAllNotifications().get(0);
        assertEquals("kabar-sekolah-v2", n.getChannelId());
        assertEquals("Rapat wali", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Sabtu pukul 8", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_kabar, n.getSmallIcon().getResId());
        // getSavedIntent reads back the Intent inside contentIntent, so its target and extra are
        // checked without sending it.
        Intent tuju = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tuju.getComponent().getClassName());
        assertEquals("/kabar/p1", tuju.getStringExtra("buka"));
    }

    @Test
    public void pushWithoutFieldsFallsBackAndWithoutIdShowsNothing() {
        // Without "id", a title alone posts nothing.
        push("judul", "Tanpa id");
        assertEquals(0, notifikasi.size());
        // Only an id: the title falls back to "Kabar sekolah", the text to "", and the link to
        // "/notifikasi".
        push("id", "p2");
        Notification n = notifikasi.getAllNotifications().get(0);
        assertEquals("Kabar sekolah", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("/notifikasi", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("buka"));
    }

    @Test
    public void sameIdShowsOnceAndIsKeptAcrossRestarts() {
        push("id", "p3");
        // Clearing the shown notifications means a count of 0 afterwards can only come from the
        // second push being skipped.
        konteks.getSystemService(NotificationManager.class).cancelAll();
        push("id", "p3", "judul", "Lagi");
        assertEquals(0, notifikasi.size());
        // What a new start reads back.
        assertTrue(konteks.getSharedPreferences("kabar", Context.MODE_PRIVATE)
                .getString("urutan-tampil", "").contains("p3"));
    }

    @Test
    public void only200IdsAreKeptAndTheOldestGoes() {
        // Passes 201 ids, k1 to k201, straight to TampilanKabar. k1 is the oldest, so it is
        // dropped when k201 arrives. k2 to k201 then stay silent, while k1 shows again.
        for (int i = 1; i <= 201; i++) TampilanKabar.tampilkanBaru(konteks, "k" + i, "Kabar", "", "/");
        konteks.getSystemService(NotificationManager.class).cancelAll();
        for (int i = 2; i <= 201; i++) TampilanKabar.tampilkanBaru(konteks, "k" + i, "Kabar", "", "/");
        assertEquals(0, notifikasi.size());
        TampilanKabar.tampilkanBaru(konteks, "k1", "Kabar", "", "/");
        assertEquals(1, notifikasi.size());
    }

    @Test
    public void pushDuringExamIsDroppedUnrecordedAndShowsAfter() {
        // The dropped push must not record p4, because the same id has to show once the flag is
        // cleared.
        MainActivity.UJIAN_BERLANGSUNG = true;
        push("id", "p4");
        assertEquals(0, notifikasi.size());
        MainActivity.UJIAN_BERLANGSUNG = false;
        push("id", "p4");
        assertEquals(1, notifikasi.size());
    }
}
