/*
 * Shows the lyrics search form for one media item, prefilled with the stored artist and title, and
 * starts LyricsPickerActivity with the filled fields as its query. The search button is rewired
 * after the dialog shows, so pressing it keeps the form open while the picker runs. When the
 * picker returns a song, onActivityResult stores it against mMediaId, notifies the host activity
 * with TYPE_LYRICS and switches to the song detail dialog. Cancel and the back key reopen
 * LyricsMenuDialogFragment instead. mMediaId and mDb come from the base class's onCreateDialog.
 */
package jp.welmerex.karaoke.songinfo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.Locale;

import jp.welmerex.karaoke.R;
import jp.welmerex.karaoke.db.Song;

public class LyricsSearchDialogFragment extends SongInfoBaseDialogFragment implements AdapterView.OnItemClickListener {

    private final static String TAG = SongInfoDialogFragment.class.getSimpleName();
    EditText eTextArtist;
    EditText eTextTitle;
    EditText eTextAlbum;
    EditText eTextWriter;
    EditText eTextComposer;
    EditText eTextFreeword;
    Button button_search;
    Button button_cancel;
    EditText eTextJancd;
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Holo_Light_Dialog);
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // The base call must run first because it loads mDb and mMediaId, which the lookup below
        // relies on; the dialog it returns is discarded in favour of the AlertDialog built here.
        super.onCreateDialog(savedInstanceState);

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("\u6b4c\u8a5e\u691c\u7d22");
        // No listener is given here; the real click handler is attached in onShow.
        builder.setPositiveButton("\u691c\u7d22", null);
        builder.setNegativeButton("\u30ad\u30e3\u30f3\u30bb\u30eb", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                backToManageMenu();
            }
        });

        // Without a database or a stored song, the fields start empty.
        Song song = null;
        if(mDb != null) {
            song = mDb.selectSong(this.mMediaId);
        }

        final LayoutInflater inflater = getActivity().getLayoutInflater();
        final View layout = inflater.inflate(R.layout.dialog_fragment_lyrics_search, null);
        eTextArtist = (EditText) layout.findViewById(R.id.editArtist);
        eTextTitle = (EditText) layout.findViewById(R.id.editTitle);
        eTextAlbum = (EditText) layout.findViewById(R.id.editAlbum);
        eTextWriter = (EditText) layout.findViewById(R.id.editWriter);
        eTextComposer = (EditText) layout.findViewById(R.id.editComposer);
        eTextFreeword = (EditText) layout.findViewById(R.id.editFreeword);
        eTextJancd = (EditText) layout.findViewById(R.id.editJancd);

        if (song != null) {
            eTextArtist.setText(song.artist);
            eTextTitle.setText(song.title);
        }

        builder.setView((layout));
        
        final AlertDialog dialog = builder.create();
        
        // Resize mode lets the form shrink when the soft keyboard opens, so the lower fields stay
        // reachable.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // 検索ボタンで自動的に閉じないようにする
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // getButton is called once the dialog is shown, when the button exists; replacing
                // its click listener bypasses the builder's handling, so goSearch runs and the
                // dialog is not dismissed.
                Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goSearch();
                    }
                });
            }
        });
        
        // 戻るボタンを押したときの処理
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            
            @Override
            public boolean onKey(DialogInterface dialogInterface, int i, android.view.KeyEvent keyEvent) {
                // Only the key release is handled; returning true stops the dialog's own back
                // handling from also cancelling it, so the menu is shown instead.
                if ((i==KeyEvent.KEYCODE_BACK)&&(keyEvent.getAction()==KeyEvent.ACTION_UP)) {
                    backToManageMenu();
                    return true;
                }
                return false;
            }
        });

        dialog.setCancelable(true);

        return dialog;
    }
    
    /**
     * Opens the lyrics menu for the same media id, then dismisses this dialog.
     */
    private void backToManageMenu() {
        LyricsMenuDialogFragment dialog = new LyricsMenuDialogFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_MEDIA_ID, this.mMediaId);
        dialog.setArguments(args);
        dialog.show(getFragmentManager(), "LyricsMenu");
        this.dismiss();
    }
    
    private void goSearch() {
        // Only non-empty fields are added, so an empty form sends an empty bundle, and
        // LyricsPickerActivity adds its own paging keys to it.
        final Bundle query = new Bundle();

        if(eTextArtist.getText().toString().length() != 0) {
            query.putString("key_artist", eTextArtist.getText().toString());
        }
        if(eTextTitle.getText().toString().length() != 0){
            query.putString("key_title", eTextTitle.getText().toString());
        }
        if(eTextAlbum.getText().toString().length() != 0){
            query.putString("key_album", eTextAlbum.getText().toString());
        }
        if(eTextWriter.getText().toString().length() != 0){
            query.putString("key_writer", eTextWriter.getText().toString());
        }
        if(eTextComposer.getText().toString().length() != 0){
            query.putString("key_composer", eTextComposer.getText().toString());
        }
        if(eTextFreeword.getText().toString().length() != 0){
        	query.putString("key_freeword", eTextFreeword.getText().toString());
        }
        if(eTextJancd.getText().toString().length() != 0){
        	query.putString("key_jancode", eTextJancd.getText().toString());
        }

        Intent intent = new Intent(getActivity(), LyricsPickerActivity.class);
        intent.putExtra(LyricsPickerActivity.INTENT_KEY_MEDIA_ID, this.mMediaId);
        intent.putExtra(LyricsPickerActivity.INTENT_KEY_QUERY, query);
        if(mDb != null) {
            Song song = mDb.selectSong(this.mMediaId);
            if (song != null) {
                // Duration is in milliseconds: 245000 gives 245 s, so minute 4 and second 5,
                // formatted as 4:05.
                int minute = (song.duration / 1000) / 60;
                int second = (song.duration / 1000 % 60);
                intent.putExtra(LyricsPickerActivity.INTENT_KEY_DURATION, String.format(Locale.getDefault(), "%d:%02d", minute, second));
            }
        }
        // Started from the fragment so that the result comes back to this fragment's
        // onActivityResult under REQ_CODE_FOR_LYRICSPICKER.
        startActivityForResult(intent, REQ_CODE_FOR_LYRICSPICKER);
    }

    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Coming back without RESULT_OK or without a song changes nothing, and the search form
        // stays open.
        if (requestCode == REQ_CODE_FOR_LYRICSPICKER && resultCode == Activity.RESULT_OK && data != null) {
            final Song song = (Song) data.getSerializableExtra(LyricsPickerActivity.INTENT_KEY_SONG);
            if (song != null) {
                if (mDb != null) {
                    // Without mDb the update is skipped, but the listener, the toast and the
                    // return to the detail dialog still happen.
                    mDb.updateSongInfoWithLyricsInfo(this.mMediaId, song, -System.currentTimeMillis());
                }
                notifySongInfoUpdate(TYPE_LYRICS);
                Toast.makeText(getActivity(), "\u6b4c\u8a5e\u306e\u95a2\u9023\u4ed8\u3051\u3092\u5909\u66f4\u3057\u307e\u3057\u305f\u3002", Toast.LENGTH_LONG).show();
                backToSongDetail();
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        
        InputMethodManager inputMethodManager=(InputMethodManager)getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.isAcceptingText();
    }
    
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // getDialog is available here because onCreateDialog has already run; the window is then
        // stretched to match the parent in both directions.
        super.onActivityCreated(savedInstanceState);
        
        // 全画面にする
        final WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        getDialog().getWindow().setAttributes(params);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }
}
