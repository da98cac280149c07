/*
 * Shows the audio tracks of one album or one artist from the device media store, grouped under an
 * album header wherever the album changes. The fragment tag picks the mode: "album/song" filters
 * on the album id and "artist/song" on the artist id, and the id comes from the FILTER_ID
 * argument. Loader callbacks build a CursorLoader and hand each finished cursor to
 * SongCursorAdapter, which caches column indexes and draws the rows. Row clicks and shuffle
 * buttons go back to the host activity. onAttach must bind the listener, and onActivityCreated
 * must read the filter id before the loader starts.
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
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.welmerex.karaoke.R;
import jp.welmerex.karaoke.utility.MusicUtils;

import pub.devrel.easypermissions.EasyPermissions;

public class MusicPickerAlbumSongFragment extends ListFragment {

    static final String TAG = "MusicPickerAlbumSongFragment";

    /**
     * Album or artist id read from the FILTER_ID argument; when it is 0, the loader passes no
     * selection arguments.
     */
    private long mFilterId;

    /**
     * Host activity, cast in onAttach; it receives every row click.
     */
    private MusicPickerSongFragment.OnSongSelectedListener mListener;

    // Excludes .wma files from the queries
    private final static String WHERE_INVALID_FORMAT =
            String.format(" NOT LIKE '%%%s' ", ".wma");

    /**
     * Rebuilds the song query whenever the loader manager asks for it and routes each resulting
     * cursor into mAdapter.
     */
    private LoaderManager.LoaderCallbacks<Cursor> mCallbacks =
            new LoaderManager.LoaderCallbacks<Cursor>() {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {

            // Without storage read permission the host activity is finished and no loader is
            // returned.
            String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE};
            if (!EasyPermissions.hasPermissions(getActivity(), permissions)) {
                getActivity().finish();
                return null;
            }

            // The tag decides the filter column; any other tag leaves selection null, so the query
            // is unfiltered.
            String fieldName = null;
            if (getTag().equals("album/song")) {
                fieldName = MediaStore.Audio.Media.ALBUM_ID;
            } else if (getTag().equals("artist/song")) {
                fieldName = MediaStore.Audio.Media.ARTIST_ID;
            }

            String selection = null;
            if (fieldName != null) {
                // For the album tag this becomes "album_id=? AND _data NOT LIKE '%.wma' ", with
                // mFilterId bound to the placeholder.
                selection = fieldName + "=? AND " + MediaStore.Audio.Media.DATA + WHERE_INVALID_FORMAT;
            }

            // Every projected column is looked up with getColumnIndexOrThrow in swapCursor, so
            // dropping one throws there. Sorting by year, album, then track keeps each album's
            // rows contiguous, which the header logic in bindView and the shuffle grouping depend
            // on.
            CursorLoader cursorLoader = new CursorLoader(
                    getActivity().getApplicationContext(),
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    new String[] {
                            MediaStore.Audio.Media._ID,
                            MediaStore.Audio.Media.TRACK,
                            MediaStore.Audio.Media.TITLE,
                            MediaStore.Audio.Media.ARTIST,
                            MediaStore.Audio.Media.DURATION,
                            MediaStore.Audio.Media.ALBUM_ID,
                            MediaStore.Audio.Media.ALBUM
                    },
                    selection,
                    mFilterId != 0 ? new String[] {String.valueOf(mFilterId)} : null,
                    MediaStore.Audio.Media.YEAR + "," +
                            MediaStore.Audio.Media.ALBUM + "," +
                            MediaStore.Audio.Media.TRACK);

            return cursorLoader;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

            // swapCursor does not close the previous cursor; the loader owns its cursors and
            // closes them.
            mAdapter.swapCursor(data);
            mAdapter.notifyDataSetChanged();
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {

            // Drops the adapter's reference before the loader releases its cursor.
            mAdapter.swapCursor(null);
        }

    };

    private SongCursorAdapter mAdapter;

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);

        try {

            // The host must implement the song listener, or attaching fails with a clearer
            // ClassCastException.
            mListener = (MusicPickerSongFragment.OnSongSelectedListener) activity;

        } catch (ClassCastException exception) {

            throw new ClassCastException(activity.toString() + " must implement " +
                    "OnSongSelectedListener");
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        Log.d(TAG, "onActivityCreated");

        super.onActivityCreated(savedInstanceState);
        // Keeps this instance, with mFilterId and the adapter, across configuration changes.
        setRetainInstance(true);

        Bundle args = getArguments();
        if (args != null) {

            // Must run before initLoader below, because onCreateLoader reads mFilterId; a missing
            // key yields 0.
            mFilterId = args.getLong("FILTER_ID");
        }

        ((MusicPickerActivity) getActivity()).setBarTitle(getTag());

        ListView listView = getListView();
        listView.setItemsCanFocus(false);
        listView.setChoiceMode(((MusicPickerActivity) getActivity()).getListChoiceMode());

        // Starts with no cursor; rows appear once onLoadFinished swaps the loader's cursor in.
        mAdapter = new SongCursorAdapter(getActivity(), null, true);
        setListAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();

        // The loader is keyed by the tag's hash, so album and artist song lists get separate
        // loaders.
        getLoaderManager().initLoader(getTag().hashCode(), null, mCallbacks);

        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onListItemClick(ListView listView, View view, int pos, long id) {

        // The returned item is the adapter's cursor, already moved to the clicked row.
        Cursor item = (Cursor) listView.getItemAtPosition(pos);

        long mediaId = item.getLong(item.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));

        // ListView updates the row's checked state before this callback, so the flag passed is the
        // state after the click.
        mListener.onSongSelected(mediaId, listView.isItemChecked(pos), pos, mFilterId);
    }

    /**
     * Binds song rows and shows an album header with artwork on the first row of each album run.
     */
    private class SongCursorAdapter extends CursorAdapter {

        /**
         * Column indexes set in swapCursor; they stay valid only for the cursor that was swapped
         * in.
         */
        private int mIdCol;

        private int mTrackCol;

        private int mTitleCol;

        private int mArtistCol;

        private int mDurationCol;

        private int mAlbumIdCol;

        private int mAlbumCol;

        /**
         * Fallback artwork, decoded once and passed to the artwork cache for albums without art.
         */
        private final BitmapDrawable mDefaultAlbumIcon;

        private class ViewHolder {

            ImageView art;
            TextView album;
            TextView artist;
            TextView title;
            TextView duration;
            View artistsShuffle;
            View header;
            View shuffle;
            CheckBox checkBox;
        }

        public SongCursorAdapter(Context context, Cursor c, boolean autoRequery) {

            super(context, c, autoRequery);
            Bitmap b = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.albumart_mp_unknown_list);
            mDefaultAlbumIcon = new BitmapDrawable(context.getResources(), b);
        }

        @Override
        public Cursor swapCursor(Cursor cursor) {

            if (cursor != null) {
                // Resolved once per cursor rather than once per row; a null cursor leaves the old
                // values, which are unused while there are no rows.
                mIdCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
                mTrackCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TRACK);
                mTitleCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
                mArtistCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST);
                mDurationCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION);
                mAlbumIdCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID);
                mAlbumCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM);
            }

            return super.swapCursor(cursor);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {

            LayoutInflater inflater = getActivity().getLayoutInflater();
            View v = inflater.inflate(R.layout.listitem_musicpicker_album_song, parent, false);
            ViewHolder views = new ViewHolder();

            views.artistsShuffle = v.findViewById(R.id.itemGroupHeaderArtistsShuffle);
            views.header = v.findViewById(R.id.itemGroupHeader);
            views.shuffle = v.findViewById(R.id.itemGroupHeaderShuffle);
            views.art = (ImageView) v.findViewById(R.id.itemAlbumImage);
            views.album = (TextView) v.findViewById(R.id.itemGroupMainText);
            views.artist = (TextView) v.findViewById(R.id.itemGroupSubText);
            views.title = (TextView) v.findViewById(R.id.itemText1);
            views.duration = (TextView) v.findViewById(R.id.itemText3);
            views.checkBox = (CheckBox) v.findViewById(R.id.single_checkBox);

            v.setTag(views);

            // Plays every id the activity returns for the current bar title and filter id,
            // starting at index 0.
            views.artistsShuffle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MusicPickerActivity activity = (MusicPickerActivity) getActivity();
                    activity.showMusicPlayer(
                            activity.getIdsByTitle(activity.getActionBar().getTitle(), mFilterId),
                            0,
                            true);
                }
            });

            // The empty listener makes the header clickable, so a tap on it is consumed and does
            // not select the row.
            views.header.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {}
            });

            views.shuffle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // In album mode the whole list is one album, so the whole list is played.
                    if (getTag().equals("album/song")) {
                        MusicPickerActivity activity = (MusicPickerActivity) getActivity();
                        activity.showMusicPlayer(
                                activity.getIdsByTitle(activity.getActionBar().getTitle(), mFilterId),
                                0,
                                true);
                    } else {
                        MusicPickerActivity activity = (MusicPickerActivity) getActivity();
                        // Artist mode queries the same filter and sort order as the loader, so
                        // cursor positions line up with the list positions tagged in bindView.
                        Cursor cursor = activity.getContentResolver().query(
                                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                new String[]{
                                        MediaStore.Audio.Media._ID,
                                        MediaStore.Audio.Media.ALBUM_ID,
                                        MediaStore.Audio.Media.TITLE
                                },
                                MediaStore.Audio.Media.ARTIST_ID + "=? AND " + MediaStore.Audio.Media.DATA + WHERE_INVALID_FORMAT,
                                mFilterId == 0 ? null : new String[]{String.valueOf(mFilterId)},
                                MediaStore.Audio.Media.YEAR + "," +
                                        MediaStore.Audio.Media.ALBUM + "," +
                                        MediaStore.Audio.Media.TRACK);
                        // With no matching songs nothing is played.
                        if (cursor == null || cursor.getCount() <= 0) {
                            return;
                        }

                        // Collect the songs of the album that starts at the tagged position
                        int position = (int) view.getTag();
                        Long albumId = Long.valueOf(0);
                        List<Long> idList = new ArrayList<>();
                        cursor.moveToFirst();
                        // Rows before the tagged position are skipped, the album id is taken at
                        // that position, and ids are collected until the album id changes.
                        // Example: rows 0-2 belong to album 5 and rows 3-5 to album 9; a tag of 3
                        // collects the ids of rows 3, 4 and 5.
                        for (int i = 0; i < cursor.getCount(); i++) {
                            if (position <= cursor.getPosition()) {
                                if (position == cursor.getPosition()) {
                                    albumId = cursor.getLong(1);
                                }
                                if (albumId != cursor.getLong(1)) {
                                    break;
                                }
                                idList.add(cursor.getLong(0));
                            }
                            cursor.moveToNext();
                        }
                        // showMusicPlayer takes a primitive array, so the boxed list is copied
                        // out.
                        long [] idArray = new long[idList.size()];
                        for (int i = 0; i < idArray.length; i++) {
                            idArray[i] = idList.get(i);
                        }
                        activity.showMusicPlayer(idArray, 0, true);
                        cursor.close();
                    }
                }
            });

            return v;
        }

        /**
         * Decides header and button visibility by comparing this row's album id with the previous
         * row's.
         */
        @Override
        public void bindView(View view, Context context, Cursor cursor) {

            ViewHolder views = (ViewHolder) view.getTag();

            long previousAlbumId = 0;
            // Steps back to read the previous album id and then forward again, so later reads use
            // the row being bound. On row 0 previousAlbumId stays 0.
            if (cursor.getPosition() > 0 && cursor.moveToPrevious()) {
                previousAlbumId = cursor.getLong(mAlbumIdCol);
                cursor.moveToNext();
            }
            boolean top = cursor.getPosition() == 0;
            // When the picker serves the player, no shuffle buttons are shown and checkboxes are
            // shown instead.
            boolean shuffle = ((MusicPickerActivity) getActivity()).isCalledOnPlayer();
            boolean artistMode = getTag().equals("artist/song");
            boolean sameAlbum = previousAlbumId == cursor.getLong(mAlbumIdCol);
            // The first row in artist mode shows both buttons. The first row in album mode, or an
            // album change in artist mode, shows only the album shuffle. All other rows show
            // neither.
            if (top &&
                    !shuffle &&
                    artistMode) {
                views.artistsShuffle.setVisibility(View.VISIBLE);
                views.shuffle.setVisibility(View.VISIBLE);
            } else if (!shuffle &&
                    ((top && !artistMode) ||
                            (!sameAlbum && artistMode))) {
                views.artistsShuffle.setVisibility(View.GONE);
                views.shuffle.setVisibility(View.VISIBLE);
            } else {
                views.artistsShuffle.setVisibility(View.GONE);
                views.shuffle.setVisibility(View.GONE);
            }

            // At an album boundary the header is filled and the shuffle button is tagged with this
            // row's position, which its click listener reads.
            if (previousAlbumId != cursor.getLong(mAlbumIdCol)) {
                Drawable artwork = MusicUtils.getCachedArtwork(
                        context,
                        cursor.getLong(mAlbumIdCol),
                        mDefaultAlbumIcon);
                views.art.setImageDrawable(artwork);
                views.album.setText(cursor.getString(mAlbumCol));
                views.artist.setText(cursor.getString(mArtistCol));
                views.header.setVisibility(View.VISIBLE);
                views.shuffle.setTag(cursor.getPosition());
            } else {
                views.header.setVisibility(View.GONE);
            }

            if (((MusicPickerActivity) getActivity()).isCalledOnPlayer()) {
                // INVISIBLE keeps the checkbox's space, so row layout does not shift between
                // modes.
                views.checkBox.setVisibility(View.VISIBLE);
            } else {
                views.checkBox.setVisibility(View.INVISIBLE);
            }
            long mediaId = cursor.getLong(mIdCol);
            // Rows whose media id the activity already holds are checked; this never unchecks a
            // row.
            if (((MusicPickerActivity) getActivity()).hasMediaId(mediaId)) {
                getListView().setItemChecked(cursor.getPosition(), true);
            }

            // Track number and title are joined, for example "3. Intro".
            String trackTitle = String.format("%s. %s",
                    cursor.getString(mTrackCol),
                    cursor.getString(mTitleCol));
            views.title.setText(trackTitle);

            // Duration is in milliseconds: 245000 gives "04:05", and minutes are not wrapped, so
            // 3725000 gives "62:05".
            long duration = cursor.getLong(mDurationCol);
            views.duration.setText(String.format("%02d:%02d",
                    (duration / 1000) / 60,
                    (duration / 1000) % 60));
        }

    }

}
