package areon.vixi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.MotionEvent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;

/** Push-to-talk, incoming voice messages and the replay. */
@RunWith(RobolectricTestRunner.class)
public class VoiceTest {

    final Host host = new Host();
    Peer peer;
    ServerSocket breakingFiles;

    @After
    public void tearDown() throws Exception {
        if (peer != null) peer.close();
        if (breakingFiles != null) breakingFiles.close();
        host.stop();
    }

    /** The server goes down, and on its HTTP port every file transfer breaks off after 1000 bytes. */
    private void fileTransfersBreakOff() throws Exception {
        int port = host.server.getHttpPort();
        host.server.stop();
        breakingFiles = new ServerSocket();
        breakingFiles.setReuseAddress(true);
        breakingFiles.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread listener = new Thread(() -> {
            try {
                while (true) {
                    Socket client = breakingFiles.accept();
                    Thread answer = new Thread(() -> {
                        try {
                            client.getInputStream().read(new byte[4096]);
                            // The chunk header announces 1000 bytes (3e8 in hex) and exactly 1000
                            // zeros follow. The closing CRLF and the final zero-size chunk never
                            // come, so the client sees a body cut short.
                            client.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n3e8\r\n".getBytes());
                            client.getOutputStream().write(new byte[1000]);
                            client.shutdownOutput(); // ends before the chunk does
                        } catch (IOException e) {
                            // the app went away
                        }
                    });
                    answer.setDaemon(true);
                    answer.start();
                }
            } catch (IOException e) {
                // closed in tearDown
            }
        });
        listener.setDaemon(true);
        listener.start();
    }

    private void connect() throws Exception {
        host.serve().device().launch();
        assertTrue(Host.waitFor(() -> host.map.ConnectToServer == 2));
        peer = new Peer(host.server.getChatPort(), "phone-2", 0.001, 0.001, 0, 0);
    }

    private void touch(int action) {
        host.map.mybutton_rec.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    private void peerSendsVoice(int size) {
        byte[] sound = new byte[size];
        peer.send("{\"action\":\"FILE\",\"data\":\"" + Base64.getEncoder().encodeToString(sound) + "\"}");
        peer.send("{\"action\":\"FILE_END\"}");
    }

    private String row(String column, long id) {
        return host.query("SELECT " + column + " FROM my_chat WHERE _id=?", id); // column: a name in this test
    }

    /**
     * Writes a my_chat row of type 1 from user 9, with the given file name and flags, straight
     * into the app's database. It returns the row id the insert gave.
     */
    private long audioRow(String data, int loaded, int readed) {
        SQLiteDatabase db = host.app.openOrCreateDatabase(host.app.getString(R.string.DBfileName), Context.MODE_PRIVATE, null);
        ContentValues row = new ContentValues();
        row.put("type_mess", 1);
        row.put("user_id", 9);
        row.put("data", data);
        row.put("loaded", loaded);
        row.put("readed", readed);
        long id = db.insert("my_chat", null, row);
        db.close();
        return id;
    }

    @Test
    public void holdingAndReleasingTheMicSendsTheRecording() throws Exception {
        connect();
        touch(MotionEvent.ACTION_DOWN);
        assertEquals(R.drawable.btn_mic_on, shadowOf(host.map.mybutton_rec.getBackground()).getCreatedFromResId());
        byte[] recording = new byte[5000];
        // The bytes count from 0 to 127, wrap to -128 and repeat, so the byte-for-byte comparison
        // below would catch a shifted or reordered upload.
        for (int i = 0; i < recording.length; i++) recording[i] = (byte) i;
        // Robolectric's recorder writes no file, so the test puts the 5000 bytes at the recorder's
        // output path before the release.
        Files.write(new File(shadowOf(host.audios.recorder).getOutputPath()).toPath(), recording); // the encoder's part
        touch(MotionEvent.ACTION_UP);

        JSONObject voice = peer.next("VOICE");
        assertEquals(5000, voice.getInt("size"));
        try (InputStream in = new URL(host.app.getString(R.string.server_name) + "/get_file.php?file=" + voice.getString("file")).openStream()) {
            assertArrayEquals(recording, in.readAllBytes());
        }
        Host.idle();
        assertEquals("1|5000|1|1|1", host.query("SELECT type_mess||'|'||file_size||'|'||loaded||'|'||readed||'|'||user_id FROM my_chat"));
        assertEquals(R.drawable.btn_mic, shadowOf(host.map.mybutton_rec.getBackground()).getCreatedFromResId());

        touch(MotionEvent.ACTION_DOWN);
        host.fones.ConnectToServer_statys(0); // the connection drops while the mic is held
        touch(MotionEvent.ACTION_UP);
        assertNull(host.audios.recorder);
    }

    @Test
    public void incomingVoiceIsDownloadedPlayedAndTheNextFollows() throws Exception {
        connect();
        // In the fresh database these become my_chat rows 1 and 2, in the order they were sent.
        peerSendsVoice(1000);
        peerSendsVoice(2000);

        // Row 2 has been downloaded while row 1 is marked heard: the first is playing and the
        // second waits for it.
        assertTrue(Host.waitFor(() -> "1".equals(row("loaded", 2)) && "1".equals(row("readed", 1))));
        assertEquals("1000", row("file_size", 1));
        assertEquals("0", row("readed", 2));
        assertNotNull(host.audios.player);

        // Advancing the main looper lets the first playback finish, after which the app starts the
        // second and marks row 2 heard.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000)); // the first one ends
        assertTrue(Host.waitFor(() -> "1".equals(row("readed", 2))));
    }

    @Test
    public void nothingNewPlaysWhileTheMicIsHeld() throws Exception {
        connect();
        touch(MotionEvent.ACTION_DOWN);
        peerSendsVoice(1000);
        assertTrue(Host.waitFor(() -> "1".equals(row("loaded", 1))));
        Host.idle();
        assertEquals("0", row("readed", 1));
        assertNull(host.audios.player);

        touch(MotionEvent.ACTION_UP);
        assertEquals("1", row("readed", 1));
        assertNotNull(host.audios.player);
    }

    @Test
    public void aFailedOrTooShortDownloadIsMarkedAndNotPlayed() throws Exception {
        connect();
        long id = audioRow("missing.3gp", 0, 0);
        // The broadcast prompts the app to download the pending row.
        host.app.sendBroadcast(new Intent("areon.vixi.UPDATERKA_audio_files"));

        // A failed download is marked with loaded 3; readed stays 0 and nothing plays.
        assertTrue(Host.waitFor(() -> "3".equals(row("loaded", id))));
        assertEquals("0", row("readed", id));
        assertNull(host.audios.player);

        peerSendsVoice(300); // a download needs over 300 bytes
        long shortOne = id + 1;
        assertTrue(Host.waitFor(() -> "3".equals(row("loaded", shortOne))));
        assertNull(host.audios.player);

        fileTransfersBreakOff(); // on both tries
        long broken = audioRow("broken.3gp", 0, 0);
        host.app.sendBroadcast(new Intent("areon.vixi.UPDATERKA_audio_files"));
        // The 1000-byte body is cut short, so both tries fail and the row again ends at loaded 3.
        assertTrue(Host.waitFor(() -> "3".equals(row("loaded", broken))));
        assertNull(host.audios.player);
    }

    @Test
    public void replayPlaysTheNewestHeardOne() throws Exception {
        connect();
        host.map.prev_audio_play(null);
        assertNull(host.audios.player); // nothing heard yet

        // old and newest are both loaded and heard. newest is inserted later, so it gets the
        // higher _id, while unheard has readed 0.
        audioRow("old.3gp", 1, 1);
        audioRow("newest.3gp", 1, 1);
        audioRow("unheard.3gp", 1, 0);
        host.fones.DisableBeepka(); // keeps the unheard one from playing first
        host.map.prev_audio_play(null);
        assertEquals(DataSource.toDataSource(new File(host.appDir(), "newest.3gp").getPath()),
                shadowOf(host.audios.player).getDataSource());
    }
}
