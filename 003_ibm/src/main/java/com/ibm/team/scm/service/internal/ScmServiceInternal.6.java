package com.ibm.team.scm.service.internal;
import com.ibm.team.process.common.ProcessCommon;
import com.ibm.team.process.common.advice.IObjectsResponse;
import com.ibm.team.process.common.advice.IOperationConfigurationInfo;
import com.ibm.team.repository.common.IManagedItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IItemInfoData;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;
import com.ibm.team.scm.common.internal.Baseline;
import com.ibm.team.scm.common.internal.Change;
import com.ibm.team.scm.common.internal.ChangeHistory;
import com.ibm.team.scm.common.internal.ChangeHistoryEntry;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.ChangeSetHandle;
import com.ibm.team.scm.common.internal.Component;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.IScmConfigurationValidationService;
import com.ibm.team.scm.common.internal.IScmHistoryGraphNodeService;
import com.ibm.team.scm.common.internal.IScmHistoryValidationService;
import com.ibm.team.scm.common.internal.MergeState;
import com.ibm.team.scm.common.internal.Workspace;
import com.ibm.team.scm.common.internal.dto.ComponentChangeSetsPair;
import com.ibm.team.scm.common.internal.dto.DeliverCombinedOperationDescriptor;
import com.ibm.team.scm.common.internal.dto.ItemConflictReport;
import com.ibm.team.scm.common.internal.dto.RemoteRepoDescriptor;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.common.internal.dto.WorkspaceDeliveryResult;
import com.ibm.team.scm.common.internal.dto.WorkspaceItemListResult;
import com.ibm.team.scm.common.internal.dto.WorkspaceLocks;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshParameter;
import com.ibm.team.scm.service.internal.db.metadata.graph.HistoryGraphNode;
import com.ibm.team.scm.service.internal.history.IVChange;
import com.ibm.team.scm.service.internal.history.IVItem;
import com.ibm.team.scm.service.internal.history.IVState;
import com.ibm.team.scm.service.internal.history.UUItem;
import com.ibm.team.scm.service.internal.history.UUState;
import com.ibm.team.scm.service.internal.history.VChange;
import com.ibm.team.scm.service.internal.permissions.IScmReadAccessValidator;
import com.ibm.team.scm.service.internal.permissions.ReadAccessUtils;
import com.ibm.team.scm.service.internal.subcomponents.SubcomponentUtils;
import com.ibm.team.scm.service.internal.utils.AcceptImpl;
import com.ibm.team.scm.service.internal.utils.BaselineUtils;
import com.ibm.team.scm.service.internal.utils.ComponentUtils;
import com.ibm.team.scm.service.internal.utils.ConfigurationUtils;
import com.ibm.team.scm.service.internal.utils.HistoryGraphUtil;
import com.ibm.team.scm.service.internal.utils.IExceptionFactory;
import com.ibm.team.scm.service.internal.utils.Merger;
import com.ibm.team.scm.service.internal.utils.ScmChangeEventUtils;
import com.ibm.team.scm.service.internal.utils.WorkspaceUtils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * All work runs through one transaction context, which does the fetching, locking and
 * change-history time tracking.
 */
public class ScmServiceInternal implements IScmService, IScmFsService, IScmHistoryGraphNodeService,
                                           IScmHistoryValidationService, IScmConfigurationValidationService
{
    private static final IVState[] EMPTY_VSTATE_ARRAY = new IVState[0];

    private final ScmTransactionContext rtc;

    private static final IExceptionFactory OUTSTANDING_CONFLICTS_FTY;
    private static final IExceptionFactory INTRODUCES_CONFLICTS_FTY;

// number of changesets to fetch at a time when walking history
    private static final int HISTORY_BLOCK_SIZE = 2048;
    
    // retrieve the recent change set / change pairs affecting the given items.
    public static List<Object[]> internalRetrieveRecentChangePairsAffecting(ChangeHistory history, Collection<? extends IVersionableHandle> itemHandles,
    	    													   boolean excludeActive, ScmTransactionContext rtc)
    																			throws TeamRepositoryException {
    	// With no items to look for, the history is not read at all and an immutable empty list is
    	// returned.
    	if (itemHandles.isEmpty()) return Collections.emptyList();

        // Dividing by the default 0.75 load factor lets all ids fit without a rehash. For example,
        // 300 items give an initial capacity of 400.
        Set<UUID> seeking = new HashSet<UUID>(itemHandles.size() * 4 / 3); // initial capacity sized for the item count
    	for (IVersionableHandle v: itemHandles) {
    	    seeking.add(v.getItemId());
    	}
    	
        List<ChangeHistoryEntry> entries = history.getRecentEntries();
        // Active change sets are the last getActiveCount() entries of the recent list. With
        // excludeActive, the list is cut to the entries before them. This assumes the active count
        // never exceeds the entry count.
        if (excludeActive) {
            int limit = entries.size() - history.getActiveCount();
            entries = entries.subList(0, limit);
        }
        int top = entries.size();
        List<IChangeSetHandle> toFetch = new ArrayList<IChangeSetHandle>(Math.min(HISTORY_BLOCK_SIZE, top));
        List<Object[]> results = new ArrayList<Object[]>();
        // Entries are fetched in blocks of HISTORY_BLOCK_SIZE so no single fetch holds the whole
        // history. For example, 5000 entries give blocks 0-2047, 2048-4095 and 4096-4999, which is
        // three fetches.
        for (int i = 0; i < top; i += HISTORY_BLOCK_SIZE) {
            int max = Math.min(i + HISTORY_BLOCK_SIZE, top);
            List<ChangeHistoryEntry> subList = entries.subList(i, max);

		    for (ChangeHistoryEntry e : subList) {
		        toFetch.add(e.getChangeSet());
		    }
    
		    List<ChangeSet> fetched = rtc.fetchLatest(toFetch);
		    // The handle list is reused across blocks, so it must be emptied after each fetch.
		    // Otherwise every later block would fetch all earlier change sets again.
		    toFetch.clear();
		    for (ChangeSet cs: fetched) {
		    	for (Change change: cs.getChanges()) {
		    		// Matching is by item id only, so one change set with several matching changes
		    		// yields one pair per change. Each pair is {ChangeSet, Change}.
		    		if (seeking.contains(change.getItem().getItemId())) {
		    			Object[] changePair = new Object[2];
		    			changePair[0] = cs;
		    			changePair[1] = change;
		    			results.add(changePair);
		    		}
		    	}
		    }			    
        }
	    
    	return results;
    }
    
    public static List<ChangeSet> internalRetrieveChangeSets(Collection<IChangeSetHandle> changeSetHandles, boolean validateComponent,
                                                             ScmTransactionContext rtc)
        throws TeamRepositoryException
    {
        // Output order follows the input collection's iteration order. An empty collection returns
        // an empty list without fetching anything.
        List<ChangeSet> changeSets = new ArrayList<ChangeSet>(changeSetHandles.size());

    	Component component = null;

    	int i = 0;
    	for (IChangeSetHandle csh : changeSetHandles) {
	        ChangeSet changeSet = rtc.fetchLatest(csh);
	        if (validateComponent) {
	            Component csComponent = rtc.fetchLatest(changeSet.getComponent());
	            // The first change set fixes the expected component. Any later change set from
	            // another component aborts the whole call, and nothing is returned.
	            if (i == 0) {
	            	component = csComponent;
	            }
	            else if (! component.sameItemId(csComponent)) {
	            	throw IExceptionFactory.DEFAULT_EXCEPTION_FACTORY.createException(NLS.bind(Messages.getString("ScmServiceInternal.8"), //$NON-NLS-1$
	            			                                           		 new Object[] { ComponentUtils.nameTag(csComponent, rtc),
	            			                                          		 			ComponentUtils.nameTag(component, rtc)}), changeSet);
	            }
	        }
	        changeSets.add(changeSet);
	        ++i;
    	}

        return changeSets;
    }
    
    public static IVChange convertChange(IChangeSetHandle changeSet, Change change) {
    	IVItem uuChangeSet = null;
    	// A null change set handle is allowed and leaves the change set of the resulting change
    	// null.
    	if (changeSet != null) uuChangeSet = new UUItem(changeSet.getItemId());
        IVItem uuItem = new UUItem(change.getItem().getItemId());

        IVState uuBefore = new UUState(change.getBefore());
        
    	IVState[] uuMerges;
    	if (!change.getMerges().isEmpty()) {
    		uuMerges = new UUState[change.getMerges().size()];
    		int i = 0;
            for (Iterator mergeIterator = change.getMerges().iterator(); mergeIterator.hasNext();) {
                UUID m = ((MergeState)mergeIterator.next()).getState();
                uuMerges[i] = new UUState(m);
                ++i;
            }
        } else {
            // A zero-length array has no elements to change, so one shared instance serves every
            // change without merges.
            uuMerges = EMPTY_VSTATE_ARRAY;
        }

        IVState uuAfter = new UUState(change.getAfter());

    	IVChange uuChange = VChange.create(uuChangeSet, uuItem, uuBefore, uuMerges, uuAfter);
    	return uuChange;
    }
    
    
    // retrieve the active change sets from the end of the change history
    public static ChangeSet[] internalRetrieveActiveChangeSets(ChangeHistory history, ScmTransactionContext rtc)
	  throws TeamRepositoryException
	{
		int activeCount = history.getActiveCount();
		List changeHistoryEntries = history.getRecentEntries();
		int total = changeHistoryEntries.size();
		List activeChangeSets = new ArrayList(activeCount);
		// The active change sets are the tail of the recent entries. For example, 10 entries with
		// 3 active start at index 7 and yield entries 7, 8 and 9 in history order.
		int start = (total - activeCount);
		for (int i = 0; i < activeCount; ++i)
		{
			ChangeHistoryEntry entry = (ChangeHistoryEntry) changeHistoryEntries.get(start + i);
			ChangeSetHandle changeSetHandle = (ChangeSetHandle) entry.getChangeSet();
			ChangeSet changeSet = (ChangeSet) rtc.fetchLatest(changeSetHandle);
			activeChangeSets.add(changeSet);
		}
		return (ChangeSet[])activeChangeSets.toArray(new ChangeSet[activeChangeSets.size()]);
	}
    
    // retrieve the active change sets by walking the history graph nodes of the given hash
    public static ChangeSet[] internalRetrieveActiveChangeSets(String hgnHash, ScmTransactionContext rtc)
		throws TeamRepositoryException {

    	List<ChangeSet> activeChangeSets = new ArrayList<ChangeSet>();
		Merger.ScmIterator<HistoryGraphNode> iterator = rtc.getHistoryGraphNodeIterator(hgnHash);
		try {
			// Walks history graph nodes from the given hash and stops at the first node holding no
			// active change set. Active change sets are collected in walk order.
			while(iterator.hasNext(5)) {
				HistoryGraphNode node = iterator.next(5);
				if (!node.containsActiveChangeSet()) {
					// stop at the first node without an active change set
					break;
				}
				activeChangeSets.add(rtc.fetchLatest(node.getChangeSetHandle()));
			}
		} finally {
			// The iterator is closed in finally so it is released even when a fetch inside the
			// loop throws.
			iterator.close();
		}
		
		return activeChangeSets.toArray(new ChangeSet[activeChangeSets.size()]);
	}
	
    public IChangeSetHandle[] activeChangeSets(final IWorkspaceHandle workspaceHandle,
                                               ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor)
        throws TeamRepositoryException
    {
        // Sync times are validated before any read access check or history walk.
        validateSyncTimes(syncTimes);
        
        final IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
		// The workspace itself must be readable before any entry is visited. The empty component
		// array asks for no component-level check here.
		validator.checkReadAccess(workspaceHandle, new IComponentHandle[0]);
        
        final List<IChangeSetHandle> activeHandles = new ArrayList<IChangeSetHandle>();
        
        WorkspaceUtils.forEachWorkspaceComponentEntry(workspaceHandle, true, rtc, new WorkspaceUtils.IVisitComponentEntry() {
            public boolean visit(ComponentEntry wce, Component component) throws TeamRepositoryException {
    			// Components the caller cannot read are skipped silently. Returning true keeps the
    			// visit going over the remaining entries.
    			if (!validator.validateManagedItem(component)) {
    			    return true;
    			}
        		rtc.addChangeHistoryTimeDependency(wce);
                List<IChangeSetHandle> moreActiveHandles = HistoryGraphUtil.activeChangeSetHandles(rtc, wce.getHistoryGraphNode());
                activeHandles.addAll(moreActiveHandles);
                return true;
            }
        });
        
        return activeHandles.toArray(new IChangeSetHandle[activeHandles.size()]);
    }
    
    public ComponentChangeSetsPair[] activeChangeSetsByComponent(final IWorkspaceHandle workspaceHandle,
            ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor)
        throws TeamRepositoryException
	{
        validateSyncTimes(syncTimes);
        
        final IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
		validator.checkReadAccess(workspaceHandle, new IComponentHandle[0]);
        
        final List pairs = new ArrayList();
    
        WorkspaceUtils.forEachWorkspaceComponentEntry(workspaceHandle, true, rtc, new WorkspaceUtils.IVisitComponentEntry() {
            // Each readable component yields one pair, even when it has no active change sets, in
            // which case the pair's list is empty.
            public boolean visit(ComponentEntry wce, Component component) throws TeamRepositoryException {
    			if (!validator.validateManagedItem(component)) {
    			    return true;
    			}
        		rtc.addChangeHistoryTimeDependency(wce);
                ComponentChangeSetsPair pair =
                	ScmDtoFactory.eINSTANCE.createComponentChangeSetsPair();
                pair.setComponent(wce.getComponent());
                pair.getChangeSets().addAll(
                		HistoryGraphUtil.activeChangeSetHandles(rtc, wce.getHistoryGraphNode()));
                pairs.add(pair);
                return true;

            }
        });
        return (ComponentChangeSetsPair[])pairs.toArray(new ComponentChangeSetsPair[pairs.size()]);
	}
    
    public IObjectsResponse deliverCombined(IWorkspaceHandle sourceWorkspaceHandle,
    									    RemoteRepoDescriptor remoteDescriptorForSource,
                                            IWorkspaceHandle targetWorkspaceHandle,
                                            IBaselineHandle[] baselineHandles,
                                            IChangeSetHandle[] outgoingChangeSetHandles,
                                            WorkspaceRefreshParameter currentState,
                                            WorkspaceRefreshParameter targetState,
                                            ISynchronizationTimes[] syncTimes,
                                            IRepositoryProgressMonitorHandle monitor)
        throws TeamRepositoryException
	{
    	// Components are locked before any refresh parameter is captured or any check is run. For
    	// a distributed deliver (non-null remote descriptor), the source workspace is not passed
    	// to the lock.
    	List<IComponentHandle> components = lockComponentsForChangesetsBaselines(targetWorkspaceHandle,
    				remoteDescriptorForSource == null ? sourceWorkspaceHandle : null, true, outgoingChangeSetHandles, baselineHandles);
    	
    	WorkspaceRefreshParameter parm = null;
        if (remoteDescriptorForSource == null && sourceWorkspaceHandle != null) { // distributed deliver does not have refresh data for source
            parm = AbstractScmService.initializeRefreshParameter(sourceWorkspaceHandle, currentState, components, false, rtc);
        }
        WorkspaceRefreshParameter targetParm = AbstractScmService.initializeRefreshParameter(targetWorkspaceHandle, targetState, components, false, rtc);
        
    	validateSyncTimes(syncTimes);
        rtc.checkCancelled(monitor);

        List<ChangeSet> changeSetsToClose = new ArrayList<ChangeSet>();
        
        for (int i = 0; i < outgoingChangeSetHandles.length; ++i) {
            IChangeSetHandle handle = outgoingChangeSetHandles[i];
            ChangeSet changeSet = (ChangeSet)rtc.fetchLatest(handle);
			// Active outgoing change sets are handed to the accept as change sets to close. A
			// distributed deliver cannot close them, so any active one fails the whole deliver
			// before any change is made.
			if (changeSet.isActive()) {
				if (remoteDescriptorForSource != null) {
					throw new TeamRepositoryException(new IllegalArgumentException("Distributed deliver cannot close change sets"));
				}
				changeSetsToClose.add(changeSet);
			}
		}
        
        final IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
        
		AcceptImpl.SourceWorkspace source = null;
		if (sourceWorkspaceHandle != null) {
            Workspace sourceWorkspace = WorkspaceUtils.retrieve(sourceWorkspaceHandle, rtc);
            validator.checkReadAccess(sourceWorkspace, new IComponentHandle[0]);                            
			source = new AcceptImpl.SourceWorkspace(sourceWorkspace,
												changeSetsToClose,
												remoteDescriptorForSource != null);
		}
		
		// The target is checked for read access on exactly the components that were locked.
		validator.checkReadAccess(targetWorkspaceHandle, components.toArray(new IComponentHandle[components.size()]));
		
        // The deliver is refused if any delivered component still has unresolved conflicts in the
        // source workspace. Each visited entry is also recorded as a change-history time
        // dependency.
        if (sourceWorkspaceHandle != null) {
        	// reject the deliver if the source workspace has outstanding conflicts in the delivered components
	        Collection<ComponentEntry> entries = WorkspaceUtils.findComponentEntriesForComponentsInWorkspace(sourceWorkspaceHandle, components, rtc);
	        for (ComponentEntry e : entries) {
	            rtc.addChangeHistoryTimeDependency(e);
	            if (!e.getConflicts().isEmpty()) {
	                throw OUTSTANDING_CONFLICTS_FTY.createException(NLS.bind(Messages.getString("ScmServiceInternal.9"), ComponentUtils.nameTag(e.getComponent(), rtc)), e.getComponent()); //$NON-NLS-1$
	            }
	        }
        }
        
        Workspace targetWorkspace = (Workspace) rtc.fetchLatest(targetWorkspaceHandle);
        // The deliver fails if any delivered component is locked in the target workspace.
        ScmService.assertComponentsNotLocked(rtc, targetWorkspace, components);
        
        

        // The fetched list's elements are cast to Baseline when it is copied into the array.
        List baselines = rtc.fetchLatest(Arrays.asList(baselineHandles));
        
        Baseline[] baselineArray = (Baseline[]) baselines.toArray(new Baseline[baselines.size()]);

        DeliverCombinedOperationDescriptor descriptor = ScmDtoFactory.eINSTANCE.createDeliverCombinedOperationDescriptor();
        if (sourceWorkspaceHandle != null) {
            descriptor.setWorkspace(sourceWorkspaceHandle);   
        }

        AcceptImpl.CombinedAcceptResult combinedResult =
                AcceptImpl.acceptCombined(targetWorkspace,
                                          0,
                                          source,
                                          AcceptImpl.createBaselineOrGraphNodes(baselineArray),  
								          outgoingChangeSetHandles,
										  descriptor,
								          rtc,
                                          monitor);
        
        // Only the first conflict in the update report is turned into the exception. When its path
        // cannot be resolved in the target configuration, the message names just the component.
        if (combinedResult.updateReport.hasErrors()) {
        	// report the first conflict introduced by the deliver
        	ItemConflictReport c = (ItemConflictReport) combinedResult.updateReport.conflicts().iterator().next();
        	IComponentHandle component = c.getComponent();
        	ConfigurationHandle targetConfigurationHandle = (ConfigurationHandle) rtc.getConfigForComponentEntry(targetWorkspace, component);
        	String path = ConfigurationUtils.getPathOrNull(targetConfigurationHandle, c.getItem(), rtc);
        	String componentNameTag = ComponentUtils.nameTag(component, rtc);
        	String message = path == null ? NLS.bind(Messages.getString("ScmServiceInternal.27"), componentNameTag) : //$NON-NLS-1$
        		                            NLS.bind(Messages.getString("ScmServiceInternal.10"), //$NON-NLS-1$
									                     path, componentNameTag);
        	IItemInfoData info = IItemInfoData.FACTORY.create(targetWorkspaceHandle, component, c.getItem(), path);
        	throw INTRODUCES_CONFLICTS_FTY.createException(message, info);
        }

        WorkspaceDeliveryResult result =
        	ScmDtoFactory.eINSTANCE.createWorkspaceDeliveryResult();

        // Operation configuration info comes only from the source refresh parameter, so it is
        // absent when parm is null.
        if (parm != null && parm.getOpConfigInfo() != null) {
        	result.setOpConfigInfo((IOperationConfigurationInfo) rtc.fetchLatest((IManagedItemHandle)parm.getOpConfigInfo()));
        }

        // include the delivered change sets in the result
        result.getItems().addAll(rtc.fetchLatest(Arrays.asList(outgoingChangeSetHandles)));

        IObjectsResponse response = ProcessCommon.createObjectsResponse();
        response.setClientObjects(new Object[] {result});
        
        // The source is refreshed before the target. For a distributed deliver, or when there is
        // no source workspace, parm stays null and only the target is refreshed.
        if (remoteDescriptorForSource == null && sourceWorkspaceHandle != null) { // distributed deliver does not refresh source
        	result.setRefreshResult(WorkspaceUtils.refresh(sourceWorkspaceHandle, parm, components, true, rtc));
	    
        }
        result.setTargetRefreshResult(WorkspaceUtils.refresh(targetWorkspaceHandle, targetParm, components, true, rtc));

        List<WorkspaceLocks> locksToRelease = rtc.getLocksToRelease();
        // Only the first pending lock set is put on the result, even when several are pending.
        if (!locksToRelease.isEmpty()) { // only the first lock is returned
            result.setLocksToRelease(locksToRelease.iterator().next());
        }
        
		response.setOperationReport(combinedResult.forDeliver_opReport);

        //Notification.
        ScmChangeEventUtils.notifyPostDeliver(rtc, outgoingChangeSetHandles, baselineHandles, targetWorkspaceHandle);
        return response;
    }
    
    public WorkspaceItemListResult createBaseline(IWorkspaceHandle workspaceHandle, IComponentHandle componentHandle,
                                                  String baselineName, String comment, WorkspaceRefreshParameter currentState,
                                                  ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitorHandle monitor)
        throws TeamRepositoryException
    {
        // handle components w/ subcomponents
        if (SubcomponentUtils.componentHasSubcomponents(workspaceHandle, componentHandle, rtc))
            return createBaselineHierarchy(workspaceHandle, componentHandle, baselineName, comment, currentState, syncTimes, monitor);
        
        List<IComponentHandle> components = Collections.singletonList(componentHandle);
        Map<IWorkspaceHandle, Collection<IComponentHandle>> toLock =
                Collections.singletonMap(workspaceHandle, components);
        // The component is locked in the workspace before the refresh parameter is captured and
        // before the baseline is created. The same map is passed for two lock arguments.
        rtc.lock(Collections.EMPTY_LIST, toLock, toLock, Collections.EMPTY_LIST, null, null, Collections.EMPTY_LIST, true);
        WorkspaceRefreshParameter parm = AbstractScmService.initializeRefreshParameter(workspaceHandle, currentState, components, false, rtc);        
        toLock = null;
        
        ReadAccessUtils.getFactory().getValidator(rtc).checkReadAccess(
        		workspaceHandle, new IComponentHandle[]  {componentHandle });
                        
        validateSyncTimes(syncTimes);
        
        // BaselineUtils fills this list with the change sets it closes while creating the
        // baseline.
        List<IChangeSet> closed = new ArrayList<IChangeSet>();
        Baseline newBaseline = BaselineUtils.createBaseline(
            workspaceHandle, componentHandle, baselineName, comment, true, false, closed, rtc);
        
        WorkspaceItemListResult result = ScmDtoFactory.eINSTANCE.createWorkspaceItemListResult();
        // The new baseline is always the first item, followed by any change sets it closed.
        result.getItems().add(newBaseline);
        result.getItems().addAll(closed);
        result.setRefreshResult(WorkspaceUtils.refresh(workspaceHandle, parm, components, true, rtc));

        return result;
    }
    
}
