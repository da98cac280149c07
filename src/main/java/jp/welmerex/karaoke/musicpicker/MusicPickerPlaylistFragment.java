/*
 * Lists the device's audio playlists from MediaStore, sorted by name, with an extra first row for
 * recently added items, and passes the chosen playlist id to the host activity. onActivityCreated
 * sets an empty adapter and starts a loader whose id is the hash of the fragment tag. When the
 * cursor arrives, mergedCursor puts a one-row MatrixCursor in front of it, and the adapter swaps
 * to the merged cursor. The extra row has id -1, so the listener receives -1 when that row is
 * tapped.
 */
package jp.welmerex.karaoke.musicpicker;

import android.app.Activity;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.welmerex.karaoke.R;

import pub.devrel.easypermissions.EasyPermissions;

public class MusicPickerPlaylistFragment extends ListFragment {
	
	static final String TAG = "MusicPickerPlaylistFragment";
	static final String RECENTLY_ADDED = "最近追加したアイテム";
	/**
	 * Id that the listener receives for the extra row.
	 */
	static final int RECENTLY_ADDED_PLAYLIST = -1;
	
	private PlaylistCursorAdapter mAdapter;
	private OnPlaylistSelectedListener mListener;
	/**
	 * The MediaStore query and the extra row both use these columns, so the NAME index is the same
	 * in both parts of the merged cursor.
	 */
	private String[] mColumns = new String[] {
			MediaStore.Audio.Playlists._ID,
			MediaStore.Audio.Playlists.NAME
	};
	
	// Listener to respond when a playlist is selected
	public interface OnPlaylistSelectedListener {
		public void onPlaylistSelected(long playlistId);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		try {
			mListener = (OnPlaylistSelectedListener)activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnPlaylistSelectedListener");
		}
	}
	
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	Log.d(TAG, "onActivityCreated");
    	super.onActivityCreated(savedInstanceState);
    	
    	// The fragment instance is kept across configuration changes.
    	setRetainInstance(true);
    	
    	((MusicPickerActivity) getActivity()).setBarTitle(getTag());

        // Create an empty adapter we will additionally bind the cursor later
        mAdapter = new PlaylistCursorAdapter(getActivity(), null, true);
        setListAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();

        // The loader id is derived from the tag, so the fragment must have been added with a
        // non-null tag.
        getLoaderManager().initLoader(getTag().hashCode(), null, mCallbacks);

    	getActivity().invalidateOptionsMenu();
    }
    
    // If an item in our list is clicked, we notify our listeners
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
		Cursor cursor = (Cursor)l.getItemAtPosition(position);
		// For the extra row this reads -1.
		long playlist_id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists._ID));
    	mListener.onPlaylistSelected(playlist_id);
    }
    
    private LoaderManager.LoaderCallbacks<Cursor> mCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
    	@Override
    	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    		// 権限判定
    		String[] perms = {
    				android.Manifest.permission.READ_EXTERNAL_STORAGE };
    		// Without storage permission the activity is closed and no loader is returned.
    		if (!EasyPermissions.hasPermissions(getActivity(), perms)) {
    			// 権限無し
    			getActivity().finish();
    			return null;
    		}

    		Uri uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
    		// Sorted by playlist name, with no selection, so every playlist is listed.
    		return new CursorLoader(getActivity().getApplicationContext(), uri, mColumns, null, null, MediaStore.Audio.Playlists.NAME);
    	}
    	
    	@Override
    	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
    		// Every delivered cursor gets the extra row in front before the adapter sees it.
    		mAdapter.swapCursor(mergedCursor(data));
    		mAdapter.notifyDataSetChanged();
    	}
    	
    	@Override
    	public void onLoaderReset(Loader<Cursor> loader) {
    		mAdapter.swapCursor(null);
    	}
    };
    
	/**
	 * Returns null for null input and returns a MergeCursor unchanged, so the extra row is not
	 * added twice. Otherwise the result has one more row than the input, with the extra row at
	 * position 0.
	 */
	private Cursor mergedCursor(Cursor cursor) {
		if (cursor == null) return null;
		else if (cursor instanceof MergeCursor) {
			Log.d(TAG, "Already wrapped");
			return cursor;
		}
		
		// Add a custom entry to the top of the list
		// Build a cursor with our own data
		MatrixCursor autoPlaylistCursor = new MatrixCursor(mColumns);
		ArrayList<Object> autoPlaylist = new ArrayList<Object>(2);
		// _id column  - cursor has to contain a _id column or it throws some errors!
		autoPlaylist.add(RECENTLY_ADDED_PLAYLIST);
		// name column
		autoPlaylist.add(RECENTLY_ADDED);
		autoPlaylistCursor.addRow(autoPlaylist);
		return new MergeCursor(new Cursor[] { autoPlaylistCursor, cursor });
	}
	
	private class PlaylistCursorAdapter extends CursorAdapter {
		
		/**
		 * Index of the NAME column, recomputed whenever a non-null cursor is swapped in.
		 */
		private int mPlaylistCol;
		
		public PlaylistCursorAdapter(Context context, Cursor cursor, boolean autoRequery) {
			super(context, cursor, autoRequery);
		}
		
		@Override
		public Cursor swapCursor(Cursor cursor) {
			if (cursor != null) {
				// ReCalculate the column positions
				mPlaylistCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.NAME);
			}
			return super.swapCursor(cursor);
		}
		
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// The row layout's second text view is hidden, because a playlist row shows only its
			// name.
			View v = getActivity().getLayoutInflater().inflate(R.layout.listitem_musicpicker_simple, parent, false);
			ViewHolder vh = new ViewHolder();
			vh.title = (TextView)v.findViewById(R.id.itemText1);
			
			View tv2 = (View)v.findViewById(R.id.itemText2);
			tv2.setVisibility(View.GONE);
			
			v.setTag(vh);
			return v;
		}
		
		@Override
		public void bindView(View v, Context context, Cursor cursor) {
			ViewHolder vh = (ViewHolder)v.getTag();
			
			vh.title.setText(cursor.getString(mPlaylistCol));
		}
		
		private class ViewHolder {
			TextView title;
		}
	}

}
