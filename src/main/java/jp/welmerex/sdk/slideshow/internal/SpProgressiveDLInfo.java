package jp.welmerex.sdk.slideshow.internal;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * This class holds a finite state for current photo buffering context, 
 * updating buffering result values.
 * @note Any values manipulated or get from this class *MUST BE* 
 *       in thread safe environment, meaning you should except 
 *       the race condition and take steps to prevent crush.
 */
public final class SpProgressiveDLInfo {
	
	/**
	 * 18 x 1024 x 1024 bytes.
	 */
	public static final long DEFAULT_MAX_HEAP_CAP = 18874368L; // 18mb
	/**
	 * Long.MAX_VALUE bytes, about 8 EiB, so storage is effectively unlimited by default.
	 */
	public static final long DEFAULT_MAX_STORAGE_CAP = Long.MAX_VALUE; // 8exbi
	/**
	 * Equal to DEFAULT_MAX_STORAGE_CAP, so a stored Long.MAX_VALUE cannot tell "undetermined" from
	 * the default.
	 */
	public static final long SpPhotoCapacityUndetermined = Long.MAX_VALUE;
	
	/* Buffering state */
	// Current buffering index
	private static final AtomicLong currentBufferIndex = new AtomicLong();
	// Current buffer(download) size
	private static final AtomicLong totalBufferSize = new AtomicLong();
	// Current buffer (download) size by heap
	private static final AtomicLong heapBufferSize = new AtomicLong();
	// Current buffer (download) size by storage
	private static final AtomicLong storageBufferSize = new AtomicLong();
	
	/* Buffering capacity */
	// Buffer setting: Heap
	private static final AtomicLong maxHeapCapacity = new AtomicLong(DEFAULT_MAX_HEAP_CAP);
	// Buffer setting : Storage
	private static final AtomicLong maxStorageCapacity = new AtomicLong(DEFAULT_MAX_STORAGE_CAP);
	
	/* Thread-safe cache */
	// Range of heap index
	private static final SpRange heapImgIndexRange = new SpRange(0, 0);
	
	/* Read & Write buffer head */
	// Reading head index, which will be set/reset on accessing images
	private static final AtomicLong readHeadIndex = new AtomicLong();
	// The most recent reading head index, which will be referred and compared in buffering routine
	private static final AtomicLong readHeadIndexMax = new AtomicLong();
	// Indicates there is no more continuty for heap buffer. In this case
	// buffering will be directly dodged into max playable index. 
	private static final AtomicBoolean noHeapBufferingContinuity = new AtomicBoolean(false);
	
	/* Number of contents */
	private static final AtomicLong numOfContents = new AtomicLong();
	
	/* Dispatch queue */
	private static final AtomicBoolean needsBuffering = new AtomicBoolean(false);
	
	/* Overall system capabilities */
	private static final AtomicBoolean ready = new AtomicBoolean(false);

	
	private SpProgressiveDLInfo() {
		
	}
	
	/**
	 * Clears all buffering progress, the read heads and the content count, but keeps both capacity
	 * settings.
	 */
	public static void reset() {
		currentBufferIndex.set(0l);
		totalBufferSize.set(0l);
		heapBufferSize.set(0l);
		storageBufferSize.set(0l);
		readHeadIndex.set(0l);
		readHeadIndexMax.set(0l);
		numOfContents.set(0l);
		heapImgIndexRange.reset();
		noHeapBufferingContinuity.set(false);
		needsBuffering.set(false);
		ready.set(false);
	}
	
	/**
	 * Clears sizes and the write position but keeps readHeadIndexMax, numOfContents and the
	 * capacities, then marks the state ready with buffering requested.
	 */
	public static void resetToResume() {
		currentBufferIndex.set(0l);
		totalBufferSize.set(0l);
		heapBufferSize.set(0l);
		storageBufferSize.set(0l);
		readHeadIndex.set(0);
		heapImgIndexRange.reset();
		noHeapBufferingContinuity.set(false);
		needsBuffering.set(true);
		ready.set(true);
	}

	/**
	 * Returns the live atomics; callers update buffering progress through them.
	 */
	public static AtomicLong getCurrentBufferIndex() {
		return currentBufferIndex;
	}
	public static AtomicLong getTotalBufferSize() {
		return totalBufferSize;
	}
	public static AtomicLong getHeapBufferSize() {
		return heapBufferSize;
	}
	public static AtomicLong getStorageBufferSize() {
		return storageBufferSize;
	}
	public static AtomicLong getReadHeadIndex() {
		return readHeadIndex;
	}
	public static AtomicLong getReadHeadIndexMax() {
		return readHeadIndexMax;
	}
	public static AtomicLong getMaxHeapCapacity() {
		return maxHeapCapacity;
	}
	public static void setMaxHeapCapacity(long maxHeapCapacity_) {
		maxHeapCapacity.set(maxHeapCapacity_);
	}
	public static AtomicLong getMaxStorageCapacity() {
		return maxStorageCapacity;
	}
	public static void setMaxStorageCapacity(long maxStorageCapacity_) {
		maxStorageCapacity.set(maxStorageCapacity_);
	}
	public static long getNumOfContents() {
		return numOfContents.get();
	}
	public static void setNumOfContents(long numOfContents_) {
		numOfContents.set(numOfContents_);
	}
	/**
	 * The class lock only guards handing out the reference. SpRange.reset() locks on the range
	 * instance, a different monitor.
	 */
	public synchronized static SpRange getHeapImgIndexRange() {
		return heapImgIndexRange;
	}
	public static AtomicBoolean getNoHeapBufferingContinuity() {
		return noHeapBufferingContinuity;
	}
	public static void setNoHeapBufferingContinuity(boolean noHeapBufferingContinuity_) {
		noHeapBufferingContinuity.set(noHeapBufferingContinuity_);
	}
	public static AtomicBoolean getNeedsBuffering() {
		return needsBuffering;
	}
	public static void setNeedsBuffering(boolean complied) {
		needsBuffering.set(complied);
	}
	public static AtomicBoolean getReady() {
		return ready;
	}
	public static void setReady(boolean ready_) {
		ready.set(ready_);
	}
	
}
