package jp.welmerex.sdk.slideshow.internal;

/**
 * Range struct class.
 * This class simply replaces the struct provided NSAPI.
 */
public final class SpRange {
	
	public static SpRange ZeroRange = new SpRange(0, 0);
	public int location;    /* starting location of range */
	public int length;      /* number in range */
	
	public SpRange() {
		location = 0;
		length = 0;
	}
	public SpRange(int l1, int l2) {
		location = l1;
		length = l2;
	}
	public boolean isEqualToRange(SpRange range) {
		return (location == range.location && length == range.length);
	}
	
	/**
	 * Half-open range: {location=2; length=3} holds 2, 3 and 4 but not 5, and a zero length holds
	 * nothing.
	 */
	public boolean locationInRange(int index) {
		return (index >= location && index-location < length);
	}
	
	/**
	 * One past the last index, e.g. {location=2; length=3} gives 5.
	 */
	public int getMaxRange() {
		return (location+length);
	}
	public boolean isEmpty() {
		return (length == 0);
	}
	public String toString() {
		return "{location="+location+"; length="+length+"}";
	}
	/**
	 * Only reset() is synchronized; other reads and writes of the fields take no lock.
	 */
	public synchronized void reset() {
		location = 0;
		length = 0;
	}
}
