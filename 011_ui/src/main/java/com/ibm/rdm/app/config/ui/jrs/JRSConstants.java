/*
 * Holds shared string constants for a repository server: schema and index table names, an admin
 * user id and its request header name, a default server URL and relative paths for queries and
 * indexing.
 */
package com.ibm.rdm.app.config.ui.jrs;

public interface JRSConstants {

	public final boolean hackJRS = true;
	
	public final String JRS_SCHEMA ="JRS_RDF";
	public final String JRS_INDEX_TABLE ="JRS_RDF_INDEX";
	
	public final String JRS_ADMIN_USER_ID = "ADMIN";
	public final String JRS_USER_ID_HEADER = "X-com-ibm-team-userid";
	public final String JRS_USER_ID = "ADMIN";
	public final String DEFULAT_SERVER_URL = "https://localhost:9443/jazz/";
	public final String QUERY_PATH = "projects/rdm/query";

	public final String INDEX_URL_CONTEXT = "indexing-rules";
	/**
	 * Resolves to "indexing-rules?reindex", the indexing rules path plus a reindex query.
	 */
	public final String REBUILD_INDEXES_CONTEXT = INDEX_URL_CONTEXT + "?reindex";

}
