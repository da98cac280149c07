/*
 * Runs the karaoke playback screen. It binds to PlayerService, which plays the queued tracks, and
 * mirrors the shared PlayerInfo state into the controls, the lyrics, a scoring piano and an
 * optional photo slideshow. A track-change broadcast makes updateCurrentTrack read the per-song
 * key, tempo and lyrics timing from PetitKaraDb and start loadLyrics, whose REST listener feeds
 * the lyrics view and the PreSing read-ahead data. Starting a song is a handshake through
 * mNowStarting: with read-ahead on, playback waits until the lyrics arrive and PreSing reports
 * STARTED, and every lyrics failure path starts playback anyway. Three timers post to the
 * main-thread handler to refresh levels, position and scoring, and when a song ends
 * onPlayerServiceStop either advances or shows a what's-next dialog.
 */
package jp.welmerex.karaoke.musicplayer;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.blogspot.ksoichiro.viewIndicator.ViewIndicator;
import com.valvotia.sdk.android.presing.IPhoneticRegister;
import com.valvotia.sdk.android.presing.PreSing;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.File;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import jp.welmerex.karaoke.R;
import jp.welmerex.karaoke.app.BaseActivity;
import jp.welmerex.karaoke.app.KaraokeApplication;
import jp.welmerex.karaoke.db.PetitKaraDb;
import jp.welmerex.karaoke.db.Recording;
import jp.welmerex.karaoke.db.SlideshowParams;
import jp.welmerex.karaoke.db.Song;
import jp.welmerex.karaoke.main.PetitPrefActivity;
import jp.welmerex.karaoke.main.PhoneticDialog;
import jp.welmerex.karaoke.service.PlayerInfo;
import jp.welmerex.karaoke.service.PlayerService;
import jp.welmerex.karaoke.songinfo.SongInfoBaseDialogFragment;
import jp.welmerex.karaoke.songinfo.SongInfoDialogFragment;
import jp.welmerex.karaoke.utility.MusicUtils;
import jp.welmerex.karaoke.widget.LedBar;
import jp.welmerex.karaoke.widget.LedRing;
import jp.welmerex.karaoke.widget.RotaryKnob;
import jp.welmerex.karaoke.widget.RotaryKnobInterface;
import jp.welmerex.karaoke.widget.ScoringView;
import jp.welmerex.sdk.SpDataError;
import jp.welmerex.sdk.SpLyricsType;
import jp.welmerex.sdk.SpLyricsView;
import jp.welmerex.sdk.SpNetworkError;
import jp.welmerex.sdk.SpRestClient;
import jp.welmerex.sdk.SpRestClientBuilder;
import jp.welmerex.sdk.SpRestListener;
import jp.welmerex.sdk.SpRestRequest;
import jp.welmerex.sdk.SpServerError;
import jp.welmerex.sdk.SpSong;
import jp.welmerex.sdk.SpSongList;
import jp.welmerex.sdk.karaoke.SpMediaPlayer;
import jp.welmerex.sdk.slideshow.SpSlideshowItem;
import jp.welmerex.sdk.slideshow.SpSlideshowPlayerConstants;
import jp.welmerex.sdk.slideshow.SpSlideshowPlayerController;
import jp.welmerex.sdk.slideshow.SpSlideshowUtils;
import jp.welmerex.sdk.socialphoto.SpSocialAccount;
import jp.welmerex.sdk.socialphoto.SpSocialAccountStore;
import jp.welmerex.sdk.socialphoto.SpSocialAccountStoreFinishAccessListener;
import jp.welmerex.sdk.socialphoto.SpSocialAccountType;
import jp.welmerex.sdk.socialphoto.SpSocialError;
import jp.welmerex.sdk.socialphoto.SpSocialRequest;
import jp.welmerex.sdk.socialphoto.SpSocialRequestPhotosListener;
import jp.welmerex.sdk.socialphoto.model.SpSocialPhoto;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Implements MediaPlayerControl only so that the lyrics view can read position, duration and
 * playing state through setMediaPlayer(this). The remaining interfaces receive callbacks from the
 * what's-next, overlay-help, song-info and phonetic dialogs, from PreSing and from
 * EasyPermissions.
 */
public class PlayerActivity extends BaseActivity implements
		MediaController.MediaPlayerControl,
        WhatsNextDialogFragment.OnButtonClickListener,
		OverlayHelpDialogFragment.OnDismissListener,
		SongInfoBaseDialogFragment.OnSongInfoUpdateListener,
        PreSing.IPreSingPlayer, PreSing.EventListener, PhoneticDialog.IPhoneticDialog,
        EasyPermissions.PermissionCallbacks
{
	/**
	 * Request code checked in onActivityResult; a result under this code ends the current song
	 * early when a reserved playback time is still ahead.
	 */
	public static final int REQ_FOR_PKPLAYER = 102;
	/**
	 * Extras read in onCreate only on a fresh start: the track id array, the queue index to begin
	 * at, and whether the queue is shuffled.
	 */
	public static final String INTENT_KEY_PLAY_LIST = "play_list";
	public static final String INTENT_KEY_START_INDEX = "start_index";
	public static final String INTENT_KEY_IS_SHUFFLE = "is_shuffle";

	private static final String TAG = "PlayerActivity";
	private static final String APPLICATION_URL = "http://short.example/WOEWP";
	private static final String SHARING_TEMPLATE_LINK_TO_APP = "プチカラはこちら：" + APPLICATION_URL;
	private static final String LYRICS_URL = "http://short.example/kaa/";
	/**
	 * Share-text pieces joined in the share button handler; this one takes the lyrics id through
	 * its %s and is left out when the id has no characters.
	 */
	private static final String SHARING_TEMPLATE_LINK_TO_LYRICS = "歌詞はこちら：" + LYRICS_URL + "%s ";
	/**
	 * The first %s receives the artist and the second the title, in the order String.format is
	 * given them in the share handler.
	 */
	private static final String SHARING_TEMPLATE_TRAINING_NOW = "%s / %s を" + "プチリリカラオケで練習中。";
	private static final String RECORDING_DONE = "録音ファイルを保存しました";
	/**
	 * Doubles as the value that lyrics ids are compared against in loadLyrics and onSongInfoUpdate
	 * to decide whether a song has a lyrics id at all.
	 */
	private static final String NO_SONG_SELECTED = "";
	private static final String SONG_INFO_FORMAT = "%s / %s";
	private static final String SHARING_TITLE = "歌った曲を共有します";

	/**
	 * Indexed by mEffect, which holds a ReverbType ordinal, so its order must follow the enum
	 * order OFF, BATHROOM, ROOM, HALL that REVERB_TYPE_BUTTONS also follows.
	 */
	private static final String[] EFFECT_TYPE = {
			"OFF", "BATHROOM", "ROOM", "HALL"
	};

	private static final String WHATS_NEXT_NEXTSONG = "次へ";
	private static final String WHATS_NEXT_ENCORE = "もう一度歌う";

	private static final String ERROR_NO_TTS = "TTSが無いか端末設定で無効になっているため先読み機能は利用できません";
	private static final String ERROR_CANNOT_REGISTER_NO_TTS = "TTSが無いか端末設定で無効になっているため読みは登録できません";
	private static final String ERROR_CANNOT_REGISTER_PHONETIC_TEXT = "歌詞データに時間情報が無いため読みは登録できません";
	private static final String ERROR_CANNOT_REGISTER_PHONETIC_NO_LYRIC = "有効な歌詞データ未取得のため読みは登録できません";
	private static final String ERROR_LYRICS_NOT_FOUND = "歌詞が見つかりませんでした";

	/**
	 * Periods of the three fixed-rate timers started in onResume, in milliseconds; updateScore
	 * relies on the position period being 250 ms when it turns tick counts into time.
	 */
	private static final long INDICATOR_TIMER_INTERVAL = 50L;
	private static final long POSITION_TIMER_INTERVAL = 250L;
	private static final long SCORINGVIEW_TIMER_INTERVAL = 1000L;
	/**
	 * Level divisor for the track meter: a raw level of 0.35 shows as 0.35 * 100 / 0.7 = 50, and
	 * anything from 0.7 up is capped at 100.
	 */
	private static final float INDICATOR_LEVEL_FACTOR = 0.7f;
	/**
	 * Exponent shared by convSdkVolToUi and its inverse convUiVolToSdk, which applies 1 /
	 * DB_FACTOR.
	 */
	private static final float DB_FACTOR = 0.60206f;

	protected static final int REQUEST_PERMISSION_RECORD_AUDIO = 1001;

	public PetitKaraDb getPetitKaraDb() {
		return mDb;
	}

	@Override
	public String adLocationId() {
		return getString(R.string.ad_id_player);
	}

	@Override
	public boolean adVisible() {
		// Ads are hidden only in the one case where the screen is both fullscreen and landscape.
		return !mFullscreen || !mIsLandscape;
	}

	/**
	 * Feeds the music and mic level meters every 50 ms.
	 */
	private class IndicatorTimerTask extends TimerTask {

        @Override
        public void run() {
            // Timer tasks run on the Timer's own thread, so the work is posted to mHandler, which
            // was created with the activity and therefore runs on the main thread where views may
            // be touched.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                	if (mPlayer == null) {
						return;
					}
                    SpMediaPlayer player = mPlayer.getPlayer();

                    if (mInfo.control.status == PlayerInfo.Status.STARTED) {
                        float lv;

                        lv = player.getMusicIndicatorLevelL();
                        // Scales the left channel to percent and caps it at 100; the right channel
                        // below uses the same formula.
                        lv = Math.min(lv * 100.f / INDICATOR_LEVEL_FACTOR, 100.f);
                        mViews.trackLevel.setValueAt(0, lv);

                        lv = player.getMusicIndicatorLevelR();
                        lv = Math.min(lv * 100.f / INDICATOR_LEVEL_FACTOR, 100.f);
                        mViews.trackLevel.setValueAt(1, lv);
                    }

                    // The mic ring is refreshed whatever the playback status, while the track
                    // meter changes only during STARTED.
                    float micLevel = 100 * player.getMicIndicatorLevel();
                    mViews.micLevel.setValue(micLevel);
                }
            });
        }
    }

	/**
	 * Moves the time bar while playing and drives updateScore once per 250 ms tick.
	 */
	private class PositionTimerTask extends TimerTask {
		/**
		 * Starts one second below zero so that the first tick at any position from 0 up sees a
		 * different whole second and sets the bar.
		 */
		private int mLastPos = -1000;

		@Override
		public void run() {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mInfo.control.status != PlayerInfo.Status.STARTED) {
						return;
					}
					if (mPlayer == null) {
						return;
					}

					int curPos = mPlayer.getCurrentPosition();
					// The bar is set only when the whole second changes: positions 1200 and 1950
					// both fall in second 1 and skip the update, while 2010 sets it.
					if ((mLastPos / 1000) != (curPos / 1000)) {
						mViews.trackTimebar.setProgress(curPos);
						mLastPos = curPos;
					}
					// Called on every STARTED tick, so each scoring counter in updateScore counts
					// 250 ms slices of singing.
					updateScore();
				}
			});
		}
	}

	/**
	 * Refreshes the on-screen piano once a second while the modal state is SCORING and the service
	 * reports scoring in progress.
	 */
	private class ScoringTimerTask extends TimerTask {


		@Override
		public void run() {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mPlayer == null) {
						return;
					}
					SpMediaPlayer player = mPlayer.getPlayer();

					if (mInfo.control.modalState == PlayerInfo.ModalState.SCORING && mPlayer.isScoringNow()) {
						player.fillScoringDisplayInfo(mScoringInfo);

						// The last argument comes from the validity and hit flags: with isValid 1
						// and isHit 1 it is 128 + 128 - 1 = 255, with isValid 1 and isHit 0 it is
						// 127, and with isValid 0 the hit flag is ignored, giving -1.
						mViews.osPiano.setActiveTones(
								mScoringInfo.musicScaleIndexes,
								mScoringInfo.validMusicScaleCount,
								mScoringInfo.micScaleIndex,
								mScoringInfo.isValid * 128
										+ (mScoringInfo.isValid > 0 ? mScoringInfo.isHit : (short) 0) * 128
										- 1);
					}
				}
			});
		}
	}

    /**
     * Auto-play settings come from preferences; mAutoPlayInterval is in milliseconds, and 0 makes
     * onPlayerServiceStop go to the next song without a dialog.
     */
    private boolean mAllowSleep = false;
	private boolean mAutoPlay = false;
	private int mAutoPlayInterval = 5000;

	/**
	 * Holds the widgets looked up in initWidgets and the panel init methods. The panel widgets
	 * (key, tempo, lyrics timing, effect, recording) stay null until their panel or pager page is
	 * built, and slidingPanel is set only on phones.
	 */
	private class ViewHolder {
		ToggleButton playButton;
		TextView songInfo;
		SeekBar trackTimebar;
		TextView currentTime;
		TextView totalTime;
		LedBar trackLevel;
		ToggleButton vocalCancel;
		ToggleButton micOn;
		LedRing micLevel;

		ScoringView osPiano;
		TextView osRecording;
		TextView osKey;
		TextView osTempo;
		TextView osEffect;

		RotaryKnob musicVol;
		RotaryKnob preSingVol;
		RotaryKnob micVol;
		RotaryKnob musicEchoVol;
		RotaryKnob reverbVol;
		RadioGroup effectRadioGroup;

		RadioGroup recTrackRadioGroup;
		ToggleButton presingOn;

		TextView key;
		TextView tempo;
		TextView lyricsTiming;
		SeekBar lyricsTimingBar;
		ToggleButton recButton;
		Button phoneticButton;
		Button panelButton;

		SlidingUpPanelLayout slidingPanel;
	}

	private static final String KEY_NOW_STARTING = "NowStarting";
	private static final String KEY_PAUSED_ON_DIALOG_OPEN = "PausedOnDialogOpen";
	private static final String KEY_PRESING_CURRENT_STATUS = "PreSingCurrentStatus";

	/**
	 * True when a running or starting song was paused to open the phonetic dialog; finishRegister
	 * resumes playback only in that case, and the STARTED branch of onPreSingStatusChanged will
	 * not start playback while it is set.
	 */
	private boolean mPausedOnDialogOpen;

	/**
	 * Stored in preferences as a string and parsed in onCreate and onActivityResult; HALF gives
	 * the lyrics view a fixed three-line height in applySettingsToLyricsView, and FULL lets it
	 * fill the remaining space.
	 */
	private static final int LYRICS_VIEW_SIZE_FULL = 0;
	private static final int LYRICS_VIEW_SIZE_HALF = 1;
	private static final int LYRICS_VIEW_SIZE_DEFAULT = LYRICS_VIEW_SIZE_HALF;

	private int mLyricsDisplayArea = LYRICS_VIEW_SIZE_DEFAULT;
	private float mBackgroundBrightness = 0.4f;
	private boolean mShowOverlayHelp = false;
	private boolean mShowRegistPhoneticAlert = false;
	public boolean isError = false;

	private static final String KEY_SLIDESHOW_ID = "SlideshowId";

	/**
	 * Track id whose slideshow is loaded; finishSlideshow puts it back to -2, the same value it
	 * starts with, and startSlideshow reloads when it differs from the current track.
	 */
	private long mSlideshowId = -2L;
	private SlideshowParams.AlbumInfo mSlideshowAlbumInfo = new SlideshowParams.AlbumInfo();

	/**
	 * Static so that the static social-photo listeners can reach them; finish clears
	 * mSlideshowContext, and both listeners return at once when it is null.
	 */
	private static Context mSlideshowContext;
	private static SpSlideshowPlayerController mSlideshowController;
	private static SlideshowParams mSlideshowParams; // Slideshow parameters used while loading online photos

	private PreSing mPreSing = null;

	/**
	 * Fixed in onCreate; the tablet test is whether the inflated layout has a sliding panel.
	 */
	private boolean mIsTablet = false;
	private boolean mIsLandscape = false;

	/**
	 * Page positions of the phone ViewPager, matched by MyPagerAdapter.instantiateItem, and the
	 * page the indicator starts on.
	 */
	private static final int PANEL_KEY_TEMPO = 0;
	private static final int PANEL_CONFIG = 1;
	private static final int PANEL_EFFECT = 2;
	private static final int PANEL_LYRICS_TIMING = 3;
	private static final int PANEL_RECORDING = 4;

	/**
	 * Arguments to showLyricsView, naming which of the lyrics, progress and error views is brought
	 * in.
	 */
	private static final int LYRICS_LAYER = 0;
	private static final int PROGRESS_LAYER = 1;
	private static final int ERROR_LAYER = 2;

	/**
	 * Lyrics timing offset spans -3000 to +3000 ms in 100 ms steps, which gives the timing seek
	 * bar 60 steps.
	 */
	private static final int LYRICS_TIMING_RANGE = 6000;
	private static final int LYRICS_TIMING_UNIT = 100;

	/**
	 * Height in pixels of the transparent header placed above the lyrics list.
	 */
	private static final int LYRICS_DUMMY_HEADER_HEIGHT = 20 * 6;

	private static final int LYRICS_LINE_COUNT_PORTRAIT = 3;
	private static final int LYRICS_LINE_COUNT_LANDSCAPE = 3;
	private static final int LYRICS_LINE_HEIGHT_TABLET_PORTRAIT = 40;
	private static final int LYRICS_LINE_HEIGHT_TABLET_LANDSCAPE = 48;
	private static final int LYRICS_LINE_HEIGHT_PHONE_PORTRAIT = 24;
	private static final int LYRICS_LINE_HEIGHT_PHONE_LANDSCAPE = 28;

	private static final String SLIDESHOW_ERROR_LOADING_ALBUM_FAILED = "Failed to fetch albums";
	private static final String SLIDESHOW_ERROR_LOADING_IMAGE_FAILED = "Failed to load images to slideshow";
	private static final String SLIDESHOW_ERROR_FETCHING_IMAGE_FAILED = "Failed to fetch photos";
	private static final String SLIDESHOW_ERROR_ACCOUNT_ACCESS_FAILED = "Failed to access to account";

	/**
	 * Set when a song should start but must wait for PreSing. It is cleared, with playback
	 * started, by PreSing's STARTED status, by every lyrics failure callback and by PREPARED with
	 * read-ahead off; it also survives recreation through the saved state.
	 */
	private boolean mNowStarting = false;

	private SpLyricsView mLyricsView;
	private SpRestClient mLyricsLoader;
	private Bundle mLyricsParams;
	/**
	 * Name of the last PreSing status handled here; onResume compares it with the live status and
	 * replays onPreSingStatusChanged when they differ, so a change made while paused is not lost.
	 */
	private String mCurrentStatus = "";

	/**
	 * Receives the result of each loadLyrics request. All five outcomes set mFlickable back to
	 * true and call startSlideshow, and each failure starts playback if a start was waiting, so a
	 * song never hangs on a missing lyric.
	 */
	private SpRestListener mLyricsListener = new SpRestListener() {
		@Override
		public void onServerError(SpServerError e) {
			setErrorMessage(KaraokeApplication.getSeverErrorMessage(e));
			showLyricsView(ERROR_LAYER);
			e.printStackTrace();
			// Drops the read-ahead data of the previous song so that PreSing does not speak lines
			// that do not belong to this track.
			mPreSing.clear();
			mFlickable = true;
			startSlideshow();

			// A start was being held for PreSing, which can no longer arrive, so playback starts
			// here without read-ahead.
			if (mNowStarting) {
				mNowStarting = false;
				if (!mPlayer.isPlaying()) {
					mPlayer.play();
				}
			}
		}

		@Override
		public void onNetworkError(SpNetworkError e) {
			setErrorMessage(KaraokeApplication.getNetworkErrorMessage(e));
			showLyricsView(ERROR_LAYER);
			e.printStackTrace();
			mPreSing.clear();
			mFlickable = true;
			startSlideshow();

			if (mNowStarting) {
				mNowStarting = false;
				if (!mPlayer.isPlaying()) {
					mPlayer.play();
				}
			}
		}

		@Override
		public void onDataError(SpDataError e) {
			setErrorMessage(KaraokeApplication.getDataErrorMessage(e));
			showLyricsView(ERROR_LAYER);
			e.printStackTrace();
			mPreSing.clear();
			mFlickable = true;
			startSlideshow();

			if (mNowStarting) {
				mNowStarting = false;
				if (!mPlayer.isPlaying()) {
					mPlayer.play();
				}
			}
		}

		@Override
		public void onCompleted(Object data) {
			// Only the first song of the result is used, since loadLyrics asks for at most one.
			mSongs = (SpSongList) data;

			if (mSongs.size() > 0) {
				// Starts the lyrics view and, when the service is bound, jumps it to the current
				// position so that lyrics loaded mid-song line up.
				mLyricsView.start();
				if (mPlayer != null) {
					mLyricsView.setPosition(mPlayer.getCurrentPosition());
					mLyricsView.setFocusOnCurrentLine();
				}
				showLyricsView(LYRICS_LAYER);

				SpSong song = mSongs.get(0);
				Song dbSong = new Song(song);
				// Stores the lyrics details under mTrackId, the track this load was started for.
				mDb.updateSongInfoWithLyricsInfo(mTrackId, dbSong, System.currentTimeMillis());

				String sdSong = song.getPreSingData(PlayerActivity.this);
				// Loads the read-ahead data for the lyrics id; the result decides below whether
				// the held start waits for PreSing or plays now.
				PreSing.Result result = mPreSing.setPreSingData(song.getLyricsId(), sdSong, false);

        		// Read-ahead starts only while a song is playing or about to start, the toggle is
        		// on and no recording is running, since recording stops PreSing.
        		if ((mNowStarting || mPlayer.isPlaying()) && result == PreSing.Result.SUCCESS &&
                        mViews.presingOn.isChecked() &&
						mInfo.control.modalState != PlayerInfo.ModalState.RECORDING) {
                	mPreSing.startSynchronous();
                }

				// With read-ahead on and loaded, playback starts here only when scoring is
				// enabled; otherwise mNowStarting stays set and the STARTED status in
				// onPreSingStatusChanged starts it.
				if (mNowStarting) {
					if(result == PreSing.Result.SUCCESS) {
						if (mViews.presingOn.isChecked()) {
							if (mPlayer.isScoringEnabled() && !mPlayer.isPlaying()) {
								mPlayer.play();
							}
						} else {
							if (!mPlayer.isPlaying()) {
								mPlayer.play();
							}
						}
					} else {
						// A failed read-ahead load logs its result and falls back to plain
						// playback.
						Log.e(TAG, "setPreSingData error. result=" + result);
						if (!mPlayer.isPlaying()) {
							mPlayer.play();
						}
					}
				}
			} else {
				// No matching lyrics: the view and PreSing are cleared, the error layer is shown,
				// and playback starts whether or not a start was held.
				mLyricsView.clear();
				mPreSing.clear();
				setErrorMessage(ERROR_LYRICS_NOT_FOUND);
				showLyricsView(ERROR_LAYER);

				if (!mPlayer.isPlaying()) {
					mPlayer.play();
				}
			}
			// Re-enables the track-skipping fling that loadLyrics disabled while the request was
			// out.
			mFlickable = true;
			startSlideshow();
		}

		@Override
		public void onCancelled() {
			// A cancelled load is handled like a failure but shows no error message.
			mPreSing.clear();
			mFlickable = true;
			startSlideshow();

			if (mNowStarting) {
				mNowStarting = false;
				if (!mPlayer.isPlaying()) {
					mPlayer.play();
				}
			}
		}
	};

	/**
	 * Key and tempo steps are clamped to these bounds by the panel buttons.
	 */
	private static final int MINIMUM_KEY = -5;
	private static final int MAXIMUM_KEY = 5;
	private static final int MINIMUM_TEMPO = -5;
	private static final int MAXIMUM_TEMPO = 5;
	/**
	 * Recordings need at least 100 KiB plus one byte, 102401 bytes; smaller files are deleted in
	 * onRecordingCompleted instead of being added to the database.
	 */
	private static final long MINIMUM_RECORDING_SIZE = 100 * 1024 + 1;
	/**
	 * Preference keys for the mixer state written in saveMediaPlayerPrefs and read in
	 * restoreMediaPlayerPrefs.
	 */
	private static final String PREF_MUSIC_VOL = "MUSIC_VOLUME";
	private static final String PREF_MIC_VOL = "MIC_VOLUME";
	private static final String PREF_REVERB_VOL = "REVERB_VOLUME";
	private static final String PREF_VOCAL_CANCEL = "VOCAL_CANCEL";
	private static final String PREF_MIC_ON = "MIC_ON";
	private static final String PREF_PRESING_ON = "PRESING_ON";
	private static final String PREF_PRESING_VOL = "PRESING_VOLUME";
	private static final String PREF_MUSIC_REVERB_VOL = "MUSIC_REVERB_VOL";
	/**
	 * Wait handed to the what's-next dialog after a playback error, in milliseconds.
	 */
	private static final int PLAY_ERROR_INTERVAL = 3 * 1000; // 3sec.

	/**
	 * Saved-instance keys; KEY_EFFECT and KEY_REC_TRACK_TYPE also serve as preference keys in the
	 * mixer save and restore.
	 */
	private static final String KEY_KEY = "Key";
	private static final String KEY_TEMPO = "Tempo";
	private static final String KEY_EFFECT = "Effect";
	private static final String KEY_LYTICS_TIMING = "LyricsTiming";
	private static final String KEY_REC_TRACK_TYPE = "RecTrackType";
	private static final String KEY_FULLSCREEN = "Fullscreen";
	private static final String KEY_RESTORE_FULLSCREEN = "RestoreFullscreen";
	private static final String KEY_LYRICS_VIEW_SIZE_MODE = "LyricsViewSizeMode";
	private static final String KEY_TRACK_TIME_BAR = "TrackTimeBar";
	private static final String KEY_TRACK_TIME_BAR_MAX = "TrackTimeBarMax";

	private static final float ALBUM_ARTWORK_ALPHA = 0.4f;
	/**
	 * Minimum horizontal fling speed, in pixels per second as GestureDetector reports it, that
	 * skips to another track.
	 */
	private static final float FLICK_THRESHOLD = 2000.0f;

	/**
	 * Both are 101 but never clash: one is an activity request code and the other a menu item id.
	 */
	private static final int REQ_FOR_PREFERENCE = 101;
	private static final int MENU_INFO = 101;

	private String mTitle;
	private String mArtist;
	private String mAlbum;
	private int mDuration;
	/**
	 * Id of the track whose data is on screen; updateCurrentTrack compares it with PlayerInfo's
	 * main track to tell a real track change from a repeated broadcast.
	 */
	private long mTrackId;
	private long mAlbumId;
	private ViewHolder mViews = new ViewHolder();

	/**
	 * Static, so the bound service is still reachable here after the activity is recreated, before
	 * the new binding completes.
	 */
	protected static PlayerService mPlayer;
	private SpSongList mSongs;

	/**
	 * PlayerInfo's shared instance, holding the queue, the current tracks and the status the
	 * service reports; the activity reads it on every broadcast.
	 */
	protected final PlayerInfo mInfo = PlayerInfo.getSharedInfo();
	protected boolean mBound = false;

	/**
	 * True from a fresh onCreate until the first load finishes; while it is set
	 * onPlayerServiceStop returns at once, so failure paths clear it before calling that method.
	 */
	private boolean mAutoStart = false;

	/**
	 * Key steps are sent to the player in cents: a key of +3 becomes an offset of 300.
	 */
	private static final int CENTS_PER_SEMITONE = 100;
	private static long mCurrentSongDate;

	// Defines callbacks for service binding, passed to bindService()
	protected ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Runs after bindService from onStart. It restores the mixer state, then hooks the
			// completion listener, and on a fresh start loads the first track.
			mPlayer = ((PlayerService.PlayerBinder) service).getService();
			mBound = true;

			restoreMediaPlayerPrefs();

			mPlayer.setOnPlaybackCompletionListener(mPlaybackCompletionListener);

			// On a fresh start the overlay help goes first when enabled, and onOverlayHelpClose
			// performs the load; otherwise the load begins here.
			if (mAutoStart) {
				initScoring();

				if (mShowOverlayHelp) {
					OverlayHelpDialogFragment dialog = new OverlayHelpDialogFragment();
					dialog.show(getFragmentManager(), null);
				} else {
					mPlayer.load(new PlayerService.OnLoadListener() {
						@Override
						public void onLoad(boolean loaded) {
							// mAutoStart is cleared before onPlayerServiceStop, which would
							// otherwise ignore the error.
							if (loaded == false) {
								mAutoStart = false;
								onPlayerServiceStop(getString(R.string.song_play_error));
							}

							// In NORMAL or SCORING, a start with read-ahead on is only marked by
							// mNowStarting, so that lyrics and PreSing can start it later; with
							// read-ahead off it plays at once.
							if (mInfo.control.modalState == PlayerInfo.ModalState.NORMAL
									|| mInfo.control.modalState == PlayerInfo.ModalState.SCORING) {
								if (mViews.presingOn.isChecked()) {
									mNowStarting = true;
								} else {
									if (!mPlayer.isPlaying()) {
										mPlayer.play();
									}
								}
							}
							mAutoStart = false;
						}
					});
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			mBound = false;
			mPlayer.setOnPlaybackCompletionListener(null);
		}
	};

	/**
	 * Forwards service broadcasts registered in onStart to onPlayerNotification.
	 */
	private BroadcastReceiver mPlayerListener = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			onPlayerNotification(context, intent);
		}

	};

	/**
	 * Forwards slideshow broadcasts registered in onStart to onSlideshowNotification.
	 */
	private BroadcastReceiver mSlideshowListener = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			onSlideshowNotification(context, intent);
		}

	};

	/**
	 * Detached in onPause, finish and while a track reloads in onSongInfoUpdate, and reattached
	 * afterwards, so song ends are handled only while this screen is active.
	 */
	PlayerService.OnPlaybackCompletionListener mPlaybackCompletionListener = new PlayerService.OnPlaybackCompletionListener() {

		@Override
		public void onPlaybackCompleted() {
			onPlayerServiceStop(null);
		}
	};

	private PetitKaraDb mDb;

    /**
     * Set before each recording starts; it keeps or discards the finished file by its size.
     */
    PlayerService.OnRecordingCompletionListener mRecordingCompletionListner = new PlayerService
            .OnRecordingCompletionListener() {

        @Override
        public void onRecordingCompleting() {

        }

        @Override
        public void onRecordingCompleted(Recording recording) {
            File recFile = new File(recording.path);

            // Files of at least MINIMUM_RECORDING_SIZE are stored and announced with a toast;
            // smaller ones are deleted.
            if (recFile.length() >= MINIMUM_RECORDING_SIZE) {
                mDb.addRecording(recording);

                Toast.makeText(PlayerActivity.this, RECORDING_DONE, Toast.LENGTH_SHORT).show();
            } else {
                recFile.delete();
            }
        }
    };

	/**
	 * Fullscreen state captured when the what's-next dialog opens, so that the dialog's button
	 * handler can return to fullscreen.
	 */
	private boolean mRestoreFullscreen = false;

	private final long FULL_SCREEN_ANIMATION_DURATION = 300L;
	private boolean mFullscreen = false;
	private AnimatorSet mAnimatorSet = null;

	/**
	 * In landscape fullscreen, the system bars reporting themselves visible again makes the screen
	 * leave fullscreen as well.
	 */
	View.OnSystemUiVisibilityChangeListener mOnSystemUiVisibilityChangeListener = new View.OnSystemUiVisibilityChangeListener() {

		@Override
		public void onSystemUiVisibilityChange(int visibility) {
			if (mIsLandscape) {
				if (mFullscreen && visibility == View.SYSTEM_UI_FLAG_VISIBLE) {
					toggleFullscreen();
				}
			}
		}
	};

	/**
	 * Screen rectangle of the content frame, refreshed on every layout; dispatchTouchEvent passes
	 * only touches inside it to the gesture detector.
	 */
	private Rect mContentsRect = new Rect();
	private float mAnchorRatio = 0;
	private int mPanelButtonResourceId;
	/**
	 * On phones it also sets the sliding panel's anchor so that the open panel covers just the
	 * panel pane.
	 */
	ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

		@Override
		public void onGlobalLayout() {
			View root = findViewById(R.id.contentsFrame);

			root.getGlobalVisibleRect(mContentsRect);

			if (mIsTablet) {
				return;
			}

			float contentsHeight = findViewById(R.id.contentsFrame).getHeight();
			float bottomNavigationHeight = findViewById(R.id.panelPane)
					.getLayoutParams().height;
			// For a content height of 1000 px and a panel pane of 300 px the anchor is (1000 -
			// 300) / 1000 = 0.7.
			float anchorRatio = (contentsHeight - bottomNavigationHeight)
					/ contentsHeight;

			// The anchor only grows here, so layout passes with smaller heights do not shrink it;
			// leaving fullscreen resets it to 0 so that the next pass can set it again.
			if (anchorRatio > mAnchorRatio) {
				mAnchorRatio = anchorRatio;
				mViews.slidingPanel.setAnchorPoint(anchorRatio);
				mViews.slidingPanel.requestLayout();
			}

			// Keeps the panel button showing the down arrow while the panel is open after a layout
			// pass, recording the resource so that onPanelSlide can skip unchanged updates.
			if (!mViews.slidingPanel.isCollapsed()) {
				int resId;
				if (mIsLandscape) {
					resId = R.drawable.button_panel_landscape_down2x;
				} else {
					resId = R.drawable.button_panel_portrait_down2x;
				}
				mViews.panelButton.setBackgroundResource(resId);
				mPanelButtonResourceId = resId;
			}
		}
	};

	private GestureDetector mGesture;
	private boolean mFlickable = true;

	/**
	 * Taps and flings over the content area, fed by dispatchTouchEvent.
	 */
	private GestureDetector.OnGestureListener mOnGesture = new GestureDetector.SimpleOnGestureListener() {

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			// A tap toggles fullscreen only in landscape and only when no modal layer is covering
			// the screen.
			if (!isModalLayerShown()) {
				if (mIsLandscape) {
					toggleFullscreen();
				}
			}
			return super.onSingleTapUp(e);
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {

			// Flicking is off while a lyrics request is running and when a modal layer is shown.
			if (!isModalLayerShown() && mFlickable) {
				// The fling must be more horizontal than vertical and faster than FLICK_THRESHOLD;
				// e.g. velocityX -2500 with velocityY 800 qualifies and goes to the next track.
				if (Math.abs(velocityX) > Math.abs(velocityY)
						&& Math.abs(velocityX) > FLICK_THRESHOLD) {
					initScoring();
					PlayerService.OnLoadListener listener = new PlayerService.OnLoadListener() {
						@Override
						public void onLoad(boolean loaded) {
							if (loaded) {
								if(mViews.presingOn.isChecked()) {
									mNowStarting = true;
								} else {
									if(!mPlayer.isPlaying()) {
										mPlayer.play();
									}
								}
							} else {
								onPlayerServiceStop(getString(R.string.song_play_error));
							}
						}
					};
					// While the what's-next dialog is up (isError is set), the fling is still
					// consumed but changes nothing.
					if (!isError) {
						mPreSing.stopSynchronous();
						mPlayer.stop();
						// A rightward fling (positive velocityX) goes to the previous track and a
						// leftward one to the next; PreSing and the player are stopped first.
						if (velocityX > 0.0f) {
							mPlayer.prev(listener);
						} else {
							mPlayer.next(listener);
						}
					}
					return true;
				}
			}
			return super.onFling(e1, e2, velocityX, velocityY);
		}
	};

	/**
	 * Consumes horizontal drags on the lyrics view, so it scrolls only vertically; the drag still
	 * reaches the gesture detector through dispatchTouchEvent.
	 */
	private View.OnTouchListener mLyricsOnTouchHandler = new View.OnTouchListener() {
		float startX, startY;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				startX = event.getX();
				startY = event.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				// Compares the distance moved since ACTION_DOWN on each axis; returning true keeps
				// the view's own handling away from horizontal moves.
				if (Math.abs(event.getX() - startX) > Math.abs(event.getY()
						- startY)) {
					return true;
				}
				break;
			}
			return false;
		}
	};
	private static final String PREF_SHOW_OVERLAY_HELP = "SHOW_OVERLAY_HELP";
	private static final String PREF_SHOW_REGIST_PHONETIC_ALERT = "SHOW_REGIST_PHONETIC_ALERT";

	/**
	 * Attached to the bottom controls on phones so that touches there stop at that view.
	 */
	private View.OnTouchListener mOnTouchDisabler = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return true;
		}
	};

	@Override
	public int adAreaId() {
		return R.id.adView;
	}

	@Override
	public boolean canPause() {
		return true;
	}

	@Override
	public boolean canSeekBackward() {
		return true;
	}

	@Override
	public boolean canSeekForward() {
		return true;
	}

	@Override
	public int getAudioSessionId() {
		return 0;
	}

	@Override
	public int getBufferPercentage() {
		return 0;
	}

	/**
	 * Set in onPause; onResume uses it to restart the lyrics view and reattach the completion
	 * listener only after a real pause.
	 */
	private boolean mPaused;
	private Timer mIndicatorTimer = null;
	private Timer mPositionTimer = null;
	private Timer mScoringTimer = null;
	private Handler mHandler = new Handler();
	/**
	 * Running score state reset by initScoring and advanced by updateScore; the counters count 250
	 * ms position ticks.
	 */
	private int scoreUpdateCnt;
	private int scoreSingingCnt;
	private boolean scoreLastSinging;
	private int scoreLastLikeSingingCnt;
	private int scoreSingLoudCnt;
	private int scoreGoodKeyCnt;
	private long scoreOffsetSum;
	/**
	 * Ring of the last 12 music scale indexes; a mic scale index found anywhere in it counts as a
	 * good key.
	 */
	private int[] scoreGoodKeyList = new int[12];
	private int scoreGoodKeyListIdx;

	/**
	 * Filled by both updateScore and ScoringTimerTask through fillScoringDisplayInfo, always on
	 * the main thread.
	 */
	public SpMediaPlayer.ScoringDisplayInfo mScoringInfo = new SpMediaPlayer.ScoringDisplayInfo();
	private int mKey = 0;
	private int mTempo = 0;
	private int mEffect = SpMediaPlayer.ReverbType.ROOM.ordinal();
	private int mRecTrackType = SpMediaPlayer.RecTrackType.MIX.ordinal();
	private float mMusicReverbVol = 0;
	private int mLyricsTiming = 0;
    private String mLyricsId = "";

	/**
	 * Clears the static context first, so that late social-photo callbacks return, and drops the
	 * slideshow without hiding its layer.
	 */
	@Override
	public void finish() {
		mSlideshowContext = null;
		finishSlideshow(false);

		if (mPlayer != null) {
			// The completion listener is removed before stopping, so any completion reported after
			// this point does not reach onPlayerServiceStop.
			mPlayer.setOnPlaybackCompletionListener(null);
			mPlayer.stop();
		}
        mPreSing.abortIfSpeaking();
        mPreSing.clear();

		super.finish();
	}

	/**
	 * Returns 0 when the service is not bound, as getDuration below does; the lyrics view reads
	 * these values.
	 */
	@Override
	public int getCurrentPosition() {
		if (mPlayer != null) {
			return mPlayer.getCurrentPosition();
		} else {
			return 0;
		}
	}

	@Override
	public int getDuration() {
		if (mPlayer != null) {
			return mPlayer.getDuration();
		} else {
			return 0;
		}
	}

	@Override
	public boolean isPlaying() {
		if (mPlayer != null) {
			return mPlayer.isPlaying();
		} else {
			return false;
		}
	}

	/**
	 * The control calls are left empty; the activity only reads state through this interface,
	 * while playback is driven by calls on PlayerService.
	 */
	@Override
	public void pause() {
	}

	@Override
	public void seekTo(int pos) {
	}

	@Override
	public void start() {
	}

	private void toggleFullscreen() {
		toggleFullscreen(FULL_SCREEN_ANIMATION_DURATION);
	}

	/**
	 * Animates the play controls and bottom controls out of or back into view over the given
	 * duration; 0 applies the change at once, as onRestoreInstanceState does. mFullscreen flips at
	 * the end of this call, before the animation finishes.
	 */
	private void toggleFullscreen(long duration) {
		final View decorView = getWindow().getDecorView();
		decorView.setBackgroundColor(Color.BLACK);

		// Cancels an animation still running so that two transitions never drive the same views.
		if (mAnimatorSet != null) {
			mAnimatorSet.cancel();
		}

		if (mFullscreen) {
			mAnchorRatio = 0;

			final View topView = findViewById(R.id.playControls);
			// Leaving fullscreen reads back the slide distances stored in the view tags on the way
			// in, so this branch needs a prior entry into fullscreen.
			ObjectAnimator topAnimator = ObjectAnimator.ofPropertyValuesHolder(topView,
					PropertyValuesHolder.ofFloat("translationY", -((Float) topView.getTag()), 0.0f),
					PropertyValuesHolder.ofFloat("alpha", 0.0f, 1.0f));

			final View bottomView = findViewById(R.id.bottomControls);
			ObjectAnimator bottomAnimator = ObjectAnimator.ofPropertyValuesHolder(bottomView,
					PropertyValuesHolder.ofFloat("translationY", (Float) bottomView.getTag(), 0.0f),
					PropertyValuesHolder.ofFloat("alpha", 0.0f, 1.0f));

			mAnimatorSet = new AnimatorSet();
			mAnimatorSet.playTogether(topAnimator, bottomAnimator);
			mAnimatorSet.setDuration(duration);
			// System bars, action bar, ads and view visibility are restored when the animation
			// starts, so the controls are on screen while they fade back in.
			mAnimatorSet.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) {
					decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
					getActionBar().setDisplayShowCustomEnabled(true);
					getActionBar().show();
					setAdEnable(true);
					topView.setVisibility(View.VISIBLE);
					bottomView.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					// On phones an open panel is expanded back to its anchor and the lyrics spacer
					// is recomputed once the controls are back.
					mLyricsView.setFocusOnCurrentLine();
					mAnimatorSet = null;
					if (!isTablet() && !mViews.slidingPanel.isCollapsed()) {
						mViews.slidingPanel.expandPane(mViews.slidingPanel.getAnchorPoint());
						adjustLyricsLayer(!mViews.slidingPanel.isCollapsed());
					}
				}

				@Override
				public void onAnimationCancel(Animator animation) {
					mAnimatorSet = null;
				}

				@Override
				public void onAnimationRepeat(Animator animation) {
					// not used
				}
			});
			mAnimatorSet.start();
		} else {
			final View topView = findViewById(R.id.playControls);
			// Saves the slide distance in the tag for the return trip: the top controls move up by
			// their own height.
			topView.setTag((float) topView.getHeight());
			ObjectAnimator topAnimator = ObjectAnimator.ofPropertyValuesHolder(topView,
					PropertyValuesHolder.ofFloat("translationY", -((Float) topView.getTag())),
					PropertyValuesHolder.ofFloat("alpha", 1.0f, 0.0f));

			final View bottomView = findViewById(R.id.bottomControls);
			// On phones only the volume pane is slid out of the screen
			bottomView.setTag((float) findViewById(mIsTablet ? R.id.bottomControls : R.id.volumePane).getHeight());
			ObjectAnimator bottomAnimator = ObjectAnimator.ofPropertyValuesHolder(bottomView,
					PropertyValuesHolder.ofFloat("translationY", 0.0f, (Float) bottomView.getTag()),
					PropertyValuesHolder.ofFloat("alpha", 1.0f, 0.0f));

			mAnimatorSet = new AnimatorSet();
			mAnimatorSet.playTogether(topAnimator, bottomAnimator);
			mAnimatorSet.setDuration(duration);
			mAnimatorSet.addListener(new Animator.AnimatorListener() {
				// Everything is hidden only after the slide-out ends: controls gone, action bar
				// and ads hidden, window fullscreen and system bars in low-profile mode.
				@Override
				public void onAnimationEnd(Animator animation) {
					topView.setVisibility(View.GONE);
					bottomView.setVisibility(View.GONE);
					getActionBar().setDisplayShowCustomEnabled(false);
					getActionBar().hide();
					setAdEnable(false);
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
					decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
					mLyricsView.setFocusOnCurrentLine();
					if (!mIsTablet) {
						adjustLyricsLayer(!mViews.slidingPanel.isCollapsed());
					}
					mAnimatorSet = null;
				}

				@Override
				public void onAnimationCancel(Animator animation) {
					mAnimatorSet = null;
				}

				@Override
				public void onAnimationRepeat(Animator animation) {
					// not used
				}

				@Override
				public void onAnimationStart(Animator animation) {
					// not used
				}
			});
			mAnimatorSet.start();
		}
		// Flipped right away, so a tap during the animation toggles back from the new state.
		mFullscreen = !mFullscreen;
	}

	/**
	 * Reads intent and preferences, inflates the layout, wires gestures and lyrics, then builds
	 * the widgets; binding to the service waits until onStart.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPreSing = ((KaraokeApplication) getApplication()).getPreSing();

		Intent intent = getIntent();
		if (intent != null && intent.hasExtra(INTENT_KEY_PLAY_LIST)) {
			// A saved state means the activity was recreated, so the queue already in PlayerInfo
			// is kept and no auto start happens.
			mFirstTime = (savedInstanceState == null);

			mDb = new PetitKaraDb(getApplicationContext());

			if (mFirstTime) {
				long[] playlist = intent.getLongArrayExtra(INTENT_KEY_PLAY_LIST);
				int startIndex = intent.getIntExtra(INTENT_KEY_START_INDEX, 0);
				boolean isShuffle = intent
						.getBooleanExtra(INTENT_KEY_IS_SHUFFLE, false);

				// Fills PlayerInfo's queue with the given ids and their karaoke tracks from the
				// database.
				mInfo.setMediaQueue(
						playlist,
						mDb.getKaraokeTracks(playlist),
						isShuffle);

				mInfo.media.index = startIndex;
				// Clearing the main track makes updateCurrentTrack treat the first loaded track as
				// new; mTrackId is also -1, so broadcasts before the load change nothing.
				mInfo.media.tracks.main = -1;
				mAutoStart = true;
			}
		}

		setContentView(R.layout.activity_player);

        mIsTablet = isTablet();
		mIsLandscape = isLandscape();

		View decor = getWindow().getDecorView();
		decor.getViewTreeObserver().addOnGlobalLayoutListener(
				mOnGlobalLayoutListener);
		decor.setOnSystemUiVisibilityChangeListener(mOnSystemUiVisibilityChangeListener);
		mGesture = new GestureDetector(this, mOnGesture);

		View lyricsView = findViewById(R.id.lyrics);
		lyricsView.setOnTouchListener(mLyricsOnTouchHandler);

		if (!isTablet()) {
			findViewById(R.id.bottomControls).setOnTouchListener(
					mOnTouchDisabler);
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ActionBar actionBar = getActionBar();

		View customActionBarView = getLayoutInflater().inflate(R.layout.actionbar_player, null);
		actionBar.setIcon(R.drawable.ic_launcher);
		actionBar.setCustomView(customActionBarView);
		actionBar.setDisplayOptions(
				ActionBar.DISPLAY_SHOW_CUSTOM |
						ActionBar.DISPLAY_HOME_AS_UP |
						ActionBar.DISPLAY_SHOW_HOME
		);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Preference values fall back to the current field values, so the defaults above apply
		// when a key is absent.
		mLyricsDisplayArea = Integer.valueOf(prefs.getString("PREF_LYRICS_DISPLAY_AREA", String.valueOf(mLyricsDisplayArea)));
		// Brightness is stored as a percent: 40 becomes 0.4, and the background filter gets alpha
		// 1 - 0.4 = 0.6.
		mBackgroundBrightness = (float)prefs.getInt("PREF_BACKGROUND_BRIGHTNESS", (int)(mBackgroundBrightness * 100)) / 100;
		mAllowSleep = prefs.getBoolean("PREF_ALLOW_SLEEP", mAllowSleep);
		mAutoPlay =  prefs.getBoolean("PREF_AUTOPLAY", true);
		mAutoPlayInterval = Integer.valueOf(prefs.getString("PREF_AUTOPLAY_INTERVAL", String.valueOf(mAutoPlayInterval)));

		mShowOverlayHelp = prefs.getBoolean(PREF_SHOW_OVERLAY_HELP, true);
		mShowRegistPhoneticAlert = prefs.getBoolean(PREF_SHOW_REGIST_PHONETIC_ALERT, true);
		// The screen is kept on unless the user allowed sleep.
		keepScreenOn(!mAllowSleep);

		// The lyrics view must be set up before buildLyricsLoader, which passes it to the REST
		// client builder.
		setUpLyricsView();
		buildLyricsLoader();

		// Set so the static social-photo listeners have a context for toasts; finish clears it.
		mSlideshowContext = this;
		// Adds a zero-sized SurfaceView to the slideshow container before any slideshow view is
		// attached.
		avoidSlideshowFlashing();
		// After recreation, the slideshow id and album restored here let startSlideshow tell
		// whether the running slideshow still matches the track.
		if (!mFirstTime) {
			mSlideshowId = savedInstanceState.getLong(
					KEY_SLIDESHOW_ID,
					-2L);
			mSlideshowAlbumInfo.restore(savedInstanceState);
		}

		initWidgets(savedInstanceState);

		// Resets the track id and the layer flags, so the first track update counts as new and the
		// first layer switch animates.
		mTrackId = -1;
		mErrorShown = false;
		mProgressShown = false;
		mLyricsShown = false;
	}
    private boolean mFirstTime;

	/**
	 * Children always get the event first; the gesture detector then sees only touches inside the
	 * content area, minus the panel pane when it is open on a phone.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		super.dispatchTouchEvent(ev);
		Rect touchableArea = new Rect(mContentsRect);
		// On phones with the panel open, the bottom of the touch area is raised by the panel pane
		// height so that touches on the panel are not read as taps or flings.
		if (!isTablet() && !mViews.slidingPanel.isCollapsed()) {
			int panelPaneHeight = findViewById(R.id.panelPane).getHeight();
			touchableArea.bottom -= panelPaneHeight;
		}
		if (touchableArea.contains((int) ev.getX(), (int) ev.getY())) {
			return mGesture.onTouchEvent(ev);
		}
		return false;
	}

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

	/**
	 * Binding and the receivers live from onStart to onStop, so broadcasts arrive only while the
	 * activity is visible.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		Intent service = new Intent(this, PlayerService.class);
		bindService(service, mConnection, Context.BIND_AUTO_CREATE);

		IntentFilter smf = new IntentFilter();
		smf.addAction("jp.welmerex.kr1.trackchanged");
		smf.addAction("jp.welmerex.kr1.statechanged");
		smf.addAction("jp.welmerex.kr1.modalstatechanged");
		registerReceiver(mPlayerListener, smf);

		smf = new IntentFilter();
		smf.addAction("jp.welmerex.spslideshowkit.SPSLIDE_PLAYBACK_IS_PREPARED_TO_PLAY_DID_CHANGE_BROADCAST");
		smf.addAction("jp.welmerex.spslideshowkit.SPSLIDE_PLAYBACK_STATE_DID_CHANGE_BROADCAST");
		smf.addAction("jp.welmerex.spslideshowkit.SPSLIDE_PLAYBACK_LOAD_STATE_DID_CHANGE_BROADCAST");
		smf.addAction("jp.welmerex.spslideshowkit.SPSLIDE_PLAYBACK_DID_FINISH_BROADCAST");
		registerReceiver(mSlideshowListener, smf);
	}

	/**
	 * Leaves the screen at once without storage read permission. Otherwise it reattaches PreSing,
	 * syncs the state changed while away and starts the three timers.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		if(!EasyPermissions.hasPermissions(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
			finish();
			return;
		}

		// PreSing callbacks are registered only between onResume and onPause.
		mPreSing.setPreSingPlayer(this);
		mPreSing.setEventListener(this);
		// mCurrentStatus is compared by enum name because that is what the saved state keeps
		// across recreation.
		if(!mCurrentStatus.equals(mPreSing.getStatus().name())) {
			onPreSingStatusChanged(mPreSing.getStatus());
		}

		// If the service reports playback during background, the play button, time bar and lyrics
		// position are reset to a stopped song.
		if (mPlayer != null) {
			boolean wasOnBackground = mPlayer.wasOnBackground();
            mPlayer.stopWatching();
            mPlayer.resumedOnForeground();
			if (wasOnBackground) {
				mViews.playButton.setChecked(false);
				mViews.trackTimebar.setProgress(0);
				if(mLyricsView != null) {
					mLyricsView.stop();
					mLyricsView.setPosition(0);
				}
			}
		}

		// The lyrics view is restarted only if it has a song, matching the stop in onPause.
		if (mPaused) {
			if(mLyricsView.getSong() != null) {
				mLyricsView.start();
			}
		}

		if (mPaused && mPlayer != null) {
			mPlayer.setOnPlaybackCompletionListener(mPlaybackCompletionListener);
		}

		mPaused = false;

		// The slideshow controller is static and can outlive the activity, so after recreation its
		// view is moved into the new layout before its state is synced.
		if (mSlideshowController != null) {
			if (!mFirstTime) {
				initSlideshow();
			}
			updateSlideshowPlaybackState();
		}

		updateCurrentTrack();
		updatePlayButton();
		updateModalState();

		// Each timer is created only when absent; onPause cancels and nulls them, so resuming
		// never stacks timers. Timer(true) runs on a daemon thread.
		if (mIndicatorTimer == null) {
			mIndicatorTimer = new Timer(true);

			mIndicatorTimer.scheduleAtFixedRate(new IndicatorTimerTask(),
					0, INDICATOR_TIMER_INTERVAL);
		}
		if (mPositionTimer == null) {
			mPositionTimer = new Timer(true);

			mPositionTimer.scheduleAtFixedRate(new PositionTimerTask(),
					0, POSITION_TIMER_INTERVAL);
		}

		if (mScoringTimer == null) {
			mScoringTimer = new Timer(true);

			mScoringTimer.scheduleAtFixedRate(new ScoringTimerTask(),
					0, SCORINGVIEW_TIMER_INTERVAL);
		}
	}

	private boolean isScoringPianoVisible() {
		return mViews.osPiano.getVisibility() == View.VISIBLE;
	}

	/**
	 * On phones in full lyrics mode, the dummy header is shown with the piano so that the lyrics
	 * start lower in the list.
	 */
	private void showScoringPiano(boolean isScoringScreen) {
		mViews.osPiano.setVisibility(isScoringScreen ? View.VISIBLE : View.INVISIBLE);
		mViews.osPiano.showText(false);
		mViews.osPiano.resetActiveTones();

		boolean isDummyVisible = isScoringScreen && !mIsTablet && mLyricsDisplayArea == LYRICS_VIEW_SIZE_FULL;
		mLyricsDummyHeader.setVisibility(isDummyVisible ? View.VISIBLE : View.GONE);
	}

	/**
	 * Saves the mixer state and stops the lyrics, the slideshow and the timers; the mic is
	 * switched off only when the activity is finishing.
	 */
	@Override
	protected void onPause() {
		saveMediaPlayerPrefs();
		if(mLyricsView.getSong() != null) {
			mLyricsView.stop();
		}
		if (mSlideshowController != null) {
			mSlideshowController.pause();
		}
		if (mPlayer != null) {
			// Unhooked so that a song ending while paused does not open the what's-next dialog;
			// onResume reattaches it.
			mPlayer.setOnPlaybackCompletionListener(null);

			if (isFinishing()) {
				mPlayer.getPlayer().setMicOn(false);
			}
		}
		mPaused = true;

		if (mScoringTimer != null) {
			mScoringTimer.cancel();
			mScoringTimer = null;
		}
		if (mPositionTimer != null) {
			mPositionTimer.cancel();
			mPositionTimer = null;
		}
		if (mIndicatorTimer != null) {
			mIndicatorTimer.cancel();
			mIndicatorTimer = null;
		}

		// PreSing goes back to having no player or listener while this screen is not in front.
		mPreSing.setPreSingPlayer(null);
		mPreSing.setEventListener(null);

		super.onPause();
	}

	/**
	 * Receivers are unregistered and the service unbound, but before that the service is asked to
	 * watch playback in background; onResume reads wasOnBackground to reset the UI.
	 */
	@Override
	protected void onStop() {
		unregisterReceiver(mPlayerListener);
		unregisterReceiver(mSlideshowListener);

		if (mBound) {
			mBound = false;
			unbindService(mConnection);
		}

        if (mPlayer != null) {
			mPlayer.startWatching();
            mPlayer.watchOnBackground();
        }

		super.onStop();
	}

	/**
	 * Stops the lyrics view and detaches this activity from it before clearing it.
	 */
	@Override
	protected void onDestroy() {
		mLyricsView.stop();
		mLyricsView.setMediaPlayer(null);
		mLyricsView.clear();
		super.onDestroy();
	}

	/**
	 * Runs after onStart and before onResume. Fullscreen is rebuilt by setting the flag false and
	 * toggling with no animation, which also stores the slide distances in the view tags.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		restoreWidgetsState(savedInstanceState);
		if (savedInstanceState != null) {
			mFullscreen = savedInstanceState.getBoolean(KEY_FULLSCREEN);
			if (mIsLandscape && mFullscreen) {
				mFullscreen = false;
				toggleFullscreen(0);
			}
			mLyricsDisplayArea = savedInstanceState
					.getInt(KEY_LYRICS_VIEW_SIZE_MODE);
			// The lyrics height is reapplied from the restored display mode, and on phones the
			// spacer below the lyrics follows the panel state.
			applySettingsToLyricsView();
			if (!mIsTablet) {
				adjustLyricsLayer(!mViews.slidingPanel.isCollapsed());
			}
			mRestoreFullscreen = savedInstanceState
					.getBoolean(KEY_RESTORE_FULLSCREEN);
			mNowStarting = savedInstanceState.getBoolean(KEY_NOW_STARTING);
			mPausedOnDialogOpen = savedInstanceState
					.getBoolean(KEY_PAUSED_ON_DIALOG_OPEN);
			mCurrentStatus = savedInstanceState.getString(KEY_PRESING_CURRENT_STATUS);
		}
		mViews.osPiano.restoreState(savedInstanceState);
	}

	/**
	 * Saves the widget values and fullscreen, lyrics mode, slideshow, start handshake and PreSing
	 * status fields that onRestoreInstanceState and onCreate read back.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		saveWidgetsState(outState);
		outState.putBoolean(KEY_FULLSCREEN, mFullscreen);
		outState.putBoolean(KEY_RESTORE_FULLSCREEN, mRestoreFullscreen);
		outState.putInt(KEY_LYRICS_VIEW_SIZE_MODE, mLyricsDisplayArea);
		outState.putLong(KEY_SLIDESHOW_ID, mSlideshowId);
		outState.putBoolean(KEY_NOW_STARTING, mNowStarting);
		outState.putBoolean(KEY_PAUSED_ON_DIALOG_OPEN, mPausedOnDialogOpen);
		outState.putString(KEY_PRESING_CURRENT_STATUS, mCurrentStatus);
		mSlideshowAlbumInfo.save(outState);
		mViews.osPiano.saveState(outState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_INFO, Menu.NONE, null).setIcon(R.drawable.ic_action_about).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Home cancels any scoring preparation in the service before the screen closes.
			mPlayer.getPlayer().cancelPrepareToPlay();
			finish();
			return true;
		case MENU_INFO:
			SongInfoDialogFragment dialog = new SongInfoDialogFragment();
			Bundle args = new Bundle();
			// The song info dialog is given the main track id; its changes come back through
			// onSongInfoUpdate.
			args.putLong("MEDIA_ID", mInfo.media.tracks.main);
			dialog.setArguments(args);
			dialog.show(getFragmentManager(), "SongInfo");
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * On return from preferences, applies only the settings that changed, then restarts the
	 * slideshow with the album reapplied.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQ_FOR_PREFERENCE && resultCode == RESULT_OK) {
		 	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

			// The lyrics layout is rebuilt only when the display mode really changed.
			int newLyricsDisplayArea = Integer.valueOf(prefs.getString("PREF_LYRICS_DISPLAY_AREA", String.valueOf(mLyricsDisplayArea)));
            if (newLyricsDisplayArea != mLyricsDisplayArea) {
                mLyricsDisplayArea = newLyricsDisplayArea;
                applySettingsToLyricsView();
                mLyricsView.setFocusOnCurrentLine();
            }
			mBackgroundBrightness = (float)prefs.getInt("PREF_BACKGROUND_BRIGHTNESS", (int)(mBackgroundBrightness * 100)) / 100;
			View v = findViewById(R.id.contents_background_filter);
			v.setAlpha(1f - mBackgroundBrightness);

			boolean tmpAllowSleep = prefs.getBoolean("PREF_ALLOW_SLEEP", mAllowSleep);
			if (tmpAllowSleep != mAllowSleep) {
				mAllowSleep = tmpAllowSleep;
                keepScreenOn(!mAllowSleep);
			}

			mAutoPlay =  prefs.getBoolean("PREF_AUTOPLAY", mAutoPlay);
			mAutoPlayInterval = Integer.valueOf(prefs.getString("PREF_AUTOPLAY_INTERVAL", String.valueOf(mAutoPlayInterval)));

            // Scoring is switched on the service only when the preference differs from its current
            // state.
            boolean scoringEnabled = prefs.getBoolean("PREF_SCORING_ENABLED", true);
            if (mPlayer.isScoringEnabled() != scoringEnabled) {
                mPlayer.setScoringEnabled(scoringEnabled);
            }

			startSlideshow(true);

		} else if (requestCode == REQ_FOR_PKPLAYER) {
			// Under REQ_FOR_PKPLAYER, a reserved playback time still in the future makes
			// onPlayerServiceStop open the dialog, whose wait then runs until that time.
			long currentTimeMillis = System.currentTimeMillis();
			if (mInfo.control.reservedPlaybackTime > currentTimeMillis) {
				onPlayerServiceStop(null);
			}
		}
	}

	/**
	 * Called by PreSing. PREPARED starts read-ahead or, with it off, plays at once; STARTED
	 * releases a held start unless the phonetic dialog paused playback.
	 */
	@Override
	public void onPreSingStatusChanged(PreSing.Status status) {
		mCurrentStatus = status.name();
		switch (status) {
			case PREPARED:
				// The toggle stays on only when TTS is available. The speech rate follows tempo:
				// tempo +2 gives 1 + 0.1 * 2 = 1.2.
				mViews.presingOn.setChecked(mViews.presingOn.isChecked() && mPreSing.isTtsAvailable());
				((KaraokeApplication)getApplication()).updateTtsSpeechRate(1 + 0.1f * mTempo);
				if(mViews.presingOn.isChecked()) {
					// The opening lines are spoken ahead only when the song is at its very start.
					if(mPlayer.getCurrentPosition() == 0) {
                        mPreSing.preSpeakIfNecessary();
                    }
					mPreSing.startSynchronous();
				} else {
                    mNowStarting = false;
					if(!mPlayer.isPlaying()) {
						mPlayer.play();
					}
				}
				break;
			case STARTED:
                // This is where a held start usually ends: mNowStarting is cleared and playback
                // begins.
                if (mNowStarting && !mPausedOnDialogOpen) {
                    mNowStarting = false;
                    if (!mPlayer.isPlaying()) {
                        mPlayer.play();
                    }
                }
				break;
			default:
				break;
		}
	}

	/**
	 * Sliding the phone panel is disabled while phonetic registration runs; finishRegister turns
	 * it back on.
	 */
	@Override
	public IPhoneticRegister getPhoneticRegister() {
		if (!mIsTablet) {
			mViews.slidingPanel.setSlidingEnabled(false);
		}
		return ((KaraokeApplication)this.getApplication()).getPreSing()
				.getPhoneticRegister();
	}

	/**
	 * Called when the phonetic dialog closes. PreSing returns the position to continue from, and
	 * playback resumes only if openPhoneticDialog paused it.
	 */
	@Override
	public void finishRegister() {
		int currentPosition = ((KaraokeApplication)this.getApplication())
				.getPreSing()
				.finishPhoneticRegister();
		if (mPlayer != null) {
			if (mPausedOnDialogOpen) {
				mPausedOnDialogOpen = false;
				mPlayer.seekTo(currentPosition);
				// Back at position 0 with PreSing ready and read-ahead on, the song restarts
				// through the handshake; the STARTED status then calls play.
				if (mPlayer.getCurrentPosition() == 0
						&& (mPreSing.getStatus() == PreSing.Status.PREPARED
							|| mPreSing.getStatus() == PreSing.Status.STARTED)
						&& mViews.presingOn.isChecked()) {
					initScoring();
					mNowStarting = true;
					mPreSing.preSpeakIfNecessary();
					mPreSing.startSynchronous();
				} else {
					// Otherwise play() resumes, the same call the play button uses for both
					// starting and pausing.
					mPlayer.play();
				}
			}
		}
		if (!mIsTablet) {
			mViews.slidingPanel.setSlidingEnabled(true);
		}
	}

	/**
	 * Sizes the spacer below the lyrics to the panel pane height while the panel is open, except
	 * in landscape fullscreen, so that the current line stays visible above the panel.
	 */
	private void adjustLyricsLayer(boolean visible) {
		// Reserves space below the lyrics for the expanded panel
		View v = findViewById(R.id.lyrics_adjuster);
		float bottomNavigationHeight;
		if (visible && (!mIsLandscape || !mFullscreen)) {
			bottomNavigationHeight = findViewById(R.id.panelPane)
					.getLayoutParams().height;
			ViewGroup.LayoutParams lp = v.getLayoutParams();
			lp.height = (int) bottomNavigationHeight;
			v.setLayoutParams(lp);
			v.setVisibility(View.VISIBLE);
		} else {
			v.setVisibility(View.GONE);
		}

		mLyricsView.setFocusOnCurrentLine();
	}

	/**
	 * Looks up and configures the common widgets and attaches their listeners. Tablets build all
	 * the panels at once, while phones set up the sliding panel and a pager that builds each panel
	 * page as it is shown.
	 */
	private void initWidgets(Bundle savedInstanceState) {
		int highColor = getResources().getColor(R.color.sp_karaoke_color);

		View v = findViewById(R.id.contents_background_filter);
		v.setAlpha(1f - mBackgroundBrightness);

		View modalLayer = findViewById(R.id.modalLayer);
		// The modal layer consumes clicks so that nothing under it can be pressed while it is
		// shown.
		modalLayer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// eat event
			}
		});

		View modalCancelButton = findViewById(R.id.modalCancelButton);
		modalCancelButton.setOnClickListener(mModalCancelButtonListener);

		mViews.playButton = (ToggleButton) findViewById(R.id.playButton);
		mViews.songInfo = (TextView) findViewById(R.id.songInfoText);
		mViews.trackTimebar = (SeekBar) findViewById(R.id.trackTimeSeekbar);
		mViews.currentTime = (TextView) findViewById(R.id.currentTimeText);
		mViews.trackLevel = (LedBar) findViewById(R.id.trackLevelLed);
		mViews.totalTime = (TextView) findViewById(R.id.totalTimeText);

		mViews.playButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mPlayer != null) {
					// From position 0 with PreSing ready and read-ahead on, the press starts
					// through the handshake; scoring-enabled sessions play immediately, others
					// wait for PreSing's STARTED status.
					if (mPlayer.getCurrentPosition() == 0
							&& (mPreSing.getStatus() == PreSing.Status.PREPARED
								|| mPreSing.getStatus() == PreSing.Status.STARTED)
							&& mViews.presingOn.isChecked()) {
						initScoring();
						mNowStarting = true;
						mPreSing.preSpeakIfNecessary();
						mPreSing.startSynchronous();
						if (mPlayer.isScoringEnabled() && !mPlayer.isPlaying()) {
							mPlayer.play();
						}
					} else {
						// In every other case play() toggles between playing and paused.
						mPlayer.play();
					}
				}
			}
		});

		mViews.osPiano = (ScoringView) findViewById(R.id.onScreenPiano);
		mViews.osRecording = (TextView) findViewById(R.id.onScreenNowRecording);
		mViews.osTempo = (TextView) findViewById(R.id.onScreenTempoText);
		mViews.osKey = (TextView) findViewById(R.id.onScreenKeyText);
		mViews.osEffect = (TextView) findViewById(R.id.onScreenEffectText);

		mViews.musicVol = (RotaryKnob) findViewById(R.id.musicVolume);
		mViews.preSingVol = (RotaryKnob) findViewById(R.id.preSingVolume);
		mViews.micVol = (RotaryKnob) findViewById(R.id.micVolume);
		mViews.reverbVol = (RotaryKnob) findViewById(R.id.reverbVolume);
		mViews.vocalCancel = (ToggleButton) findViewById(R.id.vocalCancelButton);
		mViews.presingOn = (ToggleButton) findViewById(R.id.presingButton);
		mViews.phoneticButton = (Button) findViewById(R.id.phoneticButton);
		mViews.micOn = (ToggleButton) findViewById(R.id.micMuteButton);
		mViews.micLevel = (LedRing) findViewById(R.id.micLevelLed);
		mViews.panelButton = (Button) findViewById(R.id.panelButton);

		mViews.trackLevel.setActiveColor(highColor);
		mViews.micLevel.setRingForeColor(highColor);

		mViews.musicVol.setImage(R.drawable.volume_arrow,
				RotaryKnobInterface.KnobState.NORMAL);
		mViews.musicVol.setBackgroundImage(R.drawable.volume_thumb);
		mViews.musicVol.setRingForeColor(highColor);
		mViews.musicVol.setValue(60);

		mViews.preSingVol.setImage(R.drawable.volume_arrow,
				RotaryKnobInterface.KnobState.NORMAL);
		mViews.preSingVol.setBackgroundImage(R.drawable.volume_thumb);
		mViews.preSingVol.setRingForeColor(highColor);
		mViews.preSingVol.setValue(100);

		mViews.micVol.setImage(R.drawable.volume_arrow,
				RotaryKnobInterface.KnobState.NORMAL);
		mViews.micVol.setBackgroundImage(R.drawable.volume_thumb);
		mViews.micVol.setRingForeColor(highColor);

		mViews.reverbVol.setImage(R.drawable.volume_arrow,
				RotaryKnobInterface.KnobState.NORMAL);
		mViews.reverbVol.setBackgroundImage(R.drawable.volume_thumb);
		mViews.reverbVol.setRingForeColor(highColor);

		// Tablets restore the saved widget values before building the panels so that the panels
		// show them.
		if (mIsTablet) {
			if (savedInstanceState != null) {
				restoreWidgetsState(savedInstanceState);
			}

			View rootView = findViewById(android.R.id.content);

			initKeyTempoPanel(rootView);
			initSettingPanel(rootView);
			initEffectPanel(rootView);
			initLyricsTimingPanel(rootView);
			initRecordingPanel(rootView);
		} else {
			mViews.slidingPanel = (SlidingUpPanelLayout) findViewById(R.id.slidingLayout);

			mViews.slidingPanel.setCoveredFadeColor(Color.TRANSPARENT);
			mViews.slidingPanel
					.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {

						@Override
						public void onPanelSlide(View panel, float slideOffset) {
							// The button drawable is replaced only when the offset falls into a
							// different band.
							int resId = getResIdBySlidingOffset(slideOffset);
							if (mPanelButtonResourceId != resId) {
								mViews.panelButton.setBackgroundResource(resId);
								mPanelButtonResourceId = resId;
							}
						}

						@Override
						public void onPanelCollapsed(View panel) {
							int resId = getResIdBySlidingOffset(1.0f);
							mViews.panelButton.setBackgroundResource(resId);
							mPanelButtonResourceId = resId;
							adjustLyricsLayer(false);
						}

						@Override
						public void onPanelExpanded(View panel) {
							int resId = getResIdBySlidingOffset(0f);
							mViews.panelButton.setBackgroundResource(resId);
							mPanelButtonResourceId = resId;
							adjustLyricsLayer(true);
						}

						@Override
						public void onPanelAnchored(View panel) {
							onPanelExpanded(panel);
						}

						// Offsets at or below the anchor show the down arrow, offsets at 1.0 or
						// more the up arrow, and anything between the animated drawable; e.g. with
						// anchor 0.7, offset 0.85 picks the animation.
						private int getResIdBySlidingOffset(float offset) {
							int resId;
							float anchor = mViews.slidingPanel.getAnchorPoint();
							if (offset <= anchor) {
								if (mIsLandscape) {
									resId = R.drawable.button_panel_landscape_down2x;
								} else {
									resId = R.drawable.button_panel_portrait_down2x;
								}
							} else if (offset >= 1.0f) {
								if (mIsLandscape) {
									resId = R.drawable.button_panel_landscape_up2x;
								} else {
									resId = R.drawable.button_panel_portrait_up2x;
								}
							} else {
								if (mIsLandscape) {
									resId = R.drawable.button_panel_landscape_animation2x;
								} else {
									resId = R.drawable.button_panel_portrait_animation2x;
								}
							}
							return resId;
						}
					});

			// Each pager page runs its panel init when instantiated, so the mViews panel fields
			// point at the most recently built page.
			MyPagerAdapter pagerAdapter = new MyPagerAdapter(this);
			ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
			viewPager.setAdapter(pagerAdapter);

			ViewIndicator indicator = (ViewIndicator) findViewById(R.id.indicator);
			indicator.setViewPager(viewPager);
			indicator.setSpacing(20);
			indicator.setNormalColor(Color.rgb(155, 155, 155));
			indicator.setActiveColor(Color.rgb(95, 95, 95));
			indicator.setPosition(PANEL_KEY_TEMPO);
		}

		mViews.songInfo.setText(NO_SONG_SELECTED);
		mViews.osRecording.setVisibility(View.GONE);
		mViews.osKey.setText(getSignedNumString(mKey));
		mViews.osTempo.setText(getSignedNumString(mTempo));
		mViews.osEffect.setText(EFFECT_TYPE[mEffect]);

		mViews.trackTimebar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar arg0) {
						// not used
					}

					@Override
					public void onStartTrackingTouch(SeekBar arg0) {
						// not used
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// The time label follows every change and the service is told to seek only
						// for user drags: 125000 ms shows as 2:05.
						progress = seekBar.getProgress();
						mViews.currentTime
								.setText(getTrackTimeString(progress / 1000));
						if (fromUser && mPlayer != null) {
							mPlayer.seekTo(progress);
						}
					}
				});

		// All four volume knobs share this listener; the knob id picks the player setting.
		RotaryKnob.OnKnobRotateListner knobListener = new RotaryKnob.OnKnobRotateListner() {

			@Override
			public void onKnobRotate(RotaryKnob knob, float value) {
				int id = knob.getId();
				SpMediaPlayer player = mPlayer.getPlayer();

				if (id == R.id.musicVolume) {
					player.setMusicVolume(convUiVolToSdk(value));

				} else if (id == R.id.preSingVolume) {
					// Read-ahead volume is boosted by 1.5: the knob at 100 gives 1.0 from
					// convUiVolToSdk and then 1.5; restoreMediaPlayerPrefs divides by 1.5 to show
					// it.
					setPreSingVolume(convUiVolToSdk(value) * 1.5f);

				} else if (id == R.id.micVolume) {
					player.setMicVolume(convUiVolToSdk(value));

				} else if (id == R.id.reverbVolume) {
					// Knob values of 0 to 100 become reverb levels of 0 to 1.
					player.setMicReverbLevel(value / 100);
				}
			}
		};
		mViews.musicVol.setOnKnobRotateListner(knobListener);
		mViews.preSingVol.setOnKnobRotateListner(knobListener);
		mViews.micVol.setOnKnobRotateListner(knobListener);
		mViews.reverbVol.setOnKnobRotateListner(knobListener);

		CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton,
					boolean checked) {
				int id = compoundButton.getId();

				if (mPlayer != null) {
					SpMediaPlayer player = mPlayer.getPlayer();
					if (id == R.id.vocalCancelButton) {
						// The vocal-cancel button's checked state is inverted before use, so
						// checked means canceling is off; restoreMediaPlayerPrefs sets it the same
						// inverted way.
						checked = !checked;
						player.setVocalCanceling(checked);

						// With canceling on and a karaoke track loaded, the vocal mix level is set
						// to 0.
						if (checked && player.getKaraokeTrack() != null) {
							player.setVocalMixLevel(0);
						}
					} else if (id == R.id.micMuteButton) {

						// Turning the mic on goes through the permission check in setMicOn.
						if (checked) {
							setMicOn();
						} else {
							player.setMicOn(false);
						}
					}
				}

				if (id == R.id.presingButton && mPreSing != null) {
					if (checked) {
						if (mPreSing.isTtsAvailable()) {
							if (mInfo.control.modalState != PlayerInfo.ModalState.RECORDING) {
								mPreSing.startSynchronous();
							}
						} else {
							// TTS not available
							Toast.makeText(getApplicationContext(),
									ERROR_NO_TTS, Toast.LENGTH_LONG).show();
							// Unchecking here fires this listener again with checked false, which
							// aborts and stops PreSing.
							mViews.presingOn.setChecked(false);
						}
					} else {
                        mPreSing.abortIfSpeaking();
						mPreSing.stopSynchronous();
					}
				}
			}
		};

		// The starting values are set before the listeners are attached, so these calls trigger no
		// player changes.
		mViews.vocalCancel.setChecked(false);
		mViews.vocalCancel.setOnCheckedChangeListener(checkListener);

		mViews.micOn.setOnCheckedChangeListener(checkListener);

		mViews.presingOn.setChecked(true);
		mViews.presingOn.setOnCheckedChangeListener(checkListener);

		// The phonetic dialog is preceded by a one-time consent alert until the user agrees.
		mViews.phoneticButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mShowRegistPhoneticAlert) {
					showRegistPhoneticAlert();
				} else {
					openPhoneticDialog();
				}
			}
		});

		// The time bar has no range until updateCurrentTrack sets it to the song length.
		mViews.trackTimebar.setMax(0);

		mViews.trackLevel.setMinMaxValue(0.0f, 100.0f);
		mViews.totalTime.setText(getTrackTimeString(0));
		mViews.micLevel.setMinMaxValue(0.0f, 100.0f);
		mViews.micLevel.setValue(0.0f);
	}

	/**
	 * Turns the mic on only with RECORD_AUDIO granted; otherwise it unchecks the toggle and asks.
	 * EasyPermissions calls this method again after a grant, and checking the toggle there runs
	 * the listener, which finds the permission and changes nothing.
	 */
	@AfterPermissionGranted(REQUEST_PERMISSION_RECORD_AUDIO)
	private void setMicOn() {
		if (mPlayer == null) {
			mViews.micOn.setChecked(false);
			return;
		}

		String[] perms = {Manifest.permission.RECORD_AUDIO};
		if (EasyPermissions.hasPermissions(this, perms)) {
			mPlayer.getPlayer().setMicOn(true);
			mViews.micOn.setChecked(true);
		} else {
			mViews.micOn.setChecked(false);
			EasyPermissions.requestPermissions(
					this,
					getString(R.string.permit_record_audio),
					REQUEST_PERMISSION_RECORD_AUDIO, perms);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			@NonNull String[] permissions,
			@NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}

	@Override
	public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
	}

	/**
	 * Only a denial marked permanent sends the user to the settings dialog; an ordinary denial
	 * leaves the toggle off.
	 */
	@Override
	public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
		if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
			AppSettingsDialog.Builder dialog = new AppSettingsDialog.Builder(this);
			dialog.setTitle(R.string.permissions_required_title);
			dialog.setRationale(R.string.rational_record_audio);
			dialog.build().show();
		}
	}

	/**
	 * The cancel button is only shown for scoring preparation, so it cancels that preparation.
	 */
	private View.OnClickListener mModalCancelButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mPlayer.getPlayer().cancelPrepareToPlay();
		}
	};

	/**
	 * Saves the combined read-ahead volume and sets each TTS voice to its own percent preference
	 * times it: a voice at 80 with volume 1.5 gets 0.8 * 1.5 = 1.2.
	 */
	private void setPreSingVolume(float volume) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putFloat(PREF_PRESING_VOL, volume);
		editor.apply();
		mPreSing.getPreSingTts(Locale.JAPANESE).setVolume((prefs.getInt("tts_j_volume",
            100) / 100f) * volume);
		mPreSing.getPreSingTts(null).setVolume((prefs.getInt("tts_d_volume", 100)
            / 100f) * volume);
	}

	private void showRegistPhoneticAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.regist_phonetic_alert_title));
		builder.setMessage(getString(R.string.regist_phonetic_alert_message));
		builder.setPositiveButton(R.string.agree, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Agreeing is saved so that later presses go straight to the dialog; disagreeing
				// leaves the alert enabled.
				mShowRegistPhoneticAlert = false;

				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(PlayerActivity.this).edit();
				editor.putBoolean(PREF_SHOW_REGIST_PHONETIC_ALERT, mShowRegistPhoneticAlert);
				editor.apply();

				openPhoneticDialog();
			}
		});
		builder.setNegativeButton(R.string.disagree, null);
		builder.show();
	}

	/**
	 * Starts phonetic registration at the current position and opens the dialog, pausing playback
	 * first.
	 */
	private void openPhoneticDialog() {
		if(mPlayer != null) {
			PreSing preSing = ((KaraokeApplication)this.getApplication()).getPreSing();
			if(preSing.startPhoneticRegister(mPlayer.getCurrentPosition())) {
				// Pauses through play() when playing, then also counts a held start as paused, so
				// finishRegister restarts the song in both cases.
				mPausedOnDialogOpen = mPlayer.isPlaying();
				if(mPausedOnDialogOpen) {
					mPlayer.play();
				}
				mPausedOnDialogOpen = mPausedOnDialogOpen || mNowStarting;
				PhoneticDialog dialog = PhoneticDialog.newInstance();
				dialog.show(getFragmentManager(), "phonetic_dialog");
				// The dialog cannot be cancelled, so it closes only through finishRegister.
				dialog.setCancelable(false);
			} else {
				// The failure toast picks a reason: no TTS first, then plain-text lyrics without
				// timing, otherwise no usable lyrics.
				if(!mPreSing.isTtsAvailable()) {
					Toast.makeText(getApplicationContext(),ERROR_CANNOT_REGISTER_NO_TTS, Toast.LENGTH_SHORT).show();
				} else {
					if(mLyricsView.getLyricsType() == SpLyricsType.TXT) {
						Toast.makeText(getApplicationContext(),ERROR_CANNOT_REGISTER_PHONETIC_TEXT, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(getApplicationContext(),ERROR_CANNOT_REGISTER_PHONETIC_NO_LYRIC, Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	}

	private void initKeyTempoPanel(View rootView) {
		mViews.key = (TextView) rootView.findViewById(R.id.keyValueText);
		mViews.tempo = (TextView) rootView.findViewById(R.id.tempoValueText);

		mViews.key.setText(getSignedNumString(mKey));
		mViews.tempo.setText(getSignedNumString(mTempo));

		// Routes the three key buttons and the three tempo buttons to their handlers by view id.
		View.OnClickListener keyTempoListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int id = v.getId();

				if (id == R.id.keyFlatButton || id == R.id.keyResetButton || id == R.id.keySharpButton) {
					onClickKeyButtons(id);
				} else if (id == R.id.tempoMinusButton || id == R.id.tempoResetButton
						|| id == R.id.tempoPlusButton) {
					onClickTempoButtons(id);
				}
			}
		};
		((Button) rootView.findViewById(R.id.keyFlatButton))	.setOnClickListener(keyTempoListener);
		((Button) rootView.findViewById(R.id.keyResetButton)).setOnClickListener(keyTempoListener);
		((Button) rootView.findViewById(R.id.keySharpButton)).setOnClickListener(keyTempoListener);
		((Button) rootView.findViewById(R.id.tempoMinusButton)).setOnClickListener(keyTempoListener);
		((Button) rootView.findViewById(R.id.tempoResetButton)).setOnClickListener(keyTempoListener);
		((Button) rootView.findViewById(R.id.tempoPlusButton)).setOnClickListener(keyTempoListener);
	}

	private void initSettingPanel(View rootView) {

        Button settingButton = (Button) rootView.findViewById(R.id.settingButton);
        settingButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), PetitPrefActivity.class);
				i.putExtra("CALLED_ON_PLAYER", true);
				// Opens preferences marked as called from the player; onActivityResult applies the
				// result.
				i.putExtra("SlideshowId", -1L);
                startActivityForResult(i, REQ_FOR_PREFERENCE);
            }
        });

		Button shareButton = (Button) rootView.findViewById(R.id.shareButton);
		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When the lyrics view has no song, artist and title come from the database for
				// the main track, and sharing stops if there is none.
				SpSong song = mLyricsView.getSong();

				if (song == null) {
					if (mInfo.media.tracks == null) {
						return;
					}
					Song s = mDb.selectSong(mInfo.media.tracks.main);
					if (s == null) {
						return;
					}
					song = new SpSong();
					song.setArtist(s.artist);
					song.setTitle(s.title);
				}

				// The text is the practice line, the lyrics link only when the lyrics id has
				// characters, and the app link.
				String text = String.format(SHARING_TEMPLATE_TRAINING_NOW,
                        song.getArtist(), song.getTitle()) +
						(song.getLyricsId().length() == 0
								? ""
                                : String.format(SHARING_TEMPLATE_LINK_TO_LYRICS, song.getLyricsId())) +
						SHARING_TEMPLATE_LINK_TO_APP;

                Intent intent = new Intent(PlayerActivity.this, IntentPickerActivity.class);
                intent.putExtra("INTENT_TYPE", "text/plain");
                intent.putExtra("TITLE", SHARING_TITLE);
                intent.putExtra("MESSAGE_TEXT", text);
                startActivity(intent);
			}
		});
	}

	private void initEffectPanel(View rootView) {
		mViews.effectRadioGroup = (RadioGroup) rootView
				.findViewById(R.id.effectRadioGroup);
		// Radio buttons are looked up by ReverbType ordinal through REVERB_TYPE_BUTTONS.
		mViews.effectRadioGroup
				.check(REVERB_TYPE_BUTTONS[mEffect]);

		int highColor = getResources().getColor(R.color.sp_karaoke_color);

		mViews.musicEchoVol = (RotaryKnob) rootView
				.findViewById(R.id.musicEchoVolume);
		mViews.musicEchoVol.setImage(R.drawable.volume_arrow,
				RotaryKnobInterface.KnobState.NORMAL);
		mViews.musicEchoVol.setBackgroundImage(R.drawable.volume_thumb);
		mViews.musicEchoVol.setRingForeColor(highColor);
		mViews.musicEchoVol.setValue(mMusicReverbVol);
		// The music echo knob is usable only while an effect other than OFF is selected.
		mViews.musicEchoVol.setEnabled(mEffect != SpMediaPlayer.ReverbType.OFF
				.ordinal());

		mViews.effectRadioGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						SpMediaPlayer.ReverbType type = SpMediaPlayer.ReverbType.OFF;

						if (checkedId == R.id.effectOffButton) {
							type = SpMediaPlayer.ReverbType.OFF;
						} else if (checkedId == R.id.effectEchoButton) {
							type = SpMediaPlayer.ReverbType.BATHROOM;
						} else if (checkedId == R.id.effectRoomButton) {
							type = SpMediaPlayer.ReverbType.ROOM;
						} else if (checkedId == R.id.effectHoleButton) {
							type = SpMediaPlayer.ReverbType.HALL;
						}

						// The on-screen label and the echo knob follow the selection, and the
						// player is told only when its reverb type differs.
						mEffect = type.ordinal();
						mViews.osEffect.setText(EFFECT_TYPE[mEffect]);

						showOnScreenDisplay();

						mViews.musicEchoVol
								.setEnabled(type != SpMediaPlayer.ReverbType.OFF);

						if (mPlayer != null && mPlayer.getPlayer().getReverbType() != type) {
							mPlayer.getPlayer().setReverbType(type);
						}
					}
				});

		// Knob values are kept as 0 to 100 and sent to the player as 0 to 1.
		mViews.musicEchoVol
				.setOnKnobRotateListner(new RotaryKnob.OnKnobRotateListner() {
					@Override
					public void onKnobRotate(RotaryKnob knob, float value) {
						mMusicReverbVol = value;
						mPlayer.getPlayer()
								.setMusicReverbLevel(value / 100);
					}
				});
	}

	private void initLyricsTimingPanel(View rootView) {
		mViews.lyricsTiming = (TextView) rootView
				.findViewById(R.id.lyricTimingValueText);
		mViews.lyricsTimingBar = (SeekBar) rootView
				.findViewById(R.id.lyricsTimingSeekbar);

		// Progress maps to timing: a timing of -1200 ms is (-1200 + 3000) / 100 = 18, and progress
		// 18 maps back to 18 * 100 - 3000 = -1200.
		mViews.lyricsTimingBar
				.setMax(LYRICS_TIMING_RANGE / LYRICS_TIMING_UNIT);
		mViews.lyricsTimingBar
				.setProgress((mLyricsTiming + LYRICS_TIMING_RANGE / 2)
						/ LYRICS_TIMING_UNIT);
		mViews.lyricsTiming.setText(getLyricsTimingString(mLyricsTiming));

		mViews.lyricsTimingBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// The offset reaches the lyrics view and the database only when the drag
						// ends; during it only the label changes.
						mLyricsView.setAdditionalRefreshPosition(mLyricsTiming);

						mDb.updateLyricsTiming(mInfo.media.tracks.main, mLyricsTiming);
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						// not used.
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						mLyricsTiming = progress * LYRICS_TIMING_UNIT
								- LYRICS_TIMING_RANGE / 2;
						mViews.lyricsTiming
								.setText(getLyricsTimingString(mLyricsTiming));
					}
				});
	}

	private void initRecordingPanel(View rootView) {
		mViews.recButton = (ToggleButton) rootView
				.findViewById(R.id.recordButton);

		// The record button starts in the service's recording state, and the track-type buttons
		// are locked while it is checked.
		mViews.recButton
				.setChecked(mInfo.control.modalState == PlayerInfo.ModalState.RECORDING);
		setRecMixButtonsEnabled(rootView, !mViews.recButton.isChecked());

		mViews.recTrackRadioGroup = (RadioGroup) rootView
				.findViewById(R.id.recTrackRadioGroup);
		mViews.recTrackRadioGroup
				.check(REC_TRACK_TYPE_BUTTONS[mRecTrackType]);

		// Recording starts and stops on click rather than on checked change, so the
		// updateModalState sync of the button does not start or stop anything.
		mViews.recButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (((CompoundButton) v).isChecked()) {

                    // Read-ahead is silenced before recording so the TTS is not mixed into the
                    // take.
                    if (mPreSing != null) {
                        mPreSing.abortIfSpeaking();
                        mPreSing.stopSynchronous();
                    }

                    Recording rec = new Recording();

                    rec.title = mTitle;
                    rec.artist = mArtist;
                    rec.album = mAlbum;
                    rec.albumId = mAlbumId;

                    // The recording format is stored as a string preference and read as an int
                    // ordinal, defaulting to WAVE.
                    int recFormat = new PetitPrefActivity.StringPreferences(
                            PreferenceManager.getDefaultSharedPreferences(PlayerActivity.this)).getInt(
                            "PREF_RECORDING_FORMAT", SpMediaPlayer.RecTrackFormat.WAVE.ordinal());

					mPlayer.setOnRecordingCompletionListener(
							mRecordingCompletionListner);

					mPlayer.startRecording(rec,
							SpMediaPlayer.RecTrackType.values()[mRecTrackType],
							SpMediaPlayer.RecTrackFormat.values()[recFormat]);

				} else {
					// Unchecking stops the player, which also ends the recording.
					mPlayer.stop();
				}
			}
		});

		// Only locks or unlocks the track-type buttons.
		mViews.recButton
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						setRecMixButtonsEnabled(rootView, !isChecked);
					}
				});

		mViews.recTrackRadioGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// An unmatched id leaves the type at OFF, whose entry in
						// REC_TRACK_TYPE_BUTTONS is -1.
						SpMediaPlayer.RecTrackType type = SpMediaPlayer.RecTrackType.OFF;

						if (checkedId == R.id.recTrackVocalButton) {
							type = SpMediaPlayer.RecTrackType.MIC;
						} else if (checkedId == R.id.recTrackMusicButton) {
							type = SpMediaPlayer.RecTrackType.MUSIC;
						} else if (checkedId == R.id.recTrackMixButton) {
							type = SpMediaPlayer.RecTrackType.MIX;
						}

						mRecTrackType = type.ordinal();
					}
				});
	}

	private void setRecMixButtonsEnabled(View rootView, boolean isEnabled) {
		rootView.findViewById(R.id.recTrackVocalButton).setEnabled(isEnabled);
		rootView.findViewById(R.id.recTrackMusicButton).setEnabled(isEnabled);
		rootView.findViewById(R.id.recTrackMixButton).setEnabled(isEnabled);
	}

	/**
	 * Steps the key within -5 to +5, or resets it to 0; a press at a bound changes nothing.
	 */
	private void onClickKeyButtons(int id) {
		int key = mKey;

		if (id == R.id.keyFlatButton) {
			if (key > MINIMUM_KEY) {
				key--;
			}
		} else if (id == R.id.keyResetButton) {
			key = 0;
		} else if (id == R.id.keySharpButton) {
			if (key < MAXIMUM_KEY) {
				key++;
			}
		}

		// A real change updates both labels, flashes the on-screen display, sends cents to the
		// player and saves the key for the main track.
		if (key != mKey) {
			mKey = key;
			String key_s = getSignedNumString(mKey);
			mViews.osKey.setText(key_s);
			mViews.key.setText(key_s);
			showOnScreenDisplay();

			mPlayer.getPlayer().setKeyOffset(mKey * CENTS_PER_SEMITONE);
			mDb.updateSongKey(mInfo.media.tracks.main, mKey);
		}
	}

	/**
	 * Same flow as the key buttons, for tempo.
	 */
	private void onClickTempoButtons(int id) {
		int tempo = mTempo;

		if (id == R.id.tempoMinusButton) {
			if (tempo > MINIMUM_TEMPO) {
				tempo--;
			}
		} else if (id == R.id.tempoResetButton) {
			tempo = 0;
		} else if (id == R.id.tempoPlusButton) {
			if (tempo < MAXIMUM_TEMPO) {
				tempo++;
			}
		}

		if (tempo != mTempo) {
			mTempo = tempo;
			String tempo_s = getSignedNumString(mTempo);
			mViews.osTempo.setText(tempo_s);
			mViews.tempo.setText(tempo_s);
			showOnScreenDisplay();

			// Speed is a percent: tempo -2 gives -2 * 10 + 100 = 80, and the TTS rate becomes 0.8.
			mPlayer.getPlayer().setPlaybackSpeed(mTempo * 10 + 100);
			((KaraokeApplication)getApplication()).updateTtsSpeechRate(1+ 0.1f * mTempo);
			mDb.updateSongTempo(mInfo.media.tracks.main, mTempo);
		}
	}

	/**
	 * Reads the saved mixer state. It pushes it to the player only on the first connection after a
	 * fresh start, then syncs the widgets from it on every connection, since the service keeps its
	 * settings across recreation.
	 */
	private void restoreMediaPlayerPrefs() {
		if (mPlayer == null) {
			return;
		}
		SpMediaPlayer player = mPlayer.getPlayer();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		float musicVol = prefs.getFloat(PREF_MUSIC_VOL, convUiVolToSdk(60));
		float presingVol = prefs.getFloat(PREF_PRESING_VOL, convUiVolToSdk(100));
		float reverbVol = prefs.getFloat(PREF_REVERB_VOL, player.getMicReverbLevel());
        boolean scoringEnabled = prefs.getBoolean("PREF_SCORING_ENABLED", true);

		// Mic-on is forced off without RECORD_AUDIO, whatever was saved.
		boolean micOn = prefs.getBoolean(PREF_MIC_ON, true);
		if(!EasyPermissions.hasPermissions(this, Manifest.permission.RECORD_AUDIO)) {
			micOn = false;
		}

		float micVol = prefs.getFloat(PREF_MIC_VOL, 0);
		boolean vocalCancel = prefs.getBoolean(PREF_VOCAL_CANCEL, false);
		int effect = prefs.getInt(KEY_EFFECT, SpMediaPlayer.ReverbType.ROOM.ordinal());
		float reverbMusicVol = prefs.getFloat(PREF_MUSIC_REVERB_VOL, 0);
		int recTrackType = prefs.getInt(KEY_REC_TRACK_TYPE, SpMediaPlayer.RecTrackType.MIX.ordinal());
		boolean presingOn = prefs.getBoolean(PREF_PRESING_ON, true);

		// Clearing mFirstTime here keeps later reconnections from overwriting the player's current
		// settings.
		if (mFirstTime) {
			mFirstTime = false;

			player.setMusicVolume(musicVol);
			setPreSingVolume(presingVol);

			player.setMicVolume(micVol);
			player.setMicReverbLevel(reverbVol);
			player.setVocalCanceling(vocalCancel);
			if (player.getReverbType().ordinal() != effect) {
				player.setReverbType(SpMediaPlayer.ReverbType.values()[effect]);
			}
			player.setMusicReverbLevel(reverbMusicVol);
		}
		// Mic state and scoring are applied on every connection.
		player.setMicOn(micOn);
        if (mPlayer.isScoringEnabled() != scoringEnabled) {
            mPlayer.setScoringEnabled(scoringEnabled);
        }

		mViews.musicVol.setValue(convSdkVolToUi(musicVol));
		// The read-ahead volume is saved with the 1.5 boost, so it is divided back before
		// conversion for the knob.
		mViews.preSingVol.setValue(convSdkVolToUi(presingVol/1.5f));
		mViews.micVol.setValue(convSdkVolToUi(micVol));
		mViews.reverbVol.setValue(reverbVol * 100);

		// Checked-state toggles fire their listeners here, so with the service bound these calls
		// also reach the player and PreSing.
		mViews.vocalCancel.setChecked(!vocalCancel);
		mViews.micOn.setChecked(micOn);
		mViews.presingOn.setChecked(presingOn);

		mEffect = effect;
		// The music reverb level is saved as 0 to 1 and kept in the field as 0 to 100 for the
		// knob.
		mMusicReverbVol = reverbMusicVol * 100;
		mRecTrackType = recTrackType;

		// The effect and recording widgets exist only once their panel is built; until then only
		// the fields are set and initEffectPanel and initRecordingPanel read them.
		if (mViews.effectRadioGroup != null) {
			RadioButton button = (RadioButton) findViewById(REVERB_TYPE_BUTTONS[mEffect]);
			if (button != null) {
				button.setChecked(true);
			}
			mViews.musicEchoVol.setValue(mMusicReverbVol);
		}
		mViews.osEffect.setText(EFFECT_TYPE[mEffect]);

		if (mViews.recTrackRadioGroup != null) {
			mViews.recTrackRadioGroup.check(REC_TRACK_TYPE_BUTTONS[mRecTrackType]);
		}
	}

	/**
	 * Indexed by RecTrackType ordinal; the -1 for OFF makes RadioGroup.check clear the selection.
	 */
	private static final int[] REC_TRACK_TYPE_BUTTONS = {
			-1,
			R.id.recTrackVocalButton,
			R.id.recTrackMusicButton,
			R.id.recTrackMixButton
	};

	/**
	 * Indexed by ReverbType ordinal, in the same order as EFFECT_TYPE.
	 */
	private static final int[] REVERB_TYPE_BUTTONS = {
			R.id.effectOffButton,
			R.id.effectEchoButton,
			R.id.effectRoomButton,
			R.id.effectHoleButton
	};

	/**
	 * Copies the player's own mixer state into preferences on every pause; only read-ahead on/off
	 * and the track type come from this activity.
	 */
	private void saveMediaPlayerPrefs() {
		if (mPlayer == null) {
			return;
		}
		SpMediaPlayer player = mPlayer.getPlayer();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();

		editor.putFloat(PREF_MUSIC_VOL, player.getMusicVolume());
		editor.putFloat(PREF_MIC_VOL, player.getMicVolume());
		editor.putFloat(PREF_REVERB_VOL, player.getMicReverbLevel());
		editor.putBoolean(PREF_VOCAL_CANCEL, player.isVocalCanceling());
		editor.putBoolean(PREF_MIC_ON, player.isMicOn());
		editor.putBoolean(PREF_PRESING_ON, mViews.presingOn.isChecked());
		editor.putInt(KEY_EFFECT, player.getReverbType().ordinal());
		editor.putFloat(PREF_MUSIC_REVERB_VOL, player.getMusicReverbLevel());
		editor.putInt(KEY_REC_TRACK_TYPE, mRecTrackType);

		editor.apply();
	}

	/**
	 * Inverse of convUiVolToSdk: a player volume of 0.316 shows as about 50.
	 */
	private float convSdkVolToUi(float volume) {
		return (float) (Math.pow(volume, DB_FACTOR) * 100);
	}

	/**
	 * Maps the 0 to 100 knob to a player volume: 60 gives (0.6)^(1/0.60206), about 0.43, and 50
	 * gives about 0.316.
	 */
	private float convUiVolToSdk(float volume) {
		return (float) Math.pow(volume / 100, 1 / DB_FACTOR);
	}

	/**
	 * Restores the time bar, key, tempo and timing; the onCreate path runs it on tablets and
	 * onRestoreInstanceState runs it again.
	 */
	private void restoreWidgetsState(Bundle savedInstanceState) {
		if (savedInstanceState == null) {
			return;
		}
		mViews.trackTimebar.setMax(savedInstanceState
				.getInt(KEY_TRACK_TIME_BAR_MAX));
		mViews.trackTimebar
				.setProgress(savedInstanceState.getInt(KEY_TRACK_TIME_BAR));

		mKey = savedInstanceState.getInt(KEY_KEY);
		mTempo = savedInstanceState.getInt(KEY_TEMPO);
		mLyricsTiming = savedInstanceState.getInt(KEY_LYTICS_TIMING);

		mViews.osKey.setText(getSignedNumString(mKey));
		mViews.osTempo.setText(getSignedNumString(mTempo));
	}

	private void saveWidgetsState(Bundle savedInstanceState) {
		savedInstanceState.putInt(KEY_TRACK_TIME_BAR_MAX, mViews.trackTimebar.getMax());
		savedInstanceState.putInt(KEY_TRACK_TIME_BAR, mViews.trackTimebar.getProgress());

		savedInstanceState.putInt(KEY_KEY, mKey);
		savedInstanceState.putInt(KEY_TEMPO, mTempo);
		savedInstanceState.putInt(KEY_LYTICS_TIMING, mLyricsTiming);
	}

	private void showNowRecording(boolean isRecording) {
		if (isRecording) {
			mViews.osRecording.setVisibility(View.VISIBLE);
		} else {
			mViews.osRecording.setVisibility(View.GONE);
		}
	}

	private final long OSD_ANIMATION_DELAY = 3 * 1000L;
	private final long OSD_ANIMATION_DURATION = 1 * 1000L;

	private ObjectAnimator mOsdAnimation = null;

	/**
	 * Shows the on-screen key, tempo and effect box at full opacity, then fades it out over 1 s
	 * after a 3 s delay; each call restarts the cycle.
	 */
	private void showOnScreenDisplay() {
		final View view = findViewById(R.id.onScreenDisplay);

		// A running fade is cancelled, whose cancel handler sets full opacity again, before the
		// new one starts.
		if (mOsdAnimation != null) {
			mOsdAnimation.cancel();
			mOsdAnimation = null;
		}

		view.setAlpha(1.0f);

		mOsdAnimation = ObjectAnimator.ofFloat(view, "alpha", 1.0f, 0.0f);

		mOsdAnimation.setStartDelay(OSD_ANIMATION_DELAY);
		mOsdAnimation.setDuration(OSD_ANIMATION_DURATION);

		mOsdAnimation.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator arg0) {
				// not used
			}

			@Override
			public void onAnimationRepeat(Animator arg0) {
				// not used
			}

			@Override
			public void onAnimationEnd(Animator arg0) {
				mOsdAnimation = null;
			}

			@Override
			public void onAnimationCancel(Animator arg0) {
				view.setAlpha(1.0f);
				mOsdAnimation = null;
			}
		});

		mOsdAnimation.start();
	}

	/**
	 * Seconds as minutes and two-digit seconds: 125 gives 2:05.
	 */
	private String getTrackTimeString(int sec) {
		return String.format("%d:%02d", sec / 60, sec % 60);
	}

	/**
	 * Appends the seconds suffix to the signed seconds string.
	 */
	private String getLyricsTimingString(int timing) {
		return String.format("%s秒", getSignedSecStringFromMs(timing));
	}

	/**
	 * Prefixes + for positive and ± for zero; negatives keep their own minus: 3 gives +3, 0 gives
	 * ±0, -2 gives -2.
	 */
	private String getSignedNumString(int num) {
		String s = "";

		if (num == 0) {
			s = "±";
		} else if (num > 0) {
			s = "+";
		}

		return s + String.valueOf(num);
	}

	/**
	 * The sign comes from whole tenths: -1200 gives -1.2 and 1500 gives +1.5, while anything from
	 * -99 to 99 gives ±0.0.
	 */
	private String getSignedSecStringFromMs(int ms) {
		int s = ms / 100;
		String sign = s == 0 ? "±" : (s > 0 ? "+" : "-");

		ms = Math.abs(ms);
		s = ms / 1000;
		int ds = ms % 1000 / 100;

		return String.format("%s%d.%d", sign, s, ds);
	}

	private boolean isTablet() {
		return (findViewById(R.id.slidingLayout) == null);
	}

	private boolean isLandscape() {
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * Maps the three service broadcasts: status changes update the play button and slideshow and
	 * turn ERROR into the what's-next dialog.
	 */
	private void onPlayerNotification(Context context, Intent intent) {
		String action = intent.getAction();

		if ("jp.welmerex.kr1.statechanged".equals(action)) {
			updatePlayButton();
			updateSlideshowPlaybackState();
			if (mInfo.control.status == PlayerInfo.Status.ERROR) {
				onPlayerServiceStop(getString(R.string.song_play_error));
			}

		} else if ("jp.welmerex.kr1.trackchanged".equals(action)) {
			updateCurrentTrack();

		} else if ("jp.welmerex.kr1.modalstatechanged".equals(action)) {
			updateModalState();
		}
	}

	/**
	 * STARTED checks the play button and starts read-ahead unless recording. Any other status
	 * except PAUSED first rewinds the time bar and lyrics and then falls through to the PAUSED
	 * branch, which unchecks the button and stops PreSing.
	 */
	private void updatePlayButton() {
		switch (mInfo.control.status) {
		case STARTED:
			if (!mViews.playButton.isChecked()) {
				mViews.playButton.setChecked(true);
			}
			if (mViews.presingOn.isChecked()
					&& mInfo.control.modalState != PlayerInfo.ModalState.RECORDING) {
				mPreSing.startSynchronous();
			}
			break;
		default:
			mViews.trackTimebar.setProgress(0);
			if(mLyricsView != null) {
				mLyricsView.setPosition(0);
			}
            // fall through
		case PAUSED:
			if (mViews.playButton.isChecked()) {
				mViews.playButton.setChecked(false);
				mPreSing.stopSynchronous();
			}
			break;
		}
	}

	/**
	 * Reflects the service's modal state in the overlay, the recording badge, the record button
	 * and the scoring piano.
	 */
	private void updateModalState() {
		switch (mInfo.control.modalState) {
		case NORMAL:
			showModalLayer(false);
			if (mViews.recButton != null) {
				mViews.recButton.setChecked(false);
			}

			showNowRecording(false);

			if (mPlayer != null) {

				// Leaving scoring hides the piano only when scoring is disabled; otherwise its
				// tones are cleared and it stays.
				if (!mPlayer.isScoringEnabled()) {
					showScoringPiano(false);
				}

				if (isScoringPianoVisible()) {
					mViews.osPiano.resetActiveTones();
				}
			}

			break;
		case RECORDING:
			showModalLayer(false);
			if (mViews.recButton != null) {
				mViews.recButton.setChecked(true);
			}

			showNowRecording(true);

			if (isScoringPianoVisible()) {
				mViews.osPiano.showText(true);
			}
			break;
		case POST_RECORDING:
			showModalLayer(true, R.string.msg_player_encoding_now);
			break;
        // Scoring preparation shows the cancellable preparing message and the piano.
        case PRE_SCORING:
            showModalLayer(true, R.string.msg_player_preparing_now);
			showScoringPiano(true);
			break;
		case SCORING:
			showModalLayer(false);
			showScoringPiano(true);
			// Text is shown over the piano while scoring has not started yet.
			if (mPlayer != null && !mPlayer.isScoringNow()) {
				mViews.osPiano.showText(true);
			}
			break;
		default:
			break;
		}
	}

	private void showModalLayer(boolean visible) {
		showModalLayer(visible, 0);
	}

	/**
	 * Shows or hides the overlay that blocks the controls; a positive message id is shown only
	 * when no message is already visible, and otherwise the message text is hidden.
	 */
	private void showModalLayer(boolean visible, int messageResId) {
		if (visible) {
			TextView message = (TextView) findViewById(R.id.modalMessageText);
			if (messageResId > 0 && message.getVisibility() != View.VISIBLE) {
				message.setText(messageResId);
				message.setSelected(true);
				message.setVisibility(View.VISIBLE);
				// Only preparation for scoring can be cancelled
				findViewById(R.id.modalCancelButton).setVisibility(
						messageResId == R.string.msg_player_preparing_now ? View.VISIBLE : View.GONE);
			} else {
				message.setVisibility(View.GONE);
			}
		}
		findViewById(R.id.modalLayer).setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	private boolean isModalLayerShown() {
		return findViewById(R.id.modalLayer).getVisibility() == View.VISIBLE;
	}

	/**
	 * Handles repeated broadcasts for the same track by releasing a held start; a new track
	 * reloads its data, lyrics and score.
	 */
	private void updateCurrentTrack() {
		if (mTrackId == mInfo.media.tracks.main) {
			// A same-track broadcast with a held start kicks it off, with the same read-ahead and
			// scoring rules as the play button.
			if (mTrackId != -1 && mNowStarting) {
				if (mViews.presingOn.isChecked()) {
					mPreSing.preSpeakIfNecessary();
					mPreSing.startSynchronous();
					if (mPlayer.isScoringEnabled() && !mPlayer.isPlaying()) {
						mPlayer.play();
					}
				} else if (!mPlayer.isPlaying()) {
					mPlayer.play();
				}
			}
			return;
		}

		// Key, tempo and lyrics timing are per-song values from the database.
		mTrackId = mInfo.media.tracks.main;
		Song song = mDb.selectSong(mTrackId);
		boolean noSong;

		if (song != null) {
			mTitle = song.title;
			mAlbum = song.albumTitle;
			mArtist = song.artist;
			mDuration = song.duration;
			mKey = song.key;
			mTempo = song.tempo;
			mLyricsTiming = song.lyricsTiming;
			mLyricsId = song.lyricsId;

			// The artwork is reloaded only when the album changes, with a fallback image when none
			// is found.
			if (song.albumId != mAlbumId) {
				ImageView artworkView = (ImageView) findViewById(R.id.player_artwork);
				Bitmap artwork = MusicUtils.getArtworkFromFile(this, mTrackId, song.albumId);
				if (artwork != null) {
					artworkView.setImageBitmap(artwork);
				} else {
					artworkView.setImageDrawable(getResources().getDrawable(R.drawable.no_artwork));
				}
				mAlbumId = song.albumId;
			}

			mViews.osKey.setText(getSignedNumString(mKey));
			mViews.osTempo.setText(getSignedNumString(mTempo));
			if (mViews.key != null) {
				mViews.key.setText(getSignedNumString(mKey));
				mViews.tempo.setText(getSignedNumString(mTempo));
			}
			if (mViews.lyricsTiming != null) {
				mViews.lyricsTimingBar.setProgress((mLyricsTiming + LYRICS_TIMING_RANGE / 2)
						/ LYRICS_TIMING_UNIT);
				mViews.lyricsTiming.setText(getLyricsTimingString(mLyricsTiming));
			}

			SpMediaPlayer player = mPlayer.getPlayer();
			// Speed and key are pushed to the player only when they differ from its current
			// values.
			int speed = mTempo * 10 + 100;
			((KaraokeApplication) getApplication()).updateTtsSpeechRate(speed / 100.0f);
			if (player != null) {
				int keyOffset = mKey * CENTS_PER_SEMITONE;
				if (keyOffset != player.getKeyOffset()) {
					player.setKeyOffset(keyOffset);
				}
				if (speed != player.getPlaybackSpeed()) {
					player.setPlaybackSpeed(speed);
				}
			}
			mLyricsView.setAdditionalRefreshPosition(mLyricsTiming);
			noSong = false;
		} else {
			mArtist = "";
			mAlbum = "";
			mTitle = "";
			mDuration = 0;
			noSong = true;
		}

		// A missing song leaves duration 0 and disables the play button.
		mViews.trackTimebar.setMax(mDuration);
		mViews.playButton.setEnabled(!noSong);
		mViews.totalTime.setText(getTrackTimeString(mDuration / 1000));

		String songInfo = noSong ? NO_SONG_SELECTED : String.format(SONG_INFO_FORMAT, mTitle, mArtist);
		mViews.songInfo.setText(songInfo);

		showOnScreenDisplay();
		// Lyrics loading and the score reset happen for every new track, including one missing
		// from the database.
		loadLyrics();
		initScoring();
	}

	/**
	 * Restores fullscreen in landscape when it was on before the dialog; in portrait only the flag
	 * is set. The negative button steps the index back one, so next() loads the same song again.
	 */
	@Override
	public void onWhatsNextDialogButtonClick(int buttonId) {
		if (mRestoreFullscreen && !mFullscreen) {
			if (mIsLandscape) {
				toggleFullscreen();
			} else {
				mFullscreen = mRestoreFullscreen;
			}
		}
		if (buttonId == R.id.whatsnext_negative) {
			mInfo.media.index--;
		}
		mPreSing.stopSynchronous();
		initScoring();
		mPlayer.next(new PlayerService.OnLoadListener() {
			@Override
			public void onLoad(boolean loaded) {
				if (loaded) {
					if (mViews.presingOn.isChecked()) {
						mNowStarting = true;
					} else {
						if (!mPlayer.isPlaying()) {
							mPlayer.play();
						}
					}
				} else {
					onPlayerServiceStop(getString(R.string.song_play_error));
				}
			}
		});
	}

	@Override
	public void onOverlayHelpClose() {
		mShowOverlayHelp = false;

		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		editor.putBoolean(PREF_SHOW_OVERLAY_HELP, mShowOverlayHelp);
		editor.apply();

		// Performs the first load that onServiceConnected deferred for the help overlay, and plays
		// whether or not read-ahead is on.
		mPlayer.load(new PlayerService.OnLoadListener() {
			@Override
			public void onLoad(boolean loaded) {
				if (loaded == false) {
					mAutoStart = false;
					onPlayerServiceStop(getString(R.string.song_play_error));
				}
				if (!mPlayer.isPlaying()) {
					mPlayer.play();
				}
				mAutoStart = false;
			}
		});
	}

	/**
	 * Called when a song ends or fails. An error message goes into the dialog, and a null message
	 * means a normal end.
	 */
	private void onPlayerServiceStop(String message) {
		// Ignored during the first load so that an early stop does not open the dialog.
		if (mAutoStart) {
			return;
		}

		boolean wasScoring = mPlayer.wasScoring();

		// With auto-play on, an interval of 0, a normal end and no scoring session, it goes to the
		// next song at once.
		if (message == null && mAutoPlay && mAutoPlayInterval == 0 && !wasScoring) {
			mPreSing.stopSynchronous();
			initScoring();

			mPlayer.next(new PlayerService.OnLoadListener() {
				@Override
				public void onLoad(boolean loaded) {
					if (loaded) {
						if(mViews.presingOn.isChecked()) {
                        	mNowStarting = true;
						} else {
							if(!mPlayer.isPlaying()) {
								mPlayer.play();
							}
						}
					} else {
						onPlayerServiceStop(getString(R.string.song_play_error));
					}
				}
			});
			return;
		}

		// The dialog is added only if none is found and no dialog is already pending, marked by
		// isError.
		WhatsNextDialogFragment dialog =
				(WhatsNextDialogFragment) getFragmentManager().findFragmentByTag("WhatsNextDialogFragment");

		if(!isError && dialog == null) {
			dialog = new WhatsNextDialogFragment();

			Bundle args = new Bundle();
			args.putString("Message", message);
			args.putString("Negative", WHATS_NEXT_ENCORE);
			args.putString("Positive", WHATS_NEXT_NEXTSONG);

			// After a scoring session, the final score is computed and saved, and the database
			// returns the best score for the track.
			if (wasScoring) {
				float bestScore = 0;
				float currentScore = calcurateScore();
				Song dbSong = new Song();
				if (mInfo.media.tracks != null) {
					dbSong = mDb.selectSong(mInfo.media.tracks.main);
					bestScore = mDb.updateSongScore(mInfo.media.tracks.main, currentScore);
				}

				args.putFloat("Score", currentScore);
				args.putFloat("BestScore", bestScore);
				args.putString("ID", dbSong.lyricsId);
				args.putString("Title", dbSong.title);
				args.putString("Artist", dbSong.artist);
			}

			// With auto-play the dialog gets a wait: 3000 ms after an error, the time left to a
			// reserved playback (7000 ms if it is 7 s away), or else the auto-play interval.
			if (mAutoPlay) {
				int waitTime;
				if (message != null) {
					waitTime = PLAY_ERROR_INTERVAL;
				} else {
					long now = System.currentTimeMillis();
					if (mInfo.control.reservedPlaybackTime > now) {
						waitTime = (int) (mInfo.control.reservedPlaybackTime - now);
					} else {
						waitTime = mAutoPlayInterval;
					}
				}
				args.putInt("WaitTime", waitTime);
			}

			isError = true;
			dialog.setArguments(args);

			// Remembered so that the dialog's button can restore fullscreen.
			mRestoreFullscreen = mFullscreen;
			FragmentTransaction transaction = getFragmentManager().beginTransaction();

			transaction.add(dialog, null);
			// commitAllowingStateLoss lets the dialog be added even after the activity saved its
			// state, when a normal commit would throw.
			transaction.commitAllowingStateLoss();
		}

	}

	/**
	 * The REST client is built once, tied to the lyrics view, and reused by every loadLyrics call.
	 */
	private void buildLyricsLoader() {
		SpRestClientBuilder builder = new SpRestClientBuilder();

		builder.setContext(this);
		builder.setRequest(SpRestRequest.LYRICS);
		builder.setLyricsView(mLyricsView);
		mLyricsLoader = builder.create();
	}

	private boolean mErrorShown;
	private boolean mProgressShown;
	private boolean mLyricsShown;

	private View mLyricsDummyHeader;

	/**
	 * Shows the progress layer, clears the old lyrics and PreSing, and requests one synchronized
	 * lyric for the current track; the request's listener finishes the work.
	 */
	private void loadLyrics() {
		if (mLyricsLoader == null) {
			return;
		}

		showLyricsView(PROGRESS_LAYER);
		if (mLyricsView != null) {
			mLyricsView.stop();
			mLyricsView.clear();
		}
		if (mPreSing != null) {
			mPreSing.stopSynchronous();
		}
		mSongs = null;
		if (mLyricsParams == null) {
			mLyricsParams = new Bundle();
		}
		mLyricsParams.clear();
		mLyricsParams.putString(
				"lyricsType",
				SpLyricsType.WSY.getValue());
		mLyricsParams.putString("index", "0");
		mLyricsParams.putString("maxCount", "1");
		// Songs without a lyrics id are searched by title, artist, album and duration; otherwise
		// the stored id is used.
		if (mLyricsId.equals(NO_SONG_SELECTED)) {
			mLyricsParams.putString(
					"key_title",
					mTitle);
			mLyricsParams.putString(
					"key_artist",
					mArtist);
			mLyricsParams.putString(
					"key_album",
					mAlbum);
			mLyricsParams.putString(
					"key_duration",
					String.valueOf(mDuration));
		} else {
			mLyricsParams.putString(
					"key_lyricsId",
					mLyricsId);
		}
		mLyricsParams.putString(
				"isPresingData",
				"1");
		// Flicking stays off until the listener answers, so the track cannot change under a
		// running request.
		mLyricsLoader.execute(mLyricsParams, mLyricsListener);
		mFlickable = false;
	}

	/**
	 * Tracks which of the three views is shown with one flag each, so a layer already in view is
	 * not animated again.
	 */
	private void showLyricsView(int layer) {
		View in = null;
		View out = null;
		switch (layer) {
		case LYRICS_LAYER:
			if (!mLyricsShown) {
				in = findViewById(R.id.lyrics);
				mLyricsShown = true;
				// The outgoing view is whichever other layer is flagged, with the third layer as
				// the default.
				if (mProgressShown) {
					out = findViewById(R.id.lyrics_progress);
					mProgressShown = false;
				} else {
					out = findViewById(R.id.lyrics_error);
					mErrorShown = false;
				}
			}
			break;
 		case PROGRESS_LAYER:
 			if (!mProgressShown) {
	 			in = findViewById(R.id.lyrics_progress);
	 			mProgressShown = true;
	 			if (mLyricsShown) {
	 				out = findViewById(R.id.lyrics);
	 				mLyricsShown = false;
	 			} else {
					out = findViewById(R.id.lyrics_error);
					mErrorShown = false;
				}
 			}
			break;
		case ERROR_LAYER:
			if (!mErrorShown) {
				in = findViewById(R.id.lyrics_error);
				mErrorShown = true;
				if (mLyricsShown) {
					out = findViewById(R.id.lyrics);
					mLyricsShown = false;
				} else {
					out = findViewById(R.id.lyrics_progress);
					mProgressShown = false;
				}
				// An error shown here gives way to the lyrics layer after 3 seconds unless another
				// layer replaced it first.
				mHandler.postDelayed(mClearErrorLayer, 3000);
			}
			break;
		}
		switchViews(in, out);
	}

	/**
	 * Cross-fades the two views; with either one null (no change) it does nothing.
	 */
	private void switchViews(View in, View out) {
		if (in == null || out == null) {
			return;
		}
		out.startAnimation(
				AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
		in.startAnimation(
				AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
		out.setVisibility(View.GONE);
		in.setVisibility(View.VISIBLE);
	}

	private Runnable mClearErrorLayer = new Runnable() {
		@Override
		public void run() {
			if (mErrorShown) {
				showLyricsView(LYRICS_LAYER);
			}
		}
	};

	private void setErrorMessage(String message) {
		TextView text = (TextView) findViewById(R.id.errmsg);
		text.setText(message);
	}

	/**
	 * True when any song in the list has line-synced or word-synced lyrics.
	 */
	private boolean hasSyncLyrics(SpSongList songs) {
		for (SpSong song : songs) {
			SpLyricsType type = song.getAvailableLyricsType();
			if (type == SpLyricsType.LSY || type == SpLyricsType.WSY) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Drops every song whose lyrics type is neither LSY nor WSY.
	 */
	private void removeUnsyncables(SpSongList songs) {
		Iterator<SpSong> it = songs.iterator();
		while (it.hasNext()) {
			SpSong song = it.next();
			SpLyricsType type = song.getAvailableLyricsType();
			if (type != SpLyricsType.LSY && type != SpLyricsType.WSY) {
				it.remove();
			}
		}
	}

	private void setUpLyricsView() {
		mLyricsView = (SpLyricsView) findViewById(R.id.lyrics);

		// The header is added before applySettingsToLyricsView and stays hidden until
		// showScoringPiano reveals it.
		mLyricsDummyHeader = new View(this);
		mLyricsDummyHeader.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LYRICS_DUMMY_HEADER_HEIGHT));
		mLyricsDummyHeader.setBackgroundColor(getResources().getColor(android.R.color.transparent));
		mLyricsDummyHeader.setVisibility(View.GONE);
		mLyricsView.addHeaderView(mLyricsDummyHeader);

		// The lyrics view reads playback position through this activity's MediaControl methods.
		mLyricsView.setMediaPlayer(this);
		applySettingsToLyricsView();
	}

	/**
	 * Sets the lyrics size, layout height and colors from device type, orientation and display
	 * mode.
	 */
	private void applySettingsToLyricsView() {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		int highColor = getResources().getColor(R.color.sp_karaoke_color);

		float fontSize;

		if (mIsTablet) {
			fontSize = mIsLandscape ? LYRICS_LINE_HEIGHT_TABLET_LANDSCAPE : LYRICS_LINE_HEIGHT_TABLET_PORTRAIT;
		} else {
			fontSize = mIsLandscape ? LYRICS_LINE_HEIGHT_PHONE_LANDSCAPE : LYRICS_LINE_HEIGHT_PHONE_PORTRAIT;
		}

		// Line height is the font size times scaledDensity: a phone in portrait at scaledDensity 2
		// gets 24 * 2 = 48 px.
		int lineHeight = (int) (displayMetrics.scaledDensity * fontSize);
		SpLyricsType type = SpLyricsType.WSY;

		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mLyricsView.getLayoutParams();

		// Half mode fixes the height to three lines plus padding, 48 * 3 plus padding in that
		// example; full mode fills the space with weight 1 and fades the edges.
		if (mLyricsDisplayArea == LYRICS_VIEW_SIZE_HALF) {
			int lines;
			lines = mIsLandscape ? LYRICS_LINE_COUNT_LANDSCAPE : LYRICS_LINE_COUNT_PORTRAIT;

			int height = lineHeight * lines;
			height += mLyricsView.getPaddingTop();
			height += mLyricsView.getPaddingBottom();

			lp.height = height;
			lp.weight = 0.0f;
			mLyricsView.setVerticalFadingEdgeEnabled(false);
		} else {
			lp.height = LinearLayout.LayoutParams.MATCH_PARENT;
			lp.weight = 1.0f;
			mLyricsView.setVerticalFadingEdgeEnabled(true);
		}

		mLyricsView.setLayoutParams(lp);

		mLyricsView.setLineHeight(lineHeight);
		// Text is five sixths of the line size: 24 gives 20 dip.
		mLyricsView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize * 5.0f / 6.0f);
		mLyricsView.setTextColorPair(Color.WHITE, highColor);
		mLyricsView.setGravity(Gravity.CENTER_HORIZONTAL);
		mLyricsView.setLyricsMode(type);
		mLyricsView.setAdditionalRefreshPosition(mLyricsTiming);
	}

	/**
	 * Called when the song info dialog changes a track; only changes to the main track touch
	 * playback.
	 */
	@Override
	public void onSongInfoUpdate(long trackId, int updateType) {
		Song dbSong = mDb.selectSong(trackId);

		if (dbSong == null) {
			return;
		}

		switch (updateType) {
		// A lyrics id matching NO_SONG_SELECTED clears the lyrics, and any other id is loaded.
		case 0: // lyrics updated
			if (trackId == mInfo.media.tracks.main) {
				if (dbSong.lyricsId.equals(NO_SONG_SELECTED)) {
					mLyricsView.stop();
					mLyricsView.clear();
				} else {
					mLyricsId = dbSong.lyricsId;
					loadLyrics();
				}
			}
			break;

		case 1: // karaoke media updated
			// The karaoke track is replaced in PlayerInfo; for the main track the song is reloaded
			// with the completion listener detached, so the reload is not reported as an end.
			mInfo.updateSubTrackById(trackId, dbSong.karaoke_media_id);
			if (trackId == mInfo.media.tracks.main) {
				mPlayer.setOnPlaybackCompletionListener(null);
				PlayerInfo.Status prevStatus = mInfo.control.status;
				mPlayer.getCurrentPosition();
				if (!mPlayer.load()) {
					onPlayerServiceStop(getString(R.string.song_play_error));
				}
				// A playing song restarts from the top and a paused one stays paused at 0.
				if (prevStatus == PlayerInfo.Status.PAUSED
						|| prevStatus == PlayerInfo.Status.STARTED) {
					mViews.trackTimebar.setProgress(0);
					if (prevStatus != PlayerInfo.Status.PAUSED) {
						mPlayer.play();
					}
				}
				mPlayer
						.setOnPlaybackCompletionListener(mPlaybackCompletionListener);
			}
			break;

		// A changed slideshow album for the main track reloads or reapplies the slideshow.
		case 2: // slideshow album updated
			if (trackId == mInfo.media.tracks.main) {
				startSlideshow(true);
			}
			break;
		}
	}

	/**
	 * INVISIBLE rather than GONE keeps the container's space in the layout.
	 */
	private void showSlideshowLayer(boolean visible) {
		View v = findViewById(R.id.slideshow_container);
		int visibility = visible ? View.VISIBLE : View.INVISIBLE;
		if (v.getVisibility() != visibility) {
			v.setVisibility(visibility);
		}
	}

	/**
	 * Called before each new song or start; the history is filled with 12 in every slot.
	 */
	private void initScoring() {
		scoreUpdateCnt = 0;
		scoreSingingCnt = 0;
		scoreSingLoudCnt = 0;
		scoreGoodKeyCnt = 0;
		scoreOffsetSum = 0;
		scoreLastSinging = false;
		scoreLastLikeSingingCnt = 0;
		for (int i = 0; i < scoreGoodKeyList.length; i++) {
			scoreGoodKeyList[i] = 12;
		}
		scoreGoodKeyListIdx = 0;
	}

	/**
	 * One 250 ms scoring step. Time with no unscorable interval counts as loud singing; otherwise
	 * singing is inferred from key and pitch offset.
	 */
	private void updateScore() {
		SpMediaPlayer player = mPlayer.getPlayer();
		player.fillScoringDisplayInfo(mScoringInfo);
		// The display info is always refreshed, even when the player is not scoring and nothing is
		// counted.
		if (!player.isScoring()) {
			return;
		}
		boolean isSinging = false;
		boolean isGoodKey = false;
		scoreUpdateCnt++;
		int absMicCentOffset = Math.abs(mScoringInfo.micCentOffset);

		// The music scale indexes of this tick overwrite the oldest history entries in ring order.
		for (int i = 0; i < mScoringInfo.validMusicScaleCount; i++) {
			scoreGoodKeyList[scoreGoodKeyListIdx] = mScoringInfo.musicScaleIndexes[i];
			scoreGoodKeyListIdx = (scoreGoodKeyListIdx + 1) % scoreGoodKeyList.length;
		}
		for (int i = 0; i < scoreGoodKeyList.length; i++) {
			if (mScoringInfo.micScaleIndex == scoreGoodKeyList[i]) {
				isGoodKey = true;
				break;
			}
		}
		// The first tick is skipped so that a stale reading from before the start is not counted.
		if (player.getUnscorableInterval() == 0 && scoreUpdateCnt > 1) {
			isSinging = true;
			scoreSingLoudCnt++;
			scoreOffsetSum += absMicCentOffset;
			if (isGoodKey) {
				scoreGoodKeyCnt++;
			}
		} else {
			// 歌声っぽい
			if (!isGoodKey || absMicCentOffset >= 120) {
				isSinging = false;
				scoreLastLikeSingingCnt = 0;
			} else {
				if (!scoreLastSinging) {
					scoreLastLikeSingingCnt++;
				}
				// Three singing-like ticks in a row turn singing on, and it stays on while the
				// conditions hold: like, like, like gives singing on the third tick.
				isSinging = scoreLastSinging || (scoreLastLikeSingingCnt == 3);
			}
		}
		if (isSinging) {
			scoreSingingCnt++;
		}
		scoreLastSinging = isSinging;
		calcurateScore();
	}

	/**
	 * Builds a score out of about 100 from the 250 ms tick counts, measured against at most 4
	 * minutes of song. Returns 0 when the player reports no duration.
	 */
	private float calcurateScore() {
		SpMediaPlayer player = mPlayer.getPlayer();
		int duration = player.getDuration();

		if (duration == 0) {
			return 0f;
		}

		float fScore1 = 0f; // 約70点 (歌声っぽい曲長率 + 歌声の長さ)
		float fScore2 = 0f; // 約20点 (キーあってる率 + 中心からのズレ)
		float fScore3 = 0f; // 約10点 (歌いっぷり)
		// For a 300 s song the base is 240000 ms; 360 singing ticks are 90000 ms, a ratio of
		// 0.375, which is worth the full 70 points.
		float fSingingRatio = (float) (scoreSingingCnt * 250) / Math.min(player.getDuration(), 4 * 60 * 1000);

		// Below 0.25 the score grows from 30 to 60 (ratio 0.125 gives 45); from 0.25 to 0.35 it
		// adds up to 10 more.
		if (fSingingRatio >= 0.25f) {
			fScore1 = 30f + 30f;
			if (fSingingRatio >= 0.35f) {
				fScore1 += 10;
			} else {
				fScore1 += (fSingingRatio - 0.25f) / 0.1f * 10f;
			}
		} else {
			fScore1 = 30f + fSingingRatio / 0.25f * 30f;
		}

		// Key and pitch points need at least five loud ticks: a good-key rate of 0.65 gives (0.15
		// / 0.3) * 15 = 7.5, and a mean offset of 70 cents adds (80 - 70) / 20 * 5 = 2.5.
		if (scoreSingLoudCnt >= 5) {
			// キーあってる率
			float rate = (float) scoreGoodKeyCnt / scoreSingLoudCnt;
			if (rate >= 0.8f) {
				fScore2 = 15f;
			} else if (rate >= 0.5f) {
				fScore2 = (rate - 0.5f) / (0.8f - 0.5f) * 15f;
			}

			// 中心からのズレ
			float off = (float) scoreOffsetSum / scoreSingLoudCnt;
			if (off <= 60) {
				fScore2 += 5f;
			} else if (off <= 80) {
				fScore2 += (80f - off) / (80f - 60f) * 5f;
			}
		}
		// Loud time reaching 0.15 of the base gives the full 10; 0.075 gives 5.
		if (scoreSingLoudCnt > 0) {
			float ratio = (float) (scoreSingLoudCnt * 250) / Math.min(player.getDuration(), 4 * 60 * 1000);
			if (ratio >= 0.15f) {
				fScore3 = 10f;
			} else {
				fScore3 = ratio / 0.15f * 10f;
			}
		}

		return (fScore1 + fScore2 + fScore3);
	}

	private void startSlideshow() {
		startSlideshow(false);
	}

	/**
	 * Runs the slideshow only when the track's parameters enable it and the screen is landscape. A
	 * state change creates or ends the controller; otherwise it reloads for a new track or album,
	 * reapplies parameters, or just reattaches and syncs.
	 */
	private void startSlideshow(boolean changeAlbum) {
		long recordingId = mInfo.media.tracks.main;
		SlideshowParams params = mDb.getSlideshowParams(recordingId);
		boolean shouldStart = params.useSlideshow
				&& isLandscape();
		if (shouldStart != (mSlideshowController != null)) {
			if (mSlideshowController == null) {
				initSlideshow();
				loadSlideshow(recordingId, params);
			} else {
				finishSlideshow();
			}
		} else {
			if (mSlideshowController == null) {
				return;
			}
			// Album equality relies on SlideshowParams.AlbumInfo.equals against the copy saved in
			// loadSlideshow.
			if (recordingId != mSlideshowId
					|| !params.album.equals(mSlideshowAlbumInfo)) {
				mSlideshowController.stop();
				mSlideshowController.unloadSlideItems();
				loadSlideshow(recordingId, params);
			} else if (changeAlbum) {
				params.applyTo(mSlideshowController, getSongReleaseDate());
			} else {
				initSlideshow();
				updateSlideshowPlaybackState();
			}
		}
	}

	/**
	 * Adds a zero-sized SurfaceView to the slideshow container ahead of any controller view.
	 */
	private void avoidSlideshowFlashing() {
		SurfaceView surfaceView = new SurfaceView(this);
		ViewGroup container = (ViewGroup) findViewById(R.id.slideshow_container);
		container.addView(surfaceView, new LinearLayout.LayoutParams(0, 0));
	}

	private void detachSlideshowView() {
		if (mSlideshowController == null) {
			return;
		}

		View v = mSlideshowController.getView();
		ViewGroup parentGroup = (ViewGroup) v.getParent();
		if (parentGroup != null) {
			parentGroup.removeView(v);
		}
	}

	/**
	 * Creates the controller singleton with the application context, then puts its view into this
	 * layout's container, moving it out of any other parent, such as the layout of a recreated
	 * activity.
	 */
	private void initSlideshow() {
		if (mSlideshowController == null) {
			mSlideshowController = SpSlideshowPlayerController.getInstance()
					.initialize(getApplication());
		}

		View v = mSlideshowController.getView();
		ViewGroup parentGroup = (ViewGroup) v.getParent();
		ViewGroup newParentGroup = (ViewGroup) findViewById(R.id.slideshow_container);
		if (parentGroup == null) {
			newParentGroup.addView(v, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT));
		} else if (parentGroup != newParentGroup) {
			parentGroup.removeView(v);
			newParentGroup.addView(v, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT));
		}
	}

	private void finishSlideshow() {
		finishSlideshow(true);
	}

	/**
	 * Resets the slideshow id and unloads the items; finish passes false so that the layer is not
	 * hidden while the activity closes.
	 */
	private void finishSlideshow(boolean hideSlideshowLayer) {
		if (mSlideshowController == null) {
			return;
		}

		mSlideshowId = -2;
		if (hideSlideshowLayer) {
			showSlideshowLayer(false);
		}
		mSlideshowController.getPlaybackState();
		mSlideshowController.unloadSlideItems();
		mSlideshowController = null;
	}

	/**
	 * Keeps the slideshow in step with playback once it is prepared: playing, stopped or paused.
	 * It shows the layer outside scoring preparation, and the stopped case leaves visibility as it
	 * was.
	 */
	private void updateSlideshowPlaybackState() {
		if (mSlideshowController == null
				|| !mSlideshowController.isPreparedToPlay()) {
			return;
		}
		SpSlideshowPlayerConstants.SpSlidePlaybackState state = mSlideshowController.getPlaybackState();
		switch (mInfo.control.status) {
		case STARTED:
			if (state != SpSlideshowPlayerConstants.SpSlidePlaybackState.SpSlidePlaybackStatePlaying) {
				mSlideshowController.play();
			}
			if (mInfo.control.modalState != PlayerInfo.ModalState.PRE_SCORING) {
				showSlideshowLayer(true);
			}
			break;
		case STOPPED:
			if (state != SpSlideshowPlayerConstants.SpSlidePlaybackState.SpSlidePlaybackStateStopped) {
				mSlideshowController.stop();
			}
			break;
		default:
			if (state != SpSlideshowPlayerConstants.SpSlidePlaybackState.SpSlidePlaybackStatePaused) {
				mSlideshowController.pause();
			}
			if (mInfo.control.modalState != PlayerInfo.ModalState.PRE_SCORING) {
				showSlideshowLayer(true);
			}
			break;
		}
	}

	/**
	 * Both slideshow broadcasts set single repeat; the prepared broadcast syncs playback at once,
	 * while the load broadcast syncs only when the load state is playable.
	 */
	private void onSlideshowNotification(Context context, Intent intent) {
		if (mSlideshowController == null) {
			return;
		}

		String action = intent.getAction();

		if (action
				.equals("jp.welmerex.spslideshowkit.SPSLIDE_PLAYBACK_IS_PREPARED_TO_PLAY_DID_CHANGE_BROADCAST")) {
			mSlideshowController
					.setRepeatMode(SpSlideshowPlayerConstants.SpSlideRepeatMode.SpSlideRepeatModeOne);
			updateSlideshowPlaybackState();

		} else if (action
				.equals("jp.welmerex.spslideshowkit.SPSLIDE_PLAYBACK_LOAD_STATE_DID_CHANGE_BROADCAST")) {
			mSlideshowController
					.setRepeatMode(SpSlideshowPlayerConstants.SpSlideRepeatMode.SpSlideRepeatModeOne);

			Bundle extras = intent.getExtras();
			Object extraObj = extras.get("jp.welmerex.spslideshowkit.SPSLIDE_PLAYBACK_LOAD_STATE_EXTRA_KEY");
			SpSlideshowPlayerConstants.SpSlideLoadState extraValue = (SpSlideshowPlayerConstants.SpSlideLoadState) extraObj;

			switch (extraValue) {
			case SpSlideLoadStatePlayable:
				updateSlideshowPlaybackState();

				break;
			default:
				break;
			}
		}
	}

	/**
	 * Records which track and album are loaded, hides the layer until the playback state is
	 * synced, and loads local or online photos by source type.
	 */
	private void loadSlideshow(long recordingId, SlideshowParams params) {
		mSlideshowId = recordingId;
		params.album.copyTo(mSlideshowAlbumInfo);
		showSlideshowLayer(false);
		if (params.album.sourceType == SpSlideshowPlayerConstants.SpSlideSourceType.SpSlideSourceTypeLocal.ordinal()) {
			loadLocalSlideshow(params);
		} else {
			loadOnlineSlideshow(params);
		}
	}

	/**
	 * For sequential order without the track's own parameters, rotates the list to a random start:
	 * 5 items with start 3 become items 3, 4, 0, 1, 2. Both callers return before this on an empty
	 * list, which nextInt would reject.
	 */
	private static List<SpSlideshowItem> randomizeSlideshowStartIndex(List<SpSlideshowItem> items, SlideshowParams params) {
		if (params.sortOrder == SpSlideshowPlayerConstants.SpSlideMode.SpSlideModeSequential.ordinal()
				&& !params.useOwnParam) {
			SecureRandom random = new SecureRandom();
			int size = items.size();
			int startIndex = random.nextInt(size);

			List<SpSlideshowItem> rearranged = new ArrayList<SpSlideshowItem>(size);
			rearranged.addAll(items.subList(startIndex, size));
			rearranged.addAll(items.subList(0, startIndex));

			return rearranged;

		} else {
			return items;
		}
	}

	/**
	 * Uses the lyric song's release date, or the current time when no song or date is known.
	 */
	private long getSongReleaseDate() {
		long songDate = System.currentTimeMillis();
		if (mLyricsView != null) {
			SpSong song = mLyricsView.getSong();
			if (song != null) {
				Calendar releaseDate = song.getReleaseDate();
				if (releaseDate != null) {
					songDate = releaseDate.getTimeInMillis();
				}
			}
		}
		return songDate;
	}

	/**
	 * Album id paired with whether it came from the external image store.
	 */
	private class AlbumId {
		long id;
		boolean isExt;

		AlbumId(long id, boolean isExt) {
			this.id = id;
			this.isExt = isExt;
		}
	}

	private void loadLocalSlideshow(SlideshowParams params) {
		Uri extContentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		Uri intContentUri = MediaStore.Images.Media.INTERNAL_CONTENT_URI;

		List<PlayerActivity.AlbumId> albumIds = new ArrayList<PlayerActivity.AlbumId>();
		boolean hasAlbums = false;

		// A chosen album is looked up in the internal store first and then the external one; id 0
		// means every album in both.
		if (params.album.localAlbumId != 0) {
			for (Bundle bundle : SpSlideshowUtils.fetchAlbums(this,
					intContentUri)) {
				if (bundle.getLong("_aid") == params.album.localAlbumId) {
					AlbumId newAlbumId = new AlbumId(bundle.getLong("_aid"), false);
					albumIds.add(newAlbumId);
					hasAlbums = true;
					break;
				}
			}
			if (!hasAlbums) {
				for (Bundle bundle : SpSlideshowUtils.fetchAlbums(this,
						extContentUri)) {
					if (bundle.getLong("_aid") == params.album.localAlbumId) {
						AlbumId newAlbumId = new AlbumId(bundle.getLong("_aid"), true);
						albumIds.add(newAlbumId);
						hasAlbums = true;
						break;
					}
				}
			}
		} else {
			for (Bundle bundle : SpSlideshowUtils.fetchAlbums(this,
					intContentUri)) {
				AlbumId newAlbumId = new AlbumId(bundle.getLong("_aid"), false);
				albumIds.add(newAlbumId);
			}
			for (Bundle bundle : SpSlideshowUtils.fetchAlbums(this,
					extContentUri)) {
				AlbumId newAlbumId = new AlbumId(bundle.getLong("_aid"), true);
				albumIds.add(newAlbumId);
			}
			hasAlbums = true;
		}
		// An album lookup that found nothing shows the album error and loads nothing.
		if (!hasAlbums || albumIds.size() <= 0) {
			Toast.makeText(this, SLIDESHOW_ERROR_LOADING_ALBUM_FAILED,
					Toast.LENGTH_SHORT).show();
			return;
		}

		List<SpSlideshowItem> items = new ArrayList<SpSlideshowItem>();

		for (PlayerActivity.AlbumId albumId : albumIds) {
			for (Bundle bundle : SpSlideshowUtils.fetchImagesFromAlbum(this,
					albumId.isExt ? extContentUri : intContentUri, albumId.id)) {
				SpSlideshowItem item = new SpSlideshowItem();
				item.setImagePath(bundle.getString("_ipt"));
				item.setSourceType(SpSlideshowPlayerConstants.SpSlideSourceType.SpSlideSourceTypeLocal);
				item.setCreationDate(bundle.getInt("datc"));
				item.setModificationDate(bundle.getInt("datm"));
				item.setGeotagLatitude(bundle.getDouble("latt"));
				item.setGeotagLongitude(bundle.getDouble("lont"));
				params.applyTo(item);
				items.add(item);
			}
		}

		if (items.size() <= 0) {
			Toast.makeText(this, SLIDESHOW_ERROR_FETCHING_IMAGE_FAILED,
					Toast.LENGTH_SHORT).show();
			return;
		}

		// Mode settings are applied to the controller before the items are loaded and prepared.
		params.applyModeTo(mSlideshowController, getSongReleaseDate());

		List<SpSlideshowItem> newItems = randomizeSlideshowStartIndex(
				items, params);
		if (mSlideshowController.loadSlideItems(newItems)) {
			mSlideshowController.prepareToPlay();
		} else {
			Toast.makeText(this, SLIDESHOW_ERROR_LOADING_IMAGE_FAILED,
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Stores the parameters and song date in static fields, since the static access listener chain
	 * cannot reach this instance, then requests access to the photo account.
	 */
	private void loadOnlineSlideshow(SlideshowParams params) {
		mSlideshowParams = params;
		mCurrentSongDate = getSongReleaseDate();
		SpSocialAccountStore store = SpSocialAccountStore.getInstance();
		SpSocialAccountType type = store
				.getAccountTypeWithAccountTypeIdentifier("Flickr");
		store.registeAccountStoreFinishAccessListener(mOnFinishAccessListener);
		store.requestAccessToAccount(this, type);
	}

	/**
	 * Fetches photos from the album chosen by the onlineSource index once access is granted, or
	 * shows a toast on failure.
	 */
	private static SpSocialAccountStoreFinishAccessListener mOnFinishAccessListener = new SpSocialAccountStoreFinishAccessListener() {
		@Override
		public void onCompletion(SpSocialAccountStore accountStore,
				String identifier, boolean result, SpSocialError error) {
			if (mSlideshowContext == null) {
				return;
			}

			SlideshowParams params = mSlideshowParams;
			if (result) {
				SpSocialAccount account = accountStore
						.getAccountWithIdentifier(identifier);
				SpSocialRequest.fetchPhotos(
						account,
						params.album.onlineAlbumId[params.album.onlineSource],
						mOnFetchPhotoCompletionListener);
			} else {
				Toast.makeText(mSlideshowContext,
						SLIDESHOW_ERROR_ACCOUNT_ACCESS_FAILED,
						Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * Turns the fetched photos into slideshow items with creation and modification times in
	 * seconds, then loads and prepares them like the local path.
	 */
	private static SpSocialRequestPhotosListener mOnFetchPhotoCompletionListener = new SpSocialRequestPhotosListener() {
		@Override
		public void onCompletion(List<SpSocialPhoto> photos, SpSocialError error) {
			if (mSlideshowContext == null) {
				return;
			}

			if (photos == null || photos.isEmpty()) {
				Toast.makeText(mSlideshowContext,
						SLIDESHOW_ERROR_FETCHING_IMAGE_FAILED,
						Toast.LENGTH_SHORT).show();
				return;
			}

			SlideshowParams params = mSlideshowParams;

			List<SpSlideshowItem> items = new ArrayList<SpSlideshowItem>();
			for (SpSocialPhoto photo : photos) {
				SpSlideshowItem item = new SpSlideshowItem();
				item.setImagePath(photo.getImageUrl());
				item.setSourceType(SpSlideshowPlayerConstants.SpSlideSourceType.SpSlideSourceTypeNetwork);
				item.setCreationDate(
						Math.floor(photo.getCreationDate().getTime() / 1000));
				item.setModificationDate(
						Math.floor(photo.getModificationDate().getTime() / 1000));
				item.setGeotagLatitude(photo.getGeotaglatitude());
				item.setGeotagLongitude(photo.getGeotaglongitude());
				params.applyTo(item);
				items.add(item);
			}

			params.applyModeTo(mSlideshowController, mCurrentSongDate);

			List<SpSlideshowItem> newItems = randomizeSlideshowStartIndex(
					items, params);
			if (mSlideshowController.loadSlideItems(newItems)) {
				mSlideshowController.prepareToPlay();
			} else {
				Toast.makeText(mSlideshowContext,
						SLIDESHOW_ERROR_LOADING_IMAGE_FAILED,
						Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * Builds the five phone panel pages on demand, each through the same init method the tablet
	 * layout uses.
	 */
	private class MyPagerAdapter extends PagerAdapter {

		private static final int NUM_OF_VIEWS = 5;
		private Context mContext;
		private LayoutInflater mInflater;

		public MyPagerAdapter(Context context) {
			mContext = context;
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public Object instantiateItem(View container, int position) {
			ViewPager pager = (ViewPager) container;
			View page = null;

			switch (position) {
			case PANEL_KEY_TEMPO:
				page = mInflater.inflate(R.layout.panel_keytempo, pager, false);
				initKeyTempoPanel(page);
				break;
			case PANEL_CONFIG:
				page = mInflater.inflate(R.layout.panel_config, pager, false);
				initSettingPanel(page);
				break;
			case PANEL_EFFECT:
				page = mInflater.inflate(R.layout.panel_effect, pager, false);
				initEffectPanel(page);
				break;
			case PANEL_LYRICS_TIMING:
				page = mInflater.inflate(R.layout.panel_timing, pager, false);
				initLyricsTimingPanel(page);
				break;
			case PANEL_RECORDING:
				page = mInflater.inflate(R.layout.panel_recording, pager, false);
				initRecordingPanel(page);
				break;
			}
			// A position beyond the five cases would leave page null, but getCount limits
			// positions to 0 through 4.
			pager.addView(page);

			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			ViewPager pager = (ViewPager) container;
			pager.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}

		@Override
		public int getCount() {
			return NUM_OF_VIEWS;
		}
	}

}
