/*
 * Hosts the main fragment screens in R.id.main_root (top menu, playlists, song list and playlist
 * selection) and launches the other activities. On a fresh start it applies default preferences,
 * removes songs marked as deleted, sets up slideshow parameters and installs the top menu; later
 * screens replace the container and push a back-stack entry. Ad visibility and ad location id
 * depend on the fragment currently in main_root. For the music picker, showMusicPicker records the
 * target playlist (kept across recreation through saved state), and onActivityResult either
 * creates that playlist or adds songs to it, then updates the current fragment.
 */
package jp.welmerex.karaoke.main;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.Toast;

import java.util.ArrayList;

import jp.welmerex.karaoke.R;
import jp.welmerex.karaoke.app.BaseActivity;
import jp.welmerex.karaoke.db.Model;
import jp.welmerex.karaoke.db.PetitKaraDb;
import jp.welmerex.karaoke.db.PlayList;
import jp.welmerex.karaoke.db.Song;
import jp.welmerex.karaoke.musicpicker.MusicPickerActivity;
import jp.welmerex.karaoke.musicplayer.PlayerActivity;

public class MainActivity extends BaseActivity {

	private static final String TAG = MainActivity.class.getSimpleName();

	@Override
	public int adAreaId() {
		return R.id.adView;
	}

	public static final int REQ_CODE_FOR_MUSICPICKER = 101;
	private static final String KEY_PLAYLIST_ID = "PlayListId";
	private static final String KEY_PLAYLIST_TITLE = "PlayListTitle";
	private static final String MSG_DB_CLEANED_UP = "プレイリストを整理しました";
	/**
	 * Created in onCreate and handed to the fragments through getPetitKaraDb.
	 */
	private PetitKaraDb mPetitKaraDb;
	/**
	 * Target playlist for the music picker; onActivityResult treats -1 as a request to create a
	 * new playlist.
	 */
	private long mPlaylistId;
	private String mPlaylistTitle;

	public PetitKaraDb getPetitKaraDb() {
		return mPetitKaraDb;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_phone);
		mPetitKaraDb = new PetitKaraDb(getApplicationContext());
		FragmentManager fm = getFragmentManager();
		Fragment fragment = fm.findFragmentById(R.id.main_root);
		// The FragmentManager restores fragments after recreation, so a null here means a fresh
		// start and the one-time setup runs only then.
		if (fragment == null) {
			PetitPrefActivity.setDefaultValues(getApplicationContext());
			long count = mPetitKaraDb.removeMarkedSongs(); // 削除済曲の整理
			if (count > 0) {
				Toast.makeText(getApplicationContext(), MSG_DB_CLEANED_UP,
						Toast.LENGTH_SHORT).show();
			}
			mPetitKaraDb.initSlideshowParamsMaster();
			fm.beginTransaction().replace(R.id.main_root,
					TopMenuFragment.newInstance()).commit();
		} else if (!(fragment instanceof TopMenuFragment)) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setHomeButtonEnabled(true);
		}
		// Restores the picker target here as well as in onRestoreInstanceState, so the values are
		// ready before either path needs them.
		if (savedInstanceState != null) {
			mPlaylistId = savedInstanceState.getLong(KEY_PLAYLIST_ID);
			mPlaylistTitle = savedInstanceState.getString(KEY_PLAYLIST_TITLE);
		}
	}

	@Override
	public String adLocationId() {
		// The playlists screen uses the playlist ad id, and the song list and playlist selection
		// share the song-list id. Any other fragment, or none at all, gives null.
		Fragment fragment = getCurrentFragment();
		if (fragment != null) {
			if (fragment instanceof PlayListsFragment) {
				return getString(R.string.ad_id_playlist);
			} else if (fragment instanceof SongListFragment
					|| fragment instanceof SelectPlayListFragment) {
				return getString(R.string.ad_id_songlist);
			}
		}
		return null;
	}

	@Override
	public boolean adVisible() {
		// Ads are hidden on the top menu and when main_root is empty.
		Fragment fragment = getCurrentFragment();
		if (fragment == null) {
			return false;
		} else if (fragment instanceof TopMenuFragment) {
			return false;
		} else {
			return true;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Re-applies ad visibility after a configuration change handled without recreating the
		// activity.
		setAdEnable(adVisible());
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null) {
			mPlaylistId = savedInstanceState.getLong(KEY_PLAYLIST_ID);
			mPlaylistTitle = savedInstanceState.getString(KEY_PLAYLIST_TITLE);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong(KEY_PLAYLIST_ID, mPlaylistId);
		outState.putString(KEY_PLAYLIST_TITLE, mPlaylistTitle);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
			final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQ_CODE_FOR_MUSICPICKER:
			if (resultCode == RESULT_OK) {
				if (data != null && data.hasExtra("MEDIA_ID_LIST")) {
					boolean flg = false;
					if (mPlaylistId == -1L) {
						flg = true;
					}

					final long[] idList = data.getLongArrayExtra("MEDIA_ID_LIST");
					final boolean isNewlyAdded = flg;
					final PlayList playlist = new PlayList(mPlaylistId,
							mPlaylistTitle);
					// An empty selection for a new playlist creates it directly, with no song
					// lookup. An empty selection for an existing playlist takes the else branch
					// with a zero-length array.
					if (idList.length == 0 && isNewlyAdded) {
						mPetitKaraDb.addPlaylist(playlist);
						Fragment fragment = getCurrentFragment();
						if (fragment != null
								&& fragment instanceof PlayListsFragment) {
							// Opens the new playlist's song list only if the playlists screen is
							// showing.
							showSongList(playlist.id);
						}
					} else {
						// addSongsById loads the picked songs asynchronously, and the callback
						// then persists them. Example: existing playlist 5 with picked ids 10 and
						// 11 calls addSongs(5, playlist.songs); a new playlist is stored whole
						// through addPlaylist instead.
						playlist.addSongsById(this, idList, new Model.OnDataRefreshListener() {

							@Override
							public void onDataRefresh() {
								if (isNewlyAdded) {
									mPetitKaraDb.addPlaylist(playlist);
								} else {
									mPetitKaraDb.addSongs(playlist.id,
											playlist.songs);
								}
								Fragment fragment = getCurrentFragment();
								if (fragment != null) {
									// The song list is refreshed in place; from the playlists
									// screen, the user is taken to the affected playlist's songs.
									if (fragment instanceof SongListFragment) {
										((SongListFragment) fragment)
												.notifyDataChanged();
									} else if (fragment instanceof PlayListsFragment) {
										showSongList(playlist.id);
									}
								}
							}
							
						});
						
					}
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Each show* method replaces main_root and adds a back-stack entry, so Back returns to the
	 * previous screen.
	 */
	public void showKaraokePlayList() {
		getFragmentManager()
				.beginTransaction()
				.replace(R.id.main_root, PlayListsFragment.newInstance())
				.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
				.addToBackStack(null).commit();
	}

	public void showSongList(long playlistId) {
		getFragmentManager()
				.beginTransaction()
				.replace(R.id.main_root, SongListFragment.newInstance(playlistId))
				.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
				.addToBackStack(null).commit();
	}

	public void showSelectPlayList(long excludingPlaylistId,
			long[] excludingSongIdList, int selectedItem) {
		getFragmentManager()
				.beginTransaction()
				.replace(
						R.id.main_root,
						SelectPlayListFragment.newInstance(
								excludingPlaylistId, excludingSongIdList,
								selectedItem))
				.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
				.addToBackStack(null).commit();
	}

	public void showMusicPicker(long playlistId, String playlistTitle) {
		mPlaylistId = playlistId;
		mPlaylistTitle = playlistTitle;
		Intent intent = new Intent(this, MusicPickerActivity.class);
		// From home the picker plays a tapped song; for a playlist it returns the songs picked.
		if (!(getCurrentFragment() instanceof TopMenuFragment)) {
			intent.putExtra("SINGLE_SELECTION", false);
		}
		// The result comes back to onActivityResult under REQ_CODE_FOR_MUSICPICKER.
		startActivityForResult(intent, REQ_CODE_FOR_MUSICPICKER);
	}

	public void showMusicPlayer(final ArrayList<Song> songList, int startIndex,
			boolean isShuffle) {
		// Only media ids reach the player, in list order, so startIndex is a position in this
		// array.
		long[] idArray = new long[songList.size()];
		for (int i = 0; i < songList.size(); i++) {
			idArray[i] = songList.get(i).media_id;
		}
		Intent intent = new Intent(this, PlayerActivity.class);
		intent.putExtra("play_list", idArray);
		intent.putExtra("start_index", startIndex);
		intent.putExtra("is_shuffle", isShuffle);
		startActivity(intent);
	}

	public void showRecording() {
		Intent intent = new Intent(getApplicationContext(),
				RecordingActivity.class);
		startActivity(intent);
	}

	public void showRanking() {
		Intent intent = new Intent(getApplicationContext(),
				RankingActivity.class);
		startActivity(intent);
	}

	public void showWholeSetting() {
		Intent intent = new Intent(getApplicationContext(),
				PetitPrefActivity.class);
		// -1 selects the app-wide settings instead of a specific slideshow; request code 102 falls
		// to the default branch in onActivityResult.
		intent.putExtra("SlideshowId", -1L);
		startActivityForResult(intent, 102);
	}

	@Override
	public void onBackPressed() {
		// An empty back stack means this press leaves the main screens, so the static tutorial
		// flags of both list fragments are cleared first.
		if (getFragmentManager().getBackStackEntryCount() == 0) {
			PlayListsFragment.mTutorialAppeared = false;
			SongListFragment.mTutorialAppeared = false;
		}		
		Fragment fragment = getCurrentFragment();
		if (fragment != null) {
			// Back first exits edit mode in either list and is consumed, without popping the
			// screen.
			if (fragment instanceof SongListFragment) {
				SongListFragment songListFragment = (SongListFragment) fragment;
				if (songListFragment.isEditing()) {
					songListFragment.cancelEditMode();
					return;
				}
			} else if (fragment instanceof PlayListsFragment) {
				PlayListsFragment playListsFragment = (PlayListsFragment) fragment;
				if (playListsFragment.isEditing()) {
					playListsFragment.cancelEditMode();
					return;
				}
			}
		}
		super.onBackPressed();
	}

	/**
	 * Follows the same path as the hardware Back key, including leaving edit mode first.
	 */
	public void goBack() {
		onBackPressed();
	}

	public Fragment getCurrentFragment() {
		return getFragmentManager().findFragmentById(R.id.main_root);
	}
}
