package com.ibm.team.enterprise.promotion.service;
import com.ibm.team.build.common.model.IBuildDefinition;
import com.ibm.team.build.common.model.IBuildDefinitionHandle;
import com.ibm.team.enterprise.build.buildmap.common.model.IBuildMap;
import com.ibm.team.enterprise.build.buildmap.common.model.IInputBuildFile;
import com.ibm.team.enterprise.build.buildmap.common.model.IInputBuildFileHandle;
import com.ibm.team.enterprise.build.buildmap.common.model.IOutputBuildFile;
import com.ibm.team.enterprise.build.buildmap.common.model.query.BaseBuildMapQueryModel;
import com.ibm.team.enterprise.build.buildmap.common.model.util.InListIteratorAdapter;
import com.ibm.team.enterprise.internal.promotion.service.nls.Messages;
import com.ibm.team.enterprise.promotion.common.IPromotionService;
import com.ibm.team.enterprise.promotion.common.report.IPromotionReport;
import com.ibm.team.enterprise.promotion.common.report.info.ErrorInfo;
import com.ibm.team.enterprise.services.common.utils.ConfigurationUtility;
import com.ibm.team.enterprise.services.common.utils.Utils;
import com.ibm.team.enterprise.systemdefinition.common.model.ILanguageDefinition;
import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataQueryPage;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.service.IScmItemService;
import com.ibm.team.scm.service.IServerSideVersionedContentService;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class PromotionService extends AbstractService implements IPromotionService {

	
	
	/**
	 * Validate the build map contents for the specified promotion
	 * 
	 * @param sourceBuildMap
	 *            the build map to validate (could be {@code null})
	 * @param buildableFileHandle
	 *            The handle to buildable file
	 * @param components
	 *            The components which should be considered while buildable file's dependencies
	 * @param sourceStream
	 *            Source stream
	 * @param targetStream
	 *            Target stream
	 * @param sourceBuildDefinitionHandle
	 *            Source build definition handler
	 * @param promotionBuildDefinition
	 *            Promotion build definition
	 * @param sourceStreamLatestStateMap
	 *            Map for caching latest state in source stream
	 * @param nonBuildableFileHandles
	 *            {@linkplain IVersionableHandle}s which can't be built or
	 *            deleted during this promotion
	 * @param buildableFileHandles
	 *            {@linkplain IVersionableHandle}s which can be built or deleted
	 *            during this promotion
	 * @param linkedBuildableFileMap
	 *            Map for caching linked build files
	 * @param  reporter
	 * 			IPromotionReport
	 * 
	 * @param checkBuildMapAdvisor
	 *            Whether failures are reported as build map impact advisor failures with the affected work items
	 * @param promoteBinary
	 *            Flag Indicating if the progress is for promoting a binary file
	 * @param workItems
	 *            Not used by this validation
	 *            
	 * @throws TeamRepositoryException
	 */
	private IStatus validateBuildMapForPromotion(IBuildMap sourceBuildMap,
			IVersionableHandle buildableFileHandle,
			IComponent[] components,
			IWorkspace sourceStream,
			IWorkspace targetStream,
			IBuildDefinitionHandle sourceBuildDefinitionHandle,
			IBuildDefinition promotionBuildDefinition,
			Map<UUID, IVersionable> sourceStreamLatestStateMap,
			Set<IVersionableHandle> nonBuildableFileHandles,
			List<IVersionableHandle> buildableFileHandles,
			Map<UUID, IVersionable> linkedBuildableFileMap,
			IPromotionReport  reporter,
			boolean considerIgnoreChanges,
			boolean ignoreValidationErrorForImpactedFiles,
			boolean checkBuildMapAdvisor,
			boolean promoteBinary,
			List <IWorkItem> workItems) throws TeamRepositoryException {
		
		IScmService scmService = (IScmService)getService(IScmService.class);
		IServerSideVersionedContentService serverSideVersionedContentService = (IServerSideVersionedContentService)getService(IServerSideVersionedContentService.class);
	
		boolean preflight = (reporter != null && reporter.isPreflight());
		
		
		IVersionable buildableFile = getBuildableFile(buildableFileHandle,
				sourceStreamLatestStateMap, linkedBuildableFileMap);
	
		ArrayList<IInputBuildFile> failedInputsInSource = new ArrayList<IInputBuildFile>();
		ArrayList<IInputBuildFile> failedInputsInTarget = new ArrayList<IInputBuildFile>();
		boolean sourceStreamValidaitionFailed = false;
		boolean targetStreamValidaitionFailed = false;
		
				
		String buildableFileName = "";
		if (buildableFile  != null)
			buildableFileName = buildableFile.getName();
		
		
		if (sourceBuildMap == null) {
			//errorInfo is used if this is a preflight check (or report);
			if (preflight) {
				ErrorInfo errorInfo = new ErrorInfo(
						NLS.bind(Messages.PromotionReport_ERR_NO_BUILDMAP,
								buildableFileName));
				
				reporter.reportBuildMapValidation(null, buildableFile, errorInfo);		
			}
			return new Status(IStatus.ERROR, "com.ibm.team.enterprise.promotion.service",  //$NON-NLS-1$
					Messages.PromotionService_Message_52E);
		}
		
		for (IInputBuildFileHandle i : sourceBuildMap.getInputs()) {
			IInputBuildFile buildFile = (IInputBuildFile)i;		
			
			IComponent component = findComponentFor(buildFile, components);
			
			//  the input is not in the source streams components
			//  Since not in source component , we don't need to validate it
			if (component == null) 
				continue;
				
			boolean success;
			// Decides which state to compare against: the promoted buildable file is checked
			// against its cached source state and its own handle, every other input against the
			// latest version in the stream.
			boolean isPromotingBuildableFile = buildableFileHandle.sameItemId(buildFile.getFile());
			IVersionable latestVersionInSourceStream;
		
			if (isPromotingBuildableFile) {			
				// The buildable file's source state comes from the caller's cache, not from a
				// fresh fetch, so it must already be present in sourceStreamLatestStateMap.
				latestVersionInSourceStream = sourceStreamLatestStateMap.get(buildFile.getFile().getItemId());
	
			}else{
				latestVersionInSourceStream = fetchLatestVersionInStream(buildFile, component, scmService, serverSideVersionedContentService, sourceStream);
			}

			// check source component to see if dependency is present
			// and latest handle UUID matches the buildmap
			if (latestVersionInSourceStream != null) {
				
				success = validateStateInSourceStream(buildableFileHandle, buildFile,latestVersionInSourceStream.getStateId(), isPromotingBuildableFile);
				if (!success) {
					sourceStreamValidaitionFailed = true;
					recordMissingDepdntFiles(failedInputsInSource,buildFile);
				}
			}
			
			IVersionableHandle fileHandleStateItem = null;
			
			if (isPromotingBuildableFile){
				fileHandleStateItem = buildableFileHandle;
			}else{
				// promoting some other file.
				fileHandleStateItem = getFileHandle(nonBuildableFileHandles,buildFile.getFile().getItemId());
				
				//second chance... check list of buildableFile's dependencies
				if (fileHandleStateItem == null) 
					fileHandleStateItem = getFileHandle(buildableFileHandles,buildFile.getFile().getItemId());
		
			}
			
			// Only when the file is not part of this promotion is the target stream's current
			// version used; this fetch must not return null, since its state id is read next.
			if (fileHandleStateItem == null) 
				fileHandleStateItem = fetchLatestVersionInStream(buildFile,component,scmService,serverSideVersionedContentService,targetStream);

			success = validateStateInTargetStream(fileHandleStateItem.getStateId(), buildFile);
			
			if (!success) {
				// With this flag, a mismatched input is forgiven only when its language definition
				// does not calculate impacts; with no language definition it stays a failure.
				if (ignoreValidationErrorForImpactedFiles) {
					IScmItemService scmItemService = (IScmItemService )getService(IScmItemService.class);
					// Fetch the stated dependent file
					IFileItem  fileItem = (IFileItem)scmItemService.fetchState(fileHandleStateItem, null);
					ILanguageDefinition ld = getLanguageDefinition(fileItem);
					if (ld != null) {
						success = !ld.isCalculateImpacts();
						if (success) {
							debug(new StringBuilder("One of the dependency of '").append(buildableFileName) //$NON-NLS-1$
								.append("' is not in right state: '").append(fileItem.getName()) //$NON-NLS-1$
								.append("' however its language definition '").append(ld.getName()) //$NON-NLS-1$
								.append("' is marked as non impact so it will be ignored for validation") //$NON-NLS-1$
								.toString());
						}
					}
				}else{
					// The ignore-changes check is consulted only when impacted-file errors are not
					// being ignored; the two options never both apply to one input.
					if (considerIgnoreChanges) {
						success = validateIgnoreChanges(fileHandleStateItem, buildFile, component, sourceStream, targetStream);
					}
				}
			}
			

			if (!success) {
				targetStreamValidaitionFailed = true;
				recordMissingDepdntFiles(failedInputsInTarget,buildFile);
			}

			
		}
		
		//Validate parser outputs
		Map<IOutputBuildFile, List<IInputBuildFile>> failedParserOutputs = new HashMap<IOutputBuildFile, List<IInputBuildFile>>();
		// The indirect parser-output check runs only when the promotion build definition sets this
		// property to "true"; a missing property reads as "false".
		boolean isValidatingParserOutputs = Boolean.parseBoolean(promotionBuildDefinition.getPropertyValue("team.enterprise.promotion.workitem.validateIndirectDependencies", "false")); //$NON-NLS-1$ //$NON-NLS-2$
		if (isValidatingParserOutputs) {  
			Map<OutputBuildFileCacheable, Set<UUID>> parserOutputAndBuildableFilesMap = new HashMap<OutputBuildFileCacheable, Set<UUID>>();
			Map<UUID, IBuildMap> buildableFileAndBuildMapMap = new HashMap<UUID, IBuildMap>();
			//retrieve build maps that have the parser outputs (we do indirect build parser output based validations here)
			retrieveBuildMapsForParserOutputs(sourceBuildDefinitionHandle, sourceBuildMap,
					parserOutputAndBuildableFilesMap, buildableFileAndBuildMapMap);
			for (OutputBuildFileCacheable parserOutputCacheable : parserOutputAndBuildableFilesMap.keySet()) {
				Set<UUID> buildableFileUUIDs = parserOutputAndBuildableFilesMap.get(parserOutputCacheable);
				for (UUID buildableFileUUID : buildableFileUUIDs) {
					IBuildMap validatingBuildMap = buildableFileAndBuildMapMap.get(buildableFileUUID);
					
					// Each buildable file that shares a parser output is validated against its own
					// build map, which must be present in buildableFileAndBuildMapMap for every
					// UUID in the set.
					List<IInputBuildFile> failedInputs = new ArrayList<IInputBuildFile>(validatingBuildMap.getInputs().size());
					//ensure all the parser outputs are in synch with the control files
					for (IInputBuildFileHandle i : validatingBuildMap.getInputs()) {
						IInputBuildFile buildFile = (IInputBuildFile)i;		
						
						IComponent component = findComponentFor(buildFile, components);
						
						//  the input is not in the source streams components
						//  Since not in source component , we don't need to validate it
						if (component == null) 
							continue;
							
						boolean success;
						//we are trying to promote the parser output, not the buildable so no need to check that case 

						IVersionableHandle fileHandleStateItem = getFileHandle(buildableFileHandles,buildFile.getFile().getItemId());
						
						if (fileHandleStateItem == null) 
							fileHandleStateItem = fetchLatestVersionInStream(buildFile,component,scmService,serverSideVersionedContentService,targetStream);

						success = validateStateInTargetStream(fileHandleStateItem.getStateId(), buildFile);
						
						if (!success) {
							failedInputs.add(buildFile);
						}
						
					}
					if (failedInputs.size() > 0) {
						// A parser output shared by several buildable files keeps only the failed
						// inputs of the last one that failed, because each put replaces the
						// previous list.
						failedParserOutputs.put(parserOutputCacheable.getOutputBuildFile(), failedInputs); 
					}
				}
			}
		}
		
		// In preflight each failure is reported to the reporter and the method still returns OK;
		// otherwise the messages are joined into one ERROR status.
		if (sourceStreamValidaitionFailed || targetStreamValidaitionFailed || (failedParserOutputs.size() > 0)) { 
			StringBuilder errorMessage = new StringBuilder();
			
			if (sourceStreamValidaitionFailed) {
				String deptFileNames = ""; //$NON-NLS-1$
				if (failedInputsInSource.size() > 0) {
					deptFileNames = getDeptFileNames(failedInputsInSource, true );
				}
				// The second argument is the buildable file name followed directly by the
				// dependent names, so getDeptFileNames must supply any separator itself.
				String errorText = NLS.bind(Messages.PromotionService_Message_58E, new Object[]{buildableFileName,new StringBuilder(buildableFileName).append(deptFileNames).toString()});

				
				if (preflight) {
					//if build map impact advisor is enabled, report the failure with the affected work items
					if (checkBuildMapAdvisor && !promoteBinary) {
						List<IWorkItem> badWorkItems = new ArrayList<IWorkItem>();
						badWorkItems.addAll(getWorkItemsFromBuildableFile(sourceStream, targetStream, buildableFileHandle));
						
						reporter.reportAdvisorFailed(errorText, badWorkItems);
						reporter.reportGeneralError(errorText);
					}else{
						ErrorInfo errorInfo = new ErrorInfo(errorText);
						reporter.reportBuildMapValidation(sourceBuildMap, buildableFile, errorInfo);
					}
				}else{
					errorMessage = errorMessage.append(errorText);
				}
					 			
			}
			
			if (targetStreamValidaitionFailed) {
				String deptFileNames = ""; //$NON-NLS-1$

				if (failedInputsInTarget.size() > 0) {
					deptFileNames = getDeptFileNames(failedInputsInTarget, false ); 
				}
				
				String errorText = NLS.bind(Messages.PromotionService_Message_59E, new Object[]{buildableFileName, buildableFileName, deptFileNames});
				
				if (preflight) {					
					//if build map impact advisor is enabled, report the failure with the affected work items
					if (checkBuildMapAdvisor && !promoteBinary) {
						List<IWorkItem> badWorkItems = new ArrayList<IWorkItem>();
						badWorkItems.addAll(getWorkItemsFromBuildableFile(sourceStream, targetStream, buildableFileHandle));
						
						reporter.reportAdvisorFailed(errorText, badWorkItems);
						reporter.reportGeneralError(errorText);
					}else{
						ErrorInfo errorInfo = new ErrorInfo(errorText);
						reporter.reportBuildMapValidation(sourceBuildMap, buildableFile, errorInfo);
					}
					
				}else{
					// The blank-line separator is added even when no source-stream text precedes
					// it, so a target-only failure message starts with two newlines.
					errorMessage = errorMessage.append("\n\n"); //$NON-NLS-1$
					errorMessage = errorMessage.append(errorText);
				}
				
			}	
			
			if (failedParserOutputs.size() > 0) {
				StringBuilder additionalInfoMessage = new StringBuilder();
				for (Iterator<IOutputBuildFile> iterator = failedParserOutputs.keySet().iterator(); iterator.hasNext();) {
					IOutputBuildFile failedParserOutput = iterator.next();
					additionalInfoMessage.append(NLS.bind(Messages.PromotionService_Message_61aE,
							formatOutput(failedParserOutput), getDeptFileNames(failedParserOutputs.get(failedParserOutput), false)));
					// Entries are joined with "; " and no separator follows the last one; their
					// order follows HashMap iteration and is not stable.
					if (iterator.hasNext()) {
						additionalInfoMessage.append("; "); //$NON-NLS-1$
					}
				}
				String errorText = NLS.bind(Messages.PromotionService_Message_61E, buildableFileName, new Object[] { additionalInfoMessage });
				if (preflight) {					
					//if build map impact advisor is enabled, report the failure with the affected work items
					if (checkBuildMapAdvisor && !promoteBinary) {
						List<IWorkItem> badWorkItems = new ArrayList<IWorkItem>();
						badWorkItems.addAll(getWorkItemsFromBuildableFile(sourceStream, targetStream, buildableFileHandle));
						
						reporter.reportAdvisorFailed(errorText, badWorkItems);
						reporter.reportGeneralError(errorText);
					}else{
						ErrorInfo errorInfo = new ErrorInfo(errorText);
						
						reporter.reportBuildMapValidation(sourceBuildMap, buildableFile, errorInfo);	
					}
					
				}else{
					// Appended without a separator, unlike the target-stream text above.
					errorMessage = errorMessage.append(errorText);
				}
				
			}

			if (!preflight){
				return new Status(IStatus.ERROR,
						"com.ibm.team.enterprise.promotion.service",  //$NON-NLS-1$
						errorMessage.toString());   
			}
			
			
		}
		
		return Status.OK_STATUS;
	}

	
	
	/**
	 * @param promotingBuildableFileHandle - non null is promotion on a buildable
	 * @param buildFile
	 * @param latestStateInSourceStream
	 * @return true if the build map state of the file is valid in the source stream
	 * @throws TeamRepositoryException
	 */
	private boolean validateStateInSourceStream(
			IVersionableHandle promotingBuildableFileHandle,
			IInputBuildFile buildFile,
			UUID latestStateInSourceStream,
			boolean isPromotingBuildableFile) throws TeamRepositoryException {
				
	    // A match with the latest source state is always valid, whichever file is being promoted.
	    if (buildFile.getFileStateUUID().equals(latestStateInSourceStream)) {
	    	return true;
	    }
	    
	    
	    // if we are promoting the buildable file, the promoted state must be the
	    // one in the build map; for any other file this is not an error
	    if (isPromotingBuildableFile &&  
	    	(!promotingBuildableFileHandle.getStateId().equals(buildFile.getFileStateUUID()))) {
	    	return false;
	    } 

	    
	    return true;
	}


	/*   
	 * Check that the state is the one marked in the build map.
	 */
	private boolean validateStateInTargetStream(UUID fileHandleState,
			IInputBuildFile buildFile) throws TeamRepositoryException {
		// Exact state equality: any later or earlier state of the file counts as a failure, even
		// with identical content.
		return  fileHandleState.equals(buildFile.getFileStateUUID());
	}

	
	private IVersionable fetchLatestVersionInStream(IInputBuildFile buildFile,
			IComponentHandle componentHandle, IScmService scmService,
			IServerSideVersionedContentService serverSideVersionedContentService,
			IWorkspace stream) throws TeamRepositoryException {
		// The handle carries only the item id with no state, so the configuration resolves
		// whichever state the given stream currently holds.
		IFileItemHandle fileItemHandle = (IFileItemHandle)IFileItem.ITEM_TYPE.createItemHandle(buildFile.getFile().getItemId(), null);
		
		ConfigurationUtility config = new ConfigurationUtility(componentHandle, scmService, serverSideVersionedContentService, stream);
		
		return (IVersionable)config.fetchItem(fileItemHandle, IRepositoryItemService.COMPLETE);
	}

	/**
	 * @param buildFile
	 * @param components
	 * @return the IComponent associated with buildFile or null is its not found
	 */
	private IComponent findComponentFor(IInputBuildFile buildFile, IComponent[] components) {
		IComponent result = null;
		IComponentHandle handle = buildFile.getComponent();
		// Inputs with no component, or with a component handle lacking an item id, yield null and
		// are skipped by the callers.
		if(handle == null || handle.getItemId() == null){
			return result;
		}
		for (IComponent component : components) {
			
			if (handle.sameItemId(component)) {
				result = component;
				break;	
			}
		}
		return result;
	}

	
	
	/**
	 * Fetch List<IChangeSet> for a list of IChangeSetHandle.
	 * @param changeSetHandles
	 * @return List<IChangeSet>
	 * @throws TeamRepositoryException
	 */
    private List<IChangeSet> fetchChangeSets(IChangeSetHandle[] changeSetHandles) throws TeamRepositoryException {
		
		// The result holds one entry per item returned by the repository, in that order, each cast
		// to IChangeSet.
		List<IChangeSet> changeSets = new ArrayList<IChangeSet>(changeSetHandles.length);
		IItem[] items = Utils.getItemsFromRepository((IRepositoryItemService)this.getService(IRepositoryItemService.class), changeSetHandles, IRepositoryItemService.COMPLETE);
		for (IItem item : items) {
			changeSets.add((IChangeSet)item);
		}
		
		return changeSets;
	}

    
    /**
	 * Fetch List<IWorkItem> for a list of IWorkItemHandle.
	 * @param workItemHandles
	 * @return List<IWorkItem>
	 * @throws TeamRepositoryException
	 */
    private List<IWorkItem> fetchWorkItems(IWorkItemHandle[] workItemHandles) throws TeamRepositoryException {
		
		List<IWorkItem> workItems = new ArrayList<IWorkItem>(workItemHandles.length);
		IItem[] items = Utils.getItemsFromRepository((IRepositoryItemService)this.getService(IRepositoryItemService.class), workItemHandles, IRepositoryItemService.COMPLETE);
		for (IItem item : items) {
			workItems.add((IWorkItem)item);
		}
		
		return workItems;
	}
	
    private IComponent[] fetchComponentNameIds(IComponentHandle[] componentHandles) throws TeamRepositoryException {
		List<IComponent> components = new ArrayList<IComponent>();
		
		IItem[] items = Utils.getItemsFromRepository((IRepositoryItemService)this.getService(IRepositoryItemService.class), componentHandles, IRepositoryItemService.COMPLETE);
		for (IItem item : items) {
			components.add((IComponent)item);
		}
		
		// Component order follows the order of the items returned by the repository.
		return components.toArray(new IComponent[components.size()]);
	}
    
	
	/**
	 * Retrieve WorkItem Promotion Summary
	 */
	public String getWorkItemPromotionSummary(IWorkItemHandle[] workItemHandles,
			boolean includeChildren) throws TeamRepositoryException { 
		// Equivalent to the extended summary call with the third flag false and both trailing
		// arguments null.
		return getWorkItemPromotionSummary2(workItemHandles, includeChildren,false, null, null);
	}
	
	private IDataQueryPage queryForImpactedOutputs(UUID buildDefinitionUUID, Set<UUID> impacted) throws TeamRepositoryException {
		BaseBuildMapQueryModel.BuildMapQueryModel model = BaseBuildMapQueryModel.BuildMapQueryModel.ROOT;
		IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(model);
		IPredicate predicate = model.temporary()._isFalse()
				._and(model.archived()._isFalse())
				._and(model.buildDefinition().itemId()._eq(query.newUUIDArg()));
		// large sets of ids need a large in-list
		if (impacted.size() > 100) {
			predicate = predicate._and(model.buildableFile().itemId()._inLargeList(new InListIteratorAdapter<UUID>(impacted.iterator())));
		} else {
			predicate = predicate._and(model.buildableFile().itemId()._in(impacted.toArray(new UUID[0])));
		}
		query.filter(predicate);
		// Ordering by buildable file id keeps each buildable file's output rows grouped together
		// in the result page.
		query.orderByAsc(model.buildableFile().itemId());
		query.select(model.outputs().buildPath(),
				model.outputs().buildFile(),
				model.outputs().outputType());
		IQueryService queryService = (IQueryService)this.getService(IQueryService.class);
		// The single UUID argument binds the build definition placeholder created by newUUIDArg;
		// the page size is 512 rows, so callers must fetch any further pages themselves.
		return queryService.queryData(query, new Object[] { buildDefinitionUUID }, 512); 
	}
	

	
	
}
