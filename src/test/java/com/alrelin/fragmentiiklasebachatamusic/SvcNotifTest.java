/*
 * Tests SvcNotif under Robolectric by driving it only with broadcasts and with the host actions in
 * Domacin. Before each test, the station server and the app are started, and a receiver sorts what
 * the service sends: status texts into statusi and stream-info intents into informacije. Tests
 * then send play or stop intents and move the main looper's clock forward. They check the
 * statuses, SvcNotif's static fields, notification 37, toasts, stream volume and started
 * activities. After each test, the service is destroyed and its player thread is awaited.
 */
package com.alrelin.fragmentiiklasebachatamusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;

import com.imt.dancemusic.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import radiostanica.StanicaServer;

@RunWith(RobolectricTestRunner.class)
public class SvcNotifTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Statuses are kept in arrival order, so a test can compare the whole sequence and not just
     * whether a status is present.
     */
    private final List<String> statusi = new CopyOnWriteArrayList<>();
    private final List<Intent> informacije = new CopyOnWriteArrayList<>();
    private final NotificationManager notifikacije = app.getSystemService(NotificationManager.class);
    private ServiceController<SvcNotif> servis;
    private ServerSocket tihiServer;

    @Before
    public void pokreni() throws Exception {
        Domacin.pokreniStanicu();
        servis = Domacin.pokreniAplikaciju();
        // The extra some_msg on "tralalajko" carries the status. Every "informacije_o_streamu"
        // intent is kept whole, so its stream_title can be read later.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("tralalajko")) statusi.add(intent.getStringExtra("some_msg"));
                else informacije.add(intent);
            }
        }, new IntentFilter("tralalajko") {{ addAction("informacije_o_streamu"); }});
    }

    @After
    public void zaustavi() throws Exception {
        // servis is null only when the test has already destroyed it itself, as
        // unistenServisSveGasi does, so it is not destroyed twice.
        if (servis != null) Domacin.unisti(servis);
        if (tihiServer != null) tihiServer.close();
    }

    /**
     * odakle goes out as pusten_iz_alarma. The tests use 0 for an ordinary play and 5 for the
     * alarm cases, where the service rings instead of showing a toast.
     */
    private void pusti(int id, int odakle) {
        app.sendBroadcast(new Intent(SvcNotif.ACT_PLAY_URL).putExtra("idStaniceZaPlay", id).putExtra("pusten_iz_alarma", odakle));
    }

    /**
     * Delegates to Domacin.cekaj, which idles the main looper every 20 ms for up to 5 s. A false
     * result means the status never came.
     */
    private boolean stigao(String status) throws InterruptedException {
        return Domacin.cekaj(() -> statusi.contains(status), 5000);
    }

    /** Adds a station with this stream to the list and returns its id. */
    private int dodajStanicu(String stream) {
        ContentValues red = new ContentValues();
        red.put("ime", "Proba");
        red.put("stream", stream);
        // No _id is given, so SQLite assigns the next rowid, one past the highest seeded id.
        // Because _id is an INTEGER PRIMARY KEY alias of the rowid, the value that insert returns
        // is the id that pusti must send.
        return (int) new DatabaseRadioStanica(app).getWritableDatabase().insert("stanice", null, red);
    }

    /** Plays a station whose server accepts, then sends nothing, and returns once it has accepted. */
    private void pustiTihuStanicu(int odakle) throws Exception {
        CountDownLatch prihvacen = new CountDownLatch(1);
        // Port 0 picks a free port, and the backlog of 1 is enough for the player's single
        // connection.
        tihiServer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            // After accepting, the thread blocks on read and never writes a response. The player's
            // connect therefore succeeds, but no headers or audio ever arrive.
            try (Socket s = tihiServer.accept()) {
                prihvacen.countDown();
                s.getInputStream().read();
            } catch (Exception e) {
            }
        }).start();
        pusti(dodajStanicu("http://localhost:" + tihiServer.getLocalPort() + "/"), odakle);
        // The order is the service's start status first, then proof that the player actually
        // reached this server. The short sleep gives the player's thread time to block before the
        // clock is moved.
        assertTrue(stigao("StanicaStartovana"));
        assertTrue(prihvacen.await(5, TimeUnit.SECONDS));
        Thread.sleep(200);
    }

    private void bezMreze() {
        // Each network reported by getAllNetworkInfo is marked disconnected, which is what makes
        // isOnline return false.
        for (NetworkInfo mreza : app.getSystemService(ConnectivityManager.class).getAllNetworkInfo())
            shadowOf(mreza).setConnectionStatus(false);
    }

    /**
     * Runs every task posted to the main looper whose delay falls within ms, so delayed timers
     * fire without real waiting.
     */
    private void idiNapred(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void pustaStanicuIzListe() throws Exception {
        pusti(0, 0);
        assertTrue(stigao("StanicaAktivna"));
        // Only these two statuses are allowed, and in this order: no stop or exception may come
        // between them.
        assertEquals(Arrays.asList("StanicaStartovana", "StanicaAktivna"), statusi);
        assertEquals(0, SvcNotif.idTrenutneStaniceIzServisa);
        assertTrue(SvcNotif.DaLiSvira());
        assertTrue(SvcNotif.vratiPlayStatusAudio());
    }

    @Test
    public void nepoznataStanicaNePustaNista() throws Exception {
        // Station 99 is not in the seeded list. The assertion expects the 500 ms wait to time out
        // with no status at all.
        pusti(99, 0);
        assertFalse(Domacin.cekaj(() -> !statusi.isEmpty(), 500));
    }

    @Test
    public void icyStanicaSvira() throws Exception {
        pusti(1, 0);
        assertTrue(stigao("StanicaAktivna"));
    }

    @Test
    public void informacijeOStrimuStizuDoNotifikacije() throws Exception {
        pusti(0, 0);
        // Waits for the in-stream title sent by StanicaServer. The display value and the
        // notification's station | title line must both show it.
        assertTrue(Domacin.cekaj(() -> informacije.stream().anyMatch(i -> StanicaServer.NASLOV.equals(i.getStringExtra("stream_title"))), 5000));
        assertEquals(StanicaServer.NASLOV, SvcNotif.vrednostZaPrikaz);
        assertEquals("Bachata Radio | " + StanicaServer.NASLOV, Domacin.tekstoviNotifikacije());
    }

    @Test
    public void prikazJeNaslovPaAdresaPaUntitled() {
        // Calls the callback directly on the test thread with no stream. A genre alone shows the
        // untitled text, but once an icy-url has arrived, the next genre update shows the URL
        // instead.
        servis.get().playerMetadata("icy-genre", "Bachata");
        assertEquals(app.getString(R.string.untitled), SvcNotif.vrednostZaPrikaz);
        servis.get().playerMetadata("icy-url", "http://localhost/");
        servis.get().playerMetadata("icy-genre", "Bachata");
        assertEquals("http://localhost/", SvcNotif.vrednostZaPrikaz);
    }

    @Test
    public void zaustavljanjeSklanjaNotifikacijuIStanicu() throws Exception {
        pusti(0, 0);
        assertTrue(stigao("StanicaAktivna"));
        app.sendBroadcast(new Intent(SvcNotif.ACT_STOP_PLAYER));
        assertTrue(stigao("StanicaZaustavljena"));
        // Stopping must remove notification 37 and reset the current id to -1 and the play status
        // to STOP.
        assertNull(shadowOf(notifikacije).getNotification(37));
        assertEquals(-1, SvcNotif.idTrenutneStaniceIzServisa);
        assertEquals(SvcNotif.PlayStatus.STOP, SvcNotif.vratiPlayStatus());
    }

    @Test
    public void odbijenStrimJaviGresku() throws Exception {
        ServerSocket zatvoren = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // The port is bound and then closed, so a connection to it is refused. The player's
        // exception must surface as a status and clear the current station.
        zatvoren.close();
        pusti(dodajStanicu("http://localhost:" + zatvoren.getLocalPort() + "/"), 0);
        assertTrue(stigao("Player exception"));
        assertEquals(-1, SvcNotif.idTrenutneStaniceIzServisa);
    }

    @Test
    public void bezZvukaTajmerZaustavljaPosle10s() throws Exception {
        pustiTihuStanicu(0);
        // The timer is expected at 10 000 ms. After 9 900 ms, only the start status may exist, and
        // the remaining 100 ms reach the stop.
        idiNapred(9900);
        assertEquals(Collections.singletonList("StanicaStartovana"), statusi);
        idiNapred(100);
        assertTrue(stigao("StanicaZaustavljena"));
    }

    @Test
    public void bezInternetaJaviPorukuIZaustavljenPosle500ms() throws Exception {
        bezMreze();
        assertFalse(servis.get().isOnline());
        pusti(0, 0);
        // Without internet, the toast appears at once and no status is sent. StanicaZaustavljena
        // follows only after 500 ms.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.nema_interneta), ShadowToast.getTextOfLatestToast());
        assertTrue(statusi.isEmpty());
        idiNapred(500);
        assertEquals(Collections.singletonList("StanicaZaustavljena"), statusi);
    }

    @Test
    public void alarmBezInternetaZvoniADijalogGaGasi() throws Exception {
        bezMreze();
        // As an alarm start, the same offline case plays the alarm ringtone and opens
        // DijalogAktivnost instead of the toast.
        pusti(0, 5);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(SvcNotif.ringtone.isPlaying());
        Intent dijalog = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<DijalogAktivnost> kontroler = Robolectric.buildActivity(DijalogAktivnost.class, dijalog).setup();
        ((ViewGroup) kontroler.get().findViewById(android.R.id.content)).getChildAt(0).performClick();
        assertFalse(SvcNotif.ringtone.isPlaying());
        assertTrue(kontroler.get().isFinishing());
    }

    @Test
    public void tihAlarmPosle4sZvoni() throws Exception {
        pustiTihuStanicu(5);
        // For an alarm start on a silent station, the dialog and ringtone must wait until the 4
        // 000 ms mark: 3 900 ms show nothing, and 100 ms more start them.
        idiNapred(3900);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        idiNapred(100);
        assertEquals(DijalogAktivnost.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(SvcNotif.ringtone.isPlaying());
    }

    @Test(timeout = 20000)
    public void pozivUtisavaMuzikuAPosleJePojacava() throws Exception {
        AudioManager zvuk = app.getSystemService(AudioManager.class);
        zvuk.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        pusti(0, 0);
        assertTrue(stigao("StanicaAktivna"));
        TelephonyManager telefon = app.getSystemService(TelephonyManager.class);
        shadowOf(telefon).setCallState(TelephonyManager.CALL_STATE_RINGING);
        // Both ringing and off-hook keep music at 0. After the call ends, the volume returns to
        // the saved 3 within 1 000 ms of looper time.
        assertEquals(0, zvuk.getStreamVolume(AudioManager.STREAM_MUSIC));
        shadowOf(telefon).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertEquals(0, zvuk.getStreamVolume(AudioManager.STREAM_MUSIC));
        shadowOf(telefon).setCallState(TelephonyManager.CALL_STATE_IDLE);
        idiNapred(1000);
        assertEquals(3, zvuk.getStreamVolume(AudioManager.STREAM_MUSIC));
        // A system limit below the saved volume ends the ramp at the limit, well before the timeout.
        shadowOf(telefon).setCallState(TelephonyManager.CALL_STATE_RINGING);
        // The maximum is lowered while the volume is still muted, so the ramp that follows starts
        // below a saved level it can no longer reach.
        shadowOf(zvuk).setStreamMaxVolume(2);
        shadowOf(telefon).setCallState(TelephonyManager.CALL_STATE_IDLE);
        long pocetak = System.nanoTime();
        idiNapred(1000);
        assertTrue(System.nanoTime() - pocetak < TimeUnit.SECONDS.toNanos(10));
        assertEquals(2, zvuk.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void notifikacijaUPrvomPlanu() throws Exception {
        app.sendBroadcast(new Intent(SvcNotif.ACT_show_NOTIF));
        shadowOf(Looper.getMainLooper()).idle();
        // The foreground notification shown on request carries the text "Ready..".
        assertEquals("Ready..", shadowOf(servis.get()).getLastForegroundNotification().extras.getString("android.text"));
        app.sendBroadcast(new Intent(SvcNotif.ACT_TEXT).putExtra("TEXT1", "Naslov").putExtra("TEXT2", "Tekst"));
        shadowOf(Looper.getMainLooper()).idle();
        // ACT_TEXT replaces notification 37's title and text with TEXT1 and TEXT2.
        assertEquals("Naslov", shadowOf(notifikacije).getNotification(37).extras.getString("android.title"));
        assertEquals("Tekst", shadowOf(notifikacije).getNotification(37).extras.getString("android.text"));
        app.sendBroadcast(new Intent(SvcNotif.ACT_hide_NOTIF));
        // Both broadcasts are delivered in order at the next idle, so the hide comes first and the
        // text update must not bring the notification back.
        app.sendBroadcast(new Intent(SvcNotif.ACT_TEXT).putExtra("TEXT1", "Naslov").putExtra("TEXT2", "Tekst"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(notifikacije).getNotification(37));
    }

    @Test
    public void vezivanjeDajeServis() {
        // onBind returns a LocalBinder whose getService is this same service instance.
        assertSame(servis.get(), ((SvcNotif.LocalBinder) servis.get().onBind(new Intent(app, SvcNotif.class))).getService());
    }

    @Test
    public void glavnaPokreceServis() {
        // A fresh launch of Glavna is enough to request SvcNotif.
        Robolectric.buildActivity(Glavna.class).setup();
        assertEquals(SvcNotif.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void unistenServisSveGasi() throws Exception {
        pusti(0, 0);
        assertTrue(stigao("StanicaAktivna"));
        // Setting servis to null keeps zaustavi from destroying the service a second time.
        servis.destroy();
        servis = null;
        assertTrue(stigao("StanicaZaustavljena"));
        assertNull(shadowOf(notifikacije).getNotification(37));
        AudioManager zvuk = app.getSystemService(AudioManager.class);
        zvuk.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING);
        // After destroy, a ringing call no longer lowers the music volume.
        assertEquals(3, zvuk.getStreamVolume(AudioManager.STREAM_MUSIC));
        statusi.clear();
        pusti(0, 0);
        // A play request gets no status once the service is gone.
        assertFalse(Domacin.cekaj(() -> !statusi.isEmpty(), 500));
    }
}
