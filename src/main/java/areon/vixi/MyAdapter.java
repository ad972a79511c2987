/*
 * Backs a list view of message rows from a caller-supplied List of ObjectItem. The list is kept by
 * reference, so changes made by addNewLine or by the caller both show up in getCount and getView.
 * The ArrayAdapter superclass is given no data, which is why the count and item lookups are
 * overridden. getView inflates a new row on each call and fills two text sides, one from
 * MyTextoutput and one from Textoutput, hiding a side whose text is empty. The index-based getters
 * let callers reach an item's id, time and audio key by list position.
 */
package areon.vixi;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class MyAdapter extends ArrayAdapter<String> {

    private String LOG = "      MyAdapter ___ ";

    private List<ObjectItem> data;
    private Context context;

    private View view;

    public MyAdapter(Context c, List<ObjectItem> mydataList) {
        super( c, R.layout.my_listview);
        data = mydataList;
        context = c;
    }

    /**
     * The time is turned into an HH:mm string by the ObjectItem constructor, so only the formatted
     * time is kept.
     */
    public void addNewLine(Integer audio, String Textoutput, String MyTextoutput, Long Time, String user_name, Long SQL_id, int user_level) {

        ObjectItem objectItem = new ObjectItem( audio, Textoutput, MyTextoutput, Time, user_name, SQL_id, user_level);
        data.add( objectItem );

        Log.d(LOG," addNewLine=======================" + Textoutput );
    }

    public String get_time(int num) {
        return data.get( num ).getDate();
    }

    public Long getSQL_id(int num) {
        return data.get( num ).getSQL_id();
    }

    public Integer getAudioKey(int num) {
        return data.get( num ).getAudioKey();
    }

    public void setAudioKey(int num, int audio) {
        data.get( num ).setAudioKey( audio );
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public String getItem(int position) {
        // The item is the Textoutput text, not MyTextoutput.
        return data.get( position ).getTextoutput();
    }

    @Override
    public long getItemId(int position) {
        // Ids are list positions, not SQL_id values; getSQL_id gives the database id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater)context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );

        view = inflater.inflate( R.layout.my_listview, parent, false );

        TextView user_name = (TextView) view.findViewById( R.id.user_name );
        TextView MyTextoutput = (TextView)view.findViewById( R.id.myTextoutput );
        TextView My_time = (TextView) view.findViewById( R.id.time_my );
        ImageView image_audio_my = (ImageView) view.findViewById( R.id.image_audio_my );

        TextView Textoutput = (TextView)view.findViewById( R.id.Textoutput );
        TextView time = (TextView) view.findViewById( R.id.time );
        ImageView image_audio = (ImageView) view.findViewById( R.id.image_audio );

        ObjectItem objectItem = data.get( position );

        // An empty MyTextoutput hides this side, and equals requires the text to be non-null.
        if( objectItem.getMyTextoutput().equals( "" ) ) {
            MyTextoutput.setVisibility( View.INVISIBLE );
            My_time.setVisibility( View.INVISIBLE );
        } else  {

            // An audio key above 0 marks an audio message. A key of 1 shows the audios icon and
            // any other positive value the not-loaded icon. The text is then shown as a size, so
            // 2048 becomes "2048 байт".
            if(objectItem.getAudioKey() > 0) {

                if(objectItem.getAudioKey() == 1) {
                    image_audio_my.setImageResource( R.drawable.audios );
                } else {
                    image_audio_my.setImageResource( R.drawable.audios_not_load );
                }
                MyTextoutput.setPadding( 30, 30, 70, 12 );
                MyTextoutput.setTextSize( 15 );
                MyTextoutput.setText( objectItem.getMyTextoutput() + " байт" );
                My_time.setText( objectItem.getDate() );
            } else {
                MyTextoutput.setText( objectItem.getMyTextoutput() );
                My_time.setText( objectItem.getDate() );
            }
        }

        if( objectItem.getTextoutput().equals( "" ) ) {
            Textoutput.setVisibility( View.INVISIBLE );
            time.setVisibility( View.INVISIBLE );
        } else  {


            // Levels 1 and 10 get their own backgrounds; other levels keep the layout default.
            if(objectItem.get_user_level() == 1) {
                Textoutput.setBackgroundResource( R.drawable.bacground_admin );
            } else if(objectItem.get_user_level() == 10) {
                Textoutput.setBackgroundResource( R.drawable.bacground_system );
            }

            if(objectItem.getAudioKey() > 0) {
                if(objectItem.getAudioKey() == 1) {
                    image_audio.setImageResource( R.drawable.audios );
                } else {
                    image_audio.setImageResource( R.drawable.audios_not_load );
                }

                // Padding mirrors the other side's 30, 30, 70, 12, putting the wide gap on the
                // opposite edge.
                Textoutput.setPadding( 70, 30, 30, 10 );
                Textoutput.setTextSize( 15 );
                Textoutput.setText( objectItem.getTextoutput() + " байт" );
                time.setText( objectItem.getDate() );
            } else {
                Textoutput.setText( objectItem.getTextoutput() );
                time.setText( objectItem.getDate() );
            }



        }

        user_name.setText( objectItem.getUser_name() );

        return view;
    }

}
