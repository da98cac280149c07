/*
 * Hosts the recording list fragment and gives its rows two kinds of album artwork: a default
 * drawable decoded once in onCreate, and background artwork loads for each row's image view. The
 * fragment reaches both through getActivity(), so getDefaultArtwork returns null until onCreate
 * has finished. Up and back presses first ask the fragment to leave edit mode, so the activity
 * closes only when the list is not being edited.
 */
package jp.welmerex.karaoke.main;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ImageView;

import jp.welmerex.karaoke.R;
import jp.welmerex.karaoke.app.BaseActivity;
import jp.welmerex.karaoke.utility.MusicUtils;

public class RecordingActivity extends BaseActivity {
    private final static String TAG_RECORDING_LIST = "recordinging_list";
    private final static String RECORDING_TITLE = "録音一覧";

    /**
     * Decoded at the end of onCreate and passed as the fallback to every cached-artwork lookup.
     */
    private BitmapDrawable mDefaultArtwork;

    public BitmapDrawable getDefaultArtwork() {
        return mDefaultArtwork;
    }

    public void loadArtworkAsync(ImageView imageView, long albumId) {
        new LoadArtworkTask(imageView).execute(albumId);
    }

    /**
     * The image view's tag holds the task currently loading into it. A recycled row view then
     * stops only its own earlier load.
     */
    private class LoadArtworkTask extends AsyncTask<Long, Integer, Drawable> {
        private ImageView mImageView;

        public LoadArtworkTask(ImageView imageView) {
            mImageView = imageView;
        }

        @Override
        protected void onPreExecute() {
            // Cancelling the previous task stops its onPostExecute from running, since AsyncTask
            // calls onCancelled instead. An older, slower load therefore cannot overwrite newer
            // artwork.
            LoadArtworkTask oldTask = (LoadArtworkTask) mImageView.getTag();
            if (oldTask != null) {
                oldTask.cancel(false);
            }
            mImageView.setTag(this);
        }

        @Override
        protected Drawable doInBackground(Long... id) {
            // An albumId of -1 skips the lookup, and the view keeps whatever image it already
            // shows.
            if (id[0] == -1 || isCancelled()) {
                return null;
            }

            try {
                return MusicUtils.getCachedArtwork(RecordingActivity.this, id[0], mDefaultArtwork);
            } catch (Exception e) {
                Log.d("RecordingActivity#LoadArtworkTask", e.toString());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Drawable result) {
            if (result != null) {
                mImageView.setImageDrawable(result);
                // The tag is cleared only after a successful load. After a null result the tag
                // still points at this finished task, and cancelling it later has no effect.
                mImageView.setTag(null);
            }
        }
    }


    @Override
    public String adLocationId() {
        return getString(R.string.ad_id_recording);
    }

    @Override
    public int adAreaId() {
        return R.id.adView;
    }

    @Override
    public boolean adVisible() {
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setAdEnable(adVisible());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getActionBar();
        actionBar.setTitle(RECORDING_TITLE);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setIcon(R.drawable.ic_launcher);

        setContentView(R.layout.activity_recording);

        // On recreation the fragment manager restores the fragment itself. Adding it again would
        // stack a second list.
        if (savedInstanceState == null) {
            FragmentManager manager = getFragmentManager();
            Fragment fragment = new RecordingListFragment();

            FragmentTransaction transaction = manager.beginTransaction();
            transaction.replace(R.id.recording_root, fragment, TAG_RECORDING_LIST);
            transaction.commit();
        }

        Resources res = getResources();
        Bitmap bmp = BitmapFactory.decodeResource(res, R.drawable.albumart_mp_unknown_list);
        mDefaultArtwork = new BitmapDrawable(getResources(), bmp);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
        case android.R.id.home:
            // Returns true even when canFinish only left edit mode, so the press is consumed and
            // the activity stays open.
            if (canFinish()) {
                finish();
            }
            result = true;
            break;
        default:
            result = super.onOptionsItemSelected(item);
            break;
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        if (canFinish()) {
            super.onBackPressed();
        }
    }

    private boolean canFinish() {
        FragmentManager manager = getFragmentManager();
        RecordingListFragment fragment = (RecordingListFragment) manager.findFragmentById(R.id.recording_root);
        // The first press in edit mode only turns editing off. A second press finishes the
        // activity.
        if (fragment != null && fragment.isEditing()) {
            fragment.setEditing(false);
            return false;
        }
        return true;
    }
}
