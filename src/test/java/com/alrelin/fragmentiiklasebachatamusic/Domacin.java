package com.alrelin.fragmentiiklasebachatamusic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.imt.dancemusic.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.URI;
import java.util.function.BooleanSupplier;

import radiostanica.StanicaServer;

/**
 * The host's part, done as Android does it for the app, under Robolectric: it starts the stand-in
 * station, launches Glavna as the launcher does, creates the SvcNotif that a startService asks for,
 * places and taps the widget, and delivers what was sent by idling the main looper.
 */
final class Domacin {

    /** The launcher's widget host: views pushed to a provider reach each of its widgets. */
    @Implements(AppWidgetManager.class)
    public static class DomacinVidzeta extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    /** Places the widget as the launcher does: it binds it, then sends APPWIDGET_UPDATE to its receiver. */
    static void dodajVidzet() {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName vidzet = new ComponentName(app, WidgetSoundPlayReceiver.class);
        shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(1, vidzet);
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(vidzet)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{1}));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The widget's button, as it shows now. */
    static ImageView dugme() {
        return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).getViewFor(1).findViewById(R.id.button);
    }

    /** Starts the stand-in station at the port of the shipped list's first stream. */
    static void pokreniStanicu() throws IOException {
        String stream = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.streamovi_stanica)[0];
        StanicaServer.pokreni(URI.create(stream).getPort());
    }

    /** Launches Glavna as the launcher does, then creates the service it starts. */
    static ServiceController<SvcNotif> pokreniAplikaciju() {
        // The device's alarm sound and ring volume, and the type names that its networks have and Robolectric's lack.
        Application app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        for (NetworkInfo mreza : app.getSystemService(ConnectivityManager.class).getAllNetworkInfo())
            ReflectionHelpers.setField(mreza, "mTypeName", mreza.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
        Robolectric.buildActivity(Glavna.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        return Robolectric.buildService(SvcNotif.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
    }

    /** Destroys the service as Android does, then waits for its player's thread to end. */
    static void unisti(ServiceController<SvcNotif> servis) throws InterruptedException {
        servis.destroy();
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getName().equals("MultiPlayer")) t.join(5000);
    }

    /** The station and title texts that the player's notification shows now. */
    static String tekstoviNotifikacije() {
        Application app = RuntimeEnvironment.getApplication();
        View v = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(37).contentView.apply(app, null);
        return ((TextView) v.findViewById(R.id.ime_stanice)).getText() + " | " + ((TextView) v.findViewById(R.id.info_stanice)).getText();
    }

    /** Delivers what was sent until the condition holds, for at most this long. */
    static boolean cekaj(BooleanSupplier uslov, long ms) throws InterruptedException {
        long kraj = System.currentTimeMillis() + ms;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (uslov.getAsBoolean()) return true;
            if (System.currentTimeMillis() > kraj) return false;
            Thread.sleep(20);
        }
    }
}
