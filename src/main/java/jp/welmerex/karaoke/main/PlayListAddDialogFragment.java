/*
 * Shows a dialog for naming a playlist, used either to create one or to rename one, depending on
 * its arguments. onCreateDialog reads the mode, id and current name from the arguments.
 * onCreateView then fills the text field and wires the buttons, and a text watcher keeps Save
 * disabled while the field is empty. Saving rejects a name the database reports as already used. A
 * new name is handed to the activity's music picker, while a rename is written to the database and
 * the playlists screen is refreshed.
 */
package jp.welmerex.karaoke.main;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import jp.welmerex.karaoke.R;
import jp.welmerex.karaoke.db.PetitKaraDb;
import jp.welmerex.karaoke.utility.SimpleDialog;

public class PlayListAddDialogFragment extends DialogFragment {
	
	private EditText mPlaylistNameText;
	private Button buttonSave;
	private Button buttonCancel;
	private PetitKaraDb mDb;
	private boolean mUpdateMode;
	private long mPlaylistId;
	private String mPlaylistName;

	public static final String KEY_UPDATE_MODE = "UPDATE_MODE";
	public static final String KEY_PLAYLIST_ID = "PLAYLIST_ID";
	public static final String KEY_PLAYLIST_NAME = "PLAYLIST_NAME";
	
	/** プレイリスト名のEditViewにTextChangedListenerをset **/
	private TextWatcher mTextWatcher = new TextWatcher() {

		/** 変更前のテキストの情報 **/
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		/** 変更中のテキストの情報 **/
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		/** 変更後のテキストの情報 **/
		@Override
		public void afterTextChanged(Editable s) {
		// テキストが変更されたら保存ボタンの有効/無効を設定する。
		buttonSave.setEnabled(s.length() > 0);
		}
		};
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// DialogFragment builds its dialog before it calls onCreateView, so these fields are
		// already set when the view code reads mUpdateMode. Without arguments the fields keep
		// their defaults, which means create mode.
		Dialog dialog = super.onCreateDialog(savedInstanceState);

		final Bundle arg = getArguments();
		if (arg != null) {
			mUpdateMode = arg.getBoolean(KEY_UPDATE_MODE, false);
			mPlaylistId = arg.getLong(KEY_PLAYLIST_ID, -1);
			mPlaylistName = arg.getString(KEY_PLAYLIST_NAME, "");
		}
		
        return dialog;
    }

	/** フラグメント表示時レイアウト処理 **/
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	
		View v = inflater.inflate(R.layout.dialog_playlist_title_set, null);
			
		mDb = ((MainActivity)getActivity()).getPetitKaraDb();
			
		/** プレイリスト名をセット **/
		mPlaylistNameText = (EditText) v.findViewById(R.id.editText_Playlist_Title);
		mPlaylistNameText.addTextChangedListener(mTextWatcher);
		
		buttonSave = (Button) v.findViewById(R.id.playListSetTitle_Save);
		buttonSave.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				String playlistName = mPlaylistNameText.getText().toString();

				// An unchanged name in rename mode closes the dialog without touching the
				// database, so it never reaches the duplicate-name check below.
				if (mUpdateMode && playlistName.equals(mPlaylistName)) {
					dismiss();
					return;							
				}
				
				/** すでに同じプレイリスト名が存在する場合は、メッセージを表示 **/
				if(mDb.isPlaylistNameExist(mPlaylistNameText.getText().toString())){					
					SimpleDialog.showSimpleOkDialog(
							getActivity(),
							getString(R.string.message), 
							getString(R.string.listname_already_used), 
							null);
					// Returns without dismissing, so the user can edit the name and try again.
					return;
				}
				
				if (mUpdateMode) {
					/** プレイリスト名の変更 **/
					mDb.renamePlaylist(mPlaylistId, playlistName);
					// Only the playlists screen is refreshed; if any other fragment is current,
					// nothing is redrawn here.
					Fragment current = ((MainActivity)getActivity()).getCurrentFragment();
					if (current != null) {
						if (current instanceof PlayListsFragment) {
							((PlayListsFragment)current).notifyDataChanged();
						}
					}
				}
				else {
					/** 曲選択画面を表示 **/
					((MainActivity)getActivity()).
						showMusicPicker(-1, playlistName);
				}
				
				dismiss();
			}
		});
		
		buttonCancel = (Button) v.findViewById(R.id.playListSetTitle_Cancel);
		buttonCancel.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		//テキストのセット
		if (mUpdateMode) {
			// setText fires the text watcher, so Save starts enabled only when the name is
			// non-empty. This must run after buttonSave is assigned, because the watcher uses it.
			mPlaylistNameText.setText(mPlaylistName);
			mPlaylistNameText.setSelection(mPlaylistName.length());
		}
		else {
			/** 新しいプレイリスト名を生成してセット **/
			String playlistName = mDb.getNewPlaylistName();
			mPlaylistNameText.setText(playlistName);
			mPlaylistNameText.setSelection(playlistName.length());
		}
		
		return v;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	    // setStyle has to run here, before the dialog is built in onCreateDialog, for the no-title
	    // style and the theme to apply.
	    setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
	}	
	
	public static final String TAG = "PlayListAddDialogFragment";
}
