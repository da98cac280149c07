/*
 * Fetches a single song through an SpRestClientBuilder LYRICS request with lyricsType "3" and
 * isPresingData "1", after LyricsServer.start(). Every listener callback writes into a one-slot
 * array, so the wait ends however the request ends. The result is cast to SpSongList and its first
 * song is returned, so an error or a cancel surfaces as a ClassCastException.
 */
package testutil;

import android.content.Context;
import android.os.Bundle;

import jp.welmerex.sdk.SpDataError;
import jp.welmerex.sdk.SpNetworkError;
import jp.welmerex.sdk.SpRestClientBuilder;
import jp.welmerex.sdk.SpRestListener;
import jp.welmerex.sdk.SpRestRequest;
import jp.welmerex.sdk.SpServerError;
import jp.welmerex.sdk.SpSong;
import jp.welmerex.sdk.SpSongList;
import standin.LyricsServer;

/** Fetches a song with word-synced lyrics and its PreSing data, as the player asks for it. */
public final class Lyrics {
    private Lyrics() {
    }

    public static SpSong song(Context context, String lyricsId) {
        LyricsServer.start();
        Bundle params = new Bundle();
        params.putString("key_lyricsId", lyricsId);
        params.putString("lyricsType", "3");
        params.putString("isPresingData", "1");
        Object[] result = new Object[1];
        new SpRestClientBuilder(context, SpRestRequest.LYRICS).create().execute(params, new SpRestListener() {
            public void onServerError(SpServerError e) { result[0] = e; }
            public void onNetworkError(SpNetworkError e) { result[0] = e; }
            public void onDataError(SpDataError e) { result[0] = e; }
            public void onCompleted(Object list) { result[0] = list; }
            // Stores a non-null marker, so a cancelled request also ends the wait.
            public void onCancelled() { result[0] = "cancelled"; }
        });
        Wait.until(() -> result[0] != null);
        return ((SpSongList) result[0]).get(0);
    }
}
