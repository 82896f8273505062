package com.ibm.team.enterprise.promotion.service;
import com.ibm.team.build.common.model.IBuildDefinition;
import com.ibm.team.build.common.model.IBuildDefinitionHandle;
import com.ibm.team.enterprise.internal.promotion.common.helper.ValidationHelper;
import com.ibm.team.enterprise.internal.promotion.service.nls.Messages;
import com.ibm.team.enterprise.promotion.common.IPromotionService;
import com.ibm.team.enterprise.promotion.common.PromotionException;
import com.ibm.team.enterprise.promotion.common.build.PromotionBuildPropertyFactory;
import com.ibm.team.enterprise.promotion.common.report.IPromotionReport;
import com.ibm.team.enterprise.promotion.common.report.info.ComponentNotInStreamErrorInfo;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.scm.common.GapException;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IAcceptCombinedUpdateReport;
import com.ibm.team.scm.common.dto.IConsolidatedChangesComponentReport;
import com.ibm.team.scm.common.dto.IConsolidatedChangesReport;
import com.ibm.team.scm.common.dto.IConsolidatedItemChanges;
import com.ibm.team.scm.common.dto.IGapFillingChangeSetsReport;
import com.ibm.team.scm.common.dto.IGapFillingChangeSetsReportList;
import com.ibm.team.scm.common.dto.IItemConflictReport;
import com.ibm.team.scm.common.dto.IPagedFetchDescriptor;
import com.ibm.team.scm.common.dto.IUpdateReport;
import com.ibm.team.scm.common.internal.IScmQueryService;
import com.ibm.team.workitem.common.internal.util.ItemHandleAwareHashMap;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class PromotionService extends AbstractService implements IPromotionService {

	/**
	 * Flags from a delivery preview. The exception is set to describe a conflict found in the
	 * preview.
	 */
	class DeliveringPreviewResult {
		protected boolean introduceGap = false;
		protected boolean hasConflictAtSource = false;
		protected boolean introduceConflictAtTarget = false;
		protected TeamRepositoryException exception = null;
	}

	/**
	 * Checks to see if the components of all change sets are in the given workspace. If a
	 * component is not present in the workspace, it is considered an error.
	 * 
	 * @param changeSets: change sets to be delivered
	 * @param workspaceHandle: workspace to which the change sets will be delivered
	 * @param missingComponents: missing components
	 * @param changeSetsInMissingComponent: change sets to be delivered from a missing component
	 * @param reporter: report that receives a validation entry per change set in preflight mode, may be null
	 * @return true if no change set belongs to a missing component
	 * @throws TeamRepositoryException
	 */
	private boolean areAllChangeSetComponentsInWorkspace(IChangeSet[] changeSets, IWorkspaceHandle workspaceHandle, List<IComponent> missingComponents, List<IChangeSet> changeSetsInMissingComponent, IPromotionReport reporter) throws TeamRepositoryException {
		
		// Collect all the components in the workspace
		com.ibm.team.workitem.common.internal.util.ItemHandleAwareHashSet<IComponentHandle> components = new com.ibm.team.workitem.common.internal.util.ItemHandleAwareHashSet<IComponentHandle>();
		IComponentHandle[] componentsInWorkspace = ((IScmService) getService(IScmService.class)).getComponentsForWorkspace(workspaceHandle, null);
		for (IComponentHandle component : componentsInWorkspace) {
			components.add(component);
		}

		ItemHandleAwareHashMap<IComponentHandle, IComponent> resolvedComponents = new ItemHandleAwareHashMap<IComponentHandle, IComponent>();
		for (IChangeSet changeSet : changeSets) {
			// A change set whose component is not in the workspace is always recorded, even when
			// its component was already seen.
			if (!components.contains(changeSet.getComponent())) {
				changeSetsInMissingComponent.add(changeSet);
				// Each missing component is fetched once, so missingComponents gets no duplicates.
				IComponent component = resolvedComponents.get(changeSet.getComponent());
				if (component == null) {
					component = (IComponent) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(changeSet.getComponent(), IRepositoryItemService.COMPLETE);
					resolvedComponents.put(changeSet.getComponent(), component);
					missingComponents.add(component);
				}
				if (reporter != null && reporter.isPreflight()) {
					// In preflight mode the workspace name is fetched for every reported change
					// set.
					IWorkspace workspace = (IWorkspace) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(workspaceHandle, new String[] {IWorkspace.NAME_PROPERTY});
					reporter.reportChangeSetValidation(changeSet, new ComponentNotInStreamErrorInfo(Messages.PromotionReport_ERR_COMPONENT_NOT_IN_STREAM, component, workspace));
				}
			}
		}
		
		// The caller's list is not cleared first, so it must be passed in empty for this result to
		// reflect only these change sets.
		return changeSetsInMissingComponent.isEmpty();
	}

	/**
	 * Fills gapErrorChangeSets with each delivered change set and the changes that depend on a gap
	 * filler. Returns true when gap filling needs change sets beyond those given. The source
	 * stream is not used.
	 */
	private boolean getChangeSetsCausingGaps(IChangeSet[] changeSets, IWorkspace sourceStream, IWorkspace targetStream, ItemHandleAwareHashMap<IChangeSet, List<IChange>> gapErrorChangeSets) throws TeamRepositoryException {
		Map<UUID, List<IChangeSet>> changeSetsByComponent = new HashMap<UUID, List<IChangeSet>>();
		for (IChangeSet cs : changeSets) {
			List<IChangeSet> componentChangeSets = changeSetsByComponent.get(cs.getComponent().getItemId());
			if (componentChangeSets == null) {
				componentChangeSets = new ArrayList<IChangeSet>();
				changeSetsByComponent.put(cs.getComponent().getItemId(), componentChangeSets);
			}
			componentChangeSets.add(cs);
		}
		int totalCount = 0;
		IGapFillingChangeSetsReportList gapReportList = ((IScmQueryService) getService(IScmQueryService.class)).findChangeSetsToAcceptToFillGap(targetStream, changeSets, null);		
		for (IGapFillingChangeSetsReport gapReport : gapReportList.getReports()) {
			List<IChangeSetHandle> gapFilledChangeSets = gapReport.getChangeSets();
			totalCount += gapFilledChangeSets.size();
			List<IChangeSet> origChangeSets = changeSetsByComponent.get(gapReport.getComponent().getItemId());
			// Skip components that get no extra change sets from gap filling. That is either the
			// component has none of the delivered change sets, or its report lists no more change
			// sets than were asked for, so no filler was added.
			if (origChangeSets == null || gapFilledChangeSets.size() <= origChangeSets.size()) {
				continue;
			}
			for (int i=0; i<gapFilledChangeSets.size(); i++) {
				IChangeSetHandle gapFilledHandle = gapFilledChangeSets.get(i);
				IChangeSet gapFilledChangeSet = findChangeSetFromHandle(origChangeSets, gapFilledHandle);
				if (gapFilledChangeSet != null) {
					continue;
				}
				gapFilledChangeSet = (IChangeSet) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(gapFilledHandle, IRepositoryItemService.COMPLETE);
				
				// get all the artifacts in the gap filler
				List<IVersionableHandle> gapFillerVersionableHandles = getAllVersionablesFromChangeSet(gapFilledChangeSet);
					// Only change sets to be delivered that come after this filler in the report's
					// order are checked. Only their changes that touch one of the filler's
					// versionables are recorded as gap errors.
					if (gapFillerVersionableHandles.size() > 0) {							
						// find the changes of the change sets to be delivered that follow the gap filler
						// and touch one of its artifacts
						for (int j=i+1; j<gapFilledChangeSets.size(); j++) {
							IChangeSetHandle nextHandle = gapFilledChangeSets.get(j);
							IChangeSet origChangeSet = findChangeSetFromHandle(origChangeSets, nextHandle);
							if (origChangeSet != null) {
								for (IChange change : origChangeSet.changes()) {
									IVersionableHandle versionableHandle = getVersionableHandle(change);
									if (versionableHandle != null) {
										if (isVersionableHandleInList(versionableHandle, gapFillerVersionableHandles)) {
											List<IChange> changes = gapErrorChangeSets.get(origChangeSet);
											if (changes == null) {
												changes = new ArrayList<IChange>();
												gapErrorChangeSets.put(origChangeSet, changes);
											}
											changes.add(change);
										}
									}
								}
							}
						}
					}
			}
		}
		
		// The reports list the requested change sets plus any fillers, so a total above the input
		// count means at least one filler is needed. For example, 3 change sets whose reports list
		// 5 in all gives true. A component skipped above still counts toward the total.
		if (totalCount > changeSets.length) {
			return true;
		}
		return false;
	}

	/**
	 * A linear search by item id. Returns null when the handle matches no change set in the list.
	 */
	private IChangeSet findChangeSetFromHandle(List<IChangeSet> changeSets, IChangeSetHandle handle) {
		UUID uuid = handle.getItemId();
		for (IChangeSet cs : changeSets) {
			if (uuid.equals(cs.getItemId())) {
				return cs;
			}
		}
		return null;
	}

	/**
	 * Builds one error status per delivering change set that causes a gap or conflict. Statuses
	 * for failures that involve no single change set map to null. An empty input gives an empty
	 * map without any preview.
	 */
	private Map<IStatus, IChangeSet> validateDeliveringChangeSets(IChangeSet[] changeSets, IWorkspace sourceStream, IWorkspace targetStream, ItemHandleAwareHashMap<IWorkItemHandle, List<IChangeSetHandle>> workItemChangeSetMap, IPromotionReport report) {
		Map<IStatus, IChangeSet> resultMap = new HashMap<IStatus, IChangeSet>();
		
		if (changeSets.length == 0) {
			return resultMap;
		}
		
		IScmService scmService = (IScmService) getService(IScmService.class);
		DeliveringPreviewResult deliverPreviewResult = deliverPreview(changeSets, sourceStream, targetStream);
		
		try {
			ItemHandleAwareHashMap<IChangeSet, List<IChange>> gapErrorChangeSets = new ItemHandleAwareHashMap<IChangeSet, List<IChange>>();
			boolean hasGaps = deliverPreviewResult.introduceGap;
			if (hasGaps) {
				hasGaps = getChangeSetsCausingGaps(changeSets, sourceStream, targetStream, gapErrorChangeSets);
			}
			if (hasGaps) {
				reportGapDetails(report, changeSets, targetStream);
				// Names are fetched in one page of at most 2048 entries.
				IConsolidatedChangesReport changesetReport = scmService.getConsolidatedChanges(gapErrorChangeSets.keySet().toArray(new IChangeSet[gapErrorChangeSets.keySet().size()]), IPagedFetchDescriptor.FACTORY.maxEntries(2048), null);
				for (IChangeSet cs : gapErrorChangeSets.keySet()) {
					String fileList = ""; //$NON-NLS-1$
					for (IConsolidatedChangesComponentReport componentReport : changesetReport.getReports()) {
						if (cs.getComponent().getItemId().equals(componentReport.getComponentId())) {
							for (IChange change : gapErrorChangeSets.get(cs)) {
								IConsolidatedItemChanges changeReport = componentReport.getChangesReport(change.item().getItemId());
								for (String itemName : changeReport.getNames()) {
									if (itemName != null) {
										// Each file name is added on its own line to the reason
										// text.
										fileList = fileList + itemName + '\n';
									}
								}
							}
						}
					}
					String reasonMessage = Messages.PromotionService_GAP_Reason_Message + '\n' + fileList;
					String msg = NLS.bind(Messages.getCommonString("PromotionService_GAP_Message"), reasonMessage); //$NON-NLS-1$
					IStatus status = new Status(IStatus.ERROR, "com.ibm.team.enterprise.promotion.service", msg, new GapException(msg)); //$NON-NLS-1$
					resultMap.put(status, cs);
				}
			}
		} catch (TeamRepositoryException tre) {
			debug("Exception found when finding gap errors", tre); //$NON-NLS-1$
			Status status = new Status(IStatus.ERROR, "com.ibm.team.enterprise.promotion.service", tre.getLocalizedMessage(), tre); //$NON-NLS-1$
			// Statuses not tied to a single change set are stored with a null value.
			resultMap.put(status, null);
		}
		
		// The exception is read only when one of the conflict flags is set. Gap errors alone never
		// reach it.
		if (deliverPreviewResult.hasConflictAtSource || deliverPreviewResult.introduceConflictAtTarget) {
			Status status = new Status(IStatus.ERROR, "com.ibm.team.enterprise.promotion.service", deliverPreviewResult.exception.getLocalizedMessage(), deliverPreviewResult.exception); //$NON-NLS-1$
			resultMap.put(status, null);
		} else {
			try {
				Map<UUID, IComponentHandle> componentMaps = new HashMap<UUID, IComponentHandle>();
				for (IChangeSet changeSet : changeSets) {
					IComponentHandle componentHandle = changeSet.getComponent();
					UUID componentUUID = componentHandle.getItemId();
					if (!componentMaps.containsKey(componentUUID)) {
						componentMaps.put(componentUUID, componentHandle);
					}
				}
				ItemHandleAwareHashMap<IChangeSet, List<IChange>> conflictChangeSets = new ItemHandleAwareHashMap<IChangeSet, List<IChange>>();
				IAcceptCombinedUpdateReport conflictReport = scmService.prepareAcceptCombinedUpdateReport(targetStream, sourceStream, null, 96, componentMaps.values().toArray(new IComponentHandle[componentMaps.values().size()]), null, null);
				IUpdateReport updateReport = conflictReport.getUpdateReport();
				if (updateReport.hasErrors()) {
					for (IItemConflictReport conflict : updateReport.conflicts()) {
						// Match the proposed contributor state against the change states
						IVersionableHandle conflictHandle = conflict.getProposedContributorState();
						boolean added = false;
						for (IChangeSet cs : changeSets) {
							for (IChange change : cs.changes()) {
								IVersionableHandle state = change.afterState();
								// A change with no after state still has an item handle, so that
								// handle is matched against the conflict instead.
								if (state == null) {
									state = change.item();
								}
								if (state.sameItemId(conflictHandle) && state.sameStateId(conflictHandle)) {
									added = true;
									List<IChange> changes = conflictChangeSets.get(cs);
									if (changes == null) {
										changes = new ArrayList<IChange>();
										conflictChangeSets.put(cs, changes);
									}
									changes.add(change);
									// Each conflict is attributed to the first matching change
									// only. The breaks here and below stop both loops once a match
									// is found.
									break;
								}
							}
							if (added) {
								break;
							}
						}
					}
					IConsolidatedChangesReport changesetReport = scmService.getConsolidatedChanges(conflictChangeSets.keySet().toArray(new IChangeSet[conflictChangeSets.keySet().size()]), IPagedFetchDescriptor.FACTORY.maxEntries(2048), null);
					// determine which files ran into conflict for each change set
					for (IChangeSet cs : conflictChangeSets.keySet()) {
						String fileList = ""; //$NON-NLS-1$
						for (IConsolidatedChangesComponentReport componentReport : changesetReport.getReports()) {
							if (cs.getComponent().getItemId().equals(componentReport.getComponentId())) {
								for (IChange change : conflictChangeSets.get(cs)) {
									IConsolidatedItemChanges changeReport = componentReport.getChangesReport(change.item().getItemId());
									for (String itemName : changeReport.getNames()) {
										if (itemName != null) {
											fileList = fileList + itemName + '\n';
										}
									}
								}
							}
						}
						String reasonMessage = Messages.getCommonString("PromotionService_Message_60E_Reason_Message") + '\n' + fileList; //$NON-NLS-1$
						String msg = NLS.bind(Messages.getCommonString("PromotionService_Message_60E"), reasonMessage); //$NON-NLS-1$
						IStatus status = new Status(IStatus.ERROR, "com.ibm.team.enterprise.promotion.service", msg, new PromotionException(msg)); //$NON-NLS-1$
						resultMap.put(status, cs);
					}
					// When conflicts exist, the result is returned here with one status per
					// conflicting change set. Any gap statuses added above are kept.
					return resultMap;
				}
			} catch (TeamRepositoryException tre) {
				debug("Exception found when finding conflicts", tre); //$NON-NLS-1$
				Status status = new Status(IStatus.ERROR, "com.ibm.team.enterprise.promotion.service", tre.getLocalizedMessage(), tre); //$NON-NLS-1$
				resultMap.put(status, null);
			}
		}
		
		return resultMap;
	}
	
	/**
	 * Reports the change sets that would fill the gap, with their work items. It does nothing when
	 * there is no report.
	 */
	private void reportGapDetails(IPromotionReport report, IChangeSetHandle[] changeSets, IWorkspaceHandle targetStream) {
		if (report == null) {
			return;
		}
		
		List<IChangeSet> gapFillers = null;
		
		try {
			IChangeSetHandle[] gapFillerHandles = getGapFillingChangeSets(changeSets, targetStream);
			if (gapFillerHandles != null) {
				// An empty array means no fillers are needed. Null means gap filling could not be
				// resolved, which is reported as a general error below.
				if (gapFillerHandles.length == 0) {
					gapFillers = Collections.EMPTY_LIST;
				} else {
					gapFillers = fetchChangeSets(gapFillerHandles);
				}
			}
		} catch (TeamRepositoryException e) {
			// We handle this below
		}
		
		// Null here covers both a failed lookup and an unresolvable gap.
		if (gapFillers == null) {
			report.reportGeneralError(Messages.PromotionReport_COULD_NOT_FILL_GAPS);
		} else if (gapFillers.size() > 0) {
			Map<IChangeSet, List<IWorkItem>> changeSetToWorkItemsMap = new HashMap<IChangeSet, List<IWorkItem>>();
		
			for (IChangeSet cs : gapFillers) {
				try {
					List<IWorkItem> workItems = getWorkItems(cs);
					changeSetToWorkItemsMap.put(cs, workItems);
				} catch (TeamRepositoryException e) {
					report.reportGeneralError(e.getLocalizedMessage());
				}
			}
			report.reportGapChangeSets(changeSetToWorkItemsMap);
		}
	}

	/**
	 * Returns the change sets that must also be delivered to fill gaps for the given work items,
	 * or an empty array when none are needed. It can return null when the gap cannot be filled.
	 */
	public IChangeSetHandle[] checkForGaps(IWorkItemHandle[] workItemHandles, boolean includeWorkItemChildren, IBuildDefinitionHandle promotionDefinitionHandle) throws TeamRepositoryException
	{
		ValidationHelper.validateNotEmpty("workItemHandles", workItemHandles); //$NON-NLS-1$
		ValidationHelper.validateNotNull("promotionDefinitionHandle", promotionDefinitionHandle); //$NON-NLS-1$
		IRepositoryItemService repositoryItemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
		IBuildDefinition promotionBuildDefinition = (IBuildDefinition) repositoryItemService.fetchItem(promotionDefinitionHandle, IRepositoryItemService.COMPLETE);
		PromotionBuildPropertyFactory basePropertyFactory  =  PromotionBuildPropertyFactory.getInstance();
		String propertyGroupId = "com.ibm.team.enterprise.promotion.build"; //$NON-NLS-1$
		String promotionElementId = basePropertyFactory.resolvePropertyId(propertyGroupId, promotionBuildDefinition);
		// Find source stream
		String sourceBuildDefinitionUUID = promotionBuildDefinition.getConfigurationPropertyValue(promotionElementId, "team.enterprise.promotion.sourceDefinition", null); //$NON-NLS-1$
		IWorkspaceHandle sourceStreamHandle = getStreamFromBuildDefinition(sourceBuildDefinitionUUID, repositoryItemService);
		// Find target stream
		String targetBuildDefinitionUUID = promotionBuildDefinition.getConfigurationPropertyValue(promotionElementId, "team.enterprise.promotion.targetDefinition", null); //$NON-NLS-1$
		IWorkspaceHandle targetStreamHandle = getStreamFromBuildDefinition(targetBuildDefinitionUUID, repositoryItemService);
		IWorkItemHandle[] allWorkItemHandles = collectWorkItemHandles(workItemHandles, includeWorkItemChildren);
		ItemHandleAwareHashMap<IWorkItemHandle, List<IChangeSetHandle>> workItemChangeSetMap = getWorkItemChangeSetMap(allWorkItemHandles);
		IChangeSetHandle[] changeSetHandles = extractChangeSets(workItemChangeSetMap);
		List<IChangeSet> resolvedChangeSets = fetchChangeSets(changeSetHandles);
		// The list is copied so change sets already in the target stream can be removed without
		// touching the fetched list.
		List<IChangeSet> changeSetsWithoutDuplicates = new ArrayList<IChangeSet>(changeSetHandles.length);
		changeSetsWithoutDuplicates.addAll(resolvedChangeSets);
		// Remove all changeSets that are already present
		IScmService scmService = ((IScmService) getService(IScmService.class));
		IChangeSetHandle[] existingChangeSetHandles = scmService.changeSetsInWorkspace(targetStreamHandle, changeSetHandles, null, null);
		for(IChangeSetHandle existingChangeSetHandle : existingChangeSetHandles)
		{
			removeDuplicatedChangeSets(changeSetsWithoutDuplicates, existingChangeSetHandle, null);
		}
		IChangeSet[] changeSetToCheck = changeSetsWithoutDuplicates.toArray(new IChangeSet[changeSetsWithoutDuplicates.size()]);
		// The preview runs on the change sets in the order returned by the sync. The gap lookup
		// below uses the unordered list.
		IChangeSet[] orderingChangeSets  = syncChangeSets(changeSetToCheck, sourceStreamHandle, targetStreamHandle);

		DeliveringPreviewResult previewResult =  deliverPreview(orderingChangeSets, sourceStreamHandle, targetStreamHandle);
		// Gap fillers are only needed when the delivery introduces a gap
		if(previewResult.introduceGap)
		{
			return getGapFillingChangeSets(changeSetToCheck, targetStreamHandle);		
		}
		return new IChangeSetHandle[0];
	}
	
	/**
	 * Returns only the extra change sets needed to fill gaps. An empty input gives an empty array
	 * without any query.
	 */
	private IChangeSetHandle[] getGapFillingChangeSets(IChangeSetHandle[] changeSetHandles, IWorkspaceHandle targetStreamHandle) throws TeamRepositoryException
	{
		if(changeSetHandles.length == 0)
			return new IChangeSetHandle[0];
			
		boolean couldNotHandle = false;
		// The extra room allows for a few fillers beyond the requested change sets.
		Set<IChangeSetHandle> changeSetsIncludingGaps = new HashSet<IChangeSetHandle>(changeSetHandles.length + 10);
		IGapFillingChangeSetsReportList gapReportList = ((IScmQueryService) getService(IScmQueryService.class)).findChangeSetsToAcceptToFillGap(targetStreamHandle, changeSetHandles, null);
		for(IGapFillingChangeSetsReport report : gapReportList.getReports())
		{
			// A component report with no change sets means the gap cannot be filled. The whole
			// lookup then returns null rather than a partial set.
			if(report.getChangeSets().size() == 0)
			{
				couldNotHandle  = true;
				break;
			}
			changeSetsIncludingGaps.addAll(report.getChangeSets());
		}
		
		if(couldNotHandle)
			return null;
		// If the set holds exactly the requested count, no fillers were added.
		if(changeSetsIncludingGaps.size() == changeSetHandles.length)
			return new IChangeSetHandle[0];
			
		com.ibm.team.workitem.common.internal.util.ItemHandleAwareHashSet<IChangeSetHandle> gapFillingChangeSets = new com.ibm.team.workitem.common.internal.util.ItemHandleAwareHashSet<IChangeSetHandle>(changeSetsIncludingGaps);
		// Removing the requested handles leaves only the fillers the caller must also accept.
		gapFillingChangeSets.removeAll(Arrays.asList(changeSetHandles));
		
		return gapFillingChangeSets.toArray(new IChangeSetHandle[gapFillingChangeSets.size()]);
	}
}
