/*
 * Declares getter and setter pairs for an auto-adjust switch and its integer time limit.
 */
package com.valvotia.sdk.android.presing;

public interface IPreSing {

	public boolean isAutoAdjustEnabled();

	public void setAutoAdjustEnabled(boolean autoAdjustEnabled);

	public int getAutoAdjustTimeLimit();

	public void setAutoAdjustTimeLimit(int autoAdjustTimeLimit);	
	
}
