/*
 * Shared base for the MediaStore-backed models: a Serializable type that carries the audio column
 * projection used by song queries and a listener interface that is fired after data reloads.
 */
package jp.welmerex.karaoke.db;

import android.provider.MediaStore;

import java.io.Serializable;

public class Model implements Serializable {

    private static final long serialVersionUID = -7199089755931465764L;

    /**
     * Column order matters, because PlayList reads cur.getLong(0) as the _ID.
     */
    public static final String[] SONG_COLUMNS = new String[]
    		{ MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DURATION, 
    			MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.DATA };

	public interface OnDataRefreshListener {
        public void onDataRefresh();
    }

}
