package jp.welmerex.sdk.slideshow;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Static helpers that read album and image rows from MediaStore and pack them into Bundles keyed
 * by the PARAM_ constants below.
 */
public final class SpSlideshowUtils {
	
	/** Android internal resource URI schemata **/
	private static final String ANDROID_RESOURCE = "android.resource://";
	/** Foreslash separating path component of URI of Android resource **/
	private static final String FORESLASH = "/";
	
    /** Request params for albums **/
    private static final String[] REQUEST_PARAMS_ALBUM = {
        MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
        MediaStore.Images.Media.BUCKET_ID
    };
    /** Request params for images **/
    private static final String[] REQUEST_PARAMS_IMAGE = {
        MediaStore.Images.ImageColumns.BUCKET_ID,
        MediaStore.Images.ImageColumns._ID,
        MediaStore.Images.Media.DATA,
        MediaStore.Images.Media.ORIENTATION,
        MediaStore.Images.Media.DATE_MODIFIED,
        MediaStore.Images.Media.DATE_TAKEN,
        MediaStore.Images.Media.LATITUDE,
        MediaStore.Images.Media.LONGITUDE,
        MediaStore.Images.Media.TITLE
    };
    /** Request params for thumbnails **/
    private static final String[] REQUEST_PARAMS_THUMB_IMAGE = {
        MediaStore.Images.Thumbnails._ID,
        MediaStore.Images.Thumbnails.IMAGE_ID,
        MediaStore.Images.Thumbnails.DATA
    };
    
    /** Bundle key for album ID **/
    public static final String PARAM_ALBUM_ID = "_aid";
    /** Bundle key for album title **/
    public static final String PARAM_ALBUM_TITLE = "atit";
    /** Bundle key for image URI **/
    public static final String PARAM_IMG_PATH = "_ipt";
    /** Bundle key for image ID **/
    public static final String PARAM_IMG_ID = "_iid";
    /** Bundle key for thumb image URI **/
    public static final String PARAM_THUMB_IMG_PATH = "thpt";
    /** Bundle key for image orientation **/
    public static final String PARAM_IMG_ORIENTATION = "iori";
    /** Bundle key for image creation date **/
    public static final String PARAM_IMG_DATE_CREATED = "datc";
    /** Bundle key for image modification date **/
    public static final String PARAM_IMG_DATE_MODIFIED = "datm";
    /** Bundle key for image latitude **/
    public static final String PARAM_IMG_LATITUDE = "latt";
    /** Bundle key for image longitude **/
    public static final String PARAM_IMG_LONGITUDE = "lont";
	
    
    private SpSlideshowUtils () {}
    
    /**
     * Converts a resource ID into a string which references android resource URI.
     * For example, 'android.resource://com.example.app/2130837504'
     * @param context Context
     * @param resId Resource ID. e.g. R.drawable.dog
     * @return URI as a string which refers to the resource of given ID.
     */
    public static String getUrlStringFromResId(Context context, int resId) {
    	return Uri.parse(ANDROID_RESOURCE + context.getPackageName() +
			FORESLASH + resId).toString();
    }
    
    /**
     * Simple implementation of join using plain java only.
     * @param delimiter Delimiter string between components
     * @param elements Element list to be joined.
     * @param shouldQuote Should quote element's value
     * @return Joined string.
     */
    private static String join(String delimiter, CharSequence[] elements, boolean shouldQuote) {
        // Quoting wraps each element as-is, e.g. {"12","40"} with ", " gives "'12', '40'". An
        // empty array gives an empty string in both branches.
        if (shouldQuote) {
        	final StringBuffer sb = new StringBuffer();
	        for (int i=0, il=elements.length; i<il; i++) {
	            if(i != 0) {
	            	sb.append(delimiter);
	            }
	            sb.append("'" + elements[i] + "'");
	        }
            return sb.toString();	        
        } else {
        	final StringBuffer sb = new StringBuffer();
	        for (int i=0, il=elements.length; i<il; i++) {
	            if(i != 0) {
	            	sb.append(delimiter);
	            }
	            sb.append(elements[i]);
	        }
            return sb.toString();
        }
    }
    
    /**
     * Returns a list of album names on the device.
     * (Should be run on the background thread)
     * 
     * @param context Context
     * @param source    A content URI to pick albums from ({@link MediaStore.Images.Media#INTERNAL_CONTENT_URI} or {@link MediaStore.Images.Media#EXTERNAL_CONTENT_URI})
     *
     * @return A list of bundles, each containing information about an album.
     */
    public static List<Bundle> fetchAlbums(Context context, Uri source) {
        // The selection closes the WHERE clause early to group the rows by bucket.
        Cursor c = context.getContentResolver().query(
        	source, 
            SpSlideshowUtils.REQUEST_PARAMS_ALBUM,
            "1) GROUP BY 1,(2",
            null,
            "MAX(" + MediaStore.Images.Media.DATE_TAKEN + ") DESC");

        // fetchAlbum images.
        int alsc = c.getCount();

        // Sized from the row count, which is the number of buckets returned by the grouped query.
        final ArrayList<Bundle> albums = new ArrayList<Bundle>(alsc);

        // moveToFirst() is false for an empty result, so the caller gets an empty list, never
        // null.
        if (c.moveToFirst()) {
            do {
                Bundle album = new Bundle();

                // Column indexes come from the projection in REQUEST_PARAMS_ALBUM; renaming a
                // column there breaks this lookup.
                String albumTitle = c.getString(
                    c.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME));
                long albumId = c.getLong(
                    c.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_ID));

                album.putString(PARAM_ALBUM_TITLE, albumTitle);
                album.putLong(PARAM_ALBUM_ID, albumId);
    
                albums.add(album);
            } while (c.moveToNext());
        } // else empty albums. :(
        c.close();

        return albums;
    }

    /**
     * Returns a sequential list of images in the given album.
     * (Should be run on the background thread)
     * 
     * @param context Context
     * @param source A content URI to pick images from
     * @param albumId ID of the album (bucket)
     * @return A list of bundles, each containing information about an image.
     */
    public static List<Bundle> fetchImagesFromAlbum(Context context, Uri source, long albumId) {
        // No sort order is passed, so images come back in the provider's default order and the
        // returned list keeps that order.
        Cursor c = context.getContentResolver().query(
    		source, 
            SpSlideshowUtils.REQUEST_PARAMS_IMAGE,
            MediaStore.Images.Media.BUCKET_ID + "=?",
        	new String[] {String.valueOf(albumId)},
            null);

        // fetch images.
        int imgsc = c.getCount();

        // Insertion order is kept so the result follows the cursor order, and the ID key lets
        // thumbnail rows find their image below.
        final Map<Long, Bundle> images = new LinkedHashMap<Long, Bundle>(imgsc);
        final List<String> imageIds = new ArrayList<String>(imgsc);
        
        if (c.moveToFirst()) {
            do {
            	// The same _ID is read as a string for the thumbnail IN list and as a long for the
            	// map key.
            	String imageID = c.getString(c.getColumnIndex(MediaStore.Images.ImageColumns._ID));
            	long lImageID = c.getLong(c.getColumnIndex(MediaStore.Images.ImageColumns._ID));
    			int orientation = c.getInt(c.getColumnIndex(MediaStore.Images.Media.ORIENTATION));
    			int dateCreated = (int) (c.getLong(c.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN)) / 1000);
    			int dateModified = c.getInt(c.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED));
    			double latittude = c.getDouble(c.getColumnIndex(MediaStore.Images.Media.LATITUDE));
    			double longitude = c.getDouble(c.getColumnIndex(MediaStore.Images.Media.LONGITUDE));
            	
            	final Bundle imageDict = new Bundle();
            	imageDict.putLong(PARAM_IMG_ID, lImageID);
            	// Make a content URI from media ID.
            	imageDict.putString(PARAM_IMG_PATH, ContentUris.withAppendedId(source, lImageID).toString());
            	imageDict.putInt(PARAM_IMG_ORIENTATION, orientation);
            	imageDict.putInt(PARAM_IMG_DATE_CREATED, dateCreated);
            	imageDict.putInt(PARAM_IMG_DATE_MODIFIED, dateModified);
            	imageDict.putDouble(PARAM_IMG_LATITUDE, latittude);
            	imageDict.putDouble(PARAM_IMG_LONGITUDE, longitude);
            	// A repeated image ID would replace the earlier bundle while keeping its first
            	// position.
            	images.put(lImageID, imageDict);
            	imageIds.add(imageID);
            	
            } while (c.moveToNext());
        }
        c.close();
        
        // Fetch thumbnails
        
        final Uri thumbSource;
        // The thumbnail table must be on the same volume as the image IDs; any source other than
        // the two standard URIs falls back to the external table.
        if (source.equals(MediaStore.Images.Media.INTERNAL_CONTENT_URI)) {
        	thumbSource = MediaStore.Images.Thumbnails.INTERNAL_CONTENT_URI;
        } else if (source.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)) {
        	thumbSource = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;
        } else { // fallback to MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI
        	thumbSource = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;
        }
        
        // Restricts thumbnails to the IDs collected above, e.g. IDs 12 and 40 give IMAGE_ID IN
        // ('12', '40'). An empty album produces "IN ()".
        Cursor thumbCursor = context.getContentResolver().query(
    		thumbSource,
            REQUEST_PARAMS_THUMB_IMAGE,
            MediaStore.Images.Thumbnails.IMAGE_ID + " IN (" +
            join(", ", imageIds.toArray(new String[imageIds.size()]), true) + ")",
            null,
            null);
        // When an image has several thumbnail rows, each overwrites PARAM_THUMB_IMG_PATH, so the
        // last row read wins. Images with no row lack that key.
        if(thumbCursor.moveToFirst()) {
        	do {
        		long thumbMediaID = thumbCursor.getLong(thumbCursor.getColumnIndex(MediaStore.Images.Thumbnails._ID));
        		long thumbImageID = thumbCursor.getLong(thumbCursor.getColumnIndex(MediaStore.Images.Thumbnails.IMAGE_ID));
        		// The IN filter limits IMAGE_ID to keys already in the map, which is what keeps
        		// this lookup non-null.
        		Bundle imageDict = images.get(thumbImageID);
        		Uri thumbURI = ContentUris.withAppendedId(thumbSource, thumbMediaID);
        		imageDict.putString(PARAM_THUMB_IMG_PATH, thumbURI.toString());

        	} while(thumbCursor.moveToNext());
        }
        thumbCursor.close();

        // A fresh list copied from the map, in the image cursor's order.
        return new ArrayList<Bundle>(images.values());
    }
}
