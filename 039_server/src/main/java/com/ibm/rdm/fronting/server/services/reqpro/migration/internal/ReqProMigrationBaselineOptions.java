/*
 * Immutable holder of baseline migration choices: a baseline type string plus the includeDiscs,
 * includeExtTraces and includeHistory flags. All four values are set once in the constructor and
 * are only read back through getters. No value is checked, so a null type passes through
 * unchanged.
 */
package com.ibm.rdm.fronting.server.services.reqpro.migration.internal;

public class ReqProMigrationBaselineOptions {

	private final String baselineType;
	private final boolean includeDiscs;
	private final boolean includeExtTraces;
	private final boolean includeHistory;
	
	public ReqProMigrationBaselineOptions(String baselineType, boolean includeDiscs, boolean includeExtTraces, boolean includeHistory) {
		this.baselineType = baselineType;
		this.includeDiscs = includeDiscs;
		this.includeExtTraces = includeExtTraces;
		this.includeHistory = includeHistory;
	}
	
	public String getBaselineType() {
		return baselineType;
	}

	public boolean getIncludeDiscs() {
		return includeDiscs;
	}
	
	public boolean getIncludeExtTraces() {
		return includeExtTraces;
	}
	
	public boolean getIncludeHistory() {
		return includeHistory;
	}
}
