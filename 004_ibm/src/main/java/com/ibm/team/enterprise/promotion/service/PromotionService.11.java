package com.ibm.team.enterprise.promotion.service;
import com.ibm.team.build.common.model.IBuildDefinition;
import com.ibm.team.build.common.model.IBuildDefinitionHandle;
import com.ibm.team.enterprise.build.buildmap.common.model.IBuildMap;
import com.ibm.team.enterprise.build.buildmap.common.model.IInputBuildFile;
import com.ibm.team.enterprise.build.buildmap.common.model.IInputBuildFileHandle;
import com.ibm.team.enterprise.build.buildmap.common.model.IOutputBuildFile;
import com.ibm.team.enterprise.internal.promotion.service.Util;
import com.ibm.team.enterprise.internal.promotion.service.nls.Messages;
import com.ibm.team.enterprise.promotion.common.IPromotionService;
import com.ibm.team.enterprise.promotion.common.report.IPromotionReport;
import com.ibm.team.enterprise.promotion.common.report.info.ErrorInfo;
import com.ibm.team.enterprise.systemdefinition.common.model.ILanguageDefinition;
import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFlowTable;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IChangeHistorySyncReport;
import com.ibm.team.scm.service.IScmItemService;
import com.ibm.team.scm.service.IServerSideVersionedContentService;
import com.ibm.team.workitem.common.model.IWorkItem;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class PromotionService extends AbstractService implements IPromotionService {
	/*
	 * The Log object for the promotion service.
	 */
	public static Log logger = LogFactory.getLog(PromotionService.class);

	// collects the work items of the outgoing change sets that change the buildable file
	private List<IWorkItem> getWorkItemsFromBuildableFile(
			IWorkspaceHandle sourceStream, IWorkspaceHandle targetStream,
			IVersionableHandle buildableFileHandle)
			throws TeamRepositoryException {
        
		List<IWorkItem> associatedWorkItems = new ArrayList<IWorkItem>();

		IScmService scmService = (IScmService) this
				.getService(IScmService.class);

		// A null component filter and an empty component array compare the two streams across all
		// components; only the outgoing side is used.
		IChangeHistorySyncReport syncReport = scmService.compareWorkspaces(
				sourceStream, targetStream, null, 0,
				new IComponentHandle[] {}, null, null);

		List<IChangeSetHandle> outgoingChangeSets = syncReport
				.outgoingChangeSets();

        
		List<IChangeSet> changeSets = fetchChangeSets(outgoingChangeSets
				.toArray(new IChangeSetHandle[outgoingChangeSets.size()]));

        
		for (IChangeSet changeSet : changeSets) {
            
			for (Iterator changeIterator = changeSet.changes().iterator(); changeIterator
					.hasNext();) {
                
				IChange change = (IChange) changeIterator.next();
				// A deleted item has no after state, so its item handle is used instead; this lets
				// a deletion of the buildable file still match by item id.
				IVersionableHandle state = change.afterState();
				if (state == null) {
					state = change.item();
				}

				if (state.getItemId().equals(buildableFileHandle.getItemId())) {
                    
					List<IWorkItem> sourceWIs = getWorkItems(changeSet);
					// Change sets with no linked work items contribute nothing.
					if (sourceWIs != null) {
						associatedWorkItems.addAll(sourceWIs);
					}
					// Stop at the first matching change so a change set's work items are added
					// only once, even if it touches the file several times.
					break;
				}
                
			}
            
		}
        
		return associatedWorkItems;
	}

	private String getFileNameFromSCMLocation(String location) {

		// Null or empty locations give an empty name rather than failing.
		if (location == null || "".equals(location)) {
			return "";
		}

		// Example: "/proj/src/a.cbl" gives "a.cbl"; a location ending in "/" gives an empty name.
		int theLastSlash = location.lastIndexOf("/"); //$NON-NLS-1$
		if (-1 == theLastSlash)
			return location; // missing '/', return original

		String fileName = location.substring(theLastSlash + 1, location.length());
		return fileName;

	}
	
	private String getDeptFileNames(Collection<ValidationBuildMapResult> validationResults,
			boolean inSourceStream) {
		// Null or empty input gives an empty string, so callers can concatenate without checks.
		if ((null == validationResults) || (0 == validationResults.size())) {
			return "";
		}
		StringBuilder fileNames = new StringBuilder();
		Iterator<ValidationBuildMapResult> iter = validationResults.iterator();
		int count = 0;
		while (iter.hasNext()) {
			ValidationBuildMapResult thisResult = iter.next();
			IInputBuildFile thisFile = thisResult.getBuildFile();
			// For the source list every name gets a leading ", " because the caller appends the
			// result straight after the buildable file name; for the other lists only names after
			// the first do. Example: inputs a.cpy and b.cpy give ", a.cpy, b.cpy" (so "PROG,
			// a.cpy, b.cpy") in source mode and "a.cpy, b.cpy" otherwise.
			if ((count != 0) && (!inSourceStream)|| inSourceStream) { //comma separated names
				fileNames = fileNames.append(", "); //$NON-NLS-1$
			}
			fileNames = fileNames.append(getFileNameFromSCMLocation(thisFile.getSCMLocation()));
			count++;
		}

		return fileNames.toString();
	}

	private void recordMissingDepdntFiles(
			ArrayList<IInputBuildFile> pfMissingDepdntFiles,
			IInputBuildFile buildFile) {
		// Keeps the list free of duplicates, as judged by equals on the build file.
		if (!pfMissingDepdntFiles.contains(buildFile)) {
			pfMissingDepdntFiles.add(buildFile);
		}
	}

	private IStatus validateBuildMapForPromotion(IBuildMap sourceBuildMap,
			IVersionableHandle buildMapBuildFileHandle,
			IFlowTable sourceBuildDefinitionWorkspaceFlows,
			IFlowTable targetBuildDefinitionWorkspaceFlows,
			IBuildDefinitionHandle sourceBuildDefinitionHandle,
			IBuildDefinition promotionBuildDefinition,
			Map<UUID, IVersionable> sourceStreamLatestStateMap,
			Set<IVersionableHandle> nonBuildableFileHandles,
			Collection<IVersionableHandle> buildableFileHandles,
			Map<UUID, IVersionable> linkedBuildableFileMap,
			IPromotionReport reporter, boolean considerIgnoreChanges, boolean ignoreValidationErrorForImpactedFiles,
			boolean checkBuildMapAdvisor, boolean promoteBinary, boolean checkAdditionalFlowsForInputs,
			List<IWorkItem> workItems)
			throws TeamRepositoryException {

		IScmService scmService = (IScmService) this
				.getService(IScmService.class);

		IServerSideVersionedContentService serverSideVersionedContentService = (IServerSideVersionedContentService) getService(IServerSideVersionedContentService.class);
		// Reporting goes to the reporter only in preflight; otherwise failures are gathered into
		// the returned status.
		boolean preflight = ((reporter != null) && reporter.isPreflight())
				? true
				: false;

		IVersionable buildableFile = getBuildableFile(buildMapBuildFileHandle,
				sourceStreamLatestStateMap, linkedBuildableFileMap);

		Map<String, ValidationBuildMapResult> failedInputsInSource = new HashMap<String, ValidationBuildMapResult>();
		Map<String, ValidationBuildMapResult> failedInputsInTarget = new HashMap<String, ValidationBuildMapResult>();
		boolean sourceStreamValidaitionFailed = false;
		boolean targetStreamValidaitionFailed = false;
		

		String buildableFileName = "";
		if (buildableFile != null) {
			buildableFileName = buildableFile.getName();
		}
		if (sourceBuildMap == null) { // there is no buildmap
			boolean skipBuildMapError = false;
			String bmError = promotionBuildDefinition.getPropertyValue(
					"skipBuildMapError",
					null);
			// Any value of the property, even "false", turns on skipping, because only its
			// presence is tested.
			if (bmError != null) {
				skipBuildMapError = true;
				logger.warn("skip build map error is set");
			}
			if (skipBuildMapError) {
				// it is ok to proceed without a buildmap for this file
				// if the skipBuildMapError property is present on the promotion build definition
				logger.warn("_skipBuildMapError - no build map for "
						+ buildableFileName + " buildableFileHandle is "
						+ buildMapBuildFileHandle.getItemId().getUuidValue());
				// With skipping on, a missing build map counts as a pass for this file.
				return Status.OK_STATUS;
			} else {
				// In preflight the missing build map is also reported against the file; the error
				// status is returned in both modes.
				if (preflight) {
					reporter.reportBuildMapValidation(null, buildableFile,
							new ErrorInfo(NLS.bind(
								Messages.PromotionReport_ERR_NO_BUILDMAP,
								buildableFileName, new Object[0])));
					logger.warn("no build map for "
							+ buildableFileName
							+ " buildableFileHandle is "
							+ buildMapBuildFileHandle.getItemId().getUuidValue());
				} // end: preflight
				// the build map can't be found: report an error
				return new Status(
					IStatus.ERROR,
					"com.ibm.team.enterprise.promotion.service",
					Messages.PromotionService_Message_52E);
			}
		}

		// Without a fetched buildable file, the name is taken from the build map itself.
		if (buildableFileName.length() == 0) {
			buildableFileName = Util.getSelfFileNameOnly(sourceBuildMap);
		}

		List<IInputBuildFileHandle> bmInputs = sourceBuildMap.getInputs();
		for (Iterator<IInputBuildFileHandle> iterator = bmInputs.iterator(); iterator
				.hasNext();) {
			IInputBuildFile inputBuildFile = (IInputBuildFile) iterator.next();

			// Inputs with no component are link files and are not validated.
			if (inputBuildFile.getComponent() == null) {
				continue; // link file
			}

			// Step 1: Validate the state of the input in buildmap. If the buildable file is the one
			// being promoted then fetch its state from the buildmap
			boolean isPromotingBuildableFile = buildMapBuildFileHandle
					.sameItemId(inputBuildFile.getFile());
			
			// The file being promoted is checked against its own build map entry; failures here go
			// to the source map.
			if (isPromotingBuildableFile) {
				ValidationBuildMapResult validationResult = validateInput(
						inputBuildFile, buildMapBuildFileHandle, true);
				if (!validationResult.isSuccess()) {
					// Failures are keyed by build file name, so a second failure for the same name
					// replaces the first.
					failedInputsInSource.put(inputBuildFile.getBuildFile(),
							validationResult);
				}
			}
		
			// Step 2: Validate the state of the input in changeset. If the buildable file is nonbuildable
			// or the buildable file is being promoted but is not part of change sets
			IVersionableHandle fileHandleStateItem = null;
			// The promoted file's handle is used only when it carries a state id; otherwise the
			// state comes from the handles being promoted, nonbuildable ones first, then buildable
			// ones.
			if (isPromotingBuildableFile
					&& (buildMapBuildFileHandle.getStateId() != null)) {
				fileHandleStateItem = buildMapBuildFileHandle;
			} else {
				// get the buildable handle and fetch its state
				fileHandleStateItem = getFileHandle(nonBuildableFileHandles,
						inputBuildFile.getFile().getItemId());
				if (fileHandleStateItem == null) {
					fileHandleStateItem = getFileHandle(buildableFileHandles,
							inputBuildFile.getFile().getItemId());
				}
			}
			
			// An input not among the promoted handles is looked up in the target flows. It is
			// fetched only from the default accept flow unless additional flows are allowed;
			// otherwise it stays null and validateInput sees no state.
			if (fileHandleStateItem == null) {		
				IWorkspaceHandle workspaceToFetchFrom = getWorkspaceAcceptFlowContainingComponent(
																		targetBuildDefinitionWorkspaceFlows,
																		inputBuildFile.getComponent());
				if (workspaceToFetchFrom != null )
				{
					if( workspaceToFetchFrom.sameItemId(targetBuildDefinitionWorkspaceFlows.getDefaultAcceptFlow().getFlowNode())  
						|| checkAdditionalFlowsForInputs)
					{
						fileHandleStateItem = fetchLatestVersionInStream(inputBuildFile, 
                                 inputBuildFile.getComponent(), scmService,  
                                 serverSideVersionedContentService, workspaceToFetchFrom); 
					}
				}
			}
			
			
			// Validate the change in the source stream (is it identical to the state in the buildmap)
			ValidationBuildMapResult result = validateInput(inputBuildFile,
					fileHandleStateItem, true);
			boolean success = result.isSuccess();
			
			if (!success) {

				// Ignoring errors for impacted files takes precedence over ignore changes; the two
				// are never both applied to one input.
				if (ignoreValidationErrorForImpactedFiles) {
					// failed inputs whose language definition does not calculate impacts are ignored
					IScmItemService scmItemService = (IScmItemService) getService(IScmItemService.class);
					IFileItem fileItem = (IFileItem) scmItemService
							.fetchState(fileHandleStateItem, null );

					String msg;

					ILanguageDefinition ld = getLanguageDefinition(fileItem);
					// An input is excused only when its language definition is found and does not
					// calculate impacts; a missing definition leaves the failure in place.
					if (ld != null) {
						success = !ld.isCalculateImpacts();
						if (success) {
							msg = "One of the dependency of '"
									+ buildableFileName
									+ "' is not in right state: '"
									+ fileItem.getName()
									+ "' however its language definition '"
									+ ld.getName()
									+ "' is marked as non impact so it will be ignored for validation";
							debug(msg);
						}
					}

				} else if (considerIgnoreChanges) { 
					// Ignore-change checking looks at the source definition's default accept flow.
					success = validateIgnoreChanges(fileHandleStateItem, inputBuildFile, inputBuildFile
						.getComponent(), (IWorkspaceHandle)sourceBuildDefinitionWorkspaceFlows.getDefaultAcceptFlow());	
				}
			}
			
			
			// Every input that still fails after the excuses above is recorded for the target
			// report.
			if (!success) {
				targetStreamValidaitionFailed = true;
				failedInputsInTarget.put(inputBuildFile.getBuildFile(), result);
			}
		}

		Map<IOutputBuildFile, List<ValidationBuildMapResult>> failedParserOutputs = new HashMap<IOutputBuildFile, List<ValidationBuildMapResult>>();
		// if needed, do a second pass which examines buildmaps for all parser outputs
		// that are inputs of the buildable file being promoted

		boolean isValidatingParserOutputs = Boolean.parseBoolean(promotionBuildDefinition.getPropertyValue("team.enterprise.promotion.workitem.validateIndirectDependencies", "false"));

		if (isValidatingParserOutputs) {

			// parser outputs and the buildable files that they are input to
			Map<OutputBuildFileCacheable, Set<UUID>> parserOutputAndBuildableFilesMap = new HashMap<OutputBuildFileCacheable, Set<UUID>>();
			// the buildmaps that need to be validated
			Map<UUID, IBuildMap> buildableFileAndBuildMapMap = new HashMap<UUID, IBuildMap>();

			// Fills both maps: which buildable files each parser output feeds, and the build map
			// of each such buildable file.
			retrieveBuildMapsForParserOutputs(sourceBuildDefinitionHandle, sourceBuildMap, parserOutputAndBuildableFilesMap, buildableFileAndBuildMapMap);

			// examine the buildmaps that may be affected by a parser output of the buildmap being promoted
			for (OutputBuildFileCacheable parserOutputCacheable : parserOutputAndBuildableFilesMap.keySet()) {

				// get the buildable files actually affected
				Set<UUID> buildableFileUUIDs = parserOutputAndBuildableFilesMap.get(parserOutputCacheable);

				for (UUID buildableFileUUID : buildableFileUUIDs) {
					IBuildMap validatingBuildMap = buildableFileAndBuildMapMap.get(buildableFileUUID);

					// Sized to the input count since at most every input can fail.
					List<ValidationBuildMapResult> failedInputs = new ArrayList<ValidationBuildMapResult>(validatingBuildMap.getInputs().size());

					List<IInputBuildFileHandle> validatingBuildMapInputs = validatingBuildMap.getInputs();

					for (IInputBuildFileHandle input : validatingBuildMapInputs) {

						IInputBuildFile buildFile = (IInputBuildFile) input;

						if (buildFile.getComponent() == null) {
							continue; // link file
						}

						// get handle to compare with corresponding handle in the local workspace
						IVersionableHandle fileHandleStateItem = getFileHandle(buildableFileHandles, buildFile.getFile().getItemId());

						if (fileHandleStateItem == null) {		
							IWorkspaceHandle workspaceToFetchFrom = getWorkspaceAcceptFlowContainingComponent(
																				targetBuildDefinitionWorkspaceFlows,
																				buildFile.getComponent());
							if (workspaceToFetchFrom != null )
							{
								if( workspaceToFetchFrom.sameItemId(targetBuildDefinitionWorkspaceFlows.getDefaultAcceptFlow().getFlowNode())  
									|| checkAdditionalFlowsForInputs)
								{
									fileHandleStateItem = fetchLatestVersionInStream(buildFile, 
                                             buildFile.getComponent(), scmService,  
                                             serverSideVersionedContentService, workspaceToFetchFrom); 
								}
							}
						}

						// validate the state of the input in the buildmap against the state found for it
						ValidationBuildMapResult result = validateInput(buildFile, fileHandleStateItem, true);

						if (!result.isSuccess()) {
							failedInputs.add(result);
						}
					}

					// append to list of failed parser outputs to report later
					if (failedInputs.size() > 0) {
						// Keyed by parser output, so when several buildable files fed by one
						// output fail, the list of the last one examined is kept.
						failedParserOutputs.put(parserOutputCacheable.getOutputBuildFile(), failedInputs);
					}
				}
			}

		}

		// Any kind of failure produces reports or an error status; with none the method falls
		// through to OK.
		if (sourceStreamValidaitionFailed || targetStreamValidaitionFailed
				|| (failedParserOutputs.size() > 0)) {
			StringBuilder errorMessage = new StringBuilder();
			if (failedInputsInSource.size() > 0) { // states in promoting change sets don't match the buildmap
				// Logging is wrapped so that an exception while building log text never stops the
				// error from being reported.
				try {
					logger.info("Cannot promote buildmap of " + buildableFileName+ " because there are "
							+ failedInputsInSource.size()
							+ " inputs failed validation. "
							+ "Their states in promoting change sets are not the same as the states in the buildmap");
					Iterator<ValidationBuildMapResult> validationBuildMapResultIterator = failedInputsInSource
							.values().iterator();
					while (validationBuildMapResultIterator.hasNext()) {
						ValidationBuildMapResult validationBuildMapResult = validationBuildMapResultIterator
								.next();
						String buildFile = validationBuildMapResult.getBuildFile()
								.getBuildFile();
						// A state is shown as "shortVersion@uuid" when a state id is present, else
						// as the bare uuid.
						String stateInChangeSetMsg = validationBuildMapResult.getActualStateId() == null
								? validationBuildMapResult.getActualStateUuid()
										.getUuidValue()
								: ""
										+ validationBuildMapResult.getActualStateId()
												.getShortVersionId()
										+ "@"
										+ validationBuildMapResult.getActualStateUuid()
												.getUuidValue();
						String stateInBuildMapMsg = validationBuildMapResult.getExpectedStateId() == null
								? validationBuildMapResult.getExpectedStateUuid()
										.getUuidValue()
								: ""
										+ validationBuildMapResult.getExpectedStateId()
												.getShortVersionId()
										+ "@"
										+ validationBuildMapResult.getExpectedStateUuid()
												.getUuidValue();
						logger.info("The state of " + buildFile
								+ " in change set " + stateInChangeSetMsg
								+ " is not matching with the state in the build map "
								+ stateInBuildMapMsg);
					}
				} catch (Exception e) {
				}

				String deptFileNames = "";
				if (failedInputsInSource.size() > 0) {
					deptFileNames = getDeptFileNames(failedInputsInSource
							.values(), true);
				}
				String errorText = NLS
						.bind(
								Messages.PromotionService_Message_58E,
								new Object[] {
										buildableFileName,
										buildableFileName + deptFileNames },
								new Object[0]);
				if (preflight) {
					// In preflight, without the advisor check or when promoting binaries, the
					// failure is only recorded as a build map validation result. Otherwise it is
					// raised as an advisor failure listing the work items of the outgoing change
					// sets that change this file, and also as a general error.
					if (((!checkBuildMapAdvisor) || promoteBinary)) { // if not checked or binary, we will allow
						ErrorInfo errorInfo = new ErrorInfo(errorText);
						// The report overload depends on whether a buildable file was fetched; the
						// name is used when it was not.
						if (buildableFile != null) {
							reporter.reportBuildMapValidation(sourceBuildMap,
									buildableFile, errorInfo);
						} else {
							reporter.reportBuildMapValidation(sourceBuildMap,
									buildableFileName, errorInfo);
						}
					} else { //other checked cases will fail
						List<IWorkItem> badWorkItems = new ArrayList<IWorkItem>();
						badWorkItems
								.addAll(getWorkItemsFromBuildableFile((IWorkspaceHandle) sourceBuildDefinitionWorkspaceFlows
										.getDefaultAcceptFlow(),
										(IWorkspaceHandle) targetBuildDefinitionWorkspaceFlows
												.getDefaultAcceptFlow(),
										buildMapBuildFileHandle));

						reporter.reportAdvisorFailed(errorText, //show as advisor
								// failed first with WIs
								badWorkItems);
						reporter.reportGeneralError(errorText); //hard-fail
					}
				} else {
					// Outside preflight the texts are accumulated into one message.
					errorMessage = errorMessage.append(errorText);
				}
			}

			if (failedInputsInTarget.size() > 0) { // states found for the inputs don't match the buildmap
				try {
					logger.debug("Cannot promote buildmap of " + buildableFileName+ " because there are "
							+ failedInputsInTarget.size()
							+ " inputs failed validation because their states in the change sets are either not the same as in promoting buildmap or in buildmap existing at target");
					Iterator<ValidationBuildMapResult> validationBuildMapResultIterator = failedInputsInTarget
							.values().iterator();
					while (validationBuildMapResultIterator.hasNext()) {
						ValidationBuildMapResult validationBuildMapResult = validationBuildMapResultIterator
								.next();
						String buildFile = validationBuildMapResult.getBuildFile()
								.getBuildFile();
						String stateInTargetStreamMsg = validationBuildMapResult.getActualStateId() == null
								? validationBuildMapResult.getActualStateUuid()
										.getUuidValue()
								: ""
										+ validationBuildMapResult.getActualStateId()
												.getShortVersionId()
										+ "@"
										+ validationBuildMapResult.getActualStateUuid()
												.getUuidValue();
						String stateInBuildMapMsg = validationBuildMapResult.getExpectedStateId() == null
								? validationBuildMapResult.getExpectedStateUuid()
										.getUuidValue()
								: ""
										+ validationBuildMapResult.getExpectedStateId()
												.getShortVersionId()
										+ "@"
										+ validationBuildMapResult.getExpectedStateUuid()
												.getUuidValue();
						logger.debug("The state of " + buildFile
								+ " in target stream " + stateInTargetStreamMsg
								+ " is not matching with the state in the build map "
								+ stateInBuildMapMsg);

					}
				} catch (Exception e) {
				}
				
				
				String deptFileNames = "";
				if (failedInputsInTarget.size() > 0) {
					deptFileNames = getDeptFileNames(failedInputsInTarget
							.values(), false);
				}

				String errorText = NLS.bind(
						Messages.PromotionService_Message_59E, new Object[] {
								buildableFileName, buildableFileName,
								deptFileNames
						}, new Object[0]);
				if (preflight) {
					if (((!checkBuildMapAdvisor) || promoteBinary)) { //if not checked, or binary
						ErrorInfo errorInfo = new ErrorInfo(errorText);
						if (buildableFile != null) {
							reporter.reportBuildMapValidation(sourceBuildMap,
									buildableFile, errorInfo);
						} else {
							reporter.reportBuildMapValidation(sourceBuildMap,
									buildableFileName, errorInfo);
						}
					} else {  //other checked cases will fail

						List<IWorkItem> badWorkItems = new ArrayList<IWorkItem>();
						badWorkItems
								.addAll(getWorkItemsFromBuildableFile((IWorkspaceHandle) sourceBuildDefinitionWorkspaceFlows
										.getDefaultAcceptFlow(),
										(IWorkspaceHandle) targetBuildDefinitionWorkspaceFlows
												.getDefaultAcceptFlow(),
										buildMapBuildFileHandle));

						reporter.reportAdvisorFailed(errorText, //show as advisor
								// failed first with WIs
								badWorkItems);
						reporter.reportGeneralError(errorText); //hard-fail
					}
				} else {
					// A blank line separates this text from any source failure text before it.
					errorMessage = errorMessage.append("\n\n");
					errorMessage = errorMessage.append(errorText);
				}
			}

			if (failedParserOutputs.size() > 0) {
				StringBuilder additionalInfoMessage = new StringBuilder();
				Iterator<IOutputBuildFile> iter = failedParserOutputs.keySet().iterator();

				while (iter.hasNext()) {
					IOutputBuildFile failedParserOutput = iter.next();
					additionalInfoMessage.append(
						NLS.bind(Messages.PromotionService_Message_61aE,
								formatOutput(failedParserOutput), new Object[] {
										getDeptFileNames(failedParserOutputs
												.get(failedParserOutput), false)
								}));
					// Parser output entries are joined with "; " with no trailing separator.
					if (iter.hasNext()) {
						additionalInfoMessage.append("; ");
					}
				}

				String errorText = NLS.bind(
						Messages.PromotionService_Message_61E, buildableFileName,
						new Object[] {
								additionalInfoMessage
						});
				if (preflight) {
					if (((!checkBuildMapAdvisor) || promoteBinary)) {
						ErrorInfo errorInfo = new ErrorInfo(errorText);
						reporter.reportBuildMapValidation(sourceBuildMap,
								buildableFile, errorInfo);
					} else {
						List<IWorkItem> badWorkItems = new ArrayList<IWorkItem>();
						badWorkItems
								.addAll(getWorkItemsFromBuildableFile((IWorkspaceHandle) sourceBuildDefinitionWorkspaceFlows
										.getDefaultAcceptFlow(),
										(IWorkspaceHandle) targetBuildDefinitionWorkspaceFlows
												.getDefaultAcceptFlow(),
										buildMapBuildFileHandle));

						reporter.reportAdvisorFailed(errorText,
								badWorkItems);
						reporter.reportGeneralError(errorText);
					}
				} else {
					errorMessage = errorMessage.append(errorText);
				}
			}

			// if not preflight, report the error
			if (!preflight) {
				// report the error message composed as a single status
				return new Status(IStatus.ERROR, "com.ibm.team.enterprise.promotion.service",
						errorMessage.toString());
			} else {
				return Status.OK_STATUS;
			}
		}

		return Status.OK_STATUS;
	}

}
