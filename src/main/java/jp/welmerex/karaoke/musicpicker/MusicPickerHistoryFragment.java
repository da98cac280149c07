/*
 * Shows the songs of one playlist, read from PetitKaraDb, in a drag-sortable list whose rows run
 * in reverse of the stored order: row 0 shows the last element of mSongs, and each handler
 * converts with size-1-position. onCreateView must run first. It reads the arguments, flags
 * deleted songs and expired lyrics in the database, fills mSongs and builds the adapter; onResume
 * then reloads the list through notifyDataChanged. When the host activity was opened from the
 * player, a tap toggles a checkbox and reports the song at once; otherwise a playable song opens
 * the player through showPlayer. The host must be a MusicPickerActivity that implements
 * OnSongSelectedListener.
 */
package jp.welmerex.karaoke.musicpicker;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import jp.welmerex.karaoke.R;
import jp.welmerex.karaoke.db.PetitKaraDb;
import jp.welmerex.karaoke.db.Song;
import jp.welmerex.karaoke.utility.MusicUtils;

import pub.devrel.easypermissions.EasyPermissions;

public class MusicPickerHistoryFragment extends Fragment implements AdapterView.OnItemClickListener {
	
	private static final String ARG_PLAYLIST_ID = "PLAYLIST_ID";
	public static boolean mTutorialAppeared = false;
	
	/**
	 * Playlist to show; stays 0 if no arguments Bundle was set.
	 */
	private long mPlaylistId;
	public DragSortListView listView;
	private SongListAdapter mAdapter;
	private PetitKaraDb mDb;
	private MusicPickerSongFragment.OnSongSelectedListener mListener;
    /**
     * Songs in database order; rows display this list reversed.
     */
    private ArrayList<Song> mSongs;
    /**
     * One flag per index of mSongs, filled with false on load and grown on demand by
     * checkAndFixChkBoxArraySize.
     */
    private ArrayList<Boolean> mChecked;
	
	@Override
	public void onAttach(Activity activity) {
		// 親Activityのコールバックインターフェース実装をチェック
		super.onAttach(activity);
		// Fails at attach time with a clear message, instead of with a cast error when the
		// callback is first used.
		try {
			mListener = (MusicPickerSongFragment.OnSongSelectedListener)activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnSongSelectedListener");
		}
	}
	
	/**
	 * Stores the playlist id in the arguments Bundle so it survives fragment re-creation; getArgs
	 * reads it back in onCreateView.
	 */
	public static MusicPickerHistoryFragment newInstance(long playlistId) {
		MusicPickerHistoryFragment f = new MusicPickerHistoryFragment();
		Bundle args = new Bundle();
		args.putLong(ARG_PLAYLIST_ID, playlistId);
		f.setArguments(args);
		return f;
	}
	
	private void getArgs() {
		Bundle args = getArguments();
		if (args != null) {
			mPlaylistId = args.getLong(ARG_PLAYLIST_ID);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
			// 権限判定
			String[] perms = {
					android.Manifest.permission.READ_EXTERNAL_STORAGE };
			// Without read access to external storage the host activity is closed and no view is
			// built, so mDb and mAdapter stay null and notifyDataChanged does nothing.
			if (!EasyPermissions.hasPermissions(getActivity(), perms)) {
				// 権限無し
				getActivity().finish();
				return null;
			}

		View view = inflater.inflate(R.layout.fragment_musicpicker_history, null);
		
		getArgs();
        mChecked = new ArrayList<Boolean>();
		
		mDb = new PetitKaraDb((MusicPickerActivity)(getActivity()));
		// Both marks are written before the select, so the loaded songs already carry the deleted
		// and lyric flags that the rows display.
		mDb.markDeletedSongs(mPlaylistId);
		mDb.markExpiredLyrics(mPlaylistId);
		mSongs = mDb.selectSonglist(mPlaylistId);
        mChecked.clear();
        // Start with one unchecked flag per loaded song.
        for (int i = 0; i < mSongs.size(); i++) {
            mChecked.add(false);
        }
		
		listView = (DragSortListView) view.findViewById(R.id.list_songs);

		mAdapter = new SongListAdapter(container.getContext());
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(this);
		// Choice mode comes from the activity, so it matches how the picker was opened.
		listView.setChoiceMode(((MusicPickerActivity)getActivity()).getListChoiceMode());
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		setHasOptionsMenu(true);
		((MusicPickerActivity)getActivity()).setBarTitle(getTag());
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		notifyDataChanged();
	}
	
	@Override
	public void onItemClick(AdapterView<?> l, View v, int position, long id) {
		// 逆順のアイテムを取り出す
		int dataPosition = mSongs.size()-1 - position;
		// Example: with 5 songs, tapping row 0 reads mSongs[4] and tapping row 4 reads mSongs[0].
		Song s = mSongs.get(dataPosition);
		
		// In player mode at most one box is cleared, because the loop stops at the first checked
		// row among the visible children. The tapped row is then toggled and the song is reported
		// with its display position and 0, without the deleted or title checks below.
		if (((MusicPickerActivity)getActivity()).isCalledOnPlayer()) {
			for (int ix = 0; ix < listView.getChildCount(); ix++) {
				CheckBox ctv = (CheckBox)listView.getChildAt(ix).findViewById(R.id.songListcheckBox);
				if (ctv.isChecked()) {
					ctv.setChecked(false);
					break;
				}
			}
			CheckBox ctv = (CheckBox)v.findViewById(R.id.songListcheckBox);
			ctv.setChecked(!ctv.isChecked());
			mListener.onSongSelected(mSongs.get(dataPosition).media_id, true, position, 0);
			
			return;
		}
		
		// 削除済み・タイトル無しの曲は選択不可
		if (s.isDeleted()) return;
		if (s.title.length() <= 0) return;
		
		// A plain tap, so showPlayer gets false and checks the song against the non-deleted ones.
		showPlayer(position, false);
	}
	
	/**
	 * Maps a display row back to mSongs with size-1-dragPosition and reports that song to the
	 * listener with -1 as the last argument. When withSongList is false, the row is reported only
	 * if the song is not deleted; otherwise position becomes -1 and nothing is sent. Nothing is
	 * sent either when every song is deleted.
	 */
	private void showPlayer(int dragPosition, boolean withSongList){
		// 曲が存在すればリストを開く
		final int size = mSongs.size();
		long[] list = new long[size];
		ArrayList<Song> validSongs = new ArrayList<Song>();
		
		// 選択アイテムを取り出す
		Song selectedSong = mSongs.get(size - 1 - dragPosition);
		
		// Deleted songs are skipped, so validSongs keeps only playable ones, in stored order.
		for (int i = 0; i < size; i++){
			Song p = mSongs.get(i);
			if (p.isDeleted()) continue;
			validSongs.add(p);
			
			// 逆順に格納する
			list[size-1-i] = p.media_id;
		}
		int position = 0;
		if (withSongList) position = dragPosition;
		else position = validSongs.contains(selectedSong) ? dragPosition : -1;
		
		if (validSongs.size() > 0 && position >= 0) {
			// 逆順なので正順に合わせる
			mListener.onSongSelected(selectedSong.media_id, true, position, -1);
		}
	}
	
	/**
	 * Pads mChecked with false until it is as long as mSongs, so an index from a list reloaded
	 * with more songs can be set. It never shrinks the list.
	 */
	private void checkAndFixChkBoxArraySize() {
	    int arraySize = mChecked.size();
	    int diff = mSongs.size() - arraySize;
	    
	    if (diff > 0) {
	        for (int i = 0; i < diff; i++) {
	            mChecked.add(false);
	        }
	    }
	}
	
	/**
	 * Returns early until onCreateView has set mDb and mAdapter. Reloads the songs from the
	 * database, redraws the rows and rebuilds the options menu.
	 */
	public void notifyDataChanged(){
		if (mDb == null || mAdapter == null) return;
		// 曲リストを再取得
		mSongs = mDb.selectSonglist(mPlaylistId);
		mAdapter.notifyDataSetChanged();
		getActivity().invalidateOptionsMenu();
	}
	
	/**
	 * Reads the mSongs field on every call, so a list replaced by notifyDataChanged is picked up
	 * after notifyDataSetChanged.
	 */
	private class SongListAdapter extends BaseAdapter implements DragSortListView.DropListener {
		
		private BitmapDrawable mDefaultThumbnail;
		/**
		 * Example: a score of 85.5 shows as 85.50点.
		 */
		private static final String SCORE_FORMAT = "%.2f点";
		
		public SongListAdapter(Context context) {
			mDefaultThumbnail = (BitmapDrawable) context.getResources().getDrawable(R.drawable.no_artwork);
		}

		@Override
		public int getCount() {
			if (mSongs == null) return 0;
			return mSongs.size();
		}

		@Override
		public Object getItem(int position) {
			if (mSongs == null) return null;
			return mSongs.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Outside player mode a fresh row is inflated every time and convertView is not
			// reused. In player mode recycled rows are rebound.
			if (convertView == null || !((MusicPickerActivity)getActivity()).isCalledOnPlayer()) {
				LayoutInflater inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.listitem_musicpicker_history, parent, false);
				ViewHolder vh = new ViewHolder(convertView);
				convertView.setTag(vh);
			}
			bindView(convertView, position);
			return convertView;
		}

		/**
		 * Fills one row from the song at the reversed index. The checkbox state comes from the
		 * activity's hasMediaId, not from mChecked.
		 */
		private void bindView(View v, int position) {
			// 逆順の目的のアイテムを取り出す
			int dataPosition = mSongs.size()-1 - position;
			Song s = (Song)getItem(dataPosition);
			
			ViewHolder vh = (ViewHolder)v.getTag();
			// 文字列割り当て
			vh.title.setText(s.title);
			vh.artist.setText(s.artist);
			vh.album.setText(s.albumTitle);
			vh.lyricType.setText(s.getLyricsTypeAsReadable());
			Context context = v.getContext();
			BitmapDrawable thumb = MusicUtils.getCachedArtwork(context, s.albumId, mDefaultThumbnail);
			vh.thumbnail.setImageDrawable(thumb);
			// A score of zero or less leaves the field blank.
			if (Float.compare(s.score, 0.0f) > 0) {
				vh.score.setText(String.format(SCORE_FORMAT, s.score));
			} else {
				vh.score.setText("");
			}
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			// A lastPlaybackDay of zero or less means no playback date and shows blank.
			vh.day.setText((s.lastPlaybackDay>0)?sdf.format(s.lastPlaybackDay):"");
			
			// チェックボックス
			CheckBox checkboxView = (CheckBox)v.findViewById(R.id.songListcheckBox);
			// The tag carries the display row so the listener below can find its song. It is set
			// before setChecked, so any listener still attached from a recycled row reads this
			// row's position.
			checkboxView.setTag(Integer.valueOf(position));
			checkboxView.setChecked(((MusicPickerActivity)getActivity()).hasMediaId(s.media_id));
			
			checkboxView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				    // Converts the tagged display row back to the mSongs index, then records the
				    // choice both on the song and in mChecked.
				    int position = (Integer) buttonView.getTag();
				    
				    // 曲の選択フラグを更新
					int listPosition = mSongs.size() -1 - position;
					Song s = mSongs.get(listPosition);
					s.setSelect_flg(isChecked);
					mSongs.set(listPosition, s);
					
					// チェック状態の配列を曲数に合わせる
					checkAndFixChkBoxArraySize();
					
					// チェック状態を保持
                    mChecked.set(listPosition, isChecked);
				}
			});
			
			CheckBox ctv = (CheckBox)v.findViewById(R.id.songListcheckBox);
			
			ImageView grabber = (ImageView)v.findViewById(R.id.grabber);
			// The drag handle stays hidden in both modes; only the checkbox depends on player
			// mode.
			if (!((MusicPickerActivity)getActivity()).isCalledOnPlayer()) {
				ctv.setVisibility(View.GONE);
				grabber.setVisibility(View.GONE);
			} else {
				ctv.setVisibility(View.VISIBLE);
				grabber.setVisibility(View.GONE);
			}
			
			// 曲の削除フラグ
			TextView tv = (TextView)v.findViewById(R.id.songlist_item_deleted);
			// INVISIBLE rather than GONE keeps the label's space in the row whether or not the
			// song is deleted.
			tv.setVisibility((s.isDeleted())?View.VISIBLE:View.INVISIBLE);
			
			// 全曲ランダムの位置
			vh.shuffle.setOnClickListener(new View.OnClickListener() {
			    
                @Override
                public void onClick(View v) {
                    // Gets the ids for the list named by the action bar title and opens the player
                    // from index 0.
                    MusicPickerActivity a = ((MusicPickerActivity)getActivity());
                    CharSequence title = a.getActionBar().getTitle();
                    long[] idList = a.getIdsByTitle(title, 0);
                    a.showMusicPlayer(idList, 0, true);
                }
            });
			// The button appears only on the first row and only outside player mode.
			if (position == 0 && !((MusicPickerActivity)getActivity()).isCalledOnPlayer()) {
				vh.shuffle.setVisibility(View.VISIBLE);
			} else {
				vh.shuffle.setVisibility(View.GONE);
			}
		}

		/**
		 * Moves the dragged song, saves the new order with sortSonglist and redraws. dataPosition
		 * returns its argument unchanged, so from and to are used as mSongs indexes as given.
		 * Dropping on the same row changes nothing.
		 */
		@Override
		public void drop(int from, int to) {
			// 位置変更
			if (from==to) return;
			Song removeItem = mSongs.remove(dataPosition(from));
			mSongs.add(dataPosition(to), removeItem);
			mDb.sortSonglist(mSongs);
			notifyDataSetChanged();
		}
		
		// リストのインデックスからデータセットのインデックスに変換
		private int dataPosition(int position) {
			return position;
		}
		
		private class ViewHolder {
			public View shuffle;
			public ImageView thumbnail;
			public TextView title;
			public TextView artist;
			public TextView album;
			public TextView lyricType;
			public TextView score;
			public TextView day;
			
			/**
			 * Looks up the row's views once per inflated row. The cast needs the row layout's root
			 * to be a LinearLayout, and the 150 ms LayoutTransition animates child views being
			 * shown or hidden.
			 */
			@SuppressWarnings("deprecation")
			public ViewHolder(View v) {
				this.shuffle = v.findViewById(R.id.itemShuffle);
				this.thumbnail = (ImageView)v.findViewById(R.id.songlist_item_thumbnail_image);
				this.title = (TextView)v.findViewById(R.id.songlist_item_title);
				this.artist = (TextView)v.findViewById(R.id.songlist_item_artist);
				this.album = (TextView)v.findViewById(R.id.songlist_item_album);
				this.lyricType = (TextView)v.findViewById(R.id.songlist_item_lyrictype);
				this.score = (TextView)v.findViewById(R.id.songlist_item_score);
				this.day = (TextView)v.findViewById(R.id.songlist_item_day);
				
				LayoutTransition lt = new LayoutTransition();
				lt.setDuration(150);
				((LinearLayout)v).setLayoutTransition(lt);
			}
		}
	}
}
