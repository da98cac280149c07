/*
 * Hosts the ranking screens: a list fragment placed at startup, and a detail fragment pushed over
 * it when an item is picked, with the item's fields passed as arguments. The home button pops the
 * detail off the back stack, or finishes the activity when only the list is left. The activity
 * also supplies the ad settings its base class asks for. It loads artwork from URLs in the
 * background for its fragments, showing a default picture until each download succeeds.
 */
package jp.welmerex.karaoke.main;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import jp.welmerex.karaoke.R;
import jp.welmerex.karaoke.app.BaseActivity;

public class RankingActivity extends BaseActivity 
	implements RankingListFragment.OnItemSelectedListener {

	public static final String KEY_LYRICSID = "lyrics_id";
	public static final String KEY_TITLE = "title";
	public static final String KEY_ARTIST = "artist";
	public static final String KEY_ALBUM = "album";
	public static final String KEY_THUMBNAIL_URL = "thumbnail_url";
	public static final String KEY_AFFILIATE_URL = "affiliate_url";

	private static final String TAG_RANKING_LIST = "ranking_list";
	private static final String TAG_RANKING_DETAIL = "ranking_detail";

	private static final String FORMAT_LONG_DATE = "yyyy-MM-dd";

	public static final String ERR_LYRICS_NOT_FOUND = "歌詞が見つかりませんでした";

	/**
	 * Ad hooks for BaseActivity: where the ad goes, which ad id to use, and that ads are always
	 * shown on this screen.
	 */
	@Override
    public int adAreaId() {
    	return R.id.adView;
    }
	
	@Override
    public String adLocationId() {
    	return getString(R.string.ad_id_ranking);
    }
	
	@Override
	public boolean adVisible() {
		return true;
	}

	@Override
    public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
		
    	// Ads are re-enabled after each configuration change.
    	setAdEnable(adVisible());
	}
	

	private Drawable mDefaultArtwork;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ActionBar bar = getActionBar();
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setDisplayShowTitleEnabled(true);
		bar.setIcon(R.drawable.ic_launcher);
		
		setContentView(R.layout.activity_ranking);
		
		// After recreation, the FragmentManager restores the list fragment itself, so adding it
		// again would stack a second copy.
		if (savedInstanceState == null) {
			FragmentManager fm = getFragmentManager();
			RankingListFragment fragment = new RankingListFragment();
			
			FragmentTransaction ft = fm.beginTransaction();
			ft.replace(R.id.ranking_root, fragment, TAG_RANKING_LIST);
			ft.commit();
		}
		
		// Decoded once and shown as the placeholder by every LoadArtworkTask.
		Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.albumart_mp_unknown_list);
		mDefaultArtwork = new BitmapDrawable(getResources(), bm);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case android.R.id.home:
			FragmentManager fm = getFragmentManager();
			// With a detail open the back stack has an entry, so home returns to the list;
			// otherwise it leaves the screen.
			if (fm.getBackStackEntryCount() > 0) {
				fm.popBackStack();
			}
			else {
				finish();
			}
			return true;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onItemSelected(String id, String title, String artist, String album, String thumbnailUrl, String affiliateUrl) {
		
		FragmentManager fm = getFragmentManager();
		Fragment fragment  = new RankingDetailFragment();
		Bundle args = new Bundle();
		args.putString(KEY_LYRICSID, id);
		args.putString(KEY_TITLE, title);
		args.putString(KEY_ARTIST, artist);
		args.putString(KEY_ALBUM, album);
		args.putString(KEY_THUMBNAIL_URL, thumbnailUrl);
		args.putString(KEY_AFFILIATE_URL, affiliateUrl);
		fragment.setArguments(args);
		
		FragmentTransaction ft = fm.beginTransaction();
		// The detail is added and the list is only hidden, not replaced, so popping the back stack
		// shows the same list view again.
		ft.add(R.id.ranking_root, fragment, TAG_RANKING_DETAIL);
		ft.hide(fm.findFragmentByTag(TAG_RANKING_LIST));
		ft.addToBackStack(TAG_RANKING_DETAIL);
		ft.commit();
	}
	
	public void setBarTitle(String title) {
		
		ActionBar bar = getActionBar();
		
		if (bar != null) {
			bar.setTitle(title);
		}
	}
		
	/** 年月日表記へ変換 **/
	public static String getDateString(Calendar date) {
		
		// A null date gives an empty string; otherwise the result is year-month-day with dashes,
		// formatted in the default locale and time zone.
		if (date == null) return "";
		
		String result = "";
		SimpleDateFormat sdf = new SimpleDateFormat(FORMAT_LONG_DATE);
		result = sdf.format(date.getTime());
		return result;
	}

	public void loadArtworkAsync(ImageView iv, String url) {
		new LoadArtworkTask(iv).execute(url);
	}
	
	private class LoadArtworkTask extends AsyncTask<String, Integer, Drawable> {

		private ImageView mImageView;
		
		public LoadArtworkTask(ImageView iv) {
			mImageView = iv;
			// The placeholder appears at once, before the download starts, so a reused ImageView
			// does not keep showing its old image while loading.
			mImageView.setImageDrawable(mDefaultArtwork);
		}

		@Override
		protected void onPreExecute() {

			// すでに動作中の同クラスのタスクを停止させる
			LoadArtworkTask existWorker = (LoadArtworkTask)mImageView.getTag();
			if (existWorker != null) {
				existWorker.cancel(false);
			}
			mImageView.setTag(this);
		}
 
		@Override
		protected Drawable doInBackground(String... params) {
			Drawable d = null;

			// An empty URL, or a cancel before the request starts, returns null and leaves the
			// placeholder.
			if (params[0].equals("")) return null;
	        
	        if (isCancelled()) return null;
			
			InputStream in = null;
			try {
				in = new URL(params[0]).openStream(); 
				d = Drawable.createFromStream(in, "webimg");    
			}catch(Exception e){
				Log.d("LoadArtworkTask", e.toString());
			}finally{
				if (in != null) {
					try {
						in.close();
					}catch(Exception e){
						Log.d("LoadArtworkTask", e.toString());
					}
				}
			}

			return d;
		}
 
		@Override
		protected void onPostExecute(Drawable result) {
			// On null, the placeholder stays and the tag still points at this task.
			if (result != null) {
				mImageView.setImageDrawable(result);
				mImageView.setTag(null);
			}
		}
	}
}
