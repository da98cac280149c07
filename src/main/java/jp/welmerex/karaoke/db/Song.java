/*
 * Holds one song's record, linking a device media-store audio entry (media_id) to lyrics metadata
 * from an SpSong and to per-song playback settings such as key, tempo and score. Fields are filled
 * from a media-store cursor row, from an SpSong (lyrics and pl* fields only) or from an
 * SpMediaTrack. isFileExist and findByMetaInfo query the external audio provider on the calling
 * thread. refresh runs the same kind of query on a background task and applies the row on the main
 * thread before notifying a listener. The lyrics type is kept as a three-letter code that maps to
 * a display label.
 */
package jp.welmerex.karaoke.db;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;

import jp.welmerex.sdk.ValvotiaUtils;
import jp.welmerex.sdk.SpLyricsType;
import jp.welmerex.sdk.SpSong;
import jp.welmerex.sdk.karaoke.SpMediaTrack;

public class Song extends Model {
	private static final String TAG = Song.class.getSimpleName();
	private static final long serialVersionUID = -793500016877968582L;

	public long media_id;
	public long karaoke_media_id = -1;
	public String title = "";
	public String artist = "";
	public String albumTitle = "";
	public long albumId = -1;
	public String lyricsId = "";
	public String lyricsType = "";
	public String plTitle = "";
	public String plArtist = "";
	public String plAlbum = "";
	public int duration = 0;
	public String lyricsUserId = "";
	public int key = 0;
	public int tempo = 0;
	public int lyricsTiming = 0;
	public float score = 0;
	/**
	 * Non-zero means the song is marked as deleted (see isDeleted); zero means it is not marked.
	 */
	public long firstDeleteCheckTime = 0;
	public long lastPlaybackTime = 0;
	public long lastPlaybackDay = 0;
	public long songlist_id;
	/**
	 * Transient, so Java serialization leaves it out; only setCursor fills it.
	 */
	public transient String filePath;
	public boolean select_flg;

	public Song() {

	}

	public Song(long media_id) {
		this.media_id = media_id;
	}

	public Song(Cursor cursor) {
		setCursor(cursor);
	}

	/**
	 * Fills only the lyrics-side fields; media_id stays 0 and the media fields keep their defaults
	 * until a cursor or track is applied.
	 */
	public Song(SpSong spSong) {
		lyricsId = spSong.getLyricsId();
		lyricsType = getLyricsType(spSong.getAvailableLyricsType());
		plTitle = spSong.getTitle();
		plArtist = spSong.getArtist();
		plAlbum = spSong.getAlbum();
		lyricsUserId = ValvotiaUtils.getPostUserId(spSong);
	}

	/**
	 * Reads only the first row, by column position, so the projection must order id, title,
	 * duration, artist, album, album id and path exactly this way. A null or empty cursor leaves
	 * every field unchanged.
	 */
	public void setCursor(Cursor cursor) {
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			media_id = cursor.getLong(0);
			title = cursor.getString(1);
			duration = cursor.getInt(2);
			artist = cursor.getString(3);
			albumTitle = cursor.getString(4);
			albumId = cursor.getLong(5);
			filePath = cursor.getString(6);
		}
	}

	/**
	 * Leaves media_id and filePath untouched, so the song's link to the media store is kept.
	 */
	public void setSpMediaTrack(SpMediaTrack track) {
		title = track.getTitle();
		duration = track.getDuration();
		artist = track.getArtist();
		albumTitle = track.getAlbum();
	}

	public void setSelect_flg(boolean select) {
		select_flg = select;
	}

	public boolean isSelect_flg() {
		return select_flg;
	}

	public boolean isDeleted() {
		return firstDeleteCheckTime != 0;
	}

	/**
	 * ファイルの存在確認
	 */
	public boolean isFileExist(Context context) {
		// Counts media-store rows with this media_id and reports true when the count is at least
		// one.
		Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		String selection = "_id=?";
		String[] selectionArgs = { String.valueOf(media_id) };
		Cursor cursor = context.getContentResolver().query(uri,
				new String[] { "COUNT(*)" }, selection, selectionArgs, null);
		long count = 0;
		if (cursor.moveToFirst()) {
			count = cursor.getLong(0);
		}
		cursor.close();
		return count > 0;
	}

	/**
	 * Searches for a media-store entry whose title, artist, album and exact duration all match,
	 * leaving out the ids in mediaIds. On a match, media_id is overwritten with the first row's id
	 * and the method returns true. With no match it returns false and media_id is not changed.
	 */
	public boolean findByMetaInfo(Context context, long[] mediaIds) {
		Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		String selection = "title=? AND artist=? AND album=? AND duration=?";
		// String.valueOf turns a null field into the text "null", so the query then matches that
		// literal instead of throwing.
		String[] selectionArgs = { String.valueOf(title),
				String.valueOf(artist), String.valueOf(albumTitle),
				String.valueOf(duration) };
		if (mediaIds != null) {
			String idsCsv = PetitKaraDb.getCsv(mediaIds);
			// For example, if mediaIds holds 3 and 7, the selection gains an exclusion built from
			// the CSV that PetitKaraDb.getCsv returns for them.
			selection += " AND NOT _id IN (" + idsCsv + ")";
		}
		Cursor cursor = context.getContentResolver().query(uri,
				new String[] { "_id" }, selection, selectionArgs, null);
		long mediaId = -1;
		if (cursor.moveToFirst()) {
			mediaId = cursor.getLong(0);
			media_id = mediaId;
		}
		cursor.close();
		return mediaId != -1;
	}

	// SDCardからの再読み込み
	public void refresh(final Context context, final OnDataRefreshListener listener) {
		// The query runs in doInBackground. setCursor, the close and the listener call run in
		// onPostExecute on the UI thread. The listener fires even when no row was found.
		new AsyncTask<Void, Void, Cursor>() {

			@Override
			protected Cursor doInBackground(Void... params) {
				Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				String selection = "_id=?";
				String[] selectionArgs = { String.valueOf(media_id) };
				String sortOrder = MediaStore.Audio.Media.DEFAULT_SORT_ORDER;
				Cursor cursor = context.getContentResolver().query(uri,
						Model.SONG_COLUMNS, selection, selectionArgs,
						sortOrder);
				return cursor;
			}

			@Override
			protected void onPostExecute(Cursor cursor) {
				setCursor(cursor);
				if (cursor != null) {
					cursor.close();
				}
				if (listener != null) {
					listener.onDataRefresh();
				}
			}

		}.execute();
	}

	/**
	 * Maps the stored code to a Japanese label. An empty code gives an empty string, and any
	 * unknown code gives the no-lyrics label.
	 */
	public String getLyricsTypeAsReadable() {
		if (lyricsType.equals("")) {
			return "";
		} else if (lyricsType.equals("TXT")) {
			return "テキスト";
		} else if (lyricsType.equals("LSY")) {
			return "行単位";
		} else if (lyricsType.equals("WSY")) {
			return "カラオケ";
		} else {
			return "歌詞なし";
		}
	}

	/**
	 * Converts the SDK enum to the stored code; any value other than TXT, LSY or WSY becomes an
	 * empty string.
	 */
	public static String getLyricsType(SpLyricsType lyricsType) {
		String type = "";
		switch (lyricsType) {
		case TXT:
			type = "TXT";
			break;
		case LSY:
			type = "LSY";
			break;
		case WSY:
			type = "WSY";
			break;
		default:
			break;
		}
		return type;
	}
}
