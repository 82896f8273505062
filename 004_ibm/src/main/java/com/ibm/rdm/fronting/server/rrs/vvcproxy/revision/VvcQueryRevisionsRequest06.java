package com.ibm.rdm.fronting.server.rrs.vvcproxy.revision;

import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.RMThrowables;
import com.ibm.rdm.fronting.server.common.ServiceManager;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.history.Neighbor;
import com.ibm.rdm.fronting.server.common.history.VvcRevision;
import com.ibm.rdm.fronting.server.common.history.VvcRevision06;
import com.ibm.rdm.fronting.server.common.history.VvcRevisions;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.uri.Decoration;
import com.ibm.rdm.fronting.server.services.uri.IModelItemHandleToUriConverter;
import com.ibm.rdm.fronting.server.services.uri.UriDecorator;
import com.ibm.rdm.fronting.server.services.vvc.IJAFConfigurationManagementService;
import com.ibm.rdm.fronting.server.services.vvc.VersionHistoryEntry06;
import com.ibm.rdm.fronting.server.services.vvc.VvcRevisionsParams;
import com.ibm.rdm.fronting.server.services.vvc.VvcRevisionsResponse;
import com.ibm.rdm.fronting.server.util.Jaf06Util;
import com.ibm.rdm.monitoring.counter.ICounter;
import com.ibm.rdm.monitoring.counter.TimeCounter;
import com.ibm.rdm.service.provider.IModelItemHandle;
import com.ibm.team.jfs.app.http.util.DateFormatterUtil;
import com.ibm.team.repository.common.IConfigurationAwareItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.cm.IConfigurationAwareItemChange;
import com.ibm.team.repository.service.vvc.ChangeSetInfo;
import com.ibm.team.repository.service.vvc.IChangeSetService;
import com.ibm.team.repository.service.vvc.IVersionHistoryEntry;
import com.ibm.team.repository.service.vvc.model.IChangeSet;
import com.ibm.team.repository.service.vvc.model.IChangeSetHandle;
import com.ibm.team.repository.service.vvc.model.IConfigurationHandle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.osgi.util.NLS;

public class VvcQueryRevisionsRequest06 extends VvcQueryRevisionsRequestBase {

    
    private static final long serialVersionUID = 632153638341559112L;
    
    private final IContributorService contributorService = (IContributorService)ServiceManager.getService(this,IContributorService.class);
    private final IJAFConfigurationManagementService jafCMService = (IJAFConfigurationManagementService)ServiceManager.getService(this,IJAFConfigurationManagementService.class);
    private final IModelItemHandleToUriConverter uriConverterService = (IModelItemHandleToUriConverter)ServiceManager.getService(this,IModelItemHandleToUriConverter.class);
    private final IChangeSetService changeSetService = (IChangeSetService)ServiceManager.getService(this,IChangeSetService.class);
    private final IRepositoryItemService itemService = (IRepositoryItemService)ServiceManager.getService(this, IRepositoryItemService.class);
    
    // Used by the VVC performance counters
    private static final String COUNTER_GROUP = "auditHistory";
    private static final String COUNTER_NAME = VvcQueryRevisionsRequest06.class.getSimpleName();
    
    public VvcQueryRevisionsRequest06(VvcRevisionsParams revisionParams) {
        super(revisionParams);
    }

    
    @Override
    protected boolean hasRequestSequence() {
        // Without sequences the base class handles the request as a single, unsequenced call.
        return false; // There are no sequences for this version
    }

    
    @Override
    protected IServiceResponse executeServiceRequest() {
        TimeCounter counter = createAuditHistoryCounter(
                "top", RRSNLS.getNLS(ServerMessages.class).auditHistoryGenerateHistoryCounterDescription);
        IServiceResponse response = null;
        
        // The list always holds at least one element because String.split never returns an empty
        // array, so get(0) cannot fail here; with several URIs only the first labels the timer
        // run.
        String concepts = getRequestedConceptUris(getParameters()).get(0);  // Since there are 0 or more, just pick the first one
        
        try (TimeCounter.Run topRun = counter.start(concepts))
        {
            response = generateHistory(getParameters());
        }
        catch ( Exception ex)
        {
            // Checked exceptions from generateHistory are rethrown unchecked; the counter run is
            // closed by try-with-resources before the exception leaves.
            throw RMThrowables.propagate(ex);
        }
        return response;
    }

    
    private TimeCounter createAuditHistoryCounter(String series, String desc) {
        // Create a counter that can be used to measure performance.
        // Remember to close the counter's timer run!
        return counterService.createCounter(COUNTER_GROUP, TimeCounter.class, COUNTER_NAME, series, desc, ICounter.Unit.Time);
    }
    
    
    /**
     * Generate the history Look up what the request wants and get that data as
     * efficiently as possible
     * 
     * @param params
     *            - The parameters for the request
     * @return The result of the history query
     * @throws Exception
     */
    private VvcRevisionsResponse generateHistory(VvcRevisionsParams params) throws Exception
    {
        List<VvcRevision> revisions = new ArrayList<>();
        List<String> requestedConceptUris = getRequestedConceptUris(params);
        Set<String> expandedConceptUris = new HashSet<String>(requestedConceptUris); // Start with just the requested concepts
        
        logger.debug("generateHistory: Entered");

        // If requested, add neighbors' URIs to the concept list
        Map<String,Neighbor> realizedNeighbors = null;
        
        if (params.getIncludeNeighbors()) {
            
            // Use performance counters!
            TimeCounter counter = createAuditHistoryCounter(
                    "neighbors", RRSNLS.getNLS(ServerMessages.class).auditHistoryFetchNeighborsCounterDescription);
            String comment = NLS.bind(RRSNLS.getNLS(ServerMessages.class).auditHistoryCountComment, requestedConceptUris.size());
            try (TimeCounter.Run run = counter.start(comment)) {
                realizedNeighbors = fetchNeighboringConcepts(requestedConceptUris, params);
                if (realizedNeighbors != null) {
                    // Neighbor concepts are added to the same set as requested ones, so a neighbor
                    // that is also requested is queried only once.
                    expandedConceptUris.addAll(realizedNeighbors.keySet());
                }
            }
            
        }

        String configurationUri = params.getConfigurationUri(); 
        
        if (logger.isDebugEnabled()) {
            logger.debug("generateHistory: Configuration for getItemHistory: " + configurationUri + ", about to iterate this many concepts: " + expandedConceptUris.size());
        }
        
        // Separate the editable resources from the review comments. If there are review comments then we need to go straight to JFS for them.
        List<VvcRevision> revisionsList;
        Map<String,List<VvcRevision>> revisionsMapReviewComments = null;
        HashMap<UUID, HashMap<UUID, ItemInfo>> changeSetsMap = new HashMap<>();
        
        // Fetch the IConfigurationHandles object
        List<IConfigurationHandle> configurationHandleList = jafCMService.getConfigurationHandles(new String[]{configurationUri}, true);
        
        // Now fetch the history.
        TimeCounter counter = createAuditHistoryCounter(
                "versions", RRSNLS.getNLS(ServerMessages.class).auditHistoryVersionHistoryCounterDescription);
        String comment = NLS.bind(RRSNLS.getNLS(ServerMessages.class).auditHistoryCountComment, expandedConceptUris.size());
        try (TimeCounter.Run run = counter.start(comment)) {
            for (String conceptUri : expandedConceptUris) {
                if (logger.isDebugEnabled()) {
                    logger.debug("    Getting history for concept URI: " + conceptUri);
                }
    
                // TODO: Check if it is even possible for the source to be in versioned storage rather than just URI, and if so, find that case
                if (RRCConstants.Service.Comments.isFrontingUrl(conceptUri)) {
                    //convert to id
                    int conceptUriSlugIndex = conceptUri.lastIndexOf("/");
                    String conceptUriSlug = conceptUri.substring(conceptUriSlugIndex + 1);
                    Optional<Decoration> decoration = UriDecorator.getDecoration(conceptUriSlug);
                    // Only a comments URL with no decoration on its last path segment is treated
                    // as a review comment; a decorated slug falls through to the versioned lookup
                    // below.
                    if (!decoration.isPresent()) {
                        // A review comment is not a UCM/versioned resource hence go straight to JFS
                        
                        logger.debug("Working with a review comment, will retrieve information from JFS mode: " + conceptUri);
                        VvcQueryRevisionsRequestJAF vvcJAF = new VvcQueryRevisionsRequestJAF(params);
                        revisionsList = vvcJAF.fetchRevisionsReviewComments(params, conceptUri);
                        
                        // Save the reviews for later, the neighbors are added to the revisions afterwards.
                        if (revisionsMapReviewComments == null) {
                            // Sized for the worst case where every expanded concept is a review
                            // comment.
                            revisionsMapReviewComments = new HashMap<>(expandedConceptUris.size());  // A guess on how many review comments we'll have
                        }
                        revisionsMapReviewComments.put(conceptUri, revisionsList);
                        continue;
                    }
                }
                
                List<IVersionHistoryEntry> entries;
                try {
                    // Any failure for one concept is logged and that concept is skipped, so a
                    // partial history is returned instead of an error.
                    entries = jafCMService.getVersionHistoryInConfigurations(configurationHandleList, conceptUri);
                } catch (Exception ex) {
                    logger.warn("Could not get history of this resource in the configuration: " + conceptUri, ex);
                    continue;  // Total failure. Move on to the next resource.
                }
                
                if (logger.isDebugEnabled()) {
                    logger.debug("    About to iterate this many IVersionHistoryEntry entries: " + entries.size());
                }
                // Go through the results and add the interesting pieces of info to the history
                for ( IVersionHistoryEntry iEntry : entries )
                {
                    updateRevisionsList(revisions, changeSetsMap, iEntry, conceptUri);
                }
                if (logger.isDebugEnabled()) {
                    logger.debug("    Done iterating this many IVersionHistoryEntry entries: " + entries.size() + ", revisions so far: " + revisions.size());
                }
            }
            
            if (logger.isDebugEnabled()) {
                logger.debug("generateHistory: Done iterating concepts, total revision found so far: " + revisions.size());
            }
        }
        
    	if ( params.getIncludeRevisions() )
        {
            // Use performance counters!
            counter = createAuditHistoryCounter(
                    "interimStates", RRSNLS.getNLS(ServerMessages.class).auditHistoryInterimStatesCounterDescription);
            comment = NLS.bind(RRSNLS.getNLS(ServerMessages.class).auditHistoryCountsComment, revisions.size(), changeSetsMap.size());
            try (TimeCounter.Run run = counter.start(comment)) {
            	
                if (logger.isDebugEnabled()) {
                    logger.debug("generateHistory: About to find interim states. revisions = " + revisions.size() + ", change sets = " + changeSetsMap.size());
                }
                getInterimStates(revisions, changeSetsMap);
                
                if (logger.isDebugEnabled()) {
                    logger.debug("generateHistory: Done finding interim states, new revision count = " + revisions.size());
                }
            }
            
            // Clearing this only drops the reference; it is not read again below.
            changeSetsMap = null;  // All done with this
        }
        
        
        // Now add the neighbor info to the revisions that match.
        setNeighborToRevision(realizedNeighbors, revisions);
        
        // Sort the revisions by date, latest to oldest
        logger.debug("generateHistory: about to call sort");
        // Sorting happens before review comments are appended, so review comments always follow
        // the versioned revisions and are not ordered by date among them, nor given predecessor
        // links by this sort.
        sort(revisions);
        logger.debug("generateHistory: called sort");
        
        // Now add the reviews to the result list, with their neighbor info.
        if (revisionsMapReviewComments != null) {
            logger.debug("generateHistory: about to call setNeighborToRevision on review comments");
            for (List<VvcRevision> vvcRevisions : revisionsMapReviewComments.values()) {
                setNeighborToRevision(realizedNeighbors, vvcRevisions);
                // Review comments are appended per concept in HashMap order, so their grouping
                // order between concepts is not fixed.
                revisions.addAll(vvcRevisions);
            }
            logger.debug("generateHistory: called setNeighborToRevision on review comments");
        }

        // Create the returned object
        VvcRevisions vvcRevisions = new VvcRevisions();
        // TODO: disableLatest is hard coded for now. If vvcRevisions become relevant, then this must be reviewed.
        vvcRevisions.setRevisions(revisions, true);
        // Return the requested concept URIs together with their neighbors
        vvcRevisions.setConceptUrls(expandedConceptUris);

        VvcRevisionsResponse response = new VvcRevisionsResponse(vvcRevisions);
        
        logger.debug("generateHistory: method exiting");
        return response;
        
    }


    private void updateRevisionsList(List<VvcRevision> revisions, HashMap<UUID, HashMap<UUID, ItemInfo>> changeSetsMap,
            IVersionHistoryEntry iEntry, String conceptUri) throws TeamRepositoryException {
        VersionHistoryEntry06 entry = (VersionHistoryEntry06)iEntry;
        VvcRevision06 revisionToAdd = new VvcRevision06();
        
        revisionToAdd.setConceptUrl(conceptUri);
        
        String versionUri = entry.getVersion();
        
        revisionToAdd.setRevisionUrl(versionUri);
        
        if (logger.isDebugEnabled()) {
            logger.debug("        Processing revision entry from CM configuration with revision URI: " + versionUri);
        }
        
        // TODO: Do these really want the OSLC or service URI?
        // Carry along the data we'll need to map the change sets to the appropriate resources when we are computing the interim states 
        revisionToAdd.setItemId(entry.getItemId());
        revisionToAdd.setStateId(entry.getStateId());
        
        revisionToAdd.setCreationTime(DateFormatterUtil.formatTimeXSD(entry.getCreationTime()));
        // The numeric timestamp is kept next to the formatted string so the sort compares longs
        // instead of parsing dates.
        revisionToAdd.setTimestamp(entry.getCreationTime().getTime());

        // A missing creator is logged but does not stop the revision; its creator name is left
        // unset.
        if (Strings.isNullOrEmpty(entry.getCreator())) {
            logger.error("Could not retrieve user info for revision: " + versionUri);
        } else {
            String modifiedByUri = contributorService.getURIForUserId(entry.getCreator());
            revisionToAdd.setCreatorName(modifiedByUri);
        }
        
        ChangeSetInfo csInfo = entry.getChangeSetInfo();
        if (csInfo != null)
        {
            if (logger.isDebugEnabled()) {
                logger.debug("            Changeset URI is: " + csInfo.getChangeSetId());
            }
            revisionToAdd.setChangeSetTitle(csInfo.getChangeSetName());
            revisionToAdd.setChangeSetUrl(csInfo.getChangeSetId());
        }
        else
        {
        	// States are required to have non-null changeSet ids.
        	String msg = "Found revision in history that has no changeSet. All revisions should be in a changeSet. (Audit history presented to the user will be missing changeSet info.) Revision = " + versionUri;
            IllegalStateException ex = new IllegalStateException(msg);
            logger.error(msg);
            throw ex;
        }

        logRevisionToAdd(revisionToAdd);
        
        revisions.add(revisionToAdd);

        // Only committed change sets feed the interim-state map; a revision from an uncommitted
        // change set is still listed but gets no interim states.
        if (params.getIncludeRevisions() && csInfo != null && csInfo.getState().equals(ChangeSetInfo.State.committed))
        {
            // The early return and falling off the end do the same thing; the revision has already
            // been added either way, so a missing originating change set only loses interim
            // states.
            if (!updateChangeSetsMap(changeSetsMap, entry, conceptUri)) {
            	return;
            }
        }
    }


	private boolean updateChangeSetsMap(HashMap<UUID, HashMap<UUID, ItemInfo>> changeSetsMap,
			VersionHistoryEntry06 entry, String conceptUri) throws TeamRepositoryException {

		IConfigurationAwareItemHandle headStateHandle =  entry.getStateHandle();

	    Optional<IChangeSetHandle> changeSetHandle = jafCMService.getOriginatingChangeSetForState(headStateHandle);
		
		if (!changeSetHandle.isPresent()) {
			String msg = "Original change set not found (audit history presented to the user will be missing changeSet info) for the head state id: " + headStateHandle.getStateId();
			logger.error(msg);
			return false;
		}

		UUID originatingChangeSetItemId = changeSetHandle.get().getItemId();
		// The item is registered under its originating change set and under every change set it
		// was merged from, so interim states from each of those sets are found.
		updateChangeSetsMap2(changeSetsMap, entry, conceptUri, originatingChangeSetItemId);

		// getChangeSetInfo() is known to be non-null here because updateRevisionsList throws
		// before calling this when it is null.
		List mergedFromList = entry.getChangeSetInfo().getMergedFrom();

		if (mergedFromList != null) {
			for (Object mergedFromInfo : mergedFromList) {
				if (mergedFromInfo instanceof IChangeSetHandle) {
					IChangeSetHandle mergedFromHandle = (IChangeSetHandle) mergedFromInfo;
					UUID mergedFromItemId = mergedFromHandle.getItemId();

					updateChangeSetsMap2(changeSetsMap, entry, conceptUri, mergedFromItemId);
				}
				else {
					logger.warn("Found unexpected class type from ChangeSetInfo.getMergedFrom(): " + mergedFromInfo);
				}
			}
		}
		return true;
	}


	/**
	 * Builds the two-level map change set id -> item id -> ItemInfo, creating missing levels on
	 * demand; repeated state ids collapse because ItemInfo keeps a set.
	 */
	private void updateChangeSetsMap2(HashMap<UUID, HashMap<UUID, ItemInfo>> changeSetsMap, VersionHistoryEntry06 entry,
			String conceptUri, UUID changeSetId) {
		HashMap<UUID,ItemInfo> csEntry = changeSetsMap.get(changeSetId);
		if ( csEntry == null )
		{
		    csEntry = new HashMap<UUID, ItemInfo>();
		    changeSetsMap.put (changeSetId, csEntry);
		}
		UUID itemId = entry.getItemId();
		ItemInfo itemInfo = csEntry.get(itemId);
		if ( itemInfo == null )
		{
		    // The concept URI is fixed by whichever concept first registers this item in this
		    // change set; later concepts for the same item reuse it.
		    itemInfo = new ItemInfo(conceptUri);
		    csEntry.put(itemId, itemInfo);
		}
		itemInfo.addStateId(entry.getStateId());
	}

    /**
     * Appends to revisions every state of a mapped item recorded in a change set that is not one of
     * its head states, then adds them all at once so the lookup loops below only see the
     * original entries.
     */
    private void getInterimStates(List<VvcRevision> revisions, HashMap<UUID, HashMap<UUID, ItemInfo>> changeSetsMap) throws TeamRepositoryException
    {
        List<VvcRevision> interimRevisions = new ArrayList<VvcRevision>();
        
        // For each change set in the collection of ItemInfo entries, we need to iterate the changeset.
        Set<Map.Entry<UUID,HashMap<UUID,ItemInfo>>> changeSetEntries = changeSetsMap.entrySet();
        
        for (Map.Entry<UUID,HashMap<UUID,ItemInfo>> changeSetEntry : changeSetEntries) {
        	UUID changeSetUUID = changeSetEntry.getKey();
        	HashMap<UUID,ItemInfo> csValue = changeSetEntry.getValue();

            // Get the change set
        	
            String changeSetId = changeSetUUID.getUuidValue();
            IChangeSetHandle changeSetHandle = getChangeSetHandleFromId(changeSetId);
            
            // An unparsable id was already logged in getChangeSetHandleFromId; the change set is
            // skipped and yields no interim states.
            if ( changeSetHandle == null )
            	continue;
            
            IChangeSet changeSet = getChangeSet(changeSetHandle);
            if (changeSet == null)
            {
                logger.error("Found revisions in history that have no changeSet. All revisions should be in a changeSet. (Audit history presented to the user will be missing changeSet info.) Revisions = " + revisions);
                // No way to know what changes in the changeset! Can't help the caller - no interim info can be recorded!
                continue;
            }

            String changeSetName = changeSet.getName();
            String changeSetUri = changeSet.getId();

            // Get the set of changes in the change set
            logger.debug("  getInterimStates: about to get changes in this change set: " + changeSetUri + ", " + changeSetName);
            
            // One query per change set in the map, so the cost grows with the number of distinct
            // change sets, not with the number of revisions.
            IConfigurationAwareItemChange[] changes = changeSetService.getChanges(Collections.singletonList(changeSetHandle), IChangeSetService.ChangesScope.all, false);

            logger.debug("    getInterimStates: found this many changes in this change set: " + changes.length);
           
            // Iterate the change set. If a change set item is contained in the map, then that's
            // a candidate to scan for possible interim revisions.
            for (IConfigurationAwareItemChange change : changes) {
            	IConfigurationAwareItemHandle changeRecordStateHandle = change.getStateHandle();
            	UUID changeRecordItemId = changeRecordStateHandle.getItemId();

            	// If this item from the change set record is in the original change set map, then process it
            	ItemInfo itemInfo = csValue.get(changeRecordItemId);
            	if ( itemInfo != null )
            	{
            		// Add the change once, unless it is one of the head states for this item id
            		if ( !itemInfo.getStateIds().contains(changeRecordStateHandle.getStateId()) )
            		{
            			interimRevisions.add(getInterimRevision(changeSetName, changeSetUri, itemInfo, change, revisions));
            		}
                }
            }
        }
        
        // Sorting here also sets predecessor links on both lists, but only when debug logging is
        // on; generateHistory sorts again later, which rewrites those links for the final order.
        if (logger.isDebugEnabled()) {
            sort(revisions);
            sort(interimRevisions);
            for (VvcRevision r : revisions) {
            	VvcRevision06 v = (VvcRevision06)r;
                logger.debug("Revision " + v.getStateId() + ":" + v.getCreationTime());
            }
            for (VvcRevision r : interimRevisions) {
            	VvcRevision06 v = (VvcRevision06)r;
                logger.debug("Interim revision " + v.getStateId() + ":" + v.getCreationTime());
            }

        }
        // Interim revisions are unsorted at this point; the caller's sort places them by timestamp
        // among the head revisions.
        revisions.addAll(interimRevisions);
    }


    private VvcRevision06 getInterimRevision(String changeSetName, String changeSetUri, ItemInfo itemInfo,
			IConfigurationAwareItemChange change, List<VvcRevision> revisions) {
    	
		IConfigurationAwareItemHandle changeRecordStateHandle = change.getStateHandle();
		UUID changeRecordItemId = changeRecordStateHandle.getItemId();
		UUID changeRecordStateId = changeRecordStateHandle.getStateId();
		
		VvcRevision06 revisionToAdd = new VvcRevision06();
		revisionToAdd.setConceptUrl(itemInfo.getConceptUri());
		
		String revisionUri = uriConverterService.getFrontingUriWithRevision((IModelItemHandle)changeRecordStateHandle);
		
		revisionToAdd.setRevisionUrl(revisionUri);
		revisionToAdd.setItemId(changeRecordItemId);
		revisionToAdd.setStateId(changeRecordStateId);
		
        revisionToAdd.setCreationTime(DateFormatterUtil.formatTimeXSD(change.getTimestamp()));
        revisionToAdd.setTimestamp(change.getTimestamp().getTime());
		
		// The change set is for the available change record, not the one in this iteration
		revisionToAdd.setChangeSetTitle(changeSetName);
		revisionToAdd.setChangeSetUrl(changeSetUri);

		String modifiedByUri = Jaf06Util.getContributorUri(change.getContributorHandle());
		revisionToAdd.setCreatorName(modifiedByUri);

		logger.debug("        getInterimStates: found an interim state:");
		logRevisionToAdd(revisionToAdd);
		
		return revisionToAdd;
	}

	private IChangeSet getChangeSet(IChangeSetHandle changeSetHandle) {
        IChangeSet changeSet = null;
        
        try {
            // A fetch failure is logged and returns null, which the caller treats as an unusable
            // change set and skips.
            changeSet = (IChangeSet)itemService.fetchItem(changeSetHandle, IRepositoryItemService.COMPLETE);
        } catch (TeamRepositoryException e) {
            logger.error("Unable to fetch changeset " +  changeSetHandle, e);
        }
        return changeSet;
    }

    // In order to find the interim states in a change set along the way of a change to a resource, this creates the handle for a change set
    // as found from the changeSet info in the resource's audit history.
    private IChangeSetHandle getChangeSetHandleFromId(String changeSetId) {
        IChangeSetHandle changeSetHandle = null;
        try {
            UUID uuid = UUID.valueOf(changeSetId);
            // Creates a handle with no state id, so the fetch and getChanges calls below refer to
            // the change set item itself.
            changeSetHandle = (IChangeSetHandle) IChangeSet.ITEM_TYPE.createItemHandle(uuid, null);
        } catch (IllegalArgumentException ex) {
            // Note and ignore. The user may miss some of the interim states in this change set.
            logger.warn("Could not determine change set from this ID (history may be missing intermi states in a changeSet): " + changeSetId,  ex);
        }
        return changeSetHandle;
    }

    /**
     * Class to store the info needed to compute interim states.
     */
	private static final class ItemInfo {
		
		private final String _conceptUri;
		private final Set<UUID> entries = new HashSet<UUID>();
		
		ItemInfo(String conceptUri) {
			_conceptUri = conceptUri;
		}
		
		protected String getConceptUri() {
			return _conceptUri;
		}
		
		public void addStateId(UUID stateId) {
			entries.add(stateId);
		}
		
		public Set<UUID> getStateIds() {
			return entries;
		}
		
	}

	
    private void logRevisionToAdd(VvcRevision06 revisionToAdd)
    {
        if (logger.isDebugEnabled()) {
            logger.debug("            getConceptUrl: " + revisionToAdd.getConceptUrl());
            logger.debug("            getRevisionUrl: " + revisionToAdd.getRevisionUrl());
            logger.debug("            getCreationTime: " + revisionToAdd.getCreationTime());
            logger.debug("            getCreatorName: " + revisionToAdd.getCreatorName());
            logger.debug("            getChangeSetTitle: " + revisionToAdd.getChangeSetTitle());
            logger.debug("            getChangeSetUrl: " + revisionToAdd.getChangeSetUrl());
            logger.debug("            getItemId: " + revisionToAdd.getItemId());
            logger.debug("            getStateId: " + revisionToAdd.getStateId());
        }
    }

    /**
     * Sort by latest to oldest date and link each revision to its predecessor
     * 
     * @param revisions
     *            The revisions to sort
     */
    private void sort(List<VvcRevision> revisions)
    {
        Collections.sort(revisions, new Comparator<VvcRevision>() {

            @Override
            public int compare(VvcRevision lhs, VvcRevision rhs)
            {
                // Compare the stored timestamps rather than parsing the serialized date strings.
                long lhsTime = ((VvcRevision06)lhs).getTimestamp();
                long rhsTime = ((VvcRevision06)rhs).getTimestamp();
                // Newest first; equal timestamps compare as 0, and Collections.sort is stable, so
                // ties keep their insertion order.
                return lhsTime > rhsTime ? -1 : (lhsTime < rhsTime) ? 1 : 0;
            }

        });
        // After sorting, each revision's predecessor is the next older one in the list; the last
        // revision keeps whatever predecessor it had.
        VvcRevision prev = null;
        for (VvcRevision revision : revisions)
        {
            if (prev != null)
            {
                prev.setPredecessor(revision);
            }
            prev = revision;
        }
    }


    private List<String> getRequestedConceptUris(VvcRevisionsParams params) {
        String conceptUris = params.getConceptUri();
        // A missing parameter becomes a bad request error; an empty string still passes and yields
        // one empty URI.
        if (conceptUris == null) {
            throw RRSException.newBadRequestException("Concept URIs must be supplied");
        }

        List<String> list = new ArrayList<String>();
        // Splitting on "," keeps empty pieces between commas, so "a,,b" yields an empty URI in the
        // middle; trailing empty pieces are dropped by String.split. No trimming is done, so
        // spaces around a comma stay part of the URI.
        for (String uri : conceptUris.split(",")) {
            list.add(uri);
            logger.debug("getRequestedConceptUris adding concept to total concepts to process: " + uri);
        }
        return list;
    }

    
    /**
     * Adds the neighbor info to the given revisions.
     * 
     * @param neighborsMap A map from concept URIs to the Neighbor structure to use.
     * @param revisions the result list
     */
    private void setNeighborToRevision(Map<String,Neighbor> neighborsMap, List<VvcRevision> revisions)
    {
        // With neighbors disabled the map is null anyway; the flag check avoids iterating the
        // revisions at all.
        if ( params.getIncludeNeighbors() )
        {
            for ( VvcRevision thisRevision : revisions )
            {
                if ( neighborsMap != null )
                {
                    Neighbor realizedNeighbor = neighborsMap.get(thisRevision.getConceptUrl());
                    if ( realizedNeighbor != null )
                    {
                        thisRevision.setNeighborOf(realizedNeighbor.getNeighborOf());
                        thisRevision.setBoundArtifactConcept(realizedNeighbor.getBoundArtifact());
                    }
                }
            }
        }

    }

}
