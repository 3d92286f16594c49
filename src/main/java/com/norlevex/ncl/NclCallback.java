package com.norlevex.ncl;

/**
 * Exceptions thrown from call are caught and logged by Ncl, not propagated.
 */
public interface NclCallback {
	/**
	 * The function that will be called when an event occurs.
	 */
	public void call(NclEvent event, Object userData);
}
