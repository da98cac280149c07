/*
 * A mutable SpSocialPhoto filled through setters and read through the interface getters. Until
 * they are set, the strings and dates are null, isLocal is false and both geotag coordinates are
 * 0.0. Because of that default, these fields alone cannot tell a photo with no location from one
 * at latitude 0, longitude 0.
 */
package jp.welmerex.sdk.socialphoto.internal;

import java.util.Date;

import jp.welmerex.sdk.socialphoto.model.SpSocialPhoto;

/**
 * SNSなどのフォトに関するデータの情報を表します。
 */
public final class SpSocialPhoto_ implements SpSocialPhoto {
	
	private String _thumbnailUrl;
	private String _imageUrl;
	private boolean _local;
	private Date _creationDate;
	private Date _modificationDate;
	/**
	 * Plain doubles with no range check: the setters store any value as given.
	 */
	private double _geotaglatitude;
	private double _geotaglongitude;
	private String _userinfo;

	@Override
	public String getThumbnailUrl() {
		return _thumbnailUrl;
	}
	
	public void setThumbnailUrl(String thumbnailUrl) {
		this._thumbnailUrl = thumbnailUrl;
	}

	@Override
	public String getImageUrl() {
		return _imageUrl;
	}
	
	public void setImageUrl(String imageUrl) {
		this._imageUrl = imageUrl;
	}

	@Override
	public boolean isLocal() {
		return _local;
	}
	
	public void setLocal(boolean local) {
		this._local = local;
	}

	@Override
	public Date getCreationDate() {
		return _creationDate;
	}
	
	public void setCreationDate(Date creationDate) {
		this._creationDate = creationDate;
	}

	@Override
	public Date getModificationDate() {
		return _modificationDate;
	}
	
	public void setModificationDate(Date modificationDate) {
		this._modificationDate = modificationDate;
	}

	@Override
	public double getGeotaglatitude() {
		return _geotaglatitude;
	}
	
	public void setGeotaglatitude(double geotaglatitude) {
		this._geotaglatitude = geotaglatitude;
	}

	@Override
	public double getGeotaglongitude() {
		return _geotaglongitude;
	}
	
	public void setGeotaglongitude(double geotaglongitude) {
		this._geotaglongitude = geotaglongitude;
	}
	
	@Override
	public String getUserinfo() {
		return _userinfo;
	}

	public void setUserinfo(String userinfo) {
		this._userinfo = userinfo;
	}

	/**
	 * Labels and values run together with no separators, for example "ImageUrl: u1ThumbnailUrl:
	 * u2". Both dates are dereferenced with toString, so calling this before both are set throws
	 * NullPointerException. A null URL or user info just prints as "null".
	 */
	@Override
	public String toString(){
		return "SpSocialPhoto :{"
			+ "ImageUrl: " + this.getImageUrl()
			+ "ThumbnailUrl: " + this.getThumbnailUrl()
			+ "CreationDate: " + this.getCreationDate().toString()
			+ "ModificationDate: " + this.getModificationDate().toString()
			+ "Geotag-latitude: " + this.getGeotaglatitude()
			+ "Geotag-longitude: " + this.getGeotaglongitude()
			+ "Userinfo: " + this.getUserinfo()
			+ "}";
	}

}
