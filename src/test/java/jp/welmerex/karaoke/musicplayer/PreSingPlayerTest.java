/*
 * Checks the guide voice that reads the coming lyric line through text-to-speech. It speaks ahead
 * while the song plays, its volume follows the preSingVolume knob, and switching the guide off
 * stops any further speech. What was spoken is read from Robolectric's shadow of the last
 * TextToSpeech created.
 */
package jp.welmerex.karaoke.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;
import android.widget.ToggleButton;

import com.valvotia.sdk.android.presing.PreSing;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.welmerex.karaoke.R;
import jp.welmerex.karaoke.app.KaraokeApplication;
import jp.welmerex.karaoke.widget.RotaryKnob;
import testutil.Player;
import testutil.Wait;

@RunWith(RobolectricTestRunner.class)
public class PreSingPlayerTest {

    private static List<String> spoken() {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Returns an empty list when no TextToSpeech exists yet, and otherwise a copy of what it
        // has spoken so far.
        return tts == null ? new ArrayList<>() : new ArrayList<>(shadowOf(tts).getSpokenTextList());
    }

    @Test
    public void theNextLineIsSpokenAheadUntilSwitchedOffAndTheKnobSetsTheVoiceVolume() {
        PlayerActivity player = Player.open(0, 1);
        Player.closeHelp(player);
        Wait.until(() -> !Player.lyrics(player).isEmpty());
        PreSing preSing = ((KaraokeApplication) player.getApplication()).getPreSing();
        // The guide voice reads the second line while the first is sung.
        Wait.until(() -> {
            // The clock moves 100 ms on each check, so the wait ends soon after the line is
            // spoken.
            Player.play(100);
            return spoken().stream().anyMatch(text -> text.contains("咲いて"));
        });

        RotaryKnob volume = player.findViewById(R.id.preSingVolume);
        volume.setValue(50);
        volume.getDelegate().onKnobRotate(volume, 50);
        // The volume is read from the Japanese-locale TTS. The test only requires the knob at 100
        // to be louder than at 50.
        float half = preSing.getPreSingTts(Locale.JAPANESE).getVolume();
        volume.setValue(100);
        volume.getDelegate().onKnobRotate(volume, 100);
        assertTrue(half + " < " + preSing.getPreSingTts(Locale.JAPANESE).getVolume(),
                half < preSing.getPreSingTts(Locale.JAPANESE).getVolume());

        ToggleButton guide = player.findViewById(R.id.presingButton);
        // The guide starts switched on. After one click, 6000 ms of play must add no spoken line.
        assertTrue(guide.isChecked());
        guide.performClick();
        int before = spoken().size();
        Player.play(6000);
        assertEquals(before, spoken().size());
    }
}
