/*
 * Host stand-in: the Back key on a screen. Robolectric's activity shadow finishes the screen on
 * Back; the platform first pops the screen's fragment back stack and finishes it only when the
 * stack is empty. This shadow keeps Robolectric's activity and adds that first step.
 */
package standin;

import android.app.Activity;
import android.app.FragmentManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

@Implements(Activity.class)
public class ActivityStandin extends ShadowActivity {

    @RealObject
    private Activity activity;

    @Implementation
    @Override
    protected void onBackPressed() {
        FragmentManager fragments = activity.getFragmentManager();
        if (!fragments.isStateSaved() && fragments.popBackStackImmediate()) {
            return;
        }
        super.onBackPressed();
    }
}
