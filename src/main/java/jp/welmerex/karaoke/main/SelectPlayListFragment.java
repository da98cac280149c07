/*
 * Lets the user pick one or more other playlists and copy or move a set of songs into them.
 * newInstance packs the source playlist id, the song ids and the mode into arguments. onCreateView
 * reads them, loads every playlist except the source from the database, and builds a checkbox
 * list. Checked state lives in the static mChecked list, one Boolean per row: PlaylistAdapter
 * reads it when binding rows, and each checkbox listener writes it and toggles the execute button
 * and hint text. Execute collects the checked playlist ids, passes them to the database, and shows
 * a done dialog that returns to the previous screen.
 */
package jp.welmerex.karaoke.main;

import android.animation.LayoutTransition;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.welmerex.karaoke.R;
import jp.welmerex.karaoke.db.PetitKaraDb;
import jp.welmerex.karaoke.db.PlayList;
import jp.welmerex.karaoke.utility.MusicUtils;

public class SelectPlayListFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    /** ログ用タグ */
    private static final String TAG = "SelectPlayListFragment";

    /**
     * Argument keys written by newInstance and read back by getArgs, so both sides must use the
     * same constants.
     */
    private static final String ARG_PLAYLIST_ID = "PLAYLIST_ID";
    private static final String ARG_SONGLIST_IDS = "SONGLIST_IDS";
    private static final String ARG_COPY_OR_MOVE = "COPY_OR_MOVE";

    /** DB */
    private PetitKaraDb mDb;

    /** プレイリスト */
    private ArrayList<PlayList> mPlaylists;

    private ListView mListView;
    private TextView mNaviTextView;
    private PlaylistAdapter mAdapter;
    private Button mExecuteButton;

    /**
     * Static, so it is shared by every instance of this fragment. onCreateView clears it and
     * refills it with one false per playlist, so index i matches row i of mPlaylists.
     */
    private static ArrayList<Boolean> mChecked = new ArrayList<Boolean>();;

    private long mPlaylistId;
    private long[] mSonglistIds;
    /**
     * A value of 0 shows the move hint text and passes true as the last argument of
     * copySongsToPlaylists; any other value keeps the layout's default hint.
     */
    private int mCopyOrMove;

    /**
     *
     * @param playlistId コピー元のプレイリストID
     * @param songlistIds 楽曲リスト
     * @param copyOrMove コピーか移動か
     * @return SelectPlayListFragment
     */
    public static SelectPlayListFragment newInstance(long playlistId, long[] songlistIds, int copyOrMove) {
        // Values go through a Bundle so the system can restore them when it recreates the
        // fragment.
        SelectPlayListFragment fragment = new SelectPlayListFragment();
        final Bundle args = new Bundle();
        args.putLong(ARG_PLAYLIST_ID, playlistId);
        args.putLongArray(ARG_SONGLIST_IDS, songlistIds);
        args.putInt(ARG_COPY_OR_MOVE, copyOrMove);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * 引数をセットする
     */
    private void getArgs() {
        Bundle args = getArguments();
        // Without arguments the fields keep their defaults: id 0, null song ids and mode 0.
        if (args != null) {
            mPlaylistId = args.getLong(ARG_PLAYLIST_ID);
            mSonglistIds = args.getLongArray(ARG_SONGLIST_IDS);
            mCopyOrMove = args.getInt(ARG_COPY_OR_MOVE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Must run before the query below, because that query uses mPlaylistId.
        getArgs();

        View v = inflater.inflate(R.layout.fragment_select_playlist, null);

        // The cast assumes the host activity is MainActivity.
        mDb = ( (MainActivity)getActivity()).getPetitKaraDb();
        // The source playlist is left out, so it never appears as a target.
        mPlaylists = mDb.selectPlaylistsExcluding(mPlaylistId);

        mNaviTextView = (TextView) v.findViewById(R.id.operation_navi);
        if (mCopyOrMove == 0) {
            mNaviTextView.setText(getText(R.string.operation_navi_select_playlist_move));
        }

        mExecuteButton = (Button) v.findViewById(R.id.buttonExecute);
        mExecuteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copyOrMoveSongs();
            }
        });

        // Resets the state for this view. The size must equal the playlist count before the
        // adapter binds rows, because bindView calls mChecked.get(position).
        mChecked.clear();
        for (int i = 0; i < mPlaylists.size(); i++) {
            mChecked.add(false);
        }

        // リストビューにデータ(プレイリスト)を表示
        mListView = (ListView) v.findViewById(R.id.list_select_playlist);
        // The adapter holds the same mPlaylists list, so adapter positions line up with mChecked
        // indexes.
        mAdapter = new PlaylistAdapter(container.getContext(), R.id.karaoke_playlist_item_title, mPlaylists);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        mListView.setSelector(R.drawable.selector_darkgray);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);

        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setTitle(R.string.ui_karaoke_playlist);
    }

    /*
     * (非 Javadoc)
     *
     * @see
     * android.widget.AdapterView.OnItemClickListener#onItemClick(android.
     * widget.AdapterView, android.view.View, int, long)
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // A tap anywhere on the row flips the checkbox. That fires the change listener set in
        // bindView, which updates mChecked and the button.
        CheckBox checkBox = (CheckBox) view.findViewById(R.id.karaokePlayListcheckBox);
        checkBox.setChecked(!checkBox.isChecked());
    }

    private void copyOrMoveSongs() {

        ArrayList<Long> idList = new ArrayList<Long>();
        // For example, with three playlists and mChecked of false, true, true, idList holds the
        // ids of rows 1 and 2 in that order.
        for (int i = 0; i < mChecked.size(); i++) {
            if (mChecked.get(i) == true) {
                idList.add(mPlaylists.get(i).id);
            }
        }

        // With nothing checked, it returns without touching the database or showing the dialog.
        if (idList.size() <= 0) {
            return;
        }

        // Unboxes the ids into the primitive array the database call takes.
        long[] playlistId = new long[idList.size()];
        for (int i = 0; i < idList.size(); i++) {
            playlistId[i] = idList.get(i);
        }

        // Passes the source id, the target ids, the song ids, and true when the mode is 0.
        mDb.copySongsToPlaylists(mPlaylistId, playlistId, mSonglistIds, mCopyOrMove == 0);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(getString(R.string.message));
        builder.setMessage(getString(R.string.message_done));

        // Dismissing the dialog without pressing OK also leads to onCancel below.
        builder.setOnCancelListener(this);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((MainActivity)getActivity()).goBack();
            }
        });

        builder.show();
    }

    /**
     * Cancelling the done dialog goes back the same way OK does.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        ((MainActivity)getActivity()).goBack();
    }


    /**
     * リストに表示するプレイリストのエントリーをリストビューにバインドするためのアダプター
     */
    public class PlaylistAdapter extends ArrayAdapter<PlayList> {

        /**
         * ViewHolder
         */
        private class ViewHolder {

            /** サムネイル */
            public ImageView thumbnail;

            /** タイトル */
            public TextView title;

            /**
             * コンストラクタ
             *
             * @param parent リストアイテムのルート
             */
            public ViewHolder(View parent) {
                // The cast at the end of this constructor requires the root of list_item_playlists
                // to be a LinearLayout.
                thumbnail = (ImageView) parent.findViewById(R.id.karaoke_playlist_item_thumbnail_image);
                title = (TextView) parent.findViewById(R.id.karaoke_playlist_item_title);

                // レイアウト変更時のアニメーション時間を設定する
                LayoutTransition transition = new LayoutTransition();
                // Child layout changes in the row animate over 150 milliseconds.
                transition.setDuration(150);
                ((LinearLayout) parent).setLayoutTransition(transition);
            }

        }

        /** リストアイテムビューを生成するためのインスタンス */
        private LayoutInflater mInflater;

        /** プレイリスト */
        private List<PlayList> mAdapterPlaylists;

        /**
         * Shown by bindView when MusicUtils has no cached artwork for the album.
         */
        private BitmapDrawable mDefaultThumbnail;

        /**
         * コンストラクタ
         *
         * @param context
         * @param textViewResourceId
         * @param playlists
         */
        public PlaylistAdapter(Context context, int textViewResourceId,
                List<PlayList> playlists) {
            super(context, textViewResourceId, playlists);
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mAdapterPlaylists = playlists;
            mDefaultThumbnail = (BitmapDrawable) context.getResources().getDrawable(R.drawable.no_artwork);
        }

        /*
         * (非 Javadoc)
         *
         * @see android.widget.ArrayAdapter#getCount()
         */
        @Override
        public int getCount() {
            // A null list yields zero rows instead of throwing.
            return mAdapterPlaylists == null ? 0 : mAdapterPlaylists.size();
        }

        /*
         * (非 Javadoc)
         *
         * @see android.widget.ArrayAdapter#getItem(int)
         */
        @Override
        public PlayList getItem(int position) {
            return mAdapterPlaylists == null ? null : mAdapterPlaylists.get(position);
        }

        /*
         * (非 Javadoc)
         *
         * @see android.widget.ArrayAdapter#getItemId(int)
         */
        @Override
        public long getItemId(int position) {
            // The id equals the position, so onItemClick receives the same value in position and
            // id.
            return position;
        }

        /*
         * (非 Javadoc)
         *
         * @see android.widget.ArrayAdapter#getView(int, android.view.View,
         * android.view.ViewGroup)
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Inflates only when no recycled view is offered. The ViewHolder is stored in the tag,
            // and bindView reads it back on every bind.
            if (view == null) {
                view = mInflater.inflate(R.layout.list_item_playlists, null);
                view.setTag(new ViewHolder(view));
            }

            bindView(view, position);
            return view;
        }

        /**
         * リストアイテムビューにデータをバインドする
         *
         * @param view リストアイテムのルートビュー
         * @param position
         */
        private void bindView(View view, final int position) {

            // Fills title and artwork from the holder, then syncs the checkbox with mChecked for
            // this position.
            PlayList playlist = getItem(position);
            ViewHolder holder = (ViewHolder) view.getTag();
            holder.title.setText(playlist.playlist_title);
            holder.thumbnail.setImageDrawable(MusicUtils.getCachedArtwork(view.getContext(), playlist.albumId, mDefaultThumbnail));

            CheckBox checkBox = (CheckBox) view.findViewById(R.id.karaokePlayListcheckBox);
            // The listener is replaced before setChecked below. Otherwise a recycled row's old
            // listener, bound to another position, would fire and write that position instead. The
            // position is captured as final for use inside the listener.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    mChecked.set(position, isChecked);

                    // Scans for any checked row. For example, unchecking the only checked row
                    // leaves all entries false, which hides the button and shows the hint again.
                    boolean isChecke = false;
                    for (int i = 0; i < mChecked.size(); i++) {
                        if (mChecked.get(i) == true) {
                            isChecke = true;
                            break;
                        }
                    }

                    if (isChecke) {
                        mExecuteButton.setVisibility(View.VISIBLE);
                        mNaviTextView.setVisibility(View.GONE);
                    }
                    else {
                        mExecuteButton.setVisibility(View.GONE);
                        mNaviTextView.setVisibility(View.VISIBLE);
                    }
                }
            });
            // Restores the stored state. This also triggers the new listener, which writes the
            // same value back and refreshes the button visibility.
            checkBox.setChecked(mChecked.get(position));

            // チェックボックスを表示し、グラバーを消す
            ImageView grabber = (ImageView) view.findViewById(R.id.grabber);
            TextView titleview = (TextView) view.findViewById(R.id.karaoke_playlist_item_title);
            // In this screen the checkbox is shown and the drag grabber hidden. The title is made
            // non-clickable so taps on it reach the row's item click.
            checkBox.setVisibility(View.VISIBLE);
            grabber.setVisibility(View.GONE);
            titleview.setClickable(false);
        }
    }

}
