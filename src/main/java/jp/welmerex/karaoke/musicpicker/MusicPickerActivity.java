/*
 * Hosts a tabbed song picker with two modes, chosen by whether the starting intent carries
 * KEY_SINGLE_SELECTION. Each tab puts a top list fragment into main_root. Picking an artist, album
 * or playlist pushes a song list onto the back stack, and setBarTitle keeps the action-bar title
 * in step with the list on screen. In picking mode, song taps edit mMediaIdSet, which is kept
 * across recreation through the saved state and handed back to the caller by Done. Otherwise a tap
 * rebuilds the shown list's media ids from the title and starts PlayerActivity at the tapped
 * position.
 */
package jp.welmerex.karaoke.musicpicker;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ListFragment;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import jp.welmerex.karaoke.R;
import jp.welmerex.karaoke.app.BaseActivity;
import jp.welmerex.karaoke.db.PetitKaraDb;
import jp.welmerex.karaoke.db.PlayList;
import jp.welmerex.karaoke.db.Song;
import jp.welmerex.karaoke.musicplayer.PlayerActivity;

public class MusicPickerActivity extends BaseActivity implements
        ActionBar.TabListener,
        FragmentManager.OnBackStackChangedListener,
        MusicPickerArtistFragment.OnArtistSelectedListener,
        MusicPickerAlbumFragment.OnAlbumSelectedListener,
        MusicPickerPlaylistFragment.OnPlaylistSelectedListener,
        MusicPickerSongFragment.OnSongSelectedListener {
    private static final String TAG = "MusicPickerActivity";

    /**
     * Result extra holding the picked media ids as a long array; also the key finishToPassResult
     * writes into the returned intent.
     */
    public static final String KEY_MEDIA_ID_LIST    = "MEDIA_ID_LIST";
    /**
     * Intent extra whose presence alone switches on picking mode (see isCalledOnPlayer); its
     * boolean value picks single or multiple choice.
     */
    public static final String KEY_SINGLE_SELECTION = "SINGLE_SELECTION";
    private static final String KEY_CHECKED_ID_LIST = "CHECKED_ID_LIST";
    private static final String KEY_LAST_TABINDEX = "LAST_TABINDEX";

    // setting.
    public static final String EXCLUDING_EXTENSION = ".wma";
    /**
     * The doubled %% becomes a literal %, so this yields " NOT LIKE '%.wma' ". Appended after a
     * DATA column, it drops files whose path ends in .wma.
     */
    private static final String WHERE_INVALID_FORMAT = String.format(" NOT LIKE '%%%s' ", EXCLUDING_EXTENSION);

    /**
     * Last artist, album or playlist id passed to a song list; it is written by the three
     * selection callbacks.
     */
    private long filterId;
    /**
     * True only during onCreate after a restore, so onTabSelected skips the tab selections made
     * while the tabs are rebuilt.
     */
    private boolean mRestored = false;

    // ListView.CHOICE_MODE_SINGLE(1) / ListView.CHOICE_MODE_MULTIPLE(2)
    private int mListChoiceMode = ListView.CHOICE_MODE_MULTIPLE;

    /**
     * Media ids checked in picking mode. Being a set, a repeated check adds nothing, and its
     * iteration order is unspecified.
     */
    private HashSet<Long> mMediaIdSet = new HashSet<Long>();

    @Override
    public int adAreaId() {
        return R.id.adView;
    }

    @Override
    public boolean adVisible() {
        return true;
    }

    @Override
    public String adLocationId() {
        return this.getString(R.string.ad_id_picker);
    }

    // Tab Id
    private enum TabId { ARTIST, ALBUM, SONG, PLAYLIST, HISTORY; }

    // Tag
    static final String TAG_ARTIST = "artist";
    static final String TAG_ALBUM = "album";
    static final String TAG_SONG = "song";
    static final String TAG_PLAYLIST = "playlist";
    static final String TAG_HISTORY = "history";
    static final String TAG_ARTIST_SONG = "artist/song";
    static final String TAG_ALBUM_SONG = "album/song";
    static final String TAG_PLAYLIST_SONG = "playlist/song";

    // Bundle Key.
    static final String KEY_FILTER_ID = "FILTER_ID";

    // Tab Label.
    static final String TAB_LABEL_ARTIST = "アーティスト";
    static final String TAB_LABEL_ALBUM = "アルバム";
    static final String TAB_LABEL_SONG = "曲";
    static final String TAB_LABEL_PLAYLIST = "プレイリスト";
    static final String TAB_LABEL_HISTORY = "履歴";

    // Action Bar Label.
    static final String TITLE_PICK_BY_ARTIST = TAB_LABEL_ARTIST + "で探す";
    static final String TITLE_PICK_BY_ALBUM = TAB_LABEL_ALBUM + "で探す";
    static final String TITLE_PICK_BY_PLAYLIST = TAB_LABEL_PLAYLIST + "で探す";
    static final String TITLE_PICK_ARTIST_SONGS = TAB_LABEL_ARTIST + "から選曲";
    static final String TITLE_PICK_ALBUM_SONGS = TAB_LABEL_ALBUM + "から選曲";
    static final String TITLE_PICK_SONGS = "すべての" + TAB_LABEL_SONG + "から選曲";
    static final String TITLE_PICK_PLAYLIST_SONGS = TAB_LABEL_PLAYLIST + "から選曲";
    static final String TITLE_PICK_HISTORY_SONGS = TAB_LABEL_HISTORY + "から選曲";
    static final String ACTIONBAR_LABEL_DONE = "完了";

    /**
     * Used as a window of 1,209,600 seconds, compared against MediaStore DATE_ADDED, which is in
     * seconds.
     */
    static final int recentInSeconds = 14 * 24 * 60 * 60; // 14日を秒単位にしたもの.
    static final int MENU_DONE = 100;

    public int getListChoiceMode() {
        return mListChoiceMode;
    }

    public boolean hasMediaId(long id) {
        return mMediaIdSet.contains(id);
    }

    /**
     * Copies the set into an array in the set's iteration order, so callers get no particular
     * order; an empty set gives a zero-length array.
     */
    private long[] getMediaIds() {
        long[] ret = new long[mMediaIdSet.size()];

        Iterator<Long> it = mMediaIdSet.iterator();
        int index = 0;

        while (it.hasNext()) {
            ret[index++] = it.next().longValue();
        }

        return ret;
    }

    /**
     * Replaces the whole selection; a null list, such as one absent from the saved state, leaves
     * it empty.
     */
    private void setMediaIds(long[] id_list) {
        mMediaIdSet.clear();

        if (id_list == null) {
            return;
        }

        for (int i = 0; i < id_list.length; i++) {
            mMediaIdSet.add(id_list[i]);
        }
    }

    /**
     * getIdsByTitle later compares the title against these same constants to choose its query, so
     * every title must stay distinct and unchanged. An unknown tag gives an empty title, which
     * matches no query.
     */
    public void setBarTitle(String tag) {
        ActionBar bar = this.getActionBar();
        if (bar == null) {
            return;
        }
        String title = "";
        if (tag.equals(TAG_ARTIST)) {
            title = TITLE_PICK_BY_ARTIST;
        } else if (tag.equals(TAG_ALBUM)) {
            title = TITLE_PICK_BY_ALBUM;
        } else if (tag.equals(TAG_SONG)) {
            title = TITLE_PICK_SONGS;
        } else if (tag.equals(TAG_PLAYLIST)) {
            title = TITLE_PICK_BY_PLAYLIST;
        } else if (tag.equals(TAG_ARTIST_SONG)) {
            title = TITLE_PICK_ARTIST_SONGS;
        } else if (tag.equals(TAG_ALBUM_SONG)) {
            title = TITLE_PICK_ALBUM_SONGS;
        } else if (tag.equals(TAG_PLAYLIST_SONG)) {
            title = TITLE_PICK_PLAYLIST_SONGS;
        } else if (tag.equals(TAG_HISTORY)) {
            title = TITLE_PICK_HISTORY_SONGS;
        }

        bar.setTitle(title);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null) {
            // Without the extra the default is false, so the mode falls back to multiple choice.
            mListChoiceMode = intent.getBooleanExtra(KEY_SINGLE_SELECTION, false) ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_MULTIPLE;
        }

        int tabIndex = 0;
        if (savedInstanceState != null) {
            mRestored = true;
            // The saved index is a tab position, which matches the add order below: artist 0,
            // album 1, song 2, playlist 3, history 4.
            tabIndex = savedInstanceState.getInt(KEY_LAST_TABINDEX);

            long[] id_list = savedInstanceState.getLongArray(KEY_CHECKED_ID_LIST);
            this.setMediaIds(id_list);
        }

        FragmentManager fragmentManager = getFragmentManager();
        fragmentManager.addOnBackStackChangedListener(this);

        // action bar.
        final ActionBar bar = this.getActionBar();
        bar.setTitle("");
        bar.setDisplayHomeAsUpEnabled(true);	// ホームボタンをアップボタンにする. タップで onOptionsItemSelect に android.R.id.home がくる.
        bar.setIcon(R.drawable.ic_launcher);
        bar.setDisplayShowTitleEnabled(true);
        // Each tab carries its TabId as the tag, and onTabSelected switches on that tag to build
        // the fragment.
        bar.addTab(bar.newTab().setTag(TabId.ARTIST).setText(TAB_LABEL_ARTIST).setTabListener(this));
        bar.addTab(bar.newTab().setTag(TabId.ALBUM).setText(TAB_LABEL_ALBUM).setTabListener(this));
        bar.addTab(bar.newTab().setTag(TabId.SONG).setText(TAB_LABEL_SONG).setTabListener(this));
        bar.addTab(bar.newTab().setTag(TabId.PLAYLIST).setText(TAB_LABEL_PLAYLIST).setTabListener(this));
        bar.addTab(bar.newTab().setTag(TabId.HISTORY).setText(TAB_LABEL_HISTORY).setTabListener(this));
        bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        // Restore the previously selected tab
        if (mRestored) {
            // With mRestored still true, this selection adds no fragment, so the fragments the
            // FragmentManager restores stay in place. It is cleared right after, so later taps on
            // tabs work normally.
            bar.setSelectedNavigationItem(tabIndex);
            mRestored = false;
        }

        setContentView(R.layout.activity_musicpicker);
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        Log.d(TAG, "onAttachFragment: " + fragment.getTag());

        super.onAttachFragment(fragment);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.d(TAG, "onSaveInstanceState");
        super.onSaveInstanceState(outState);
        // Saved so onCreate can reselect the same tab after recreation.
        outState.putInt(KEY_LAST_TABINDEX, this.getActionBar().getSelectedNavigationIndex());

        long[] id_list = this.getMediaIds();
        outState.putLongArray(KEY_CHECKED_ID_LIST, id_list);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The Done item appears only when a caller waits for the picks.
        if (isCalledOnPlayer()) {
            menu.add(0, MENU_DONE, 0, ACTIONBAR_LABEL_DONE).setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;

        // Home pops one pushed song list if there is one, otherwise it closes the screen. Done
        // returns the picks.
        switch (item.getItemId()) {
            case android.R.id.home: {
                FragmentManager fragmentManager = this.getFragmentManager();
                if (fragmentManager.getBackStackEntryCount() > 0) {
                    fragmentManager.popBackStack();
                } else {
                    this.finish();
                }

                ret = true;
                break;
            }

            case MENU_DONE: {
                this.finishToPassResult();
                ret = true;
                break;
            }

            default: {
                ret = super.onOptionsItemSelected(item);
                break;
            }
        }

        return ret;
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    /**
     * With an empty back stack the tab already shows its top list, so nothing is done. Otherwise
     * selection is rerun, which clears the stack and puts the top list back.
     */
    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
        // Go back to the tab's top list when a sub list is shown
        FragmentManager fragmentManager = this.getFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {
            this.onTabSelected(tab, ft);
        }
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        // The ActionBar commits ft after this returns; an early return leaves it empty.
        if (mRestored) {
            return;
        }

        ListFragment fragment = null;
        String tag = "";
        MusicPickerHistoryFragment historyFragment = null;

        // Pop everything off the "main" stack
        FragmentManager fragmentManager = this.getFragmentManager();
        int backStackEntryCount = fragmentManager.getBackStackEntryCount();
        if (backStackEntryCount > 0) {
            // POP_BACK_STACK_INCLUSIVE with a null name pops every entry, so switching tabs always
            // starts from the tab's top list.
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        TabId tabId = (TabId) tab.getTag();
        switch (tabId) {
            case ARTIST: {
                fragment = new MusicPickerArtistFragment();
                tag = TAG_ARTIST;
                break;
            }

            case ALBUM: {
                fragment = new MusicPickerAlbumFragment();
                tag = TAG_ALBUM;
                break;
            }

            case SONG: {
                fragment = new MusicPickerSongFragment();
                tag = TAG_SONG;
                break;
            }

            case PLAYLIST: {
                fragment = new MusicPickerPlaylistFragment();
                tag = TAG_PLAYLIST;
                break;
            }

            case HISTORY: {
                // The history tab is built from the history playlist's id, looked up on each
                // selection.
                PlayList historyPlayList = PlayList.getHistoryPlaylistId(this.getApplicationContext());
                long id_history = historyPlayList.id;
                historyFragment = MusicPickerHistoryFragment.newInstance(id_history);
                tag = TAG_HISTORY;
                break;
            }
        }
        if (historyFragment != null) {
            // The tab's top list replaces main_root through the ActionBar's transaction without
            // going onto the back stack, so Home on a top list finishes the activity.
            ft.replace(R.id.main_root, historyFragment, tag);

        } else if (fragment != null) {
            ft.replace(R.id.main_root, fragment, tag);
        }
    }

    @Override
    public void onBackStackChanged() {
        Log.d(TAG, "onBackStackChanged");
    }

    @Override
    public void onArtistSelected(long id) {
        filterId = id;

        Fragment fragment = new MusicPickerAlbumSongFragment();
        Bundle args = new Bundle();
        args.putLong(KEY_FILTER_ID, id);
        fragment.setArguments(args);

        // Pushed with addToBackStack by replaceFragment, so Home or back returns to the artist
        // list.
        this.replaceFragment((ListFragment) fragment, MusicPickerActivity.TAG_ARTIST_SONG);
    }

    @Override
    public void onAlbumSelected(long id) {
        filterId = id;

        Fragment fragment = new MusicPickerAlbumSongFragment();
        Bundle args = new Bundle();
        args.putLong(KEY_FILTER_ID, id);
        fragment.setArguments(args);

        this.replaceFragment((ListFragment) fragment, MusicPickerActivity.TAG_ALBUM_SONG);
    }

    @Override
    public void onPlaylistSelected(long id) {
        filterId = id;

        Fragment fragment = new MusicPickerSongFragment();
        Bundle args = new Bundle();
        args.putLong(KEY_FILTER_ID, id);
        fragment.setArguments(args);

        // The playlist id in the arguments is the one later handed back as playlistId in
        // onSongSelected.
        this.replaceFragment((ListFragment) fragment, MusicPickerActivity.TAG_PLAYLIST_SONG);
    }

    @Override
    public void onSongSelected(long mediaId, boolean check, int position, long playlistId) {
        // Picking mode: a checked id not yet held is added and an unchecked held id is removed. A
        // check of a held id or an uncheck of an absent one changes nothing.
        if (this.isCalledOnPlayer()) {
            if (this.hasMediaId(mediaId)) {
                if (!check) {
                    mMediaIdSet.remove(mediaId);
                }

            } else {
                if (check) {
                    // for ListView.CHOICE_MODE_SINGLE.
                    if (mListChoiceMode == ListView.CHOICE_MODE_SINGLE) {
                        // Single choice keeps at most one id: with {5} held, checking 7 leaves
                        // {7}.
                        mMediaIdSet.clear();
                    }

                    mMediaIdSet.add(mediaId);
                }
            }

        } else {
            // call from home.
            // play song immediately.

            // ID 一覧を取得する.
            CharSequence title = this.getActionBar().getTitle();
            // The title decides which query rebuilds the whole on-screen list, so position indexes
            // into ids only while the query order matches the list order.
            long [] ids = this.getIdsByTitle(title, playlistId);

            this.showMusicPlayer(ids, position, false);
        }
    }

    // アクションバーのタイトルと id から ID 一覧を取得する.
    public long[] getIdsByTitle(CharSequence title, long id) {
        long [] ids = null;
        boolean isHistory = false;

        if (title.equals(TITLE_PICK_HISTORY_SONGS)) {
            isHistory = true;
        }

        if (isHistory) {
            PetitKaraDb db = new PetitKaraDb(this.getApplicationContext());
            ArrayList<Song> song_list = db.selectSonglist(PlayList.getHistoryPlaylistId(this.getApplicationContext()).id);

            ids = new long[song_list.size()];
            for (int i = 0; i < song_list.size(); i++) {
                // Fills from the end, so the order is reversed: songs a, b, c give ids c, b, a.
                ids[song_list.size() - 1 - i] = song_list.get(i).media_id;
            }
        } else {
            Cursor cursor = null;
            if (title.equals(MusicPickerActivity.TITLE_PICK_ARTIST_SONGS)) {
                String[] projection = new String[] { MediaStore.Audio.Media._ID };
                String[] where_args = null;
                // An id of 0 leaves the argument array null even though the clause still has a
                // placeholder.
                if (id != 0) {
                    where_args = new String[] {String.valueOf(id)};
                }

                cursor = this.getContentResolver().query(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        projection,
                        MediaStore.Audio.Media.ARTIST_ID + "=? AND " + MediaStore.Audio.Media.DATA + WHERE_INVALID_FORMAT,
                        where_args,
                        MediaStore.Audio.Media.YEAR + "," + MediaStore.Audio.Media.ALBUM + "," + MediaStore.Audio.Media.TRACK);

            } else if (title.equals(MusicPickerActivity.TITLE_PICK_ALBUM_SONGS)) {
                String[] projection = new String[] { MediaStore.Audio.Media._ID };

                String[] where_args = null;
                if (id != 0) {
                    where_args = new String[] {String.valueOf(id)};
                }

                cursor = this.getContentResolver().query(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        projection,
                        MediaStore.Audio.Media.ALBUM_ID + "=? AND " + MediaStore.Audio.Media.DATA + WHERE_INVALID_FORMAT,
                        where_args,
                        MediaStore.Audio.Media.YEAR + "," + MediaStore.Audio.Media.ALBUM + "," + MediaStore.Audio.Media.TRACK);

            } else if (title.equals(MusicPickerActivity.TITLE_PICK_SONGS)) {
                String[] where_args = null;

                // すべての曲を使うために絞込はしない.
                cursor = this.getContentResolver().query(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        new String[] {MediaStore.Audio.Media._ID},
                        MediaStore.Audio.Media.DATA + WHERE_INVALID_FORMAT + " AND " + MediaStore.Audio.Media.IS_MUSIC + "=1",
                        where_args,
                        MediaStore.Audio.Media.TITLE_KEY);

            } else if (title.equals(MusicPickerActivity.TITLE_PICK_PLAYLIST_SONGS)) {
                Uri uri = null;
                String[] projection = null;
                String where = null;
                String[] where_args = null;
                String sort = null;

                // A playlist id of -1 is served by a recent-additions query over all audio instead
                // of a playlist's members.
                if (id == -1) {
                    uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    projection = new String[]{MediaStore.Audio.Media._ID};
                    where = MediaStore.Audio.Media.DATA + WHERE_INVALID_FORMAT + " AND " + MediaStore.Audio.Media.DATE_ADDED + ">?";
                    // Now in seconds minus 1,209,600; for example, with now at 2,000,000,000 only
                    // rows added after 1,998,790,800 match.
                    where_args = new String[] {String.valueOf(System.currentTimeMillis() / 1000 - recentInSeconds)};
                    sort = MediaStore.Audio.Media.DEFAULT_SORT_ORDER;
                } else {
                    // For a real playlist the members table gives AUDIO_ID in PLAY_ORDER, so the
                    // ids are media ids, not member row ids.
                    uri = MediaStore.Audio.Playlists.Members.getContentUri("external", id);
                    projection = new String[]{MediaStore.Audio.Playlists.Members.AUDIO_ID};
                    where = MediaStore.Audio.Playlists.Members.DATA + WHERE_INVALID_FORMAT;
                    sort = MediaStore.Audio.Playlists.Members.PLAY_ORDER;
                }

                cursor = this.getContentResolver().query(
                        uri,
                        projection,
                        where,
                        where_args,
                        sort);
            }

            ids = this.getIdsByCursor(cursor);
        }

        return ids;
    }

    /**
     * Returns null for a null cursor and for zero rows, rather than an empty array. Column 0 is
     * the only projected id column of each query above, and the cursor's position gives the array
     * slot. The cursor is closed here in every non-null case.
     */
    private long[] getIdsByCursor(Cursor cursor) {
        long[] ids = null;

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                ids = new long[cursor.getCount()];
                for (cursor.moveToFirst(); cursor.getCount() > 0 && !cursor.isAfterLast(); cursor.moveToNext()) {
                    ids[cursor.getPosition()] = cursor.getLong(0);
                }
            }

            cursor.close();
        }

        return ids;
    }

    private void replaceFragment(ListFragment fragment, String tag) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();

        // Replace whatever is in the main_root view with this fragment,
        // and add the transaction to the back stack.
        ft.replace(R.id.main_root, fragment, tag);
        // The tag doubles as the back-stack entry name; onTabSelected pops all entries regardless
        // of name.
        ft.addToBackStack(tag);

        // Commit the transaction
        ft.commit();
    }

    private void finishToPassResult() {
        // Returns only when a caller waits for the picks. Otherwise nothing is returned and the
        // screen stays open.
        if (this.getIntent() == null || !this.isCalledOnPlayer()) {
            return;
        }

        // With nothing checked this is a zero-length array, which is still returned with
        // RESULT_OK.
        long[] ids = this.getMediaIds();

        // 選択した曲の IDs を渡す.
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putLongArray(KEY_MEDIA_ID_LIST, ids);
        intent.putExtras(bundle);

        this.setResult(Activity.RESULT_OK, intent);
        this.finish();
    }

    public void showMusicPlayer(long[] ids, int startIndex, boolean is_shuffle) {
        Intent intent = new Intent(this, PlayerActivity.class);
        // PlayerActivity reads these three extras by these literal keys: the id list, the start
        // index and the shuffle flag.
        intent.putExtra("play_list", ids);
        intent.putExtra("start_index", startIndex);
        intent.putExtra("is_shuffle", is_shuffle);

        this.startActivity(intent);
    }

    public boolean isCalledOnPlayer() {
        // A caller that waits for the picks gives KEY_SINGLE_SELECTION (true: one song, false:
        // several); they are collected and returned. Home gives none, and a tapped song plays at once.
        return getIntent().hasExtra(KEY_SINGLE_SELECTION);
    }
}
