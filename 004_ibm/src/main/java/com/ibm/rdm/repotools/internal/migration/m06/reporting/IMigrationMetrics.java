package com.ibm.rdm.repotools.internal.migration.m06.reporting;

/**
 * Implementations return a boolean, and its meaning is not defined here.
 */
public interface IMigrationMetrics {

	/**
	 *	Method to record the size of a structure.
	 */
	public boolean recordStructureSize(String key, long size);

}
