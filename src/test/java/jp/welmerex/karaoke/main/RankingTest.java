/*
 * UI tests of the ranking screen, its song detail and the information screen. The ranking list
 * loads asynchronously and is reloaded by menu item 100; a row opens a detail with lyrics,
 * credits, a buy link and sharing through an intent picker. With the SDK base URL pointed at a
 * closed port the list shows a network error until a refresh after the URL is restored.
 */
package jp.welmerex.karaoke.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.List;

import jp.welmerex.karaoke.R;
import jp.welmerex.karaoke.musicplayer.IntentPickerActivity;
import jp.welmerex.sdk.ShownLyrics;
import testutil.App;
import testutil.Rows;
import testutil.Wait;

@RunWith(RobolectricTestRunner.class)
public class RankingTest {

    private static String text(RankingActivity ranking, int id) {
        return ((TextView) ranking.findViewById(id)).getText().toString();
    }

    @Test
    public void rankingListsTheDaysSongsAndTheDetailShowsLyricsBuysAndShares() {
        MainActivity main = App.start();
        main.findViewById(R.id.top_menu_ranking_button).performClick();
        RankingActivity ranking = App.follow(main, RankingActivity.class);
        ListView list = ranking.findViewById(android.R.id.list);
        // The adapter is set asynchronously, so the test waits for it to exist and hold at least
        // one row.
        Wait.until(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        List<String> titles = Rows.texts(list, R.id.ranking_title);
        // Row texts are checked with contains because a row's title text may hold more than the
        // song title.
        assertTrue(titles.toString(), titles.get(0).contains("Morning Light") && titles.get(1).contains("さくら通り"));

        // Refresh from the menu loads the list again.
        shadowOf(ranking).clickMenuItem(100);
        Wait.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == titles.size());

        // Row 1 is さくら通り; its detail shows the four lyric lines below.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Wait.until(() -> !ShownLyrics.of(ranking.findViewById(R.id.ranking_detail_lyrics)).isEmpty());
        assertEquals(List.of("春の 風が 吹く", "花が 咲いて 笑う", "さくら 通りで", "また 会おう"),
                ShownLyrics.of(ranking.findViewById(R.id.ranking_detail_lyrics)));
        assertEquals("山田太郎", text(ranking, R.id.lvHeaderWriter));
        assertEquals("鈴木一郎", text(ranking, R.id.lvHeaderComposer));

        View buy = ranking.findViewById(R.id.lvHeaderPurchaseButton);
        assertEquals(View.VISIBLE, buy.getVisibility());
        buy.performClick();
        Intent browser = shadowOf(ranking).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The buy button opens a view intent whose URL ends in the song's lyrics id, 1001.
        assertTrue(browser.getDataString(), browser.getDataString().endsWith("/buy/1001"));

        ranking.findViewById(R.id.ranking_detail_shareButton).performClick();
        IntentPickerActivity chooser = App.follow(ranking, IntentPickerActivity.class);
        ListView targets = chooser.findViewById(android.R.id.list);
        // The picker lists exactly two share targets; the first sends to the mail activity with
        // the song title in the text.
        Wait.until(() -> targets.getAdapter() != null && targets.getAdapter().getCount() == 2);
        targets.performItemClick(targets.getAdapter().getView(0, null, targets), 0, 0);
        Intent send = shadowOf(chooser).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.example.mail.SendActivity", send.getComponent().getClassName());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).contains("さくら通り"));
    }

    @Test
    public void withoutTheServerTheRankingSaysSoAndRefreshLoadsItOnceBack() throws Exception {
        MainActivity main = App.start();
        String server = System.getProperty("jp.welmerex.sdk.baseUrl");
        int closed;
        // Port 0 asks for any free port; the socket closes when the try block ends, so the base
        // URL points at a port this socket no longer listens on.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        System.setProperty("jp.welmerex.sdk.baseUrl", "http://127.0.0.1:" + closed + "/");
        RankingActivity ranking;
        // The finally block restores the base URL even if the error checks fail, so the refresh
        // below and later tests reach the server again.
        try {
            main.findViewById(R.id.top_menu_ranking_button).performClick();
            ranking = App.follow(main, RankingActivity.class);
            Wait.until(() -> ranking.findViewById(R.id.ranking_list_error).getVisibility() == View.VISIBLE);
            assertEquals(ranking.getString(R.string.sdkerr_network_io), text(ranking, R.id.ranking_list_errmsg));
        } finally {
            System.setProperty("jp.welmerex.sdk.baseUrl", server);
        }

        shadowOf(ranking).clickMenuItem(100);
        ListView list = ranking.findViewById(android.R.id.list);
        Wait.until(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // After a successful refresh the error view is hidden again.
        assertEquals(View.GONE, ranking.findViewById(R.id.ranking_list_error).getVisibility());
    }

    @Test
    public void informationOpensTheHowToPage() {
        MainActivity main = App.start();
        main.findViewById(R.id.top_menu_information_button).performClick();
        InformationActivity info = App.follow(main, InformationActivity.class);
        WebView web = info.findViewById(R.id.webview);
        // The web view must have loaded the usage_url resource, and the action bar shows
        // usage_title.
        assertEquals(info.getString(R.string.usage_url), shadowOf(web).getLastLoadedUrl());
        assertEquals(info.getString(R.string.usage_title), info.getActionBar().getTitle().toString());
    }
}
