package com.ibm.rqm.oslc.suite;

import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.execution.common.IExecutionResultGroup;
import com.ibm.rqm.execution.common.model.query.BaseExecutionResultGroupQueryModel;
import com.ibm.rqm.execution.common.service.rest.IExecutionResultGroupRestService;
import com.ibm.rqm.integration.service.IIntegrationService;
import com.ibm.rqm.integration.service.PerfLog;
import com.ibm.rqm.oslc.common.IOslcQmService;
import com.ibm.rqm.oslc.common.IOslcQuerySupport;
import com.ibm.rqm.oslc.common.IOslcService;
import com.ibm.rqm.oslc.common.IOslcServiceUri;
import com.ibm.rqm.oslc.common.OslcLifecycleOperationException;
import com.ibm.rqm.planning.common.service.IWorkflowService;
import com.ibm.rqm.planning.common.service.rest.ICustomAttributeRestService;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.service.IRepositoryItemService;

public class TestSuiteResultLifecycleManager extends TestResultAbstractLifecycleManager
{

    @Override
    public void delete(IOslcServiceUri uriInfo)
            throws OslcLifecycleOperationException, TeamRepositoryException
    {
        IExecutionResultGroupRestService ergRestService = ( (IExecutionResultGroupRestService) this
                .getService(IExecutionResultGroupRestService.class) );

        // Start time for the perf log; it is taken before the lookup, so the logged duration
        // covers both the fetch and the archive call.
        long tSetversionStart = System.currentTimeMillis();

        IExecutionResultGroup erg = getTestSuiteResult(uriInfo);

        // Archive the test suite result.

        IExecutionResultGroupRestService.ParamsArchiveERG params = new IExecutionResultGroupRestService.ParamsArchiveERG();

        params.archive = true;
        params.uuid_erg = erg.getItemId().getUuidValue();
        params.projectArea = uriInfo.getProjectAreaHandle().getItemId().getUuidValue();
        // The state id is sent with the archive request, tying the archive to the state the result
        // was read in rather than whatever state it holds when the request is handled.
        params.stateId = erg.getStateId().getUuidValue();

        ergRestService.postArchiveERG(params);

        // Timing is logged only when OSLC perf logging is on, and only after the archive call
        // returns; a thrown exception skips the log entry.
        if( PerfLog.isOslcEnabled() )
        {
        	PerfLog.log_oslc(this.getResourceType(), "TestSuiteResultLifecycleManager.delete", System.currentTimeMillis() - tSetversionStart); //$NON-NLS-1$
        }
    }

    @Override
    public UUID getCurrentStateId(IOslcServiceUri uriInfo)
            throws OslcLifecycleOperationException, TeamRepositoryException,
            IllegalArgumentException
    {
        // The state id belongs to one resource, so a URI for any other request type, such as a
        // query or collection, is rejected before any lookup is done.
        if( uriInfo.getRequestType() != IOslcServiceUri.RequestType.RESOURCE )
        {
            throw new IllegalArgumentException(
                    "Request type of provided URI must be RESOURCE"); //$NON-NLS-1$
        }

        IRepositoryItemService repositoryItemService = ( (IRepositoryItemService) this
                .getService(IRepositoryItemService.class) );

        IExecutionResultGroup suiteresult = getTestSuiteResult(uriInfo);

        UUID stateId = CommonUtils.resolveStateId(suiteresult,
                repositoryItemService);

        return stateId;
    }

    @Override
    public IOslcQuerySupport getQuerySupport() throws TeamRepositoryException
    {
        // The OSLC service is looked up under the QM interface key and used through the general
        // OSLC interface.
        IOslcService oslcService = (IOslcService) this.getService(IOslcQmService.class);

        IContributorService contributorService = (IContributorService) this.getService(IContributorService.class);

        ILinkService linkService = (ILinkService) this.getService(ILinkService.class);

        IIntegrationService integrationService = (IIntegrationService) this.getService(IIntegrationService.class);

        IWorkflowService workflowService = (IWorkflowService) this.getService(IWorkflowService.class);

        IProcessServerService processService = (IProcessServerService) this.getService(IProcessServerService.class);

        ICustomAttributeRestService attrRestSvc = (ICustomAttributeRestService) this.getService(ICustomAttributeRestService.class);

        IRepositoryItemService itemSvc = (IRepositoryItemService) this.getService(IRepositoryItemService.class);

        // Queries start from the root of the execution result group query model.
        return new TestSuiteResultQuerySupport(
                BaseExecutionResultGroupQueryModel.ExecutionResultGroupQueryModel.ROOT, oslcService,
                contributorService, linkService, integrationService,
                workflowService, processService, attrRestSvc, itemSvc);
    }

}
