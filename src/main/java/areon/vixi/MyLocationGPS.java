/*
 * Listens to GPS updates and shows their state on a button and in the database. The constructor
 * registers for GPS updates with no time or distance minimum when either location permission is
 * held. The callbacks keep cur_statys at 0 (provider off or stopped), 1 (enabled but not
 * available) or 2 (receiving), set the matching button background, and copy 1 or 2 into Vars row
 * 10. Each fix that differs from the previous one is written to rows 7 and 8 and announced with
 * the areon.vixi.UPDATERKA_map_location broadcast. stopUsingGPS unregisters the listener.
 */
package areon.vixi;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.Gravity;
import android.widget.Button;
import android.widget.Toast;

import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;

public class MyLocationGPS implements LocationListener {

    private String LOG = "      MyGPS ___ ";
    private Context context;

    Double latitude = 0.0;
    Double longitude = 0.0;
    Button ShowMyPos;
    int cur_statys = 0;

    LocationManager lm;
    SQLiteDatabase  DBlocal;


    public MyLocationGPS(Context c, Button MyPos) {

        super();

        context = c;
        write_log( "++++++++++++ onCreate" );

        ShowMyPos = MyPos;
        // The button shows the on state even when the permission check below returns without
        // registering.
        ShowMyPos.setBackgroundResource( R.drawable.btn_gps_on );

        try {
            lm = (LocationManager) context.getSystemService( Context.LOCATION_SERVICE );

            // Updates are requested only if fine or coarse permission is granted; otherwise the
            // constructor returns early and no callbacks arrive.
            if( ActivityCompat.checkSelfPermission( context, Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission( context, Manifest.permission.ACCESS_COARSE_LOCATION ) != PackageManager.PERMISSION_GRANTED ) {
                // no location permission granted

                Log.d(LOG, "++++++++++++ calling");

                return;
            } else {
                lm.requestLocationUpdates( LocationManager.GPS_PROVIDER, 0, 0, this );
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.d(LOG, "++++++++++++ onCreate end");
    }


    public void onLocationChanged(Location location) {

        if( location != null ) {

            // The fields start at 0.0, so a first fix is stored unless it is exactly 0,0; a
            // repeated identical fix is skipped without touching the database.
            if ((latitude - location.getLatitude() != 0) || (longitude - location.getLongitude() != 0)) {

                latitude = location.getLatitude();
                longitude = location.getLongitude();

                DBlocal = context.openOrCreateDatabase( context.getString( R.string.DBfileName ), Context.MODE_PRIVATE, null );
                DBlocal.execSQL("UPDATE Vars SET count = " + latitude + " WHERE _id=7 ");
                DBlocal.execSQL("UPDATE Vars SET count = " + longitude + " WHERE _id=8 ");

                // Only the first fix after the state drops below 2 rewrites row 10 and the button,
                // which avoids a write on every update.
                if( cur_statys < 2 ) {
                    DBlocal.execSQL( "UPDATE Vars SET count = 2 WHERE _id=10 " );
                    ShowMyPos.setBackgroundResource( R.drawable.btn_gps_work );
                    cur_statys = 2;
                }

                DBlocal.close();

                Log.d(LOG, "++++++ UPDATERKA_map_location");

                Intent intent = new Intent( "areon.vixi.UPDATERKA_map_location" );
                context.sendBroadcast( intent );
            }

        }
    }


    /**
     * Row 10 is not updated here, so it keeps its last stored value while the state is 0.
     */
    public void onProviderDisabled(String provider) {

        cur_statys = 0;

        write_log("++++++++++++ onProviderDisabled");


        ShowMyPos.setBackgroundResource( R.drawable.btn_gps_off );
        Toast toast = Toast.makeText( context, "GPS отключен, включите его в настройках телефона", Toast.LENGTH_LONG );
        toast.setGravity( Gravity.CENTER, 0, 0 );
        toast.show();
    }

    public void onProviderEnabled(String provider) {

        cur_statys = 1;

        write_log("++++++++++++ onProviderEnabled");

        ShowMyPos.setBackgroundResource( R.drawable.btn_gps_on );
    }


    public void onStatusChanged(String provider, int status, Bundle extras) {


        SQLiteDatabase DBlocal = context.openOrCreateDatabase( context.getString( R.string.DBfileName ), Context.MODE_PRIVATE, null );

        // Any status other than AVAILABLE, such as out of service or temporarily unavailable,
        // counts as state 1.
        if( status == LocationProvider.AVAILABLE) {
            ShowMyPos.setBackgroundResource( R.drawable.btn_gps_work );
            DBlocal.execSQL( "UPDATE Vars SET count = 2 WHERE _id=10 " );
            cur_statys = 2;
        } else {
            ShowMyPos.setBackgroundResource( R.drawable.btn_gps_on );
            DBlocal.execSQL( "UPDATE Vars SET count = 1 WHERE _id=10 " );
            cur_statys = 1;
        }

        DBlocal.close();

        write_log("+++ onStatusChanged status=" + status );
    }


    public void stopUsingGPS(){
        // lm stays null only if getting the location service threw in the constructor.
        if(lm != null){
            lm.removeUpdates( this );
            ShowMyPos.setBackgroundResource( R.drawable.btn_gps_off );
            cur_statys = 0;
        }
    }


    /**
     * Uses the same log format as GetLocYA.write_log: an unpadded 12-hour time, the tag and the
     * message, appended to log.txt. I/O errors are only printed.
     */
    private void write_log(String log) {

        Log.d(LOG, log);

        Long tsLong = System.currentTimeMillis();
        SimpleDateFormat formatter= new SimpleDateFormat( "h:m:s" );
        String dateString = formatter.format( tsLong );

        try (FileWriter out = new FileWriter(Environment.getExternalStorageDirectory() + "/" + context.getString(R.string.dir_name) + "/log.txt", true)) {
            out.write( dateString + LOG + log );
            out.append( '\n' );
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
