package com.alrelin.fragmentiiklasebachatamusic;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/**
 * The dialog shown while the local alarm ringtone plays: its one button stops the ringtone and
 * closes the dialog.
 */
public class DijalogAktivnost extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Button dugme = new Button(this);
        dugme.setText("Stop");
        dugme.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SvcNotif.ringtone.stop();
                finish();
            }
        });
        setContentView(dugme);
    }
}
