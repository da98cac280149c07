/*
 * Plays a slideshow of local photos through to its end. SpSlideshowUtils lists the images that
 * MediaStandin.install provides, album by album, and each becomes an SpSlideshowItem.
 * SpSlideshowPlayerController loads these items, prepares them and plays them once with repeat
 * off. A broadcast receiver records the prepared and finished actions, which the test waits on,
 * and SlideshowEngineStandin reports which slides were fetched.
 */
package jp.welmerex.sdk.slideshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import jp.welmerex.sdk.slideshow.SpSlideshowPlayerConstants.SpSlideRepeatMode;
import jp.welmerex.sdk.slideshow.SpSlideshowPlayerConstants.SpSlideSourceType;
import standin.MediaStandin;
import standin.SlideshowEngineStandin;
import testutil.Wait;

@RunWith(RobolectricTestRunner.class)
public class SlideshowControllerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void localSlidesPrepareAndPlayToTheEnd() {
        MediaStandin.install(app);
        List<String> events = new ArrayList<>();
        IntentFilter filter = new IntentFilter("jp.welmerex.spslideshowkit.SPSLIDE_PLAYBACK_IS_PREPARED_TO_PLAY_DID_CHANGE_BROADCAST");
        filter.addAction("jp.welmerex.spslideshowkit.SPSLIDE_PLAYBACK_DID_FINISH_BROADCAST");
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the text after "SPSLIDE_PLAYBACK_", so the two actions are recorded
                // as "IS_PREPARED_TO_PLAY_DID_CHANGE_BROADCAST" and "DID_FINISH_BROADCAST".
                events.add(intent.getAction().replaceAll(".*SPSLIDE_PLAYBACK_", ""));
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);

        // The device's photos, album by album, as the player collects them.
        List<SpSlideshowItem> items = new ArrayList<>();
        for (Bundle album : SpSlideshowUtils.fetchAlbums(app, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)) {
            // Albums carry their id under "_aid" and images carry their path under "_ipt".
            for (Bundle image : SpSlideshowUtils.fetchImagesFromAlbum(app, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, album.getLong("_aid"))) {
                SpSlideshowItem item = new SpSlideshowItem();
                item.setImagePath(image.getString("_ipt"));
                item.setSourceType(SpSlideSourceType.SpSlideSourceTypeLocal);
                // Each slide lasts 2 seconds with a 0.5-second transition; three slides give the
                // asserted total of 6.0, so transitions add nothing to the total.
                item.setDuration(2);
                item.setTransitionDuration(0.5);
                items.add(item);
            }
        }
        assertEquals(3, items.size());

        SpSlideshowPlayerController controller = SpSlideshowPlayerController.getInstance().initialize(app);
        // Its view draws once it is in a window, as the player puts it.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(controller.getView());
        // With repeat off, playback ends after the last slide, and the finish broadcast can
        // arrive.
        controller.setRepeatMode(SpSlideRepeatMode.SpSlideRepeatModeNone);
        assertTrue(controller.loadSlideItems(items));
        controller.prepareToPlay();
        Wait.until(() -> events.contains("IS_PREPARED_TO_PLAY_DID_CHANGE_BROADCAST"));
        assertEquals(6.0, controller.getTotalDuration(), 0.001);

        controller.play();
        // Advances the main looper 100 ms at a time, at most 100 steps (10 seconds of looper
        // time), and stops early once the finish event is recorded.
        for (int i = 0; i < 100 && !events.contains("DID_FINISH_BROADCAST"); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(String.valueOf(events), events.contains("DID_FINISH_BROADCAST"));
        // Slides 0, 1 and 2 must each have been fetched, in that order.
        assertEquals(List.of(0, 1, 2), SlideshowEngineStandin.fetchedSlides());
    }
}
