package com.ibm.team.enterprise.promotion.service;
import com.ibm.team.build.common.model.BuildState;
import com.ibm.team.build.common.model.BuildStatus;
import com.ibm.team.build.common.model.IBuildConfigurationElement;
import com.ibm.team.build.common.model.IBuildDefinition;
import com.ibm.team.build.common.model.IBuildDefinitionHandle;
import com.ibm.team.build.common.model.IBuildEngine;
import com.ibm.team.build.common.model.IBuildProperty;
import com.ibm.team.build.common.model.IBuildResult;
import com.ibm.team.build.common.model.IBuildResultContribution;
import com.ibm.team.build.common.model.IBuildResultHandle;
import com.ibm.team.build.common.model.IConfigurationProperty;
import com.ibm.team.build.internal.common.ITeamBuildService;
import com.ibm.team.build.internal.common.model.dto.IBuildResultRecord;
import com.ibm.team.enterprise.build.common.IBuildUtility;
import com.ibm.team.enterprise.internal.process.common.AdditionalProcessDataParameter;
import com.ibm.team.enterprise.internal.process.common.RequireWorkItemStatesProcessDataParameter;
import com.ibm.team.enterprise.internal.promotion.common.PromotionParameters;
import com.ibm.team.enterprise.internal.promotion.common.helper.ValidationHelper;
import com.ibm.team.enterprise.internal.promotion.common.process.ProcessConstants;
import com.ibm.team.enterprise.internal.promotion.service.PromotionRequireWorkItemStatesMessageProvider;
import com.ibm.team.enterprise.internal.promotion.service.nls.Messages;
import com.ibm.team.enterprise.internal.promotion.service.report.XMLPreflightReport;
import com.ibm.team.enterprise.process.common.IAdditionalProcessDataParameter;
import com.ibm.team.enterprise.process.common.IPreconditionReport;
import com.ibm.team.enterprise.promotion.common.IPromotionService;
import com.ibm.team.enterprise.promotion.common.PromotionException;
import com.ibm.team.enterprise.promotion.common.report.IPromotionReport;
import com.ibm.team.enterprise.scd.common.model.IScanConfiguration;
import com.ibm.team.enterprise.scd.internal.common.IScdQueryService;
import com.ibm.team.process.common.IBehaviorConfiguration;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.ProcessCommon;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IObjectsResponse;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.common.advice.IProcessReport;
import com.ibm.team.process.common.advice.IReportInfo;
import com.ibm.team.process.common.advice.TeamOperationCanceledException;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IBaselineSetHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.service.IWorkItemServer;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

public class PromotionService extends AbstractService implements IPromotionService {
    
    /**
     * Needs three repository fetches: the definition, then its process area, then that area's
     * project area.
     */
    protected IProjectArea getProjectArea(IBuildDefinitionHandle buildDefinitionHandle) throws IllegalArgumentException, TeamRepositoryException {
        ValidationHelper.validateNotNull("buildDefinitionHandle", buildDefinitionHandle);
        IRepositoryItemService repoService = (IRepositoryItemService) getService(IRepositoryItemService.class);
        IBuildDefinition buildDef = (IBuildDefinition) repoService.fetchItem(buildDefinitionHandle, IRepositoryItemService.COMPLETE);
        IProcessArea processArea = (IProcessArea) repoService.fetchItem(buildDef.getProcessArea(), IRepositoryItemService.COMPLETE);
        return (IProjectArea) repoService.fetchItem(processArea.getProjectArea(), IRepositoryItemService.COMPLETE);   
    }
    	
    /**
     * If the dependency rebuild strategy is to update the existing results, this will try to
     * find the build snapshot from the original source build result.
     * If no snapshot is found and the source build was forced to do a full build,
     * an exception is thrown.
     * (non-Javadoc)
     * @see com.ibm.team.enterprise.promotion.common.IPromotionService#getBaselineSetForBuildResult(com.ibm.team.build.common.model.IBuildResultHandle)
     */
    @SuppressWarnings("restriction")
	public IBaselineSetHandle getBaselineSetForBuildResult(IBuildResultHandle sourceBuildResult) throws TeamRepositoryException {
        
        // Looks for the snapshot contribution on the given result first; only the first
        // contribution is used when there are several.
        IBuildResultContribution[] contributions = ((ITeamBuildService)this.getService(ITeamBuildService.class)).getBuildResultContributions(sourceBuildResult, new String[]{"buildSnapshot"});          
        IBaselineSetHandle buildSnapshotHandle = null;
        if (contributions.length > 0) {
            buildSnapshotHandle = (IBaselineSetHandle)contributions[0].getExtendedContribution();
        }
        
        if (buildSnapshotHandle == null) {
            // If there is no build snapshot check if there is a binary rebuild strategy configured.
            // If there isn't then the source build result was not from a dependency build.
            Map<String,String> sourceBuildResultProperties = this.fetchBuildPropertiesFromBuildResult(sourceBuildResult);
            // Binary rebuild results carry no snapshot of their own, so the snapshot is looked up
            // on the earlier result whose UUID is stored in the build properties.
            String binaryRebuild = sourceBuildResultProperties.get("teamz.build.dependency.rebuild.binary");
            // When binary rebuild is set to false, the method returns null without checking for a
            // full rebuild.
            if (binaryRebuild != null) {
                if (Boolean.parseBoolean(binaryRebuild)) {
                    // If binary rebuild strategy and a build snapshot does not exist then we need to see if a full build was forced.
                    // In order to see if a full build was forced we need to find the first binary build since IBuildResultHandles are not generic
                    // we have to parse the UUID out manually to create a handle.
                    String originalResultUUID = sourceBuildResultProperties.get("teamz.build.dependency.rebuild.resultUuid");
                    // UUID.valueOf is given the stored property as is, so a binary rebuild result
                    // must carry that property.
                    IBuildResultHandle originalResult = (IBuildResultHandle) IBuildResult.ITEM_TYPE.createItemHandle(UUID.valueOf(originalResultUUID), null);
                    contributions = ((ITeamBuildService)this.getService(ITeamBuildService.class)).getBuildResultContributions(originalResult, new String[]{"buildSnapshot"});
                    if (contributions.length > 0) {
                        buildSnapshotHandle = (IBaselineSetHandle)contributions[0].getExtendedContribution();
                    }
                }
            } else {
                String fullRebuild = sourceBuildResultProperties.get("teamz.build.dependency.rebuild.full");  //$NON-N$
                if (fullRebuild != null && Boolean.parseBoolean(fullRebuild)) {
                    // The source build was a full rebuild so fail since we can not determine the build snapshot
                    // If there is a valid configuration element in the build definition saying to do a full build the user
                    // can override it using the promotion build properties.
                    throw new PromotionException(Messages.getCommonString("PromotionService_6"));
                }
            }
        }
        // Null means no snapshot was found and the source was not a forced full rebuild.
        return buildSnapshotHandle;
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see
     * com.ibm.team.enterprise.promotion.common.IPromotionService#validateInputs
     * (com.ibm.team.build.common.model.IBuildResultHandle,
     * com.ibm.team.build.common.model.IBuildDefinitionHandle,
     * com.ibm.team.scm.common.IBaselineHandle[])
     */
    public String validateInputs(IBuildResultHandle sourceBuildResult, IBuildDefinitionHandle targetBuildDefinition, IBaselineHandle[] baselineHandles) throws TeamRepositoryException {
        
        PromotionParameters params = null;
        try {
            params = createPromotionParameters(sourceBuildResult, targetBuildDefinition, baselineHandles);
        } catch (Exception e) {
            // Any failure while building the parameters is returned as a validation message
            // instead of being thrown.
            return e.getMessage();
        }
        return validateInputs(params);
    }

    /**
     * Returns a localized message for the first failed check, or null when all checks pass. The
     * checks run in order: dependency build result, completed, status OK, dependency target
     * definition, matching template, target stream, scan configuration, build agent hostnames.
     */
    private String validateInputs(PromotionParameters params) throws TeamRepositoryException {
        // Check the source IBuildResultHandle to make sure it's a dependency build result by checking the overall status an the type of build
        if (!IBuildUtility.isDependencyBuild(params.getSourceBuildResultProperties()) && !IBuildUtility.isOldDependencyBuild(params.getSourceBuildResultProperties())) {
            return Messages.getCommonString("PromotionService_36");
        }
        IBuildResult buildResult = (IBuildResult)((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(params.getSourceBuildResultHandle(), IRepositoryItemService.COMPLETE);
        if (buildResult.getState() != BuildState.COMPLETED) {
            return Messages.getCommonString("PromotionService_37");
        }
        if (buildResult.getStatus() != BuildStatus.OK) {
            return Messages.getCommonString("PromotionService_38");
        }

        // Check the target build definition, we should know it's a dependency
        // build since we we're able to validate that it's repository
        if (!IBuildUtility.isDependencyBuild(params.getTargetBuildDefinitionProperties()) && !IBuildUtility.isOldDependencyBuild(params.getTargetBuildDefinitionProperties())) {
            return Messages.getCommonString("PromotionService_39");
        }
        // Check the templates to make sure they are the same
        String sourceBuildTemplateId = (String)params.getSourceBuildResultProperties().get("com.ibm.team.build.internal.template.id");
        String targetBuildTemplateId = (String)params.getTargetBuildDefinitionProperties().get("com.ibm.team.build.internal.template.id");
        // The source result must carry the template id property, since equals is called on it
        // directly.
        if (!sourceBuildTemplateId.equals(targetBuildTemplateId)) {
            return Messages.getCommonString("PromotionService_0537E"); //$NON-NLS-N$
        }

        // Check the target stream handle to make sure it exists
            IWorkspaceHandle targetStreamHandle = params.getTargetStreamHandle();
            if (targetStreamHandle == null) {
                return Messages.getCommonString("PromotionService_40");
            }
            IScdQueryService queryService = (IScdQueryService) ((AbstractService)this).getService(IScdQueryService.class);
            IScanConfiguration scanConfiguration = queryService.queryScanConfiguration(targetStreamHandle);
            if (scanConfiguration == null) {
                // The scan configuration is missing or no longer exists
                return Messages.getCommonString("PromotionService_47");
            }
            // call getBuildEngines and see if any of the engines are building the
            // target definition, and if they are, compare the IBuildEngine source
            // have the same IConfigurationProperty com.ibm.rational.buildforge.buildagent.hostname
            // confirm they all have the same value.
            
            // need the IBuildRecord so that we can verify the IBuildEngine that ran
            IBuildResultRecord sourceRecord = ((ITeamBuildService)this.getService(ITeamBuildService.class)).getBuildResultRecord(params.getSourceBuildResultHandle(), IBuildResult.PROPERTIES_REQUIRED);
            IBuildEngine sourceBuildEngine = sourceRecord.getBuildEngine();
            IBuildConfigurationElement element = sourceBuildEngine.getConfigurationElement("com.ibm.rational.buildforge.buildagent");
            // The source build engine must have the build agent element and the hostname property;
            // there is no null check before the value is read.
            String sourceBuildEngineHostname = element.getConfigurationProperty("com.ibm.rational.buildforge.buildagent.hostname").getValue();
            
            for (IBuildEngine buildEngine : ((ITeamBuildService)this.getService(ITeamBuildService.class)).getBuildEngines()) {
                List<Object> supportedDefinitions = buildEngine.getSupportedBuildDefinitions();
                for (Object object : supportedDefinitions) {
                    IBuildDefinitionHandle supportedDefinition = (IBuildDefinitionHandle)object;
                    // Only engines other than the one that built the source, and that support the
                    // target definition, are compared; each one must report the same agent
                    // hostname.
                    if (supportedDefinition.getItemId().equals(params.getTargetBuildDefinitionHandle().getItemId()) && !sourceBuildEngine.getItemId().equals(buildEngine.getItemId())) {
                        element = buildEngine.getConfigurationElement("com.ibm.rational.buildforge.buildagent");
                        if (element == null) {
                            // there is no Hostname to compare against, which means there can only be one build engine that supports the target build definition
                            return Messages.getCommonString("PromotionService_42");
                        }
                        IConfigurationProperty property = element.getConfigurationProperty("com.ibm.rational.buildforge.buildagent.hostname");
                        if (!sourceBuildEngineHostname.equals(property.getValue())) {
                            // The agent that built the source is different than an agent that could build the target
                            return Messages.getCommonString("PromotionService_43");
                        }
                    }
                }
            }     
        return null;
    }
    
    public void runWorkItemPromotionFollowUps(IWorkItemHandle[] workItemHandles, IBuildDefinitionHandle promotionBuildDefinitionHandle, IContributorHandle contributor) throws TeamRepositoryException {
        IProjectArea projectArea = getProjectArea(promotionBuildDefinitionHandle);
        IProcessServerService processService = (IProcessServerService) getService(IProcessServerService.class);
        IServerProcess serverProcess = processService.getServerProcess(projectArea);
        // The last two flags differ from the ones the promotion itself uses; the empty action
        // array below means only the follow-ups configured for this operation apply.
        IAdditionalProcessDataParameter data = new AdditionalProcessDataParameter(promotionBuildDefinitionHandle, workItemHandles, contributor, false, true);
        try {
            runNoOpAdviseAndExecute(serverProcess, data, promotionBuildDefinitionHandle, new String[0]);
        }
        // rethrow with the description of the first error found in the nested process reports
        catch (TeamRepositoryException e) { 
            Object reportData = e.getData();
            if (reportData instanceof IOperationReport) {
                IOperationReport report = (IOperationReport)reportData;
                for (IProcessReport processReport : report.getNestedReports()) {
                    if (processReport.getSeverity() == IStatus.ERROR) {
                        for (IReportInfo info : processReport.getInfos()) {
                            if (info.getSeverity() == IStatus.ERROR) {
                                throw new TeamRepositoryException (info.getDescription(), e);
                            }
                        }
                    }
                }
            }
            throw e;
        }
    }	
    
	
	// IPromotionService API
	public IObjectsResponse promoteWorkItems(IWorkItemHandle[] workItemHandles, IBuildDefinitionHandle promotionBuildDefinitionHandle,
			boolean promoteBinary, boolean includeWorkItemChildren, boolean preflight)
					throws TeamRepositoryException {
		return promoteWorkItemsInternal(workItemHandles, promotionBuildDefinitionHandle, promoteBinary, includeWorkItemChildren, false, false, preflight, false, null, null, null, false);
	}
	
	public IObjectsResponse promoteWorkItems2(IWorkItemHandle[] workItemHandles, IBuildDefinitionHandle promotionBuildDefinitionHandle,
			boolean promoteBinary, boolean includeWorkItemChildren, boolean considerIgnoreChanges, boolean preflight) throws TeamRepositoryException {
		return promoteWorkItemsInternal(workItemHandles, promotionBuildDefinitionHandle, promoteBinary, includeWorkItemChildren, considerIgnoreChanges, false, preflight, false, null, null, null, false);
	}

	public IObjectsResponse promoteWorkItems4(IWorkItemHandle[] workItemHandles, IBuildDefinitionHandle promotionBuildDefinitionHandle, String[] properties) throws TeamRepositoryException {
		return promoteWorkItems6(workItemHandles, promotionBuildDefinitionHandle, properties, null, null);
	}
	
	public IObjectsResponse promoteWorkItems6(IWorkItemHandle[] workItemHandles, IBuildDefinitionHandle promotionBuildDefinitionHandle, String[] properties, IBuildProperty[] newAndModifiedBuildProperties,
			IBuildProperty[] deletedProperties) throws TeamRepositoryException {

		// Positional flags in properties: 0 promote binary, 1 include children, 2 consider ignore
		// changes, 3 preflight, 4 include impacted, 5 excluded impacted files, 6 ignore build map
		// validation, 7 ignore validation errors for impacted files. A missing index counts as
		// false, so a shorter array such as {"true","false"} sets only the first two flags and
		// leaves the rest false.
		boolean promoteBinary = properties.length > 0 && Boolean.parseBoolean(properties[0]);
		boolean includeWorkItemChildren = properties.length > 1 && Boolean.parseBoolean(properties[1]);
		boolean considerIgnoreChanges = properties.length > 2 && Boolean.parseBoolean(properties[2]);
		boolean preflight = properties.length > 3 && Boolean.parseBoolean(properties[3]);
		boolean includeImpacted = properties.length > 4 && Boolean.parseBoolean(properties[4]);
		// Index 5 is a string of exclusions rather than a boolean; when the array has five or
		// fewer entries no exclusions are passed and the value stays null.
		String[] excludedImpactedFiles = (properties.length > 5) ? parseImpactedFileExclusions(properties[5]) : null;
		boolean ignoreBuildMapCheckValidation = properties.length > 6 && Boolean.parseBoolean(properties[6]);
		boolean ignoreValidationErrorForImpactedFiles = properties.length > 7 && Boolean.parseBoolean(properties[7]);
		return promoteWorkItemsInternal(workItemHandles, promotionBuildDefinitionHandle, promoteBinary, includeWorkItemChildren, considerIgnoreChanges, ignoreValidationErrorForImpactedFiles, preflight,
				includeImpacted, excludedImpactedFiles, newAndModifiedBuildProperties, deletedProperties, ignoreBuildMapCheckValidation);
	}

	private IObjectsResponse promoteWorkItemsInternal(IWorkItemHandle[] workItemHandles, IBuildDefinitionHandle promotionBuildDefinitionHandle,
			final boolean promoteBinary, final boolean includeWorkItemChildren, final boolean considerIgnoreChanges, final boolean ignoreValidationErrorForImpactedFiles, boolean preflight,
			final boolean includeImpacted, final String[] excludedImpactedFiles, final IBuildProperty[] newOrModifiedProperties, final IBuildProperty[] deletedProperties, boolean ignoreBuildMapValidation)
					throws TeamRepositoryException {

		String methodName = "promoteWorkItemsInternal"; //$NON-NLS-1$
		start(methodName);
		
		// The template check runs before the null check on the handle just below it.
		checkForDeprecatedTemplate(promotionBuildDefinitionHandle);
		IObjectsResponse response = ProcessCommon.createObjectsResponse();

		ValidationHelper.validateNotNull("promotionBuildDefinitionHandle", promotionBuildDefinitionHandle); //$NON-NLS-1$
		// Fails fast on null or empty input before any repository access.
		ValidationHelper.validateNotEmpty("workItemHandles", workItemHandles); //$NON-NLS-1$
		// When includeWorkItemChildren is set, the children are added here, so later steps work on
		// the expanded set rather than the caller's array.
		final IWorkItemHandle[] allWorkItemHandles = collectWorkItemHandles(workItemHandles, includeWorkItemChildren);
		IProjectArea projectArea = getProjectArea(promotionBuildDefinitionHandle);
		
		// get the server process
		IProcessServerService processService = (IProcessServerService) getService(IProcessServerService.class);
		IServerProcess serverProcess = processService.getServerProcess(projectArea);
		
		// Creating the report for reporting errors or general info
		IPromotionReport reporter = null;
		Object reportObject;
		if (preflight) {
			reportObject = new XMLPreflightReport((IRepositoryItemService) getService(IRepositoryItemService.class), getPublicRepositoryURL());
		} else {
			reportObject = createWorkItemReport(projectArea);
		}
		
		List<IWorkItem> workItems = ((IWorkItemServer)getService(IWorkItemServer.class)).getAuditableCommon().resolveAuditables(Arrays.asList(allWorkItemHandles), IWorkItem.SMALL_PROFILE, null);
		
		debug("Number of work items: " + (workItems == null ? "NULL" : workItems.size()));
		
		final IBuildDefinition promotionBuildDefinition = (IBuildDefinition) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(promotionBuildDefinitionHandle, IRepositoryItemService.COMPLETE);
		if (reportObject != null) {
			((IPromotionReport) reportObject).reportInputs(workItems);
			((IPromotionReport) reportObject).reportInputs(promotionBuildDefinition);
			// report in the input options
			((IPromotionReport) reportObject).reportInputOptions(Messages.PromotionReport_INCLUDE_BINARY_OPTION, promoteBinary);
			((IPromotionReport) reportObject).reportInputOptions(Messages.PromotionReport_INCLUDE_CHILDREN_OPTION, includeWorkItemChildren);
			((IPromotionReport) reportObject).reportInputOptions(Messages.PromotionReport_INCLUDE_IMPACTED_OPTION, includeImpacted);
		}
		// Effectively final copy so the anonymous AdvisableOperation below can reach the report.
		final Object aReporter = reportObject;
		
		RequireWorkItemStatesProcessDataParameter data = new RequireWorkItemStatesProcessDataParameter(promotionBuildDefinitionHandle, allWorkItemHandles, true, false, promoteBinary, includeWorkItemChildren, considerIgnoreChanges, includeImpacted, 
				new PromotionRequireWorkItemStatesMessageProvider(), (IPreconditionReport)reportObject);
		// Concurrent builds are allowed only when a new or modified build property explicitly
		// enables it; otherwise the default is false.
		data.setAllowConcurrent(getIsAllowedConcurrent(newOrModifiedProperties));
		
		// run the preconditions unless the build map validation is ignored
		data.setCanRunPreconditions(!ignoreBuildMapValidation);
		
		try {
			debug("Preview: " + preflight);
			// Preflight, or binary promotion that includes impacted files, runs the process checks
			// through a no-op operation first and then promotes outside the process. Every other
			// case promotes inside adviseAndExecute so the advisors and the promotion run as one
			// operation.
			if (preflight || (includeImpacted && promoteBinary)) {
				// run the process checks separately from the promotion itself
				String[] actions = ProcessConstants.PROMOTE_WORK_ITEMS_OPERATION_ACTION;
				// Preflight swaps in the preview action IDs so the process configuration can treat
				// a preview differently from a real promotion.
				if (preflight) {
					actions = ProcessConstants.PREVIEW_PROMOTE_WORK_ITEMS_OPERATION_ACTION;
				}
				try {
					runNoOpAdviseAndExecute(serverProcess, data, promotionBuildDefinitionHandle, actions);
				} catch (TeamOperationCanceledException e) {
					// in preview the cancellation is reported instead of failing
					if (!preflight) {
						throw e;
					}
					if (reportObject != null) {
						((IPromotionReport) reportObject).reportGeneralError(e.getLocalizedMessage());
					}
				}
				// In preflight this still runs after a cancelled check, so the preview report also
				// shows what the promotion would have done.
				doPromoteWorkItemsWithoutProcess(allWorkItemHandles, workItems, promotionBuildDefinition, promoteBinary, 
						includeWorkItemChildren, data, (IPromotionReport) reportObject, considerIgnoreChanges, ignoreValidationErrorForImpactedFiles, includeImpacted, excludedImpactedFiles, 
						newOrModifiedProperties, deletedProperties);
			} else {
				serverProcess.adviseAndExecute(new AdvisableOperation("com.ibm.teamz.promotion.promoteWorkItems",
						data, getProcessArea(promotionBuildDefinitionHandle)) {

					public IOperationReport run(IBehaviorConfiguration configuration,
							IProgressMonitor monitor) throws TeamRepositoryException {
						// Use (IAdditionalProcessDataParameter)getOperationData() to access input parameter object
						
						doPromoteWorkItemsWithoutProcess(allWorkItemHandles, workItems, promotionBuildDefinition,
								promoteBinary, includeWorkItemChildren, (IAdditionalProcessDataParameter) getOperationData(),
								(IPromotionReport) aReporter, considerIgnoreChanges, ignoreValidationErrorForImpactedFiles, includeImpacted,
								excludedImpactedFiles, newOrModifiedProperties, deletedProperties);

						return null;
					}

					public String[] getActions() {
						return ProcessConstants.PROMOTE_WORK_ITEMS_OPERATION_ACTION;
					}

					// Makes a denied permission surface as PermissionDeniedException, which the
					// handler below reports with the action-level message appended.
					@Override
					public boolean shouldThrowPermissionDeniedException() {
						return true;
					}
				});
			}
		} catch (PermissionDeniedException pde) {
			error(methodName, pde);
			String msg = pde.getLocalizedMessage();
			IOperationReport opReport = (IOperationReport) pde.getProcessReportData();
			String errMsgInActionLevel = getErrMsgInActionLevel(opReport);
			
			if(errMsgInActionLevel != null){
				msg = msg + "\n" + errMsgInActionLevel;
			}
			
			if (reportObject != null) {
				((IPromotionReport) reportObject).reportGeneralError(msg);
			}
			// In preflight a permission failure is only written to the report and the method goes
			// on to return the report data; a real promotion rethrows it.
			if (!preflight) {
				throw pde;
			}
		} catch (TeamRepositoryException e) {
			error(methodName, e);
			if (reportObject != null) {
				((IPromotionReport) reportObject).reportGeneralError(e.getLocalizedMessage());
				// Attaches the report data only when the exception has none yet, so data set
				// further down is never overwritten.
				if (e.getData() == null) {
					e.setData(((IPromotionReport) reportObject).getReportData());
				}
			}
			throw e;
		} finally {
			// Runs on every exit path, so the client gets the report even after an error. A report
			// whose data is an Exception turns into a TeamRepositoryException here, and that
			// replaces any exception already propagating.
			if (reportObject != null) {
				Object reportData = ((IPromotionReport) reportObject).getReportData();
				if (reportData instanceof Exception) {
					throw new TeamRepositoryException((Exception) reportData);
				}
				response.setClientObjects(new Object[] { reportData });
			}
		}
		finish(methodName);
		return response;
	}  
	
	/**
	 * Returns false when properties is null or empty, or when no property with that name has a
	 * non-null value. The first matching property with a non-null value decides, so later
	 * duplicates are ignored. Any value other than "true" (case-insensitive) counts as false.
	 */
	private boolean getIsAllowedConcurrent(IBuildProperty[] properties){
		//just check to see if any of the supplied buildProperties has a buildProperty called to allow concurrent builds
		boolean isAllowed = false;
		if(properties != null && properties.length != 0){
			for(IBuildProperty property : properties){
				if("team.enterprise.promotion.allowConcurrentBuilds".equals(property.getName())){
					String isAllowedStr = property.getValue();
					if(isAllowedStr != null) {
						isAllowed = Boolean.valueOf(isAllowedStr);
						break;
					}
				}
			}
		}
		return isAllowed;
	}
}
