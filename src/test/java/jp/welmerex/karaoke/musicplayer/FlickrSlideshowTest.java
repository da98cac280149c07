/*
 * Walks the Flickr path of the slideshow in landscape. It switches the slideshow on with the local
 * source off, signs in through the app's callback and picks an album. It then expects that album's
 * photo to be listed, downloaded and shown behind the lyrics in PlayerActivity. The settings are
 * changed on the PreferenceFragment of PetitPrefActivity, and slides are read from
 * SlideshowEngineStandin.
 */
package jp.welmerex.karaoke.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.HttpURLConnection;
import java.net.URL;

import jp.welmerex.karaoke.R;
import jp.welmerex.karaoke.app.ReceiveCallbackActivity;
import jp.welmerex.karaoke.main.MainActivity;
import jp.welmerex.karaoke.main.PetitPrefActivity;
import standin.SlideshowEngineStandin;
import testutil.App;
import testutil.Player;
import testutil.Wait;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class FlickrSlideshowTest {

    @Test
    public void signingInToFlickrInTheSettingsChoosesAnAlbumWhosePhotosAreDownloadedAndShownBehindTheLyrics() throws Exception {
        MainActivity main = App.start();
        PetitPrefActivity settings = App.openSettings(main);
        PreferenceFragment screen = App.screen(settings);
        ((CheckBoxPreference) screen.findPreference("PREF_SS_USE_SLIDESHOW")).setChecked(true);
        ((CheckBoxPreference) screen.findPreference("PREF_SS_FETCH_SOURCE_LOCAL")).setChecked(false);
        Preference album = screen.findPreference("PREF_SS_FLICKR_ALBUM_ID");
        // The album preference's click listener is called directly, and the sign-in it starts
        // launches an activity whose data is the authorize URL.
        album.getOnPreferenceClickListener().onPreferenceClick(album);

        // The browser signs in and comes back through the app's callback.
        Wait.until(() -> shadowOf(settings).peekNextStartedActivity() != null);
        // Instead of a browser, the test requests that URL itself with redirects switched off.
        // That way the Location header can be passed to ReceiveCallbackActivity as a VIEW intent.
        HttpURLConnection authorize = (HttpURLConnection) new URL(shadowOf(settings).getNextStartedActivity().getDataString()).openConnection();
        authorize.setInstanceFollowRedirects(false);
        Robolectric.buildActivity(ReceiveCallbackActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(authorize.getHeaderField("Location")))).create();
        // The album chooser only appears after the callback has been handled, so the test waits
        // until it is actually showing.
        Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog albums = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(3, albums.getListView().getAdapter().getCount());
        // Item 2 of the three albums is chosen, and the preference summary must then show that
        // album's name.
        shadowOf(albums).clickOnItem(2);
        assertEquals("海", album.getSummary().toString());
        // Back leaves the settings before the player is opened.
        settings.onBackPressed();

        PlayerActivity player = Player.open(0, 1);
        Player.closeHelp(player);
        // The chosen album gives exactly one slide, and its path must contain the asserted photo
        // fragment.
        Wait.until(() -> SlideshowEngineStandin.slides().size() == 1);
        assertTrue(SlideshowEngineStandin.slides().get(0).path, SlideshowEngineStandin.slides().get(0).path.contains("/photos/903_"));
        // The photo is downloaded and the slideshow shows it behind the lyrics.
        Wait.until(() -> !SlideshowEngineStandin.fetchedSlides().isEmpty()
                && player.findViewById(R.id.slideshow_container).getVisibility() == View.VISIBLE);
    }
}
