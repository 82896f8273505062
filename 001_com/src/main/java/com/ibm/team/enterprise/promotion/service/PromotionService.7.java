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
import com.ibm.team.enterprise.promotion.common.util.PromotionInfoUtil;
import com.ibm.team.enterprise.systemdefinition.common.model.ILanguageDefinition;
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
import com.ibm.team.scm.common.IVersionable;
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
import com.ibm.team.workitem.common.internal.util.ItemHandleAwareHashSet;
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

@SuppressWarnings({"unchecked"})
public class PromotionService extends AbstractService implements IPromotionService
{
	class DeliveringPreviewResult {
		protected boolean introduceGap = false;
		protected boolean hasConflictAtSource = false;
		protected boolean introduceConflictAtTarget = false;
		protected TeamRepositoryException exception = null;
	}

	private boolean areAllChangeSetComponentsInWorkspace(IChangeSet[] changeSets, IWorkspace workspace, List<IComponent> missingComponents,
			List<IChangeSet> changeSetsInMissingComponent, IPromotionReport reporter) throws TeamRepositoryException
	{
		ItemHandleAwareHashSet<IComponentHandle> components = new ItemHandleAwareHashSet<IComponentHandle>();
		IComponentHandle[] componentsInWorkspace = ((IScmService) getService(IScmService.class)).getComponentsForWorkspace(workspace, null);
		for (IComponentHandle component : componentsInWorkspace)
		{
			components.add(component);
		}
		ItemHandleAwareHashMap<IComponentHandle, IComponent> resolvedComponents = new ItemHandleAwareHashMap<IComponentHandle, IComponent>();
		for (IChangeSet changeSet : changeSets)
		{
			if (!components.contains(changeSet.getComponent()))
			{
				changeSetsInMissingComponent.add(changeSet);
				// Each missing component is fetched and added to missingComponents only once,
				// however many change sets belong to it. The reporter still receives one entry for
				// every change set.
				IComponent component = resolvedComponents.get(changeSet.getComponent());
				if (component == null)
				{
					component = (IComponent) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(changeSet.getComponent(),
							IRepositoryItemService.COMPLETE);
					resolvedComponents.put(changeSet.getComponent(), component);
					missingComponents.add(component);
				}
				// Per-change-set errors are reported only during a preflight run. Otherwise the
				// caller relies on the two output lists.
				if (reporter != null && reporter.isPreflight())
				{
					reporter.reportChangeSetValidation(changeSet, new ComponentNotInStreamErrorInfo(Messages.PromotionReport_ERR_COMPONENT_NOT_IN_STREAM,
							component, workspace));
				}
			}
		}
		// Returns true only when no change set lies outside the workspace's components.
		// changeSetsInMissingComponent is supplied by the caller and may already hold entries, so
		// a list that was not empty beforehand makes this method return false.
		return changeSetsInMissingComponent.isEmpty();
	}

	private boolean getChangeSetsCausingGaps(IChangeSet[] changeSets, IWorkspace sourceStream, IWorkspace targetStream,
	        ItemHandleAwareHashMap<IChangeSet, List<IChange>> gapErrorChangeSets) throws TeamRepositoryException
	{
		// Group the delivered change sets by component
		Map<UUID, List<IChangeSet>> changeSetsByComponent = new HashMap<UUID, List<IChangeSet>>();

		for (IChangeSet cs : changeSets)
		{
			List<IChangeSet> componentChangeSets = changeSetsByComponent.get(cs.getComponent().getItemId());
			if (componentChangeSets == null)
			{
				componentChangeSets = new ArrayList<IChangeSet>();
				changeSetsByComponent.put(cs.getComponent().getItemId(), componentChangeSets);
			}
			componentChangeSets.add(cs);
		}
		// for each gap report (for each component), loop through the gapFiller change sets and find the ones not among the delivered change sets;
		// the delivered change sets following such a filler that touch the same items are the ones causing gaps
		int totalCount = 0;
		IGapFillingChangeSetsReportList gapReportList = ((IScmQueryService) getService(IScmQueryService.class)).findChangeSetsToAcceptToFillGap(
		        targetStream, changeSets, null);
		for (IGapFillingChangeSetsReport gapReport : gapReportList.getReports())
		{
			List<IChangeSetHandle> gapFilledChangeSets = gapReport.getChangeSets();
			totalCount += gapFilledChangeSets.size();
			List<IChangeSet> origChangeSets = changeSetsByComponent.get(gapReport.getComponent().getItemId());
			// A report longer than the delivered sets of its component means fillers were added;
			// equal sizes mean this component has no gap and is skipped.
			if (origChangeSets != null && gapFilledChangeSets.size() > origChangeSets.size()) // missing changesets have been added to fill gap
			{
				for (int i = 0; i < gapFilledChangeSets.size(); i++)
				{
					IChangeSetHandle gapFilledHandle = gapFilledChangeSets.get(i);
					// A handle not found among the delivered sets of this component is a filler
					// that the delivery would have to accept as well.
					if (findChangeSetFromHandle(origChangeSets, gapFilledHandle) == null) // missing changeset
					{
						IChangeSet gapFilledChangeSet = (IChangeSet) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(
						        gapFilledHandle, IRepositoryItemService.COMPLETE);
						// Fetch all the versionable handles of the gap filler in one shot
						List<IVersionableHandle> gapFillerVersionableHandles = getAllVersionablesFromChangeSet(gapFilledChangeSet);
						// A filler with no versionable handles cannot share an item with a
						// delivered change, so it is skipped.
						if (gapFillerVersionableHandles.size() > 0)
						{
							// Scan all changesets after this gap filler
							for (int j = i + 1; j < gapFilledChangeSets.size(); j++)
							{
								IChangeSetHandle nextHandle = gapFilledChangeSets.get(j);
								IChangeSet origChangeSet = findChangeSetFromHandle(origChangeSets, nextHandle);
								if (origChangeSet != null) // a delivered changeset, find its changes touching the filler's items
								{
									for (IChange change : origChangeSet.changes())
									{
										IVersionableHandle versionableHandle = getVersionableHandle(change);
										if (versionableHandle != null && isVersionableHandleInList(versionableHandle, gapFillerVersionableHandles))
										{
											List<IChange> changes = gapErrorChangeSets.get(origChangeSet);
											if (changes == null)
											{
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
		}
		// totalCount sums every change set the gap reports return, fillers included, so it exceeds
		// the number delivered only when at least one filler was added; an equal count means the
		// reports held nothing beyond the delivered sets.
		if (totalCount > changeSets.length) // we've found our changeSets causing gap errors
		{
			return true;
		}
		return false;
	}

	private IChangeSet findChangeSetFromHandle(List<IChangeSet> changeSets, IChangeSetHandle handle)
	{
		UUID uuid = handle.getItemId();
		for (IChangeSet cs : changeSets)
		{
			if (uuid.equals(cs.getItemId()))
			{
				return cs;
			}
		}
		return null;
	}

    /**
     * Validate the result of deliver preview and provide a map containing the failure status and the change set.
     * The change set in the failure status may be null in case of exception.
     */
	private Map<IStatus, IChangeSet> validateDeliveringChangeSets(IChangeSet[] changeSets, IWorkspace sourceStream, IWorkspace targetStream,
	        ItemHandleAwareHashMap<IWorkItemHandle, List<IChangeSetHandle>> workItemChangeSetMap, IPromotionReport report)
	{
		Map<IStatus, IChangeSet> resultMap = new HashMap<IStatus, IChangeSet>();
		if(changeSets.length == 0) {
		    return resultMap;
		}
		IScmService scmService = ((IScmService) getService(IScmService.class));

		// Preview the delivery; gap errors are collected first, then a combined update detects file conflicts
		DeliveringPreviewResult deliverPreviewResult = deliverPreview(changeSets, sourceStream, targetStream);
		boolean hasGaps = deliverPreviewResult.introduceGap;
		try
		{
			ItemHandleAwareHashMap<IChangeSet, List<IChange>> gapErrorChangeSets = new ItemHandleAwareHashMap<IChangeSet, List<IChange>>();
			if (hasGaps)
			{
				// The preview only reports that a gap exists; this step narrows it down to the
				// delivered change sets that touch a filler's items. It can clear hasGaps when the
				// reports contain no fillers.
				hasGaps = this.getChangeSetsCausingGaps(changeSets, sourceStream, targetStream, gapErrorChangeSets);
			}
			if (hasGaps)
			{
				reportGapDetails(report, changeSets, targetStream);
				// A delivered change set that is not linked to any filler item is absent from
				// gapErrorChangeSets and gets no gap status, even when hasGaps is true.
				IConsolidatedChangesReport changesetReport = scmService.getConsolidatedChanges((IChangeSetHandle[]) gapErrorChangeSets.keySet().toArray(
				        new IChangeSet[gapErrorChangeSets.keySet().size()]), IPagedFetchDescriptor.FACTORY.maxEntries(2048), null);
				for (IChangeSet cs : gapErrorChangeSets.keySet())
				{
					String fileList = ""; //$NON-NLS-1$
					for (IConsolidatedChangesComponentReport componentReport : changesetReport.getReports())
					{
						if (cs.getComponent().getItemId().equals(componentReport.getComponentId()))
						{
							for (IChange change : gapErrorChangeSets.get(cs))
							{
								// The consolidated report is fetched with at most 2048 entries.
								// Items outside that page may be missing from the file list.
								IConsolidatedItemChanges changeReport = componentReport.getChangesReport(change.item().getItemId());
								for (String itemName : changeReport.getNames())
								{
									// Null names are skipped so that the word "null" never appears
									// in the list. Each name is followed by a newline, so the list
									// always ends with one.
									if (itemName != null)
									{
										fileList += itemName + '\n';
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
		}
		catch (TeamRepositoryException tre)
		{
			debug("Exception found when finding gap errors", tre); //$NON-NLS-1$
			// The status is stored with a null change set, which the contract above allows. Each
			// Status is a distinct key, so several failures can sit in the map together.
			IStatus status = new Status(IStatus.ERROR, "com.ibm.team.enterprise.promotion.service", tre.getLocalizedMessage(), tre); //$NON-NLS-1$
			resultMap.put(status, null);
		}

		// Skip the combined update when the preview already reported conflicts
		if (!deliverPreviewResult.hasConflictAtSource && !deliverPreviewResult.introduceConflictAtTarget)
		{
			try
			{
				// Put the components in a map to avoid duplicates
				Map<UUID, IComponentHandle> componentMaps = new HashMap<UUID, IComponentHandle>();
				for (IChangeSet changeSet : changeSets)
				{
					IComponentHandle componentHandle = changeSet.getComponent();
					UUID componentUUID = componentHandle.getItemId();
					if (!componentMaps.containsKey(componentUUID))
					{
						componentMaps.put(componentUUID, componentHandle);
					}
				}
				ItemHandleAwareHashMap<IChangeSet, List<IChange>> conflictChangeSets = new ItemHandleAwareHashMap<IChangeSet, List<IChange>>();
				// The combined update is requested once for each distinct component of the
				// delivered sets. Without the map, a component shared by several change sets would
				// be passed more than once.
				IAcceptCombinedUpdateReport conflictReport = scmService.prepareAcceptCombinedUpdateReport(targetStream, sourceStream, null,
				        96, componentMaps.values().toArray(new IComponentHandle[componentMaps.values().size()]), null, null);
				IUpdateReport updateReport = conflictReport.getUpdateReport();
				if (updateReport.hasErrors())
				{
					for (IItemConflictReport conflict : updateReport.conflicts())
					{
						// A conflict is matched to the delivered change whose after state, or
						// whose item when there is no after state, has both the same item id and
						// the same state id. Matching on item id alone could blame an older
						// version.
						IVersionableHandle conflictHandle = conflict.getProposedContributorState();
						// Find the changeset containing this version handle (match both item and stateId)
						boolean added = false;
						for (IChangeSet cs : changeSets)
						{
							for (IChange change : cs.changes())
							{
								IVersionableHandle state = change.afterState();
								if (state == null)
								{
									state = change.item();
								}
								if (state.sameItemId(conflictHandle))
								{
									if (state.sameStateId(conflictHandle))
									{
										added = true;
										List<IChange> changes = conflictChangeSets.get(cs);
										if (changes == null)
										{
											changes = new ArrayList<IChange>();
											conflictChangeSets.put(cs, changes);
										}
										changes.add(change);
										break;
									}
								}
							}
							if (added)
							{
								break;
							}
						}
					}
					IConsolidatedChangesReport changesetReport = scmService.getConsolidatedChanges((IChangeSetHandle[]) conflictChangeSets.keySet()
					        .toArray(new IChangeSet[conflictChangeSets.keySet().size()]), IPagedFetchDescriptor.FACTORY.maxEntries(2048), null);
					for (IChangeSet cs : conflictChangeSets.keySet())
					{
						String fileList = ""; //$NON-NLS-1$
						for (IConsolidatedChangesComponentReport componentReport : changesetReport.getReports())
						{
							if (cs.getComponent().getItemId().equals(componentReport.getComponentId()))
							{
								for (IChange change : conflictChangeSets.get(cs))
								{
									IConsolidatedItemChanges changeReport = componentReport.getChangesReport(change.item().getItemId());
									for (String itemName : changeReport.getNames())
									{
										if (itemName != null)
										{
											fileList += itemName + '\n';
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
				}
			}
			catch (TeamRepositoryException tre)
			{
				debug("Exception found when finding conflicts", tre); //$NON-NLS-1$
				IStatus status = new Status(IStatus.ERROR, "com.ibm.team.enterprise.promotion.service", tre.getLocalizedMessage(), tre); //$NON-NLS-1$
				resultMap.put(status, null);
			}
		}
		else 
		{
			IStatus status = new Status(IStatus.ERROR, "com.ibm.team.enterprise.promotion.service", deliverPreviewResult.exception.getLocalizedMessage(), deliverPreviewResult.exception); //$NON-NLS-1$
			resultMap.put(status, null);
		}

		return resultMap;
	}

	private void reportGapDetails(IPromotionReport report, IChangeSetHandle[] changeSets, IWorkspaceHandle targetStream)
	{
		if (report == null)
		{
			return;
		}
		List<IChangeSet> gapFillers = null;
		try
		{
			// A null result means at least one component's gap could not be closed. It is treated
			// the same way as a repository failure and gives the generic "could not fill gaps"
			// error.
			IChangeSetHandle[] gapFillerHandles = getGapFillingChangeSets(changeSets, targetStream);
			if (gapFillerHandles != null)
			{
				// An empty filler list reports nothing. Only a non-empty list is passed to
				// reportGapChangeSets.
				if (gapFillerHandles.length == 0)
				{
					gapFillers = Collections.emptyList();
				}
				else
				{
					gapFillers = this.fetchChangeSets(gapFillerHandles);
				}
			}
		}
		catch (TeamRepositoryException e)
		{
			// Gap fillers will be null and generic message will be generated below
		}
		if (gapFillers == null)
		{
			report.reportGeneralError(Messages.PromotionReport_COULD_NOT_FILL_GAPS);
		}
		else if (gapFillers.size() > 0)
		{
			Map<IChangeSet, List<IWorkItem>> changeSetToWorkItemsMap = new HashMap<IChangeSet, List<IWorkItem>>();
			for (IChangeSet cs : gapFillers)
			{
				try
				{
					// If work items cannot be read for one filler, that filler is left out of the
					// map and an error is reported for it. The remaining fillers are still
					// reported.
					List<IWorkItem> workItems = getWorkItems(cs);
					changeSetToWorkItemsMap.put(cs, workItems);
				}
				catch (TeamRepositoryException e1)
				{
					report.reportGeneralError(e1.getLocalizedMessage());
				}

			}
			report.reportGapChangeSets(changeSetToWorkItemsMap);
		}
	}

	/**
	 * Returns the change sets needed to fill gaps when delivering the change sets of the given work items
	 * from the source stream to the target stream of the promotion definition.
	 * Returns null if the gaps can't be closed.
	 */
	public IChangeSetHandle[] checkForGaps(IWorkItemHandle[] workItemHandles, boolean includeWorkItemChildren, IBuildDefinitionHandle promotionDefinitionHandle)
	        throws TeamRepositoryException
	{
		ValidationHelper.validateNotEmpty("workItemHandles", workItemHandles); //$NON-NLS-1$
		ValidationHelper.validateNotNull("promotionDefinitionHandle", promotionDefinitionHandle); //$NON-NLS-1$

		IRepositoryItemService repositoryItemService = (IRepositoryItemService) getService(IRepositoryItemService.class);

		IBuildDefinition promotionBuildDefinition = (IBuildDefinition) repositoryItemService.fetchItem(promotionDefinitionHandle,
		        IRepositoryItemService.COMPLETE);
		String promotionElementId = PromotionBuildPropertyFactory.getInstance().resolvePropertyId("com.ibm.team.enterprise.promotion.build", //$NON-NLS-1$
		        promotionBuildDefinition);
		String targetBuildDefinitionUUID = promotionBuildDefinition.getConfigurationPropertyValue(promotionElementId,
		        "team.enterprise.promotion.targetDefinition", null); //$NON-NLS-1$

		IWorkspaceHandle targetStreamHandle = getStreamFromBuildDefinition(targetBuildDefinitionUUID, repositoryItemService);

		String sourceBuildDefinitionUUID = promotionBuildDefinition.getConfigurationPropertyValue(promotionElementId,
		        "team.enterprise.promotion.sourceDefinition", null); //$NON-NLS-1$
		IWorkspaceHandle sourceStreamHandle = getStreamFromBuildDefinition(sourceBuildDefinitionUUID, repositoryItemService);
		// step 1: collect the work items, with their children if required
		IWorkItemHandle[] allWorkItemHandles = collectWorkItemHandles(workItemHandles, includeWorkItemChildren);
		// step 2: collect all current change sets linked into the work items
		ItemHandleAwareHashMap<IWorkItemHandle, List<IChangeSetHandle>> workItemChangeSetMap = getWorkItemChangeSetMap(allWorkItemHandles);
		IChangeSetHandle[] changeSetHandles = extractChangeSets(workItemChangeSetMap);
		List<IChangeSet> resolvedChangeSets = this.fetchChangeSets(changeSetHandles);
		// step 3: drop the change sets already in the target stream
		List<IChangeSet> changeSetsWithoutDuplicates = new ArrayList<IChangeSet>(changeSetHandles.length);
		changeSetsWithoutDuplicates.addAll(resolvedChangeSets);
		IChangeSetHandle[] existingChangeSetHandles =
			((IScmService) getService(IScmService.class)).changeSetsInWorkspace(targetStreamHandle, changeSetHandles, null, null);
		for (IChangeSetHandle existingChangeSetHandle : existingChangeSetHandles)
		{
			removeDuplicatedChangeSets(changeSetsWithoutDuplicates, existingChangeSetHandle, null);
		}
		IChangeSet[] changeSetToCheck = changeSetsWithoutDuplicates.toArray(new IChangeSet[changeSetsWithoutDuplicates.size()]);
		// The preview runs on the sets as ordered by syncChangeSets. The gap fillers, however, are
		// computed from the unsorted changeSetToCheck, and a set's presence there does not depend
		// on its order.
		IChangeSet[] orderingChangeSets = syncChangeSets(changeSetToCheck, sourceStreamHandle, targetStreamHandle);
		DeliveringPreviewResult previewResult = deliverPreview(orderingChangeSets, sourceStreamHandle, targetStreamHandle);
		if (previewResult.introduceGap)
		{
			return getGapFillingChangeSets(changeSetToCheck, targetStreamHandle);
		}
		// An empty array means no gap, while null from getGapFillingChangeSets means the gap
		// cannot be closed. Callers must tell these two results apart.
		return new IChangeSetHandle[0];
	}

    /**
     * Walk through the change sets looking for gap filling change sets. If any change set
     * can't find filler changesets, null is returned. Otherwise, all unique gap filling change sets are returned
     * 
     * @return unique gap filler change set handles or null if we can't close the gap
     */
	private IChangeSetHandle[] getGapFillingChangeSets(IChangeSetHandle[] changeSetHandles, IWorkspaceHandle targetStreamHandle) throws TeamRepositoryException {
	    // Quick escape, no real work to be done:
	    if(changeSetHandles.length == 0) return new IChangeSetHandle[0];
	    
		boolean couldNotHandle = false;
		Set<IChangeSetHandle> changeSetsIncludingGaps = new HashSet<IChangeSetHandle>(changeSetHandles.length + 10);
        IGapFillingChangeSetsReportList gapReportList = ((IScmQueryService) getService(IScmQueryService.class)).findChangeSetsToAcceptToFillGap(
                targetStreamHandle, changeSetHandles, null);
        for (IGapFillingChangeSetsReport report : gapReportList.getReports()) {
            // A component report with no change sets means no filler exists for it. One such
            // component makes the whole result null.
            if (report.getChangeSets().size() == 0) {
                // couldn't find suitable filler change sets
                couldNotHandle = true;
                break;
            } else {
                changeSetsIncludingGaps.addAll(report.getChangeSets());
            }
        }
        if(couldNotHandle)
        	return null;
        // It turns out that there is no gap if found change sets matched number of change sets to deliver
        if(changeSetsIncludingGaps.size() == changeSetHandles.length) return new IChangeSetHandle[0];
        // convert our set of filler change sets into an array for return
        ItemHandleAwareHashSet<IChangeSetHandle> gapFillingChangeSets = new ItemHandleAwareHashSet<IChangeSetHandle>(changeSetsIncludingGaps);
        
        // remove the original change sets, leaving only the gap fillers
        gapFillingChangeSets.removeAll(Arrays.asList(changeSetHandles));
        return gapFillingChangeSets.toArray(new IChangeSetHandle[gapFillingChangeSets.size()]);
    }

	/**
	 * Check to ensure that the versionable element handle is for a versionable element that is buildable
	 * 
	 * @param versionable ({@link IVersionable}) item to check if the resource is buildable
	 * @return true if the item is buildable, false otherwise
	 * @exception TeamRepositoryException thrown when access to the repository item fails.
	 */
	private boolean isBuildableFile(IVersionable versionable) throws TeamRepositoryException
	{
		ILanguageDefinition languageDefinition = getLanguageDefinition(versionable);
		if (languageDefinition != null)
		{
			// A language definition with no translators does not count as buildable, and neither
			// does a versionable with no language definition.
			if (languageDefinition.getTranslators().size() > 0)
			{
				return true;
			}
		}
		return false;
	}

	public String generatePromotionInfoXml(IVersionableHandle[] buildableFiles, IBuildDefinitionHandle sourceBuildDefinitionHandle,
			IBuildDefinitionHandle targetBuildDefinitionHandle, Map<String, String> promotionBuildProperties)
			throws TeamRepositoryException {
		try {
			return PromotionInfoUtil.getXmlString(generatePromotionInfo(buildableFiles, sourceBuildDefinitionHandle, targetBuildDefinitionHandle, promotionBuildProperties));
		} catch (Exception e) {
			// Every failure, including an unchecked exception from building or serializing the
			// info, is wrapped in a TeamRepositoryException with the original as its cause.
			throw new TeamRepositoryException(Messages.getCommonString("PromotionService_5"), e); //$NON-NLS-1$
		}
	}
	
}
