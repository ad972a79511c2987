/*
 * Foreground service that, on its first start, checks a stop flag in the local SQLite database,
 * registers a broadcast receiver, binds to the Audios and SocketClient services, posts a
 * persistent notification and starts a background loop. Bound clients reach it through LocalBinder
 * and call public methods that set flags (Beepka, actMap_active, actSecond_active) or forward text
 * and file data to SocketClient. download_audio_files, run from the receiver or EnableBeepka,
 * hands pending audio rows to download tasks and asks Audios to play the oldest loaded unread row.
 * The loop thread runs once_check, which reads and writes time, timeUpdateLocation and last_id
 * while the main thread handles the other calls.
 */
package areon.vixi;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;


public class FonesRequest extends  Service {

    private String LOG="      FonReq ___ ";
    SQLiteDatabase DBlocal;
    Cursor cursor,cursor2;
    Updaterka upd_res;

    SocketClient SocService;
    Audios AudiosService;

    Integer Keyzzz=0;
    Context context=null;
    /**
     * Gates the automatic playback step of download_audio_files; it starts as true.
     */
    Boolean Beepka=true;
    String devicIMEI;
    /**
     * Set in minutes at start, but once_check compares and resets it in units of 21 seconds. For
     * example, at 2100 s the start value is 35 while 2100/21 is 100, so the first check sends a
     * keep-alive at once.
     */
    Integer timeUpdateLocation;
    /**
     * Seconds of the last check that passed the throttle; once_check returns 1 while it is 0.
     */
    int time=0;
    Long my_id,last_id;
    Integer Last_id_for_play = 0;
    boolean actMap_active=false;
    boolean actSecond_active=false;
    boolean I_work=false;
    boolean active_download=false,active_player=false,audio_need_continue=false;
    Thread thr;

    Intent intent;
    PendingIntent pI;
    Notification.Builder buildNotific;


    Boolean Socket_Bound=false;
    Boolean AudiosBound=false;

    Integer ConnectToServer=0;


    /**
     * Handed to every binder client; LocalBinder returns this instance, which works only for
     * clients in the same process.
     */
    private final IBinder mBinder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(LOG, " onBind ==========");
        return mBinder;
    }
    public class LocalBinder extends Binder {
        public FonesRequest getService() {
            return FonesRequest.this;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // If Vars2 row 1 has count 1, the service stops and the whole process exits before any
        // setup. A missing table throws, is printed, and the start goes on.
        try {

            DBlocal = openOrCreateDatabase(getString(R.string.DBfileName), MODE_PRIVATE, null);
            cursor = DBlocal.rawQuery("SELECT count FROM Vars2 WHERE _id=1 ", null);
            if (cursor.moveToFirst()) {
                if ( cursor.getInt(cursor.getColumnIndex("count")) == 1) {
                    write_log("++++++ START  System.exit++++++++");
                    this.stopSelf();
                    System.exit(0);
                }
            }
            cursor.close();
            DBlocal.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }



        // A repeated start returns START_NOT_STICKY without redoing setup. The receiver, the
        // bindings and the loop thread are created once per instance.
        if (I_work){
                Log.d(LOG,"___________________________ onStartCommand DOUBLE START_______________startId ="+startId );
            return START_NOT_STICKY;
        }

        I_work=true;

        this.intent=intent;
        // Once context is set, once_check no longer returns early with 1.
        context=getBaseContext();



        write_log("");
        write_log("++++++ START  ++++++++");


        upd_res = new Updaterka();
        // Each broadcast with this action runs download_audio_files on the main thread.
        registerReceiver(upd_res, new IntentFilter("areon.vixi.UPDATERKA_audio_files"));

        Intent inS=new Intent(this, Audios.class);
        // Flags 0 do not create Audios or SocketClient, so AudiosService and SocService stay null
        // until those services are running and the callbacks fire.
        bindService(inS, AudiosConnection, 0);

        Intent in =new Intent(this, SocketClient.class);
        bindService(in, SocketConnection, 0);

        long Curtime=System.currentTimeMillis();
        timeUpdateLocation =(int) (Curtime / 1000 / 60);


        Intent iN=new Intent(getApplicationContext(), MapActivity.class);

        // Reuses a MapActivity already on top and clears activities above it, instead of stacking
        // a new copy.
        iN.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP );
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0.
        pI= PendingIntent.getActivity(getApplicationContext(), 0, iN, PendingIntent.FLAG_CANCEL_CURRENT);



        buildNotific=new Notification.Builder(getApplicationContext());

        buildNotific.setContentIntent(pI).setSmallIcon(R.drawable.mic_pic)
                .setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(),R.drawable.vixi)).setContentTitle(getResources().getString(R.string.app_name))
                .setContentText("Все будет хорошо!!!") ;
        Notification notif=buildNotific.build();

        // Id 101 ties the ongoing notification to the foreground state; other notifications must
        // use other ids.
        startForeground(101,notif);



        // Starting 30 s in the past lets the first once_check(1) pass its throttle: start-10 is
        // not below start-30.
        time=(int) (Curtime/1000) -30;


            DBlocal = openOrCreateDatabase(getString(R.string.DBfileName), MODE_PRIVATE, null);

            if(!DBlocal.isOpen())
                DBlocal = openOrCreateDatabase(getString(R.string.DBfileName), MODE_PRIVATE, null);


            // Vars row 11 holds the value sent as "usercode" in every text message.
            cursor2 = DBlocal.rawQuery("SELECT count FROM Vars WHERE _id=11 ", null);
            if (cursor2.moveToFirst()) devicIMEI= cursor2.getString(cursor2.getColumnIndex("count"));
            cursor2.close();



        DBlocal.close();

        // The loop starts last, so once_check already sees context and time set.
        startLoop();


        // START_STICKY: after a kill the system restarts the service with a null intent.
        return START_STICKY;
    }



    /**
     * Posts an expandable inbox-style notification with fixed lines under id 3, so it does not
     * replace the foreground notification 101.
     */
    public void sendInboxStyleNotification() {
        Intent intent = new Intent(this, MapActivity.class);

        Notification.Builder builder = new Notification.Builder(this)
                .setSmallIcon(R.drawable.mic_pic)
                .setContentIntent(PendingIntent.getActivity(this, 0, intent, 0))
                .setTicker("Пришла посылка!")
                .setContentTitle("Уведомление в стиле Inbox")
                .setContentText("Inbox Style notification!!");


        // разворачиваемое уведомление
        Notification notif = (new Notification.InboxStyle(builder))
                .addLine("Первое сообщение")
                .addLine("Второе сообщение")
                .addLine("Третье сообщение")
                .addLine("Четвертое сообщение")
                .setSummaryText("+2 more")
                .build();



        // FLAG_AUTO_CANCEL removes the notification when the user taps it.
        notif.flags |= Notification.FLAG_AUTO_CANCEL;

        // посылаем уведомление
        NotificationManager nm = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(3, notif);
    }



private ServiceConnection SocketConnection = new ServiceConnection() {

    public void onServiceConnected(ComponentName className, IBinder service) {

        SocketClient.LocalBinder binder = (SocketClient.LocalBinder) service;
        SocService = binder.getService();
        Socket_Bound = true;
    }
    public void onServiceDisconnected(ComponentName arg0) {
        Socket_Bound = false;
    }
};
    private ServiceConnection AudiosConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {

            Audios.LocalBinder binder = (Audios.LocalBinder) service;
            AudiosService = binder.getService();
            AudiosBound = true;
        }
        public void onServiceDisconnected(ComponentName arg0) {
            AudiosBound = false;
        }
    };


/**
 * Returns the same field as GetBeepkaState.
 */
public Boolean Beepka_kak_ty(){
    return Beepka;
}
    public Boolean actSecond_kak_ty(){
        return actSecond_active;
    }
    public void DisableBeepka(){
        Beepka=false;
        Log.d(LOG,"-=-=-=-=-=-= DisableBeepka ");
    }


public void actMap_start(){
    actMap_active=true;
    Log.d(LOG,"-=-=-=-=-=-= actMap_start");
}
/**
 * If SocService is still null, the resulting exception is caught and printed, and actMap_active is
 * already false.
 */
public void stop_all(){
    Log.d(LOG,"-=-=-=-=-=-= stop_all");
    actMap_active=false;
    try {SocService.Disconecter();}
    catch (Exception e) {
        e.printStackTrace();
    }


}
    public void actSecond_start(){
        actSecond_active=true;
        Log.d(LOG,"-=-=-=-=-=-= actSecond_start");
    }
    public void actSecond_stop(){
        actSecond_active=false;
        Log.d(LOG,"-=-=-=-=-=-= actSecond_stop");
    }
/**
 * Runs download_audio_files right away, so pending unread audio can play without waiting for a
 * broadcast.
 */
public void EnableBeepka(){
    Beepka=true;
    Log.d(LOG,"-=-=-=-=-=-= EnableBeepka");
    download_audio_files();
}


public Boolean GetBeepkaState(){
return Beepka;
}

public Integer GetLIFP(){
    return Last_id_for_play;

}
public void SetLIFP(Integer LastID){
     Last_id_for_play=LastID;

}
/**
 * Unlike the other senders, the call here is not wrapped in try, so an exception reaches the
 * caller; it returns 0 otherwise.
 */
public Integer SendFileToServ_stop(){
    Log.d(LOG,"___________ SendFileToServ_stop");
    SocService.sendFile_stop();

    return 0;
    }

/**
 * Forwards the buffer and its length with the flag true; failures are printed and 0 is still
 * returned.
 */
public Integer SendFileToServ(byte[] bData,Integer len){
    try { SocService.sendFile(bData, len, true); } catch (Exception e) {e.printStackTrace();}

    return 0;
    }
/**
 * Builds, for text "hi" and id 42,
 * {"action":"TXTMSG","id":42,"common":{"usercode":devicIMEI,"text":"hi"}}. On JSONException the
 * partly built object is still sent. It always returns 0.
 */
public Integer SendTextToServ(String txt_mess,Long id_mess) {

    JSONObject outJsonObj = new JSONObject();
    try {
        outJsonObj.put("action", "TXTMSG").put("id", id_mess);
        JSONObject jsonObj = new JSONObject().put("usercode", devicIMEI).put("text", txt_mess);
        outJsonObj.put("common", jsonObj);
    } catch (JSONException e) {
        e.printStackTrace();
    }
    String dataAsString = outJsonObj.toString();

Log.d(LOG,"------------------------------sent to socket fo write="+dataAsString);
    try {
        SocService.sendData(dataAsString);
    } catch (Exception e) {
        e.printStackTrace();
    }
    return 0;}

/**
 * Same keep-alive call as the periodic one in once_check, but with true; nothing happens while
 * SocService is null.
 */
public void need_connet_serv(){
    try {
        if(SocService!=null){
            SocService.KeepAlive(true);
        }
    } catch (Exception e) {
        write_log("--------need_connet_serv SocService.KeepAlive NOT CONNECTED!!!!");
        e.printStackTrace();
    }
}

// Returns the number of seconds to wait before the next check
public  Integer once_check(Integer CheckTime){
// Return values: 1 before setup, 10 while throttled, 5 when Vars row 1 is missing, its value is 0
// or the read fails, and 15 otherwise. CheckTime 1 (the loop's value) throttles for 10 s and
// CheckTime 2 for 3 s.
write_log("-- once_check ConnectToServer="+ConnectToServer);

            if(time==0 || context==null)return 1;

                int time_loc=(int) (System.currentTimeMillis()/1000); // время сервера



        // Sends at most one keep-alive per 21-second bucket of the clock, independent of the
        // throttle below.
        if(timeUpdateLocation < time_loc/21){
                write_log("++++ timeUpdateLocation");
            timeUpdateLocation = (int) (System.currentTimeMillis() / 1000 /21);
            try {
                if(SocService!=null){
                    SocService.KeepAlive(false);
                }
            } catch (Exception e) {
                write_log("-------- SocService.KeepAlive NOT CONNECTED!!!!");
                e.printStackTrace();
            }

    }



        // Example: with time=1000, a check at 1005 gives 995<1000 and returns 10, while a check at
        // 1010 gives 1000<1000, which is false, so it goes on.
        if (time_loc -10 <time && CheckTime==1) {
            Log.i(LOG, "++++++++ time_loc>time");
            return 10;
        }
        if (time_loc - 3 < time && CheckTime == 2) {
            Log.i(LOG, "++++++++ time_loc>time");
            return 10;
        }
        // time moves forward only when a check passes the throttle.
        time = time_loc;


    // Its own handles: the receiver's download_audio_files uses the fields on the main thread.
    SQLiteDatabase DBlocal;
    Cursor cursor;
    try {
        DBlocal = openOrCreateDatabase(getString(R.string.DBfileName), MODE_PRIVATE, null);
        cursor = DBlocal.rawQuery("SELECT count FROM Vars WHERE _id=1 ", null);
        // last_id comes from Vars row 1; a value of 0 is treated like a missing row below.
        if (cursor.moveToFirst())
            last_id = cursor.getLong(cursor.getColumnIndex("count"));
        else {
            Log.i(LOG, "+  --------------- cursor.Count==0, break");
            cursor.close();
            DBlocal.close();
            return 5;
        }
    }
    catch (Exception e) {
        e.printStackTrace();
        return 5;
    }


        if (last_id == 0) {
            Log.i(LOG, "+  --------------- last_id==0, break");
            cursor.close();
            DBlocal.close();
            return 5;}


        cursor.close();
        DBlocal.close();

        return 15;
    }

    /**
     * Scans rows of types 1, 11 or 21 with loaded=0 and _id above the value in Vars row 9, in
     * ascending _id order. Each row is marked loaded=2 before its task starts, so a later scan
     * does not queue it again. active_download blocks a second scan while one is running, but the
     * playback step below still runs.
     */
    public void download_audio_files(){
        Log.i(LOG, "______________________ download_audio_files__________");
        if (!active_download ) {
            active_download = true;
            DBlocal = openOrCreateDatabase(getString(R.string.DBfileName), MODE_PRIVATE, null);
        cursor = DBlocal.rawQuery("SELECT * FROM my_chat WHERE  (type_mess=1 OR type_mess=11 OR type_mess=21) AND loaded=0 AND _id>(SELECT count FROM Vars WHERE _id=9) ORDER BY _id ", null);
            if (cursor.moveToFirst()) {
                Log.v(LOG, "( type_mess=1 AND loaded=0 ) cursor.getCount = " + cursor.getCount());
                do {
                    try {


                        String audio_file_name = cursor.getString(cursor.getColumnIndex("data"));
                        String IDD =cursor.getString(cursor.getColumnIndex("_id"));
                        Log.v(LOG, "загрузка файла - " + audio_file_name);
                        // The id read as text is put straight into the SQL; 2 marks the row as
                        // handed to a download.
                        DBlocal.execSQL("UPDATE my_chat SET loaded = 2  WHERE _id="+IDD);
                        DataToLoad dataz=new DataToLoad();
                                    dataz.context=context;
                                    dataz.idz=IDD;
                                    dataz.audio_file_name=audio_file_name;

                                    // Each row gets its own holder and task; play_one is left at
                                    // 0.
                                    new downloadFiles().execute(dataz);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } while (cursor.moveToNext());
            }

            active_download = false;
            cursor.close();
            DBlocal.close();
        }




        // Playback step: when Beepka is on and active_player is false, the oldest row with
        // loaded=1 and readed=0 goes to AudiosService.AudioPlayer(id, false). At most one row is
        // handed over per call.
        if(Beepka && !active_player) {
           DBlocal = openOrCreateDatabase(getString(R.string.DBfileName), MODE_PRIVATE, null);
          cursor = DBlocal.rawQuery("SELECT * FROM my_chat WHERE  (type_mess=1 OR type_mess=11 OR type_mess=21) AND loaded=1 AND readed=0  ORDER BY _id LIMIT 1", null);
           if (cursor.moveToFirst() ) {
               if ( Beepka) {

                    String IDD = cursor.getString(cursor.getColumnIndex("_id"));
                        AudiosService.AudioPlayer(IDD,false);

                    Log.v(LOG, " file play id = " + IDD);
               }
           }
            cursor.close();
            DBlocal.close();
       }


    }


    // Background loop: sleeps for the number of seconds returned by once_check
    private void startLoop(){
        // Each pass sleeps for the seconds that once_check(1) returns. An interrupt is printed and
        // the loop simply goes on, so the thread never ends by itself.
        thr = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        Thread.sleep((once_check(1))*1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }
            }
        });
        // As a daemon the thread does not keep the process alive, and the System.exit in onDestroy
        // ends it too.
        thr.setDaemon(true);
        thr.start();
    }








    /**
     * Each unbind has its own flag check and catch, so a failure in one still lets the other run.
     */
    public void unBinderka() {
        try {
            if (Socket_Bound) unbindService(SocketConnection);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (AudiosBound)unbindService(AudiosConnection);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }




    /**
     * After unbinding, the process exits, which ends the loop thread and everything else in it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        unBinderka();
this.stopSelf();
        System.exit(0);
    }

    /**
     * Inner receiver, so download_audio_files works on this service's fields; any exception from
     * it is caught and printed.
     */
    public class Updaterka extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {


            Log.i(LOG, "+ ресивер Updaterka получил сообщение");
            try{
            download_audio_files();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * The stored status is only read by the log line in once_check.
     */
    public void ConnectToServer_statys(Integer Status_conn){
        ConnectToServer=Status_conn; }



    /**
     * Appends a line to log.txt under the app's folder in external storage, formatted as 12-hour
     * "h:m:s" without padding (for example 3:5:9), then the LOG prefix and the text. FileWriter
     * does not create a missing folder, so the IOException is printed and the line is lost.
     */
    private void write_log(String text){
        Log.d(LOG, text);

        long curTime = System.currentTimeMillis();
        String curStringDate = new SimpleDateFormat("h:m:s").format(curTime);

        try (FileWriter writer = new FileWriter(Environment.getExternalStorageDirectory() + "/" + getString(R.string.dir_name)  + "/log.txt", true)) {

            writer.write(curStringDate+LOG+text);
            writer.append('\n');
            writer.flush();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }





}
