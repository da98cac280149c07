/*
 * Process-wide setup done once in onCreate. It starts crash reporting, registers for activity
 * lifecycle callbacks, settles preference defaults, binds PlayerService and activates the social
 * account store. It then builds PreSing and configures its Japanese and default TTS engines from
 * stored settings, and creates the BackgroundWatcher. The static sSettings and sResources are
 * filled only in onCreate, so static helpers such as the error-message lookups must not run before
 * it. Resume and pause counts drive isApplicationInForeground, and a stored tempo scales TTS
 * speech rates within limits taken from preferences.
 */
package jp.welmerex.karaoke.app;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.valvotia.sdk.android.presing.IPreSingTts;
import com.valvotia.sdk.android.presing.PreSing;

import io.fabric.sdk.android.Fabric;

import java.util.Locale;

import jp.welmerex.karaoke.R;
import jp.welmerex.karaoke.service.PlayerService;
import jp.welmerex.sdk.SpDataError;
import jp.welmerex.sdk.SpNetworkError;
import jp.welmerex.sdk.SpServerError;
import jp.welmerex.sdk.socialphoto.SpSocialAccountStore;

public class KaraokeApplication extends MultiDexApplication implements Application.ActivityLifecycleCallbacks{
    private static final String TAG = "KaraokeApplication";
    private static final String PREF_PRESING_VOL = "PRESING_VOLUME";

    private static SharedPreferences sSettings;
    private static Resources sResources;
    private PreSing mPreSing = null;
    /**
     * Last tempo given to updateTtsSpeechRate(float), reused when a single locale is refreshed.
     * The starting value of 1.0 leaves the adjusted rate unscaled.
     */
    private float mTempo = 1.0f;

    private BackgroundWatcher mBackgroundWatcher;

    /**
     * Counts of activity resumes and pauses over the whole process. They only grow, and only their
     * comparison is used.
     */
    private static int resumed;
    private static int paused;

    public PreSing getPreSing() {
        return mPreSing;
    }

    public BackgroundWatcher getBackgroundWatcher() {
        return mBackgroundWatcher;
    }

    public KaraokeApplication() {
    }

    @Override
    public void onCreate() {
    	super.onCreate();
        Fabric.with(this, new Crashlytics());
        registerActivityLifecycleCallbacks(this);

        // DefaultValue for SCORING_ENABLE
        boolean scoringDefaultValue = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Disable for Android 7.0 or later
            scoringDefaultValue = false;
        }

        sSettings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The stored value is read with the SDK-based default before setDefaultValues runs, then
        // written back afterwards. Any default setDefaultValues writes for this key is replaced,
        // so devices on Android 7.0 or later keep false unless the user changed it.
        boolean scoringEnabled = sSettings.getBoolean("PREF_SCORING_ENABLED", scoringDefaultValue);
        PreferenceManager.setDefaultValues(getApplicationContext(), R.xml.user_preference, false);
        PreferenceManager.setDefaultValues(getApplicationContext(), R.xml.presing_preference, false);
        SharedPreferences.Editor editor = sSettings.edit();
        editor.putBoolean("PREF_SCORING_ENABLED", scoringEnabled);
        editor.apply();

        sResources = getApplicationContext().getResources();

        // Bind to PlayerService
        Intent intent = new Intent(this, PlayerService.class);
        // BIND_AUTO_CREATE starts PlayerService if it is not running. The result arrives later
        // through mConnection, so mBound stays false until onServiceConnected.
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

        Bundle bundle = new Bundle();
        bundle.putString("spakpckf", SocialClientDefines.CLIENT_CONSUMER_KEY_FLICKR);
        bundle.putString("spakpcsf", SocialClientDefines.CLIENT_CONSUMER_SECRET_FLICKR);
        bundle.putString("spskpruf", SocialClientDefines.CLIENT_REDIRECT_URI_FLICKR);
        bundle.putString("spakpcip", SocialClientDefines.CLIENT_CLIENT_ID_PICASA);
        bundle.putString("spakprup", SocialClientDefines.CLIENT_REDIRECT_URI_PICASA);
        // An IllegalStateException here is printed and swallowed, so the PreSing and watcher setup
        // below still runs.
        try {
            SpSocialAccountStore.getInstance().activateWithKeys(this, bundle);
        } catch(IllegalStateException e) {
            e.printStackTrace();
        }

        // Master PreSing volume, a float multiplier applied to both per-engine volumes below.
        float volume = sSettings.getFloat(PREF_PRESING_VOL, 1.0f);
        mPreSing = new PreSing(this);
        mPreSing.setAutoAdjustEnabled(sSettings.getBoolean("presing_auto_adjust", true));
        mPreSing.setAutoAdjustTimeLimit(2000);
        // Must follow the PreSing construction, because setDefaultTts calls into mPreSing and may
        // store engine names read from it.
        setDefaultTts();
        mPreSing.setTtsNameForLanguage(null, getSettingStr("tts_default", ""));
        IPreSingTts tts = mPreSing.getPreSingTts(Locale.JAPANESE);
        // Percent settings become factors. For example, tts_j_volume 80 with a master volume of
        // 0.5 gives 0.8 × 0.5 = 0.4.
        tts.setVolume((float)sSettings.getInt("tts_j_volume", 100) / 100.0f * volume);
        // Pan is stored in tenths, so the default -4 becomes -0.4. The same tts_pan key is used
        // for both engines.
        tts.setPan((float)sSettings.getInt("tts_pan", -4) / 10.0f);
        tts.setSpeechRate((float)sSettings.getInt("tts_j_rate", 120) / 100.0f);
        tts.setAdjustRateLimit((float)sSettings.getInt("tts_j_adjust_rate_limit", 150) / 100.0f);
        tts.setPitch((float)sSettings.getInt("tts_j_pitch", 100) / 100.0f);
        tts.setSpeechOffset(sSettings.getInt("tts_j_offset", 1600));
        tts.setSpeechPerIntervalLimit(0.9f);
        // Same setup for the engine used with a null locale, read from the tts_d_ keys.
        tts = mPreSing.getPreSingTts(null);
        tts.setVolume((float)sSettings.getInt("tts_d_volume", 100) / 100.0f * volume);
        tts.setPan((float)sSettings.getInt("tts_pan", -4) / 10.0f);
        tts.setSpeechRate((float)sSettings.getInt("tts_d_rate", 120) / 100.0f);
        tts.setAdjustRateLimit((float)sSettings.getInt("tts_d_adjust_rate_limit", 150) / 100.0f);
        tts.setPitch((float)sSettings.getInt("tts_d_pitch", 100) / 100.0f);
        tts.setSpeechOffset(sSettings.getInt("tts_d_offset", 1600));
        tts.setSpeechPerIntervalLimit(0.9f);

        mBackgroundWatcher = new BackgroundWatcher();
        // Registering here lets onTrimMemory reach the watcher for the whole process, not per
        // activity.
        registerComponentCallbacks(mBackgroundWatcher);
    }

    @Override
    public void onTerminate() {
        // Unbind from service
        if (mBound) {
            mBound = false;
            unbindService(mConnection);
        }
        super.onTerminate();
    }

    /** state of PlayerService */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            mBound = true;
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBound = false;
        }
    };
    private boolean mBound;


    /**
     * If either stored engine name is empty, PreSing first picks its own defaults. Each empty name
     * is then filled from PreSing and saved, and each non-empty name is applied to PreSing. A
     * Japanese name is saved only if it starts with "jp.", and a default name only if it does not.
     * If PreSing reports null or a name that fails its rule, the preference stays empty and the
     * check repeats on the next call.
     */
    public void setDefaultTts() {
        String jPre = getSettingStr("tts_japanese", "");
        String dPre = getSettingStr("tts_default", "");
        if (jPre.equals("") || dPre.equals("")) {
            mPreSing.setDefaultTtsName();
        }

        if (jPre.equals("")) {
            String jTtsName = mPreSing.getTtsNameForLanguage(Locale.JAPANESE);
            if (jTtsName != null && jTtsName.startsWith("jp.")) {
                SharedPreferences.Editor editor = sSettings.edit();
                editor.putString("tts_japanese", jTtsName);
                editor.apply();
            }
        } else {
            mPreSing.setTtsNameForLanguage(Locale.JAPANESE, jPre);
        }

        if (dPre.equals("")) {
            String dTtsName = mPreSing.getTtsNameForLanguage(null);
            if (dTtsName != null && !dTtsName.startsWith("jp.")) {
                SharedPreferences.Editor editor = sSettings.edit();
                editor.putString("tts_default", dTtsName);
                editor.apply();
            }
        } else {
            mPreSing.setTtsNameForLanguage(null, dPre);
        }
    }
    
    public SharedPreferences getSettings() {
        return sSettings;
    }

    /**
     * Maps known server error codes to localized strings; any other code gets the unknown-error
     * string. All three lookups read sResources, which is set in onCreate.
     */
    public static String getSeverErrorMessage(SpServerError e) {
    	switch (e.code) {
    	case 131073:
    		return sResources.getString(R.string.sdkerr_server_license);
    	case 131074:
    		return sResources.getString(R.string.sdkerr_server_parameters);
    	case 131075:
    		return sResources.getString(R.string.sdkerr_server_database);
    	case 131076:
    		return sResources.getString(R.string.sdkerr_server_maintenace);
    	case 131077:
    		return sResources.getString(R.string.sdkerr_server_duplicate);
    	case 131078:
    		return sResources.getString(R.string.sdkerr_sever_already_exists);
    	}
    	return sResources.getString(R.string.sdkerr_unkonwn);
    }
    
    public static String getNetworkErrorMessage(SpNetworkError e) {
    	switch (e.code) {
    	case 65537:
    		return sResources.getString(R.string.sdkerr_network_io);
    	case 65539:
    		return sResources.getString(R.string.sdkerr_network_response);
    	}
    	return sResources.getString(R.string.sdkerr_unkonwn);
    }

    public static String getDataErrorMessage(SpDataError e) {
    	switch (e.code) {
    	case 196609:
    		return sResources.getString(R.string.sdkerr_data_empty);
    	case 196610:
    		return sResources.getString(R.string.sdkerr_data_invalid);
    	case 196611:
    		return sResources.getString(R.string.sdkerr_data_invalid_lyrics);
    	}
    	return sResources.getString(R.string.sdkerr_unkonwn);
    }

    /**
     * Switching from activity A to B gives A resume (1), A pause (1), B resume (2), so 2 > 1
     * counts as foreground. A single activity paused leaves 1 > 1, which is false.
     */
    public static boolean isApplicationInForeground() {
        return resumed > paused;
    }

    public void updateTtsSpeechRate(Locale locale) {
        setTtsSpeechRate(locale, mTempo);
    }

    /**
     * Stores the tempo, then rescales both the Japanese engine and the null-locale engine from
     * their own adjusted rates.
     */
    public void updateTtsSpeechRate(float tempo) {
        mTempo = tempo;
        setTtsSpeechRate(Locale.JAPANESE, tempo);
        setTtsSpeechRate(null, tempo);
    }

    private void setTtsSpeechRate(Locale locale, float tempo) {
        IPreSingTts tts = mPreSing.getPreSingTts(locale);
        float sr = tts.getAdjustedSpeechRate() * tempo;
        // Locale is compared by identity, so only the Locale.JAPANESE constant reads the tts_j_
        // keys. Any other locale, null included, uses tts_d_.
        float minsr = (float)sSettings.getInt(locale == Locale.JAPANESE ? "tts_j_rate" : "tts_d_rate", 120) / 100.0f;
        float maxsr = (float)sSettings.getInt(locale == Locale.JAPANESE ? "tts_j_adjust_rate_limit" : "tts_d_adjust_rate_limit", 150) / 100.0f;
        // Clamps to the range [rate setting, adjust limit]. With an adjusted rate of 1.2 and tempo
        // 1.5, 1.8 is cut to 1.5. With tempo 0.5, 0.6 is raised to 1.2. If the minimum exceeds the
        // maximum, the minimum wins.
        sr = Math.max(Math.min(sr, maxsr), minsr);
        tts.setCurrentSpeechRate(sr);
    }

    // Application.ActivityLifecycleCallbacks
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        ++resumed;
        Log.d(TAG, String.format("onActivityResumed resumed -> %d", resumed));
        // Any resumed activity marks the watcher foreground. Pausing does not mark it background;
        // that comes from screen-off or memory trimming.
        mBackgroundWatcher.setForeground(true);
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle){
    }

    @Override
    public void onActivityPaused(Activity activity) {
        ++paused;
        Log.d(TAG, String.format("onActivityPaused paused -> %d", paused));
        // Fires on every activity pause with this fixed action, reaching any receiver registered
        // for it.
        sendBroadcast(new Intent("jp.welmerex.karaoke.app.onActivityPaused"));
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    /**
     * Turns a null result into the empty string, so callers can use equals("") without a null
     * check.
     */
    private static String getSettingStr(String name, String def) {
        String value = sSettings.getString(name, def);
        return value == null ? "" : value;
    }
}
