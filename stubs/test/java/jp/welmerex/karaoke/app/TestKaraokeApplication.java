/*
 * Host stand-in: the start of the app under Robolectric, which uses this class in place of the
 * manifest's KaraokeApplication (a Test-prefixed subclass in the same package). Before the app
 * itself starts, it starts the stand-in servers (lyrics, PreSing dictionary, Flickr) and installs
 * the device's media library.
 */
package jp.welmerex.karaoke.app;

import standin.DictionaryServer;
import standin.FlickrServer;
import standin.LyricsServer;
import standin.MediaStandin;

public class TestKaraokeApplication extends KaraokeApplication {

    @Override
    public void onCreate() {
        LyricsServer.start();
        DictionaryServer.start();
        FlickrServer.start();
        MediaStandin.install(this);
        super.onCreate();
    }
}
