package jp.welmerex.sdk.slideshow.internal;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * This class holds a finite state for current photo caching context, 
 * updating buffering result values.
 * @note Any values manipulated or get from this class *MUST BE* 
 *       in thread safe environment, meaning you should except 
 *       the race condition and take steps to prevent crush.
 */
public final class SpPhotoCachingInfo {
	
	/**
	 * 10 x 1024 x 1024 bytes.
	 */
	public static final long DEFAULT_MAX_HEAP_CAP_FOR_CACHING = 10485760L; // 10mb	
	
	/* Buffering state */
	// Current buffering index
	private static final AtomicLong currentBufferIndex = new AtomicLong();
	// Current buffer (download) size by heap
	private static final AtomicLong heapBufferSize = new AtomicLong();
	
	/* Buffering capacity */
	// Buffer setting: Heap
	private static final AtomicLong maxHeapCapacity = new AtomicLong(DEFAULT_MAX_HEAP_CAP_FOR_CACHING);
	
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

	
	private SpPhotoCachingInfo() {
		
	}
	
	/**
	 * Returns every field to its initial value except maxHeapCapacity, which survives a reset.
	 */
	public static void reset() {
		currentBufferIndex.set(0l);
		heapBufferSize.set(0l);
		readHeadIndex.set(0l);
		readHeadIndexMax.set(0l);
		numOfContents.set(0l);
		heapImgIndexRange.reset();
		noHeapBufferingContinuity.set(false);
		needsBuffering.set(false);
		ready.set(false);
	}
	
	/**
	 * Unlike reset(), this keeps readHeadIndexMax and numOfContents and marks the state ready with
	 * buffering requested, so work continues from the known content set.
	 */
	public static void resetToResume() {
		currentBufferIndex.set(0l);
		heapBufferSize.set(0l);
		readHeadIndex.set(0);
		heapImgIndexRange.reset();
		noHeapBufferingContinuity.set(false);
		needsBuffering.set(true);
		ready.set(true);
	}

	/**
	 * The getters hand out the live atomic objects, so callers change this shared state directly.
	 */
	public static AtomicLong getCurrentBufferIndex() {
		return currentBufferIndex;
	}
	public static AtomicLong getHeapBufferSize() {
		return heapBufferSize;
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
	public static long getNumOfContents() {
		return numOfContents.get();
	}
	public static void setNumOfContents(long numOfContents_) {
		numOfContents.set(numOfContents_);
	}
	/**
	 * Returns the shared range itself; its public int fields are not atomic and only
	 * SpRange.reset() is synchronized.
	 */
	public static SpRange getHeapImgIndexRange() {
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
