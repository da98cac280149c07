/*
 * Shows the songs of one playlist, loaded from the PetitKaraDb through the activity, in a
 * drag-sortable list that switches between a normal mode and two edit modes. The playlist id
 * arrives in the fragment arguments; onCreateView re-checks deleted and expired entries in the
 * database, loads the list and wires the buttons, and notifyDataChanged reloads it on resume and
 * when editing ends. mEditMode is read by the adapter, the menu and the click handlers, so
 * setEditMode changes it together with button visibility, drag state and the options menu. Each
 * Song's select flag, toggled by row checkboxes, is what delete and copy/move use to pick rows.
 */
package jp.welmerex.karaoke.main;

import android.animation.LayoutTransition;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.Iterator;

import jp.welmerex.karaoke.R;
import jp.welmerex.karaoke.db.PetitKaraDb;
import jp.welmerex.karaoke.db.Song;
import jp.welmerex.karaoke.utility.MusicUtils;

/**
 * プレイリストの詳細画面
 */
public class SongListFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    @SuppressWarnings("unused")
    private static final String TAG = SongListFragment.class.getSimpleName();
    /**
     * Read from the arguments by getArgs; stays 0 if the fragment was created without arguments.
     */
    private long mPlaylistId;
    private ArrayList<Song> mSongs;
    private PetitKaraDb mDb;
    private Button mDeleteButton;
    private Button mAddButton;
    private Button mMoveButton;
    private Button mCopyButton;
    private View mShuffleButton;
    public DragSortListView listView;
    private SongListAdapter mAdapter;
    /**
     * Per-row checked states kept parallel to mSongs by index; they are padded with false when the
     * song list grows but never shrunk.
     */
    private ArrayList<Boolean> mChecked;
    private View mFingerImage;
    private View mCloudImage;
    /**
     * One of NORMAL, EDIT or MOVE; being an instance field it outlives view re-creation, which is
     * why onCreateView re-applies it.
     */
    private int mEditMode = NORMAL;
    private static final String ARG_PLAYLIST_ID = "PLAYLIST_ID";
    private static final int NORMAL = -1;
    private static final int EDIT = 0;
    private static final int MOVE = 1;
    /**
     * Static, so it is shared by all instances; once true, showAnimation returns before scheduling
     * the guide.
     */
    public static boolean mTutorialAppeared = false;

    /**
     * The id travels in the argument bundle rather than a constructor parameter, so it is restored
     * along with the fragment.
     */
    public static SongListFragment newInstance(long playlist_id) {
        SongListFragment fragment = new SongListFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_PLAYLIST_ID, playlist_id);
        fragment.setArguments(args);
        return fragment;
    }

    private void getArgs() {
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            mPlaylistId = this.getArguments().getLong(ARG_PLAYLIST_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_songlist, null);
        getArgs();
        mChecked = new ArrayList<>();
        // The cast assumes the fragment is hosted by MainActivity.
        mDb = ((MainActivity) this.getActivity()).getPetitKaraDb();

        // 削除フラグが立っている歌唱が存在してないか再確認
        mDb.markDeletedSongs(mPlaylistId);
        // Both marking calls run before selectSonglist, so the flags they set are already in the
        // list loaded next.
        mDb.markExpiredLyrics(mPlaylistId);

        // 歌唱リスト取得
        mSongs = mDb.selectSonglist(mPlaylistId);
        // One false entry per loaded song, so mChecked starts aligned with mSongs.
        mChecked.clear();
        for (int i = 0; i < mSongs.size(); i++) {
            mChecked.add(false);
        }
        listView = (DragSortListView) view.findViewById(R.id.list_songs);
        mAdapter = new SongListAdapter(container.getContext());
        listView.setAdapter(mAdapter);

        listView.setOnItemClickListener(this);

        mAddButton = (Button) view.findViewById(R.id.buttonSongAdd);
        mAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addSongs();
            }
        });

        mShuffleButton = view.findViewById(R.id.buttonSongShuffle);
        mShuffleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shuffle starts from index 0; showPlayer uses that index unchanged instead of
                // looking up a tapped song.
                showPlayer(0, true);
            }
        });

        mMoveButton = (Button) view.findViewById(R.id.buttonSongMove);
        mMoveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copyOrMoveSongs(EDIT);
            }
        });

        mCopyButton = (Button) view.findViewById(R.id.buttonSongCopy);
        mCopyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copyOrMoveSongs(MOVE);
            }
        });

        mDeleteButton = (Button) view.findViewById(R.id.buttonSongDelete);
        mDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteSongs();
            }
        });

        mFingerImage = view.findViewById(R.id.fingerView);
        mCloudImage = view.findViewById(R.id.cloudView);

        // Brings back the edit UI when the view is rebuilt while the fragment is still in an edit
        // mode.
        if (mEditMode != NORMAL) {
            setEditMode(mEditMode);
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setTitle(R.string.song_list);

        // The guide is only shown for an empty list outside editing; showAnimation repeats the
        // emptiness check itself.
        if (mEditMode == NORMAL && mSongs.size() == 0) {
            // リストが空だったらガイドを出す
            showAnimation(800);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        if (mEditMode == NORMAL && mSongs.size() == 0) {
            // リストが空だったらガイドを出す
            showAnimation(800);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads from the database each time the fragment resumes, so the list reflects the
        // stored state whenever it returns to the foreground.
        notifyDataChanged();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (mEditMode == NORMAL) {
            // Edit and move/copy are disabled for an empty list; the menu is rebuilt through
            // invalidateOptionsMenu whenever the mode or the list changes.
            boolean hasSongs = (mSongs != null && mSongs.size() > 0);
            menu.add("edit").setTitle(R.string.edit).setEnabled(hasSongs).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            menu.add("move").setTitle(R.string.move_copy).setEnabled(hasSongs).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        } else {
            menu.add("edit").setTitle(R.string.complete).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items are matched by their displayed title, so these strings must match those set in
        // onCreateOptionsMenu.
        if (item.getTitle().equals(getString(R.string.edit))) {
            setEditMode(EDIT);
            return true;
        } else if (item.getTitle().equals(getString(R.string.move_copy))) {
            // Move/copy needs a target, so it is offered only when more than one playlist exists;
            // otherwise an informational dialog is shown.
            if (mDb.getPlaylistsCount() > 1) {
                setEditMode(MOVE);
            } else {
                new android.app.AlertDialog.Builder(getActivity())
                                             .setTitle(getString(R.string.message))
                                             .setMessage(getString(R.string.none_other_playlist))
                                             .setPositiveButton("OK", null)
                                             .show();

            }
            return true;
        } else if (item.getTitle().equals(getString(R.string.complete))) {
            setEditMode(NORMAL);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // クリック
        Song song = mSongs.get(position);
        if (mEditMode == NORMAL) {
            // Deleted songs and songs with an empty title do not start playback from a tap.
            if (song.isDeleted()) return;
            if (song.title.length() <= 0) return;
            showPlayer(position, false);
        } else {
            // Toggling the checkbox fires its listener from bindView, which stores the new state
            // in the song's select flag.
            CheckBox cbox = (CheckBox) view.findViewById(R.id.songListcheckBox);
            cbox.setChecked(!cbox.isChecked());
        }
    }

    public boolean isEditing() {
        return mEditMode != NORMAL;
    }

    public void cancelEditMode() {
        setEditMode(NORMAL);
    }

    /**
     * Sets the mode first so that rows rebound by notifyDataSetChanged read the new value; EDIT
     * shows delete and enables dragging, MOVE shows the move and copy buttons, and any other value
     * returns to normal.
     */
    private void setEditMode(int mode) {
        mEditMode = mode;
        if (mode == EDIT) { // 編集モード開始
            mDeleteButton.setVisibility(View.VISIBLE);
            mAddButton.setVisibility(View.GONE);
            mShuffleButton.setVisibility(View.GONE);
            mAdapter.setEditMode(EDIT);
            mAdapter.notifyDataSetChanged();
            getActivity().invalidateOptionsMenu();
        } else if (mode == MOVE) {
            if (mDb.getPlaylistsCount() > 1) { // 他にプレイリストが存在する場合のみ
                mAdapter.setEditMode(MOVE);
                mMoveButton.setVisibility(View.VISIBLE);
                mCopyButton.setVisibility(View.VISIBLE);
                mDeleteButton.setVisibility(View.GONE);
                mAddButton.setVisibility(View.GONE);
                mShuffleButton.setVisibility(View.GONE);
                mDeleteButton.setVisibility(View.GONE);
                mAdapter.notifyDataSetChanged();
                getActivity().invalidateOptionsMenu();
            }
        } else { // 編集モード終了
            mMoveButton.setVisibility(View.GONE);
            mCopyButton.setVisibility(View.GONE);
            mAddButton.setVisibility(View.VISIBLE);
            mShuffleButton.setVisibility(View.VISIBLE);
            mAddButton.setText(R.string.song_add);
            mDeleteButton.setVisibility(View.GONE);
            mAdapter.setEditMode(NORMAL);
            mAdapter.notifyDataSetChanged();
            // Leaving edit mode reloads the list from the database, replacing mSongs with freshly
            // loaded Song objects.
            notifyDataChanged();
            getActivity().invalidateOptionsMenu();
        }
    }

    private void addSongs() {
        // Hides the empty-list guide before opening the picker.
        mFingerImage.setVisibility(View.GONE);
        mCloudImage.setVisibility(View.GONE);
        ((MainActivity) getActivity()).showMusicPicker(mPlaylistId, null);
    }

    /**
     * Collects the songlist ids of the selected songs. Returns early if nothing is selected.
     */
    private void copyOrMoveSongs(int send_mode) {
        ArrayList<Long> songIds = new ArrayList<>();
        Iterator<Song> it = mSongs.iterator();
        while (it.hasNext()) {
            Song song = it.next();
            if (song.isSelect_flg()) {
                songIds.add(song.songlist_id);
            }
        }

        if (songIds.size() <= 0) {
            return;
        }
        // Unboxed into a long array because that is the form showSelectPlayList takes.
        long[] ids = new long[songIds.size()];
        for (int i = 0; i < songIds.size(); i++) {
            ids[i] = songIds.get(i);
        }

        if (ids.length > 0) { // 選択されている場合のみ
            ((MainActivity) getActivity()).showSelectPlayList(mPlaylistId, ids, send_mode);
        } else {
            new android.app.AlertDialog.Builder(getActivity())
                                         .setTitle(getString(R.string.message))
                                         .setMessage(getString(R.string.please_select))
                                         .setPositiveButton("OK", null)
                                         .show();
        }
    }

    /**
     * In normal play idx is the tapped row; the player gets the list without deleted songs, so the
     * start index is recomputed. For example, with rows A, B (deleted) and C, tapping C at index 2
     * yields the list A, C and start index 1.
     */
    private void showPlayer(int idx, boolean isShuffle) {
        // 削除フラグの立っている歌唱を除外して再生リストを構築
        ArrayList<Song> dst = new ArrayList<>();
        Song tapSong = mSongs.get(idx); // タップした曲
        for (int i = 0; i < mSongs.size(); i++) {
            Song song = mSongs.get(i);
            if (!song.isDeleted()) {
                dst.add(song);
            }
        }
        int startIdx = (isShuffle) ? idx : dst.indexOf(tapSong); // index再計算

        // Also stops when no playable song remains or the tapped song is not found in the filtered
        // list.
        if (dst.size() <= 0 || startIdx < 0) {
            return;
        }

        ((MainActivity) getActivity()).showMusicPlayer(dst, startIdx, isShuffle);
    }

    /**
     * Selected songs are removed from mSongs through the iterator while their songlist ids are
     * collected, so the adapter shows the shorter list without a reload.
     */
    private void deleteSongs() {
        ArrayList<Long> songIds = new ArrayList<>();
        Iterator<Song> it = mSongs.iterator();
        while (it.hasNext()) {
            Song song = it.next();
            if (song.isSelect_flg()) {
                songIds.add(song.songlist_id);
                it.remove();
            }
        }

        if (songIds.size() <= 0) {
            return;
        }

        long[] ids = new long[songIds.size()];
        for (int i = 0; i < songIds.size(); i++) {
            ids[i] = songIds.get(i);
        }

        // The database delete uses the same ids that were just removed from memory.
        mDb.deleteSongs(mPlaylistId, ids);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Binds mSongs to the rows and handles drops from the DragSortListView; it reads the
     * fragment's mSongs and mEditMode directly instead of holding its own copy.
     */
    private class SongListAdapter extends BaseAdapter implements DragSortListView.DropListener {
        private class ViewHolder {
            public ImageView thumbnail;
            public TextView title;
            public TextView artist;
            public TextView album;
            public TextView lyricType;
            public TextView score;

            public ViewHolder(View v) {
                this.thumbnail = (ImageView) v.findViewById(R.id.songlist_item_thumbnail_image);
                this.title = (TextView) v.findViewById(R.id.songlist_item_title);
                this.artist = (TextView) v.findViewById(R.id.songlist_item_artist);
                this.album = (TextView) v.findViewById(R.id.songlist_item_album);
                this.lyricType = (TextView) v.findViewById(R.id.songlist_item_lyrictype);
                this.score = (TextView) v.findViewById(R.id.songlist_item_score);

                // Each row gets a 150 ms layout transition, so visibility changes of the checkbox
                // and grabber are animated; the row layout's root must be a LinearLayout for this
                // cast.
                LayoutTransition lt = new LayoutTransition();
                lt.setDuration(150);
                ((LinearLayout) v).setLayoutTransition(lt);
            }
        }

        private BitmapDrawable mDefaultThumbnail;
        private static final String SCORE_FORMAT = "%.2f点";

        public SongListAdapter(Context context) {
            super();
            mDefaultThumbnail = (BitmapDrawable) context.getResources().getDrawable(R.drawable.no_artwork);
        }

        public void setEditMode(int mode) {
            // Dragging is enabled only in EDIT mode; row contents are updated separately by
            // notifyDataSetChanged.
            listView.setDragEnabled(mode == EDIT ? true : false);
        }

        @Override
        public int getCount() {
            int size = (mSongs == null) ? 0 : mSongs.size();
            return size;
        }

        @Override
        public Object getItem(int position) {
            return (mSongs == null) ? null : mSongs.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they change whenever rows are reordered or removed.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            ViewHolder holder;
            // In normal mode a new row is inflated on every call even when a recycled view is
            // passed; recycled rows are reused only while editing.
            if (rowView == null || mEditMode == NORMAL) {
                LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.list_item_songlist, parent, false);
                holder = new ViewHolder(rowView);
                rowView.setTag(holder);
            }
            bindView(rowView, position);
            return rowView;
        }

        private int dataPosition(int index) {
            return index;
        }

        @Override
        public void drop(int from, int to) {
            // Dropping a row onto its own position changes nothing, so the database write is
            // skipped.
            if (from == to) {
                return;
            }

            // Removing first and then inserting at the target index moves one item; for A, B, C
            // with from 0 and to 2 the result is B, C, A.
            Song item = mSongs.remove(dataPosition(from));
            mSongs.add(dataPosition(to), item);

            // The whole reordered list is handed to the database so the stored order follows the
            // in-memory one.
            mDb.sortSonglist(mSongs);
            notifyDataSetChanged();
        }

        private void bindView(View rowView, int position) {
            // アイテムデータ取得
            Song song = (Song) getItem(position);

            // ↑で取得したタグを使い、行っぱいに要素のデータを埋め込む↓
            ViewHolder holder = (ViewHolder) rowView.getTag();

            holder.title.setText(song.title);
            holder.artist.setText(song.artist);
            holder.album.setText(song.albumTitle);
            holder.lyricType.setText(song.getLyricsTypeAsReadable());
            holder.thumbnail.setImageDrawable(MusicUtils.getCachedArtwork(rowView.getContext(), song.albumId, mDefaultThumbnail));
            // Only a positive score is shown, with two decimals, so 85.5 becomes "85.50点"; zero or
            // a negative score leaves the field blank.
            holder.score.setText(Float.compare(song.score, 0) > 0 ? String.format(SCORE_FORMAT, song.score) : "");

            // 編集モード時チェックボックス
            final CheckBox cbox = (CheckBox) rowView.findViewById(R.id.songListcheckBox);
            // The position is stored on the checkbox before setChecked, so a listener left from an
            // earlier bind of this recycled row already resolves to this row's song.
            cbox.setTag(position);
            cbox.setChecked(song.isSelect_flg());
            cbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The index comes from the tag rather than a captured position, so it follows
                    // the row the checkbox is currently bound to.
                    int idx = (int) buttonView.getTag();
                    Song song = mSongs.get(idx);
                    song.setSelect_flg(isChecked);
                    mSongs.set(idx, song);

                    // Pads mChecked first, since mSongs may have grown after a reload and set
                    // would otherwise be out of range.
                    checkAndFixChkBoxArraySize();
                    mChecked.set(idx, isChecked);
                }
            });

            // 編集モード時DargNDrop
            ImageView grabber = (ImageView) rowView.findViewById(R.id.grabber);
            // NORMAL hides checkbox and drag handle, EDIT shows both, MOVE shows only the checkbox
            // because reordering is off there.
            if (mEditMode == NORMAL) {
                cbox.setVisibility(View.GONE);
                grabber.setVisibility(View.GONE);
            } else if (mEditMode == EDIT) {
                cbox.setVisibility(View.VISIBLE);
                grabber.setVisibility(View.VISIBLE);
            } else if (mEditMode == MOVE) {
                cbox.setVisibility(View.VISIBLE);
                grabber.setVisibility(View.GONE);
            }

            // 削除済みマーク
            TextView deleted = (TextView) rowView.findViewById(R.id.songlist_item_deleted);
            // INVISIBLE rather than GONE keeps the row's layout the same whether or not the mark
            // is shown.
            deleted.setVisibility(song.isDeleted() ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Only grows mChecked to the size of mSongs; surplus entries stay when the list shrinks.
     */
    private void checkAndFixChkBoxArraySize() {
        int cur_ary = mChecked.size();
        int new_ary = mSongs.size();
        int diff_ary = new_ary - cur_ary;
        if (diff_ary > 0) {
            for (int i = 0; i < diff_ary; i++) {
                mChecked.add(false);
            }
        }
    }

    /**
     * Public so the list can be reloaded from outside; it also disables shuffle for an empty list
     * and rebuilds the menu so its enabled state follows.
     */
    public void notifyDataChanged() {
        mSongs = mDb.selectSonglist(mPlaylistId);
        mAdapter.notifyDataSetChanged();
        mShuffleButton.setEnabled(mSongs.size() > 0);
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Shows the finger and cloud guide images beside the add button after a delay, only when the
     * list is empty, the fragment is attached and the guide has not been flagged as shown.
     */
    public void showAnimation(int delayMillis) {
        final MainActivity act = (MainActivity) getActivity();
        if (mSongs.size() > 0 || act == null || mTutorialAppeared) {
            return;
        }

        // Running later lets the layout measure the add button, whose position and width are read
        // inside the runnable.
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The image views may be null by the time the runnable runs, so they are checked
                // first.
                if (mFingerImage == null || mCloudImage == null) return;

                mFingerImage.setVisibility(View.VISIBLE);
                mCloudImage.setVisibility(View.VISIBLE);

                int left = mAddButton.getLeft();
                int width = mAddButton.getMeasuredWidth();
                DisplayMetrics d = act.getResources().getDisplayMetrics();
                // Offsets are dp values multiplied by the screen density, so they scale with the
                // display.
                float margin = 57 * d.density;
                // The finger is placed at the button centre minus a quarter of 30 dp; width / 2 is
                // integer division. For left 100, width 200 and density 2 this gives 200 - 15 =
                // 185.
                float fx = left + width / 2 - 30 * d.density / 4;
                float fy = mAddButton.getBottom();
                // The cloud is placed with half of 200 dp left of the button centre; with the same
                // numbers cx is 200 - 200 = 0.
                float cx = left + width / 2 - 200 * d.density / 2;
                float cy = mAddButton.getBottom() + margin;

                // Keeps the cloud from starting left of the screen edge.
                if (cx < 0) cx = 0;
                mFingerImage.setX(fx);
                // Each image starts 50 px below its target and slides up to it over 500 ms.
                mFingerImage.setY(fy + 50);
                mFingerImage.animate().x(fx).y(fy).setDuration(500);
                mCloudImage.setX(cx);
                mCloudImage.setY(cy + 50);
                mCloudImage.animate().x(cx).y(cy).setDuration(500);
            }
        }, delayMillis);
    }
}
