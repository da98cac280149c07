/*
 * Edits go straight into the default preferences, and this activity listens to them. Every change
 * marks the screen dirty, and changes to TTS keys are pushed at once to the application's PreSing
 * engines, so they take effect before anything is saved. Choosing a Flickr album runs as a chain
 * of callbacks: account access, then the album fetch, then a picker dialog whose choice is written
 * back to the preferences. The map screen goes onto the fragment back stack, and both the back key
 * and the home arrow pop it before they finish the activity.
 */
package jp.welmerex.karaoke.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.widget.Toast;

import com.valvotia.sdk.android.presing.IPreSingTts;
import com.valvotia.sdk.android.presing.PreSing;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.welmerex.karaoke.R;
import jp.welmerex.karaoke.app.KaraokeApplication;
import jp.welmerex.karaoke.db.PetitKaraDb;
import jp.welmerex.karaoke.db.SlideshowParams;
import jp.welmerex.sdk.slideshow.SpSlideshowUtils;
import jp.welmerex.sdk.socialphoto.SpSocialAccount;
import jp.welmerex.sdk.socialphoto.SpSocialAccountStore;
import jp.welmerex.sdk.socialphoto.SpSocialAccountStoreFinishAccessListener;
import jp.welmerex.sdk.socialphoto.SpSocialAccountType;
import jp.welmerex.sdk.socialphoto.SpSocialError;
import jp.welmerex.sdk.socialphoto.SpSocialRequest;
import jp.welmerex.sdk.socialphoto.model.SpSocialAlbum;

/**
 * Settings: general, PreSing/TTS and slideshow settings. The slideshow settings of "SlideshowId"
 * (-1 for all songs, else a song's media id) are loaded from the database into the default
 * preferences, edited there, and saved back when the screen closes after a change; it then ends
 * with RESULT_OK.
 */
public class PetitPrefActivity extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Extra read in onCreate; without it the id falls back to PetitKaraDb.SLIDESHOW_MASTER_ID.
	 */
	public static final String EXTRA_SLIDESHOW_ID = "SlideshowId";
	public static final String EXTRA_CALLED_ON_PLAYER = "CALLED_ON_PLAYER";
	/**
	 * Boolean extra; when true the settings list keeps only the slideshow part and drops the
	 * general and about groups.
	 */
	public static final String EXTRA_CALLED_ON_SONGINFO = "CALLED_ON_SONGINFO";
	/**
	 * Account type identifier looked up in the social account store when a Flickr album is chosen.
	 */
	private static final String FLICKR = "Flickr";
	private static final String KEY_FLICKR_ALBUM = SlideshowParams.PREF_FLICKR_ALBUM_ID;

	/** The store keeps its listener weakly, so the one in use is held here. */
	private static SpSocialAccountStoreFinishAccessListener sAccessListener;

	private PetitKaraDb mDb;
	private SharedPreferences mPrefs;
	/**
	 * Row whose slideshow params are loaded in onCreate and written back in finish.
	 */
	private long mSlideshowId;
	/**
	 * Set by any preference change or by setChildDirty; finish saves to the database only when it
	 * is true.
	 */
	private boolean mDirty;

	/** Reads values stored as strings (list preferences) as numbers, or the default. */
	public static class StringPreferences {
		private final SharedPreferences mPrefs;

		public StringPreferences(SharedPreferences prefs) {
			mPrefs = prefs;
		}

		public int getInt(String key, int defValue) {
			try {
				// A missing key makes getString return null, and Integer.parseInt(null) throws
				// NumberFormatException, so it lands on the default; ClassCastException covers a
				// key stored as a non-string type.
				return Integer.parseInt(mPrefs.getString(key, null));
			} catch (NumberFormatException | ClassCastException e) {
				return defValue;
			}
		}

		public float getFloat(String key, float defValue) {
			try {
				// Unlike the int and long parsers, Float.parseFloat(null) throws
				// NullPointerException, which is why that is caught here as well.
				return Float.parseFloat(mPrefs.getString(key, null));
			} catch (NumberFormatException | NullPointerException | ClassCastException e) {
				return defValue;
			}
		}

		public long getLong(String key, long defValue) {
			try {
				// As in getInt, a missing key (parseLong of null) or a non-string value returns
				// defValue.
				return Long.parseLong(mPrefs.getString(key, null));
			} catch (NumberFormatException | ClassCastException e) {
				return defValue;
			}
		}
	}

	public static void setDefaultValues(Context context) {
		// Writes the defaults declared in the general and PreSing preference XML without
		// overwriting values already present.
		PreferenceManager.setDefaultValues(context, R.xml.user_preference, false);
		PreferenceManager.setDefaultValues(context, R.xml.presing_preference, false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		mSlideshowId = getIntent().getLongExtra(EXTRA_SLIDESHOW_ID, PetitKaraDb.SLIDESHOW_MASTER_ID);
		mDb = new PetitKaraDb(this);
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Only on first creation. After a recreate the preferences already hold the user's unsaved
		// edits and the fragment manager restores the fragment, so reloading from the database
		// would discard those edits.
		if (savedInstanceState == null) {
			mDb.getSlideshowParams(mSlideshowId, true).putPrefs(mPrefs);
			getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
		}
		// Registered only after the load, so the writes made by putPrefs are not counted as user
		// changes.
		mPrefs.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onDestroy() {
		mPrefs.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	/** A child screen (the map) changed a setting. */
	public void setChildDirty(boolean dirty) {
		// Overwrites the flag rather than adding to it, so passing false also clears changes made
		// on this screen.
		mDirty = dirty;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// Any key marks the screen dirty, so even a general or TTS change makes finish rewrite the
		// slideshow params.
		mDirty = true;
		KaraokeApplication app = (KaraokeApplication) getApplication();
		// A change of engine choice is handed to the application's setDefaultTts.
		if (key.equals("tts_japanese") || key.equals("tts_default")) {
			app.setDefaultTts();
		} else if (key.startsWith("tts_j_") || key.startsWith("tts_d_") || key.equals("tts_pan")) {
			// tts_d_ keys tune the default engine (null locale), while tts_j_ keys and tts_pan
			// tune the Japanese one, so a pan change is applied to the Japanese engine only.
			Locale locale = key.startsWith("tts_d_") ? null : Locale.JAPANESE;
			String prefix = locale == null ? "tts_d_" : "tts_j_";
			IPreSingTts tts = app.getPreSing().getPreSingTts(locale);
			// Every setting of that engine is reapplied, not just the changed key. Volume is the
			// percentage times the PreSing volume: tts_j_volume 80 with PRESING_VOLUME 0.5 gives
			// 0.8 × 0.5 = 0.4.
			tts.setVolume(prefs.getInt(prefix + "volume", 100) / 100.0f * prefs.getFloat("PRESING_VOLUME", 1.0f));
			// Stored in tenths: the default -4 gives a pan of -0.4.
			tts.setPan(prefs.getInt("tts_pan", -4) / 10.0f);
			// Percentages become factors: rate 120 gives 1.2, adjust limit 150 gives 1.5 and pitch
			// 100 gives 1.0; the offset below is passed unscaled.
			tts.setSpeechRate(prefs.getInt(prefix + "rate", 120) / 100.0f);
			tts.setAdjustRateLimit(prefs.getInt(prefix + "adjust_rate_limit", 150) / 100.0f);
			tts.setPitch(prefs.getInt(prefix + "pitch", 100) / 100.0f);
			tts.setSpeechOffset(prefs.getInt(prefix + "offset", 1600));
			app.updateTtsSpeechRate(locale);
		} else if (key.equals("presing_auto_adjust")) {
			// Enabled when the key is absent.
			app.getPreSing().setAutoAdjustEnabled(prefs.getBoolean(key, true));
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home arrow takes the same path as the back key, so it leaves the map screen before
		// it leaves the activity.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// A back stack entry exists only while the map screen is shown; popping it returns to the
		// settings list and restores the activity's title.
		if (getFragmentManager().getBackStackEntryCount() > 0) {
			getFragmentManager().popBackStack();
			getActionBar().setTitle(getTitle());
		} else {
			finish();
		}
	}

	@Override
	public void finish() {
		// Both back and home end here, so this is where edits are saved; without changes no result
		// is set.
		if (mDirty) {
			mDb.updateSlideshowParams(mSlideshowId, new SlideshowParams(mPrefs));
			setResult(RESULT_OK);
		}
		super.finish();
	}

	/** The settings list; on a song's screen, only its slideshow settings. */
	public static class SettingsFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// The fragment must be hosted by PetitPrefActivity, because its mPrefs and Flickr
			// methods are used below.
			final PetitPrefActivity activity = (PetitPrefActivity) getActivity();
			addPreferencesFromResource(R.xml.user_preference);
			// On a song's info screen the general and about groups are removed. Otherwise the
			// PREF_USE_OWN_PARAM switch is removed from the slideshow group and the PreSing
			// settings are appended.
			if (activity.getIntent().getBooleanExtra(EXTRA_CALLED_ON_SONGINFO, false)) {
				getPreferenceScreen().removePreference(findPreference("general"));
				getPreferenceScreen().removePreference(findPreference("about"));
			} else {
				((android.preference.PreferenceGroup) findPreference("slideshow")).removePreference(findPreference(SlideshowParams.PREF_USE_OWN_PARAM));
				addPreferencesFromResource(R.xml.presing_preference);
				// The installed engine names serve as both the labels and the stored values of
				// both engine lists.
				List<String> engines = ((KaraokeApplication) activity.getApplication()).getPreSing().getTtsNames();
				for (String key : new String[] {"tts_japanese", "tts_default"}) {
					setChoices((ListPreference) findPreference(key), engines, engines);
				}
				findPreference("licenses").setOnPreferenceClickListener(preference -> {
					startActivity(new Intent(activity, LicensesActivity.class));
					return true;
				});
			}
			// Parallel label and value lists for the local album choice. The first entry stands
			// for all albums, followed by the albums of internal storage and then external
			// storage. Ids are stored as strings because list preference values are strings.
			List<String> names = new ArrayList<String>();
			List<String> ids = new ArrayList<String>();
			names.add("すべて");
			ids.add(String.valueOf(SlideshowParams.ALL_LOCAL_ALBUMS_ID));
			for (android.net.Uri source : new android.net.Uri[] {MediaStore.Images.Media.INTERNAL_CONTENT_URI, MediaStore.Images.Media.EXTERNAL_CONTENT_URI}) {
				for (Bundle album : SpSlideshowUtils.fetchAlbums(activity, source)) {
					names.add(album.getString(SpSlideshowUtils.PARAM_ALBUM_TITLE));
					ids.add(String.valueOf(album.getLong(SpSlideshowUtils.PARAM_ALBUM_ID)));
				}
			}
			setChoices((ListPreference) findPreference(SlideshowParams.PREF_LOCAL_ALBUM_ID), names, ids);
			final Preference flickrAlbum = findPreference(KEY_FLICKR_ALBUM);
			// Shows the stored album name, or nothing when none has been chosen yet.
			flickrAlbum.setSummary(activity.mPrefs.getString(SlideshowParams.PREF_FLICKR_ALBUM_NAME, ""));
			flickrAlbum.setOnPreferenceClickListener(preference -> {
				activity.chooseFlickrAlbum(flickrAlbum);
				return true;
			});
			// Replaces the list with the map screen and puts it on the back stack, so back returns
			// here.
			findPreference("PREF_SS_SORT_GEO").setOnPreferenceClickListener(preference -> {
				activity.getFragmentManager().beginTransaction()
						.replace(android.R.id.content, new PetitMapFragment()).addToBackStack(null).commit();
				return true;
			});
		}

		private static void setChoices(ListPreference preference, List<String> names, List<String> values) {
			// Names and values pair by index, so both lists must have the same length.
			preference.setEntries(names.toArray(new CharSequence[names.size()]));
			preference.setEntryValues(values.toArray(new CharSequence[values.size()]));
		}
	}

	/** Signs in to Flickr if needed, then lets the user pick one of the account's albums (or all). */
	private void chooseFlickrAlbum(final Preference preference) {
		final SpSocialAccountStore store = SpSocialAccountStore.getInstance();
		final SpSocialAccountType type = store.getAccountTypeWithAccountTypeIdentifier(FLICKR);
		// Replacing the static field releases the listener from any earlier request.
		sAccessListener = (accountStore, identifier, granted, error) -> {
			// Denied access or a closing activity ends the chain with a toast, before any album
			// request is made.
			if (!granted || isFinishing()) {
				Toast.makeText(this, "Flickr にログインできませんでした", Toast.LENGTH_SHORT).show();
				return;
			}
			SpSocialAccount account = accountStore.getAccountWithAccountType(type);
			SpSocialRequest.fetchAlbums(account, (albums, fetchError) -> {
				// Any error other than SpSocialErrorOK, or a closing activity, stops here before
				// the dialog.
				if (fetchError != SpSocialError.SpSocialErrorOK || isFinishing()) {
					Toast.makeText(this, "Flickr のアルバムを取得できませんでした", Toast.LENGTH_SHORT).show();
					return;
				}
				showFlickrAlbums(preference, albums);
			});
		};
		// Registered before the request, so the listener is in place when access finishes.
		store.registeAccountStoreFinishAccessListener(sAccessListener);
		store.requestAccessToAccount(this, type);
	}

	private void showFlickrAlbums(final Preference preference, final List<SpSocialAlbum> albums) {
		// One slot more than the albums: index 0 is the all-albums choice, and index i + 1 holds
		// album i.
		final String[] names = new String[albums.size() + 1];
		names[0] = SlideshowParams.PREF_ONLINE_ALBUM_NAME_DEF;
		for (int i = 0; i < albums.size(); i++) {
			names[i + 1] = albums.get(i).getTitle();
		}
		new AlertDialog.Builder(this).setTitle(preference.getTitle()).setItems(names, (dialog, which) -> {
			// Index 0 stores ALL_ONLINE_ALBUMS_ID, and any other index stores the album at which -
			// 1; with 3 albums, which = 2 picks albums.get(1). The write reaches
			// onSharedPreferenceChanged and so marks the screen dirty.
			mPrefs.edit()
					.putString(SlideshowParams.PREF_FLICKR_ALBUM_ID, which == 0 ? SlideshowParams.ALL_ONLINE_ALBUMS_ID : albums.get(which - 1).getAlbumID())
					.putString(SlideshowParams.PREF_FLICKR_ALBUM_NAME, names[which])
					.apply();
			// The summary is set by hand because the album name is kept under a different key from
			// this preference's own.
			preference.setSummary(names[which]);
		}).show();
	}
}
