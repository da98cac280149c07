/*
 * Word-synchronized lyrics: the line data of SpLsyLyrics plus, for each line, an array of Token
 * entries with start, end and text, all transferable through an Android Parcel. writeToParcel
 * stores the superclass data, then the line count, then each line's token count and tokens; the
 * Parcel constructor reads them back in that order.
 */
package jp.welmerex.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 単語同期歌詞情報です。
 * 
 */
class SpWsyLyrics extends SpLsyLyrics {


	/**
	 * Defaults to a shared empty table; sEmptyTokenTable is static, so it is already set when this
	 * instance field initializes.
	 */
	public Token[][] tokens = sEmptyTokenTable;

	private static final Token[][] sEmptyTokenTable = new Token[0][0];
	private static final Token[] sEmptyTokens = new Token[0];

	SpWsyLyrics() {

		type = SpLyricsType.WSY;
	}

	SpWsyLyrics(Parcel p) {

		super(p);
		// Each line's array is allocated from the count written just before it, and readTypedArray
		// then fills it.
		tokens = new Token[p.readInt()][];
		for (int i = 0; i < tokens.length; i++) {

			tokens[i] = new Token[p.readInt()];
			p.readTypedArray(tokens[i], Token.CREATOR);
		}
	}

	public static class Token implements Parcelable {

		public int start;
		public int end;
		public String token;

		public Token() {

		}

		/**
		 * Reads the fields in the order writeToParcel writes them: start, end, token.
		 */
		public Token(Parcel p) {

			start = p.readInt();
			end = p.readInt();
			token = p.readString();
		}

		@Override
		public int describeContents() {

			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {

			dest.writeInt(start);
			dest.writeInt(end);
			dest.writeString(token);
		}

		public static final Parcelable.Creator<Token> CREATOR = new Parcelable.Creator<Token>() {

			@Override
			public Token createFromParcel(Parcel source) {

				return new Token(source);
			}

			@Override
			public Token[] newArray(int size) {

				return new Token[size];
			}
		};
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		super.writeToParcel(dest, flags);
		// A null table and null lines are replaced by the shared empty arrays before writing, so
		// the reader always finds a count; this also changes the object's own fields.
		if (tokens == null) {

			tokens = sEmptyTokenTable;
		}
		dest.writeInt(tokens.length);
		for (int i = 0; i < tokens.length; i++) {

			if (tokens[i] == null) {
				tokens[i] = sEmptyTokens;
			}
			dest.writeInt(tokens[i].length);
			dest.writeTypedArray(tokens[i], 0);
		}
	}

	@Override
	public int describeContents() {

		return 0;
	}

	public static final Parcelable.Creator<SpWsyLyrics> CREATOR = new Parcelable.Creator<SpWsyLyrics>() {

		@Override
		public SpWsyLyrics createFromParcel(Parcel source) {

			return new SpWsyLyrics(source);
		}

		@Override
		public SpWsyLyrics[] newArray(int size) {

			return new SpWsyLyrics[size];
		}
	};
}
