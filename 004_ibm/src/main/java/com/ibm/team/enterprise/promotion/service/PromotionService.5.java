package com.ibm.team.enterprise.promotion.service;
import com.ibm.team.build.common.model.IBuildDefinition;
import com.ibm.team.build.common.model.IBuildDefinitionHandle;
import com.ibm.team.build.common.model.IBuildProperty;
import com.ibm.team.enterprise.build.common.IBuildUtility;
import com.ibm.team.enterprise.internal.process.common.RequireWorkItemStatesProcessDataParameter;
import com.ibm.team.enterprise.internal.promotion.common.helper.ValidationHelper;
import com.ibm.team.enterprise.internal.promotion.common.process.ProcessConstants;
import com.ibm.team.enterprise.internal.promotion.service.PromotionRequireWorkItemStatesMessageProvider;
import com.ibm.team.enterprise.internal.promotion.service.nls.Messages;
import com.ibm.team.enterprise.internal.promotion.service.report.XMLPreflightReport;
import com.ibm.team.enterprise.process.common.IAdditionalProcessDataParameter;
import com.ibm.team.enterprise.process.common.IPreconditionReport;
import com.ibm.team.enterprise.promotion.common.IPromotionService;
import com.ibm.team.enterprise.promotion.common.build.PromotionBuildPropertyFactory;
import com.ibm.team.enterprise.promotion.common.report.IPromotionReport;
import com.ibm.team.process.common.IBehaviorConfiguration;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.ProcessCommon;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IObjectsResponse;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.common.advice.TeamOperationCanceledException;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.service.IWorkItemServer;
import java.util.Arrays;
import java.util.List;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Server-side promotion service. Every public entry point funnels into promoteWorkItemsInternal,
 * which validates the inputs, builds a report and runs the promotion under process advice or with
 * a no-op advice pass first.
 */
public class PromotionService extends AbstractService implements IPromotionService {

	/**
	 * Promotes the given work items with the given promotion build definition.
	 */
	public IObjectsResponse promoteWorkItems4(IWorkItemHandle[] workItemHandles, IBuildDefinitionHandle promotionBuildDefinitionHandle, final String[] properties)
		throws TeamRepositoryException {
		return promoteWorkItems6(workItemHandles, promotionBuildDefinitionHandle, properties, null, null);
	}
	
	/**
	 * Promotes the given work items with the given promotion build definition.
	 * The options are read by position from the properties array; missing
	 * entries default to false (or null).
	 */
	public IObjectsResponse promoteWorkItems6(IWorkItemHandle[] workItemHandles, IBuildDefinitionHandle promotionBuildDefinitionHandle, final String[] properties,
												final IBuildProperty[] newOrModifiedProperties, final IBuildProperty[] deletedProperties)
			throws TeamRepositoryException {
			// The options are read by index: 0 binary, 1 children, 2 ignore changes, 3 preflight,
			// 4 impacted, 5 impacted exclusions, 6 skip build map check, 7 ignore impacted
			// validation errors, 8 snapshot name. With a shorter array, for example of length 2,
			// only binary and children are read and the rest default to false or null. A null
			// array throws NullPointerException.
			final boolean promoteBinary = properties.length > 0 ? Boolean.parseBoolean(properties[0]) : false;
			final boolean includeWorkItemChildren = properties.length > 1 ? Boolean.parseBoolean(properties[1]) : false;
			final boolean considerIgnoreChanges = properties.length > 2 ? Boolean.parseBoolean(properties[2]) : false;
			final boolean preflight = properties.length > 3 ? Boolean.parseBoolean(properties[3]) : false;
			final boolean includeImpacted = properties.length > 4 ? Boolean.parseBoolean(properties[4]) : false;
			final String[] excludedImpactedFiles = properties.length > 5 ? parseImpactedFileExclusions(properties[5]) : null;
			final boolean ignoreBuildMapCheckValidation = properties.length > 6 ? Boolean.parseBoolean(properties[6]) : false;
			final boolean ignoreValidationErrorForImpactedFiles = properties.length > 7 ? Boolean.parseBoolean(properties[7]) : false;
			final String snapshotName = properties.length > 8 ? properties[8] : null;

			return promoteWorkItemsInternal(workItemHandles, promotionBuildDefinitionHandle, promoteBinary, includeWorkItemChildren,
					considerIgnoreChanges, ignoreValidationErrorForImpactedFiles, preflight, includeImpacted, excludedImpactedFiles, newOrModifiedProperties, deletedProperties,
					ignoreBuildMapCheckValidation, snapshotName);
	}

	private  IObjectsResponse promoteWorkItemsInternal(IWorkItemHandle[] workItemHandles, final IBuildDefinitionHandle promotionBuildDefinitionHandle,
													   final boolean promoteBinary, final boolean includeWorkItemChildren, final boolean considerIgnoreChanges,
													   final boolean ignoreValidationErrorForImpactedFiles,final boolean preflight, final boolean includeImpacted,
													   final String[] excludedImpactedFiles, final IBuildProperty[] newOrModifiedProperties, final IBuildProperty[] deletedProperties,
													   final boolean ignoreBuildMapValidation, String snapshotName)
			throws TeamRepositoryException {

			final String methodName = "promoteWorkItemsInternal"; //$NON-NLS-1$
			start(methodName);
			
			// This runs before the null check on the handle. It returns quietly on null, so a null
			// handle fails at the validation step below instead.
			checkForDeprecatedTemplate(promotionBuildDefinitionHandle);
			
			final IObjectsResponse response = ProcessCommon.createObjectsResponse();
	
			ValidationHelper.validateNotNull("promotionBuildDefinitionHandle", promotionBuildDefinitionHandle); //$NON-NLS-1$
			ValidationHelper.validateNotEmpty("workItemHandles", workItemHandles); //$NON-NLS-1$
			// When includeWorkItemChildren is set, the children are added here. All later steps,
			// the process data included, use this expanded array.
			final IWorkItemHandle[] allWorkItemHandles = collectWorkItemHandles(workItemHandles, includeWorkItemChildren);
	
			final IProjectArea projectArea = getProjectArea(promotionBuildDefinitionHandle);
			IProcessServerService processService = (IProcessServerService) getService(IProcessServerService.class);
			final IServerProcess serverProcess = processService.getServerProcess(projectArea);
			
			IPromotionReport reporter = null;
			if(preflight) {
				reporter = (IPromotionReport) new XMLPreflightReport((IRepositoryItemService)getService(IRepositoryItemService.class), getPublicRepositoryURL());
			} else {
				reporter = createWorkItemReport(projectArea);
			}
			final IWorkItemServer workItemServerSvc = (IWorkItemServer) getService(IWorkItemServer.class);
			final List<IWorkItem> workItems = workItemServerSvc.getAuditableCommon().resolveAuditables(Arrays.asList(allWorkItemHandles),
																									   IWorkItem.SMALL_PROFILE, null);
			debug("Number of work items: " + (workItems == null ? "NULL" : workItems.size()));

			final IBuildDefinition promotionBuildDefinition = (IBuildDefinition) ((IRepositoryItemService)getService(IRepositoryItemService.class))
															    .fetchItem(promotionBuildDefinitionHandle, IRepositoryItemService.COMPLETE);
			if (reporter != null) {
				reporter.reportInputs(workItems);
				reporter.reportInputs(promotionBuildDefinition);
				reporter.reportInputOptions(Messages.PromotionReport_INCLUDE_BINARY_OPTION, promoteBinary);
				reporter.reportInputOptions(Messages.PromotionReport_INCLUDE_CHILDREN_OPTION, includeWorkItemChildren);
				reporter.reportInputOptions(Messages.PromotionReport_INCLUDE_IMPACTED_OPTION, includeImpacted);
			}
			
			// This is a final copy, so the anonymous operation below can capture the reporter.
			final IPromotionReport aReporter = reporter;
				
			final RequireWorkItemStatesProcessDataParameter data = new RequireWorkItemStatesProcessDataParameter(
					promotionBuildDefinitionHandle, allWorkItemHandles, true, false, promoteBinary, includeWorkItemChildren, considerIgnoreChanges,
					includeImpacted, new PromotionRequireWorkItemStatesMessageProvider(), (IPreconditionReport) reporter);
			// Concurrency is turned on only by an explicit build property. Absent properties mean
			// false.
			data.setAllowConcurrent(getIsAllowedConcurrent(newOrModifiedProperties));
			// Skipping build map validation turns off the precondition checks run as advice.
			data.setCanRunPreconditions(!ignoreBuildMapValidation);
			String[] actions;
			
			try {
				debug("Preview: " + preflight);
				// Preflight, and binary promotion with impacted files included, skip
				// adviseAndExecute for the promotion itself. Advice runs first as a no-op under
				// the chosen action, and then the promotion runs directly with the same data.
				if(preflight || (includeImpacted && promoteBinary)) {
					// run a no-op for previewing and no-op advice
					actions = ProcessConstants.PROMOTE_WORK_ITEMS_OPERATION_ACTION;
					if (preflight) {
						actions = ProcessConstants.PREVIEW_PROMOTE_WORK_ITEMS_OPERATION_ACTION;
					}
					try {
						runNoOpAdviseAndExecute(serverProcess, data, promotionBuildDefinitionHandle, actions);
					} catch (final TeamOperationCanceledException e) {
						// During preflight a cancelled operation is recorded in the report, and
						// the preview still runs. Otherwise the cancellation stops the promotion.
						if (preflight) {
							if (reporter != null) {
								reporter.reportGeneralError(e.getLocalizedMessage());
							}
						} else {
							throw e;
						}
					}
					doPromoteWorkItemsWithoutProcess(allWorkItemHandles, workItems, promotionBuildDefinition, promoteBinary, includeWorkItemChildren,
							data, reporter, considerIgnoreChanges, ignoreValidationErrorForImpactedFiles, includeImpacted, excludedImpactedFiles, snapshotName,
							newOrModifiedProperties, deletedProperties);
				} else {
					serverProcess.adviseAndExecute(new AdvisableOperation("com.ibm.teamz.promotion.promoteWorkItems", data, getProcessArea(promotionBuildDefinitionHandle)) { //$NON-NLS-1$
						@Override
						public IOperationReport run(IBehaviorConfiguration configuration, IProgressMonitor monitor) throws TeamRepositoryException {
							doPromoteWorkItemsWithoutProcess(allWorkItemHandles, workItems, promotionBuildDefinition, promoteBinary,
									includeWorkItemChildren, (IAdditionalProcessDataParameter) getOperationData(), aReporter, considerIgnoreChanges,
									ignoreValidationErrorForImpactedFiles, includeImpacted, excludedImpactedFiles, snapshotName,
									newOrModifiedProperties, deletedProperties);
							// A null report means the run itself adds nothing to the operation
							// report. Results go to the reporter.
							return null;
						}
						@Override
						public String[] getActions() {
							return ProcessConstants.PROMOTE_WORK_ITEMS_OPERATION_ACTION;
						}
						@Override
						public boolean shouldThrowPermissionDeniedException() {
							// A permission failure surfaces as PermissionDeniedException, which
							// the catch block below turns into a report message.
							return true;
						}
					});
				}
			} catch (PermissionDeniedException pde) {
				error(methodName, pde);
				String msg = pde.getLocalizedMessage();
				IOperationReport opReport = (IOperationReport)pde.getProcessReportData();
				// The action-level message, when present, is appended on a new line after the
				// top-level message.
				String errMsgInActionLevel = getErrMsgInActionLevel(opReport); 
				if (errMsgInActionLevel != null) {
					msg = msg + "\n" + errMsgInActionLevel;
				}			
				if (reporter != null) {
					reporter.reportGeneralError(msg);
				}
				
				// A permission failure during preflight is only recorded in the report, and the
				// method goes on to return that report. A real promotion rethrows it.
				if (!preflight) {
					throw pde;
				}
			} catch (TeamRepositoryException e) {
				error(methodName, e);
				if (reporter != null) {
					reporter.reportGeneralError(e.getLocalizedMessage());
					// The report data is attached only when the exception carries none, so data
					// set further down is not overwritten.
					if (e.getData() == null)
						e.setData(reporter.getReportData());
				}
			
				throw e;
			} finally {
				if (reporter != null) {
					Object reportData = reporter.getReportData();
					if (reportData instanceof Exception) {
						throw new TeamRepositoryException((Exception)reportData);
					} else {
						response.setClientObjects(new Object[] { reportData });
					}
				}
			}
			

			finish(methodName);
			
			return response;
	}
	
	/**
	 * Returns the value of the first allowConcurrentBuilds property that has a non-null value.
	 * Later duplicates are ignored. Any value other than "true", ignoring case, gives false.
	 */
	private boolean getIsAllowedConcurrent(IBuildProperty[] properties) {
		boolean isAllowed = false;
		if (properties == null || properties.length == 0) {
			return isAllowed;
		}
		for (IBuildProperty property : properties) {
			final String propertyName = property.getName();
			if ("team.enterprise.promotion.allowConcurrentBuilds".equals(propertyName)) { //$NON-NLS-1$
				String isAllowedStr = property.getValue();
				if (isAllowedStr != null) {
					isAllowed = Boolean.valueOf(isAllowedStr);
					return isAllowed;
				}
			}
		}
		return isAllowed;
	}
	
	/**
	 * Rejects promotion definitions whose source build definition is an old dependency build. Any
	 * repository failure while resolving the source is swallowed, so only a positive detection
	 * throws.
	 */
	private void checkForDeprecatedTemplate(IBuildDefinitionHandle promotionBuildDefinitionHandle) throws TeamRepositoryException {
		
		if (promotionBuildDefinitionHandle != null) {
			boolean foundDeprecated = false;
			try {
				final IRepositoryItemService repositoryItemSvc = (IRepositoryItemService) getService(IRepositoryItemService.class); 
				final IBuildDefinition promotionBuildDefinition = (IBuildDefinition) repositoryItemSvc.fetchItem(promotionBuildDefinitionHandle, IRepositoryItemService.COMPLETE);

				final String promotionElementId = PromotionBuildPropertyFactory.getInstance().resolvePropertyId("com.ibm.team.enterprise.promotion.build", promotionBuildDefinition); //$NON-NLS-1$
	        
				String sourceBuildDefinitionUUID = promotionBuildDefinition.getConfigurationPropertyValue(promotionElementId, "team.enterprise.promotion.sourceDefinition", null); //$NON-NLS-1$
			
				// A missing source definition property leaves a null UUID string here. Only a
				// TeamRepositoryException from this block is caught, so other failures propagate.
				IBuildDefinitionHandle sourceBuildDefinitionHandle = (IBuildDefinitionHandle)IBuildDefinition.ITEM_TYPE.createItemHandle(UUID.valueOf(sourceBuildDefinitionUUID), null);
			
				final IBuildDefinition sourceBuildDefinition = (IBuildDefinition) repositoryItemSvc.fetchItem(sourceBuildDefinitionHandle, IRepositoryItemService.COMPLETE);
				foundDeprecated = sourceBuildDefinition != null && IBuildUtility.isOldDependencyBuild(sourceBuildDefinition);
			} catch(TeamRepositoryException e1) {
				// ignore
			}
		
			if(foundDeprecated) {
				throw new TeamRepositoryException(com.ibm.team.enterprise.build.common.Messages.DEPRECATED_TEMPLATE_NOT_SUPPORTED);
			}
		}
	}
}
