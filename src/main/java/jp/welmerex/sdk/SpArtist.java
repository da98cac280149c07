/*
 * Parcelable holder for an artist's order, id and name. writeToParcel and the Parcel constructor
 * use the same int, string, string order, and CREATOR rebuilds instances from a parcel.
 */
package jp.welmerex.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public class SpArtist implements Parcelable {

	private int mOrder = 0;
	private String mId = "";
	private String mName = "";

	public SpArtist() {
	}

	public SpArtist(Parcel src) {
		mOrder = src.readInt();
		mId = src.readString();
		mName = src.readString();
	}

	public static final Creator<SpArtist> CREATOR = new Creator<SpArtist>(){

		@Override
		public SpArtist createFromParcel(Parcel source) {
			return new SpArtist(source);
		}

		@Override
		public SpArtist[] newArray(int size) {
			return new SpArtist[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mOrder);
		dest.writeString(mId);
		dest.writeString(mName);
	}

	public int getOrder() {
		return mOrder;
	}

	public void setOrder(int order) {
		mOrder = order;
	}

	public String getId() {
		return mId;
	}

	/**
	 * Null is stored as an empty string, so values set through these setters are never null.
	 */
	public void setId(String id) {
		mId = (id == null) ? "" : id;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = (name == null) ? "" : name;
	}

}
