package areon.vixi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    final Host host = new Host();

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void firstStartCreatesTablesFolderAndStartsTheServices() throws Exception {
        host.serve().device().launch();

        assertTrue(host.appDir().isDirectory());
        assertTrue(new java.io.File(host.appDir(), "temp").isDirectory());
        assertEquals("23", host.query("SELECT COUNT(*) FROM Vars"));
        assertEquals("phone-1", host.query("SELECT count FROM Vars WHERE _id=11"));
        assertEquals("1000", host.query("SELECT count FROM Vars WHERE _id=19"));
        assertEquals("0", host.query("SELECT COUNT(*) FROM my_chat"));
        assertEquals("0", host.query("SELECT count FROM Vars2 WHERE _id=1"));

        assertTrue(host.map.mBound && host.map.AudiosBound);
        android.app.Notification notification = shadowOf(host.fones).getLastForegroundNotification();
        assertEquals(MapActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        host.fones.sendInboxStyleNotification();
        // The inbox-style notification is read back from the notification manager under id 3.
        android.app.Notification inbox = shadowOf((android.app.NotificationManager) host.app.getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getNotification(3);
        assertNotNull(inbox.getSmallIcon());
        assertEquals(MapActivity.class.getName(),
                shadowOf(inbox.contentIntent).getSavedIntent().getComponent().getClassName());
        // The connection is made asynchronously, so the test waits for ConnectToServer to reach 2
        // before it checks that the mic button shows btn_mic.
        assertTrue(Host.waitFor(() -> host.map.ConnectToServer == 2));
        assertEquals(R.drawable.btn_mic, shadowOf(host.map.mybutton_rec.getBackground()).getCreatedFromResId());
    }

    @Test
    public void theConnectionIsMadeAgainAfterTheServerWasDown() throws Exception {
        host.serve().device().launch();
        assertTrue(Host.waitFor(() -> host.fones.ConnectToServer == 2));
        host.server.stop();
        assertTrue(Host.waitFor(() -> host.fones.ConnectToServer == 0));

        host.serve();
        // The test triggers the next try itself instead of waiting on that timer.
        host.socket.KeepAlive(false); // what FonesRequest's loop sends every 21 s
        assertTrue(Host.waitFor(() -> host.fones.ConnectToServer == 2));
        // connectedUsers counts only clients that said HELLO, so one reconnected app gives exactly
        // 1.
        assertEquals(1, host.server.connectedUsers().size());
    }

    @Test
    public void aMissingPermissionGatesTheButtons() {
        host.shadowApp().grantPermissions(Host.PERMISSIONS);
        // Granting everything and then denying RECORD_AUDIO leaves exactly that one permission
        // missing, and it is the one asked for again.
        host.shadowApp().denyPermissions(android.Manifest.permission.RECORD_AUDIO);
        // The activity is built directly rather than through Host's launch, so no service of the
        // app is expected to start.
        MapActivity map = Robolectric.buildActivity(MapActivity.class).setup().get();

        assertEquals("Внимание! Для работы программы, необходимо установить все разрешения", ShadowToast.getTextOfLatestToast());
        assertEquals(android.Manifest.permission.RECORD_AUDIO, shadowOf(map).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(host.shadowApp().getNextStartedService());

        map.gotoChat(null);
        Intent started;
        // Every activity start requested since the build is drained, and each one must have no
        // component, so gotoChat opened no screen of the app.
        while ((started = shadowOf(map).getNextStartedActivity()) != null)
            assertNull(started.getComponent());
        assertNotNull(ShadowToast.getLatestToast());
    }
}
