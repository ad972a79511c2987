package chatserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in (stubs/) for the chat server, which cannot be had here, and for the outside cell
 * location service. On one TCP port it speaks JSON lines: HELLO gives the client an id, KEEPALIVE
 * stores its position, room, radius and incognito and is answered with the other users in its
 * room (room 0: within its radius; room 1: all; never the incognito ones), TXTMSG and FILE ...
 * FILE_END are relayed to those same users. Over HTTP it serves the voice files at
 * /get_file.php?file=NAME and answers cell lookups at /geolocation from cells.csv.
 * Alone: java chatserver.ChatServer [chatPort] [httpPort] [filesDir].
 */
public class ChatServer {

    private final ServerSocket chatSocket;
    private final HttpServer http;
    private final File filesDir;
    private final List<Client> clients = new CopyOnWriteArrayList<>();
    private final Map<String, Integer> idsByUsercode = new HashMap<>();
    private final Map<String, String> cells = new HashMap<>();
    private int nextUserId = 1;
    private int nextMessageId = 1;

    public ChatServer(int chatPort, int httpPort, File filesDir) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        this.filesDir = filesDir;
        filesDir.mkdirs();
        chatSocket = new ServerSocket(chatPort, 50, loopback);
        http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        http.createContext("/get_file.php", this::serveFile);
        http.createContext("/geolocation", this::locateCell);
        try (BufferedReader table = new BufferedReader(new InputStreamReader(
                ChatServer.class.getResourceAsStream("cells.csv"), StandardCharsets.UTF_8))) {
            table.readLine(); // header
            String row;
            while ((row = table.readLine()) != null) {
                String[] f = row.split(",");
                cells.put(f[0] + "," + f[1] + "," + f[2] + "," + f[3], f[4] + "," + f[5] + "," + f[6]);
            }
        }
    }

    public ChatServer start() {
        http.start();
        Thread accepter = new Thread(() -> {
            while (!chatSocket.isClosed()) {
                try {
                    Socket socket = chatSocket.accept();
                    Thread reader = new Thread(() -> serve(socket));
                    reader.setDaemon(true);
                    reader.start();
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
        accepter.setDaemon(true);
        accepter.start();
        return this;
    }

    public void stop() {
        http.stop(0);
        try {
            chatSocket.close();
            for (Client c : clients) c.socket.close();
        } catch (IOException ignored) {
        }
    }

    public int getChatPort() { return chatSocket.getLocalPort(); }

    public int getHttpPort() { return http.getAddress().getPort(); }

    /** The ids of the clients that are connected and have said HELLO. */
    public List<Integer> connectedUsers() {
        List<Integer> ids = new ArrayList<>();
        for (Client c : clients) if (c.id != 0) ids.add(c.id);
        return ids;
    }

    private void serve(Socket socket) {
        Client client = null;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
            client = new Client(socket);
            clients.add(client);
            String line;
            while ((line = in.readLine()) != null) {
                try {
                    handle(client, new JSONObject(line));
                } catch (JSONException e) {
                    System.err.println("chat stand-in: bad message " + line);
                }
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            if (client != null) clients.remove(client);
            try { socket.close(); } catch (IOException ignored) { }
        }
    }

    private synchronized void handle(Client c, JSONObject m) throws JSONException, IOException {
        String action = m.getString("action");
        JSONObject common = m.optJSONObject("common");
        if (action.equals("HELLO")) {
            String usercode = common == null ? "" : common.optString("usercode", "");
            Integer id = usercode.isEmpty() ? null : idsByUsercode.get(usercode);
            if (id == null) {
                id = nextUserId++;
                if (!usercode.isEmpty()) idsByUsercode.put(usercode, id);
            }
            c.id = id;
            c.send(new JSONObject().put("action", "ID").put("user_id", c.id));
            return;
        }
        if (c.id == 0) return; // nothing before HELLO
        switch (action) {
            case "KEEPALIVE":
                c.latitude = common.getDouble("latitude");
                c.longitude = common.getDouble("longitude");
                c.room = common.getInt("room");
                c.radius = common.getDouble("radius");
                c.incognito = common.getInt("incognito") == 1;
                c.located = true;
                JSONArray users = new JSONArray();
                for (Client o : audience(c)) {
                    users.put(new JSONObject().put("user_id", o.id).put("user_name", "")
                            .put("latitude", o.latitude).put("longitude", o.longitude).put("level", 0));
                }
                c.send(new JSONObject().put("action", "USERS").put("users", users));
                break;
            case "TXTMSG":
                relay(c, new JSONObject().put("action", "TXTMSG").put("text", common.getString("text")));
                break;
            case "FILE":
                c.voice.write(Base64.getDecoder().decode(m.getString("data")));
                break;
            case "FILE_END":
                if (c.voice.size() == 0) break;
                String name = "voice" + nextMessageId + "_" + c.id + ".3gp";
                Files.write(new File(filesDir, name).toPath(), c.voice.toByteArray());
                relay(c, new JSONObject().put("action", "VOICE").put("file", name).put("size", c.voice.size()));
                c.voice.reset();
                break;
            default:
                System.err.println("chat stand-in: unknown action " + action);
        }
    }

    private void relay(Client from, JSONObject message) throws JSONException {
        message.put("id_sv", nextMessageId++).put("user_id", from.id).put("user_name", "").put("level", 0);
        for (Client o : audience(from)) o.send(message);
    }

    /** The other users that c sees: in its room, not incognito, and in room 0 within its radius. */
    private List<Client> audience(Client c) {
        List<Client> seen = new ArrayList<>();
        for (Client o : clients) {
            if (o == c || o.id == 0 || !o.located || o.incognito || o.room != c.room) continue;
            if (c.room == 0 && distance(c, o) > c.radius) continue;
            seen.add(o);
        }
        return seen;
    }

    /** Great-circle distance in metres. */
    private static double distance(Client a, Client b) {
        double dLat = Math.toRadians(b.latitude - a.latitude);
        double dLon = Math.toRadians(b.longitude - a.longitude);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a.latitude))
                * Math.cos(Math.toRadians(b.latitude)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        String name = query(exchange.getRequestURI().getRawQuery()).get("file");
        File file = name == null ? null : new File(filesDir, name);
        if (file == null || !file.isFile()
                || !file.getCanonicalPath().startsWith(filesDir.getCanonicalPath() + File.separator)) {
            answer(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        answer(exchange, 200, Files.readAllBytes(file.toPath()));
    }

    private void locateCell(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String position = null;
        try {
            String json = query(body).get("json");
            JSONObject cell = new JSONObject(json).getJSONArray("gsm_cells").getJSONObject(0);
            position = cells.get(cell.getInt("countrycode") + "," + cell.getInt("operatorid") + ","
                    + cell.getInt("lac") + "," + cell.getInt("cellid"));
        } catch (JSONException | NullPointerException e) {
            // no cell in the request
        }
        if (position == null) {
            answer(exchange, 404, "{\"error\":{\"code\":404,\"message\":\"Not found\"}}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String[] p = position.split(",");
        answer(exchange, 200, ("{\"position\":{\"latitude\":" + p[0] + ",\"longitude\":" + p[1]
                + ",\"precision\":" + p[2] + "}}").getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, String> query(String form) {
        Map<String, String> fields = new HashMap<>();
        if (form == null) return fields;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) fields.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return fields;
    }

    private static void answer(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static final class Client {
        final Socket socket;
        final ByteArrayOutputStream voice = new ByteArrayOutputStream();
        final PrintWriter out;
        int id, room;
        double latitude, longitude, radius;
        boolean incognito, located;

        Client(Socket socket) throws IOException {
            this.socket = socket;
            out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
        }

        void send(JSONObject message) {
            synchronized (this) {
                out.println(message.toString());
            }
        }
    }

    public static void main(String[] args) throws Exception {
        int chatPort = args.length > 0 ? Integer.parseInt(args[0]) : 7300;
        int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : 7301;
        File dir = args.length > 2 ? new File(args[2]) : Files.createTempDirectory("vixi-files").toFile();
        ChatServer server = new ChatServer(chatPort, httpPort, dir).start();
        System.out.println("chat stand-in on 127.0.0.1:" + server.getChatPort() + ", HTTP on 127.0.0.1:"
                + server.getHttpPort() + ", files in " + dir);
        Thread.currentThread().join();
    }
}
