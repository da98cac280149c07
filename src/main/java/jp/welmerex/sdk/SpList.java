package jp.welmerex.sdk;

import java.util.List;

//*********************************************************************************************************************
//
// Interface for all list objects.
//
//*********************************************************************************************************************
public interface SpList<T> extends List<T> {
	
	/**
	 * Retrieves an estimated count of results that hit the condition.
	 * 
	 * @return The estimated count of results.
	 */
	public abstract int getMatchedCount();
	
	/**
	 * Retrieves the count of results returned.
	 * 
	 * @return The count of results returned.
	 */
	public abstract int getReturnedCount();
	
}
