/*
 * Holds the settings shared by the speech backends: volume, pan, pitch, the base, adjusted and
 * current speech rates, the offset and the rate limits. It also keeps an engine name in text, a
 * locale and an integer state. setState stores the state and synchronously notifies the registered
 * StateListener, passing this instance. The overridable methods are defaults that produce no
 * output, and AndroidTts and SilentTts override some of them. copyFrom copies settings from
 * another instance.
 */
package com.valvotia.sdk.android.presing;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

/**
 * <p>
 * 音声出力デバイスに対する設定とテキストの発話を行う。
 * <p>
 * setStateでの状態遷移を行う。
 */
abstract class BaseTts implements IPreSingTts {
    interface StateListener {
        void onStateChanged(int state, BaseTts tts);
    }

    /**
     * Last value passed to setState; 0 until the first transition.
     */
    int state = 0;
    String text = "";
    Locale locale = Locale.ENGLISH;

    float volume = 1, pan = 1;

    private float pitch = 1, speechRate = 1;
    /**
     * adjustSpeechRate speeds up only when the real rate exceeds speechPerIntervalLimit, and never
     * beyond adjustRateLimit.
     */
    private float adjustRateLimit = 1.5f;
    private float speechPerIntervalLimit = 0.9f;

    /**
     * speechRate is the base rate, adjustedSpeechRate is the result of adjustSpeechRate, and
     * currentSpeechRate holds whichever rate was set last.
     */
    float adjustedSpeechRate = speechRate;
    float currentSpeechRate = speechRate;

    int speechOffset = 2000;
    private StateListener listener = null;

    /**
     * @param listener セットする {@link StateListener}
     */
    void setListener(StateListener listener) {
        this.listener = listener;
    }

    LinkedHashMap<String, List<String>> getEngines() {
        return null;
    }

    /**
     * 保持しているエンジン名を返す。
     *
     * @return A {@link String} object
     */
    String getText() {
        return text;
    }

    boolean isReady() {
        return false;
    }

    /**
     * エンジン名を保持するメソッド。サブクラスではoverrideしてエンジンを切り替える。
     *
     * @param text A {@link String} object
     */
    void setText(String text) {
        this.text = text;
    }

    /**
     * 状態を1にする。サブクラスではoverrideしてエンジンを準備する。
     */
    void markStarted() {
        setState(1);
    }

    /**
     * 利用言語をセットする。
     *
     * @param locale A {@link Locale} object
     */
    void setLocale(Locale locale) {
        this.locale = locale;
    }

    /**
     * {@link #adjustSpeechRate(float)}での速度調整をリセットする。
     */
    void resetAdjustedRate() {
        adjustedSpeechRate = speechRate;
    }

    /**
     * Example with speechRate 1 and the default limits: realRate 1.08 gives 1 * 1.08 / 0.9 = 1.2;
     * realRate 1.8 gives 2.0, which is capped to 1.5; realRate 0.9 or below gives the base rate 1.
     * The result also becomes currentSpeechRate.
     */
    float adjustSpeechRate(float realRate) {
        if (realRate > speechPerIntervalLimit) {
            adjustedSpeechRate = speechRate * realRate / speechPerIntervalLimit;
            if (adjustedSpeechRate > adjustRateLimit) {
                adjustedSpeechRate = adjustRateLimit;
            }
        } else {
            adjustedSpeechRate = speechRate;
        }
        currentSpeechRate = adjustedSpeechRate;
        return adjustedSpeechRate;
    }

    /**
     * The default speaks nothing and reports success without changing state.
     */
    boolean speak(String text) {
        return true;
    }

    /**
     * The listener runs before setState returns, on the caller's thread.
     */
    void setState(int state) {
        this.state = state;
        if (listener != null) {
            listener.onStateChanged(state, this);
        }
    }

    void warmUp() {
    }

    void stop() {
    }

    boolean synthesize(String text, String wavPath) {
        return false;
    }

    public boolean isAvailable() {
        return true;
    }

    @Override
    public float getVolume() {
        return volume;
    }

    @Override
    public void setVolume(float volume) {
        this.volume = volume;
    }

    @Override
    public float getPan() {
        return pan;
    }

    @Override
    public void setPan(float pan) {
        this.pan = pan;
    }

    @Override
    public float getPitch() {
        return pitch;
    }

    @Override
    public void setPitch(float pitch) {
        this.pitch = pitch;
    }

    @Override
    public float getSpeechRate() {
        return speechRate;
    }

    @Override
    public void setSpeechRate(float speechRate) {
        this.speechRate = speechRate;
        this.currentSpeechRate = speechRate;
    }

    @Override
    public float getAdjustedSpeechRate() {
        return adjustedSpeechRate;
    }

    @Override
    public float getCurrentSpeechRate() {
        return currentSpeechRate;
    }

    @Override
    public void setCurrentSpeechRate(float rate) {
        currentSpeechRate = rate;
    }

    @Override
    public int getSpeechOffset() {
        return speechOffset;
    }

    @Override
    public void setSpeechOffset(int speechOffset) {
        this.speechOffset = speechOffset;
    }

    @Override
    public float getAdjustRateLimit() {
        return adjustRateLimit;
    }

    @Override
    public void setAdjustRateLimit(float adjustRateLimit) {
        this.adjustRateLimit = adjustRateLimit;
    }

    @Override
    public float getSpeechPerIntervalLimit() {
        return speechPerIntervalLimit;
    }

    @Override
    public void setSpeechPerIntervalLimit(float speechPerIntervalLimit) {
        this.speechPerIntervalLimit = speechPerIntervalLimit;
    }

    /**
     * Copies through setters where they exist, so an overriding subclass also applies the values
     * to its engine. setSpeechRate runs before the adjusted and current rates are copied, because
     * it overwrites currentSpeechRate.
     */
    public void copyFrom(BaseTts tts) {
        this.setListener(tts.listener);
        this.setLocale(tts.locale);
        this.setPan(tts.getPan());
        this.setPitch(tts.getPitch());
        this.setSpeechRate(tts.getSpeechRate());
        this.adjustedSpeechRate = tts.getAdjustedSpeechRate();
        this.setCurrentSpeechRate(tts.getCurrentSpeechRate());
        this.setSpeechOffset(tts.getSpeechOffset());
        this.setAdjustRateLimit(tts.getAdjustRateLimit());
        this.setSpeechPerIntervalLimit(tts.getSpeechPerIntervalLimit());
    }
}
