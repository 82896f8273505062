package com.ibm.team.filesystem.rcp.core.internal.compare;

/**
 * Work to run after an external compare tool has saved the file it was given (the refresh monitor
 * calls it once per detected save).
 */
public interface IExternalCompareToolOperation {

	/**
	 * May run many times, once for each save the monitor detects.
	 */
	public void doPostSaveOperation();
}
