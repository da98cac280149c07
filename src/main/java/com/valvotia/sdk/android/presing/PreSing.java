/*
 * Speaks song lyrics in step with an external music player. Encrypted lyric data is decrypted with
 * a device- and app-derived key and loaded into a LyricsHolder, and the Japanese or English speech
 * engine is chosen from its locale. The status goes IDLE → INITIALIZING on load. TtsCallback then
 * moves it to PREPARED, optionally through PREPARING and adjustSpeechRate; preSpeakIfNecessary
 * moves it to PRESPEAKING, and the engine callback after pre-speaking moves it to STARTED. After
 * startSynchronous, SyncHandler polls the player and speaks the text at position plus speech
 * offset until stopSynchronous. Pronunciation dictionaries come from built-in JSON, a background
 * POST per engine name and a local cache, and are merged into the lyrics on load or when the
 * engine changes.
 */
package com.valvotia.sdk.android.presing;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance holds one playback session. The sync handler is created during construction, so the
 * constructing thread must have a Looper, and polling, callbacks and status changes run on that
 * thread.
 */
public class PreSing implements IPreSing {

    //デバイス情報
    private String deviceId;                //Android ID
    /**
     * These fields and deviceId are joined, together with Build.SERIAL and Build.FINGERPRINT, into
     * the key source for Decryptor.decrypt in setPreSingData. Lyric data therefore decrypts only
     * with the same device and app values. A field that loadDeviceInfo leaves null adds the text
     * "null" to the key.
     */
    private String packageName;             //アプリのパッケージ名
    private String appName;                 //アプリ名
    private String versionCode;             //アプリのバージョンコード
    private String versionName;             //アプリのバージョン名

    /**
     * Assigned only inside setStatus, so every change reaches eventListener.
     */
    private Status status = Status.IDLE;
    /**
     * Maps player positions, shifted by the engine's speech offset, to the text to speak; its
     * locale decides which engine becomes currentTts.
     */
    private LyricsHolder speechTiming;
    IPreSingPlayer player = null;
    String uuid;
    /**
     * Set only by a successful startPhoneticRegister; finishPhoneticRegister dereferences it, so
     * finish must follow a successful start.
     */
    private LyricCursor phoneticRegister;
    private EventListener eventListener = null;
    private SpeakListener speakListener = null;
    /**
     * Read by TtsCallback when the engine reports readiness during INITIALIZING; it decides
     * whether adjustSpeechRate runs.
     */
    boolean autoAdjustEnabled = false;
    /**
     * Milliseconds adjustSpeechRate may spend measuring synthesized audio; 0 skips the measurement
     * and keeps the formula estimate.
     */
    private int autoAdjustTimeLimit = 3000;
    BaseTts japaneseTts = null;
    private BaseTts englishTts = null;
    /**
     * Always refers to japaneseTts or englishTts; replaceTts redirects it when the engine it
     * points to is swapped out.
     */
    private BaseTts currentTts = null;
    @NonNull
    private final Context appContext;

    /**
     * Cleared on every lyric load and prepended to the text spoken by preSpeakIfNecessary.
     */
    private String pendingText = "";
    /**
     * Delay in milliseconds before the next poll while the player is not playing or nothing is
     * loaded.
     */
    private static final long FIELD_CHECK_PERIOD = 5;
    /**
     * Delay in milliseconds between polls while the player is playing.
     */
    private static final long TRACKING_PERIOD = 5;
    /**
     * True until startSynchronous. scheduleSync posts nothing while it is set, which ends the
     * polling loop.
     */
    private boolean syncStopped = true;
    /**
     * Wall-clock time of the last sync that found text; syncSpeech pairs it with lastPosition to
     * estimate the playback rate.
     */
    private long lastCheckTime = 0;
    /**
     * Reset to 0 on each load, so the first sync after a load skips the rate estimate and speaks.
     */
    private long lastPosition = 0;
    private static final int WHAT_SYNC = 1;
    private static final int WHAT_UNREGISTER = 3;
    /**
     * A Handler built without a Looper binds to the constructing thread's Looper, so sync messages
     * run there.
     */
    private final Handler syncHandler = new SyncHandler(this);
    /**
     * Guards against nested registration; cleared by finishPhoneticRegister.
     */
    private boolean registering = false;
    private static final String DICTIONARY_SERVER_URL = "https://dictionary-data.example/";
    private static final String GET_DIC = "GetDictionary.php";
    /** System property that, when set, replaces DICTIONARY_SERVER_URL (ends with "/"). */
    static final String DICTIONARY_URL_PROPERTY = "com.valvotia.sdk.android.presing.dictionaryUrl";
    /**
     * Keyed by engine name, and each entry holds an internalDictionary array of target/phonetic
     * pairs. fetchDictionary reads it again to put the built-in entries ahead of the server's
     * entries.
     */
    private JSONObject builtinDictionaries = null;
    /**
     * Volatile because the fetchDictionary background task replaces these dictionaries while the
     * main thread reads them in setPreSingData and the setTts methods.
     */
    private volatile JSONArray japaneseDictionary = null;
    private volatile JSONArray englishDictionary = null;
    private volatile JSONObject foreignDictionary = null;

    private TtsCallback ttsCallback = new TtsCallback();

    /**
     * Local store for user phonetics per lyrics id and engine name, foreign dictionaries per
     * engine name, and a queue read by restoreTts.
     */
    LocalDb dictionaryCache;

    public PreSing(@NonNull Context context) {
        // The application context is kept for later engine creation and preferences, while the
        // passed context is still used directly for the initial engines and device info.
        appContext = context.getApplicationContext();
        {
            // Devサーバ使用時の警告
            if (DICTIONARY_SERVER_URL.equals("http://203.0.113.42/pre-data/")) {
                Toast.makeText(appContext, "<！> Devサーバ使用", Toast.LENGTH_LONG).show();
                Log.d("PreSing", "<！> Devサーバ使用");
            }
        }
        // Both engines share ttsCallback, so a state change from either one drives the status
        // machine, whichever is current.
        japaneseTts = new AndroidTts(context);
        japaneseTts.setLocale(Locale.JAPANESE);
        japaneseTts.setListener(ttsCallback);
        englishTts = new AndroidTts(context);
        englishTts.setLocale(Locale.ENGLISH);
        englishTts.setListener(ttsCallback);
        currentTts = japaneseTts;
        speechTiming = new LyricsHolder();
        loadDeviceInfo(context);
        dictionaryCache = new LocalDb(context);
        loadUuid(context);
        try {
            builtinDictionaries = new JSONObject("{\"com.google.android.tts\":{\"internalDictionary\":[{\"target\":\"[\\\"※$=@#<>,％＃＠＊…‥＋±×＝]\",\"phonetic\":\" \"},{\"target\":\"[\\-〜～−]\",\"phonetic\":\"ー\"},{\"target\":\"君\",\"phonetic\":\"きみ\"},{\"target\":\"一日\",\"phonetic\":\"一にち\"},{\"target\":\"身体($|[^能])\",\"phonetic\":\"からだ$2\"},{\"target\":\"生命($|[あ-ん])\",\"phonetic\":\"命$2\"},{\"target\":\"永遠([にの])\",\"phonetic\":\"とわ$2\"},{\"target\":\"行っ([たて])\",\"phonetic\":\"いっ$2\"},{\"target\":\"([む向]こう|[む向]かい|[あこそど]っち|[あこそど]ちら)側\",\"phonetic\":\"$2がわ\"},{\"target\":\"側($|[あ-ん])\",\"phonetic\":\"そば$2\"},{\"target\":\"あの娘\",\"phonetic\":\"あの子\"},{\"target\":\"陽([あ-ん差溜様灼焼向当照])\",\"phonetic\":\"日$2\"},{\"target\":\"([^0-9a-z]+|[a-z]{2,})[xｘ×][2-9]([^0-9]?)\",\"phonetic\":\"$2 $3\"}]},\"jp.kddilabs.n2tts\":{\"internalDictionary\":[{\"target\":\"[\\\\¥,※@*+％＠＊＋÷×＼]\",\"phonetic\":\" \"},{\"target\":\"失く\",\"phonetic\":\"なく\"},{\"target\":\"明日\",\"phonetic\":\"あした\"},{\"target\":\"遙か\",\"phonetic\":\"はるか\"},{\"target\":\"([む向]こう|むかい|向か?い|[あこそど]っち|[あこそど]ちら)側\",\"phonetic\":\"$2がわ\"},{\"target\":\"側($|[あ-ん])\",\"phonetic\":\"そば$2\"},{\"target\":\"あの娘\",\"phonetic\":\"あの子\"},{\"target\":\"僕等\",\"phonetic\":\"僕ら\"},{\"target\":\"生命($|[あ-ん])\",\"phonetic\":\"命$2\"},{\"target\":\"人($|[あ-ん])\",\"phonetic\":\"ひと$2\"},{\"target\":\"永遠([にの])\",\"phonetic\":\"とわ$2\"},{\"target\":\"彷徨([わいうえお])\",\"phonetic\":\"さまよ$2\"},{\"target\":\"陽([あ-ん差溜様灼焼向当照])\",\"phonetic\":\"日$2\"},{\"target\":\"([^0-9a-z]+|[a-z]{2,})[xｘ×][2-9]([^0-9]?)\",\"phonetic\":\"$2 $3\"},{\"target\":\"木(漏|洩)れ?陽\",\"phonetic\":\"木漏れ日\"}]}}");
            // If the engine name has no built-in entry, getJSONObject throws and the catch leaves
            // the dictionary null. A Japanese failure also skips the English lookup.
            japaneseDictionary = builtinDictionaries.getJSONObject(japaneseTts.getText()).getJSONArray("internalDictionary");
            englishDictionary = builtinDictionaries.getJSONObject(englishTts.getText()).getJSONArray("internalDictionary");
        } catch (JSONException e) {
            // ignore
        }

        // The server dictionary is requested only for a named Japanese engine; the English engine
        // is not fetched here.
        if (japaneseTts.getText().length() > 0) {
            fetchDictionary(japaneseTts.getText());
        }
    }

    /**
     * Player設定
     *
     * @param player Player
     */
    public void setPreSingPlayer(IPreSingPlayer player) {
        this.player = player;
    }

    /**
     * Status変更にイベントリスナー送信
     *
     * @param listener イベントリスナー
     */
    public void setEventListener(EventListener listener) {
        this.eventListener = listener;
    }

    /**
     * 音が鳴るときにイベントリスナー送信
     *
     * @param listener イベントリスナー
     */
    public void setSpeakListener(SpeakListener listener) {
        speakListener = listener;
    }

    /**
     * 歌詞データをセット
     *
     * @param praData 歌詞データ（暗号化済み）
     * @param force   trueの場合、同じデータでも再設定する
     * @return 結果
     */
    public Result setPreSingData(String trackmapId, String praData, boolean force) {
        //すでに同じのをセットされないようにする
        if (!force && Equality.equalsNullSafe(trackmapId, speechTiming.getId())) {
            return Result.SUCCESS;
        }

        Result result = Result.SUCCESS;
        boolean isPrepared = false;
        pendingText = "";
        // The key source has to be rebuilt from the same fields for every call, because the
        // ciphertext was made for this device and app identity.
        String src = Build.SERIAL + Build.FINGERPRINT + deviceId + appName + packageName + versionCode + versionName;

        try {
            String decrypted = Decryptor.decrypt(praData, src.toCharArray());
            // A null result returns DECODE_ERROR, but isPrepared stays false, so the branch below
            // still sets PREPARED.
            if (decrypted == null) {
                result = Result.DECODE_ERROR;
            } else {
                JSONObject praJson = new JSONObject(decrypted);
                // The load merges stored user phonetics for both engine names with the current
                // foreign, Japanese and English dictionaries; false means there is nothing to
                // speak.
                isPrepared = speechTiming.load(trackmapId, praJson
                        , dictionaryCache.getUserPhonetic(trackmapId, japaneseTts.getText())
                        , dictionaryCache.getUserPhonetic(trackmapId, englishTts.getText())
                        , foreignDictionary, japaneseDictionary, englishDictionary);
            }
            this.lastPosition = 0;
            if (isPrepared) {
                // init tts
                if (speechTiming.getLocale() == Locale.JAPANESE) {
                    currentTts = japaneseTts;
                } else {
                    currentTts = englishTts;
                }

                // INITIALIZING lasts until the engine reports state 1 to TtsCallback, which then
                // either adjusts the rate or goes to PREPARED.
                setStatus(Status.INITIALIZING);
                currentTts.markStarted();
            } else {
                setStatus(Status.PREPARED);
            }
        } catch (PreSingException e) {
            result = Result.DECODE_ERROR;
        } catch (JSONException e) {
            result = Result.FORMAT_ERROR;
        }

        return result;
    }

    /**
     * 歌詞データが存在するかどうか
     *
     * @return boolean 存在するかどうか
     */
    public boolean isPreSingAvailable() {
        if (speechTiming == null) {
            return false;
        }

        return speechTiming.hasText();
    }

    /**
     * Statusをみてすでに読み上げてもよいとなっていたら読み上げ
     */
    public Status preSpeakIfNecessary() {
        // 発声の概念がない場合はそのまま返す
        if (status != Status.PREPARED && status != Status.STARTED) {
            return status;
        }

        // syncSpeech looks up text at position plus offset, so text timed before the offset is
        // never reached there. For example, with an offset of 1500 ms, syncing starts at 1500 ms,
        // and the earlier text is spoken here.
        String text = pendingText + speechTiming.getTextBefore(currentTts.getSpeechOffset());
        // The status is set before speaking because speakText speaks only in PREPARED, PRESPEAKING
        // or STARTED.
        setStatus(Status.PRESPEAKING);

        if (text.length() > 0) {
            speakText(text);
        } else {
            // No text to be spoken yet; warm up the TTS instead.
            currentTts.warmUp();
        }

        return status;
    }

    /**
     * 歌詞データをクリア
     */
    public void clear() {
        speechTiming.clear();
        setStatus(Status.IDLE);
    }

    /**
     * 歌詞の読み上げ中で読み上げが終わっていない場合は終了
     */
    public void abortIfSpeaking() {
        // The engine is always stopped, but only PRESPEAKING falls back to PREPARED; STARTED and
        // other states are kept.
        currentTts.stop();

        if (status == Status.PRESPEAKING) {
            setStatus(Status.PREPARED);
        }
    }

    /**
     * ステータス取得
     *
     * @return Status
     */
    public Status getStatus() {
        return status;
    }

    /**
     * ステータスを設定
     *
     * @param status ステータス
     */
    void setStatus(Status status) {
        this.status = status;

        if (eventListener != null) {
            eventListener.onPreSingStatusChanged(status);
        }
    }

    /**
     * TTS候補をリストアップ
     *
     * @return 設定されたTTS候補
     */
    public List<String> getTtsNames() {
        // A throwaway engine used only to list installed engines; the session's own engines are
        // left untouched.
        AndroidTts listTts = new AndroidTts(appContext);
        listTts.setText("");
        List<String> result = new ArrayList<>();
        Set<Map.Entry<String, List<String>>> entrySet = listTts.getEngines().entrySet();

        for (Map.Entry<String, List<String>> e : entrySet) {
            if (e.getValue() != null) {
                // An engine with a language list adds one "name lang" entry per language; an
                // engine with a null list adds just its name.
                for (String lang : e.getValue()) {
                    result.add(e.getKey() + " " + lang);
                }
            } else {
                result.add(e.getKey());
            }
        }

        return result;
    }

    /**
     * テキスト音声合成エンジンを設定
     *
     * @param locale 言語
     * @param name   TTSの name
     */
    public void setTtsNameForLanguage(Locale locale, String name) {
        // Any locale other than the Locale.JAPANESE constant, including null, configures the
        // English engine.
        if (locale == Locale.JAPANESE) {
            // Captured before the swap, so that replacing a non-Android engine forces the
            // dictionary refresh even when the name is unchanged.
            boolean isAndroidJapaneseTts = (japaneseTts instanceof AndroidTts);
            if (!isAndroidJapaneseTts) {
                replaceTts(locale, japaneseTts, new AndroidTts(appContext));
            }

            // A null name is passed straight to setText, and the dictionary refresh and fetch are
            // skipped.
            if (name == null) {
                japaneseTts.setText(name);
            } else {
                if (!name.equals(japaneseTts.getText()) || !isAndroidJapaneseTts) {
                    // An empty name, or a swap with an unchanged name, keeps the current engine
                    // name, but the foreign dictionary is still reloaded for it.
                    if (name.length() > 0 && !name.equals(japaneseTts.getText())) {
                        japaneseTts.setText(name);
                    } else {
                        name = japaneseTts.getText();
                    }

                    // The lyrics are re-merged only when Japanese is the active engine and lyrics
                    // are loaded; otherwise the new foreign dictionary is applied at the next
                    // setPreSingData.
                    foreignDictionary = dictionaryCache.getForeignPhonetic(name);
                    if (currentTts == japaneseTts && isPreSingAvailable()) {
                        speechTiming.update(
                                dictionaryCache.getUserPhonetic(speechTiming.getId(), currentTts.getText()),
                                foreignDictionary,
                                japaneseDictionary);     // 既存, 外語辞書を置き換え
                    }
                }

                // Runs for any non-null name; fetchDictionary itself returns early when the name
                // is empty.
                fetchDictionary(japaneseTts.getText());
            }

            japaneseTts.setLocale(Locale.JAPANESE);

        } else {
            if (!(englishTts instanceof AndroidTts)) {
                replaceTts(locale, englishTts, new AndroidTts(appContext));
            }

            // The English branch only renames the engine; no dictionary is reloaded or fetched.
            englishTts.setText(name);
            englishTts.setLocale(Locale.ENGLISH);
        }
    }

    /**
     * フィールド上の音声合成エンジンを外部のものに差し替えます。
     *
     * @param locale 言語
     * @param name   TTSをコントロールするユーザ実装の name
     */
    public void setUserTtsNameForLanguage(Locale locale, String name) {
        // Same flow as setTtsNameForLanguage but with SilentTts. Here an empty name is stored
        // without reloading dictionaries, and an unchanged name skips the lyric update but still
        // fetches.
        if (locale == Locale.JAPANESE) {
            if (!(japaneseTts instanceof SilentTts)) {
                replaceTts(locale, japaneseTts, new SilentTts());
            }

            if (name == null) {
                japaneseTts.setText(name);
            } else {
                if (!name.equals(japaneseTts.getText())) {
                    japaneseTts.setText(name);
                    if (!name.isEmpty()) {
                        foreignDictionary = dictionaryCache.getForeignPhonetic(name);
                        if (currentTts == japaneseTts && isPreSingAvailable()) {
                            speechTiming.update(
                                    dictionaryCache.getUserPhonetic(speechTiming.getId(), currentTts.getText()),
                                    foreignDictionary,
                                    japaneseDictionary);     // 既存, 外語辞書を置き換え
                        }
                    }
                }

                fetchDictionary(japaneseTts.getText());
            }

            japaneseTts.setLocale(Locale.JAPANESE);

        } else {
            if (!(englishTts instanceof SilentTts)) {
                replaceTts(locale, englishTts, new SilentTts());
            }

            englishTts.setText(name);
            englishTts.setLocale(Locale.ENGLISH);
        }
    }

    private void replaceTts(Locale locale, BaseTts from, BaseTts to) {
        // Settings are copied before the swap so the new engine starts from the old one's state.
        to.copyFrom(from);

        // Keeps currentTts pointing at one of the two live engines.
        if (from == currentTts) {
            currentTts = to;
        }

        if (locale == Locale.JAPANESE) {
            japaneseTts = to;
        } else {
            englishTts = to;
        }
    }

    /**
     * setTtsNameForLanguage()の助けとなる tts.getDefaultEngine() ラッパーメソッド
     */
    public void setDefaultTtsName() {
        AndroidTts sampleTts = new AndroidTts(appContext);
        String defaultName = sampleTts.getDefaultEngine();
        // Engines are sorted by a "jp." prefix: names with it fill the Japanese slot, and all
        // others fill the English slot.
        String japaneseTtsName = "", englishTtsName = "";

        // Set the default tts name. (Fill in whatever is missing)
        if (defaultName != null && defaultName.length() > 0) {
            // The system default fills its slot first, so the list below only fills the slot it
            // left empty.
            if (defaultName.startsWith("jp.")) {
                japaneseTtsName = defaultName;
            } else {
                englishTtsName = defaultName;
            }
        }

        // Fill in to say anything
        List<String> ttsNames = getTtsNames();
        // List entries may carry a language suffix, so the first non-"jp." entry can be "name
        // lang", and that whole string becomes the English engine name.
        for (String name : ttsNames.toArray(new String[]{})) {
            if (name.startsWith("jp.")) {
                if (japaneseTtsName.length() == 0) {
                    japaneseTtsName = name;
                }
            } else {
                if (englishTtsName.length() == 0) {
                    englishTtsName = name;
                }
            }
        }

        setTtsNameForLanguage(Locale.JAPANESE, japaneseTtsName);
        // The null locale goes to the English branch of setTtsNameForLanguage.
        setTtsNameForLanguage(null, englishTtsName);
    }

    public String getTtsNameForLanguage(Locale locale) {
        // Any locale other than the Locale.JAPANESE constant returns the English engine's name.
        if (locale == Locale.JAPANESE) {
            return japaneseTts.getText();
        } else {
            return englishTts.getText();
        }
    }

    /**
     * TTS 取得
     *
     * @param locale 言語
     * @return PreSing TTS
     */
    public IPreSingTts getPreSingTts(Locale locale) {
        if (locale == Locale.JAPANESE) {
            return japaneseTts;
        } else {
            return englishTts;
        }
    }

    /**
     * TTS 取得
     *
     * @return PreSing TTS
     */
    public IPreSingTts getPreSingTts() {
        return currentTts;
    }

    /**
     * 単語登録モードに入る
     *
     * @param position 選んだ瞬間
     * @return 成功可否 (also 辞書が用意できているかどうか)
     */
    public boolean startPhoneticRegister(int position) {
        // Registration needs no registration already in progress, loaded text and an available
        // current engine; the cursor is created only when all three hold.
        if (registering) {
            return false;
        }

        if (!speechTiming.hasText()) {
            return false;
        }

        if (!isTtsAvailable()) {
            return false;
        }

        registering = true;
        phoneticRegister = new LyricCursor(speechTiming, position, currentTts, speakListener);

        return true;
    }

    /**
     * 単語登録モード取得
     *
     * @return 取得した単語登録モード (not registering のときは null になります)
     */
    public IPhoneticRegister getPhoneticRegister() {
        if (!registering) {
            return null;
        }

        return phoneticRegister;
    }

    /**
     * 単語登録モードをexit
     *
     * @return 適切な再生時間設定
     */
    public int finishPhoneticRegister() {
        int result = 0;
        registering = false;

        // Edited lyrics are stored under the lyrics id and the current engine name, which is the
        // key setPreSingData and the setTts methods read back.
        if (phoneticRegister.isRegistered()) {
            dictionaryCache.putUserPhonetic(speechTiming.getId(), currentTts.getText(), speechTiming.getLyricsData().toJson());
        }

        restoreTts();

        PhoneticLyrics data = speechTiming.getLyricsData();
        // This returns a seek position 500 ms before the line where registration ended, shifted by
        // the speech offset and clamped at 0. For example, a line start of 12000 with an offset of
        // 1500 gives 10000.
        result = Math.max(0, data.getLine(phoneticRegister.getLineIndex()).getStartTime() - currentTts.getSpeechOffset() - 500);

        return result;
    }

    /**
     * TTS が利用可能かどうか
     *
     * @return TTS が利用可能かどうか
     */
    public boolean isTtsAvailable() {
        return currentTts.isAvailable();
    }

    private void loadDeviceInfo(Context context) {
        PackageInfo pi;
        PackageManager pm = context.getPackageManager();

        try {
            pi = pm.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // A failed lookup leaves all device fields null, which changes the decryption key
            // source.
            return;
        }

        deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        packageName = context.getPackageName();
        versionCode = String.valueOf(pi.versionCode);
        versionName = pi.versionName;

        ApplicationInfo ai;
        try {
            ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }

        // appName is set only if the second lookup also succeeds.
        appName = pm.getApplicationLabel(ai).toString();
    }

    private String getTmpWavPath(int index) {
        // Index 3 gives "<cache>/tmp03.wav"; indexes of 100 or more simply widen to three digits.
        return String.format("%s/tmp%02d.wav", appContext.getCacheDir().getAbsolutePath(), index);
    }

    /**
     * Runs synchronously in the engine callback, so it blocks the thread for up to
     * autoAdjustTimeLimit while it synthesizes and measures sample lines.
     */
    void adjustSpeechRate() {
        PhoneticLyrics pdata = speechTiming.getLyricsData();
        long startTime = System.currentTimeMillis();
        float optimum_speed = 0.0f;
        // The rate is reset first, so mode 1 lyrics leave it at 0.0 and go straight to PREPARED.
        currentTts.adjustSpeechRate(0.0f);

        if (pdata.getMode() == 1) {
            setStatus(Status.PREPARED);
            return;
        }

        if (speechTiming.getLyricsData().getLocale() == Locale.JAPANESE) {
            // Estimated from the average speed; for example, 2.0 gives 0.5133 × 2.0 − 0.23 ≈ 0.797
            // for Japanese, while English with 10.0 gives 0.753 + 0.23 = 0.983.
            optimum_speed = 0.5133f * speechTiming.getLyricsData().getAverageSpeed() - 0.23f;
        } else {
            optimum_speed = 0.0753f * speechTiming.getLyricsData().getAverageSpeed() + 0.23f;
        }

        if (currentTts.isReady() && autoAdjustTimeLimit != 0) {
            class Candidate {
                String text;
                int count;
                float speed;

                Candidate(String text, int sample) {
                    this.text = text;
                    this.count = sample;
                    // Characters per millisecond of line duration; for example, 20 characters over
                    // 4000 ms gives 0.005.
                    speed = (float) text.length() / (float) sample;
                }
            }

            List<Candidate> sample = new ArrayList<Candidate>();

            boolean stopped = false;
            // Only lines followed by a non-empty line are sampled, so the last line and lines
            // before a gap never count.
            for (int i = 0; i < pdata.getLineCount() - 1; i++) {
                if (pdata.getLine(i).getText().length() > 0 &&
                        pdata.getLine(i + 1).getText().length() > 0) {

                    Candidate insert = new Candidate(
                            pdata.getLine(i).getText(),
                            pdata.getLine(i).getDuration());
                    int insert_pos = -1;
                    int remove_pos = -1;

                    insert_pos = sample.size();

                    for (int j = 0; j < sample.size(); j++) {
                        //  挿入位置は速度の低さで決定する
                        if (insert_pos > j && sample.get(j).speed < insert.speed) {
                            insert_pos = j;
                        }

                        // For a repeated text, the new candidate replaces the old entry only if it
                        // sorts at or before that entry. Otherwise it is dropped, so each text
                        // appears once. Removal happens at or after the insert position, so that
                        // position stays valid.
                        if (sample.get(j).text.equals(insert.text)) {
                            if (insert_pos > j) {    // すでにより低速なサンプルが含まれる場合は入れ替えない
                                insert_pos = -1;
                                remove_pos = -1;
                            } else {
                                remove_pos = j;
                            }
                            break;    // 同じテキストのサンプルがすでにある
                        }
                    }

                    if (remove_pos != -1) {
                        sample.remove(remove_pos);
                    }

                    if (insert_pos != -1) {
                        sample.add(insert_pos, insert);
                    }
                }
            }

            for (int i = 0; i < sample.size(); i++) {
                File test = new File(getTmpWavPath(i));

                // Stale files are deleted so a later readiness check cannot open output left over
                // from an earlier run.
                if (test.exists()) {
                    test.delete();
                }

                currentTts.synthesize(sample.get(i).text, getTmpWavPath(i));
            }

            for (int i = 1; i < sample.size(); i++) {
                // Each pair of files is retried every 10 ms until both prepare. Once the time
                // limit passes, the engine is stopped and each remaining pair gets a single
                // attempt.
                while (true) {
                    MediaPlayer player = null;
                    boolean success = false;

                    if (!stopped && System.currentTimeMillis() >= startTime + autoAdjustTimeLimit) {
                        currentTts.stop();
                        stopped = true;
                    }

                    try {
                        player = new MediaPlayer();
                        player.setDataSource(getTmpWavPath(i));
                        player.prepare();
                        player.reset();
                        player.release();

                        player = new MediaPlayer();
                        player.setDataSource(getTmpWavPath(i - 1));
                        player.prepare();

                        if (sample.get(i - 1).count > 0) { //テンポ情報を信用してる
                            // The ratio of audio duration to line duration; for example, 3000 ms
                            // of audio for a 4000 ms line gives 0.75. It only ever raises the
                            // estimate. Samples with a count of 0 are skipped, and the last sample
                            // is never measured because only index i − 1 is timed.
                            float ratio = player.getDuration() / (float) sample.get(i - 1).count;   //msあたりの音声合成時間比
                            if (ratio > optimum_speed) {
                                optimum_speed = ratio;
                            }
                        }

                        player.reset();
                        player.release();

                        success = true;
                    } catch (IOException e) {
                        if (player != null) {
                            player.reset();
                            player.release();
                        }

                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e1) {
                            Log.e("PreSing", e1.toString());
                        }
                    }

                    if (success || stopped) {
                        break;
                    }
                }
            }

            optimum_speed = Math.max(optimum_speed, optimum_speed);
        }

        currentTts.adjustSpeechRate(optimum_speed);
        setStatus(Status.PREPARED);
    }

    /**
     * Returns the delay before the next poll, which SyncHandler feeds back into scheduleSync.
     */
    long getPlaybackPosition() {
        boolean isPlaying = false;
        long currentPosition = 0, duration = 0;

        if (player != null) {
            currentPosition = player.getCurrentPosition();
            duration = player.getDuration();
            isPlaying = player.isPlaying();
        }

        // A zero duration or a paused player skips speech and polls again after
        // FIELD_CHECK_PERIOD.
        if (duration > 0 && isPlaying) {
            return syncSpeech(currentPosition);
        }

        // If the music is not prepared or playing, check again some time later.
        return FIELD_CHECK_PERIOD;
    }

    long syncSpeech(long currentPosition) {
        if (speechTiming == null) {
            return FIELD_CHECK_PERIOD;
        }

        long offsetPositionFrom = currentPosition + currentTts.getSpeechOffset();
        // Looks ahead by the engine's speech offset so the speech can begin before the lyric is
        // sung.
        String text = speechTiming.getTextAt((int) offsetPositionFrom);
        long currentTime = System.currentTimeMillis();
        float realtimeMultiplicity = 1.0f;

        if (text.length() > 0) {
            // The rate is player progress divided by wall-clock time. Advancing 100 ms in 95 ms
            // gives about 1.05, which counts as normal playback, while a 5000 ms jump in 5 ms
            // gives 1000 and stops the engine. A position that has not advanced keeps 1.0 and
            // still speaks.
            if (lastPosition > 0 && currentPosition > lastPosition) {
                realtimeMultiplicity = (float) (currentPosition - lastPosition) / (float) (currentTime - lastCheckTime);
            }

            if (realtimeMultiplicity > 0.5f && realtimeMultiplicity < 1.5f) {
                // Playback runs at about normal speed.
                speakText(text);
            } else {
                // Position jumped (e.g. by a seek); stop the current speech.
                if (currentTts.state == 2) {
                    currentTts.stop();
                }
            }

            // Updated only when text was found, so the next rate covers the whole span since the
            // last spoken lookup.
            lastPosition = currentPosition;
            lastCheckTime = currentTime;
        }

        return TRACKING_PERIOD;
    }

    void scheduleSync(long delay) {
        if (!syncStopped) {
            Message msg = syncHandler.obtainMessage(WHAT_SYNC);
            // The new message is obtained before the queue is cleared, and then it is sent, so at
            // most one sync message is pending and it is never removed by this step.
            syncHandler.removeMessages(WHAT_SYNC);
            syncHandler.sendMessageDelayed(msg, delay);
        }
    }

    private void speakText(String text) {
        // Text is dropped outside the speaking states, so a sync tick during IDLE or INITIALIZING
        // says nothing.
        if (status == Status.PREPARED || status == Status.PRESPEAKING || status == Status.STARTED) {
            currentTts.speak(text);

            if (speakListener != null) {
                speakListener.onSpeak(text);
            }
        }
    }

    /**
     * 歌詞の同期読み上げを開始する
     */
    public void startSynchronous() {
        syncStopped = false;
        // The first poll runs after 1 ms; each later delay comes from getPlaybackPosition.
        scheduleSync(1);
    }

    /**
     * 歌詞の同期読み上げを停止する
     */
    public void stopSynchronous() {
        syncStopped = true;
        // The pending tick is removed as well, because scheduleSync alone would still let one
        // queued message run.
        syncHandler.removeMessages(WHAT_SYNC);
    }

    /**
     * 歌詞の同期読み上げをするかしないか
     *
     * @return 同期読み上げする場合はtrue
     */
    public boolean isSynchronous() {
        return !syncStopped;
    }

    @Override
    public boolean isAutoAdjustEnabled() {
        return autoAdjustEnabled;
    }

    /**
     * 再生開始時の音声合成エンジンも巻き込んだ自動スピード調整をする
     * 有効化した初回の読みが終わった時点から自動調整をかける
     *
     * @param enable 自動調整する場合はtrue
     */
    @Override
    public void setAutoAdjustEnabled(boolean enable) {
        autoAdjustEnabled = enable;
    }

    @Override
    public int getAutoAdjustTimeLimit() {
        return autoAdjustTimeLimit;
    }

    /**
     * 自動スピード調整処理の時間上限を決める
     * 時間をかけると他処理の遅延に影響する
     *
     * @param limit 自動調整の時間制限 (0の場合は合成音声による調整をしない)
     */
    @Override
    public void setAutoAdjustTimeLimit(int limit) {
        autoAdjustTimeLimit = limit;
    }

    private void fetchDictionary(final String tts) {
        if (tts.length() == 0) {
            return;
        }

        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Boolean doInBackground(Void... voids) {
                return downloadDictionary(voids);
            }

            protected Boolean downloadDictionary(Void... voids) {
                boolean result = true;
                HttpURLConnection conn = null;

                try {
                    // The system property, when set, replaces the base URL, which must end with
                    // "/" because the script name is appended directly.
                    URL url = new URL(System.getProperty(DICTIONARY_URL_PROPERTY, DICTIONARY_SERVER_URL) + GET_DIC);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setReadTimeout(1000);
                    conn.setConnectTimeout(1000);
                    // The engine name is sent as a UTF-8 form body "tts=<encoded name>", and the
                    // 1000 ms connect and read timeouts bound the background wait.
                    conn.setRequestMethod("POST");
                    conn.setInstanceFollowRedirects(false);
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                    conn.getOutputStream();
                    String query = "tts=" + URLEncoder.encode(tts, "UTF-8");
                    Writer writer = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
                    writer.write(query);
                    writer.close();
                    conn.connect();

                    StringBuffer sb = new StringBuffer();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                    // Lines are joined without separators, which a JSON body tolerates.
                    for (String line; (line = reader.readLine()) != null; ) {
                        sb.append(line);
                    }

                    try {
                        conn.getInputStream().close();
                    } catch (Exception e) {
                        e.printStackTrace();
                        result = false;
                    }

                    JSONObject json = new JSONObject(sb.toString());
                    // The foreign dictionary is replaced before the merges, so a later JSON
                    // failure still leaves the new foreign data in the field, although it is not
                    // cached.
                    foreignDictionary = json.getJSONObject("foreignDictionary");
                    // The name is compared against the engines after the download, so a Japanese
                    // or English dictionary is replaced only if that engine still has this name.
                    // The built-in entries come first, then the server's entries.
                    if (tts.equals(japaneseTts.getText())) {
                        JSONArray merged = new JSONArray();
                        JSONArray array;
                        // An engine name missing from the built-in JSON throws here, so this fetch
                        // reports failure.
                        array = builtinDictionaries.getJSONObject(tts).getJSONArray("internalDictionary");
                        for (int i = 0; i < array.length(); i++) {
                            merged.put(array.get(i));
                        }
                        array = json.getJSONArray("internalDictionary");
                        for (int i = 0; i < array.length(); i++) {
                            merged.put(array.get(i));
                        }
                        japaneseDictionary = merged;
                    }
                    if (tts.equals(englishTts.getText())) {
                        JSONArray merged = new JSONArray();
                        JSONArray array;
                        array = builtinDictionaries.getJSONObject(tts).getJSONArray("internalDictionary");
                        for (int i = 0; i < array.length(); i++) {
                            merged.put(array.get(i));
                        }
                        array = json.getJSONArray("internalDictionary");
                        for (int i = 0; i < array.length(); i++) {
                            merged.put(array.get(i));
                        }
                        englishDictionary = merged;
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    result = false;
                } catch (IOException e) {
                    e.printStackTrace();
                    result = false;
                } catch (JSONException e) {
                    // whatever
                    result = false;
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }

                return result;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                onDictionaryLoaded(result);
            }

            // Runs on the main thread after the download; only a successful fetch is written to
            // the cache under the engine name requested.
            protected void onDictionaryLoaded(Boolean result) {
                super.onPostExecute(result);
                if (result) {
                    String ttsName = tts;
                    dictionaryCache.putForeignPhonetic(ttsName, foreignDictionary);
                }
            }
        }.execute();
    }

    private void prepareDictionary(final String trackmapId, final String tts, final JSONObject dictionary) {
        if (tts.length() == 0) {
            return;
        }

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                return null;
            }
        }.execute();
    }

    /**
     * When the queue has a record, that record is handled; otherwise the current Japanese engine's
     * server dictionary is fetched again.
     */
    private void restoreTts() {
        LocalDb.PhoneticRecord record = dictionaryCache.getNextQueuedPhonetic();
        if (record != null) {
            prepareDictionary(record.lyricsId, record.tts, record.phonetics);
        } else {
            fetchDictionary(japaneseTts.getText());
        }
    }

    private void loadUuid(Context context) {
        // The UUID is stored in private preferences and generated once, then reused on every later
        // construction.
        SharedPreferences prefs = context.getSharedPreferences("com.valvotia.sdk.android.presing", Context.MODE_PRIVATE);
        uuid = prefs.getString("uuid", "");

        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("uuid", uuid);
            // commit writes synchronously, so the UUID is saved before the constructor continues.
            editor.commit();
        }
    }

    /**
     * Get the version of this Pre-Sing Api.
     *
     * @return SDK version
     */
    public static String getVersion() {
        return "1.1.2";
    }

    /**
     * ステータスリスナー
     */
    public interface EventListener {

        /**
         * ステータスが変わったときに呼ばれる
         *
         * @param status the PreSing's current state
         */
        void onPreSingStatusChanged(Status status);
    }

    /**
     * 再生のイベントリスナー
     */
    public interface SpeakListener {

        /**
         * この関数に渡されている text は PreSing による読み上げテキストを示す
         *
         * @param text the speaking text
         */
        void onSpeak(String text);
    }

    /**
     * 歌詞データ読み込み結果を示す
     */
    public enum Result {

        /**
         * 歌詞データの読み込みに成功
         */
        SUCCESS,

        /**
         * 歌詞データの読み込みに失敗 (e.g. a wrong salt)
         */
        DECODE_ERROR,

        /**
         * 歌詞データの形式が不正
         */
        FORMAT_ERROR
    }

    /**
     * The lifecycle stages that setStatus reports to the EventListener.
     */
    public enum Status {

        /**
         * 発声のための用意なし
         */
        IDLE,

        /**
         * 歌詞データ読み込み中
         */
        INITIALIZING,

        /**
         * 調整中
         */
        PREPARING,

        /**
         * 準備完了
         */
        PREPARED,

        /**
         * 発声中
         */
        PRESPEAKING,

        /**
         * 再生開始
         */
        STARTED,
    }

    /**
     * Tts の再生状態変化時に SDK 内部の状態を遷移させるリスナ
     */
    class TtsCallback implements BaseTts.StateListener {

        @Override
        public void onStateChanged(int state, BaseTts tts) {
            switch (state) {
                // After pre-speaking this marks playback as STARTED. Otherwise, once the lyrics
                // are finished at the player position plus the offset, it fetches the Japanese
                // dictionary and calls restoreTts, which may fetch again when its queue is empty.
                case 3:
                    if (getStatus() == Status.PRESPEAKING) {
                        setStatus(Status.STARTED);
                    } else {
                        if (player != null && speechTiming.isFinishedAt(player.getCurrentPosition() + currentTts.getSpeechOffset())) {
                            fetchDictionary(japaneseTts.getText());
                            restoreTts();
                        }
                    }
                    break;

                // This counts only during INITIALIZING; the same state reported later leaves the
                // status unchanged.
                case 1:
                    if (getStatus() == Status.INITIALIZING) {
                        if (autoAdjustEnabled) {
                            setStatus(Status.PREPARING);
                            // The status will be changed by adjustSpeechRate()
                            adjustSpeechRate();
                        } else {
                            currentTts.resetAdjustedRate();
                            setStatus(Status.PREPARED);
                        }
                    }
                    break;
            }
        }
    }

    private static class SyncHandler extends Handler {
        /**
         * A weak reference, so queued messages do not keep a dropped session alive; a cleared
         * reference ends the loop silently.
         */
        final WeakReference<PreSing> ref;

        SyncHandler(@NonNull PreSing session) {
            ref = new WeakReference<>(session);
        }

        @Override
        public void handleMessage(Message msg) {
            PreSing session = ref.get();
            if (session == null) {
                return;
            }

            switch (msg.what) {
                case WHAT_SYNC:
                    // Each tick computes the next delay and re-posts itself, which forms the
                    // polling loop that stopSynchronous breaks.
                    long nextSyncDelay = session.getPlaybackPosition();
                    session.scheduleSync(nextSyncDelay);
                    break;

                case WHAT_UNREGISTER:
                    // Runs a single sync at the player's current position without scheduling
                    // another tick.
                    if (session.player != null) {
                        session.syncSpeech(session.player.getCurrentPosition());
                    }
                    break;
            }
        }
    }

    /**
     * 再生位置を取得するためのプレイヤーインターフェース
     */
    public interface IPreSingPlayer {

        /**
         * Must be in milliseconds: syncSpeech divides position changes by System.currentTimeMillis
         * differences, and the 0.5–1.5 window is normal speed only in that unit.
         */
        int getCurrentPosition();

        int getDuration();

        boolean isPlaying();
    }
}
