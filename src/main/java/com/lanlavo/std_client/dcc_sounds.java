/*
 * Loads the app's sound clips from raw resources into MediaPlayer fields once, so callers can play
 * them by field name. release frees the players it checks and sets those fields to null, so
 * calling it twice causes no error.
 */
package com.lanlavo.std_client;

import android.content.Context;
import android.media.MediaPlayer;

public class dcc_sounds {

    public MediaPlayer good_read=null;
    public MediaPlayer error_beep=null;
    public MediaPlayer connect_beep=null;
    public MediaPlayer good_beep=null;
    public MediaPlayer rfid_beep=null;
    public MediaPlayer next_line=null;
    public MediaPlayer attention=null;
    public MediaPlayer item_picked=null;

    public dcc_sounds(Context context) {
        good_read = MediaPlayer.create(context, R.raw.scanner_beep);
        error_beep= MediaPlayer.create(context, R.raw.beep1a);
        connect_beep= MediaPlayer.create(context, R.raw.laser_blast);
        good_beep= MediaPlayer.create(context, R.raw.goodbell);
        rfid_beep= MediaPlayer.create(context, R.raw.rfid);
        next_line= MediaPlayer.create(context, R.raw.next_line);
        attention= MediaPlayer.create(context, R.raw.attention);
        item_picked= MediaPlayer.create(context, R.raw.giant_bell);
    }

    public void release(){
     // MediaPlayer.create returns null when a clip cannot be loaded, so each field is checked
     // before release.
     if(good_read!=null){good_read.release();good_read=null;}
     if(good_beep!=null){good_beep.release();good_beep=null;}
     if(error_beep!=null){error_beep.release();error_beep=null;}
     if(connect_beep!=null){connect_beep.release();connect_beep=null;}
     if(rfid_beep!=null){rfid_beep.release();rfid_beep=null;}
     if(next_line!=null){next_line.release();next_line=null;}


    }
}
