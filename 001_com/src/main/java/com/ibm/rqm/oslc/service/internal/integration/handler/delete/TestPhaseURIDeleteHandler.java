/*
 * Deletes a test phase named by an integration URI and returns an HTTP-style status code. The
 * phase is found by its internal id, or else by its external id within the URI's project area. A
 * phase whose iteration no longer exists is deleted outright. A phase whose iteration still exists
 * is deleted, and its iteration archived, only when no test plan uses that iteration, the
 * iteration holds exactly one phase and it has no child iterations; otherwise nothing changes and
 * 405 is returned, and an unknown phase gives 404.
 */
package com.ibm.rqm.oslc.service.internal.integration.handler.delete;

import com.ibm.rqm.common.service.util.RepositoryUtils;
import com.ibm.rqm.integration.common.IIntegrationServiceURI;
import com.ibm.rqm.integration.handler.AbstractDeleteHandler;
import com.ibm.rqm.oslc.Messages;
import com.ibm.rqm.planning.common.ITestPlanHandle;
import com.ibm.rqm.planning.common.service.ITestPlanService;
import com.ibm.rqm.process.common.ITestPhase;
import com.ibm.rqm.process.common.ITestPhaseHandle;
import com.ibm.rqm.process.common.service.ITestPhaseService;
import com.ibm.rqm.process.common.service.rest.ITestPhaseRestService;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IIterationHandle;
import com.ibm.team.process.internal.common.service.IProcessService;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IRepositoryItemService;

/**
 * An implementation of the AbstractDeleteHandler for ITestPhase
 */
public class TestPhaseURIDeleteHandler extends AbstractDeleteHandler {

    @Override
    protected int deleteResource(IIntegrationServiceURI iuri) throws TeamRepositoryException {

        ITestPhaseRestService testPhaseRestService = getService(ITestPhaseRestService.class);
        ITestPhaseService testphaseSvc = getService(ITestPhaseService.class);
        ITestPlanService testplanSvc = getService(ITestPlanService.class);
        IRepositoryItemService itemSvc = getService(IRepositoryItemService.class);
        IProcessService processSvc = getService(IProcessService.class);

        int rc;

        ITestPhase phase = null;
        // An internal id gives a direct lookup; an external id can match several phases in the
        // project area.
        if (iuri.hasInternalId()) {
            phase = testphaseSvc.findTestPhaseById(iuri.getInternalId(), false);
        } else {
            //only the first match is used
            ITestPhase[] testphases = testphaseSvc.findTestPhaseByExternalId(iuri.getProjectAreaHandle(), false,
                    iuri.getId());
            // An empty match list leaves phase null, which yields 404 below.
            if (testphases.length > 0) {
                phase = testphases[0];
            }
        }

        if (phase == null) {
            rc = 404;
        } else {
            IIterationHandle iterHandle = phase.getIteration();
            // A phase without an iteration handle is reported as an exception rather than as a
            // 404.
            if (iterHandle == null) {
                throw new TeamRepositoryException("An iteration was not found for test phase " + iuri, new Throwable());
            }
            // The handle is checked against the repository, so a phase pointing at a removed
            // iteration is deleted here without touching any test plan or archiving anything.
            if (!itemSvc.itemExists(iterHandle)) {
                //if the iteration was already deleted, deletion of phase is allowed
                ITestPhaseRestService.ParamsPostDeleteTestPhase params = new ITestPhaseRestService.ParamsPostDeleteTestPhase();
                params.itemId = phase.getItemId().getUuidValue();
                params.processArea = phase.getProjectArea().getItemId().getUuidValue();
                testPhaseRestService.postDeleteTestPhase(params);
                rc = 200;
            } else {
                // These counts feed the check below: zero plans and exactly one phase on the
                // iteration, which must then be the phase being deleted.
                ITestPlanHandle[] testplanHandles = testplanSvc.findAllTestPlanHandlesByIteration(iterHandle);
                ITestPhaseHandle[] testphaseHandles = testphaseSvc.findAllTestPhaseHandlesByIteration(iterHandle);
                // in case there are more than 1 phase in the interation the operation will fail
                IIteration iteration = (IIteration) RepositoryUtils.fetchItem(itemSvc, iterHandle,
                        IRepositoryItemService.COMPLETE);

                // No Test Plan associated to the iteration
                // There is one test phase associated to the iteration --> will be deleted
                // Iteration has no children

                if ((testplanHandles.length == 0) && (testphaseHandles.length == 1)
                        && (iteration.getChildren().length == 0)) {
                    //create the parameters for the REST service call
                    ITestPhaseRestService.ParamsPostDeleteTestPhase params = new ITestPhaseRestService.ParamsPostDeleteTestPhase();
                    params.itemId = phase.getItemId().getUuidValue();
                    params.processArea = phase.getProjectArea().getItemId().getUuidValue();
                    // The phase's target test plan is touched before the delete call; this is the
                    // only branch that does so.
                    testplanSvc.touch(phase.getTargetTestPlan());
                    //call the restservice.postDeleteTestPhase
                    testPhaseRestService.postDeleteTestPhase(params);
                    //archive the iteration instead of deleting it
                    processSvc.archiveProcessItem(iteration);
                    rc = 200;
                } else {
                    //delete is not allowed
                    getLog().info(
                            Messages.getClientString("TestPhaseURIDeleteHandler.DELETE_NOT_ALLOWED", new Object[] { iuri })); //$NON-NLS-1$ 
                    rc = 405;
                }
            }
        }
        // rc is set on every path that returns normally: 404, 200 or 405.
        return rc;
    }

    @Override
    public IItemType getItemType() {
        return ITestPhase.ITEM_TYPE;
    }

}
