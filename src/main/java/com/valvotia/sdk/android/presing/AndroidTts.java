/*
 * Drives the platform TextToSpeech engine on behalf of BaseTts. It creates the engine using the
 * engine name kept in text. When onInit reports success, it applies locale, rate and progress
 * listeners, and it then speaks or writes to a WAV file with the current volume and pan. State
 * becomes 1 after initialisation, 2 when an utterance starts and 3 when it finishes or is stopped,
 * each through setState so the BaseTts listener sees it. A failed speak shuts the engine down and
 * rebuilds it, and keeps the text in pendingText so the next successful onInit speaks it again.
 * SDK-level branches choose between the HashMap-based and Bundle-based speak and synthesizeToFile
 * calls.
 */
package com.valvotia.sdk.android.presing;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.annotation.NonNull;
import android.util.Log;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

class AndroidTts extends BaseTts implements TextToSpeech.OnInitListener {
    @NonNull
    private final Context context;
    private TextToSpeech tts;

    /**
     * String forms of volume and pan, used only by the HashMap parameters before LOLLIPOP;
     * setVolume and setPan keep them in step with the float fields.
     */
    private String volumeParam = "1.0";
    private String panParam = "1.0";

    /**
     * Number of engine rebuilds made for the current pendingText; reset by a successful speak and
     * by setText.
     */
    private int retryCount = 0;

    /**
     * Text that onInit speaks once a rebuilt engine is ready; null when nothing is waiting.
     */
    private String pendingText = null;

    /**
     * Later rebuilds use the application context kept here, while this first engine is created
     * from the context passed in, with an empty engine name.
     */
    AndroidTts(@NonNull Context context) {
        this.context = context.getApplicationContext();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            tts = new TextToSpeech(context, this);
        } else {
            tts = new TextToSpeech(context, this, "");
        }

        // デフォルトエンジン名を保持する。
        text = getDefaultEngine();
    }

    @Override
    public boolean isAvailable() {
        // Needs an engine, a default engine reported by the platform, and a non-empty engine name
        // in text.
        return tts != null && tts.getDefaultEngine() != null && text.length() > 0;
    }

    @Override
    boolean speak(String preSingText) {
        // With no engine, reports state 3 at once and returns true, as if the utterance had
        // already finished.
        if (tts == null) {
            setState(3);
            return true;
        }
        int result;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            HashMap<String, String> param = new HashMap<>();
            param.put(TextToSpeech.Engine.KEY_PARAM_VOLUME, volumeParam);
            param.put(TextToSpeech.Engine.KEY_PARAM_PAN, panParam);
            param.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "id1");
            result = tts.speak(preSingText, TextToSpeech.QUEUE_FLUSH, param);
            // Before ICE_CREAM_SANDWICH_MR1, onInit registers only a completion callback, so state
            // 2 is set here right after queuing.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                setState(2);
            }
        } else {
            Bundle param = new Bundle();
            param.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, volume);
            param.putFloat(TextToSpeech.Engine.KEY_PARAM_PAN, pan);
            // Every request uses the same utterance id "id1", and QUEUE_FLUSH drops anything still
            // queued.
            result = tts.speak(preSingText, TextToSpeech.QUEUE_FLUSH, param, "id1");
        }
        if (result != TextToSpeech.SUCCESS) {
            Log.w("PreSingTtsAndroid", "TextToSpeech#speak failed. result = " + result);
            // エンジンを作り直して再試行する。
            tts.shutdown();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                tts = new TextToSpeech(context, this);
            } else {
                // The rebuild uses the stored engine name rather than the empty name used by the
                // constructor.
                tts = new TextToSpeech(context, this, text);
            }

            if (tts == null) {
                setState(3);
                return true;
            } else {
                // Failures at retryCount 0, 1 and 2 each schedule a retry, so the first call plus
                // three retries are tried; the fourth failure clears pendingText and reports state
                // 3. The method still returns false while a retry is pending.
                if (retryCount < 3) {
                    pendingText = preSingText;
                    retryCount++;
                } else {
                    pendingText = null;
                    setState(3);
                }
            }
        } else {
            // Success clears the retry bookkeeping so a later failure starts counting from zero.
            pendingText = null;
            retryCount = 0;
        }
        return (result == TextToSpeech.SUCCESS);
    }

    /**
     * Writes preSingText to wavPath instead of playing it, and leaves state and retry logic alone.
     * Before LOLLIPOP, volume and pan are formatted from the floats here rather than taken from
     * the cached strings.
     */
    @SuppressWarnings("deprecation")
    @Override
    boolean synthesize(String preSingText, String wavPath) {
        if (tts == null) {
            setState(3);
            return true;
        }
        int result;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            HashMap<String, String> param = new HashMap<>();
            param.put(TextToSpeech.Engine.KEY_PARAM_VOLUME, String.valueOf(volume));
            param.put(TextToSpeech.Engine.KEY_PARAM_PAN, String.valueOf(pan));
            param.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "id1");
            result = tts.synthesizeToFile(preSingText, param, wavPath);
        } else {
            Bundle param = new Bundle();
            param.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, volume);
            param.putFloat(TextToSpeech.Engine.KEY_PARAM_PAN, pan);
            result = tts.synthesizeToFile(preSingText, param, new File(wavPath), "id1");
        }
        return (result == TextToSpeech.SUCCESS);
    }

    @Override
    boolean isReady() {
        return tts != null;
    }

    @Override
    void stop() {
        if (tts != null) {
            tts.stop();
        }
        // State 3 is reported even when there is no engine to stop.
        setState(3);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            // An empty engine name is filled in from the now initialised engine; isAvailable
            // requires it to be non-empty.
            if (text.length() == 0) {
                text = getDefaultEngine();
            }
            // Locale and the adjusted rate are reapplied because every rebuild creates a new
            // TextToSpeech instance.
            setLocale(locale);
            setState(1);
            if (tts != null) {
                tts.setSpeechRate(adjustedSpeechRate);
                super.setCurrentSpeechRate(adjustedSpeechRate);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    tts.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
                        @Override
                        public void onUtteranceCompleted(String utteranceId) {
                            setState(3);
                        }
                    });
                } else {
                    tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                        @Override
                        public void onStart(String s) {
                            setState(2);
                        }

                        @Override
                        public void onDone(String s) {
                            setState(3);
                        }

                        @Override
                        public void onError(String s) {
                        }

                        @Override
                        public void onError(String s, int errorCode) {
                        }

                        @Override
                        public void onStop(String s, boolean interrupted) {
                        }
                    });
                }
                // Replays speech left behind by a failed speak; if that fails again, speak
                // rebuilds once more and this path runs again until the retry limit is reached.
                if (pendingText != null) {
                    speak(pendingText);
                }
            }
        } else {
            setState(1);
        }
    }

    @Override
    public void setPan(float value) {
        super.setPan(value);
        // Only pre-LOLLIPOP needs the string copy; the newer speak call reads the float kept by
        // BaseTts.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            panParam = String.valueOf(value);
        }
    }

    @Override
    public void setVolume(float v) {
        super.setVolume(v);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            volumeParam = String.valueOf(v);
        }
    }

    @Override
    public void setPitch(float value) {
        super.setPitch(value);
        if (tts != null) {
            tts.setPitch(value);
        }
    }

    @Override
    public void setSpeechRate(float value) {
        super.setSpeechRate(value);
        if (tts != null) {
            tts.setSpeechRate(value);
        }
    }

    @Override
    public void setCurrentSpeechRate(float value) {
        super.setCurrentSpeechRate(value);
        if (tts != null) {
            tts.setSpeechRate(value);
        }
    }

    @Override
    float adjustSpeechRate(float realRate) {
        super.adjustSpeechRate(realRate);
        if (tts != null) {
            tts.setSpeechRate(adjustedSpeechRate);
        }
        return adjustedSpeechRate;
    }

    @Override
    public void setSpeechOffset(int offset) {
        super.setSpeechOffset(offset);
        speechOffset = offset;
    }

    public String getDefaultEngine() {
        String defaultEngine = "";
        if (tts != null) {
            defaultEngine = tts.getDefaultEngine();
        }
        // Returns an empty string rather than null when there is no engine or the platform reports
        // none.
        return defaultEngine == null ? "" : defaultEngine;
    }

    @Override
    LinkedHashMap<String, List<String>> getEngines() {
        LinkedHashMap<String, List<String>> engines = new LinkedHashMap<>();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            engines.put(getDefaultEngine(), null);
        } else {
            for (TextToSpeech.EngineInfo engineInfo : tts.getEngines()) {
                engines.put(engineInfo.name, null);
            }
        }
        return engines;
    }

    /**
     * Switches to the named engine: any pending retry is dropped and the current engine is shut
     * down. A null name removes the engine and clears text; an empty string keeps the previous
     * name but still rebuilds.
     */
    @SuppressWarnings("deprecation")
    @Override
    void setText(String preSingText) {
        pendingText = null;
        retryCount = 0;
        if (tts != null) {
            tts.shutdown();
        }
        if (preSingText == null) {
            tts = null;
            text = "";
        } else {
            if (preSingText.length() > 0) {
                text = preSingText;
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                tts = new TextToSpeech(context, this);
            } else {
                tts = new TextToSpeech(context, this, text);
            }
            if (tts == null) {
                onInit(TextToSpeech.ERROR);
            }
        }
    }

    @Override
    void setLocale(Locale locale) {
        super.setLocale(locale);
        if (tts != null) {
            tts.setLanguage(locale);
        }
    }

    /**
     * Rebuilds the engine from the stored name. With no name the engine stays null and
     * onInit(ERROR) reports state 1, the same state BaseTts.markStarted sets.
     */
    @SuppressWarnings("deprecation")
    @Override
    void markStarted() {
        if (tts != null) {
            tts.shutdown();
        }
        if (text.isEmpty()) {
            tts = null;
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                tts = new TextToSpeech(context, this);
            } else {
                tts = new TextToSpeech(context, this, text);
            }
        }
        if (tts == null) {
            onInit(TextToSpeech.ERROR);
        }
    }

    /**
     * Queues a one-character utterance at zero volume. It reports through the same listeners as
     * real speech, and QUEUE_FLUSH discards anything queued before it.
     */
    @SuppressWarnings("deprecation")
    @Override
    void warmUp() {
        if (tts == null) {
            setState(3);
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                HashMap<String, String> param = new HashMap<>();
                param.put(TextToSpeech.Engine.KEY_PARAM_VOLUME, "0");
                param.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "id1");
                tts.speak("a", TextToSpeech.QUEUE_FLUSH, param);
            } else {
                Bundle param = new Bundle();
                param.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, 0f);
                tts.speak("a", TextToSpeech.QUEUE_FLUSH, param, "id1");
            }
        }
    }
}
