/*
 * Shows the lyrics of one song chosen from the ranking, with a header for writer, composer and a
 * purchase button, plus a share button. onCreateView builds the views and hides the header items,
 * and onActivityCreated copies the song fields from the arguments into the labels before calling
 * fetchSongInfo. That call switches to the progress layer and starts a lyrics request, and
 * mFetchFinishedListener later switches to the lyrics layer or the error layer. The three boolean
 * flags record which layer is visible, and showLyricsView keeps at most one of them true. Most
 * views are looked up through the host Activity, so this work must run after the Activity's layout
 * exists.
 */
package jp.welmerex.karaoke.main;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import jp.welmerex.karaoke.R;
import jp.welmerex.karaoke.app.KaraokeApplication;
import jp.welmerex.karaoke.musicplayer.IntentPickerActivity;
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

public class RankingDetailFragment extends Fragment {
	private static final String LYRICS_URL = "http://short.example/kaa/";
	private static final String APPLICATION_URL = "http://short.example/WOEWP";
	/**
	 * Sent as the "lyricsType" request parameter in fetchSongInfo.
	 */
	private static final String FETCH_PARAM_LYRICSTYPE = SpLyricsType.TXT.getValue(); // クライアント・サーバー間の歌詞送信形式
	/**
	 * Applied in onCreateView with COMPLEX_UNIT_DIP, so the size is in dp rather than pixels.
	 */
	private static final float LYRICS_TEXT_SIZE  = 18f; // 表示される歌詞のサイズ, dp
	private static final int   LYRICS_TEXT_COLOR = Color.BLACK; // 表示される歌詞の本文の色
	private static final int   ID_MAIN_LAYER     = R.id.ranking_detail_lyrics;
	private static final int   ID_ERROR_LAYER    = R.id.ranking_detail_error;
	private static final int   ID_ERROR_TEXT     = R.id.ranking_detail_errmsg;
	private static final int   ID_PROGRESS_LAYER = R.id.ranking_detail_progress;
	private static final String SHARING_TITLE = "閲覧中の曲を共有します";
	/**
	 * The first %s receives mSongArtist and the second receives mSongTitle (see the share button
	 * handler).
	 */
	private static final String SHARING_TEMPLATE_TRAINING_NOW = "%s / %s の歌詞をプチリリカラオケで閲覧中。"; // 閲覧中の歌詞を共有する（曲名/歌手を挿入する）
	/**
	 * The %s receives mLyricsId; the trailing space separates this link from the app link appended
	 * after it.
	 */
	private static final String SHARING_TEMPLATE_LINK_TO_LYRICS = "歌詞はこちら：http://short.example/kaa/%s "; // 歌詞のリンク（歌詞IDを挿入するためのテンプレート）
	/**
	 * Built by string concatenation when the class loads, so it always carries APPLICATION_URL.
	 */
	private static final String SHARING_TEMPLATE_LINK_TO_APP = "プチカラはこちら："+APPLICATION_URL; // プチカラ詳細・アプリケーションリンク

	// 歌詞を取得するデータローダ。未接続の場合はnull。
	private SpRestClient mSongInfoLoader;
	private SpSongList mSongs; // ローダーが取得した曲データ
	/**
	 * These fields default to "" rather than null, so the click handlers can call length() and
	 * equals() directly; onActivityCreated also uses "" for any missing argument.
	 */
	private String mLyricsId = "";
	private String mSongTitle = "";
	private String mSongArtist = "";
	private String mSongAlbum = "";
	/**
	 * An empty value means there is no purchase link: the button stays hidden and its click does
	 * nothing.
	 */
	private String mAffiliateUrl = "";
	
	// 基本表示要素。
	private SpLyricsView mLyricsView; // メイン歌詞ビュー
	
	// 三種類の画面レイヤをスイッチするための要素。
	private boolean mProgressShown; // ロード中画面の表示状態
	private boolean mErrorShown; // エラー画面の表示状態
	/**
	 * Set when the lyrics layer is visible. Together with the two flags above it, at most one is
	 * true after any showLyricsView call.
	 */
	private boolean mLyricsShown;
	
	/**
	 * データローダから歌詞を取得する。
	 */
	private void fetchSongInfo() {
		// A new client is built on every fetch and replaces the previous one, which is cancelled
		// first, so onDestroy only needs to cancel the latest request.
		if (mSongInfoLoader != null) mSongInfoLoader.cancel();
		// A fresh client is bound to the current Activity and mLyricsView, so the loaded lyrics
		// are rendered straight into that view.
		SpRestClientBuilder builder = new SpRestClientBuilder();
		builder.setContext(getActivity());
		builder.setRequest(SpRestRequest.LYRICS);
		builder.setLyricsView(mLyricsView); // ///// LyricsView指定の変換オプション //////
		mSongInfoLoader = builder.create();
		
		// The progress layer is shown before the old lyrics are cleared, so the emptied view is
		// already hidden.
		showLyricsView(ID_PROGRESS_LAYER); // プログレスバーを表示
		
		if (mLyricsView != null)
		{
			mLyricsView.stop(); // 自動スクロール停止
			mLyricsView.clear(); // 歌詞画面クリア
		}
		// Stays null until onCompleted stores the new result, so no list from an earlier song is
		// kept.
		mSongs = null; // 古い歌詞の残留認識リスト破棄
		
		// 歌詞取得パラメータ準備・引数にセット
		Bundle params = new Bundle();
		// The lyrics ID comes from the arguments and may be "", in which case it is still sent.
		params.putString("key_lyricsId", mLyricsId);
		params.putString("lyricsType", FETCH_PARAM_LYRICSTYPE);
		
		// データを取得させる
		mSongInfoLoader.execute(params, mFetchFinishedListener);
	}
	
	/**
	 * 歌詞画面／プログレスバー／エラー画面を排他的に表示する。
	 * @param targetLayer 表示する画面(ID_*_LAYER)
	 */
	private void showLyricsView(int targetLayer) {
		View showLayer = null;
		View hideLayer = null;
		
		// Each case acts only if its layer is not already shown. Otherwise both views stay null
		// and switchViews does nothing, so repeated calls for the same layer are no-ops. Example:
		// with lyrics shown and ID_ERROR_LAYER requested, mErrorShown becomes true, mLyricsShown
		// becomes false, and the main layer is the one hidden.
		switch (targetLayer) {
		case ID_PROGRESS_LAYER:
			if (!mProgressShown) { // プログレスバーが表示されていなければ
				showLayer = findViewById(ID_PROGRESS_LAYER); // 表示するレイヤをセット
				mProgressShown = true;
				// When no flag is set yet, as on the first fetch, this else branch hides the error
				// layer.
				if (mLyricsShown) { // 歌詞が表示されていれば差し替える
					hideLayer = findViewById(ID_MAIN_LAYER);
					mLyricsShown = false;
				}
				else { // エラーが表示されていれば差し替える
					hideLayer = findViewById(ID_ERROR_LAYER);
					mErrorShown = false;
				}
			}
			break;
		case ID_ERROR_LAYER:
			if (!mErrorShown) { // エラーが表示されていなければ
				showLayer = findViewById(ID_ERROR_LAYER); // 表示するレイヤをセット
				mErrorShown = true;
				if (mLyricsShown) { // 歌詞が表示されていれば差し替える
					hideLayer = findViewById(ID_MAIN_LAYER);
					mLyricsShown = false;
				}
				else { // プログレスバーが表示されていれば差し替える
					hideLayer = findViewById(ID_PROGRESS_LAYER);
					mProgressShown = false;
				}
			}
			break;
		case ID_MAIN_LAYER:
			if (!mLyricsShown) { // データが表示されていなければ
				showLayer = findViewById(ID_MAIN_LAYER); // 表示するレイヤをセット
				mLyricsShown = true;
				if (mProgressShown) { // プログレスバーが表示されていれば差し替える
					hideLayer = findViewById(ID_PROGRESS_LAYER);
					mProgressShown = false;
				}
				else { // エラーが表示されていれば差し替える
					hideLayer = findViewById(ID_ERROR_LAYER);
					mErrorShown = false;
				}
			}
			break;
		}
		
		// レイヤ切り替え
		switchViews(showLayer, hideLayer); 
	}

	/**
	 * アニメーションしながら排他的にレイヤを切り替える。
	 * @param targetView 表示するレイヤ
	 * @param grayView 非表示にするレイヤ
	 */
	private void switchViews(View targetView, View grayView) {
		// A null view means no switch was chosen, so both views are left as they are.
		if (targetView == null || grayView == null) return;
		
		grayView.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out)); // アニメーション付加
		targetView.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in)); // アニメーション付加
		
		grayView.setVisibility(View.GONE); // 非表示
		targetView.setVisibility(View.VISIBLE); // 表示
	}
	
	/**
	 * エラーメッセージ表示領域にメッセージを表示
	 * @param resId メッセージのリソースID
	 */
	private void setErrorMessage(int resId) {
		TextView message = (TextView)findViewById(ID_ERROR_TEXT);
		message.setText(resId);
	}
	
	/**
	 * エラーメッセージ表示領域にメッセージを表示
	 */
	private void setErrorMessage(String message) {
		TextView msgView = (TextView)findViewById(ID_ERROR_TEXT);
		msgView.setText(message);
	}

	/**
	 * Fragmentのレイアウトからもビューを探せるように、Activityから取得する。
	 */
	private View findViewById(int id) {
		Activity activity = getActivity();
		// Looks up the Activity's whole view tree, which includes this fragment's layout once it
		// has been added there.
		return activity.findViewById(id);
	}

	/**
	 * Viewの生成。
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// 基本的な詳細画面レイアウトを読み込む。
		View root = inflater.inflate(R.layout.fragment_ranking_detail,
				container, false);

		// 歌詞ビューの準備
		mLyricsView = (SpLyricsView) root
				.findViewById(R.id.ranking_detail_lyrics);
		mLyricsView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, LYRICS_TEXT_SIZE);
		// The same color is passed for both entries of the pair, so the lyrics text uses a single
		// color.
		mLyricsView.setTextColorPair(LYRICS_TEXT_COLOR, LYRICS_TEXT_COLOR);

		// ヘッダ構築
		View header = inflater.inflate(R.layout.sub_lyrics_header, null);
		// The header is added inside mLyricsView, which lies within root, so root.findViewById
		// below can reach the header's items.
		mLyricsView.addHeaderView(header);
		
		// ヘッダの項目を一旦すべて非表示に設定
		// 実際に文字列が入ってくるようならデータに合わせて表示するようにする
		root.findViewById(R.id.lvHeaderPurchaseButton).setVisibility(View.GONE);
		root.findViewById(R.id.lvHeaderWriterSection).setVisibility(View.GONE);
		root.findViewById(R.id.lvHeaderComposerSection).setVisibility(View.GONE);
		
		// 共有ボタンの設定
		Button button = (Button) root
				.findViewById(R.id.ranking_detail_shareButton);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String text;
				// Example: artist "X" and title "Y" give text starting "X / Y". The lyrics link is
				// appended next (only if the ID is non-empty), and the app link always comes last.
				text = String.format(SHARING_TEMPLATE_TRAINING_NOW,
						mSongArtist, mSongTitle);
				
				// 歌詞IDがないものは歌詞のリンクを付けない
				if (mLyricsId.length() != 0) {
					// 歌詞表示用URLを生成
					String lyricsText =
						String.format(SHARING_TEMPLATE_LINK_TO_LYRICS, mLyricsId);
					text += lyricsText;
				}
				
				text += SHARING_TEMPLATE_LINK_TO_APP;
				
				// Sharing goes through IntentPickerActivity, which receives the MIME type, chooser
				// title and message text as extras.
				Intent intent = new Intent(RankingDetailFragment.this.getActivity(),
						IntentPickerActivity.class);
				intent.putExtra("INTENT_TYPE", "text/plain");
				intent.putExtra("TITLE", SHARING_TITLE);
				intent.putExtra("MESSAGE_TEXT", text);
				RankingDetailFragment.this.startActivity(intent);
			}

		});
		
		// ヘッダ、購入ボタン
		View purchaseButton = (Button)root.findViewById(R.id.lvHeaderPurchaseButton);
		purchaseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// URLが設定されている場合のみ遷移する
				if (!mAffiliateUrl.equals("")) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mAffiliateUrl));
					RankingDetailFragment.this.startActivity(intent);
				}
			}
		});
		
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// 一時的な画面切り替え時にデータを捨てない
		setRetainInstance(true);

		// 引数から行の情報を受け取ってレイアウト、歌詞IDをセット
		Bundle arg = getArguments();
		if (arg != null) {
			// Each getString falls back to "" when its key is missing, which keeps the non-null
			// rule on these fields.
			mLyricsId = arg.getString("lyrics_id", "");
			mSongTitle = arg.getString("title", "");
			mSongArtist = arg.getString("artist", "");
			mSongAlbum = arg.getString("album", "");
			((TextView) findViewById(R.id.ranking_detail_title))
					.setText(mSongTitle);
			((TextView) findViewById(R.id.ranking_detail_artist))
					.setText(mSongArtist);
			((TextView) findViewById(R.id.ranking_detail_album))
					.setText(mSongAlbum);
			// The artwork is loaded by the host; the casts here and below require the host to be a
			// RankingActivity.
			String thumbnail = arg.getString("thumbnail_url", "");
			((RankingActivity) getActivity()).loadArtworkAsync(
					(ImageView) findViewById(R.id.ranking_detail_icon),
					thumbnail);
			// 購入ボタンURLを設定
			mAffiliateUrl = arg.getString("affiliate_url", "");
		}

		// ActionBarタイトル変更
		((RankingActivity) getActivity()).setBarTitle(mSongTitle);

		// 歌詞を読み込ませる
		fetchSongInfo();
	}

	@Override
	public void onDestroy() {
		// Cancels any request still running so its listener does not run after the fragment is
		// gone.
		if (mSongInfoLoader != null) mSongInfoLoader.cancel();
		super.onDestroy();
	}

	// 歌詞取得完了リスナ。
	private SpRestListener mFetchFinishedListener = new SpRestListener() {

		@Override
		public void onServerError(SpServerError e) {
			// The message is set before the layer switches, so the error layer appears with the
			// text for this failure.
			setErrorMessage(KaraokeApplication.getSeverErrorMessage(e));
			showLyricsView(ID_ERROR_LAYER);
			e.printStackTrace();
		}

		@Override
		public void onNetworkError(SpNetworkError e) {
			setErrorMessage(KaraokeApplication.getNetworkErrorMessage(e));
			showLyricsView(ID_ERROR_LAYER);
			e.printStackTrace();
		}

		@Override
		public void onDataError(SpDataError e) {
			setErrorMessage(KaraokeApplication.getDataErrorMessage(e));
			showLyricsView(ID_ERROR_LAYER);
			e.printStackTrace();
		}

		@Override
		public void onCompleted(Object data) {
			// The result is expected to be an SpSongList.
			mSongs = (SpSongList) data;
			
			if (mSongs.size() > 0) {
				// ヘッダの歌詞情報適用
				SpSong rankingItem = mSongs.get(0);
				String writer = rankingItem.getWriter();
				if (!writer.equals("")) {
					((TextView)findViewById(R.id.lvHeaderWriter)).setText(writer);
					findViewById(R.id.lvHeaderWriterSection).setVisibility(View.VISIBLE);
				}
				String composer = rankingItem.getComposer();
				if (!composer.equals("")) {
					((TextView)findViewById(R.id.lvHeaderComposer)).setText(composer);
					findViewById(R.id.lvHeaderComposerSection).setVisibility(View.VISIBLE);
				}
				// The purchase button is shown only when lyrics were found and an affiliate URL
				// was given.
				if (!mAffiliateUrl.equals(""))
				{
					findViewById(R.id.lvHeaderPurchaseButton).setVisibility(View.VISIBLE);	
				}
				showLyricsView(ID_MAIN_LAYER); // 歌詞表示
			} else {
				// 歌詞が見つからなかった場合の処理
				setErrorMessage("歌詞が見つかりませんでした");
				showLyricsView(ID_ERROR_LAYER);
			}
		}

		@Override
		public void onCancelled() {
		}

	};
}
