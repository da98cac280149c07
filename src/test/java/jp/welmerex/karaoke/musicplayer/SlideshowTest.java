/*
 * Covers the slideshow built from the device's own photos, in landscape. It checks the interval
 * and sort order settings for all songs, a song's own settings reached through its song info
 * dialog, a new slideshow in a second player, and a stored album id that matches nothing. Settings
 * are changed on the PreferenceFragment of PetitPrefActivity and left with back before the player
 * opens. Results are read from the slides handed to SlideshowEngineStandin: their duration,
 * latitude, path and creation date.
 */
package jp.welmerex.karaoke.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import jp.welmerex.karaoke.R;
import jp.welmerex.karaoke.main.PetitPrefActivity;
import jp.welmerex.karaoke.widget.SeekBarPreference;
import standin.SlideshowEngineStandin;
import testutil.App;
import testutil.Player;
import testutil.Wait;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class SlideshowTest {

    /** The settings from the top menu, with the slideshow switched on. */
    private static PetitPrefActivity slideshowOn() {
        PetitPrefActivity settings = App.openSettings(App.start());
        ((CheckBoxPreference) App.screen(settings).findPreference("PREF_SS_USE_SLIDESHOW")).setChecked(true);
        return settings;
    }

    @Test
    public void theDevicesPhotosPlayBehindTheLyricsInLandscapeWithSettingsForAllSongsAndForOneSong() {
        PetitPrefActivity settings = slideshowOn();
        PreferenceFragment screen = App.screen(settings);
        ((SeekBarPreference) screen.findPreference("PREF_SS_SLIDE_INTERVAL")).setValue(4000);
        // Nearest place first, from the point chosen on the map (the map's default point, Tokyo).
        ((ListPreference) screen.findPreference("PREF_SS_SORT_ORDER")).setValue("3");
        settings.onBackPressed();

        PlayerActivity player = Player.open(0, 1);
        Player.closeHelp(player);
        Wait.until(() -> !Player.lyrics(player).isEmpty());
        // The wait needs all three slides listed and at least one fetched before anything is
        // checked.
        Wait.until(() -> SlideshowEngineStandin.slides().size() == 3 && !SlideshowEngineStandin.fetchedSlides().isEmpty());
        List<SlideshowEngineStandin.Slide> slides = SlideshowEngineStandin.slides();
        // Worked case: the 4000 ms interval appears as a slide duration of 4.0, so the millisecond
        // setting becomes seconds.
        assertEquals(4.0, slides.get(0).duration, 0.001);
        // The photo taken in Tokyo comes first, the one in Okinawa last.
        assertEquals(35.6895, slides.get(0).latitude, 0.001);
        assertEquals(26.2124, slides.get(2).latitude, 0.001);
        assertFalse(slides.get(0).path.isEmpty());

        // The song's own settings, from its song info.
        shadowOf(player).clickMenuItem(101);
        // After menu item 101 is clicked, the test waits for the fragment tagged SongInfo to
        // exist.
        Wait.until(() -> player.getFragmentManager().findFragmentByTag("SongInfo") != null);
        ((android.app.DialogFragment) player.getFragmentManager().findFragmentByTag("SongInfo")).getView()
                .findViewById(R.id.slideshow_layout).performClick();
        // The song's settings open for a result, and the intent carries SlideshowId 1, the id of
        // the song that is playing.
        Intent own = shadowOf(player).getNextStartedActivityForResult().intent;
        assertEquals(1L, own.getLongExtra("SlideshowId", 0));
        // Robolectric only records the started intent, so the test builds that settings activity
        // itself from the same intent.
        PetitPrefActivity songSettings = Robolectric.buildActivity(PetitPrefActivity.class, own).setup().get();
        PreferenceFragment songScreen = App.screen(songSettings);
        ((CheckBoxPreference) songScreen.findPreference("PREF_SS_USE_OWN_PARAM")).setChecked(true);
        ((SeekBarPreference) songScreen.findPreference("PREF_SS_SLIDE_INTERVAL")).setValue(6000);
        songSettings.onBackPressed();
        // The settings result is passed back to the player by hand. The wait then needs the first
        // slide at 6.0, from the song's own interval of 6000 ms.
        shadowOf(player).receiveResult(own, shadowOf(songSettings).getResultCode(), shadowOf(songSettings).getResultIntent());
        Wait.until(() -> !SlideshowEngineStandin.slides().isEmpty() && SlideshowEngineStandin.slides().get(0).duration == 6.0);
    }

    @Test
    public void theDevicesPhotosComeInOrderOfNearnessToTheChosenDate() {
        PetitPrefActivity settings = slideshowOn();
        PreferenceFragment screen = App.screen(settings);
        ((ListPreference) screen.findPreference("PREF_SS_SORT_ORDER")).setValue("2");
        ((ListPreference) screen.findPreference("PREF_SS_SORT_DATE_TYPE")).setValue("2");
        // 2014-07-25: the photo of 2014-08-01 first, then those of 2014-04-02 and 2014-04-01.
        screen.getPreferenceManager().getSharedPreferences().edit().putLong("PREF_SS_SORT_DATE_VALUE", 1406246400000L).commit();
        settings.onBackPressed();

        PlayerActivity player = Player.open(0, 1);
        Player.closeHelp(player);
        Wait.until(() -> SlideshowEngineStandin.slides().size() == 3);
        List<SlideshowEngineStandin.Slide> slides = SlideshowEngineStandin.slides();
        // Creation dates are compared in seconds, while the chosen point was stored in
        // milliseconds.
        assertEquals(1406884500, slides.get(0).creationDate, 0.001);
        assertEquals(1396438200, slides.get(1).creationDate, 0.001);
        assertEquals(1396346400, slides.get(2).creationDate, 0.001);
    }

    @Test
    public void theSlideshowShowsAgainInTheNextPlayerOpened() {
        PetitPrefActivity settings = slideshowOn();
        settings.onBackPressed();

        PlayerActivity first = Player.open(0, 1);
        Player.closeHelp(first);
        Wait.until(() -> !SlideshowEngineStandin.fetchedSlides().isEmpty());
        Player.close();
        assertTrue(SlideshowEngineStandin.slides().isEmpty());

        PlayerActivity second = Player.open(0, 2);
        Player.closeHelp(second);
        Wait.until(() -> !SlideshowEngineStandin.fetchedSlides().isEmpty()
                && second.findViewById(R.id.slideshow_container).getVisibility() == View.VISIBLE);
    }

    @Test
    public void anAlbumChosenEarlierAndSinceDeletedShowsNoSlidesAndSaysSo() {
        PetitPrefActivity settings = slideshowOn();
        PreferenceFragment screen = App.screen(settings);
        ((ListPreference) screen.findPreference("PREF_SS_LOCAL_ALBUM_ID")).setValue("999");
        settings.onBackPressed();

        PlayerActivity player = Player.open(0, 1);
        Player.closeHelp(player);
        // No album has the stored id 999, so the player must show this toast and hand the engine
        // no slides.
        Wait.until(() -> "Failed to fetch albums".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(SlideshowEngineStandin.slides().isEmpty());
    }
}
