/*
 * Holds a user's name, database row id and the rang string, which getRange returns unchanged;
 * nothing can be changed after construction.
 */
package areon.vixi;

public class ObjectItemUser {

    private String Rangez;
    private String user_name;
    private Long SQL_id;

    public ObjectItemUser(String rang, String user_name, Long SQL_id) {
        this.Rangez = rang;
        this.user_name = user_name;
        this.SQL_id = SQL_id;
    }

    public Long getSQL_id() { return SQL_id; }

    public String getUser_name() {
        return user_name;
    }

    public String getRange() {
        return Rangez;
    }

}
