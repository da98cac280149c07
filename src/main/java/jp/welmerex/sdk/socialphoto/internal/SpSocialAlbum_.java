/*
 * A mutable SpSocialAlbum filled through setters and read through the interface getters. Until
 * they are set, the string and date fields are null and the photo count is 0.
 */
package jp.welmerex.sdk.socialphoto.internal;

import java.util.Date;

import jp.welmerex.sdk.socialphoto.model.SpSocialAlbum;

/**
 * SNS等のアルバムに関するデータの情報を表します。
 */
public final class SpSocialAlbum_ implements SpSocialAlbum {

	private String _albumID;
	private String _title;
	private String _thumbnailUrl;
	private Date _creationDate;
	private Date _modificationDate;
	private int _numOfPhotos;
	
	@Override
	public String getAlbumID() {
		return _albumID;
	}
	
	public void setAlbumID(String albumID) {
		this._albumID = albumID;
	}

	@Override
	public String getTitle() {
		return _title;
	}
	
	public void setTitle(String title) {
		this._title = title;
	}

	@Override
	public String getThumbnailUrl() {
		return _thumbnailUrl;
	}
	
	public void setThumbnailUrl(String thumbnailUrl) {
		this._thumbnailUrl = thumbnailUrl;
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
	public int getNumOfPhotos() {
		return _numOfPhotos;
	}
	
	public void setNumOfPhotos(int numOfPhotos) {
		this._numOfPhotos = numOfPhotos;
	}

	/**
	 * Labels and values run together with no separators, for example "SpSocialAlbum :{AlbumID:
	 * 12Title: Trip...". Both dates must be set first, because toString is called on them directly
	 * and a null date throws NullPointerException. A null ID, title or URL just prints as "null".
	 */
	@Override
	public String toString(){
		return "SpSocialAlbum :{"
			+ "AlbumID: " + this.getAlbumID()
			+ "Title: " + this.getTitle()
			+ "ThumbnailUrl: " + this.getThumbnailUrl()
			+ "CreationDate: " + this.getCreationDate().toString()
			+ "ModificationDate: " + this.getModificationDate().toString()
			+ "NumOfPhotos: " + this.getNumOfPhotos()
			+ "}";
	}

}
