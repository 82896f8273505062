/*
 * Answers link queries for a set of target URLs, adding SCM links when a requested link type is
 * one of two file link types. queryForLinksToTargetIncludingRTCLinks first calls
 * queryForLinksToTarget. That method either builds fabricated triples, when a system property is
 * set, or queries the link index in batches. For the file link types, the method then asks the SCM
 * link query service, flattens the returned relationship map into triples and appends them to the
 * link array. Services are looked up through getService on each call rather than kept in fields.
 */
package com.ibm.rqm.common.service.util;

import com.google.common.collect.ObjectArrays;
import com.ibm.team.links.common.service.ILinkIndexService;
import com.ibm.team.links.common.service.ILinkIndexService.LinkQueryResults;
import com.ibm.team.links.common.service.ILinkIndexService.LinkTriple;
import com.ibm.team.links.common.service.ILinkIndexService.LinkUpdateEvent;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.common.transport.internal.registry.IServiceProviderElementDescriptor;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.annotation.Service;
import com.ibm.team.repository.service.oauth.IAuthenticatingClientService;
import com.ibm.team.scm.sdk.IScmLinkQueryService;
import com.ibm.team.scm.sdk.IScmLinkQueryService.ILinkQueryResults;
import com.ibm.team.scm.sdk.IScmLinkQueryService.IRelationshipInfo;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Encapsulates interaction with the link index service.
 *
 */
@Service (
	requiredServices={ILinkIndexService.class, IAuthenticatingClientService.class,
					  IQueryService.class, IRepositoryItemService.class, IScmLinkQueryService.class },
	configProperties={},
	startPolicy=IServiceProviderElementDescriptor.StartPolicy.LAZY)
public class RQMLinkIndexService extends AbstractService implements IRQMLinkIndexService {

	/**
	 * System property to query to determine whether to query the link index for data, or use some testdata
	 */
	public static final String SYSTEM_PROPERTY_USE_TESTDATA = RQMLinkIndexService.class.getName()+".useTestData";  //$NON-NLS-1$
	
	/* (non-Javadoc)
	 * @see com.ibm.rqm.common.service.util.IRQMLinkIndexService#queryForLinksToTargetIncludingRTCLinks(com.ibm.team.process.common.IProjectAreaHandle, java.lang.String[], java.lang.String, java.lang.String[])
	 */
	@Override
	public LinkQueryResults queryForLinksToTargetIncludingRTCLinks(IProjectAreaHandle projectAreaHandle, String[] targetURLs, String gcURL, String[] linkTypes) throws TeamRepositoryException {
		// The base results come first, and their links array may be null when nothing was found.
		LinkQueryResults results = queryForLinksToTarget(targetURLs, gcURL, linkTypes);
		List<LinkTriple> linkTriples =null;
		//check whether any requested link type is an RTC file link type
		if(linkTypesContainsRTCFileLinkType(linkTypes))
		{
			//return list of link triples
			linkTriples = queryForRTCLinks(projectAreaHandle, gcURL, targetURLs); 
			// A null links array is replaced by an empty one so that concat can still append the
			// SCM triples; for example, null plus 2 SCM triples gives an array of 2.
			LinkTriple[] existingLinks = results.links != null ? results.links : new LinkTriple[0];
			LinkTriple[] resultLinks = ObjectArrays.concat(existingLinks, linkTriples.toArray( new LinkTriple[ 0 ] ), LinkTriple.class );
			results.links = resultLinks;
		}
		return results;
	}

	private List<LinkTriple> queryForRTCLinks(IProjectAreaHandle projectAreaHandle, String contextId, String[] targetURLs ) throws TeamRepositoryException {
		// Target and context strings are converted to URIs here, so an unparsable string throws
		// IllegalArgumentException from toURI instead of a TeamRepositoryException.
		IScmLinkQueryService service = (IScmLinkQueryService)getService(IScmLinkQueryService.class);
		 ILinkQueryResults results = service.queryForLinks(toURIs(targetURLs), toURI(contextId));
		 // The targets are parsed again here because each URI is the key for looking up its
		 // related objects in the SCM results.
		 return  toLinkTriples(results,toURIs(targetURLs));
	}

	// Yields one triple per target, relationship and source combination: the source URI is the
	// subject, the relationship's OSLC property is the predicate and the target is the object.
	// Targets with no related-object map contribute nothing.
	private List<LinkTriple> toLinkTriples(ILinkQueryResults results, URI[] targetURIs) {
		List<LinkTriple> tripples = new ArrayList<>();
		for(URI targetURI : targetURIs)
		{
			Map<IRelationshipInfo, Collection<URI>> relatedObjectMap = results.getRelatedObjects(targetURI);
			if(relatedObjectMap != null )
			{
				Iterator<IRelationshipInfo> relationshipsIterator = relatedObjectMap.keySet().iterator(); 
				while(relationshipsIterator.hasNext())
				{
					createLinkTripplesForRelationshipType(tripples, targetURI, relatedObjectMap,relationshipsIterator.next());
				}
			}
		}
		return tripples;
	}
	
	private void createLinkTripplesForRelationshipType(List<LinkTriple> tripples, URI targetURI, Map<IRelationshipInfo, Collection<URI>> relatedObjectMap, IRelationshipInfo relationshipInfo)
	{
		String oslcRelationShipPropertyId = relationshipInfo.getOslcPropertyForTheRelationship();
		// Each source in the relationship's collection adds one triple; for example, a
		// relationship with 3 sources for one target adds 3 triples.
		Collection<URI> sourceItems = relatedObjectMap.get(relationshipInfo);
		
		Iterator<URI> sourceItemIterator = sourceItems.iterator();
		while(sourceItemIterator.hasNext())
		{
			URI sourceItemURI = sourceItemIterator.next();
			tripples.add(new LinkTriple(sourceItemURI.toString(), oslcRelationShipPropertyId, targetURI.toString()));
		}
	}
	
	// Wraps URISyntaxException in an unchecked exception so that toURIs can convert strings inside
	// a plain loop.
	private URI toURI(String uriString)
	{
		try {
			return new URI(uriString);
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException(e);
		}
	}
	
	private URI[] toURIs (String[] uriStrings)
	{
		List<URI> uriList = new ArrayList<>();
		for(String uriString : uriStrings)
		{
			uriList.add(toURI(uriString));
		}
		return uriList.toArray(new URI[0]); 
	}

	// Returns true at the first requested type equal to either of two fixed link type URIs, and
	// returns false when none match or the array is empty.
	private boolean linkTypesContainsRTCFileLinkType(String[] linktypes) {
		for(String linkType : linktypes)
		{
			if("http://galbenia.net/ns/ccm#Implements".equals(linkType)) //$NON-NLS-1$
			{
				return true;
			}
			if("http://galbenia.net/ns/ccm#References".equals(linkType)) //$NON-NLS-1$
			{
				return true;
			}
		}
		return false;
	}

	/* (non-Javadoc)
	 * @see com.ibm.rqm.common.service.util.IRQMLinkIndexService#queryForLinksToTarget(java.lang.String[], java.lang.String, java.lang.String[])
	 */
	@Override
	public LinkQueryResults queryForLinksToTarget(String[] targetURLs, String gcURL,
			String[] linkTypes) throws TeamRepositoryException {
		// The system property is read on every call, so test data can be switched on or off while
		// running.
		if ( Boolean.getBoolean(SYSTEM_PROPERTY_USE_TESTDATA) ) {
			return testData(targetURLs, linkTypes);
		}
		
		return executeLinkIndexServiceQuery(targetURLs, gcURL, linkTypes);
	}
	

	private LinkQueryResults executeLinkIndexServiceQuery(String[] targetURLs,
			String gcURL, String[] linkTypes) {
		LinkQueryResults linkQueryResults = new LinkQueryResults();
		// When targets are null or empty, the index is not queried and the returned results keep
		// their links unset.
		if ( targetURLs != null && targetURLs.length > 0 )
		{
			try {
				ILinkIndexService linkIndexService = (ILinkIndexService)getService(ILinkIndexService.class);
				List<LinkTriple> linkTriples = new ArrayList<LinkTriple>(targetURLs.length);
				
				int fromIndex = 0;
				int toIndex = 0;
				// query the link index in batches of at most 1000 targets
				do
				{
					// Batches advance in steps of 1000; with 2500 targets, the loop queries
					// [0,1000), [1000,2000) and [2000,2500), then stops because toIndex equals the
					// length.
					fromIndex = toIndex;
					toIndex = Math.min(toIndex + 1000, targetURLs.length);
					String[] targetURLsSubset = new String[toIndex - fromIndex];
					System.arraycopy(targetURLs, fromIndex, targetURLsSubset, 0, targetURLsSubset.length);
					
					LinkQueryResults linkQueryResultsSubset = linkIndexService.queryForLinks(targetURLsSubset, gcURL, linkTypes);
										
					// Batches that return null or empty links are skipped, so only triples that
					// were found are gathered.
					if((linkQueryResultsSubset != null) && (linkQueryResultsSubset.links != null) && (linkQueryResultsSubset.links.length > 0))
					{
						linkTriples.addAll(Arrays.asList(linkQueryResultsSubset.links));
					}
				}
				while (toIndex != targetURLs.length);
				
				// links stays null when no batch found anything, which is why callers such as
				// queryForLinksToTargetIncludingRTCLinks check it for null.
				if(!linkTriples.isEmpty()) {
					linkQueryResults.links = linkTriples.toArray(new LinkTriple[linkTriples.size()]);
				}
			
			
			} catch (TeamRepositoryException t) {
				// Log the error and move on
				getLog().error(Messages.getClientString("RQMLinkIndexService_ldxQueryException", new String[] {Arrays.toString(linkTypes), //$NON-NLS-1$
						Arrays.toString(targetURLs), gcURL, t.getLocalizedMessage()}), t); 
			}

			
		}
		// If any batch throws a TeamRepositoryException, the error is logged and the triples from
		// earlier batches are dropped, so the caller gets results with no links rather than an
		// exception.
		return linkQueryResults;
	}

	// Produces three identical triples from one fixed source URL for every target and link type
	// pair; for example, 2 targets and 2 types give 12 triples.
	private LinkQueryResults testData(String[] targetURLs, String[] linkTypes) {
		List<LinkTriple> linkTriples = new ArrayList<LinkTriple>();
		for ( String targetURL : targetURLs ) {
			for ( String linkType : linkTypes ) {
				for ( int j = 0; j < 3; ++j ) {
					String sourceURL = "https://ccm-server.example:9443/ccm/resource/itemName/com.ibm.team.workitem.WorkItem/461"; //$NON-NLS-1$
					LinkTriple testResult = new LinkTriple(sourceURL, linkType, targetURL);
					linkTriples.add(testResult);
				}
			}
		}
		LinkQueryResults testResults = new LinkQueryResults();
		testResults.links = linkTriples.toArray(new LinkTriple[linkTriples.size()]);
		return testResults;
	}

	/* (non-Javadoc)
	 * @see com.ibm.rqm.common.service.util.IRQMLinkIndexService#cacheLinkUpdateEvents(com.ibm.team.links.common.service.ILinkIndexService.LinkUpdateEvent[])
	 */
	@Override
	public void cacheLinkUpdateEvents (LinkUpdateEvent[] events) {
		// The events are passed unchanged to the link index service, which is looked up on each
		// call.
		ILinkIndexService linkIndexService = (ILinkIndexService)getService(ILinkIndexService.class);
		linkIndexService.cacheLinkUpdateEvents(events);
	}
}
