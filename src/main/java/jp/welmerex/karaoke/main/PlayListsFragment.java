/*
 * Lists the user's playlists from the database and switches between a browse mode and an edit
 * mode. In browse mode, tapping a row opens its song list, and the add button opens the naming
 * dialog. In edit mode, the action bar shows a complete item and rows show check boxes and drag
 * handles. Tapping a row or its title opens the rename dialog, and a delete button removes checked
 * playlists. mPlaylists is the shared list that the inner adapter draws, dragging reorders and the
 * check boxes mark; notifyDataChanged reloads it from the database. When no playlists exist, a
 * delayed animation points at the add button.
 */
package jp.welmerex.karaoke.main;

import android.animation.LayoutTransition;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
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
import jp.welmerex.karaoke.db.PlayList;
import jp.welmerex.karaoke.utility.MusicUtils;

public class PlayListsFragment extends BaseFragment implements AdapterView.OnItemClickListener{
	
	private static final String TAG = "PlayListFragment";
	
    public static PlayListsFragment newInstance() {
    	PlayListsFragment f = new PlayListsFragment();
        return f;
    }
    
	private PetitKaraDb mDb;
	private ArrayList<PlayList> mPlaylists;
	private KaraokePlayListAdapter mAdapter;
    private DragSortListView mListView;
    /**
     * One flag per row of mPlaylists; initCheckboxes rebuilds it with every flag false.
     */
    private ArrayList<Boolean> mChecked;
	private Button mAddButton;
	private Button mDeleteButton;
    /**
     * Drives the menu item, the button visibility and how the adapter builds rows; change it only
     * through setEditMode so these stay in step.
     */
    private boolean mEditMode = false;
	private View mFingerImage;
	private View mCloudImage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

    	super.onCreateView(inflater, container, savedInstanceState);
    	
        View root = inflater.inflate(R.layout.fragment_playlists, null);
        
        mDb = ((MainActivity)getActivity()).getPetitKaraDb();
        
        // プレイリスト一覧を取得
        mPlaylists = mDb.selectPlaylists();
        mChecked = new ArrayList<Boolean>();
        // Sizes mChecked from the list loaded just above, so the two start out the same length.
        initCheckboxes();
        
		/** プレイリスト登録処理 **/
	     mAddButton = (Button)root.findViewById(R.id.buttonPlayListAdd);
	     mAddButton.setOnClickListener(new View.OnClickListener (){
			@Override
			public void onClick(View v) {
				addPlaylist();
			}
		});
	     
	     mDeleteButton = (Button)root.findViewById(R.id.buttonDelete);
	     mDeleteButton.setOnClickListener(new View.OnClickListener (){
			@Override
			public void onClick(View v) {
				deletePlayLists();
			}
		});
		
	    // チュートリアル用の画像
        mFingerImage = root.findViewById(R.id.fingerView);
        mCloudImage = root.findViewById(R.id.cloudView);
	    
        // カスタムadapterを使う
        mListView = (DragSortListView) root.findViewById(R.id.list_playlist);
	    // The adapter keeps no copy of its own; on every call it reads mPlaylists and mEditMode
	    // from this fragment.
	    mAdapter = new KaraokePlayListAdapter(container.getContext());
	    mListView.setAdapter(mAdapter);
	    
	    // 項目がタップされた時のリスナーを登録
	    mListView.setOnItemClickListener(this);
	    
	    return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

    	super.onActivityCreated(savedInstanceState);

	    // Indicate that this fragment would like to influence the set of actions in the action bar.
	    setHasOptionsMenu(true);

        // Actionbarのアイコンを表示
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);
        
        // タイトルをセット
        getActionBar().setTitle(R.string.ui_karaoke_playlist);

		/** 一つ目のPlaylist追加ボタンに矢印アニメーションを表示 **/
		if (!mEditMode && mPlaylists.size() == 0) {
			// The animation reads the add button's laid-out position, so it is posted with an 800
			// ms delay rather than run at once.
			showAnimation(800);
		}
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		/** 一つ目のPlaylist追加ボタンに矢印アニメーションを表示 **/
		if (!mEditMode && mPlaylists.size() == 0) {
			// Rerun after a configuration change because the add button may have moved, and the
			// images are placed from its current bounds.
			showAnimation(800);
		}
	}
	
	@Override
	public void onResume() {
		// Reloads from the database on each resume, so playlists created or changed on other
		// screens appear here.
		super.onResume();
		
		// データの変更を通知
		notifyDataChanged();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The menu is rebuilt whenever setEditMode calls invalidateOptionsMenu. Its single item's
		// title is what onOptionsItemSelected matches on.
		if (mEditMode) {
			MenuItem item = menu.add("complete");
			item.setTitle(getString(R.string.complete)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}
		else {
			boolean enable = true;
			// Edit is disabled when there is nothing to edit, whether the list is empty or not yet
			// loaded.
			if (mPlaylists == null || mPlaylists.size() <= 0 ) {
				enable = false;
			}
			MenuItem item = menu.add("edit");
			item.setTitle(getString(R.string.edit)).setEnabled(enable).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items are told apart by title because menu.add gives them no id. These titles must match
		// the strings used in onCreateOptionsMenu.
		if (item.getTitle().equals(getString(R.string.edit))) {
			setEditMode(true);
			return true;
		}
		else if (item.getTitle().equals(getString(R.string.complete))) {
			setEditMode(false);
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}

	/** プレイリスト項目をクリック時の処理 **/
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// position indexes mPlaylists directly, because the adapter has no header or footer rows.
		if (mEditMode) {
			PlayList playlist = mPlaylists.get(position);
		    renamePlaylist(playlist.id, playlist.playlist_title);    		
		}
		else {			    		
	   		//リスト内の選択中だった曲の選択をクリアする。
	   		mPlaylists.get(position).clearSongsSelectFlg();
	   		// リスト選択に従って曲リスト画面を表示する
	   		((MainActivity)getActivity()).showSongList(mPlaylists.get(position).id);
		}
	}
	
	public boolean isEditing() {
		return mEditMode;
	}
	
	public void cancelEditMode() {
		setEditMode(false);
	}
	
	private void setEditMode(boolean editMode) {
		
		// Entering edit mode only redraws the rows; leaving it also calls notifyDataChanged, which
		// reloads the list from the database.
		mEditMode = editMode;
		
		if (mEditMode) {
			mAdapter.setEditMode(true);
			mAddButton.setVisibility(View.GONE);
			mDeleteButton.setVisibility(View.VISIBLE);
			mAdapter.notifyDataSetChanged();
			getActivity().invalidateOptionsMenu();
		}
		else {
			mAdapter.setEditMode(false);
			mAddButton.setVisibility(View.VISIBLE);
			mDeleteButton.setVisibility(View.GONE);
			mAdapter.notifyDataSetChanged();
			notifyDataChanged();
			getActivity().invalidateOptionsMenu();
		}
	}
	
	private void initCheckboxes() {
		mChecked.clear();
		for (int i = 0; i < mPlaylists.size(); i++) {
			mChecked.add(false);
		}
	}

	private void addPlaylist() {
		// Hides the tutorial images. The dialog is shown without arguments, so it opens in create
		// mode.
		mFingerImage.setVisibility(View.GONE);
		mCloudImage.setVisibility(View.GONE);
		PlayListAddDialogFragment fragment =
				new PlayListAddDialogFragment();
		fragment.show(getActivity().getFragmentManager(), "PlayListAdd");	
	}

	private void deletePlayLists() {
		
		// Playlists count as selected when the row check boxes have set their select flag. They
		// are removed through the iterator, which avoids a ConcurrentModificationException, and
		// their ids are collected. For example, flags on rows 0 and 2 of four give those two ids
		// and leave two rows.
		initCheckboxes();
		ArrayList<Long> ids = new ArrayList<Long>();
		Iterator<PlayList> iter = mPlaylists.iterator();
        while(iter.hasNext()){
        	PlayList item = iter.next();
        	if (item.isSelect_flg()) {
        		ids.add(item.id);
        		iter.remove();
        	}
        }
		
        // When nothing is checked, there is no database call and no redraw.
        if (ids.size() <= 0) {
        	return;
        }
        
		// The database call takes a primitive array, so the boxed ids are copied over one by one.
		long array[] = new long[ids.size()];
		for (int i = 0; i < ids.size(); i++) {
			array[i] = ids.get(i);
		}
		mDb.deletePlaylists(array);
		mAdapter.notifyDataSetChanged();
	}

	public void renamePlaylist(long playlistId, String playlistName) {
		// This is the same dialog used for adding, switched to rename mode by its arguments. The
		// id tells it which row to rename, and the old name lets it close without saving when the
		// name is unchanged.
		PlayListAddDialogFragment fragment =
				new PlayListAddDialogFragment();
		
		Bundle args = new Bundle();
		args.putBoolean(PlayListAddDialogFragment.KEY_UPDATE_MODE, true);
		args.putLong(PlayListAddDialogFragment.KEY_PLAYLIST_ID, playlistId);
		args.putString(PlayListAddDialogFragment.KEY_PLAYLIST_NAME, playlistName);
		fragment.setArguments(args);
		
		fragment.show(getActivity().getFragmentManager(), "PlayListAdd");
	}
	
	public void notifyDataChanged () {
        // プレイリスト一覧を取得
		mPlaylists = mDb.selectPlaylists();
		initCheckboxes();
		mAdapter.notifyDataSetChanged();
	}

	public void showAnimation(int timer) {

		final MainActivity activity = (MainActivity)getActivity();
		
		// Runs only while there are no playlists, the fragment is attached to an activity and the
		// static tutorial flag is false.
		if (mPlaylists.size() <= 0 && activity != null && !mTutorialAppeared) {

			Handler handler = new Handler();
			Runnable task = new Runnable() {
				
				@Override
				public void run() {
					
					// The task runs after the delay, by which time the fragment may have lost its
					// views or its activity, so it checks again and gives up quietly.
					if (mFingerImage == null) return;
					if (mCloudImage == null) return;
					if (getActivity() == null) return;

					mFingerImage.setVisibility(View.VISIBLE);
					mCloudImage.setVisibility(View.VISIBLE);
					
					/** アニメーションの実装 **/
					final float leftOffset = 30 * getActivity().getResources().getDisplayMetrics().density / 4;
					int left = mAddButton.getLeft();
					int width = mAddButton.getMeasuredWidth();
					float density = getActivity().getResources().getDisplayMetrics().density; 
					float cloudVerticalOffset = 57 * density;
					float cloudHorizontalOffset = 200 * density / 2;
					float fingerLeft = left + width/2 - leftOffset;
					float buttonTop = mAddButton.getBottom();
					float cloudLeft = left + width/2 - cloudHorizontalOffset;
					if (cloudLeft < 0) cloudLeft = 0;
					float cloudTop = buttonTop + cloudVerticalOffset;

					// Each image is placed 50 px below its target, then slides up to it over 500
					// ms.
					mFingerImage.setX(fingerLeft);
					mFingerImage.setY(buttonTop + 50);
					mFingerImage.animate().x(fingerLeft).y(buttonTop).setDuration(500);
					mCloudImage.setX(cloudLeft);
					mCloudImage.setY(cloudTop + 50);
					mCloudImage.animate().x(cloudLeft).y(cloudTop).setDuration(500);
				}
			};
			
			// 遅延時間を加えて実行
			handler.postDelayed(task, timer);
		}
	}

	/** プレイリスト一覧用のカスタムAdapterクラス **/
	private class KaraokePlayListAdapter extends BaseAdapter implements DragSortListView.DropListener {

		/**
		 * Loaded once per adapter and passed to MusicUtils.getCachedArtwork as the default image
		 * for every row.
		 */
		private BitmapDrawable mDefaultThumbnail;
		
		public KaraokePlayListAdapter(Context context) {
			
			mDefaultThumbnail = (BitmapDrawable)context.getResources().getDrawable(R.drawable.no_artwork);
		}
		
		public void setEditMode(boolean editMode) {
			// Here edit mode only turns dragging on or off; row drawing checks the fragment's
			// mEditMode flag.
			mListView.setDragEnabled(editMode);
		}
		
		@Override
		public int getCount() {
			return mPlaylists == null  ? 0 : mPlaylists.size();
		}

		@Override
		public Object getItem(int position) {
			return mPlaylists == null  ? null : mPlaylists.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are positions, so a row's id changes when rows are dragged or deleted.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			/** convertViewをholderにセット **/
			if (convertView == null || !mEditMode) {
				
				// Reached for every row outside edit mode, and in edit mode only when there is no
				// recycled view. Each new row gets its own holder as its tag.
				LayoutInflater inflater = (LayoutInflater) parent.getContext().
						getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				convertView = inflater.inflate(R.layout.list_item_playlists, parent, false);
				convertView.setTag(new ViewHolder(convertView));
			}

			bindView(convertView, position);

			return convertView;
		}
	
		private void bindView(View convertView, int position) {

			// Writes the title, song count and artwork through the holder, then sets up the check
			// box and the edit controls. The row's tag holds the holder, while the check box's tag
			// holds its position.
			PlayList listItem = (PlayList)getItem(position);
			
			ViewHolder holder = (ViewHolder)convertView.getTag();
			
			/** プレイリストのタイトルを設定 **/
			holder.title.setText(listItem.playlist_title);
			
			/** プレイリストに含まれる曲数を設定 **/
			long num = listItem.songCount;
			// For example, a count of 12 is shown as 12 followed by the song_count_suffix string.
			holder.count.setText(num + getString(R.string.song_count_suffix));
			
			/** 代表曲のアルバムアートを設定 **/
			holder.thumbnail.setImageDrawable(MusicUtils.getCachedArtwork(convertView.getContext(), listItem.albumId, mDefaultThumbnail));
			
			final CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.karaokePlayListcheckBox);
			// The listener looks up the playlist by this tag, because the same check box can be
			// rebound to a different row.
			checkBox.setTag(Integer.valueOf(position));

			final PlayList playlist = (PlayList) mPlaylists.get(position);
			// The box mirrors the playlist's select flag, so checks survive redraws, and that flag
			// is what deletePlayLists reads.
			checkBox.setChecked(playlist.isSelect_flg());
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					mChecked.set(position, isChecked);
					int position = (Integer) buttonView.getTag();
					((PlayList) mPlaylists.get(position)).setSelect_flg(isChecked);
				}
			});
	         
			ImageView grabber = (ImageView) convertView.findViewById(R.id.grabber);
			TextView title = (TextView)convertView.findViewById(R.id.karaoke_playlist_item_title);
			// In edit mode, a tap on the title opens rename for this row's playlist, captured
			// above as a final local.
			if (mEditMode) {
				checkBox.setVisibility(View.VISIBLE);
				grabber.setVisibility(View.VISIBLE);
				title.setClickable(true);
				title.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					    renamePlaylist(playlist.id, playlist.playlist_title);    									
					}
				});
			}
			else {
				checkBox.setVisibility(View.GONE);
				grabber.setVisibility(View.GONE);
				title.setClickable(false);
			}
		}

		@Override
		public void drop(int from, int to) {
			// Example: dropping from 3 to 1 removes the item at 3 and inserts it at 1, shifting
			// the old rows 1 and 2 down by one. The reordered list is then passed to
			// mDb.sortPlaylists.
			if (from != to) {
				PlayList item = (PlayList) mPlaylists.remove(dataPosition(from));
				mPlaylists.add(dataPosition(to), item);
				mDb.sortPlaylists(mPlaylists);
				notifyDataSetChanged();
			}
		}
		
		/**
		 * List positions equal data positions because this adapter has no header or footer.
		 */
		private int dataPosition(int position) {
			// アダプタにHeader/Footerがある場合はここで対応する
			return position;
		}
		
		/** 表示要素内にあるViewのためのホルダ(処理効率化の核心) **/
		private class ViewHolder {
			/** リスト要素毎のImageView用 **/
			public ImageView thumbnail;
			
			/** リスト要素毎のTextView用 **/
			public TextView title;
			
			/** リスト要素毎のTextView用 **/
			public TextView count;
			
			/**
			 * Looks up the three views once per inflated row. The root must be a LinearLayout, or
			 * the cast throws. Its 150 ms layout transition animates the check box and grabber as
			 * they appear and disappear.
			 */
			public ViewHolder(View layout) {
				thumbnail = (ImageView)layout.findViewById(R.id.karaoke_playlist_item_thumbnail_image);
				title = (TextView)layout.findViewById(R.id.karaoke_playlist_item_title);
				count = (TextView)layout.findViewById(R.id.karaoke_playlist_item_count);
				
                LayoutTransition lt = new LayoutTransition();
        	    lt.setDuration(150);
        	    ((LinearLayout)layout).setLayoutTransition(lt);				
			}
		}
	}
	
	/**
	 * Static, so a single flag is shared by every instance of this fragment; showAnimation runs
	 * only while it is false.
	 */
	public static boolean mTutorialAppeared = false;

}
