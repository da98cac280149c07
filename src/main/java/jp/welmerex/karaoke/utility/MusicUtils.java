package jp.welmerex.karaoke.utility;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Album art of the device's media library.
 */
public class MusicUtils {
    private static final Uri ALBUM_ART_URI = Uri.parse("content://media/external/audio/albumart");
    /** Longest side of a list thumbnail, in pixels. */
    private static final int THUMBNAIL_SIZE = 128;

    /** List thumbnails by album id; null marks an album without art. */
    private static final Map<Long, BitmapDrawable> sArtCache = new HashMap<Long, BitmapDrawable>();

    private MusicUtils() {
    }

    /**
     * The album's art as a list thumbnail, cached by album id. Ids below 1 (no album) and albums
     * without art give the default. Safe to call off the UI thread.
     */
    public static BitmapDrawable getCachedArtwork(Context context, long albumId, BitmapDrawable defaultArtwork) {
        if (albumId <= 0) {
            return defaultArtwork;
        }
        synchronized (sArtCache) {
            if (sArtCache.containsKey(albumId)) {
                BitmapDrawable cached = sArtCache.get(albumId);
                return cached != null ? cached : defaultArtwork;
            }
        }
        Bitmap bitmap = decode(context, ContentUris.withAppendedId(ALBUM_ART_URI, albumId), THUMBNAIL_SIZE);
        BitmapDrawable art = bitmap != null ? new BitmapDrawable(context.getResources(), bitmap) : null;
        synchronized (sArtCache) {
            sArtCache.put(albumId, art);
        }
        return art != null ? art : defaultArtwork;
    }

    /**
     * Full-size art of the song's album, or the art stored with the song when the album id is
     * unknown (below 0); null when there is none.
     */
    public static Bitmap getArtworkFromFile(Context context, long songId, long albumId) {
        Uri uri = albumId < 0
                ? Uri.parse("content://media/external/audio/media/" + songId + "/albumart")
                : ContentUris.withAppendedId(ALBUM_ART_URI, albumId);
        return decode(context, uri, 0);
    }

    /** Decodes the image at the URI, scaled down by powers of two to about maxSize (0: full size). */
    private static Bitmap decode(Context context, Uri uri, int maxSize) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            if (maxSize > 0) {
                options.inJustDecodeBounds = true;
                read(context, uri, options);
                options.inSampleSize = 1;
                while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= maxSize) {
                    options.inSampleSize *= 2;
                }
                options.inJustDecodeBounds = false;
            }
            return read(context, uri, options);
        } catch (IOException | SecurityException e) {
            return null;
        }
    }

    private static Bitmap read(Context context, Uri uri, BitmapFactory.Options options) throws IOException {
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) {
            return null;
        }
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }
}
