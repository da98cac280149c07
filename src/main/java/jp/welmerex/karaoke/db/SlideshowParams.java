/*
 * Holds slideshow settings and moves them between SharedPreferences, a saved-state Bundle and the
 * slideshow SDK. getPrefs loads every field, reading some keys as strings through
 * PetitPrefActivity.StringPreferences and others as native ints, longs or booleans. putPrefs
 * writes each key back with the same type, so the two methods must change together. applyModeTo,
 * applyTo(controller) and applyTo(item) convert millisecond fields to seconds and turn the stored
 * int fields back into SDK enums by ordinal. AlbumInfo tracks which local or online album supplies
 * the slides, and it can be saved to and restored from a Bundle.
 */
package jp.welmerex.karaoke.db;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.util.Log;

import java.util.Arrays;

import jp.welmerex.karaoke.main.PetitPrefActivity;
import jp.welmerex.sdk.slideshow.SpSlideshowItem;
import jp.welmerex.sdk.slideshow.SpSlideshowPlayerConstants.SpSlideEffectType;
import jp.welmerex.sdk.slideshow.SpSlideshowPlayerConstants.SpSlideMode;
import jp.welmerex.sdk.slideshow.SpSlideshowPlayerConstants.SpSlideScalingMode;
import jp.welmerex.sdk.slideshow.SpSlideshowPlayerConstants.SpSlideSourceType;
import jp.welmerex.sdk.slideshow.SpSlideshowPlayerConstants.SpSlideSubEffectType;
import jp.welmerex.sdk.slideshow.SpSlideshowPlayerConstants.SpSlideTransitionType;
import jp.welmerex.sdk.slideshow.SpSlideshowPlayerController;

public class SlideshowParams {
	/**
	 * Divisor that turns millisecond fields into seconds as doubles; 8000 ms becomes 8.0.
	 */
	private static final double MILLIS = 1e3;

	static final String TAG = "SlideshowParams";

	public static final String PREF_USE_OWN_PARAM = "PREF_SS_USE_OWN_PARAM";
	public static final String PREF_USE_SLIDESHOW = "PREF_SS_USE_SLIDESHOW";

	// slideshow mode
	public static final String PREF_SORT_ORDER = "PREF_SS_SORT_ORDER";

	/**
	 * PREF_SORT_DATE_TYPE picks the date source (0, 1 or 2) in applyModeTo and applyTo.
	 * PREF_SORT_DATE_VALUE is a millisecond time stored as a long and used by type 2.
	 */
	public static final String PREF_SORT_DATE_TYPE = "PREF_SS_SORT_DATE_TYPE";
	public static final String PREF_SORT_DATE_VALUE = "PREF_SS_SORT_DATE_VALUE";

	public static final String PREF_SORT_GEO_LATITUDE = "PREF_SS_SORT_GEO_LATITUDE";
	/**
	 * Default geotag coordinates; the stored values are read and written as strings.
	 */
	public static final float PREF_SORT_GEO_LATITUDE_DEF = 35.684155f;
	public static final String PREF_SORT_GEO_LONGTITUDE = "PREF_SS_SORT_GEO_LONGTITUDE";
	public static final float PREF_SORT_GEO_LONGTITUDE_DEF = 139.73668f;

	// slideshow duration
	public static final String PREF_SLIDE_INTERVAL = "PREF_SS_SLIDE_INTERVAL";
	/**
	 * Milliseconds, stored as a native int; the default gives 8.0 seconds per slide.
	 */
	public static final int PREF_SLIDE_INTERVAL_DEF = 8000;

	// slideshow effect
	public static final String PREF_SLIDE_EFFECT = "PREF_SS_SLIDE_EFFECT";
	/**
	 * Enum defaults are stored as ordinals, so reordering an SDK enum changes what stored values
	 * mean.
	 */
	public static final int PREF_SLIDE_EFFECT_DEF = SpSlideSubEffectType.SpSlideSubEffectTypeRandom
			.ordinal();

	public static final String PREF_IMAGE_FILTER = "PREF_SS_IMAGE_FILTER";
	public static final int PREF_IMAGE_FILTER_DEF = SpSlideEffectType.SpSlideEffectTypeNone
			.ordinal();

	public static final String PREF_IMAGE_MARGIN = "PREF_SS_IMAGE_MARGIN";
	public static final int PREF_IMAGE_MARGIN_DEF = SpSlideScalingMode.SpSlideScalingModeAspectFit
			.ordinal();

	public static final String PREF_TRANSITION_TYPE = "PREF_SS_TRANSITION_TYPE";
	public static final int PREF_TRANSITION_TYPE_DEF = SpSlideTransitionType.SpSlideTransitionTypeFade
			.ordinal();

	public static final String PREF_TRANSITION_TIME = "PREF_SS_TRANSITION_TIME";
	/**
	 * Milliseconds, stored as a native int; the default gives a 1.0 second transition.
	 */
	public static final int PREF_TRANSITION_TIME_DEF = 1000;

	// album
	public static final String PREF_FETCH_SOURCE_LOCAL = "PREF_SS_FETCH_SOURCE_LOCAL";
	public static final String PREF_FETCH_SOURCE_ONLINE = "PREF_SS_FETCH_SOURCE_ONLINE";
	
	public static final String PREF_FETCH_FROM_PICASA = "PREF_SS_FETCH_SOURCE_ONLINE_PICASA";
	public static final String PREF_FETCH_FROM_FLICKR = "PREF_SS_FETCH_SOURCE_ONLINE_FLICKR";

	/**
	 * Ordinals index the per-source arrays in AlbumInfo: PICASA is 0 and FLICKR is 1.
	 */
	public static enum OnlineSource {
		PICASA, FLICKR,
	}

	public static final String PREF_LOCAL_ALBUM_ID = "PREF_SS_LOCAL_ALBUM_ID";

	/**
	 * Local album id that getPrefs uses when none is stored.
	 */
	public static final long ALL_LOCAL_ALBUMS_ID = 0;
	/**
	 * Id that getPrefs puts in the FLICKR slot when none is stored.
	 */
	public static final String ALL_ONLINE_ALBUMS_ID = "";
	
	public static final int PICASA_INDEX = OnlineSource.PICASA.ordinal();
	public static final String PREF_PICASA_ALBUM_ID = "PREF_SS_PICASA_ALBUM_ID";
	public static final String PREF_ONLINE_ALBUM_NAME_DEF = "全て";
	public static final String PREF_PICASA_ALBUM_NAME = "PREF_SS_PICASA_ALBUM_NAME";
	
	public static final int FLICKR_INDEX = OnlineSource.FLICKR.ordinal();
	public static final String PREF_FLICKR_ALBUM_NAME = "PREF_SS_FLICKR_ALBUM_NAME";
	public static final String PREF_FLICKR_ALBUM_ID = "PREF_SS_FLICKR_ALBUM_ID";
	
	public static final String ALL_ALBUMS_TITLE = "全て";
	public static final String ALL_ALBUMS_BRACES = "【】";	

	/**
	 * Album selection, where sourceType decides whether localAlbumId or the onlineSource slot of
	 * onlineAlbumId identifies the album.
	 */
	public static class AlbumInfo {
		public int sourceType = 0;
		public int onlineSource = 0;
		public long localAlbumId = 0;
		public String[] onlineAlbumId = new String[OnlineSource.values().length];
		public String[] onlineAlbumName = new String[OnlineSource.values().length];
		public AlbumInfo() {
			// Fills every slot, so a fresh object holds no null ids or names for equals or save to
			// meet.
			Arrays.fill(this.onlineAlbumId, "");
			Arrays.fill(this.onlineAlbumName, "");
		}
		/**
		 * Overloads rather than overrides Object.equals, so it runs only when the argument's
		 * static type is AlbumInfo. A sourceType of 0 compares localAlbumId only. Any other value
		 * compares onlineSource and then only that slot's id, so ids in other slots are ignored.
		 */
		public boolean equals(AlbumInfo another) {
			if (another == null) return false;
			if (this == another) return true;
			if (this.sourceType != another.sourceType) return false;
			if (this.sourceType == 0) {
				return this.localAlbumId == another.localAlbumId;
			} else {
				if (this.onlineSource != another.onlineSource) return false;
				int i = this.onlineSource;
				return this.onlineAlbumId[i].equals(another.onlineAlbumId[i]);
			}
		}
		/**
		 * Writes into another's existing array element by element, so another.onlineAlbumId must
		 * be at least as long as this one.
		 */
		public void copyTo(AlbumInfo another) {
			another.sourceType = this.sourceType;
			another.localAlbumId = this.localAlbumId;
			another.onlineSource = this.onlineSource;
			for (int i = 0; i < this.onlineAlbumId.length; i++) {
				another.onlineAlbumId[i] = this.onlineAlbumId[i];
			}
		}
		private static final String KEY_ALBUM_INFO = "SlideshowAlbumInfo";
		private static final String KEY_SOURCE_TYPE = "SourceType";
		private static final String KEY_ONLINE_SOURCE = "OnlineSource";
		private static final String KEY_ONLINE_ALBUM_IDS = "OnlineAlbumIds";
		/**
		 * Nests the fields in a child Bundle under KEY_ALBUM_INFO, reusing PREF_LOCAL_ALBUM_ID as
		 * the key for the local id.
		 */
		public void save(Bundle outstate) {
			Bundle bundle = new Bundle();
			bundle.putInt(KEY_SOURCE_TYPE, this.sourceType);
			bundle.putInt(KEY_ONLINE_SOURCE, this.onlineSource);
			bundle.putLong(PREF_LOCAL_ALBUM_ID, this.localAlbumId);
			bundle.putStringArray(KEY_ONLINE_ALBUM_IDS, this.onlineAlbumId);
			outstate.putBundle(KEY_ALBUM_INFO, bundle);
		}
		public void restore(Bundle state) {
			// Without a saved entry, every field keeps its current value; with one, onlineAlbumId
			// is replaced by the restored array.
			if (state.containsKey(KEY_ALBUM_INFO)) {
				Bundle bundle = state.getBundle(KEY_ALBUM_INFO);
				this.sourceType = bundle.getInt(KEY_SOURCE_TYPE);
				this.onlineSource = bundle.getInt(KEY_ONLINE_SOURCE);
				this.localAlbumId = bundle.getLong(PREF_LOCAL_ALBUM_ID);
				this.onlineAlbumId = bundle.getStringArray(KEY_ONLINE_ALBUM_IDS);
			}
		}
	}

	/**
	 * Field defaults repeat the preference defaults, so the no-argument constructor matches
	 * getPrefs on empty preferences, except that sortDateValue takes the time at construction.
	 */
	public boolean useOwnParam = false;
	public boolean useSlideshow = true;

	/**
	 * Holds an SpSlideMode ordinal, stored as a string. The apply methods index
	 * SpSlideMode.values() with it, so it must stay in range.
	 */
	public int sortOrder = 0;

	public int sortDateType = 0;
	public long sortDateValue = System.currentTimeMillis();

	public float sortLatitude = PREF_SORT_GEO_LATITUDE_DEF;
	public float sortLongtitude = PREF_SORT_GEO_LONGTITUDE_DEF;

	public int slideInterval = PREF_SLIDE_INTERVAL_DEF;
	public int slideEffect = PREF_SLIDE_EFFECT_DEF;
	public int imageFilter = PREF_IMAGE_FILTER_DEF;
	public int imageScaling = PREF_IMAGE_MARGIN_DEF;
	public int transitionType = PREF_TRANSITION_TYPE_DEF;
	public int transitionTime = PREF_TRANSITION_TIME_DEF;

	public AlbumInfo album = new AlbumInfo();

	/**
	 * Loads every field from prefs at construction.
	 */
	public SlideshowParams(SharedPreferences prefs) {
		this.getPrefs(prefs);
	}

	public SlideshowParams() {
	}

	public void getPrefs(SharedPreferences prefs) {
		PetitPrefActivity.StringPreferences strings = new PetitPrefActivity.StringPreferences(
				prefs);

		// Each key must be read with the type putPrefs writes, because SharedPreferences throws
		// ClassCastException when a getter's type differs from the stored value. That is why
		// string-stored ints go through strings.
		this.useOwnParam = prefs.getBoolean(PREF_USE_OWN_PARAM, false);
		this.useSlideshow = prefs.getBoolean(PREF_USE_SLIDESHOW, true);

		this.sortOrder = strings.getInt(PREF_SORT_ORDER, 0);
		this.sortDateType = strings.getInt(PREF_SORT_DATE_TYPE, 0);
		this.sortDateValue = prefs.getLong(PREF_SORT_DATE_VALUE,
				System.currentTimeMillis());
		this.sortLatitude = strings.getFloat(PREF_SORT_GEO_LATITUDE,
				PREF_SORT_GEO_LATITUDE_DEF);
		this.sortLongtitude = strings.getFloat(PREF_SORT_GEO_LONGTITUDE,
				PREF_SORT_GEO_LONGTITUDE_DEF);

		this.slideInterval = prefs.getInt(PREF_SLIDE_INTERVAL,
				PREF_SLIDE_INTERVAL_DEF);
		this.slideEffect = strings.getInt(PREF_SLIDE_EFFECT,
				PREF_SLIDE_EFFECT_DEF);
		this.imageFilter = strings.getInt(PREF_IMAGE_FILTER,
				PREF_IMAGE_FILTER_DEF);
		this.imageScaling = strings.getInt(PREF_IMAGE_MARGIN,
				PREF_IMAGE_MARGIN_DEF);
		this.transitionType = strings.getInt(PREF_TRANSITION_TYPE,
				PREF_TRANSITION_TYPE_DEF);
		this.transitionTime = prefs.getInt(PREF_TRANSITION_TIME,
				PREF_TRANSITION_TIME_DEF);

		// PREF_FETCH_SOURCE_LOCAL alone decides the source, defaulting to local;
		// PREF_FETCH_SOURCE_ONLINE is written by putPrefs but is not read here.
		this.album.sourceType = (prefs.getBoolean(PREF_FETCH_SOURCE_LOCAL,
				true) ? SpSlideSourceType.SpSlideSourceTypeLocal
				: SpSlideSourceType.SpSlideSourceTypeNetwork).ordinal();
		// Always the FLICKR slot. Only its id and name are loaded, and the PICASA slot keeps its
		// current value.
		this.album.onlineSource = FLICKR_INDEX;
		this.album.localAlbumId = strings.getLong(PREF_LOCAL_ALBUM_ID,
				ALL_LOCAL_ALBUMS_ID);
		
		this.album.onlineAlbumId[FLICKR_INDEX] = prefs.getString(PREF_FLICKR_ALBUM_ID, 
						ALL_ONLINE_ALBUMS_ID);
		this.album.onlineAlbumName[FLICKR_INDEX] = prefs.getString(PREF_FLICKR_ALBUM_NAME, 
						PREF_ONLINE_ALBUM_NAME_DEF);
	}

	/**
	 * Mirrors getPrefs key by key with matching types. apply() updates the in-memory preferences
	 * at once and writes to disk in the background.
	 */
	public void putPrefs(SharedPreferences prefs) {
		Editor editor = prefs.edit();

		editor.putBoolean(PREF_USE_OWN_PARAM, this.useOwnParam);
		editor.putBoolean(PREF_USE_SLIDESHOW, this.useSlideshow);

		editor.putString(PREF_SORT_ORDER, String.valueOf(this.sortOrder));
		editor.putString(PREF_SORT_DATE_TYPE,
				String.valueOf(this.sortDateType));
		editor.putLong(PREF_SORT_DATE_VALUE, this.sortDateValue);
		editor.putString(PREF_SORT_GEO_LATITUDE,
				String.valueOf(this.sortLatitude));
		editor.putString(PREF_SORT_GEO_LONGTITUDE,
				String.valueOf(this.sortLongtitude));

		editor.putInt(PREF_SLIDE_INTERVAL, this.slideInterval);
		editor.putString(PREF_SLIDE_EFFECT, String.valueOf(this.slideEffect));
		editor.putString(PREF_IMAGE_FILTER, String.valueOf(this.imageFilter));
		editor.putString(PREF_IMAGE_MARGIN, String.valueOf(this.imageScaling));
		editor.putString(PREF_TRANSITION_TYPE,
				String.valueOf(this.transitionType));
		editor.putInt(PREF_TRANSITION_TIME, this.transitionTime);

		// Both flags come from sourceType, and the local and network ordinals differ, so at most
		// one flag is true.
		editor.putBoolean(PREF_FETCH_SOURCE_LOCAL, 
				this.album.sourceType == SpSlideSourceType.SpSlideSourceTypeLocal.ordinal());
		editor.putBoolean(PREF_FETCH_SOURCE_ONLINE,
				this.album.sourceType == SpSlideSourceType.SpSlideSourceTypeNetwork.ordinal());
		editor.putBoolean(PREF_FETCH_FROM_FLICKR, 
				this.album.onlineSource == OnlineSource.FLICKR.ordinal());

		// Written as a string to match strings.getLong in getPrefs.
		editor.putString(PREF_LOCAL_ALBUM_ID, String.valueOf(this.album.localAlbumId));
		editor.putString(PREF_FLICKR_ALBUM_ID, this.album.onlineAlbumId[FLICKR_INDEX]);
		editor.putString(PREF_FLICKR_ALBUM_NAME, this.album.onlineAlbumName[FLICKR_INDEX]);

		editor.apply();
	}

	/**
	 * Sets only the slide mode. Date mode passes a time in seconds: type 0 uses now, 1 the current
	 * clock, 2 sortDateValue, and anything else 0.0, so now = 1500000 gives 1500.0. Geotag mode
	 * passes the stored coordinates, and other modes pass no parameters.
	 */
	public void applyModeTo(SpSlideshowPlayerController controller, long now) {
		Bundle params = new Bundle();

		if (this.sortOrder == SpSlideMode.SpSlideModeDate.ordinal()) {
			double date;
			switch (this.sortDateType) {
			case 0:
				date = now / MILLIS;
				break;
			case 1:
				date = System.currentTimeMillis() / MILLIS;
				break;
			case 2:
				date = this.sortDateValue / MILLIS;
				break;
			default:
				date = 0.0;
			}
			params.putDouble("date", date);
		} else if (this.sortOrder == SpSlideMode.SpSlideModeGeotag.ordinal()) {
			params.putDouble("latitude", this.sortLatitude);
			params.putDouble("longitude", this.sortLongtitude);
		} else {
			params = null;
		}

		// Checked after the parameters are built; a null controller is logged and nothing is
		// applied.
		if (controller == null) {
			Log.e(TAG, "unexpected null object [controller]");
			return;
		}

		// setSlideMode is bracketed by beginUpdateParams and endUpdateParams, and applyTo keeps
		// the same pairing around all of its setters.
		controller.beginUpdateParams();
		// sortOrder must be a valid SpSlideMode ordinal, or indexing values() throws
		// ArrayIndexOutOfBoundsException.
		SpSlideMode mode = SpSlideMode.values()[this.sortOrder];
		if (params == null) {
			controller.setSlideMode(mode);
		} else {
			controller.setSlideMode(mode, params);
		}
		controller.endUpdateParams();
	}

	/**
	 * Uses the same mode logic as applyModeTo, then sets every timing and effect value, all inside
	 * one beginUpdateParams/endUpdateParams pair. controller must be non-null here.
	 */
	public void applyTo(SpSlideshowPlayerController controller, long now) {
		Bundle params = new Bundle();

		if (this.sortOrder == SpSlideMode.SpSlideModeDate.ordinal()) {
			double date;
			switch (this.sortDateType) {
			case 0:
				date = now / MILLIS;
				break;
			case 1:
				date = System.currentTimeMillis() / MILLIS;
				break;
			case 2:
				date = this.sortDateValue / MILLIS;
				break;
			default:
				date = 0.0;
			}
			params.putDouble("date", date);
		} else if (this.sortOrder == SpSlideMode.SpSlideModeGeotag.ordinal()) {
			params.putDouble("latitude", this.sortLatitude);
			params.putDouble("longitude", this.sortLongtitude);
		} else {
			params = null;
		}

		controller.beginUpdateParams();
		SpSlideMode mode = SpSlideMode.values()[this.sortOrder];
		if (params == null) {
			controller.setSlideMode(mode);
		} else {
			controller.setSlideMode(mode, params);
		}

		// Millisecond fields become seconds; for example, a 1000 ms transition becomes 1.0. Each
		// setter gets the same constant, 214783647, as its second argument.
		controller
				.setSlideDuration(this.slideInterval / MILLIS, 214783647);
		// slideEffect, imageFilter, imageScaling and transitionType must each be a valid ordinal
		// of their enum, since they index values() directly.
		controller
				.setSubEffectType(
						SpSlideSubEffectType.values()[this.slideEffect],
						214783647);
		controller
				.setEffectType(SpSlideEffectType.values()[this.imageFilter],
						214783647);
		controller.setScalingMode(
				SpSlideScalingMode.values()[this.imageScaling], 214783647);
		controller.setTransitionType(
				SpSlideTransitionType.values()[this.transitionType],
				214783647);
		controller.setTransitionDuration(this.transitionTime / MILLIS,
				214783647);
		controller.endUpdateParams();
	}

	/**
	 * Per-item counterpart of applyTo: the same duration, effect and transition settings, with no
	 * slide mode and no begin/end bracket.
	 */
	public void applyTo(SpSlideshowItem item) {
		item.setDuration(this.slideInterval / MILLIS);
		item.setSubEffectType(SpSlideSubEffectType.values()[this.slideEffect]);
		item.setEffectType(SpSlideEffectType.values()[this.imageFilter]);
		item.setScalingMode(SpSlideScalingMode.values()[this.imageScaling]);
		item.setTransitionType(SpSlideTransitionType.values()[this.transitionType]);
		item.setTransitionDuration(this.transitionTime / MILLIS);
	}

}
