/*
 * Lyrics of the plain text type. The no-argument constructor sets the type to TXT, while parceling
 * is left wholly to SpLyrics, both when writing and when reading back through CREATOR.
 */
package jp.welmerex.sdk;

import android.os.Parcel;
import android.os.Parcelable;

class SpTxtLyrics extends SpLyrics {

	SpTxtLyrics() {
		this.type = SpLyricsType.TXT;
	}
	SpTxtLyrics(Parcel in){
		super(in);
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
	}

	public static final Parcelable.Creator<SpTxtLyrics> CREATOR
			= new Parcelable.Creator<SpTxtLyrics>() {
		public SpTxtLyrics createFromParcel(Parcel in) {
			return new SpTxtLyrics(in);
		}

		public SpTxtLyrics[] newArray(int size) {
			return new SpTxtLyrics[size];
		}
	};
}
