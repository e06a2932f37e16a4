package com.alrelin.fragmentiiklasebachatamusic;

import android.os.Handler;
import android.os.Looper;

/**
 * One-shot timer on the main looper: when it fires, no audio came in time after a user start,
 * so the player is stopped (playerStopped then reports the stop).
 */
public class timerKlasa {

    private final SvcNotif servis;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable zaustavi = new Runnable() {
        public void run() {
            servis.zaustaviPlayer();
        }
    };

    public timerKlasa(SvcNotif servis) {
        this.servis = servis;
    }

    public void pokreniTimer(int sekunde) {
        handler.removeCallbacks(zaustavi);
        handler.postDelayed(zaustavi, sekunde * 1000L);
    }

    public void ugasiTimer() {
        handler.removeCallbacks(zaustavi);
    }
}
