/*
 * Exercises the player's control panel: the key and tempo buttons, the rotary knobs and effect
 * buttons, the microphone switch, the lyrics timing bar and the sliding panel button. Each test
 * checks the views and also the playback engine, which engine() reaches through PlayerActivity's
 * static mPlayer service. Several tests close the player and open it again to show that settings
 * were stored, either for the song or in the default shared preferences. The playing helper opens
 * one song id, closes the help and waits for lyrics before any control is touched.
 */
package jp.welmerex.karaoke.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import jp.welmerex.karaoke.R;
import jp.welmerex.karaoke.service.PlayerService;
import jp.welmerex.karaoke.widget.RotaryKnob;
import jp.welmerex.sdk.karaoke.SpMediaPlayer;
import testutil.App;
import testutil.Player;
import testutil.Wait;

@RunWith(RobolectricTestRunner.class)
public class PlayerControlsTest {

    private static PlayerActivity playing(long id) {
        PlayerActivity player = Player.open(0, id);
        Player.closeHelp(player);
        Wait.until(() -> !Player.lyrics(player).isEmpty());
        return player;
    }

    private static SpMediaPlayer engine() {
        // Reflection on the static field named mPlayer ties every test here to that field name. A
        // rename fails at run time, not at compile time.
        PlayerService service = ReflectionHelpers.getStaticField(PlayerActivity.class, "mPlayer");
        return service.getPlayer();
    }

    private static String text(PlayerActivity player, int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    @Test
    public void keyAndTempoChangeTheEngineAndAreKeptForTheSong() {
        PlayerActivity player = playing(1);
        // Worked case: two key-sharp clicks give an engine key offset of 200 and the label "+2",
        // so one step is 100 engine units. One tempo-plus click gives speed 110 and the label
        // "+1".
        player.findViewById(R.id.keySharpButton).performClick();
        player.findViewById(R.id.keySharpButton).performClick();
        player.findViewById(R.id.tempoPlusButton).performClick();
        assertEquals(200, engine().getKeyOffset());
        assertEquals(110, engine().getPlaybackSpeed());
        assertEquals("+2", text(player, R.id.keyValueText));
        Player.close();

        // Reopening song 1 must bring back the same key and tempo, checked on both the labels and
        // the engine.
        PlayerActivity again = playing(1);
        assertEquals("+2", text(again, R.id.keyValueText));
        assertEquals("+1", text(again, R.id.tempoValueText));
        assertEquals(200, engine().getKeyOffset());
        Player.close();

        // Song 2 starts at key offset 0, so the raised key belongs to song 1 only.
        PlayerActivity other = playing(2);
        assertEquals(0, engine().getKeyOffset());
    }

    @Test
    public void knobsEffectVocalCancelAndMicReachTheEngineAndAreKept() {
        PlayerActivity player = playing(1);
        RotaryKnob music = player.findViewById(R.id.musicVolume);
        music.setValue(50);
        // setValue only moves the knob, so the test also calls the delegate's onKnobRotate with
        // the same value.
        music.getDelegate().onKnobRotate(music, 50);
        RotaryKnob reverb = player.findViewById(R.id.reverbVolume);
        reverb.setValue(30);
        // Worked case: the reverb knob at 30 becomes a mic reverb level of 0.3 in the engine.
        reverb.getDelegate().onKnobRotate(reverb, 30);
        Player.page(player, 2);
        // The effect and vocal cancel buttons sit on page 2 of the panel. The effect button chosen
        // here sets the HALL reverb type.
        player.findViewById(R.id.effectHoleButton).performClick();
        player.findViewById(R.id.vocalCancelButton).performClick();
        assertEquals(0.3f, engine().getMicReverbLevel(), 0.001f);
        assertEquals(SpMediaPlayer.ReverbType.HALL, engine().getReverbType());
        assertTrue(engine().isVocalCanceling());
        // The engine's music volume is kept for comparison with the saved value, because the test
        // does not fix how knob value 50 maps to a volume.
        float musicVolume = engine().getMusicVolume();

        // The mic asks for the microphone first.
        player.findViewById(R.id.micMuteButton).performClick();
        // Granting the microphone request turns the engine's mic on.
        App.answerPermissions(player, null, true);
        assertTrue(engine().isMicOn());
        Player.close();

        // Preferences are read after the player has closed, so the values must be written by then.
        // Effect holds the reverb type's ordinal.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(player);
        assertEquals(musicVolume, prefs.getFloat("MUSIC_VOLUME", -1), 0.001f);
        assertTrue(prefs.getBoolean("VOCAL_CANCEL", false));
        assertEquals(SpMediaPlayer.ReverbType.HALL.ordinal(), prefs.getInt("Effect", -1));
    }

    @Test
    public void lyricsTimingIsKeptForTheSong() {
        PlayerActivity player = playing(1);
        Player.page(player, 3);
        SeekBar timing = player.findViewById(R.id.lyricsTimingSeekbar);
        // The listener is driven by hand, in the order start, change with fromUser true, then
        // stop. The setProgress call alone does not report a user change to it.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(timing).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(timing);
        timing.setProgress(45);
        listener.onProgressChanged(timing, 45, true);
        listener.onStopTrackingTouch(timing);
        // The shown text is not compared with a number. After reopening it must only match this
        // text and not be empty.
        String shown = text(player, R.id.lyricTimingValueText);
        Player.close();

        PlayerActivity again = playing(1);
        Player.page(again, 3);
        assertEquals(shown, text(again, R.id.lyricTimingValueText));
        // Reopening song 1 must also restore the bar itself to 45.
        assertEquals(45, ((SeekBar) again.findViewById(R.id.lyricsTimingSeekbar)).getProgress());
        assertFalse(shown.isEmpty());
    }

    @Test
    public void refusingTheMicrophoneForGoodLeavesTheMicOffAndSaysWhy() {
        PlayerActivity player = playing(1);
        Player.page(player, 2);
        player.findViewById(R.id.micMuteButton).performClick();
        App.answerPermissions(player, null, false);

        // After a refusal, the engine's mic and the mic toggle both stay off, and the dialog
        // carries the record-audio explanation.
        assertFalse(engine().isMicOn());
        assertFalse(((CompoundButton) player.findViewById(R.id.micMuteButton)).isChecked());
        assertEquals(player.getString(R.string.rational_record_audio),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** A finger put down on the view's middle and lifted, through the screen. */
    private static void tap(PlayerActivity player, View view) {
        // The view's centre is worked out in window coordinates. The touch is sent through the
        // activity's dispatchTouchEvent, so it passes through the parent layouts, the sliding
        // panel included, rather than calling performClick on the button.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        player.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Up comes 50 ms after down at the same point, so the pair forms a tap with no movement.
        player.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        Wait.until(() -> true);
    }

    @Test
    public void aTapOnThePanelButtonOpensThePanelAndAnotherClosesIt() {
        PlayerActivity player = playing(1);
        SlidingUpPanelLayout panel = player.findViewById(R.id.slidingLayout);
        View button = player.findViewById(R.id.panelButton);
        tap(player, button);
        // Opening shows both in the panel state and in the button background, which becomes the
        // down drawable. A second tap collapses the panel and brings back the up drawable.
        assertFalse(panel.isCollapsed());
        assertEquals(R.drawable.button_panel_portrait_down2x, shadowOf(button.getBackground()).getCreatedFromResId());

        tap(player, button);
        assertTrue(panel.isCollapsed());
        assertEquals(R.drawable.button_panel_portrait_up2x, shadowOf(button.getBackground()).getCreatedFromResId());
    }
}
