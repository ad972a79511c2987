/*
 * Robolectric tests of the chat page, driven through Host. openChat starts the ChatServer,
 * launches MapActivity and waits for the connection. It then connects a second device as Peer,
 * seeds my_chat with 31 texts from user 7 and one audio row of my own, opens ChatActivity from the
 * intent that gotoChat records, and finds the SecondFragment. The tests cover the visible window
 * of messages, sending through the button, incoming texts both relayed and fed straight to
 * received, and starting playback with two taps.
 */
package areon.vixi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

/** The chat screen: its history, sending a text, receiving one, playing an audio row. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /**
     * Owns the server, the three services and the database access; tearDown stops it after every
     * test.
     */
    final Host host = new Host();
    Peer peer;
    SecondFragment chat;
    ActivityController<ChatActivity> screen;

    @After
    public void tearDown() throws Exception {
        // The peer's socket is closed before the server stops.
        if (peer != null) peer.close();
        host.stop();
    }

    /**
     * Writes a my_chat row straight into the database and returns its _id. fileSize is stored as
     * text, and a null fileSize or loaded leaves that column unset.
     */
    private long insert(int type, long user, String data, Object fileSize, Integer loaded) {
        SQLiteDatabase db = host.app.openOrCreateDatabase(host.app.getString(R.string.DBfileName), Context.MODE_PRIVATE, null);
        ContentValues row = new ContentValues();
        row.put("type_mess", type);
        row.put("time", System.currentTimeMillis());
        row.put("user_id", user);
        row.put("data", data);
        row.put("user_name", "");
        if (fileSize != null) row.put("file_size", fileSize.toString());
        if (loaded != null) row.put("loaded", loaded);
        long id = db.insert("my_chat", null, row);
        db.close();
        return id;
    }

    /** The text that row shows on the other's side and on mine. */
    private String[] row(int position) {
        // Index 0 holds the text from the other side's TextView and index 1 the text from mine.
        ListView list = (ListView) chat.view.findViewById(R.id.list);
        View row = list.getAdapter().getView(position, null, list);
        return new String[]{((TextView) row.findViewById(R.id.Textoutput)).getText().toString(),
                ((TextView) row.findViewById(R.id.myTextoutput)).getText().toString()};
    }

    private int rows() {
        return ((ListView) chat.view.findViewById(R.id.list)).getAdapter().getCount();
    }

    private void openChat() throws Exception {
        host.serve().device().launch();
        // Status 2 appears only after the server's ID reply, so by then Vars 3 holds my id.
        assertTrue(Host.waitFor(() -> host.map.ConnectToServer == 2));
        peer = new Peer(host.server.getChatPort(), "phone-2", 0.001, 0.001, 0, 0);
        long me = Long.parseLong(host.query("SELECT count FROM Vars WHERE _id=3"));
        // With the audio row added there are 32 stored messages; the first test shows that only
        // the newest 30 of them are listed after one leading row.
        for (int i = 1; i <= 31; i++) insert(2, 7, "m" + i, null, null);
        insert(1, me, "temp/rec.3gp", 777, 1);

        host.map.gotoChat(null);
        // Under Robolectric, startActivity only records the intent, so the test builds
        // ChatActivity from that intent itself.
        Intent intent = shadowOf(host.map).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), intent.getComponent().getClassName());
        screen = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        ChatActivity activity = screen.get();
        // Runs the main-looper work posted while the fragments were created.
        Host.idle();
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof SecondFragment) chat = (SecondFragment) f;
        assertNotNull(chat);
    }

    @Test
    public void theChatShowsTheLastThirtyAndSendsAText() throws Exception {
        openChat();

        assertEquals("Мой ID: 1", ((TextView) chat.view.findViewById(R.id.my_name)).getText().toString());
        // 31 rows: row 0 is the greeting, rows 1 to 29 are m3 to m31, and row 30 is my audio row.
        // That is the newest 30 of the 32 stored messages.
        assertEquals(31, rows());
        assertEquals("Добро пожаловать :)", row(0)[0]);
        assertEquals("m3", row(1)[0]);
        assertEquals("m31", row(29)[0]);
        // My audio row shows its 777-byte size on my side of the row.
        assertEquals("777 байт", row(30)[1]);

        EditText input = (EditText) chat.view.findViewById(R.id.textInput);
        input.setText("привет");
        chat.view.findViewById(R.id.btn1).performClick();
        // Sending stores a type 2 row and appends it at index 31; the peer must then get the same
        // text through the server.
        assertEquals("привет", host.query("SELECT data FROM my_chat WHERE type_mess=2 ORDER BY _id DESC LIMIT 1"));
        assertEquals("привет", row(31)[1]);
        JSONObject received = peer.next("TXTMSG");
        assertEquals("привет", received.getString("text"));

        // Cycles the activity through pause, stop and resume. The next send must still reach the
        // peer, and must be stored once, not twice.
        screen.pause().stop().restart().start().resume();
        Host.idle();
        input.setText("снова");
        chat.view.findViewById(R.id.btn1).performClick();
        assertEquals("снова", peer.next("TXTMSG").getString("text"));
        assertEquals("1", host.query("SELECT COUNT(*) FROM my_chat WHERE data=?", "снова"));

        // Input made only of spaces sends nothing. 33 rows stay on screen (the greeting plus 32
        // messages), and the database holds 34 rows: 31 texts, the audio row and two sends.
        input.setText("   ");
        chat.view.findViewById(R.id.btn1).performClick();
        assertEquals(33, rows());
        assertEquals("34", host.query("SELECT COUNT(*) FROM my_chat"));
    }

    @Test
    public void aTextFromAnotherPhoneAppearsOnce() throws Exception {
        openChat();
        // The server relays this to me with its own id_sv, and that id_sv must end up in Vars 1.
        peer.send("{\"action\":\"TXTMSG\",\"id\":1,\"common\":{\"usercode\":\"phone-2\",\"text\":\"hi there\"}}");

        // Waits until the relayed line has passed through received and the list has refreshed.
        assertTrue(Host.waitFor(() -> rows() == 32));
        assertEquals("hi there", row(31)[0]);
        assertEquals("2", host.query("SELECT type_mess FROM my_chat WHERE data='hi there'"));
        assertEquals(host.query("SELECT id_sv FROM my_chat WHERE data='hi there'"), host.query("SELECT count FROM Vars WHERE _id=1"));

        // An extra refresh must not list the same message twice.
        host.app.sendBroadcast(new Intent("vixi.areon.vixi.UPDATE_ListView"));
        Host.idle();
        assertEquals(32, rows());
    }

    @Test
    public void anAdminsTextIsShownAsTheAdmins() throws Exception {
        openChat();
        // Fed straight into received on the main thread, without going through the server. Level 1
        // turns text type 2 into 12.
        host.socket.received("{\"action\":\"TXTMSG\",\"id_sv\":40,\"user_id\":42,\"user_name\":\"\",\"level\":1,\"text\":\"rules\"}");
        Host.idle();

        assertEquals("12", host.query("SELECT type_mess FROM my_chat WHERE data='rules'"));
        ListView list = (ListView) chat.view.findViewById(R.id.list);
        View row = list.getAdapter().getView(31, null, list);
        // An admin row carries its own name label and the admin background.
        assertEquals("Админ #42", ((TextView) row.findViewById(R.id.user_name)).getText().toString());
        assertEquals(R.drawable.bacground_admin,
                shadowOf(row.findViewById(R.id.Textoutput).getBackground()).getCreatedFromResId());
    }

    @Test
    public void aDoubleTapPlaysAnAudioRow() throws Exception {
        openChat();
        File file = new File(host.appDir(), "heard.3gp");
        // 400 zero bytes are enough, because Host's media info provider treats every source as one
        // second long.
        Files.write(file.toPath(), new byte[400]);
        long id = insert(1, 9, "heard.3gp", 400, 1);
        host.app.sendBroadcast(new Intent("vixi.areon.vixi.UPDATE_ListView"));
        Host.idle();

        ListView list = (ListView) chat.view.findViewById(R.id.list);
        assertNull(host.audios.player);
        // A single tap must not start playback; the second tap on the same row does, and marks
        // that row read.
        list.performItemClick(null, 31, 31);
        assertNull(host.audios.player);
        list.performItemClick(null, 31, 31);
        assertNotNull(host.audios.player);
        assertEquals("1", host.query("SELECT readed FROM my_chat WHERE _id=?", id));
    }
}
