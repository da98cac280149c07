/*
 * Shows the open-source licenses page bundled in the app's assets, inside a WebView scaled to fit
 * the screen width. The up arrow finishes the activity. It extends plain Activity instead of
 * BaseActivity, so it defines no ad hooks.
 */
package jp.welmerex.karaoke.main;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import jp.welmerex.karaoke.R;

public class LicensesActivity extends Activity {

	private static final String GOOGLE_MAPS_TITLE = "Google Maps Android API v2";
	private static final String SCRIPT = "javascript:var list=document.getElementsByTagName('ul')[0];"
			+ "var listItem=document.createElement('li');"
			+ "listItem.innerHTML='%s';"
			+ "var preItem=document.createElement('pre');"
			+ "preItem.style.wordBreak='keep-all';"
			+ "preItem.style.wordWrap='break-word';"
			+ "preItem.style.whiteSpace='pre-wrap';"
			+ "preItem.innerHTML='%s';"
			+ "list.appendChild(listItem);"
			+ "list.appendChild(preItem);";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_licenses);
		getActionBar().setTitle("オープンソースライセンス");
		getActionBar().setDisplayHomeAsUpEnabled(true);

		WebView webView = (WebView) findViewById(R.id.webview);
		// With a wide viewport and overview mode, the page lays out at its own viewport width and
		// then zooms out so the whole width fits on screen.
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.loadUrl("file:///android_asset/licenses.html");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up navigation closes this screen instead of starting a parent activity.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
