/*
 * Shows the full-screen "what's next" dialog after a song and, unless a button is pressed first,
 * picks the right button by itself when a countdown runs out. The arguments Bundle chooses the
 * mode: a plain message with one button, a score screen with teasing score text, best score, share
 * button and portrait-only ad, or a plain two-button prompt. onCreateDialog builds the views and
 * keeps the Dialog in the static mDialog. On first creation, onResume starts either the teasing
 * animation, whose completion starts the countdown, or the countdown itself. dismissAfter
 * schedules a Timer whose ticks are posted through a Handler to mTimerCallback, which updates the
 * right button's label and, past the end time, dismisses and notifies the host through the static
 * listener set in onAttach.
 */
package jp.welmerex.karaoke.musicplayer;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import java.util.Timer;
import java.util.TimerTask;

import jp.welmerex.karaoke.R;
import jp.welmerex.karaoke.app.KaraokeApplication;
import jp.welmerex.karaoke.service.PlayerInfo;
import jp.welmerex.karaoke.widget.TeasingText;

/**
 * 「次は?」画面のFragment
 *
 */
public class WhatsNextDialogFragment extends DialogFragment {

	/**
	 * パラメータ：待ち時間
	 */
	public static final String KEY_WAITTIME = "WaitTime";
	/**
	 * パラメータ：表示テキスト
	 */
	public static final String KEY_MESSAGE = "Message";
	/**
	 * パラメータ：左ボタン文字列
	 */
	public static final String KEY_NEGATIVE = "Negative";
	/**
	 * パラメータ：右ボタン文字列
	 */
	public static final String KEY_POSITIVE = "Positive";
	/**
	 * パラメータ：採点結果
	 */
	public static final String KEY_SCORE = "Score";
	/**
	 * パラメータ：歌ID(歌詞URLに使用)
	 */
	public static final String KEY_ID = "ID";
	/**
	 * パラメータ：タイトル
	 */
	public static final String KEY_TITLE = "Title";
	/**
	 * パラメータ：アーティスト名
	 */
	public static final String KEY_ARTIST = "Artist";
	/**
	 * パラメータ：最高得点
	 */
	public static final String KEY_BEST_SCORE = "BestScore";

	/**
	 * Fragmentのタグ
	 */
	public static final String TAG = "WhatsNextDialogFragment";

	/**
	 * 画面表示からタイマーを開始するまでの待機時間
	 */
	private static final long COUNTDOWN_DELAY = 3000;

	/**
	 * タイマーの更新時間
	 */
	private static final long COUNTDOWN_INTERVAL = 200;

	/**
	 * フォーマット：右ボタンにカウントダウンを表示する際のフォーマット
	 */
	private static final String COUNTDOWN_FORMAT = "%s: %02d";

	/**
	 * フォーマット：最高点の表示フォーマット
	 */
	private static final String HIGHEST_SCORE_FORMAT = "これまでの最高得点 %.2f点";

	/**
	 * プチカラ配信web
	 */
	private static final String APPLICATION_URL = "http://share.example/WOEWP";

	/**
	 * 歌詞ページのURL
	 */
	private static final String LYRICS_URL = "http://share.example/kaa/";

	/**
	 * フォーマット：共有時の歌詞URLフォーマット
	 */
	private static final String LYRICS_FORMAT = String.format("(%s%%s) ", LYRICS_URL);

	/**
	 * フォーマット：採点結果フォーマット
	 */
	private static final String SCORE_FORMAT = "%.2f";

	/**
	 * フォーマット：共有用フォーマット
	 */
	private static final String SHARING_FORMAT = "%s / %s %sを歌って%.2f点を獲得。プチカラはこちら：" + APPLICATION_URL;

	/**
	 * タイトル：共有用タイトル
	 */
	private static final String SHARING_TITLE = "歌った曲を共有します";

	/**
	 * 採点結果の漸動表示時間
	 */
	private static final long TEASING_DURATION = 2000;

	/**
	 * 漸動表示の更新間隔
	 */
	private static final long TEASING_INTERVAL = 50;


	/**
	 * 強制的に表示する時間
	 */
	private static final long FIXED_WAIT_DURATION = 5000;

	/** タイマー表示用ダイアログ */
	private static Dialog mDialog = null;

	/**
	 * Static, so every instance shares it; resetTimer cancels and nulls it before dismissAfter
	 * schedules a new one.
	 */
	private static Timer mCountdownTimer;


	/** リスナ */
	private static WhatsNextDialogFragment.OnButtonClickListener mListener;

	/**
	 * Milliseconds read with getInt from KEY_WAITTIME, or -1 when missing; any negative value
	 * makes startCountdown do nothing, so the dialog then waits for a button press.
	 */
	private long mWaitTime ;
	/**
	 * Wall-clock milliseconds at which the countdown ends; written by dismissAfter, read on every
	 * tick of mTimerCallback.
	 */
	private long mTimerEndTime;



	protected PublisherAdView mAdView = null;
	/**
	 * Right button label without the countdown suffix; the countdown formats it with the seconds
	 * left, and sharing puts it back as-is.
	 */
	private String mPositiveText = "";
	private final PlayerInfo mInfo = PlayerInfo.getSharedInfo();

	/**
	 * True only when the dialog is built without saved state; onResume uses it to start teasing or
	 * the countdown once, so a recreated dialog starts neither.
	 */
	private boolean mFirstTime = false;
	private boolean mScoring = false;
	private boolean mNeedTeasing = false;

	private float mScore;
	private String mId;
	private String mTitle;
	private String mArtist;

	/**
	 * Runs on any teasing completion, interrupted or not (isBreak is ignored), so the countdown
	 * only starts after the score animation.
	 */
	private TeasingText.OnCompletionListener mTeasingOnCompletionListener = new TeasingText.OnCompletionListener() {
		@Override
		public void onTeasingCompletion(boolean isBreak){
			startCountdown();
		}
	};
	/**
	 * Share stops the teasing text and detaches its listener so its completion cannot start a
	 * countdown, stops any running countdown, restores the plain label, then opens
	 * IntentPickerActivity with the share text as extras.
	 */
	private View.OnClickListener mShareButtonOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// 漸動テキスト停止
			TeasingText teasing = (TeasingText)mDialog.findViewById(R.id.whatsnext_scoring_text);
			teasing.cancel();
			teasing.setOnCompletionListener(null);

			// タイマー停止
			resetTimer();

			// ボタンテキスト変更
			Button positive = (Button)mDialog.findViewById(R.id.whatsnext_positive);
			positive.setText(mPositiveText);

			String lyrics = "";
			// The lyrics part is LYRICS_URL plus the id in parentheses with a trailing space; an
			// empty id leaves it empty, so that slot of SHARING_FORMAT adds nothing.
			if(!mId.equals("")){
				lyrics = String.format(LYRICS_FORMAT, mId);
			}

			// Fills artist, title, lyrics part and the score to two decimals, e.g. 87.456 becomes
			// "87.46".
			String text = String.format(SHARING_FORMAT, mArtist, mTitle, lyrics, mScore);

			// 指定アプリで共有
			Intent shareIntent = new Intent(getActivity(), IntentPickerActivity.class);
			shareIntent.putExtra("INTENT_TYPE", "text/plain");
			shareIntent.putExtra("TITLE", SHARING_TITLE);
			shareIntent.putExtra("MESSAGE_TEXT", text);
			startActivity(shareIntent);

		}
	};

	@Override
	public void onAttach(Activity activity) {

		super.onAttach(activity);

		// The host Activity must implement OnButtonClickListener; otherwise the cast fails and is
		// rethrown with a message naming the activity.
		try {
			mListener = (WhatsNextDialogFragment.OnButtonClickListener)activity;
		}
		catch (ClassCastException e){
			throw new ClassCastException(activity.toString() + " must implement OnButtonClickListener");
		}

	}


	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Bundle args = getArguments();
		mWaitTime = (args != null) ? args.getInt(KEY_WAITTIME, -1) : -1;

		mFirstTime = (savedInstanceState == null);

		// ボタンを押した時の処理
		final View.OnClickListener onClickListener = new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				resetTimer();
				dismiss();
				mListener.onWhatsNextDialogButtonClick(v.getId());
				mListener = null;
			}
		};


		Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_whatsnext);
		// Makes the dialog window fill the screen with a transparent background.
		dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x0));
		dialog.findViewById(R.id.whatsnext_negative).setOnClickListener(onClickListener);
		dialog.findViewById(R.id.whatsnext_positive).setOnClickListener(onClickListener);

		// パラメータが未設定の場合は通常の「次は?」、メッセージが設定されている場合はそちらを表示
		if (args != null) {
			String text = args.getString(KEY_MESSAGE, null);
			if (text != null) {

				// 採点結果と広告を非表示
				dialog.findViewById(R.id.whatsnext_scoring_result).setVisibility(View.GONE);
				dialog.findViewById(R.id.adView).setVisibility(View.GONE);

				// テキストを設定
				TextView message = (TextView) dialog.findViewById(R.id.whatsnext_message);
				message.setVisibility(View.VISIBLE);
				message.setText(text);
				// ボタンテキストを設定
				Button negative = (Button)dialog.findViewById(R.id.whatsnext_negative);
				negative.setVisibility(View.INVISIBLE);
				Button positive = (Button)dialog.findViewById(R.id.whatsnext_positive);
				// Falls back to the layout's label; mPositiveText keeps it for the countdown.
				positive.setText(args.getString(KEY_POSITIVE, (String) positive.getText()));
				mPositiveText = (String) positive.getText();
			} else {
				// 通常（採点結果待機）

				float score = args.getFloat(KEY_SCORE, -1);
				// Only a passed score above -1 counts, so 0 enters scoring mode while the default
				// -1 does not.
				mScoring = score > -1;

				if (mScoring ) {
					mNeedTeasing = true;
					mScore = score;
					mId = args.getString(KEY_ID, "");
					mTitle = args.getString(KEY_TITLE, "");
					mArtist = args.getString(KEY_ARTIST, "");
					float bestScore = args.getFloat(KEY_BEST_SCORE, 0 );

					dialog.findViewById(R.id.whatsnext_scoring_result).setVisibility(View.VISIBLE);

					// 最高得点は0より大きい場合のみ
					TextView bestText = (TextView)dialog.findViewById(R.id.whatsnext_scoring_best_text);
					// The best-score line is shown only for a value above 0; INVISIBLE keeps its
					// space in the layout.
					if(Float.compare(bestScore, 0) > 0){
						bestText.setText(String.format(HIGHEST_SCORE_FORMAT, bestScore));
						bestText.setVisibility(View.VISIBLE);
					}
					else{
						bestText.setVisibility(View.INVISIBLE);
					}

					TextView scoreText = (TextView)dialog.findViewById(R.id.whatsnext_scoring_text);
					scoreText.setText( String.format(SCORE_FORMAT, mScore) );

					TextView titleText = (TextView)dialog.findViewById(R.id.whatsnext_title_text);
					titleText.setText(mTitle);

					TextView artistText = (TextView)dialog.findViewById(R.id.whatsnext_artist_text);
					artistText.setText(mArtist);

					Button shareButton = (Button)dialog.findViewById(R.id.whatsnext_share_button);
					shareButton.setOnClickListener(mShareButtonOnClickListener);

					//広告は縦画面の場合のみ表示
					dialog.findViewById(R.id.adView ).setVisibility( isLandscape()? View.GONE : View.VISIBLE );

				}
				else{
					dialog.findViewById(R.id.whatsnext_scoring_result).setVisibility(View.GONE);
					dialog.findViewById(R.id.adView).setVisibility(View.GONE);
				}

				Button negative = (Button)dialog.findViewById(R.id.whatsnext_negative);
				negative.setText(args.getString(KEY_NEGATIVE, (String) negative.getText()));
				Button positive = (Button)dialog.findViewById(R.id.whatsnext_positive);
				// The assignment inside the call stores the chosen label for the countdown.
				positive.setText(mPositiveText = args.getString(KEY_POSITIVE, (String) positive.getText()));
			}
		}
		// Kept in a static field so listeners, the timer callback and setupAd can reach the views.
		mDialog = dialog;
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Ensure system UI visibility flags are retained
		if ( getActivity().getWindow().getDecorView().getSystemUiVisibility() != 0 )  {
			final Window window = getDialog().getWindow();

			// Set the dialog to not focusable.
			window.setFlags(
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
			);

			// Make sure the screen stays fullscreen.
			window.addFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN
			);

			// Dim the system bars of the dialog as well.
			window.getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LOW_PROFILE
			);
		}


		return super.onCreateView(inflater, container, savedInstanceState);
	}


	@Override
	public void onStart() {
		super.onStart();
		// Clear the not focusable flag from the window
		getDialog().getWindow().clearFlags( WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE );
	}


	@Override
	public void onResume() {
		super.onResume();
		// The visibility chosen in onCreateDialog decides this, and setupAd runs on every resume
		// while the ad is visible.
		if (mDialog.findViewById(R.id.adView).getVisibility() == View.VISIBLE) {
			setupAd();
		}

		if (mFirstTime) {

			// 漸動の設定
			// 採点中フラグ true:採点結果あり
			if (mNeedTeasing && mScoring) {
				TeasingText teasing = (TeasingText)mDialog.findViewById(R.id.whatsnext_scoring_text);
    			teasing.setOnCompletionListener(mTeasingOnCompletionListener);
				teasing.start(TEASING_DURATION, TEASING_INTERVAL);
			}
			else{
				startCountdown();
			}
			mFirstTime = false;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pauses the ad while the fragment is paused.
		if (mAdView != null) {
			mAdView.pause();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (mAdView != null) {
			mAdView.destroy();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Assumes the host is a PlayerActivity and resets its isError flag when the dialog goes
		// away.
		PlayerActivity playerActivity = (PlayerActivity)getActivity();
		playerActivity.isError = false;
	}

    /**
     * カウントダウンを開始します。
     *
     */
    private void startCountdown() {
    	// In scoring mode both the first tick and the end are pushed back by COUNTDOWN_DELAY: a
    	// 10000 ms wait becomes dismissAfter(13000, 3000).
    	if (mWaitTime >= 0) {
    		long delay = (mScoring) ? COUNTDOWN_DELAY : 0;
    		dismissAfter(mWaitTime+delay, delay);
    	}
    }

	private void dismissAfter(long sec, long delay) {
		mHandler = new Handler();

		// With sec 13000 the end is now + 13500; the first tick comes 3000 ms later with 10500 ms
		// left, shown as 10.
		mTimerEndTime =System.currentTimeMillis() + sec +500;

		// 残り時間表示用に次やるかここで指定されたタイムアウト時間を登録
		mInfo.control.reservedPlaybackTime = mTimerEndTime;

		// Cancels any earlier timer and queued ticks so only one countdown runs.
		resetTimer();

		// A daemon timer thread; its task only posts mTimerCallback to the Handler made in this
		// method, whose thread then updates the views.
		mCountdownTimer = new Timer(true);
		mCountdownTimer.scheduleAtFixedRate(new TimerTask(){
			@Override
			public void run() {
				mHandler.post(mTimerCallback);
			}
		}, delay, COUNTDOWN_INTERVAL);
	}

	/**
	 * タイマーを強制的に停止し、ダイアログを閉じる
	 */
	public void resetTimerAndDismiss() {
		// Cleared first so a tick already queued finds no dialog and neither updates, dismisses
		// nor notifies.
		mDialog = null;
		resetTimer();
		dismiss();
	}

	private void resetTimer() {
		if (mCountdownTimer != null) {
			mCountdownTimer.cancel();
			mCountdownTimer = null;
		}
		if (mHandler != null) {
			// Drops ticks already posted but not yet run.
			mHandler.removeCallbacks(mTimerCallback);
		}
	}

	private Handler mHandler = null;
	private Runnable mTimerCallback = new Runnable() {

		// Last second shown, so the label is only rewritten when the whole second changes.
		int mSeconds = -1;

		@Override
		public void run() {

			// Integer division truncates toward zero, so anything from -999 to 999 ms left gives
			// 0; sec turns negative only more than a second after mTimerEndTime.
			int sec = (int)((mTimerEndTime-System.currentTimeMillis()) / 1000);

			if ( sec >=0 && mSeconds != sec ) {
				mSeconds = sec;
				if (mDialog != null && mDialog.isShowing()) {

					Button positive = (Button)mDialog.findViewById(R.id.whatsnext_positive);
					positive.setText(String.format(COUNTDOWN_FORMAT, mPositiveText, mSeconds));
					positive.invalidate();
				}
			}

			// 選択なしの場合、自動で右ボタン側が選択されるようにした
			if (sec < 0) {
				// Stops ticking before dismissing; the right button is reported only if the dialog
				// was still showing, a listener is set and the app is in the foreground, and the
				// listener is cleared either way.
				resetTimer();
				if (mDialog != null && mDialog.isShowing()) {
					mDialog.dismiss();
					if (mListener != null) {
						// アプリが前面にある場合のみ右ボタンを押したものとして通知
						if(KaraokeApplication.isApplicationInForeground()){
							mListener.onWhatsNextDialogButtonClick(R.id.whatsnext_positive);

						}
						mListener = null;
					}
				}
			}
		}

	};

	/**
	 * The host receives the id of the chosen button, also when the countdown selects the right one
	 * by itself.
	 */
	public interface OnButtonClickListener {
		void onWhatsNextDialogButtonClick(int id);
	}


	/**
	 * タブレット端末かどうかを判断する
	 *
	 * @return タブレットの場合true、スマートフォンの場合false
	 */
	private boolean isTablet() {
	    // Keeps only the size bits of screenLayout; LARGE and XLARGE both compare at or above
	    // LARGE.
	    int layout = getResources().getConfiguration().screenLayout &
	                 Configuration.SCREENLAYOUT_SIZE_MASK;

	    return layout >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * 画面が横向きかどうかを判断する
	 *
	 * @return 横向きの場合true、縦向きの場合false
	 */
	private boolean isLandscape(){
		int ori = getResources().getConfiguration().orientation;
		return ori != Configuration.ORIENTATION_PORTRAIT;
	}



	/**
	 * Takes the ad view from mDialog, so onCreateDialog must have run; each call builds a default
	 * request and loads a new ad.
	 */
	public void setupAd() {

		mAdView = (PublisherAdView) mDialog.findViewById(R.id.adView);
		mAdView.setVisibility(View.VISIBLE);
		// 広告をハードウェアアクセラレーションの効かない描画に設定
		ViewCompat.setLayerType(mAdView, ViewCompat.LAYER_TYPE_SOFTWARE, null);
		PublisherAdRequest request = new PublisherAdRequest.Builder().build();
		mAdView.loadAd(request);
	}
}
