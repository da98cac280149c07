/*
 * Read-only view of an album: ID, title, dates, thumbnail URL and photo count.
 */
package jp.welmerex.sdk.socialphoto.model;

import java.util.Date;

public interface SpSocialAlbum {
	
	public String getAlbumID();
	
    public String getTitle();

    public Date getCreationDate();
    
    public Date getModificationDate();

	public String getThumbnailUrl();
   
	public int getNumOfPhotos();
}
