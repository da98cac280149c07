/*
 * Filters slideshow items by dropping local images whose decoded pixel count is above a limit,
 * while items of other source types pass through unchanged. The limit starts at 921600, and
 * configurePixcelLimit replaces it with the default display's width times height, so call it
 * before evaluate to apply that limit. Only image bounds are read, through one shared options
 * object, so no pixel data is decoded. A local item is also dropped if its stream cannot be opened
 * or its size cannot be read.
 */
package jp.welmerex.sdk.slideshow.internal;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.view.Display;
import android.view.WindowManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import jp.welmerex.sdk.slideshow.SpSlideshowItem;
import jp.welmerex.sdk.slideshow.SpSlideshowPlayerConstants;

public final class SpHotfixLargePhotoLimitter {
	
	private static int LIMIT_PIXCEL_SIZE_OF_SPSLIDEITEM = 921600;
	
	/**
	 * Each decode call overwrites outWidth and outHeight on this object.
	 */
	private static BitmapFactory.Options _options;
	
	static {
		_options = new BitmapFactory.Options();
		_options.inJustDecodeBounds = true;
	}
	
	public static void configurePixcelLimit(Context context) {
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		Point size = new Point();
		display.getSize(size);
		
		// For example, a 1080 by 1920 display gives a limit of 2073600 pixels.
		LIMIT_PIXCEL_SIZE_OF_SPSLIDEITEM = (int)(size.x*size.y*1f);
		
		System.out.println("*** INFO *** [Display Size] width: "+ size.x + " height: " + size.y + " total pixel size: " + LIMIT_PIXCEL_SIZE_OF_SPSLIDEITEM);
	}
	
	public static List<SpSlideshowItem> evaluate(List<SpSlideshowItem> inputs, ContentResolver contentResolver) {
		final List<SpSlideshowItem> filtered = 
				new ArrayList<SpSlideshowItem>();
		for(SpSlideshowItem i: inputs) {
			if (i.getSourceType() == SpSlideshowPlayerConstants.SpSlideSourceType.SpSlideSourceTypeLocal) {
				if (!_shouldExclude(Uri.parse(i.getImagePath()), contentResolver)) {
					filtered.add(i);
				}
			} else {
				filtered.add(i);
			}
		}
		return filtered;
	}
	
	private static boolean _shouldExclude(Uri makinTu, ContentResolver contentResolver) {
		// Starting at true means any failure to open or measure the image excludes it.
		boolean shouldExclude = true;
		InputStream is = null;
		try {
			is = contentResolver.openInputStream(makinTu);
			BitmapFactory.decodeStream (is, null, _options);
			// BitmapFactory reports -1 for both sizes when the stream cannot be decoded.
			if (_options.outWidth != -1 && _options.outHeight != -1) {
				int numPixcels = _options.outWidth * _options.outHeight;
				// With the default limit, 1280 by 720 (921600) is kept, but 1281 by 720 (922320)
				// is excluded.
				if (numPixcels <= LIMIT_PIXCEL_SIZE_OF_SPSLIDEITEM) {
					shouldExclude = false;
				} else {
					System.out.println("*** INFO *** You are loading too large image!\n" +
								"Currently, we are not supporting an image its size is more than your display size.\n" +
								" Width: " +_options.outWidth +
								" Height: " +_options.outHeight +
								" Total Pixcels: " +numPixcels +
								"\n Excluding... " + makinTu);
				}
						
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {}
			}
		}
		return shouldExclude;
	}
}
