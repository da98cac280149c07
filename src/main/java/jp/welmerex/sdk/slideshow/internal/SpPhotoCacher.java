/*
 * Keeps a bounded window of decoded, orientation-corrected bitmaps around a moving read position
 * in a list of content URI strings. After loadContentes stores the list and startBuffering runs,
 * one single-thread executor estimates each image's size from its bounds. Each
 * readImageDataAtIndex call records the read head and queues an alignment task on a second
 * single-thread executor; that task evicts images behind the head and loads images ahead until the
 * next estimated size would reach the heap capacity given to initialize. The window range,
 * buffered total, head and counts live in the static SpPhotoCachingInfo, which the caller and both
 * worker threads change under one static reentrant lock. stopBuffering, unloadContentes and
 * destroyDownloaderNow cancel queued tasks and shut the executors down before bitmaps are recycled
 * or lists cleared.
 */
package jp.welmerex.sdk.slideshow.internal;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore.Images.Media;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import jp.welmerex.sdk.slideshow.internal.SpPhotoBufferingConstants.SpBufferingState;

public class SpPhotoCacher implements SpPhotoBufferingInterface , SpPhotoCacherInterface
{
    private static final boolean LOGGING = false;
    private static final String TAG = "SpPhotoCacher";
    /**
     * Fraction of the window's estimated size that lies at or before the read head; once passed,
     * the window is slid forward (see _syncConfigureHeapCacheAlignment).
     */
    private static final float LOOK_AHEAD_TRIGGER_RATIO = 0.49f;
    /**
     * When the read head is on the last image, _fillUpHeapBuffer restarts at index 0 and fills
     * only this fraction of the heap capacity.
     */
    private static final float FIRST_HEAP_FILL_RATIO = 0.5f;
    /**
     * Static, so it is shared by every instance: while true, readImageDataAtIndex returns null
     * instead of taking the lock.
     */
    private static final AtomicBoolean _finalizing = new AtomicBoolean(false); 
    /**
     * Static and overwritten by each constructor call, so the most recently created instance
     * decides which context and resolver every instance uses.
     */
    private static WeakReference<Context> _contextRef;
    private static ContentResolver _contentResolver;
    /**
     * One lock for every instance and both worker threads. It must be reentrant because locked
     * methods call other locked methods, for example readImageDataAtIndex calling
     * _loadBitmapFromStorage.
     */
    private static final ReentrantLock _lock = new ReentrantLock();
    /**
     * Bound to the main looper, so _stopReadCapacityExecutor does its shutdown on the main thread
     * rather than on the worker that asks for it.
     */
    private static Handler _handler = new Handler(Looper.getMainLooper());

    private ExecutorService _bufferingManagementExecutor = null;
    private ExecutorService _readCapacityExecutor = null;
    private SpBufferingState _state = SpBufferingState.SpBufferingStateStopped;

    /**
     * The list in the order it was loaded. changeBufferingOrder indexes into it, so a reorder
     * always refers to the original positions.
     */
    private List<String> _tempOrigins = new CopyOnWriteArrayList<String>();
    /**
     * The list in its current playback order. Every index used by the caches and
     * SpPhotoCachingInfo refers to this list.
     */
    private List<String> _contents = new CopyOnWriteArrayList<String>();
    /**
     * Estimated decoded size per index. An absent key means the image has not been measured yet,
     * and 0 marks an image whose bounds could not be read. The fill loops stop on the first absent
     * key and skip zeros.
     */
    private Map<Integer, Long> _cacheSizes = new ConcurrentHashMap<Integer, Long>();
    private Map<Integer, Bitmap> _cacheImages = new ConcurrentHashMap<Integer, Bitmap>();
    private Set<Integer> _availableSet = new CopyOnWriteArraySet<Integer>();
    /**
     * One future per queued alignment task, kept so _releaseThread can cancel them. The list only
     * grows until _releaseThread clears it.
     */
    private List<Future<Object>> _bufferingManagementFutures = new CopyOnWriteArrayList<Future<Object>>();
    private Future<Object> _readCapacityFuture = null;

    /**
     * Stores the context weakly and caches its ContentResolver in static fields. Both are used by
     * the static decode and orientation helpers.
     */
    public SpPhotoCacher(Context context) {
        _contextRef= new WeakReference<Context>(context);
        _contentResolver = context.getContentResolver();
        _initialize();
    }

    private void _initialize() {
            
    }
 
    /**
     * Passes the heap budget to SpPhotoCachingInfo, where the fill methods compare it with the
     * size estimates. Only the first argument is used.
     */
    public void initialize(long maxHeapCapacity,long maxPersistentCapacity){
        SpPhotoCachingInfo.setMaxHeapCapacity(maxHeapCapacity);
    }

    /**
     * Raises _finalizing before waiting for the lock, so reads arriving in the meantime return
     * null instead of queueing behind the shutdown. Worker tasks are stopped before the bitmaps
     * they could still be loading are recycled.
     */
    public void destroyDownloaderNow(){
        _finalizing.set(true);
        _lock.lock();
        try {
            _releaseThread();
            _clearBitmaps();
        } finally {
            _lock.unlock();
            _finalizing.set(false);
        }
    }

    /**
     * Shuts the executors down even when the instance is collected without an explicit stop.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            super.finalize();
        } finally {
            _releaseThread();
        }
    }

    /**
     * Stops both executors in the same way: cancel the tasks with interruption, call shutdown and
     * wait 70 ms, then call shutdownNow and wait another 70 ms. If the executor still does not
     * stop, the calling thread's interrupt flag is set. Each executor field is then nulled, so
     * startBuffering creates fresh ones.
     */
    private void _releaseThread(){

        // While this flag is raised, readImageDataAtIndex refuses new reads, so no new alignment
        // tasks are submitted to the executor being stopped.
        _finalizing.set(true);
        if(_readCapacityFuture != null) {
            _readCapacityFuture.cancel(true);
        }
        if(_readCapacityExecutor != null) {
            boolean result = false;
            try {
                _readCapacityExecutor.shutdown();
                result = _readCapacityExecutor.awaitTermination(70L,
                                                                TimeUnit.MILLISECONDS);
                if(!result) {
                    System.out.println("Waiting for shutdown...");
                    _readCapacityExecutor.shutdownNow();
                    result = _readCapacityExecutor.awaitTermination(70L,
                                                                    TimeUnit.MILLISECONDS);
                    if(!result) {
                        System.err.println("Thread Termination faild");
                        Thread.currentThread().interrupt();
                    }
                }
            } catch(InterruptedException e) {
                _readCapacityExecutor.shutdownNow();
                Thread.currentThread().interrupt();
            }
            _readCapacityExecutor = null;
        }
        _readCapacityFuture = null;

        // Cancelling with interruption makes a queued task's Thread.interrupted check, or a
        // lockInterruptibly wait, end the task early.
        if(_bufferingManagementFutures != null){
            for (Future<Object> future : _bufferingManagementFutures) {
                future.cancel(true);
            }
        }
        if(_bufferingManagementExecutor != null) {
            boolean result = false;
            try {
                _bufferingManagementExecutor.shutdown();
                result = _bufferingManagementExecutor.awaitTermination(70L,
                                                                       TimeUnit.MILLISECONDS);
                if(!result) {
                    System.out.println("Waiting for shutdown...");
                    _bufferingManagementExecutor.shutdownNow();
                    result = _bufferingManagementExecutor.awaitTermination(70L,
                                                                           TimeUnit.MILLISECONDS);
                    if(!result) {
                        System.err.println("Thread Termination faild");
                        Thread.currentThread().interrupt();
                    }
                }
            } catch(InterruptedException e) {
                _bufferingManagementExecutor.shutdownNow();
                Thread.currentThread().interrupt();
            }
            _bufferingManagementExecutor = null;
        }
        // Cleared only after the executor has stopped, so no future is added to the list while it
        // is being emptied.
        if(_bufferingManagementFutures != null){
            _bufferingManagementFutures.clear();
        }

        _finalizing.set(false);
    }

    /**
     * Recycles every cached bitmap and empties the map. It does not update the buffered size or
     * range in SpPhotoCachingInfo; the callers reset those themselves.
     */
    public void _clearBitmaps() {
        for (Map.Entry<Integer, Bitmap> e : _cacheImages.entrySet() ) {
            Bitmap value = e.getValue();
            if( value!=null && !value.isRecycled() ) {
                value.recycle();
            }
        }
        _cacheImages.clear();
    }

    /**
     * Replaces the whole list. _reset runs first under the same lock, which stops buffering and
     * clears the caches. A null or empty list leaves the cacher reset and not ready, so
     * startBuffering will do nothing, yet the method still returns true. For three items the last
     * valid read index is set to 2.
     */
    public boolean loadContentes(List<String> contentes){
        _lock.lock();
        try{
            _reset();
            if(contentes != null){
                int numOfContents = contentes.size();
                SpPhotoCachingInfo.setNumOfContents(numOfContents);
                if(numOfContents > 0) {
                    SpPhotoCachingInfo.getReadHeadIndexMax().set(numOfContents-1);
                    _contents.addAll(contentes);
                    _tempOrigins.addAll(contentes);
                    SpPhotoCachingInfo.setReady(true);
                    SpPhotoCachingInfo.setNeedsBuffering(true);
                }
            }
        } finally{
            _lock.unlock();
        }
        return true;
    }

    /**
     * Same as the internal reset: stops buffering, recycles bitmaps and clears every list, map and
     * the shared caching info.
     */
    public boolean unloadContentes(){
        return _reset();
    }

    private boolean _reset(){
        _lock.lock();
        try{
            // Must come first, so the worker threads are stopped before the collections they read
            // are cleared.
            stopBuffering();
            _clearBitmaps();
            _cacheSizes.clear();
            _contents.clear();
            _tempOrigins.clear();
            _availableSet.clear();
            SpPhotoCachingInfo.reset();
        } finally {
            _lock.unlock();
        }
        return true;
    }

    /**
     * Builds a rotation from the MediaStore orientation column (degrees) of the given URI. A null
     * cursor gives the identity matrix, and an empty cursor gives a rotation of 0.
     */
    private static Matrix getMatrixAndroidBugFixVer(String originalPath){
        Matrix matrix = new Matrix();
        String[] proj = { Media.ORIENTATION };
        Uri uri = Uri.parse(originalPath);
        Cursor cursor = _contentResolver.query(uri, proj, null, null, null);
       if(cursor == null){
            return matrix;
        }
        int orientation = 0;
        if(cursor.moveToFirst()){
            orientation = cursor.getInt(0);
        }
        cursor.close();
        matrix.postRotate(orientation);
        return matrix;
    }
    
   
    /**
     * Maps the EXIF orientation tag of a file path to a matrix. Rotate tags become rotations, flip
     * tags become mirror scales, and transpose or transverse combine a ±90 degree rotation with a
     * vertical flip. An unreadable file gives the identity matrix.
     */
    private static Matrix getMatrix(String originalPath){
        ExifInterface exifInterface = null;
        
        try {
            exifInterface = new ExifInterface(originalPath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        Matrix matrix = new Matrix();
        if(exifInterface == null){
            return matrix;  
        }
        
        // A value of 0 means the tag is undefined, and that case falls back to the MediaStore
        // orientation column of the same string parsed as a URI.
        int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
        Log.e(TAG, "orientation-> "+orientation);
        switch (orientation) {
            case 0:
                {
                    String[] proj = { Media.ORIENTATION };
                    Uri uri = Uri.parse(originalPath);
                    Cursor cursor = _contentResolver.query(uri, proj, null, null, null);
                    if(cursor == null){
                        return matrix;
                    }
                    cursor.moveToFirst();
                    matrix.postRotate(cursor.getInt(0));
                }
                break;
            case 1:
            default:
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.postRotate(90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.postRotate(180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.postRotate(-90);
                break;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.postScale(-1,1);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.postScale(1,-1);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.postRotate(-90);
                matrix.postScale(1,-1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.postRotate(90);
                matrix.postScale(1,-1);
                break;
        }
        return matrix;
    }


    /**
     * Shared by every decode and changed on each call. These decodes run from
     * _loadBitmapFromStorage under _lock, so one call cannot change options while another is using
     * them.
     */
    private static BitmapFactory.Options options ;
    private static BitmapFactory.Options calcOptions ;
    /**
     * Reads only the image bounds and returns an estimate of height*width*16/32, for example
     * 4000x3000 gives 12,000,000*16/32 = 6,000,000. It returns 0 when the stream cannot be opened.
     * The fill loops use this estimate as an image's share of the heap capacity.
     */
    private long _calcBitmapSize(int index){
        _lock.lock();
        try {
            String contentStr = _contents.get(index);
            Uri imgUri =Uri.parse(contentStr);

            if( calcOptions == null ) {
                calcOptions = new BitmapFactory.Options();
            }
            // Bounds-only mode: BitmapFactory fills outWidth and outHeight without allocating
            // pixels.
            calcOptions.inJustDecodeBounds = true;
            
            try {
                InputStream stream = _contentResolver.openInputStream(imgUri);
                BitmapFactory.decodeStream(stream, null, calcOptions);
                if(stream == null) return 0l;
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
                return 0l;
            }
            
            int height = calcOptions.outHeight;
            int width = calcOptions.outWidth;
            int dimension = height*width;
            int bitsPerPixel = 16; // rgb565 is the default format
            int size = dimension*bitsPerPixel/32;
            return size;
        } finally {
            _lock.unlock();
        }
    }
    
    /**
     * Copies src into a new bitmap of the requested config, the same size, by drawing it at the
     * origin on a canvas.
     */
    private Bitmap _bitmapConvert(Bitmap src, Bitmap.Config format) {
        Bitmap result = Bitmap.createBitmap(src.getWidth(),src.getHeight(),format);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        canvas.drawBitmap(src, 0, 0, paint);
        return result;
    }

    /**
     * Returns -1 when the image already fits inside reqWidth x reqHeight. Otherwise it returns a
     * power of two, at least 2, doubled while both halved dimensions still exceed the request.
     * Example: 3000 high by 4000 wide against 1920 high by 1080 wide gives 2, because 3000/2 =
     * 1500 is not above 1920.
     */
    private static int _calculateInSampleSize(BitmapFactory.Options options,
                                              int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        if (height > reqHeight || width > reqWidth) {
            // Starts at 2 because at least one dimension is already too large.
            int inSampleSize = 2;
            while (height / inSampleSize > reqHeight && width / inSampleSize > reqWidth) {
                inSampleSize *= 2;
            }
            return inSampleSize;
        }else{
            return -1;
        }
    }

    /**
     * Decodes in two passes over two streams: the first reads only the bounds, because decoding
     * consumes the stream, and the second decodes the pixels. Oversized images are subsampled and
     * decoded as RGB_565; images that already fit take the plain decode path with BitmapFactory's
     * defaults. It returns null if either stream cannot be opened.
     */
    private static Bitmap _decodeSampledBitmapFromResource(String contentStr,
                                                           int reqWidth, int reqHeight) {
        Uri imgUri =Uri.parse(contentStr);
        InputStream stream = null;
        
        try {
            stream = _contentResolver.openInputStream(imgUri);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
        // Created once and reused. Only inSampleSize changes per call after that.
        if( options == null ) {
            options = new BitmapFactory.Options();
            options.inPreferredConfig=Bitmap.Config.RGB_565;
            options.inScaled = false;
            options.inJustDecodeBounds = false;
        }
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options tempOptions = new BitmapFactory.Options();
        tempOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(stream, null, tempOptions);
        if(stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The first stream was consumed by the bounds pass, so the URI is reopened for the real
        // decode.
        InputStream stream2 = null;
        try {
            stream2 = _contentResolver.openInputStream(imgUri);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
        Bitmap resultBitmap = null;
        int calculatedsampleSize = _calculateInSampleSize(tempOptions, reqWidth, reqHeight);
        if(calculatedsampleSize>0){
            options.inSampleSize = calculatedsampleSize;
            resultBitmap = BitmapFactory.decodeStream(stream2, null, options);
        }
        else {
            // This path ignores the shared options, so the result uses BitmapFactory's default
            // config rather than RGB_565.
            resultBitmap = BitmapFactory.decodeStream(stream2);
        }
        try {
            stream2.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return resultBitmap;
    }

    /**
     * Decodes the image at an index, subsampled against the default display size, and then applies
     * the MediaStore orientation. It returns null when the context is gone, the decode throws, or
     * the result is null. The returned bitmap is not stored in the cache; the fill methods store
     * it themselves.
     */
    private Bitmap _loadBitmapFromStorage(int index){
        _lock.lock();
        try {
            String content = _contents.get(index);
            // Rebuilds the static resolver from the weakly held context when needed. Without a
            // context there is nothing to decode with.
            if(_contentResolver == null) {
                Context context = _contextRef.get();
                if(context == null) return null;
                _contentResolver = context.getContentResolver();
            }
            
            Bitmap bitmap = null;
            try {
                // The screen size in pixels is the target, so an image larger than the screen is
                // decoded at a reduced power-of-two sample size.
                WindowManager windowManager = (WindowManager) _contextRef.get().getSystemService(Context.WINDOW_SERVICE);
                Display display = windowManager.getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                bitmap = _decodeSampledBitmapFromResource(content, size.x, size.y);
            } catch (Exception e) {
                System.out.println("Couldn't load a file:" + content);
                e.printStackTrace();
                return null;
            }
            if( bitmap == null ) return null;

            boolean isMatrixApplied = false;
            int bmpWidth = 0;
            int bmpHeight = 0;
            try {
                bmpWidth = bitmap.getWidth();
                bmpHeight = bitmap.getHeight();
            } catch (Exception e) {
                e.printStackTrace();
            }
            Matrix matrix = getMatrixAndroidBugFixVer(content);
            // An immutable bitmap with no rotation is returned as it is. A mutable bitmap is still
            // copied through createBitmap below, even when the matrix is the identity.
            if( !bitmap.isMutable() && (matrix==null || matrix.isIdentity()) ) {
                isMatrixApplied = true;
            }
            if( isMatrixApplied ) return bitmap;

            // Queries the orientation again for the copy and then recycles the source, so the
            // caller only ever holds the transformed bitmap.
            Bitmap mat = Bitmap.createBitmap(bitmap,0,0,bmpWidth,bmpHeight,getMatrixAndroidBugFixVer(content),true);
            if(bitmap!=null && !bitmap.isRecycled() ){
                bitmap.recycle();
            }
            return mat;
        } finally {
            _lock.unlock();
        }
    }

    /**
     * The last index handed to the caller. Eviction and refill skip recycling it because the
     * caller may still be drawing it.
     */
    private int lastAccessedIndex = -1;

    /**
     * Returns the cached bitmap when it is still valid and otherwise decodes from storage. A
     * recycled entry is removed so that a recycled bitmap is never returned.
     */
    private Bitmap _readImageData(int index){
        lastAccessedIndex = index;
        Bitmap bitmap = _cacheImages.get(index);

        if(bitmap!=null && bitmap.isRecycled()){
            _cacheImages.remove(index);
            bitmap=null;
        }

        if(bitmap == null){
            bitmap = _loadBitmapFromStorage(index);
        }
        return bitmap;
    }

    /**
     * Queues one task that measures indices 0 to max-1 in order, recording each estimate under the
     * lock so the fill loops see sizes appear from the front. When the last size is stored, the
     * task asks the main thread to shut its executor down. Nothing is queued if the executor is
     * null.
     */
    private void _initialLoad(final int max){
        if(_readCapacityExecutor != null){
            _readCapacityFuture = (Future<Object>) _readCapacityExecutor.submit(new Runnable() {
                public void run() {
                	try{
	                	for(int i=0;i<max;i++){
	                		// Checked for each image, so cancelling the future stops measurement
	                		// between files rather than after all of them.
	                		if(Thread.interrupted()) throw new InterruptedException();
	                		
	                		long bitmapSize = _calcBitmapSize(i);
	                		_lock.lock();
	                		try{
	                			// Both branches store the value. A 0 is stored deliberately, so
	                			// the fill loops treat the index as measured and skip past it
	                			// instead of stopping there.
	                			if(bitmapSize != 0){
	                				_cacheSizes.put(i, bitmapSize);
	                			} else {
	                                _cacheSizes.put(i, bitmapSize);
	                				System.out.println("Broken Image File Found at Index: " + i);
	                			}
	                		} finally {
	                			_lock.unlock();
	                		}
	                	}
	                	_stopReadCapacityExecutor();
                	}catch (InterruptedException e) {
                        return;
                    }
                }
            });
        }

    }

    /**
     * All worker threads are created with the same given priority; every caller here passes
     * NORM_PRIORITY.
     */
    private ThreadFactory createThreadFactory(final int priority) {
        return new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r);
                thread.setPriority(priority);
                return thread;
            }
        };
    }

	/**
	 * Does something only when contents are loaded, buffering is stopped and SpPhotoCachingInfo
	 * says buffering is needed; otherwise a repeated call changes nothing. It starts size
	 * measurement right away. The alignment executor is only created here, and tasks are queued
	 * onto it later by each readImageDataAtIndex.
	 */
	public void startBuffering(){
        if(SpPhotoCachingInfo.getReady().get() &&
           _state==SpBufferingState.SpBufferingStateStopped &&
           SpPhotoCachingInfo.getNeedsBuffering().get() ) {

            _state = SpBufferingState.SpBufferingStateBuffuring;

            // Reused if present; after _releaseThread or _stopReadCapacityExecutor the field is
            // null and a new executor is made.
            if(_readCapacityExecutor==null){
                _readCapacityExecutor = Executors.newSingleThreadExecutor(createThreadFactory(Thread.NORM_PRIORITY));
            }
            // Measures every loaded index.
            _initialLoad((int)SpPhotoCachingInfo.getNumOfContents());

            if(_bufferingManagementExecutor==null) {
                _bufferingManagementExecutor = Executors.newSingleThreadExecutor(createThreadFactory(Thread.NORM_PRIORITY));
            }

        }
	}

    /**
     * Called from the measuring task when it finishes. It captures the current executor and does
     * the shutdown on the main thread, so the worker does not wait on its own termination.
     */
    private void _stopReadCapacityExecutor() {
        final ExecutorService executor = _readCapacityExecutor;
        _handler.post(new Runnable() {
            public void run() {
                // If buffering was stopped and restarted before this runs, the field holds a newer
                // executor, which must not be shut down by this stale request.
                if(_readCapacityExecutor != executor) {
                    return;
                }
                if(_readCapacityFuture != null) {
                    _readCapacityFuture.cancel(true);
                }
                if(_readCapacityExecutor != null) {
                    boolean result = false;
                    try {
                        _readCapacityExecutor.shutdown();
                        result = _readCapacityExecutor.awaitTermination(70L,
                                                                        TimeUnit.MILLISECONDS);
                        if(!result) {
                            System.out.println("Waiting for shutdown...");
                            _readCapacityExecutor.shutdownNow();
                            result = _readCapacityExecutor.awaitTermination(70L,
                                                                            TimeUnit.MILLISECONDS);
                            if(!result) {
                                System.err.println("Thread Termination faild");
                                Thread.currentThread().interrupt();
                            }
                        }
                    } catch (InterruptedException e) {
                        _readCapacityExecutor.shutdownNow();
                        Thread.currentThread().interrupt();
                    }
                    _readCapacityExecutor = null;
                }
                _readCapacityFuture = null;
            }
        });
    }

	/**
	 * Only acts while buffering, so it is a no-op before startBuffering or after a previous stop.
	 */
	public void stopBuffering(){
        if(SpPhotoCachingInfo.getReady().get() &&
           _state==SpBufferingState.SpBufferingStateBuffuring) {

            _releaseThread();

            _state = SpBufferingState.SpBufferingStateStopped;
        }
	}

    /**
     * Rebuilds the playback list from original positions: with originals [a,b,c] and order [2,0,1]
     * the contents become [c,a,b]. Repeated positions make an item play more than once, and an
     * out-of-range position throws from the list's get. Sizes and bitmaps are dropped because
     * indices change meaning, so buffering must measure again; with autoResume that restart
     * happens here.
     */
    public boolean changeBufferingOrder(List<Integer> order , boolean autoResume){
        _lock.lock();
        try{
            stopBuffering();
            _clearBitmaps();
            _cacheImages.clear();
            _cacheSizes.clear();

            int countTemp = order.size();
            List<String> contentsTemp = new CopyOnWriteArrayList<String>();
            // Looks up _tempOrigins rather than _contents, so successive reorders do not compound.
            for( int objIndex: order ) {
                String content = _tempOrigins.get(objIndex);
                contentsTemp.add(content);
            }
            _contents.clear();
            _contents=contentsTemp;

            // The new count drives both the measuring loop and the last valid read index, for
            // example 3 entries give a maximum read index of 2.
            SpPhotoCachingInfo.setNumOfContents(countTemp);
            SpPhotoCachingInfo.getReadHeadIndexMax().set(countTemp-1);
            SpPhotoCachingInfo.resetToResume();

            if(autoResume) {
                startBuffering();
            }
            return true;
        } finally {
            _lock.unlock();
        }
    }
    
    /**
     * Returns null without blocking while a shutdown is in progress. Otherwise it reads under the
     * lock, moves the shared read head to i, and queues a window realignment only when a bitmap
     * was actually produced.
     */
    public Bitmap readImageDataAtIndex( int i ){
        if( !_finalizing.get() ){
            _lock.lock();
            try {
               Bitmap newImage = _readImageData(i);
               SpPhotoCachingInfo.getReadHeadIndex().set(i);
               if( newImage!=null ) {
                   _asyncConfigureHeapCacheAlignment();
               }
               return newImage;
            } finally {
                _lock.unlock();
            }
        }else{
            return null;
        }
    }
    /**
     * Queues one realignment on the single alignment thread, so realignments run one after another
     * in request order. Waiting for the lock is interruptible, so a cancel from _releaseThread can
     * end a task that is blocked on the lock.
     */
    private void _asyncConfigureHeapCacheAlignment(){
    	if(_bufferingManagementExecutor != null) {
    		Future<Object> future =  (Future<Object>) _bufferingManagementExecutor.submit(new Runnable() {
                public void run() {
                	try{
		                if(Thread.interrupted()) throw new InterruptedException();
		                _lock.lockInterruptibly();
		                try {
		                    _syncConfigureHeapCacheAlignment();
		                } finally {
		                    _lock.unlock();
		                }
		                if(Thread.interrupted()) throw new InterruptedException();
                    }catch (InterruptedException e) {
                        return;
                    }
                }
            });
    		_bufferingManagementFutures.add(future);
    	}
        
        
    }
    /**
     * Decides how to move the window for the current read head. If the head is inside the window
     * and the window holds data, the window slides only once more than 0.49 of its estimated size
     * is at or behind the head. If the window is empty or the head has left it, everything is
     * rebuilt from the head. Example: window 5..8 with 100 per image and head at 6 gives 200/400 =
     * 0.5, so it slides; a head at 5 gives 0.25, so it does not.
     */
    private void _syncConfigureHeapCacheAlignment() throws InterruptedException {
    	// case 1			: If there are no buffering in Heap - read from persistent
    	//					  then fill up heap buffer
    	// case 2			: If there are buffering in Heap - destroy useless content at forward, then
    	//					  fill ahead use castoff-ed capacity 
    	SpRange heapImgIndexRange = SpPhotoCachingInfo.getHeapImgIndexRange();
        long readIndex = SpPhotoCachingInfo.getReadHeadIndex().get();
    	if( heapImgIndexRange.locationInRange((int)readIndex) ) {
            if(SpPhotoCachingInfo.getHeapBufferSize().get()!=0){
                int maxRange = heapImgIndexRange.getMaxRange();
                int location = heapImgIndexRange.location;
                long heapSize = 0;
                long passingSize = 0;
                // Sums the sizes from the window start up to getMaxRange, counting separately the
                // part at indices up to the read head.
                for(int j=location;j<maxRange;j++){
                    Long bufferSize = _cacheSizes.get(j);
                    passingSize += j<=readIndex ? bufferSize : 0;
                    heapSize += bufferSize;
                }
                float heapTriggerRatio = LOOK_AHEAD_TRIGGER_RATIO;
                if( heapTriggerRatio < ((float)passingSize/(float)heapSize) ){
                    _removeUselessContentsFromHeapWithHead((int)readIndex);
                    _fillHeapAheadWithHead((int)readIndex);
                }
            } else {
                // An empty window is rebuilt from scratch starting at the head.
                _removeUselessContentsFromHeapWithHead((int)readIndex);
                _fillUpHeapBuffer();
            }
    	} else {
            // The head jumped outside the window, for example after a seek, so a window kept ahead
            // of it would not help; it is rebuilt from the head.
            _removeUselessContentsFromHeapWithHead((int)readIndex);
            _fillUpHeapBuffer();
        }
    }

    /**
     * Recycles cached images from the window start up to but excluding headIndex, skipping the
     * last accessed one. For each image dropped it subtracts its size, moves the window start
     * forward by one and shortens the length by one. Example: window at 3 with length 5 and head 6
     * drops 3, 4 and 5, leaving location 6 and length 2. A head of 0 removes nothing.
     */
    private void _removeUselessContentsFromHeapWithHead(int headIndex) {
        _lock.lock();
        try{
        	
        	// At the last index the bound is raised by one, so the loop also reaches the last
        	// index; it is still spared if it was the last one accessed.
        	if(headIndex == SpPhotoCachingInfo.getReadHeadIndexMax().intValue()){
        		headIndex+=1;
        	}
	        if(headIndex!=0){
	            int loopMin = SpPhotoCachingInfo.getHeapImgIndexRange().location;
                int loopSize = headIndex;
	            for( int i=loopMin; i<loopSize; i++ ){
                    // This index is skipped, so the window start cannot move past it; any cached
                    // images after it in this pass still shrink the window.
                    if( i==lastAccessedIndex ) {
                        continue;
                    }
	                Integer index = i;
	                Bitmap targetImage = _cacheImages.get(index);
	                if( targetImage!=null ){
                        _cacheImages.remove(index);
	                    Long imageSize = _cacheSizes.get(index);
	                    SpPhotoCachingInfo.getHeapBufferSize().addAndGet(-imageSize);
	                    SpPhotoCachingInfo.getHeapImgIndexRange().location++;
	                    SpPhotoCachingInfo.getHeapImgIndexRange().length--;
                        if( !targetImage.isRecycled() ) {
                            targetImage.recycle();
                        }
	                } else if( i==SpPhotoCachingInfo.getHeapImgIndexRange().location
	                           && SpPhotoCachingInfo.getHeapImgIndexRange().length>0 ){
	                    SpPhotoCachingInfo.getHeapImgIndexRange().location++;
	                    SpPhotoCachingInfo.getHeapImgIndexRange().length--;
	                }
	            }
	        }
        } finally {
            _lock.unlock();
        }
    }

    /**
     * Used when the next image does not fit: it frees everything up to and including the read
     * head, sparing the last accessed index. It returns false only when the head is at 0, because
     * nothing lies behind it then.
     */
    private boolean _destroyUselessHeapBufferIfExits(){
        long headIndex = SpPhotoCachingInfo.getReadHeadIndex().get();
        if(headIndex==0){
            return false;
        }

        _removeUselessContentsFromHeapWithHead((int)(headIndex+1));
        return true;
    }

    /**
     * Loads images after headIndex while the estimated total stays below the capacity, and wraps
     * to index 0 with an empty window when the head is on the last image. It stops at the first
     * unmeasured index or when a decode fails. When an image does not fit, it first frees space
     * behind the head and gives up if that is impossible or still not enough.
     */
    private void _fillHeapAheadWithHead(int headIndex){
        _lock.lock();
        try {
            int i = headIndex+1;
            int totalCount = (int)SpPhotoCachingInfo.getNumOfContents();
            if(i>=totalCount){
                SpPhotoCachingInfo.getHeapImgIndexRange().location=0;
                SpPhotoCachingInfo.getHeapImgIndexRange().length=0;
                i=0;
            }
            long maxHeapCapacity = SpPhotoCachingInfo.getMaxHeapCapacity().get();
            while(i<totalCount){
                Integer index = i;
                Long imageSize = _cacheSizes.get(index);

                // Sizes are measured in order, so an absent size means the images after it are not
                // ready yet either.
                if( imageSize==null ) {
                    break;
                }else if(imageSize==0){
                    // A broken image adds to the window length without using capacity, so the
                    // window stays contiguous over it.
                    SpPhotoCachingInfo.getHeapImgIndexRange().length++;
                    i++;
                    continue;
                }

                // Strictly below the capacity: sizes 300 and 400 against a capacity of 1000 load
                // at a total of 700, while a further 300 would reach exactly 1000 and would not.
                if( SpPhotoCachingInfo.getHeapBufferSize().get()+imageSize < maxHeapCapacity ){
                    Bitmap targetImage = _cacheImages.get(index);
                    if( targetImage == null ) {
                        targetImage = _loadBitmapFromStorage(i);
                        if( targetImage==null ){
                            return;
                        }
                    } else { // Already Cached
                        i++;
                        continue;
                    }
                    _cacheImages.put(index, targetImage);
                    SpPhotoCachingInfo.getHeapBufferSize().set(SpPhotoCachingInfo.getHeapBufferSize().get()+imageSize);
                    SpPhotoCachingInfo.getHeapImgIndexRange().length++;
                }else{
                    // Stop when nothing can be freed behind the head; otherwise re-check the fit
                    // after the eviction.
                    if( !_destroyUselessHeapBufferIfExits() ) {
                        break;
                    }
                    // if current size + target size roundbuffering to heap is bigger than max capacity then stop
                    if(SpPhotoCachingInfo.getHeapBufferSize().get()+imageSize >= maxHeapCapacity) {
                        break;
                    }
                    Bitmap targetImage=_loadBitmapFromStorage(i);
                    if(targetImage!=null){
                        _cacheImages.put(index, targetImage);
                        SpPhotoCachingInfo.getHeapBufferSize().set(SpPhotoCachingInfo.getHeapBufferSize().get()+imageSize);
                        SpPhotoCachingInfo.getHeapImgIndexRange().length++;
                    }else{
                        break;
                    }
                }
                i++;
            }
        } finally {
            _lock.unlock();
        }
    }
    /**
     * Discards the current window and refills forward from the read head until the next image
     * would reach the capacity, for example four images of 2,000,000 under 10,000,000, or until a
     * size is missing or a decode fails. Past the last index no size is ever stored, so the loop
     * always ends there. When the head is on the last image it starts at 0 and fills only below
     * half the capacity, for example two of those images under 5,000,000.
     */
    private void _fillUpHeapBuffer(){
        _lock.lock();
        try {
            Long bufferSize=null;
            int location = 0;  ///boolean for checking going to 0 index or headIndex;
            long maxHeapCapacity = SpPhotoCachingInfo.getMaxHeapCapacity().get();
            float heapFillRatio = FIRST_HEAP_FILL_RATIO;
            float tempCapacity = (float)maxHeapCapacity*heapFillRatio;
            int headIndex = SpPhotoCachingInfo.getReadHeadIndex().intValue();
            int endIndex = SpPhotoCachingInfo.getReadHeadIndexMax().intValue();

            // At the last image, restart from index 0 and fill only up to the first fill ratio
            if( headIndex==endIndex ) {
                headIndex = 0;
                location = 1;
            }

            // The last accessed bitmap is removed from the map but not recycled, because the
            // caller may still be showing it.
            for( Map.Entry<Integer, Bitmap> e : _cacheImages.entrySet() ) {
                Bitmap cached = e.getValue();
                if( e.getKey()!=lastAccessedIndex && cached!=null && !cached.isRecycled() ) {
                    cached.recycle();
                }
            }
            _cacheImages.clear();
            SpPhotoCachingInfo.getHeapBufferSize().set(0);
            SpPhotoCachingInfo.getHeapImgIndexRange().length = 0;
            // The window restarts empty at the fill start, the read head or 0, and grows by one
            // for each index loaded or skipped as broken.
            SpPhotoCachingInfo.getHeapImgIndexRange().location = headIndex;
            int i = headIndex;
            while(true){
                Integer index = i;
                bufferSize = _cacheSizes.get(index);
                // Reached at the end of the list or at the first index not yet measured.
                if( bufferSize == null){
                    break;
                }
                if( bufferSize == 0){
                    SpPhotoCachingInfo.getHeapImgIndexRange().length++;
                    i++;
                    continue;
                }

                long newBufferSize = SpPhotoCachingInfo.getHeapBufferSize().get()+bufferSize;
                Bitmap targetImage = null;
                // Wrap-around fill: strictly below half the capacity, so it leaves room to keep
                // the images the read head is still going through.
                if( location == 1 ){
                    if( !(newBufferSize<tempCapacity) ) {
                        break;
                    }
                    targetImage = _loadBitmapFromStorage(i);
                    if( targetImage==null ) {
                        break;
                    }
                    _cacheImages.put(index, targetImage);
                    SpPhotoCachingInfo.getHeapBufferSize().set(newBufferSize);
                    SpPhotoCachingInfo.getHeapImgIndexRange().length++;
                }else{ //location==0
                    // Normal fill: stops before the total would reach the full capacity.
                    if( newBufferSize>= maxHeapCapacity ) {
                        break;
                    }
                    targetImage = _loadBitmapFromStorage(i);
                    if( targetImage==null ) {
                        break;
                    }
                    _cacheImages.put(index, targetImage);
                    SpPhotoCachingInfo.getHeapBufferSize().set(newBufferSize);
                    SpPhotoCachingInfo.getHeapImgIndexRange().length++;
                }
                i++;
            }
        } finally {
            _lock.unlock();
        }
    }
    /**
     * Recycles bitmaps stored under keys 0 to size-1, then empties the map and resets the buffered
     * total and the window to empty at index 0.
     */
    private void _removeAllFromHeap(){
        _lock.lock();
        try{
            Bitmap bitmap;
            Integer index;
            int count = _cacheImages.size();
            for( int i=0; i<count; i++ ){
                index = i;
                bitmap = _cacheImages.get(index);
                if( bitmap != null ) {
                    if( !bitmap.isRecycled() ) {
                        bitmap.recycle();
                    }
                    _cacheImages.remove(index);
                }
            }
            _cacheImages.clear();
            SpPhotoCachingInfo.getHeapBufferSize().set(0);
            SpPhotoCachingInfo.getHeapImgIndexRange().location=0;
            SpPhotoCachingInfo.getHeapImgIndexRange().length=0;
        }finally{
            _lock.unlock();
        }
    }

    public long getCurrentBufferedSize(){
        return SpPhotoCachingInfo.getHeapBufferSize().get();
    }

    /**
     * Returns the current buffer index held in SpPhotoCachingInfo, narrowed to int.
     */
    public int getMaxPlayableIndex(){
        return (int)SpPhotoCachingInfo.getCurrentBufferIndex().get();
    }
    public int getNumOfImages(){
        return (int)SpPhotoCachingInfo.getNumOfContents();
    }
    public synchronized SpBufferingState getState() {
        return _state;
    }

    /**
     * Reports the bitmap's memory with the most exact call the running API level offers:
     * allocation size from KitKat, byte count from Honeycomb MR1, and otherwise row bytes times
     * height.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
	private static int _getBitmapSize(Bitmap bitmap) {
        if (_hasKitKat()) {
            return bitmap.getAllocationByteCount();
        }
        if (_hasHoneycombMR1()) {
            return bitmap.getByteCount();
        }
        return bitmap.getRowBytes() * bitmap.getHeight();
    }
    private static boolean _hasKitKat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }
    private static boolean _hasHoneycombMR1() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;
    }

}
