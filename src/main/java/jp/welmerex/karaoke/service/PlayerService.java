/*
 * Runs karaoke playback as a bound Android service: clients obtain it through PlayerBinder and
 * then drive loading, play/pause, stop, skip, seek and recording on an SpMediaPlayer. Playback
 * status and modal state (normal, pre-scoring, scoring, recording, post-recording) live in the
 * shared PlayerInfo object, and changes made through setStatus and setModalState are announced as
 * sticky broadcasts carrying the main track id and a playing flag. Player callbacks, timer ticks
 * and the background watcher all post their work onto mHandler, so state changes run on the thread
 * that created the service. Playback is halted on an incoming call, on audio focus loss, on screen
 * off, and when the app stays out of the foreground for two seconds after an activity pause.
 */
package jp.welmerex.karaoke.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import jp.welmerex.karaoke.app.BackgroundWatcher;
import jp.welmerex.karaoke.app.KaraokeApplication;
import jp.welmerex.karaoke.db.Model;
import jp.welmerex.karaoke.db.PetitKaraDb;
import jp.welmerex.karaoke.db.PlayList;
import jp.welmerex.karaoke.db.Recording;
import jp.welmerex.karaoke.db.Song;
import jp.welmerex.karaoke.service.PlayerInfo.ModalState;
import jp.welmerex.karaoke.service.PlayerInfo.Tracks;
import jp.welmerex.sdk.karaoke.SpMediaError;
import jp.welmerex.sdk.karaoke.SpMediaPlayer;
import jp.welmerex.sdk.karaoke.SpMediaTrack;

public class PlayerService extends Service {
	private static final String CLASS_TAG = "PlayerService";
	
    public static final long INVALID_MEDIA_ID = -1;
    /**
     * Intent actions sent by notifyChange; each carries the extras "id" (main track media id) and
     * "playing".
     */
    public static final String STATE_CHANGED = "jp.welmerex.kr1.statechanged";
    public static final String MODAL_STATE_CHANGED = "jp.welmerex.kr1.modalstatechanged";
    public static final String TRACK_CHANGED = "jp.welmerex.kr1.trackchanged";

	public static final String KEY_CURRENT_SCORE = "CurrentScore";
	public static final String KEY_BEST_SCORE = "BestScore";
	
	/*
	 * プレイバックコントローラ
	 */
	private SpMediaPlayer mPlayer;
	
	/*
	 * 採点フラグ
	 */
	private boolean mScoringEnabled;
	
	/*
	 * 採点中
	 */
	private boolean mScoringNow;

	/*
	 * 前の採点状態
	 */
	private boolean mWasScoring;
	
	/*
	 * 音声出力可能なバインダ
	 */
	private final PlayerBinder mBinder = new PlayerBinder();
	
	/*
	 * 再生に関する情報
	 */
	private PlayerInfo mInfo = PlayerInfo.getSharedInfo();
	
	/*
	 * 録音情報
	 */
	private Recording mRecordingInfo = null;
	
	/*
	 * ハンドラ
	 */
	Handler mHandler = new Handler();

	/*
	 * 再生完了リスナー
	 */
	private OnPlaybackCompletionListener mOnPlaybackCompletionListener = null;
	
	/*
	 * 一曲再生終了してスリープ中フラグ
	 */
	private boolean mSleeping = false;
	
	/*
	 * 録音完了リスナー
	 */
	private OnRecordingCompletionListener mRecordingCompletionListener = null;
	
	/*
	 * AudioFocusの変更で音量を復帰させるための保存領域
	 */
	private float mLastMasterVolume = -1;
	
	/*
	 * AudioFocus変化リスナ
	 */
	AudioManager.OnAudioFocusChangeListener mAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {

		@Override
		public void onAudioFocusChange(int focusChange) {
			// Only full gain, permanent loss and duckable transient loss are handled; any other
			// focus change leaves playback as it is.
			switch (focusChange) {
			// 音声フォーカス、フルゲインに
			case AudioManager.AUDIOFOCUS_GAIN:
					// 音量レベルが復帰できる状態にあれば復帰
					if (mLastMasterVolume != -1) {
						// Restores the volume saved while ducking; -1 marks that nothing is saved,
						// so a gain without an earlier duck changes nothing.
						mPlayer.setMasterVolume(mLastMasterVolume);
						mLastMasterVolume = -1;
					}
				break;
			// 音声フォーカス、ロストしたよ。停止しないと汚いよ
			case AudioManager.AUDIOFOCUS_LOSS:
				if (mInfo.control.status == PlayerInfo.Status.STARTED) {
					// In STARTED, play() takes its pause branch, so this pauses the track and
					// abandons focus rather than stopping it.
					play(); // 停止
				}
				break;
			// 音声フォーカス、ロストしたけど一時的だから音小さくして待機モドキ
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				if (mInfo.control.status == PlayerInfo.Status.STARTED) {
					// 音量レベルを保存（復帰用）
					mLastMasterVolume = mPlayer.getMasterVolume();
					// Halves the saved level, e.g. 0.8 becomes 0.4, until AUDIOFOCUS_GAIN puts 0.8
					// back.
					mPlayer.setMasterVolume(mLastMasterVolume / 2);
				}
				break;
			}
		};
	};
	
	/*
	 * 電話状態リスナー（着信時に再生を一時停止）
	 */
	PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);
			// Only RINGING acts, and only while STARTED; IDLE and OFFHOOK do nothing, so playback
			// is not resumed after the call ends.
			switch (state) {
			case TelephonyManager.CALL_STATE_IDLE:
				break;
			case TelephonyManager.CALL_STATE_RINGING:
				if (mInfo.control.status == PlayerInfo.Status.STARTED) {
					play();
				}
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				break;
			}
		}
	};
	
	
	/**
	 * 中断時の再生完了リスナーインタフェース
	 */
	public interface OnPlaybackCompletionListener{
		public void onPlaybackCompleted();
	}
	
	/**
	 * 録音の収録終了時／編集済トラック作成完了時リスナーインタフェース
	 */
	public interface OnRecordingCompletionListener{
		public void onRecordingCompleting();
		public void onRecordingCompleted(Recording recording);
	}
	
	/**
	 * ロードリスナーインタフェース
	 */
	public interface OnLoadListener {
		void onLoad(boolean loaded);
	}
	
	/**
	 * 再生終了独自リスナー設定メソッド<br>
	 * 再生終了独自リスナー設定メソッド<br>
	 * （スリープ時にリスナーが渡された場合は即座に通知）<br>
	 * @param listener 再生終了リスナー
	 */
	public void setOnPlaybackCompletionListener(OnPlaybackCompletionListener listener){
		mOnPlaybackCompletionListener = listener;
		// A natural track end that arrived while no listener was set is held in mSleeping; the
		// first non-null listener receives it at once and the flag is cleared, so the held
		// completion is delivered a single time.
		if(mSleeping && mOnPlaybackCompletionListener != null){
			mSleeping = false;
			mOnPlaybackCompletionListener.onPlaybackCompleted();
		}
	}
	
	/**
	 * 録音完了リスナー設定メソッド<br>
	 * 録音完了リスナー設定メソッド<br>
	 * @param listener 録音完了リスナー
	 */
	public void setOnRecordingCompletionListener(OnRecordingCompletionListener listener){
		mRecordingCompletionListener = listener;
	}
	
	/**
	 * プレイヤー取得メソッド
	 * @return プレイヤー
	 */
	public SpMediaPlayer getPlayer(){
		return mPlayer;
	}
	
	/**
	 * 採点フラグ設定メソッド
	 * @param enabled 採点フラグ
	 */
	public void setScoringEnabled(boolean enabled){
		// Read by play() to decide whether the next start arms scoring standby on the player.
		mScoringEnabled = enabled;
	}
	
	/**
	 * 採点フラグ取得メソッド
	 * @return 採点フラグ
	 */
	public boolean isScoringEnabled(){
		return mScoringEnabled;
	}

	/**
	 * 採点中フラグ設定メソッド
	 * @param scoring 採点中フラグ
	 */
	public void setScoringNow(boolean scoring){
		mScoringNow = scoring;
	}
	
	/**
	 * 採点中フラグ取得メソッド
	 * @return 採点中フラグ
	 */
	public boolean isScoringNow(){
		return mScoringNow;
	}

	/**
	 * Captured from the player just before a natural end of playback, before stop(true) changes
	 * the scoring flags.
	 */
	public boolean wasScoring(){
		return mWasScoring;
	}
	
	/*
	 * ## ライフサイクル
	 */
	@Override
	public IBinder onBind(Intent intent) {
		// The same binder is handed to every client, and it only exposes this service instance.
		return mBinder;
	}

	@Override
	public void onRebind(Intent intent) {
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	@Override
	public void onCreate() {
		// Runs first so that mPlayer and the status exist before any listener below can call into
		// them.
		init();
		
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		
		// 画面遷移時に再生を止めるために必要
		IntentFilter filter = new IntentFilter("jp.welmerex.karaoke.app.onActivityPaused");
		// An activity pause only starts the delayed background check; it does not stop playback
		// itself.
		broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				watchOnBackground();
			}
		};
		this.registerReceiver(broadcastReceiver, filter);
		
		// 画面が消灯した場合（ロックされた場合）に停止するために必要
		BackgroundWatcher watcher = ((KaraokeApplication)getApplication()).getBackgroundWatcher();
		BackgroundWatcher.OnStateChangedListener stateChangedListener =  new BackgroundWatcher.OnStateChangedListener(){

			@Override
			public void onStateChangedToBackground() {
				// Posted so that the stop and mic-off run through mHandler like the other state
				// changes.
				mHandler.post(new Runnable(){

					@Override
					public void run() {
							stop();
							mPlayer.setMicOn(false);
					}					
				});
			}
			
		};
		watcher.setOnStateChangedListener(stateChangedListener);
		watcher.startWatchingScreenOff(getApplicationContext());
	}

	@Override
	public void onDestroy() {
		// Teardown undoes each registration made in onCreate.
		if (mPlayer.isPlaying()) mPlayer.stop();
		
		this.unregisterReceiver(broadcastReceiver);
		
		// 画面が消灯した場合に停止するための監視を停止
		BackgroundWatcher watcher = ((KaraokeApplication)getApplication()).getBackgroundWatcher();
		watcher.setOnStateChangedListener(null);
		watcher.stopWatchingScreenOff(getApplicationContext());
		
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
		
		// Timers and queued runnables are cancelled before release() nulls mPlayer, so no pending
		// callback reaches the player afterwards.
		toggleWatchScoringTimerTask(false);
		if (mActivityTransitionTimer != null) mActivityTransitionTimer.cancel();
		mHandler.removeCallbacksAndMessages(null);
		
		release();
	}




	/*
	 * 
	 * ## 採点ステータス監視メソッド
	 * 
	 */
	private class WatchScoringTimerTask extends TimerTask {
		/**
		 * Runs on the Timer's own thread, so it only hands the check to mHandler.
		 */
		@Override
		public void run() {
			mHandler.post(mWatchScoringTimerCallback);
		}
	}
	
	private Timer mWatchScoringTimerTask = null;
	/**
	 * Always cancels any running poll and drops its queued callbacks first; with enabled true it
	 * then starts a daemon timer that first fires after 250 ms and then every 250 ms.
	 */
	private void toggleWatchScoringTimerTask(boolean enabled){
		if(mWatchScoringTimerTask != null){
			mWatchScoringTimerTask.cancel();
			mHandler.removeCallbacks(mWatchScoringTimerCallback);
			mWatchScoringTimerTask = null;
		}
		
		if(enabled){
			mWatchScoringTimerTask = new Timer(true);
			mWatchScoringTimerTask.scheduleAtFixedRate(new WatchScoringTimerTask(), 250, 250);
		}
	}
	/**
	 * While a score is pending, polls the player; once the player stops scoring, the flag is
	 * cleared, SCORING is re-announced so receivers see the change, and polling ends.
	 */
	private Runnable mWatchScoringTimerCallback = new Runnable(){
		@Override
		public void run() {
			if(mScoringNow){
				if(!mPlayer.isScoring()) {
					mScoringNow = false;
					setModalState(ModalState.SCORING);
					toggleWatchScoringTimerTask(false);
				}
			}
		}
	};
	
	
	
	/*
	 * 
	 * ## Internal PlayerMethods
	 * 
	 */
	/*
	 * 各種初期化
	 */
	private void init() {
		// MediaPlayer 生成
		try {
			// If construction throws, mPlayer stays null and the status is set to ERROR directly,
			// without a broadcast.
			mPlayer = new SpMediaPlayer(getApplicationContext());
		} catch (Exception e) {
			mInfo.control.status = PlayerInfo.Status.ERROR;
			return;
		} 
		
		// MediaPlayer のイベントリスナを設定
		mPlayer.setListener(new SpMediaPlayer.Listener(){

			@Override
			public void onPlayStateChanged(SpMediaPlayer.PlaybackState state, boolean natural, SpMediaError error) {
				// Each player callback re-posts its work to mHandler before touching service
				// state.
				mHandler.post(new Runnable(){

					@Override
					public void run() {
						Log.d(CLASS_TAG, "onPlayStateChanged: " + state);
						// The PLAY state needs no action; only a natural STOP with no recording
						// listener attached is treated as the end of a song.
						if (state == SpMediaPlayer.PlaybackState.PLAY){
						} else if (state == SpMediaPlayer.PlaybackState.STOP
								&& natural
								&& (mRecordingCompletionListener == null)
								){
							mWasScoring = mPlayer.isScoring();
							// stop(true) keeps mScoringNow true when the modal state is SCORING,
							// so the result stays marked as pending.
							stop(true);
							if (mOnPlaybackCompletionListener != null){
								mOnPlaybackCompletionListener.onPlaybackCompleted();
							} else {
								// With no listener, the completion is kept until
								// setOnPlaybackCompletionListener supplies one.
								mSleeping = true;
							}
						}
					}
				});
			}

			@Override
			public void onPrepareToPlayFinished(SpMediaError error) {
				mHandler.post(new Runnable(){

					@Override
					public void run() {
						Log.d(CLASS_TAG, "onPrepareToPlayFinished:" + (error == null ? "no error" : error.getCode()));
						
						if (error != null){
							// -2: 再生準備のキャンセル
							if (error.getCode() != -2){
								// Any error except the cancellation code resets the modal state
								// and marks the service ERROR.
								setModalState(ModalState.NORMAL);
								setStatus(PlayerInfo.Status.ERROR);
							} else {
								// After a cancelled preparation outside STOPPED, playback is
								// restarted with scoring standby off, standby is then set back to
								// the scoring flag, and the modal state moves to SCORING with no
								// score pending.
								if (mInfo.control.status != PlayerInfo.Status.STOPPED){
									mPlayer.standbyScoring(false);
									mPlayer.start();
									mPlayer.standbyScoring(mScoringEnabled);
									
									mScoringNow = false;
									setModalState(ModalState.SCORING);
								} else {
									mScoringNow = false;
									setModalState(ModalState.SCORING);
								}
							}
						} else {
							// A successful preparation turns PRE_SCORING into SCORING and starts
							// polling for the end of scoring.
							if (mInfo.control.modalState == ModalState.PRE_SCORING) {
								setModalState(ModalState.SCORING);
								toggleWatchScoringTimerTask(true);
							}
							// STARTED is only reported while the app is not marked as
							// backgrounded, so a preparation finishing after the app left does not
							// show as playing.
							if(!wasOnBackground()){
								setStatus(PlayerInfo.Status.STARTED);
							}
						}
					}
				});
			}

			@Override
			public void onStartFinalizationOfRecording() {
				mHandler.post(new Runnable(){

					@Override
					public void run() {
						// Stops playback and tells the listener the recording is being finalized
						// before the modal state becomes POST_RECORDING.
						stop();

						if (mRecordingCompletionListener != null){
							mRecordingCompletionListener.onRecordingCompleting();
						}
						setModalState(ModalState.POST_RECORDING);
					}
				});
			}

			@Override
			public void onRecordingFinished(SpMediaError error) {
				mHandler.post(new Runnable(){

					@Override
					public void run() {
						stop();
						
						if (mRecordingCompletionListener != null){
							// The listener gets mRecordingInfo before resetRecording clears it,
							// and is then dropped so it is called once per recording.
							mRecordingCompletionListener.onRecordingCompleted(mRecordingInfo);
							mRecordingCompletionListener = null;
						}
						resetRecording();
						setModalState(ModalState.NORMAL);
					}
				});
			}
		});
        
		// PlayerInfo の初期化
		mInfo.control.status = PlayerInfo.Status.IDLE;
	}
	
	/*
	 * メディアプレイヤーの解放
	 */
	private void release() {
		// Sets INVALID directly, without a broadcast; mPlayer is null from here on.
		mPlayer = null;
		mInfo.control.status = PlayerInfo.Status.INVALID;
	}

	/*
	 * ステータスを初期状態に戻す
	 */
	private void reset()
	{		
		// Moves the status to IDLE, which setTrack requires.
		setStatus(PlayerInfo.Status.IDLE);
	}
	
	/**
	 * MediaIDから再生URIのパスを取得する。
	 * @param song_id 再生対象の曲ID
	 * @return 再生に使用するURIのパス
	 */
	private static String getPath(long song_id){
		return MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + song_id;
	}
	
	/*
	 * URI チェック~データソースセット
	 */
	private boolean setTrack() {
		// Succeeds only from IDLE; the path is built in every case but only used when that check
		// passed.
		boolean result = true;

		// 再生可能な状態か？
		switch (mInfo.control.status) {
		case IDLE :
			break;
		default:
			result = false;
			break;
		}

		// 再生URIのパスを取得
		String musicPath = getPath(mInfo.media.tracks.main);
		Log.d(CLASS_TAG, "Load URI:" + musicPath);
		if(result){
			// A throwaway MediaPlayer checks that the source can be opened; it is released in
			// finally whether or not setDataSource throws.
			MediaPlayer mSourceCheckMqMp = new MediaPlayer();
            try {
				if(musicPath.startsWith("content://")){
					mSourceCheckMqMp.setDataSource(this, Uri.parse (musicPath));
				}else{
					mSourceCheckMqMp.setDataSource(musicPath);
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				result = false;
			} catch (IllegalStateException e) {
				e.printStackTrace();
				result = false;
			} catch (IOException e) {
				e.printStackTrace();
				result = false;
			} finally {
				mSourceCheckMqMp.release();
			}
		}

		if(result){
			SpMediaTrack mainTrack = new SpMediaTrack();
			if(mainTrack.initWithMediaUrl(Uri.parse(musicPath), getBaseContext())){
				
				mPlayer.setMusicTrack(mainTrack);
			
				// A sub id of -1 means no karaoke track, and any earlier karaoke track is cleared
				// from the player.
				if (mInfo.media.tracks.sub != -1) {
					String karaokePath = getPath(mInfo.media.tracks.sub);
					SpMediaTrack karaokeTrack = new SpMediaTrack();
					if(karaokeTrack.initWithMediaUrl(Uri.parse(karaokePath), getBaseContext())){
						mPlayer.setKaraokeTrack(karaokeTrack);
					} else {
						result = false;
					}
				} else {
					mPlayer.setKaraokeTrack(null);
				}
			} else {
				result = false;
			}
		}
		
		if (result) {
			// INITIALIZED is announced before TRACK_CHANGED, so receivers of the track change
			// already see the new status.
			setStatus(PlayerInfo.Status.INITIALIZED);
			notifyChange(TRACK_CHANGED);
		}
		
		return result;
	}

	/*
	 * 準備
	 */
	private boolean prepare() {
		// Only moves the status from INITIALIZED or STOPPED to PREPARED; no player call is made
		// here.
		boolean result = true;

		// 準備可能な状態か？
		switch (mInfo.control.status) {
		case INITIALIZED:
		case STOPPED:
			break;
		default:
			result = false;
			break;
		}
		
		if (result) {
			setStatus(PlayerInfo.Status.PREPARED);
		}
		
		return result;
	}
	
	/**
	 * Every status change goes through here so that a STATE_CHANGED broadcast follows it.
	 */
	private void setStatus(PlayerInfo.Status status){
		Log.d(CLASS_TAG, "Status: " + status);
		
		mInfo.control.status = status;
		notifyChange(STATE_CHANGED);
	}
	
	/**
	 * Modal changes are always broadcast, even when the value is the same, which is how
	 * mScoringNow changes are re-announced.
	 */
	private void setModalState(PlayerInfo.ModalState state){
		mInfo.control.modalState = state;
		notifyChange(MODAL_STATE_CHANGED);
		Log.d(CLASS_TAG, "ModalState: " + state + (mScoringNow ? "...Scoring=" + mScoringNow : ""));
	}
	
	
	
	/*
	 * 
	 * ## Public PlayerMethods
	 * 
	 */
	/**
	 * InedxにおけるTracksオブジェクト取得メソッド
	 * @return 当該Index位置のTracksオブジェクト
	 */
	private Tracks getTracksAtIndex(){
		// Wraps the index in place: with three queued entries, an index of -1 becomes 2 and an
		// index of 3 becomes 0, after a reshuffle in SHUFFLE mode. Returns null for a null or
		// empty queue.
		Tracks tracks = null;
		if (mInfo.media.queue != null
				&& mInfo.media.queue.size() != 0) {
			if (mInfo.media.index < 0) {
				mInfo.media.index = mInfo.media.queue.size() - 1;
				tracks = mInfo.media.queue.get(mInfo.media.index);
			} else if (mInfo.media.index > mInfo.media.queue.size() - 1) {
				if (mInfo.control.mode.play == PlayerInfo.PlayMode.SHUFFLE)
					mInfo.shuffleMediaQueue();
				
				mInfo.media.index = 0;
				tracks = mInfo.media.queue.get(mInfo.media.index);
			} else {
				tracks = mInfo.media.queue.get(mInfo.media.index);
			}
		}

		return tracks;
	}
	
	// mainとsubを指定して再生
	private Tracks nextTracks = null;
	/**
	 * Set by load and cleared after addToHistory finishes or when no tracks are found; while set,
	 * next, prev and load return at once without calling their listener.
	 */
	private boolean isChangingTrack = false;
	public void next(final OnLoadListener loadListener){
		next(1, loadListener);
	}
	public void prev(final OnLoadListener loadListener){
		next(-1, loadListener);
	}
	
	/**
	 * Shifts the queue index by the given step and loads asynchronously; while recording, it only
	 * stops and reports success without moving.
	 */
	public void next(int index, final OnLoadListener loadListener){
		if(isChangingTrack){
			return;
		}
		if (mInfo.control.modalState != ModalState.RECORDING) {
			mInfo.media.index+=index;
			load(new OnLoadListener() {
				
				@Override
				public void onLoad(boolean loaded) {
					if(loaded){
						loadListener.onLoad(true);
					} else {
						loadListener.onLoad(false);
					}
				}
			});	
		} else {
			stop();
			loadListener.onLoad(true);
		}
	}
	/**
	 * Picks the tracks at the current index and hands them to bind, which finishes on the history
	 * playlist's data refresh callback.
	 */
	public void load(final OnLoadListener loadListener){
		if(isChangingTrack){
			return;
		}
		nextTracks = getTracksAtIndex();
		isChangingTrack = true;
		if(nextTracks == null){
			loadListener.onLoad(false);
			isChangingTrack = false;
		} else {
			bind(nextTracks, loadListener);
		}
	}
	
	/**
	 * Adds the main track id to the history playlist; the refresh callback does the actual load
	 * and then releases the isChangingTrack guard, so a next or load issued from inside the
	 * listener is ignored.
	 */
	public void bind(Tracks nextTracksP, final OnLoadListener loadListener){
		if(loadListener == null){
			return;
		}
		
		final long[] ids = new long[]{nextTracksP.main};
		final PlayList playlist = PlayList.getHistoryPlaylistId(getApplicationContext());
		// 再生リストに同じ曲があるかないか
		playlist.addSongsById(PlayerService.this, ids, new Model.OnDataRefreshListener() {
			
			@Override
			public void onDataRefresh(){
				
				addToHistory(playlist, ids, loadListener);
				isChangingTrack = false;
			}
		});
	}
	
	/**
	 * Saves the playlist's songs to the database, then deletes the first earlier entry with the
	 * same media id so the song appears once; the scan covers every entry except the last one in
	 * the list.
	 */
	void addToHistory(PlayList playlist, long[] ids, OnLoadListener loadListener){
		PetitKaraDb db = new PetitKaraDb(getApplicationContext());
		db.addSongs(playlist.id, playlist.songs);
		
		// 再生リストに同じ曲があるか無いか確認
		long playlistId = PlayList.getHistoryPlaylistId(getApplicationContext()).id;
		ArrayList<Song> songs = db.selectSonglist(playlistId);
		long media_id = playlist.songs.get(0).media_id;
		
		for (int k = 0; k < songs.size() - 1; k++) {
			Song song = songs.get(k);
			if (song.media_id == media_id) {
				db.deleteSongs(playlistId, new long[] { song.songlist_id });
				break;
			}
		}
		// 一番上に追加された楽曲を再生対象にする
		if (playlist.songs.get(0).media_id==ids[0]) {
			mInfo.media.tracks = nextTracks;
		} else {
			mInfo.media.tracks = mInfo.new Tracks(playlist.songs.get(0).media_id, ids[0]);
		}
		
		// stop() leaves the status STOPPED, so reset() must move it back to IDLE before setTrack
		// will accept a new track.
		stop();
		{
			reset();
			boolean ret = setTrack();
			if (ret) {
				ret = prepare();
			}
			loadListener.onLoad(ret);
		}
	}
	

	/**
	 * 再生準備を行う。再生準備完了時に {@link #STATE_CHANGED} が発信される。
	 * @return 指定した再生準備の成否<br/>
	 *          false の場合はエラーの可能性がある。エラーハンドラ参照。
	 */
	public boolean load() {
		// Synchronous counterpart of load(OnLoadListener): same stop, reset, setTrack and prepare
		// steps, but no history playlist update and no changing-track guard.
		boolean result;

		Tracks tracks = getTracksAtIndex();
		if (tracks == null) {
			result = false;
		}
		// ないとは考えられないのだけど・・・。
		else {
			mInfo.media.tracks = tracks;
			result = true;
		}
		
		if (result) {
			stop();
			{
				reset();
				result = setTrack();
				if (result) {
					result = prepare();
				}
			}
		}

		return result;
	}

	/*
	 * 
	 * ## Public PlayerMethods
	 * 
	 */
	/*
	 * Play
	 */
	public boolean play() {

		// Toggles playback: from STARTED it pauses, from any startable status it begins or
		// resumes. Statuses with no case leave the player untouched and still return true.
		AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

		{
			// 準備可能な状態か？
			
			switch (mInfo.control.status) {
			case IDLE:
			case INITIALIZED:
				// IDLE and INITIALIZED load the current queue entry first and then fall through to
				// the STOPPED/PREPARED setup.
				if (load() == false) return false;
			case STOPPED:
			case PREPARED:
				// Scoring is armed only when enabled and no recording is pending; startRecording
				// sets mRecordingInfo before calling play, so recordings are never scored.
				if (mScoringEnabled && mRecordingInfo == null) {
					mPlayer.standbyScoring(true);
					mScoringNow = true;
					setModalState(ModalState.PRE_SCORING);
				} else {
					mPlayer.standbyScoring(false);
					mScoringNow = false;
					setModalState(ModalState.NORMAL);
				}

			// Every case above falls through to here, so each start path requests audio focus
			// before starting the player.
			case PAUSED:
				
				int result = am.requestAudioFocus(mAudioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
				// When focus is refused, the player is not started, though the modal state set
				// above remains.
				if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) return false;
				// The status is not set here; it becomes STARTED when onPrepareToPlayFinished
				// reports success.
				mPlayer.start();
				break;
				 
			case STARTED:
				mPlayer.pause();
				am.abandonAudioFocus(mAudioFocusChangeListener);
				setStatus(PlayerInfo.Status.PAUSED);
				break;

			}
		}

		return true;
	}

	/*
	 * Stop
	 */
	public void stop(boolean always) {
		// A pending preparation is cancelled when pre-scoring; its callback then arrives with the
		// cancellation code.
		if (mInfo.control.modalState == ModalState.PRE_SCORING) {
			Log.d(CLASS_TAG, "Calling cancelPrepareToPlay@stop...");
			mPlayer.cancelPrepareToPlay();
		}

		toggleWatchScoringTimerTask(false);
		// The player is only stopped and focus abandoned when not already STOPPED, but STOPPED is
		// announced every time.
		if(mInfo.control.status != PlayerInfo.Status.STOPPED) {
			mPlayer.stop();
			((AudioManager)getApplicationContext().getSystemService(
					Context.AUDIO_SERVICE)).abandonAudioFocus(mAudioFocusChangeListener);
		}
		setStatus(PlayerInfo.Status.STOPPED);

		// A SCORING modal state survives the stop; mScoringNow takes the always argument, true for
		// a natural end and false for a user stop.
		if(mInfo.control.modalState == ModalState.SCORING){
			mScoringNow = always;
			setModalState(ModalState.SCORING);
		} else {
			setModalState(ModalState.NORMAL);
		}
	}
	
	public void stop(){
		stop(false);
	}
	
	public void startRecording(Recording recording, SpMediaPlayer.RecTrackType type, SpMediaPlayer.RecTrackFormat format){
		String[] suffixList = new String[]{".wav",".m4a"};
		
		// Starting a recording drops any pending score.
		if(mInfo.control.modalState == ModalState.SCORING){
			mScoringNow = false;
		}
		
		if (mInfo.control.status != PlayerInfo.Status.STOPPED){
			stop();
		}

		SimpleDateFormat dw = new SimpleDateFormat("yyMMddHHmmss");
		
		String outFileName = getApplicationContext().getExternalFilesDir(null).getAbsolutePath() + "/";
		outFileName += dw.format(Calendar.getInstance().getTime());
		// The suffix is picked by enum position: the first format gets .wav and the second .m4a,
		// giving a name such as the timestamp digits followed by .wav.
		outFileName += suffixList[format.ordinal()];
		
		// Recording standby must be set before play(), which then sees mRecordingInfo and skips
		// scoring.
		mPlayer.standbyRecording(type, outFileName, format);
		recording.path = outFileName;
		
		mRecordingInfo = recording;
		
		play();
		
		// Set after play(), which has just set NORMAL, so RECORDING is the state receivers end up
		// with.
		setModalState(ModalState.RECORDING);
	}
	
	/**
	 * Turns recording standby off with a placeholder path and clears mRecordingInfo, so the next
	 * play() may arm scoring again.
	 */
	public void resetRecording(){
		String outFileName = getApplicationContext().getExternalFilesDir(null).getAbsolutePath() + "/dummy";
		SpMediaPlayer.RecTrackFormat format = SpMediaPlayer.RecTrackFormat.WAVE;
		
		mPlayer.standbyRecording(SpMediaPlayer.RecTrackType.OFF, outFileName, format);
		
		mRecordingInfo = null;
	}
	
	/*
	 * Next
	 */
	public boolean next() {
		// Synchronous skip: moves the index forward, loads, then starts playback; returns false if
		// either step fails, and while recording only stops.
		boolean result;
		
		if (mInfo.control.modalState != ModalState.RECORDING) {
			mInfo.media.index++;
			result = load();
			if (!result){
				return false;
			}
			
			result = play();
			if (!result) {
				return false;
			}		
		} else {
			stop();
			return true;
		}

		return true;
	}

	/*
	 * Prev
	 */
	public boolean prev() {
		// Same as next() but moves the index back; an index below zero wraps to the last queued
		// entry.
		boolean result = true;
		
		if (mInfo.control.modalState != ModalState.RECORDING) {

			mInfo.media.index--;
			
			result = load();
			if (!result){
				return false;
			}
			
			result = play();
			if (!result) {
				return false;
			}
		} else {
			stop();
			return true;
		}
		
		return result;
	}
	
	/*
	 * SeekTo
	 */
	public void seekTo(int msec) {
		// Seeking is only passed to the player in STARTED, PAUSED and PREPARED; every other status
		// ignores it.
		switch (mInfo.control.status) {
		case STARTED:
		case PAUSED:
		case PREPARED:
			mPlayer.seekTo(msec);
			break;

		case IDLE:
		case ERROR:
		case INITIALIZED:
		case STOPPED:
		case INVALID:
		}
	}

	/*
	 * IsPlaying
	 */
	public boolean isPlaying() {	
		return mPlayer.isPlaying();
	}

	public boolean isRecording() {
		return mPlayer.isRecording();
	}
	
	/*
	 * GetCurrentPosition
	 */
	public int getCurrentPosition() {
		return mPlayer.getCurrentPosition();
	}

	/*
	 * GetDuration
	 */
	public int getDuration() {
		return mPlayer.getDuration();
	}
	/*
	 * 
	 * ## inner utils
	 * 
	 */
	private void notifyChange(String what) {
		// Sent sticky, so a receiver registered later still gets the last value of each action.
		Intent i = new Intent(what);
		i.putExtra("id", mInfo.media.tracks.main);
		i.putExtra("playing", isPlaying());
		sendStickyBroadcast(i);
	}

	/**
	 * プレイヤーバインダ
	 */
	public class PlayerBinder extends Binder {
		
		/**
		 * プレイヤーサービス取得メソッド
		 * @return プレイヤーサービス
		 */
		public PlayerService getService() {
			return PlayerService.this;
		}
	}
	
	
	
	
	/*
	 * 
	 *  ステータス変更
	 * 
	 */
	private boolean watchFlag = false;
	/**
	 * Set by the delayed background check and cleared by resumedOnForeground; it stops
	 * onPrepareToPlayFinished from reporting STARTED.
	 */
	private boolean onBackground = false;
	public void startWatching(){
		watchFlag = true;
	}
	public void stopWatching(){
		watchFlag = false;
	}
	public boolean wasOnBackground(){
		return onBackground;
	}
	
	/** Time an activity change may take before the app counts as gone to the background. */
	private static final long ACTIVITY_TRANSITION_TIMEOUT = 2000;
	private Timer mActivityTransitionTimer = null;
	private TimerTask mActivityTransitionTimerTask = null;
	private static BroadcastReceiver broadcastReceiver;
	
	/**
	 * Each activity pause cancels the previous check and schedules a new one
	 * ACTIVITY_TRANSITION_TIMEOUT later, so only the latest pause counts. If the app is still not
	 * in the foreground then, playback is stopped and the mic switched off once, until
	 * resumedOnForeground clears the flag.
	 */
	public void watchOnBackground(){
		if (mActivityTransitionTimerTask != null) mActivityTransitionTimerTask.cancel();
		if (mActivityTransitionTimer != null)mActivityTransitionTimer.cancel();
		mActivityTransitionTimer = new Timer();
		mActivityTransitionTimerTask = new TimerTask() {
			public void run() {
				mHandler.post(new Runnable(){

					@Override
					public void run() {
						Log.d("watchOnBackground", "proc");
						if (!KaraokeApplication.isApplicationInForeground() && !onBackground){
							Log.d("watchOnBackground", "stop");
							onBackground = true;
							stop();
							// The check can run after release() has nulled mPlayer, hence the null
							// test.
							if(mPlayer != null){
								mPlayer.setMicOn(false);
							}
						}
					}
				});
			}
		};
		mActivityTransitionTimer.schedule(mActivityTransitionTimerTask, ACTIVITY_TRANSITION_TIMEOUT);
	}
	
	/**
	 * Cancels any pending background check and clears the flag, so later preparations may report
	 * STARTED again.
	 */
	public void resumedOnForeground(){
		Log.d("resumedOnForeground", "resume");

		if (mActivityTransitionTimerTask != null) {
			mActivityTransitionTimerTask.cancel();
			mActivityTransitionTimerTask = null;
		}
		if (mActivityTransitionTimer != null) {
			mActivityTransitionTimer.cancel();
			mActivityTransitionTimer = null;
		}
		onBackground = false;
	}
}
