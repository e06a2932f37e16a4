/*
 * Tests the widget's button end to end: Domacin places the widget, which starts the service and
 * plays station 0. Each press or receiver broadcast then switches between playing and stopped.
 * svira waits for SvcNotif's sound flag and checks that the button shows play_p while playing and
 * stop while not.
 */
package com.alrelin.fragmentiiklasebachatamusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.imt.dancemusic.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Domacin.DomacinVidzeta.class)
public class WidgetSoundPlayReceiverTest {

    private ServiceController<SvcNotif> servis;

    @Before
    public void pokreni() throws Exception {
        Domacin.pokreniStanicu();
        servis = Domacin.pokreniAplikaciju();
    }

    @After
    public void zaustavi() throws Exception {
        Domacin.unisti(servis);
    }

    private void svira(boolean svira) throws InterruptedException {
        assertTrue(Domacin.cekaj(() -> SvcNotif.mojaKontrolnaPromenljivaDaLiImaZvuka == svira, 5000));
        assertEquals(svira ? R.drawable.play_p : R.drawable.stop, shadowOf(Domacin.dugme().getDrawable()).getCreatedFromResId());
    }

    @Test
    public void dugmePustaStanicuBrZvukaIZaustavlja() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Domacin.dodajVidzet();
        // Placing the widget alone must start SvcNotif.
        assertEquals(SvcNotif.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        svira(true);
        assertEquals(0, SvcNotif.idTrenutneStaniceIzServisa);
        Domacin.dugme().performClick();
        svira(false);
        // A direct broadcast with BR_ZVUKA 1 plays station 1. A later press after a stop resumes
        // that station, not station 0.
        app.sendBroadcast(new Intent(app, WidgetSoundPlayReceiver.class).putExtra("BR_ZVUKA", 1));
        svira(true);
        Domacin.dugme().performClick();
        svira(false);
        Domacin.dugme().performClick();
        svira(true);
        assertEquals(1, SvcNotif.idTrenutneStaniceIzServisa);
    }
}
