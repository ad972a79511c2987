/*
 * Adapts a list of ObjectItemUser rows to user_list views, each showing a rank and a user name. It
 * extends ArrayAdapter<String> but does not use that class's storage: it keeps the caller's list,
 * overrides getCount to that list's size, and builds every view from it.
 */
package areon.vixi;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class UsersListAdapter extends ArrayAdapter<String>{

    private String  LOG = "      UsersListAdapter ___ ";
    private Context context;
    private View view;
    private List<ObjectItemUser> data;

    /**
     * The super call passes no items, so ArrayAdapter's own list stays empty; data is kept as the
     * caller's list object, not a copy.
     */
    public UsersListAdapter(Context context, List<ObjectItemUser> data){
        super(context, R.layout.user_list);
        this.data = data;
        this.context = context;
    }

    /**
     * Appends without calling notifyDataSetChanged, so the caller must refresh the list
     * afterwards.
     */
    public void addNewLine(String Rangez, String user_name,Long SQL_id)
    {
        ObjectItemUser objectItem = new ObjectItemUser(Rangez, user_name, SQL_id);
        data.add(objectItem);
    }

    public Long getSQL_id(int position){
        return data.get(position).getSQL_id();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is simply the position; getSQL_id gives the stored id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // A new view is inflated on every call and convertView is not reused; the view field holds
        // only the last one built.
        view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.user_list, parent, false);
        TextView user_name = (TextView) view.findViewById(R.id.user_name);
        TextView rangez = (TextView) view.findViewById(R.id.range);
        final ObjectItemUser objectItem = data.get(position);

        rangez.setText(objectItem.getRange());
        user_name.setText(objectItem.getUser_name());


        return view;
    }

}
