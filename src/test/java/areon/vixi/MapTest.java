/*
 * Robolectric tests of MapActivity's jobs, driven through Host and the ChatServer it starts. They
 * cover which peers appear on the map depending on room and hiding, switching rooms in the rooms
 * dialog, placing me from a GPS fix or from a cell the location service knows, applying the
 * settings dialog, quitting, sharing, and what a recreated activity starts and binds again. The
 * assertions read the app's database through Host.query and read drawn backgrounds, markers,
 * circles and camera targets from the map. The last test opens UsersActivity on its own.
 */
package areon.vixi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The main screen's jobs: connection, rooms, positions, settings, quit, share, rotation. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {

    /**
     * A new Host for every test; tearDown stops its server, disconnects the socket and resets the
     * media shadow.
     */
    final Host host = new Host();

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Returns the dialog shown most recently and fails the test when none is shown.
     */
    private static AlertDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return (AlertDialog) dialog;
    }

    private static void click(AlertDialog dialog, int item) {
        ListView list = dialog.getListView();
        // a device lays the list out (which checks the items set so) before a finger reaches it
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 10000);
        list.performItemClick(null, item, item);
    }

    /**
     * Returns the resource id that a view's background drawable was created from, so a test can
     * tell which icon is drawn.
     */
    private int drawnBackground(int viewId) {
        return shadowOf(host.map.findViewById(viewId).getBackground()).getCreatedFromResId();
    }

    /**
     * True when some marker at exactly that latitude uses the btn_dot icon.
     */
    private boolean markerAt(double latitude) {
        for (Marker m : host.map.map.getMarkers())
            if (m.getPosition().latitude == latitude && m.getIcon().getResourceId() == R.drawable.btn_dot) return true;
        return false;
    }

    private String usersOnline() {
        return ((TextView) host.map.findViewById(R.id.users_online_count)).getText().toString();
    }

    @Test
    public void usersAroundShowAndTheRoomsDialogSwitchesToTheCommonChat() throws Exception {
        host.serve().device();
        int port = host.server.getChatPort();
        Peer near = new Peer(port, "near", 0.001, 0.001, 0, 0);
        Peer farInCommonChat = new Peer(port, "far", 50.0, 50.0, 1, 0);
        Peer hidden = new Peer(port, "hidden", 0.002, 0.0, 0, 1);
        Peer hiddenInCommonChat = new Peer(port, "hidden2", 0.002, 0.0, 1, 1);
        host.launch();

        assertTrue(Host.waitFor(() -> markerAt(0.001)));
        assertEquals(R.drawable.btn_mic, drawnBackground(R.id.btnRec));
        assertEquals("1", usersOnline());
        assertEquals("1", host.query("SELECT count FROM Vars WHERE _id=4"));
        assertEquals("5", host.query("SELECT count FROM Vars WHERE _id=3")); // after the four others

        host.map.gotoRoom(null);
        AlertDialog rooms = dialog();
        // Picking item 1 and pressing the positive button stores room 1 in Vars 18, after which
        // only the far peer is left on the map.
        click(rooms, 1);
        rooms.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals("1", host.query("SELECT count FROM Vars WHERE _id=18"));
        assertTrue(Host.waitFor(() -> markerAt(50.0)));
        assertFalse(markerAt(0.001));
        assertFalse(markerAt(0.002));
        assertEquals("1", usersOnline());

        host.map.gotoRoom(null);
        rooms = dialog();
        click(rooms, 0);
        // Picking item 0 but pressing the neutral button must leave Vars 18 at 1.
        rooms.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Host.idle();
        assertEquals("1", host.query("SELECT count FROM Vars WHERE _id=18"));
        near.close(); farInCommonChat.close(); hidden.close(); hiddenInCommonChat.close();
    }

    @Test
    public void aGpsFixMovesMyCircleAndMarksTheFix() throws Exception {
        host.serve().device().launch();
        LocationManager lm = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(55.7);
        fix.setLongitude(37.6);
        fix.setTime(System.currentTimeMillis());
        // A GPS fix sets Vars 10 to 2, switches the button icon and moves both my circle and the
        // camera to the fix.
        shadowOf(lm).simulateLocation(fix);
        Host.idle();

        assertEquals("2", host.query("SELECT count FROM Vars WHERE _id=10"));
        assertEquals(R.drawable.btn_gps_work, drawnBackground(R.id.ShowMyPos));
        assertEquals(55.7, host.map.map.getCircles().get(0).getCenter().latitude, 1e-9);
        assertEquals(37.6, host.map.map.getCameraTarget().longitude, 1e-9);

        // The camera is moved away so the test can show that ShowMyPos brings it back to the fix.
        host.map.map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(1, 1)));
        host.map.ShowMyPos(null);
        assertEquals(55.7, host.map.map.getCameraTarget().latitude, 1e-9);
    }

    private void cell(int lac, int cid) {
        // Gives the telephony shadow a network operator and a GSM cell, which the app reports to
        // the location service.
        TelephonyManager tm = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setNetworkOperator("25001");
        GsmCellLocation gcl = new GsmCellLocation();
        gcl.setLacAndCid(lac, cid);
        shadowOf(tm).setCellLocation(gcl);
    }

    @Test
    public void aKnownCellPlacesMeThroughTheLocationService() throws Exception {
        host.serve().device();
        // A cell pair that the server's location service knows; the circle must move to the
        // latitude it returns, and Vars 13 must keep the cell id.
        cell(7702, 20431);
        host.launch();

        assertTrue(Host.waitFor(() -> host.map.map.getCircles().get(0).getCenter().latitude == 55.751244));
        assertEquals(55.751244, Double.parseDouble(host.query("SELECT count FROM Vars WHERE _id=7")), 1e-4);
        assertEquals("20431", host.query("SELECT count FROM Vars WHERE _id=13"));
    }

    @Test
    public void anUnknownCellMovesNothing() throws Exception {
        host.serve().device();
        // A pair the server does not know. Vars 7 must stay "0" for the whole ten seconds of
        // waitFor, and the circle must stay at 0.
        cell(1, 2);
        host.launch();

        assertFalse(Host.waitFor(() -> !"0".equals(host.query("SELECT count FROM Vars WHERE _id=7"))));
        assertEquals(0.0, host.map.map.getCircles().get(0).getCenter().latitude, 0);
    }

    @Test
    public void theSettingsDialogAppliesItsItems() throws Exception {
        host.serve().device().launch();
        host.query("SELECT 1"); // tables exist
        new java.io.File(host.appDir(), "old.3gp").createNewFile();
        android.database.sqlite.SQLiteDatabase db = host.app.openOrCreateDatabase(host.app.getString(R.string.DBfileName), 0, null);
        db.execSQL("INSERT INTO my_chat (type_mess, data) VALUES (2, 'old')");
        db.close();

        host.map.gotoSettings(null);
        AlertDialog settings = dialog();
        click(settings, 0); // GPS off
        click(settings, 1); // incognito on
        click(settings, 2); // traffic on
        click(settings, 8); // delete files and messages
        // The positive button applies all four checked items at once.
        settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();

        assertEquals("0", host.query("SELECT count FROM Vars WHERE _id=10"));
        assertEquals(R.drawable.btn_gps_off, drawnBackground(R.id.ShowMyPos));
        assertEquals("1", host.query("SELECT count FROM Vars WHERE _id=22"));
        assertEquals(R.drawable.btn_spy, drawnBackground(R.id.userPic));
        assertEquals("1", host.query("SELECT count FROM Vars WHERE _id=12"));
        // Traffic is applied to the map on the next location refresh, so the test sends that
        // refresh itself.
        host.app.sendBroadcast(new Intent("areon.vixi.UPDATERKA_map_location")); // the next refresh
        Host.idle();
        assertTrue(host.map.map.isTrafficEnabled());
        assertEquals("0", host.query("SELECT COUNT(*) FROM my_chat"));
        assertFalse(new java.io.File(host.appDir(), "old.3gp").exists());
    }

    @Test
    public void theQuitMenuItemDisconnectsClearsAndFinishes() throws Exception {
        host.serve().device().launch();
        // Waits until the server lists this device, so the disconnect on quit can be observed.
        assertTrue(Host.waitFor(() -> host.server.connectedUsers().size() == 1));
        new java.io.File(host.appDir(), "heard.3gp").createNewFile();

        shadowOf(host.map).clickMenuItem(R.id.quit);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();

        // Quitting stores 1 in Vars2 row 1, closes the connection, finishes the activity and stops
        // a service.
        assertEquals("1", host.query("SELECT count FROM Vars2 WHERE _id=1"));
        assertTrue(Host.waitFor(() -> host.server.connectedUsers().isEmpty()));
        assertTrue(host.map.isFinishing());
        assertFalse(new java.io.File(host.appDir(), "heard.3gp").exists()); // clear on exit is on
        assertNotNull(host.shadowApp().getNextStoppedService());
    }

    @Test
    public void shareOffersTheShareText() throws Exception {
        host.serve().device().launch();
        host.map.Sharelka(null);
        Intent chooser = shadowOf(host.map).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(host.app.getString(R.string.SharelkaText), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aRotatedMapActivityStartsAndBindsItsServicesAgain() throws Exception {
        host.serve().device().launch();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, host.map.getRequestedOrientation());

        // Cleared so that only the starts made by the recreated activity are counted.
        host.shadowApp().clearStartedServices();
        host.controller.recreate();
        MapActivity rotated = host.controller.get();
        Host.idle();
        assertTrue(rotated != host.map);
        // The new instance has to bind FonesRequest and Audios again, and start both.
        assertTrue(rotated.mBound && rotated.AudiosBound);
        java.util.Set<String> started = new java.util.HashSet<>();
        for (Intent i : host.shadowApp().getAllStartedServices()) started.add(i.getComponent().getClassName());
        assertTrue(started.contains(FonesRequest.class.getName()) && started.contains(Audios.class.getName()));
    }

    @Test
    public void theUsersScreenOpensWithItsEmptyList() {
        // Built without Host or a server; its list opens with no entries.
        UsersActivity users = Robolectric.buildActivity(UsersActivity.class).setup().get();
        assertEquals(0, ((ListView) users.findViewById(R.id.list)).getAdapter().getCount());
    }
}
