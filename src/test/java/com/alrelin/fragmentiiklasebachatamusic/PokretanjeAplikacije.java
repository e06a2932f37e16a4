package com.alrelin.fragmentiiklasebachatamusic;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The app's start, with Robolectric as its host (the README's start command; not one of the tests):
 * the stand-in station starts, Glavna is launched as the launcher does and starts the service, and
 * the widget is placed, which Android tells its receiver with APPWIDGET_UPDATE, a press: station 0
 * plays. Each status, stream info and notification text is printed as it comes; after a few
 * seconds the widget's button is pressed again, to stop.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Domacin.DomacinVidzeta.class)
public class PokretanjeAplikacije {

    private volatile String poslednjiStatus = "";

    @Test
    public void pokreni() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Domacin.pokreniStanicu();
        Domacin.pokreniAplikaciju();
        IntentFilter filter = new IntentFilter("tralalajko");
        filter.addAction("informacije_o_streamu");
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("tralalajko")) {
                    poslednjiStatus = intent.getStringExtra("some_msg");
                    System.out.println(">> status: " + poslednjiStatus);
                } else {
                    System.out.println(">> stream: title='" + intent.getStringExtra("stream_title") + "' url='"
                            + intent.getStringExtra("stream_url") + "' genre='" + intent.getStringExtra("stream_zanr")
                            + "'; notification: " + Domacin.tekstoviNotifikacije());
                }
            }
        }, filter);
        System.out.println(">> widget placed");
        Domacin.dodajVidzet();
        Domacin.cekaj(() -> false, 5000);
        System.out.println(">> widget button pressed");
        Domacin.dugme().performClick();
        Domacin.cekaj(() -> poslednjiStatus.equals("StanicaZaustavljena"), 5000);
    }
}
