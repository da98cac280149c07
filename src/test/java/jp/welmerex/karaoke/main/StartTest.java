/*
 * Launches the main activity and checks the first-start state: the visible top-menu buttons in
 * order, a hidden action bar, a master slideshow row in the database and the default values
 * written to the shared preferences.
 */
package jp.welmerex.karaoke.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import jp.welmerex.karaoke.R;
import jp.welmerex.karaoke.db.PetitKaraDb;
import testutil.Wait;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startShowsTheTopMenuAndSetsUpDatabaseAndSettings() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        List<String> buttons = new ArrayList<>();
        // Collects only visible buttons under main_root, in the order Wait.views returns them, so
        // hidden buttons do not change the expected list.
        for (Button button : Wait.views(activity.findViewById(R.id.main_root), Button.class)) {
            if (button.getVisibility() == View.VISIBLE) {
                buttons.add(button.getText().toString());
            }
        }
        assertEquals(List.of("カラオケ", "ランキング", "録音", "設定", "使い方"), buttons);
        assertFalse(activity.getActionBar().isShowing());

        assertNotNull(new PetitKaraDb(activity).selectSlideshowParams(PetitKaraDb.SLIDESHOW_MASTER_ID));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // These defaults must exist right after the first start, before any settings screen is
        // opened.
        assertEquals("1", prefs.getString("PREF_LYRICS_DISPLAY_AREA", null));
        assertEquals(40, prefs.getInt("PREF_BACKGROUND_BRIGHTNESS", -1));
        // Scoring defaults to off from Android 7.0 on.
        assertFalse(prefs.getBoolean("PREF_SCORING_ENABLED", true));
        assertEquals("jp.kddilabs.n2tts", prefs.getString("tts_japanese", null));
    }
}
