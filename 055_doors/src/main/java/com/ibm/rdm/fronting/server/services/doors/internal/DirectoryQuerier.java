/*
 * Lists a directory's children: buildDirectoryQuery writes a SPARQL query for subjects whose
 * isInDirectory value is the directory's storage URI, the query service runs it, and each result's
 * uri binding is parsed back into a DirectoryEntry. getListingAsXml wraps that list in a small
 * doors:dir document. The query service defaults to a wrapper around QueryServiceUtil and can be
 * swapped with setQueryService. resourceUtil supplies both the execution context and the storage
 * prefix.
 */
package com.ibm.rdm.fronting.server.services.doors.internal;

import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.services.doors.DoorsRdfConstants;
import com.ibm.rdm.fronting.server.services.doors.utils.ResourceNameUtils;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.team.jfs.app.query.InvalidQuerySyntax;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of IDirectoryQuerier, which uses a SPARQL query
 * against the RDR for metadata instances that have a "isInDirectory"
 * property with a range indicating the directory to be searched.
 */
public class DirectoryQuerier implements IDirectoryQuerier {

	/**
	 * Built once when the class loads and shared by every instance until setQueryService replaces
	 * it on one instance.
	 */
	public static final IQueryService DEFAULT_QUERY_SERVICE = createDefaultQueryService();
	
	private static final String XML_VERSION_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"; //$NON-NLS-1$
	
	private IDoorsResourceUtil resourceUtil;
	private IQueryService queryService;
	
	public DirectoryQuerier(IDoorsResourceUtil resourceUtil) {
		this.queryService = DEFAULT_QUERY_SERVICE;
		this.resourceUtil = resourceUtil;
	}
	
	/**
	 * Entries keep the order the query service returns; no results yields an empty list, not null.
	 */
	public List<DirectoryEntry> getListing(DirectoryName dirName) throws Exception {
	
		List<DirectoryEntry> contents = new ArrayList<DirectoryEntry>();
		
		QueryResults results = query(dirName);
		
		for(Result result : results.getResults()) {
			contents.add(toDirectoryEntry(result));
		}
		
		return contents;
	}

	public String getListingAsXml(DirectoryName dirName) throws Exception {
		return buildContentsXml(dirName, getListing(dirName));
	}
	
	/**
	 * Writes a doors:dir element whose about attribute is the encoded directory name, holding one
	 * empty isInDirectory element per entry whose resource attribute is that entry's encoded name.
	 */
	private String buildContentsXml(DirectoryName dir, List<DirectoryEntry> contents) {
		StringBuilder resultXML = new StringBuilder(XML_VERSION_HEADER);

		// start directory element
		resultXML.append("<doors:"); //$NON-NLS-1$
		resultXML.append(DoorsRdfConstants.DOORS.DIR.getShortTerm());
		resultXML.append(" xmlns:doors=\""); //$NON-NLS-1$
		// The doors prefix is bound on the root, so every child element uses it without its own
		// declaration.
		resultXML.append(DoorsRdfConstants.DOORS.getNamespace());
		resultXML.append("\" ").append("about").append("=\""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		resultXML.append(ResourceNameUtils.urlEncodeSegments(dir.getResourceName()));
		resultXML.append("\">\n"); //$NON-NLS-1$
		
		for(DirectoryEntry e : contents) {
			resultXML.append("    <doors:"); //$NON-NLS-1$
			resultXML.append(DoorsRdfConstants.DOORS.IS_IN_DIRECTORY.getShortTerm());
			resultXML.append(" "); //$NON-NLS-1$
			resultXML.append("resource"); //$NON-NLS-1$
			resultXML.append("=\""); //$NON-NLS-1$
			
			resultXML.append(ResourceNameUtils.urlEncodeSegments(e.getResourceName().getResourceName()));
			
			resultXML.append("\" />\n"); //$NON-NLS-1$
		}
		// end directory element
		resultXML.append("</doors:"); //$NON-NLS-1$
		resultXML.append(DoorsRdfConstants.DOORS.DIR.getShortTerm()).append(">\n"); //$NON-NLS-1$

		return resultXML.toString();
	}
	
	private QueryResults query(DirectoryName dirName) throws Exception {
		String queryString = buildDirectoryQuery(dirName);
		return queryService.querySparql(queryString, resourceUtil.getContext(), true);
	}
	
	private DirectoryEntry toDirectoryEntry(Result result) throws Exception {
		// The binding name must match the ?uri variable selected by buildDirectoryQuery.
		String uri = result.getBindingByName("uri").getUri(); //$NON-NLS-1$
		DoorsResourceName resourceName = DoorsResourceName.fromURI(uri);
		
		return new DirectoryEntry(resourceName);
	}
	
	private String buildDirectoryQuery(DirectoryName dirName) throws Exception {
		String query = ""; //$NON-NLS-1$
		query += "PREFIX doors: <" +  DoorsRdfConstants.DOORS.getNamespace() + ">\n"; //$NON-NLS-1$ //$NON-NLS-2$
		query += "PREFIX jazz: <http://galbenia.net/xmlns/foundation/1.0/>\n"; //$NON-NLS-1$
		query += "PREFIX dc: <http://purl.org/dc/terms/>\n"; //$NON-NLS-1$
		query += "SELECT *\n"; //$NON-NLS-1$
		query += "WHERE\n"; //$NON-NLS-1$
		query += "{\n"; //$NON-NLS-1$
		// SPARQL matches IRIs exactly, so this prefix plus encoded name must equal the stored
		// isInDirectory value character for character, encoding included.
		query += "    ?uri doors:" + DoorsRdfConstants.DOORS.IS_IN_DIRECTORY.getShortTerm() + " <" + ResourceMetaData.getStorageLocationPrefix(resourceUtil) + ResourceNameUtils.urlEncodeSegments(dirName.getResourceName()) + "> .\n"; //$NON-NLS-1$ //$NON-NLS-2$
		query += "}\n"; //$NON-NLS-1$
		return query;
	}
	
	/**
	 * Replaces the service for this instance only; the shared default is left unchanged.
	 */
	public void setQueryService(IQueryService queryService) {
		this.queryService = queryService;
	}
	
	public static IQueryService createDefaultQueryService() {
		// Anonymous adapter that passes every argument straight to the static
		// QueryServiceUtil.querySparql.
		return new IQueryService() {
			@Override
			public QueryResults querySparql(String sparqlQuery,
					IInternalHttpServiceExecutionContext context, boolean autoPage)
					throws InvalidQuerySyntax, IOException {
				return QueryServiceUtil.querySparql(sparqlQuery, context, autoPage);
			}
		};
	}
	
}
