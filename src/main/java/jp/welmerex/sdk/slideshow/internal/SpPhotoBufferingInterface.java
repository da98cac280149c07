package jp.welmerex.sdk.slideshow.internal;

import android.graphics.Bitmap;

import java.util.List;

/**
 * Photo buffering interface class.
 * @note This class provides an NON-THREAD SAFE API.
 *       Methods in this class must be carried out on main thread.
 */
public interface SpPhotoBufferingInterface {

	/**
	 * The name for the notification that will be broadcasted when the buffering state did change.
	 */
	public static final String SP_PHOTO_BUFFERING_STATE_DID_CHANGE_BROADCAST = "spbsdcb";
	/**
	 * The name for the load state change notification that will be broadcasted when load state did change.
	 */
	public static final String SP_PHOTO_BUFFERING_LOAD_STATE_DID_CHANGE_BROADCAST = "spblsdcb";
	/**
	 * The name for the notification that will be broadcasted when buffering did finish.
	 */
	public static final String SP_PHOTO_BUFFERING_DID_FINISH_BROADCAST = "spbdfb";
	/**
	 * The key for the value which indicates the current load state. The key will be used in the
	 * broadcast of the name {@link #SP_PHOTO_BUFFERING_LOAD_STATE_DID_CHANGE_BROADCAST}.
	 * @see SpPhotoProgressiveDownloaderInterface#getLoadState()
	 */
	public static final String SP_PHOTO_BUFFERING_LOAD_STATE_EXTRA_KEY = "spblsek";
	/**
	 * The key for the user info property which contains a reason for finishing buffering. The key will be used in the
	 * broadcast of the name {@link #SP_PHOTO_BUFFERING_DID_FINISH_BROADCAST}.
	 */
	public static final String SP_PHOTO_BUFFERING_DID_FINISH_REASON_EXTRA_KEY = "spbdfrek";
	
	/**
	 * Initializes photo buffering system.
	 * @note max buffering capacity is only supposed to be configured at the first time 
	 * 	       start up of this application. When the same value is restored, buffering will
	 *         pause and stop but will not free resources.
	 * @param maxHeapCapacity heap buffer capacity by byte. negative value means its unlimited.
	 * @param maxStorageCapacity storage buffer capacity by byte. negative value cannot be specified.
	 */
	public abstract void initialize(long maxHeapCapacity, long maxStorageCapacity);
	/**
	 * Starts buffering routine.
	 * Even if it has started, you can call this method for resuming buffering when it has stopped.
	 */
	public abstract void startBuffering();
	/**
	 * Stops buffering routine.
	 * If you call this method, buffering will pause and stop but will not free resources.
	 * @note when you wants to free resources, try destroyDownloaderNow();
	 */
	public abstract void stopBuffering();
	/**
	 * Destroys downloader and buffer.
	 * If you need to use buffering again, re-initialize it using loadContents() method.
	 */
	public abstract void destroyDownloaderNow();
	/**
	 * Gets number of photo contents.
	 * @return number of contents. returns zero if buffering is in prepared to start.
	 */
	public abstract int getNumOfImages();
	/**
	 * Gets the maximum index of the photo content that has already been buffered.
	 * So typically used to determine whether the next photo to be transitioned is ready to play.
	 * @return The maximum index of the buffered photo content.
	 */
	public abstract int getMaxPlayableIndex();
	/**
	 * Get the current size of 'downloaded' and 'ready to play' photo contents.
	 * @return The current buffered size.
	 */
	public abstract long getCurrentBufferedSize();
	/**
	 * Reads a bitmap data, respecting buffering order preference.
	 * @note This method must be called on the main thread. In addition, 
	 *   previously specified order buffering values in changeBufferingOrder()
	 *   or just after on initial engine startings, will be forced and enqueued.
	 * @param index of target content.
	 * @return null or the bitmap data.
	 */
	public abstract Bitmap readImageDataAtIndex(int index);
	/**
	 * Loads photo contents for buffer.
	 * The elements are each matched to its own content.
	 * Also please note that the method will calculate how many 
	 * images can be buffered totaly, depends on current free
	 * storage space and several other factors.
	 * When buffering has already started and its state is busy buffuring,
	 * this request will be ignored.
	 * In order to forcibly replace contents, once free the current buffering state.
	 * @param contentESSPathArray A list containing all of paths for photo contents.
	 * @return isAccepted boolean value which indicates whether the contents could have been accepted.
	 */
	public abstract boolean loadContentes(List<String> contentESSPathArray);
	/**
	 * Unloads the contents and resets buffering 
	 * and free various engine resources.
	 * When you need to use buffering again, re-initialize it using loadContents() method.
	 * @return isAccepted boolean value which indicates whether the contents could have been accepted.
	 */
	public abstract boolean unloadContentes();
	/**
	 * Changes buffering order by specifying image indexes
	 * which should be buffered highest priority.
	 * You can force enqueue as an option, it means every photos
	 * which are neither of image indexes specified will be 
	 * stopped immediately.
	 * @param imgIndexes indexes to be buffered.
	 * @param forceEnqueue whether to force enqueue the indexes
	 * @return isAccepted boolean value which indicates whether the contents could have been accepted.
	 */
	public abstract boolean changeBufferingOrder(List<Integer> imgIndexes, boolean forceEnqueue);
	
}
