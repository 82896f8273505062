package com.ibm.rqm.execution.service.internal.rest;
import com.ibm.rqm.buildintegration.common.IBuildRecord;
import com.ibm.rqm.buildintegration.common.service.rest.IBuildIntegrationRestService;
import com.ibm.rqm.common.service.util.ItemsVisitor;
import com.ibm.rqm.common.service.util.ProcessUtil;
import com.ibm.rqm.configmanagement.util.GlobalToLocalConfigurationResolver;
import com.ibm.rqm.configuration.IQualityManagerConfigurationExecutionService;
import com.ibm.rqm.execution.common.IExecutionResultGroup;
import com.ibm.rqm.execution.common.IExecutionResultGroupHandle;
import com.ibm.rqm.execution.common.ITestSuiteExecutionRecord;
import com.ibm.rqm.execution.common.service.IExecutionResultGroupService;
import com.ibm.rqm.execution.common.service.ITestSuiteExecutionRecordService;
import com.ibm.rqm.execution.common.service.rest.ITestSuiteExecutionRecordRestService;
import com.ibm.rqm.execution.service.ExecutionConstants;
import com.ibm.rqm.execution.service.TSERExecuteAdvisorParam;
import com.ibm.rqm.planning.common.service.ITestArtifactCommon;
import com.ibm.rqm.planning.common.service.rest.RestUtils;
import com.ibm.rqm.planning.common.web.editor.dto.EditorFactory;
import com.ibm.rqm.planning.common.web.editor.dto.Section;
import com.ibm.rqm.process.deployment.IPermissionService;
import com.ibm.rqm.process.deployment.IProjectAliasService;
import com.ibm.rqm.process.repo.ProcessAreaRepository;
import com.ibm.team.process.common.IBehaviorConfiguration;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.common.advice.TeamOperationCanceledException;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ITransactionService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.eclipse.core.runtime.IProgressMonitor;

public class TestSuiteExecutionRecordRestService extends ExecutionArtifactRestCommon implements ITestSuiteExecutionRecordRestService, ExecutionConstants {

	/**
	 * A work item without an item id is new and is created in the given test suite editor section.
	 * When the section is not defined, a section with the given id is made on the fly. A work item
	 * that has an item id is updated from the JSON instead.
	 */
	private void saveWorkItem(ITestSuiteExecutionRecord tser, JSONObject wiJSON) throws TeamRepositoryException {
		String workItemId = (String)wiJSON.get("workItemItemId");
		String sectionId = (String)wiJSON.get("section");
		if (!RestUtils.isParameterSet(workItemId)){
			Section section = getSection("com.ibm.rqm.planning.editor.testsuite", sectionId);
			if (section == null){
				section = EditorFactory.eINSTANCE.createSection();
				section.setId(sectionId);
			}
			ITestArtifactCommon.WorkItemData wiData = newWorkItemDataFromJSON(wiJSON);
			// Always true here, since a missing section was replaced above.
			if (section != null){
				createSectionWorkItem(section, wiData, tser);
			}
		}else{
			updateWorkItemFromJSON(wiJSON);
		}
	}

	@Override
	public void postArchiveTestSuiteExecutionRecord(
			final ParamsArchiveTSER params) throws TeamRepositoryException {
		ITransactionService transactionService = (ITransactionService) getService(ITransactionService.class);
		transactionService.runInTransaction(false, new ITransactionRunnable<ITestSuiteExecutionRecord>() {

			@Override
			public ITestSuiteExecutionRecord run() throws TeamRepositoryException {
				// Without a suite record UUID there is nothing to archive and the call returns
				// quietly.
				if (!RestUtils.isParameterSet(params.uuid_ts)){
					return null;
				}
				IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
				ITestSuiteExecutionRecord item = (ITestSuiteExecutionRecord) rSvc.fetchItem(ITestSuiteExecutionRecord.ITEM_TYPE.createItemHandle(params.uuid_ts, null), IRepositoryItemService.COMPLETE);
				// Requests that ask for the state the record already has are a no-op, so repeated
				// archive or unarchive calls change nothing.
				if (params.archive == item.isArchived()){
					return null;
				}
				ITestSuiteExecutionRecord tser = (ITestSuiteExecutionRecord) item.getWorkingCopy();
				// Archiving needs the archive permission on the record's process area, and it
				// cascades to every result group of this record. Unarchiving does not touch result
				// groups and does no explicit permission check here.
				if (params.archive){
					final IPermissionService permSvc = (IPermissionService)getService(IPermissionService.class);
					permSvc.assertPermissionProcessAreaHandle(tser.getProcessArea(), "com.ibm.rqm.execution.tser.save", "archive");
					((ITestSuiteExecutionRecordService)getService(ITestSuiteExecutionRecordService.class)).archive(tser);
					final IExecutionResultGroupService ergSvc = (IExecutionResultGroupService) getService(IExecutionResultGroupService.class);
					final IProjectAreaHandle projectArea = ProcessAreaRepository.make(getItemService()).readProjectAreaProperty(tser.getProcessArea());
					// The false argument and project area scope the search; handles are fetched in
					// batches by the visitor before archiving.
					IExecutionResultGroupHandle[] ergs = ergSvc.findExecutionResultGroupWithTestSuiteExecutionRecord(tser, false, projectArea);
					ItemsVisitor egrVisitor = new ItemsVisitor(){
						@Override
						public void processItems(IItem[] items)
								throws TeamRepositoryException {

							for (IItem item : items) {
								IExecutionResultGroup ergWorkingCopy = (IExecutionResultGroup) item.getWorkingCopy();

								// Each result group is checked against its own process area, which
								// may differ from the record's. A denied permission throws and,
								// since this runs in the transaction, stops the whole archive.
								permSvc.assertPermissionProcessAreaHandle(ergWorkingCopy.getProcessArea(),
										"com.ibm.rqm.execution.testsuitelog.save", "archive");
								ergSvc.archive(ergWorkingCopy);
							}
						}
					};
					egrVisitor.fetchAndProcess(ergs, rSvc);
				}else{
					((ITestSuiteExecutionRecordService)getService(ITestSuiteExecutionRecordService.class)).unarchive(tser);
				}
				return null;
			}
			
		});
		
	}

	@Override
	public IExecutionResultGroup postExecute(final ParametersExecuteTSER params) throws TeamRepositoryException {
		
		IProjectAreaHandle pa = null;
		if (RestUtils.isParameterSet(params.projectArea)) {
			pa = (IProjectAreaHandle) getItemHandle(IProjectArea.ITEM_TYPE, params.projectArea, null);
		} else if (RestUtils.isParameterSet(params.projectAreaAlias)) {
			IProjectAliasService asvc = (IProjectAliasService) getService(IProjectAliasService.class);  
			pa = asvc.getProjectAreaByAlias(params.projectAreaAlias);	
		}
		// The global configuration is resolved into a local one before the callable runs, so the
		// lookups in doPostExecute see the right configuration. Project area resolution is
		// repeated inside doPostExecute, which also rejects a missing project area.
		GlobalToLocalConfigurationResolver resolver = new GlobalToLocalConfigurationResolver(this, pa);
		resolver.resolveAndSetLocalInTeamServiceContextWithWrappedException();		
		
		// Runs the execution with the requested component UUID active; doPostExecute's exceptions
		// pass through this callable.
		return ((IQualityManagerConfigurationExecutionService) getService(IQualityManagerConfigurationExecutionService.class)).runWithActiveSubcomponentUUID(new Callable<IExecutionResultGroup>() {

			@Override
			public IExecutionResultGroup call() throws Exception {
				return doPostExecute(params);
			}
		}, params.componentUUID); 
	}
	
	private IExecutionResultGroup doPostExecute(final ParametersExecuteTSER paramsExecute) throws TeamRepositoryException {

		IProjectAreaHandle projectArea = null;
		final List<String> actions = new ArrayList<String>();

		if (RestUtils.isParameterSet(paramsExecute.projectArea)) {
			projectArea = (IProjectAreaHandle) getItemHandle(IProjectArea.ITEM_TYPE, paramsExecute.projectArea, null);
		} else if (RestUtils.isParameterSet(paramsExecute.projectAreaAlias)) {
			IProjectAliasService asvc = (IProjectAliasService) getService(IProjectAliasService.class);  
			projectArea = asvc.getProjectAreaByAlias(paramsExecute.projectAreaAlias);	
		}
		if (projectArea == null) {
			throw new TeamRepositoryException(Messages.getClientString("Execution_ProjectAreaNotProvided"));
		}
		ParametersGetTSER paramsGet = new ParametersGetTSER();
		// The item UUID takes precedence over the numeric id; the state id narrows the lookup to
		// one state of the record when given.
		if (RestUtils.isParameterSet(paramsExecute.itemId)) {
			paramsGet.itemId = UUID.valueOf(paramsExecute.itemId);
		} else {
			paramsGet.id = paramsExecute.id; 
		}
		if (RestUtils.isParameterSet(paramsExecute.stateId)){
			paramsGet.stateId = paramsExecute.stateId;
		}

		paramsGet.projectArea = projectArea.getItemId().getUuidValue();
		
		ITestSuiteExecutionRecord[] tsers = getTestSuiteExecutionRecords(paramsGet);
		// Only the first matching record is executed; extra matches are ignored.
		if (tsers == null || tsers.length == 0) {
			throw new IllegalArgumentException("No Test Suite execution record found with id "+paramsExecute.id);
		}
		final ITestSuiteExecutionRecord tser = tsers[0];
		
		// Build lookup by numeric id runs only when no build item id was passed; -1 means no build
		// was given. Any failure in the lookup, including a service error, is reported as a
		// missing build record. An empty result leaves buildRecordItemId null, so execution
		// proceeds with no build.
		if (paramsExecute.buildRecordItemId == null && paramsExecute.buildRecordId != -1 ){
			IBuildIntegrationRestService.ParametersGetBuildRecord getBuildRecordParams = new IBuildIntegrationRestService.ParametersGetBuildRecord();
			getBuildRecordParams.id = paramsExecute.buildRecordId;
			getBuildRecordParams.projectArea = projectArea.getItemId().getUuidValue();
			IBuildRecord[] br;
			try {
				br = getService(IBuildIntegrationRestService.class).getBuildRecords(getBuildRecordParams);
				if (br != null && br.length > 0){
					paramsExecute.buildRecordItemId = br[0].getItemId();
				}
			} catch (Exception e) {
				throw new IllegalArgumentException("No Build record found with id "+ paramsExecute.buildRecordId);
				
			}
		}
		
		final TSERExecuteAdvisorParam advisorParam = new TSERExecuteAdvisorParam(tser);
		advisorParam.executeByBuild = paramsExecute.buildRecordItemId;
		// A positive scheduleOn defers execution; nothing runs now and the caller gets null
		// instead of a result group.
		if (paramsExecute.scheduleOn != null && paramsExecute.scheduleOn > 0){
			scheduleTER(tser, projectArea, paramsExecute);
			return null;
		}
		
		// The built-in admin skips process advice and runs the execution directly; everyone else
		// goes through the "execute" operation advisors of the record's process area.
		if (getAuthenticatedContributor().getItemId().equals(Contributor.ADMIN_UUID)) {
			return executeTSER(tser, paramsExecute);
		} else {
			actions.add("execute");
			IProcessArea processArea = (IProcessArea)((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(tser.getProcessArea(), IRepositoryItemService.COMPLETE);
			IServerProcess serverProcess = getService(IProcessServerService.class).getServerProcess(processArea);
			try {
				serverProcess.adviseAndExecute(new AdvisableOperation("com.ibm.rqm.planning.testsuite.execute", advisorParam, processArea) {
					
					@Override
					public IOperationReport run(IBehaviorConfiguration configuration, IProgressMonitor monitor) throws TeamRepositoryException {
						// The created result group is passed back through the advisor param,
						// because run() must return an operation report; the outer method reads it
						// with getERG after adviseAndExecute returns.
						TSERExecuteAdvisorParam advParam = advisorParam;
						IExecutionResultGroup erg = TestSuiteExecutionRecordRestService.this.executeTSER(advParam.getTSER(), paramsExecute);
						advParam.setERG(erg);
						return null;
						
					}

					@Override
					public String[] getActions() throws TeamRepositoryException {
						return actions.toArray(new String[actions.size()]);
					}
				});
			} catch (TeamOperationCanceledException e) {
				IOperationReport report = e.getReport();
				String message = ProcessUtil.getDetailedErrorMessageFromOperationReport(report);				
				throw new TeamRepositoryException(message, e);
			}
			return advisorParam.getERG();
		}
	}

}
