/*
 * Reads single settings from the count column of the Vars table, one row per method selected by
 * _id, opening and closing the database on each call.
 */
package areon.vixi;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class MyConfig {


    public MyConfig() {
    }


    /**
     * Returns row 4 as text, or "0" when the row is absent.
     */
    public String getUsersCount(Context context) {

        String resurs = "0";

        SQLiteDatabase  DB = context.openOrCreateDatabase( context.getString( R.string.DBfileName ), Context.MODE_PRIVATE, null );

        // получаем все данные в курсор
        Cursor c = DB.rawQuery( "SELECT count FROM Vars WHERE _id=4", null );

        // moveToFirst is false for an empty result, which leaves the default; only the first
        // matching row is read.
        if (c.moveToFirst()) {
            int clnIndex = c.getColumnIndex( "count" );
            resurs = (c.getString( clnIndex ));
        }

        c.close();
        DB.close();

        return resurs;
    }


    /**
     * Returns row 3 as a long, or 0 when absent.
     */
    public Long getMyId(Context context) {

        Long resurs = 0L;

        SQLiteDatabase  DB = context.openOrCreateDatabase( context.getString( R.string.DBfileName ), Context.MODE_PRIVATE, null );

        // получаем все данные в курсор
        Cursor c = DB.rawQuery( "SELECT count FROM Vars WHERE _id=3", null );

        if (c.moveToFirst()) {
            int clnIndex = c.getColumnIndex( "count" );
            resurs = (c.getLong( clnIndex ));
        }

        c.close();
        DB.close();

        return resurs;
    }



    /**
     * Returns row 5 as an int, or 0 when absent; getNewVers reads row 6 the same way.
     */
    public Integer getCurrentVers(Context context) {

        int resurs = 0;

        SQLiteDatabase  DB = context.openOrCreateDatabase( context.getString( R.string.DBfileName ), Context.MODE_PRIVATE, null );

        // получаем все данные в курсор
        Cursor c = DB.rawQuery( "SELECT count FROM Vars WHERE _id=5", null );

        if (c.moveToFirst()) {
            int clnIndex = c.getColumnIndex( "count" );
            resurs = (c.getInt( clnIndex ));
        }

        c.close();
        DB.close();

        return resurs;
    }



    public Integer getNewVers(Context context) {

        int resurs = 0;

        SQLiteDatabase  DB = context.openOrCreateDatabase( context.getString( R.string.DBfileName ), Context.MODE_PRIVATE, null );

        // получаем все данные в курсор
        Cursor c = DB.rawQuery( "SELECT count FROM Vars WHERE _id=6", null );

        if (c.moveToFirst()) {
            int clnIndex = c.getColumnIndex( "count" );
            resurs = (c.getInt( clnIndex ));
        }

        c.close();
        DB.close();

        return resurs;
    }




}
