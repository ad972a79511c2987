package areon.vixi;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric, its host here (not one of the tests: mvn test leaves it out).
 * It starts the server stand-in, grants the permissions as a user taps "allow", launches the
 * launcher activity, creates the services the app starts and binds, and prints the main screen.
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host host = new Host().serve().device().launch();
        Host.waitFor(() -> host.map.ConnectToServer == 2);
        MapActivity map = host.map;

        System.out.println("== " + map.getTitle() + ": " + map.getClass().getSimpleName() + " ==");
        System.out.println("services running: FonesRequest " + host.fones.I_work + ", SocketClient "
                + host.socket.I_work + ", Audios " + host.audios.I_work);
        System.out.println("mic button (btnRec): " + drawable(map, map.mybutton_rec)
                + (map.ConnectToServer == 2 ? " (live, connected)" : " (offline)"));
        System.out.println("users online: " + ((TextView) map.findViewById(R.id.users_online_count)).getText());
        System.out.println("my position button (ShowMyPos): " + drawable(map, map.findViewById(R.id.ShowMyPos)));
        GoogleMap gmap = map.map;
        System.out.println("map camera: " + gmap.getCameraTarget() + " zoom " + gmap.getCameraZoom()
                + ", traffic " + gmap.isTrafficEnabled());
        for (Circle c : gmap.getCircles())
            System.out.println("map circle: centre " + c.getCenter() + ", radius " + c.getRadius() + " m");
        for (Marker m : gmap.getMarkers())
            System.out.println("map marker: " + m.getPosition() + (m.getIcon().getResourceId() == 0 ? ""
                    : " icon " + map.getResources().getResourceEntryName(m.getIcon().getResourceId())));
        host.stop();
    }

    private static String drawable(MapActivity map, View view) {
        int id = shadowOf(view.getBackground()).getCreatedFromResId();
        return id > 0 ? map.getResources().getResourceEntryName(id) : "default";
    }
}
