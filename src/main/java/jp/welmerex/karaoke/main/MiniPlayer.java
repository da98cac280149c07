/*
 * Wraps one MediaPlayer together with a play toggle, a seek bar and two time labels found in a
 * given view, and pauses playback on an incoming call or on loss of audio focus. Two flags track
 * the player's lifecycle: mIsInitialized means a data source is set, and mIsPrepared means
 * prepare() has succeeded. setMedia, play, stop and the error listener move these flags, and
 * play() loads or prepares lazily whenever one of them is false. startTimer and stopTimer bracket
 * a background poll that copies the playback position into the seek bar, whose change listener
 * then refreshes the current time label. finish unregisters the call listener and releases the
 * player, so no player method may be called after it.
 */
package jp.welmerex.karaoke.main;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.net.Uri;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import jp.welmerex.karaoke.R;
import jp.welmerex.karaoke.app.BaseActivity;

public class MiniPlayer {

	private static final String TAG = "MiniPlayer";

	private static final String SONG_TIME_FORMAT = "%d:%02d";

	private Context mContext;
	private MediaPlayer mMediaPlayer;

	/* 再生時間表示系 */
	private ToggleButton mPlayButton;
	private TextView mCurrentTimeText;
	private TextView mTotalTimeText;
	private SeekBar mTimeBar;

	/* 再生中の曲のパス */
	private String mMediaPath = "";

	/* 状態管理 */
	private boolean mIsInitialized;
	private boolean mIsPrepared;

	/**
	 * Null whenever no position poll is running; stopTimer cancels the timer and clears this
	 * field.
	 */
	private Timer mTimer = null;
	/**
	 * Bound to the looper of the thread that constructs MiniPlayer, so seek bar updates posted
	 * through it run there rather than on the timer thread.
	 */
	private Handler mHandler = new Handler();

	/***************************************************************************
	 * コンストラクタ
	 ***************************************************************************/
	public MiniPlayer(Context context, View view) {
		mContext = context;
		mMediaPlayer = new MediaPlayer();
		// Audio goes to the music stream, the same stream named in the audio focus request in
		// play().
		mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mMediaPlayer.setOnCompletionListener(mCompletionListener);
		mMediaPlayer.setOnErrorListener(mErrorListener);
		mMediaPlayer.reset();

		TelephonyManager tm = (TelephonyManager) mContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Call state changes reach mPhoneStateListener from here until finish() passes LISTEN_NONE
		// for the same listener.
		tm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

		mCurrentTimeText = (TextView) view.findViewById(R.id.recording_currentTimeText);
		mTotalTimeText = (TextView) view.findViewById(R.id.recording_totalTimeText);

		mPlayButton = (ToggleButton) view.findViewById(R.id.recording_playButton);
		mPlayButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				play();
			}
		});

		mTimeBar = (SeekBar) view.findViewById(R.id.recording_trackTimeSeekbar);
		mTimeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// 動作なし
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user drags seek the player. Progress set in code, by the timer poll or the
				// resets to 0, only updates the label, which is how the current time text follows
				// playback.
				if (fromUser) {
					seek(progress);
				}
				mCurrentTimeText.setText(getPlayTimeString(progress));
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// 動作なし
			}
		});

		View deleteButton = view.findViewById(R.id.recording_deleteButton);
		deleteButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The delete button does nothing until setOnButtonClickListener has supplied a
				// listener.
				if (mListener != null) {
					mListener.onDeleteButtonClick();
				}
			}
		});
	}

	public void finish() {
		TelephonyManager tm = (TelephonyManager) mContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		tm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
		// After release any call on mMediaPlayer is invalid, including the isPlaying check in the
		// timer poll, so the timer has to be stopped before this.
		mMediaPlayer.release();
	}

	public void setMedia(String path) {
		// 既に現在の音声のデータが読み込まれていたら何もしない
		if (mMediaPath.equals(path)) {
			// With the same path already loaded and prepared, the player and the seek bar are left
			// as they are and the current position is kept.
			if (mIsInitialized && mIsPrepared) {
				return;
			}
		}

		mMediaPath = path;
		mIsInitialized = false;
		mIsPrepared = false;
		// The UI is reset to 0:00 with max 0 before loading. If load or prepare fails, the bar
		// stays empty and the flags stay false, so play() retries from mMediaPath.
		mTimeBar.setProgress(0);
		mTimeBar.setMax(0);
		mTotalTimeText.setText(getPlayTimeString(0));

		// 読込
		mPlayButton.setChecked(false);
		if (load(path)) {
			if (prepare()) {
				// The duration in milliseconds becomes the bar's max, so bar progress and player
				// position share one scale; e.g. 125000 ms is shown as 2:05.
				int duration = mMediaPlayer.getDuration();
				mTimeBar.setMax(duration);
				mTotalTimeText.setText(getPlayTimeString(duration));
			}
		}
	}

	/***************************************************************************
	 * 音声ファイル読込
	 ***************************************************************************/
	private boolean load(String path) {
		// reset() returns the player to the idle state, the only state in which setDataSource is
		// accepted, and drops any previous source.
		mMediaPlayer.reset();
		boolean res = false;
		mIsPrepared = false;
		mIsInitialized = false;
		try {
			// Content URIs are resolved through the Context overload, and anything else is opened
			// as a file path.
			if (path.startsWith("content://")) {
				// URIの場合
				mMediaPlayer.setDataSource(mContext, Uri.parse(path));
			} else {
				// ファイル名の場合
				FileInputStream instrm = new FileInputStream(path);
				try {
					mMediaPlayer.setDataSource(instrm.getFD());
				} finally {
					// The stream is closed whether setDataSource succeeds or throws.
					instrm.close();
				}
			}
			res = true;
		} catch (IOException e) {
			Log.e(TAG, e.toString());
		}
		if (res) {
			mIsInitialized = true;
		}
		return res;
	}

	private boolean prepare() {
		boolean res = false;
		try {
			// prepare() is synchronous and blocks the calling thread until the source is ready.
			mMediaPlayer.prepare();
			res = true;
		} catch (IllegalStateException e) {
			Log.e(TAG, e.toString());
		} catch (IOException e) {
			Log.e(TAG, e.toString());
		}

		if (res) {
			mIsPrepared = true;
		}

		return res;
	}

	public boolean play() {
		boolean res = false;
		// A running player is paused, not stopped, so it stays prepared and the next call resumes
		// where it paused.
		if (mMediaPlayer.isPlaying()) {
			// 再生中ならポーズ
			mMediaPlayer.pause();

			AudioManager audioManager = (AudioManager) mContext
					.getSystemService(Context.AUDIO_SERVICE);
			audioManager.abandonAudioFocus(mAudioFocusChangeListener);

			mPlayButton.setChecked(false);

			keepScreenOn(false);
			res = true;
		} else {
			// 再生前なら再生準備
			if (!mIsInitialized) {
				// An empty path leaves res false, so nothing plays. A failed load clears the path,
				// so later presses stop retrying it.
				if (!mMediaPath.equals("")) {
					if (load(mMediaPath)) {
						res = true;
					} else {
						mMediaPath = "";
					}
				}
			} else {
				res = true;
			}
			// Preparation is redone after stop() or an error, because both clear mIsPrepared. The
			// bar max and total time are refreshed along with it.
			if (res && !mIsPrepared) {
				res = prepare();
				if (res) {
					int duration = mMediaPlayer.getDuration();
					mTimeBar.setMax(duration);
					mTotalTimeText.setText(getPlayTimeString(duration));
				}
			}

			// 読込・準備に成功したらスタート
			if (res) {
				// 音声フォーカス取得
				AudioManager audioManager = (AudioManager) mContext
						.getSystemService(Context.AUDIO_SERVICE);

				// If focus is denied, false is returned before start(), so nothing plays.
				if (audioManager.requestAudioFocus(mAudioFocusChangeListener,
						AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
					return false;
				}

				// 再生
				int progress = mTimeBar.getProgress();
				// The seek bar decides where playback starts: after completion or stop it reads 0,
				// so playback restarts from the top. A value equal to the current position, or at
				// or beyond the duration, is not sought; e.g. duration 60000, bar 30000 and player
				// 12000 give seekTo(30000).
				if (progress >= 0 && progress < mMediaPlayer.getDuration()
						&& progress != mMediaPlayer.getCurrentPosition()) {
					// シークバーの位置へ移動
					mMediaPlayer.seekTo(progress);
				}
				mMediaPlayer.start();
				mPlayButton.setChecked(true);

				keepScreenOn(true);
			}
		}

		return res;
	}

	public void stop() {
		// After stop() the player needs prepare() before start(). That is why mIsPrepared is
		// cleared below while mIsInitialized stays true, so play() re-prepares without reloading.
		mMediaPlayer.stop();

		// 音声フォーカス解放
		AudioManager audioManager = (AudioManager) mContext
				.getSystemService(Context.AUDIO_SERVICE);
		audioManager.abandonAudioFocus(mAudioFocusChangeListener);

		mIsPrepared = false;

		mPlayButton.setChecked(false);
		mTimeBar.setProgress(0);

		keepScreenOn(false);
	}

	/***************************************************************************
	 * 早送り
	 ***************************************************************************/
	private void seek(int position) {
		// Seeks are ignored until prepare succeeds, while the bar and label still move.
		if (mIsPrepared) {
			mMediaPlayer.seekTo(position);
		}
	}

	/***************************************************************************
	 * Timer系
	 ***************************************************************************/
	public void startTimer() {
		// The timer thread is a daemon. The first tick comes after 50 ms and then one every 100
		// ms. Each tick checks isPlaying on the timer thread and posts only the position read and
		// the bar update to mHandler.
		mTimer = new Timer("MiniPlayerTimer", true);
		mTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				if (mMediaPlayer.isPlaying()) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							int current = mMediaPlayer.getCurrentPosition();
							mTimeBar.setProgress(current);
						}
					});
				}
			}
		}, 50, 100);
	}

	public void stopTimer() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}

	private String getPlayTimeString(int ms) {
		// Integer division truncates: 125999 ms becomes 125 s, which is 2 min 5 s, shown as
		// "2:05".
		ms /= 1000;
		int min = ms / 60;
		int sec = ms % 60;
		return String.format(SONG_TIME_FORMAT, min, sec);
	}

	/***************************************************************************
	 * 画面スリープ系
	 ***************************************************************************/
	private void keepScreenOn(boolean isScreenOn) {
		// The context given to the constructor must be a BaseActivity, or this cast throws
		// ClassCastException.
		BaseActivity activity = (BaseActivity) mContext;
		activity.keepScreenOn(isScreenOn);
	}

	/***************************************************************************
	 * 音声フォーカス変化時の処理
	 ***************************************************************************/
	private OnAudioFocusChangeListener mAudioFocusChangeListener = new OnAudioFocusChangeListener() {
		@Override
		public void onAudioFocusChange(int focusChange) {
			switch (focusChange) {
			case AudioManager.AUDIOFOCUS_GAIN:
				// Regaining focus restores full volume, undoing the halving applied when ducking.
				mMediaPlayer.setVolume(1, 1);
				break;

			case AudioManager.AUDIOFOCUS_LOSS:
				// isPlaying can throw IllegalStateException in some player states. The exception
				// is swallowed here and the callback ends without action.
				try {
					if (mMediaPlayer.isPlaying()) {
						// A permanent loss pauses through play(), whose pause branch also gives
						// focus back and unchecks the button.
						play();
					}
				} catch (IllegalStateException e) {
				}
				break;

			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				try {
					if (mMediaPlayer.isPlaying()) {
						// While ducking, both channels are halved to 0.5 until AUDIOFOCUS_GAIN
						// restores them.
						mMediaPlayer.setVolume(0.5f, 0.5f);
					}
				} catch (IllegalStateException e) {
				}
				break;
			}
		}
	};

	private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);
			switch (state) {
			case TelephonyManager.CALL_STATE_RINGING:
				try {
					if (mMediaPlayer.isPlaying()) {
						// Ringing pauses playback the same way focus loss does. Other call states
						// leave playback alone, and nothing resumes it when the call ends.
						play();
					}
				} catch (IllegalStateException e) {
				}
				break;

			default:
				break;
			}
		}
	};

	private OnCompletionListener mCompletionListener = new OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			// Completion mirrors a pause: focus is abandoned, the toggle is unchecked and the bar
			// goes back to 0. The flags stay set, so the next play() starts again from the
			// completed state after seeking to the bar's position.
			AudioManager audioManager = (AudioManager) mContext
					.getSystemService(Context.AUDIO_SERVICE);
			audioManager.abandonAudioFocus(mAudioFocusChangeListener);
			mPlayButton.setChecked(false);
			mTimeBar.setProgress(0);

			keepScreenOn(false);
		}
	};

	private OnErrorListener mErrorListener = new OnErrorListener() {
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			// Both flags are cleared, so the next play() reloads and re-prepares from mMediaPath.
			mIsInitialized = false;
			mIsPrepared = false;
			mPlayButton.setChecked(false);
			mTimeBar.setProgress(0);

			keepScreenOn(false);
			// Returning true marks the error as handled, so MediaPlayer does not also call the
			// completion listener.
			return true;
		}
	};

	/******************************************************
	 * 子ビューからの通知
	 ******************************************************/
	public void setOnButtonClickListener(OnButtonClickListener listener) {
		mListener = listener;
	}

	private OnButtonClickListener mListener;

	public interface OnButtonClickListener {
		public void onDeleteButtonClick();
	}

}
