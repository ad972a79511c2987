/*
 * Downloads one chat audio file from the server into the app's external directory on a background
 * thread, tries once more if the first attempt fails, then writes the outcome into the loaded
 * column of the local my_chat row. doInBackground takes the id, context and file name from the
 * first DataToLoad, checks the target path with checkInsideDir and copies the stream in 2048-byte
 * chunks. write_log sends each message to logcat and appends it to log.txt in the same directory,
 * so the context field must be set before it is called.
 */
package areon.vixi;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;

/**
 * No progress values and no result are passed back; the outcome reaches the rest of the app only
 * through the database row and, on success, a broadcast.
 */
public class downloadFiles extends AsyncTask<DataToLoad, Void, Void> {

    String audio_file_name;
    /**
     * Row _id, used both as the id query parameter and in the UPDATE.
     */
    String idz;
    Context context;
    SQLiteDatabase DBlocal;
    Cursor cursor;
    private String LOG = "  downloadFiles ___ ";


    @Override
    protected Void doInBackground(DataToLoad... params) {

        // Only params[0] is read; any further DataToLoad objects are ignored.
        idz = params[0].idz;
        context = params[0].context;
        audio_file_name = params[0].audio_file_name;

        write_log( "load file begin - "+ audio_file_name);


        int count1;
        int total = 0;
        // Becomes true only when a copy loop reaches end of stream and the output is closed; while
        // false, the retry block runs.
        boolean all_right = false;

        try {

            // For example, file a.mp3 and id 7 give <server_name>/get_file.php?file=a.mp3&id=7.
            URL url_file = new URL( context.getString(R.string.server_name) +"/get_file.php?file=" + audio_file_name   + "&id=" +  idz );
            URLConnection conexion_file = url_file.openConnection();
            conexion_file.connect();

            // download the file
            InputStream input_file = new BufferedInputStream(url_file.openStream());
            String patha = Environment.getExternalStorageDirectory() + "/" + context.getString(R.string.dir_name)  + "/" +  audio_file_name;
            // Runs before FileOutputStream is created, so a name such as ../x throws before any
            // file is created or truncated; the catch below logs it like a network error.
            checkInsideDir(patha);
            OutputStream output_file = new FileOutputStream(patha);

            byte data_file[] = new byte[2048];

            // read returns up to 2048 bytes and only count1 of them are written, so the last short
            // chunk carries no leftover bytes.
            while ((count1 = input_file.read(data_file)) != -1) {
                output_file.write(data_file, 0, count1);
                total += count1;
            }

            output_file.flush();
            output_file.close();

            all_right = true;
        }

        catch (Exception e) {
            // total shows how many bytes arrived before the failure.
            write_log( "!!!!!!! ERROR load file - "+ audio_file_name + "       size="+ total);
            e.printStackTrace(); }



        // second attempt if the first download failed
        if (all_right == false) {

            // the retry overwrites the file, so count its size from zero
            total = 0;

            try {
                // Same URL and same path as the first attempt.
                URL url_file = new URL(context.getString(R.string.server_name) + "/get_file.php?file=" + audio_file_name + "&id=" + idz);
                URLConnection conexion_file = url_file.openConnection();
                conexion_file.connect();

                // download the file
                InputStream input_file = new BufferedInputStream(url_file.openStream());
                String patha = Environment.getExternalStorageDirectory() + "/" + context.getString(R.string.dir_name) + "/" + audio_file_name;
                checkInsideDir(patha);
                OutputStream output_file = new FileOutputStream(patha);

                byte data_file[] = new byte[2048];

                while ((count1 = input_file.read(data_file)) != -1) {
                    output_file.write(data_file, 0, count1);
                    total += count1;
                }

                output_file.flush();
                output_file.close();

                all_right = true;
            } catch (Exception e) {
                write_log( "!!!!!!! ERROR load poputka-2 file - " + audio_file_name + "       size=" + total);
                e.printStackTrace();
            }
        }




        // Only a finished attempt with more than 300 bytes counts as loaded (1); anything else,
        // a copy broken off midway included, marks the row 3.
        if (all_right && total > 300) {

            // The database is opened for this single update and closed straight after.
            DBlocal = context.openOrCreateDatabase(context.getString(R.string.DBfileName), Context.MODE_PRIVATE, null);
            DBlocal.execSQL("UPDATE my_chat SET loaded = 1  WHERE _id=?", new Object[]{idz});
            DBlocal.close();

            write_log( "load file end - "+ audio_file_name + "      size="+ total );

            // Sent only on success; the failure branch sends nothing.
            context.sendBroadcast(new Intent("areon.vixi.UPDATERKA_audio_files"));
        }
        else {
            DBlocal = context.openOrCreateDatabase(context.getString(R.string.DBfileName), Context.MODE_PRIVATE, null);
            DBlocal.execSQL("UPDATE my_chat SET loaded = 3  WHERE _id=?", new Object[]{idz});
            DBlocal.close();
            write_log( "!!!!!!! ERROR load file end - "+ audio_file_name + "       size="+ total);
        }


        return null;

    }


    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);
        // doInBackground never calls publishProgress, so nothing here triggers this method.
        Log.i(LOG, "+ onProgressUpdate ======================== = ");

    }


    private void checkInsideDir (String path) throws IOException {
        // Canonical paths resolve .. and symlinks, and the appended separator rejects the
        // directory itself and siblings such as dir_name2.
        String dir = new File(Environment.getExternalStorageDirectory(), context.getString(R.string.dir_name)).getCanonicalPath();
        if (!new File(path).getCanonicalPath().startsWith(dir + File.separator)) {
            throw new IOException("File name points outside of directory: " + path);
        }
    }


    private void write_log (String text){

        // ----------- Запись в файл лога

        Log.d(LOG, text);

        long curTime = System.currentTimeMillis();
        // h:m:s gives a 12-hour time with no padding, AM/PM or date, e.g. 3:5:9.
        String curStringDate =  new SimpleDateFormat("h:m:s").format(curTime);

        // The true flag appends to the log; try-with-resources closes the writer, and an
        // IOException is only printed, so a logging failure never stops the download.
        try(FileWriter writer = new FileWriter( Environment.getExternalStorageDirectory() + "/" + context.getString(R.string.dir_name) + "/log.txt" , true))
        {
            writer.write( curStringDate + LOG + text);
            writer.append('\n');
            writer.flush();
        }
        catch(IOException ex){
            ex.printStackTrace();
        }
        // -----------

    }

}
