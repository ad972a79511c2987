package areon.vixi;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;

import chatserver.ChatServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's and the device's part around the app under Robolectric, and no more: the server
 * stand-in on the address the settings name, the user's "allow" on the permission requests, the
 * device id, the decoder's media info, creating the services the app starts or binds, and running
 * the main looper.
 */
class Host {
    static final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.VIBRATE};

    final Application app = RuntimeEnvironment.getApplication();
    ChatServer server;
    ActivityController<MapActivity> controller;
    MapActivity map;
    FonesRequest fones;
    SocketClient socket;
    Audios audios;

    /** The server stand-in, on the ports that strings.xml names. */
    Host serve() throws Exception {
        Uri http = Uri.parse(app.getString(R.string.server_name));
        server = new ChatServer(Integer.parseInt(app.getString(R.string.chat_server_port)), http.getPort(),
                Files.createTempDirectory("vixi-server").toFile()).start();
        return this;
    }

    /** The device: its id, and a decoder that knows every sound as one second long. */
    Host device() {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("phone-1");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        return this;
    }

    /** Launches the activity that the manifest names as launcher, with every permission granted. */
    Host launch() {
        shadowOf(app).grantPermissions(PERMISSIONS);
        fones = Robolectric.buildService(FonesRequest.class).create().get();
        socket = Robolectric.buildService(SocketClient.class).create().get();
        audios = Robolectric.buildService(Audios.class).create().get();
        bindable(FonesRequest.class, fones.onBind(null));
        bindable(SocketClient.class, socket.onBind(null));
        bindable(Audios.class, audios.onBind(null));
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(MapActivity.class, launcher).setup();
        map = controller.get();
        startServices();
        return this;
    }

    private void bindable(Class<?> service, android.os.IBinder binder) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, service),
                new ComponentName(app, service), binder);
    }

    /** Android's part of startService: each started service gets its onStartCommand. */
    void startServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(FonesRequest.class.getName())) fones.onStartCommand(intent, 0, 1);
            if (name.equals(SocketClient.class.getName())) socket.onStartCommand(intent, 0, 1);
            if (name.equals(Audios.class.getName())) audios.onStartCommand(intent, 0, 1);
        }
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            idle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return false;
    }

    /** One value of the app's database, or null. */
    String query(String sql, Object... args) {
        String[] values = new String[args.length];
        for (int i = 0; i < args.length; i++) values[i] = String.valueOf(args[i]);
        SQLiteDatabase db = app.openOrCreateDatabase(app.getString(R.string.DBfileName), Context.MODE_PRIVATE, null);
        Cursor c = db.rawQuery(sql, values);
        String value = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        db.close();
        return value;
    }

    void stop() {
        if (server != null) server.stop();
        if (socket != null) socket.Disconecter();
        ShadowMediaPlayer.resetStaticState();
    }

    org.robolectric.shadows.ShadowApplication shadowApp() {
        return shadowOf(app);
    }

    File appDir() {
        return new File(android.os.Environment.getExternalStorageDirectory(), app.getString(R.string.dir_name));
    }
}
