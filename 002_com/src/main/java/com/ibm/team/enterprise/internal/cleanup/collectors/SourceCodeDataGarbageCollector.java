package com.ibm.team.enterprise.internal.cleanup.collectors;

import com.ibm.team.build.common.model.IBuildResult;
import com.ibm.team.build.common.model.IBuildResultHandle;
import com.ibm.team.enterprise.jfs.commons.ResourceUtil;
import com.ibm.team.enterprise.metadata.collection.common.service.IMetadataCollectionService;
import com.ibm.team.enterprise.rdf.query.common.IDependencyQueryService;
import com.ibm.team.enterprise.rdf.query.common.select.result.Binding;
import com.ibm.team.enterprise.rdf.query.common.select.result.SelectResult;
import com.ibm.team.enterprise.rdf.query.common.select.result.SelectResultFeedParser;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Removes dependency graph data that no longer has a live owner: stream data for streams missing
 * from the repository, unused build baselines, and unreferenced component fragments and
 * directories. Every step logs its errors and carries on, so cleanup never throws from a query or
 * delete failure.
 */
public class SourceCodeDataGarbageCollector {
	
	private IMetadataCollectionService fMetadataCollectionService = null;
	private IDependencyQueryService fDependencyQueryService = null;
	private IRepositoryItemService fRepositoryItemService = null;
	
	private static final String UTF_8 = "UTF-8"; //$NON-NLS-1$
	
	public static Log logger = LogFactory.getLog(SourceCodeDataGarbageCollector.class);
	
	public SourceCodeDataGarbageCollector(IMetadataCollectionService collectionService, 
			IDependencyQueryService queryService, 
			IRepositoryItemService repositoryItemService){
		
		this.fMetadataCollectionService = collectionService;
		this.fDependencyQueryService = queryService;
		this.fRepositoryItemService = repositoryItemService;
		
	}
	
	/**
	 * Remove data that isn't any longer needed
	 * 
	 * Clean-up will...
	 * -remove stream data for non-existent streams
	 * -remove unused build baseline data
	 * -remove unreferenced component fragments and directories
	 */
	public void cleanup(){
		
		// 1) Remove all stream data for streams that no longer exist 

 		cleanUpStreamResorces();

 		// 2) Remove build baseline data that is no longer used
			
		cleanUpBuildBaselineResources();
		
	    // 3) Remove all fragments and directories in the graph that aren't referenced by
		//    any other resource
		
		cleanUpComponentResources();
	    
	}

	/**
	 * Remove stream dependency data and stream resources from the graph for streams
	 * that no longer exist
	 * 
	 */
	private void cleanUpStreamResorces(){
				
		// get list of unique streams
		List<String> streamIds = gatherUniqueStreamIds();
		
		// find the stream ids that no longer exist in the repository
		List<String> deletedStreamIds =  gatherDeletedStreamIds(streamIds);
		
		// set up array of slugs to delete
		List<String> streamResourceSlugs = new ArrayList<String>();
		
		// iterate over deleted stream ids
		for(String deletedStreamId: deletedStreamIds){
			
			// 1) remove dependency data for deleted streams
			
			try {
				
				// add to list of streams to be garbage collected
				streamResourceSlugs.add(ResourceUtil.getSCDSlug(deletedStreamId, null, null));
				
				// remove corresponding dependency data using the metadata collection service
				fMetadataCollectionService.deleteMetadataWorkspace(deletedStreamId);
				
			} catch(Exception e) {
				logger.error(e);
			}
			
		}
		
		// 2) delete the stream resources for deleted streams
				
		String[] slugs = streamResourceSlugs.toArray(new String[0]);
		
		try {
			if(slugs.length > 0){
				// delete streams resources
				logger.info("Clean-up will delete " + slugs.length + " stream resources");
				// All slugs go in one call, so a single failure here leaves every deleted stream's
				// resource in place; the error is only logged.
				fMetadataCollectionService.deleteResourcesBySlug(slugs);
			}	
		} catch (Exception e) {
			logger.error(e);
		}
	}
	
	/**
	 * Remove build baseline data
	 * 
	 */
	private void cleanUpBuildBaselineResources(){
		
		try {
			
			String slugs[] = fMetadataCollectionService.getUnusedBuildBaselines();
			logger.info("Clean-up will delete " + slugs.length + " build baselines");
			// Unlike the other steps there is no length check, so an empty array is passed
			// straight through; a null return throws on slugs.length and is caught and logged
			// below.
			fMetadataCollectionService.deleteResourcesBySlug(slugs);
				
		} catch (Exception e) {
			logger.error(e);
		}
	}
	
	/**
	 * Clean up component resources 
	 * 
	 */
	private void cleanUpComponentResources(){
		
		// 1) get list of unused fragments
	
		List<String> unreferencedResources = gatherListOfFragmentResources();
			
		// 2) get list of unused directories 
		
		unreferencedResources.addAll(gatherListOfDirectoryResources());
		
		// 3) delete component resources

		try {
			if(unreferencedResources.size() > 0){
				// delete component resources
				logger.info("Clean-up will delete " + unreferencedResources.size() + " component resources");
				fMetadataCollectionService.deleteResourcesBySlug(unreferencedResources.toArray(new String[0]));
			}				
		} catch (Exception e) {
			logger.error(e);
		}
		
	}
	
	/**
	 * Gather a list of component fragment resources from the dependency graph that 
	 * are candidates for clean-up.   A fragment is a candidate for clean-up if 
	 * no resource references it and it wasn't modified after the most recently 
	 * modified stream.
	 * 
	 * @return slugs of the unreferenced fragments
	 */
	private List<String> gatherListOfFragmentResources(){
		
		List<String> resourceURLs = new ArrayList<String>();
		
		// 1) get list of unused resources
		
		String results = null;
		List<SelectResult> selectResults = null;
		
		// A) get date of most recent stream update
		
		String streamLastModified = getStreamLastModified();
		
		String unreferencedResourcesQuery = getUnreferencedFragmentsQuery(streamLastModified);
	
		try {
			
			results = fDependencyQueryService.runSELECTQuery(unreferencedResourcesQuery);
			
			logger.debug("Unreferenced Resources Query: " + unreferencedResourcesQuery);

		} catch (Exception e) {
			logger.error(e);
		}
		
		// A failed or empty query ends with an empty list, so nothing is deleted when the graph
		// cannot be read.
		if(results == null) {
			return resourceURLs;
		}

		logger.debug("Results: " + results);
		
		try{
			
			SelectResultFeedParser parser = new SelectResultFeedParser();
			selectResults = parser.parse(new ByteArrayInputStream(results.getBytes(UTF_8)));
			// selectResults stays null if parsing throws, and the null check below returns the
			// empty list in that case.
			if (selectResults.size() == 0) {
				return resourceURLs;
			}
			
		} catch (Exception e){
			logger.error(e);
		}
		
		if (selectResults == null) {
			return resourceURLs;
		}
	
		String fragment;
		
		for (SelectResult selectResult : selectResults){
			
			List<Binding> bindings = selectResult.getBindings();
			fragment = null;
			
			// process the parts of the results tuple
			for (Binding binding : bindings){
				// When a row has several bindings named fragment the last one wins.
				if(binding.getName().equals("fragment")) { //$NON-NLS-1$
					fragment = binding.getValue();
				}
			}

			if(fragment != null){

				// The graph returns full resource URIs, while deleteResourcesBySlug takes slugs,
				// hence the conversion.
				String fragmentURL = ResourceUtil.getSCDSlugFromURI(fragment);	

				resourceURLs.add(fragmentURL);
			}

		}

		return resourceURLs;
	}
	
	/**
	 * Gather a list of component directory resources from the dependency graph that 
	 * are candidates for clean-up.   A directory is a candidate for clean-up if 
	 * no resource references it and it wasn't modified after the most recently 
	 * modified stream.
	 * 
	 * @return slugs of the unreferenced directories
	 */
	private List<String> gatherListOfDirectoryResources(){
		
		List<String> resourceURLs = new ArrayList<String>();
		
		// 1) get list of unused resources
		
		String results = null;
		List<SelectResult> selectResults = null;
		
		// A) get date of most recent stream update
		
		String streamLastModified = getStreamLastModified();
		
		String unreferencedResourcesQuery = getUnreferencedDirectoriesQuery(streamLastModified);
	
		try {
			
			results = fDependencyQueryService.runSELECTQuery(unreferencedResourcesQuery);
			
			logger.debug("Unreferenced Resources Query: " + unreferencedResourcesQuery);

		} catch (Exception e) {
			logger.error(e);
		}
		
		if(results == null) {
			return resourceURLs;
		}

		logger.debug("Results: " + results);
		
		try{
			
			SelectResultFeedParser parser = new SelectResultFeedParser();
			selectResults = parser.parse(new ByteArrayInputStream(results.getBytes(UTF_8)));
			if (selectResults.size() == 0) {
				return resourceURLs;
			}
			
		} catch (Exception e){
			logger.error(e);
		}
		
		if (selectResults == null) {
			return resourceURLs;
		}
	
		String fragment;
		
		for (SelectResult selectResult : selectResults){
			
			List<Binding> bindings = selectResult.getBindings();
			fragment = null;
			
			// process the parts of the results tuple
			for (Binding binding : bindings){
				// The variable is named fragment but holds the directory URI from the ?directory
				// binding.
				if(binding.getName().equals("directory")) { //$NON-NLS-1$
					fragment = binding.getValue();
				}
			}

			if(fragment != null){

				String fragmentURL = ResourceUtil.getSCDSlugFromURI(fragment);	

				resourceURLs.add(fragmentURL);
			}

		}

		return resourceURLs;
	}
	
	/**
	 * Returns the latest modified date of any stream directory, or null if none was found.
	 */
	private String getStreamLastModified(){

		String streamLastModified = null;
		String streamLastModifiedQuery = getStreamLastModifiedQuery();
		
		String results = null;
		List<SelectResult> selectResults = null;
		
		try {
			
			results = fDependencyQueryService.runSELECTQuery(streamLastModifiedQuery);
			
			logger.debug("Stream Last Modified Query: " + streamLastModifiedQuery);

		} catch (Exception e) {
			logger.error(e);
		}
		
		if(results == null) {
			return streamLastModified;
		}

		logger.debug("Results: " + results);
		
		
		try{
		
			SelectResultFeedParser parser = new SelectResultFeedParser();
			selectResults = parser.parse(new ByteArrayInputStream(results.getBytes(UTF_8)));
			if (selectResults.size() == 0) {
				return streamLastModified;
			}
			
		} catch (Exception e){
			logger.error(e);
		}
		
		if (selectResults == null) {
			return streamLastModified;
		}
	
		// Every row overwrites the value, so the last row with a modified binding is returned;
		// with LIMIT 1 that is the only row.
		for (SelectResult selectResult : selectResults){
			
			List<Binding> bindings = selectResult.getBindings();

			// Only the first binding is read because the query selects just ?modified; an empty
			// binding list here would throw IndexOutOfBoundsException, which nothing in this
			// method catches.
			if( bindings.get(0).getName().equals("modified")) //$NON-NLS-1$
			{
				streamLastModified = bindings.get(0).getValue();
			}
		}
		
		return streamLastModified;	
	}
	
	/**
	 * Returns a list of unique stream ids in the metadata.
	 */
	private List<String> gatherUniqueStreamIds(){
		
		List<String> streamIds = new ArrayList<String>();
		String uniqueStreamIdQuery = getUniqueStreamIdQuery();
		logger.debug("Unique Stream Query: "  + uniqueStreamIdQuery);
		
		String results = null;
		List<SelectResult> selectResults = null;

		try {
			
			results = fDependencyQueryService.runSELECTQuery(uniqueStreamIdQuery);
			
		} catch (Exception e) {
			logger.error(e);
		}
		
		if(results == null) {
			return streamIds;
		}

		logger.debug("Results: " + results);
		
		try{
			
			SelectResultFeedParser parser = new SelectResultFeedParser();
			selectResults = parser.parse(new ByteArrayInputStream(results.getBytes(UTF_8)));
			if (selectResults.size() == 0) {
				return streamIds;
			}
			
		} catch (Exception e){
			logger.error(e);
		}
		
		if (selectResults == null) {
			return streamIds;
		}
	
		String streamId;
		
		for (SelectResult selectResult : selectResults){
			
			List<Binding> bindings = selectResult.getBindings();
			streamId = null;
			
			// process the parts of the results tuple
			for (Binding binding : bindings){
				// The ?url column is ignored; only streamId is collected, and DISTINCT in the
				// query is over url and streamId together, so the same stream id can appear more
				// than once if it sits in several graphs.
				if(binding.getName().equals("streamId")) { //$NON-NLS-1$
					streamId = binding.getValue();
				}
			}

			if(streamId != null){
				streamIds.add(streamId);
			}

		}
	
		return streamIds;
	}
	
	
	/**
	 * Returns a list of unique build result ids used by build baselines in the metadata.
	 */
	private List<String> gatherUniqueBuildResultIds(){
		
		List<String> buildResultIds = new ArrayList<String>();
		String uniqueStreamIdQuery = getBuildBaselineBuildResultQuery();
		logger.debug("Unique Build Result Query: "  + uniqueStreamIdQuery);
		
		String results = null;
		List<SelectResult> selectResults = null;

		try {
			
			results = fDependencyQueryService.runSELECTQuery(uniqueStreamIdQuery);
			
		} catch (Exception e) {
			logger.error(e);
		}
		
		if(results == null) {
			return buildResultIds;
		}

		logger.debug("Results: " + results);
		
		try{
			
			SelectResultFeedParser parser = new SelectResultFeedParser();
			selectResults = parser.parse(new ByteArrayInputStream(results.getBytes(UTF_8)));
			if (selectResults.size() == 0) {
				return buildResultIds;
			}
			
		} catch (Exception e){
			logger.error(e);
		}
		
		if (selectResults == null) {
			return buildResultIds;
		}
	
		String buildResultId;
		
		for (SelectResult selectResult : selectResults){
			
			List<Binding> bindings = selectResult.getBindings();
			buildResultId = null;
			
			// process the parts of the results tuple
			for (Binding binding : bindings){
				if(binding.getName().equals("buildResultId")) { //$NON-NLS-1$
					buildResultId = binding.getValue();
				}
			}

			if(buildResultId != null){
				buildResultIds.add(buildResultId);
			}

		}
	
		return buildResultIds;
	}
	
	private String getUniqueStreamIdQuery(){
				
		StringBuffer buffer = new StringBuffer();

		buffer.append("PREFIX dc: <http://purl.org/dc/terms/> \n");
		buffer.append("PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#> \n");
		buffer.append("PREFIX scm: <http://www.ibm.com/xmlns/prod/rational/rtc/metadata/sourcefile/scm/> \n");
		buffer.append("SELECT DISTINCT ?url ?streamId \n");
		buffer.append("WHERE { \n");
		buffer.append("?url rdf:type scm:StreamDirectory. \n");
		// The stream id is read from inside the named graph of each StreamDirectory, not from the
		// default graph.
		buffer.append("  GRAPH ?url {\n");
	    buffer.append("  ?resource scm:streamId ?streamId. \n");
		buffer.append("  }\n");
		buffer.append("}\n");
		
		return buffer.toString();
	}
	
	private String getStreamLastModifiedQuery(){
		
		StringBuffer buffer = new StringBuffer();
		
		buffer.append("PREFIX dc: <http://purl.org/dc/terms/> \n");
		buffer.append("PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#> \n");
		buffer.append("PREFIX scm: <http://www.ibm.com/xmlns/prod/rational/rtc/metadata/sourcefile/scm/> \n");
		buffer.append("SELECT ?modified \n");
		buffer.append("WHERE { \n");
		buffer.append("  ?any rdf:type scm:StreamDirectory. \n");
		buffer.append("  ?any dc:modified ?modified. \n");
		buffer.append("}\n");	
		// Descending order with LIMIT 1 yields at most one row, the newest stream modified date,
		// so the loop in getStreamLastModified sees a single binding.
		buffer.append(" ORDER BY DESC (?modified) LIMIT 1 \n");
		return buffer.toString();
		
	}
	
	/**
	 * @param streamLastModified latest modified date of any stream
	 * @return query for fragments that nothing references
	 */
	private String getUnreferencedFragmentsQuery(String streamLastModified){
		
		StringBuffer buffer = new StringBuffer();
		
		buffer.append("PREFIX dc: <http://purl.org/dc/terms/> \n");
		buffer.append("PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#> \n");
		buffer.append("PREFIX scm: <http://www.ibm.com/xmlns/prod/rational/rtc/metadata/sourcefile/scm/> \n");
		buffer.append("PREFIX xsd: <http://www.w3.org/2001/XMLSchema#> \n");
		buffer.append("SELECT DISTINCT ?fragment \n");
		buffer.append("WHERE { \n");
		buffer.append("     ?fragment rdf:type scm:ComponentFragment. \n");
		buffer.append("     ?fragment dc:modified ?modified.\n");
		// If no stream date was found, streamLastModified is null and this builds the literal
		// "null" into the dateTime cast, so the filter cannot match a real date and the query is
		// expected to return no fragments rather than every unreferenced one.
		buffer.append("     FILTER ( ?modified <= xsd:dateTime(\"" + streamLastModified + "\"))\n"); //$NON-NLS-1$
		// OPTIONAL plus the !bound filter below keeps only fragments that no triple points at
		// through scm:fragment; dropping either line would select referenced fragments too.
		buffer.append("     OPTIONAL {?any scm:fragment ?fragment }\n"); //$NON-NLS-1$
		buffer.append("     FILTER ( !bound(?any) ) .\n"); //$NON-NLS-1$
		buffer.append("}\n");
		
		return buffer.toString();
	}
	
	/**
	 * @param streamLastModified latest modified date of any stream
	 * @return query for directories that nothing references
	 */
	private String getUnreferencedDirectoriesQuery(String streamLastModified){
		
		StringBuffer buffer = new StringBuffer();
		
		buffer.append("PREFIX dc: <http://purl.org/dc/terms/> \n");
		buffer.append("PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#> \n");
		buffer.append("PREFIX scm: <http://www.ibm.com/xmlns/prod/rational/rtc/metadata/sourcefile/scm/> \n");
		buffer.append("PREFIX xsd: <http://www.w3.org/2001/XMLSchema#> \n");
		buffer.append("SELECT DISTINCT ?directory \n");
		buffer.append("WHERE { \n");
		buffer.append("     ?directory rdf:type scm:ComponentDirectory. \n");
		buffer.append("     ?directory dc:modified ?modified.\n");
		// Same null case as the fragment query: a missing stream date becomes the literal "null"
		// inside the dateTime cast, which is expected to leave no directories selected for
		// deletion.
		buffer.append("     FILTER ( ?modified <= xsd:dateTime(\"" + streamLastModified + "\"))\n"); //$NON-NLS-1$
		buffer.append("     OPTIONAL {?any scm:directory ?directory }\n"); //$NON-NLS-1$
		buffer.append("     FILTER ( !bound(?any) ) .\n"); //$NON-NLS-1$
		buffer.append("}\n");
		
		return buffer.toString();
	}
	
	private String getBuildBaselineBuildResultQuery(){
		
		StringBuffer buffer = new StringBuffer();

		buffer.append("PREFIX dc: <http://purl.org/dc/terms/> \n");
		buffer.append("PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#> \n");
		buffer.append("PREFIX scm: <http://www.ibm.com/xmlns/prod/rational/rtc/metadata/sourcefile/scm/> \n");
		buffer.append("SELECT DISTINCT ?buildResultId\n");
		buffer.append("WHERE { \n");
		buffer.append("?url rdf:type scm:BuildBaseline. \n");
		// Build result ids are read from inside each BuildBaseline's named graph.
		buffer.append("  GRAPH ?url {\n");
	    buffer.append("  ?resource scm:buildResultId ?buildResultId. \n");
		buffer.append("  }\n");
		buffer.append("}\n");
		
		return buffer.toString();
		
	}
	
	/**
	 * Returns list of stream ids that are represented in the dependency graph 
	 * but don't exist in the repository
	 * 
	 * @param streamIds list of streamIds in the dependency graph
	 */
	private List<String> gatherDeletedStreamIds(List<String> streamIds){
		
		List<String> deletedStreamIds = new ArrayList<String>();

		for( String streamId : streamIds){

			// UUID.valueOf is outside the try, so a stream id that is not a valid UUID string
			// throws out of this loop and out of the stream clean-up, skipping every remaining
			// stream id.
			IWorkspaceHandle streamHandle = (IWorkspaceHandle)IWorkspace.ITEM_TYPE.createItemHandle(UUID.valueOf(streamId), null);
			if(streamHandle == null){
				deletedStreamIds.add(streamId);
				continue;
			}
			IWorkspace stream = null;
			try {
				stream = (IWorkspace) fRepositoryItemService.fetchItem(streamHandle, IRepositoryItemService.COMPLETE);
				if(stream == null){
					deletedStreamIds.add(streamId);
				}
			} catch (ItemNotFoundException e) {
				deletedStreamIds.add(streamId);
			} catch (TeamRepositoryException e) {
				logger.error(e);
			}
		}
		return deletedStreamIds;
	}

	/**
	 * Returns list of build result ids used by build baselines that are represented in the dependency graph 
	 * but don't exist in the repository
	 * 
	 * @param buildResultIds list of build result ids  in the dependency graph
	 */
	@SuppressWarnings("unused")
	private List<String> gatherDeletedBuildResultIds(List<String> buildResultIds){
		
		List<String> deletedBuildResultIds = new ArrayList<String>();

		for( String buildResultId : buildResultIds){

			// A build result id that is not a valid UUID string throws out of this method.
			IBuildResultHandle buildResultHandle = (IBuildResultHandle)IBuildResult.ITEM_TYPE.createItemHandle(UUID.valueOf(buildResultId), null);
			if(buildResultHandle == null){
				deletedBuildResultIds.add(buildResultId);
				continue;
			}
			IBuildResult buildResult = null;
			try {
				buildResult = (IBuildResult) fRepositoryItemService.fetchItem(buildResultHandle, IRepositoryItemService.COMPLETE);
				if(buildResult == null){
					deletedBuildResultIds.add(buildResultId);
				}
			} catch (ItemNotFoundException e) {
				deletedBuildResultIds.add(buildResultId);
			} catch (TeamRepositoryException e) {
				logger.error(e);
			}
		}
		return deletedBuildResultIds;
	}
}
