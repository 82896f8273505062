package com.ibm.rqm.planning.service.internal.rest;

import com.ibm.rqm.common.service.IApprovalItem;
import com.ibm.rqm.common.service.util.ProcessUtil;
import com.ibm.rqm.planning.common.ITestPlan;
import com.ibm.rqm.planning.common.IVersionableItem;
import com.ibm.rqm.planning.common.IVersionedTestPlan;
import com.ibm.rqm.planning.common.IVersionedTestPlanHandle;
import com.ibm.rqm.planning.common.model.PlanningPackage;
import com.ibm.rqm.planning.common.service.IColumnMappingService;
import com.ibm.rqm.planning.common.service.ITestPlanService;
import com.ibm.rqm.planning.common.service.IWorkflowService;
import com.ibm.rqm.planning.common.service.SaveOperationParameters;
import com.ibm.rqm.planning.common.service.rest.ITestPlanRestService;
import com.ibm.rqm.planning.common.service.rest.RestUtils;
import com.ibm.rqm.planning.common.web.rest.dto.TestPlanSummaryDTO;
import com.ibm.rqm.planning.common.web.workflow.dto.StateInfo;
import com.ibm.rqm.risk.common.IRisk;
import com.ibm.rqm.risk.common.IRiskHandle;
import com.ibm.rqm.risk.common.IRiskProfile;
import com.ibm.rqm.risk.common.IRiskProfileHandle;
import com.ibm.rqm.risk.common.service.IRiskService;
import com.ibm.team.process.common.IBehaviorConfiguration;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.common.advice.TeamOperationCanceledException;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionRunnable;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public class TestPlanRestService extends TestArtifactCountRestCommon implements
	ITestPlanRestService {

    @SuppressWarnings("nls")
    @Override
    public TestPlanSummaryDTO[] postBulkChangeTestPlanSummaryDTO(
	    ParamsPostBulkChangeTestPlan params) throws TeamRepositoryException {

	final IRepositoryItemService itemSvc = (IRepositoryItemService)getService(IRepositoryItemService.class);
	final IProjectAreaHandle projectArea = ProcessUtil.getProjectAreaHandle(getItemService(), params);
	final IColumnMappingService columnMapper = (IColumnMappingService)getService(IColumnMappingService.class);
	final IRiskService riskSvc = (IRiskService)getService(IRiskService.class);
	final ITestPlanService testPlanSvc = (ITestPlanService)getService(ITestPlanService.class);

	// All plans are saved in one transaction, so a failure on any uid ends the whole bulk change.
	IVersionedTestPlan[] results = runInTransaction(
			false,
			new ITransactionRunnable<IVersionedTestPlan[]>() {

			    @Override
			    public IVersionedTestPlan[] run()
				    throws TeamRepositoryException {
				List<IVersionedTestPlan> lstTestPlan = new ArrayList<IVersionedTestPlan>();
				IProcessAreaHandle teamAreaHandle = getTeamAreaProcessHandleOrUnassigned(params.teamArea, params.processArea);
				IProcessArea processArea = teamAreaHandle != null ? (IProcessArea) itemSvc.fetchItem(
					teamAreaHandle, IRepositoryItemService.COMPLETE)
					: null;
				// One save operation is advised per uid, in request order; an empty uid array
				// yields an empty result.
				for (int i = 0; i < params.uid.length; ++i) {
					IItemHandle handle = IVersionedTestPlan.ITEM_TYPE.createItemHandle(UUID.valueOf(params.uid[i]), null);
					IVersionedTestPlan vTestPlan = (IVersionedTestPlan) itemSvc
						.fetchItem(handle, IRepositoryItemService.COMPLETE)
						.getWorkingCopy();

					ITestPlan testPlan = (ITestPlan) itemSvc
						.fetchItem(vTestPlan.getTestPlan(),
								IRepositoryItemService.COMPLETE)
						.getWorkingCopy();
					final List<String> actions = new ArrayList<String>();
					final List<String> secondaryActions = new ArrayList<String>();
					final List<IProcessArea> secondaryAreas = new ArrayList<IProcessArea>();
					// Without a team or process area in the request, the area of the first plan is
					// fetched and then reused for every later uid, so one area governs the whole
					// batch.
					if (processArea == null) {
					    processArea = (IProcessArea) itemSvc
						    .fetchItem(vTestPlan.getProcessArea(), IRepositoryItemService.COMPLETE);
					}
					IServerProcess serverProcess = ((IProcessServerService) getService(IProcessServerService.class))
						.getServerProcess(processArea);

					SaveOperationParameters<IVersionableItem> saveParams = new SaveOperationParameters<IVersionableItem>(vTestPlan);

					// Checks the lock before anything is changed, using the requested state and
					// the workflow-only flag.
					assertArtifactLock(projectArea, testPlan, params.state, params.isWorkflowStateOnlyModified);
					actions.add("edit");
					// Repairs a state unknown to the plan's own project workflow before the
					// workflow action for the new state is looked up.
					fixupInvalidState(
							testPlan,
							ProcessUtil.getProjectAreaHandle(itemSvc,
									testPlan.getProcessArea()), IWorkflowService.WorkflowType.TESTPLAN.name());
					String workflowAction = findWorkflowAction(projectArea, testPlan, params.state,
							IWorkflowService.WorkflowType.TESTPLAN);
					// A null action means no transition is needed, so only "edit" is checked by
					// the process.
					if (workflowAction != null) {
					    actions.add(IWorkflowService.WorkflowType.TESTPLAN
						    .actionPath(workflowAction));
					    saveParams.addAttribute("workflowAction", workflowAction);
					}

					// Compares the process area the save is advised against with the plan's
					// current area; when they differ, "edit" is also checked as a secondary action
					// against the plan's current area.
					if (RestUtils.sameUUID(processArea.getItemId(), vTestPlan
						.getProcessArea().getItemId()) == false) {
					    secondaryActions.add("edit");
					    secondaryAreas.add((IProcessArea) getItemService()
						    .fetchItem(vTestPlan.getProcessArea(), IRepositoryItemService.COMPLETE));
					}

					// Records the state before the change, since setState only runs inside the
					// advised operation.
					saveParams.addAttribute("state", testPlan.getState());
					saveParams.addAttribute("workflowType", IWorkflowService.WorkflowType.TESTPLAN.name());
					// Flags the save as bulk so process advisors can tell it apart from a single
					// edit.
					saveParams.setBulkChange(true);

					try {
						serverProcess.adviseAndExecute(new AdvisableOperation(
								"com.ibm.rqm.planning.testplan.save",
								saveParams, processArea) {

						    @Override
						    public IOperationReport run(
							    IBehaviorConfiguration configuration,
							    IProgressMonitor monitor)
							    throws TeamRepositoryException {
							// Runs before setState and reads the state still held by the working
							// copy, so the lock decision compares the old state with the requested
							// one.
							autoLockIfNecessary(getProcessArea(), testPlan, testPlan.getState(), params.state,
									PlanningPackage.eINSTANCE
										.getTestPlan_Locked());
							setState(projectArea, testPlan, params.state,
								IWorkflowService.WorkflowType.TESTPLAN,
								params.isWebUI);
							// Moves both the versioned wrapper and the inner plan to the requested
							// area, so the two stay in the same area after the save.
							if (teamAreaHandle != null){
								vTestPlan.setProcessArea(teamAreaHandle);
								testPlan.setProcessArea(teamAreaHandle);
							}
							if (RestUtils
								.isParameterSet(params.ownerId)) {
							    testPlan.setOwner((IContributorHandle) getItemHandle(
										    IContributor.ITEM_TYPE,
										    params.ownerId, null));
							}
					    
							if (RestUtils
								.isParameterSet(params.riskProfileItemId)) {

							    IRiskHandle riskHandle = null;
							    // A plan with no risk passes a null handle, leaving
							    // changeRiskProfile to create the risk; otherwise the handle is
							    // pinned to the plan's current risk state.
							    if (vTestPlan
								.getRisk() != null) {
								riskHandle = (IRiskHandle) IRisk.ITEM_TYPE
										.createItemHandle(
												vTestPlan
												.getRisk()
														.getItemId(),
												vTestPlan
													.getRiskStateId());
							    }
							    IRiskProfileHandle profile = (IRiskProfileHandle) IRiskProfile.ITEM_TYPE
										.createItemHandle(
											params.riskProfileItemId,
												null);
							    IRisk risk = riskSvc
										.changeRiskProfile(
												riskHandle,
												profile, params.riskProfileReplace);
							    vTestPlan.setRisk(risk);
							}

							// Categories change only when both the values and the type ids are
							// set; either one alone is ignored.
							if (RestUtils
								.isParameterSet(params.categories)
								&& RestUtils.isParameterSet(params.categoryTypeIds)) {
							    columnMapper.updateCategoriesCollectionNEW(testPlan,
									    IColumnMappingService.ArtifactType.TESTPLAN,
									    projectArea,
									    params.categoryTypeIds,
									    params.categories,
									    params.sortableCategories);

							}
					    
							if(RestUtils.isParameterSet(params.priority)){
							    testPlan.setPriority(params.priority);
							}
							// The inner plan must be attached to the wrapper before save, or the
							// edits to the working copy would not be stored.
							vTestPlan.setTestPlan(testPlan);
							IVersionedTestPlan newVersionable = testPlanSvc
								.save(vTestPlan);
							// The saved version is handed back through saveParams, and is added to
							// the result after adviseAndExecute returns.
							saveParams
								.setItem(newVersionable);
							return null;
						    }

						    @Override
						    public String[] getActions()
							    throws TeamRepositoryException {
							return actions
								.toArray(new String[actions
									.size()]);
						    }

						    @Override
						    public String[] getSecondaryActions(
							    IProcessArea processArea)
							    throws TeamRepositoryException {
							return secondaryActions
								.toArray(new String[secondaryActions
									.size()]);
						    }

						    @Override
						    public com.ibm.team.process.common.IProcessArea[] getSecondaryProcessAreas() {
							return secondaryAreas
								.toArray(new IProcessArea[secondaryAreas
										.size()]);
						    }
						});
					} catch (TeamOperationCanceledException e) {
					    IOperationReport report = e.getReport();
					    String message = ProcessUtil.getDetailedErrorMessageFromOperationReport(report);
					    throw new TeamRepositoryException(message,e);
					}
				    lstTestPlan
					    .add((IVersionedTestPlan)saveParams.getItem());
				}
				return lstTestPlan.toArray(new IVersionedTestPlan[lstTestPlan.size()]);
			    }
			});

	return toSummaryDTO(results, params);
    }
    
    @Override
    public IApprovalItem getApprovalItem(IItem item) throws TeamRepositoryException {
        IRepositoryItemService rSvc = (IRepositoryItemService)this.getService(IRepositoryItemService.class);
        IVersionedTestPlan vPlan = (IVersionedTestPlan)item;
        // The approval item is the inner plan, not the versioned wrapper passed in.
        ITestPlan plan = (ITestPlan)rSvc.fetchItem(vPlan.getTestPlan(), null);
        return plan;
    }

    @Override
    public IItem getItem(UUID itemId) throws TeamRepositoryException {
        IVersionedTestPlanHandle vPlanH = (IVersionedTestPlanHandle)IVersionedTestPlan.ITEM_TYPE.createItemHandle(itemId, null);
        IRepositoryItemService rSvc = (IRepositoryItemService)this.getService(IRepositoryItemService.class);
        IVersionedTestPlan vPlan = (IVersionedTestPlan)rSvc.fetchItem(vPlanH, null);
        return vPlan;
    }

    @Override
    public String getLinkTypeId() {
	return "com.ibm.rqm.process.linktype.testPlanApproval"; //$NON-NLS-1$
    }

    @Override
    public boolean isArchived(IItemHandle itemH) throws TeamRepositoryException {
        IRepositoryItemService rSvc = (IRepositoryItemService)this.getService(IRepositoryItemService.class);
        IVersionedTestPlan vPlan = (IVersionedTestPlan)rSvc.fetchItem(itemH, null);
        return vPlan.isArchived();
    }
        
    @Override
    public boolean isVersionable() throws TeamRepositoryException {
	return true;
    }

    @Override
    public StateInfo getWorkflowStateInfo(
	    IProjectAreaHandle projectAreaHandle, IApprovalItem approvalItem)
	    throws TeamRepositoryException {
	IWorkflowService service = (IWorkflowService)getService(IWorkflowService.class);
	String stateId = ((ITestPlan) approvalItem).getState();
	StateInfo stateInfo = service.getStateInfo(projectAreaHandle,
		IWorkflowService.WorkflowType.TESTPLAN.name(), stateId);
	// A state unknown to the project's test plan workflow is reported as an error instead of
	// returning null.
	if (stateInfo == null) {
		String message = com.ibm.rqm.planning.service.internal.Messages.getClientString("Planning_WorkflowService_3", new Object[]{stateId}); //$NON-NLS-1$
		throw new TeamRepositoryException(message);
	}

	return stateInfo;
    }
    
    @Override
    public IItem dummySave(IItem item) throws TeamRepositoryException {
	// Callers must pass a stored, non-working-copy versioned test plan; the save works on a fresh
	// working copy.
	assert !item.isWorkingCopy();
	assert (item instanceof IVersionedTestPlan);
	return getTestPlanService().save((IVersionedTestPlan)item.getWorkingCopy());
    }
    
    @Override
    public IItem dummySaveWithSignatureRecord(IItem item, String eSignAction, String esignComment, String esignInfo, long signed, String gcConfigValue) throws TeamRepositoryException {
	assert !item.isWorkingCopy();
	assert (item instanceof IVersionedTestPlan);
	
	getService(IRepositoryItemService.class);
	
	// The signature record goes on the inner plan, which is then attached to a working copy of the
	// wrapper so both are saved together.
	ITestPlan testPlan = (ITestPlan)getApprovalItem(item);
	testPlan = (ITestPlan)testPlan.getWorkingCopy();
	testPlan.addESignatureRecord(createESignatureRecord(eSignAction, esignComment, esignInfo, signed));
	IVersionedTestPlan vPlan = (IVersionedTestPlan)item.getWorkingCopy();
	vPlan.setTestPlan(testPlan);
	return getTestPlanService().save(vPlan);
    }
    
    @Override
    public String getWorkflowType() {
        return IWorkflowService.WorkflowType.TESTPLAN.name();
    }

    /**
     * Takes in a test plan or versioned test plan handle and returns the ITestPlan.
     */
    private ITestPlan resolveItemByHandle(IItemHandle handle) throws TeamRepositoryException {
	IItemHandle item = getFullState(handle);
	if (item instanceof IVersionedTestPlan) {
	    item = ((IVersionedTestPlan) item).getTestPlan();
	}
	return (ITestPlan) getFullState(item);
    }

    protected String getItemName(IItemHandle handle) throws TeamRepositoryException {
	return resolveItemByHandle(handle).getName();
    }
    
    protected int getId(IItemHandle handle) throws TeamRepositoryException {
	return resolveItemByHandle(handle).getId();
    }
    
    @Override
    public void archiveFollowUp(IItemHandle itemHandle) throws TeamRepositoryException {
	// Archiving follow-up is always rejected for test plans.
	throw new TeamRepositoryException("archiveFollowUp Not Supported"); //$NON-NLS-1$
    }

}
