package com.ibm.rdm.ui.gef.operations;

import org.eclipse.emf.ecore.resource.Resource;

public interface IResourceSaveable {

	public static final int NO_MERGE = 0;
	/**
	 * The values returned by getMergeState.
	 */
	public static final int MERGE_IN_PROGRESS = 1;

	/**
	 * Notify the save process that a merge has begun
	 */
	void notifyMergeBegin();

	/**
	 * Notify the save process that a merge has ended
	 */
	void notifyMergeEnd();

	/**
	 * Mark the edit model as being saved to the location
	 */
	void markSaveLocation();
	
	/**
	 * Returns the resource
	 */
	public Resource getResource();
	
	/**
	 * Returns the merge state
	 */
	public int getMergeState();
}
