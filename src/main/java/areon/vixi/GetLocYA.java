/*
 * Turns a mobile cell identity into map coordinates through a network lookup. starter records the
 * cell fields and launches ParseTask only when the cell id or area code changed. ParseTask's
 * background step posts a JSON description of the cell to the URL in the location_server resource
 * and returns the raw reply. onPostExecute reads the position object, writes latitude and
 * longitude into rows 7 and 8 of the Vars table and broadcasts areon.vixi.UPDATERKA_map_location.
 * The context passed to starter is shared by write_log and the task, so starter must run before
 * either.
 */
package areon.vixi;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


public class GetLocYA extends Activity {

    private String LOG = "      GetLocYA ___ ";

    Context context;
    PendingIntent contentIntent;
    /**
     * Last cell id and area code sent; both start at 0, so a first call with cell 0 and area 0
     * counts as unchanged and sends nothing.
     */
    int cid = 0;
    int lac = 0;
    int mcc;
    int mnc;

    SQLiteDatabase  DBlocal;

    String devicIMEI;

    private GoogleApiClient client;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );

        Log.d( LOG, "onCreate===============" );

        Log.d( LOG, "GetLocYA extends Activity onCreate" );
        client = new GoogleApiClient.Builder( this ).addApi( AppIndex.API ).build();

    }

    /**
     * Only cid and lac decide whether a lookup is needed; mcc, mnc and deviceID are saved only
     * alongside them. Example: starter(100, 5, ...) sends, a repeat of (100, 5) logs "starter" and
     * returns, and (100, 6) sends again.
     */
    void starter (int mycid, int mylac, int mmcc, int mmnc, String deviceID, Context cont) {

        context = cont;
        write_log( "starter" );

        if ( (cid != mycid) || (lac != mylac) ) {

            write_log( "starter new" );

            cid = mycid;
            lac = mylac;
            mcc = mmcc;
            mnc = mmnc;
            devicIMEI = deviceID;

            // The task reads cid, lac, mcc and mnc from these fields when its background step
            // runs, so a later starter call can change what an earlier task sends.
            new ParseTask().execute();
        }
    }

    /**
     * Builds the view action that onStart passes to AppIndexApi.start and onStop passes to end; an
     * equal action is built fresh for each call.
     */
    public Action getIndexApiAction() {
        Thing object = new Thing.Builder()
                .setName( "GetLocYA Page" ) // TODO: Define a title for the content shown.
                // TODO: Make sure this auto-generated URL is correct.
                .setUrl( Uri.parse( "http://[ENTER-YOUR-URL-HERE]" ) )
                .build();
        return new Action.Builder( Action.TYPE_VIEW )
                .setObject( object )
                .setActionStatus( Action.STATUS_TYPE_COMPLETED )
                .build();
    }

    @Override
    public void onStart() {
        super.onStart();

        Log.d( LOG, "onStart===============" );
        client.connect();
        AppIndex.AppIndexApi.start( client, getIndexApiAction() );
    }

    @Override
    public void onStop() {
        super.onStop();

        AppIndex.AppIndexApi.end( client, getIndexApiAction() );
        client.disconnect();
    }

    /**
     * Writes to logcat and appends the message to log.txt in the dir_name folder of external
     * storage, prefixed by an unpadded 12-hour time such as 3:7:9 and the LOG tag. Write errors
     * are printed and otherwise ignored. Needs the context set by starter first.
     */
    private void write_log(String log) {

        Log.d( LOG, log );

        Long tsLong = System.currentTimeMillis();//time in millisec
        SimpleDateFormat formatter = new SimpleDateFormat( "h:m:s" );
        String dateString = formatter.format( tsLong );

        try (FileWriter out = new FileWriter( Environment.getExternalStorageDirectory() + "/" + context.getString( R.string.dir_name ) + "/log.txt", true )) {
            out.write( dateString + LOG + log );
            out.append( '\n' );
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }



    private class ParseTask extends AsyncTask<Void, Void, String> {

        HttpURLConnection urlConnection = null;
        BufferedReader reader = null;
        String resultJson = null;

        @Override
        protected String doInBackground(Void... params) {
            String data = "";

            JSONObject request_body = new JSONObject();
            JSONArray gsm_cells = new JSONArray();

            try
            {

                JSONObject common = new JSONObject()
                        .put("version", "1.0")
                        .put("api_key", "YOUR_YANDEX_LBS_API_KEY");

                request_body.put("common", common);

                // With no cell id the body carries only the common block and no gsm_cells array.
                if( cid != 0 )
                {

                    JSONObject gsm_cell = new JSONObject()
                            .put("cellid", cid)
                            .put("lac", lac)
                            .put("countrycode", mcc)
                            .put("operatorid", mnc);

                    gsm_cells.put(gsm_cell);

                    request_body.put("gsm_cells", gsm_cells);
                }
            }

            catch (JSONException e)
            {
                e.printStackTrace();
            }

            // The whole JSON text is sent as the value of a single json form field, matching the
            // form-urlencoded content type set below.
            data = "json=" + request_body.toString();

            try {
                URL url = new URL( context.getString( R.string.location_server ) );

                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded" );
                urlConnection.setRequestProperty( "Accept-Encoding", "identity" );
                urlConnection.setRequestProperty( "Content-Length", String.valueOf( data.length() ) );
                urlConnection.setRequestMethod( "POST" );
                urlConnection.setConnectTimeout( 5000 );
                urlConnection.setDoInput( true );
                urlConnection.setDoOutput( true );

                // the request body holds the API key, so only the cells are logged
                Log.d( LOG, "___" + gsm_cells.toString() );

                OutputStreamWriter osw = new OutputStreamWriter( urlConnection.getOutputStream() );
                osw.write( data );
                osw.flush();
                osw.close();

                InputStream inputStream = urlConnection.getInputStream();
                StringBuffer buffer = new StringBuffer();

                reader = new BufferedReader( new InputStreamReader( inputStream ) );

                String line;
                // Reply lines are joined with no separator; line breaks between JSON tokens carry
                // no meaning, so parsing is unaffected.
                while ((line = reader.readLine()) != null) {
                    buffer.append( line );
                }

                resultJson = buffer.toString();

            } catch (Exception e) {
                e.printStackTrace();

                // Any failure yields null, which onPostExecute ignores. This includes a timeout
                // after the 5000 ms connect limit, or an error status of 400 or above making
                // getInputStream throw.
                return null;
            }


            return resultJson;
        }

        @Override
        protected void onPostExecute(String strJson) {
            super.onPostExecute( strJson );
            Log.d(LOG, "otvet1 json===============" + strJson);


            if( strJson != null ) {
                try {

                    // A reply without a position object throws JSONException, caught below, so
                    // nothing is stored or broadcast.
                    JSONObject mylocation = (new JSONObject( strJson )).getJSONObject("position");

                    // optDouble gives NaN for an absent or non-numeric field, which
                    // Double.toString renders as NaN.
                    String locator_lat = Double.toString(mylocation.optDouble("latitude"));
                    String locator_lon = Double.toString(mylocation.optDouble("longitude"));
                    String locator_accuracy = Double.toString(mylocation.optDouble("precision"));

                    SQLiteDatabase  DB = context.openOrCreateDatabase( context.getString( R.string.DBfileName ), MODE_PRIVATE, null );
                    // Rows 7 and 8 are the same rows MyLocationGPS fills from GPS fixes, so
                    // whichever source reports last sets the stored position.
                    DB.execSQL("UPDATE Vars SET count = " + locator_lat + " WHERE _id=7 ");
                    DB.execSQL("UPDATE Vars SET count = " + locator_lon + " WHERE _id=8 ");
                    DB.close();

                    Log.d( LOG, "++++++++++++ UPDATERKA_map_location" );

                    // Sent after the database is closed, so a receiver reading rows 7 and 8 sees
                    // the new values.
                    Intent intent = new Intent( "areon.vixi.UPDATERKA_map_location" );
                    context.sendBroadcast( intent );

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }


    }


}
