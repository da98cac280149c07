/*
 * Base class for the dialogs that link lyrics, songs or movies to a media item. It takes the media
 * id from the fragment arguments and the database from the hosting PlayerActivity, and reports
 * changes to the host through OnSongInfoUpdateListener. Subclasses call notifySongInfoUpdate after
 * changing data and backToSongDetail to replace themselves with the detail dialog.
 */
package jp.welmerex.karaoke.songinfo;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import jp.welmerex.karaoke.db.PetitKaraDb;
import jp.welmerex.karaoke.musicplayer.PlayerActivity;

/**
 * 歌詞関連付け、楽曲関連付け、ムービー関連付けの基底クラス
 */
public class SongInfoBaseDialogFragment extends DialogFragment {
    private static final String TAG = "SongInfoBaseDialogFragment";

    // 歌詞関連付け
    public static final int TYPE_LYRICS = 0;
    // 楽曲関連付け
    public static final int TYPE_KARAOKE = 1;
    // ムービー関連付け
    public static final int TYPE_SLIDESHOW = 2;

    // パラメータkey：MediaID
    public static final String ARG_MEDIA_ID = "MEDIA_ID";
    
    /**
     * Distinct request codes let each subclass's onActivityResult tell which picker returned.
     */
    protected static final int REQ_CODE_FOR_MUSICPICKER = 303;
    protected static final int REQ_CODE_FOR_LYRICSPICKER = 304;
    protected static final int REQ_CODE_FOR_SLIDESHOW = 305;
    
    protected long mMediaId;
    protected PetitKaraDb mDb;

    // リターンコールに対するインターフェース
    private OnSongInfoUpdateListener mListener;

    // 歌詞関連付け/楽曲関連付け/スライドショー更新通知用のリスナーインターフェース
    public interface OnSongInfoUpdateListener {
        void onSongInfoUpdate(long mediaId, int type);
    }
    
    @Override
    public void onAttach(Activity activity) {
        // The host activity must implement OnSongInfoUpdateListener; otherwise attaching fails
        // with a ClassCastException naming the activity.
        super.onAttach(activity);

        try {
            mListener = (OnSongInfoUpdateListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnSongInfoUpdateListener");
        }
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        
        // Assumes the host is a PlayerActivity; subclasses must call this method before touching
        // mDb or mMediaId.
        mDb = ((PlayerActivity)getActivity()).getPetitKaraDb();
        
        // MediaIDを保持しておく
        Bundle args = getArguments();
        // Without arguments, mMediaId keeps its current value, which is 0 on a new instance; a
        // missing key also reads as 0.
        if (args != null) {
            mMediaId = args.getLong(ARG_MEDIA_ID);
        }

        return super.onCreateDialog(savedInstanceState);
    }
    
    protected void notifySongInfoUpdate(int type) {
        // Does nothing if no listener was attached.
        if (mListener != null) { 
            mListener.onSongInfoUpdate(mMediaId, type);
        }
    }

    protected void backToSongDetail() {
        // Shows the detail dialog for the same media id before dismissing this one.
        SongInfoDialogFragment dialog = new SongInfoDialogFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_MEDIA_ID, this.mMediaId);
        dialog.setArguments(args);
        dialog.show(getFragmentManager(), "SongDetail");
        this.dismiss();
    }

}
