/*
 * Moves versionables from one component to another within the same workspace, keeping their
 * history. run records both components' states and opens a change set in each component. It
 * removes the items from the source set and closes it, then saves them under their new parents in
 * the target set and closes that. A cross-component link on the target change set records which
 * items moved. Permissions and extended attributes are copied over, and the two commit reports are
 * merged into one report with before and after states for both components.
 */
package com.ibm.team.scm.service.internal.operations;

import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.CrossComponentMoveOverlapsActiveException;
import com.ibm.team.scm.common.DeleteSubtreeOverlapsException;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.IllegalRootFolderModificationException;
import com.ibm.team.scm.common.ItemAlreadyInActiveChangeSetException;
import com.ibm.team.scm.common.dto.IItemOverlapData;
import com.ibm.team.scm.common.dto.IItemUpdateReport;
import com.ibm.team.scm.common.dto.IVersionablePermissionsReport;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.Component;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.ConfigUtil;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.CrossComponentLink;
import com.ibm.team.scm.common.internal.FolderHandle;
import com.ibm.team.scm.common.internal.ScmFactory;
import com.ibm.team.scm.common.internal.StateSelection;
import com.ibm.team.scm.common.internal.VersionableHandle;
import com.ibm.team.scm.common.internal.Workspace;
import com.ibm.team.scm.common.internal.dto.ComponentStateSummary;
import com.ibm.team.scm.common.internal.dto.ExternalLinkEntry;
import com.ibm.team.scm.common.internal.dto.ICommitParameter;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.common.internal.dto.UpdateReport;
import com.ibm.team.scm.common.internal.dto.WorkspaceItemResult;
import com.ibm.team.scm.common.internal.dto.WorkspaceUpdateReportResult;
import com.ibm.team.scm.common.internal.gc.ExternalLinks;
import com.ibm.team.scm.common.internal.util.NewCollection;
import com.ibm.team.scm.common.internal.util.StateId;
import com.ibm.team.scm.service.internal.ExtendedAttributeDefinition;
import com.ibm.team.scm.service.internal.LogMessageUtil;
import com.ibm.team.scm.service.internal.Messages;
import com.ibm.team.scm.service.internal.ScmTransactionContext;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricEntry;
import com.ibm.team.scm.service.internal.gc.LinkServiceUtils;
import com.ibm.team.scm.service.internal.operations.commit.CommitOperation;
import com.ibm.team.scm.service.internal.permissions.IVersionablePermissionProvider;
import com.ibm.team.scm.service.internal.permissions.VersionablePermissionsProvider;
import com.ibm.team.scm.service.internal.utils.ExtendAttributesOperationsUtil;
import com.ibm.team.scm.service.internal.utils.ExtendedAttributeDefinitionUtils;
import com.ibm.team.scm.service.internal.utils.ItemReportStore;
import com.ibm.team.scm.service.internal.utils.WorkspaceUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Each instance serves one run call. The change-set and fetch fields are filled during run, so the
 * instance is not meant to be reused.
 */
public class CrossComponentMoveOperation extends ScmServiceOperation {
    private final IWorkspaceHandle workspaceHandle;
    private final IComponentHandle sourceComponentHandle;
    private final IComponentHandle targetComponentHandle;
    /**
     * Assigned in run when the change sets are created. The source set is closed before the target
     * set receives any items.
     */
    private IChangeSetHandle sourceComponentChangeSet;
    private IChangeSetHandle targetComponentChangeSet;
    /**
     * Holds the handles as passed by the caller. run treats its keys as item ids when it looks up
     * state selections and when it tests whether a descendant is itself being moved.
     */
    private final Map<UUID,VersionableHandle> versionablesToMove;
    /**
     * Gives the requested parent for each moved item id. A null entry makes run fall back to the
     * target component's root folder.
     */
    private final Map<UUID,FolderHandle> newParentsByChildId;
    /**
     * Filled in run with each moved item's name, taken from its state selection in the source
     * configuration.
     */
    private Map<UUID, String> versionableNames;
    /**
     * Filled in run with handles to each moved item's current state in the source configuration.
     * These handles are used to fetch the full states.
     */
    private Map<UUID,VersionableHandle> versionablesToFetch;
    private final String sourceComment;
    private final String targetComment;
    
    /**
     * newParents is read in step with foldersToMove, so it must be at least as long. Each entry
     * must be a FolderHandle or null, or the cast fails. If an item id appears twice, the later
     * parent wins.
     */
    @SuppressWarnings("unchecked")
	public CrossComponentMoveOperation(IWorkspaceHandle workspaceHandle,
    		IComponentHandle sourceComponentHandle,
    		IComponentHandle targetComponentHandle,
    		IFolderHandle[] foldersToMove,
    		IFolderHandle[] newParents, 
    		ScmTransactionContext rtc,
            String sourceChangeSetComment,
            String targetChangeSetComment) {
    	super(rtc);
    	this.workspaceHandle = workspaceHandle;
    	this.sourceComponentHandle = sourceComponentHandle;
        this.targetComponentHandle = targetComponentHandle;
        this.versionablesToMove = ConfigUtil.tableForItems(Arrays.asList(foldersToMove));

        this.newParentsByChildId = new HashMap<UUID,FolderHandle>();
        for (int i = 0; i < foldersToMove.length; i++) {
        	IFolderHandle toMove = foldersToMove[i];
        	IFolderHandle newParent = newParents[i];
        	newParentsByChildId.put(toMove.getItemId(), (FolderHandle) newParent);
        }
        this.sourceComment = sourceChangeSetComment;
        this.targetComment = targetChangeSetComment;
	}
    
    /**
     * Works the same way as the folder-only constructor but accepts any versionables, such as
     * files. newParents is paired with them by index.
     */
    @SuppressWarnings("unchecked")
	public CrossComponentMoveOperation(IWorkspaceHandle workspaceHandle,
    		IComponentHandle sourceComponentHandle,
    		IComponentHandle targetComponentHandle,
    		IVersionableHandle[] versionablesToMove,
    		IFolderHandle[] newParents, 
    		ScmTransactionContext rtc,
            String sourceChangeSetComment,
            String targetChangeSetComment) {
	    	super(rtc);
	    	this.workspaceHandle = workspaceHandle;
	    	this.sourceComponentHandle = sourceComponentHandle;
	        this.targetComponentHandle = targetComponentHandle;
	        this.versionablesToMove = ConfigUtil.tableForItems(Arrays.asList(versionablesToMove));

	        this.newParentsByChildId = new HashMap<UUID,FolderHandle>();
	        for (int i = 0; i < versionablesToMove.length; i++) {
	        	IVersionableHandle toMove = versionablesToMove[i];
	        	IFolderHandle newParent = newParents[i];
	        	newParentsByChildId.put(toMove.getItemId(), (FolderHandle) newParent);
	        }
	        this.sourceComment = sourceChangeSetComment;
	        this.targetComment = targetChangeSetComment;
		}
    

	/**
	 * Passed as the link collection for saved items that have no external links recorded on their
	 * predecessor state.
	 */
	@SuppressWarnings("unchecked")
	private static final Collection<ExternalLinkEntry> NO_LINKS = NewCollection.hashSet();

	/**
	 * Moving within one component does nothing. In that case the result is a bare UpdateReport
	 * carrying the workspace time. Otherwise the result is a WorkspaceUpdateReportResult wrapping
	 * the merged report.
	 */
	@SuppressWarnings("unchecked")
	@Override
    public Object run(IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
    	operationStart();
    	if (sourceComponentHandle.sameItemId(targetComponentHandle)) {
    		Workspace w = rtc.fetchLatest(workspaceHandle);
    		UpdateReport result = ScmDtoFactory.eINSTANCE.createUpdateReport();
    		result.setStateBefore(w.getTime());
    		return result;
    	}
    	// Any entry that does not match the source component is taken as the target. Both
    	// components are expected to be in the workspace; an entry that is not found leaves its
    	// variable null when its states are read below.
    	Collection<ComponentEntry> ce = WorkspaceUtils.findComponentEntriesForComponentsInWorkspace(workspaceHandle, Arrays.asList(new IComponentHandle[] { sourceComponentHandle, targetComponentHandle }), rtc);
    	ComponentEntry sourceCE = null;
    	ComponentEntry targetCE = null;
    	// store the state for comparison later
    	for (ComponentEntry wce : ce) {
			if (wce.getComponent().sameItemId(sourceComponentHandle)) {
				sourceCE = wce;
			} else {
				targetCE = wce;
			}
		}
    	// These pre-move states go into the "before" summaries of the returned report.
    	long sourceConfigBefore = sourceCE.getConfigurationState();
    	long sourceCHBefore = sourceCE.getChangeHistoryState();
    	long targetConfigBefore = targetCE.getConfigurationState();
    	long targetCHBefore = targetCE.getChangeHistoryState();

    	// get source Config handle - cant reuse targetCE state selection
    	ConfigurationHandle sourceConfig = rtc.getConfigForComponentEntry(sourceCE);
		// create change set targets
    	WorkspaceItemResult itemResult = (WorkspaceItemResult) new CreateChangeSetOperation(workspaceHandle, sourceComponentHandle, 
    			sourceComment, false, HistoricEntry.OperationKind.MOVE_WITH_HISTORY, rtc).run(null);
    	// The components are fetched between the two change-set creations. Only their root folders
    	// are used: the source root ends the ancestor walk, and the target root is the default new
    	// parent.
    	sourceComponentChangeSet = (IChangeSetHandle) itemResult.getItem();
    	IComponent fullSourceComponent = rtc.fetchLatest(sourceComponentHandle);
		IFolderHandle sourceRootFolder = fullSourceComponent.getRootFolder();
		IComponent fullTargetComponent = rtc.fetchLatest(targetComponentHandle);
		IFolderHandle targetRootFolder = fullTargetComponent.getRootFolder();
		itemResult = (WorkspaceItemResult) new CreateChangeSetOperation(workspaceHandle, targetComponentHandle, 
						targetComment, false, HistoricEntry.OperationKind.MOVE_WITH_HISTORY, rtc).run(null);
    	targetComponentChangeSet = (IChangeSetHandle) itemResult.getItem();
    	
    	// Used to size the name and handle maps and the array passed to fetchStatesTrusted.
    	int numberOfVersionables = versionablesToMove.size();
    	// get state selections for all items coming into this component
    	// and all of their descendents
    	Map<UUID,StateSelection> stateSelections = rtc.retrieveStateSelectionsForItemsAndDescendants(sourceConfig, versionablesToMove.values());
    	
    	
    	
    	versionableNames = new HashMap<UUID,String>(numberOfVersionables);
    	versionablesToFetch = new HashMap<UUID,VersionableHandle>(numberOfVersionables);
    	for (UUID itemId : versionablesToMove.keySet()) {
    		StateSelection ss = stateSelections.get(itemId);
    		// A moved item with no state in the source configuration is not in the workspace's
    		// view of that component, so the move stops before anything is committed.
    		if (ss.getState() == null) {
    			throw new ItemNotFoundException(Messages.getString("CrossComponentMoveOperation.0")); //$NON-NLS-1$
    		}
    		versionableNames.put(itemId,ss.getName());
    		IItemType<?> itemType = ss.getItem().getItemType();
    		versionablesToFetch.put(itemId, (VersionableHandle)itemType.createItemHandle(itemId, ss.getState()));
    	}
    	// The fetched full states are keyed by item id, so they can be matched with
    	// newParentsByChildId and with the link map below.
    	Map<UUID,IVersionable> statesToSave = 
    		ConfigUtil.tableForItems(Arrays.asList(rtc.scmItemService().
    				fetchStatesTrusted(versionablesToFetch.values().toArray(new IVersionableHandle[numberOfVersionables]),
    								   null)));
    	// This copy must be taken before the loop below replaces the map values with working
    	// copies. It keeps the unmodified predecessor states, which are used to look up external
    	// links.
    	Collection<IVersionable> predecessorStates = NewCollection.arrayList(statesToSave.values());
    	// retarget each moved item to its new parent, or the target root folder if none was given
    	for (Map.Entry<UUID,IVersionable> e : statesToSave.entrySet()) {
    		UUID itemId = e.getKey();
    		@SuppressWarnings("unchecked")
			IVersionable workingCopy = (IVersionable) e.getValue().getWorkingCopy();
    		// statesToSave now holds the modified working copies. Those copies are what get saved
    		// in the target component.
    		e.setValue(workingCopy);
    		IFolderHandle newParent = (IFolderHandle) newParentsByChildId.get(itemId);
    		if (newParent == null) {
    			newParent = targetRootFolder;
    		}
			workingCopy.setParent(newParent);
    	}
    	// get unmodified states for all non-moved items to revert
    	Map<UUID,IVersionableHandle> statesToRevert = new HashMap<UUID,IVersionableHandle>(stateSelections.size());
    	for (Map.Entry<UUID,StateSelection> e : stateSelections.entrySet()) {
    		UUID itemId = e.getKey();
    		StateSelection ss = e.getValue();
    		// Moved items are excluded because they are saved as working copies with a new parent.
    		if (versionablesToMove.containsKey(itemId)) {
    			continue;
    		}
    		if (ss.getState() == null) {
    			IllegalStateException ise = new IllegalStateException("Unexpected null state selection from retrieveStateSelectionsForItemsAndDescendants"); //$NON-NLS-1$
    			rtc.getLog().error(LogMessageUtil.getISEMessage(), ise);
    			throw ise;
    		}
    		statesToRevert.put(itemId, (IVersionableHandle) ss.getItem().getItemType().createItemHandle(itemId, ss.getState()));
    	}
    	// reduce the items to delete to those without an ancestor that is also being deleted
    	Map<UUID,IVersionableHandle> versionablesToDelete = new HashMap<UUID,IVersionableHandle>(versionablesToMove);
    	for (Iterator<UUID> it = versionablesToDelete.keySet().iterator(); 
    		it.hasNext();) {
    			UUID itemId = it.next();
    			StateSelection ss = stateSelections.get(itemId);
    			// The walk keeps going past ancestors that were already pruned, so nesting across
    			// several levels still resolves. It stops at the source root, or at an ancestor
    			// with no state selection, which lies outside the moved subtrees. In both of those
    			// cases the item is kept.
    			while (true) {
	    			UUID parent = ss.getParent();
	    			// Only the root folder has no parent, and moving the root folder is refused.
	    			if (parent == null) {
	        				throw new IllegalRootFolderModificationException(Messages.getString("CrossComponentMoveOperation.1")); //$NON-NLS-1$
	        			}
	    			if (parent.equals(sourceRootFolder.getItemId())) {
	    				break;
	    			}
	    			if (versionablesToDelete.containsKey(parent)) {
	    				it.remove();
	    				break;
	    			}
	    			ss = stateSelections.get(parent);
	    			if (ss == null) {
	    				break;
	    			}
    			}
    		}
		List<IFolderHandle> foldersToDeleteDeeply = new java.util.ArrayList<IFolderHandle>();
		List<IVersionableHandle> nonfoldersToDelete = new java.util.ArrayList<IVersionableHandle>();
		Map<UUID,Map<String,Object>> versionableMapWithCustomAttrs=new HashMap<UUID,Map<String,Object>>();
		// Folders go to a deep subtree delete, and other items to a plain delete. Extended
		// attributes are captured now, while the items still exist in the source component. Only
		// the items left after pruning are captured, and only those whose handle carries a state
		// id.
		for (IVersionableHandle versionableHandle : versionablesToDelete.values()) {
			Map<String,Object> attrs= null;
			if (versionableHandle instanceof IFolderHandle) {
				IFolderHandle folder = (IFolderHandle)versionableHandle;
				foldersToDeleteDeeply.add(folder);
			} else {
				nonfoldersToDelete.add(versionableHandle);
			}

			UUID vsuid = versionableHandle.getStateId();
			if (vsuid != null) {
				attrs = ExtendAttributesOperationsUtil.getExtendedAttributes(versionableHandle, rtc);
				// Items with no attributes are left out. If every item lacks attributes,
				// copyCustomAttributes is skipped.
				if (attrs != null && attrs.size()>0) {
					versionableMapWithCustomAttrs.put(versionableHandle.getItemId(), attrs);
				}
			}

		}
    	// create a change set in the source component, and add all of the files and folders to delete in it
        ICommitParameter removeParm = ICommitParameter.FACTORY.create(sourceComponentChangeSet);
        // An empty list is never added to the commit parameter.
        if (!foldersToDeleteDeeply.isEmpty()) {
            removeParm.addFoldersToDeleteSubtree(foldersToDeleteDeeply);
        }
        if(!nonfoldersToDelete.isEmpty()){
        	removeParm.addItemsToDelete(nonfoldersToDelete);
        }		
        CommitOperation removeOp = new CommitOperation(workspaceHandle, new ICommitParameter[] {removeParm}, rtc);
        CommitOperation.Result removeResult = null;
        // throwOverlapException always throws. Whenever either catch block runs, execution never
        // reaches the line that reads removeResult.
        try {
			removeResult = removeOp.run(monitor);
		} catch (ItemAlreadyInActiveChangeSetException iaiec) {
			IItemOverlapData overlap = (IItemOverlapData)iaiec.getData();
			throwOverlapException(iaiec, overlap.getItem());
		} catch (DeleteSubtreeOverlapsException dsoe) {
			IVersionableHandle data = (IVersionableHandle) dsoe.getData();
			throwOverlapException(dsoe, data);
		}
        UpdateReport removeUpdate = removeResult.getReport();
        // then close the source change set
        new CloseChangeSetsOperation(workspaceHandle, 
        		Collections.singletonList(rtc.fetchLatest(sourceComponentChangeSet)), 
        		rtc, true, true, HistoricEntry.OperationKind.MOVE_WITH_HISTORY).run(null);
        
        // create a change set in the target component, and add the items to save there
        ICommitParameter addParm = ICommitParameter.FACTORY.create(targetComponentChangeSet);
        
		// BEGIN--- code to deal with links associated with the items moved 
        // compute links for the predecessor states
        Map<StateId <IVersionable>, ExternalLinks> externalLinks = LinkServiceUtils.getLinks
			(predecessorStates, rtc, false);
       
        // getLinks keys the links by state id, but the items to save are keyed by item id
        Map<UUID, ExternalLinks> itemIdToExternalLinks = NewCollection.hashMap();
        // Each predecessor state belongs to a distinct item, so re-keying by item id loses no
        // entries.
        for(Map.Entry<StateId <IVersionable>, ExternalLinks> entry : externalLinks.entrySet()) {
        	UUID itemUUID = entry.getKey().getItemUUID();
        	itemIdToExternalLinks.put(itemUUID, entry.getValue());        	
        }
       	// END--- code to deal with links associated with the items moved         
        
    	for (Map.Entry<UUID,IVersionable> entry : statesToSave.entrySet()) {
            ExternalLinks links = itemIdToExternalLinks.get(entry.getKey());
            addParm.addItemToSave(entry.getValue(), links == null ? NO_LINKS : links.asLinkEntries());
    	}    	
    	// The unmoved descendants are committed in the same change set as the moved items, so the
    	// subtrees arrive complete.
    	addParm.addItemsToRevert(statesToRevert.values());
        CommitOperation addOp = new CommitOperation(workspaceHandle, new ICommitParameter[] {addParm}, rtc);
        CommitOperation.Result addResult = null;
        try {
			// Overlaps during the save are reported the same way as during the delete.
			addResult = addOp.run(monitor);
		} catch (ItemAlreadyInActiveChangeSetException iaiec) {
			IItemOverlapData overlap = (IItemOverlapData)iaiec.getData();
			throwOverlapException(iaiec, overlap.getItem());
		} catch (DeleteSubtreeOverlapsException dsoe) {
			IVersionableHandle data = (IVersionableHandle) dsoe.getData();
			throwOverlapException(dsoe, data);
		}
        UpdateReport addUpdate = addResult.getReport();
        // then close the target change set
        new CloseChangeSetsOperation(workspaceHandle, 
        		Collections.singletonList(rtc.fetchLatest(targetComponentChangeSet)), 
        		rtc, true, true, HistoricEntry.OperationKind.MOVE_WITH_HISTORY).run(null);
        
		// Both entries are fetched again so that the link and the "after" summaries use the states
		// produced by the two commits.
		sourceCE = rtc.fetchLatest(sourceCE);
		targetCE = rtc.fetchLatest(targetCE);
		// link the moved items to the source component's history
		CrossComponentLink link = ScmFactory.eINSTANCE.createCrossComponentLink();
		
		// The link points at the source entry's history graph node as it stands after the delete
		// commit.
		link.setHistoryGraphNode(sourceCE.getHistoryGraphNode());

		// The moved items include the saved working copies and the handles of the reverted
		// descendants.
		link.getItemsMoved().addAll(statesToSave.values());
		link.getItemsMoved().addAll(statesToRevert.values());
		// set the link on the last change set committed - i.e. the target
		ChangeSet cs = ((ChangeSet) rtc.getWorkingCopy(rtc.fetchLatest(targetComponentChangeSet)));
		cs.setXComponentLink(link);
		
		// Permissions are copied for every item with a state selection, moved items and their
		// descendants alike.
		copyVersionablePermissions(stateSelections);
		
		if (!versionableMapWithCustomAttrs.isEmpty()) {
			copyCustomAttributes(statesToSave, versionableMapWithCustomAttrs);
		}
		
		// merge the update reports together and return
		UpdateReport result = mergeUpdateReports(removeUpdate, addUpdate, sourceConfigBefore, sourceCHBefore,
				targetConfigBefore, targetCHBefore, sourceCE, targetCE);
		
		WorkspaceUpdateReportResult workspaceUpdateResult = ScmDtoFactory.eINSTANCE.createWorkspaceUpdateReportResult();
    	workspaceUpdateResult.setReport(result);
    	return workspaceUpdateResult;
    }

	/**
	 * @param stateSelections
	 * @throws TeamRepositoryException
	 */
	private void copyVersionablePermissions(Map<UUID, StateSelection> stateSelections)
			throws TeamRepositoryException {
		// Reads the permissions of all given items from the source component, without touching the
		// items themselves. Each returned report groups the item ids that share one read context.
		// The group is saved to the target component under that same context id and context type.
		Map<UUID, StateSelection> versionablesToCopy;
		versionablesToCopy = stateSelections;
		IVersionablePermissionProvider vpp = VersionablePermissionsProvider.createFor(rtc);
		UUID[] itemIds = (UUID[]) versionablesToCopy.keySet().toArray(new UUID[versionablesToCopy.keySet().size()]);
		IVersionablePermissionsReport[] reports = vpp.getPermissions(rtc, sourceComponentHandle.getItemId(), itemIds, false);
		for (IVersionablePermissionsReport report : reports) {
			vpp.savePermissions(rtc, targetComponentHandle.getItemId(), 
					(UUID[]) report.getItemsIds().toArray(new UUID[report.getItemsIds().size()]),
					report.getContext().getReadContext().getItemId(),
					VersionablePermissionsProvider.getContextType(report.getContext().getReadContext()));
		}
	}

	/**
	 * @param tre
	 * @param data
	 * @throws CrossComponentMoveOverlapsActiveException
	 */
	private void throwOverlapException(TeamRepositoryException tre, IVersionableHandle data) throws CrossComponentMoveOverlapsActiveException {
		// Always throws. The TeamRepositoryException from the commit is replaced by a
		// cross-component overlap exception whose data is the overlapping item, so callers see a
		// single exception type for both overlap cases.
		CrossComponentMoveOverlapsActiveException exception = new CrossComponentMoveOverlapsActiveException(Messages.getString("CrossComponentMoveOperation.2")); //$NON-NLS-1$
		exception.setData(data);
		throw exception;
	}

	/**
	 * @param removeUpdate
	 * @param addUpdate
	 * @return the merged update report with the before and after component states
	 * @throws TeamRepositoryException
	 */
	private UpdateReport mergeUpdateReports(UpdateReport removeUpdate, UpdateReport addUpdate, 
			long sourceConfigBefore, long sourceCHBefore, long targetConfigBefore, long targetCHBefore,
			ComponentEntry sourceCE, ComponentEntry targetCE) throws TeamRepositoryException {
		
		// merge the results
		UpdateReport result = mergeUpdates(targetComponentHandle, removeUpdate, addUpdate);
		// The merged report takes its start state from the delete commit's report, which is the
		// first change the move makes.
		result.setStateBefore(removeUpdate.getStateBefore());
		
		// set up the UpdateReport
		ComponentStateSummary sourceSummary = ScmDtoFactory.eINSTANCE.createComponentStateSummary();
		sourceSummary.setComponent(sourceComponentHandle);
		sourceSummary.setChangeHistoryState(sourceCHBefore);
		sourceSummary.setConfigurationState(sourceConfigBefore);
		ComponentStateSummary targetSummary = ScmDtoFactory.eINSTANCE.createComponentStateSummary();
		targetSummary.setComponent(targetComponentHandle);
		targetSummary.setChangeHistoryState(targetCHBefore);
		targetSummary.setConfigurationState(targetConfigBefore);
		result.getComponentStateSummariesBefore().add(sourceSummary);
		result.getComponentStateSummariesBefore().add(targetSummary);
		
		// set up the post-operation states
		ComponentStateSummary sourceSummaryAfter = ScmDtoFactory.eINSTANCE.createComponentStateSummary();
		sourceSummaryAfter.setComponent(sourceComponentHandle);
		sourceSummaryAfter.setChangeHistoryState(sourceCE.getChangeHistoryState());
		sourceSummaryAfter.setConfigurationState(sourceCE.getConfigurationState());
		result.getComponentStateSummaries().add(sourceSummaryAfter);
		ComponentStateSummary targetSummaryAfter = ScmDtoFactory.eINSTANCE.createComponentStateSummary();
		targetSummaryAfter.setComponent(targetCE.getComponent());
		targetSummaryAfter.setChangeHistoryState(targetCE.getChangeHistoryState());
		targetSummaryAfter.setConfigurationState(targetCE.getConfigurationState());
		result.getComponentStateSummaries().add(targetSummaryAfter);
		return result;
	}

	/**
	 * @param statesToSave
	 * @param versionableMapWithCustomAttrs
	 * @throws TeamRepositoryException
	 */
	private void copyCustomAttributes(Map<UUID, IVersionable> statesToSave,
			Map<UUID, Map<String, Object>> versionableMapWithCustomAttrs) throws TeamRepositoryException {
		// Copies the attributes captured from the deleted source items onto the new target states.
		// It returns silently if nothing was saved, if the target component defines no file
		// attributes, if the target component is not in the workspace, or if no state selections
		// come back.
		if (statesToSave.isEmpty()) {
			return;
		}
		if (targetComponentHandle == null) {
			throw new IllegalArgumentException();
		}
		Component component = rtc.fetchLatest(targetComponentHandle);
		if (component == null) {
			throw new IllegalArgumentException();
		}
		// Only attribute definitions of the file category on the target component are used when
		// the values are written.
		ExtendedAttributeDefinition attrDefList = ExtendedAttributeDefinitionUtils.getExtendedAttributeDefinitions(component, ExtendedAttributeDefinitionUtils.ArtifactCategory.FILE.getCategory(), rtc);
		if (attrDefList == null || attrDefList.getAllDefinedAttributes().isEmpty()) {
			return;
		}
		ComponentEntry wce = WorkspaceUtils.findComponentEntryForComponentInWorkspace(workspaceHandle, component, rtc);
		if (wce == null) {
			return;
		}
		ConfigurationHandle configHandle = rtc.getConfigForComponentEntry(wce);
		// The saved items are looked up in the target configuration after the commit. Their states
		// there are the successors that receive the attributes.
		Map<UUID, StateSelection> stateSelectionMap = rtc.retrieveStateSelections(configHandle, this.getHandles(statesToSave), null, 2);

		if (stateSelectionMap == null) {
			return;
		}
		// Items with no state in the target configuration are skipped, as are items whose
		// attributes were not captured.
		for (IVersionableHandle copyToItemHandle : statesToSave.values()) {
			StateSelection ss = stateSelectionMap.get(copyToItemHandle.getItemId());
			if (ss == null) {
				continue;
			}
			UUID stateId = ss.getState();
			if (stateId == null) {
				continue;
			}

			// The handle names the item's current state in the target component, not the working
			// copy that was saved.
			IVersionableHandle successorStateHandle = (IVersionableHandle) copyToItemHandle.getItemType()
					.createItemHandle(copyToItemHandle.getItemId(), stateId);
			if ((successorStateHandle == null) || (!versionableMapWithCustomAttrs.containsKey(successorStateHandle.getItemId()))) {
				continue;
			}
			Map<String, Object> newAttrs = versionableMapWithCustomAttrs.get(successorStateHandle.getItemId());
			ExtendAttributesOperationsUtil.setCustomAttributes(attrDefList, successorStateHandle, newAttrs, rtc);

		}
		return;
	}

	/**
	 * @return the IVersionableHandle from the IVersionables
	 */
	private Collection<IVersionableHandle> getHandles(Map<UUID, IVersionable> forItems) {
		// Collects the item handle of each state, in the map's value order. It feeds the
		// target-configuration lookup in copyCustomAttributes.
		Collection<IVersionableHandle> result = new ArrayList<IVersionableHandle>(forItems.size());
		for (IVersionable vs : forItems.values()) {
			result.add((IVersionableHandle) vs.getItemHandle());
		}
		return result;
	}

	/**
	 * @param newComponent
	 * @param removeUpdate
	 * @param addUpdate
	 */
	public UpdateReport mergeUpdates(IComponentHandle newComponent, UpdateReport removeUpdate, UpdateReport addUpdate) {
		// Builds one report that presents each removed item as newly entering newComponent. The
		// old current state and the previous component come from the delete report. The add report
		// then overwrites the new current state. Example: item X with old state s1 in the source
		// ends with old current s1 from the removal and new current s2 from the save.
		ItemReportStore store = new ItemReportStore(newComponent, Collections.EMPTY_MAP);
		for (IItemUpdateReport iur : removeUpdate.updates()) {
			VersionableHandle item = (VersionableHandle) iur.item();
			UUID itemId = item.getItemId();
			IComponentHandle ch = iur.getComponent();
			store.addNewItem(item, newComponent);
			// A missing state in an item report becomes a null state id instead of causing a
			// failure.
			UUID prevState = iur.getPreviousState() == null ? null : iur.getPreviousState().getStateId();
			store.setPreviousComponent(itemId, ch);
			store.setOldCurrent(itemId, prevState);
			UUID newState = iur.getNewCurrentState() == null ? null : iur.getNewCurrentState().getStateId();
			store.setNewCurrent(itemId, newState);
		}
		// Only the new current state is taken from the add report. The store entry for each item
		// was set up in the removal loop above.
		for (IItemUpdateReport iur : addUpdate.updates()) {
			VersionableHandle item = (VersionableHandle) iur.item();
			UUID itemId = item.getItemId();
			UUID newState = iur.getNewCurrentState() == null ? null : iur.getNewCurrentState().getStateId();
			store.setNewCurrent(itemId, newState);
		}
		UpdateReport result = ScmDtoFactory.eINSTANCE.createUpdateReport();
		store.addToUpdateReport(result);
		return result;
	}
}
