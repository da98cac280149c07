/*
 * Opens the settings from the main screen, changes several preferences and checks their effects.
 * The Japanese speech engine choice is checked at once in the application's PreSing. Slideshow
 * interval and sort order are checked in the stored master slideshow parameters after Back, and
 * the licences entry must start the licences activity.
 */
package jp.welmerex.karaoke.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

import jp.welmerex.karaoke.app.KaraokeApplication;
import jp.welmerex.karaoke.db.PetitKaraDb;
import jp.welmerex.karaoke.db.SlideshowParams;
import jp.welmerex.karaoke.widget.SeekBarPreference;
import testutil.App;
import testutil.Wait;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void settingsTakeEffectAreSavedForTheSlideshowAndOpenTheLicences() {
        MainActivity main = App.start();
        PetitPrefActivity settings = App.openSettings(main);
        // The main screen opens settings with SlideshowId -1; the default of 0 would show the
        // extra was missing.
        assertEquals(-1L, settings.getIntent().getLongExtra("SlideshowId", 0));
        PreferenceFragment screen = App.screen(settings);

        ((ListPreference) screen.findPreference("PREF_LYRICS_DISPLAY_AREA")).setValue("0");
        ListPreference japanese = (ListPreference) screen.findPreference("tts_japanese");
        // Two speech engines are offered for Japanese.
        assertEquals(2, japanese.getEntries().length);
        japanese.setValue("com.google.android.tts");
        KaraokeApplication app = (KaraokeApplication) settings.getApplication();
        assertEquals("com.google.android.tts", app.getPreSing().getTtsNameForLanguage(Locale.JAPANESE));
        ((SeekBarPreference) screen.findPreference("PREF_SS_SLIDE_INTERVAL")).setValue(12000);
        ((ListPreference) screen.findPreference("PREF_SS_SORT_ORDER")).setValue("1");

        screen.findPreference("licenses").getOnPreferenceClickListener().onPreferenceClick(screen.findPreference("licenses"));
        assertEquals(LicensesActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        settings.onBackPressed();
        // Back must return RESULT_OK, and by then the slideshow values, 12000 and 1, are stored in
        // the master row.
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        SlideshowParams master = new PetitKaraDb(settings).getSlideshowParams(PetitKaraDb.SLIDESHOW_MASTER_ID, true);
        assertNotNull(master);
        assertEquals(12000, master.slideInterval);
        assertEquals(1, master.sortOrder);
        Wait.until(() -> true);
    }
}
