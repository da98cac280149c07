/*
 * Fetches an artist list through the REST client base and builds an SpArtistList from the parsed
 * response. execute wraps the caller's listener: every callback is dropped when that listener is
 * null, and a null result on completion is reported as an EMPTY data error. The nested parser is
 * event driven: the response start tag creates the list, each artist start tag creates an item and
 * appends it at once, text tags fill the list or the current item, and the artist end tag clears
 * the item.
 */
package jp.welmerex.sdk;

import android.os.Bundle;

//*********************************************************************************************************************
//
// Abstract artist list loader.
//
//*********************************************************************************************************************
abstract class SpArtistListLoader extends SpRestAbstractClient {

	/**
	 * Creates a new REST parser.
	 */
	@Override
	protected SpRestParser newParser() {
		// Returns a fresh Parser on each call, so parsers created here never share parse state.
		return new Parser();
	}
	
	/**
	 * Calls SpRestAbstractClient#execute().
	 */
	@Override
	public void execute(Bundle params, final SpRestListener listener) {
		super.execute(params, new SpRestListener() {
			@Override
			public void onServerError(SpServerError error) {
				if (listener != null) {
					listener.onServerError(error);
				}
			}
			@Override
			public void onNetworkError(SpNetworkError error) {
				if (listener != null) {
					listener.onNetworkError(error);
				}
			}
			@Override
			public void onDataError(SpDataError error) {
				if (listener != null) {
					listener.onDataError(error);
				}
			}
			@Override
			public void onCompleted(Object result) {
				if (listener != null) {
					// A completed request with no list reaches the caller as a data error, not
					// through onCompleted.
					if (result == null) {
						SpDataError dataError = new SpDataError("WelmeRex server returned empty data.",
							SpDataError.EMPTY);
						listener.onDataError(dataError);
					} else {
						listener.onCompleted(result);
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
	
	
	//*****************************************************************************************************************
	//
	// Parses the response.
	//
	//*****************************************************************************************************************
	private static class Parser extends SpRestParser {
		
		private static final String ORDER			= "order";
		private static final String DATE			= "date";
		private static final String NAME			= "name";
		private static final String START_PERIOD		= "startDate";
		private static final String END_PERIOD			= "endDate";
		private static final String ARTIST_ID			= "artistId";
		private static final String ARTIST_NAME			= "artistName";
		private static final String RETURNED_COUNT		= "returnedCount";
		private static final String MATCHED_COUNT		= "matchedCount";
		private static final String COUNTRY_CODE		= "countryCode";
		private static final String ARTIST			= "artist";
		
		/**
		 * Created on the response start tag and null before it, so metadata text that arrives
		 * earlier is ignored.
		 */
		private SpArtistList list;
		
		/**
		 * The artist being filled; non-null only between an artist start tag and its end tag,
		 * which confines order, artistId and artistName to that element.
		 */
		private SpArtist item;

		@Override
		public SpRestParser reset() {
			// Clears both fields before the base reset so a reused parser neither returns nor
			// appends to the previous list.
			list = null;
			item = null;
			return super.reset();
		}

		@Override
		public Object getResult() {
			return list;
		}

		@Override
		public boolean onStartTag(String name) throws SpDataError {
			// The base parser sees each tag first; when it reports the tag handled, this parser
			// leaves it alone, and the text and end handlers follow the same rule.
			if (super.onStartTag(name)) {
				return true;
			}
			if ("response".equals(name)) {
				list = new SpArtistList();
				return true;
			} else if (ARTIST.equals(name)) {
				item = new SpArtist();
				if (list != null) {
					// Appended before any of its fields arrive; the text handlers later change
					// this same object in place, so list order follows artist start tags. Without
					// an earlier response tag the item is built but stored nowhere.
					list.add(item);
				}
				return true;
			}
			// False marks the tag as not handled by this parser.
			return false;
		}

		@Override
		public boolean onText(String name, String text) throws SpDataError {
			if (super.onText(name, text)) {
				return true;
			}
			// A name tag always sets the list name, even inside an artist element; an artist's own
			// name comes from artistName.
			if (NAME.equals(name)) {
				if (list != null) {
					list.setName(text);
				}
				return true;
			} else if (DATE.equals(name)) {
				if (list != null) {
					list.setTimeStamp(SpUtils.parseServerTime(text));
				}
				return true;
			} else if (MATCHED_COUNT.equals(name)) {
				if (list != null) {
					int count = SpUtils.intValue(text, 0);
					// setMatchedCount clamps a negative parsed value to 0.
					list.setMatchedCount(count);
				}
				return true;
			} else if (RETURNED_COUNT.equals(name)) {
				if (list != null) {
					int count = SpUtils.intValue(text, 0);
					list.setReturnedCount(count);
				}
				return true;
			} else if (START_PERIOD.equals(name)) {
				if (list != null) {
					list.setStartPeriod(SpUtils.parseServerTime(text));
				}
				return true;
			} else if (END_PERIOD.equals(name)) {
				if (list != null) {
					list.setEndPeriod(SpUtils.parseServerTime(text));
				}
				return true;
			} else if (COUNTRY_CODE.equals(name)) {
				if (list != null) {
					list.setCountryCode(text);
				}
				return true;
			} else if (ORDER.equals(name)) {
				// Ignored outside an artist element, where item is null.
				if (item != null) {
					int order = SpUtils.intValue(text, 0);
					item.setOrder(order);
				}
				return true;
			} else if (ARTIST_ID.equals(name)) {
				if (item != null) {
					item.setId(text);
				}
				return true;
			} else if (ARTIST_NAME.equals(name)) {
				if (item != null) {
					item.setName(text);
				}
				return true;
			}
			return false;
		}

		@Override
		protected boolean onEndTag(String name) throws SpDataError {
			if (super.onEndTag(name)) {
				return true;
			}
			if (ARTIST.equals(name)) {
				// Dropping the item keeps later order, artistId and artistName tags from
				// overwriting the finished artist.
				item = null;
				return true;
			}
			return false;
		}
		
	}

}
