package jp.welmerex.karaoke.musicplayer;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

/**
 * Activity class to pick the application the sharing intent is sent to
 */
public class IntentPickerActivity extends Activity
        implements IntentListFragment.OnItemSelectedListener {
    public static final String KEY_INTENT_TYPE = "INTENT_TYPE";
    public static final String KEY_TITLE = "TITLE";
    public static final String KEY_MESSAGE_TEXT = "MESSAGE_TEXT";

    /**
     * Used when the starting intent gives no title.
     */
    private static final String DEFAULT_TITLE = "共有";

    private String mIntentType = "";
    private String mMessageText = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = DEFAULT_TITLE;

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // MIME type of the sharing intent
            mIntentType = bundle.getString(KEY_INTENT_TYPE, mIntentType);
            title = bundle.getString(KEY_TITLE, DEFAULT_TITLE);
            // Text that will be set only to Extra key of android.intent.extra.TEXT
            mMessageText = bundle.getString(KEY_MESSAGE_TEXT, mMessageText);
        }
        setTitle(title);

        // Only on first creation. After recreation the FragmentManager restores the existing
        // fragment, and adding another would stack a duplicate.
        if (savedInstanceState == null) {
            IntentListFragment fragment = new IntentListFragment();

            Bundle args = new Bundle();
            args.putString(KEY_INTENT_TYPE, mIntentType);
            fragment.setArguments(args);

            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(android.R.id.content, fragment, null);
            ft.commit();
        }
    }

    @Override
    public void onItemSelected(ResolveInfo info) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mIntentType);
        // Limits the send to the chosen activity, with the same MIME type used to build the list.
        intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        intent.putExtra(Intent.EXTRA_TEXT, mMessageText);
        startActivity(intent);

        // close this activity
        finish();
    }
}
