/*
 * Shows the usage guide. A WebView loads a URL taken from string resources, under an action bar
 * whose up arrow closes the screen. The class also tells BaseActivity where its ad slot is, that
 * the ad is always visible, and which usage-specific ad location id to use.
 */
package jp.welmerex.karaoke.main;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import jp.welmerex.karaoke.R;
import jp.welmerex.karaoke.app.BaseActivity;

public class InformationActivity extends BaseActivity {

	private static final String TAG = InformationActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_information);
		getActionBar().setTitle(getString(R.string.usage_title));
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setDisplayShowHomeEnabled(true);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		WebView webView = (WebView) findViewById(R.id.webview);
		webView.loadUrl(getString(R.string.usage_url));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow just finishes this activity, returning to whichever screen opened it.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public int adAreaId() {
		return R.id.adView;
	}

	/**
	 * Always true, so the ad area shows whatever the orientation or state.
	 */
	@Override
	public boolean adVisible() {
		return true;
	}

	@Override
	public String adLocationId() {
		return getString(R.string.ad_id_usage);
	}
}
