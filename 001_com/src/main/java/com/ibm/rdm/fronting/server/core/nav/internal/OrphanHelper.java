/*
 * Finds folders and artifacts whose nav:parent is missing or is not part of the folders storage
 * area, and reports them for repair. Each public finder calls a getOrphan*Query builder, which
 * splices the storage-area URL between a START and END constant. It then runs the query through
 * IQueryService with the caller's params adapted to QueryParams. Next it turns the Atom result
 * bindings into Folder objects or URI strings and logs the count and titles or URIs under the
 * CM_REPAIR tag. RuntimeExceptions are caught and only printed when debug logging is on.
 */
package com.ibm.rdm.fronting.server.core.nav.internal;

import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.folder.Folder;
import com.ibm.rdm.fronting.server.common.folder.Folders;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.core.IServiceRequest;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.jpi.internal.ServiceResponse;
import com.ibm.rdm.fronting.server.core.nav.folder.FolderParams;
import com.ibm.rdm.fronting.server.core.nav.folder.IOrphanHelper;
import com.ibm.rdm.fronting.server.core.nav.internal.cache.v1.FolderTreeCacheValue;
import com.ibm.rdm.fronting.server.core.query.IQueryService;
import com.ibm.rdm.fronting.server.core.query.QueryParams;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.util.Config;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Helper to detect orphan folders/artifacts (without parents).
 */
public class OrphanHelper implements IOrphanHelper {

	/**
	 * Shared by every method here; its debug level also decides whether caught exceptions print a
	 * stack trace.
	 */
	public final static Log logger = LogFactory.getLog(OrphanHelper.class);
	
	/**
	 * Put before every info message this helper logs, so repair output carries one common marker.
	 */
	private final static String CMREPAIRTag = "[CM_REPAIR] ";
	
	/**
	 * Selects nav:folder resources that have a title and process area, with an optional
	 * description. A row is kept when it has no nav:parent, or when that parent is not dc:isPartOf
	 * the URL appended after this string. The string ends on an open "<", so the URL and
	 * ORPHAN_FOLDERS_QUERY_PART_END must follow it.
	 */
	private final static String ORPHAN_FOLDERS_QUERY_PART_START = "PREFIX dc: <http://purl.org/dc/terms/>\n"+
		"PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n"+
		"PREFIX rdfs: <http://www.w3.org/2000/01/rdf-schema#>\n"+
		"PREFIX rm: <http://www.ibm.com/xmlns/rdm/rdf/>\n"+
		"PREFIX rmTypes: <http://www.ibm.com/xmlns/rdm/types/>\n"+
		"PREFIX rrmReview: <http://www.ibm.com/xmlns/rrm/reviews/1.0/>\n"+
		"PREFIX nav: <http://com.ibm.rdm/navigation#>\n"+
		"PREFIX jfs: <http://galbenia.net/xmlns/foundation/1.0/>\n"+
		"PREFIX owl: <http://www.w3.org/2002/07/owl#>\n"+
		"SELECT ?resource ?title ?description ?processArea\n" +
		"WHERE {\n"+
		"       ?resource rdf:type nav:folder.\n"+
		"OPTIONAL {   ?resource nav:parent ?parent. }\n"+
		"       ?resource dc:title ?title.\n"+
		"       ?resource rm:processArea ?processArea.\n"+
		"OPTIONAL {   ?resource dc:description ?description.}\n"+
		"FILTER ( !bound (?parent) ||\n"+
		"  NOT EXISTS { ?parent dc:isPartOf <";
		
	/**
	 * Closes the IRI, the NOT EXISTS group and the FILTER parenthesis, then drops any resource
	 * titled "root", which would otherwise match whenever it has no parent.
	 */
	private final static String ORPHAN_FOLDERS_QUERY_PART_END =">} )\n"+
		"       FILTER (?title != \"root\")\n"+
		"}\n";
	
	/**
	 * Same shape as the folders query, but matches rm:Artifact resources instead of nav:folder.
	 */
	private final static String ORPHAN_ARTIFACTS_QUERY_PART_START= "PREFIX dc: <http://purl.org/dc/terms/>\n"+
		"PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n"+
		"PREFIX rdfs: <http://www.w3.org/2000/01/rdf-schema#>\n"+
		"PREFIX rm: <http://www.ibm.com/xmlns/rdm/rdf/>\n"+
		"PREFIX rmTypes: <http://www.ibm.com/xmlns/rdm/types/>\n"+
		"PREFIX rrmReview: <http://www.ibm.com/xmlns/rrm/reviews/1.0/>\n"+
		"PREFIX nav: <http://com.ibm.rdm/navigation#>\n"+
		"PREFIX jfs: <http://galbenia.net/xmlns/foundation/1.0/>\n"+
		"PREFIX owl: <http://www.w3.org/2002/07/owl#>\n"+
		"SELECT ?resource ?title ?description ?processArea\n" +
		"WHERE {\n"+
		"       ?resource rdf:type rm:Artifact.\n"+
		"OPTIONAL {   ?resource nav:parent ?parent. }\n"+
		"       ?resource dc:title ?title.\n"+
		"       ?resource rm:processArea ?processArea.\n"+
		"OPTIONAL {   ?resource dc:description ?description.}\n"+
		"FILTER ( !bound (?parent) ||\n"+
		"  NOT EXISTS { ?parent dc:isPartOf <";
		
	private final static String ORPHAN_ARTIFACTS_QUERY_PART_END=">} )\n"+
		"       FILTER (?title != \"root\")\n"+
		"}\n";
	
	/**
	 * Unlike the two queries above, nav:parent is required here and no rdf:type is tested. Rows
	 * therefore cover any resource whose existing parent is not part of the appended URL.
	 */
	private final static String ORPHAN_FOLDERS_AND_ARTIFACTS_QUERY_PART_START = "PREFIX dc: <http://purl.org/dc/terms/>\n"+
	"PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n"+
	"PREFIX rdfs: <http://www.w3.org/2000/01/rdf-schema#>\n"+
	"PREFIX rm: <http://www.ibm.com/xmlns/rdm/rdf/>\n"+
	"PREFIX rmTypes: <http://www.ibm.com/xmlns/rdm/types/>\n"+
	"PREFIX rrmReview: <http://www.ibm.com/xmlns/rrm/reviews/1.0/>\n"+
	"PREFIX nav: <http://com.ibm.rdm/navigation#>\n"+
	"PREFIX jfs: <http://galbenia.net/xmlns/foundation/1.0/>\n"+
	"PREFIX owl: <http://www.w3.org/2002/07/owl#>\n"+
	"SELECT ?resource ?title ?description ?processArea\n" +
	"WHERE {\n"+
	"       ?resource nav:parent ?parent.\n"+
	"       ?resource dc:title ?title.\n"+
	"       ?resource rm:processArea ?processArea.\n"+
	"OPTIONAL {   ?resource dc:description ?description.}\n"+
	"FILTER  NOT EXISTS { ?parent dc:isPartOf <";
	
	/**
	 * Has no closing parenthesis because its START opens none, so each END constant only pairs
	 * with its own START.
	 */
	private final static String ORPHAN_FOLDERS_AND_ARTIFACTS_QUERY_PART_END=">}\n"+
	"       FILTER (?title != \"root\")\n"+
	"}\n";
	
	/*
	 * (non-Javadoc)
	 * @see com.ibm.rdm.fronting.server.core.nav.folder.IOrphanHelper#findOrphanFolders(com.ibm.rdm.fronting.server.core.nav.folder.FolderParams)
	 */
	public ServiceResponse findOrphanFolders(FolderParams params) {
		// Read once up front; it only decides whether a caught exception's stack trace is printed.
		boolean debug = logger.isDebugEnabled();
				
		String query = getOrphanFoldersQuery();
		// The caller's FolderParams are adapted to QueryParams and given the orphan query text and
		// size before the request is created.
		IServiceRequest queryForOrphans = IQueryService.QUERY.create(params.as(QueryParams.class).setQuery(query).setSize(-1));
		IServiceResponse queryResponse = null;
		
		// Built before the try so a response object is returned even when the query fails; in that
		// case no orphan content may have been stored.
		ServiceResponse serviceResponse = new ServiceResponse().setContentType(HttpContentTypes.RdfXml.getMimeType()).setPOJOAdapter(FolderTreeCacheValue.class);
		try {
			logger.info(CMREPAIRTag + RRSNLS.getNLS(CMRepairMessages.class).DetectingOrphanFolders);
			queryResponse = queryForOrphans.execute();
			FolderTreeCacheValue orphans = getOrphanFoldersFromResponse(queryResponse);
			// Content is stored before logging, so the early return and the final return hand back
			// the same populated response.
			serviceResponse.storeContent(FolderTreeCacheValue.class, orphans);
			
			if(!orphans.getFolders().getFolder().isEmpty()) {
				StringBuilder sb= new StringBuilder();
				// For two orphans titled A and B this logs the tag, "2", the detected message,
				// then "A;  B;  ".
				sb.append(CMREPAIRTag + orphans.getFolders().getFolder().size() + " " + RRSNLS.getNLS(CMRepairMessages.class).OrphanFoldersDetected + " "); 
				for(Folder f : orphans.getFolders().getFolder()) {
					sb.append(f.getTitle());
					sb.append(";  ");
				}
				logger.info(sb.toString());
				return serviceResponse;
			}
		    logger.info(CMREPAIRTag+ RRSNLS.getNLS(CMRepairMessages.class).ZeroOrphanFoldersDetected);
			
		} catch (RuntimeException e) {
			if(debug){
				e.printStackTrace();
			}
		}
		return serviceResponse;
		
	}

	/*
	 * (non-Javadoc)
	 * @see com.ibm.rdm.fronting.server.core.nav.folder.IOrphanHelper#findOrphanFoldersInternal(com.ibm.rdm.fronting.server.core.nav.folder.FolderParams)
	 */
	public Folders findOrphanFoldersInternal(FolderParams params) {
		boolean debug = logger.isDebugEnabled();
		
		String query = getOrphanFoldersQuery();
		IServiceRequest queryForOrphans = IQueryService.QUERY.create(params.as(QueryParams.class).setQuery(query).setSize(-1));
		IServiceResponse queryResponse = null;
		// Stays null if execute or parsing throws, so callers must handle a null result as well as
		// an empty Folders.
		Folders orphans=null;
		try {
			logger.info(CMREPAIRTag + RRSNLS.getNLS(CMRepairMessages.class).DetectingOrphanFolders);
			queryResponse = queryForOrphans.execute();
			orphans = getOrphanFoldersContainerFromResponse(queryResponse);
			
			if(!orphans.getFolder().isEmpty()) {
				StringBuilder sb= new StringBuilder();
				sb.append(CMREPAIRTag + orphans.getFolder().size() + " " + RRSNLS.getNLS(CMRepairMessages.class).OrphanFoldersDetected + " "); 
				for(Folder f : orphans.getFolder()) {
					sb.append(f.getTitle());
					sb.append("; ");
				}
				logger.info(sb.toString());
				return orphans;
			}
		    logger.info(CMREPAIRTag + RRSNLS.getNLS(CMRepairMessages.class).ZeroOrphanFoldersDetected);
			
		} catch (RuntimeException e) {
			if(debug){
				e.printStackTrace();
			}
		}
		return orphans;
		
	}
		
	/*
	 * (non-Javadoc)
	 * @see com.ibm.rdm.fronting.server.core.nav.folder.IOrphanHelper#findOrphanArtifacts(com.ibm.rdm.fronting.server.core.nav.folder.FolderParams)
	 */
	public List<String> findOrphanArtifacts(FolderParams params) {
		boolean debug = logger.isDebugEnabled();
		String query = getOrphanArtifactsQuery();
		IServiceRequest queryForOrphans = IQueryService.QUERY.create(params.as(QueryParams.class).setQuery(query).setSize(-1));
		IServiceResponse queryResponse = null;
		// Null when the query or parsing throws; otherwise a list, possibly empty, of orphan
		// artifact URIs.
		List<String> orphans=null;
		
		new ServiceResponse().setContentType(HttpContentTypes.RdfXml.getMimeType()).setPOJOAdapter(FolderTreeCacheValue.class);
		try {
			logger.info(CMREPAIRTag + RRSNLS.getNLS(CMRepairMessages.class).DetectingOrphanArtifacts);
			queryResponse = queryForOrphans.execute();
			orphans = getOrphanArtifactsContainerFromResponse(queryResponse);
			
			if(!orphans.isEmpty()) {
				StringBuilder sb= new StringBuilder();
				sb.append(CMREPAIRTag + orphans.size() + " " + RRSNLS.getNLS(CMRepairMessages.class).OrphanArtifactsDetected + " "); 
				// Logs every orphan URI, so a large result produces one long info line.
				for(String url : orphans) {
					sb.append(url);
					sb.append("; ");
				}
				logger.info(sb.toString());
				return orphans;
			}
		    logger.info(CMREPAIRTag + RRSNLS.getNLS(CMRepairMessages.class).ZeroOrphanArtifactsDetected);
			
		} catch (RuntimeException e) {
			if(debug){
				e.printStackTrace();
			}
		}
		return orphans;
		
	}
	
	/*
	 * Builds the orphan folders from the bindings of an Atom query response.
	 */
	private Folders getOrphanFoldersContainerFromResponse(IServiceResponse response){
		Folders folders = new Folders();		
		String ct = response.getContentType();
		// Only Atom responses are parsed; a null or other content type yields an empty Folders.
		if (ct != null && ct.contains(HttpContentTypes.AtomXml.getMimeType())) {
			QueryResults adapter = (QueryResults) response
					.getAdapter(QueryResults.class);
			// Without a QueryResults adapter there are no bindings to read, so an empty container
			// is returned.
			if (adapter == null) {
				return new Folders();
			}
			List<Result> results = adapter.getResults();
			Iterator<Result> oIter = results.iterator();
			while (oIter.hasNext()) {
				Result result = (Result) oIter.next();
				// One Folder is added per result row even when some bindings are absent; missing
				// fields stay unset on it.
				Folder folder = new Folder();
				
				Binding resourceBinding = result.getBindingByName("resource");
				// The ORPHANED parent marker is set only when a resource URI is present, so a row
				// without one gets a Folder with neither URI nor parent.
				if (resourceBinding != null && !resourceBinding.getUri().isEmpty()) {
					folder.setUri(resourceBinding.getUri());
					//set the parent to a label marking the folder as orphaned
					folder.setParent("ORPHANED");
				}
				Binding titleBinding = result.getBindingByName("title");
				// An empty literal is treated like a missing binding and leaves the title unset.
				if (titleBinding != null && !titleBinding.getLiteral().getContent().isEmpty()) {
					folder.setTitle(titleBinding.getLiteral().getContent());
				}
				Binding descriptionBinding = result.getBindingByName("description");
				if (descriptionBinding != null && !descriptionBinding.getLiteral().getContent().isEmpty()) {
					folder.setDescription(descriptionBinding.getLiteral().getContent());
				}
				Binding processAreaBinding = result.getBindingByName("processArea");
				// The process area is read as a URI, whereas title and description are read as
				// literal content.
				if (processAreaBinding != null && !processAreaBinding.getUri().isEmpty()) {
					folder.setProcessArea(processAreaBinding.getUri());
				}
				
				folders.getFolder().add(folder);
			}
			return folders;
		}
		return folders;
		
	}
	
	/*
	 * Wraps the orphan folders of a query response in a cache value without location.
	 */
	private FolderTreeCacheValue getOrphanFoldersFromResponse(IServiceResponse response) {
		// Reuses the folder parser and wraps its result with a null location URI.
		Folders folders= getOrphanFoldersContainerFromResponse (response);
		FolderTreeCacheValue orphans= new FolderTreeCacheValue();
		orphans.setFolders(folders);
		orphans.setLocationURI(null);
		return orphans;
		
	}
	
	/*
	 * Collects the resource URIs of an Atom query response.
	 */
	private List<String> getOrphanArtifactsContainerFromResponse(IServiceResponse response){
		List<String> artifactsURLs= new ArrayList<String>();		
		String ct = response.getContentType();
		// Same content-type gate as the folder parser: non-Atom or null content gives an empty
		// list.
		if (ct != null && ct.contains(HttpContentTypes.AtomXml.getMimeType())) {
			QueryResults adapter = (QueryResults) response
					.getAdapter(QueryResults.class);
			if (adapter == null) {
				return artifactsURLs;
			}
			List<Result> results = adapter.getResults();
			Iterator<Result> oIter = results.iterator();
			while (oIter.hasNext()) {
				Result result = (Result) oIter.next();
				Binding resourceBinding = result.getBindingByName("resource");
				// Rows without a non-empty resource URI are skipped, so the list can be shorter
				// than the result count.
				if (resourceBinding != null && !resourceBinding.getUri().isEmpty()) {
					artifactsURLs.add(resourceBinding.getUri());
				}
			}
			return artifactsURLs;
		}
		return artifactsURLs;
		
	}
	
	/*
	 * Query for folders without a parent in the folders storage area.
	 */
	private static String getOrphanFoldersQuery() {
		// Base front-side URL B and folders service name N give B/N. It is spliced between START
		// and END so the query filter reads dc:isPartOf <B/N>.
		String foldersStorageAreaUrl = Config.getInstance().getRDMFrontSideURL() +
		"/" + RRCConstants.Service.Folders.getName();
		StringBuilder sb= new StringBuilder();
		sb.append(ORPHAN_FOLDERS_QUERY_PART_START);
		sb.append(foldersStorageAreaUrl);
		sb.append(ORPHAN_FOLDERS_QUERY_PART_END);

		return sb.toString();
	}
	
	/*
	 * Query for artifacts without a parent in the folders storage area.
	 */
	private static String getOrphanArtifactsQuery() {
		// Uses the same storage-area URL as the folders query, so both detect parents outside the
		// same area.
		String foldersStorageAreaUrl = Config.getInstance().getRDMFrontSideURL() +
		"/" + RRCConstants.Service.Folders.getName();
		StringBuilder sb= new StringBuilder();
		sb.append(ORPHAN_ARTIFACTS_QUERY_PART_START);
		sb.append(foldersStorageAreaUrl);
		sb.append(ORPHAN_ARTIFACTS_QUERY_PART_END);

		return sb.toString();
	}
}
