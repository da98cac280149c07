/*
 * Checks that playback in PlayerActivity stops by itself when the phone rings, when the screen
 * turns off and when the user leaves the app. The playing helper waits for the lyrics and for the
 * play toggle to turn on without a click, so each test starts from a song that is already playing.
 */
package jp.welmerex.karaoke.musicplayer;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.welmerex.karaoke.R;
import testutil.Player;
import testutil.Wait;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    private static ToggleButton playing(PlayerActivity player) {
        Player.closeHelp(player);
        Wait.until(() -> !Player.lyrics(player).isEmpty());
        ToggleButton play = player.findViewById(R.id.playButton);
        Wait.until(() -> play.isChecked());
        return play;
    }

    @Test
    public void anIncomingCallPausesAndTheScreenGoingOffStops() {
        PlayerActivity player = Player.open(0, 1);
        ToggleButton play = playing(player);
        TelephonyManager phone = (TelephonyManager) player.getSystemService(Context.TELEPHONY_SERVICE);
        // Robolectric's telephony shadow reports a ringing call, and the toggle turning off is how
        // the pause is seen.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "0123456789");
        Wait.until(() -> !play.isChecked());

        // Playback is resumed and run for 500 ms so the screen-off check starts from a playing
        // state again.
        play.performClick();
        Wait.until(() -> play.isChecked());
        Player.play(500);
        player.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Wait.until(() -> !play.isChecked());
    }

    @Test
    public void leavingTheAppStopsPlayback() {
        PlayerActivity player = Player.open(0, 1);
        playing(player);
        Player.leave();
        Player.play(2500);
        // After 2500 ms of clock time, the engine itself, not just a toggle, must report it is not
        // playing.
        assertFalse(Player.engineIsPlaying());
    }
}
