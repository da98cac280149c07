/*
 * Base lyrics value holding a type and its lines, passed between Android components as a
 * Parcelable.
 */
package jp.welmerex.sdk;

import android.os.Parcel;
import android.os.Parcelable;

class SpLyrics implements Parcelable {
	private static final String[] sEmptyLines = new String[0];

	public SpLyricsType type = SpLyricsType.UNDEFINED;
	public String[] lines = sEmptyLines;

	SpLyrics() {}
	/**
	 * Reads the type string, then a length, then the lines, in the same order writeToParcel writes
	 * them.
	 */
	SpLyrics(Parcel in){
		this.type = SpLyricsType.getInstance(in.readString());
		this.lines = new String[in.readInt()];
		in.readStringArray(this.lines);
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.type.getValue());
		// Null lines become an empty array, so the length written always matches the array that is
		// read back.
		if(this.lines == null) this.lines = sEmptyLines;
		dest.writeInt(this.lines.length);
		dest.writeStringArray(this.lines);
	}

	public static final Parcelable.Creator<SpLyrics> CREATOR
			= new Parcelable.Creator<SpLyrics>() {
		public SpLyrics createFromParcel(Parcel in) {
			return new SpLyrics(in);
		}

		public SpLyrics[] newArray(int size) {
			return new SpLyrics[size];
		}
	};
}
