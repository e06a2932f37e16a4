/*
 * Runs a radio-stream playback service that takes control broadcasts, plays a station's stream
 * through a MultiPlayer, and reports progress through broadcasts and notifications. An
 * ACT_PLAY_URL broadcast looks up the station's stream URL in DatabaseRadioStanica and checks
 * connectivity. It then starts the stream, or plays a local alarm tone if the request came from an
 * alarm, or reports a stop. The player calls back into the PlayerCallback methods, which update
 * public static state (playStatus, the sound flag, vrednostZaPrikaz) and send "tralalajko"
 * broadcasts carrying a status message. A call-state listener mutes the music stream during calls
 * and ramps it back up afterwards, and onCreate must run first because it builds the player,
 * notification and listeners everything else uses.
 */
package com.alrelin.fragmentiiklasebachatamusic;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.imt.dancemusic.R;
import com.spoledge.aacdecoder.IcyURLStreamHandler;
import com.spoledge.aacdecoder.MultiPlayer;
import com.spoledge.aacdecoder.PlayerCallback;

import java.net.URL;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

/**
 * Also serves as the MultiPlayer's callback, so playback events arrive on this instance's methods
 * and share its fields with the receiver.
 */
public class SvcNotif extends Service implements PlayerCallback {

    /**
     * Action strings registered in onCreate. The receiver acts on show, hide, text, play and stop,
     * and the notification's Stop button sends ACT_STOP_PLAYER.
     */
    public static final String ACT_hide_NOTIF =
            "com.nimaxy.dubstepmusicfree.hideNOTIFICATION";
    public static final String ACT_show_NOTIF =
            "com.nimaxy.dubstepmusicfree.showNOTIFICATION";
    public static final String ACT_TEXT =
            "com.nimaxy.dubstepmusicfree.showTEXT";
    public static final String ACT_showALARM_NOTIF =
            "com.nimaxy.dubstepmusicfree.showALARMNOTIFICATION";
    public static final String ACT_STOP_PLAYER =
            "com.nimaxy.dubstepmusicfree.ACT_STOP_PLAYER";
    public static final String ACT_PLAY_URL =
            "com.nimaxy.dubstepmusicfree.ACT_PLAY_URL";
    public static final String ALARM_NO_STREAM =
            "com.nimaxy.dubstepmusicfree.ALARM_NO_STREAM";
    public static final String TEST_STREAM =
            "com.nimaxy.dubstepmusicfree.TEST_STREAM";
    public static final String setujIndikatorZaAlarm = "com.nimaxy.dubstepmusicfree.setujIndikatorZaAlarm";
    public static final String PODESI_DUGME = "com.nimaxy.dubstepmusicfree.PODESI_DUGME";
    public static final boolean DEBUG = false;
    /**
     * Handed out by onBind, so bound clients get this same instance through
     * LocalBinder.getService.
     */
    private final IBinder mBinder = new LocalBinder();
    //iz playera
    public static volatile boolean mojaKontrolnaPromenljivaDaLiImaZvuka;
    /**
     * Context: this service Context.
     */
    private Context mContext;
    private SharedPreferences mPreferences = null;
    /**
     * Displayed notification.
     */
    private Notification mNotification = null;
    // Unique Identification Number for the Notification.
    // We use it on Notification start, and to cancel it.
    private static final int ID_NOTIFIKACIJE = 37;
    /**
     * Used to cancel the notification id and to post notifikacija when metadata has changed.
     */
    private NotificationManager mNM;
    private static timerKlasa tk;
    // sluzice za ponovno pusatnje ugrsene stranice
    public static int idTrenutneStaniceIzServisa = -1;
    /**
     * Station name shown in the custom notification; starts as the app name and is replaced by the
     * database name in playerPCMFeedBuffer.
     */
    String ime_stanice;
    /**
     * Text for display: "-----" after any stop or exception, otherwise the title, URL or
     * "untitled" chosen in playerMetadata.
     */
    public static String vrednostZaPrikaz = "-----";
    /**
     * Id of the last requested station. Unlike idTrenutneStaniceIzServisa it is not reset to -1 on
     * stop, so playerPCMFeedBuffer can still look up its name.
     */
    public static int prethodnopustena = -1;
    /**
     * Built once in onCreate; notifikacija is built from it.
     */
    public static NotificationCompat.Builder mojBuilder;
    /**
     * Becomes true once updateNotification has posted, and false after hideNotification or
     * onDestroy.
     */
    public static boolean showing;
    SvcNotif servis;
    /**
     * Custom-layout notification. playerMetadata edits its RemoteViews and playerPCMFeedBuffer
     * posts it.
     */
    public Notification notifikacija;
    public static String[][] stationInfo;
    private MultiPlayer uniPlayer;
    private Handler uiHandler;
    public static Ringtone ringtone;
    /**
     * True while the current play request came from an alarm (extra value 5). It makes PlayStart
     * skip the timer and selects the local-tone fallback.
     */
    public boolean prekoAlarma = false;
    /**
     * Set by playerMetadata and consumed by the next playerPCMFeedBuffer call, so each metadata
     * change is posted once. Stop and exception clear it.
     */
    public boolean trebaPrikazati = false;
    /**
     * Of these values, the shown code assigns only PLAY (playerStarted) and STOP (playerStopped).
     */
    enum PlayStatus {
        PLAY,
        STOP,
        PAUSE,
        PREPARING,
    }
    /**
     * Null until the first player callback; DaLiSvira returns false in that case.
     */
    public static PlayStatus playStatus;
    /**
     * Last isPlaying value reported by playerPCMFeedBuffer.
     */
    public static boolean playStatusAudio;
    /**
     * Metadata of the current stream, cleared by PlayStart and filled by playerMetadata.
     */
    String stream_title = "";
    String stream_url = "";
    String stream_zanr = "";
    private static final String TAG = "MusicService";
    /**
     * Record whether sound was playing at ringing or off-hook, which decides whether the volume is
     * restored when the call returns to idle.
     */
    public static boolean svirao_pa_pozvan;
    public static boolean svirao_offhook;
    public static int curVolume_OFFHOOK;
    private AudioManager AudioMojManager;
    /**
     * Volume to restore after a call. It is read in onCreate and again on ringing, and
     * postepenoPojacavaj may raise it to curVolume_OFFHOOK.
     */
    public int curVolume;
    public int maksimalnaJacina;
    /**
     * Sets up audio, notification, player, broadcast receiver, call listener and the ICY URL
     * handler, in the order later callbacks rely on.
     */
    @Override
    public void onCreate() {

        // Captures the starting music volume so a call that skips the ringing state still has a
        // restore target.
        AudioMojManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        curVolume = AudioMojManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        maksimalnaJacina = AudioMojManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        Log.i("poziv", "Maksimalna jacina zvuka-->" + maksimalnaJacina);
        servis = this;
        ime_stanice = getResources().getString(R.string.app_name);
        tk = new timerKlasa(servis);
        mNM = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; both builders here use the "main"
        // channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("main", "Main", NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("Main app channel");
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            channel.enableVibration(true);
            channel.setVibrationPattern(new long[] { 100L, 200L, 300L, 400L, 500L, 400L, 300L, 200L, 400L });
            mNM.createNotificationChannel(channel);
        }
        mojBuilder = new NotificationCompat.Builder(this).setContentTitle("")
                .setChannelId("main")
                .setContentText("")
                .setSmallIcon(R.drawable.ic_notif);
        notifikacija = mojBuilder.build();
        Intent intent = new Intent(this.getApplicationContext(), Glavna.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0, so tapping
        // opens Glavna with the current flags.
        PendingIntent pendingIntent = PendingIntent.getActivity(this.getApplicationContext(), 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        notifikacija.contentIntent = pendingIntent;
        // The layout's ime_stanice and info_stanice views are filled later by playerMetadata and
        // playerPCMFeedBuffer.
        RemoteViews contentView = new RemoteViews(this.getApplicationContext().getPackageName(), R.layout.notifikacija_za_radio);
        notifikacija.contentView = contentView;

        // Starts with no sound so the first PCM buffer of the first stream sends the
        // "StanicaAktivna" broadcast.
        mojaKontrolnaPromenljivaDaLiImaZvuka = false;
        if (uniPlayer == null) {
           uniPlayer = new MultiPlayer(this, 1000, 500);
        }
        Log.i(TAG, "++OnCreate++");
        mContext = getApplicationContext();
        mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        stationInfo = new String[2][30];

        IntentFilter filter = new IntentFilter();

        filter.addAction(ACT_hide_NOTIF);
        filter.addAction(ACT_show_NOTIF);
        filter.addAction(ACT_TEXT);
        filter.addAction(ACT_showALARM_NOTIF);
        filter.addAction(ACT_PLAY_URL);
        filter.addAction(ACT_STOP_PLAYER);
        filter.addAction(ALARM_NO_STREAM);
        filter.addAction(TEST_STREAM);
        filter.addAction(PODESI_DUGME);
        filter.addAction(setujIndikatorZaAlarm);
        // Registered as not exported, so only this app's broadcasts arrive; the Stop action sets
        // its package so it still reaches here.
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        callStateListener = new CallStateListener();
        tm = (TelephonyManager) getApplicationContext().getSystemService(TELEPHONY_SERVICE);
        // Call-state changes go to CallStateListener until onDestroy switches it to LISTEN_NONE.
        tm.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        try {
            // Java allows the URL stream handler factory to be set only once per process. A second
            // call throws an Error, which the Throwable catch logs. Returning null for non-icy
            // protocols keeps the default handlers.
            URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
                @Override
                public URLStreamHandler createURLStreamHandler(String protocol) {
                    Log.d("oncreate", "Asking for stream handler for protocol: '" + protocol + "'");
                    if ("icy".equals(protocol)) return new IcyURLStreamHandler();
                    return null;
                }
            });
        } catch (Throwable t) {
            Log.w("oncreate", "Cannot set the ICY URLStreamHandler - maybe already set ? - " + t);
        }
    }
    /**
     * Runs on the main thread and dispatches on the action string. Play requests call PlayStart
     * directly from here.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i("Svc-rec IZ SERVISA", action);
            if (action.equals(ACT_show_NOTIF))
            {
                showNotification(ime_stanice, "", "");
            }
            else if (action.equals(ACT_hide_NOTIF))
            {
                hideNotification();
            }
            else if (action.equals(ACT_TEXT))
            {
                // TEXT1 becomes the notification title and TEXT2 its description line.
                String info_stanice = intent.getStringExtra("TEXT1");
                String naziv_stanice = intent.getStringExtra("TEXT2");
                updateNotification(info_stanice, "", naziv_stanice);
            }
            else if (action.equals(ACT_showALARM_NOTIF))
            {
                intent.getIntExtra("BrZvuka", -1);
            }
            else if (action.equals(ACT_PLAY_URL))
            {
                // A missing station id defaults to 0, and the extra "pusten_iz_alarma" equal to 5
                // marks an alarm-triggered play.
                int idStaniceZaPlay = intent.getIntExtra("idStaniceZaPlay", 0);
                prekoAlarma = false;
                int pustenIzAlarma = intent.getIntExtra("pusten_iz_alarma", 0);
                if (pustenIzAlarma == 5) {
                    prekoAlarma = true;
                    Log.i("testiranje", "----------> Pozvan preko alarma play");
                }

                DatabaseRadioStanica db = new DatabaseRadioStanica(getApplicationContext());
                // The station row supplies the stream URL. An empty URL skips playback, yet the
                // two id fields below are still updated.
                String streamUrl = db.vratiStanicuSaId_ijem(idStaniceZaPlay).STREAM;

                db.close();
                prethodnopustena = idStaniceZaPlay;
                idTrenutneStaniceIzServisa = idStaniceZaPlay;
                Log.i("provera_servisa", "----------------------->pozvao servis");

                if (!"".equals(streamUrl))
                {
                    try {
                            if (isOnline()) {
                                PlayStart(streamUrl);
                            }
                            else {
                                if (prekoAlarma){
                                    PlayAlarmLocal();
                                    prekoAlarma = false;
                                }
                                else {
                                    // When offline outside an alarm, the player is stopped at once
                                    // and the "StanicaZaustavljena" broadcast follows 500 ms later
                                    // on this thread's looper.
                                    Handler handler = new Handler();
                                    Runnable r = new Runnable() {
                                        public void run() {
                                            posaljiBroadcast();
                                        }
                                    };
                                    handler.postDelayed(r, 500);
                                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.nema_interneta), Toast.LENGTH_SHORT).show();
                                    zaustaviPlayer();
                                }
                            }
                    // Records the requested URL even when offline, since it runs after the online
                    // check in both branches.
                    lastUrl =  streamUrl;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }


            }
            else if (action.equals(ACT_STOP_PLAYER))
            {
                zaustaviPlayer();
            }
        }
    };
    public String lastUrl = "";
    public CallStateListener callStateListener;
    public TelephonyManager tm;
    /**
     * Saves and mutes the music volume when a call rings or goes off-hook, and ramps it back on
     * idle if sound had been playing.
     */
    private class CallStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    Log.e("MPR", "Its Idle, da li je svirao poziv:offhook:" + svirao_offhook + ":" + svirao_offhook);
                    // Only restores if sound was playing at ringing or off-hook; a call during
                    // silence leaves the volume muted at 0.
                    if (svirao_pa_pozvan || svirao_offhook)
                    {
                        Log.e("POJACAVAJ!!!!!!!!!", "idStanice" + prethodnopustena);
                        {
                            Handler handler = new Handler();
                            Runnable r = new Runnable() {
                                public void run() {
                                    postepenoPojacavaj();
                                }
                            };
                            // Waits one second after idle, then runs the stepwise ramp on this
                            // thread's looper.
                            handler.postDelayed(r, 1000);

                        }
                        Log.i("poziv", "un_mutira");
                    }
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    Log.e("MPR", "Its OffHook");
                    Log.e("MPR", "DaLiImaZvuka" + mojaKontrolnaPromenljivaDaLiImaZvuka);
                    if (mojaKontrolnaPromenljivaDaLiImaZvuka) {
                        svirao_offhook = true;
                    } else {
                        svirao_offhook = false;
                    }
                    try {
                        // Saves the volume before muting; flag 0 sets it without showing system
                        // volume UI.
                        curVolume_OFFHOOK = AudioMojManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                        AudioMojManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                        Log.i("poziv", "mutira");
                    } catch (Exception e) {
                    }
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    Log.e("MPR", "DaLiImaZvuka" + mojaKontrolnaPromenljivaDaLiImaZvuka);
                    if (mojaKontrolnaPromenljivaDaLiImaZvuka) {
                        svirao_pa_pozvan = true;
                    } else {
                        svirao_pa_pozvan = false;
                    }
                    try {
                        // Ringing saves into curVolume instead of curVolume_OFFHOOK, so an
                        // incoming call that rings then goes off-hook keeps the pre-ring volume
                        // here.
                        curVolume = AudioMojManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                        AudioMojManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                        Log.i("poziv", "mutira");
                    } catch (Exception e) {

                    }
                    break;
            }
        }
    }


    /**
     * START_STICKY asks the system to recreate the service after it is killed; the start intent
     * itself is only logged.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("LocalService", "Received start id " + startId + ": " + intent);
        return Service.START_STICKY;
    }

    /**
     * Clears the notification, unregisters both listeners and stops playback; the receiver and
     * listener must have been registered in onCreate.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Make sure our notification is gone.
        showing = false;
        mNM.cancel(ID_NOTIFIKACIJE);
        unregisterReceiver(receiver);
        tm.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
        zaustaviPlayer();
    }

    /**
     * Creates a placeholder mNotification so updateNotification's null check passes, then posts
     * the default texts.
     */
    public void showNotification(String ime_stanice, String naziv_tekuce_emisije, String naziv_normalizovan) {

        Log.i("svcNOTIF", "SowNotif");
        CharSequence text = getText(R.string.app_name);
        Log.i("svcNOTIFALARM", "SowNotif");
        // Set the icon, scrolling text and timestamp
        mNotification = new Notification(R.drawable.ic_notif, text,
                System.currentTimeMillis());

        updateNotification();

    }

    /**
     * stopForeground(true) removes the foreground notification. With mNotification null, later
     * ACT_TEXT updates do nothing until it is shown again.
     */
    public void hideNotification() {
        showing = false;
        stopForeground(true);
        mNotification = null;
        Log.i("Svc-rec", "Mnotif=null");
    }

    /**
     * Default texts: app name as title, empty show name, "Ready.." as description.
     */
    public void updateNotification() {
        updateNotification(getResources().getString(R.string.app_name), "", "Ready..");
    }

    /**
     * No-op while mNotification is null. Otherwise it builds a fresh notification, posts it and
     * makes the service foreground under the same id.
     */
    public void updateNotification(String ime_stanice, String naziv_tekuce_emisije, String opisStanice) {
        if (mNotification != null) {
            final NotificationManager notification_manager =
                    (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            PendingIntent contentIntent = null;
            // The existing content intent is reused when the notification already has one.
            if (mNotification.contentIntent == null) {
                contentIntent = PendingIntent.getActivity(
                        mContext,
                        0,
                        new Intent(mContext, Glavna.class).addFlags(
                                Intent.FLAG_ACTIVITY_SINGLE_TOP),
                        PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                contentIntent = mNotification.contentIntent;
            }
            // Appends the show name only when non-empty: description "Jazz" with show "Live" gives
            // "Jazz - Live", and with show "" gives "Jazz".
            String text = opisStanice +
                    (naziv_tekuce_emisije.length() > 0 ? " - " + naziv_tekuce_emisije : "");

            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this);
            mBuilder.setContentIntent(contentIntent)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(ime_stanice)
                    .setTicker(ime_stanice)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(false)
                    .addAction(R.drawable.stop, "Stop", PendingIntent.getBroadcast(mContext, 0,
                            new Intent(ACT_STOP_PLAYER).setPackage(getPackageName()),
                            PendingIntent.FLAG_UPDATE_CURRENT))
                    .setChannelId("main")
                    .setContentText(text);
            Notification notification = mBuilder.build();
            // Posting and startForeground use the same id, so one notification is shown and later
            // posts replace it.
            notification_manager.notify(ID_NOTIFIKACIJE, notification);
            startForeground(ID_NOTIFIKACIJE, notification);
            showing = true;
            Log.e("notif", ime_stanice + opisStanice);
        }
    }
    public void PosaljiPocetniBroadcast(){
    }
    @Override
    public IBinder onBind(Intent arg0) {
        return mBinder;
    }
    /**
     * Falls back from alarm to notification to ringtone sound, stops any tone already playing, and
     * opens DijalogAktivnost. NEW_TASK is needed because it starts from a service context.
     */
    private void PlayAlarmLocal(){

        Uri ringtone_URI = RingtoneManager
                .getDefaultUri(RingtoneManager.TYPE_ALARM);
        if (ringtone_URI == null) {
            ringtone_URI = RingtoneManager
                    .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            if (ringtone_URI == null)
                ringtone_URI = RingtoneManager
                        .getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        }
        if (ringtone != null)
            ringtone.stop();
        ringtone = RingtoneManager.getRingtone(
                getApplicationContext(), ringtone_URI);
        if (ringtone != null) {
            ringtone.play();
            Intent i = new Intent(getApplicationContext(), DijalogAktivnost.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        }
    }
    /*
     * Start the MultiPlayer with given URL.
     *
     * @param url
     */
    private void PlayStart(String url) {
        // Blocks the calling thread for at least one second, and keeps blocking in one-second
        // steps for as long as the sound flag stays true. Only playerStopped or playerException
        // clear the flag and end the loop. An interrupt returns without starting the new URL.
        timerStop = false;
        // Stops the old stream first so the wait loop below can see the sound flag go false.
        zaustaviPlayer();
        // wait until the previous stream stops producing sound
        do {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
                return;
            }
            Log.i("poruka", "--------------------------->zaglavljuje");
        } while (mojaKontrolnaPromenljivaDaLiImaZvuka);

        if (uniPlayer == null) {
            uniPlayer = new MultiPlayer(this, 1000, 500);
        }
        stream_title = "";
        stream_url = "";
        stream_zanr = "";
        // playAsync returns at once; started, buffer, metadata, stop and exception events arrive
        // later through the callbacks.
        uniPlayer.playAsync(url);
        // Cleared again so the first buffer of the new stream sends "StanicaAktivna".
        mojaKontrolnaPromenljivaDaLiImaZvuka = false;
        Intent myIntent = new Intent("tralalajko")
                .putExtra("some_msg", "StanicaStartovana");
        Log.i("poruka", "Iz servisa------------->stanica je startovana");
        try {
            // The timer is started only for non-alarm requests. The buffer, stop and exception
            // callbacks each call ugasiTimer.
            if (!prekoAlarma)
                tk.pokreniTimer(10);
            servis.sendBroadcast(myIntent);
        } catch (Exception e) {
        }

        // For alarms, if no PCM buffer has arrived within 4000 ms the local alarm tone plays. For
        // example, a stream that never buffers gets the tone at about 4 s.
        if (prekoAlarma)
        {
            Handler handler = new Handler();
            Runnable r = new Runnable() {
                public void run() {
                    if (!mojaKontrolnaPromenljivaDaLiImaZvuka) {
                        Log.i("testiranje", "---------->Poziva play alarm local");
                        PlayAlarmLocal();
                        prekoAlarma = false;
                    }
                }
            };
            handler.postDelayed(r, 4000);
        }
    }

    @Override
    public void playerAudioTrackCreated(AudioTrack audioTrack) {
    }

    /**
     * Only this callback sets PLAY, so DaLiSvira turns true when the player reports a start.
     */
    @Override
    public void playerStarted() {
        Log.e("PLAYER", "started");
        playStatus = PlayStatus.PLAY;
    }

    /**
     * The first buffer while the flag is false sends "StanicaAktivna" and calls ugasiTimer.
     * Setting the flag afterwards stops later buffers from repeating this, and PlayStart's wait
     * loop keys on the same flag.
     */
    @Override
    public void playerPCMFeedBuffer(boolean isPlaying, int audioBufferSizeMs, int audioBufferCapacityMs) {
        playStatusAudio = isPlaying;
        Log.i("provera", "playerPCMFeedBuffer");
        if (!mojaKontrolnaPromenljivaDaLiImaZvuka) {
            Log.i("poruka", "poruka je poslata da je player pusten");
            Intent myIntent = new Intent("tralalajko")
                    .putExtra("some_msg", "StanicaAktivna");
            tk.ugasiTimer();
            servis.sendBroadcast(myIntent);
        }
        mojaKontrolnaPromenljivaDaLiImaZvuka = true;

        // Posts pending metadata once: loads the station name for prethodnopustena, posts
        // notifikacija under the shared id, and broadcasts the stream fields as
        // "informacije_o_streamu".
        if (trebaPrikazati)
        {
            trebaPrikazati = false;
            DatabaseRadioStanica db = new DatabaseRadioStanica(servis.getApplicationContext());
            ime_stanice = db.vratiStanicuSaId_ijem(prethodnopustena).IME;
            db.close();
            notifikacija.tickerText = getResources().getString(R.string.app_name);
            notifikacija.contentView.setTextViewText(R.id.ime_stanice, ime_stanice);
            Log.i("testiranje", "updateuje tekst");
            mNM.notify(ID_NOTIFIKACIJE, notifikacija);
            Intent informacijeOStreamuIntent = new Intent();
            informacijeOStreamuIntent.putExtra("stream_title", stream_title);
            informacijeOStreamuIntent.putExtra("stream_url", stream_url);
            informacijeOStreamuIntent.putExtra("stream_zanr", stream_zanr);
            informacijeOStreamuIntent.setAction("informacije_o_streamu");
            mContext.sendBroadcast(informacijeOStreamuIntent);
            Log.i("testiranje", "prosao je ovde---------> zove prikaziNotifikaciju");
        }
    }

    private boolean timerStop = false;


    /**
     * Resets playback state, removes the notification and reports "StanicaZaustavljena". It clears
     * the sound flag, which ends PlayStart's wait loop.
     */
    @Override
    public void playerStopped(int perf) {
        tk.ugasiTimer();
        trebaPrikazati = false;
        skloniNotifikaciju();
        Log.i("testiranje", "prosao je ovde---------> zove ugasiNotifikaciju");
        Log.i("poruka", "iz callback-a salje da je zaustavljen");
        {
            Log.e("PLAYER", "stopped");
            playStatus = PlayStatus.STOP;
            idTrenutneStaniceIzServisa = -1;
            mojaKontrolnaPromenljivaDaLiImaZvuka = false;
            vrednostZaPrikaz = "-----";
            Intent myIntent = new Intent("tralalajko")
                    .putExtra("some_msg", "StanicaZaustavljena");
            servis.sendBroadcast(myIntent);
            Log.i("poruka", "poruka je poslata da je player zaustavljen");
        }
    }

    /**
     * Resets the same fields as playerStopped but reports "Player exception" and leaves playStatus
     * unchanged.
     */
    @Override
    public void playerException(Throwable t) {
        vrednostZaPrikaz = "-----";
        Intent myIntent = new Intent("tralalajko")
                .putExtra("some_msg", "Player exception");
        servis.sendBroadcast(myIntent);
        idTrenutneStaniceIzServisa = -1;
        mojaKontrolnaPromenljivaDaLiImaZvuka = false;
        tk.ugasiTimer();
        trebaPrikazati = false;
        skloniNotifikaciju();
        Log.i("poruka", "poruka je poslata da je player bacio izuzetak");

    }

    @Override
    public void playerMetadata(String key, String value) {
        // Each key fills its own field. PlayStart resets the three fields for each new stream.
        if ("StreamTitle".equals(key) || "icy-name".equals(key) || "icy-description".equals(key)) {
            stream_title = value;
        } else if ("StreamUrl".equals(key) || "icy-url".equals(key)) {
            stream_url = value;
        } else if ("icy-genre".equals(key)) {
            stream_zanr = value;
        } else {
            Log.i("informacije", "nema informacija");
        }

        // Display priority is title, then URL, then the "untitled" string. Until a title or URL has
        // arrived, the display therefore shows "untitled".
        if (!stream_title.equals("")) {
            vrednostZaPrikaz = stream_title;
        } else if (!stream_url.equals("")) {
            vrednostZaPrikaz = stream_url;
        } else {
            vrednostZaPrikaz = getResources().getString(R.string.untitled);
        }
        // Only edits the RemoteViews here. The change becomes visible when the next PCM buffer
        // sees trebaPrikazati and posts the notification.
        notifikacija.contentView.setTextViewText(R.id.info_stanice, vrednostZaPrikaz);
        notifikacija.contentView.setTextViewText(R.id.ime_stanice, ime_stanice);
        trebaPrikazati = true;
    }


    /**
     * True only when the last status is PLAY; a null status before any callback gives false.
     */
    public static boolean DaLiSvira(){
        if (playStatus== PlayStatus.PLAY)
            return  true;
        else
            return false;
    }
    public static PlayStatus vratiPlayStatus(){
        return  playStatus;
    }
    public static boolean vratiPlayStatusAudio(){
        return  playStatusAudio;
    }

    /**
     * Counts only networks typed WIFI or MOBILE that are both connected and available; any one
     * such network makes the result true.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        boolean connected = false;

        if (cm != null) {
            NetworkInfo[] netInfoAll = cm.getAllNetworkInfo();
            for (NetworkInfo ni : netInfoAll) {
                if (ni.getTypeName().equalsIgnoreCase("WIFI") || ni.getTypeName().equalsIgnoreCase("MOBILE"))
                    if (ni.isConnected() && ni.isAvailable())
                        connected = true;
            }
        }
        return connected;
    }

    /*
     * Stop media player.
     */
    public void zaustaviPlayer() {
        // Any exception from the player stop is swallowed. The remaining state is reset later by
        // playerStopped when the player reports the stop.
        vrednostZaPrikaz = "-----";
        try {
            uniPlayer.stop();
            Log.i("rekurzija", "rekurzija");
        } catch (Exception e) {}
        Log.i("poruka", "iz callback-a salje da je zaustavljen");
    }

    /**
     * Reports a stop without a player callback, as used on the offline path. It also clears
     * pending metadata and calls ugasiTimer.
     */
    public void posaljiBroadcast(){
        vrednostZaPrikaz = "-----";
        Intent myIntent = new Intent("tralalajko")
                .putExtra("some_msg", "StanicaZaustavljena");
        servis.sendBroadcast(myIntent);
        trebaPrikazati=false;
        Log.i("poruka", "poruka je poslata da je player zaustavljen");
        tk.ugasiTimer();
    }
    /**
     * Cancels the notification id only; foreground state is left as it is.
     */
    public void skloniNotifikaciju(){
        try {
            mNM.cancel(ID_NOTIFIKACIJE);
        }catch (Exception e){}
    }
    /**
     * Raises the music volume one step every 500 ms until it reaches curVolume. For example, going
     * from 0 to 8 takes eight steps, about 4 s.
     */
    public void postepenoPojacavaj(){

        int trenutnaVrednostZvuka = AudioMojManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        Log.e("trenutnaVrednostZvuka", "" + trenutnaVrednostZvuka);
        Log.e("curVolume", "" + curVolume);
        // Uses the larger saved volume as the target. For an outgoing call at volume 8 there is no
        // ringing, so curVolume_OFFHOOK is 8 and it wins over curVolume. For an incoming call,
        // ringing saved 8 into curVolume, off-hook then read 0, and 8 stays the target.
        if (curVolume_OFFHOOK>curVolume)
            curVolume=curVolume_OFFHOOK;

        while (trenutnaVrednostZvuka < curVolume) {
            try {
                trenutnaVrednostZvuka++;
                AudioMojManager.setStreamVolume(AudioManager.STREAM_MUSIC, trenutnaVrednostZvuka, 0);
                int trazenaVrednostZvuka = trenutnaVrednostZvuka;
                // Re-reads the real volume instead of trusting the increment, so the loop follows
                // what the system applied. A step the system refuses (such as a safe headphone
                // limit) ends the ramp.
                trenutnaVrednostZvuka = AudioMojManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                if (trenutnaVrednostZvuka < trazenaVrednostZvuka)
                    break;
                Thread.sleep(500);
                Log.i("poziv", "pojacava zvuk na: " + trenutnaVrednostZvuka);
            } catch (Exception E) {
                // On any failure it jumps straight to the target volume instead of continuing the
                // ramp.
                AudioMojManager.setStreamVolume(AudioManager.STREAM_MUSIC, curVolume, 0);
                break;
            }
        }
    }
    /**
     * Class used for the client Binder. Because we know this service always runs
     * in the same process as its clients, we don't need to deal with IPC.
     */
    public class LocalBinder extends Binder {
        /**
         * Returns the running service so bound clients call its public methods directly.
         */
        SvcNotif getService() {
            // Return this instance of the service so clients can call public methods
            return SvcNotif.this;
        }
    }

}
