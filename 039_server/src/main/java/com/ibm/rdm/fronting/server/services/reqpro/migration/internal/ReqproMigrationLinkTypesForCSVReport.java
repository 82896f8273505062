/*
 * Immutable pair of a link type name and its URL, set at construction and read back through
 * getters.
 */
package com.ibm.rdm.fronting.server.services.reqpro.migration.internal;

public class ReqproMigrationLinkTypesForCSVReport {
	private final String name;
	private final String linkTypeUrl;
	
	public ReqproMigrationLinkTypesForCSVReport(String name, String linkTypeUrl) {
		this.name = name;
		this.linkTypeUrl = linkTypeUrl;
	}
	
	public String getName() {
		return this.name;
	}
	
	public String getLinkTypeUrl() {
		return this.linkTypeUrl;
	}
}
