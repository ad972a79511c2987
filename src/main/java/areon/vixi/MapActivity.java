/*
 * Shows the user's own position and other users' positions on a Google map, runs a push-to-talk
 * record button, and hosts the settings, room and quit dialogs. Settings and the last known
 * position live in a local SQLite database. Its Vars table is addressed by fixed row _id values:
 * ininiation fills them in order, and for_first_start, onMapReady and updateMY_loc read them back.
 * The activity starts the SocketClient, Audios and FonesRequest services and binds the last two;
 * the bindings set mBound and AudiosBound, which the record button and several actions check
 * before calling the services. Two broadcast receivers trigger redraws: one reruns updateMY, which
 * refreshes connection state, user count, downloads and the cell lookup before calling
 * updateMY_loc, and the other reruns updateMY_loc alone. Setup waits until all eight requested
 * permissions are recorded as granted, so it may run from onResume rather than onCreate.
 */
package areon.vixi;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements OnMapReadyCallback so that getMapAsync in for_first_start hands the map to
 * onMapReady; only after that callback may map and circle be used.
 */
public class MapActivity extends AppCompatActivity implements OnMapReadyCallback  {

    /**
     * Tag for Log calls and also the middle part of every line write_log appends to the log file,
     * so changing it changes both outputs.
     */
    private String LOG="   MapAct___ ";
    MapActivity this_Act;
    /**
     * Shared handles reused by many methods, each of which opens the database, runs its queries
     * and closes it before returning; onMapReady and updateMY_loc use locals of the same names
     * instead.
     */
    SQLiteDatabase DBlocal;
    Cursor cursor;
    Button mybutton_rec;
    Vibrator vibrator;
    GoogleMap map;
    private CheckBox mClickabilityCheckbox;
    Context context;
    LatLng Lat_Lng;
    Intent intent_SocketClient, intent_FonesRequest, intent_AudiosConnection;
    FonesRequest mService_FonesRequest;
    Audios AudiosService;
    MyConfig myConfig;
    MyLocationGPS MyLocGPS=null;
    AlertDialog.Builder ad,configz,rooms;
    /**
     * The activity's copy of the service's connection state, taken by check_ConnectToServ or
     * restored from the saved bundle; only the value 2 counts as connected and selects the active
     * microphone icon, any other value shows the off icon. time is only logged.
     */
    Integer ConnectToServer=0, time;
    /**
     * first_start is true only when onCreate got no saved bundle, and it is cleared after the one
     * zoom to level 13. FOR_first_start makes for_first_start run at most once per activity
     * instance. The other flags mirror Vars rows 16, 17, 20, 21 and 22.
     */
    boolean first_start= false, FOR_first_start= false, screen_always_on= false, screen_turn= false,sound_text_mess_chat= true,clear_data_after_exit= true,incognito=false;
    /**
     * timeUpdateLocation holds the time of the last cell lookup in 30-second units (epoch seconds
     * / 30). It starts at 0, so the first updateMY always does a lookup. cid, lac, mcc and mnc are
     * the values last read by getLoc.
     */
    int timeUpdateLocation,cid,lac,mcc,mnc;
    private String devicIMEI="";

    /**
     * Set when each service connection reports connected and reset on disconnect; they guard touch
     * handling, the room change and the unbind calls in unBinderka.
     */
    Boolean mBound=false, AudiosBound=false;
    /**
     * Text shown in users_online_count; kept as a string so it goes straight into the bundle and
     * the TextView.
     */
    String UsersCount="1";
    map_Updaterka upd_res;
    Updaterka upd_res2;
    /**
     * The own position currently applied, loaded from Vars rows 7 and 8; 0,0 counts as no position
     * yet for the first-start zoom.
     */
    Double latitude = 0.0, longitude = 0.0;
    /*googl map src******************************************/
    public static final double RADIUS_OF_EARTH_METERS = 6371009;
    private int mStrokeColor;
    private int mFillColor;
    private List<DraggableCircle> mCircles = new ArrayList<>(1);
    /**
     * The single own-position circle with its two markers. It is recreated after each map.clear(),
     * because clearing removes its markers and circle from the map.
     */
    DraggableCircle circle=null;

    /*googl map src******************************************/

    /* Client used to interact with Google APIs. */
    private GoogleApiClient client;

    /*for dialoq menu config*******************************************************************/
    Integer UsesGPS=0;
	/**
	 * probki_show 1 turns the map's traffic layer on (row 12); pos_trace 1 makes updateMY_loc move
	 * the camera to follow the own position.
	 */
	Integer probki_show=0,pos_trace=1;
    /**
     * room 0 is the location room, where the own circle gets radius_for_map metres, and room 1 is
     * the general chat, where the circle has radius 0. click_room holds the dialog's pending
     * choice. radius_for_map is replaced by row 19 in onMapReady and updateMY_loc.
     */
    Integer room=0,click_room=0,radius_for_map=9900;

    /**
     * One flag per permission checked by CheckMyPermission and updated from
     * onRequestPermissionsResult; CheckMyStatePermission requires all eight to be true.
     */
    boolean STATE_READ_PHONE_STATE=false,STATE_RECORD_AUDIO=false,STATE_CODE_INTERNET=false
            ,STATE_ACCESS_COARSE_LOCATION=false,STATE_ACCESS_FINE_LOCATION=false
            ,STATE_ACCESS_NETWORK_STATE=false, STATE_WRITE_EXTERNAL_STORAGE=false,STATE_CODE_VIBRATE=false,STATE_minimum_Permission=false,STATE_all_Permission=false;
    /*for dialoq menu config*******************************************************************/

    /*permission********************************************************************************/
    static final int REQUEST_CODE_READ_PHONE_STATE = 1;    // номер запроса, по которому узнаем, что пользователь дал право/не дал право
    static final int REQUEST_CODE_ASK_PERMISSIONS = 1;    // номер запроса, по которому узнаем, что пользователь дал право/не дал право
    static final int REQUEST_CODE_ACCESS_FINE_LOCATION = 5;    // номер запроса, по которому узнаем, что пользователь дал право/не дал право
    static final int REQUEST_CODE_ACCESS_COARSE_LOCATION = 4;    // номер запроса, по которому узнаем, что пользователь дал право/не дал право
    static final int REQUEST_CODE_ACCESS_NETWORK_STATE = 7;    // номер запроса, по которому узнаем, что пользователь дал право/не дал право
    static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE = 8;    // номер запроса, по которому узнаем, что пользователь дал право/не дал право
    static final int REQUEST_CODE_RECORD_AUDIO = 2;    // номер запроса, по которому узнаем, что пользователь дал право/не дал право
    static final int REQUEST_CODE_INTERNET = 3;    // номер запроса, по которому узнаем, что пользователь дал право/не дал право
    static final int REQUEST_CODE_VIBRATE = 9;    // номер запроса, по которому узнаем, что пользователь дал право/не дал право
    /*permission********************************************************************************/


	/*******************nnection**************************************************************/
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is a FonesRequest.LocalBinder, so the service object can be called
            // directly. actMap_start is called first, then mBound is set, and then
            // check_ConnectToServ updates the microphone icon from the service's ConnectToServer.
            Log.i(LOG, "onServiceConnected FonesRequest");
            // привязались к сервису
            FonesRequest.LocalBinder binder = (FonesRequest.LocalBinder) service;
            mService_FonesRequest = binder.getService();

            mService_FonesRequest.actMap_start();

            // mBound must be true before the room dialog or the record button call into
            // mService_FonesRequest.
            mBound = true;

            check_ConnectToServ();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // отключились от сервиса
            mBound = false;
        }
    };

    /**
     * Same pattern for the Audios service: AudiosService becomes usable and AudiosBound is set
     * only in this callback, and the record button checks that flag.
     */
    private ServiceConnection AudiosConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // привязались к сервису
            Audios.LocalBinder binder = (Audios.LocalBinder) service;
            AudiosService = binder.getService();
            AudiosBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // отключились от сервиса
            AudiosBound = false;
        }
    };
	/*******************nnection**************************************************************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(LOG, "-=-=-=-=-=-= onCreate ");

        myConfig = new MyConfig();

        // The layout is set first because mybutton_rec and every later findViewById need it.
        setContentView(R.layout.map);
        this_Act=this;
        mybutton_rec = (Button) findViewById(R.id.btnRec); //  кнопка рекорд
        // Application context, kept until Create_quit_menu or Create_menu_config replace it with
        // the activity. write_log uses it, so it must be set before the first write_log call just
        // below.
        context = getApplicationContext();

        // With a saved bundle the services are started again before binding. bindService with
        // flags 0 does not create a service, so the start keeps them running. In this case
        // for_first_start skips its own start and bind.
        if (savedInstanceState != null) {
            write_log("_________onCreate savedInstanceState+++++");

            intent_FonesRequest = new Intent(this, FonesRequest.class);
            startService(intent_FonesRequest);
            bindService(intent_FonesRequest, mConnection, 0);

            intent_AudiosConnection = new Intent(this, Audios.class);
            startService(intent_AudiosConnection);
            bindService(intent_AudiosConnection, AudiosConnection, 0);
        } else {
            // Only a fresh launch enables the one-time zoom in onMapReady or check_ConnectToServ.
            first_start = true; // если первый старт
        }

        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        /* BroadcastReceiver********************************************************************/

        upd_res = new map_Updaterka();
        // Both receivers are registered before setup, so broadcasts can trigger redraws at once;
        // unBinderka unregisters them.
        registerReceiver(upd_res, new IntentFilter("areon.vixi.UPDATERKA_map"));

        upd_res2 = new Updaterka();
        registerReceiver(upd_res2, new IntentFilter("areon.vixi.UPDATERKA_map_location"));
        /* BroadcastReceiver********************************************************************/

        mybutton_rec.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            // Only logs focus changes.
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    Log.d(LOG, "-=-=-=-=-=-= !hasFocus = ");
                } else {
                    Log.d(LOG, "-=-=-=-=-=-= hasFocus = ");
                }
            }
        });

        mybutton_rec.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                Log.d(LOG, "mBound =" + mBound+"   AudiosBound= "+AudiosBound);
                // Recording starts only while both services are bound and the service reports
                // ConnectToServer 2, and a recording that runs still takes its release when the
                // connection dropped meanwhile. Otherwise every touch event is ignored.
                if (mBound&& AudiosBound&&(mService_FonesRequest.ConnectToServer==2 || AudiosService.recorder!=null)) {
                    switch (event.getAction()) {
                        // Press: mute the service beep, show the active icon, vibrate for 100 ms
                        // and start recording.
                        case MotionEvent.ACTION_DOWN:  //  кнопка нажата
                            mService_FonesRequest.DisableBeepka();
                            mybutton_rec.setBackgroundResource(R.drawable.btn_mic_on);
                            vibrator.vibrate(100); // вибра
                            AudiosService.StartRec();
                            Log.d(LOG, "-=-=-=-=-=-= bnt 1 =" + time);
                            break;
                        case MotionEvent.ACTION_UP: // кнопка отпущена
                            btnUP(v);
                            Log.d(LOG, "-=-=-=-=-=-= bnt 2");
                            break;
                        // Moves are consumed here so they do not fall into the default branch,
                        // which would stop the recording on every finger movement.
                        case MotionEvent.ACTION_MOVE:
                            return true;
                        // Any other action, such as a cancel, ends the recording the same way as a
                        // release.
                        default:
                            btnUP(v);
                            Log.d(LOG, "-=-=-=-=-=-= MotionEvent default = " + event.getAction());
                            break;
                    }
                }

                // Returns false for down and up, so the button's own touch handling still runs
                // after this listener.
                return false;
            }
        });

        // If any permission is missing, setup is put off: CheckMyPermission has asked for it, and
        // onResume reruns for_first_start once all flags are true.
        if(CheckMyPermission()) {
            for_first_start(savedInstanceState);
            write_log("____________onCreate");
        }
    }

    /**
     * One-time setup per activity instance. With a null bundle it first prepares storage; then it
     * loads settings from Vars, builds the dialogs, requests the map, starts the location sources
     * and, again only with a null bundle, starts the services. onCreate passes its bundle and
     * onResume passes null, so whichever call first finds all permissions granted does the work.
     */
    protected void for_first_start(Bundle savedInstanceState){
        if(FOR_first_start==false) {
            FOR_first_start=true;
            Log.d(LOG, "____________for_first_start savedInstanceState="+savedInstanceState);

            // ininiation creates the tables and default rows, so it must run before the reads
            // below.
            if (savedInstanceState == null) {
                Log.d(LOG, "_____________ininiation");
                ininiation();
            }

            // получение из DB ****************************************************************
            DBlocal = openOrCreateDatabase(getString(R.string.DBfileName), MODE_PRIVATE, null);
            cursor = DBlocal.rawQuery("SELECT count FROM Vars WHERE _id=12 ", null);
            if (cursor.moveToFirst()) {
                probki_show = cursor.getInt(cursor.getColumnIndex("count"));
            }
            cursor.close();
            cursor = DBlocal.rawQuery("SELECT count FROM Vars WHERE _id=10 ", null);
            if (cursor.moveToFirst()) {
                UsesGPS = cursor.getInt(cursor.getColumnIndex("count"));
            }
            cursor.close();
            cursor = DBlocal.rawQuery("SELECT count FROM Vars WHERE _id=16 ", null);
            if (cursor.moveToFirst()) {
                // Only the stored value 1 turns the option on and any other number turns it off;
                // the window flag or orientation is applied at once.
                if (cursor.getInt(cursor.getColumnIndex("count")) == 1) {
                    screen_always_on = true;
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    screen_always_on = false;
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
            cursor.close();

            cursor = DBlocal.rawQuery("SELECT count FROM Vars WHERE _id=17 ", null);
            if (cursor.moveToFirst()) {
                if (cursor.getInt(cursor.getColumnIndex("count")) == 1) {
                    screen_turn = true;
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                } else {
                    screen_turn = false;
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            }
            cursor.close();

            cursor = DBlocal.rawQuery("SELECT count FROM Vars WHERE _id=11 ", null);
            if (cursor.moveToFirst()) {
                // The IMEI in row 11 was written by ininiation when Vars was filled; getLoc passes
                // it to GetLocYA.
                devicIMEI = cursor.getString(cursor.getColumnIndex("count"));
            }
            cursor.close();
            cursor = DBlocal.rawQuery("SELECT count FROM Vars WHERE _id=18 ", null);
            if (cursor.moveToFirst()) {
                room = cursor.getInt(cursor.getColumnIndex("count"));
            }
            cursor.close();

            cursor = DBlocal.rawQuery("SELECT count FROM Vars WHERE _id=22 ", null);
            if (cursor.moveToFirst()) {
                if (cursor.getInt(cursor.getColumnIndex("count")) == 1) {
                    incognito = true;
                    findViewById(R.id.userPic).setBackgroundResource(R.drawable.btn_spy);
                } else {
                    incognito = false;
                    findViewById(R.id.userPic).setBackgroundResource(R.drawable.btn_humans);
                }
            }
            cursor.close();

            cursor = DBlocal.rawQuery("SELECT count FROM Vars WHERE _id=20 ", null);
            if (cursor.moveToFirst()) {
                if (cursor.getInt(cursor.getColumnIndex("count")) == 1) {
                    sound_text_mess_chat = true;
                } else {
                    sound_text_mess_chat = false;
                }
            }
            cursor.close();
            cursor = DBlocal.rawQuery("SELECT count FROM Vars WHERE _id=21 ", null);
            if (cursor.moveToFirst()) {
                if (cursor.getInt(cursor.getColumnIndex("count")) == 1) {
                    clear_data_after_exit = true;
                } else {
                    clear_data_after_exit = false;
                }
            }
            cursor.close();

            DBlocal.close(); // закрыли работу с БД
            // получение из DB ****************************************************************

            Create_quit_menu();
            Create_menu_config();
            Create_menu_rooms();

            // first Map******************************************************************
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapGoogle);
            // getMapAsync delivers the map later through onMapReady; until then map is null.
            mapFragment.getMapAsync(this);
            client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
            // first Map******************************************************************

            if (UsesGPS >0) {
                if(MyLocGPS==null) MyLocGPS = new MyLocationGPS(context , (Button)findViewById(R.id.ShowMyPos) );// включаем GPS
            }
            if((UsesGPS <2)) getLoc();

            // Services are started only on a fresh start; a recreated activity already started and
            // bound them in onCreate.
            if(savedInstanceState==null) {  // если первый старт

                /*Scket********************************************************************/
                intent_SocketClient = new Intent(this, SocketClient.class); // соединение с сервером
                // SocketClient is started but not bound; only the quit dialog stops it, through
                // intent_SocketClient.
                startService(intent_SocketClient);
				/*Scket********************************************************************/
                /*Audios********************************************************************/
                intent_AudiosConnection = new Intent(this, Audios.class);
                startService(intent_AudiosConnection);
                bindService(intent_AudiosConnection, AudiosConnection, 0);
				/*Audios********************************************************************/
                try {
                    /*FoneRequest********************************************************************/
                    intent_FonesRequest = new Intent(this, FonesRequest.class);
                    startService(intent_FonesRequest);
                    bindService(intent_FonesRequest, mConnection, 0);
                    /*FoneRequest********************************************************************/
                } catch (Exception e) { e.printStackTrace(); }
            }
        }
    }

    /**
     * Checks eight permissions one by one, records each result in its STATE flag and sends a
     * separate request for each missing one. The answers arrive later in
     * onRequestPermissionsResult, so the returned value reflects only permissions already granted
     * at call time. A long toast warns when any is missing.
     */
    protected Boolean CheckMyPermission(){

        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            Log.d(LOG, "******   READ_PHONE_STATE  PERMISSION_GRANTED");
            STATE_READ_PHONE_STATE=true;
        } else {
            Log.d(LOG, "************   READ_PHONE_STATE NOT PERMISSION_GRANTED ---------------");
            STATE_READ_PHONE_STATE=false;

            String[] PERMISSIONS_REQUIRED = { Manifest.permission.READ_PHONE_STATE };
            ActivityCompat.requestPermissions(this, PERMISSIONS_REQUIRED,REQUEST_CODE_READ_PHONE_STATE);
        }

        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.RECORD_AUDIO) ==PackageManager.PERMISSION_GRANTED) {
            Log.d(LOG, "************   RECORD_AUDIO  PERMISSION_GRANTED");
            STATE_RECORD_AUDIO=true;
        } else {
            Log.d(LOG, "************   RECORD_AUDIO NOT PERMISSION_GRANTED ---------------");
            STATE_RECORD_AUDIO=false;

            String[] PERMISSIONS_REQUIRED = { Manifest.permission.RECORD_AUDIO };
            ActivityCompat.requestPermissions(this, PERMISSIONS_REQUIRED,REQUEST_CODE_RECORD_AUDIO);
        }

        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.INTERNET) ==PackageManager.PERMISSION_GRANTED) {
            Log.d(LOG, "************   INTERNET  PERMISSION_GRANTED");
            STATE_CODE_INTERNET=true;
        } else {
            Log.d(LOG, "************   INTERNET NOT PERMISSION_GRANTED ---------------");
            STATE_CODE_INTERNET=false;

            String[] PERMISSIONS_REQUIRED = { Manifest.permission.INTERNET };
            ActivityCompat.requestPermissions(this, PERMISSIONS_REQUIRED,REQUEST_CODE_INTERNET);
        }

        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_NETWORK_STATE) ==PackageManager.PERMISSION_GRANTED) {
            Log.d(LOG, "************   ACCESS_NETWORK_STATE  PERMISSION_GRANTED");
            STATE_ACCESS_NETWORK_STATE=true;
        } else {
            Log.d(LOG, "************   ACCESS_NETWORK_STATE NOT PERMISSION_GRANTED ---------------");
            STATE_ACCESS_NETWORK_STATE=false;

            String[] PERMISSIONS_REQUIRED = { Manifest.permission.ACCESS_NETWORK_STATE };
            ActivityCompat.requestPermissions(this, PERMISSIONS_REQUIRED,REQUEST_CODE_ACCESS_NETWORK_STATE);
        }

        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) ==PackageManager.PERMISSION_GRANTED) {
            Log.d(LOG, "************   ACCESS_COARSE_LOCATION  PERMISSION_GRANTED");
            STATE_ACCESS_COARSE_LOCATION=true;
        } else {
            Log.d(LOG, "************   ACCESS_COARSE_LOCATION NOT PERMISSION_GRANTED ---------------");
            STATE_ACCESS_COARSE_LOCATION=false;

            String[] PERMISSIONS_REQUIRED = { Manifest.permission.ACCESS_COARSE_LOCATION };
            ActivityCompat.requestPermissions(this, PERMISSIONS_REQUIRED, REQUEST_CODE_ACCESS_COARSE_LOCATION);
        }

        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) ==PackageManager.PERMISSION_GRANTED) {
            Log.d(LOG, "************   ACCESS_FINE_LOCATION  PERMISSION_GRANTED");
            STATE_ACCESS_FINE_LOCATION=true;
        } else {
            Log.d(LOG, "************   ACCESS_FINE_LOCATION NOT PERMISSION_GRANTED ---------------");
            STATE_ACCESS_FINE_LOCATION=false;

            String[] PERMISSIONS_REQUIRED = { Manifest.permission.ACCESS_FINE_LOCATION };
            ActivityCompat.requestPermissions(this, PERMISSIONS_REQUIRED, REQUEST_CODE_ACCESS_FINE_LOCATION);
        }

        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) ==PackageManager.PERMISSION_GRANTED) {
            Log.d(LOG, "************   WRITE_EXTERNAL_STORAGE  PERMISSION_GRANTED");
            STATE_WRITE_EXTERNAL_STORAGE=true;
        } else {
            Log.d(LOG, "************   WRITE_EXTERNAL_STORAGE NOT PERMISSION_GRANTED ---------------");
            STATE_WRITE_EXTERNAL_STORAGE=false;

            String[] PERMISSIONS_REQUIRED = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
            ActivityCompat.requestPermissions(this, PERMISSIONS_REQUIRED, REQUEST_CODE_WRITE_EXTERNAL_STORAGE);
        }

        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.VIBRATE) ==PackageManager.PERMISSION_GRANTED) {
            Log.d(LOG, "************   VIBRATE  PERMISSION_GRANTED");
            STATE_CODE_VIBRATE=true;
        } else {
            Log.d(LOG, "************   VIBRATE NOT PERMISSION_GRANTED ---------------");
            STATE_CODE_VIBRATE=false;

            String[] PERMISSIONS_REQUIRED = { Manifest.permission.VIBRATE };
            ActivityCompat.requestPermissions(this, PERMISSIONS_REQUIRED,REQUEST_CODE_VIBRATE);
        }

        if(!CheckMyStatePermission()){
            Toast toast = Toast.makeText(context, "Внимание! Для работы программы, необходимо установить все разрешения", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP, 0, 60);
            toast.show();
        }

        // No flag changes between the check above and this one, so both give the same result.
        return CheckMyStatePermission();
    }

    /**
     * Checks the cached flags only, without asking the system; true only when all eight are set.
     */
    protected Boolean CheckMyStatePermission(){
        if(STATE_READ_PHONE_STATE&&STATE_RECORD_AUDIO&&STATE_CODE_INTERNET&&STATE_ACCESS_COARSE_LOCATION&&STATE_ACCESS_FINE_LOCATION
                &&STATE_ACCESS_NETWORK_STATE&&STATE_WRITE_EXTERNAL_STORAGE&&STATE_CODE_VIBRATE) return true;
        return false;
    }

    /**
     * Used by the buttons. With a missing flag it checks again and requests what is missing, then
     * returns false even if the recheck now finds everything granted, so the user has to tap
     * again.
     */
    protected Boolean CheckMyStatePermissionOrAsk(){
        if(!CheckMyStatePermission())
        {
            CheckMyPermission();
            return false;
        }
        return true;
    }

    @Override
    protected void onStart() {
        Log.i(LOG, "____________ onStart");
        super.onStart();

       // The indexing client is connected only when setup, which builds it, can have run.
       if(CheckMyStatePermission()) {
           client.connect();
       }
    }

    /**
     * Ends a push-to-talk recording. It restores the idle icon from the ConnectToServer copy last
     * taken by check_ConnectToServ, stops the recorder, gives a shorter 50 ms vibration and turns
     * the service beep back on. Both services must be bound, which the touch listener checks
     * before calling it.
     */
    public void btnUP(View v) {
        Log.d(LOG, "__________________________________ btnUP");

        if(ConnectToServer==2)mybutton_rec.setBackgroundResource(R.drawable.btn_mic);
        else mybutton_rec.setBackgroundResource(R.drawable.btn_mic_off);

        AudiosService.recordStop_mediaRecorder();

        vibrator.vibrate(50);
        mService_FonesRequest.EnableBeepka();
    }

    /**
     * Reads the serving GSM cell and the operator codes. Only when cid or lac differs from the
     * values stored in Vars rows 13 and 14 does it store the new pair and ask GetLocYA.starter to
     * resolve the position. The operator string is split into its first three digits (mcc) and the
     * next two (mnc): for "25001" that gives mcc 250 and mnc 1.
     */
    private void getLoc(){
        int getLocs;
        int bd_cid=0,bd_lac=0; // ид вышки
        try {
            final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            final GsmCellLocation gcl = (GsmCellLocation)tm.getCellLocation();
            cid = gcl.getCid(); // CellID
            lac = gcl.getLac(); // номер зоны
            mcc = Integer.valueOf(tm.getNetworkOperator().substring(0,3)); // код страны
            mnc = Integer.valueOf(tm.getNetworkOperator().substring(3,5)); // код оператора
            Log.i(LOG, "+ cid = " + cid);
            Log.i(LOG, "+ lac = " + lac);
            Log.i(LOG, "+ mcc = " + mcc);
            Log.i(LOG, "+ mnc = " + mnc);
            getLocs=1;
        }catch (Exception e){
            // Any failure, such as a null cell location, a cell location that is not GSM failing
            // the cast, or an operator string shorter than five characters, sets getLocs to 2 and
            // skips the database step.
            getLocs=2;
            e.printStackTrace();
        }
        Log.i(LOG, "  --------------- getLoc = " + getLocs);

        if (getLocs==1) {
            DBlocal = openOrCreateDatabase(getString(R.string.DBfileName), MODE_PRIVATE, null);
            cursor = DBlocal.rawQuery("SELECT count FROM Vars WHERE _id=13 ", null);
            if (cursor.moveToFirst()) bd_cid = cursor.getInt(cursor.getColumnIndex("count"));
            cursor.close();

            cursor = DBlocal.rawQuery("SELECT count FROM Vars WHERE _id=14 ", null);
            if (cursor.moveToFirst()) bd_lac = cursor.getInt(cursor.getColumnIndex("count"));

            cursor.close();

            Log.i(LOG, "+ bd_cid = " + bd_cid);
            Log.i(LOG, "+ bd_lac = " + bd_lac);

            // Comparing with the stored pair limits lookups to cell changes. A freshly filled
            // table holds 0 for both, so the first successful reading triggers a lookup unless
            // both ids are 0.
            if (bd_cid != cid || bd_lac != lac) {
                Log.i(LOG, "  bd_cid!=cid || bd_lac!=lac ");
                DBlocal.execSQL("UPDATE Vars SET count = " + cid + " WHERE _id=13 ");
                DBlocal.execSQL("UPDATE Vars SET count = " + lac + " WHERE _id=14 ");

                // The database is closed before starter runs, and the else branch closes it too,
                // so both paths release it.
                DBlocal.close(); // закрыли работу с БД

                GetLocYA GetLoc = new GetLocYA();
                GetLoc.starter(cid, lac, mcc, mnc, devicIMEI, this);
            }else DBlocal.close();
        }
        Log.d(LOG, "=============== getLoc++++++devicIMEI=" + devicIMEI);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Saves the service's live connection state when the service object exists, else 0, plus
        // the user count text; onRestoreInstanceState reads both keys back.
        if(mService_FonesRequest!=null)
            savedInstanceState.putInt("ConnectToServer", mService_FonesRequest.ConnectToServer);
        else savedInstanceState.putInt("ConnectToServer", 0);

        savedInstanceState.putString("UsersCount", UsersCount);
        Log.d(LOG, "-=-=-=-=-=-= onSaveInstanceState");
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        Log.d(LOG, "______________________ onRestoreInstanceState first_start="+first_start);
		// On a restore, onCreate received a bundle and did not set first_start, so this branch
		// runs. The superclass restore of the view hierarchy is inside the same try.
		if(!first_start){
			try{
            UsersCount = savedInstanceState.getString("UsersCount");
            ConnectToServer = savedInstanceState.getInt("ConnectToServer");
			TextView users_online_count=(TextView) findViewById(R.id.users_online_count);
            users_online_count.setText(UsersCount);
			users_online_count.setTextColor(Color.parseColor("#fF4493"));
			super.onRestoreInstanceState(savedInstanceState);// Always call the superclass so it can restore the view hierarchy

			}catch (Exception e){
			e.printStackTrace();
			}
        }
    }

    /**
     * Copies the service's ConnectToServer into the activity and sets the microphone icon from it:
     * 2 shows the connected icon, other values the off icon. Called when FonesRequest connects and
     * from each updateMY. When connected on a fresh start with a stored position other than 0,0,
     * it also makes the one-time zoom to level 13 and clears first_start, so onMapReady will not
     * zoom again.
     */
    public void check_ConnectToServ() { // при подключении сервиса меняем отображение рации
        Log.d(LOG, "__________check_ConnectToServ  ");
        try {
            if (mService_FonesRequest != null) {
                write_log(" mService.ConnectToServer = " + mService_FonesRequest.ConnectToServer);
                ConnectToServer = mService_FonesRequest.ConnectToServer;
            }
        } catch (Exception e) {
            // A failure while reading the service falls back to 0, the disconnected state.
            ConnectToServer = 0;
            e.printStackTrace();
        }

        if (ConnectToServer == 2) {
            mybutton_rec.setBackgroundResource(R.drawable.btn_mic);

            if (first_start && ((latitude != 0) || (longitude != 0))) { //при первом запуске и при подключении к серверу

                Log.i(LOG, "first_start+ latitude =" + latitude + "   longitude =" + longitude);
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 13));//ZOOM
                first_start = false;
            }


        } else mybutton_rec.setBackgroundResource(R.drawable.btn_mic_off);
    }

    public void ShowMyPos(View v) {
        // Centres the camera on the last applied position without changing the zoom.
        if(CheckMyStatePermissionOrAsk()) {
            map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(latitude, longitude)));
        }
    }

    public void Close_all(View v) {
        // ad is built either by for_first_start or here; both the button and the quit menu item
        // come through this method.
        if(FOR_first_start==false) Create_quit_menu();//если обычняы старт, вначале он не будет сделан при малом разрешении онкриэйт не работает
        ad.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Updates the matching STATE flag from the first result, since each request asks for a
        // single permission. An empty result array, as when a request is interrupted, leaves the
        // flag unchanged.
        Log.d(LOG, "___________________________ onRequestPermissionsResult  ");
        switch (requestCode) {
            case REQUEST_CODE_READ_PHONE_STATE:
                if(grantResults.length > 0){
                    if(grantResults[0] == PackageManager.PERMISSION_GRANTED){
                        // User granted the permission.
                        STATE_READ_PHONE_STATE=true;
                    } else{
                        // User refused to grant permission.
                        STATE_READ_PHONE_STATE=false;
                    }
                }
                break;
            case REQUEST_CODE_ACCESS_FINE_LOCATION:
                if(grantResults.length > 0){
                    if(grantResults[0] == PackageManager.PERMISSION_GRANTED){
                        // User granted the permission.
                        STATE_ACCESS_FINE_LOCATION=true;
                    } else  STATE_ACCESS_FINE_LOCATION=false;
                }
                break;
            case REQUEST_CODE_ACCESS_COARSE_LOCATION:
                if(grantResults.length > 0){
                    if(grantResults[0] == PackageManager.PERMISSION_GRANTED){
                        // User granted the permission.
                        STATE_ACCESS_COARSE_LOCATION=true;
                    } else  STATE_ACCESS_COARSE_LOCATION=false;
                }
                break;
            case REQUEST_CODE_ACCESS_NETWORK_STATE:
                if(grantResults.length > 0){
                    if(grantResults[0] == PackageManager.PERMISSION_GRANTED){
                        // User granted the permission.
                        STATE_ACCESS_NETWORK_STATE=true;
                    } else  STATE_ACCESS_NETWORK_STATE=false;
                }
                break;
            case REQUEST_CODE_WRITE_EXTERNAL_STORAGE:
                if(grantResults.length > 0){
                    if(grantResults[0] == PackageManager.PERMISSION_GRANTED){
                        // User granted the permission.
                        STATE_WRITE_EXTERNAL_STORAGE=true;
                    } else  STATE_WRITE_EXTERNAL_STORAGE=false;
                }
                break;
            case REQUEST_CODE_RECORD_AUDIO:
                if(grantResults.length > 0){
                    if(grantResults[0] == PackageManager.PERMISSION_GRANTED){
                        // User granted the permission.
                        STATE_RECORD_AUDIO=true;
                    } else  STATE_RECORD_AUDIO=false;
                }
                break;
            case REQUEST_CODE_INTERNET:
                if(grantResults.length > 0){
                    if(grantResults[0] == PackageManager.PERMISSION_GRANTED){
                        // User granted the permission.
                        STATE_CODE_INTERNET=true;
                    } else  STATE_CODE_INTERNET=false;
                }
                break;
            case REQUEST_CODE_VIBRATE:
                if(grantResults.length > 0){
                    if(grantResults[0] == PackageManager.PERMISSION_GRANTED){
                        // User granted the permission.
                        STATE_CODE_VIBRATE=true;
                    } else STATE_CODE_VIBRATE=false;
                }
                break;
            default:
                // Unknown codes go to the superclass so other request handlers still see them.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /*map google src******************************************/
    @Override
    public void onMapReady(GoogleMap map) {
        // map must be stored first, because DraggableCircle and updateMY draw through this field.
        // Then the stored position, radius and GPS mode are read, the own circle is drawn, traffic
        // is applied and the camera is centred.
        this.map = map;
        Log.d(LOG, "____onMapReady ");


        // Local handles are used here, leaving the shared DBlocal and cursor fields untouched.
        SQLiteDatabase DBlocal = openOrCreateDatabase(getString(R.string.DBfileName), MODE_PRIVATE, null);

        Cursor cursor = DBlocal.rawQuery("SELECT count FROM Vars WHERE _id=7", null);
        if (cursor.moveToFirst()) {
            this.latitude = cursor.getDouble(cursor.getColumnIndex("count"));
        }
        cursor.close();

        cursor = DBlocal.rawQuery("SELECT count FROM Vars WHERE _id=8", null);
        if (cursor.moveToFirst()) {
            this.longitude = cursor.getDouble(cursor.getColumnIndex("count"));
        }
        cursor.close();

        cursor = DBlocal.rawQuery("SELECT count FROM Vars WHERE _id=19 ", null);
        if (cursor.moveToFirst()) {
            radius_for_map = cursor.getInt(cursor.getColumnIndex("count"));
        }
        cursor.close();

        cursor = DBlocal.rawQuery("SELECT count FROM Vars WHERE _id=10", null);
        if (cursor.moveToFirst()) {
            UsesGPS = cursor.getInt(cursor.getColumnIndex("count"));
        }
        cursor.close();

        DBlocal.close();

        Log.i(LOG, "+ !!!! =" + latitude + "    =" + longitude);
        Log.i(LOG, "radius_for_map =" + radius_for_map);

        // Example: room 0 with 1000 in row 19 draws a 1000 m circle. Room 1 draws radius 0 and
        // places the radius marker on the centre, because toRadiusLatLng adds no offset for 0.
        if (room == 0) circle = new DraggableCircle(new LatLng(latitude, longitude), radius_for_map, true);
        else circle = new DraggableCircle(new LatLng(latitude, longitude), 0, true);


        // Only the value 1 changes the traffic layer.
        if (probki_show == 1) map.setTrafficEnabled(true);

        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(latitude, longitude)));

        // Zoom 13 is applied once, by whichever of this method or check_ConnectToServ first sees a
        // stored coordinate other than 0. The 0,0 written to a fresh table does not trigger it.
        // first_start is cleared so the zoom is not repeated.
        if (first_start && ((latitude != 0) || (longitude != 0))){ //при первом запуске и при подключении к серверу

            Log.i(LOG, "first_start+ latitude =" + latitude + "   longitude =" + longitude);
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 13));//ZOOM

            first_start = false;
        }

			// With map now set, updateMY refreshes the connection state, the user count and the
			// markers.
			updateMY(); //обновим остальное

    }
    /*map google src******************************************/

    public void gotoChat(View v) {
        // Opens ChatActivity only when all permission flags are set; otherwise
        // CheckMyStatePermissionOrAsk requests them again and nothing opens.
        if(CheckMyStatePermissionOrAsk()) {
            Log.i(LOG, "____________________________________ gotoChat");
            startActivity(new Intent(this, ChatActivity.class));
        }
    }

    public void gotoSettings(View v) {
        if(CheckMyStatePermissionOrAsk()) {
            Log.i(LOG, "____________________________________ gotoSettings");
            // The settings dialog is rebuilt on every open so its checkboxes start from the
            // current fields.
            Create_menu_config();
            configz.show();
        }
    }
    public void gotoRoom(View v) {
        // Unlike the other buttons, this one checks only the cached flags and does not request
        // again.
        if(CheckMyStatePermission()) {
            Log.i(LOG, "____________________________________ gotoRoom");
            rooms.show();
        }
    }

    public void prev_audio_play(View v) {
        // Replays the newest chat audio that is loaded and read. The largest my_chat _id among
        // type_mess 1, 11 or 21 with loaded=1 and readed=1 is passed as a string to AudioPlayer
        // with true. With no matching row, MAX returns one NULL row, so temp_count is null.
        if(CheckMyStatePermissionOrAsk()) {
            Log.i(LOG, "____________________________________ prev_audio_play");
            DBlocal = openOrCreateDatabase(getString(R.string.DBfileName), MODE_PRIVATE, null);
            cursor = DBlocal.rawQuery("SELECT MAX(_id) AS max_id FROM my_chat WHERE  (type_mess=1 OR type_mess=11 OR type_mess=21) AND loaded=1  AND readed=1 ", null);
            if(cursor.moveToFirst()) {
                String temp_count = cursor.getString(cursor.getColumnIndex("max_id"));
                AudiosService.AudioPlayer(temp_count,true);
            }
            cursor.close();
            DBlocal.close();
        }
    }


    public void Sharelka(View v) {
        // Offers the share text through a chooser; if no handler is found, a short toast is shown
        // instead.
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        String textToSend = getString(R.string.SharelkaText);
        sendIntent.putExtra(Intent.EXTRA_TEXT, textToSend);
        try {
            startActivity(Intent.createChooser(sendIntent, getString(R.string.SharelkaTitle)));
        }
        catch (ActivityNotFoundException ex) {
            Toast.makeText(getApplicationContext(), "Some error", Toast.LENGTH_SHORT).show();
        }
        Log.i(LOG, "Sharelka");
    }

    @Override
    protected void onResume() {
        Log.d(LOG, "______________________________________________ onResume");
        super.onResume();
        if(CheckMyStatePermission()) {
            // Setup skipped in onCreate for missing permissions runs here once all flags are true;
            // FOR_first_start makes later resumes do nothing.
            for_first_start(null);
        }

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.d(LOG, "______________________________________________ onRestart");
        if(!CheckMyStatePermission()){

        }
    }
    @Override
    public void onStop() {
        super.onStop();
        Log.i(LOG, "___________________ onStop");
        // the same check as onStart, which connected the client
        if(CheckMyStatePermission()) {
            client.disconnect();
        }
    }

    /**
     * Redraws the map from the database. It reads the own position, GPS mode and radius. Unless
     * incognito is set, it clears the map, recreates the own circle at the old position and adds a
     * dot for each Users row. Then, if the stored position differs from the applied one, the
     * fields are updated and the circle's markers moved there, with the camera following when
     * pos_trace is 1. map must already be set.
     */
    public void updateMY_loc() {//обновляем своешку
        Log.i(LOG, "__________ updateMY_loc  UsesGPS = " + UsesGPS);
        Double latitude_new = 0.0, longitude_new = 0.0;

        SQLiteDatabase DBlocal = openOrCreateDatabase(getString(R.string.DBfileName), MODE_PRIVATE, null);
        Cursor cursor = DBlocal.rawQuery("SELECT count FROM Vars WHERE _id=7", null);
        if (cursor.moveToFirst()) {
            latitude_new = cursor.getDouble(cursor.getColumnIndex("count"));
        }
        cursor.close();
        cursor = DBlocal.rawQuery("SELECT count FROM Vars WHERE _id=8", null);
        if (cursor.moveToFirst()) {
            longitude_new = cursor.getDouble(cursor.getColumnIndex("count"));
        }
        cursor.close();
        cursor = DBlocal.rawQuery("SELECT count FROM Vars WHERE _id=10 ", null);
        if(cursor.moveToFirst()) {
            UsesGPS = cursor.getInt(cursor.getColumnIndex("count"));
        }
        cursor.close();
        cursor = DBlocal.rawQuery("SELECT count FROM Vars WHERE _id=19 ", null);
        if (cursor.moveToFirst()) {
            radius_for_map = cursor.getInt(cursor.getColumnIndex("count"));
        }
        cursor.close();

        // In incognito mode the map is not cleared, so the markers and own circle already drawn
        // stay as they are.
        if (!incognito) {
            map.clear();
            if (room == 0)
                circle = new DraggableCircle(new LatLng(latitude, longitude), radius_for_map, true);
            else circle = new DraggableCircle(new LatLng(latitude, longitude), 0, true);

            Double user_short_lat = 0.0, user_short_lng = 0.0;
            cursor = DBlocal.rawQuery("SELECT * FROM Users ", null);
            // Users rows are read in table order; an empty table adds no dots.
            if (cursor.moveToFirst()) do {
                user_short_lat = cursor.getDouble(cursor.getColumnIndex("latitude"));
                user_short_lng = cursor.getDouble(cursor.getColumnIndex("longitude"));

                map.addMarker(new MarkerOptions().position(new LatLng(user_short_lat, user_short_lng)).icon(BitmapDescriptorFactory.fromResource(R.drawable.btn_dot)));

            } while (cursor.moveToNext());
            cursor.close();
        }
        DBlocal.close();


        if (probki_show == 1) map.setTrafficEnabled(true);

        // Example: an applied latitude of 55.0 and a stored 55.1 give a non-zero difference, so
        // the new values are applied; equal values skip the move and the camera update.
        if ((latitude - latitude_new != 0) || (longitude - longitude_new != 0)) {
            Log.i(LOG, "+ OLD latitude =" + latitude + "   longitude =" + longitude);
            latitude = latitude_new;
            longitude = longitude_new;
            Log.i(LOG, "+ NEW latitude =" + latitude + "   longitude =" + longitude);
            Log.i(LOG, "radius_for_map =" + radius_for_map);

            if (room == 0) {
                // The radius field is updated, while MarkerMov moves only the two markers and the
                // circle centre.
                circle.radius = radius_for_map;
                circle.MarkerMov(new LatLng(latitude, longitude));
            } else {
                circle.radius = 0;
                circle.MarkerMov(new LatLng(latitude, longitude));
            }

            if (pos_trace == 1)
                map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(latitude, longitude)));

        }
    }

    /**
     * Full refresh, run from map_Updaterka, onMapReady and the room change. It updates the
     * connection icon, the online count from MyConfig and the service's audio downloads, makes a
     * cell lookup at most once per 30-second window, and ends with updateMY_loc.
     */
    public void updateMY() {//обновляем своешку
        int time_loc=(int) (System.currentTimeMillis()/1000);
        check_ConnectToServ();
        Log.i(LOG, "_______ updateMY");

        /*Users online ******************************************************************************/
        UsersCount=myConfig.getUsersCount(getBaseContext());
		TextView users_online_count=(TextView) findViewById(R.id.users_online_count);
        users_online_count.setText(UsersCount);
		users_online_count.setTextColor(Color.parseColor("#FF0033"));
        /*Users online ******************************************************************************/
        if(mService_FonesRequest!=null)
            mService_FonesRequest.download_audio_files();

        // не чаще раза в 30 секунд обновляем местоположение по вышке
        if((UsesGPS <2)&&(timeUpdateLocation<(time_loc/30)))
        {
            write_log("++++++++ time Update getloc");
            getLoc();
            // Stores the window number. For example, a lookup at epoch second 1019 stores 33 (1019
            // / 30), and the next lookup waits for window 34, which starts at second 1020.
            timeUpdateLocation=(int) (System.currentTimeMillis()/1000/30);
        }
        updateMY_loc();
    }

    /**
     * Releases what onCreate and for_first_start acquired: both service bindings, both receivers
     * and, if GPS was started, the location source. Each step has its own try, so one failure does
     * not skip the rest. This matters because the quit dialog calls it and onDestroy then calls it
     * again, when the receivers are already unregistered.
     */
    public void unBinderka () {
        write_log("_______unBinderka");

        try {
            if (mBound) unbindService(mConnection); } catch (Exception e) {e .printStackTrace(); }
        try {
            if (AudiosBound) unbindService(AudiosConnection); } catch (Exception e) {e .printStackTrace(); }
        try{
            unregisterReceiver(upd_res); } catch (Exception e) {e .printStackTrace();  }
        try{
            unregisterReceiver(upd_res2); } catch (Exception e) {e .printStackTrace();  }


        try {
            if (MyLocGPS != null)
            {
                // When GPS was running, row 10 is written as 1, the mode for_first_start reads on
                // the next launch.
                DBlocal = openOrCreateDatabase(getString(R.string.DBfileName), MODE_PRIVATE, null);
                DBlocal.execSQL("UPDATE Vars SET count = 1 WHERE _id=10 ");
                DBlocal.close();
                MyLocGPS.stopUsingGPS();
            }
        } catch (Exception e) {e .printStackTrace(); }
    }

    @Override
    public void onDestroy(){
        // unBinderka runs on every destroy, including configuration changes; a recreated activity
        // binds and registers again in its onCreate.
        super.onDestroy();
        write_log("____________onDestroy");
        unBinderka();
    }

    /*googl map src******************************************/
    /**
     * Converts a LatLng coordinate and a specified radius (in meters) to a LatLng on the outer lat/lng
     * bounds for that radius.
     */
    private static LatLng toRadiusLatLng(LatLng center, double radius) {
        // Dividing the radius by Earth's radius gives the angle in radians. It is converted to
        // degrees and widened by 1/cos(latitude), because longitude degrees shrink toward the
        // poles. Example: 1000 m at latitude 0 gives about 0.00899° and at latitude 60 about
        // 0.01799°, added to the longitude, which puts the point east of the centre.
        double radiusAngle = Math.toDegrees(radius / RADIUS_OF_EARTH_METERS)/ Math.cos(Math.toRadians(center.latitude));
        return new LatLng(center.latitude, center.longitude + radiusAngle);
    }

    /**
     * Converts a LatLng coordinate and a radius (in meters) on the outer bounds of the circle to a
     * radius of a circle defined by its latitude and longitude.
     */
    private static double toRadiusMeters(LatLng center, LatLng radius) {
        // distanceBetween writes the distance in metres into result[0], so the array needs at
        // least one element.
        float[] result = new float[1];
        Location.distanceBetween(center.latitude, center.longitude, radius.latitude, radius.longitude, result);
        return result[0];
    }

    /**
     * Draggable Circle class.
     */
    private class DraggableCircle {
        /**
         * Own-position display made of a draggable centre marker, a red radius marker on the
         * circle's east edge, and a circle with its radius in metres. All three are added in the
         * constructor and removed by map.clear(), so callers create a new instance after clearing.
         */
        private final Marker centerMarker;
        private final Marker radiusMarker;
        private final Circle circle;
        /**
         * Radius in metres. updateMY_loc assigns it directly and onMarkerMoved recomputes it from
         * the radius marker.
         */
        private double radius;

        /**
         * Needs map already set; the radius marker starts radius metres east of the centre, placed
         * by toRadiusLatLng.
         */
        public DraggableCircle(LatLng center, double radius, boolean clickable) {
            this.radius = radius;
            centerMarker = map.addMarker(
                    new MarkerOptions()
                            .position(center)
                            .draggable(true)
            );
            radiusMarker = map.addMarker(
                    new MarkerOptions()
                            .position(toRadiusLatLng(center, radius))
                            .draggable(true)
                            .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED))
            );


            circle = map.addCircle(
                    new CircleOptions()
                            .center(center)
                            .radius(radius)
                            .strokeWidth(1)
                            .strokeColor(Color.GRAY)
                            .fillColor(0x0DFF0000)
                            .clickable(clickable));
        }

        /**
         * Keeps the shapes in step after a drag. Moving the centre moves the circle and puts the
         * radius marker back at the same radius east; moving the radius marker recomputes the
         * radius as its distance to the centre. Returns false for any other marker.
         */
        public boolean onMarkerMoved(Marker marker) {
            if (marker.equals(centerMarker)) {
                circle.setCenter(marker.getPosition());
                radiusMarker.setPosition(toRadiusLatLng(marker.getPosition(), radius));
                return true;
            }
            if (marker.equals(radiusMarker)) {
                radius = toRadiusMeters(centerMarker.getPosition(),radiusMarker.getPosition());
                circle.setRadius(radius);
                return true;
            }
            return false;
        }

        /**
         * Puts the centre marker, the radius marker and the circle centre on the same point; the
         * circle keeps its radius.
         */
        public void MarkerMov(LatLng center) {
            centerMarker.setPosition(center);
            radiusMarker.setPosition(center);
            circle.setCenter(center);
        }

        public void onStyleChange() {
            circle.setStrokeWidth(1000);
            circle.setFillColor(mFillColor);
            circle.setStrokeColor(mStrokeColor);
        }
        /**
         * Sets whether the circle is clickable */
        public void setClickable(boolean clickable) {
            circle.setClickable(clickable);
        }
    }
    /*googl map src******************************************/

    private boolean ininiation() {
        // Prepares storage on each fresh start. It creates the app directory and its temp
        // subfolder, a new empty Users table, and a new Vars2 with one row (_id 1, count 0), which
        // the quit dialog later sets to 1. Only when Vars row 23 is missing does it also build new
        // my_chat and Vars tables with default settings. Returns false if any database step
        // throws.
        File checkDir = new File(Environment.getExternalStorageDirectory() + "/" + getString(R.string.dir_name));
        if (!checkDir.exists()) { checkDir.mkdirs(); Log.v(LOG, "directory create" + checkDir); }

        checkDir = new File(Environment.getExternalStorageDirectory() + "/" + getString(R.string.dir_name)+"/temp");
        if (!checkDir.exists()) { checkDir.mkdirs(); Log.v(LOG, "directory create" + checkDir); }

        try {
            DBlocal = openOrCreateDatabase(getString(R.string.DBfileName), MODE_PRIVATE, null);
            // Users is dropped each time, so other users' positions never survive a restart.
            DBlocal.execSQL("DROP TABLE IF EXISTS Users");
            DBlocal.execSQL("CREATE TABLE IF NOT EXISTS Users (_id integer primary key autoincrement, user_id, user_name, latitude, longitude, level)");
            DBlocal.execSQL("CREATE TABLE IF NOT EXISTS Vars (_id integer primary key autoincrement, count)");
            DBlocal.execSQL("DROP TABLE IF EXISTS Vars2");
            DBlocal.execSQL("CREATE TABLE IF NOT EXISTS Vars2 (_id integer primary key autoincrement, count)");
            ContentValues new_mess = new ContentValues();

            new_mess.put("count", 0);
            DBlocal.insert("Vars2", null, new_mess);
            new_mess.clear();

            Boolean NeedFil = false;
            cursor = DBlocal.rawQuery("SELECT count FROM Vars WHERE _id=23", null);
            // Row 23 is the last default inserted, so its presence means the whole set was
            // written; a partly filled table is rebuilt.
            if (!cursor.moveToFirst()) {
                NeedFil = true;
            }
            cursor.close();

            /*Config ***********************************************************/
            final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            // getDeviceId needs READ_PHONE_STATE; for_first_start, the only caller, runs only
            // after all permission flags are set.
            devicIMEI = tm.getDeviceId();

            if (NeedFil) {
                DBlocal.execSQL("DROP TABLE IF EXISTS my_chat");
                DBlocal.execSQL("CREATE TABLE IF NOT EXISTS my_chat (_id integer primary key autoincrement, type_mess, time, user_id, data, readed, loaded, id_sv, file_size, user_name )");
                //Vars
                DBlocal.execSQL("DROP TABLE IF EXISTS Vars");
                DBlocal.execSQL("CREATE TABLE IF NOT EXISTS Vars (_id integer primary key autoincrement, count)");


                // my_chat was just recreated, so MAX(_id) reads an empty table and gives a NULL
                // row; temp_count goes into rows 2 and 9.
                cursor = DBlocal.rawQuery("SELECT MAX(_id) AS max_id FROM my_chat", null);
                Integer temp_count = 0;
                if (cursor.moveToFirst()) {
                    temp_count = cursor.getInt(cursor.getColumnIndex("max_id"));
                }
                cursor.close();

                // Every insert must stay in its place, even for rows this class never reads,
                // because moving one shifts every later _id.
                new_mess.put("count", 0);
                DBlocal.insert("Vars", null, new_mess);
                new_mess.clear();

                new_mess.put("count", temp_count);
                DBlocal.insert("Vars", null, new_mess);
                new_mess.clear();


                new_mess.put("count", 0);
                DBlocal.insert("Vars", null, new_mess);
                new_mess.clear();

                new_mess.put("count", 0);
                DBlocal.insert("Vars", null, new_mess);
                new_mess.clear();

                new_mess.put("count", 0);
                DBlocal.insert("Vars", null, new_mess);
                new_mess.clear();
                new_mess.put("count", 0);
                DBlocal.insert("Vars", null, new_mess);
                new_mess.clear();

                new_mess.put("count", "0"); //широта (_id=7)
                DBlocal.insert("Vars", null, new_mess);
                new_mess.clear();
                new_mess.put("count", "0"); //долгота (_id=8)
                DBlocal.insert("Vars", null, new_mess);
                new_mess.clear();

                new_mess.put("count", temp_count);
                DBlocal.insert("Vars", null, new_mess);
                new_mess.clear();

                new_mess.put("count", 1); //UsesGPS (_id=10)
                DBlocal.insert("Vars", null, new_mess);
                new_mess.clear();

                new_mess.put("count", devicIMEI); //IMEI (_id=11)
                DBlocal.insert("Vars", null, new_mess);
                new_mess.clear();

                new_mess.put("count", 0); //показывать пробки (_id=12)
                DBlocal.insert("Vars", null, new_mess);
                new_mess.clear();

                new_mess.put("count", 0); //cid вышки (_id=13)
                DBlocal.insert("Vars", null, new_mess);
                new_mess.clear();

                new_mess.put("count", 0); //lac вышки (_id=14)
                DBlocal.insert("Vars", null, new_mess);
                new_mess.clear();

                new_mess.put("count", 0);  //позиция привязана к камере или не (_id=15)
                DBlocal.insert("Vars", null, new_mess);
                new_mess.clear();


                new_mess.put("count", 1); //не отключать экран (_id=16)
                DBlocal.insert("Vars", null, new_mess);
                new_mess.clear();

                new_mess.put("count", 1); //поворачивать экран (_id=17)
                DBlocal.insert("Vars", null, new_mess);
                new_mess.clear();

                new_mess.put("count", 0); //комната (_id=18)
                DBlocal.insert("Vars", null, new_mess);
                new_mess.clear();

                // Row 19, the default radius of 1000 m used when room is 0.
                new_mess.put("count", 1000); //радиус видимости
                DBlocal.insert("Vars", null, new_mess);
                new_mess.clear();

                new_mess.put("count", 1); //звук при сообщении в чате
                DBlocal.insert("Vars", null, new_mess);
                new_mess.clear();
                new_mess.put("count", 1); //удалять данные при выходе из программы
                DBlocal.insert("Vars", null, new_mess);
                new_mess.clear();

                new_mess.put("count", 0); //инкогнито
                DBlocal.insert("Vars", null, new_mess);
                new_mess.clear();


                new_mess.put("count", ""); //_id=23, по нему проверяется заполненность таблицы
                DBlocal.insert("Vars", null, new_mess);
                new_mess.clear();
            }
            DBlocal.close();
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public void Create_quit_menu(){
        // Builds the quit dialog without showing it. context switches to the activity because
        // dialogs need an activity context, and write_log uses the same field from here on.
        context = this;
        String title = "Закрыть программу";
        String button1String = "Да";
        String button2String = "Нет";

        ad = new AlertDialog.Builder(context);
        ad.setTitle(title);
        ad.setPositiveButton(button1String, new DialogInterface.OnClickListener() {
            // Yes marks Vars2 row 1 with 1 and stops the phone service's work. It then releases
            // bindings and receivers, optionally wipes the chat rows and the app directory, stops
            // all three services and finishes.
            public void onClick(DialogInterface dialog, int which) {
                DBlocal = openOrCreateDatabase(getString(R.string.DBfileName), MODE_PRIVATE, null);
                DBlocal.execSQL("UPDATE Vars2 SET count = 1 WHERE _id=1 ");
                DBlocal.close();

                write_log("GLOBAL QUIT 0");
                try {
                    // stop_all is called while the binding still exists, before unBinderka; if the
                    // service never connected, the reference is null and the exception is caught.
                    mService_FonesRequest.stop_all();
                } catch (Exception e) {e.printStackTrace();}

                write_log("GLOBAL QUIT 2");
                unBinderka();

                if(clear_data_after_exit)
                {

                    DBlocal = openOrCreateDatabase(getString(R.string.DBfileName), MODE_PRIVATE, null);
                    DBlocal.execSQL("DELETE FROM my_chat");
                    DBlocal.close();

                    // The directory is deleted recursively and then recreated empty, so log writes
                    // and later files still have a folder.
                    File checkDir = new File(Environment.getExternalStorageDirectory() + "/" + getString(R.string.dir_name));
                    deleteDirectory(checkDir);
                    if (!checkDir.exists()) { checkDir.mkdirs();}
                }


                // Each stop has its own try, so one failure does not skip the others;
                // intent_SocketClient is only created on a fresh start.
                try {
                    stopService(intent_AudiosConnection);
                } catch (Exception e) {e.printStackTrace();}

                try {
                    stopService(intent_SocketClient);
                } catch (Exception e) {e.printStackTrace();}

                try {
                    stopService(intent_FonesRequest);
                } catch (Exception e) {e.printStackTrace();}

                write_log("GLOBAL QUIT  finish");

                finish();
            }
        });
        ad.setNegativeButton(button2String, new DialogInterface.OnClickListener() {
            // No closes the dialog and changes nothing.
            public void onClick(DialogInterface dialog, int which) {}
        });
        ad.setCancelable(true);
    }

    private  void Create_menu_rooms(){
        // Indexes 0 and 1 of this list are the room values stored in row 18 and used by onMapReady
        // and updateMY_loc.
        final String[] mChooseCats = {"Локация","Общий чат"};

        rooms = new AlertDialog.Builder(this);
        rooms.setTitle("Выберите место общения")
                .setCancelable(true)
                .setNeutralButton("Отмена",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                .setPositiveButton("Готово",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Only a real change is saved: row 18 is updated, updateMY redraws
                                // the circle with the new radius rule, and the phone service is
                                // asked to reconnect when bound.
                                if(click_room!=room) {
                                    room=click_room;

                                    DBlocal = openOrCreateDatabase(getString(R.string.DBfileName), MODE_PRIVATE, null);
                                    DBlocal.execSQL("UPDATE Vars SET count = "+room+" WHERE _id=18 ");
                                    DBlocal.close();

                                    updateMY();
                                    if(mBound) mService_FonesRequest.need_connet_serv();
                                }
                            }
                        })
                .setSingleChoiceItems(mChooseCats, room, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        click_room=item;
                    }
                });
        rooms.create();
    }

    /**
     * Builds the settings dialog from the current fields; each checkbox index matches the label at
     * the same index. Nothing is applied until Готово, which compares each box with its live field
     * and writes and applies only the ones that changed.
     */
    private  void Create_menu_config(){
        Log.i(LOG, "Create_menu_config)))))))))))))))))))))))))))))");
        Boolean usesGPS_bool=false, probki_show_bool=false,pos_trace_bool=false;
        context = this;
        if(UsesGPS >0) usesGPS_bool=true;
        if(probki_show==1) probki_show_bool=true;
        if(pos_trace==1) pos_trace_bool=true;

        // Index 8 is an action, not a stored setting, so it always starts unchecked.
        final boolean[] mCheckedItems = {usesGPS_bool,incognito,probki_show_bool,pos_trace_bool,
                screen_always_on,screen_turn,sound_text_mess_chat,clear_data_after_exit,false};

        final String[] checkConfigs = {"Использовать GPS","Режим инкогнито","Показывать пробки","Привязка камеры к курсору","Не отключать экран","Поворачивать экран","Звук входящих сообщений в чате","Удалять данные при выходе из программы","Удалить аудио файлы и сообщения"};

        configz = new AlertDialog.Builder(this);
        configz.setTitle("Настройки")
                .setCancelable(true)
                .setMultiChoiceItems(checkConfigs, mCheckedItems, new DialogInterface.OnMultiChoiceClickListener() {
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        // The click only edits the array, which is final and shared with the
                        // Готово handler.
                        mCheckedItems[which] = isChecked;
                    }
                })
                .setPositiveButton("Готово",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // These values are recomputed from the fields at click time, not
                                // taken from when the dialog was built.
                                Boolean usesGPS_bool=false, probki_show_bool=false, pos_trace_bool=false;
                                if(UsesGPS >0) usesGPS_bool=true;
                                if(probki_show==1) probki_show_bool=true;
                                if(pos_trace==1) pos_trace_bool=true;

                                // All changes go through one database handle, closed at the end of
                                // this handler.
                                DBlocal = context.openOrCreateDatabase(context.getString(R.string.DBfileName), MODE_PRIVATE, null);

                                if (mCheckedItems[0] != usesGPS_bool)// Использовать ли GPS нет
                                {
                                    Log.i(LOG, "UsesGPS="+UsesGPS );
                                    // Turning GPS off stores 0 and stops and drops MyLocationGPS.
                                    // Turning it on stores 1, which also keeps cell lookups, since
                                    // 1 is below 2.
                                    if (mCheckedItems[0] == false) {
                                        UsesGPS= 0;
                                        DBlocal.execSQL("UPDATE Vars SET count = 0 WHERE _id=10 ");
                                        if(MyLocGPS!=null){
                                            MyLocGPS.stopUsingGPS();
                                            MyLocGPS=null;
                                        }
                                    }
                                    else {
                                        UsesGPS= 1;
                                        DBlocal.execSQL("UPDATE Vars SET count = 1 WHERE _id=10 ");
                                        MyLocGPS = new MyLocationGPS(context , (Button)findViewById(R.id.ShowMyPos) );/* включаем GPS*/
                                    }
                                }
                                if (mCheckedItems[1] != incognito)// инкогнито
                                {
                                    incognito = mCheckedItems[1];
                                    if (mCheckedItems[1] == false)
                                    {
                                        DBlocal.execSQL("UPDATE Vars SET count = 0 WHERE _id=22 ");
                                        findViewById(R.id.userPic).setBackgroundResource(R.drawable.btn_humans);
                                    }
                                    else {
                                        DBlocal.execSQL("UPDATE Vars SET count = 1 WHERE _id=22 ");
                                        findViewById(R.id.userPic).setBackgroundResource(R.drawable.btn_spy);
                                    }
                                    // Switching incognito clears every marker and recreates the
                                    // own circle; updateMY_loc then draws the other users only
                                    // when incognito is now off.
                                    map.clear();
                                    if (room == 0) circle = new DraggableCircle(new LatLng(latitude, longitude), radius_for_map, true);
                                    else circle = new DraggableCircle(new LatLng(latitude, longitude), 0, true);

                                    updateMY_loc();
                                }

                                // Traffic and camera-follow changes are stored and kept in the
                                // fields; updateMY_loc applies them on its next run.
                                if (mCheckedItems[2] != probki_show_bool)// показывать пробки
                                {
                                    Log.i(LOG, "probki_show="+probki_show );
                                    if (mCheckedItems[2] == false)
                                    {
                                        probki_show = 0;
                                        DBlocal.execSQL("UPDATE Vars SET count = 0 WHERE _id=12 ");
                                    }
                                    else {
                                        probki_show = 1;
                                        DBlocal.execSQL("UPDATE Vars SET count = 1 WHERE _id=12 ");
                                    }
                                }

                                if (mCheckedItems[3] != pos_trace_bool)// привязка к курсору
                                {
                                    Log.i(LOG, "pos_trace_bool="+pos_trace_bool );
                                    if (mCheckedItems[3] == false)
                                    {
                                        pos_trace = 0;
                                        DBlocal.execSQL("UPDATE Vars SET count = 0 WHERE _id=15 ");
                                    }
                                    else {
                                        pos_trace = 1;
                                        DBlocal.execSQL("UPDATE Vars SET count = 1 WHERE _id=15 ");
                                    }
                                }

                                if (mCheckedItems[4] != screen_always_on)// не отключать экран
                                {
                                    if (mCheckedItems[4] == false)
                                    {
                                        screen_always_on = false;
                                        DBlocal.execSQL("UPDATE Vars SET count = 0 WHERE _id=16 ");
                                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                    }
                                    else {
                                        screen_always_on = true;
                                        DBlocal.execSQL("UPDATE Vars SET count = 1 WHERE _id=16 ");
                                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                    }
                                    Log.i(LOG, "screen_always_on="+ screen_always_on );
                                }
                                if (mCheckedItems[5] != screen_turn)// поварачивать экран телефона
                                {
                                    if (mCheckedItems[5] == false)
                                    {
                                        screen_turn = false;
                                        DBlocal.execSQL("UPDATE Vars SET count = 0 WHERE _id=17 ");
                                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                                    }
                                    else {
                                        screen_turn = true;
                                        DBlocal.execSQL("UPDATE Vars SET count = 1 WHERE _id=17 ");
                                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                                    }
                                    Log.i(LOG, "screen_turn="+ screen_turn );
                                }
                                if (mCheckedItems[6] != sound_text_mess_chat)// звуко фор мемссаге
                                {
                                    if (mCheckedItems[6] == false)
                                    {
                                        sound_text_mess_chat = false;
                                        DBlocal.execSQL("UPDATE Vars SET count = 0 WHERE _id=20 ");
                                    }
                                    else {
                                        sound_text_mess_chat = true;
                                        DBlocal.execSQL("UPDATE Vars SET count = 1 WHERE _id=20 ");
                                    }
                                }

                                if (mCheckedItems[7] != clear_data_after_exit)// удалять данные при выходе
                                {
                                    if (mCheckedItems[7] == false)
                                    {
                                        clear_data_after_exit = false;
                                        DBlocal.execSQL("UPDATE Vars SET count = 0 WHERE _id=21 ");
                                    }
                                    else {
                                        clear_data_after_exit = true;
                                        DBlocal.execSQL("UPDATE Vars SET count = 1 WHERE _id=21 ");
                                    }
                                }

                                // Deletes all chat rows and the app directory, then recreates the
                                // empty directory. It runs every time the box is ticked, because
                                // its state is not stored.
                                if(mCheckedItems[8])
                                {
                                    DBlocal.execSQL("DELETE FROM my_chat");

                                    File checkDir = new File(Environment.getExternalStorageDirectory() + "/" + getString(R.string.dir_name));
                                    deleteDirectory(checkDir);
                                    if (!checkDir.exists()) { checkDir.mkdirs();}
                                }

                                DBlocal.close();
                            }
                        })
                .setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The menu's quit item leads to Close_all, the same path as the on-screen button.
        getMenuInflater().inflate(R.menu.quit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.quit) {
            Close_all(null);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Depth-first deletion: children are deleted before their directory, because File.delete fails
     * on a directory that is not empty. A plain file is deleted directly, and the results of
     * delete are ignored.
     */
    public static void deleteDirectory(File dir) {
        if(dir.isDirectory())
        {
            String[] children = dir.list();
            for(int i=0;  i < children.length;  i++)
            {
                File f=new File(dir, children[i]);
                deleteDirectory(f);
            }
            dir.delete();
        }else dir.delete();
    }

	/*запись логов******************************************************************************/
    private void write_log(String text){
        // Logs to logcat and appends a timestamped line to log.txt in the app directory. It needs
        // context set and the directory present; I/O errors are printed, not thrown.
        Log.d(LOG,text);
        long curTime = System.currentTimeMillis();
        // The "h:m:s" pattern gives 12-hour time without zero padding or AM/PM, for example 3:5:9.
        String curStringDate = new SimpleDateFormat("h:m:s").format(curTime);

        // The second argument true opens the file for appending; try-with-resources closes it even
        // if a write fails.
        try (FileWriter writer = new FileWriter(Environment.getExternalStorageDirectory() + "/" + context.getString(R.string.dir_name) + "/log.txt", true))
        {
            writer.write(curStringDate+LOG+text);
            writer.append('\n');

            writer.flush();
        }
        catch(IOException ex){
            ex.printStackTrace();
        }
    }
	/*запись логов******************************************************************************/

    public class Updaterka extends BroadcastReceiver {
        /**
         * Receives areon.vixi.UPDATERKA_map_location and redraws positions only; exceptions are
         * caught and printed, so they do not leave onReceive.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(LOG, "+ ресивер Updaterka получил сообщение");
            try {
                updateMY_loc();
            } catch (Exception e) {e .printStackTrace();}


        }
    }

    public class map_Updaterka extends BroadcastReceiver {
        /**
         * Receives areon.vixi.UPDATERKA_map and runs the full updateMY refresh, with the same
         * catch.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(LOG, "+ ресивер map_Updaterka получил сообщение");
            try {
                updateMY();
            } catch (Exception e) {e .printStackTrace();}


        }
    }
}
