/*
 * Builds a revision history for one or more concepts in a given configuration. The comma-separated
 * concept URIs are parsed first. Neighbors, and optionally grand-neighbors, may be added to them,
 * and then any URI the server configuration rejects is dropped. Local versioning supplies the
 * per-concept version history. That history is then merged with storage revision history, which is
 * fetched in bulk after a bulk existence check has thinned the URL set. The steps share a list of
 * concepts that were deleted before migration and a map from resource URL to storage revisions, so
 * fetchHistoryFromVVC must run before addFurtherRevisions, and neighbor data is attached to the
 * finished list last.
 */
package com.ibm.rdm.fronting.server.rrs.vvcproxy.revision;

import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.ServiceManager;
import com.ibm.rdm.fronting.server.common.history.Neighbor;
import com.ibm.rdm.fronting.server.common.history.Neighbors;
import com.ibm.rdm.fronting.server.common.history.VvcRevision;
import com.ibm.rdm.fronting.server.common.history.VvcRevisionResults;
import com.ibm.rdm.fronting.server.common.history.VvcRevisions;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.core.CoreServices;
import com.ibm.rdm.fronting.server.core.IServiceExchange;
import com.ibm.rdm.fronting.server.core.IServiceRequest;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.URIUtil;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;
import com.ibm.rdm.fronting.server.core.serviceInfo.IServiceInfoRegistry;
import com.ibm.rdm.fronting.server.core.spi.OrdinaryServiceRequest;
import com.ibm.rdm.fronting.server.core.storage.IStorageService;
import com.ibm.rdm.fronting.server.core.storage.StorageParams;
import com.ibm.rdm.fronting.server.exception.NotFoundException;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.rrs.vvcproxy.VvcRevisionsAtomFeedParser;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.comments.CommentsHelper;
import com.ibm.rdm.fronting.server.services.history.neighbors.INeighborsService;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectAreaService;
import com.ibm.rdm.fronting.server.services.vvc.IConfigurationCacheService;
import com.ibm.rdm.fronting.server.services.vvc.VvcRevisionsParams;
import com.ibm.rdm.fronting.server.services.vvc.VvcRevisionsResponse;
import com.ibm.rdm.fronting.server.util.IConfig;
import com.ibm.team.jfs.app.http.util.DateFormatterUtil;
import com.ibm.team.jfs.sdk.common.JfsException;
import com.ibm.team.jfs.sdk.common.JfsRuntimeException;
import com.ibm.team.jfs.sdk.storage.ExceptionHandler;
import com.ibm.team.jfs.sdk.storage.IResource;
import com.ibm.team.jfs.sdk.storage.ResourceInfo;
import com.ibm.team.jfs.sdk.storage.StorageOptions;
import com.ibm.team.repository.service.vvc.ChangeSetInfo;
import com.ibm.team.repository.service.vvc.ILocalConfigurationManagementService;
import com.ibm.team.repository.service.vvc.IVersionHistoryEntry;

import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Service request that returns a VvcRevisionsResponse for the concepts named in its
 * VvcRevisionsParams; the parameters drive whether neighbors, grand-neighbors and further storage
 * revisions are included.
 */
public class VvcQueryRevisionsRequestJAF extends OrdinaryServiceRequest<VvcRevisionsParams> {

	private static Log logger = LogFactory.getLog( VvcQueryRevisionsRequestJAF.class );

	private static final long serialVersionUID = -4507866708393710243L;

	public VvcQueryRevisionsRequestJAF( VvcRevisionsParams revisionParams ){
		super(revisionParams);
	}

	@Override
	protected boolean hasRequestSequence() {
		return false;
	}

	@Override
	protected IServiceResponse executeServiceRequest() {
		// Throwables.propagate rethrows runtime exceptions and errors unchanged and wraps checked
		// ones in a RuntimeException, so any failure in the history pipeline reaches the caller
		// unchecked.
		try {
			return generateHistory( (VvcRevisionsParams) getParameters() );
		} catch ( Exception e ){
			throw Throwables.propagate( e );
		}
	}
	
	/**
	 * Runs the whole pipeline for one request: collect concepts, fetch their version history,
	 * enrich it from storage, then tag revisions with neighbor data.
	 */
	private VvcRevisionsResponse generateHistory( VvcRevisionsParams params ) throws Exception{
		// get concept(s)
		List<String> requestedConceptUris = getRequestedConceptUris( params );
		// Copying into a HashSet collapses concept URIs that were repeated in the request, so each
		// concept's history is fetched only once.
		Set<String> expandedConceptUris = new HashSet<String>( requestedConceptUris );
		
		// Stays null unless neighbors are requested; the null check in step 3 relies on that.
		Map<String,Neighbor> realizedNeighbors = null;
		// if necessary, add neighbors to list of all requested concepts
		if( params.getIncludeNeighbors() ) {		
			realizedNeighbors = fetchNeighboringConcepts( requestedConceptUris, params );
			// Neighbors are keyed by their own URL, so their histories are fetched exactly like
			// those of requested concepts.
			expandedConceptUris.addAll( realizedNeighbors.keySet() );
		}
		
		// Pruning runs after neighbors are added, so both requested URIs and neighbor URIs that
		// fail the front-URI check are removed.
		pruneExternalUris( expandedConceptUris );
		
		// Filled by fetchHistoryFromVVC with concepts that have no history and no mapping
		// anywhere; addFurtherRevisions reads it afterwards.
		List<String> resourcesDeletedBeforeMigration = new ArrayList<String>();
		
		// 1. get history
		VvcRevisionsResponse response = fetchHistoryFromVVC( params, expandedConceptUris, resourcesDeletedBeforeMigration );
		
		// 2. add in further data if requested
		addFurtherRevisions( params, response, resourcesDeletedBeforeMigration );

		// 3. associate neighbor information with the generated history, if that was requested by the client
		if( params.getIncludeNeighbors() && null != response.getVvcRevisions() && null != response.getVvcRevisions().getRevisions() && null != realizedNeighbors ) {
			// Each revision is matched to neighbor data through its concept URL; revisions of
			// directly requested concepts that are not also someone's neighbor find no entry and
			// are left untouched.
			for( VvcRevision thisRevision: response.getVvcRevisions().getRevisions() ) {
				Neighbor realizedNeighbor = realizedNeighbors.get( thisRevision.getConceptUrl() );
				if( realizedNeighbor != null ) {
					thisRevision.setNeighborOf( realizedNeighbor.getNeighborOf() );
					thisRevision.setBoundArtifactConcept( realizedNeighbor.getBoundArtifact() );
				}
			}
		}
		
		return response;
	}
	
	/**
	 * Removes in place every URI that IConfig does not accept as a front URI, logging each one as
	 * a warning.
	 */
	private void pruneExternalUris(Set<String> expandedConceptUris) {
		// make sure the VVC proxy doesn't get requests for an external url
		Set<String> removeThese = null;
		IConfig config = (IConfig)ServiceManager.getService( this, IConfig.class );
		// Offending URIs are only collected during the loop and removed afterwards, because
		// removing from the set while iterating it would throw a ConcurrentModificationException.
		for( String uri : expandedConceptUris ) {
			if( ! config.isValidFrontUri(uri) ) {
				// The removal set is created lazily, so the common case with nothing to prune
				// allocates nothing.
				if( removeThese == null ) removeThese = new HashSet<String>();
				removeThese.add( uri );
				logger.warn( "VvcQueryRevisionsRequest removing URI that should not have been considered a 'neighbor': " + uri );
			}
		}
		
		if( removeThese != null )
			expandedConceptUris.removeAll( removeThese );
	}

	/**
	 * Fetch the neighbors (and, if requested, grand-neighbors) of the given concepts.
	 * @param requestedConceptUris concepts to use as basis for finding neighboring concepts
	 * @param params representative of the client's request
	 * @return the neighbors keyed by their URL; a concept with no neighbors adds none
	 */
	private Map<String,Neighbor> fetchNeighboringConcepts( Collection<String> requestedConceptUris,
			VvcRevisionsParams params ) {
		
		logger.debug( "fetchNeighboringConcepts looking for neighbors to process:" );
		// Keyed by neighbor URL; when the same neighbor is reached from two concepts, the later
		// put replaces the earlier Neighbor, so only one neighbor-of relation survives per URL.
		Map<String,Neighbor> neighboringConcepts = new HashMap<String, Neighbor>();
		INeighborsService neighborsService = (INeighborsService) ServiceManager.getService(this, INeighborsService.class);
		Map<String,Neighbors> neighborsMap = neighborsService.getNeighbors( params, requestedConceptUris );
		logger.debug( "    fetchNeighboringConcepts found this many neighbors: " + neighborsMap.size() + ", when passed this many concepts: " + requestedConceptUris.size() );
		
		// Only the Neighbors values are used; the concept each result belongs to is read from the
		// Neighbor entries themselves.
		for (Neighbors neighbors : neighborsMap.values()){
			Collection<Neighbor> neighborsSet = neighbors.getNeighbors();
			if (neighborsSet == null || neighborsSet.isEmpty()){
				// A concept with no neighbors is skipped; neighbors found for the other concepts
				// are kept.
				continue;
			}else{
				for( Neighbor n : neighborsSet ) {
					neighboringConcepts.put( n.getUrl(), n );  // neighbor info will be used to prepare "addFurtherRevisions" output
					if( logger.isDebugEnabled() ) {
						logger.debug( "        fetchNeighboringConcepts adding neighbors to neighbor resource: " + neighbors.getUrl() );
						logger.debug( "            And the neighbor is: " + n.getUrl() );
					}
				}
			}
		}
		
		// Grand-neighbors are looked up only for neighbors whose resource mapping belongs to the
		// Resources service; neighbors from other services, or without a mapping, are not
		// expanded.
		if( params.getIncludeGrandNeighbors() ) {
			logger.debug( "    fetchNeighboringConcepts is processing grand-neighbors:" );
			IServiceInfoRegistry serviceInfoRegistry = (IServiceInfoRegistry)ServiceManager.getService( this, IServiceInfoRegistry.class );
			Set<String> neighborsToFindNeighbors = Sets.newHashSet(); 
			String resourceServiceName = RRCConstants.Service.Resources.getFrontingName();
			
			for( String concept: neighboringConcepts.keySet() ) {
				if( concept != null ) {
					IRRSResourceMapping thisMapping = serviceInfoRegistry.getResourceMapping(concept);
					if( thisMapping != null ){
						if( thisMapping.getAssociatedServiceInfo().getFrontingName().equals( resourceServiceName ) ) 
							neighborsToFindNeighbors.add( concept );
					}
				}
			}
			logger.debug( "    fetchNeighboringConcepts is going to request this many grand-neighbors: " + neighborsToFindNeighbors.size() );
			
			// The neighbor lookup runs a second time, over the filtered neighbors, and its results
			// go into the same map, so a grand-neighbor with the same URL as a neighbor replaces
			// that neighbor's entry.
			neighborsMap = neighborsService.getNeighbors( params, neighborsToFindNeighbors );
			logger.debug( "    fetchNeighboringConcepts retrieved grand-neighbors: " + neighborsMap.size() );
			for( Neighbors n : neighborsMap.values() ) {
				if( n.getNeighbors() != null ) {
					for( Neighbor thisNeighbor : n.getNeighbors() ) {
						neighboringConcepts.put( thisNeighbor.getUrl(), thisNeighbor );  // neighbor info will be used to prepare "addFurtherRevisions"  output
					}
				}
			}
			logger.debug( "    fetchNeighboringConcepts done processing grand-neighbors" );
		}
		
		return neighboringConcepts;
	}
	
	/**
	 * Turns each concept's local-versioning history in the requested configuration into
	 * VvcRevision objects, and records concepts that have no history and no mapping.
	 */
	private VvcRevisionsResponse fetchHistoryFromVVC( VvcRevisionsParams params, Set<String> conceptUris, List<String> resourcesDeletedBeforeMigration ) throws Exception {
		
		if( logger.isDebugEnabled() ) logger.debug( "fetchHistoryFromVVC entering, about to enter loop over each concept, count = " + conceptUris.size() );
		String configurationUri = params.getConfigurationUri();
		List<VvcRevision> revisions = new ArrayList<VvcRevision>();
		
		IConfigurationCacheService localConfigurationManagementService = (IConfigurationCacheService)ServiceManager.getService( this, IConfigurationCacheService.class );
		ILocalConfigurationManagementService localConfig = (ILocalConfigurationManagementService)ServiceManager.getService( this, ILocalConfigurationManagementService.class );
		IConfig config = (IConfig) ServiceManager.getService( this, IConfig.class );
		// Creator IDs are appended to this prefix, so a creator "u1" becomes the users URL
		// followed by "/u1".
		String jtsUrl = config.getJFSUsersUrl().toString() + "/";
		
		for( String conceptUri : conceptUris ) {
			
			// Histories come from the configuration cache service; duplicate entries are removed
			// in place before the list is examined.
			List<IVersionHistoryEntry> versionEntries = localConfigurationManagementService.getVersionHistoryInConfiguration( configurationUri, conceptUri );
            // data integrity fix for bad version entries
			removeDuplicateRevisions( versionEntries );
            
            if( logger.isDebugEnabled() ){
            	logger.debug( "    Asking Local Versioning for history of this concept URI: " + conceptUri );
            	logger.debug( "        Got these many history entries from Local Versioning: " + versionEntries.size() );
            }
            
            // An empty history triggers a mapping check. Only concepts with no mapping in any
            // configuration are recorded as deleted before migration, and the concept is skipped
            // either way.
            if( versionEntries.size() == 0 ) {
            	// Speculate that it might have been deleted before version 6 migration
            	logger.debug( "            There are no history entries from Local Versioning. Need to call doesMappingForConceptExist to determine if it was deleted." );
            	boolean isMappedAnywhere = localConfig.doesMappingForConceptExist( conceptUri );
            	if( ! isMappedAnywhere ) {
            		if( logger.isDebugEnabled() ) logger.debug( "        Found URI that never had version history (therefore it was probably deleted before 6.0 migration): " + conceptUri );
            		resourcesDeletedBeforeMigration.add( conceptUri );
            	}
            	continue;
            }
            
            // we now know that we have a VVC version history
            boolean historyIncludesConcept = false;
            // The first pass only decides whether a version URI equal to the concept URI exists;
            // that flag controls skipping in the second pass.
            for( IVersionHistoryEntry versionEntry : versionEntries ) {
            	if( conceptUri.equals( versionEntry.getVersion() ) ) {
            		// a version equal to the concept's URI exists, so versions created by migration are skipped below
            		historyIncludesConcept = true; 
            		logger.debug( "        Found concept URI in the version history" );
            		break;
            	}
            }
            
            // convert the raw history into the VvcRevision list
			VvcRevision prev = null;
            for( IVersionHistoryEntry versionEntry : versionEntries ){
            	
            	String versionUri = versionEntry.getVersion();
            	if( logger.isDebugEnabled() ) logger.debug( "        Processing version entry from Local Versioning with URL: " + versionUri );
            	
            	// The slug is the text after the last slash; for ".../x/A**2" it is "A**2", and
            	// such a slug is skipped only when the history also holds the concept URI itself
            	// as a version.
            	String slug = versionUri.substring( versionUri.lastIndexOf( '/' ) + 1 );
            	if( historyIncludesConcept && slug.contains( "**" ) ) {
            		if( logger.isDebugEnabled() ) logger.debug( "           Decided to skip this version because it was created by migration: " + versionUri );
            		continue;
            	}
            	
				ChangeSetInfo changesetInfo = versionEntry.getChangeSetInfo();
				// Stream and stream name are left null here; creator, change set name and change
				// set ID come from the history entry, and the creation time is formatted as an XSD
				// timestamp.
				VvcRevision revisionToAdd = new VvcRevision(
						jtsUrl + versionEntry.getCreator(), 
						conceptUri, 
						versionUri, 
						changesetInfo.getChangeSetName(), 
						DateFormatterUtil.formatTimeXSD( versionEntry.getCreationTime() ), 
						null, // stream 
						null, // stream name
						prev, // predecessor
						changesetInfo.getChangeSetId() );
				// Revisions of one concept are chained through setPredecessor in list order. The
				// chain restarts for each concept because prev is declared inside the concept
				// loop.
				if (revisions.add(revisionToAdd)) {
						if (prev!=null){
							prev.setPredecessor(revisionToAdd);
						}
						prev = revisionToAdd;
				}
            }
		}
		
        VvcRevisions vvcRevisions = new VvcRevisions();
		// The manifest is not updated at this stage; addFurtherRevisions replaces the revisions
		// later with updateManifest true.
		vvcRevisions.setRevisions( revisions, false ); // updateManifest=false
		// The concept URL set is the pruned, neighbor-expanded set, including concepts that
		// produced no revisions.
		vvcRevisions.setConceptUrls( conceptUris );
		VvcRevisionsResponse response = new VvcRevisionsResponse(vvcRevisions);

        if( logger.isDebugEnabled() ) {
        	logger.debug( "fetchHistoryFromVVC got these versions from VVC:" );
        	for( VvcRevision vvcRevision : revisions ) {
        		logger.debug( "    Concept: " + vvcRevision.getConceptUrl() + ", revision: " + vvcRevision.getRevisionUrl() );
        	}
        }
		
		return response;        
	}

	
    /**
     * Removes version entries with identical versions and creation times, keeping the first occurrence.
     * The given list is updated in place.
     * 
     * @param versionEntries
     */
    private void removeDuplicateRevisions(List<IVersionHistoryEntry> versionEntries) {
        
        // maintain original order, but remove dupes with same version URL and creation time
        LinkedHashMap<String, IVersionHistoryEntry> versionMap = new LinkedHashMap<String, IVersionHistoryEntry>(); 
        
        for( IVersionHistoryEntry versionEntry : versionEntries ){
        	
            // The key joins version URI and creation time, for example "V1**1700" for version "V1"
            // created at time 1700, so entries differing only in change set still count as
            // duplicates.
            String key = versionEntry.getVersion() + "**" + versionEntry.getCreationTime();
            IVersionHistoryEntry previousVersionEntry = versionMap.get( key );
            // On a duplicate only warnings are logged; the first entry stays in the map and the
            // later one is dropped.
            if( previousVersionEntry != null ){
                logger.warn( "Repeated version entry found:" );
                logger.warn( "    Version: " + versionEntry.getVersion() );
                logger.warn( "    Modified time: " + versionEntry.getCreationTime() );
                if( versionEntry.getChangeSetId().equals( previousVersionEntry.getChangeSetId() ) ) {
                    logger.warn( "    Both entries have this change set ID: " + versionEntry.getChangeSetId() );
                } else {
                    logger.warn( "    Change set ID being kept: " + previousVersionEntry.getChangeSetId() );
                    logger.warn( "    Change set ID being removed: " + versionEntry.getChangeSetId() );
                }
            } else {
            	// no dupe found
                versionMap.put( key, versionEntry );
            }
        }
        
        // The list is rewritten only when something was dropped. It is cleared first, so the
        // surviving entries are not appended after the originals, and the insertion order of the
        // LinkedHashMap keeps the original sequence.
        if( versionMap.size() < versionEntries.size() ) {
            logger.warn( "Done looking for repeated versions. Removing this many repeated entries from version history: " + (versionEntries.size() - versionMap.size()) );
            versionEntries.clear();
            versionEntries.addAll( versionMap.values() );  // update original list to remove dupes; must clear before adding or will have 2X
        } else {
        	// no duplicate removal applied
        	logger.debug( "No duplicate versions found in version history" );
        }
    }
	
	/**
	 * Replaces the VVC versions with a list built from storage: versions that still exist,
	 * optional further revisions, histories of concepts deleted before migration, and histories of
	 * upgraded migrated resources.
	 */
	private void addFurtherRevisions( 
			VvcRevisionsParams params, 
			VvcRevisionsResponse response, 
			List<String> resourcesDeletedBeforeMigration ) {
		
		// merge the storage revision history of each version into the history returned by VVC
		
		boolean includeRevisions = params.getIncludeRevisions();
		
		logger.debug( "addFurtherRevisions() processing revisions next. includeRevisions parameter is: " + includeRevisions );
		
		VvcRevisions vvcVersions = response.getVvcRevisions();
		// These version URLs are the keys fetchRevisions works on, and its existence check may
		// shrink or rewrite this set.
		Set<String> allVersionUrls = vvcVersions.getAllRevisionUrls();
		
		if( includeRevisions ) {
			// Concept URIs of resources deleted before migration are fetched only when revisions
			// are requested, so that processDeletedMigratedResources can find their storage
			// history under the concept URI.
			allVersionUrls.addAll( resourcesDeletedBeforeMigration ); // we'll need to add in resources deleted before migration
		}
		
		logger.debug( "    Fetching basic revision history for these revisions, number of URLs is: " + allVersionUrls.size() );
		
		// The map is keyed by the storage request URI (without any revision query) and holds the
		// fronting-URL revisions returned by RETRIEVE_HISTORY.
		Map<String, List<VvcRevision>> revisionMap = fetchRevisions( params, allVersionUrls );
		
		// step through ALL of the versions once more, keeping those that still exist in storage
		logger.debug( "    Calling processResourcesWithVersionHistories" );
		// Builds the new list from the existing versions; the two steps that follow append to this
		// same list, so it must be created first.
		List<VvcRevision> newRevisions = processResourcesWithVersionHistories(includeRevisions, vvcVersions, revisionMap);
		
		// Add in versionless revisions for resources deleted before 6.0 migration. This will only apply to legacy data.
		// Include all revisions that point to same concept as versionless
		logger.debug( "    Calling processDeletedMigratedResources" );
		processDeletedMigratedResources(resourcesDeletedBeforeMigration, revisionMap, newRevisions);
		
		
		// we have to visit all resources again to generate new revisions for migrated resources that have upgraded
		// when includeRevisions is specified
		if( includeRevisions ) {
			logger.debug( "    Calling processRevisionsForUpgradedVersions" );
			// Runs last because it inspects every entry already in newRevisions and inserts
			// concept revisions relative to their creation times.
			processRevisionsForUpgradedVersions(newRevisions, revisionMap);
		}
		
		// The manifest is updated now that the final revision list is known.
		vvcVersions.setRevisions( newRevisions, true ); // updateManifest=true
	}

	/**
	 * For each non-deleted revision whose JFS resource name contains "**" and whose concept has no
	 * storage history yet, fetches the concept's storage history and inserts the revisions created
	 * before that version.
	 */
	private void processRevisionsForUpgradedVersions(List<VvcRevision> newRevisions,
			Map<String, List<VvcRevision>> revisionMap) {
		IServiceInfoRegistry serviceInfoRegistry = (IServiceInfoRegistry) ServiceManager.getService(this, IServiceInfoRegistry.class);

		List<VvcRevision> revisionsToAdd = Lists.newArrayList();
		for( VvcRevision r : newRevisions ) {
			String revisionUri = r.getRevisionUrl();
			// Deleted markers have no resource mapping to inspect, so they are skipped.
			if( revisionUri.startsWith( "vvc:deleted" ) || revisionUri.equals( "<deleted>" ) ) continue;
			
			IRRSResourceMapping mapping = serviceInfoRegistry.getResourceMapping(revisionUri);
			// The containsKey check keeps each concept from being fetched more than once.
			if( mapping.getJFSResourceName().contains("**") & ! revisionMap.containsKey(r.getConceptUrl())) {
				if( logger.isDebugEnabled() ) {
					logger.debug( "        Found a revisionless version, need to retrieve concept from RETRIEVE_HISTORY:" );
					logger.debug( "            Concept: " + r.getConceptUrl() );
					logger.debug( "            Revision: " + r.getRevisionUrl() );
					logger.debug( "            Time: " + r.getCreationTime() );
				}
				
				// need to find real history info!
				Set<String> urls = Sets.newHashSet();
				urls.add( r.getConceptUrl() );
				Map<String, List<VvcRevision>> conceptRevisionMap = fetchRevisions( params, urls );
				List<VvcRevision> conceptRevisions = conceptRevisionMap.get( r.getConceptUrl() );
				
				// The result is stored even when it is null, so containsKey is true afterwards and
				// a later revision of the same concept does not fetch it again.
				revisionMap.put( r.getConceptUrl(), conceptRevisions );
				if( conceptRevisions == null ) continue;
				
				for( VvcRevision conceptRevision : conceptRevisions ) {
					try {
						// Only concept revisions strictly older than the version are taken; for a
						// version at 12:00, revisions at 11:00 and 11:30 qualify and one at 12:00
						// does not. An unparsable time skips that revision only.
						Date versionDate = DateFormatterUtil.parseTimeXSD( r.getCreationTime() );
						Date revisionDate = DateFormatterUtil.parseTimeXSD( conceptRevision.getCreationTime() );
						
						if( versionDate.after( revisionDate ) ) {
							logger.debug( "        The upgraded version has a later creation time, so adding the concept revision: " + conceptRevision.getCreationTime() );
							// The revision is re-tagged with the concept URL known to this
							// request, because the storage history may report a different one.
							conceptRevision.setConceptUrl( r.getConceptUrl() );
							revisionsToAdd.add( conceptRevision );
						}
					} catch( ParseException ignored ) {
						ignored.printStackTrace();
					}
				}
			}
		}
		
		// A candidate counts as already present when a revision with the same concept URL and the
		// same creation time string is in the list; present ones are not added.
		for( VvcRevision cr : revisionsToAdd ) {
			boolean exists = false;
			for( VvcRevision r : newRevisions ) {
				if( r.getConceptUrl().equals( cr.getConceptUrl() ) && r.getCreationTime().equals( cr.getCreationTime() ) ) {
					exists = true;
					break;
				}
			}
			
			if( !exists ) {
				try {
					// The scan runs on a snapshot, from the end backwards, and the candidate is
					// inserted right after the last entry with a later creation time.
					List<VvcRevision> copy = Lists.newArrayList( newRevisions );
					Date crCreationTime = DateFormatterUtil.parseTimeXSD( cr.getCreationTime() );
					for( int index = copy.size() - 1; index >= 0; index-- ) {
						VvcRevision revision = copy.get( index );
						Date revCreationTime = DateFormatterUtil.parseTimeXSD( revision.getCreationTime() );
						if( revCreationTime.after( crCreationTime ) ) {
							// add after revision
							newRevisions.add( index + 1, cr );
							break;
						}
					}
				} catch( ParseException parseEx ) {
					parseEx.printStackTrace();
				}
			}
		}
	}

	/**
	 * Appends the storage revisions fetched under each concept that was deleted before migration,
	 * after re-tagging them with that concept URI.
	 */
	private void processDeletedMigratedResources(
			List<String> resourcesDeletedBeforeMigration,
			Map<String, List<VvcRevision>> revisionMap,
			List<VvcRevision> newRevisions) {
		for( String conceptUri : resourcesDeletedBeforeMigration ) {
			List<VvcRevision> revisions = revisionMap.get( conceptUri );
			// Concepts with no fetched history, or an empty one, contribute nothing.
			if( revisions != null && revisions.size() > 0 ) {
				for( VvcRevision r : revisions ) {
					if( logger.isDebugEnabled() ) {
						logger.debug( "        Adding an additional versionless revision to history, retrieved from RETRIEVE_HISTORY:" );
						logger.debug( "            Revision: " + r.getRevisionUrl() );
						logger.debug( "            Time: " + r.getCreationTime() );
						logger.debug( "            Creator: " + r.getCreatorName() );
					}
					
					r.setConceptUrl( conceptUri );
				}
				newRevisions.addAll( revisions );
			}
		}
	}

	// visit all versions again, keeping those that still exist in storage and, when includeRevisions was
	// specified, adding their further revisions
	private List<VvcRevision> processResourcesWithVersionHistories(boolean includeRevisions, VvcRevisions vvcVersions, Map<String, List<VvcRevision>> revisionMap) {
		// The result starts empty. Versions are copied in only when they still exist in storage,
		// or when they are deleted markers whose predecessor does.
		List<VvcRevision> newRevisions = new ArrayList<VvcRevision>();
		for( VvcRevision version : vvcVersions.getRevisions() ) {
			if( logger.isDebugEnabled() ){
				logger.debug( "        Processing revisions for version: " );
				logger.debug( "            Version's concept: " + version.getConceptUrl() );
				logger.debug( "            Version's revision: " + version.getRevisionUrl() );
				logger.debug( "            Version's creator: " + version.getCreatorName() );
				logger.debug( "            Version's mapping time: " + version.getCreationTime() );
			}
			
			String revisionUri = version.getRevisionUrl();
			
			List<VvcRevision> revisions = revisionMap.get( revisionUri );
			// Deleted markers have no storage entry of their own, so they are kept only when their
			// predecessor belongs to the same concept and has a storage history in revisionMap.
			if( revisionUri.startsWith( "vvc:deleted" ) || revisionUri.equals( "<deleted>" ) ) {
				boolean predecessorExistsInStorage = false;
				VvcRevision predecessor = version.getPredecessor();
				if( predecessor != null ) {
					if( logger.isDebugEnabled() ) {
						logger.debug( "        Predecessor for " + revisionUri + " is " + predecessor.getRevisionUrl() + ", concept is " + predecessor.getConceptUrl() );
					}
					
					// only a predecessor of the same concept is considered
					if( version.getConceptUrl().equals( predecessor.getConceptUrl() ) ) {
						List<VvcRevision> predecessorRevisions = revisionMap.get( predecessor.getRevisionUrl() );
						// A null map entry means either that the predecessor was never fetched or
						// that its retrieve returned NotFound; either way the marker is dropped.
						predecessorExistsInStorage = predecessorRevisions != null;
						if( logger.isDebugEnabled() ) {
							logger.debug( "            predecessorExistsInStorage = " + predecessorExistsInStorage );
						}
					}
				} else {
					if( logger.isDebugEnabled() ) {
						logger.debug( "        No Predecessor for " + revisionUri );
					}
				}
				if( predecessorExistsInStorage ) {
					newRevisions.add( version );
					if( logger.isDebugEnabled() ) {
						logger.debug( "        Including this DELETED MARKER version: " + revisionUri );
					}
				} else {
					if( logger.isDebugEnabled() ) {
						logger.debug( "        Excluding this DELETED MARKER version because its version was deleted from storage: " + revisionUri );
					}
				}
			} else if( revisions != null ) {
				// the version still exists in storage
				newRevisions.add( version );
				if( logger.isDebugEnabled() ) {
					logger.debug( "        Including this version: " + revisionUri );
				}
			} else {
				// skip this version
				if( logger.isDebugEnabled() ) {
					logger.debug( "        Excluding this version because it was deleted from storage: " + revisionUri );
				}
			}

			// this part applies to all versions that have a revision history in storage
			if( revisions != null && revisions.size() > 0 ){
				VvcRevision revision0 = revisions.get( 0 );
				
				if( logger.isDebugEnabled() ) {
					logger.debug( "            Overriding version's revision with: " + revision0.getRevisionUrl() );
				}
				
				// The first storage revision supplies the fronting revision URL, which has the
				// form resource URL plus "?revision=" plus the revision.
				version.setRevisionUrl( revision0.getRevisionUrl() );
				
				int numRevisions = revisions.size();
				// The time override is considered only when storage holds more than one revision.
				// For example, a version time of 10:00 against a first revision at 10:05 makes the
				// version show 10:05.
				if( numRevisions > 1 ) {
					try {
						Date versionDate = DateFormatterUtil.parseTimeXSD( version.getCreationTime() );
						Date revisionDate = DateFormatterUtil.parseTimeXSD( revision0.getCreationTime() );

						if( revisionDate.after( versionDate ) ) {
							if( logger.isDebugEnabled() ) {
								logger.debug( "            The version's revision has a later creation time, so overriding the version's time with the revision's: " + revision0.getCreationTime() + ", user: " + revision0.getCreatorName() );
							}
							version.setCreationTime( revision0.getCreationTime() );
						}
					} catch ( ParseException ignored ) {
						ignored.printStackTrace();
					}
				}

				
				if( includeRevisions ) {
					// append the further revisions so that we get the whole history set;
					// by this time, we have not yet sorted newRevisions
					if( numRevisions > 1 ) {
						// subList is a view of the fetched list, so the edits below change the
						// same objects that stay in revisionMap.
						List<VvcRevision> revisionsToAdd = revisions.subList( 1, numRevisions );
						for( VvcRevision r : revisionsToAdd ) {
							if( logger.isDebugEnabled() ) {
								logger.debug( "            Adding an additional revision to history, retrieved from RETRIEVE_HISTORY:" );
								logger.debug( "                Revision: " + r.getRevisionUrl() );
								logger.debug( "                Time: " + r.getCreationTime() );
								logger.debug( "                Creator: " + r.getCreatorName() );
							}
							
							// the concept URI that we know about might differ from what local versioning knows about
							r.setConceptUrl( version.getConceptUrl() );
							
							// need to get state variables for display:
							r.setChangeSetTitle( version.getChangeSetTitle() );
							// Change set title, URL and state are copied from the version, so
							// further revisions show the same change set as their version.
							r.setChangeSetUrl( version.getChangeSetUrl() );
							r.setState( version.getState() );
						}
						newRevisions.addAll( revisionsToAdd );
					}
				}
			}
		}
		return newRevisions;
	}

	/**
	 * Checks which URLs still exist, runs one bulk RETRIEVE_HISTORY over the survivors, and
	 * returns their revision lists keyed by the request URI.
	 */
	private Map<String, List<VvcRevision>> fetchRevisions(RestParams params, Set<String> urls) {
		Map<String, List<VvcRevision>> resultMap = new HashMap<String, List<VvcRevision>>();
		
		logger.debug( "        fetchRevisions about to call checkVersionsReallyExist:" );
		
		// This call mutates urls: deleted markers, unmapped URLs and missing or review-comment
		// resources are removed before any history is requested.
		checkVersionsReallyExist(urls);
		
		logger.debug( "        fetchRevisions about to enter loop to create bulk RETRIEVE_HISTORY request, URL count is " + urls.size() );
		
		List<IServiceRequest> bulkRequests = new ArrayList<IServiceRequest>();
		for( String url : urls ){
			if( url.startsWith( "vvc:deleted" ) || url.equals( "<deleted>" ) ) continue;
			
			StorageParams storageParams = (StorageParams) params.init(new StorageParams());
			// A revision URL is reduced to its resource URL, so ".../A?revision=3" requests
			// history for ".../A".
			if (url.contains("revision=")) url = url.substring(0, url.indexOf("?"));
			IServiceRequest isr = IStorageService.RETRIEVE_HISTORY.create( storageParams.setURI( url ) );
			bulkRequests.add( isr );
		}
		
		logger.debug( "        fetchRevisions about to execute bulk RETRIEVE_HISTORY request" );
		
		IServiceInfoRegistry serviceInfoRegistry = (IServiceInfoRegistry)ServiceManager.getService( this, IServiceInfoRegistry.class );
		IConfig config = (IConfig)ServiceManager.getService(this, IConfig.class);
		// Only the scheme-and-host part of the JFS server URL is kept, because the parsed revision
		// URLs are relative to the server.
		String serverUrl = URIUtil.parse( config.getJFSServerURL() ).toServer();
		
		// All history requests go out in one bulk call; each exchange pairs a request with its
		// response.
		List<IServiceExchange> exchanges = CoreServices.bulk( params, bulkRequests );
		
		logger.debug( "        fetchRevisions about to process bulk RETRIEVE_HISTORY response:" );
		
		VvcRevisionsAtomFeedParser parser = new VvcRevisionsAtomFeedParser();
		for( IServiceExchange exchange : exchanges ){
			
			InputStream inputStream = null;
			try {
				IServiceResponse jfsGetResponse = exchange.getResponse();
				// A NotFoundException from the response means the resource is gone, so that URL
				// gets no map entry and later steps treat it as deleted from storage.
				inputStream =(InputStream) jfsGetResponse.getAdapter( InputStream.class );
			} catch (NotFoundException e) {
				// the resource no longer exists, skip it
				continue;
			}
			
			VvcRevisionResults results = parser.parse( inputStream );
			if( results != null && results.getResults() != null ){
				for( VvcRevision r : results.getResults() ) {
					// Each relative JFS revision URL is made absolute, then mapped to its fronting
					// resource URL with the revision number as a query parameter.
					String revisionUrl = serverUrl + r.getRevisionUrl(); // convert to full JFS URL
					// now convert the JFS URL to a fronting URL
					IRRSResourceMapping mapping = serviceInfoRegistry.getResourceMapping(revisionUrl.toString());
					String frontingRevisionUrl = mapping.getRRSFrontingResourceUrl() + "?revision=" + mapping.getRevision();
					
					r.setRevisionUrl( frontingRevisionUrl );
				}
				StorageParams reqParams = (StorageParams)exchange.getRequest().getParameters();
				// The map key is the URI that was requested, not the one in the results, so
				// callers look entries up by the URLs they passed in.
				String url = reqParams.getURI();
				resultMap.put( url, results.getResults() );
				logger.debug( "            fetchRevisions processed RETRIEVE_HISTORY for: " + url + ", num results = " + results.getResults().size() );
			}
		}
		
		logger.debug( "        fetchRevisions complete" );
		
		return resultMap;
	}

	/**
	 * Removes any URLs from the passed in parameter if the corresponding resource does not actually exist in JFS,
	 * or if it is a review comment in a project with configuration management enabled. DELETED markers and URLs
	 * without a resource mapping are removed as well; URLs with a revision are replaced by the URL of their resource.
	 * The existence checks are done with bulk retrieve requests.
	 * 
	 * @param urls The list of URLs that appeared to exist according to VVC.  This list will be modified to include only URLs that actually exist.
	 */
	private void checkVersionsReallyExist(Set<String> urls) {
        
        // Collects URLs to drop after the loop, since urls is being iterated.
        Set<String> permanentlyDeleted = new HashSet<String>(); 
        // Resource URLs derived from revision URLs are added back to urls after the removal.
        Set<String> addedBack = new HashSet<String>(); 
        
        com.ibm.team.jfs.sdk.storage.IStorageService storageService = (com.ibm.team.jfs.sdk.storage.IStorageService)ServiceManager.getService( this, com.ibm.team.jfs.sdk.storage.IStorageService.class );
        IServiceInfoRegistry registry = (IServiceInfoRegistry)ServiceManager.getService( this, IServiceInfoRegistry.class );
        
        StorageOptions retrieveOptions = StorageOptions.DEFAULT;
        // Fetching the last revision gives each retrieved resource its current content and length,
        // which the check below relies on.
        retrieveOptions = retrieveOptions.and( StorageOptions.fetchLastRevision() );
        
        // build resourceInfos to be examined with 1 or more bulk requests in a loop
        List<ResourceInfo> resourceInfos = new ArrayList<ResourceInfo>();
        for( String url : urls ) {
        	logger.debug( "            checkVersionsReallyExist processing: " + url );
        	if( url.startsWith( "vvc:deleted" ) || url.equals( "<deleted>" ) ) {
        		logger.debug( "                Removing this version from lookup of revision history because it is a DELETED marker: " + url );
        		permanentlyDeleted.add( url );
        		continue;
        	}

        	// A URL carrying a revision query is checked through its resource URL; for
        	// ".../A?revision=3" the resource ".../A" is looked up.
        	if( url.contains( "revision=" ) ){
        		// look up the resource itself instead of the revision
        		permanentlyDeleted.remove(url);
        		url = url.substring( 0, url.indexOf( "?" ));
        		addedBack.add( url );
        	}
    		
        	// the Storage Service is expected to return an IResource with an empty content length
        	// when the resource does not exist in JFS
        	IRRSResourceMapping mapping = registry.getResourceMapping( url );
        	
        	// With no mapping there is no storage area or resource name to retrieve, so the URL is
        	// dropped without a storage call.
        	if (mapping == null){
        		logger.debug( "                Removing this version from history because it is not a valid URL: " + url );
        		permanentlyDeleted.add(url);
        		continue;
        	}
        	
        	String storageAreaName = mapping.getJFSNamespace();
        	String resourceName = mapping.getJFSResourceName();
        	ResourceInfo info = new ResourceInfo( storageAreaName, resourceName, retrieveOptions );
        	resourceInfos.add( info );			
        }

        // Removal happens before the resource URLs are added back, so a re-added URL stays in the
        // set even if it was also marked for removal.
        urls.removeAll( permanentlyDeleted );
        urls.addAll(addedBack);

        // Retrieves run in slices of at most 1000; for 2500 resources the ranges are 0-1000,
        // 1000-2000 and 2000-2500.
        int bulkSize = 1000;
        int currentIndex = 0;
        int totalRequests = resourceInfos.size();
        // Review comments are filtered out only when the request's project has configuration
        // management enabled.
        boolean isCMEnabled = ProjectAreaService.isCMEnabled( params.getProjectContext() );
        
        // The handler shares the urls set, so a resource whose retrieve fails is removed from that
        // set directly.
        StorageOptions retrieveOptionsWithHandler = StorageOptions.DEFAULT.and(
        		StorageOptions.handleExceptions( new RetrieveExceptionHandler( urls ) ) );
		retrieveOptionsWithHandler = retrieveOptionsWithHandler.and( StorageOptions.fetchLastRevision() );

        logger.debug( "            Total needed for bulk requests (IStorageService.bulkRetrieveResources): " + totalRequests );        
        
        String commentsStorageName = RRCConstants.Service.Comments.getStorageName();
        while( currentIndex < totalRequests ) {
        	
        	int lastIndex = currentIndex + bulkSize;
        	if( lastIndex > totalRequests ) lastIndex = totalRequests;
        	if( logger.isDebugEnabled() ) logger.debug( "                About to issue bulk retrieve (IStorageService.bulkRetrieveResources) for index range " + currentIndex + " - " + lastIndex );
        	List<ResourceInfo> subset = resourceInfos.subList( currentIndex, lastIndex );
        	
        	// remove URLs passed into this method if the corresponding resource does not
        	// exist in JFS or if the resource is a review comment
        	try {
        		List<IResource> results = storageService.bulkRetrieveResources( subset, retrieveOptionsWithHandler );
        	
	        	for (IResource result : results) {
	                
	        		String storageAreaName = result.getStorageAreaName();
	        		// A content length of zero or less is treated as a resource that no longer
	        		// exists in storage.
	        		boolean isContentEmpty = (result.getContentLength()<=0);
	        		
	                // NOTE: only the front-end URL of a review comment is removed here.
	                // TODO: try to remove all the potential back-end concepts for this review comment
                    boolean isCmEnabledReviewComment = false;

                    // Comment content is read and parsed only for non-empty resources in the
                    // comments storage area of a CM-enabled project, which avoids reading other
                    // resources.
                    if( (!isContentEmpty) && isCMEnabled && commentsStorageName.equals( storageAreaName ) ){
	                    try {
                            String commentContent = StreamUtil.readStream( result.getContent(), CharSet.Utf8.getJavaCanonicalForm() );
                            isCmEnabledReviewComment = CommentsHelper.commentIsForReview( commentContent );
                        } catch( Exception e ) {
                            Throwables.propagate( e );
                        }
                    }
                    // A resource that has content and is not a review comment stays in urls.
                    if( (!isContentEmpty) && (!isCmEnabledReviewComment) ) {
                    	// res file exists
                    	continue;
                    }
                    
                    String resourceName = result.getName();
	        		// The fronting URL is rebuilt from the service's fronting URL and the resource
	        		// name; an unknown storage area cannot be mapped back, so it is logged and
	        		// left in urls.
	        		RRCConstants.Service sa = RRCConstants.Service.forStorageName( storageAreaName );
	        		if(sa != null){
	                		String url = sa.getFrontingUrl();
	                		url = url + "/" + resourceName;
	                		urls.remove(url);
	                		if(isContentEmpty){
	                			logger.debug( "            Removing this version from history because it no longer exists in storage: " + url );
	                		}else if( isCmEnabledReviewComment ) {
	                			logger.debug( "            Removing this version from history because it is a review comment: " + url );
	                		}
	        		}else{
	        			logger.error( "            Got invalid storage area and resource names: " + storageAreaName + ", " + resourceName );
	        		}
	        	}
        	} catch( JfsException ignored ) {
        		// A JfsException from one slice is printed and that slice is skipped; later slices
        		// are still processed.
        		ignored.printStackTrace();
        	}

        	currentIndex += bulkSize;
        }
        
	}

    /**
     * Exception handler for bulk retrieves that removes the fronting URL of each failed resource
     * from the shared URL set.
     */
    public static class RetrieveExceptionHandler extends ExceptionHandler {

    	/**
    	 * The same set that checkVersionsReallyExist filters; removals here are visible to the
    	 * caller.
    	 */
    	public Set<String> urls;

    	public RetrieveExceptionHandler( Set<String> urls ) {
    		this.urls = urls;
    	}

		@Override
		public void handleException( JfsException e, ResourceInfo resourceInfo )
				throws JfsException {
			// Both handler variants remove the URL and do not rethrow.
			removeIt( resourceInfo );
		}
		
		@Override
		public void handleException( JfsRuntimeException e, ResourceInfo resourceInfo ) throws JfsRuntimeException {
			removeIt( resourceInfo );
		}
		
        /**
         * Rebuilds the fronting URL from the storage area and resource name, just as the bulk loop
         * does, so both paths remove the same form of URL.
         */
        private void removeIt( ResourceInfo resourceInfo ) {
    		String storageAreaName = resourceInfo.getStorageAreaName();
    		String resourceName = resourceInfo.getResourceName();
    		RRCConstants.Service sa = RRCConstants.Service.forStorageName( storageAreaName );
    		
    		if(sa != null){
            		String url = sa.getFrontingUrl();
            		url = url + "/" + resourceName;
            		urls.remove(url);
            		logger.debug( "Removing this version from history because it no longer exists in storage: " + url );
    		}else{
    			logger.error( "Got invalid storage area and resource names: " + storageAreaName + ", " + resourceName );
    		}
		}

    }

	/**
	 * Splits the concept parameter on commas without trimming, so spaces after commas stay in the
	 * URIs; String.split drops trailing empty pieces, so "a,b," yields two URIs.
	 */
	private List<String> getRequestedConceptUris( VvcRevisionsParams params ) {
		String conceptUris = params.getConceptUri();
		// A missing concept parameter is rejected as a bad request before any service call is
		// made.
		if( conceptUris == null ) {
			throw RRSException.newBadRequestException( "Concept URIs must be supplied" );
		} 
		
		List<String> l = new ArrayList<String>();
		for( String uri : conceptUris.split( "," ) ) {
			l.add( uri );
			logger.debug( "getRequestedConceptUris adding concept to total concepts to process: " + uri );
		}
		return l;
	}
}
