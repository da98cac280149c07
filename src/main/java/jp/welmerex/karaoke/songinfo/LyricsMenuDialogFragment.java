/*
 * Menu dialog for a song's lyrics binding that offers two actions: open LyricsSearchDialogFragment
 * for the same MEDIA_ID and close, or clear the lyrics_id and lyrics_type columns, notify with
 * code 0, show a toast and go back to the song details. A back-key release replaces this dialog
 * with a new SongInfoDialogFragment. The window is sized to a fraction of the screen once the
 * activity exists.
 */
package jp.welmerex.karaoke.songinfo;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import jp.welmerex.karaoke.R;

public class LyricsMenuDialogFragment extends SongInfoBaseDialogFragment {
    private static final String TAG = LyricsMenuDialogFragment.class.getSimpleName();
    private static final String MSG_LYRICS_DELETED = "歌詞の結びつきを削除しました。";

    Button button_bind_lyrics;
    Button button_delete_lyrics_bind;
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Dialog dialog = getDialog();
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // 90% of width and 80% of height, truncated; e.g. 720x1280 gives 648x1024.
        int dialogWidth = (int) (displayMetrics.widthPixels * 0.9);
        int dialogHeight = (int) (displayMetrics.heightPixels * 0.8);
        params.width = dialogWidth;
        params.height = dialogHeight;
        dialog.getWindow().setAttributes(params);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Cancelling is enabled, but the key listener installed in onResume consumes the Back
        // release before it can cancel.
        setCancelable(true);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int mStyle = STYLE_NO_TITLE;
        setStyle(mStyle, android.R.style.Theme_Holo_Light_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base view is discarded; the layout is inflated with no parent, so only its own
        // content is returned.
        super.onCreateView(inflater, container, savedInstanceState);
        View menuView = getActivity().getLayoutInflater().inflate(R.layout.dialog_fragment_lyrics_manage_menu, null);

        button_bind_lyrics = (Button) menuView.findViewById(R.id.button_bind_lyrics);
        button_bind_lyrics.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                // The search dialog is shown, carrying the same MEDIA_ID, before this menu
                // dismisses itself.
                LyricsSearchDialogFragment dialog = new LyricsSearchDialogFragment();
                Bundle args = new Bundle();
                args.putLong("MEDIA_ID", mMediaId);
                dialog.setArguments(args);
                dialog.show(getFragmentManager(), "LyricsSearch");
                dismiss();
            }
        });

        button_delete_lyrics_bind = (Button) menuView.findViewById(R.id.button_delete_bind_lyrics);
        button_delete_lyrics_bind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both columns are set to an empty string, then listeners are notified with code 0
                // before the toast and the return to song details.
                mDb.updateSongByColumn(mMediaId, "lyrics_id", "");
                mDb.updateSongByColumn(mMediaId, "lyrics_type", "");
                notifySongInfoUpdate(0);
                Toast.makeText(getActivity(), MSG_LYRICS_DELETED, Toast.LENGTH_LONG).show();
                backToSongDetail();
            }
        });

        return menuView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Installed on every resume, so the dialog current at that time gets the listener; only
        // the key release is consumed.
        getDialog().setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    // Instead of calling backToSongDetail, builds a new SongInfoDialogFragment for
                    // the same MEDIA_ID, shows it and then dismisses this menu.
                    SongInfoDialogFragment dialog2 = new SongInfoDialogFragment();
                    Bundle args = new Bundle();
                    args.putLong("MEDIA_ID", mMediaId);
                    dialog2.setArguments(args);
                    dialog2.show(getFragmentManager(), "SongDetail");
                    dismiss();
                    return true;
                }
                return false;
            }
        });
    }
}
