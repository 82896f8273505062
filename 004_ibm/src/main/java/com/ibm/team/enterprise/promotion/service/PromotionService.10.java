package com.ibm.team.enterprise.promotion.service;
import com.ibm.team.build.common.model.IBuildDefinition;
import com.ibm.team.build.common.model.IBuildDefinitionHandle;
import com.ibm.team.build.common.model.IBuildProperty;
import com.ibm.team.build.common.model.IBuildRequest;
import com.ibm.team.build.internal.common.ITeamBuildRequestService;
import com.ibm.team.enterprise.build.buildmap.common.model.IBuildMap;
import com.ibm.team.enterprise.build.common.DependencyBuildPropertyFactory;
import com.ibm.team.enterprise.build.common.IBuildUtility;
import com.ibm.team.enterprise.internal.build.preprocess.service.EnterpriseHFSBuild;
import com.ibm.team.enterprise.internal.process.common.RequireWorkItemStatesProcessDataParameter;
import com.ibm.team.enterprise.internal.promotion.service.Util;
import com.ibm.team.enterprise.internal.promotion.service.nls.Messages;
import com.ibm.team.enterprise.process.common.IAdditionalProcessDataParameter;
import com.ibm.team.enterprise.promotion.common.IPromotionService;
import com.ibm.team.enterprise.promotion.common.build.PromotionBuildPropertyFactory;
import com.ibm.team.enterprise.promotion.common.report.IPromotionReport;
import com.ibm.team.enterprise.promotion.common.report.info.DeliverChangeSetsErrorInfo;
import com.ibm.team.enterprise.promotion.common.report.info.IErrorInfo;
import com.ibm.team.enterprise.promotion.common.util.PromotionInfo;
import com.ibm.team.enterprise.services.common.utils.ConfigurationUtility;
import com.ibm.team.enterprise.services.common.utils.Utils;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.process.common.advice.IItemsResponse;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFlowTable;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IChangeHistorySyncReport;
import com.ibm.team.scm.service.IServerSideVersionedContentService;
import com.ibm.team.workitem.common.internal.util.ItemHandleAwareHashMap;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.service.IWorkItemServer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class PromotionService extends AbstractService implements IPromotionService {

	public static Log logger = LogFactory.getLog(PromotionService.class);

	/**
	 * Resolves the workspace from the build definition's workspace UUID property. A null UUID is
	 * rejected up front instead of failing later inside UUID.valueOf.
	 */
	private IWorkspaceHandle getWorkspaceFromBuildDefinition(String buildDefinitionUUID
			, IRepositoryItemService repositoryItemService) throws TeamRepositoryException {
		if(buildDefinitionUUID == null) {
			throw new IllegalArgumentException("buildDefinitionUUID"); //$NON-NLS-1$

		}
		IBuildDefinitionHandle buildDefinitionHandle = (IBuildDefinitionHandle) IBuildDefinition.ITEM_TYPE.createItemHandle(UUID.valueOf(buildDefinitionUUID), null);
		IBuildDefinition buildDefinition = (IBuildDefinition) repositoryItemService.fetchItem(buildDefinitionHandle, IRepositoryItemService.COMPLETE);		
		// The property id is resolved through the factory rather than used as a raw literal, so
		// the key read below can differ from the literal string.
		String workspaceUUID = DependencyBuildPropertyFactory.getInstance().resolvePropertyId("teamz.scm.workspaceUUID", buildDefinition); //$NON-NLS-1$
		IBuildProperty workspaceUUIDProperty = buildDefinition.getProperty(workspaceUUID);
		IWorkspaceHandle workspaceHandle = (IWorkspaceHandle) IWorkspace.ITEM_TYPE.createItemHandle(UUID.valueOf(workspaceUUIDProperty.getValue()), null);
		return workspaceHandle;		
	}


	private IBuildRequest requestBuild(IBuildDefinition buildDefinition
			, IBuildProperty[] newAndModifiedBuildProperties, IBuildProperty[] deletedProperties) throws TeamRepositoryException {
		ITeamBuildRequestService teamBuildRequestService = (ITeamBuildRequestService) getService(ITeamBuildRequestService.class);
		IItemsResponse requestResponse = teamBuildRequestService.requestBuild(buildDefinition
				, newAndModifiedBuildProperties, deletedProperties, true , false);
		return (IBuildRequest) requestResponse.getFirstClientItem();
	}

	/**
	 * Returns the given change sets that appear as outgoing from source to target, in the order
	 * the sync report lists them. Change sets that are not outgoing are dropped, and with no
	 * outgoing change sets the result is empty.
	 */
	private IChangeSet[] syncChangeSets(IChangeSet[] changeSets,  IWorkspaceHandle sourceStream
			, IWorkspaceHandle targetStream) throws TeamRepositoryException {
		List<IChangeSet> tempChangeSets = new ArrayList<IChangeSet>();
		Collections.addAll(tempChangeSets, changeSets);
		IChangeHistorySyncReport syncReport = ((IScmService)getService(IScmService.class)).compareWorkspaces(sourceStream, targetStream, null, 0, new IComponentHandle[0], null, null);

		List<IChangeSetHandle> outgoingChangeSets = syncReport.outgoingChangeSets();
		IChangeSet NULL_CHANGE_SET = null;
		// Starts as one null per outgoing change set so that add(i, ...) always has a valid index;
		// each insert shifts the later nulls right, and the nulls are removed afterwards, leaving
		// only the matches in outgoing order.
		List<IChangeSet> orderedChangeSets = new ArrayList<IChangeSet>(Collections.nCopies(outgoingChangeSets.size(), NULL_CHANGE_SET));
		for(int i = 0; i < outgoingChangeSets.size(); i++) {
			// Each match is removed from the working copy, so a change set passed twice is placed
			// at most once per outgoing entry.
			IChangeSet changeSet = Util.findAndRemove(tempChangeSets, outgoingChangeSets.get(i));
			if(changeSet != null) {
				orderedChangeSets.add(i, changeSet);
			}
		}

		// Drops every leftover placeholder; it removes all nulls, not just the first.
		orderedChangeSets.removeAll(Collections.singleton(NULL_CHANGE_SET));
		return orderedChangeSets.toArray(new IChangeSet[orderedChangeSets.size()]);
	}

	/**
	 * Walks the change sets from last to first, so a deletion in a later change set is recorded
	 * before an earlier change set's version of the same item is seen. Buildable handles go into
	 * the returned set; the optional map and set are filled only when they are non-null.
	 */
	private Set<IVersionableHandle> collectBuildableFiles(IChangeSet[] changeSets, IWorkspace sourceStream
										, Map<UUID, IVersionable> fetchedBuildableFiles, Set<IVersionableHandle> nonBuildableFileHandles, IPromotionReport reporter, PromotionInfo.PromotionBuildType platform) throws TeamRepositoryException {

		//Iterate all change sets from the last to the first
		IScmService scmService = (IScmService) getService(IScmService.class);
        IServerSideVersionedContentService serverSideVersionedContentService = (IServerSideVersionedContentService) getService(IServerSideVersionedContentService.class);
		Set<IVersionableHandle> totalBuildableFiles = new com.ibm.team.workitem.common.internal.util.ItemHandleAwareHashSet();
		List<UUID> fileItemsUUIDToSkip = new ArrayList<UUID>();

		if(logger.isDebugEnabled())
			logger.debug("changesets = "+changeSets.length); //$NON-NLS-1$

		if(changeSets.length > 0){
			for(int index = changeSets.length - 1; index >= 0; index--) {

				IChangeSet changeSet = changeSets[index];
				List<IVersionableHandle> fileItemHandles = new ArrayList<IVersionableHandle>();
				List<IVersionableHandle> buildableFileHandles = new ArrayList<IVersionableHandle>();

				List<IChange> changes = changeSet.changes();

				//Filter out all file change handles to be fetched
				for(IChange change : changes) {
					IVersionableHandle state = change.afterState();
					// A deletion has no after-state, so the item handle is used instead, and its
					// id is skipped from then on.
					if(state == null) {
						//Deletion change
						state = change.item();
						// The id is added before the check below, so the deleted item itself never
						// reaches fileItemHandles, and neither do its states in any earlier change
						// set.
						fileItemsUUIDToSkip.add(state.getItemId());
						if(logger.isDebugEnabled())
							logger.debug("change is a deletion of "+ state.getItemId()); //$NON-NLS-1$
					}

					// Only files and folders are fetched; other versionable kinds are ignored.
					if((state instanceof IFileItemHandle || state instanceof IFolderHandle) && (!fileItemsUUIDToSkip
										.contains(state.getItemId()))) {
						fileItemHandles.add(state);
						if(logger.isDebugEnabled())
							logger.debug("adding to fileItemHandles "+ state); //$NON-NLS-1$
					}
				}

				if(logger.isDebugEnabled())
					logger.debug("total fileItemhandles "+fileItemHandles.size()); //$NON-NLS-1$

				//Batch fetch versionable objects using VCU
				ConfigurationUtility config = new ConfigurationUtility(changeSet.getComponent(), scmService, serverSideVersionedContentService, sourceStream);
				List<IVersionable> versionables = getVersionableCacheUtility().fetchVersionables(config, fileItemHandles);
				if(logger.isDebugEnabled())
					logger.debug("total versionables returned by VCU "+versionables.size()); //$NON-NLS-1$

				for(int i = 0; i < versionables.size(); i++) {
					IVersionable versionable = versionables.get(i);
					IVersionableHandle handle = versionable;

					if(logger.isDebugEnabled())
						logger.debug("versionable "+versionable); //$NON-NLS-1$
					boolean isBuildable = isBuildableFile(versionable);		
					// On z/OS a non-buildable file can still count when its HFS folder is
					// buildable; the folder then takes the file's place, and its state handle is
					// what gets recorded.
					if (!isBuildable && platform == PromotionInfo.PromotionBuildType.zos) {
						IFolder hfsDir = EnterpriseHFSBuild.getHFSfolder(versionable, config);
						if (hfsDir != null) {
							if (isBuildableFile(hfsDir)) {
								isBuildable = true;
								versionable = hfsDir;
								handle = (IVersionableHandle) hfsDir.getStateHandle();
							}

						}

					}

					if(logger.isDebugEnabled())
						logger.debug("isBuildable "+isBuildable); //$NON-NLS-1$
					if(isBuildable) {
						buildableFileHandles.add(handle);

						if(isMoreDebug()){						
							moreDebug("buildableFileHandles.add(handle) : "+handle.getItemId().getUuidValue()); //$NON-NLS-1$
						}

						if(fetchedBuildableFiles != null) {
							// Keyed by item id, so when a later change set was processed first,
							// its version is not replaced by an earlier one only if the earlier
							// one was skipped; otherwise the last put wins.
							fetchedBuildableFiles.put(handle.getItemId(), versionable);
							if(isMoreDebug()){
								moreDebug("fetchedBuildableFiles.put(handle.getItemId(), versionable) : "+versionable.getItemId().getUuidValue()); //$NON-NLS-1$
							}
						}
						if(reporter != null && reporter.isPreflight()) {
							reporter.reportBuildableFileChangeSetInfo(handle, changeSet);
						}
					} else if(nonBuildableFileHandles != null) {
						nonBuildableFileHandles.add(handle);
					}
				}

				totalBuildableFiles.addAll(buildableFileHandles);
			}
		}
		return totalBuildableFiles;
	}

	/**
	 * Returns an ERROR status on the first blocking problem, and OK otherwise. In preflight,
	 * missing target components and build-map errors do not stop validation; they are left to the
	 * reporter. The ordered change sets and buildable files are returned through the two result
	 * lists.
	 */
	private IStatus validatePromotion(IChangeSet[] changeSets, List<IChangeSet> resultOrderedChangeSets, List<IVersionableHandle> resultBuildableFiles
			, IWorkspace sourceStream, IWorkspace targetStream, IBuildDefinitionHandle sourceBuildDefinitionHandle
			, boolean promoteBinary, Map<UUID, IVersionable> linkedBuildableFileMap, IBuildDefinition promotionBuildDefinition
			, ItemHandleAwareHashMap<IWorkItemHandle, List<IChangeSetHandle>> workItemChangeSetMap, IPromotionReport reporter
			, boolean considerIgnoreChanges, boolean ignoreValidationErrorForImpactedFiles
			, Set<IVersionableHandle> nonBuildableFileHandles, IAdditionalProcessDataParameter operationData, PromotionInfo.PromotionBuildType platform,
			IChangeSetHandle[] totalChangeSetHandles, Set<UUID> allImpactedFileUUIDs, String[] excludedImpactedFiles, boolean includeImpacted) throws TeamRepositoryException {
		String methodName = "validatePromotion";
		start(methodName);
		boolean preflight = reporter != null && reporter.isPreflight();
		//It's a promotion failure if one or more change sets doesn't take place in the source stream already.
		List<IChangeSet> missingChangeSets = new ArrayList<IChangeSet>();
		boolean allChangeSetsInSourceStream = areAllChangeSetsInWorkspace(changeSets, sourceStream, missingChangeSets, reporter);
		debug("Are all change sets in source stream: "+allChangeSetsInSourceStream);
		// Work items are resolved once, up front, and shared by every error description and by
		// build-map validation.
		List<IWorkItem> workItems = ((IWorkItemServer) getService(IWorkItemServer.class)).getAuditableCommon().resolveAuditables(new ArrayList<IWorkItemHandle>(workItemChangeSetMap.keySet()), IWorkItem.SMALL_PROFILE, null);
		// A change set missing from the source stream is always fatal, even in preflight.
		if(!allChangeSetsInSourceStream) {
			StringBuilder buffer = new StringBuilder(100);
			IRepositoryItemService repositoryItemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
			for(IChangeSet missingChangeSet : missingChangeSets) {
				buffer.append("\n"); //$NON-NLS-1$
				IWorkItem workItem = Util.getAssociatedWorkItem(missingChangeSet, workItems, workItemChangeSetMap);
				buffer.append(Util.getDescription(missingChangeSet, workItem, repositoryItemService));
			}

			return new Status(IStatus.ERROR, "com.ibm.team.enterprise.promotion.service", NLS.bind(Messages.PromotionService_Message_51E, buffer.toString()));//$NON-NLS-1$
		}

		//check if destination stream includes all the required components from the promotion change sets
		List<IComponent> missingComponents = new ArrayList<IComponent>();
		List<IChangeSet> changeSetsInMissingComponent = new ArrayList<IChangeSet>();
		boolean allChangeSetComponentsInWorkspace = areAllChangeSetComponentsInWorkspace(changeSets, targetStream, missingComponents, changeSetsInMissingComponent, reporter);
		debug("Are all required components in target stream: "+allChangeSetComponentsInWorkspace);
		if(!allChangeSetComponentsInWorkspace && !preflight) {
			StringBuilder componentBuf = new StringBuilder(100);
			for(IComponent component : missingComponents) {
				componentBuf.append("\n"); //$NON-NLS-1$
				componentBuf.append(component.getName());
			}
			StringBuilder changeSetBuf = new StringBuilder(100);
			IRepositoryItemService repositoryItemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
			for(IChangeSet missingChangeSet : changeSetsInMissingComponent) {
				changeSetBuf.append("\n"); //$NON-NLS-1$
				IWorkItem workItem = Util.getAssociatedWorkItem(missingChangeSet, workItems, workItemChangeSetMap);
				changeSetBuf.append(Util.getDescription(missingChangeSet, workItem, repositoryItemService));
			}
			return new Status(IStatus.ERROR, "com.ibm.team.enterprise.promotion.service", NLS.bind(Messages.PromotionService_Message_MISSING_COMPONENTS, componentBuf.toString(), changeSetBuf.toString()));
		}

		// Only change sets that are still outgoing to the target survive, so later steps never see
		// ones already delivered.
		IChangeSet[] orderedChangeSets = syncChangeSets(changeSets, sourceStream, targetStream);
		Collections.addAll(resultOrderedChangeSets, orderedChangeSets);
		if(preflight) {
			Map<IStatus, IChangeSet> resultMap = validateDeliveringChangeSets(orderedChangeSets, sourceStream, targetStream, workItemChangeSetMap, reporter);
			if(!resultMap.isEmpty()) {
				for(IStatus status : resultMap.keySet()) {
					IErrorInfo errorInfo = new DeliverChangeSetsErrorInfo(targetStream, status.getException());
					IChangeSet errorChangeSet = resultMap.get(status);
					// A null change set means the delivery error is not tied to a single change
					// set.
					if(errorChangeSet == null) {
						reporter.reportChangeSetValidation(null, errorInfo);
					}
					else {
						reporter.reportChangeSetValidation(errorChangeSet, errorInfo);
					}
				}
			}
		}

		boolean checkBuildMapForSourceOnly = false;
		// The instanceof check already rules out null; the build-map check applies only to this
		// parameter type.
		if(operationData != null && operationData instanceof RequireWorkItemStatesProcessDataParameter) {
			checkBuildMapForSourceOnly = ((RequireWorkItemStatesProcessDataParameter)operationData).isCheckBuildMap();	
		}

		// Build maps are validated when binaries are promoted or when source-only promotion asks
		// for the build-map check.
		if(promoteBinary || checkBuildMapForSourceOnly) {
			if(!preflight) {
				// The definition support check is skipped in preflight.
				boolean definitionSupported = isDefinitionSupported(promotionBuildDefinition);
				if(!definitionSupported) {
					return new Status(IStatus.ERROR, "com.ibm.team.enterprise.promotion.service", NLS.bind(Messages.PromotionService_Message_57E, promotionBuildDefinition.getId()));
				}
			}
			Map<UUID, IVersionable> sourceStreamLatestStateMap = new HashMap<UUID, IVersionable>();
			Set<IVersionableHandle> buildableFileHandles = collectBuildableFiles(orderedChangeSets, sourceStream, sourceStreamLatestStateMap, nonBuildableFileHandles, reporter, platform);

			resultBuildableFiles.addAll(buildableFileHandles);

			// Impacted files are added only for binary promotion, and they are appended to the
			// same result list that is validated below.
			if (includeImpacted && promoteBinary) {
				collectImpactedBuildableFiles(totalChangeSetHandles, allImpactedFileUUIDs, excludedImpactedFiles, sourceBuildDefinitionHandle.getItemId(), resultBuildableFiles, nonBuildableFileHandles, sourceStream, reporter);
			}

			StringBuilder errorMessages = new StringBuilder();
			IRepositoryItemService repositoryItemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
			String promotionElementId = PromotionBuildPropertyFactory.getInstance().resolvePropertyId("com.ibm.team.enterprise.promotion.build", promotionBuildDefinition);

			IWorkspaceHandle sourcetBuildDefinitionWorkspaceHandle = getWorkspaceFromBuildDefinition(sourceBuildDefinitionHandle.getItemId().getUuidValue(), repositoryItemService);
			IFlowTable sourceBuildWksFlows = Utils.getWorkspaceFlowTable(sourcetBuildDefinitionWorkspaceHandle, repositoryItemService);
			// The target definition UUID comes from the promotion definition's configuration; when
			// it is absent (null), getWorkspaceFromBuildDefinition throws
			// IllegalArgumentException.
			String targetBuildDefinitionUUID = promotionBuildDefinition.getConfigurationPropertyValue(promotionElementId, "team.enterprise.promotion.targetDefinition", null);
			IWorkspaceHandle targetBuildDefinitionWorkspaceHandle = getWorkspaceFromBuildDefinition(targetBuildDefinitionUUID, repositoryItemService);
			IFlowTable targetBuildWksFlows = Utils.getWorkspaceFlowTable(targetBuildDefinitionWorkspaceHandle, repositoryItemService);
			IBuildDefinitionHandle targetBuildDefinitionHandle = (IBuildDefinitionHandle) IBuildDefinition.ITEM_TYPE.createItemHandle(UUID.valueOf(targetBuildDefinitionUUID), null);
			IBuildDefinition targetBuildDefinition = (IBuildDefinition) repositoryItemService.fetchItem(targetBuildDefinitionHandle, IBuildDefinition.PROPERTIES_COMPLETE);

			// The configuration element is chosen by whether the target is a z/OS dependency
			// build; any other target is read as the IBM i element.
			String confElementId = IBuildUtility.isZOSDependencyBuild(targetBuildDefinition) ? "com.ibm.team.enterprise.zos.build.common.IZosDependencyBuildConfigurationElement" : "com.ibm.team.enterprise.ibmi.build.common.IIBMiDependencyBuildConfigurationElement";
			// A missing property defaults to "false", so extra flows are considered only when it
			// is explicitly enabled.
			boolean considerAdditionalFlowsForValidation = Boolean.valueOf(targetBuildDefinition.getConfigurationPropertyValue(confElementId, "team.enterprise.build.dependency.resolveAdditionalFlowsDependencies", "false"));
			// Every buildable file is checked, and the errors are collected rather than returned
			// on the first failure, so one status reports them all.
			for(IVersionableHandle buildableFileHandle : resultBuildableFiles) {
				IBuildMap sourceBuildMap = getBuildMap(buildableFileHandle, sourceBuildDefinitionHandle.getItemId().getUuidValue(), null);
				IStatus status = validateBuildMapForPromotion(sourceBuildMap, buildableFileHandle, sourceBuildWksFlows, targetBuildWksFlows, sourceBuildDefinitionHandle, promotionBuildDefinition, sourceStreamLatestStateMap, nonBuildableFileHandles, buildableFileHandles, linkedBuildableFileMap, reporter, considerIgnoreChanges, ignoreValidationErrorForImpactedFiles, checkBuildMapForSourceOnly, promoteBinary, considerAdditionalFlowsForValidation, workItems);
				if(logger.isDebugEnabled()){
					if(sourceBuildMap==null){
						debug("Validate build map failed because this build map does not exist at the Source level");						
					}else{
						debug("Validate build map for buildableFile:"+sourceBuildMap.getBuildableFile().getItemId()+" buildDefinition: "+sourceBuildMap.getBuildDefinition().getItemId()+": "+status.isOK());
					}
				}
				if(!status.isOK()) {
					errorMessages = errorMessages.append(status.getMessage()+"\n\n");
				}
			}
			// In preflight, build-map errors are not returned here; validation continues and
			// returns OK.
			if (!preflight && errorMessages.length()!=0){
				return new Status(IStatus.ERROR, "com.ibm.team.enterprise.promotion.service", errorMessages.toString());
			}

		}
		
		finish(methodName);
		return Status.OK_STATUS;
	}
}
