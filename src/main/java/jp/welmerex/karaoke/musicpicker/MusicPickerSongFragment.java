/*
 * Lists audio tracks from the device media store and reports each row tap, with its media id,
 * checked state, position and filter id, to the host activity. onActivityCreated reads the filter
 * id, builds the adapter and starts a loader. onCreateLoader picks the query from the fragment tag
 * and filter id, and records the chosen column names in mColumns. The adapter and the click
 * handler later read those names, so every query must go through setColumns before its cursor
 * arrives. Row state, such as pre-checked items, the shuffle button and the checkbox, is taken
 * from the host, which must be a MusicPickerActivity.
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
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import jp.welmerex.karaoke.R;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * 楽曲一覧表示のためのFragment
 * 楽曲選択のイベントを親Activityに通知する
 */
public class MusicPickerSongFragment extends ListFragment {
    static final String TAG = "MusicPickerSongFragment";

    /**
     * Equals 1,209,600 seconds; subtracted from the current epoch second to give the lower bound
     * on DATE_ADDED for the recently added list.
     */
    static final int recentInSeconds = (60 * 60 * 24 * 14); // 2 weeks

    /**
     * Expands to " NOT LIKE '%.wma' ", appended after the DATA column so that files whose path
     * ends in .wma are left out of every query.
     */
    private static final String WHERE_INVALID_FORMAT =
            String.format(" NOT LIKE '%%%s' ", ".wma");

    /**
     * Holds the column names of the current query so that one adapter can read either the media
     * table or the playlist members table.
     */
    private class MediaColumns {
        String _id;
        String id;
        String title;
        String artist;
        String album;
        String duration;

        public MediaColumns() {
            // Always the standard _id column, which CursorAdapter requires in its cursor.
            _id = BaseColumns._ID;
        }

        /**
         * Expects at least five names in the order id, title, artist, album, duration, as laid out
         * in SONG_COLUMNS and PLAYLIST_COLUMNS.
         */
        public void setColumns(String[] columns) {
            id = columns[0];
            title = columns[1];
            artist = columns[2];
            album = columns[3];
            duration = columns[4];
        }

        public String[] getColumns() {
            // Projection of six names with _id first. For songs, _id and id name the same column;
            // for playlist members, id is the audio id, not the row id.
            return new String[]{_id, id, title, artist, album, duration};
        }
    }

    private static final String[] SONG_COLUMNS = new String[]{
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.DURATION};

    /**
     * The first entry is the track's audio id, so row taps on playlists report the track's media
     * id rather than the membership row id.
     */
    private static final String[] PLAYLIST_COLUMNS = new String[]{
            MediaStore.Audio.Playlists.Members.AUDIO_ID,
            MediaStore.Audio.Playlists.Members.TITLE,
            MediaStore.Audio.Playlists.Members.ARTIST,
            MediaStore.Audio.Playlists.Members.ALBUM,
            MediaStore.Audio.Playlists.Members.DURATION};

    private MediaColumns mColumns = new MediaColumns();

    // Adapter
    private SongCursorAdapter mAdapter;

    // BG task hook
    private LoaderManager.LoaderCallbacks<Cursor> mCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {

            // permission check
            String permissions[] = {Manifest.permission.READ_EXTERNAL_STORAGE};
            // Without read access to storage the host activity is closed and no loader is created.
            if(!EasyPermissions.hasPermissions(getActivity(), permissions)) {
                getActivity().finish();
                return null;
            }

            CursorLoader loader;
            Uri uri;
            String[] columns;
            String selection = null;
            String[] selectionArgs = null;
            String sortOrder = null;

            if (getTag().equals("playlist/song")) {
                // A filter id of -1 means the recently added list: tracks added in the last two
                // weeks, sorted by title key.
                if (mFilterId == -1) { //All playlist
                    columns = SONG_COLUMNS;
                    uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    selection = MediaStore.Audio.Media.DATA
                            + WHERE_INVALID_FORMAT
                            + " AND " + MediaStore.Audio.Media.DATE_ADDED
                            + ">?";
                    selectionArgs = new String[1];
                    // Cutoff in epoch seconds, for example a clock of 1,700,000,000,000 ms gives
                    // 1,700,000,000 - 1,209,600 = 1,698,790,400.
                    selectionArgs[0] = String.valueOf(
                            (System.currentTimeMillis() / 1000) - recentInSeconds);
                    sortOrder = MediaStore.Audio.Media.TITLE_KEY;

                } else { //User created playlist
                    columns = PLAYLIST_COLUMNS;
                    // Members of the playlist whose id is mFilterId, kept in the playlist's play
                    // order.
                    uri = MediaStore.Audio.Playlists.Members
                            .getContentUri("external", mFilterId);
                    selection = MediaStore.Audio.Media.DATA
                            + WHERE_INVALID_FORMAT;
                    sortOrder = MediaStore.Audio.Playlists.Members.PLAY_ORDER;
                }
            } else { //All tab
                // Any other tag lists all tracks flagged as music, sorted by title key.
                columns = SONG_COLUMNS;
                uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                selection = MediaStore.Audio.Media.DATA
                        + WHERE_INVALID_FORMAT
                        + " AND " + MediaStore.Audio.Media.IS_MUSIC + "=1";
                sortOrder = MediaStore.Audio.Media.TITLE_KEY;
            }
            // Must happen before the loader delivers its cursor, because swapCursor and
            // onListItemClick look up columns by these names.
            mColumns.setColumns(columns);

            loader = new CursorLoader(getActivity().getApplicationContext(),
                    uri, mColumns.getColumns(), selection,
                    selectionArgs, sortOrder);
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // swapCursor also caches the column indices that bindView reads.
            mAdapter.swapCursor(data);
            mAdapter.notifyDataSetChanged();
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // Releases the old cursor; the null case skips the index lookup.
            mAdapter.swapCursor(null);
        }
    };

    /**
     * 親Activiy（コンテキスト）が呼び出される機能を実装しているかどうかチェックする
     * @param activity　親Activity
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the interface fails here, at attach time, instead of
            // at the first tap.
            mListener = (OnSongSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(
                    activity.toString() + " must implement OnSongSelectedListener");
        }
    }

    /**
     * Playlist id from the arguments, or -1 for the recently added list; stays 0 when no arguments
     * are given. It is read before initLoader so that onCreateLoader sees it.
     */
    private long mFilterId;

    /**
     * 初期化する
     * @param savedInstanceState 保存された状態
     *
     * -ListViewの初期設定
     * -Adapterの作成
     * -LoaderManagerの設定
     * -OptionsMenuの作成
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.d(TAG, "onActivityCreated");
        super.onActivityCreated(savedInstanceState);
        // Keeps this instance, including mFilterId and mColumns, across configuration changes.
        setRetainInstance(true);

        Bundle args = getArguments();
        if (args != null) {
            mFilterId = args.getLong("FILTER_ID");
        }

        // Title
        ((MusicPickerActivity) getActivity()).setBarTitle(getTag());

        // ListView
        ListView listView = getListView();
        listView.setItemsCanFocus(false);
        // The host decides single or multiple choice; onListItemClick reports the resulting
        // checked state of the row.
        listView.setChoiceMode(
                ((MusicPickerActivity) getActivity()).getListChoiceMode());

        // Adapter
        mAdapter = new SongCursorAdapter(getActivity(), null, true);
        setListAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();

        // Load data
        getLoaderManager().initLoader(getTag().hashCode(), null, mCallbacks);

        // Options menu
        getActivity().invalidateOptionsMenu();
    }

    /**
     * 楽曲選択時の処理を実装するためのインタフェース
     */
    public interface OnSongSelectedListener {
        void onSongSelected(long mediaId, boolean itemChecked, int position, long filterId);
    }

    /**
     * Set in onAttach; every row tap is reported through it.
     */
    private OnSongSelectedListener mListener;

    /**
     * ListViewクリック時の処理
     *
     * @param l ListView
     * @param v View
     * @param position 楽曲のインデックス
     * @param id リストの行ID
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        // CursorAdapter returns its cursor already moved to this position.
        Cursor item = (Cursor) l.getItemAtPosition(position);
        // 選択した楽曲のIDを取得
        long mediaId = item.getLong(
                item.getColumnIndexOrThrow(mColumns.id));

        // 親Activityに通知
        mListener.onSongSelected(mediaId, l.isItemChecked(position), position, mFilterId);
    }

    /**
     * Binds one media row per list item, reading columns by index so that both projections work.
     */
    private class SongCursorAdapter extends CursorAdapter {
        /**
         * Column indices cached in swapCursor; valid only for the current cursor.
         */
        private int mIdCol;
        private int mTitleCol;
        private int mArtistCol;
        private int mAlbumCol;
        private int mDurationCol;

        private class ViewHolder {
            View shuffle;
            TextView title;
            TextView subTitle;
            TextView duration;
            CheckBox checkBox;
        }
        public SongCursorAdapter(Context context, Cursor c, boolean autoRequery) {
            super(context, c, autoRequery);
        }

        @Override
        public Cursor swapCursor(Cursor newCursor) {
            if (newCursor != null) {
                // getColumnIndexOrThrow fails at once if the projection and mColumns disagree.
                mIdCol = newCursor.getColumnIndexOrThrow(mColumns.id);
                mTitleCol = newCursor.getColumnIndexOrThrow(mColumns.title);
                mArtistCol = newCursor.getColumnIndexOrThrow(mColumns.artist);
                mAlbumCol = newCursor.getColumnIndexOrThrow(mColumns.album);
                mDurationCol = newCursor.getColumnIndexOrThrow(mColumns.duration);
            }
            return super.swapCursor(newCursor);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            // One holder is made per inflated row, so bindView avoids repeated findViewById calls.
            View view = inflater.inflate(R.layout.listitem_musicpicker_song, parent,false);

            ViewHolder holder = new ViewHolder();
            holder.shuffle = view.findViewById(R.id.itemShuffle);
            holder.title = (TextView) view.findViewById(R.id.itemText1);
            holder.subTitle = (TextView) view.findViewById(R.id.itemText2);
            holder.duration = (TextView) view.findViewById(R.id.itemText3);
            holder.checkBox = (CheckBox)view.findViewById(R.id.single_checkBox);

            view.setTag(holder);


            holder.shuffle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Gets from the host the ids whose title matches the action bar title, using
                    // the same filter id, then starts the player with 0 and true.
                    MusicPickerActivity p = (MusicPickerActivity) getActivity();
                    long ids[] = p.getIdsByTitle(p.getActionBar().getTitle(), mFilterId);
                    p.showMusicPlayer(ids, 0, true);
                }
            });
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ViewHolder holder = (ViewHolder) view.getTag();

            long id = cursor.getLong(mIdCol);
            // Only sets the checked state; a row that is already checked is never unchecked here.
            if (((MusicPickerActivity) getActivity()).hasMediaId(id)) {
                getListView().setItemChecked(cursor.getPosition(), true);
            }

            // The shuffle button shows on the first row only, and only when the picker is not
            // opened from the player.
            if (cursor.getPosition() == 0 &&
                    !((MusicPickerActivity) getActivity()).isCalledOnPlayer()) {
                // Show ShuffleAll button top of item
                holder.shuffle.setVisibility(View.VISIBLE);
            } else {
                holder.shuffle.setVisibility(View.GONE);
            }

            holder.title.setText(cursor.getString(mTitleCol));
            holder.subTitle.setText(String.format("%s / %s",
                            cursor.getString(mArtistCol),
                            cursor.getString(mAlbumCol)));

            long dur_ms = cursor.getLong(mDurationCol);
            // Minutes are not capped at 60: 245,300 ms gives 245 s, shown as "04:05", and 3,725 s
            // is shown as "62:05".
            long dur_sec = dur_ms / 1000;
            holder.duration.setText(
                    String.format("%02d:%02d", (dur_sec / 60)
                            , (dur_sec % 60)));
            if(((MusicPickerActivity)getActivity()).isCalledOnPlayer()) {
                holder.checkBox.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the checkbox's space, so row layouts stay
                // aligned.
                holder.checkBox.setVisibility(View.INVISIBLE);
            }
        }
    }
}
