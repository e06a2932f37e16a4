/*
 * Toggles playback from a home-screen widget button. Each broadcast starts SvcNotif, then sends it
 * a stop or a play broadcast depending on SvcNotif's static flag, and pushes a new button image
 * and click binding to the widget.
 */
package com.alrelin.fragmentiiklasebachatamusic;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

import com.imt.dancemusic.R;

public class WidgetSoundPlayReceiver extends BroadcastReceiver {

    RemoteViews remoteViews;
    Context mContext;
    int idStanice = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;

        context.startService(new Intent(context, SvcNotif.class));

        // Missing "BR_ZVUKA" extra gives station 0.
        idStanice = intent.getIntExtra("BR_ZVUKA", 0);


        remoteViews = new RemoteViews(context.getPackageName(),
                R.layout.widget1);
        // Each tap on the button comes back here, with the same station.
        remoteViews.setOnClickPendingIntent(R.id.button, PendingIntent.getBroadcast(context, 0,
                new Intent(context, WidgetSoundPlayReceiver.class).putExtra("BR_ZVUKA", idStanice),
                PendingIntent.FLAG_UPDATE_CURRENT));
        // The flag is read when the broadcast arrives, and this receiver never changes it.
        if (SvcNotif.mojaKontrolnaPromenljivaDaLiImaZvuka) {
            // stop broadcast
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(SvcNotif.ACT_STOP_PLAYER);
            mContext.sendBroadcast(broadcastIntent);
            remoteViews.setImageViewResource(R.id.button, R.drawable.stop);
        } else {
            // play broadcast
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(SvcNotif.ACT_PLAY_URL);

            // Uses key "idStaniceZaPlay", not the "BR_ZVUKA" key read above.
            broadcastIntent.putExtra("idStaniceZaPlay", idStanice);
            context.sendBroadcast(broadcastIntent);
            remoteViews.setImageViewResource(R.id.button, R.drawable.play_p);
        }

        ComponentName componentName = new ComponentName(context,
                WidgetSoundPlayReceiver.class);
        // Targeting the ComponentName updates every widget instance of this provider.
        AppWidgetManager.getInstance(context).updateAppWidget(
                componentName, remoteViews);
        Log.i("broad2", "ShNOT");

    }
}
