/*
 * Shows every album in MediaStore's external audio as a list, loaded through a CursorLoader and
 * bound by AlbumCursorAdapter. The host activity must implement OnAlbumSelectedListener, and a
 * click passes the album's id to it. Without read permission on external storage, the loader
 * finishes the host activity instead of querying.
 */
package jp.welmerex.karaoke.musicpicker;

import android.Manifest;
import android.app.Activity;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import jp.welmerex.karaoke.R;
import jp.welmerex.karaoke.utility.MusicUtils;

import pub.devrel.easypermissions.EasyPermissions;

public class MusicPickerAlbumFragment extends ListFragment {
	static final String TAG = "MusicPickerAlbumFragment";

	public interface OnAlbumSelectedListener {
		public void onAlbumSelected(long id);
	}

	private OnAlbumSelectedListener mListener;
	private AlbumCursorAdapter mAdapter;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Casting here fails early with a clear message if the host cannot receive album
			// clicks.
			mListener = (OnAlbumSelectedListener) activity;

		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnAlbumSelectedListener");
		}

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.d(TAG, "onActivityCreated");
		super.onActivityCreated(savedInstanceState);

		setRetainInstance(true);
		((MusicPickerActivity)this.getActivity()).setBarTitle(this.getTag());

		// Starts with no cursor, so the list is empty until onLoadFinished swaps one in.
		mAdapter = new AlbumCursorAdapter(this.getActivity(), null, true);
		setListAdapter(mAdapter);
		mAdapter.notifyDataSetChanged();

		// Using the tag's hash as the loader id gives each tag its own loader within this
		// fragment's LoaderManager.
		getLoaderManager().initLoader(this.getTag().hashCode(), null, mCallbacks);

		// onCreateOptionsMenu が実行されるように.
		this.getActivity().invalidateOptionsMenu();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The adapter's item is the cursor itself, already moved to the clicked row.
		Cursor c = (Cursor) l.getItemAtPosition(position);

		int col = c.getColumnIndexOrThrow(MediaStore.Audio.Albums._ID);
		long album_id = c.getLong(col);

		mListener.onAlbumSelected(album_id);
	}

	private LoaderManager.LoaderCallbacks<Cursor> mCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			Uri uri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;

			String[] permissions = new String[]{
					Manifest.permission.READ_EXTERNAL_STORAGE
			};

			// Without the permission, the host is closed and null is returned, so no query runs.
			if (!EasyPermissions.hasPermissions(getActivity(), permissions)) {
				getActivity().finish();
				return null;
			}

			return new CursorLoader(
					MusicPickerAlbumFragment.this.getActivity().getApplicationContext(),
					uri,
					new String[] { MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM, MediaStore.Audio.Albums.ARTIST, MediaStore.Audio.Albums.ALBUM_ART },
					null,
					null,
					MediaStore.Audio.Albums.ALBUM_KEY);
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
			mAdapter.swapCursor(data);
			mAdapter.notifyDataSetChanged();
		}

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
    		// Dropping the cursor here keeps the list from reading a cursor the loader is about to
    		// close.
    		mAdapter.swapCursor(null);
        }
	};

    /**
     * Row views get album art, album title and artist from the four loaded columns.
     */
    private class AlbumCursorAdapter extends CursorAdapter {
		private int mAlbumCol;
		private int mArtistCol;
		private int mArtCol;
		private int mIdCol;
		private final BitmapDrawable mDefaultAlbumIcon;

		public AlbumCursorAdapter(Context context, Cursor cursor, boolean autoRequery) {
			super(context, cursor, autoRequery);
			
			Bitmap b = BitmapFactory.decodeResource(context.getResources(), R.drawable.albumart_mp_unknown_list);
			mDefaultAlbumIcon = new BitmapDrawable(context.getResources(), b);
		}
		
		@Override
		public Cursor swapCursor(Cursor newCursor) {
			// Column indexes are looked up once per new cursor, not per row; a null cursor keeps
			// the old indexes.
			if (newCursor != null) {
				mIdCol = newCursor.getColumnIndexOrThrow(MediaStore.Audio.Albums._ID);
				mAlbumCol = newCursor.getColumnIndexOrThrow(MediaStore.Audio.Albums.ALBUM);
				mArtistCol = newCursor.getColumnIndexOrThrow(MediaStore.Audio.Albums.ARTIST);
				mArtCol = newCursor.getColumnIndexOrThrow(MediaStore.Audio.Albums.ALBUM_ART);
			}

			return super.swapCursor(newCursor);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View v = MusicPickerAlbumFragment.this.getActivity().getLayoutInflater().inflate(R.layout.listitem_musicpicker_album, parent, false);

			ViewHolder holder = new ViewHolder();
			holder.albumArt = (ImageView) v.findViewById(R.id.itemAlbumImage);
			holder.title    = (TextView) v.findViewById(R.id.itemText1);
			holder.artist   = (TextView) v.findViewById(R.id.itemText2);

			v.setTag(holder);

			return v;
		}

		@Override
		public void bindView(View v, Context context, Cursor cursor) {
			ViewHolder holder = (ViewHolder) v.getTag();

			long album_id = cursor.getLong(mIdCol);
			String artPath = cursor.getString(mArtCol);
			// An album with no art path shows no image. Otherwise the cached artwork is shown,
			// with the bundled unknown-album bitmap passed as the default.
			if ((artPath == null) || (artPath.length() == 0)) {
				holder.albumArt.setImageDrawable(null);
				
			} else {
				Drawable drawable = MusicUtils.getCachedArtwork(context, album_id, mDefaultAlbumIcon);
				holder.albumArt.setImageDrawable(drawable);
			}
			holder.title.setText(cursor.getString(mAlbumCol));
			holder.artist.setText(cursor.getString(mArtistCol));
		}

		// Viewを使いまわすためのホルダークラス
		private class ViewHolder {
			ImageView albumArt;
			TextView title;
			TextView artist;
		}
	}
}
