package com.ibm.rqm.oslc.execution;

import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.defects.common.internal.rest.dto.WorkItemReference;
import com.ibm.rqm.defects.service.internal.rest.ICmIntegrationRestService;
import com.ibm.rqm.execution.common.IExecutionResult;
import com.ibm.rqm.execution.common.model.query.BaseExecutionResultQueryModel;
import com.ibm.rqm.execution.common.service.rest.IExecutionResultRestService;
import com.ibm.rqm.history.common.service.IAuditEventService;
import com.ibm.rqm.integration.service.IIntegrationService;
import com.ibm.rqm.integration.service.PerfLog;
import com.ibm.rqm.oslc.Messages;
import com.ibm.rqm.oslc.common.IOslcQmService;
import com.ibm.rqm.oslc.common.IOslcQuerySupport;
import com.ibm.rqm.oslc.common.IOslcService;
import com.ibm.rqm.oslc.common.IOslcServiceUri;
import com.ibm.rqm.oslc.common.OslcLifecycleOperationException;
import com.ibm.rqm.oslc.suite.TestResultAbstractLifecycleManager;
import com.ibm.rqm.planning.common.service.IWorkflowService;
import com.ibm.rqm.planning.common.service.rest.ICustomAttributeRestService;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.service.IRepositoryItemService;

public class TestResultLifecycleManager extends TestResultAbstractLifecycleManager {

	public void delete(IOslcServiceUri uri) throws OslcLifecycleOperationException, TeamRepositoryException {
		IExecutionResultRestService testresultRestSvc = (IExecutionResultRestService)getService(IExecutionResultRestService.class);
		ICmIntegrationRestService cmIntSvc = (ICmIntegrationRestService)getService(ICmIntegrationRestService.class);
		IAuditEventService auditSvc = (IAuditEventService)getService(IAuditEventService.class);

		long methodStartTime = System.currentTimeMillis();
		IExecutionResult testresult = getTestResult(uri);
		// get the defect and related test result links of this test result.

		ICmIntegrationRestService.ParamsGetPlanItemLinks getParms = new ICmIntegrationRestService.ParamsGetPlanItemLinks();
		getParms.testArtifactItemId = testresult.getItemId().getUuidValue();
		getParms.projectAreaItemId = uri.getProjectAreaHandle().getItemId().getUuidValue();

		// Both link lists are read before the archive call below, so the later cleanup works from
		// the links the result had when the delete began.
		WorkItemReference[] wiRefs = cmIntSvc.getCCMLinks(getParms, IExecutionResult.ITEM_TYPE,
				"com.ibm.rqm.execution.linktype.eresultrelatedtodefect",
				"http://open-services.net/ns/cm#affectedByDefect");
		
		WorkItemReference[] testItemRefs = cmIntSvc.getCCMLinks(getParms, IExecutionResult.ITEM_TYPE,
				"com.ibm.rqm.execution.linktype.relatedtestresult",
				"http://galbenia.net/xmlns/prod/jazz/rtc/cm/1.0/relatedTestResult");

		//////////////////////////////////////
		// archive the test result

		IExecutionResultRestService.ParamsArchive postParams = new IExecutionResultRestService.ParamsArchive();			
		postParams.projectArea=uri.getProjectAreaHandle().getItemId().getUuidValue();
		postParams.archive=true;
		postParams.uuid_er=testresult.getItemId().getUuidValue();
		// Archiving happens before any link cleanup. If a later link delete throws, the result
		// stays archived and is not restored here.
		testresultRestSvc.postArchiveER(postParams);


		//////////////////////////////////////
		// delete DM-DefectRel handling

		//if we have DefectRel link
		if(wiRefs.length>0)
		{
			// In a PLE-enabled project area the defect links are left in place, and no audit event
			// is written for them.
			if(isPLEEnabledInProjectArea(uri)) {
				// PLE enabled, don't delete the relationship when we delete the test result.
			}
			else {
				ICmIntegrationRestService.ParamsDeletePlanItemLinks deleteParms = new ICmIntegrationRestService.ParamsDeletePlanItemLinks();
				// The owning artifact is the same test result UUID that was used for the lookup,
				// so only that result's links are removed.
				deleteParms.testArtifactItemId = getParms.testArtifactItemId;

				// get all change requests for this test result
				deleteParms.workItemUris = new String[wiRefs.length];
				for(int i=0;i<wiRefs.length;i++)
				{
					deleteParms.workItemUris[i]=wiRefs[i].getUri();
				}

				try{
					// The link type and OSLC property must match the pair used in the lookup
					// above, or these links would not be matched.
					cmIntSvc.postDeleteCCMLinks(deleteParms,IExecutionResult.ITEM_TYPE,
								"com.ibm.rqm.execution.linktype.eresultrelatedtodefect",
								"http://open-services.net/ns/cm#affectedByDefect");		

				String eventS=
						Messages.getServerString("LifecycleManagerClearedLinks", //$NON-NLS-1$
								new Object[]{"com.ibm.rqm.execution.linktype.eresultrelatedtodefect"});


				// The audit event is recorded only after the link delete returns without error.
				auditSvc.createEvent(testresult, eventS);	
				}
				catch(Exception e){
					getLog().debug("failed to delete change request link");
					getLog().debug("Test result URI: " + uri.toString());
					for(WorkItemReference wiRef : wiRefs)
					{
						getLog().debug("Change Request URI: " + wiRef.getUri());
					}
					// Any failure is logged at debug level with every affected work item URI, then
					// rethrown. This stops the delete before the related-test-result and
					// build/deployment links are handled.
					throw new TeamRepositoryException(e);
				}
			}	
		}
		//////////////////////////////////////
		// delete DM-T relationship handling


		//if we have DM-T link
		if(testItemRefs.length>0)
		{
			// The PLE check runs again here, so the related-test-result links follow the same
			// keep-or-delete rule as the defect links.
			if(isPLEEnabledInProjectArea(uri)) {
				// PLE enabled, don't delete the relationship when we delete the test result.
			}
			else {
				ICmIntegrationRestService.ParamsDeletePlanItemLinks deleteParms = new ICmIntegrationRestService.ParamsDeletePlanItemLinks();
				deleteParms.testArtifactItemId = getParms.testArtifactItemId;

				// get all test items for this test result
				deleteParms.workItemUris = new String[testItemRefs.length];
				for(int i=0;i<testItemRefs.length;i++)
				{
					deleteParms.workItemUris[i]=testItemRefs[i].getUri();
				}

				try
				{
						// Only the URIs gathered in testItemRefs are sent, which keeps this
						// separate from the defect links removed above.
						cmIntSvc.postDeleteCCMLinks(deleteParms,IExecutionResult.ITEM_TYPE,
								"com.ibm.rqm.execution.linktype.relatedtestresult",
								"http://galbenia.net/xmlns/prod/jazz/rtc/cm/1.0/relatedTestResult");		

						String eventS=
								Messages.getServerString("LifecycleManagerClearedLinks", //$NON-NLS-1$
										new Object[]{"com.ibm.rqm.execution.linktype.relatedtestresult"});

						auditSvc.createEvent(testresult, eventS);
				}

					catch(Exception e){

						getLog().debug("failed to delete change request link");
						getLog().debug("Test result URI: " + uri.toString());
						for(WorkItemReference wiRef : testItemRefs)
						{
							getLog().debug("Change Request URI: " + wiRef.getUri());
						}
						// The archive and any defect-link removal have already happened by this
						// point, so a failure here leaves the delete partly done.
						throw new TeamRepositoryException(e);
					}
			}
		}
		//////////////////////////////////////
		// delete executed-on build and deployment links

		deleteLinks("com.ibm.rqm.execution.linktype.executedonbuild", testresult,
				"rqm_qm:executedOnBuild");

		deleteLinks("com.ibm.rqm.execution.linktype.executedondeployment", testresult,
				"rqm_qm:executedOnDeployment");

		// Log time consumed as a perf metric:
		if( PerfLog.isOslcEnabled() )
			PerfLog.log_oslc(getResourceType(), "TestResultLifecycleManager.delete", System.currentTimeMillis() - methodStartTime); //$NON-NLS-1$

	}



	public UUID getCurrentStateId(IOslcServiceUri uri)
			throws OslcLifecycleOperationException, 
			TeamRepositoryException, IllegalArgumentException {

		// Only single-resource URIs have one test result to resolve. Collection or query URIs are
		// rejected before any service lookup.
		if (uri.getRequestType() != IOslcServiceUri.RequestType.RESOURCE) {
			throw new IllegalArgumentException(
					"Request type of provided URI must be RESOURCE"); //$NON-NLS-1$
		}

		IRepositoryItemService repositoryItemService = (IRepositoryItemService)getService(IRepositoryItemService.class);
		IExecutionResult testresult = getTestResult(uri);
		// The state UUID comes from the result's current stored state, so it identifies the
		// version a caller would compare against.
		UUID stateId = com.ibm.rqm.common.service.util.CommonUtils.resolveStateId(testresult, repositoryItemService);

		return stateId;
	}

	@Override
	public IOslcQuerySupport getQuerySupport() throws TeamRepositoryException {

		// The QM service is fetched by its QM-specific interface but used through the generic
		// IOslcService type.
		IOslcService oslcService = (IOslcService)getService(IOslcQmService.class);
		IContributorService contributorService = (IContributorService)getService(IContributorService.class);
		ILinkService linkService = (ILinkService)getService(ILinkService.class);
		IIntegrationService integrationService = (IIntegrationService)getService(IIntegrationService.class);
		IWorkflowService workflowService = (IWorkflowService)getService(IWorkflowService.class);
		ICustomAttributeRestService attrRestSvc = (ICustomAttributeRestService)getService(ICustomAttributeRestService.class);
		IProcessServerService processService = (IProcessServerService)getService(IProcessServerService.class);
		IRepositoryItemService itemSvc = (IRepositoryItemService)getService(IRepositoryItemService.class);

		// Queries start from the execution result query model root, so OSLC query terms map onto
		// execution result fields.
		return new TestResultQuerySupport(BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT,
				oslcService,contributorService,linkService, integrationService, workflowService, attrRestSvc, processService, itemSvc);
	}

}
