/*
 * Shows the details of one media item in a dialog sized relative to the screen, loading the song
 * for mMediaId from the inherited mDb and filling in artwork, duration, title and artist, an
 * optional second title block and the karaoke-track label. Three rows react to taps: the lyrics
 * and karaoke rows open a follow-up dialog carrying "MEDIA_ID" and close this one, while the
 * slideshow row starts PetitPrefActivity for a result. A RESULT_OK reply for that request calls
 * notifySongInfoUpdate. The window size is applied in onActivityCreated, and the back-key handler
 * is attached in onResume.
 */
package jp.welmerex.karaoke.songinfo;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.welmerex.karaoke.R;
import jp.welmerex.karaoke.db.Model;
import jp.welmerex.karaoke.db.Song;
import jp.welmerex.karaoke.main.PetitPrefActivity;
import jp.welmerex.karaoke.utility.MusicUtils;

public class SongInfoDialogFragment extends SongInfoBaseDialogFragment {
	private static final String TAG = "SongInfoDialogFragment";
	/**
	 * Joins two values with a slash, so artist "A" and album "B" give "A / B"; it is used for both
	 * the main and the second artist lines.
	 */
	private final String ARTIST_FORMAT = "%s / %s";
	/**
	 * The default label for song_karaoke_artist; it stays in place unless a karaoke track row is
	 * found in MediaStore, in which case USE_KARAOKE_TRACK replaces it.
	 */
	private final String USE_VOCAL_CANCEL = "ボーカルキャンセルを使用";
	private final String USE_KARAOKE_TRACK = "カラオケトラックを使用";

	/**
	 * Both rows are kept as fields and get their click listeners in onCreateView.
	 */
	LinearLayout lyrics_layout;
	LinearLayout karaoke_layout;


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Dialog dialog = (Dialog) getDialog();

		Window window = dialog.getWindow();
		WindowManager.LayoutParams layout = window.getAttributes();

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// The window takes 90% of the screen width and 80% of its height, truncated by the int
		// cast; a 1080x1920 screen gives 972x1536.
		int width = (int)(metrics.widthPixels * 0.9);
		int height = (int)(metrics.heightPixels * 0.8);

		layout.width = width;
		layout.height = height;
		// The changed params take effect only once they are written back to the window.
		window.setAttributes(layout);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);

		// Lets the back key and outside touches cancel the dialog.
		setCancelable(true);
		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Style must be set in onCreate, before onCreateDialog builds the dialog, for the missing
		// title bar to apply.
		setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View v = inflater.inflate(R.layout.dialog_fragment_song_detail, null);

		Resources r = v.getContext().getResources();
		Drawable defaultArtwork = r.getDrawable(R.drawable.no_artwork);

		// The song stays null when mDb is null or selectSong finds nothing; the artwork and text
		// views then keep their layout defaults.
		Song song = null;
		if(mDb != null) {
			song = mDb.selectSong(mMediaId);
		}

		ImageView artwork = (ImageView)v.findViewById(R.id.song_detail_artwork_image);
		if(song != null) {
			// The no_artwork drawable is cast to BitmapDrawable and passed as the fallback for
			// getCachedArtwork.
			Drawable artworkDrawable = MusicUtils.getCachedArtwork(v.getContext(), song.albumId, (BitmapDrawable)defaultArtwork);
			artwork.setImageDrawable(artworkDrawable);
		}

		lyrics_layout = (LinearLayout) v.findViewById(R.id.lyrics_layout);
		lyrics_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				LyricsMenuDialogFragment dialog = new LyricsMenuDialogFragment();
				Bundle args = new Bundle();
				args.putLong("MEDIA_ID", mMediaId);
				dialog.setArguments(args);
				dialog.show(getFragmentManager(), "LyricsMenu");
				// This dialog is dismissed right after the new one is shown, so the lyrics menu
				// replaces it rather than stacking on top of it.
				dismiss();
			}
		});

		karaoke_layout = (LinearLayout) v.findViewById(R.id.karaoke_layout);
		karaoke_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				KaraokeSearchDialogFragment dialog = new KaraokeSearchDialogFragment();
				Bundle args = new Bundle();
				args.putLong("MEDIA_ID", mMediaId);
				dialog.setArguments(args);
				dialog.show(getFragmentManager(), "KaraokeTrack");
				dismiss();
			}
		});

		View slideshowLayout = v.findViewById(R.id.slideshow_layout);
		slideshowLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Unlike the other two rows, this one leaves the dialog open. Starting the
				// activity from the fragment routes the reply to this fragment's onActivityResult,
				// which checks for the same request code 305.
				Intent i = new Intent(getActivity(), PetitPrefActivity.class);
				i.putExtra("CALLED_ON_PLAYER", true);
				i.putExtra("CALLED_ON_SONGINFO", true);
				i.putExtra("SlideshowId", mMediaId);
				startActivityForResult(i, 305);
			}

		});

		TextView duration = (TextView) v.findViewById(R.id.duration);

		TextView song_title = (TextView) v.findViewById(R.id.song_title);
		TextView song_artist = (TextView) v.findViewById(R.id.song_artist);

		TextView song_title2 = (TextView) v.findViewById(R.id.song_title2);
		TextView song_artist2 = (TextView) v.findViewById(R.id.song_artist2);

		TextView song_karaoke_title = (TextView) v.findViewById(R.id.song_karaoke_title);
		TextView song_karaoke_artist = (TextView) v.findViewById(R.id.song_karaoke_artist);

		if (song != null) {
			// A non-empty lyricsId marks custom lyrics, and a karaoke_media_id of -1 means no
			// karaoke track is linked.
			boolean custom_lyrics = song.lyricsId.length() > 0;
			boolean karaoke_track = song.karaoke_media_id != -1;

			// Duration is in milliseconds: 245300 ms gives 245 s, which is shown as 4:05.
			int min = (int) (song.duration / 1000 / 60);
			int sec = (int) ((song.duration / 1000) % 60);
			duration.setText(String.format("%d:%02d", min, sec));

			song_title.setText(song.title);
			song_artist.setText(String.format(ARTIST_FORMAT, song.artist, song.albumTitle));

			// The second title and artist lines are only filled for custom lyrics; otherwise they
			// keep their layout text.
			if(custom_lyrics) {
				song_title2.setText(song.plTitle);
				song_artist2.setText(String.format(ARTIST_FORMAT, song.plArtist, song.plAlbum));
			}

			// The labels are reset to the vocal-cancel state first, so that state remains if there
			// is no track or the MediaStore lookup returns no row.
			song_karaoke_title.setText("");
			song_karaoke_artist.setText(USE_VOCAL_CANCEL);
			if (karaoke_track) {
				Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				final String MEDIA_STORE_ARG =
		            		MediaStore.Audio.Media._ID + "=?";

				String [] args = {
		            		String.valueOf(song.karaoke_media_id)};

		        // The MediaStore audio table is looked up by _ID, so at most one row matches, and
		        // column 1 of Model.SONG_COLUMNS is read as the karaoke title.
		        Cursor c = v.getContext()
                        .getContentResolver().query(
                        uri, Model.SONG_COLUMNS,
                        MEDIA_STORE_ARG, args, "title_key");
				if (c.getCount() > 0) {
					c.moveToFirst();
					String karaoke_title = c.getString(1);
					song_karaoke_title.setText(karaoke_title);
					song_karaoke_artist.setText(USE_KARAOKE_TRACK);
				}
				// The cursor is closed whether or not a row was found.
				c.close();
			}
		}

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The dialog exists by onResume. Back dismisses the dialog and consumes the event, while
		// every other key returns false so default handling runs.
		getDialog().setOnKeyListener(new Dialog.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					dismiss();
		            return true;
		        }
		        return false;
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the slideshow request with RESULT_OK triggers an update; a cancelled result is
		// ignored.
		if (requestCode == 305) {
			if (resultCode == Activity.RESULT_OK) {
				notifySongInfoUpdate(2);
			}
		}
	}
}
