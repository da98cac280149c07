/*
 * Fetches a song-list XML response through the inherited REST client and turns it into an
 * SpSongList for the caller's listener. execute wraps the caller's listener so that each callback
 * is forwarded only when a listener was given, and a completion with null data is reported as a
 * data error instead. The nested Parser, handed to the client through newParser, builds the result
 * from start-tag, text and end-tag events. A response tag creates the list, each song tag creates
 * and appends a song, and text events fill whichever of the two is current. Lyrics type and data
 * are held across text events and decoded only when the song element closes.
 */
package jp.welmerex.sdk;

import android.os.Bundle;

import java.util.ArrayList;

/**
 * 楽曲リストを含むXMLレスポンスをSyncPower サーバーから受け取って解析するクライアントです。<br/>
 * 解析結果は SpSongList としてリスナーに返されます。<br/>
 */
abstract class SpSongListLoader extends SpRestAbstractClient {
	
	/**
	 * Supplies the parser the inherited client uses to read the response; each call returns a
	 * fresh instance whose state is all null.
	 */
	@Override
	protected SpRestParser newParser() {

		return new Parser();
	}
	
	/**
	 * The caller's listener may be null; the request still runs, but the wrapper below then drops
	 * every result and error.
	 */
	@Override
    public void execute(
            Bundle param, final SpRestListener listener) {
        // The wrapper passes each base-client callback straight through to the caller's listener,
        // except completion, which is checked for null data first.
        super.execute(param, new SpRestListener() {

               @Override
	           public void onServerError(SpServerError e) {
	               if (listener != null) {

		               listener.onServerError(e);
	               }
               }

               @Override
               public void onNetworkError(SpNetworkError e) {
	               if (listener != null) {

		               listener.onNetworkError(e);
	               }
               }

               @Override
               public void onDataError(SpDataError e) {
	               if (listener != null) {

		               listener.onDataError(e);
	               }
               }

               // Null data is turned into a data error, so a listener's onCompleted never receives
               // null; the parser below returns null from getResult when no response tag was
               // parsed.
               @Override
               public void onCompleted(Object data) {
	               if (listener != null) {
		               if (data == null) {
			               SpDataError dataError = new SpDataError(
				               "WelmeRex server returned empty data.", 196609);
			               listener.onDataError(dataError);
		               } else {
			               listener.onCompleted(data);
		               }
	               }
               }

               @Override
               public void onCancelled() {
	               if (listener != null) {

		               listener.onCancelled();
	               }
               }
           });
	}

	/**
	 * XMLレスポンスを解析します。レスポンスオブジェクトはSpSongListオブジェクトです。<br/>
	 */
	private static class Parser extends SpRestParser {
		/** 歌詞リスト自体の詳細 * */
		private static final String	NAME						= "name";
		private static final String	DAILY_COUNT					= "viewCount";
		private static final String	MATCHED_COUNT				= "matchedCount";
		private static final String	RETURNED_COUNT				= "returnedCount";
		private static final String	DATE						= "date";
		private static final String	START_PERIOD				= "startDate";
		private static final String	END_PERIOD					= "endDate";
		private static final String	COUNTRY_CODE				= "countryCode";
		/** 楽曲の情報 * */
		private static final String	ORDER						= "order";
		private static final String	LYRICS_ID					= "lyricsId";
		private static final String	TITLE						= "title";
		private static final String	COMPOSER					= "composer";
		private static final String	WRITER						= "writer";
		private static final String	ARTIST_ID					= "artistId";
		private static final String	ARTIST						= "artist";
		private static final String	ALBUM						= "album";
		private static final String	DURATION					= "duration";
		private static final String	RELEASE_DATE				= "releaseDate";
		private static final String	JANCODE						= "jancode";
		private static final String	RESTRICTION					= "restriction";
		private static final String	THUMBNAIL_URL				= "thumbnailUrl";
		private static final String	IMAGE_URL					= "imageUrl";
		private static final String	AFFILIATE_URL				= "affiliateUrl";
		private static final String	KASHI_MESSE_FLAG			= "kashiMesse";
		private static final String	PREFFERED_LYRICS_TYPE		= "prefferedLyricsType";
		private static final String	AVAILABLE_LYRICS_TYPE		= "availableLyricsType";
		/** 歌詞データの詳細 * */
		private static final String	LYRICS_TYPE					= "lyricsType";
		private static final String	LYRICS_DATA					= "lyricsData";
		/** LF 楽曲詳細情報 * */
		private static final String	LF_ID						= "lfId";
		private static final String	LF_WRITER					= "lfWriter";
		private static final String	LF_PUBLISHER				= "lfPublisher";
		private static final String 	LF_TERRITORY				= "lfTerritory";
		private static final String	LF_SHOW_RIGHTS				= "lfShowRights";
		private static final String	LF_LICENSE_STRING			= "lfLicenseString";
		/** 曲投稿者の情報 * */
		private static final String	POSTUSER_ID					= "postUserId";
		private static final String	POSTUSER_NAME				= "postUserName";
		private static final String	POST_DATE					= "uploadDate";
		/** タグ * */
		private static final String	SONG						= "song";

		/** プレ歌詞関連の追加された属性 * */
		private static final String	IS_PRESING					= "isPresing";
		private static final String	PRESING_DATA				= "presingData";

		/**
		 * The list under construction; it stays null until a response tag opens, so list-level
		 * text before that is accepted but discarded.
		 */
		private SpSongList			songs;
		/**
		 * The song currently open; a song start tag sets it and its end tag clears it, so
		 * song-level text outside a song element is dropped.
		 */
		private SpSong				song;
		/**
		 * Lyrics type and raw lyrics data of the current song, kept until the song closes because
		 * decoding needs both and they may arrive in either order.
		 */
		private SpLyricsType		type;
		private String				data;

		/**
		 * Clears all four fields before delegating, so a reused parser cannot carry over a
		 * previous response's list or a half-built song.
		 */
		@Override
		public SpRestParser reset() {
			this.songs = null;
			this.song = null;
			this.type = null;
			this.data = null;
			return super.reset();
		}

		@Override
		public Object getResult() {
			return this.songs;
		}

		/**
		 * Each handler first offers the tag to the base parser and stops if the base consumed it,
		 * so tags the base class handles never reach the checks below; returning true marks the
		 * tag as handled.
		 */
		@Override
		public boolean onStartTag(String tag) throws SpDataError {
			if (super.onStartTag(tag)) {
				return true;
			}
			if ("response".equals(tag)) {
				// A second response tag would start a new, empty list and discard the songs
				// gathered so far.
				this.songs = new SpSongList();
				return true;
			}
			// A song is appended as soon as it opens and is filled in place afterwards; a song
			// opened before any response tag is still built but is never added to a list.
			if (Parser.SONG.equals(tag)) {
				this.song = new SpSong();
				if (this.songs != null) {
					this.songs.add(this.song);
				}
				return true;
			}
			return false;
		}

		@Override
		public boolean onText(String tag, String text) throws SpDataError {
			if (super.onText(tag, text)) {
				return true;
			}
			// Tags are matched by name alone, not by nesting, so a name, date or count tag inside
			// a song element still updates the list itself.
			if (Parser.NAME.equals(tag)) {
				if (this.songs != null) {
					this.songs.setName(text);
				}
				return true;
			}
			if (Parser.DATE.equals(tag)) {
				if (this.songs != null) {
					// parseServerTime yields null for text that does not match its format, so the
					// timestamp is then stored as null.
					this.songs.setTimeStamp(SpUtils.parseServerTime(text));
				}
				return true;
			}
			if (Parser.MATCHED_COUNT.equals(tag)) {
				if (this.songs != null) {
					// Missing or non-numeric counts become 0 through intValue.
					int matched = SpUtils.intValue(text, 0);
					this.songs.setMatchedCount(matched);
				}
				return true;
			}
			if (Parser.RETURNED_COUNT.equals(tag)) {
				if (this.songs != null) {
					int returned = SpUtils.intValue(text, 0);
					this.songs.setReturnedCount(returned);
					// Pre-sizes the list when the server announces more songs than have been
					// parsed so far. With returnedCount 50 and 3 songs, capacity grows to 50; with
					// 2 and 3 songs nothing happens. The list from getSongList is cast to
					// ArrayList for this.
					if (returned > this.songs.size()) {
						((ArrayList<?>) this.songs.getSongList()).ensureCapacity(returned);
					}
				}
				return true;
			}
			if (Parser.START_PERIOD.equals(tag)) {
				if (this.songs != null) {
					this.songs.setStartPeriod(SpUtils.parseServerTime(text));
				}
				return true;
			}
			if (Parser.END_PERIOD.equals(tag)) {
				if (this.songs != null) {
					this.songs.setEndPeriod(SpUtils.parseServerTime(text));
				}
				return true;
			}
			if (Parser.COUNTRY_CODE.equals(tag)) {
				if (this.songs != null) {
					this.songs.setCountryCode(text);
				}
				return true;
			}
			// From here on, song fields are written only while a song is open; the tag is still
			// reported as handled when none is.
			if (Parser.ORDER.equals(tag)) {
				if (this.song != null) {
					int order = SpUtils.intValue(text, 0);
					this.song.setOrder(order);
				}
				return true;
			}
			if (Parser.LYRICS_ID.equals(tag)) {
				if (this.song != null) {
					this.song.setLyricsId(text);
				}
				return true;
			}
			if (Parser.TITLE.equals(tag)) {
				if (this.song != null) {
					this.song.setTitle(text);
				}
				return true;
			}
			if (Parser.ARTIST_ID.equals(tag)) {
				if (this.song != null) {
					this.song.setArtistId(text);
				}
				return true;
			}
			if (Parser.ARTIST.equals(tag)) {
				if (this.song != null) {
					this.song.setArtist(text);
				}
				return true;
			}
			if (Parser.ALBUM.equals(tag)) {
				if (this.song != null) {
					this.song.setAlbum(text);
				}
				return true;
			}
			if (Parser.DURATION.equals(tag)) {
				if (this.song != null) {
					int duration = SpUtils.intValue(text, 0);
					this.song.setDuration(duration);
				}
				return true;
			}
			if (Parser.RELEASE_DATE.equals(tag)) {
				if (this.song != null) {
					// Release and upload dates use the date-only parser, unlike the list's date
					// and period values, which include a time of day.
					this.song.setReleaseDate(SpUtils.parseDate(text));
				}
				return true;
			}
			if (Parser.COMPOSER.equals(tag)) {
				if (this.song != null) {
					this.song.setComposer(text);
				}
				return true;
			}
			if (Parser.WRITER.equals(tag)) {
				if (this.song != null) {
					this.song.setWriter(text);
				}
				return true;
			}
			if (Parser.JANCODE.equals(tag)) {
				if (this.song != null) {
					this.song.setJancode(text);
				}
				return true;
			}
			if (Parser.POSTUSER_ID.equals(tag)) {
				if (this.song != null) {
					this.song.setPostUserId(text);
				}
				return true;
			}
			if (Parser.POSTUSER_NAME.equals(tag)) {
				if (this.song != null) {
					this.song.setPostUserName(text);
				}
				return true;
			}
			if (Parser.POST_DATE.equals(tag)) {
				if (this.song != null) {
					this.song.setPostDate(SpUtils.parseDate(text));
				}
				return true;
			}
			if (Parser.KASHI_MESSE_FLAG.equals(tag)) {
				if (this.song != null) {
					this.song.setKashimesseFlag(text);
				}
				return true;
			}
			// The viewCount tag is stored as the song's daily count.
			if (Parser.DAILY_COUNT.equals(tag)) {
				if (this.song != null) {
					int count = SpUtils.intValue(text, 0);
					this.song.setDailyCount(count);
				}
				return true;
			}
			if (Parser.AVAILABLE_LYRICS_TYPE.equals(tag)) {
				if (this.song != null) {
					// Available and preferred types are stored on the song directly, whereas the
					// plain lyricsType below is only held for decoding.
					SpLyricsType type = SpLyricsType.getInstance(text);
					this.song.setAvailableLyricsType(type);
				}
				return true;
			}
			if (Parser.PREFFERED_LYRICS_TYPE.equals(tag)) {
				if (this.song != null) {
					SpLyricsType type = SpLyricsType.getInstance(text);
					this.song.setPrefferedLyricsType(type);
				}
				return true;
			}
			if (Parser.LYRICS_TYPE.equals(tag)) {
				if (this.song != null) {
					// Held until the song's end tag; a second lyricsType within the same song
					// replaces the first.
					this.type = SpLyricsType.getInstance(text);
				}
				return true;
			}
			if (Parser.LYRICS_DATA.equals(tag)) {
				if (this.song != null) {
					// Held until the song's end tag; a second lyricsData within the same song
					// replaces the first.
					this.data = text;
				}
				return true;
			}
			if (Parser.RESTRICTION.equals(tag)) {
				if (this.song != null) {
					SpLyricsRestriction r = SpLyricsRestriction.getInstance(text);
					this.song.setLyricsRestriction(r);
				}
				return true;
			}
			if (Parser.THUMBNAIL_URL.equals(tag)) {
				if (this.song != null) {
					this.song.setThumbnailUrl(text);
				}
				return true;
			}
			if (Parser.IMAGE_URL.equals(tag)) {
				if (this.song != null) {
					this.song.setImageUrl(text);
				}
				return true;
			}
			if (Parser.AFFILIATE_URL.equals(tag)) {
				if (this.song != null) {
					this.song.setAffiliateUrl(text);
				}
				return true;
			}

			/* LF楽曲情報 */
			if (Parser.LF_ID.equals(tag)) {
				if (this.song != null) {
					this.song.setLfId(text);
				}
				return true;
			}
			if (Parser.LF_WRITER.equals(tag)) {
				if (this.song != null) {
					this.song.setLfWriter(text);
				}
				return true;
			}
			if (Parser.LF_PUBLISHER.equals(tag)) {
				if (this.song != null) {
					this.song.setLfPublisher(text);
				}
				return true;
			}
			if (Parser.LF_TERRITORY.equals(tag)) {
				if (this.song != null) {
					this.song.setLfTerritory(text);
				}
				return true;		
			}
			if (Parser.LF_SHOW_RIGHTS.equals(tag)) {
				if (this.song != null) {
					int lfShowRights = SpUtils.intValue(text, 0);
					this.song.setLfShowRights(lfShowRights);
				}
				return true;
			}
			if (Parser.LF_LICENSE_STRING.equals(tag)) {
				if (this.song != null) {
					this.song.setLfLicenseString(text);
				}
				return true;
			}

			/*
			 * プレ歌詞関連の追加された属性の解釈
			 */
			if (Parser.PRESING_DATA.equals(tag)) {
				if (this.song != null) {
					this.song.setPreSingData(text);
				}
				return true;
			}
			
			if (Parser.IS_PRESING.equals(tag) && this.song != null) {
				int isPresing = SpUtils.intValue(text, 0);
				this.song.setIsPreSing(isPresing);
			}

			// Tags not matched above are reported as unhandled to the caller of onText.
			return false;
		}

		@Override
		protected boolean onEndTag(String tag) throws SpDataError {
			if (super.onEndTag(tag)) {
				return true;
			}
			// Closing a song decodes its lyrics only when both type and data were seen; otherwise
			// the song gets no lyrics. The three fields are then cleared, so the next song starts
			// empty and song-level text between songs is dropped.
			if (Parser.SONG.equals(tag)) {
				/* 曲詳細の解析はこのタイミングに行う */
				if (this.data != null && this.type != null) {
					SpLyrics lyrics = SpLyricsDecoder.decode(this.type, this.data);
					this.song.setLyrics(lyrics);
				}
				this.song = null;
				this.type = null;
				this.data = null;
				return true;
			}
			return false;
		}
	}
}
