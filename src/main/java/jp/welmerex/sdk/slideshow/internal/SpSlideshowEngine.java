/*
 * Bridges Java to the native slideshow engine library: the native methods drive image loading,
 * parameter updates, playback and rendering, and the static Java methods supply bitmaps, audio
 * settings and paths to it. A bitmap is found by its original slide index, which one of two index
 * maps turns into a cache slot read from the network downloader or the local cacher. Creating a
 * downloader or cacher replaces any existing one, and destroying it also drops its index map.
 * setContext must run before any method that uses the context, and engine events are rebroadcast
 * as intents on the main thread.
 */
package jp.welmerex.sdk.slideshow.internal;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;

import java.io.ObjectStreamException;
import java.nio.Buffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jp.welmerex.sdk.slideshow.SpSlideshowPlayerController;

public final class SpSlideshowEngine {
	private static final boolean LOGGING = false;
	private static final SpSlideshowEngine INSTANCE =  new SpSlideshowEngine();
	private static final String tag = "SpSlideshowEngine";
	private static ContentResolver _contentResolver;
	private static Context _context;
	/**
	 * Bound to the main looper, so runnables posted from any thread run on the UI thread.
	 */
	private static Handler _handler = new Handler(Looper.getMainLooper());
	private static SpPhotoProgressiveDownloader _downloader;
	private static SpPhotoCacher _localPhotoCacher;
	/**
	 * Maps an original slide index to the downloader's cache slot. It is created lazily by
	 * getNetworkContentIndexes and set to null when the downloader is destroyed. A
	 * ConcurrentHashMap lets threads read and write it without extra locking.
	 */
	private static Map<Integer, Integer> _networkContentIndexes;
	private static Map<Integer, Integer> _localContentIndexes;
	private static BitmapFactory.Options options;
	
	public static final String SP_SLIDE_ENGINE_CALLBACK_BROADCAST = "spsecb";
	public static final String SP_SLIDE_ENGINE_CALLBACK_EXTRA_KEY = "spsecek";
	public static native boolean addImages(Buffer pixels, 
										   Buffer texCoord, 
										   int imagecounts,
										   Buffer pixels2, 
										   Buffer texCoord2,
										   Buffer cubicBezierParams, 
										   Buffer ResolvedColors,
										   final Buffer slotIndexes, 
										   final Buffer originalIndexes,
										   final Buffer durations, 
										   final Buffer transitions,
										   final Buffer transAxises, 
										   final Buffer shuffles,
										   final Buffer bgmIds);
	public static native void autoStopOperationConfirmed();
	public static native boolean beginUpdateImages();
	public static native boolean beginUpdateParams();
	public static native void clearBackground();
	public static native boolean endUpdateImages();
	public static native boolean endUpdateParams();
	public static native double getCurrentPlaybackTime();
	public static native int[] getLocalImageOriginalIndexes();
	public static native int[] getNetworkImageOriginalIndexes();
	public static native int getNumberOfSlides();
	public static native int getRepeatMode();
	public static native double getTotalDuration();
	public static native void init();
	public static native void initGL();
	public static native boolean isPreparedToPlay();
	public static native boolean isReadyForUpdate();
	public static native boolean prepareToPlay();
	public static native void release();
	public static native void render(double absoluteTime);
	public static native void setCurrentPlaybackTime(double relativeTime);
	public static native boolean setDouble(int paramID, double val, int applyingTime);
	public static native boolean setDouble2f(int paramID, int applyingTime, double val1, double val2);
	public static native boolean setInt(int paramID, int val, int applyingTime);
	public static native void setRepeatMode(int repeatMode);
	public static native boolean unloadSlideItems();
	public static native void updateViewSize(int w, int h);
	
	/**
	 * Stays 0 until setMaxTextureSize is called.
	 */
	private static int MAX_TEXTURE_SIZE;
	
	static {
        // Runs on first use of the class, so the JNI library is loaded before any native method
        // can be called.
        System.loadLibrary("SpSlideshowEngine-jni");
		options = new BitmapFactory.Options();
		// RGB_565 stores 2 bytes per pixel instead of the 4 of ARGB_8888, so decoded bitmaps take
		// half the memory but have no alpha.
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inDither = true;
		options.inPurgeable = true;
		options.inInputShareable = true;
    }
	
	/**
	 * Doubles from 1 until it reaches x, giving the smallest power of two not below x: 300 gives
	 * 512, 512 stays 512, and 0 or a negative value gives 1.
	 */
	private static int nextPOT(int x) {
		int y = 1;
		while (y < x) {
			y = y << 1;
		}
		return y;
	}
	
	private SpSlideshowEngine () {
	}
	
	public static SpSlideshowEngine getInstance () {
		return INSTANCE;
	}
	
	private Object readResolve() throws ObjectStreamException {
		return INSTANCE;
	}
	
	public static SpPhotoProgressiveDownloader getDownloader () {
		return _downloader;
	}
	
	/**
	 * Destroys any existing downloader before building a new one, so at most one is held. The new
	 * one is initialized with the given buffer size and timeout before it is returned.
	 */
	public static SpPhotoProgressiveDownloader createDownloader (Context context, long bufferSize, long timeout) {
		if (_downloader != null) {
			_downloader.destroyDownloaderNow();
			_downloader = null;
		}
		_downloader = new SpPhotoProgressiveDownloader(context);
		_downloader.initialize(bufferSize, timeout);
		return _downloader;
	}
	
	/**
	 * Clears and drops the network index map, so the next getNetworkContentIndexes call starts an
	 * empty map. Contents are unloaded before the downloader is shut down. Does nothing if no
	 * downloader exists.
	 */
	public static void destroyDownloaderNow () {
		if (_downloader != null) {
			if (_networkContentIndexes != null) {
				_networkContentIndexes.clear();
			}
			_networkContentIndexes = null;
			_downloader.unloadContentes();
			_downloader.destroyDownloaderNow();
			_downloader = null;
		}
	}
	
	public static Map<Integer, Integer> getNetworkContentIndexes () {
		if (_networkContentIndexes == null) {
			_networkContentIndexes = new ConcurrentHashMap<Integer, Integer>();
		}
		return _networkContentIndexes;
	}
	
	public static SpPhotoCacher getLocalCacher () {
		return _localPhotoCacher;
	}
	
	/**
	 * Same replace-then-initialize pattern as createDownloader, applied to the local photo cacher.
	 */
	public static SpPhotoCacher createLocalCacher (Context context, long bufferSize, long timeout) {
		if (_localPhotoCacher != null) {
			_localPhotoCacher.destroyDownloaderNow();
			_localPhotoCacher = null;
		}
		_localPhotoCacher = new SpPhotoCacher(context);
		_localPhotoCacher.initialize(bufferSize, timeout);
		return _localPhotoCacher;
	}
	
	/**
	 * Mirrors destroyDownloaderNow for the local cacher and its index map.
	 */
	public static void destroyLocalCacherNow () {
		if (_localPhotoCacher != null) {
			if (_localContentIndexes != null) {
				_localContentIndexes.clear();
			}
			_localContentIndexes = null;
			_localPhotoCacher.unloadContentes();
			_localPhotoCacher.destroyDownloaderNow();
			_localPhotoCacher = null;
		}
	}
	
	public static Map<Integer, Integer> getLocalContentIndexes () {
		if (_localContentIndexes == null) {
			_localContentIndexes = new ConcurrentHashMap<Integer, Integer>();
		}
		return _localContentIndexes;
	}
	
	public static void	setMaxTextureSize (int size) {
		MAX_TEXTURE_SIZE = size;
		Log.i(tag, "Max texture size = "+MAX_TEXTURE_SIZE);
	}
	
	/**
	 * Caches the content resolver alongside the context.
	 */
	public static void setContext (Context context) {
		_context = context;
		_contentResolver = _context.getContentResolver();
	}
	
	/**
	 * Scales each axis on its own to hit the exact target size, so the aspect ratio can change:
	 * 1000x500 scaled to 512x512 uses factors 0.512 and 1.024. Returns null for a null input.
	 */
	private static Bitmap scaleBitmap (Bitmap tmpBitmap, float width, float height) {
		if (tmpBitmap == null) {
			return null;
		}
		int sw = tmpBitmap.getWidth();
		int sh = tmpBitmap.getHeight();
		
		Matrix mx = new Matrix();
		mx.postScale(width / sw, height / sh);
		
		return Bitmap.createBitmap(tmpBitmap, 0, 0, tmpBitmap.getWidth(), tmpBitmap.getHeight(), mx, true);
	}
	
	/**
	 * Reads the ORIENTATION column for the content URI and returns a matrix rotated by that many
	 * degrees. If the query returns no cursor, the matrix is the identity. The resolver is fetched
	 * again if it was never cached.
	 */
	private static Matrix getMatrixAndroidBugFixVer(String contentURI) {
		if (_contentResolver == null)
			_contentResolver = _context.getContentResolver();
		Matrix mtx = new Matrix();
		String[] orientationColumn = {MediaStore.Images.ImageColumns.ORIENTATION};
		Cursor cur = _contentResolver.query(Uri.parse(contentURI), orientationColumn, null, null, null);
		if (cur == null) {
			return mtx;
		}		
		// Only the first row's first column is read; the cursor is closed before the rotation is
		// applied.
		cur.moveToFirst();
		int orientation = cur.getInt(0);
		cur.close();
		mtx.postRotate(orientation);
		return mtx;
	}

	/**
	 * Looks up the cache slot for the original index in the local index map and reads that slot
	 * from the cacher. Returns null when no cacher exists.
	 */
	public static Bitmap loadBitmap (final int originalIndex) {
		if (_localPhotoCacher != null) {
			int cacheIndex = _localContentIndexes.get(originalIndex);
			return _localPhotoCacher.readImageDataAtIndex(cacheIndex);
		}
		return null;
	}
	
	/**
	 * Resolves the cache slot through the network index map. If the downloader has no image for it
	 * yet, playback is paused through the player controller and null is returned.
	 */
	public static Bitmap networkImageData (final int originalIndex) {
		if (_downloader != null) {
			int cacheIndex = _networkContentIndexes.get(originalIndex);
			Bitmap slide = _downloader.readImageDataAtIndex(cacheIndex);
			if (slide == null) {
				SpSlideshowPlayerController.getInstance().pause();
			}
			return slide;
		}
		return null;
	}
	
	/**
	 * An updated system app or an ordinary app uses the app's own nativeLibraryDir. A system app
	 * that has not been updated uses the fixed system library path.
	 */
	public static String getNativeLibraryDirectory () {
		ApplicationInfo ai = _context.getApplicationInfo();
		Log.i(tag, "getNativeLibraryDirectory()"+ai.nativeLibraryDir);
		if ((ai.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0)
		{
			return ai.nativeLibraryDir;
		}
		else if ((ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
		{
			return "/system/lib/";
		}
		else 
			return ai.nativeLibraryDir;
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static int getNativeAudioBufferSize() {
        // On API 17 and above, parses the output frames-per-buffer property from AudioManager;
        // earlier versions return 0.
        final int SDK_INT = Build.VERSION.SDK_INT;
        if (SDK_INT >= 17) {
            AudioManager am = (AudioManager) _context.getSystemService(Context.AUDIO_SERVICE);
            String framesPerBuffer = am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
            return Integer.parseInt(framesPerBuffer);
        } else {
        	return 0;
        }
    }

    public static int getNativeAudioSampleRate() {
		// Native output sample rate in Hz for the system stream.
		return AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_SYSTEM);
    }
    
	/**
	 * Posts to the main-thread handler, so the broadcast is sent on the UI thread whatever thread
	 * calls this. Nothing is sent if setContext was never called. The type is carried under
	 * SP_SLIDE_ENGINE_CALLBACK_EXTRA_KEY.
	 */
	public static void spSlideEngineCallback (final int type) {
		_handler.post(new Runnable() {
			public void run() {
				if (_context != null) {
					Intent i = new Intent();
					i.setAction(SP_SLIDE_ENGINE_CALLBACK_BROADCAST);
					i.putExtra(SP_SLIDE_ENGINE_CALLBACK_EXTRA_KEY, Integer.valueOf(type));
					// Restricts delivery to receivers inside this app's own package.
					i.setPackage(_context.getPackageName());
					_context.sendBroadcast(i);
				}
			}
		});
	}
}
