/*
 * Holds one page of artist results and its metadata: a name, a timestamp, a start and end period,
 * matched and returned counts and a country code. Its list operations delegate to an internal
 * ArrayList, so ordering, indexing and index exceptions follow ArrayList. The loader's parser
 * fills it by adding each artist as its element starts and then setting fields from the response
 * text.
 */
package jp.welmerex.sdk;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

//*********************************************************************************************************************
//
// Artist list object.
//
//*********************************************************************************************************************
public class SpArtistList implements SpList<SpArtist> {

	/**
	 * Backing storage for all list operations; getArtistList returns this same object, so changes
	 * made through it show up here.
	 */
	private List<SpArtist> mArtists;
	
	/**
	 * Never null: both constructors call setName(""), and setName stores an empty string in place
	 * of null.
	 */
	private String mName;

	/**
	 * Null until a timestamp is set; from then on each setter reuses this Calendar rather than
	 * keeping the caller's object.
	 */
	private Calendar mDate;

	private Calendar mStartPeriod;

	private Calendar mEndPeriod;

	/**
	 * Kept at zero or above by setMatchedCount; starts at 0.
	 */
	private int mMatchtedCount;

	private int mReturnedCount;
	
	/**
	 * Artist country code
	 */
	private String mCountryCode;
	
	
	public SpArtistList() {
		this(0);
	}
	
	public SpArtistList(int capacity) {
		mArtists = new ArrayList<SpArtist>(capacity);
		
		setName("");
	}
	
	/**
	 * Copies the collection's elements into a new ArrayList, so later changes to the argument do
	 * not reach this list; a null collection throws NullPointerException.
	 */
	public SpArtistList(Collection<? extends SpArtist> collection) {
		mArtists = new ArrayList<SpArtist>(collection);
		
		setName("");
	}
	
	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = ((name == null)? "": name);
	}
	
	public Calendar getTimeStamp() {
		return mDate;
	}
	
	/**
	 * Copies only the instant: mDate keeps the default time zone from Calendar.getInstance, so a
	 * caller's Calendar in another zone reads back with the same millis but different hour and day
	 * fields. A null argument clears the timestamp.
	 */
	public void setTimeStamp(Calendar date) {
		if (date == null) {
			mDate = null;
		} else {
			if (mDate == null) {
				mDate = Calendar.getInstance();
			}
			mDate.setTimeInMillis(date.getTimeInMillis());;
		}
	}
	
	/**
	 * Date overload with the same null handling and Calendar reuse as the Calendar form.
	 */
	public void setTimeStamp(Date date) {
		if (date == null) {
			mDate = null;
		} else {
			if (mDate == null) {
				mDate = Calendar.getInstance();
			}
			mDate.setTime(date);
		}
	}
	
	public Calendar getStartPeriod() {
		return mStartPeriod;
	}
	
	/**
	 * Same copy rule as setTimeStamp, but getStartPeriod returns the stored Calendar itself, so a
	 * caller who modifies the result changes this list.
	 */
	public void setStartPeriod(Calendar date) {
		if (date == null) {
			mStartPeriod = null;
		} else {
			if (mStartPeriod == null) {
				mStartPeriod = Calendar.getInstance();
			}
			mStartPeriod.setTimeInMillis(date.getTimeInMillis());;
		}
	}
	
	public void setStartPeriod(Date date) {
		if (date == null) {
			mStartPeriod = null;
		} else {
			if (mStartPeriod == null) {
				mStartPeriod = Calendar.getInstance();
			}
			mStartPeriod.setTime(date);
		}
	}
	
	public Calendar getEndPeriod() {
		return mEndPeriod;
	}
	
	public void setEndPeriod(Calendar date) {
		if (date == null) {
			mEndPeriod = null;
		} else {
			if (mEndPeriod == null) {
				mEndPeriod = Calendar.getInstance();
			}
			mEndPeriod.setTimeInMillis(date.getTimeInMillis());;
		}
	}
	
	public void setEndPeriod(Date date) {
		if (date == null) {
			mEndPeriod = null;
		} else {
			if (mEndPeriod == null) {
				mEndPeriod = Calendar.getInstance();
			}
			mEndPeriod.setTime(date);
		}
	}
	
	public int getMatchedCount() {
		return mMatchtedCount;
	}
	
	public void setMatchedCount(int count) {
		// Negative counts are clamped, e.g. -3 is stored as 0; any value of 0 or more is kept
		// unchanged.
		mMatchtedCount = ((count < 0)? 0: count);
	}
		
	public int getReturnedCount() {
		return mReturnedCount;
	}
	
	public void setReturnedCount(int count) {
		// Same clamp as the matched count.
		mReturnedCount = ((count < 0)? 0: count);
	}
	
	
	/**
	 * Package-private, so only code in this package, such as the loader's parser, can set it; null
	 * is stored as given.
	 */
	void setCountryCode(String countryCode) {
		mCountryCode = countryCode;
	}
	
	String getCountryCode() {
		return mCountryCode;
	}
	
	
	/**
	 * Returns the live backing list, not a copy.
	 */
	public List<SpArtist> getArtistList() {
		return mArtists;
	}


	public boolean add(SpArtist artist) {
		return mArtists.add(artist);
	}

	public void add(int index, SpArtist artist) {
		mArtists.add(index, artist);
	}

	public boolean addAll(Collection<? extends SpArtist> collection) {
		return mArtists.addAll(collection);
	}

	public boolean addAll(int index, Collection<? extends SpArtist> collection) {
		return mArtists.addAll(index, collection);
	}

	public void clear() {
		mArtists.clear();
	}

	public boolean contains(Object object) {
		return mArtists.contains(object);
	}

	public boolean containsAll(Collection<?> collection) {
		return mArtists.containsAll(collection);
	}

	public SpArtist get(int index) {
		return mArtists.get(index);
	}

	public int indexOf(Object object) {
		return mArtists.indexOf(object);
	}

	public boolean isEmpty() {
		return mArtists.isEmpty();
	}

	public Iterator<SpArtist> iterator() {
		return mArtists.iterator();
	}

	public int lastIndexOf(Object object) {
		return mArtists.lastIndexOf(object);
	}

	public ListIterator<SpArtist> listIterator() {
		return mArtists.listIterator();
	}
	
	public ListIterator<SpArtist> listIterator(int index) {
		return mArtists.listIterator(index);
	}
	
	public SpArtist remove(int index) {
		return mArtists.remove(index);
	}

	public boolean remove(Object object) {
		return mArtists.remove(object);
	}

	public boolean removeAll(Collection<?> collection) {
		return mArtists.removeAll(collection);
	}

	public boolean retainAll(Collection<?> collection) {
		return mArtists.retainAll(collection);
	}

	public SpArtist set(int index, SpArtist artist) {
		return mArtists.set(index, artist);
	}

	public int size() {
		return mArtists.size();
	}

	/**
	 * The view is backed by mArtists, so a structural change to this list afterwards makes the
	 * view fail with ConcurrentModificationException on its next use.
	 */
	public List<SpArtist> subList(int start, int end) {
		return mArtists.subList(start, end);
	}

	public Object[] toArray() {
		return mArtists.toArray();
	}

	public <T> T[] toArray(T[] array) {
		return mArtists.toArray(array);
	}

}
