/*
 * Holds the child views of one search-result list row and fills them from different sources.
 * inflate creates the row and stores an SpSongResultItem as its tag, and the static bind helpers
 * read that tag back to fill the row from an SpSong or an SpMediaTrack, or to show it as a "read
 * more" row. For SpSong rows, the poster's icon is downloaded on an AsyncTask and set when it
 * finishes. A later bind on the same row cancels the earlier download.
 */
package jp.welmerex.karaoke.songinfo;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;

import jp.welmerex.karaoke.R;
import jp.welmerex.sdk.ValvotiaUtils;
import jp.welmerex.sdk.SpSong;
import jp.welmerex.sdk.karaoke.SpMediaTrack;

public class SpSongResultItem {
    /**
     * The running icon download for this row, kept so a recycled row can cancel it before starting
     * a new one.
     */
    protected AsyncTask<Void, Integer, Boolean> thumAsyncTask;


	public static final View inflate(Context context){
		View become = View.inflate(context, R.layout.list_item_lyrics_result_list, null);
		// The tag caches the looked-up child views, so rebinding a recycled row needs no
		// findViewById calls.
		become.setTag(new SpSongResultItem(become));

		return become;
	}

	public static final void bind(View view, SpSong song){
		// Requires a view made by inflate; a view with any other tag fails the cast.
		SpSongResultItem tag = (SpSongResultItem)view.getTag();
		tag.bindView(song);
	}

	public static final void bindAsReadMore(View view){
		SpSongResultItem tag = (SpSongResultItem)view.getTag();
		tag.bindViewAsReadMore();
	}

	public static final void bindByTrack(View view, SpMediaTrack track){
		SpSongResultItem tag = (SpSongResultItem)view.getTag();
		tag.bindViewByMediaTrack(track);
	}

    private View root;

    //複数個使うものはこれで使い回す
    private TextView titleView;
    private TextView artistView;
    private TextView albumView;
    private TextView durationView;
    private TextView postedView;
    private ImageView iconView;

    public SpSongResultItem(View root){
        this.root = root;
        titleView = (TextView)root.findViewById(R.id.result_song_title);
        artistView = (TextView)root.findViewById(R.id.result_song_artist);
        albumView = (TextView)root.findViewById(R.id.result_song_album);
        durationView = (TextView)root.findViewById(R.id.result_song_duration);
        postedView = (TextView)root.findViewById(R.id.result_song_posted);
        iconView = (ImageView)root.findViewById(R.id.result_song_posted_icon);
    }
    public void bindView(final SpSong song)
    {
        titleView.setText(song.getTitle());
        artistView.setText(song.getArtist());
        albumView.setText(song.getAlbum());
        postedView.setText(song.getPostUserName());

        // The duration is in milliseconds: 61500 ms gives 61 s, shown as 1:01.
        int min = (int)(song.getDuration() / 1000 / 60);
        int sec = (int)((song.getDuration() / 1000) %60);
        durationView.setText(String.format("%d:%02d", min, sec));

        // Visibility is restored because bindViewAsReadMore may have hidden these views on a
        // recycled row.
        artistView.setVisibility(View.VISIBLE);
        albumView.setVisibility(View.VISIBLE);
        durationView.setVisibility(View.VISIBLE);
        postedView.setVisibility(View.VISIBLE);
        iconView.setVisibility(View.VISIBLE);

        loadIcon(song);
    }

    protected void loadIcon(final SpSong song)
    {
    	final SpSongResultItem item = this;
    	// A cancelled AsyncTask calls onCancelled instead of onPostExecute, so an old download
    	// cannot set its icon on a row now showing another song.
    	if (thumAsyncTask != null) {
    		thumAsyncTask.cancel(true);
    	}
    	thumAsyncTask = new AsyncTask<Void, Integer, Boolean>() {
            // Written on the background thread and read in onPostExecute on the UI thread after
            // doInBackground returns.
            Drawable drawable = null;

            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    // The user id from ValvotiaUtils picks the photo file.
                    String url =
                    		"http://lyrics.example/images/user/photo/photo_"
                            + ValvotiaUtils.getPostUserId(song) + ".jpg";
                   Log.d("bindView", url);
                   InputStream istream = new URL(url).openStream();
                   // The stream is closed in finally even when decoding throws.
                   try {
                       drawable = Drawable.createFromStream(istream, "webimg");
                   } finally {
                       istream.close();
                   }
               } catch (Exception e) {
                   Log.d("bindView", e.toString());
               }

               return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
               Log.i("loadThumnail", "onPostExecute");
               item.iconView.setImageDrawable(drawable);
            }
        };
        thumAsyncTask.execute();
    }

	/**
	 * Fills the title, artist, album and duration from the track; the posted text and the icon
	 * image are not set here.
	 */
	public void bindViewByMediaTrack(SpMediaTrack track){
        titleView.setText(track.getTitle());
        artistView.setText(track.getArtist());
        albumView.setText(track.getAlbum());

        int min = (int)(track.getDuration() / 1000 / 60);
        int sec = (int)((track.getDuration() / 1000) %60);
        durationView.setText(String.format("%d:%02d", min, sec));

        artistView.setVisibility(View.VISIBLE);
        albumView.setVisibility(View.VISIBLE);
        durationView.setVisibility(View.VISIBLE);
        postedView.setVisibility(View.VISIBLE);
        iconView.setVisibility(View.VISIBLE);
	}

	public void bindViewAsReadMore(){
        titleView.setText(R.string.read_more);
        artistView.setVisibility(View.GONE);
        albumView.setVisibility(View.GONE);
        durationView.setVisibility(View.GONE);
        postedView.setVisibility(View.GONE);
        // The icon uses INVISIBLE so its space stays reserved, while the text views use GONE and
        // collapse.
        iconView.setVisibility(View.INVISIBLE);
	}

}
