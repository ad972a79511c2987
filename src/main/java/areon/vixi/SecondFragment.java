/*
 * Runs the chat screen. On view creation it shows the user's label from the local SQLite Vars
 * table and fills a MyAdapter list with the 30 newest my_chat rows. Later it appends rows whose
 * _id is above a marker kept in Vars row 2. onCreate binds three services, and their instances
 * land in fields only when the connections report in: FonesRequest is handed typed text, and
 * Audios gets the SQL id of a double-tapped row. An UPDATE_ListView broadcast triggers updateLV,
 * and sending goes through writeBD. initData, updateLV and writeBD all read or move the same
 * marker, so they must agree on its meaning.
 */
package areon.vixi;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class SecondFragment extends Fragment {
    /**
     * Compared with each row's user_id to tell own messages from received ones; set in
     * onCreateView before initData runs.
     */
    private Long MyId;
    private String LOG = "    SecFrgmnt ___ ";
    private Context context;
    SQLiteDatabase DBlocal;
    Cursor cursor;
    ChatActivity act;
    View view;
    private MyAdapter adapter;
    FonesRequest mService;
    SocketClient SocService;
    Audios AudiosService;
    UpdateReceiver upd_res;
    MyConfig myConfig;
    private ListView listView;
    /**
     * Set by the matching ServiceConnection callbacks; mService, SocService and AudiosService stay
     * null until those callbacks fire.
     */
    boolean mBound = false;
    boolean SocBound = false;
    boolean AudiosBound = false;
    /**
     * Refreshed from MyConfig on view creation and on every updateLV.
     */
    String UsersCount="1";
    /**
     * Click timestamps in milliseconds used to detect a double tap on a list row.
     */
    long newTimeClick=0l;
    long oldTimeClick=0l;


    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(LOG, "------------------------------onActivityCreated");
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Only the flag is reset here; the binding itself stays until onDestroy unbinds it.
        if (mBound) {
            mBound = false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the host activity to be a ChatActivity, or a ClassCastException is
        // thrown here.
        act = (ChatActivity) getActivity();
        // Bind to LocalService
        Intent intent = new Intent(act, FonesRequest.class);
        // Binding is asynchronous; BIND_AUTO_CREATE starts the service if needed, but the service
        // fields are filled only later in onServiceConnected.
        act.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        // Bind to LocalService
        Intent intent2 = new Intent(act, SocketClient.class);
        act.bindService(intent2, SocConnection, Context.BIND_AUTO_CREATE);
        // Bind to LocalService
        Intent intent3 = new Intent(act, Audios.class);
        act.bindService(intent3, AudiosConnection, Context.BIND_AUTO_CREATE);

        Log.d(LOG, "-----------onCreate-----------------------------------------");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // On first creation the binding has usually not reported yet, so mService is null and
        // mConnection's callback makes this call instead; when the view is recreated with the
        // service already bound, this line makes it.
        if (mService != null)
            mService.actSecond_start();
        Log.d(LOG, "-----------onCreateView-----------------------------------------");

        view = inflater.inflate(R.layout.second, container, false);
        context = view.getContext();

        String my_name="";
        // Opened and closed within this method; other methods reopen the same file through the
        // same DBlocal field.
        DBlocal = context.openOrCreateDatabase(getString(R.string.DBfileName), Context.MODE_PRIVATE, null);
        cursor = DBlocal.rawQuery("SELECT count FROM Vars WHERE _id=23 " , null);
        if (cursor.moveToFirst())
            my_name = cursor.getString(cursor.getColumnIndex("count"));
        cursor.close();
        // если "мой_ник" не задан, то отображаем "мой_id"
        if (my_name.length()<3) {
            cursor = DBlocal.rawQuery("SELECT count FROM Vars WHERE _id=3 " , null);
            if (cursor.moveToFirst())
                my_name="Мой ID: "+cursor.getString(cursor.getColumnIndex("count"));
            cursor.close();
        } else
            my_name="Мой ник: "+my_name;

        DBlocal.close();

        TextView my_name_TV = (TextView) view.findViewById(R.id.my_name);
        my_name_TV.setText(my_name);
        myConfig  = new MyConfig();
        MyId=myConfig.getMyId(context);
        UsersCount=myConfig.getUsersCount(context);
        listView = (ListView) view.findViewById(R.id.list);
        // Must run after MyId is set, because initData compares every row's user_id with it.
        adapter = new MyAdapter(getActivity(), initData());
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Long obj = adapter.getSQL_id(position);
                Log.d(LOG, " ++++++++++++ Object getSQL_id=="+obj);
                newTimeClick=System.currentTimeMillis();
                // Worked example: a tap at 1000 ms then one at 1250 gives 950 < 1000, so audio
                // starts; a second tap at 1400 gives 1100, which is not below 1000, so nothing
                // plays.
                if (newTimeClick-300<oldTimeClick) { // было двойное нажатие = 2 нажатия менее чем за 0.3 сек = включим аудио песню
                    Log.d(LOG, " ++++++++++++newTimeClick-300)>oldTimeClick=============");
                    // The row's SQL id is passed as text; the welcome row has id 0.
                    AudiosService.AudioPlayer(obj.toString(), true);
                }
                // Updated on every tap, so three quick taps trigger playback on both the second
                // and the third.
                oldTimeClick=System.currentTimeMillis();
            }
        });

        // Зарегистрировать BroadcastReciever на получение сообщения обновления ListView
        upd_res = new UpdateReceiver();
        // The action string must match exactly the one used by whatever sends the refresh
        // broadcast.
        IntentFilter intFilt = new IntentFilter("vixi.areon.vixi.UPDATE_ListView");
        // Registered on the view's context and unregistered in onDestroy.
        context.registerReceiver(upd_res, intFilt);

        Button button = (Button) view.findViewById(R.id.btn1);
        button.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Here view is the fragment's inflated layout field, not the clicked
                        // button v.
                        EditText textInput = (EditText) view.findViewById(R.id.textInput);
                        String textForSend=textInput.getText().toString().trim();
                        // The input is cleared even when it held only whitespace, which sends
                        // nothing.
                        textInput.setText("");
                        if (textForSend.length()>0) { // текст есть?
                            MediaPlayer mPlayer = MediaPlayer.create( context, R.raw.sendmes );
                            // Each send creates a new player, and the player is released when
                            // playback completes.
                            mPlayer.setOnCompletionListener(MediaPlayer::release);
                            mPlayer.start();

                            // writeBD moves the marker past the new row, so updateLV will never
                            // add it; the line is therefore added to the adapter by hand below.
                            Long SQL_id=writeBD(textForSend);

                            // выдать текст в поток на сервер, если сокет-сервис подключен
                            if (SocBound)
                                mService.SendTextToServ(textForSend, SQL_id);

                            Log.d(LOG, " onClick============="+textForSend);

                            long timez=System.currentTimeMillis() ;
                            // Matches the shape of own text rows built in initData and updateLV,
                            // but with the current clock time rather than the stored one.
                            adapter.addNewLine(0, "", textForSend, timez, "", SQL_id, 0);
                            adapter.notifyDataSetChanged();
                        }
                    }

                }
        );

        return view;
    }

    /**
     * Besides storing the service, the connection calls actSecond_start, which covers the case
     * where onCreateView ran before the binding completed.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // We've bound to LocalService, cast the IBinder and get LocalService instance
            FonesRequest.LocalBinder binder = (FonesRequest.LocalBinder) service;
            mService = binder.getService();
            mService.actSecond_start();
            mBound = true;
        }

        // Android calls this only when the connection is lost unexpectedly, not on unbindService.
        public void onServiceDisconnected(ComponentName arg0) {
            mBound = false;
        }
    };

    // установим соединение с окружением SocketClient
    private ServiceConnection SocConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // We've bound to LocalService, cast the IBinder and get LocalService instance
            SocketClient.LocalBinder binder = (SocketClient.LocalBinder) service;
            SocService = binder.getService();
            SocBound = true;
        }
        public void onServiceDisconnected(ComponentName arg0) {
            SocBound = false;
        }
    };

    // установим соединение с окружением Audios
    private ServiceConnection AudiosConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // привязываемся к Audios сервису
            Audios.LocalBinder binder = (Audios.LocalBinder) service;
            AudiosService = binder.getService();
            AudiosBound = true;
        }
        public void onServiceDisconnected(ComponentName arg0) {
            AudiosBound = false;
        }
    };

    /**
     * Returns the new my_chat row id. type_mess 2 marks own text, and initData and updateLV show
     * such rows as plain own text because only type 1 is treated as media.
     */
    private Long writeBD(String textForSend) {
        // What arrived but is not shown yet is shown first, before the marker moves past it.
        updateLV();
        // Opened only after updateLV returns, because updateLV opens and closes the same DBlocal
        // field and would leave an earlier handle closed.
        DBlocal = act.openOrCreateDatabase(getString(R.string.DBfileName), Context.MODE_PRIVATE , null);

        long timez=System.currentTimeMillis() ;

        ContentValues new_mess = new ContentValues();
        new_mess.put("type_mess", 2);
        new_mess.put("data", textForSend);
        new_mess.put("time", timez);
        new_mess.put("user_id", MyId);
        long rowID = DBlocal.insert("my_chat", null, new_mess);
        Log.d(LOG, " rowID++++++++=============" + rowID);

        // The marker now points at the sent row, so the next updateLV starts after it.
        DBlocal.execSQL("UPDATE Vars SET count = " + rowID + " WHERE _id=2 ");
        new_mess.clear();

        DBlocal.close();
        return rowID;
    }


    private void fill_chat(boolean first_fill) {
    }


    /**
     * Builds the initial list in ascending _id order, preceded by a welcome item, and leaves the
     * marker at the newest row loaded.
     */
    private ArrayList<ObjectItem> initData() {

        Log.d(LOG, " ArrayList=============");
        fill_chat(true);
        ArrayList<ObjectItem> maps = new ArrayList<>();

        int keyka_for_pic=0; // 1-кнопка play (файл загружен), 2-идет загрузка
        // приветственное сообщение
        ObjectItem objectItem1 = new ObjectItem(0, "Добро пожаловать :)", "", System.currentTimeMillis(),"", 0l, 0);
        maps.add(objectItem1);

        DBlocal = act.openOrCreateDatabase(getString(R.string.DBfileName), Context.MODE_PRIVATE, null);

        // Newest 30 in descending order; moveToLast then starts at the oldest. For example, with
        // ids 1..50 the cursor holds 50..21, and the loop adds 21 first and 50 last.
        cursor = DBlocal.rawQuery("SELECT * FROM my_chat ORDER BY _id DESC LIMIT 30 " , null);
        if (cursor.moveToLast()) { // идем от самого старого из выбранных сообщений к новому
            ObjectItem objectItem = null;
            String temp_string;
            String user_name;
            int user_level=0;
            do {
                temp_string = cursor.getString(cursor.getColumnIndex("data"));
                // если системное собщение
                if (cursor.getLong(cursor.getColumnIndex("user_id"))== 0l)
                { objectItem = new ObjectItem(0, temp_string, "", cursor.getLong(cursor.getColumnIndex("time")), "Системное сообщение ViXi", cursor.getLong(cursor.getColumnIndex("_id")), 10); }
                else
                    // если со своего телефона
                    if (MyId == cursor.getLong(cursor.getColumnIndex("user_id"))) {
                        // Own media rows get kind 1 with the file_size column in the third text
                        // slot; own text goes in the third slot too, leaving the second empty.
                        if (cursor.getInt(cursor.getColumnIndex("type_mess")) == 1) { // видео или аудио или еще что то ??
                            objectItem = new ObjectItem(1, "", cursor.getString(cursor.getColumnIndex("file_size")), cursor.getLong(cursor.getColumnIndex("time")), "", cursor.getLong(cursor.getColumnIndex("_id")), 0);
                        } else {
                            objectItem = new ObjectItem(0, "", temp_string, cursor.getLong(cursor.getColumnIndex("time")), "", cursor.getLong(cursor.getColumnIndex("_id")), 0);
                        }
                    }
                    else {
                        // Reset for every received row so that an admin level does not carry over
                        // to the next one.
                        user_level=0;
                        // значит ПРИНЯЛИ ОТ СЕРВЕРА
                        user_name=cursor.getString(cursor.getColumnIndex("user_name"));
                        // сообщения от админов имеют type_mess>10
                        if (cursor.getInt(cursor.getColumnIndex("type_mess")) > 10) { // значит сообщение от Админа
                            user_level=1;
                            // Both an empty name and the literal text "null" fall back to the id;
                            // for example, type 11 with no name and user_id 57 gives "Админ #57".
                            if (  user_name.equals("") || user_name.equals("null") )
                                user_name="Админ #"+cursor.getString(cursor.getColumnIndex("user_id"));
                            else
                                user_name="Админ "+user_name;
                        } else
                            if ( user_name.equals("") || user_name.equals("null") )
                                user_name="Участник #"+cursor.getString(cursor.getColumnIndex("user_id"));

                        // For these three types the second argument is the file_size column, not
                        // the message text, and the kind is 1 when loaded is 1 and 2 otherwise.
                        if (cursor.getInt(cursor.getColumnIndex("type_mess")) == 1 || cursor.getInt(cursor.getColumnIndex("type_mess")) == 11  || cursor.getInt(cursor.getColumnIndex("type_mess")) == 21 ) {
                            // если 1 - значит музыка; 11- значит музыка от админа; 21-значит видео
                            if(cursor.getInt(cursor.getColumnIndex("loaded"))==1)
                                keyka_for_pic=1; // включение-выключение
                            else keyka_for_pic=2; // загрузка
                            // для аудио файлов в cursor.getString(cursor.getColumnIndex("file_size")) находится полный путь к композиции (Audios/2434324.mp3)
                            objectItem = new ObjectItem(keyka_for_pic, cursor.getString(cursor.getColumnIndex("file_size")), "", cursor.getLong(cursor.getColumnIndex("time")), user_name, cursor.getLong(cursor.getColumnIndex("_id")), user_level);
                        } else
                            objectItem = new ObjectItem(0, temp_string, "", cursor.getLong(cursor.getColumnIndex("time")), user_name, cursor.getLong(cursor.getColumnIndex("_id")), user_level);
                    }

                // Received text goes in the second text slot, while own text used the third;
                // MyAdapter tells the two apart this way.
                maps.add(objectItem);
            }
            while (cursor.moveToPrevious()); // цикл до конца выборки

            // запоминаем в локальной базе id последнего показанного сообщения
            cursor.moveToFirst();
            Long last_mess_id_local = cursor.getLong(cursor.getColumnIndex("_id"));
            Log.d(LOG, " =================last_mess_id_local=" + cursor.getString(cursor.getColumnIndex("_id")));
            DBlocal.execSQL("UPDATE Vars SET count = " + last_mess_id_local + " WHERE _id=2 ");
        }
        cursor.close();
        DBlocal.close();

        return maps;
    }


    // обновление списка: проверка загрузки аудио и добавление новых сообщений из локальной базы
    public void updateLV() {
        Log.d(LOG, " ====================updateLV=============");
        Log.d(LOG, " adapter.getCount()=" + adapter.getCount());

        DBlocal = act.openOrCreateDatabase(getString(R.string.DBfileName), Context.MODE_PRIVATE, null);

        // перед добавлением новых строк проверим - не загрузилась ли загружаемая музыка?
        // (если загрузилась - то прорисуем ее иконку, иначе оставим загрузку)
        // если пусто то будет адаптер.макс будет -1
        if (adapter.getCount()>0) {
            // Only the last ten rows are checked: a count of 25 scans indexes 15 to 24, and a
            // count of 4 scans 0 to 3.
            Integer min_v, max_v=adapter.getCount()-1;
            if (adapter.getCount()<=10)
                min_v = 0;
            else
                min_v = adapter.getCount() - 10;
            for (int x = min_v; x <= max_v ; x++) {
                Integer obj = adapter.getAudioKey(x);
                // Kind 2 is switched to 1 once the matching my_chat row has loaded set to 1.
                if ("2".equals(obj.toString())) { // аудио еще загружается
                    Long obj_l=adapter.getSQL_id(x);
                    cursor = DBlocal.rawQuery("SELECT _id FROM my_chat WHERE loaded = 1 AND _id="+obj_l.toString() , null);
                    if (cursor.moveToFirst()) {
                        adapter.setAudioKey(x, 1);
                    }

                    cursor.close();
                }
            }
        }

        //*******************************************************
        //**************************Здесь - обработка новых данных выборкой из локальной базы и получение количества User-ов
        //*******************************************************
        UsersCount=myConfig.getUsersCount(context);

        // Ascending order keeps the appended rows in sequence. If Vars row 2 is missing, the
        // subquery yields NULL and the comparison matches no rows.
        cursor = DBlocal.rawQuery("SELECT * FROM my_chat WHERE _id>(SELECT count FROM Vars WHERE _id=2 ) ORDER BY _id" , null);
        if (cursor.moveToFirst()) { // есть новые сообщения
            String temp_string;
            String user_name;
            int user_level=0;
            int keyka_for_pic=0;
            do {
                temp_string = cursor.getString(cursor.getColumnIndex("data"));
                // если системное собщение
                if (cursor.getLong(cursor.getColumnIndex("user_id")) == 0l) {
                    // The type tests and name fallbacks below are the same as in initData, so both
                    // paths show a row the same way.
                    adapter.addNewLine(0, temp_string, "", cursor.getLong(cursor.getColumnIndex("time")), "Системное сообщение ViXi", cursor.getLong(cursor.getColumnIndex("_id")), 10);
                }
                else
                    // если со своего телефона
                    if (MyId == cursor.getLong(cursor.getColumnIndex("user_id"))) {
                        if (cursor.getInt(cursor.getColumnIndex("type_mess")) == 1) { // 1-аудио, видео
                            adapter.addNewLine(1, "", cursor.getString(cursor.getColumnIndex("file_size")), cursor.getLong(cursor.getColumnIndex("time")), "", cursor.getLong(cursor.getColumnIndex("_id")), 0);
                        } else {
                            adapter.addNewLine(0, "", temp_string, cursor.getLong(cursor.getColumnIndex("time")), "", cursor.getLong(cursor.getColumnIndex("_id")), 0);
                        }
                    }
                    else {
                        // Both values are reset per row so that one message's kind or admin level
                        // is not reused for the next.
                        keyka_for_pic=0;
                        user_level=0;
                        // значит ПРИНЯЛИ ОТ СЕРВЕРА
                        user_name=cursor.getString(cursor.getColumnIndex("user_name"));
                        // сообщения от админов имеют type_mess>10
                        if (cursor.getInt(cursor.getColumnIndex("type_mess")) > 10) { // значит сообщение от Админа
                            user_level=1;
                            if (  user_name.equals("") || user_name.equals("null") )
                                user_name="Админ #"+cursor.getString(cursor.getColumnIndex("user_id"));
                            else
                                user_name="Админ "+user_name;
                        } else
                        if ( user_name.equals("") || user_name.equals("null") )
                            user_name="Участник #"+cursor.getString(cursor.getColumnIndex("user_id"));

                        if (cursor.getInt(cursor.getColumnIndex("type_mess")) == 1 || cursor.getInt(cursor.getColumnIndex("type_mess")) == 11  || cursor.getInt(cursor.getColumnIndex("type_mess")) == 21 ) {
                            // если 1 - значит музыка; 11- значит музыка от админа; 21-значит видео
                            if(cursor.getInt(cursor.getColumnIndex("loaded"))==1)
                                keyka_for_pic=1; // включение-выключение
                            else keyka_for_pic=2; // загрузка

                            // для аудио файлов в cursor.getString(cursor.getColumnIndex("file_size")) находится полный путь к композиции (Audios/2434324.mp3)
                            adapter.addNewLine(keyka_for_pic, cursor.getString(cursor.getColumnIndex("file_size")), "", cursor.getLong(cursor.getColumnIndex("time")), user_name, cursor.getLong(cursor.getColumnIndex("_id")), user_level );
                        } else
                            adapter.addNewLine(0, temp_string, "", cursor.getLong(cursor.getColumnIndex("time")), user_name, cursor.getLong(cursor.getColumnIndex("_id")), user_level);
                    }
            }
            while (cursor.moveToNext()); // цикл до конца выборки

            // запоминаем в локальной базе id последнего показанного сообщения
            cursor.moveToLast();
            Long last_mess_id_local = cursor.getLong(cursor.getColumnIndex("_id"));
            DBlocal.execSQL("UPDATE Vars SET count = " + last_mess_id_local + " WHERE _id=2 ");

            try {
                // Runs only when new rows were appended.
                adapter.notifyDataSetChanged(); // обновление списка, иначе не произойдет ВИЗУАЛЬНОГО ОТОБРАЖЕНИЯ
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        cursor.close();
        DBlocal.close();

    }


    //// слушатель BroadcastReceiver на получение сообщения обновления ListView
    public class UpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(LOG, "+ ресивер получил сообщение - обновим ListView");
            try {
                updateLV();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Each release step has its own try, so a failure in one does not skip the rest.
        super.onDestroy();
        Log.i(LOG, "onDestroyView");
        // Unbind from the service
        try {mService.actSecond_stop();
            act.unbindService(mConnection); } catch (Exception e) {e.printStackTrace();}
        try {act.unbindService(SocConnection);} catch (Exception e) {e.printStackTrace();}
        try {act.unbindService(AudiosConnection);} catch (Exception e) {e.printStackTrace();}
        try { context.unregisterReceiver(upd_res);} catch (Exception e) {e.printStackTrace();}



    }

}
