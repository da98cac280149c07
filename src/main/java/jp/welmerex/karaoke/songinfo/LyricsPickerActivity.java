/*
 * Lists the lyrics that match a search bundle passed in the intent, fetching them page by page
 * through the SDK REST client, and returns the one the user taps to the caller as a serialized
 * Song. onCreate reads the intent, builds the client and requests the first page. The shared
 * listener keeps only LSY and WSY songs, appends them to songList, corrects the expected total and
 * refreshes the list. songList, mMatchedCount and page_cnt are shared by the listener, the adapter
 * and the click handler, so the row count and the extra "read more" row follow each completed
 * page, and tapping that row asks for the next page.
 */
package jp.welmerex.karaoke.songinfo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Iterator;

import jp.welmerex.karaoke.R;
import jp.welmerex.karaoke.db.Song;
import jp.welmerex.sdk.SpDataError;
import jp.welmerex.sdk.SpLyricsType;
import jp.welmerex.sdk.SpNetworkError;
import jp.welmerex.sdk.SpRestClient;
import jp.welmerex.sdk.SpRestClientBuilder;
import jp.welmerex.sdk.SpRestListener;
import jp.welmerex.sdk.SpRestRequest;
import jp.welmerex.sdk.SpServerError;
import jp.welmerex.sdk.SpSong;
import jp.welmerex.sdk.SpSongList;

public class LyricsPickerActivity extends Activity implements AdapterView.OnItemClickListener {
    private final static String TAG = LyricsMenuDialogFragment.class.getSimpleName();

    public static final String INTENT_KEY_MEDIA_ID = "MEDIA_ID";
    public static final String INTENT_KEY_SONG = "SONG";
    public static final String INTENT_KEY_QUERY = "QUERY";
    public static final String INTENT_KEY_TITLE = "TITLE";
    public static final String INTENT_KEY_DURATION = "";
    
    /**
     * Used both as the request's maxCount and as the step between page offsets.
     */
    private static final int PAGE_SIZE = 20;

    LinearLayout errorMessageLayout;
    TextView errorMessage;

    /**
     * Number of matching songs still expected after filtering; -1 means no page has completed yet,
     * which tells onCompleted to take the server's total instead of adjusting the running value.
     */
    private int mMatchedCount = -1;

    private long mMediaId;
    private Bundle query;
    private String originalDuration = "";
    /**
     * Counts completed pages only, because it is incremented in onCompleted; loadSongList derives
     * the next offset from it.
     */
    private int page_cnt;
    ProgressDialog loadingDialog;
    TextView resultCountText;

    /**
     * Accumulates the kept songs of every loaded page; the adapter and onItemClick index into it
     * directly, so list positions equal indexes here.
     */
    private SpSongList songList = new SpSongList();
    public LyricsResultListAdapter adapter;
    private SpRestClient mSongListLoader;
    private SpRestRequest mRequest;
    /**
     * One listener serves every page request; each error callback shows the message in the error
     * bar and closes the spinner without touching page_cnt or songList, so tapping read more asks
     * for the same page again.
     */
    private SpRestListener mSongListListener = new SpRestListener() {

        @Override
        public void onServerError(final SpServerError e) {
            LyricsPickerActivity.this.errorMessage.setText(e.getMessage());
            LyricsPickerActivity.this.errorMessageLayout.setVisibility(View.VISIBLE);
            e.printStackTrace();
            closeLoading();
        }

        @Override
        public void onNetworkError(final SpNetworkError e) {
            LyricsPickerActivity.this.errorMessage.setText(e.getMessage());
            LyricsPickerActivity.this.errorMessageLayout.setVisibility(View.VISIBLE);
            e.printStackTrace();
            closeLoading();
        }

        @Override
        public void onDataError(final SpDataError e) {
            LyricsPickerActivity.this.errorMessage.setText(e.getMessage());
            LyricsPickerActivity.this.errorMessageLayout.setVisibility(View.VISIBLE);
            e.printStackTrace();
            closeLoading();
        }

        @Override
        public void onCompleted(final Object result) {
            // The spinner is dismissed first so it also closes when the page turns out empty and
            // the no-result dialog follows.
            closeLoading();

            final SpSongList songList = (SpSongList) result;
            // Filtering runs before counting so that size below reflects only the kept songs.
            removeUnsyncables(songList);
            LyricsPickerActivity.this.page_cnt++;

            final int returnedCount = songList.getReturnedCount();
            final int size = songList.size();
            // The total is reduced by the songs this page dropped. Example: the server reports 50
            // matches and returns 20, of which 5 are dropped, so the first page gives 50 - (20 -
            // 15) = 45; a next page returning 20 with 2 dropped lowers it to 43.
            if (LyricsPickerActivity.this.mMatchedCount < 0) {
                LyricsPickerActivity.this.mMatchedCount = songList.getMatchedCount()
                        - (returnedCount - size);
            } else {
                LyricsPickerActivity.this.mMatchedCount = LyricsPickerActivity.this.mMatchedCount
                        - (returnedCount - size);
            }
            LyricsPickerActivity.this.songList.addAll(songList);

            // Checks the accumulated list rather than this page, so the dialog appears only when
            // nothing at all has been kept.
            if(LyricsPickerActivity.this.songList.getSongList().size() == 0) {
                showNoResultDialog();
            } else {
                if (resultCountText != null) {
                    // Shows kept songs so far, the expected total and the original song's duration
                    // passed in by the search dialog, for example 15 / 45 followed by the duration
                    // in brackets.
                    String countText = LyricsPickerActivity.this.songList.size() + " / " + LyricsPickerActivity.this.mMatchedCount
                            + " (" + getString(R.string.original_song) + " " + originalDuration + ")";
                    resultCountText.setText(countText);

                    // Refreshing makes the adapter recount and decide again whether the read-more
                    // row is needed.
                    LyricsPickerActivity.this.adapter.notifyDataSetChanged();
                    LyricsPickerActivity.this.errorMessageLayout.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void onCancelled() {
        }

        // Removes in place through the iterator, so the page passed to onCompleted shrinks before
        // its size is read.
        private void removeUnsyncables(final SpSongList songList) {
            final Iterator<SpSong> iterator = songList.iterator();
            while (iterator.hasNext()) {
                final SpLyricsType lyricsType = iterator.next().getAvailableLyricsType();
                if ((lyricsType != SpLyricsType.LSY) && (lyricsType != SpLyricsType.WSY)) {
                    iterator.remove(); // 同期系以外は削除する
                }
            }
        }

    };

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lyrics_search_result);

        getActionBar().setTitle("\u6b4c\u8a5e\u9078\u629e");
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setBackgroundDrawable(new ColorDrawable(0xffffffff));

        ListView resultList = (ListView) findViewById(R.id.lyrics_resutl_list);

        adapter = new LyricsResultListAdapter(this);
        resultList.setAdapter(adapter);
        // The activity itself handles clicks, so song rows and the read-more row both reach
        // onItemClick.
        resultList.setOnItemClickListener(this);

        resultCountText = (TextView) findViewById(R.id.search_result_count_text);

        errorMessageLayout = (LinearLayout) findViewById(R.id.error_msg_layout);
        errorMessageLayout.setVisibility(View.GONE);
        errorMessage = (TextView) findViewById(R.id.errmsg);

        // Starting at page 0 makes the first request use offset 0.
        page_cnt = 0;

        final Intent intent = getIntent();
        if (intent != null) {
            // mMediaId falls back to 0 when the extra is absent; the query bundle becomes the
            // request parameters and is changed in place by every loadSongList call.
            this.mMediaId = intent.getLongExtra(INTENT_KEY_MEDIA_ID, 0);
            this.query = intent.getBundleExtra(INTENT_KEY_QUERY);
            this.originalDuration = intent.getStringExtra(INTENT_KEY_DURATION);
        }

        // The request type must be set before buildSongListLoader, which hands it to the builder.
        this.mRequest = SpRestRequest.LYRICS;

        buildSongListLoader();
        // Only the first page shows the spinner; later pages are started from onItemClick without
        // it.
        showLodingDialog();
        loadSongList();
    }

    /**
     * Closes any spinner still referenced before creating a new one, so the field never holds two.
     */
    private void showLodingDialog() {
        closeLoading();
        this.loadingDialog = new ProgressDialog(this);
        this.loadingDialog.setMessage("\u6b4c\u8a5e\u3092\u691c\u7d22\u3057\u3066\u3044\u307e\u3059...");
        this.loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        this.loadingDialog.show();
    }

    /**
     * Exceptions from dismiss are ignored, and the field is cleared in every case, so a second
     * call does nothing.
     */
    private void closeLoading() {
        if (this.loadingDialog != null) {
            if (this.loadingDialog.isShowing()) {
                try {
                    this.loadingDialog.dismiss();
                } catch (final Exception e) {
                }
            }
        }
        this.loadingDialog = null;
    }


    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        boolean retValue = true;

        switch (item.getItemId()) {
        case android.R.id.home:
            this.finish();
            break;
        default:
            retValue = super.onOptionsItemSelected(item);
        }

        return retValue;
    }

    /**
     * Creates a fresh client on each call using the application context; onItemClick calls it
     * again before each further page.
     */
    private void buildSongListLoader() {
        SpRestClientBuilder builder = new SpRestClientBuilder();
        builder.setContext(this.getApplicationContext());
        builder.setRequest(this.mRequest);

        this.mSongListLoader = builder.create();
    }

    private void loadSongList() {
        // Always asks for WSY lyrics and then sets the paging parameters from page_cnt; only the
        // listener moves the page counter.
        query.putString("lyricsType", SpLyricsType.WSY.getValue());
        // Offsets are 0, 20, 40 and so on; the page advances only when a request completes, so a
        // failed page is requested again.
        query.putString("index", String.valueOf(page_cnt * PAGE_SIZE));
        query.putString("maxCount", String.valueOf(PAGE_SIZE));
        mSongListLoader.execute(query, mSongListListener);
        // Hiding the error bar here clears a message left by an earlier failed page when the
        // request is sent again.
        this.errorMessageLayout.setVisibility(View.GONE);
    }


    /**
     * Adapter over the activity's songList that appends one read-more row while fewer songs are
     * loaded than mMatchedCount.
     */
    private class LyricsResultListAdapter extends BaseAdapter {
        private boolean read_more;
        public LyricsResultListAdapter(final Context context) {
        }

        @Override
        public int getCount() {
            if(LyricsPickerActivity.this.songList == null) {
                return 0;
            } else {
                if (LyricsPickerActivity.this.songList.size() == 0 ||
                        LyricsPickerActivity.this.songList.size() >= LyricsPickerActivity.this.mMatchedCount) {
                    this.read_more = false;
                    return LyricsPickerActivity.this.songList.size();
                } else {
                    this.read_more = true;
                    return LyricsPickerActivity.this.songList.size() + 1;
                }
            }
        }

        @Override
        public Object getItem(final int position) {
            if(LyricsPickerActivity.this.songList == null) {
                return 0;
            } else {
                return LyricsPickerActivity.this.songList.getSongList().get(position);
            }
        }

        @Override
        public long getItemId(final int position) {
            // Positions serve as ids.
            return position;
        }

        @Override
        public View getView(final int position, View view, final ViewGroup parent) {
            if (view == null) {
                view = SpSongResultItem.inflate(parent.getContext());
            }
            if (this.read_more && (position == getCount() - 1)) {
                SpSongResultItem.bindAsReadMore(view);
            } else {
                SpSongResultItem.bind(view, (SpSong) getItem(position));
            }
            return view;
        }
    }

    /**
     * The positive button only closes the message and leaves the empty picker open; the negative
     * button finishes the activity without a result.
     */
    private void showNoResultDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("\u30e1\u30c3\u30bb\u30fc\u30b8");
        builder.setMessage("\u6b4c\u8a5e\u304c\u898b\u3064\u304b\u308a\u307e\u305b\u3093\u3067\u3057\u305f\u3002");
        builder.setPositiveButton("\u9589\u3058\u308b", null);
        builder.setNegativeButton("\u691c\u7d22\u306b\u623b\u308b", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });

        builder.show();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The read-more row sits at index songList.size(), one past the last song; tapping it
        // rebuilds the client and requests the next offset, since page_cnt already counts the
        // completed pages.
        if (position == LyricsPickerActivity.this.songList.size()) {
            buildSongListLoader();
            loadSongList();
        } else {
            // Any other row wraps the chosen SpSong in a Song so it can travel as a Serializable
            // extra, returns it under INTENT_KEY_SONG with RESULT_OK and closes the picker.
            SpSong song = songList.get(position);
            Intent result = new Intent();
            Bundle bundle = new Bundle();
            bundle.putSerializable(INTENT_KEY_SONG, new Song(song));
            result.putExtras(bundle);
            setResult(Activity.RESULT_OK, result);
            finish();
        }
    }
}
