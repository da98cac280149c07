/*
 * Adds to the text lyrics a times array matching lines, as filled by SpLsyDecoder, and carries
 * both through an Android Parcel.
 */
package jp.welmerex.sdk;

import android.os.Parcel;
import android.os.Parcelable;

class SpLsyLyrics extends SpTxtLyrics {
	private static final int[] sEmptyTimes = new int[0];

	public int[] times = sEmptyTimes;

	SpLsyLyrics() {
		this.type = SpLyricsType.LSY;
	}
	/**
	 * Reads the parent's fields first and then a length and that many ints, the same order
	 * writeToParcel writes them; a mismatch would misread every field that follows.
	 */
	SpLsyLyrics(Parcel in){
		super(in);
		this.times = new int[in.readInt()];
		in.readIntArray(this.times);
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);

		if(this.times == null) this.times = sEmptyTimes;
		dest.writeInt(this.times.length);
		dest.writeIntArray(this.times);
	}

	public static final Parcelable.Creator<SpLsyLyrics> CREATOR
			= new Parcelable.Creator<SpLsyLyrics>() {
		public SpLsyLyrics createFromParcel(Parcel in) {
			return new SpLsyLyrics(in);
		}

		public SpLsyLyrics[] newArray(int size) {
			return new SpLsyLyrics[size];
		}
	};

}
