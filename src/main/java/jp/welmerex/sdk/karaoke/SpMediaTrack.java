package jp.welmerex.sdk.karaoke;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * One audio track of the device's media library, read from its MediaStore row.
 */
public class SpMediaTrack {

	private static final String[] COLUMNS = new String[] {
		MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
		MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DURATION };

	private String path;
	private String title;
	private String artist;
	private String album;
	private int duration;

	public SpMediaTrack() {
	}

	/**
	 * @param url content URI of the track's row, such as content://media/external/audio/media/12
	 * @return false when the row can't be read
	 */
	public boolean initWithMediaUrl(Uri url, Context context) {
		return init(context, url, null, null);
	}

	/**
	 * @param path the track's file path, as the MediaStore DATA column holds it
	 * @return false when no row has that path
	 */
	public boolean initWithFile(String path, Context context) {
		return init(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				MediaStore.Audio.Media.DATA + " = ?", new String[] { path });
	}

	private boolean init(Context context, Uri uri, String selection, String[] selectionArgs) {
		if (context == null || uri == null) {
			return false;
		}
		Cursor cursor = context.getContentResolver().query(uri, COLUMNS, selection, selectionArgs, null);
		if (cursor == null) {
			return false;
		}
		try {
			if (!cursor.moveToFirst()) {
				return false;
			}
			path = cursor.getString(0);
			title = cursor.getString(1);
			artist = cursor.getString(2);
			album = cursor.getString(3);
			duration = cursor.getInt(4);
			return true;
		} finally {
			cursor.close();
		}
	}

	public String getPath() {
		return path;
	}

	public String getTitle() {
		return title;
	}

	public String getArtist() {
		return artist;
	}

	public String getAlbum() {
		return album;
	}

	public int getDuration() {
		return duration;
	}
}
