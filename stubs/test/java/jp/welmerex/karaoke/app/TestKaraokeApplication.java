/*
 * Host stand-in: the start of the app under Robolectric, which uses this class in place of the
 * manifest's KaraokeApplication (a Test-prefixed subclass in the same package). Before the app
 * itself starts, it starts the stand-in servers (lyrics, PreSing dictionary, Flickr), installs
 * the device's media library and two apps that take shared text, and does what the system does
 * for a bound service: creates PlayerService and hands its binder to whoever binds to it.
 * It also gives http URLs the platform's own HTTP client (com.android.okhttp, which android-all
 * holds) in place of the JVM's, once per process: like the device, it ignores a streaming mode set
 * on a request without a body, where the JVM's throws ProtocolException.
 */
package jp.welmerex.karaoke.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;

import com.android.okhttp.HttpHandler;

import org.robolectric.Robolectric;

import java.net.URL;

import jp.welmerex.karaoke.service.PlayerService;

import standin.AudioEngineStandin;
import standin.DictionaryServer;
import standin.FlickrServer;
import standin.LyricsServer;
import standin.MediaStandin;

public class TestKaraokeApplication extends KaraokeApplication {

    private static boolean sPlatformHttp;

    @Override
    public void onCreate() {
        if (!sPlatformHttp) {
            URL.setURLStreamHandlerFactory(protocol -> "http".equals(protocol) ? new HttpHandler() : null);
            sPlatformHttp = true;
        }
        LyricsServer.start();
        DictionaryServer.start();
        FlickrServer.start();
        MediaStandin.install(this);
        AudioEngineStandin.reset();
        for (String app : new String[] {"com.example.mail", "com.example.notes"}) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = app;
            info.activityInfo.name = app + ".SendActivity";
            info.activityInfo.applicationInfo = new ApplicationInfo();
            info.activityInfo.applicationInfo.packageName = app;
            info.nonLocalizedLabel = app.substring(app.lastIndexOf('.') + 1);
            shadowOf(getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), info);
        }
        super.onCreate();
        // The binding the app asked for in onCreate is answered on the main looper, after this.
        ComponentName service = new ComponentName(this, PlayerService.class);
        PlayerService player = Robolectric.buildService(PlayerService.class).create().get();
        shadowOf(this).setComponentNameAndServiceForBindService(service, player.onBind(new Intent().setComponent(service)));
    }
}
