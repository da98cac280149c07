/*
 * Declares getter and setter pairs for speech output settings: volume, pitch, pan, base and
 * current speech rate, an integer rate offset, and two float limits. getAdjustedSpeechRate has no
 * setter, so it is read-only through this interface.
 */
package com.valvotia.sdk.android.presing;

public interface IPreSingTts {

	// 音量
	public float getVolume();
	public void setVolume(float volume);
	
	// 読み上げ速度自動追従
	public float getCurrentSpeechRate();
	public void setCurrentSpeechRate(float currentSpeechRate);

	// 読み上げ速度補正
	public int getSpeechOffset();
	public void setSpeechOffset(int speechOffset);
	
	// 読み上げ追従幅リミッタ
	public float getSpeechPerIntervalLimit();
	public void setSpeechPerIntervalLimit(float speechPerIntervalLimit);

	// 読み上げ速度自動追従リミッタ
	public float getAdjustRateLimit();	
	public void setAdjustRateLimit(float adjustRateLimit);

	// 読み上げ速度補正後速度
	public float getAdjustedSpeechRate();	
	
	// 音程
	public float getPitch();	
	public void setPitch(float pitch);

	// 左右バランス
	public float getPan();
	public void setPan(float pan);

	// 読み上げ速度
	public float getSpeechRate();
	public void setSpeechRate(float speechRate);

}
