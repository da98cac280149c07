/*
 * Shows the daily track ranking as a list and passes a tapped song to the host Activity. onAttach
 * requires the host to implement OnItemSelectedListener. onActivityCreated sets the bar title,
 * attaches an empty mSongs to a SongListAdapter, builds the ranking client once in setupLoader,
 * and calls fetchSongInfo. The reload menu item calls fetchSongInfo again on that same client. The
 * listener refills mSongs in place and notifies the adapter, or shows the error layer. The
 * progress, list and error layers are switched with the same flag logic as the detail screen.
 */
package jp.welmerex.karaoke.main;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import jp.welmerex.karaoke.R;
import jp.welmerex.karaoke.app.KaraokeApplication;
import jp.welmerex.sdk.ValvotiaUtils;
import jp.welmerex.sdk.SpDataError;
import jp.welmerex.sdk.SpNetworkError;
import jp.welmerex.sdk.SpRestClient;
import jp.welmerex.sdk.SpRestClientBuilder;
import jp.welmerex.sdk.SpRestListener;
import jp.welmerex.sdk.SpRestRequest;
import jp.welmerex.sdk.SpServerError;
import jp.welmerex.sdk.SpSong;
import jp.welmerex.sdk.SpSongList;

public class RankingListFragment extends ListFragment {
	// ランキングデータ取得パラメータ
	private static final String FETCH_PARAM_KIND = "track";
	/**
	 * The request is for tracks over a day, starting at index "0", with at most 100 entries, so
	 * only the first page is fetched.
	 */
	private static final String FETCH_PARAM_TERM = "day";
	private static final String FETCH_PARAM_MAXCOUNT = "100";
	
	private static final String FORMAT_ARTIST_ALBUM = "%s / %s"; // 歌手, アルバム
	/**
	 * Example: a song with order 3 and title "Y" is shown as "3. Y".
	 */
	private static final String FORMAT_RANKING_TITLE = "%d. %s"; // 順位, 曲名
	private static final String ACTIONBAR_MENU_RELOAD = "更新";
	/**
	 * This ID both finds an existing reload item and routes its clicks in onOptionsItemSelected.
	 */
	private static final int ACTIONBAR_MENU_ID_RELOAD = 100;
	/**
	 * The main layer is the ListView itself, so switching to it shows the list.
	 */
	private static final int   ID_MAIN_LAYER     = android.R.id.list;
	private static final int   ID_ERROR_LAYER    = R.id.ranking_list_error;
	private static final int   ID_ERROR_TEXT     = R.id.ranking_list_errmsg;
	private static final int   ID_PROGRESS_LAYER = R.id.ranking_list_progress;

	// Fragmentから呼び出し元Activityへのコールバック。
	private OnItemSelectedListener mListener;

	// 歌詞を取得するデータローダ。未接続の場合はnull。
	private SpRestClient mSongInfoLoader;

	/**
	 * The adapter is built on this very list object, so results must be written into it in place;
	 * assigning a new list here would leave the adapter showing the old one.
	 */
	private SpSongList mSongs;
	
	private boolean mProgressShown;
	private boolean mErrorShown;
	private boolean mLyricsShown;

	/**
	 * 歌詞情報を取り出すローダーを設定。
	 */
	private void setupLoader() {
		// Cancels a request that has not finished before the client is replaced.
		if (mSongInfoLoader != null)
			mSongInfoLoader.cancel(); // 未完時はキャンセル
		SpRestClientBuilder builder = new SpRestClientBuilder();
		builder.setContext(getActivity());
		builder.setRequest(SpRestRequest.RANKING);
		mSongInfoLoader = builder.create();
	}

	/**
	 * データローダから歌詞を取得する。
	 */
	private void fetchSongInfo() {
		Bundle params = new Bundle();
		params.putString("kind", FETCH_PARAM_KIND);
		params.putString("term", FETCH_PARAM_TERM);
		params.putString("index", "0");
		params.putString("maxCount", FETCH_PARAM_MAXCOUNT);

		// Progressバー表示・実行。
		showViewLayer(ID_PROGRESS_LAYER);
		// Each reload reuses the client created in setupLoader.
		mSongInfoLoader.execute(params, mFetchFinishedListener);
	}

	/**
	 * メイン画面／プログレスバー／エラー画面を排他的に表示する。
	 * @param targetLayer 表示する画面(ID_*_LAYER)
	 */
	private void showViewLayer(int targetLayer) {
		View showLayer = null;
		View hideLayer = null;
		
		// Same rules as the detail screen: a case acts only if its layer is hidden, and a call for
		// a layer that is already shown changes nothing.
		switch (targetLayer) {
		case ID_PROGRESS_LAYER:
			if (!mProgressShown) { // プログレスバーが表示されていなければ
				showLayer = findViewById(ID_PROGRESS_LAYER); // 表示するレイヤをセット
				mProgressShown = true;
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
	 * アニメーションしながら排他的にViewを切り替える。
	 * @param targetView 表示するView
	 * @param grayView 非表示にするView
	 */
	private void switchViews(View targetView, View grayView) {
		// A null view means no switch was chosen.
		if (targetView == null || grayView == null) return;
		
		grayView.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
		targetView.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
		
		grayView.setVisibility(View.GONE);
		targetView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * エラーメッセージ表示領域にメッセージを表示
	 * @param resId メッセージのリソースID
	 */
	private void setErrorMessage(int resId) {
		TextView msgTxt = (TextView)findViewById(ID_ERROR_TEXT);
		msgTxt.setText(resId);
	}
	
	/**
	 * エラーメッセージ表示領域にメッセージを表示
	 */
	private void setErrorMessage(String message) {
		TextView msgTxt = (TextView)findViewById(ID_ERROR_TEXT);
		msgTxt.setText(message);
	}

	/**
	 * Fragmentのレイアウトからもビューを探せるように、Activityから取得する。
	 */
	private View findViewById(int id) {
		Activity activity = getActivity();
		return activity.findViewById(id);
	}

	// メインUIフラグメントが所属している呼び出し元Activityは、
	// OnItemSelectedListenerインターフェースを実装している必要がある。
	// こうすることでActivity側にコールバックを登録できる。
	public interface OnItemSelectedListener {
		/**
		 * Receives the tapped song's lyrics ID, title, artist, album, thumbnail URL and affiliate
		 * URL, in that order.
		 */
		public void onItemSelected(String lyricsId, String title, String artist, String album,
									String thumbnailUrl, String affiliateUrl);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// If the host does not implement the interface, the cast fails and is rethrown with a
			// message naming the host.
			mListener = (OnItemSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnItemSelectedListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// オプションメニュー設定
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// ListFragmentXMLからレイアウトを取得。
		View root = inflater.inflate(R.layout.fragment_ranking_list,
				container, false);

		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// 一時的な画面切り替え時にデータを捨てない。
		setRetainInstance(true);

		// ActionBarタイトル変更
		((RankingActivity) getActivity()).setBarTitle(getResources().getString(
				R.string.ui_ranking));

		// 曲リストをリストビューにアタッチ
		mSongs = new SpSongList();
		// The adapter shares mSongs, so later changes appear after notifyDataSetChanged.
		setListAdapter(new SongListAdapter(getActivity(), mSongs));

		// ランキング取得用ローダーをセットアップ
		setupLoader();
		// データを取得させる
		fetchSongInfo();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// 更新メニューが未登録の場合のみ追加する
		if (menu.findItem(ACTIONBAR_MENU_ID_RELOAD) == null) {
			final MenuItem item = menu
					.add(0, ACTIONBAR_MENU_ID_RELOAD, 0, ACTIONBAR_MENU_RELOAD);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS
					| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}
	}

	@Override
	public void onDestroy() {
		if (mSongInfoLoader != null)
			mSongInfoLoader.cancel(); // 未完時はキャンセル
		super.onDestroy();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		// 表示された場合はタイトル変更
		if (!hidden)
			((RankingActivity) getActivity()).setBarTitle(getResources()
					.getString(R.string.ui_ranking));

		super.onHiddenChanged(hidden);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// クリック位置の曲情報を呼び出し元Activityに渡す
		SpSong item = (SpSong)l.getItemAtPosition(position);
		// A null check guards against positions that have no SpSong item.
		if (item != null)
		{
			mListener.onItemSelected(
					item.getLyricsId(),
					item.getTitle(),
					item.getArtist(),
					item.getAlbum(),
					ValvotiaUtils.getThumbnailUrl(item),
					ValvotiaUtils.getAffiliateUrl(item)
			);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		// Any other menu item is passed to the superclass.
		switch (item.getItemId()) {
		case ACTIONBAR_MENU_ID_RELOAD:
			fetchSongInfo();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	public class SongListAdapter extends ArrayAdapter<SpSong> {
		private LayoutInflater mInflater;

		public SongListAdapter(Context context, List<SpSong> items) {
			// No layout resource is given here because getView inflates listitem_ranking itself.
			super(context, 0, 0, items);
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// 再利用できるViewがなければinflate
			if (null == convertView) {
				convertView = mInflater.inflate(R.layout.listitem_ranking,
						parent, false);
			}

			// Viewの内容を入れ替える
			SpSong song = getItem(position);

			// 順位,曲名の設定
			String title = String.format(FORMAT_RANKING_TITLE, song.getOrder(),
					song.getTitle());
			((TextView) convertView.findViewById(R.id.ranking_title))
					.setText(title);

			// 歌手名,アルバム名の設定
			((TextView) convertView.findViewById(R.id.ranking_artist_album))
					.setText(String.format(FORMAT_ARTIST_ALBUM, song.getArtist(),
							song.getAlbum()));

			// 投稿日時を設定
			String date = RankingActivity.getDateString(song.getPostDate());
			((TextView) convertView.findViewById(R.id.ranking_date))
					.setText(date);

			// 投稿者名設定
			((TextView) convertView.findViewById(R.id.ranking_posted))
					.setText(song.getPostUserName());

			// サムネイルを指定
			RankingActivity activity = (RankingActivity) getActivity();
			ImageView iconView = (ImageView) convertView
					.findViewById(R.id.ranking_icon);
			String thumbnail = ValvotiaUtils.getThumbnailUrl(song);
			// The thumbnail is requested on every bind, including binds of recycled rows.
			activity.loadArtworkAsync(iconView, thumbnail);

			return convertView;
		}
	}

	// 歌詞取得完了リスナ。ローダから送られてきた結果を処理する。
	private SpRestListener mFetchFinishedListener = new SpRestListener() {

		@Override
		public void onServerError(SpServerError e) {
			setErrorMessage(KaraokeApplication.getSeverErrorMessage(e));
			showViewLayer(ID_ERROR_LAYER);
			e.printStackTrace();
		}

		@Override
		public void onNetworkError(SpNetworkError e) {
			setErrorMessage(KaraokeApplication.getNetworkErrorMessage(e));
			showViewLayer(ID_ERROR_LAYER);
			e.printStackTrace();
		}

		@Override
		public void onDataError(SpDataError e) {
			setErrorMessage(KaraokeApplication.getDataErrorMessage(e));
			showViewLayer(ID_ERROR_LAYER);
			e.printStackTrace();
		}

		@Override
		public void onCompleted(Object data) {
			// The list is cleared and refilled in place, because the adapter holds this same
			// object.
			mSongs.clear(); // 前回のデータを消し

			mSongs.addAll((SpSongList) data);
			if (mSongs.size() > 0) {
				// 曲リスト更新、リストの先頭に移動
				((SongListAdapter) getListAdapter()).notifyDataSetChanged();
				// The fragment's view may already be gone when the result arrives, so the list is
				// scrolled to the top only if it still exists.
				if (getView() != null)
					getListView().setSelection(0);
				showViewLayer(ID_MAIN_LAYER); // リスト表示
			} else {
				// 該当なし。
				setErrorMessage("歌詞が見つかりませんでした");
				showViewLayer(ID_ERROR_LAYER); // エラー表示
			}
		}

		@Override
		public void onCancelled() {
		}
	};
}
