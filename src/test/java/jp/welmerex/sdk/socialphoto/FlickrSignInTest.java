/*
 * Runs the browser sign-in for the "Flickr" account type after FlickrServer.start() and checks
 * what it leaves behind. signIn activates SpSocialAccountStore with the app's keys and asks for
 * access. It then fetches the started ACTION_VIEW URL by hand to get a 302 redirect, passes that
 * redirect to ReceiveCallbackActivity, and waits for the listener's answer. The test then builds a
 * second store through its constructor, activates it, and expects it to find the account, its
 * username and its photos.
 */
package jp.welmerex.sdk.socialphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import jp.welmerex.karaoke.app.ReceiveCallbackActivity;
import jp.welmerex.karaoke.app.SocialClientDefines;
import jp.welmerex.sdk.socialphoto.model.SpSocialPhoto;
import standin.FlickrServer;
import testutil.Wait;

@RunWith(RobolectricTestRunner.class)
public class FlickrSignInTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A field rather than a local, so the listener stays reachable after signIn returns.
     */
    private SpSocialAccountStoreFinishAccessListener listener;

    @Before
    public void startServer() {
        FlickrServer.start();
    }

    /** Activates an account store with the app's keys, as the application does at start. */
    private SpSocialAccountStore activate(SpSocialAccountStore store) {
        Bundle keys = new Bundle();
        // The reloaded store gets this same bundle, so both stores are activated with identical
        // keys.
        keys.putString("spakpckf", SocialClientDefines.CLIENT_CONSUMER_KEY_FLICKR);
        keys.putString("spakpcsf", SocialClientDefines.CLIENT_CONSUMER_SECRET_FLICKR);
        keys.putString("spskpruf", SocialClientDefines.CLIENT_REDIRECT_URI_FLICKR);
        keys.putString("spakpcip", SocialClientDefines.CLIENT_CLIENT_ID_PICASA);
        keys.putString("spakprup", SocialClientDefines.CLIENT_REDIRECT_URI_PICASA);
        store.activateWithKeys(app, keys);
        return store;
    }

    /** Signs in as a user would: the app opens the browser, the browser comes back through the redirect. */
    private void signIn() throws Exception {
        SpSocialAccountStore store = activate(SpSocialAccountStore.getInstance());
        SpSocialAccountType flickr = store.getAccountTypeWithAccountTypeIdentifier("Flickr");
        // A one-slot array lets the lambda report the result; null means no answer yet, so the
        // wait ends on a grant or on a refusal.
        Boolean[] granted = new Boolean[1];
        // The store holds its listener weakly, as the player keeps its own in a static field.
        listener = (s, identifier, ok, error) -> granted[0] = ok;
        store.registeAccountStoreFinishAccessListener(listener);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        store.requestAccessToAccount(activity, flickr);
        // The browser intent may be started after requestAccessToAccount returns, so the test
        // waits for it.
        Wait.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());

        HttpURLConnection authorize = (HttpURLConnection) new URL(browser.getData().toString()).openConnection();
        // Redirects are not followed, so the 302 status and its Location header, the app's
        // callback URI, can be read instead of fetched.
        authorize.setInstanceFollowRedirects(false);
        assertEquals(302, authorize.getResponseCode());
        Uri redirect = Uri.parse(authorize.getHeaderField("Location"));
        assertEquals("jp.welmerex.karaoke", redirect.getScheme());

        // Only create() runs; the redirect URI in the intent must be enough for the sign-in to
        // finish and reach the listener.
        Robolectric.buildActivity(ReceiveCallbackActivity.class, new Intent(Intent.ACTION_VIEW, redirect)).create();
        Wait.until(() -> granted[0] != null);
        assertTrue(granted[0]);
    }

    @Test
    public void signInIsStoredSurvivesANewLoadAndFetchesPhotos() throws Exception {
        signIn();
        // This store comes from the constructor rather than getInstance(), so it can only know the
        // account from what the first sign-in stored.
        SpSocialAccountStore reloaded = activate(ReflectionHelpers.callConstructor(SpSocialAccountStore.class));
        SpSocialAccount account = reloaded.getAccountWithAccountType(reloaded.getAccountTypeWithAccountTypeIdentifier("Flickr"));
        assertNotNull(account);
        assertEquals("karaoke_fan", account.getUsername());

        // An empty albumId lists all three photos; album 72157600000000002 holds one, whose URL
        // contains "/photos/903_z".
        assertEquals(3, fetch(account, "").size());
        List<String> album = fetch(account, "72157600000000002");
        assertEquals(1, album.size());
        assertTrue(album.get(0), album.get(0).contains("/photos/903_z"));
    }

    private static List<String> fetch(SpSocialAccount account, String albumId) {
        List<String> urls = new ArrayList<>();
        boolean[] done = new boolean[1];
        // The callback asserts the OK status itself, collects each photo's image URL, and sets
        // done last.
        SpSocialRequest.fetchPhotos(account, albumId, (photos, error) -> {
            assertEquals(SpSocialError.SpSocialErrorOK, error);
            for (SpSocialPhoto photo : photos) {
                urls.add(photo.getImageUrl());
            }
            done[0] = true;
        });
        Wait.until(() -> done[0]);
        return urls;
    }
}
