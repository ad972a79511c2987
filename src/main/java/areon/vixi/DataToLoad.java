/*
 * Plain holder that carries a chat row id, an audio file name and a context into a download task.
 */
package areon.vixi;

import android.content.Context;

class DataToLoad {
   String idz="",audio_file_name="";
    Long play_one=0l;
    Context context;
}
