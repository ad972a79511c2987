/*
 * Keeps one newline-delimited JSON TCP connection to the chat server and mirrors its messages into
 * the local SQLite database. Connects, closes and writes all go through the single-thread executor
 * sender, so they run in submission order and out is touched only there. A daemon reader thread
 * per socket posts each received line to the main looper, where received updates the tables and
 * broadcasts. setStatys forwards the connection status to FonesRequest and buffers it in
 * ConnectToServer, so a binding made later still learns it. KeepAlive both reconnects and reports
 * position; after Disconecter clears need_connect it does nothing.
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
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The connection to the chat server (host and port from strings.xml): JSON lines in the shape of
 * TXTMSG. It says HELLO with the device id (Vars 11), keeps the user id it gets in Vars 3 and
 * reports its state to FonesRequest.ConnectToServer_statys (2 connected, 0 not). What the server
 * sends is stored: the users around into Users and their count into Vars 4, texts and voice
 * messages into my_chat. Socket writes run on one sender thread, in order; what is read is handled
 * on the main thread, like the receivers' work.
 */
public class SocketClient extends Service {

    private String LOG = "      SocketCl ___ ";
    SQLiteDatabase DBlocal;
    Cursor cursor;

    FonesRequest mService;
    Boolean mBound = false;
    boolean I_work = false;
    /**
     * Only Disconecter changes it (to false); nothing in this class sets it back.
     */
    boolean need_connect = true;
    /**
     * 0 while not connected and 2 once the server's ID reply has arrived. onServiceConnected
     * forwards the current value.
     */
    Integer ConnectToServer = 0;
    /**
     * Read from Vars row 11 at the first start and sent as usercode in HELLO and KEEPALIVE. It
     * stays null if that row is missing.
     */
    String devicIMEI;

    /**
     * Volatile because connect and close write it on the sender thread, while the reader's final
     * post reads and clears it on the main thread.
     */
    volatile Socket socket;
    PrintWriter out;
    /**
     * A single worker keeps socket writes in call order and keeps connect, close and write from
     * running concurrently.
     */
    final ExecutorService sender = Executors.newSingleThreadExecutor();
    final Handler handler = new Handler(Looper.getMainLooper());

    private final IBinder mBinder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public class LocalBinder extends Binder {
        public SocketClient getService() {
            return SocketClient.this;
        }
    }

    private ServiceConnection FonesConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            mService = ((FonesRequest.LocalBinder) service).getService();
            mBound = true;
            // Delivers the state reached before the binding completed.
            mService.ConnectToServer_statys(ConnectToServer);
        }

        public void onServiceDisconnected(ComponentName arg0) {
            mBound = false;
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Later start commands change nothing and return START_NOT_STICKY; only the first one sets
        // the service up.
        if (I_work) return START_NOT_STICKY;
        I_work = true;

        DBlocal = openOrCreateDatabase(getString(R.string.DBfileName), MODE_PRIVATE, null);
        cursor = DBlocal.rawQuery("SELECT count FROM Vars WHERE _id=11 ", null);
        if (cursor.moveToFirst()) devicIMEI = cursor.getString(cursor.getColumnIndex("count"));
        cursor.close();
        DBlocal.close();

        bindService(new Intent(this, FonesRequest.class), FonesConnection, 0);
        // At this point socket is still null, so this first KeepAlive opens the connection.
        KeepAlive(false); // соединяемся с сервером
        return START_STICKY;
    }

    /** Sends one message line. */
    public void sendData(final String data) {
        // Queued behind any pending connect, so data sent right after KeepAlive goes out on the
        // new socket. It is dropped if out is null by then.
        sender.execute(new Runnable() {
            public void run() { write(data, true); }
        });
    }

    /** Sends len bytes of an outgoing voice message as one chunk. */
    public void sendFile(byte[] bData, Integer len, final boolean flush) {
        final String chunk;
        try {
            // NO_WRAP keeps the Base64 text free of line breaks, which matters because each
            // message must fit on one line. For example, 4096 bytes become 5464 characters.
            chunk = new JSONObject().put("action", "FILE")
                    .put("data", Base64.encodeToString(bData, 0, len, Base64.NO_WRAP)).toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        // With flush false the chunk stays in the PrintWriter buffer until a later flushing write,
        // such as the FILE_END from sendFile_stop.
        sender.execute(new Runnable() {
            public void run() { write(chunk, flush); }
        });
    }

    /** Ends the outgoing voice message. */
    public void sendFile_stop() {
        sendData("{\"action\":\"FILE_END\"}");
    }

    /**
     * Sends my position (Vars 7/8), room (18), radius (19) and incognito (22). The connection is
     * made anew when reconnect is asked for or it is down.
     */
    public void KeepAlive(final boolean reconnect) {
        if (!need_connect) return;
        final JSONObject common = new JSONObject();
        try {
            SQLiteDatabase DB = openOrCreateDatabase(getString(R.string.DBfileName), MODE_PRIVATE, null);
            // Each setting is a Vars row keyed by _id. A missing row simply leaves its key out of
            // common.
            Cursor c = DB.rawQuery("SELECT _id, count FROM Vars WHERE _id IN (7,8,18,19,22) ", null);
            while (c.moveToNext()) {
                int id = c.getInt(0);
                if (id == 7) common.put("latitude", c.getDouble(1));
                if (id == 8) common.put("longitude", c.getDouble(1));
                if (id == 18) common.put("room", c.getInt(1));
                if (id == 19) common.put("radius", c.getInt(1));
                if (id == 22) common.put("incognito", c.getInt(1));
            }
            c.close();
            DB.close();
            common.put("usercode", devicIMEI);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // The database read above runs on the caller's thread; only the network work is handed to
        // sender.
        sender.execute(new Runnable() {
            public void run() {
                // socket is null after close, after a failed connect, or after the reader saw the
                // connection end, so a failed connect is retried on the next KeepAlive.
                if (reconnect || socket == null) connect();
                try {
                    if (socket != null)
                        write(new JSONObject().put("action", "KEEPALIVE").put("common", common).toString(), true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /** Closes the connection and stops reconnecting. */
    public void Disconecter() {
        // Set before the close is queued, so any later KeepAlive returns without reconnecting.
        need_connect = false;
        sender.execute(new Runnable() {
            public void run() { close(); }
        });
        // The status is reported at once on the caller's thread, without waiting for the queued
        // close.
        setStatys(0);
    }

    // runs on the sender thread
    private void connect() {
        // Dropping the old socket first ends its reader thread. That thread's final post then
        // finds socket != s and leaves the new connection's state alone.
        close();
        try {
            Socket s = new Socket();
            s.connect(new InetSocketAddress(getString(R.string.chat_server_host),
                    Integer.parseInt(getString(R.string.chat_server_port))), 5000);
            out = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), "UTF-8"));
            // Published only after out exists, so on the sender thread a non-null socket means
            // write has a writer.
            socket = s;
            // The reader is already running when HELLO goes out; the server's ID reply is what
            // moves the status to 2 in received.
            listen(s);
            write(new JSONObject().put("action", "HELLO")
                    .put("common", new JSONObject().put("usercode", devicIMEI)).toString(), true);
        } catch (IOException | JSONException e) {
            Log.d(LOG, "-------- NOT CONNECTED " + e);
            // Posted because setStatys calls into FonesRequest, and the rest of that work runs on
            // the main thread.
            handler.post(new Runnable() {
                public void run() { setStatys(0); }
            });
        }
    }

    // runs on the sender thread
    private void close() {
        // Takes a local copy and clears the fields before closing, so a write queued after this
        // finds out null and drops its line.
        Socket s = socket;
        socket = null;
        out = null;
        try {
            if (s != null) s.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // runs on the sender thread
    private void write(String line, boolean flush) {
        // Lines written while disconnected are dropped, not kept for later.
        if (out == null) return;
        out.println(line);
        // PrintWriter reports write errors only through checkError, so nothing is raised here when
        // the connection breaks.
        if (flush) out.flush();
    }

    private void listen(final Socket s) {
        Thread thr = new Thread(new Runnable() {
            public void run() {
                try {
                    // readLine splits on newlines, so each server message has to be one JSON
                    // object on one line.
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
                    String line;
                    while ((line = in.readLine()) != null) {
                        final String received = line;
                        handler.post(new Runnable() {
                            public void run() { received(received); }
                        });
                    }
                } catch (IOException e) {
                    Log.d(LOG, "-------- connection closed " + e);
                }
                handler.post(new Runnable() {
                    public void run() {
                        // a connection that was replaced or closed on purpose changes nothing
                        if (socket == s) {
                            socket = null;
                            setStatys(0);
                        }
                    }
                });
            }
        });
        // Daemon so that a read blocked on the socket does not keep the process alive. The loop
        // ends when the socket is closed or the server hangs up.
        thr.setDaemon(true);
        thr.start();
    }

    /**
     * Runs on the main thread: it is called from posted runnables and from main-thread entry
     * points.
     */
    private void setStatys(Integer Status_conn) {
        ConnectToServer = Status_conn;
        if (mBound) mService.ConnectToServer_statys(Status_conn);
    }

    // runs on the main thread
    void received(String line) {
        Log.d(LOG, "received " + line);
        try {
            JSONObject m = new JSONObject(line);
            String action = m.getString("action");
            DBlocal = openOrCreateDatabase(getString(R.string.DBfileName), MODE_PRIVATE, null);
            if (action.equals("ID")) {
                // The server assigns my user id; storing it in Vars 3 and setting status 2 marks
                // the handshake as complete.
                DBlocal.execSQL("UPDATE Vars SET count = ? WHERE _id=3 ", new Object[]{m.getLong("user_id")});
                setStatys(2);
            } else if (action.equals("USERS")) {
                JSONArray users = m.getJSONArray("users");
                // The whole Users table is replaced by the latest list. Vars 4 receives the number
                // of entries in that list, so an empty list leaves 0.
                DBlocal.execSQL("DELETE FROM Users");
                // One ContentValues is reused for every user; each pass overwrites all five keys,
                // so no value carries over from the previous user.
                ContentValues user = new ContentValues();
                for (int i = 0; i < users.length(); i++) {
                    JSONObject u = users.getJSONObject(i);
                    user.put("user_id", u.getLong("user_id"));
                    // optString and optInt fall back to "" and 0 when a key is missing, while
                    // getLong and getDouble throw, and the throw abandons the rest of the line.
                    user.put("user_name", u.optString("user_name"));
                    user.put("latitude", u.getDouble("latitude"));
                    user.put("longitude", u.getDouble("longitude"));
                    user.put("level", u.optInt("level"));
                    DBlocal.insert("Users", null, user);
                }
                DBlocal.execSQL("UPDATE Vars SET count = ? WHERE _id=4 ", new Object[]{users.length()});
                sendBroadcast(new Intent("areon.vixi.UPDATERKA_map"));
            } else if (action.equals("TXTMSG") || action.equals("VOICE")) {
                boolean voice = action.equals("VOICE");
                ContentValues new_mess = new ContentValues();
                // сообщения от админов имеют type_mess>10
                new_mess.put("type_mess", (voice ? 1 : 2) + (m.optInt("level") == 1 ? 10 : 0));
                new_mess.put("time", System.currentTimeMillis());
                new_mess.put("user_id", m.getLong("user_id"));
                new_mess.put("user_name", m.optString("user_name"));
                new_mess.put("id_sv", m.getLong("id_sv"));
                if (voice) {
                    new_mess.put("data", m.getString("file"));
                    new_mess.put("file_size", m.getLong("size"));
                    // Voice rows start with loaded 0, so AudioPlayer will not play them until
                    // loaded is set to 1.
                    new_mess.put("loaded", 0);
                    new_mess.put("readed", 0);
                } else {
                    new_mess.put("data", m.getString("text"));
                }
                DBlocal.insert("my_chat", null, new_mess);
                // Vars 1 ends up holding the id_sv of the message received last.
                DBlocal.execSQL("UPDATE Vars SET count = ? WHERE _id=1 ", new Object[]{m.getLong("id_sv")});

                sendBroadcast(new Intent("vixi.areon.vixi.UPDATE_ListView"));
                if (voice) {
                    sendBroadcast(new Intent("areon.vixi.UPDATERKA_audio_files"));
                } else {
                    // Vars 20 set to 1 turns on the notification sound, and only for incoming
                    // texts.
                    cursor = DBlocal.rawQuery("SELECT count FROM Vars WHERE _id=20 ", null);
                    if (cursor.moveToFirst() && cursor.getInt(0) == 1) {
                        MediaPlayer mPlayer = MediaPlayer.create(this, R.raw.sendmes);
                        if (mPlayer != null) {
                            // Each sound releases its own player when it finishes.
                            mPlayer.setOnCompletionListener(MediaPlayer::release);
                            mPlayer.start();
                        }
                    }
                    cursor.close();
                }
            }
            DBlocal.close();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Besides stopping reconnects and queueing the close, this reports status 0 to
        // FonesRequest while it is still bound.
        Disconecter();
        try {
            if (mBound) unbindService(FonesConnection);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
