/*
 * Finds the karaoke versions of an original track, or the originals of a karaoke track, among the
 * device's audio files. Titles are NFKC-normalized and lowercased, then tested against regular
 * expressions built from two keyword lists. A match marks the title as karaoke, and its first
 * group is the short title before the first separator. The search runs in an AsyncTask that
 * queries MediaStore for the same artist and album and keeps candidates whose duration is close
 * enough. It sorts them by title length and hands them to the registered listener on completion.
 */
package jp.welmerex.sdk.karaoke;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.util.Log;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * カラオケ楽曲検索のユーティリティクラス
 */

public class SpMediaPlayUtility {

	/**
	 * 処理が完了した時点などに発生するイベントを処理するリスナーインターフェイス.
	 * @see SpMediaPlayUtility
	 */
	public interface Listner {
		/**
		 * searchKaraokeMediaTracksForMediaTrackメソッドの完了を通知する.
		 *
		 * @param array			入力トラックに対応する楽曲の配列
		 * @param isKaraoke		配列の楽曲がカラオケかを示す(入力トラックがカラオケでない場合にtrue)
		 * @param error			エラーので発生したかを通知
		 */
		public void onSearchKaraokeMediaTracksFinished(ArrayList<SpMediaTrack> array, boolean isKaraoke, SpMediaError error);
	}
	/**
	 * When null, search results are computed but discarded.
	 */
	private Listner			listner		= null;

	public void setListner(final Listner listner) {
		this.listner= listner;
	}


	public SpMediaPlayUtility() {
	}

	/**
	 * 渡されたMediaTrackからカラオケ楽曲を見つける
	 *<br>
	 * 非同期で処理が行われます<br>
	 * 処理完了を受け取るにはリスナーを登録する必要があります
	 * @param gotTrack          入力トラック
	 * @param context			-
	 * @see		 #setListner
	 */
	public void searchKaraokeMediaTracksForMediaTrack(final SpMediaTrack gotTrack, final Context context) {
		// Bundles the track and context into the single argument that AsyncTask passes to
		// doInBackground.
		class Param {
			SpMediaTrack    track;
			Context         context;
		}
		final Param param= new Param();
		param.track= gotTrack;
		param.context= context;

		/**
		 * searchKaraokeMediaTracksForMediaTrackメソッドの処理結果を格納するオブジェクト
		 */
		class SpMediaPlayResult {
			ArrayList<SpMediaTrack> array;
			boolean isKaraoke;
			SpMediaError error;
		}

		new AsyncTask<Param, Void, SpMediaPlayResult>() {

			@Override
			protected SpMediaPlayResult doInBackground(final Param... params) {
				final Param param= params[0];		
		
				// MediaTrackが有効であるかチェック
				SpMediaError error= null;
				final SpMediaTrack sampleTrack=param.track;
				boolean isKaraoke= false;
				final ArrayList<SpMediaTrack> array= new ArrayList<SpMediaTrack>();
				// With any of the three fields missing, no query runs; the listener gets an empty
				// array, this error, and isKaraoke true, because the flag stays false before
				// inversion.
				if (sampleTrack.getTitle() ==  null || sampleTrack.getArtist() == null || sampleTrack.getAlbum() == null){
					//アーティスト、アルバムの情報がないのでカラオケ楽曲を検索できない
					error= new SpMediaError(SpMediaError.MEDIA_TRACK_WITH_NO_METADATA);
				} else {
					// Full-width forms fold to their plain forms and case is lowered, so candidate
					// titles normalized the same way compare equal.
					final String	sampleTitle         = Normalizer.normalize(sampleTrack.getTitle(), Normalizer.Form.NFKC).toLowerCase(Locale.getDefault());
					final String	normalizedTitle		= normalizedShortKaraokeTitle(sampleTitle);
					// A non-null short title means the input counts as karaoke. For example, "song
					// (karaoke)" gives "song".
					isKaraoke= (normalizedTitle != null);
					try {
						final ContentResolver	resolver= param.context.getContentResolver();
						// Only rows whose artist and album equal the input's exactly are scanned.
						final Cursor			cursor		= resolver.query(
									MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
									new String[] {
										MediaStore.Audio.Media._ID,
										MediaStore.Audio.Media.DURATION,
										MediaStore.Audio.AudioColumns.TITLE,
									},
									MediaStore.Audio.Media.ARTIST + " = ? AND " + MediaStore.Audio.Media.ALBUM + " = ?",
									new String[] {sampleTrack.getArtist(), sampleTrack.getAlbum()},
									null);

						// The finally block closes the cursor even when track creation throws
						// inside the loop.
						try {
						if (cursor != null  &&  cursor.moveToFirst()) {

							do {
								final String	title		= Normalizer.normalize(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE)), Normalizer.Form.NFKC).toLowerCase(Locale.getDefault());

								if (isKaraoke) {	//	与えられたトラックがカラオケトラックの場合はオリジナル楽曲を探す
									// A candidate original must not itself be karaoke, and its
									// shortTitle must equal the input's short title. For "song",
									// both "song" and "song - live" qualify.
									if (normalizedShortKaraokeTitle(title) == null) {
										final String		candidateTitle	= shortTitle(title);
										if (candidateTitle.equals(normalizedTitle)) {
											final Uri					candidateUri	= Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cursor.getString(cursor.getColumnIndex(BaseColumns._ID)));
											final SpMediaTrack	candidateTrack	= new SpMediaTrack();
											// This aborts the rest of the scan, but candidates
											// already collected are still returned together with
											// the error.
											if (!candidateTrack.initWithMediaUrl(candidateUri, param.context)) {
												throw new SpMediaError(SpMediaError.MEDIA_TRACK_CREATION_FAILED);
											}
											// Candidates whose durations differ from the input's
											// by more than 3000 either way are dropped.
											final int timeDifference = sampleTrack.getDuration() - candidateTrack.getDuration();
											if (timeDifference>=-3*1000 && timeDifference<=3*1000) {
												int index;
												// Insertion keeps titles in ascending length order,
												// and ties go after existing entries. For example,
												// lengths [4, 9] with a new 6 become [4, 6, 9].
												for (index= 0; index < array.size(); ++index) {
													final SpMediaTrack candidateOfInsert= array.get(index);
													if (candidateTrack.getTitle().length() < candidateOfInsert.getTitle().length())
														break;
												}
												array.add(index, candidateTrack);
											}
										}
									}
								} else {	//	与えられたトラックがオリジナルトラックの場合はカラオケトラックを探す
									if (normalizedShortKaraokeTitle(title) != null) {
										// A karaoke candidate must start with the whole normalized
										// input title, followed directly by a separator.
										// Pattern.quote makes regex symbols in the title literal,
										// so "song" matches "song (karaoke)" but not "songs
										// (karaoke)".
										final Pattern patt= Pattern.compile("^"+Pattern.quote(sampleTitle)+"["+rgEscSym+"].*$");
										final Matcher m= patt.matcher(title);
										if (m.matches()) {
											final Uri					candidateUri	= Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cursor.getString(cursor.getColumnIndex(BaseColumns._ID)));
											final SpMediaTrack	candidateTrack	= new SpMediaTrack();
											if (!candidateTrack.initWithMediaUrl(candidateUri, param.context)) {
												throw new SpMediaError(SpMediaError.MEDIA_TRACK_CREATION_FAILED);
											}
											final int timeDifference = sampleTrack.getDuration() - candidateTrack.getDuration();
											if (timeDifference>=-3*1000 && timeDifference<=3*1000) {
												int index;
												for (index= 0; index < array.size(); ++index) {
													final SpMediaTrack candidateOfInsert= array.get(index);
													if (candidateTrack.getTitle().length() < candidateOfInsert.getTitle().length())
														break;
												}
												array.add(index, candidateTrack);
											}
										}
									}
								}
							} while (cursor.moveToNext());
						}
						} finally {
							if (cursor != null) {
								cursor.close();
							}
						}

					} catch (final SpMediaError e) {
						error= e;
						Log("searchKaraokeMediaTracksForMediaTrack: "+error.getLocalizedMessage());
					}
				}

				final SpMediaPlayResult result= new SpMediaPlayResult();
				result.array	= array;
				// 入力トラックがカラオケでなければ、見つかったトラックはカラオケ
				result.isKaraoke= !isKaraoke;
				result.error	= error;
				return result;
			}

			@Override
			protected void onPostExecute(final SpMediaPlayResult result) {
				// AsyncTask runs onPostExecute on the main thread, so the listener is called
				// there.
				callbackListener(result.array, result.isKaraoke, result.error);
			}

			private void callbackListener(final ArrayList<SpMediaTrack> array, final boolean isKaraoke, final SpMediaError error) {
				if (SpMediaPlayUtility.this.listner != null){

					SpMediaPlayUtility.this.listner.onSearchKaraokeMediaTracksFinished(array, isKaraoke, error);

				}
			}

		}.execute(param);

	}

	/**
	 * With the lists as declared this is 23: indices 0 to 18 come from list1 and 19 to 22 from
	 * list2.
	 */
	protected int numberOfRegExp() {
		return inst_keyword_list1.length+inst_keyword_list2.length;
	}

	/**
	 * A list1 keyword may appear anywhere after the first separator. A list2 pattern must cover
	 * all the text after a single separator; for example, "song inst" matches only the plain
	 * "inst" entry, index 22. Group 1 takes at least two characters, then runs up to that
	 * separator.
	 */
	protected String regExpAtIndex(final int index) {
		final int		list1Length	= inst_keyword_list1.length;
		if (index < list1Length) {
			return "^(..[^"+rgEscSym+"]*)"+"("+"["+rgEscSym+"]"+".*"+Normalizer.normalize(inst_keyword_list1[index], Normalizer.Form.NFKC).toLowerCase(Locale.getDefault())+".*)$";
		}
		return "^(..[^"+rgEscSym+"]*)"+"("+"["+rgEscSym+"]"+Normalizer.normalize(inst_keyword_list2[index-list1Length], Normalizer.Form.NFKC).toLowerCase(Locale.getDefault())+")$";
	}

	/**
	 * Cuts the title at the first separator found after its first two characters. For example,
	 * "song - live" becomes "song". A title with no such separator is returned unchanged.
	 */
	protected String shortTitle(final String title) {
		final String keySym=rgEscSym;
		final String pat="^(..[^"+keySym+"]*)["+keySym+"].*$";
		final Pattern patt= Pattern.compile(pat);
		final Matcher m= patt.matcher(title);
		if (m.matches()) {
			return m.replaceFirst("$1");
		}
		return title;
	}

	/**
	 * Patterns are tried in index order and compiled on each call. The first match wins, and null
	 * means no karaoke keyword was found.
	 */
	protected String normalizedShortKaraokeTitle(final String title) {
		final int		reglen	= numberOfRegExp();
		for (int i= 0; i < reglen; ++i) {
			final String	reg		= regExpAtIndex(i);
			final Pattern	patt	= Pattern.compile(reg);
			final Matcher	m		= patt.matcher(title);
			if (m.matches()) {
				return m.replaceFirst("$1");
			}
		}
		return null;
	}

	protected void Log(final String msg) {
		Log.d("SpMediaTrack", msg);
	}

	/**
	 * Backslash-escaped body of a regex character class holding space and punctuation. Titles are
	 * split at these characters.
	 */
	static final String	rgEscSym		= "\\\\\\*\\+\\.\\?\\{\\}\\(\\)\\[\\]\\^\\$\\-\\| !\"#%&'=~@`;:,<>_/";
	/**
	 * Entries are regex fragments, not literals, and are normalized and lowercased before use.
	 */
	static final		String[]	inst_keyword_list1= {"カラオケ", "karaoke", "instrumental", "no[ -_]vocal", "less[ -_]vocal", "music[ -_]track", "backing[ -_]track", "voiceless", "Off[ -_]Vocal", "offvocal", "TV[ -_]Mix", "Instrumental[ -_]Version", "hydeless[ -_]version", "お稽古用", "あれ!\\?ミッチーがいないぞ", "for SING", "YUKIいないversion", "TV[ -_]STYLE", "Air[ -_]Vocal"};
	/**
	 * These variants accept "inst" only as a standalone word within the suffix.
	 */
	static final String[]	inst_keyword_list2= {".*[^a-z]inst[^a-z].*", ".*[^a-z]inst", "inst[^a-z].*", "inst"};

}
