/*
 * Records push-to-talk voice messages and plays stored audio rows, as a bound service. StartRec
 * points a MediaRecorder at a timestamped 3GP file in the temp folder of the app directory on
 * external storage. recordStop_mediaRecorder stops it, streams the file to FonesRequest in
 * 4096-byte chunks, ends the upload, inserts a my_chat row of type 1 for it and asks the chat list
 * to refresh. AudioPlayer finds an audio row's file name, marks the row read and plays the file
 * through the single MediaPlayer held in player. The FonesRequest binding is made on the first
 * start command, and recordStop_mediaRecorder calls mService without checking it, so that binding
 * has to exist before a recording is stopped.
 */
package areon.vixi;

import android.app.Service;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Push-to-talk: StartRec records the microphone with MediaRecorder into the temp folder under
 * dir_name, recordStop_mediaRecorder sends the recording to the server through FonesRequest and
 * stores it as my own row of my_chat. AudioPlayer plays the file of a my_chat audio row.
 */
public class Audios extends Service {

    private String LOG = "      Audios ___ ";
    /**
     * Reopened in each method that uses it and closed before that method returns, so it carries
     * nothing between calls; the same goes for cursor.
     */
    SQLiteDatabase DBlocal;
    Cursor cursor;

    FonesRequest mService;
    /**
     * True only between onServiceConnected and onServiceDisconnected; onDestroy unbinds only while
     * it is set.
     */
    Boolean mBound = false;
    /**
     * Guards onStartCommand so that repeated start commands bind FonesRequest once.
     */
    boolean I_work = false;

    MediaRecorder recorder;
    /**
     * A path relative to dir(), such as temp/rec_<millis>.3gp. It is kept from StartRec until the
     * stop call and stored as the row's data, so AudioPlayer's dir() + data finds the same file.
     */
    String rec_name;
    /**
     * Null whenever nothing is playing; it is cleared on completion and on a failed start.
     */
    MediaPlayer player;

    private final IBinder mBinder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public class LocalBinder extends Binder {
        public Audios getService() {
            return Audios.this;
        }
    }

    private ServiceConnection FonesConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            mService = ((FonesRequest.LocalBinder) service).getService();
            mBound = true;
        }

        public void onServiceDisconnected(ComponentName arg0) {
            mBound = false;
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!I_work) {
            I_work = true;
            // Flag 0 means no BIND_AUTO_CREATE, so the connection only arrives once FonesRequest
            // has been created by some other means.
            bindService(new Intent(this, FonesRequest.class), FonesConnection, 0);
        }
        return START_STICKY;
    }

    private String dir() {
        // The trailing slash lets relative names such as rec_name be appended directly.
        return Environment.getExternalStorageDirectory() + "/" + getString(R.string.dir_name) + "/";
    }

    public void StartRec() {
        rec_name = "temp/rec_" + System.currentTimeMillis() + ".3gp";
        recorder = new MediaRecorder();
        try {
            // MediaRecorder needs this order: source, then format, then encoder, then file, then
            // prepare and start. Setting them out of order throws IllegalStateException.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(dir() + rec_name);
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            e.printStackTrace();
            recorder.release();
            recorder = null;
        }
    }

    public void recordStop_mediaRecorder() {
        if (recorder == null) return;
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            e.printStackTrace(); // too short: nothing was written
        }
        // Runs after the catch too, so the recorder is freed whether stop succeeded or not.
        recorder.release();
        recorder = null;

        // Counts the bytes handed to FonesRequest. It stays 0 when the file is missing or empty.
        long total = 0;
        try (FileInputStream in = new FileInputStream(dir() + rec_name)) {
            // len tells how many bytes of the reused buffer are valid on each pass. A 10000-byte
            // file goes out as 4096, 4096 and 1808.
            byte[] chunk = new byte[4096];
            int len;
            while ((len = in.read(chunk)) != -1) {
                mService.SendFileToServ(chunk, len);
                total += len;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.d(LOG, "recorded " + rec_name + " size=" + total);
        // When nothing was read, neither the end marker nor a chat row is produced.
        if (total == 0) return;
        mService.SendFileToServ_stop();

        DBlocal = openOrCreateDatabase(getString(R.string.DBfileName), MODE_PRIVATE, null);
        ContentValues new_mess = new ContentValues();
        // Type 1 with loaded 1 matches AudioPlayer's query, so my own recording can be played at
        // once.
        new_mess.put("type_mess", 1);
        new_mess.put("time", System.currentTimeMillis());
        new_mess.put("user_id", new MyConfig().getMyId(this));
        new_mess.put("data", rec_name);
        new_mess.put("file_size", total);
        new_mess.put("loaded", 1);
        new_mess.put("readed", 1);
        DBlocal.insert("my_chat", null, new_mess);
        DBlocal.close();
        sendBroadcast(new Intent("vixi.areon.vixi.UPDATE_ListView"));
    }

    /**
     * Plays the file of my_chat row id and marks it heard; when it ends, the next unheard one is
     * asked for. Without force it waits for what plays; with force (a tap) it stops that.
     */
    public void AudioPlayer(String id, boolean force) {
        // Without force, the call is ignored while player is non-null, meaning a playback is still
        // running.
        if (id == null || (player != null && !force)) return;
        String data = null;
        DBlocal = openOrCreateDatabase(getString(R.string.DBfileName), MODE_PRIVATE, null);
        // Only audio types 1, 11 and 21 whose file is loaded qualify. Any other id leaves data
        // null and nothing plays.
        cursor = DBlocal.rawQuery("SELECT data FROM my_chat WHERE _id=? AND (type_mess=1 OR type_mess=11 OR type_mess=21) AND loaded=1 ", new String[]{id});
        if (cursor.moveToFirst()) {
            data = cursor.getString(0);
            // The row is marked read before playback starts, so it stays marked even if the file
            // then fails to play.
            DBlocal.execSQL("UPDATE my_chat SET readed = 1 WHERE _id=? ", new Object[]{id});
        }
        cursor.close();
        DBlocal.close();
        if (data == null) return;

        // This is reached with a live player only when force is set; that playback is released
        // before the new one starts.
        if (player != null) player.release();
        player = new MediaPlayer();
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                mp.release();
                // Clears the field only if it still holds this player, so that a newer player put
                // there by a forced call is not lost.
                if (player == mp) player = null;
                // Sent both on completion and on a failed start, so listeners hear about the end
                // of playback either way.
                sendBroadcast(new Intent("areon.vixi.UPDATERKA_audio_files"));
            }
        });
        try {
            player.setDataSource(dir() + data);
            player.prepare();
            player.start();
            Log.d(LOG, "play " + data);
        } catch (Exception e) {
            e.printStackTrace();
            player.release();
            player = null;
            sendBroadcast(new Intent("areon.vixi.UPDATERKA_audio_files"));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (player != null) player.release();
        try {
            if (mBound) unbindService(FonesConnection);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
