package com.alrelin.fragmentiiklasebachatamusic;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher activity and the notification's target: it starts the stream-player service.
 */
public class Glavna extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startService(new Intent(this, SvcNotif.class));
    }
}
