/*
 * Base activity for screens that carry a banner ad in a view with id adView. Subclasses supply the
 * ad location and whether the ad should show. On each resume the view is looked up, an ad is
 * requested, and visibility is decided. Pause, resume and destroy are then forwarded to the ad
 * view. Screens whose layout has no adView work unchanged, because every ad step checks for null
 * first.
 */
package jp.welmerex.karaoke.app;

import android.app.Activity;
import android.content.res.Configuration;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.WindowManager;

import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import jp.welmerex.karaoke.R;

public abstract class BaseActivity extends Activity {
    protected PublisherAdView mAdView = null;

	@Override
    protected void onResume() {
        super.onResume();
        // setupAd runs on every resume, so a fresh ad request is made each time the activity
        // returns to the front. A null location hides the view and also forces setAdEnable(false).
        String location = adLocationId();
        setupAd(location);
        setAdEnable(adVisible() && location != null);
        if (mAdView != null) {
            mAdView.resume();
        }
    }

    @Override
	protected void onPause() {
    	super.onPause();
        if (mAdView != null) {
            mAdView.pause();
        }
    }

    @Override
    protected void onDestroy() {
    	super.onDestroy();
        if (mAdView != null) {
            mAdView.destroy();
        }
    }

    public abstract String adLocationId();
    public abstract int adAreaId();
    public abstract boolean adVisible();

    public void setupAd(String location) {
        mAdView = (PublisherAdView)findViewById(R.id.adView);
        if (mAdView != null) {
            if (location == null) {
                // This GONE is temporary when location is non-null, because setAdEnable right
                // after it decides the final visibility.
                mAdView.setVisibility(View.GONE);
            } else {
                mAdView.setVisibility(View.VISIBLE);
                ViewCompat.setLayerType(mAdView, ViewCompat.LAYER_TYPE_SOFTWARE, null);
                PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();
                mAdView.loadAd(adRequest);
            }
        }
    }

    /**
     * Chooses the final visibility of the ad. When enabled, it shows on large screens in any
     * orientation and on smaller screens only in portrait; a phone in landscape hides the ad even
     * when enabled.
     */
    public void setAdEnable(boolean enable) {
        if (mAdView != null) {
            if (enable) {
                Configuration config = getResources().getConfiguration();
                if (isTablet() || config.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    mAdView.setVisibility(View.VISIBLE);
                } else {
                    mAdView.setVisibility(View.GONE);
                }
            } else {
                mAdView.setVisibility(View.GONE);
            }
        }
    }

    public void keepScreenOn(boolean keep) {
        if (keep) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    private boolean isTablet() {
        // Keeps only the size bits of screenLayout. LARGE and XLARGE pass the check, while SMALL
        // and NORMAL do not.
        final int screenLayout = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return (screenLayout >= Configuration.SCREENLAYOUT_SIZE_LARGE);
    }

}
