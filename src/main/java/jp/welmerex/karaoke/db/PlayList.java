/*
 * Holds a named list of Song objects loaded from the MediaStore external audio table, and links
 * each song to a matching karaoke track found by the SDK. addSongsById queries MediaStore on a
 * background thread. bindKaraokeTrack then runs one SDK search per song. When every search has
 * reported, a callback removes duplicate media ids, replaces songs and notifies the listener.
 * getHistoryPlaylistId goes through PetitKaraDb to create or find the playlist titled
 * history_playlist_title.
 */
package jp.welmerex.karaoke.db;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Log;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import jp.welmerex.sdk.karaoke.SpMediaError;
import jp.welmerex.sdk.karaoke.SpMediaPlayUtility;
import jp.welmerex.sdk.karaoke.SpMediaTrack;

/**
 * Playlist of songs; select_flg is transient, so serialization does not keep it.
 */
public class PlayList extends Model {
	private static final long serialVersionUID = -7032546610525273704L;
	
	public static final String titlePrefix = "マイリスト";	
	/**
	 * Title that getHistoryPlaylistId creates if needed and then matches with equals to find the
	 * history playlist.
	 */
	public static final String history_playlist_title = "history";
	public long id;
	public String playlist_id = "";
	public String playlist_title = "";
	public ArrayList<Song> songs = new ArrayList<Song>();	
	public long songCount;
	public long albumId;
	public transient boolean select_flg;
	public boolean isSelect_flg() {
			return select_flg;
		}
		public void setSelect_flg(boolean select_flg) {
			this.select_flg = select_flg;
		}
	
	/**
	 * Taken from the first song's albumId rather than from the albumId field; an empty songs list
	 * gives 0.
	 */
	public long getAlbumId() {
		if (songs.size() > 0)
			return songs.get(0).albumId;		
		return 0;
	}
	
	public PlayList() {		
	}
	
	public PlayList(long id) {
		this();
		this.id = id;
	}
	
	public PlayList(long id, String title) {
		this();
		this.id = id;
		this.playlist_title = title;
	}
	
	/**
	 * Returns without calling listener when ids is null or empty. Otherwise the queries run in
	 * doInBackground, and binding, deduplication and the listener call follow from onPostExecute,
	 * so the result is not ready when this method returns.
	 */
	public void addSongsById(Context context, final long[] ids, final OnDataRefreshListener listener) {
		if (ids == null || ids.length == 0) return;
		
		new AsyncTask<Void, Void, ArrayList<Song>>() {
            @Override
            protected ArrayList<Song> doInBackground(Void... params) {
            	ArrayList<Song> list = new ArrayList<Song>();
        		Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;	
            	// One query per id, each matching at most the row with that _ID. Ids with no row
            	// or a null cursor are skipped, so the list can be shorter than ids.
            	for (int i = 0; i < ids.length; i++) {                               
                    final String whereClause =
                            MediaStore.Audio.Media._ID + " = ?";
                    final String[] ids_str = new String[] { String.valueOf(ids[i]) };                	
        	    	final Cursor cur = context.getContentResolver().query(uri, 
        	    			SONG_COLUMNS,						  	
        			    	whereClause,						  	
        			    	ids_str,
        			    	MediaStore.Audio.Media.DEFAULT_SORT_ORDER);   
        	    	 if (cur != null) {
        	    		if (cur.getCount() == 0) {
        	    			cur.close();
        	    			continue;
        	    		}
        	    		list.add(new Song(cur));        	    		
        	    		cur.close();
        	    	}
                }             
                return list;
            }                    
            @Override
            protected void onPostExecute(final ArrayList<Song> list) {
            	// Deduplication waits until binding finishes, because bindKaraokeTrack may replace
            	// a song's media_id.
            	bindKaraokeTrack(context, list, new Runnable() {
					@Override
					public void run() {
		            	ArrayList<Song> temp = new ArrayList<Song>();
		            	// Keeps the first song for each media_id and drops later ones. For ids {5,
		            	// 5, 7} with no media_id changes, songs ends up holding the songs for 5
		            	// and 7.
		            	for (Song new_song : list) {
		            		boolean isExist = false;
		            		int temp_size = temp.size();
		            		for (int i = 0; i < temp_size; i++) {
		            			Log.d("", "compare " + temp.get(i).media_id + " " + new_song.media_id);
		            			if (temp.get(i).media_id == new_song.media_id) {
		            				isExist = true;
		            				break;
		            			}
		            		}
		            		if (isExist) continue;
		            		temp.add(new_song);
		            	}
		            	// Replaces rather than appends, so songs held before this call are
		            	// dropped.
		            	PlayList.this.songs = temp;		            	
			            if(listener != null) listener.onDataRefresh();
					}            		
            	});            	
            }            
        }.execute();	
	}
	
	/**
	 * Starts one SDK search per song and counts finished searches. The callback runs once the
	 * count reaches list.size(), or at once for an empty list. Each call keeps its own counter.
	 */
	private void bindKaraokeTrack(final Context context, final ArrayList<Song> list, final Runnable onBindCompleteCallback) {
		final int bindSize = list.size();
		final AtomicInteger bindCount = new AtomicInteger(0);
		if (bindSize == 0) {
			if (onBindCompleteCallback != null) onBindCompleteCallback.run();
			return;
		}
    	for (final Song song : list) {
			// A fresh utility and listener are made per song, so each callback updates only the
			// song it captured.
			SpMediaPlayUtility utility = new SpMediaPlayUtility();
			SpMediaTrack track = new SpMediaTrack();
			track.initWithFile(song.filePath,context);
			utility.setListner(new SpMediaPlayUtility.Listner() {
				@Override
				public void onSearchKaraokeMediaTracksFinished(ArrayList<SpMediaTrack> array, boolean iskaraoke,
						SpMediaError error) {
					// Only the first returned track is used; its file path is looked up in
					// MediaStore by the DATA column to get that row's _ID.
					if (array.size() > 0) {
		        		final Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;	        		
	                    final String whereClause =
	                            MediaStore.Audio.Media.DATA + "=?";
	                    String path = array.get(0).getPath();
	                    final String[] ids_str = new String[] { path };	                	
	        	    	Cursor cur = context.getContentResolver().query(uri, 
	        	    			SONG_COLUMNS,						  	
	        			    	whereClause,						  	
	        			    	ids_str,
	        			    	MediaStore.Audio.Media.DEFAULT_SORT_ORDER);
	        		
			    		if (cur != null) {
			    			if (cur.getCount() == 0)
		    					;
		    				else {			
			    				cur.moveToFirst();
			    				
			    				Log.d("media", "iskaraoke:" + iskaraoke + " size:" + array.size() +" " + array.get(0).getTitle() );
					            
			    				// Example with media_id 10 and matched row 20. When iskaraoke is
			    				// false, media_id becomes 20, karaoke_media_id becomes 10 and the
			    				// SDK track is attached. When it is true, media_id stays 10 and
			    				// karaoke_media_id becomes 20.
			    				if (iskaraoke == false) {
			    					//set related track
			    					long karaoke_id = song.media_id;
			    					song.media_id = cur.getLong(0); 
			    					song.setSpMediaTrack(array.get(0));
			    					song.karaoke_media_id = karaoke_id;
			    				} else {
			    					song.karaoke_media_id = cur.getLong(0);
			    				}
		    				}
				    	}		    
		    			if (cur != null && !cur.isClosed())
			    			cur.close();
					}
					// Counted for every result, matched or not, so the callback fires once, when
					// the last of bindSize searches reports.
					if (bindCount.incrementAndGet() == bindSize) {
						if (onBindCompleteCallback != null) onBindCompleteCallback.run();
					}
				}				
			});
			// Started after setListner, so the result callback is in place first.
			utility.searchKaraokeMediaTracksForMediaTrack(track, context);
		}
	}
		
	public void clearSongsSelectFlg() {        	
    	for (Song song : songs) {
    		song.setSelect_flg(false);
    	}
	}
	
	/**
	 * Adds the history playlist with id -1 if no playlist has that title. It then rereads all
	 * playlists and stops at the first whose title equals history_playlist_title. It returns null
	 * when selectPlaylists is empty.
	 */
	public static PlayList getHistoryPlaylistId(Context context) {
		PlayList history_playlist = null;		
		PetitKaraDb db = new PetitKaraDb(context);
		
		if(!db.isPlaylistNameExist(history_playlist_title)) {
			db.addPlaylist(new PlayList(-1, history_playlist_title));	
		}
		
		ArrayList<PlayList> playlists = db.selectPlaylists();
		for (int i1 = 0; i1 < playlists.size(); i1++) {
			history_playlist = playlists.get(i1);
			if (history_playlist.playlist_title.equals(history_playlist_title)) { 
				break;
			}
		}
		return history_playlist;
	}
	
}
