/*
 * Collects songs together with metadata about the collection: a name, a timestamp, a start and end
 * period, matched and returned counts, and a country code. Every list operation is passed straight
 * to an internal ArrayList. The name never becomes null, the counts never go below zero, and the
 * date setters copy times into Calendars that this object owns.
 */
package jp.welmerex.sdk;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * This class represents a song list.
 */
public class SpSongList implements SpList<SpSong> {

	/**
	 * Backing list for all the List methods below. Each constructor creates it.
	 */
	private List<SpSong> mSongs;
	private String mName;
	private Calendar mDate;

	private Calendar mStartPeriod;
	private Calendar mEndPeriod;

	/**
	 * Both counts are clamped to be zero or more by their setters. Nothing ties them to the size
	 * of mSongs.
	 */
	private int mMatchtedCount;
	private int mReturnedCount;

	private String mCountryCode;

	public SpSongList() {
		// Starts with capacity 0, and the list still grows as songs are added.
		this(0);
	}

	public SpSongList(int initialCapacity) {
		mSongs = new ArrayList<SpSong>(initialCapacity);
		setName("");
	}

	/**
	 * Copies the given songs into a new ArrayList, so later changes to the source collection do
	 * not show here. A null collection throws NullPointerException.
	 */
	public SpSongList(Collection<? extends SpSong> songs) {
		mSongs = new ArrayList<SpSong>(songs);
		setName("");
	}

	public String getName() {
		return mName;
	}

	/**
	 * Null is stored as an empty string, and every constructor calls this with "", so getName
	 * never returns null.
	 */
	public void setName(String mName) {
		if (mName == null) {
			this.mName = "";
		} else {
			this.mName = mName;
		}
	}

	public Calendar getTimeStamp() {
		return mDate;
	}

	/**
	 * Copies the time into a Calendar owned by this list, reusing and mutating the existing one in
	 * place. Null marks the timestamp undefined.
	 */
	public void setTimeStamp(Calendar date) {
		if (date == null) {
			// set undefined
			mDate = null;
		} else {
			if (mDate == null) {
				mDate = Calendar.getInstance();
			}
			mDate.setTimeInMillis(date.getTimeInMillis());
		}
	}

	public void setTimeStamp(Date date) {
		if (date == null) {
			// set undefined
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
	 * Follows the same copy rule as setTimeStamp. Start and end are stored separately, and nothing
	 * checks their order.
	 */
	public void setStartPeriod(Calendar startPeriod) {
		if (startPeriod == null) {
			// set undefined
			mStartPeriod = null;
		} else {
			if (mStartPeriod == null) {
				mStartPeriod = Calendar.getInstance();
			}
			mStartPeriod.setTimeInMillis(startPeriod.getTimeInMillis());
		}
	}

	public void setStartPeriod(Date startPeriod) {
		if (startPeriod == null) {
			// set undefined
			mStartPeriod = null;
		} else {
			if (mStartPeriod == null) {
				mStartPeriod = Calendar.getInstance();
			}
			mStartPeriod.setTime(startPeriod);
		}
	}

	public Calendar getEndPeriod() {
		return mEndPeriod;
	}

	public void setEndPeriod(Calendar endPeriod) {
		if (endPeriod == null) {
			// set undefined
			mEndPeriod = null;
		} else {
			if (mEndPeriod == null) {
				mEndPeriod = Calendar.getInstance();
			}
			mEndPeriod.setTimeInMillis(endPeriod.getTimeInMillis());
		}
	}

	public void setEndPeriod(Date endPeriod) {
		if (endPeriod == null) {
			// set undefined
			mEndPeriod = null;
		} else {
			if (mEndPeriod == null) {
				mEndPeriod = Calendar.getInstance();
			}
			mEndPeriod.setTime(endPeriod);
		}
	}

	@Override
	public int getMatchedCount() {
		return mMatchtedCount;
	}

	public void setMatchedCount(int matchedCount) {
		// Negative values clamp to 0; for example setMatchedCount(-1) stores 0. setReturnedCount
		// applies the same rule.
		mMatchtedCount = matchedCount < 0 ? 0 : matchedCount;
	}

	@Override
	public int getReturnedCount() {
		return mReturnedCount;
	}

	public void setReturnedCount(int returnedCount) {
		mReturnedCount = returnedCount < 0 ? 0 : returnedCount;
	}

	/* package */ void setCountryCode(String countryCode) {
		mCountryCode = countryCode;
	}

	/* package */ String getCountryCode() {
		return mCountryCode;
	}

	public List<SpSong> getSongList() {
		// Returns the live backing list, not a copy, so edits made through it change this
		// SpSongList.
		return mSongs;
	}

	// Implement.

	@Override
	public boolean add(SpSong object) {
		// This and the List methods below pass straight to mSongs, so nulls, duplicates and index
		// errors behave as they do in ArrayList.
		return mSongs.add(object);
	}

	@Override
	public void add(int index, SpSong object) {
		mSongs.add(index, object);
	}

	@Override
	public boolean addAll(Collection<? extends SpSong> collection) {
		return mSongs.addAll(collection);
	}

	@Override
	public boolean addAll(int index, Collection<? extends SpSong> collection) {
		return mSongs.addAll(index, collection);
	}

	@Override
	public void clear() {
		mSongs.clear();
	}

	@Override
	public boolean contains(Object object) {
		return mSongs.contains(object);
	}

	@Override
	public boolean containsAll(Collection<?> collection) {
		return mSongs.containsAll(collection);
	}

	@Override
	public SpSong get(int index) {
		return mSongs.get(index);
	}

	@Override
	public int indexOf(Object object) {
		return mSongs.indexOf(object);
	}

	@Override
	public boolean isEmpty() {
		return mSongs.isEmpty();
	}

	@Override
	public Iterator<SpSong> iterator() {
		return mSongs.iterator();
	}

	@Override
	public int lastIndexOf(Object object) {
		return mSongs.lastIndexOf(object);
	}

	@Override
	public ListIterator<SpSong> listIterator() {
		return mSongs.listIterator();
	}

	@Override
	public ListIterator<SpSong> listIterator(int location) {
		return mSongs.listIterator(location);
	}

	@Override
	public boolean remove(Object object) {
		return mSongs.remove(object);
	}

	@Override
	public SpSong remove(int location) {
		return mSongs.remove(location);
	}

	@Override
	public boolean removeAll(Collection<?> collection) {
		return mSongs.removeAll(collection);
	}

	@Override
	public boolean retainAll(Collection<?> collection) {
		return mSongs.retainAll(collection);
	}

	@Override
	public SpSong set(int location, SpSong object) {
		return mSongs.set(location, object);
	}

	@Override
	public int size() {
		return mSongs.size();
	}

	@Override
	public List<SpSong> subList(int start, int end) {
		// The sublist is a view backed by mSongs. Structural changes made to this list afterwards
		// invalidate it, as ArrayList rules require.
		return mSongs.subList(start, end);
	}

	@Override
	public Object[] toArray() {
		return mSongs.toArray();
	}

	@Override
	public <T> T[] toArray(T[] array) {
		return mSongs.toArray(array);
	}

}
