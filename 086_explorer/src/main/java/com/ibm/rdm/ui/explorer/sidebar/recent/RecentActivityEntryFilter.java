package com.ibm.rdm.ui.explorer.sidebar.recent;

/**
 * Allows entries of recent activities to be filtered
 *
 */
public interface RecentActivityEntryFilter {

	/**
	 * Checks an entry and determines if it should be included
	 * 
	 * @param element entry to check
	 * 
	 * @return true to include entry, else false
	 */
	public boolean accept(Object element);

}
