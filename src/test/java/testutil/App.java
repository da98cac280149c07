package testutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import jp.welmerex.karaoke.R;
import jp.welmerex.karaoke.main.MainActivity;
import jp.welmerex.karaoke.main.PetitPrefActivity;

/** Drives the app as a user would: start it, answer permission requests, follow started screens. */
public final class App {
    private App() {
    }

    public static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Opens the settings from the top menu's button, as the user does. */
    public static PetitPrefActivity openSettings(MainActivity main) {
        main.findViewById(R.id.top_menu_setting_button).performClick();
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(PetitPrefActivity.class, intent).setup().get();
    }

    /** The list of settings a settings screen shows. */
    public static PreferenceFragment screen(PetitPrefActivity settings) {
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Answers the host's last permission request as the user would; the result goes to the fragment. */
    public static void answerPermissions(Activity activity, Fragment fragment, boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) {
            // A framework Fragment asks through a started permission screen.
            ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
            assertNotNull("no permission was requested", asked);
            request = new ShadowActivity.PermissionsRequest(
                    asked.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES), asked.requestCode);
        }
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        if (grant) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        }
        if (fragment != null) {
            fragment.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        } else {
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
        Wait.until(() -> true);
    }

    /** The screen the activity started last, created and resumed. */
    public static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen was started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T next = Robolectric.buildActivity(type, intent).setup().get();
        Wait.until(() -> true);
        return next;
    }
}
