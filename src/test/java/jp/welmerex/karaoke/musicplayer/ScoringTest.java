/*
 * Plays a song with scoring on through to the WhatsNextDialogFragment that follows it. The
 * on-screen piano shows during play, the dialog shows a score, and its positive button counts down
 * before the next song in the list starts. Scoring is switched on in the default shared
 * preferences before the player is opened.
 */
package jp.welmerex.karaoke.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Fragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.welmerex.karaoke.R;
import testutil.Player;
import testutil.Wait;

@RunWith(RobolectricTestRunner.class)
public class ScoringTest {

    /**
     * Returns the dialog of the first WhatsNextDialogFragment whose getDialog is not null, or null
     * while there is none.
     */
    private static Dialog whatsNext(PlayerActivity player) {
        for (Fragment fragment : player.getFragmentManager().getFragments()) {
            if (fragment instanceof WhatsNextDialogFragment && ((WhatsNextDialogFragment) fragment).getDialog() != null) {
                return ((WhatsNextDialogFragment) fragment).getDialog();
            }
        }
        return null;
    }

    @Test
    public void scoredSongEndsInTheWhatsNextDialogWhoseCountdownMovesOn() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("PREF_SCORING_ENABLED", true).commit();
        PlayerActivity player = Player.open(0, 3, 1);
        Player.closeHelp(player);
        Wait.until(() -> !Player.lyrics(player).isEmpty());
        Player.play(1000);
        // The piano of the scoring display shows while the song is scored.
        assertEquals(View.VISIBLE, player.findViewById(R.id.onScreenPiano).getVisibility());

        SeekBar bar = player.findViewById(R.id.trackTimeSeekbar);
        // After seeking to 14500 ms, the loop advances the clock 100 ms per check until the dialog
        // is found.
        bar.setProgress(14500);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 14500, true);
        Wait.until(() -> {
            Player.play(100);
            return whatsNext(player) != null;
        });
        Player.play(300);
        Dialog dialog = whatsNext(player);
        // The dialog's title field must hold 夜明けのメロディ and its scoring result area must be visible.
        assertEquals("夜明けのメロディ", ((TextView) dialog.findViewById(R.id.whatsnext_title_text)).getText().toString());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.whatsnext_scoring_result).getVisibility());
        Player.play(1500);
        String score = ((TextView) dialog.findViewById(R.id.whatsnext_scoring_text)).getText().toString();
        // After another 1500 ms the score text must contain at least one digit, but its value is
        // not checked.
        assertTrue(score, score.matches(".*\\d+.*"));
        // Then the next song counts down on the positive button and plays.
        Button next = dialog.findViewById(R.id.whatsnext_positive);
        Wait.until(() -> {
            Player.play(100);
            // The button text must end in ": 0" and one digit, so the wait ends once the count
            // drops below ten.
            return next.getText().toString().matches(".*: 0\\d");
        });

        Wait.until(() -> {
            Player.play(200);
            // Without any tap on the dialog, the next id in the list, song 1, must start once the
            // countdown ends.
            return ((TextView) player.findViewById(R.id.songInfoText)).getText().toString().startsWith("さくら通り");
        });
        assertNotNull(player);
    }
}
