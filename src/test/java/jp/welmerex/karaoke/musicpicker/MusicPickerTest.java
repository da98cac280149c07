/*
 * Drives the karaoke picker from the main screen's menu button, through the storage permission
 * answer, into MusicPickerActivity. It then checks the picker's tabs, its first list, and what
 * tapping a song hands to PlayerActivity. The second test refuses the same request and follows the
 * explanation dialog into the system's app settings screen. Both tests start from App.start and
 * read what happened from Robolectric's record of started activities.
 */
package jp.welmerex.karaoke.musicpicker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import jp.welmerex.karaoke.R;
import jp.welmerex.karaoke.main.MainActivity;
import jp.welmerex.karaoke.musicplayer.PlayerActivity;
import testutil.App;
import testutil.Rows;
import testutil.Wait;

@RunWith(RobolectricTestRunner.class)
public class MusicPickerTest {

    /**
     * The list is taken from the ListFragment placed in R.id.main_root. The test calls this again
     * after the tab switch instead of reusing the earlier ListView.
     */
    private static ListView list(MusicPickerActivity picker) {
        return Rows.loaded((ListFragment) picker.getFragmentManager().findFragmentById(R.id.main_root));
    }

    @Test
    public void karaokeAsksForStorageThenTabsListTheLibraryAndASongOpensThePlayer() {
        MainActivity main = App.start();
        main.findViewById(R.id.top_menu_karaoke_button).performClick();
        // The answer is given for the fragment in the main root slot, and true grants storage.
        App.answerPermissions(main, main.getFragmentManager().findFragmentById(R.id.main_root), true);
        MusicPickerActivity picker = App.follow(main, MusicPickerActivity.class);

        assertEquals(5, picker.getActionBar().getTabCount());
        // The picker opens on its first tab, which must list exactly these three names in this
        // order.
        assertEquals(List.of("The Paper Planes", "無名", "青空バンド"), Rows.texts(list(picker), R.id.itemText1));

        // Tab index 2, the third tab, lists song titles. The row is looked up by title, so the
        // test does not depend on where さくら通り sits.
        picker.getActionBar().selectTab(picker.getActionBar().getTabAt(2));
        Wait.until(() -> true);
        ListView songs = list(picker);
        List<String> titles = Rows.texts(songs, R.id.itemText1);
        assertTrue(titles.toString(), titles.contains("さくら通り"));
        int row = titles.indexOf("さくら通り");
        Rows.tap(songs, row);

        // Robolectric records the intent instead of launching PlayerActivity, so the test reads it
        // back here.
        Intent player = shadowOf(picker).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        // Worked case: if the tab shows N titles and the tapped one is row k, the player gets N
        // ids in play_list and start_index k. The whole shown list becomes the play list, starting
        // at the tapped row.
        long[] ids = player.getLongArrayExtra("play_list");
        assertEquals(titles.size(), ids.length);
        assertEquals(row, player.getIntExtra("start_index", -1));
    }

    @Test
    public void refusingStorageForGoodExplainsWhyAndOffersTheAppSettings() {
        MainActivity main = App.start();
        main.findViewById(R.id.top_menu_karaoke_button).performClick();
        App.answerPermissions(main, main.getFragmentManager().findFragmentById(R.id.main_root), false);

        // Even on refusal, the system request must have gone out first, so the next started
        // activity carries the permission request action.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(main).getNextStartedActivity().getAction());
        AlertDialog why = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.rational_read_external_storage_media), shadowOf(why).getMessage().toString());
        // Confirming the explanation dialog is what leads to the settings screen checked next.
        why.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Wait.until(() -> true);
        // The next screen is the app's settings, not the picker.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
    }
}
