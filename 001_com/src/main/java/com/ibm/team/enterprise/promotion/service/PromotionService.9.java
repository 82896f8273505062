package com.ibm.team.enterprise.promotion.service;
import com.ibm.team.build.common.model.IBuildDefinition;
import com.ibm.team.build.common.model.IBuildDefinitionHandle;
import com.ibm.team.enterprise.build.buildmap.common.model.IBuildMap;
import com.ibm.team.enterprise.build.buildmap.common.model.IInputBuildFile;
import com.ibm.team.enterprise.internal.build.preprocess.service.EnterpriseHFSBuild;
import com.ibm.team.enterprise.internal.process.common.RequireWorkItemStatesProcessDataParameter;
import com.ibm.team.enterprise.internal.promotion.service.Util;
import com.ibm.team.enterprise.internal.promotion.service.nls.Messages;
import com.ibm.team.enterprise.process.common.IAdditionalProcessDataParameter;
import com.ibm.team.enterprise.promotion.common.IPromotionService;
import com.ibm.team.enterprise.promotion.common.report.IPromotionReport;
import com.ibm.team.enterprise.promotion.common.report.info.DeliverChangeSetsErrorInfo;
import com.ibm.team.enterprise.promotion.common.report.info.IErrorInfo;
import com.ibm.team.enterprise.promotion.common.util.PromotionInfo;
import com.ibm.team.enterprise.services.common.utils.ConfigurationUtility;
import com.ibm.team.filesystem.common.IFileItemHandle;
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
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.dto.IChangeHistorySyncReport;
import com.ibm.team.scm.service.IServerSideVersionedContentService;
import com.ibm.team.workitem.common.internal.util.ItemHandleAwareHashMap;
import com.ibm.team.workitem.common.internal.util.ItemHandleAwareHashSet;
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

@SuppressWarnings({ "restriction", "unchecked" })
public class PromotionService extends AbstractService implements IPromotionService {

	public static Log logger = LogFactory.getLog(PromotionService.class);
	
	/**
	 * Collects the buildable files from the provided change sets, considering their component configuration containers
	 * Populates the fetchedBuildableFiles map with the {@link IVersionable} elements of the buildable file {@link IVersionableHandle UUID}s.
	 * Populates the nonBuildableFileHandles with files that are not buildable.
	 * 
	 * @param changeSets		Array of change sets
	 * @param sourceWorkspace	Source workspace
	 * @param fetchedBuildableFiles Map of buildableFile<UUID,IVersionable> buildableFile to be populated with details fetched from the repository
	 * @param nonBuildableFileHandles  Set of {@link IVersionableHandle} files (or folders) to be populated for the files that are not buildable 
	 * @param reporter <code>IPromotionReport</code> for additional details
	 * @param platform	Promotion type value based on platform
	 * @return Set of {@link IVersionableHandle}s of buildable files.
	 * @throws TeamRepositoryException
	 */
	private Set<IVersionableHandle> collectBuildableFiles(IChangeSet[] changeSets, IWorkspace sourceWorkspace, Map<UUID, IVersionable> fetchedBuildableFiles, 
			Set<IVersionableHandle> nonBuildableFileHandles, IPromotionReport reporter, PromotionInfo.PromotionBuildType platform) throws TeamRepositoryException {
		IScmService scmService = (IScmService)getService (IScmService.class);
		IServerSideVersionedContentService serverSideVersionedContentService = (IServerSideVersionedContentService)getService (IServerSideVersionedContentService.class);

		Set<IVersionableHandle> totalBuildableFiles = new ItemHandleAwareHashSet<IVersionableHandle>();
		if (changeSets.length > 0) {
			// Change sets are walked from last to first; the result is a set keyed by item handle,
			// so a file touched by several change sets appears once regardless of order, but
			// preflight reports and the fetched map see later change sets first.
			for (int index = changeSets.length - 1; index >= 0; index--) {
				IChangeSet changeSet = changeSets[index];
				List<IVersionableHandle> fileItemHandles = new ArrayList<IVersionableHandle>();
				List<IVersionableHandle> buildableFileHandles = new ArrayList<IVersionableHandle>();
				
				List<IChange> changes = changeSet.changes();
				
				for (IChange change : changes) {
					IVersionableHandle afterState = change.afterState();

					// Only files and folders are kept; deletions have a null after state and fail
					// both instanceof tests, so they are never looked up.
					if (afterState instanceof IFileItemHandle || afterState instanceof IFolderHandle) {
						fileItemHandles.add(afterState);
					}
				}
				
				ConfigurationUtility config = new ConfigurationUtility(changeSet.getComponent(), scmService, serverSideVersionedContentService, sourceWorkspace);
				
				List<IVersionable> versionables = getVersionableCacheUtility().fetchVersionables(config, fileItemHandles);
				
				//Collect buildable files 
				for (int i=0; i < versionables.size(); i++){
					IVersionable versionable = versionables.get(i);
					IVersionableHandle handle = fileItemHandles.get(i);
					
					boolean isBuildable = isBuildableFile(versionable);
					if (!isBuildable && platform == PromotionInfo.PromotionBuildType.zos) {
						//This checks to see if a file has a parent HFS folder that is buildable and if so 
						//uses that Folder as the 'buildable' file instead
						IFolder hfsDir = EnterpriseHFSBuild.getHFSfolder(versionable, config);
						if (hfsDir != null && isBuildableFile(hfsDir)) {
							isBuildable = true;
							versionable = hfsDir;
							// From here handle points at the folder, which is why the
							// non-buildable branch re-reads fileItemHandles.get(i) rather than
							// using handle.
							handle = (IVersionableHandle)hfsDir.getStateHandle();
						}
					}
					
					if (isBuildable) {
						buildableFileHandles.add(handle);
						if (fetchedBuildableFiles != null) {
							// Keyed by item id, so when several files share one HFS folder, or one
							// file changes in several change sets, the last put wins.
							fetchedBuildableFiles.put(handle.getItemId(), versionable);
						}
						
						if (reporter != null && reporter.isPreflight()) {
							reporter.reportBuildableFileChangeSetInfo(handle, changeSet);
						}
					} else if (nonBuildableFileHandles != null) {
						// Records the original file handle, never the substituted HFS folder.
						nonBuildableFileHandles.add(fileItemHandles.get(i));
					}
				}
				
				totalBuildableFiles.addAll(buildableFileHandles);
			}
			
			// Both branches return the same set; with no change sets it is simply empty.
			return totalBuildableFiles;
		} else {
			return totalBuildableFiles;
		}
	}
	
	/**
	 * Determines whether prerequisites to start a promotion operation have been met and
	 * populates a collection of the ordered change sets. If build map validation has been
	 * requested, the build map of each buildable file in the promotion is validated.
	 * 
	 * <p>If all the change sets in the request are not present in the source
	 * <code>IWorkspace</code>, then the status severity is set to <code>IStatus.ERROR</code>. The
	 * status message contains the list of change sets not present in this <code>IWorkspace</code>. </p> 
	 * 
	 * <p>If the components of all the change sets in the request are not present in the
	 * target <code>IWorkspace</code> and this is not a preflight, then the status severity is set to
	 * <code>IStatus.ERROR</code>. The status message contains the missing components and the
	 * change sets in them. </p> 
	 * 
	 * @param changeSets <code>IChangeSet[]</code>
	 * @param resultOrderedChangeSets To be populated with ordered <code>IChangeSet</code>s in the promotion
	 * @param resultBuildableFiles To be populated with buildable files associated with change sets
	 * @param sourceWorkspace SOURCE <code>IWorkspace</code>
	 * @param targetWorkspace TARGET <code>IWorkspace</code>
	 * @param sourceBuildDefinitionHandle SOURCE <code>IBuildDefinitionHandle</code>
	 * @param promoteBinary is binary promotion requested?
	 * @param linkedBuildableFileMap map of linked buildable files used in build map validation
	 * @param promotionBuildDefinition build definition of the promotion
	 * @param workItemChangeSetMap work items mapped to their change sets
	 * @param reporter <code>IPromotionReport</code>
	 * @param considerIgnoreChanges <code>boolean</code> whether to consider work item ignore changes during validation
	 * @param ignoreValidationErrorForImpactedFiles <code>boolean</code> whether to ignore validation errors for impacted files
	 * @param nonBuildableFileHandles  Set of {@link IVersionableHandle} files (or folders) to be populated for the files that are not buildable
	 * @param operationData ProcessDataParameter of IAdditionalProcessDataParameter type 
	 * @param platform	Promotion type value based on platform	
	 * @return <code>IStatus</code> result of validating promotion
	 * 
	 * @throws TeamRepositoryException
	 */
	private IStatus validatePromotion(IChangeSet[] changeSets, 
								      List<IChangeSet> resultOrderedChangeSets, List<IVersionableHandle> resultBuildableFiles,
									  IWorkspace sourceWorkspace, IWorkspace targetWorkspace,
									  IBuildDefinitionHandle sourceBuildDefinitionHandle, boolean promoteBinary,
									  Map<UUID,IVersionable> linkedBuildableFileMap, IBuildDefinition promotionBuildDefinition, ItemHandleAwareHashMap<IWorkItemHandle, List<IChangeSetHandle>> workItemChangeSetMap, 
									  IPromotionReport reporter, boolean considerIgnoreChanges, boolean ignoreValidationErrorForImpactedFiles, 
									  Set<IVersionableHandle> nonBuildableFileHandles, IAdditionalProcessDataParameter operationData, PromotionInfo.PromotionBuildType platform) throws TeamRepositoryException {

		final String methodName = "validatePromotion";     //$NON-NLS-1$
		start(methodName);
		
		///////////////////////////////////////////////////////////////
		// Step (1).  Determine whether all change sets are in this workspace
		///////////////////////////////////////////////////////////////
		boolean isPreflight = reporter != null && reporter.isPreflight();
		
		List<IChangeSet> missingChangeSets= new ArrayList<IChangeSet>();
		// missingChangeSets is filled as a side effect and only read when this returns false.
		boolean areAllChangeSetsInSourceStream = areAllChangeSetsInWorkspace(changeSets, sourceWorkspace, missingChangeSets, reporter);
		debug("Are all change sets in source stream: " + areAllChangeSetsInSourceStream); //$NON-NLS-1$

		// Resolved once up front so both error messages below can name the work item of each
		// change set without refetching.
		List<IWorkItem> workItems = ( (IWorkItemServer) getService(IWorkItemServer.class)).getAuditableCommon().resolveAuditables(new ArrayList<IWorkItemHandle>(workItemChangeSetMap.keySet()), IWorkItem.SMALL_PROFILE, null);
		
		if (!areAllChangeSetsInSourceStream){
			StringBuilder buffer = new StringBuilder(100);			
			IRepositoryItemService repositoryItemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
			for (IChangeSet missingChangeSet : missingChangeSets){
				buffer.append("\n"); //$NON-NLS-1$
				IWorkItem workItem = Util.getAssociatedWorkItem(missingChangeSet, workItems, workItemChangeSetMap);
				buffer.append(Util.getDescription( missingChangeSet, workItem, repositoryItemService));
			}
			// Missing change sets in the source stay fatal even for preflight, because ordering
			// and build map checks need them present.
			return  new Status(IStatus.ERROR, "com.ibm.team.enterprise.promotion.service",  NLS.bind(Messages.PromotionService_Message_51E, buffer.toString())); //$NON-NLS-1$
		}
		
		
		///////////////////////////////////////////////////////////////
		// Step (1a).  Determine whether all change sets have components in the target stream
		///////////////////////////////////////////////////////////////
		List<IComponent> missingComponents= new ArrayList<IComponent>();
		List<IChangeSet> changeSetsInMissingComponent = new ArrayList<IChangeSet>();
		boolean areAllChangeSetComponentsInTargetStream = areAllChangeSetComponentsInWorkspace(changeSets, targetWorkspace, missingComponents, changeSetsInMissingComponent, reporter);
		debug("Are all required components in target stream: " + areAllChangeSetComponentsInTargetStream); //$NON-NLS-1$

		// During preflight missing target components are not fatal;
		// areAllChangeSetComponentsInWorkspace receives the reporter and validation continues.
		if (!areAllChangeSetComponentsInTargetStream && !isPreflight){
			StringBuilder componentBuf = new StringBuilder(100);			
			for (IComponent component : missingComponents){
				componentBuf.append("\n"); //$NON-NLS-1$
				componentBuf.append(component.getName());
			}
			StringBuilder changeSetBuf = new StringBuilder(100);			
			IRepositoryItemService repositoryItemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
			for (IChangeSet missingChangeSet : changeSetsInMissingComponent){
				changeSetBuf.append("\n"); //$NON-NLS-1$
				IWorkItem workItem = Util.getAssociatedWorkItem(missingChangeSet, workItems, workItemChangeSetMap);
				changeSetBuf.append(Util.getDescription( missingChangeSet, workItem, repositoryItemService));
			}
			return  new Status(IStatus.ERROR, "com.ibm.team.enterprise.promotion.service",  NLS.bind(Messages.PromotionService_Message_MISSING_COMPONENTS, componentBuf.toString(), changeSetBuf.toString())); //$NON-NLS-1$
		}
		

		///////////////////////////////////////////////////////////////
		// Post Step (1).  Determine ordered change sets
		///////////////////////////////////////////////////////////////
		IChangeSet[] orderedChangeSets = syncChangeSets(changeSets, sourceWorkspace, targetWorkspace);
		// The caller's list receives change sets in sync order, which can differ from the request
		// order.
		Collections.addAll(resultOrderedChangeSets, orderedChangeSets);

		if (isPreflight) {
			// Preflight only: delivery problems are reported per change set rather than failing
			// validation; a status with no change set is reported against null.
			Map<IStatus, IChangeSet> resultMap = validateDeliveringChangeSets(orderedChangeSets, sourceWorkspace, targetWorkspace, workItemChangeSetMap, reporter);

			if (!resultMap.isEmpty()) {
				for (IStatus status : resultMap.keySet()) {
					IErrorInfo errorInfo = new DeliverChangeSetsErrorInfo(targetWorkspace, status.getException());
					IChangeSet errorChangeSet = resultMap.get(status);

					if (errorChangeSet == null) {
						reporter.reportChangeSetValidation(null, errorInfo);
					}
					else {
						reporter.reportChangeSetValidation(errorChangeSet, errorInfo);
					}
				}

			}
		}

		///////////////////////////////////////////////////////////////
		// Step (2).  Determine whether build map validation is requested
		///////////////////////////////////////////////////////////////
		
		boolean checkBuildMapForSourceOnly=false;
		// Build map validation for source-only promotions is switched on only by this parameter
		// type; any other or null operationData leaves it off.
		if (operationData != null && operationData instanceof RequireWorkItemStatesProcessDataParameter){
			checkBuildMapForSourceOnly = ((RequireWorkItemStatesProcessDataParameter)operationData).isCheckBuildMap();			
		}

		// Steps 2 and 3 run only for binary promotion or when build map checking was requested;
		// otherwise resultBuildableFiles stays empty and OK is returned.
		if (promoteBinary || checkBuildMapForSourceOnly) {
			// An unsupported build definition fails a real promotion but is tolerated in
			// preflight.
			if (!isPreflight && !isDefinitionSupported(promotionBuildDefinition)) {
				return  new Status(IStatus.ERROR, "com.ibm.team.enterprise.promotion.service", NLS.bind(Messages.PromotionService_Message_57E,promotionBuildDefinition.getId())); //$NON-NLS-1$
			}
			
			IComponentHandle[] componentHandles = ((IScmService)getService (IScmService.class)).getComponentsForWorkspace(sourceWorkspace, null);
			IComponent[] components = fetchComponentNameIds(componentHandles);
			
			///////////////////////////////////////////////////////////////
			// Step (3).  Extract buildable files from the ordered change sets and validate their build maps
			///////////////////////////////////////////////////////////////
			Map<UUID,IVersionable> sourceStreamLatestStateMap = new HashMap<UUID,IVersionable>();
			
			// sourceStreamLatestStateMap is filled here and then passed to every build map
			// validation, so it must be populated before the loop below.
			Set<IVersionableHandle> buildableFileHandles = collectBuildableFiles(orderedChangeSets, sourceWorkspace, sourceStreamLatestStateMap, nonBuildableFileHandles, reporter, platform);
			 
			resultBuildableFiles.addAll(buildableFileHandles);
				
			StringBuilder errorMessages = new StringBuilder();
			// The loop iterates resultBuildableFiles, which is also passed to the validator;
			// anything the caller placed in the list beforehand is validated too.
			for (IVersionableHandle buildableFileHandle : resultBuildableFiles) {				
				IBuildMap sourceBuildMap = getBuildMap(buildableFileHandle, sourceBuildDefinitionHandle.getItemId().getUuidValue(), null);

				IStatus status = validateBuildMapForPromotion(sourceBuildMap, buildableFileHandle, components,
						sourceWorkspace, targetWorkspace, sourceBuildDefinitionHandle, promotionBuildDefinition, 
						sourceStreamLatestStateMap, nonBuildableFileHandles, resultBuildableFiles, 
						linkedBuildableFileMap, reporter, considerIgnoreChanges,
						ignoreValidationErrorForImpactedFiles, 
						checkBuildMapForSourceOnly, promoteBinary, workItems);

				if (logger.isDebugEnabled()) {
					if (sourceBuildMap == null) {
						debug("Validate build map failed because this build map does not exist at the Source level");
					} else {
						debug("Validate build map for buildableFile:"+sourceBuildMap.getBuildableFile().getItemId() + " buildDefinition: " + sourceBuildMap.getBuildDefinition().getItemId() + ": " + status.isOK());
					}
				}
				
				// Failures are collected rather than returned early so one error reports every
				// failing buildable file.
				if (!status.isOK()) {
					errorMessages.append(status.getMessage() + "\n\n"); //$NON-NLS-1$
				}
			}

			// In preflight collected build map errors are not returned; the method still ends with
			// OK.
			if (!(isPreflight) && errorMessages.length() != 0) {
				return  new Status(IStatus.ERROR, "com.ibm.team.enterprise.promotion.service", errorMessages.toString()); //$NON-NLS-1$
			}
		}

		// The early error returns above skip finish, so only successful runs are closed in the
		// trace.
		finish(methodName);
		return Status.OK_STATUS;
	}

	private List<IWorkItem> getWorkItemsFromBuildableFile(IWorkspace sourceWorkspace, IWorkspace targetWorkspace, IVersionableHandle buildableFileHandle)
			throws TeamRepositoryException {
		// Add the associated work items that have this buildableFile in them
		List<IWorkItem> associatedWorkItems = new ArrayList<IWorkItem>();
		// Compares the whole source and target workspaces, so outgoing change sets include ones
		// outside the current promotion.
		IChangeHistorySyncReport syncReport = ((IScmService)getService (IScmService.class)).compareWorkspaces(sourceWorkspace, targetWorkspace, null, 0, new IComponentHandle[0], null, null);
		List<IChangeSetHandle> outgoingChangeSets = syncReport.outgoingChangeSets();
		List<IChangeSet> changeSets = fetchChangeSets(outgoingChangeSets.toArray(new IChangeSetHandle[outgoingChangeSets.size()]));
		
		for (IChangeSet changeSet : changeSets) {
			for (IChange change : changeSet.changes()) {
				// deletions have no after state
				if (change.afterState() != null && change.afterState().getItemId().equals(buildableFileHandle.getItemId())) {
					//At least one change is in this buildableFile so we look up the workItems for this changeSet
					List<IWorkItem> sourceWIs = getWorkItems(changeSet);
					if (sourceWIs != null) {
						associatedWorkItems.addAll(sourceWIs);
					}
					// One matching change is enough; the remaining changes in this change set are
					// skipped so its work items are added once.
					break;
				}
			}
		}
		return associatedWorkItems;
	}
	
	private String getFileNameFromSCMLocation(String location) {
		// Null and empty locations both yield an empty name.
		if (location == null || "".equals(location)) { //$NON-NLS-1$
			return ""; //$NON-NLS-1$
		}
		
		int theLastSlash = location.lastIndexOf("/"); //$NON-NLS-1$
		
		if (-1 == theLastSlash) {
			return location; 			// no slash, return entire name
			
		} else {
			// Example: "/comp/zOS/src/PGM1.cbl" gives "PGM1.cbl"; a trailing slash gives an empty
			// name.
			String fileName = location.substring(theLastSlash + 1, location.length());
			return fileName;			// the name after the slash
		}
	}
	
	// Input: A list of the input build files for which validation failed
	// Output: The names of those files, separated by commas
	private String getDeptFileNames(List<IInputBuildFile> failedInputs, boolean isSourceMsg){
		// if failedInputs is null or zero length, then return empty names string 
		if (null == failedInputs || failedInputs.size() == 0) {
			return "";	
		}
		
		// Get the file names of the failed inputs
		StringBuilder fileNames = new StringBuilder();
		for (int i = 0; i < failedInputs.size(); i++) {
			IInputBuildFile thisFile = failedInputs.get(i);
			
			// if this is the first row and we should not prepend the name with a comma
			// then don't prepend ", "
			if (( i != 0 ) && !( isSourceMsg )) {
				fileNames = fileNames.append(", ");  //$NON-NLS-1$
			} else if (isSourceMsg) {
				// For the source level message every name is preceded by the comma separator
				fileNames = fileNames.append(", "); //$NON-NLS-1$
			}
			
			fileNames = fileNames.append(getFileNameFromSCMLocation(thisFile.getSCMLocation()));
		}
		
		return fileNames.toString();
	}
	
	
	private void recordMissingDepdntFiles(ArrayList<IInputBuildFile> missingFiles, IInputBuildFile buildFile){
		// Keeps the list free of duplicates, relying on IInputBuildFile equality; a linear search
		// per add.
		if(!missingFiles.contains(buildFile)){
			missingFiles.add(buildFile);
		}
	}

}
