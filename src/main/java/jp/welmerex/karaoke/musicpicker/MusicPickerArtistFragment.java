/*
 * Lists every artist in the device media store with its album count, and reports the tapped
 * artist's id to the host activity. A CursorLoader, guarded by a storage permission check, loads
 * the artists; its cursor goes into ArtistCursorAdapter, which caches column indexes and fills a
 * two-line row. onAttach binds the listener, and onActivityCreated sets up the adapter and starts
 * the loader keyed by the fragment tag.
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
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import jp.welmerex.karaoke.R;

import pub.devrel.easypermissions.EasyPermissions;

public class MusicPickerArtistFragment extends ListFragment {

    static final String TAG = "MusicPickerArtistFragment";

    /**
     * Filled with the album count, for example 12 gives "12 albums".
     */
    static final String NUMBER_OF_ALBUMS_FORMAT = "%d albums";

    /**
     * Host activity, cast in onAttach; it receives the id of each tapped artist.
     */
    private OnArtistSelectedListener mListener;

    private LoaderManager.LoaderCallbacks<Cursor> mCallbacks =
            new LoaderManager.LoaderCallbacks<Cursor>() {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {

            String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE};
            // Without storage read permission the host activity is finished and no loader is
            // returned.
            if (!EasyPermissions.hasPermissions(getActivity(), permissions)) {
                getActivity().finish();
                return null;
            }

            // No selection, so every artist row is returned in the provider's default order.
            CursorLoader cursorLoader = new CursorLoader(
                    getActivity(),
                    MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
                    new String[] {
                            MediaStore.Audio.Artists._ID,
                            MediaStore.Audio.Artists.ARTIST,
                            MediaStore.Audio.Artists.NUMBER_OF_ALBUMS
                    },
                    null,
                    null,
                    MediaStore.Audio.Artists.DEFAULT_SORT_ORDER);

            return cursorLoader;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

            // The loader keeps ownership of its cursor; swapCursor does not close the previous
            // one.
            mAdapter.swapCursor(data);
            mAdapter.notifyDataSetChanged();
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {

            // Drops the adapter's reference before the loader releases its cursor.
            mAdapter.swapCursor(null);
        }

    };

    private ArtistCursorAdapter mAdapter;

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);

        try {

            // The host must implement OnArtistSelectedListener, or attaching fails with a clearer
            // message.
            mListener = (OnArtistSelectedListener) activity;

        } catch (ClassCastException exception) {

            throw new ClassCastException(activity.toString() + " must implement " +
                    "OnArtistSelectedListener");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        Log.d(TAG, "onActivityCreated");

        super.onActivityCreated(savedInstanceState);
        // Keeps this instance and its adapter across configuration changes.
        setRetainInstance(true);

        ((MusicPickerActivity) getActivity()).setBarTitle(getTag());

        // Starts empty; onLoadFinished supplies the artist cursor.
        mAdapter = new ArtistCursorAdapter(getActivity(), null, true);
        setListAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();

        // The loader is keyed by the tag's hash.
        getLoaderManager().initLoader(getTag().hashCode(), null, mCallbacks);

        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onListItemClick(ListView listView, View view, int pos, long id) {

        // The item is the adapter's cursor moved to the clicked row, so its _ID column is the
        // artist id.
        Cursor item = (Cursor) listView.getItemAtPosition(pos);

        long artistId = item.getLong(item.getColumnIndexOrThrow(MediaStore.Audio.Artists._ID));

        mListener.onArtistSelected(artistId);
    }

    /**
     * Implemented by the host activity to open an artist's songs.
     */
    public interface OnArtistSelectedListener {

        void onArtistSelected(long artistId);
    }

    private class ArtistCursorAdapter extends CursorAdapter {

        private int mArtistCol;

        private int mNoOfAlbumsCol;

        private class ViewHolder {
            TextView artist;
            TextView noOfAlbums;
        }

        public ArtistCursorAdapter(Context context, Cursor c, boolean autoRequery) {

            super(context, c, autoRequery);
        }

        @Override
        public Cursor swapCursor(Cursor cursor) {

            if (cursor != null) {
                // Resolved once per cursor; the artist column resolves through the Media constant
                // because it names the same column the loader projects.
                mArtistCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST);
                mNoOfAlbumsCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Artists.NUMBER_OF_ALBUMS);
            }

            return super.swapCursor(cursor);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {

            LayoutInflater inflater = getActivity().getLayoutInflater();
            View v = inflater.inflate(R.layout.listitem_musicpicker_simple, parent, false);
            ViewHolder views = new ViewHolder();

            views.artist = (TextView) v.findViewById(R.id.itemText1);
            views.noOfAlbums = (TextView) v.findViewById(R.id.itemText2);

            v.setTag(views);

            return v;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {

            ViewHolder views = (ViewHolder) view.getTag();

            views.artist.setText(cursor.getString(mArtistCol));

            views.noOfAlbums.setText(String.format(NUMBER_OF_ALBUMS_FORMAT,
                    cursor.getInt(mNoOfAlbumsCol)));
        }

    }
}
