/*
 * Sends SpRestClientBuilder requests of each SpRestRequest kind after LyricsServer.start() and
 * checks what reaches SpRestListener. The run helper packs alternating key and value strings into
 * a Bundle, executes the client with a Result recorder, and waits until a callback has set done.
 * Tests cover lyrics of three types shown in an SpLyricsView, ranking order, server error codes, a
 * data error from a custom HTTP reply, and the latests, prereleases, artists and wish requests.
 */
package jp.welmerex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.LyricsServer;
import standin.StandinHttp;
import testutil.Wait;

@RunWith(RobolectricTestRunner.class)
public class LyricsClientTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** Records the one callback a request ends with. */
    static class Result implements SpRestListener {
        /**
         * Holds the onCompleted value, whose type depends on the request: SpSongList for lyrics,
         * ranking, latests and prereleases, and SpArtistList for artists.
         */
        Object completed;
        /**
         * Set by any of the three error callbacks; each test casts it to the subclass it expects.
         */
        SpError error;
        /**
         * Set by every callback, onCancelled included, so run stops waiting however the request
         * ends.
         */
        boolean done;

        public void onServerError(SpServerError e) { error = e; done = true; }
        public void onNetworkError(SpNetworkError e) { error = e; done = true; }
        public void onDataError(SpDataError e) { error = e; done = true; }
        public void onCompleted(Object result) { completed = result; done = true; }
        public void onCancelled() { done = true; }
    }

    @Before
    public void startServer() {
        LyricsServer.start();
    }

    /**
     * params must alternate key and value, since an odd count makes params[i + 1] index past the
     * end; view may be null for requests that show nothing.
     */
    private Result run(SpRestRequest request, SpLyricsView view, String... params) {
        SpRestClientBuilder builder = new SpRestClientBuilder(context, request);
        builder.setLyricsView(view);
        Bundle bundle = new Bundle();
        for (int i = 0; i < params.length; i += 2) {
            bundle.putString(params[i], params[i + 1]);
        }
        Result result = new Result();
        builder.create().execute(bundle, result);
        Wait.until(() -> result.done);
        return result;
    }

    @Test
    public void lyricsOfEachTypeAreFetchedDecodedAndShown() {
        // Lyrics id 1001 is fetched as TXT, LSY and WSY, with a new view each time, and each
        // format must set the view's lyrics type and show the same four lines.
        for (SpLyricsType type : new SpLyricsType[] {SpLyricsType.TXT, SpLyricsType.LSY, SpLyricsType.WSY}) {
            SpLyricsView view = new SpLyricsView(context);
            Result result = run(SpRestRequest.LYRICS, view, "key_lyricsId", "1001", "lyricsType", type.getValue());
            SpSong song = ((SpSongList) result.completed).get(0);
            assertEquals("さくら通り", song.getTitle());
            assertEquals(type, view.getLyricsType());
            assertEquals(List.of("春の 風が 吹く", "花が 咲いて 笑う", "さくら 通りで", "また 会おう"), ShownLyrics.of(view));
        }
    }

    @Test
    public void rankingIsOrderedByViews() {
        // getOrder must count up from 1 in list order, so the song at position i carries order i +
        // 1.
        Result result = run(SpRestRequest.RANKING, null, "kind", "track", "term", "day", "index", "0", "maxCount", "100");
        SpSongList list = (SpSongList) result.completed;
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            assertEquals(i + 1, list.get(i).getOrder());
            titles.add(list.get(i).getTitle());
        }
        assertEquals(List.of("Morning Light", "さくら通り", "遠い街", "夜明けのメロディ"), titles);
    }

    @Test
    public void serverStatusReachesOnServerError() {
        // An unknown lyricsId yields LYRICS_NOT_FOUND, and a ranking request without kind, index
        // and maxCount yields PARAMETERS.
        Result notFound = run(SpRestRequest.LYRICS, null, "key_lyricsId", "9999");
        assertEquals(SpServerError.LYRICS_NOT_FOUND, notFound.error.code);
        Result missing = run(SpRestRequest.RANKING, null, "term", "day");
        assertEquals(SpServerError.PARAMETERS, missing.error.code);
    }

    @Test
    public void brokenLyricsDataReachOnDataError() {
        // An anonymous server class that answers every request with the same XML: status 00000000
        // and lyricsType 2, with lyricsData the test expects to end in onDataError.
        StandinHttp broken = new StandinHttp() {
            @Override
            protected Reply answer(String method, String path, java.util.Map<String, String> params,
                    com.sun.net.httpserver.HttpExchange exchange) {
                return Reply.text(200, "text/xml", "<response><status>00000000</status><song><lyricsId>1</lyricsId>"
                        + "<lyricsType>2</lyricsType><lyricsData>TUhEUk9CSlQ=</lyricsData></song></response>");
            }
        };
        // Pointing BASE_URL_PROPERTY at this server sends the request there; the finally block
        // repeats the LyricsServer.start() call that @Before makes, whatever the outcome.
        System.setProperty(LyricsServer.BASE_URL_PROPERTY, broken.baseUrl());
        try {
            Result result = run(SpRestRequest.LYRICS, null, "key_lyricsId", "1", "lyricsType", "2");
            // The failure must arrive as an SpDataError whose code is 196611.
            assertEquals(196611, ((SpDataError) result.error).code);
        } finally {
            LyricsServer.start();
        }
    }

    @Test
    public void latestsPrereleasesArtistsAndWishesAreAnswered() {
        SpSongList latests = (SpSongList) run(SpRestRequest.LATESTS, null).completed;
        assertEquals("夜明けのメロディ", latests.get(latests.size() - 1).getTitle());
        SpSongList prereleases = (SpSongList) run(SpRestRequest.PRERELEASES, null).completed;
        assertEquals(1, prereleases.size());
        assertEquals("遠い街", prereleases.get(0).getTitle());
        SpArtistList artists = (SpArtistList) run(SpRestRequest.ARTISTS, null).completed;
        assertEquals(3, artists.size());

        // A first wish for a new title and artist must complete without error; the same wish again
        // yields DUPLICATE, and a wish for "さくら通り" by "青空バンド", a song the server already lists,
        // yields ALREADY_EXISTS.
        Result wish = run(SpRestRequest.WISH, null, "key_title", "新しい歌", "key_artist", "誰か");
        assertTrue(wish.done && wish.error == null);
        assertEquals(SpServerError.DUPLICATE, run(SpRestRequest.WISH, null, "key_title", "新しい歌", "key_artist", "誰か").error.code);
        assertEquals(SpServerError.ALREADY_EXISTS, run(SpRestRequest.WISH, null, "key_title", "さくら通り", "key_artist", "青空バンド").error.code);
    }
}
