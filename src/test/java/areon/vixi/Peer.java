/*
 * Opens a loopback socket to the given port, and a background thread turns every line received
 * into a JSONObject on the queue. The constructor sends HELLO with the usercode and then KEEPALIVE
 * with the position, room, a 1000 m radius and the incognito flag. It then waits up to five
 * seconds for a USERS reply, so the peer has been placed before any test sends through it.
 */
package areon.vixi;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Another phone: a plain socket client of the server stand-in. */
class Peer {
    final Socket socket;
    final PrintWriter out;
    final LinkedBlockingQueue<JSONObject> received = new LinkedBlockingQueue<>();

    Peer(int port, String usercode, double latitude, double longitude, int room, int incognito) throws Exception {
        socket = new Socket("127.0.0.1", port);
        // Autoflush makes each println go out at once, so a line has been sent by the time send
        // returns.
        out = new PrintWriter(socket.getOutputStream(), true);
        Thread reader = new Thread(() -> {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                String line;
                while ((line = in.readLine()) != null) received.add(new JSONObject(line));
            } catch (Exception e) {
                // closed
            }
        });
        reader.setDaemon(true);
        reader.start();
        send("{\"action\":\"HELLO\",\"common\":{\"usercode\":\"" + usercode + "\"}}");
        send(new JSONObject().put("action", "KEEPALIVE").put("common", new JSONObject().put("latitude", latitude)
                .put("longitude", longitude).put("room", room).put("radius", 1000).put("incognito", incognito)).toString());
        next("USERS");
    }

    void send(String line) {
        out.println(line);
    }

    /** The next message of that action, skipping others; null after five seconds. */
    JSONObject next(String action) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            JSONObject m = received.poll(100, TimeUnit.MILLISECONDS);
            // A message of any other action is taken off the queue and lost, not kept for a later
            // call.
            if (m != null && m.getString("action").equals(action)) return m;
        }
        return null;
    }

    void close() throws Exception {
        socket.close();
    }
}
