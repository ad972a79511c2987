/*
 * Holds one message row for MyAdapter: both text sides, the sender name, the database id, the
 * audio key and the user level, with the time kept only as an HH:mm string.
 */
package areon.vixi;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class ObjectItem {

    private String MyTextoutput;
    private String Textoutput;
    private String date;
    private String user_name;
    private Long SQL_id;
    private Integer key_audio;
    private Integer user_level;

    public ObjectItem(Integer audio, String Textoutput, String MyTextoutput, Long time_in, String user_name, Long SQL_id, int user_level) {

        this.MyTextoutput = MyTextoutput;
        this.Textoutput = Textoutput;

        // The timestamp is formatted once here and the millisecond value is not kept, so the item
        // cannot later be reformatted or sorted by full time.
        this.date = getFullTime(time_in);

        this.user_name = user_name;
        this.SQL_id = SQL_id;
        this.key_audio = audio;
        this.user_level = user_level;
    }

    /**
     * Formats epoch milliseconds as 24-hour HH:mm in the device's default time zone, dropping the
     * date. For example, a time of 13:05 local on any day gives "13:05".
     */
    public static final String getFullTime(long time_in_milis) {

        SimpleDateFormat sdfd = new SimpleDateFormat("HH:mm");
        Calendar time_in = Calendar.getInstance();
        time_in.setTimeInMillis(time_in_milis);
        time_in.setTimeZone(TimeZone.getDefault());

        return sdfd.format(time_in.getTime());
    }

    public String getMyTextoutput() {
        return MyTextoutput;
    }

    public void setMyTextoutput(String MyTextoutput) {
        this.MyTextoutput = MyTextoutput;
    }

    public String getTextoutput() {
        return Textoutput;
    }

    public void setTextoutput(String Textoutput) {
        this.Textoutput = Textoutput;
    }

    public Integer getAudioKey() {
        return key_audio;
    }

    public void setAudioKey(Integer audio) { key_audio = audio; }

    public Integer get_user_level() {
        return user_level;
    }

    public Long getSQL_id() { return SQL_id; }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getUser_name() { return user_name; }

    public void setUser_name(String user_name) { this.user_name = user_name; }

}
