/*
 * Read-only view of one photo: local flag, user info, creation and modification dates, geotag
 * coordinates, and thumbnail and image URLs.
 */
package jp.welmerex.sdk.socialphoto.model;

import java.util.Date;

public interface SpSocialPhoto {

	public boolean isLocal();
	
	public String getUserinfo();

    public Date getCreationDate();
    
    public Date getModificationDate();

    public double getGeotaglongitude();

    public double getGeotaglatitude();

	public String getThumbnailUrl();

    public String getImageUrl();
}
