/*
 * Fragment that binds to the FonesRequest service in onCreate and unbinds in onStop, keeping the
 * service reference that the connection callback delivers. Its view shows a fixed header text and
 * keeps a reference to the users_online_count label. connectReady only logs the count it is given.
 */
package areon.vixi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class FirstFragment extends Fragment {

    private String LOG="    FirstFragment ___ ";
    FonesRequest mService;
    boolean mBound = false;

    SQLiteDatabase DBlocal;
    Context context;
    View view;

    TextView users_online_count;


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(LOG,"onActivityCreated----------------------------------------------------");
    }

    @Override
    public void onStart() {
        super.onStart();

    }
    @Override
    public void onStop() {
        super.onStop();

        // mBound turns true only inside onServiceConnected, so if the connection has not arrived
        // by onStop, no unbind is attempted.
        if(mBound) {
            act.unbindService(mConnection);
            mBound=false;
        }
    }

    ChatActivity act;
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        Log.d(LOG , "onCreate-----------------------------------");
         // The host activity must be a ChatActivity, or this cast throws ClassCastException.
         act = (ChatActivity) getActivity();
        Intent in = new Intent(act, FonesRequest.class);
        // BIND_AUTO_CREATE creates FonesRequest if it is not running, but binding alone does not
        // call onStartCommand, so the service's own setup there only runs after a separate start.
        act.bindService(in, mConnection, Context.BIND_AUTO_CREATE);
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Because we have bound to an explicit
            // service that is running in our own process, we can
            // cast its IBinder to a concrete class and directly access it.
            FonesRequest.LocalBinder mLocalBinder = (FonesRequest.LocalBinder)service;
             // mService stays null until this callback runs, so nothing may use it between
             // onCreate and the connection.
             mService = mLocalBinder.getService();
            mBound = true;
        }

        // Called when the connection with the service disconnects unexpectedly
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared here; mService keeps pointing at the old service instance.
            mBound = false;
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        view = inflater.inflate(R.layout.first, container, false);
        // The context is taken from the inflated view, so it is only set once onCreateView has
        // run.
        context = view.getContext();
        TextView txt=(TextView)view.findViewById(R.id.textView1);
        txt.setText("Список комнат");

        users_online_count=(TextView)view.findViewById(R.id.users_online_count);
        return view;
    }
    public void connectReady(int chat_count){
        Log.d("======" , "-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-= connectReady chat_count="+chat_count);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(LOG, "onDestroy");
    }
}
