package com.alrelin.fragmentiiklasebachatamusic;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.imt.dancemusic.R;

/**
 * The station list. It is seeded, when the database is made, from the arrays imena_stanica and
 * streamovi_stanica, with ids from 0 in list order.
 */
public class DatabaseRadioStanica extends SQLiteOpenHelper {

    private final Context mContext;

    public static class Stanica {
        public String IME = "";
        public String STREAM = "";
    }

    public DatabaseRadioStanica(Context context) {
        super(context, "radio_stanice.db", null, 1);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE stanice (_id INTEGER PRIMARY KEY, ime TEXT, stream TEXT)");
        String[] imena = mContext.getResources().getStringArray(R.array.imena_stanica);
        String[] streamovi = mContext.getResources().getStringArray(R.array.streamovi_stanica);
        for (int i = 0; i < imena.length; i++) {
            ContentValues red = new ContentValues();
            red.put("_id", i);
            red.put("ime", imena[i]);
            red.put("stream", streamovi[i]);
            db.insert("stanice", null, red);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Returns the station with this id; for an unknown id, one whose IME and STREAM are empty.
     */
    public Stanica vratiStanicuSaId_ijem(int id) {
        Stanica stanica = new Stanica();
        Cursor c = getReadableDatabase().query("stanice", new String[]{"ime", "stream"},
                "_id = ?", new String[]{String.valueOf(id)}, null, null, null);
        if (c.moveToFirst()) {
            stanica.IME = c.getString(0);
            stanica.STREAM = c.getString(1);
        }
        c.close();
        return stanica;
    }
}
