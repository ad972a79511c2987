/*
 * Shows the users screen: it sets the users layout and gives a UsersListAdapter the list from
 * initData. That list is empty, so the screen starts with no rows.
 */
package areon.vixi;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.ListView;

import java.util.ArrayList;

public class UsersActivity extends AppCompatActivity {

    private String LOG = "      UsersAct ___ ";
    Long MyId;
    SQLiteDatabase DBlocal;
    Cursor cursor;
    Context context;
    private ListView listView;
    private UsersListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.users);

        Log.i(LOG, "onCreate");
        // Kept in a field; the adapter itself is given the activity.
        context = this.getBaseContext();
        listView = (ListView) findViewById(R.id.list);
        adapter = new UsersListAdapter(this, initData());
        listView.setAdapter(adapter);
    }


    /**
     * Returns a new empty list rather than null; rows can only be added later through the
     * adapter's addNewLine.
     */
    private ArrayList<ObjectItemUser> initData() {
        Log.d(LOG, " ArrayList initData=============");
        // пустой список: адаптер обращается к data.size()
        return new ArrayList<>();
    }

}
