/*
 * Lets the user pair a song with a karaoke track: it loads the song row for mMediaId, finds its
 * audio file in MediaStore, runs an asynchronous karaoke-track search through SpMediaPlayUtility
 * and lists the results. Choosing a result, picking one through MusicPickerActivity (request 303)
 * or pressing delete writes karaoke_id to the database, sends notifySongInfoUpdate(1) and closes
 * the dialog. A spinner is shown while searching and closed by the search callback, or at once
 * when there is no file to search.
 */
package jp.welmerex.karaoke.songinfo;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

import jp.welmerex.karaoke.R;
import jp.welmerex.karaoke.db.Model;
import jp.welmerex.karaoke.db.Song;
import jp.welmerex.karaoke.musicpicker.MusicPickerActivity;
import jp.welmerex.sdk.karaoke.SpMediaError;
import jp.welmerex.sdk.karaoke.SpMediaPlayUtility;
import jp.welmerex.sdk.karaoke.SpMediaTrack;

import pub.devrel.easypermissions.EasyPermissions;

public class KaraokeSearchDialogFragment extends SongInfoBaseDialogFragment implements AdapterView.OnItemClickListener {

	private static final String TAG = KaraokeSearchDialogFragment.class.getSimpleName();

	private Song song;
	private ListView listView;
	private ProgressDialog loadingDialog;
	private LyricListAdapter adapter;
	private ArrayList<SpMediaTrack> trackList;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Dialog dialog = getDialog();
		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		// Sizes the window to 90% of screen width and 80% of height, truncated; e.g. 1080x1920
		// gives 972x1536.
		int dialogWidth = (int) (displayMetrics.widthPixels * 0.9);
		int dialogHeight = (int) (displayMetrics.heightPixels * 0.8);
		params.width = dialogWidth;
		params.height = dialogHeight;
		dialog.getWindow().setAttributes(params);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.setOnKeyListener(new Dialog.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
				// Only the key release is consumed; the press returns false.
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
					backToSongDetail();
					return true;
				}
				return false;
			}
		});
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View contentView = getActivity().getLayoutInflater().inflate(R.layout.dialog_fragment_lyric_connect, null);
		return contentView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// With no database the song stays null, and load only shows the empty text.
		if (mDb != null) {
			song = mDb.selectSong(mMediaId);
		}
		listView = (ListView) view.findViewById(R.id.list);
		listView.setOnItemClickListener(this);
		adapter = new LyricListAdapter();
		listView.setAdapter(adapter);
		
		view.findViewById(R.id.karaoke_delete_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The id -1 clears the pairing; updateKaraokeId always returns true, so the toast
				// and return always follow.
				if (updateKaraokeId(-1)) {
					Toast.makeText(getActivity(), KARAOKE_PAIRING_REMOVED_MESSAGE, Toast.LENGTH_LONG).show();
					backToSongDetail();
				}
			}
		});
		view.findViewById(R.id.karaoke_pick_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), MusicPickerActivity.class);
				intent.putExtra("SINGLE_SELECTION", true);
				// The request code 303 is what onActivityResult matches on.
				startActivityForResult(intent, 303);
			}
		});
		load(view.getContext());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 303 && resultCode == Activity.RESULT_OK && data.hasExtra("MEDIA_ID_LIST")) {
			long[] mediaIds = data.getLongArrayExtra("MEDIA_ID_LIST");
			// Only the first picked id is used, even if several come back.
			if (mediaIds != null && mediaIds.length > 0) {
				if (updateKaraokeId(mediaIds[0])) {
					Toast.makeText(getActivity(), KARAOKE_PAIRING_CHANGED_MESSAGE, Toast.LENGTH_SHORT).show();
					backToSongDetail();
				}
			}
		}
	}

	private void load(Context context) {
		if ( song == null ) {
			if ( getView()!=null) getView().findViewById(R.id.empty_text).setVisibility(View.VISIBLE);
			return;
		}			
		String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE};
		// Without storage read permission the host activity is finished instead of querying.
		if ( !EasyPermissions.hasPermissions(getActivity(), PERMISSIONS) ) {
			getActivity().finish();
			return;
		}
		showLodingDialog();
		// Looks up the song's audio row by media_id; column 6 of Model.SONG_COLUMNS is read as the
		// file path handed to the search.
		Cursor curFile = context.getContentResolver()
				.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, Model.SONG_COLUMNS,
						MediaStore.Audio.Media._ID + "=?", new String[] { String.valueOf(song.media_id) },
						MediaStore.Audio.Media.DEFAULT_SORT_ORDER);
		if ( curFile != null && curFile.getCount() > 0 ) {
			curFile.moveToFirst();
			String mediaPath = curFile.getString(6);
			SpMediaPlayUtility utility = new SpMediaPlayUtility();
			SpMediaTrack track = new SpMediaTrack();
			track.initWithFile(mediaPath, context);
			utility.setListner(new SpMediaPlayUtility.Listner() {
				@Override
				public void onSearchKaraokeMediaTracksFinished(ArrayList<SpMediaTrack> arrayList, boolean retry, SpMediaError error) {
					closeLoading();
					if ( arrayList.size() > 0 ) {
						trackList = arrayList;
						adapter.notifyDataSetChanged();
					} else {
						if (getView() != null)
							getView().findViewById(R.id.empty_text).setVisibility(View.VISIBLE);
					}
				}
			});
			utility.searchKaraokeMediaTracksForMediaTrack(track, getActivity());
		} 
		else {
			closeLoading();
			if ( getView()!=null) getView().findViewById(R.id.empty_text).setVisibility(View.VISIBLE);
		}
		// The cursor is closed whether or not a search started; the path has already been copied
		// out of it.
		if ( curFile != null ) curFile.close();
	}

	private void showLodingDialog() {
		// Dismisses any earlier spinner first, so only one is held in loadingDialog.
		closeLoading();
		loadingDialog = new ProgressDialog(getActivity());
		loadingDialog.setMessage(KARAOKE_PAIRING_SEARCHING_MESSAGE);
		loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		loadingDialog.show();
	}

	private void closeLoading() {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			// Errors from dismiss are ignored, and the field is cleared in every case.
			try { loadingDialog.dismiss(); }
			catch(Exception e) {} 
		}
		loadingDialog = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int mStyle = STYLE_NO_TITLE;
		setStyle(mStyle, android.R.style.Theme_Holo_Light_Dialog);
	}

	@Override
	public void onResume() {
		super.onResume();
		InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// The returned value is discarded.
		mgr.isAcceptingText();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
		// The position indexes trackList directly, matching the adapter's item order.
		String mediaPath = trackList.get(position).getPath();
		Cursor curFile = parent.getContext().getContentResolver()
				.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, Model.SONG_COLUMNS,
						MediaStore.Audio.Media.DATA + "=?", new String[] { mediaPath },
						MediaStore.Audio.Media.DEFAULT_SORT_ORDER);
		// If no MediaStore row has this path, nothing is written.
		if ( curFile==null || curFile.getCount()==0 ) { if ( curFile != null ) curFile.close(); return; }
		curFile.moveToFirst();
		// Writes the picked row's id, then updateKaraokeId writes the same value again and
		// notifies listeners.
		mDb.updateSongByColumn(mMediaId, "karaoke_id", curFile.getLong(0));
		if (updateKaraokeId(curFile.getLong(0))) {
			Toast.makeText(getActivity(), KARAOKE_PAIRING_CHANGED_MESSAGE, Toast.LENGTH_LONG).show();
			// This path uses dismiss, not backToSongDetail.
			dismiss();
		}
		curFile.close();
	}

	private class LyricListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// trackList is null until a search returns results, so the list starts empty.
			return (trackList == null) ? 0 : trackList.size();
		}

		@Override
		public Object getItem(int position) {
			return trackList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Reuses a recycled row view when given one and inflates only when none exists.
				convertView = SpSongResultItem.inflate(parent.getContext());
			}
			SpSongResultItem.bindByTrack(convertView, (SpMediaTrack) getItem(position));
			return convertView;
		}
	}

	/**
	 * Stores the id in the song's karaoke_id column, notifies with code 1 and returns true in
	 * every case.
	 */
	private boolean updateKaraokeId(long karaokeId) {
		mDb.updateSongByColumn(mMediaId, "karaoke_id", karaokeId);
		notifySongInfoUpdate(1);
		return true;
	}

	/**
	 * User-facing text for the toasts and the progress dialog.
	 */
	private final String KARAOKE_PAIRING_ALERT_TITLE = "メッセージ";
	private final String KARAOKE_PAIRING_REMOVED_MESSAGE = "カラオケ曲との関連付けを削除しました。";
	private final String KARAOKE_PAIRING_CHANGED_MESSAGE = "カラオケ曲を変更しました。";
	private final String KARAOKE_PAIRING_SEARCHING_MESSAGE = "カラオケ曲を検索しています…";		
	@SuppressWarnings("unused")
	private final String KARAOKE_PAIRING_CHANGED_TO_MESSAGE_TEMP = "「%s」をカラオケ曲に設定しました。";
}
