/*
 * Declares the operations a phonetic register provides. They force lyric direction, step between
 * terms and lines, and register, fetch, test-speak or remove a phonetic reading. They also bind an
 * ImageView target and set its text size.
 */
package com.valvotia.sdk.android.presing;

import android.widget.ImageView;

public interface IPhoneticRegister {
	// 歌詞の向き強制
	public boolean forwardStart();
	public boolean forwardEnd();
	public boolean backStart();
	public boolean backEnd();
	
	// 単語移動
	public boolean nextTerm();
	public boolean prevTerm();
	
	// 行番号移動
	public boolean nextLine();
	public boolean prevLine();
	
	// 表音文字登録
	public void registerPhonetic(String word, final boolean localeKataEtoJ);
	// 表音文字取得
	public String getPhonetic();
	/**
	 * 入力されている文字で音声合成実行
	 */
	public void testSpeech();
	// 表音文字削除
	public void removePhonetic(final boolean includeLineEnd);	
	/**
	 * Takes the ImageView to draw into, despite the getter-style name and the textView parameter
	 * name.
	 */
	public void getTarget(ImageView textView);
	// 文字サイズ調整
	public void setTargetTextSize(float textSize);
	// 表音文字が位置しているか
	public boolean isPhoneticLocated();

}
