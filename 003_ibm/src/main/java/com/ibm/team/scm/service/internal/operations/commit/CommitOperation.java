/*
 * Applies one batch of check-in instructions to a workspace's component. The instructions cover
 * versionables to save, delete, revert, delete as a subtree, undo, undo a merge for, or mark as
 * merged, each tied to a change set. The constructor merges every instruction into the item info
 * and maps each item to its change set; run() then validates and saves new states, fetches
 * current, before, after and merge states into shared caches, and creates or revises each item's
 * Change in its target active change set. It then rewrites conflict records and state selections,
 * updates permissions and reports, and invokes commit advisors. The caches, state tracker and item
 * report store are filled by early steps and read by later ones, so run() must keep its order.
 * Every change set in one batch must belong to the same component.
 */
package com.ibm.team.scm.service.internal.operations.commit;

import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.common.validation.IItemValidator;
import com.ibm.team.repository.common.validation.PropertyConstraintException;
import com.ibm.team.scm.common.DeleteSubtreeOverlapsException;
import com.ibm.team.scm.common.HierarchicalComponentsChangeNotPermittedException;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.ICurrentPatch;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableChange;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.IllegalRootFolderModificationException;
import com.ibm.team.scm.common.ItemAlreadyInActiveChangeSetException;
import com.ibm.team.scm.common.VersionablePermissionDeniedException;
import com.ibm.team.scm.common.dto.IPermissionContextProvider;
import com.ibm.team.scm.common.dto.IVersionablePermissionsReport;
import com.ibm.team.scm.common.internal.Change;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.ChangeSetHandle;
import com.ibm.team.scm.common.internal.Component;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.ConfigUtil;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.Conflict;
import com.ibm.team.scm.common.internal.MergeState;
import com.ibm.team.scm.common.internal.ScmFactory;
import com.ibm.team.scm.common.internal.StateSelection;
import com.ibm.team.scm.common.internal.Versionable;
import com.ibm.team.scm.common.internal.VersionableHandle;
import com.ibm.team.scm.common.internal.Workspace;
import com.ibm.team.scm.common.internal.dto.CommitParameter;
import com.ibm.team.scm.common.internal.dto.ComponentStateSummary;
import com.ibm.team.scm.common.internal.dto.ExternalLinkEntry;
import com.ibm.team.scm.common.internal.dto.ICommitParameter;
import com.ibm.team.scm.common.internal.dto.ItemOverlapData;
import com.ibm.team.scm.common.internal.dto.NameItemPair;
import com.ibm.team.scm.common.internal.dto.PredecessorInfo;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.common.internal.dto.ServiceConfigurationProvider;
import com.ibm.team.scm.common.internal.dto.UpdateReport;
import com.ibm.team.scm.common.internal.dto.VersionableWithExtraInfo;
import com.ibm.team.scm.common.internal.dto2.VersionablePermissionDeniedExceptionData;
import com.ibm.team.scm.common.internal.gc.ExternalLinks;
import com.ibm.team.scm.common.internal.process.AdvisorDetailConstants;
import com.ibm.team.scm.common.internal.process.UnifiedProcessDescriptionUtil;
import com.ibm.team.scm.common.internal.subcomponents.SubcomponentCommonUtils;
import com.ibm.team.scm.common.internal.util.NewCollection;
import com.ibm.team.scm.common.internal.util.SCMItemUtil;
import com.ibm.team.scm.common.process.CommitOperationData;
import com.ibm.team.scm.common.process.ICommitItem;
import com.ibm.team.scm.service.IScmItemService;
import com.ibm.team.scm.service.internal.ExtendedAttributeDefinition;
import com.ibm.team.scm.service.internal.IFinalizedStateSelections;
import com.ibm.team.scm.service.internal.IVersionablePropertyParticipant;
import com.ibm.team.scm.service.internal.Messages;
import com.ibm.team.scm.service.internal.ModifiedStateSelection;
import com.ibm.team.scm.service.internal.ScmServiceInternal;
import com.ibm.team.scm.service.internal.ScmTransactionContext;
import com.ibm.team.scm.service.internal.db.metadata.historic.HistoricEntry;
import com.ibm.team.scm.service.internal.db.metadata.versionable.StateCacheTableHelper;
import com.ibm.team.scm.service.internal.extension.property.PropertyParticipantRegistry;
import com.ibm.team.scm.service.internal.gc.LinkServiceUtils;
import com.ibm.team.scm.service.internal.operations.DetermineUndoStatesOperation;
import com.ibm.team.scm.service.internal.operations.FinalizeStateSelectionsOperation;
import com.ibm.team.scm.service.internal.operations.ScmServiceOperation;
import com.ibm.team.scm.service.internal.patch.UpdateCurrentPatchAfterCommitOperation;
import com.ibm.team.scm.service.internal.permissions.IVersionablePermissionProvider;
import com.ibm.team.scm.service.internal.permissions.VersionablePermissionsProvider;
import com.ibm.team.scm.service.internal.subcomponents.SubcomponentUtils;
import com.ibm.team.scm.service.internal.tasks.IInternalScmService;
import com.ibm.team.scm.service.internal.utils.ChangeSetUtils;
import com.ibm.team.scm.service.internal.utils.CompatibilityUtil;
import com.ibm.team.scm.service.internal.utils.ConfigurationUtils;
import com.ibm.team.scm.service.internal.utils.ConflictUtils;
import com.ibm.team.scm.service.internal.utils.EndStateMapping;
import com.ibm.team.scm.service.internal.utils.ExtendAttributesOperationsUtil;
import com.ibm.team.scm.service.internal.utils.ExtendedAttributeDefinitionUtils;
import com.ibm.team.scm.service.internal.utils.IExceptionFactory;
import com.ibm.team.scm.service.internal.utils.IVersionablePropertyCache;
import com.ibm.team.scm.service.internal.utils.ItemReportStore;
import com.ibm.team.scm.service.internal.utils.ProcessUtils;
import com.ibm.team.scm.service.internal.utils.SelectionTable;
import com.ibm.team.scm.service.internal.utils.StateMap;
import com.ibm.team.scm.service.internal.utils.StateUtils;
import com.ibm.team.scm.service.internal.utils.WorkspaceUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class CommitOperation extends ScmServiceOperation {
	
	/**
	 * Name and parent of each known state, keyed by state id. It is filled by
	 * fetchVersionableProperties and by store(), and read by the change-kind calculator, rename
	 * and reparent detection, and calculateParents.
	 */
	private final IVersionablePropertyCache stateCache = StateUtils.createVersionableMapping();
	
	/**
	 * Full state objects keyed by state id, filled by fetchStatesAcrossTypes. The change-kind
	 * calculator and getSubcomponentInfoFile read them, so a state must be loaded here before its
	 * change kind is computed.
	 */
	private final StateMap beforeAndAfterStates = new StateMap();
	
	/**
	 * Created in run() once the component and affected items are known; it stays null before that,
	 * so nothing that reads old or new currents may run earlier.
	 */
	private ItemReportStore itemReportStore;
	
	/**
	 * Union of all instructions from every commit parameter, plus the added, moved, deleted and
	 * proactively undone sets discovered while processing.
	 */
	private final CommitItemInfo itemInfo = new CommitItemInfo();
	
	/**
	 * Maps each change set to the item ids its instructions touch, and holds the target active
	 * change sets and their updatable changes.
	 */
	private final CommitChangeTracker changeTracker;
	
	/**
	 * Per-item after state, name and parent as this commit will leave them; updated by saves,
	 * reverts, undos and mark-as-merged resolutions.
	 */
	private final CommitStateTracker stateTracker = new CommitStateTracker();
	
	private final IWorkspaceHandle workspaceHandle;
	
	private Workspace workspace;
	
	/**
	 * Workspace time captured in initialize(); createUpdateReport records it as the report's
	 * before time.
	 */
	private long wTime;
	
	private Component component;
	
	/**
	 * Component entry of the component in the workspace. run() replaces it with a working copy, so
	 * conflict records read before that swap come from the original entry.
	 */
	private ComponentEntry wce;
	
	/**
	 * Configuration of the component entry; every state selection lookup in this operation goes
	 * through it.
	 */
	private ConfigurationHandle configHandle;
	
	private final Collection<Option> options;
	
	/**
	 * Current (pre-commit) selections keyed by item id, filled in several passes by
	 * fetchStateSelections and fetchNewParentSelections; reads assume the item was fetched
	 * earlier.
	 */
	private final SelectionTable extendedStateSelections = new SelectionTable();
	
	/**
	 * New selections built by modifyStateSelection from the current ones; handed to
	 * FinalizeStateSelectionsOperation in processStateSelections.
	 */
	private final Map<UUID,ModifiedStateSelection> modifiedStateSelections = NewCollection.hashMap();
	
	/**
	 * Target state of each undo, keyed by item id; null until calculateUndoTargetStates or
	 * recognizeImplicitUndo creates it, and a value may itself be null.
	 */
	private Map<UUID,VersionableHandle> targetStatesForUndoMap;
	
	/**
	 * Stays null when no undo or undo-merge items exist; when set, updateItemReportStore treats
	 * these items as having no remaining fork.
	 */
	private Set<UUID> activeForksUndone;
	
	/**
	 * Conflicts this commit resolves, keyed by item id; ConflictUtils.updateConflicts receives its
	 * values.
	 */
	private final Map<UUID,IVersionableHandle> conflictsToResolve = NewCollection.hashMap();
	
	/**
	 * Conflicts recorded on the component entry before the commit, keyed by item id; built in
	 * run() before the working copy is taken.
	 */
	private Map<UUID,Conflict> existingConflicts;
	
	/**
	 * Conflicts that undoing reintroduces, as reported by DetermineUndoStatesOperation; used to
	 * restore conflict details in the report store.
	 */
	private final Map<UUID,Conflict> recreateConflicts = NewCollection.hashMap();
	
	/**
	 * Per-item conflict activity, computed at the start of processItemByItem; an item marked true
	 * is never a proactive-undo candidate.
	 */
	protected Map<UUID,Boolean> conflictActivityMap;
	
	/**
	 * Builds DeleteSubtreeOverlapsException for subtree deletions that clash with other changes to
	 * descendants.
	 */
	private static final IExceptionFactory DELTREE_OVERLAP = new IExceptionFactory.AbstractExceptionFactory() {
		@Override
		public TeamRepositoryException createException(String message) {
			return new DeleteSubtreeOverlapsException(message);
		}
	};
	
	/**
	 * Builds IllegalRootFolderModificationException when a saved root folder is given a parent or
	 * a name.
	 */
	private static final IExceptionFactory ROOT_FOLDER_FACTORY = new IExceptionFactory.AbstractExceptionFactory() {
		@Override
		public TeamRepositoryException createException(String message) {
			return new IllegalRootFolderModificationException(message);
		}
	};
	
	/**
	 * Computes change kinds from the two state caches, so both must already hold the before and
	 * after states involved or the kind is computed from missing data.
	 */
	private final ChangeKindCalculator changeKindCalculator = new ChangeKindCalculator() {
		@Override
		protected UUID getParent(UUID stateId) {
			return stateCache.getParent(stateId);
		}
		@Override
		protected String getName(UUID stateId) {
			return stateCache.getName(stateId);
		}
		@Override
		protected EObject getEObject(UUID stateId) {
			return (EObject)beforeAndAfterStates.get(stateId);
		}
	};
	
	/**
	 * AllowSubcomponentChanges skips the check that forbids deleting the subcomponent data file.
	 */
	public static enum Option {
		AllowSubcomponentChanges,
	}
	
	/**
	 * Same as the main constructor with no options set.
	 */
	public CommitOperation(IWorkspaceHandle workspaceHandle, ICommitParameter[] instructions,
			ScmTransactionContext rtc) throws TeamRepositoryException {
		this(workspaceHandle, instructions, rtc, EnumSet.noneOf(Option.class));
	}
	
	/**
	 * Collects every instruction and locks the version identifier rows of all affected items;
	 * throws IllegalArgumentException on a null or empty instruction array.
	 */
	public CommitOperation(IWorkspaceHandle workspaceHandle, ICommitParameter[] instructions,
			ScmTransactionContext rtc, Collection<Option> options) throws TeamRepositoryException {
		super(rtc);
		this.workspaceHandle = workspaceHandle;
		this.options = options;
		if (instructions == null || instructions.length == 0) {
			throw new IllegalArgumentException("Commit must take at least one instruction");
		}
		changeTracker = new CommitChangeTracker(rtc.getLog());
		for (ICommitParameter parameter : instructions) {
			// Each parameter is cast to the concrete CommitParameter, so other ICommitParameter
			// implementations fail here with ClassCastException.
			CommitParameter instruction = (CommitParameter)parameter;

			IChangeSetHandle changeSet = instruction.getChangeSet();
			// Every item id of every instruction kind is mapped to this change set, which later
			// decides the target active change set for that item.
			UUID csItemId = instruction.getChangeSet().getItemId();
			changeTracker.addChangeSet(changeSet);

			Collection<IVersionable> itemsToSave = instruction.getItemsToSave();
			Collection<VersionableWithExtraInfo> itemsToSave2 = instruction.getItemsToSave2();
			itemInfo.addItemsToSave(itemsToSave);
			itemInfo.addItemsToSave2(itemsToSave2);
			for(UUID itemId: ConfigUtil.getItemIds(itemsToSave)){
				changeTracker.updateMappings(csItemId,itemId);
			}
			// Extra-info saves come wrapped, so their ids are taken through getItemIds below
			// rather than ConfigUtil.
			for(UUID itemId: getItemIds(itemsToSave2)){
				changeTracker.updateMappings(csItemId, itemId);
			}
			
			List<IVersionableHandle> itemsToDelete = instruction.getItemsToDelete();
			itemInfo.addItemsToDelete(itemsToDelete);
			for(UUID itemId: ConfigUtil.getItemIds(itemsToDelete)){
				changeTracker.updateMappings(csItemId, itemId);
			}
			
			List<IVersionableHandle> itemsToRevert = instruction.getItemsToRevert();
			itemInfo.addItemsToRevert(itemsToRevert);
			for(UUID itemId: ConfigUtil.getItemIds(itemsToRevert)){
				changeTracker.updateMappings(csItemId, itemId);
			}
			
			List<IFolderHandle> foldersToDeleteSubtree = instruction.getFoldersToDeleteSubtree();
			itemInfo.addFoldersToDeleteSubtree(foldersToDeleteSubtree);
			for(UUID itemId: ConfigUtil.getItemIds(foldersToDeleteSubtree)){
				changeTracker.updateMappings(csItemId, itemId);
			}
			
			List<IVersionableHandle> itemsToUndo = instruction.getItemsToUndo();
			itemInfo.addItemsToUndo(itemsToUndo);
			for(UUID itemId : ConfigUtil.getItemIds(itemsToUndo)){
				changeTracker.updateMappings(csItemId, itemId);
			}
			
			List<IVersionableHandle> itemsToUndoMerge = instruction.getItemsToUndoMerge();
			itemInfo.addItemsToUndoMerge(itemsToUndoMerge);
			for(UUID itemId : ConfigUtil.getItemIds(itemsToUndoMerge)){
				changeTracker.updateMappings(csItemId, itemId);
			}
			
			List<IVersionableHandle> itemsToMarkAsMerged = instruction.getItemsToMarkAsMerged();
			itemInfo.addItemsToMarkAsMerged(itemsToMarkAsMerged);
			for(UUID itemId : ConfigUtil.getItemIds(itemsToMarkAsMerged)){
				changeTracker.updateMappings(csItemId, itemId);
			}
			
			// Predecessor infos create no change set mapping; initializePredecessorInfos later
			// requires each to match an affected item.
			itemInfo.addPredecessorInfos(instruction.getPredecessorInfos());
		}
		// Row locks are taken over the full union of affected items, once, after all instructions
		// are merged.
		rtc.lockVersionIdentifierRows(itemInfo.getAffectedItems());
	}
	
	/**
	 * Collects the item ids of wrapped versionables into a set; repeated items collapse to one
	 * entry.
	 */
	private Set<UUID> getItemIds(Collection<? extends VersionableWithExtraInfo> items) {
		final Set<UUID> result = NewCollection.hashSet(items.size()*2);
		for(VersionableWithExtraInfo v: items){
			result.add(v.getVersionable().getItemId());
		}
		return result;
	}

	/**
	 * Drives the commit. initialize() saves states and loads first selections, the tracker
	 * resolves target change sets, overlap is checked, and then states and selections are fetched
	 * in stages before processItemByItem builds the Changes. Conflicts, selections, permissions
	 * and reports follow, and advisors run last over the finished report data.
	 */
	@Override
	public Result run(IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException {
		initialize();
		// Target change sets must be known before scanTargetActivesForOverlap compares them with
		// other active change sets.
		changeTracker.determineTargetChangeSets(rtc);
		scanTargetActivesForOverlap();
		changeTracker.buildChangeMaps();
		// Conflicts are read from the original entry, before the next lines replace wce and build
		// the report store over all affected items.
		existingConflicts = ConflictUtils.createConflictMap(wce);
		itemReportStore = new ItemReportStore(component, itemInfo.getAffectedItemsMap());
		wce = rtc.getWorkingCopy(wce, HistoricEntry.OperationKind.COMMIT);
		rebuildGraphNodes(wce, changeTracker.getChangeSetHandles());
		// May imply deletions and add undo target states, so the selections and current states
		// below are fetched again afterwards.
		inspectItemsToBeUndone();
		rtc.checkCancelled(monitor);
		fetchStateSelections(itemInfo.getAffectedItems());
		fetchCurrentStates();
		// Mark-as-merged items take their current selection as the after state; this must happen
		// before parents are calculated.
		calculateStatesForExplicitConflictResolutions();
		// New parents of moved or added items need their own selections and name/parent properties
		// before calculateParents runs.
		Collection<IVersionableHandle> newParents = stateTracker.getNewParents();
		fetchNewParentSelections(newParents);
		fetchParentStates(newParents);
		calculateParents();
		// Loads every before, merge, after and conflict merge state that change-kind calculation
		// will need during processItemByItem.
		scanChangeSetsAndSelectionsForRequiredStates();
		processItemByItem();

		// Relies on the added and moved sets that processItemByItem just filled.
		checkParentPermissions();
		updateConflictRecords();
		
		rtc.checkCancelled(monitor);

		// Selections are finalized only after conflict records are settled, because the item
		// report store and conflict maps feed them.
		processStateSelections();
		updateItemPermissions();
		updateBlameCache();
		
		UpdateReport report = createUpdateReport();
		// Needs the finished report; also checks that no item in the current patch belongs to
		// another change set.
		updateConfigurationStateSummaries(report, monitor);
		
		// Only a commit that touches the subcomponent data file refreshes the cached
		// subcomponents.
		if(isSubcomponentFileModified()){
			updateCachedSubcomponents();
		}
		
		// The return value is computed before advisors run; an advisor that throws still aborts
		// the commit.
		Result result = getReturnValue(report);

		rtc.checkCancelled(monitor);
			
		invokeCommitAdvisorOperation();

		return result;
	}

	/**
	 * Passes the working-copy entry and the data file's new content, which may be null when no
	 * state for it is known.
	 */
	private void updateCachedSubcomponents() throws TeamRepositoryException {
		
		SubcomponentUtils.updateCachedSubcomponents(rtc, wce, getSubcomponentInfoFile());
	}

	/**
	 * Looks for the data file first among saved items, then falls back to its after state in
	 * beforeAndAfterStates; returns null if neither has it, for example when it is deleted.
	 */
	private IVersionable getSubcomponentInfoFile() {
		UUID dataFileId = SubcomponentCommonUtils.getDataFileID(component);
		IVersionable versionable = findVersionableInSaves(dataFileId);
		if(versionable==null){
			UUID state = stateTracker.getState(dataFileId);
			if(state!=null){
				versionable = (IVersionable)beforeAndAfterStates.get(state);
			}
		}
		return versionable;
	}

	/**
	 * Any instruction that names the data file counts, including deletion, revert or undo.
	 */
	private boolean isSubcomponentFileModified() {
		UUID dataFileID = SubcomponentCommonUtils.getDataFileID(component);
		if(itemInfo.getAffectedItem(dataFileID)!=null){
			return true;
		}
		return false;
	}

	/**
	 * Assembles CommitOperationData describing each item's before and after state and change type,
	 * plus per-change-set items and items with prior changes, then runs the advisors registered
	 * for the commit operation id.
	 */
	private void invokeCommitAdvisorOperation() throws TeamRepositoryException {

			IComponentHandle componentHandle = (IComponentHandle) component.getItemHandle();
			IScmService scmService = rtc.service(IScmService.class);
			CommitOperationData data = new CommitOperationData(workspace, component, scmService);

			populateCommitOperationData(itemInfo.getSavedItems(), componentHandle, scmService, data);
			
			List<IVersionableHandle> versionableHandlesOfItemsToDelete = new ArrayList<IVersionableHandle>();
			
			//folder handles converted to versionable handles
			List<IFolderHandle> foldersToBeDeleted = itemInfo.getDeleteSubtreeItems();
					
			// Subtree-deletion folders are re-created as generic versionable handles keyed by
			// their item and state ids so they join the delete list.
			for(int i=0; i<foldersToBeDeleted.size(); i++) {
				versionableHandlesOfItemsToDelete.add((IVersionableHandle) IFolder.ITEM_TYPE.createItemHandle(foldersToBeDeleted.get(i).getItemId(), foldersToBeDeleted.get(i).getStateId()));
			}
			
			versionableHandlesOfItemsToDelete.addAll(itemInfo.getDeletedItems());
			populateCommitOperationData(versionableHandlesOfItemsToDelete, componentHandle, scmService, data, ICommitItem.ChangeType.DELETE_TYPE);
			
			populateCommitOperationData(itemInfo.getRevertedItems(), componentHandle, scmService, data, ICommitItem.ChangeType.REVERT_TYPE);
			populateCommitOperationData(itemInfo.getUndoneItems(), componentHandle, scmService, data, ICommitItem.ChangeType.UNDO_TYPE);
			populateCommitOperationData(itemInfo.getUndoMergeItems(), componentHandle, scmService, data, ICommitItem.ChangeType.UNDO_MERGE_TYPE);
			populateCommitOperationData(itemInfo.getMarkAsMerges(), componentHandle, scmService, data, ICommitItem.ChangeType.MARK_AS_MERGED_TYPE);
			
			
			//get itemids for each changeset
			Collection<IChangeSetHandle> changeSetHandles = changeTracker.getChangeSetHandles();
			// Change sets with no mapped items are skipped, so the advisor data lists only change
			// sets that carry work.
			for (IChangeSetHandle changeSetHandle : changeSetHandles) {
				
				Set<UUID> itemsForChangeSet = changeTracker.getItemsForChangeSet(changeSetHandle.getItemId());
				if(itemsForChangeSet == null || itemsForChangeSet.isEmpty()) {
					continue;
				}
				populateCommitOperationData(changeSetHandle, itemsForChangeSet, scmService, data);
			}

			// Last, items whose target active change set already held a change before this commit
			// are reported.
			populateCommitOperationDataWithExistingChanges(data);
			
			ProcessUtils.runAdvisorsFor("com.ibm.team.scm.server.commit", componentHandle, data, ProcessUtils.EMPTY_BLOCK, rtc);
	}

	/**
	 * Starts from every item that already has an updatable change and drops those whose change was
	 * created by this commit, leaving items with pre-existing modifications.
	 */
	private void populateCommitOperationDataWithExistingChanges(
			CommitOperationData data) {
		Set<UUID> existingModifications = new HashSet<UUID>(changeTracker.getUpdatableItemIds());
		
		for (Iterator<UUID> iterator = existingModifications.iterator(); iterator.hasNext();) {
			UUID itemId = iterator.next();
			if(changeTracker.isNewlyAdded(itemId)){
				iterator.remove();				
			}
		}
		
		data.addItemsWithExistingChangesInActiveChangeSets(existingModifications);
	}

	/**
	 * Records the item ids this commit maps to the given change set.
	 */
	private void populateCommitOperationData(IChangeSetHandle changeSetHandle,
			Set<UUID> itemsForChangeSet, IScmService scmService,
			CommitOperationData data) {
		data.addChangeSetChanges(changeSetHandle, itemsForChangeSet);
	}
	
	/**
	 * Classifies each saved item. Moved or renamed takes precedence, then no old current means an
	 * addition, otherwise a modification. For example, an item with old current S1 that is also in
	 * the moved set is reported as MOVE_RENAME even though S1 is not null.
	 */
	private void populateCommitOperationData(List<IVersionable> versionableHandleList, IComponentHandle componentHandle, IScmService scmService, CommitOperationData data) throws TeamRepositoryException {
		if (versionableHandleList==null || versionableHandleList.isEmpty()) {
			return;
		}
		for(IVersionableHandle afterState : versionableHandleList) {
			UUID itemId = afterState.getItemId();
			// Old and selected currents come from the report store filled in processItemByItem, so
			// a null before state yields a handle with no state id.
			UUID beforeStateId = itemReportStore.getOldCurrent(itemId); 
			IVersionableHandle beforeStateHandle = (IVersionableHandle) afterState.getItemType().createItemHandle(itemId, beforeStateId);
			
			UUID afterStateId = itemReportStore.getSelectedCurrent(itemId);
			IVersionableHandle afterStateHandle = (IVersionableHandle) afterState.getItemType().createItemHandle(itemId, afterStateId);
			
			Set<UUID> movedAndRenamedItemUUIDs = itemInfo.getItemsMoved();
			
			if(movedAndRenamedItemUUIDs.contains(itemId)) {
				data.setItem(beforeStateHandle, afterStateHandle, ICommitItem.ChangeType.MOVE_RENAME_TYPE);
			}
			else if (beforeStateId==null) {
				data.setItem(beforeStateHandle, afterStateHandle, ICommitItem.ChangeType.ADD_TYPE);
			} else {
				data.setItem(beforeStateHandle, afterStateHandle, ICommitItem.ChangeType.MODIFY_TYPE);
			}
		}
	}
	
	/**
	 * Same before/after lookup as the overload above, but every handle gets the caller's fixed
	 * change type.
	 */
	private void populateCommitOperationData(Collection<IVersionableHandle> versionableHandleList, IComponentHandle componentHandle, IScmService scmService, CommitOperationData data, ICommitItem.ChangeType type) throws TeamRepositoryException {
		if (versionableHandleList==null || versionableHandleList.isEmpty()) {
			return;
		}
		for(IVersionableHandle afterState : versionableHandleList) {
			UUID itemId = afterState.getItemId();
			UUID beforeStateId = itemReportStore.getOldCurrent(itemId); 
			IVersionableHandle beforeStateHandle = (IVersionableHandle) afterState.getItemType().createItemHandle(itemId, beforeStateId);
			
			UUID afterStateId = itemReportStore.getSelectedCurrent(itemId);
			IVersionableHandle afterStateHandle = (IVersionableHandle) afterState.getItemType().createItemHandle(itemId, afterStateId);
			data.setItem(beforeStateHandle, afterStateHandle, type);
		}
	}

	/**
	 * For each reverted item, tells the state cache table about the reverted state; any repository
	 * error is logged and the commit continues.
	 */
	private void updateBlameCache() {
		
		if(!itemInfo.getRevertedItems().isEmpty()){
			try {
				StateCacheTableHelper blameHelper = new StateCacheTableHelper(rtc);
				for (IVersionableHandle handle : itemInfo.getRevertedItems()) {
					blameHelper.handleRevert(handle.getStateId());
				}
			} catch (TeamRepositoryException e) {
				rtc.getLog().error(e.getMessage(), e);
			}
		}
		
	}
	
	/**
	 * When the current patch changed, the summary is recomputed from the entry's before summary
	 * with the entry's accept queue size; otherwise the general configuration summary update is
	 * used.
	 */
	protected void updateConfigurationStateSummaries(UpdateReport report, IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException{
		if(updateCurrentPort(monitor)){
			ComponentStateSummary beforeState = ScmServiceInternal.getComponentStateSummary(wce);
			ScmServiceInternal.updateComponentStateSummary(report, wce, beforeState, false, true, true, true, false, wce.getAcceptQueueSize(), HistoricEntry.OperationKind.COMMIT, rtc);
		}else{
			ScmServiceInternal.internalUpdateConfigurationStateSummaries(report, wce, false, HistoricEntry.OperationKind.COMMIT, rtc);
		}
	}
	
	/**
	 * Groups newly added and moved items under their new parent, asks for the parents'
	 * permissions, and throws on the first report listing inaccessible parents. Older clients get
	 * a plain PermissionDeniedException; newer ones get a VersionablePermissionDeniedException
	 * carrying a formatted description of the failed items.
	 */
	private void checkParentPermissions() throws TeamRepositoryException {
		Set<UUID> added = itemInfo.getItemsAdded();
		Set<UUID> moved = itemInfo.getItemsMoved();
		Map<UUID, Set<UUID>> parentChildMap = NewCollection.hashMap();
		// Nothing to check when no item was added or moved; the empty map created above is
		// discarded.
		if (added.isEmpty() && moved.isEmpty()) {
			return;
		}
		for (UUID itemId : added) {
			UUID parentId = stateTracker.getParentId(itemId);
			Set<UUID> newChildren = parentChildMap.get(parentId);
			if (newChildren == null)
				parentChildMap.put(parentId, newChildren = NewCollection.hashSet());
			newChildren.add(itemId);
		}
		for (UUID itemId : moved) {
			UUID parentId = stateTracker.getParentId(itemId);
			Set<UUID> newChildren = parentChildMap.get(parentId);
			if (newChildren == null)
				parentChildMap.put(parentId, newChildren = NewCollection.hashSet());
			newChildren.add(itemId);
		}
		UUID[] parentIds = parentChildMap.keySet().toArray(new UUID[parentChildMap.size()]);
		IVersionablePermissionProvider vpp = VersionablePermissionsProvider.createFor(rtc);
		IVersionablePermissionsReport[] reports = vpp.getPermissions(rtc,component.getItemId(), parentIds, true);
		for (IVersionablePermissionsReport report : reports) {
			if (report.isReportOfInaccessible()) {
				final List inaccessibleParents = report.getItemsIds();
				List<IVersionableHandle> versionables = NewCollection.arrayList();
				// Only UUID entries are turned into folder handles, and these carry no state id.
				for (Object ip : inaccessibleParents) {
					if (ip instanceof UUID) {
						UUID uuid = (UUID) ip;
						versionables.add((IVersionableHandle)IFolder.ITEM_TYPE.createItemHandle(uuid, null));
					}
				}
				
				String userId = rtc.getLoggedInContributor().getUserId();
				List<NameItemPair> failedAddsAndMoves = getNameItemPairs(report.getItemsIds(), parentChildMap);
				String message;
				// One failed child gets a message naming that child; more than one gets a message
				// naming only the user and component.
				if (failedAddsAndMoves.size()==1) {
					message = NLS.bind(Messages.getString("CommitOperation.21"), new String[] { userId, failedAddsAndMoves.get(0).getName(), component.getName()}); //$NON-NLS-1$
				}
				else {
					message = NLS.bind(Messages.getString("CommitOperation.22"), userId, component.getName()); //$NON-NLS-1$
				}
				if (CompatibilityUtil.isPre40xClient()) {
					throw new PermissionDeniedException(message);
				}
				UUID repoId = rtc.repositoryItemService().getRepositoryRoot().getItemId();
				VersionablePermissionDeniedException ex = VersionablePermissionDeniedException.exceptionFor(message, repoId, workspaceHandle, component, versionables, true);
				VersionablePermissionDeniedExceptionData data = (VersionablePermissionDeniedExceptionData) ex.getData();
				String aml = getAml(message, Messages.getString("CommitOperation.23"), repoId, failedAddsAndMoves); //$NON-NLS-1$
				if (aml!=null) {
					data.setAml(aml);
				}
				throw ex;
			}
		}
	}

	/**
	 * For each inaccessible parent, lists its new children that are among the saved items;
	 * children not found in the saves produce no pair.
	 */
	private List<NameItemPair> getNameItemPairs(List<UUID> parentItemsIds, Map<UUID, Set<UUID>> parentChildMap) {
		List<NameItemPair> result = NewCollection.arrayList();
		for (UUID parentId : parentItemsIds) {
			Set<UUID> children = parentChildMap.get(parentId);
			for (UUID child : children) {
				IVersionable versionable = findVersionableInSaves(child);
				if (versionable!=null) {
					NameItemPair nameItemPair = ScmDtoFactory.eINSTANCE.createNameItemPair();
					nameItemPair.setItem((IVersionableHandle) versionable.getItemHandle());
					nameItemPair.setName(versionable.getName());
					result.add(nameItemPair);
				}
			}
		}
		return result;
	}

	/**
	 * Linear search through the saved items by item id; returns null when the id was not saved.
	 */
	private IVersionable findVersionableInSaves(UUID child) {
		List<IVersionable> savedItems = itemInfo.getSavedItems();
		for (IVersionable v : savedItems) {
			if (v.getItemId().equals(child)) {
				return v;
			}
		}
		return null;
	}

	/**
	 * Gathers the states needed to compute change kinds: for items with an existing change its
	 * before and merge states, otherwise the current selection, plus each item's after state and
	 * any conflict merge state. It loads both full states and name/parent properties.
	 */
	private void scanChangeSetsAndSelectionsForRequiredStates()
			throws TeamRepositoryException {
		final List<IVersionableHandle> toFetch = NewCollection.arrayList();
		for (UUID itemId : itemInfo.getAffectedItemIds()) {
			IChange c = changeTracker.getUpdatableChange(itemId);
			if (c != null) {
				if (c.beforeState() != null) {
					toFetch.add((IVersionableHandle)c.beforeState());
				}
				for (IVersionableHandle vh : c.mergeStates()) {
					if (vh == null) continue;
					toFetch.add((IVersionableHandle)vh);
				}
			} else {
				// Without an existing change, the current selection's state plays the role of the
				// before state.
				StateSelection ss = extendedStateSelections.get(itemId);
				if (ss.getState() != null) {
					toFetch.add((IVersionableHandle) ss.getItem().getItemType().createItemHandle(itemId, ss.getState()));
				}
			}
			UUID after = stateTracker.getState(itemId);
			if (after != null) {
				toFetch.add((IVersionableHandle) itemInfo.getAffectedItem(itemId).getItemType().createItemHandle(itemId, after));
			}
			Conflict conflict = existingConflicts.get(itemId);
			if (conflict != null && conflict.getMergeStateId() != null) {
				IVersionableHandle versionable = itemInfo.getAffectedItem(itemId);
				toFetch.add((IVersionableHandle) versionable.getItemType().createItemHandle(versionable.getItemId(), conflict.getMergeStateId()));
			}
		}
		StateUtils.fetchStatesAcrossTypes(toFetch, rtc, beforeAndAfterStates);
		StateUtils.fetchVersionableProperties(toFetch, rtc, stateCache);
	}
	
	/**
	 * Loads name/parent properties for each affected item's current state not already cached. A
	 * second pass loads the before states of existing changes, limited to items this commit
	 * touches.
	 */
	private void fetchCurrentStates() throws TeamRepositoryException {
		Map<UUID,IVersionableHandle> toFetch = NewCollection.hashMap(itemInfo.getAffectedItemsMap().size()*2);
		for(UUID itemId: itemInfo.getAffectedItemIds()){
			StateSelection ss = extendedStateSelections.get(itemId);
			UUID stateId = ss.getState();
			// Items with no current state, such as new additions, have nothing to fetch.
			if (stateId == null || stateCache.containsState(stateId)) continue;
			toFetch.put(itemId, (IVersionableHandle)itemInfo.getAffectedItem(itemId).getItemType().createItemHandle(itemId, stateId));
		}
		StateUtils.fetchVersionableProperties(toFetch.values(), rtc, stateCache);
		
		final Set<UUID> changeMapItems = NewCollection.hashSet(changeTracker.getUpdatableItemIds());
		changeMapItems.retainAll(itemInfo.getAffectedItemIds());
		// Returns early when no affected item already had an updatable change.
		if (changeMapItems.isEmpty()) return;
		toFetch = NewCollection.hashMap(changeMapItems.size()*2);
		for(UUID itemId: changeMapItems){
			IChange c = changeTracker.getUpdatableChange(itemId);
			if(c.beforeState() != null){
				toFetch.put(itemId, c.beforeState());
			}
		}
		StateUtils.fetchVersionableProperties(toFetch.values(), rtc, stateCache);
		
	}

	/**
	 * Loads name/parent properties of the current states of the given parents; parents with no
	 * current selected state are skipped.
	 */
	private void fetchParentStates(Collection<IVersionableHandle> values) throws TeamRepositoryException {
		final Map<UUID, IVersionableHandle> toFetchMap = NewCollection.hashMap(values.size()*2);
		for (IVersionableHandle v : values) {
			final UUID itemId = v.getItemId();
			final StateSelection ss = extendedStateSelections.get(itemId);
			if (ss.getState() != null) {
				toFetchMap.put(itemId, (IVersionableHandle) v.getItemType().createItemHandle(itemId, ss.getState()));
			}
		}
		StateUtils.fetchVersionableProperties(toFetchMap.values(), rtc, stateCache);
	}
	
	/**
	 * Writes all saved versionables in one call, records each returned state in the tracker and
	 * cache, and gives states without a version identifier the next version number. Only those
	 * newly numbered states receive copied links and custom attributes.
	 */
	private void saveVersionables() throws TeamRepositoryException {
		final Map<UUID, IVersionableHandle> mayHaveExtraData = NewCollection.hashMap();
		int length = itemInfo.getSavedItems().size();
		// An empty save list returns before extra info is fetched.
		if(length <= 0) return;
		ensureSavedItemsHaveExtraInfo();
		Versionable[] toSave = new Versionable[length];
		int i = 0;
		for(IVersionable savedInfo: itemInfo.getSavedItems()){
			toSave[i++] = (Versionable)savedInfo;
		}
		Versionable[] savedVersionables = ScmServiceInternal.internalSaveVersionables(rtc, toSave, rtc.getLoggedInContributorHandle());
		for (Versionable v : savedVersionables) {
			final UUID itemId = v.getItemId();
			stateTracker.updateItem(itemId, v.getStateId(), v.getName(), v.getParentId());
			stateCache.store(v);
			// A state that already has an identifier is treated as existing and is not re-numbered
			// or given copied data.
			if (v.getStateId() != null && rtc.getVersionableIdentifier(v.getStateId()) == null) {
				final String versionId = StateUtils.getNextVersionNumber(rtc, v.getItemId());
				rtc.assignVersionIdentifier(v.getItemId(), v.getStateId(), versionId);
				mayHaveExtraData.put(v.getItemId(), v);
			}
		}
		setExtraData(mayHaveExtraData);
	}
	
	private void setExtraData(Map<UUID, IVersionableHandle> mayHaveExtraData) throws TeamRepositoryException {
		copyExternalLinks(mayHaveExtraData);
		copyCustomAttributes(mayHaveExtraData);
	}

	/**
	 * For each newly numbered state, recreates every external link held in its extra info against
	 * the new state.
	 */
	private void copyExternalLinks(Map<UUID, IVersionableHandle> mayHaveExtraData) throws TeamRepositoryException {
		for (Map.Entry<UUID, IVersionableHandle> entry : mayHaveExtraData.entrySet()) {
			UUID itemId = entry.getKey();
			VersionableWithExtraInfo saved = itemInfo.getExtraInfo(itemId);
			if (saved != null) {
				// store links if they have them
				if (!saved.getLinks().isEmpty()) {
					Collection<ExternalLinkEntry> links = saved.getLinks();
					for (ExternalLinkEntry item : links) {
						ExtendAttributesOperationsUtil.createLinks(item.getType(), entry.getValue(),
								new String[] { item.getToLink() }, rtc);
					}
				}
			}
		}
	}

	/**
	 * Fetches full states for saved items that came without extra info, in batches of at most 2048
	 * handles. Clearing the subList view removes those entries from needExtraInfo, which ends the
	 * loop; 5000 items run as batches of 2048, 2048 and 904.
	 */
	private void ensureSavedItemsHaveExtraInfo() throws TeamRepositoryException {
		final List<IVersionableHandle> needExtraInfo = NewCollection.arrayList();
		for(IVersionable savedInfo: itemInfo.getSavedItems()){
			if(itemInfo.getExtraInfo(savedInfo.getItemId()) == null){
				needExtraInfo.add(savedInfo);
			}
		}
		while(!needExtraInfo.isEmpty()){
			IScmService scm = rtc.service(IScmService.class);
			int handlesToFetch = Math.min( needExtraInfo.size(), 2048);
			List<IVersionableHandle> toFetch = needExtraInfo.subList(0, handlesToFetch);
			IVersionableHandle[] handles = toFetch.toArray(new IVersionableHandle[handlesToFetch]);
			toFetch.clear();
			IVersionable[] versionables = scm.configurationFetch(ServiceConfigurationProvider.FACTORY.create(configHandle), handles, IScmService.COMPLETE, null, null);
			for (IVersionable v : versionables) {
				// Entries carrying the deleted-item id represent items the configuration no longer
				// holds and get no extra info.
				if(v.getItemId().equals(ItemUtil.DELETED_UUID)){
					continue;
				}
				itemInfo.addExtraInfo(getExtraInfo(v));
			}
		}
	}

	/**
	 * Wraps a state together with its current external links as link entries.
	 */
	private VersionableWithExtraInfo getExtraInfo(IVersionable state)
			throws TeamRepositoryException {
		VersionableWithExtraInfo result = ScmDtoFactory.eINSTANCE.createVersionableWithExtraInfo();
		result.setVersionable(state);
		ExternalLinks links = LinkServiceUtils.getLinks(state, rtc, false);
		result.getLinks().addAll(links.asLinkEntries());
		return result;
	}
	
	/**
	 * For newly numbered states, copies or defaults extended attributes according to the
	 * component's file attribute definitions. It stops early when no definition uses
	 * copy-from-previous or use-default, and reads the previous version through the
	 * configuration's current selection.
	 */
	private void copyCustomAttributes(Map<UUID, IVersionableHandle> copyToVersionablesMap) throws TeamRepositoryException {
		if (copyToVersionablesMap.isEmpty()) {
			return;
		}
		Assert.isNotNull(component);
		final ExtendedAttributeDefinition attrDefList = ExtendedAttributeDefinitionUtils
				.getExtendedAttributeDefinitions(component, ExtendedAttributeDefinitionUtils.ArtifactCategory.FILE.getCategory(), rtc);
		if((attrDefList == null) || attrDefList.getAllDefinedAttributes().isEmpty()){
			return; // nothing to do
		}
		boolean hasCopyAttribute = false;
		for(String attr: attrDefList.getAllDefinedAttributes()){
			if( attrDefList.getCheckinBehavior(attr) == ExtendedAttributeDefinition.CheckinBehavior.COPY_FROM_PREVIOUS_VERSION
				|| attrDefList.getCheckinBehavior(attr) == ExtendedAttributeDefinition.CheckinBehavior.USE_DEFAULT_VALUE){
				hasCopyAttribute = true;
				break;
			}
		}
		
		// don't need to do anything when we don't have any COPY_FROM_PREVIOUS_VERSION/USE_DEFAULT_VALUE attributes
		if(!hasCopyAttribute){
			return;
		}

		final Map<UUID, StateSelection> stateSelectionMap = rtc.retrieveStateSelections(configHandle, copyToVersionablesMap.values(), null, 2);
		if(stateSelectionMap == null){
			return;
		}
		
		UUID stateId;
		IVersionableHandle copyFromHh, copyToItemHandle;
		Map<String, Object> attrMap, newAttrs;

		for (Iterator<IVersionableHandle> it = copyToVersionablesMap.values().iterator(); it.hasNext();) {
			copyToItemHandle = it.next();

			final StateSelection ss = stateSelectionMap.get(copyToItemHandle.getItemId());
			// Items with no current selection or no current state are new and have no earlier
			// version to copy from.
			if (ss == null)	continue;
			stateId = ss.getState();
			if (stateId == null) continue;
			copyFromHh = (IVersionableHandle) copyToItemHandle.getItemType().createItemHandle(copyToItemHandle.getItemId(), stateId);
			if (copyFromHh== null) continue;
			attrMap = ExtendAttributesOperationsUtil.getExtendedAttributes(copyFromHh, rtc);
			// When the earlier version carries no attributes at all, default values are not
			// applied either.
			if ((attrMap == null) || attrMap.isEmpty()) continue; // if no attributes present on earlier version, no need to copy any
			newAttrs = getAttributesToSet(attrMap, attrDefList);
			ExtendAttributesOperationsUtil.setCustomAttributes(attrDefList, copyToItemHandle, newAttrs, rtc);	
		}
		return;
	}

	/**
	 * Builds the attributes for the new state from the earlier version's attributes. Keys without
	 * a definition are dropped, copy-from-previous keeps the old value, use-default puts the
	 * defined default, and other behaviours are left out. For example, {a:1, b:2} with a copy and
	 * b default gives {a:1, b:default of b}.
	 */
	private Map<String, Object> getAttributesToSet(Map<String, Object> attrs, ExtendedAttributeDefinition attrDefList) throws TeamRepositoryException {
		final Map<String, Object> newAttrs = NewCollection.hashMap();
		
		if ((attrs == null) || (attrs.size() < 1)) return newAttrs;
		
		if(attrDefList == null) return newAttrs;
		 
		String key;
		Object obj;
		for (Iterator iterator = attrs.keySet().iterator(); iterator.hasNext();) {
			key = (String) iterator.next();
			obj = attrs.get(key);
			if(!attrDefList.getAllDefinedAttributes().contains(key)) continue;
			switch (attrDefList.getCheckinBehavior(key)) {
			case COPY_FROM_PREVIOUS_VERSION:
				newAttrs.put(key, obj);
				break;
			case USE_DEFAULT_VALUE:
				newAttrs.put(key, attrDefList.getDefaultValue(key));
				break;
			default:
			}
		}
		return newAttrs;
	}
	
	/**
	 * Copies name and parent from the state cache into the tracker for every affected item whose
	 * after state is cached; items whose state is not loaded keep what the tracker already has.
	 */
	private void calculateParents() throws TeamRepositoryException {
		for(UUID id: itemInfo.getAffectedItemIds()){
			UUID stateId = stateTracker.getState(id);
			if (stateId != null && stateCache.containsState(stateId)) {
				stateTracker.updateItem(id, stateId, stateCache.getName(stateId), stateCache.getParent(stateId));
			}			
		}
	}

	/**
	 * Asks for full history validation when an affected item was conflicted, when undo or
	 * undo-merge items exist, or when conflicts are resolved. Otherwise it passes the target
	 * active change sets for validation.
	 */
	private Result getReturnValue(UpdateReport ur) throws TeamRepositoryException {
		boolean validateAll = false;
		List<IChangeSet> changeSets = NewCollection.arrayList();
		if (affectedOverlapConflicted() || !itemInfo.getUndoneItems().isEmpty() || !itemInfo.getUndoMergeItems().isEmpty() || !conflictsToResolve.isEmpty()) {
			validateAll = true;
		} else {
			changeSets.addAll(changeTracker.getAllTargetActives());
		}
		return new Result(ur, component, changeSets, validateAll);
	}

	/**
	 * True when at least one affected item has a conflict recorded before the commit.
	 */
	private boolean affectedOverlapConflicted() {
		Set<UUID> itemIds = NewCollection.hashSet(itemInfo.getAffectedItemIds());
		itemIds.retainAll(existingConflicts.keySet());
		return !itemIds.isEmpty();
	}

	/**
	 * Resolves component, workspace, entry and configuration, then validates and saves new states
	 * before any selection is loaded. The order matters because reverts, predecessor checks,
	 * selections and parents build on what the saves put into the tracker.
	 */
	private void initialize() throws TeamRepositoryException {
		operationStart();
		
		List<ChangeSetHandle> changeSetHandles = NewCollection.arrayList();
		for (IChangeSetHandle cs : changeTracker.getChangeSetHandles()) {
			changeSetHandles.add((ChangeSetHandle)cs);
		}
		component = getComponent(changeSetHandles);		
		workspace = (Workspace)rtc.fetchLatest(workspaceHandle);
		wTime = workspace.getTime();
		// A component absent from the workspace is reported against the first change set handle.
		wce = WorkspaceUtils.findComponentEntryForComponentInWorkspace(workspaceHandle, component, rtc);
		if (wce == null) {
			throw ChangeSetUtils.COMPLETED_CHANGE_SET.createException(Messages.getString("CommitOperation.0"), changeSetHandles.iterator().next()); //$NON-NLS-1$
		}
		// The graph node hash is read from the original entry, before run() swaps in a working
		// copy.
		String historyGraphNodeHash = wce.getHistoryGraphNode();
		configHandle = rtc.getConfigForComponentEntry(wce); //used to fetch state selections in initial pass
		assertNoSubcomponentDataFileRemoval();
		initializeSaves();
		initializeDeletions();  
		inspectedItemsToBeSelected();
		initializePredecessorInfos();
		fetchStateSelections(itemInfo.getAffectedItems());
		fetchNewParentSelections(stateTracker.getNewParents());
		calculateParents();
		
		// Active change sets are resolved only after saves and selections, and before subtree
		// deletions are expanded.
		changeTracker.initializeActiveChangeSets( historyGraphNodeHash, rtc);
		initializeDeleteSubtrees();
	}

	/**
	 * Throws when the deleted items include the subcomponent data file, unless
	 * AllowSubcomponentChanges was passed.
	 */
	private void assertNoSubcomponentDataFileRemoval() throws TeamRepositoryException {
		if(options.contains(Option.AllowSubcomponentChanges)){
			return;
		}
		
		if(SubcomponentUtils.hasSubcomponentFile(workspaceHandle,component,itemInfo.getDeletedItems(),rtc)){
			String infoFileName = SubcomponentCommonUtils.infoFileName();
			throw new HierarchicalComponentsChangeNotPermittedException(NLS.bind(Messages.getString("CommitOperation.DontRemoveHierarchicalDataFile"),infoFileName)); //$NON-NLS-1$ 
		}
	}

	/**
	 * Reads every change set and requires all of them to share one component, then fetches its
	 * latest state; a second distinct component raises an IllegalArgumentException wrapped in
	 * TeamRepositoryException.
	 */
	private Component getComponent(List<? extends ChangeSetHandle> handles) throws TeamRepositoryException{
		IComponentHandle c = null;
		Collection<ChangeSet> fullStates = changeTracker.getFullChangeSetStates(handles,rtc);
		for (ChangeSet cs : fullStates) {
			if (c == null) {
				c = cs.getComponent();
			}
			else if (!cs.getComponent().sameItemId(c)) {
				throw new TeamRepositoryException(new IllegalArgumentException("Batch commit only works upon single component")); //$NON-NLS-1$
			}
		}
		return (Component)rtc.fetchLatest(c);
	}
	
	/**
	 * Copies all per-item reports into a new update report stamped with the workspace time from
	 * initialize().
	 */
	private UpdateReport createUpdateReport(){
		UpdateReport updateReport = ScmDtoFactory.eINSTANCE.createUpdateReport();
		itemReportStore.addToUpdateReport(updateReport);
		updateReport.setStateBefore(wTime);
		return updateReport;
	}
	
	//at this point all of the update-read conflicts have been fixed, and all merges have been calculated
	//do the conflict records in the database that were passed in need to be transformed to be accurate?
	//- conflicts that only exist due to explicit or implicit conflict resolution, can be made "incidental"
	//- conflicts that have no merges anymore can be deleted
	//CAVEAT: conflicts that are not explicitly resolved but have completed merges not selected are not to be resolved by commit
	private void updateConflictRecords() throws TeamRepositoryException {
		// Returns at once when no conflict existed and undo recreated none. Otherwise explicit
		// merges are settled first, then incidental conflicts may become real. Structural changes
		// trigger an analysis of which incidental conflicts can be resolved, and finally the
		// remaining incidentals are marked.
		if(existingConflicts.isEmpty() && recreateConflicts.isEmpty()){
			return;
		}
		if(!existingConflicts.isEmpty()){
			dealWithExplicitMerges();
			Set<UUID> realConflicts = dealWithIncidentalToRealTransition();
			
			// items added, moved or deleted in this commit: resolve incidental conflicts over these items
			if(!itemInfo.getItemsAdded().isEmpty() ||
					!itemInfo.getItemsMoved().isEmpty() ||
					!itemInfo.getItemsDeleted().isEmpty()){
				
				// Items with a non-incidental conflict that this commit does not resolve count as
				// real conflicts for the analysis.
				for(UUID id:extendedStateSelections.keySet()){
					Conflict c = existingConflicts.get(id);
					if(c == null || c.isIncidental()) continue;
					if (conflictsToResolve.containsKey(id)) {
						continue;
					}
					realConflicts.add(id);
				}
				List<IVersionableHandle> incidentalResolutions = ConflictUtils.analyzeIncidentalConflictsForResolution(rtc, configHandle, existingConflicts,
						calculateEndStates(realConflicts), stateCache, extendedStateSelections, realConflicts, component, modifiedStateSelections, itemReportStore);
				// Resolved items need their merge states and conflict merge state loaded so their
				// change kinds and reports can be computed.
				List<IVersionableHandle> toFetch = NewCollection.arrayList(incidentalResolutions.size());
				for (IVersionableHandle vh : incidentalResolutions) {
					UUID itemId = vh.getItemId();
					Change c = (Change) changeTracker.getUpdatableChange(itemId);
					if(c != null){
						for (MergeState m : c.getMerges()) {
							if(m.getState() == null){
								continue;
							}
							toFetch.add((IVersionableHandle) vh.getItemType().createItemHandle(itemId, m.getState()));
						}
					}
					Conflict conflict = existingConflicts.get(itemId);
					if(conflict.getMergeStateId()!= null){
						toFetch.add((IVersionableHandle) vh.getItemType().createItemHandle(itemId, conflict.getMergeStateId()));
					}
				}
				if (!toFetch.isEmpty()){
					StateUtils.fetchVersionableProperties(toFetch,  rtc, stateCache);
					StateUtils.fetchStatesAcrossTypes(toFetch, rtc, beforeAndAfterStates);
				}
				conflictsToResolve.putAll(ConfigUtil.tableForItems(incidentalResolutions));
			}
			markIncidentalConflicts(realConflicts);
		}

		// Runs even when only recreated conflicts exist, with whatever conflictsToResolve holds.
		ConflictUtils.updateConflicts(wce, itemReportStore, NewCollection.arrayList(conflictsToResolve.values()), rtc, HistoricEntry.OperationKind.COMMIT);
	}
	
	/**
	 * Marks as incidental in the report each incidental conflict on a reported item that was
	 * neither promoted to real nor resolved here.
	 */
	protected void markIncidentalConflicts(Set<UUID> realConflicts){
		final Set<UUID> incidentals= NewCollection.hashSet();
		for (Conflict c : existingConflicts.values()) {
			UUID itemId = c.getVersionable().getItemId();
			if (c.isIncidental()
					&& itemReportStore.containsKey(itemId)
					&& !realConflicts.contains(itemId)
					&& !conflictsToResolve.containsKey(itemId)) {
				incidentals.add(itemId);
			}
		}
		itemReportStore.markAsIncidentalConflicted(incidentals);
	}

	/**
	 * An incidental conflict becomes real when the item's change was created by this commit (not
	 * undone, no predecessor info) and that change's before state differs from the conflict's
	 * proposed state. For example, before S1 with proposed S2 marks the item conflicted; both
	 * null, or both S1, leaves it incidental.
	 */
	protected Set<UUID> dealWithIncidentalToRealTransition() {
		
		//items where a new version of an old conflicted item might be accepted in this commit
		Set<UUID> conflicted = NewCollection.hashSet();
		for(Conflict c: existingConflicts.values()){
			if(!c.isIncidental()){
				continue;
			}
			UUID itemId = c.getVersionable().getItemId();
			if(!itemInfo.isUndone(itemId) && itemInfo.getPredecessorInfo(itemId) == null && changeTracker.isNewlyAdded(itemId)){
				IChange change = changeTracker.getUpdatableChange(itemId);
				UUID proposed = ConflictUtils.getProposedStateForIncidental(c);
				if(change.beforeState() == null ? proposed == null : change.beforeState().getStateId().equals(proposed)){
					continue;
				}else{
					conflicted.add(itemId);
				}
			}
		}
		itemReportStore.markAsConflicted(conflicted);
		return conflicted;
	}
	
	/**
	 * Null-safe read of a selection's state.
	 */
	protected UUID calculateOldState(StateSelection sel) {
		UUID oldStateId = null;
		if (sel != null) {
			oldStateId = sel.getState();
		}
		return oldStateId;
	}


	/**
	 * For each selected item, lists the states it may end up in. Items in this commit use their
	 * after state and mark unpromoted incidental conflicts as merged; other conflicted items use
	 * the selected state plus the proposed state if incidental; the rest use the current state.
	 * Incidental conflicts not yet listed add their selected and proposed states.
	 */
	private EndStateMapping calculateEndStates(Set<UUID> realConflicts){
		final EndStateMapping result = new EndStateMapping();
		
		// for any items from this commit just computed, use end state as we have it
		for(UUID itemId : extendedStateSelections.keySet()) {
			Set<UUID> endStates = NewCollection.hashSet(4);
			Conflict c = existingConflicts.get(itemId);
			if(itemInfo.getAffectedItemIds().contains(itemId)){
				endStates.add(stateTracker.getState(itemId));
				if(c != null && c.isIncidental() && !realConflicts.contains(itemId)){
					result.setMerged(itemId);
				}
			}else if(c != null){
				endStates.add(c.getSelectedContributorStateId());
				if(c.isIncidental()){
					endStates.add(ConflictUtils.getProposedStateForIncidental(c));
				}
			}else{
				endStates.add( extendedStateSelections.get(itemId).getState() );
			}
			result.put(itemId, endStates);
		}
		
		// incidental conflicts not covered above keep their selected and proposed states
		for(Conflict c: existingConflicts.values()){
			if(!c.isIncidental()){
				continue;
			}
			UUID itemId = c.getVersionable().getItemId();
			if(!result.containsKey(itemId)){
				Set<UUID> endStates = NewCollection.hashSet(4);
				endStates.add(c.getSelectedContributorStateId());
				endStates.add(ConflictUtils.getProposedStateForIncidental(c));
				result.put(itemId, endStates);
			}
		}
		
		return result;
	}


	/**
	 * Conflicts whose item has predecessor info are resolved explicitly: the info must match the
	 * conflict, and the conflict's merge state is added to the item's change. Undone items without
	 * predecessor info are resolved when the report shows neither proposed nor selected state, or
	 * shows the two equal.
	 */
	protected void dealWithExplicitMerges() throws TeamRepositoryException {
		for(UUID itemId: existingConflicts.keySet()){
			Conflict c = existingConflicts.get(itemId);
			UUID proposedContributorStateId = c.getProposedContributorStateId();
			UUID selectedContributorStateId = c.getSelectedContributorStateId();
			PredecessorInfo p = itemInfo.getPredecessorInfo(itemId);
			if(p != null){
				ensurePredecessorInfoReflectsConflict(itemId, proposedContributorStateId,
						selectedContributorStateId, p);
				conflictsToResolve.put(itemId, c.getVersionable());
				
				updateChangeForMerge(itemId, c, selectedContributorStateId);
			}
			else if(itemReportStore.containsKey(itemId)){
				//some states associated to the conflict 
				final UUID newProposed = itemReportStore.getMergeState(itemId);
				final UUID newSelected = itemReportStore.getSelectedCurrent(itemId);
				if( itemInfo.isUndone(itemId)){
					if(newProposed == null && newSelected == null){
						conflictsToResolve.put(itemId, c.getVersionable());
					}
					if(newProposed != null && newProposed.equals(newSelected)){ //the update report will say it has no conflict
						conflictsToResolve.put(itemId, c.getVersionable());
					}
				}
			}
		}
	}

	/**
	 * Creates a change from the conflict's selected state to the item's after state when none
	 * exists and adds it to the target active change set, reporting the item if unreported. It
	 * then adds the conflict's merge state as a merge of the change.
	 */
	private void updateChangeForMerge(UUID itemId, Conflict conflict,
			UUID selectedContributorStateId) {
		Change change = (Change)changeTracker.getUpdatableChange(itemId);
		if(change == null){
			UUID afterState = stateTracker.getState(itemId);
			change = createChange(conflict.getVersionable(), selectedContributorStateId, afterState);
			changeTracker.addNewChange(itemId, change);
			changeTracker.getTargetActive(itemId).getChanges().add(change);
			
			//here we've assumed that the before state of the change selected is the proposed current here!
			if(!itemReportStore.containsKey(itemId)){
				itemReportStore.addNewItem((VersionableHandle)conflict.getVersionable(), component);
				itemReportStore.setOldCurrent(itemId, selectedContributorStateId);
				itemReportStore.setNewCurrent(itemId, afterState);
			}
			
		}
		// addToMerges ignores a merge state already present on the change.
		addToMerges(change, conflict.getMergeStateId());
	}

	/**
	 * The merge predecessor must equal the proposed contributor state and the predecessor must
	 * equal the selected one, where null matches only null. For example, proposed S2 with merge
	 * predecessor S2 and selected null with no predecessor passes; selected S1 with no predecessor
	 * throws.
	 */
	private void ensurePredecessorInfoReflectsConflict(UUID itemId,
			UUID proposedContributorStateId, UUID selectedContributorStateId,
			PredecessorInfo info) throws TeamRepositoryException {
		IVersionableHandle mergePredecessor = info.getMergePredecessor();
		IVersionableHandle predecessor = info.getPredecessor();
		boolean proposedEqual=false, selectedEquals=false;
		if (proposedContributorStateId == null) {
			if (mergePredecessor == null) {
				proposedEqual = true;
			}
		} else if (mergePredecessor != null) {
			proposedEqual = proposedContributorStateId.equals(mergePredecessor.getStateId());
		}
		if (selectedContributorStateId == null) {
			if (predecessor == null) {
				selectedEquals = true;
			}
		} else if (predecessor != null) {
			selectedEquals = selectedContributorStateId.equals(predecessor.getStateId());
		}
		if (!proposedEqual || !selectedEquals) {
			throw new TeamRepositoryException(new IllegalArgumentException("Supplied predecessor info for " + itemId + " not as expected")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
	}

	/**
	 * Finalizes the modified selections against the current ones and queues the result as
	 * configuration changes for the working configuration.
	 */
	private void processStateSelections() throws TeamRepositoryException {
		FinalizeStateSelectionsOperation op = new FinalizeStateSelectionsOperation(component, modifiedStateSelections, configHandle, extendedStateSelections, workspace, rtc);
		IFinalizedStateSelections finalizedSelections = op.run(null);
		rtc.addConfigurationChanges(configHandle, finalizedSelections);
	}
	
	/**
	 * First pass: for each affected item, records old and new currents, creates or revises its
	 * Change, and classifies it as moved, added or deleted. After proactive undos are decided, a
	 * second pass builds each item's new state selection.
	 */
	private void processItemByItem() throws TeamRepositoryException {
		
		conflictActivityMap = ConflictUtils.calculateConflictsForActivity(wce, rtc);
		
		//process items first.
		final Map<UUID, IVersionableHandle> candidatesForProactiveUndo = NewCollection.hashMap();
		for(IVersionableHandle itemHandle: itemInfo.getAffectedItems()){
			final UUID itemId = itemHandle.getItemId();
			StateSelection sel = extendedStateSelections.get(itemId);
			Conflict conflict = existingConflicts.get(itemId);
			
			final UUID oldStateId = sel != null ? sel.getState() : null;
			// A deleted item has no new state even if the tracker holds one.
			final UUID newStateId = itemInfo.isDeleted(itemId) ? null : stateTracker.getState(itemId);
			
			// check item type match
			if(sel != null && !sel.getItem().getItemType().equals(itemHandle.getItemType())){
				throw new TeamRepositoryException(new IllegalArgumentException("Item type of change does not match item type in the configuration")); //$NON-NLS-1$
			}
			
			//update item report store
			updateItemReportStore(itemId, conflict, oldStateId, newStateId);
			
			updateChangeSet(conflictActivityMap, candidatesForProactiveUndo, itemHandle, itemId, oldStateId,
					newStateId);
			
			if(itemMoved(itemId, newStateId)){
				itemInfo.addItemMoved(itemId);
			}
			
			if(itemAddition(itemId, newStateId)){
				itemInfo.addItemAdded(itemId);
			}
			
			if(itemDeletion(itemId, newStateId)){
				itemInfo.addItemDeleted(itemId);
			}
		}
		determineProactiveUndos(candidatesForProactiveUndo);
		for(IVersionableHandle itemHandle: itemInfo.getAffectedItems()){
			final UUID itemId = itemHandle.getItemId();
			
			modifyStateSelection(itemId);
		}
	}
	
	/**
	 * Added means no current state (or no selection) and a new state.
	 */
	private boolean itemAddition(UUID itemId, UUID newStateId) {
		StateSelection ss = extendedStateSelections.get(itemId);
		if((ss == null || ss.getState() == null) && newStateId != null){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * Deleted means a current state existed and no new state remains.
	 */
	private boolean itemDeletion(UUID itemId, UUID newStateId) {
		StateSelection ss = extendedStateSelections.get(itemId);
		if((ss != null && ss.getState() != null) && newStateId == null){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * Moved means renamed or reparented; the new state's name and parent come from the state
	 * cache.
	 */
	private boolean itemMoved(UUID itemId, UUID newStateId) {
		StateSelection ss = extendedStateSelections.get(itemId);
		if(isRenamed(ss, newStateId) || isReparented(ss, newStateId)){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * A rename needs both an old and a new state and a differing non-null old name. For example,
	 * old name "a" and new name "b" is a rename, while a null old name never is.
	 */
	private boolean isRenamed(StateSelection oldState, UUID newStateId) {
		boolean renamed = false;
		if(newStateId==null) return renamed;
		
		if(oldState.getState()==null) return renamed;
		
		String oldName = oldState.getName();
		String newName = stateCache.getName(newStateId);
		if(oldName != null && !oldName.equals(newName)){
			renamed = true;
		}
		
		return renamed;
	}

	/**
	 * Same test as isRenamed applied to the parent id; a null old parent never counts as
	 * reparented.
	 */
	private boolean isReparented(StateSelection oldState, UUID newStateId) {
		boolean reparented = false;
		if(newStateId==null) return reparented;
		
		if(oldState.getState()==null) return reparented;
		
		UUID oldParentId = oldState.getParent();
		UUID newParentId = stateCache.getParent(newStateId);
		if(oldParentId != null && !oldParentId.equals(newParentId)){
			reparented = true;
		}
		
		return reparented;
	}

	/**
	 * Creates the item's modified selection from its current one if needed. It then clears state,
	 * parent and name for deletions, or copies them from the tracker, mapping the deleted-item id
	 * to a null state.
	 */
	protected void modifyStateSelection(final UUID itemId) {
		ModifiedStateSelection xsel = modifiedStateSelections.get(itemId);
		if(xsel == null){
			StateSelection sel2 = extendedStateSelections.get(itemId);
			xsel = new ModifiedStateSelection(sel2);
			modifiedStateSelections.put(itemId, xsel);
		}
		if(itemInfo.isDeleted(itemId)){
			//set parent and name of deleted items to null
			xsel.setState(null);
			xsel.setParent(null);
			xsel.setName(null);
		}else{
			UUID stateId = stateTracker.getState(itemId);
			if(stateId!=null && stateId.equals(ItemUtil.DELETED_UUID)){
				stateId = null;
			}
			xsel.setState(stateId);
			xsel.setParent(stateTracker.getParentId(itemId));
			xsel.setName(stateTracker.getName(itemId));
		}
	}

	// changes merge states, changes kind, determines whether proactive undo is
	// possible.
	protected void updateChangeSet(Map<UUID, Boolean> activity,
			Map<UUID, IVersionableHandle> candidatesForProactiveUndo, IVersionableHandle itemHandle,
			UUID itemId, UUID oldStateId, UUID newStateId) throws TeamRepositoryException {
		// With no existing change, a new Change goes into the item's target active change set; an
		// item with neither old nor new state throws unless it is marked as merged. An existing
		// change is adjusted for undo-merge or removed for undo, left alone for a matching
		// mark-as-merged, or revised to the new state; a revised change of kind zero with no
		// merges, not marked merged and no conflict activity becomes a proactive-undo candidate.
		Change change = (Change) changeTracker.getUpdatableChange(itemId);
		if (change == null) {
			if (oldStateId == null && newStateId == null && !itemInfo.isMarkedAsMerged(itemId)) {
				throw IExceptionFactory.DEFAULT_EXCEPTION_FACTORY.createException(Messages
						.getString("CommitOperation.1"), itemHandle); //$NON-NLS-1$
			}
			ChangeSet targetActive = changeTracker.getTargetActive(itemId);
			change = createChange(itemHandle, oldStateId, newStateId);
			changeTracker.addNewChange(itemId, change);
			targetActive.changes().add(change);
		} else { // this item is 'pre-changed'
			if(itemInfo.isUndoneMerge(itemId)){
				updateChangeForUndoMerge(itemHandle, change);
			} else if (itemInfo.isUndone(itemId)) {
				removeChangeForUndo(itemHandle, change);
			} else if (itemInfo.isMarkedAsMerged(itemId) && change.afterState()!=null && change.afterState().getStateId().equals(newStateId)) {
				//do not change the state at all
			} else {
				this.reviseChange(change, newStateId);
				// a change that no longer changes anything may be undone
				if (change.getKind() == 0
						&& !itemInfo.isMarkedAsMerged(itemId)
						&& change.getMerges().isEmpty()
						&& (!activity.containsKey(itemId) || !activity
								.get(itemId).booleanValue())) {
					candidatesForProactiveUndo.put(itemId, itemHandle);
				}
			}
		}
	}

	/**
	 * Sets old and new currents. Items whose forks this commit undoes get proposed, merge and
	 * ancestor all equal to the new state; conflicted items take them from the conflict; other
	 * items have them cleared.
	 */
	protected void updateItemReportStore(final UUID itemId,
			Conflict conflict, final UUID oldStateId, final UUID newStateId) {
		itemReportStore.setOldCurrent(itemId, oldStateId);
		itemReportStore.setNewCurrent(itemId, newStateId);
		
		if(activeForksUndone!=null && activeForksUndone.contains(itemId)){
			itemReportStore.setProposedCurrent(itemId, newStateId);
			itemReportStore.setMergeState(itemId, newStateId);
			itemReportStore.setCommonAncestor(itemId, newStateId);
		}else if(conflict != null){
			itemReportStore.setProposedCurrent(itemId, conflict.getProposedContributorStateId());
			itemReportStore.setMergeState(itemId, conflict.getMergeStateId());
			itemReportStore.setCommonAncestor(itemId, conflict.getCommonAncestorStateId());
		}else{
			itemReportStore.setProposedCurrent(itemId, null);
			itemReportStore.setMergeState(itemId, null);
			itemReportStore.setCommonAncestor(itemId, null);
		}
	}
	
	/**
	 * Asks DetermineUndoStatesOperation for each candidate's undo target. A candidate is undone
	 * when the target and selected current are both absent or identical, in which case its change
	 * is removed from its target change set. For example, a target of S1 with a selected current
	 * of S1 is undone; S1 against S2 keeps the change.
	 */
	private void determineProactiveUndos(Map<UUID,IVersionableHandle> candidatesForOptimisticUndo) throws TeamRepositoryException {
		if(!candidatesForOptimisticUndo.isEmpty()){
			List<ChangeSet> allTargetActives = changeTracker.getAllTargetActives();
			ChangeSet[] targets = allTargetActives.toArray(new ChangeSet[allTargetActives.size()]);
			List<IVersionableHandle> handles = NewCollection.arrayList(candidatesForOptimisticUndo.values());
			DetermineUndoStatesOperation op = new DetermineUndoStatesOperation(wce, targets, handles, Collections.EMPTY_LIST,
					existingConflicts, rtc);
			op.run();
			
			final Set<UUID> successfulToRemove = NewCollection.hashSet(candidatesForOptimisticUndo.size()*2);
			for (int i=0; i<handles.size(); i++) {
				IVersionableHandle handle = handles.get(i);
				final UUID itemId = handle.getItemId();
				IVersionableHandle targetState = op.getTargetStateForUndo(handle);
				UUID selectedCurrent = itemReportStore.getSelectedCurrent(itemId);
				if (targetState==null && selectedCurrent==null) {
					recognizeImplicitUndo(successfulToRemove, itemId, targetState);
					continue;
				}
				if (targetState!=null && targetState.getStateId().equals(selectedCurrent)) {
					recognizeImplicitUndo(successfulToRemove, itemId, targetState);
				}
			}
			if (!successfulToRemove.isEmpty()) {
				itemInfo.addItemsToProactivelyUndo(successfulToRemove);
				for(final UUID itemId : successfulToRemove){
					IVersionableHandle itemHandle = itemInfo.getAffectedItem(itemId);
					Change change = (Change) changeTracker.getUpdatableChange(itemId);
					removeChangeForUndo(itemHandle, change);
				}
			}
		}
	}

	/**
	 * Adds the item to the undo set and records its undo target, which may be null, creating the
	 * map on first use.
	 */
	private void recognizeImplicitUndo(final Set<UUID> successfulToRemove, final UUID itemId,
			IVersionableHandle targetState) {
		successfulToRemove.add(itemId);
		if(targetStatesForUndoMap == null){
			targetStatesForUndoMap = NewCollection.hashMap();
		}
		targetStatesForUndoMap.put(itemId, (VersionableHandle)targetState);
	}
	
	
	/**
	 * Removes the first change for the same item from its target active change set and points the
	 * report's new current at the undo target. When undoing recreates a conflict, the report is
	 * reset to show that conflict again.
	 */
	private void removeChangeForUndo(IVersionableHandle s, Change change) {
		ListIterator li = changeTracker.getTargetActive(s.getItemId()).changes().listIterator();
		while (li.hasNext()) {
			Change c = (Change) li.next();
			if (c.getItem().sameItemId(change.getItem())) {
				li.remove();
				break;
			}
		}
		final VersionableHandle targetState = targetStatesForUndoMap.get(s.getItemId());
		if(targetState!=null){
			itemReportStore.setNewCurrent(s.getItemId(), targetState.getStateId());
		}
		
		// sync report store if this is an undo of a conflicting change
		final Conflict conflict = recreateConflicts.get(s.getItemId());
		if(conflict != null){
			itemReportStore.setOldCurrent(s.getItemId(), change.getAfter());
			itemReportStore.setNewCurrent(s.getItemId(), targetState.getStateId());
			itemReportStore.setOriginalSelected(s.getItemId(), targetState.getStateId());
			itemReportStore.setProposedCurrent(s.getItemId(), conflict.getProposedContributorStateId());
			itemReportStore.setCommonAncestor(s.getItemId(), conflict.getCommonAncestorStateId());
			itemReportStore.setMergeState(s.getItemId(), conflict.getMergeStateId());
			itemReportStore.markAsConflicted(Collections.singleton(s.getItemId()));
		}
	}

	/**
	 * Drops the change's last merge; if that merge was the proposed state the change ends at the
	 * undo target, otherwise at the proposed state. The report is rewritten to show the recreated
	 * conflict, and an item without a recreated conflict throws IllegalStateException.
	 */
	private void updateChangeForUndoMerge(IVersionableHandle s, Change change) throws TeamRepositoryException {
		final VersionableHandle targetState = targetStatesForUndoMap.get(s.getItemId());
		if(targetState!=null){
			itemReportStore.setNewCurrent(s.getItemId(), targetState.getStateId());
		}
		Conflict conflict = recreateConflicts.get(s.getItemId());
		if(conflict==null){
			throw new TeamRepositoryException(new IllegalStateException());
		}
		final UUID oldCurrent = change.getAfter();
		MergeState removed=change.getMerges().remove(change.getMerges().size()-1);
		if(removed.getState().equals(conflict.getProposedContributorStateId())){
			change.setAfter(targetState.getStateId());
		}else{
			change.setAfter(conflict.getProposedContributorStateId());
		}
		// fix report store
		itemReportStore.setOldCurrent(s.getItemId(), oldCurrent);
		itemReportStore.setNewCurrent(s.getItemId(), targetState.getStateId());
		itemReportStore.setOriginalSelected(s.getItemId(), targetState.getStateId());
		itemReportStore.setProposedCurrent(s.getItemId(), conflict.getProposedContributorStateId());
		itemReportStore.setCommonAncestor(s.getItemId(), conflict.getCommonAncestorStateId());
		itemReportStore.setMergeState(s.getItemId(), conflict.getMergeStateId());
		itemReportStore.markAsConflicted(Collections.singleton(s.getItemId()));
	}
	
	/**
	 * For each mark-as-merged item, takes the currently selected state as its after state, loading
	 * the full state into tracker and cache. An item with no current state is treated as deleted;
	 * clients below a known level may not merge differing links.
	 */
	private void calculateStatesForExplicitConflictResolutions() throws TeamRepositoryException {		
		final boolean forbidLinkMerge = CompatibilityUtil.isKnownPreClientLevel(CompatibilityUtil.CLIENT_CONFIG_603);
		for(IVersionableHandle sh: itemInfo.getMarkAsMerges()){
			StateSelection currentSelection = extendedStateSelections.get(sh.getItemId());
			if (currentSelection.getState() == null) {
				itemInfo.implyDeletion(sh.getItemId());
				continue;
			}
			final UUID itemId = sh.getItemId();
			IVersionableHandle stateHandle = SCMItemUtil.createVersionableHandle((ItemType)sh.getItemType(), itemId, currentSelection.getState());
			Versionable s = (Versionable)rtc.scmItemService().fetchStateTrusted(stateHandle, IScmItemService.COMPLETE);			
			stateTracker.updateItem(itemId, s.getStateId(),s.getName(), s.getParentId());
			stateCache.store(s);
			if(forbidLinkMerge) {
				ensureNoLinksInMerge(itemId);	
			}			
		}
	}
	
	/**
	 * Fails when either predecessor carries links and the two link sets differ. Identical links,
	 * or none on both sides, pass; an item without predecessor info is not checked.
	 */
	private void ensureNoLinksInMerge(UUID itemId) throws TeamRepositoryException {
		PredecessorInfo p = itemInfo.getPredecessorInfo(itemId);
		if(p != null){
			boolean foundLinks = false;
			IVersionableHandle predecessor = p.getPredecessor();
			IVersionableHandle mergePredecessor = p.getMergePredecessor();
			
			ExternalLinks predecessorLinks = ExternalLinks.create();
			if (predecessor != null) {
				predecessorLinks = LinkServiceUtils.getLinks(predecessor, rtc, false);
				foundLinks = !predecessorLinks.isEmpty();
			}
			ExternalLinks mergePredecessorLinks = ExternalLinks.create();
			if (mergePredecessor != null) {
				mergePredecessorLinks = LinkServiceUtils.getLinks(mergePredecessor, rtc, false);
				foundLinks = foundLinks || !mergePredecessorLinks.isEmpty();
			}
			if (foundLinks && !predecessorLinks.equals(mergePredecessorLinks)) {
				throw new TeamRepositoryException(Messages.getString("CommitOperation.NoLinkMergeWithOldClient")); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Requires every undo and undo-merge item to already have an updatable change, throwing with
	 * its path or a logged unknown-path error otherwise. It then computes undo targets, loads each
	 * target into tracker and cache, treats items without a target as deleted, and refetches
	 * selections.
	 */
	private void inspectItemsToBeUndone() throws TeamRepositoryException {
		final Set<UUID> undoAndUndoMerge = NewCollection.hashSet();
		undoAndUndoMerge.addAll(itemInfo.getUndoneItemIds());
		undoAndUndoMerge.addAll(ConfigUtil.getItemIds(itemInfo.getUndoMergeItems()));
		if(!undoAndUndoMerge.isEmpty()){
			Set<UUID> itemIds = changeTracker.getUpdatableItemIds();
			for (UUID itemId : undoAndUndoMerge) {
				if (!itemIds.contains(itemId)) {
					String pathOrNull = ConfigurationUtils.getPathOrNull(configHandle, itemInfo.getAffectedItem(itemId), rtc);
					if(pathOrNull!=null){
						throw IExceptionFactory.DEFAULT_EXCEPTION_FACTORY.createException(
							NLS.bind(Messages.getString("CommitOperation.2"), pathOrNull), itemInfo.getAffectedItem(itemId)); //$NON-NLS-1$
					}
					TeamRepositoryException tre = IExceptionFactory.DEFAULT_EXCEPTION_FACTORY.createException(
						Messages.getString("CommitOperation.24")); //$NON-NLS-1$
					ConfigurationUtils.logUnknownPath(tre,configHandle,itemInfo.getAffectedItem(itemId), rtc);//issue dump if path is not found, tack on that additional explanation
					throw tre;
				}
			}
			// pull out all of the information needed to ensure the item can be undone in this commit 
			DetermineUndoStatesOperation op = calculateUndoTargetStates();
			for(IVersionableHandle versionableHandle: itemInfo.getUndoneItems()){
				VersionableHandle targetState = op.getTargetStateForUndo(versionableHandle);
				if(targetState != null){
					Versionable s = (Versionable)rtc.scmItemService().fetchStateTrusted(targetState, IScmItemService.COMPLETE);
					stateTracker.updateItem(s.getItemId(), s.getStateId(), s.getName(), s.getParentId());
					stateCache.store(s);
				}else{
					itemInfo.implyDeletion(versionableHandle.getItemId());
				}
			}
			for(IVersionableHandle versionableHandle: itemInfo.getUndoMergeItems()){
				VersionableHandle targetState = op.getTargetStateForUndo(versionableHandle);
				if(targetState != null){
					Versionable s = (Versionable)rtc.scmItemService().fetchStateTrusted(targetState, IScmItemService.COMPLETE);
					stateTracker.updateItem(s.getItemId(), s.getStateId(), s.getName(), s.getParentId());
					stateCache.store(s);
				}else{
					itemInfo.implyDeletion(versionableHandle.getItemId());
				}
			}
			fetchStateSelections(itemInfo.getAffectedItems());
		}
	}
	
	/**
	 * Runs DetermineUndoStatesOperation over all target active change sets and keeps its results:
	 * the forks this commit could undo, each undo target (possibly null), and the conflicts
	 * undoing recreates.
	 */
	private DetermineUndoStatesOperation calculateUndoTargetStates() throws TeamRepositoryException {
		List<ChangeSet> allTargetActives = changeTracker.getAllTargetActives();
		ChangeSet[] targets = allTargetActives.toArray(new ChangeSet[allTargetActives.size()]);
		DetermineUndoStatesOperation op = new DetermineUndoStatesOperation(wce, targets, itemInfo.getUndoneItems(),
				itemInfo.getUndoMergeItems(), existingConflicts, rtc);
		op.run();
		
		//this set contains those items forks *this* commit could undo, and possibly the current states chosen by those same forks.
		this.activeForksUndone = op.getPotentialConflictResolutions();

		targetStatesForUndoMap = NewCollection.hashMap();
		for(IVersionableHandle versionableHandle: itemInfo.getUndoneItems()){
			targetStatesForUndoMap.put( versionableHandle.getItemId(), op.getTargetStateForUndo(versionableHandle));
		}
		for(IVersionableHandle versionableHandle: itemInfo.getUndoMergeItems()){
			targetStatesForUndoMap.put( versionableHandle.getItemId(), op.getTargetStateForUndo(versionableHandle));
		}
		for(Map.Entry<UUID,Conflict> entry: op.getConflicts().entrySet()){
			recreateConflicts.put(entry.getKey(), entry.getValue());
		}
		
		return op;
	}
	
	/**
	 * Reverted items carry their target state in the handle, so its properties are fetched and the
	 * tracker is set to that state's name and parent.
	 */
	private void inspectedItemsToBeSelected() throws TeamRepositoryException {		
		final boolean forbidLinkMerge = CompatibilityUtil.isKnownPreClientLevel(CompatibilityUtil.CLIENT_CONFIG_603);
		List<IVersionableHandle> revertedItemStateHandles = itemInfo.getRevertedItems();
		StateUtils.fetchVersionableProperties(revertedItemStateHandles,  rtc, stateCache);
		
		// add reverted items to parents
		for (IVersionableHandle sh : revertedItemStateHandles) {
			UUID stateId = sh.getStateId();
			stateTracker.updateItem(sh.getItemId(), stateId, stateCache.getName(stateId), stateCache.getParent(stateId));
			if (forbidLinkMerge) {
			  ensureNoLinksInMerge(sh.getItemId());
			}
		}
	}
	
	/**
	 * For each change set's items, checks every other active change set for an item in common and
	 * throws on the first one found. A descendant of a subtree deletion gets
	 * DeleteSubtreeOverlapsException; any other item gets ItemAlreadyInActiveChangeSetException
	 * naming both change sets.
	 */
	protected void scanTargetActivesForOverlap() throws TeamRepositoryException {
		for (UUID csId : changeTracker.getChangeSetsIds()) {
			Set<UUID> itemsIds = changeTracker.getItemsForChangeSet(csId);
			if (itemsIds==null) {
				continue;
			}
			// scan all other active change sets for overlap
			for (ChangeSet cset : changeTracker.getActiveChangeSets()) {
				if (!cset.getItemId().equals(csId)) {
					Set<UUID> itemIdsForChangeSet = ConfigUtil.affectedItemIds(cset);
					itemIdsForChangeSet.retainAll(itemsIds);
					if (!itemIdsForChangeSet.isEmpty()) {
						final UUID itemId = itemIdsForChangeSet.iterator().next();
						IVersionableHandle item = itemInfo.getAffectedItem(itemId);
						String pathOrNull = ConfigurationUtils.getPathOrNull(configHandle, item, rtc);
						if(itemInfo.isDeleteSubtreeDescendant(itemId) ) {
							String message = pathOrNull==null? Messages.getString("CommitOperation.16") : NLS.bind(Messages.getString("CommitOperation.4"), pathOrNull); //$NON-NLS-1$ //$NON-NLS-2$
							throw DELTREE_OVERLAP.createException(message, item);
						}
						
						ItemOverlapData data = ScmDtoFactory.eINSTANCE.createItemOverlapData();
						data.setItem(item);
						data.setPath(pathOrNull);
						data.setTargetChangeSet(changeTracker.getTargetActive(itemId));
						data.setOtherChangeSet(cset);
						String message = pathOrNull==null ? Messages.getString("CommitOperation.16") : NLS.bind(Messages.getString("CommitOperation.5"), pathOrNull); //$NON-NLS-1$ //$NON-NLS-2$
						throw new ItemAlreadyInActiveChangeSetException(message, data);
					}
				}
			}
		}
	}

	
	/**
	 * Expands each deleted subtree. It rejects the root folder, checks write access on all
	 * descendants, and rejects descendants this commit deletes separately or saves under the same
	 * parent. The remaining descendants are added as implied deletions mapped to the folder's
	 * change set; permission failures across all subtrees are reported together at the end.
	 */
	private void initializeDeleteSubtrees() throws TeamRepositoryException {
		if(!itemInfo.containsDeleteSubtrees()){
			return;
		}
		final Set<UUID> childrenThatMoved = NewCollection.hashSet();
		// In preparation for checking for overlapping moves and renames we need to know the items
		// that with *this change* will be moved or renamed, as these could appear either as children
		// in the list of subtree deletions, or they may be one of the deleted items.
		for (UUID itemId : itemInfo.getAffectedItemIds() ) {
			// The root folder is skipped because its parent is never set.
			if (component.getRootFolder().getItemId().equals(itemId)) {
				continue; // cannot ever be moved
			}
			StateSelection ss = extendedStateSelections.get(itemId); 
			if (ss!=null && ss.getState()!=null) {
				UUID oldParent = ss.getParent();
				UUID newParent = stateTracker.getParentId(itemId);
				if (oldParent!=null && newParent!=null && !oldParent.equals(newParent)) {
					childrenThatMoved.add(itemId);
				}
			}
		}
		final List<IFolderHandle> deltreeItemHandles = itemInfo.getDeleteSubtreeItems();
		final List<NameItemPair> failedDeletes = NewCollection.arrayList(2);
		for (int i=0; i<deltreeItemHandles.size(); i++) {
			IFolderHandle fh = deltreeItemHandles.get(i);
			if (component.getRootFolder().sameItemId(fh)) {
				throw new IllegalRootFolderModificationException(Messages.getString("CommitOperation.6")); //$NON-NLS-1$
			}
			final UUID itemId = fh.getItemId();
			
			// pull out all items in this subtree and determine if delete subtree affects/alters the configuration materially
			DeleteSubtreeStateSelectionVisitor visitor = new DeleteSubtreeStateSelectionVisitor(fh, childrenThatMoved);
			rtc.visitStateSelectionsForItemsAndDescendants(configHandle, Collections.singletonList((VersionableHandle)fh), visitor);
			List<IVersionableHandle> allChildHandles = visitor.getResult();
			// Permission failures are collected rather than thrown, so one exception can list
			// every subtree the user may not delete.
			try {
				rtc.validateWriteAccess(component, allChildHandles.toArray(new IVersionableHandle[allChildHandles.size()]));
			}
			catch (VersionablePermissionDeniedException e) {
				// record these failed deletes and never permit the operation
				NameItemPair nameItemPair = ScmDtoFactory.eINSTANCE.createNameItemPair();
				nameItemPair.setItem(fh);
				nameItemPair.setName(visitor.getRootName());
				failedDeletes.add(nameItemPair);
			}
			catch (PermissionDeniedException e) {
				// record these failed deletes and never permit the operation
				NameItemPair nameItemPair = ScmDtoFactory.eINSTANCE.createNameItemPair();
				nameItemPair.setItem(fh);
				nameItemPair.setName(visitor.getRootName());
				failedDeletes.add(nameItemPair);
			}
						
			// Descendants that also appear in this commit must have moved out of the subtree to be
			// allowed.
			Set<UUID> potentiallyMovedChildrenIds = ConfigUtil.getItemIds(allChildHandles);
			potentiallyMovedChildrenIds.retainAll(itemInfo.getAffectedItemIds());
			if(!potentiallyMovedChildrenIds.isEmpty()){
				Map<UUID,VersionableHandle> childMap = ConfigUtil.tableForItems(allChildHandles);
				// make sure item is gone and is not a move
				for (UUID childId : potentiallyMovedChildrenIds) {
					UUID stateId = stateTracker.getState(childId);
					StateSelection ss = extendedStateSelections.get(childId); 
					// A descendant deleted by its own instruction overlaps the subtree deletion.
					if (stateId == null) {
						VersionableHandle v = childMap.get(childId);
						String pathOrNull = ConfigurationUtils.getPathOrNull(configHandle, v, rtc);
						String message = pathOrNull==null? Messages.getString("CommitOperation.15") : NLS.bind(Messages.getString("CommitOperation.7"), pathOrNull); //$NON-NLS-1$ //$NON-NLS-2$
						throw DELTREE_OVERLAP.createException(message, v);
					}
					else {
						UUID newParent = stateCache.getParent(stateId);
						// A descendant saved under its unchanged parent stays inside the deleted
						// subtree, so the save overlaps the deletion.
						if (ss.getParent().equals(newParent)) {
							VersionableHandle v = childMap.get(childId);
							String pathOrNull = ConfigurationUtils.getPathOrNull(configHandle, v, rtc);
							String message = pathOrNull==null ? Messages.getString("CommitOperation.15") : NLS.bind(Messages.getString("CommitOperation.8"), pathOrNull); //$NON-NLS-1$ //$NON-NLS-2$
							throw DELTREE_OVERLAP.createException(message, v);
						}
					}
				}
			}
			itemInfo.implyDeletion(itemId);
			final UUID csItemId = changeTracker.getChangeSetIdForItem(itemId);
			for(IVersionableHandle childHandle: allChildHandles){
				final VersionableHandle child = (VersionableHandle) childHandle;
				final UUID childId = child.getItemId();
				// Descendants that moved out are not deleted and keep their own change set
				// mapping.
				if(!potentiallyMovedChildrenIds.contains(childId)){
					itemInfo.addDeleteSubtreeDescendant(child);
					changeTracker.updateMappings(csItemId,childId);
				}
			}

			// The folder and its descendants need selections before processItemByItem reads them.
			Collection<IVersionableHandle> toBeFetched = NewCollection.arrayList(allChildHandles);
			toBeFetched.add(fh);
			fetchStateSelections(toBeFetched);
		}
		
		if (!failedDeletes.isEmpty()) {
			String userId = rtc.getLoggedInContributor().getUserId();
			String message;
			if (failedDeletes.size()==1) {
				message = NLS.bind(Messages.getString("CommitOperation.18"), new String[] { userId, failedDeletes.get(0).getName(), component.getName()}); //$NON-NLS-1$
			}
			else {
				message = NLS.bind(Messages.getString("CommitOperation.19"), userId, component.getName()); //$NON-NLS-1$
			}
			List<IVersionableHandle> versionables = NewCollection.arrayList(failedDeletes.size());
			for (NameItemPair pair : failedDeletes) {
				versionables.add(pair.getItem());
			}
			UUID repoId = rtc.repositoryItemService().getRepositoryRoot().getItemId();
			if (CompatibilityUtil.isPre40xClient()) {
				throw new PermissionDeniedException(message);
			}
			VersionablePermissionDeniedException ex = VersionablePermissionDeniedException.exceptionFor(message, repoId, workspaceHandle, component, versionables, true);
			VersionablePermissionDeniedExceptionData data = (VersionablePermissionDeniedExceptionData) ex.getData();
			String aml = getAml(message, Messages.getString("CommitOperation.20"), repoId, failedDeletes); //$NON-NLS-1$
			if (aml!=null) {
				data.setAml(aml);
			}
			throw ex;
		}
	}

	/**
	 * Collects the descendants of one folder while walking the configuration, remembering the
	 * folder's name from its own selection.
	 */
	private final class DeleteSubtreeStateSelectionVisitor extends ScmTransactionContext.StateSelectionVisitor {
		
		private final IFolderHandle folderHandle;
		private final Set<UUID> potentialDuplicateKids;
		private final List<IVersionableHandle> result;
		private String rootName;
	
		private DeleteSubtreeStateSelectionVisitor(IFolderHandle folderHandle,
				Set<UUID> potentialDuplicateKids) {
			this.folderHandle = folderHandle;
			this.potentialDuplicateKids = potentialDuplicateKids;
			result = NewCollection.arrayList();
		}

		@Override
		public boolean visit(StateSelection ss) throws TeamRepositoryException {
			if (ss.getItem().sameItemId(folderHandle)) {
				rootName = ss.getName();
			}
			return super.visit(ss);
		}

		@Override
		protected boolean visit(IVersionableHandle handle) throws TeamRepositoryException {
			// Moved children are neither recorded nor answered true; every other handle except the
			// folder itself is recorded, and the answer is true only for folders.
			if(potentialDuplicateKids.contains(handle.getItemId())){
				// do nothing as this child is in the commit and will be handled below.
				// we have to defer inspection of this child until we know this parent is not itself a move or rename!
				return false;
			}else{
				if(!handle.sameItemId(folderHandle)){
					result.add(handle);
				}
				return handle instanceof IFolderHandle;
			}
		}
		
		public List<IVersionableHandle> getResult() {
			return result;
		}
		
		public String getRootName() {
			return rootName;
		}
	}
	
	/**
	 * Builds an XML description holding the message text, a paragraph with a bold link to the
	 * component bound into the given text, and a bulleted list of items, each labelled by its path
	 * or, failing that, its name.
	 */
	private String getAml(String text, String componentBinding, UUID repoId, List<NameItemPair> items) throws TeamRepositoryException {
		Document doc = UnifiedProcessDescriptionUtil.createXmlDoc();
		Element desc = AdvisorDetailConstants.makeDescAndAppend(doc);
		Text message = doc.createTextNode(text);
		desc.appendChild(message);
		Element probPara = AdvisorDetailConstants.makeParaAndAppend(doc, desc);				
		IComponentHandle componentHandle = (IComponentHandle)component.getItemHandle();
		Element compLink = AdvisorDetailConstants.makeComponentLink(doc, component.getName(), repoId, componentHandle, component.getName(), workspace);			
		Element boldCompLink = doc.createElement("b");
		boldCompLink.appendChild(compLink);
		UnifiedProcessDescriptionUtil.xmlBind(doc, probPara, componentBinding, new Object[] { boldCompLink });
		Element versionableList = AdvisorDetailConstants.makeList(doc, AdvisorDetailConstants.ListType.BULLETS);
		for (NameItemPair pair : items) {
			String label = ConfigurationUtils.getPathOrNull(configHandle, pair.getItem(), rtc);
			if (label==null) {
				label = pair.getName();
			}
			VersionablePermissionDeniedException.createVersionableListElement(versionableList, doc, repoId, workspaceHandle, componentHandle, pair.getItem(), label);
		}
		desc.appendChild(versionableList);
		return UnifiedProcessDescriptionUtil.serializeDoc(doc);
	}
	
	private void fetchStateSelections(Collection<IVersionableHandle> toBeFetched) throws TeamRepositoryException {
		rtc.retrieveStateSelections(configHandle, toBeFetched, extendedStateSelections, 14);
	}
	
	private void fetchNewParentSelections(Collection<IVersionableHandle> toBeFetched) throws TeamRepositoryException {
		rtc.retrieveStateSelections(configHandle, toBeFetched, extendedStateSelections, 6);
	}
	

	/**
	 * Every predecessor info must belong to an affected item and be internally valid, and every
	 * mark-as-merged item must have one.
	 */
	private void initializePredecessorInfos() throws TeamRepositoryException {
		for(PredecessorInfo p: itemInfo.getPredecessorInfos()){
			UUID itemId = p.getItemId();
			if(!itemInfo.isAffectedItem(itemId)){
				throw new TeamRepositoryException(new IllegalArgumentException("Predecessor info for item " + itemId + " does not correspond with supplied items."));  //$NON-NLS-1$//$NON-NLS-2$
			}
			if(!p.isValid()){
				throw new TeamRepositoryException(new IllegalArgumentException("PredecessorInfo#itemId does not mach item id of predecessor attribute."));  //$NON-NLS-1$
			}
		}
		if(!itemInfo.getPredecessorInfoItemIds().containsAll(itemInfo.getMarkAsMergedIds())){
			throw new TeamRepositoryException(new IllegalArgumentException("Mark As Merged list contains elements which do not have predecessor information supplied.")); //$NON-NLS-1$
		}
	}
	
	/**
	 * Deleting the component's root folder is refused.
	 */
	private void initializeDeletions() throws TeamRepositoryException {
		for (IVersionableHandle vh : itemInfo.getDeletedItems()){
			if (component.getRootFolder().sameItemId(vh)) {
				throw new TeamRepositoryException(Messages.getString("CommitOperation.9")); //$NON-NLS-1$
			}
		}
	}
	
	// ensures that all versionables and the values within are complete and correct.
	private void initializeSaves() throws TeamRepositoryException {
		// Rejects saves that are not working copies or break constraints, runs property validators
		// on copies of the saves, and completes partial items from their current selections. It
		// enforces naming rules (non-root items need a parent and a legal non-empty name; the root
		// needs neither), records parents, and finally saves.
		for(IVersionable item: itemInfo.getSavedItems()){
			if (!item.isWorkingCopy()) {
				throw new TeamRepositoryException(new IllegalArgumentException());
			}
			item.setContextId(IContext.APPLICATION_MANAGED);
			IStatus status = IItemValidator.INSTANCE.validateConstraints(item);
			if (!status.isOK()) {
				PropertyConstraintException e = SCMItemUtil.buildConstraintException(item, status);
				throw e;
			}
		}
		
		boolean alreadyFetched = false;
		
		final List<IVersionable> clonedList = NewCollection.arrayList(itemInfo.getSavedItems());
		// Validators receive deep copies, so changes they make do not reach the saved items.
		Collection<IVersionablePropertyParticipant> participants = PropertyParticipantRegistry.getInstance().getValidators();
		if(!participants.isEmpty()){
			List<IVersionable> validatorList=NewCollection.arrayList();
			for(final IVersionable itemNew: clonedList){
				validatorList.add(itemNew);
			}
			final Collection<IVersionable>clone=EcoreUtil.copyAll(validatorList);
			
			for(IVersionablePropertyParticipant validator: participants){
					validator.validateItems(clone.toArray(new IVersionable[clone.size()]));
			}
		}
		
		for(IVersionable current: clonedList) {
			if (!current.isComplete()) {
				// Selections for all saves are fetched once, on the first incomplete item; an
				// incomplete item without a selection cannot be completed and throws.
				if(!alreadyFetched){
					Collection<IVersionableHandle> handles = NewCollection.arrayList();
					for(IVersionable v: itemInfo.getSavedItems()){
						handles.add((IVersionableHandle)v);
					}
					fetchStateSelections(handles);
					alreadyFetched = true;
				}
				if (!extendedStateSelections.containsKey(current.getItemId())) {
					throw IExceptionFactory.ILLEGAL_ARGUMENT_FACTORY.createException(new StringBuilder("New Versionable ").append(current.getItemId().getUuidValue()).append(" cannot be committed because it is not complete").toString()); //$NON-NLS-1$ //$NON-NLS-2$
				}
				// When conversion returns a new object, it replaces the original in the save list
				// and in the checks below.
				IVersionable v = ConfigurationUtils.convertItemToFullState(current, extendedStateSelections, rtc);
					if (v != current) {
					itemInfo.getSavedItems().remove(current);
					itemInfo.getSavedItems().add((IVersionable) v);
					current = (IVersionable) v;
				}
			}
			if (!current.sameItemId(component.getRootFolder())) {
				String name = current.getName();
				if (current.getParent() == null) {
					throw IExceptionFactory.ILLEGAL_ARGUMENT_FACTORY.createException(Messages.getString("CommitOperation.12"), current); //$NON-NLS-1$
				}
				if (name == null || name.equals("")) { //$NON-NLS-1$
					throw IExceptionFactory.ILLEGAL_ARGUMENT_FACTORY.createException(Messages.getString("CommitOperation.13"), current); //$NON-NLS-1$
				}
				
				IInternalScmService service = rtc.service(IInternalScmService.class);
				// A trailing space is rejected unless the service allows it, so "a.txt " fails by
				// default.
				if(name.endsWith(" ") && !service.allowTrailingSpaceInFilename()) { //$NON-NLS-1$
					throw IExceptionFactory.ILLEGAL_ARGUMENT_FACTORY.createException(Messages.getString("CommitOperation.26"), current); //$NON-NLS-1$
				}			

				// Each configured illegal character is compared with each name character; a null
				// setting disables this check.
				String ic = service.getIllegalFilenameCharacters();
				char[] illegalCharacters =ic==null ? new char[0]:  ic.toCharArray();
				char[] nameChars = name.toCharArray();
				
				for (char illegal : illegalCharacters) {
					for (char c : nameChars) {
						if (illegal == c) {
							throw IExceptionFactory.ILLEGAL_ARGUMENT_FACTORY.createException(Messages.getString("CommitOperation.27"), current); //$NON-NLS-1$
						}
					}
				}
			} else {
				if (current.getParent() != null) {
					throw ROOT_FOLDER_FACTORY.createException(Messages.getString("CommitOperation.10")); //$NON-NLS-1$
				}
				String name = current.getName();
				if (!(name == null || name.equals(""))) { //$NON-NLS-1$
					throw ROOT_FOLDER_FACTORY.createException(Messages.getString("CommitOperation.11")); //$NON-NLS-1$
				}
			}
			// Records the parent before saving so the new parents can be fetched later in
			// initialize().
			stateTracker.updateParentInfo(current.getItemId(),((Versionable)current).getParentId());
		}
		
		saveVersionables();
	}

	
	/**
	 * Builds a change from old to new state with its kind computed from the state caches.
	 */
	private Change createChange(IVersionableHandle itemHandle, UUID oldState, UUID newState){
		Change change = ScmFactory.eINSTANCE.createChange();
		change.setItem(itemHandle);
		change.setKind(calculateChangeKind(itemHandle, oldState, newState));
		change.setBefore(oldState);
		change.setAfter(newState);
		return change;
	}
	
	private int calculateChangeKind(IVersionableHandle itemHandle, UUID oldState, UUID newState) {
		return changeKindCalculator.calculateChangeKind(itemHandle, oldState, newState);
	}
	
	/**
	 * Moves the change's after state to the new one, recomputes its kind from its before state,
	 * and recomputes each merge's kind against the new after state.
	 */
	private void reviseChange(Change change, UUID newStateId) throws TeamRepositoryException {
		IVersionableHandle beforeState = change.beforeState();
		UUID oldStateId = (beforeState == null) ? null : beforeState.getStateId();
		change.setAfter(newStateId);
		change.setKind(calculateChangeKind(change.item(), oldStateId, newStateId));
		updateMergeChangeKinds(change);
	}
	
	private void updateMergeChangeKinds(Change change){
		UUID afterState = change.getAfter();
		for(MergeState m: change.getMerges()){
			UUID before = m.getState();
			m.setKind(calculateChangeKind(change.item(), before, afterState));
		}
	}
	
	/**
	 * Adds a merge for the state only if none exists yet, with its kind computed from that state
	 * to the item's tracked after state; adding S3 to merges [S1, S3] changes nothing.
	 */
	private void addToMerges(Change change, UUID stateId){
		Set<UUID> existingMergeStates = NewCollection.hashSet(change.getMerges().size()*2);
		for(Iterator<MergeState> i= change.getMerges().iterator(); i.hasNext(); ){
			MergeState m = i.next();
			existingMergeStates.add(m.getState());
		}
		if(!existingMergeStates.contains(stateId)){
			MergeState mergeState = ScmFactory.eINSTANCE.createMergeState();
			mergeState.setState(stateId);
			mergeState.setKind(calculateChangeKind(change.item(), stateId, stateTracker.getState(change.getItem().getItemId())));
			change.getMerges().add(mergeState);
		}
	}

	/**
	 * Newly added items without their own permission context inherit one from the nearest ancestor
	 * with a read context, walking up through other new parents. Items are grouped by that context
	 * and saved in one call per context.
	 */
	private void updateItemPermissions() throws TeamRepositoryException {
		Set<UUID> added = itemInfo.getItemsAdded();
		Map<UUID, Set<UUID>> parentChildMap = NewCollection.hashMap();
		if (added.isEmpty()) {
			return;
		}
		IVersionablePermissionProvider vpp = VersionablePermissionsProvider.createFor(rtc);
		IVersionablePermissionsReport[] itemReports = vpp.getPermissions(rtc,component.getItemId(), added.toArray(new UUID[added.size()]), false);
		Map<UUID, IPermissionContextProvider> itemPermissions = NewCollection.hashMap();
		for (IVersionablePermissionsReport report : itemReports) {
			for (Object o : report.getItemsIds()) {
				itemPermissions.put((UUID)o, report.getContext());
			}
		}
		
		for (UUID itemId : added) {
			if (!itemPermissions.containsKey(itemId)) {
				UUID parentId = stateTracker.getParentId(itemId);
				Set<UUID> newChildren = parentChildMap.get(parentId);
				if (newChildren == null) {
					parentChildMap.put(parentId, newChildren = NewCollection.hashSet());
				}
				newChildren.add(itemId);
			}
		}
		
		if (parentChildMap.isEmpty()) {
			return;
		}
		Map<UUID, IPermissionContextProvider> parentPermissions = NewCollection.hashMap();
		Map<UUID, IPermissionContextProvider> permissionContexts = NewCollection.hashMap();
		UUID[] parentIds = parentChildMap.keySet().toArray(new UUID[parentChildMap.size()]);
		IVersionablePermissionsReport[] parentReports = vpp.getPermissions(rtc, component.getItemId(), parentIds, false);
		for (IVersionablePermissionsReport report : parentReports) {
			if (report.getContext()==null || report.getContext().getReadContext()==null) {
				continue;
			}
			for (Object o : report.getItemsIds()) {
				parentPermissions.put((UUID)o, report.getContext());
				permissionContexts.put(report.getContext().getReadContext().getItemId(), report.getContext());
			}
		}
		
		// Nothing is saved when no parent has a read context.
		if (parentPermissions.isEmpty()) {
			return;
		}
		Map<UUID, Set<UUID>> perms2Items = NewCollection.hashMap();
		for (UUID itemId : added) {
			if (!itemPermissions.containsKey(itemId)) {
				IPermissionContextProvider context = getParentPermissionsFor(itemId, parentChildMap, parentPermissions);
				if (context==null || context.getReadContext()==null) {
					continue;
				}
				Set<UUID> items = perms2Items.get(context.getReadContext().getItemId());
				if (items==null) {
					perms2Items.put(context.getReadContext().getItemId(), items = NewCollection.hashSet());
				}
				items.add(itemId);
			}
		}
		for (Map.Entry<UUID, Set<UUID>> entry : perms2Items.entrySet()) {
			IPermissionContextProvider vpr = permissionContexts.get(entry.getKey());
			vpp.savePermissions(rtc, component.getItemId(), entry.getValue().toArray(new UUID[entry.getValue().size()]), vpr);
		}
	}
	
	/**
	 * Returns the parent's context; if none is known and the parent is itself a new item, recurses
	 * to the parent's parent and caches the answer. For example, new file f in new folder d under
	 * folder p with context C gets C and stores C for d.
	 */
	private IPermissionContextProvider getParentPermissionsFor(UUID itemId, Map<UUID, Set<UUID>> parentChildMap, Map<UUID, IPermissionContextProvider> perms) {
		UUID parentId = stateTracker.getParentId(itemId);
		if (parentId==null) {
			return null;
		}
		IPermissionContextProvider ppr = perms.get(parentId);
		if (ppr==null) {
			if (!perms.containsKey(parentId) && parentChildMap.containsKey(parentId)) {
				ppr = getParentPermissionsFor(parentId, parentChildMap, perms);
				perms.put(parentId, ppr);
			}
			return ppr;
		}
		else {
			return ppr;
		}
	}

	/**
	 * Updates the current patch after the commit, with structural changes meaning any add, move or
	 * delete. An affected item that is in the patch but mapped to a different change set than the
	 * patch's target throws; otherwise the result says whether the patch changed.
	 */
	private boolean updateCurrentPort(IRepositoryProgressMonitorHandle monitor) throws TeamRepositoryException{
		
		boolean hasStructuralChanges = !itemInfo.getItemsAdded().isEmpty() ||
				!itemInfo.getItemsMoved().isEmpty() ||
				!itemInfo.getItemsDeleted().isEmpty();
		
		UpdateCurrentPatchAfterCommitOperation op = new UpdateCurrentPatchAfterCommitOperation(rtc, wce, itemInfo.getAffectedItemsMap(), itemInfo.getItemsMoved(), itemInfo.getUndoneItems(), hasStructuralChanges);
		ICurrentPatch currentPort = op.run(monitor);
		
		if(currentPort == null){
			return false;
		}
		
		final Set<UUID> currentPortChangeIds = NewCollection.hashSet();
		for (IVersionableChange c : currentPort.getVersionableChanges()) {
			currentPortChangeIds.add(c.getId());
		}
		currentPortChangeIds.retainAll(itemInfo.getAffectedItemIds()); 
		if (!currentPortChangeIds.isEmpty()) {
			for (UUID itemId : currentPortChangeIds) {
				UUID changeSetId = changeTracker.getChangeSetIdForItem(itemId);
				if(changeSetId.equals(currentPort.getTargetChangeSet().getItemId()) ){
					continue;
				}else{
					throw new TeamRepositoryException(NLS.bind(Messages.getString("CommitOperation.25"), currentPort.getVersionableChange(itemId).getName())); //$NON-NLS-1$
				}
			}
		}
		
		return op.isCurrentPortChanged();
	}
	
	/**
	 * Outcome of the commit: the update report, the component, and whether all history must be
	 * validated.
	 */
	public static class Result {
		
		private final UpdateReport report;
		private final boolean allHistory;
		private final IComponentHandle component;
		
		public Result(UpdateReport report, IComponentHandle component, List<IChangeSet> changeSetsToValidate, boolean validateAllHistory) {
			this.report = report;
			this.allHistory = validateAllHistory;
			this.component = component;
		}

		public UpdateReport getReport() {
			return report;
		}
		
		public boolean validateAllHistory() {
			return allHistory;
		}
		
		public IComponentHandle getComponent() {
			return component;
		}
	}
}
