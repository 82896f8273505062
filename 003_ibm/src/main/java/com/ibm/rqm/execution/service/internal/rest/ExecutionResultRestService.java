package com.ibm.rqm.execution.service.internal.rest;
import com.ibm.rqm.common.service.util.LogUtils;
import com.ibm.rqm.common.service.util.ProcessUtil;
import com.ibm.rqm.execution.common.IExecutionResult;
import com.ibm.rqm.execution.common.IExecutionResultHandle;
import com.ibm.rqm.execution.common.IToolAdapter;
import com.ibm.rqm.execution.common.links.LinkEndpoints;
import com.ibm.rqm.execution.common.service.rest.IExecutionResultRestService;
import com.ibm.rqm.execution.common.service.rest.IToolAdapterRegistrationRestService;
import com.ibm.rqm.planning.common.service.ITestArtifactCommon;
import com.ibm.rqm.planning.service.internal.rest.TestArtifactCountRestCommon;
import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.IURIReference;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.links.internal.links.Reference;
import com.ibm.team.links.service.ILinkServiceLibrary;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;

/*
 * Execution result REST operations: looking up results for a machine,
 * relinking host links after a host change, and fetching results by id,
 * external id, owner, name, state or time range.
 */
public class ExecutionResultRestService extends TestArtifactCountRestCommon implements IExecutionResultRestService {

    /**
     * Distinguishes lookup by item id from lookup by state id.
     */
    private enum ItemIdType {
        itemId,
        stateId
    }

    /**
     * A mutable public static flag, shared by every instance of this service.
     */
    public static boolean IS_ACTUALSTEPRESULT_MUST = false;
    private static final String RTC_DEFECT_VIEW_TYPE = "rtcdefectView";
    private static final String EXEC_RESULT_FETCH_ALL_ERROR = "EXEC_RESULT_FETCH_ALL_ERROR";
    private static final String CURRENT = "Current";
    private static final String NOTCURRENT = "NotCurrent";

    /**
     * Returns an empty array, never null, when no adapter external id is given or no adapter
     * matches it. When several adapters match, only the first one's machine is used.
     */
    private IExecutionResultHandle[] getExecutionResultHandlesForMachine(ParamsGetExecResult params) throws TeamRepositoryException {
        if (params.adapterExternalId != null) {

            IToolAdapterRegistrationRestService.ParamsGetAdapterRegistry pGetA = new IToolAdapterRegistrationRestService.ParamsGetAdapterRegistry();
            pGetA.externalId = params.adapterExternalId;
            pGetA.projectAreaItemId = params.projectArea;
            IToolAdapterRegistrationRestService tS = (IToolAdapterRegistrationRestService) getService(IToolAdapterRegistrationRestService.class);

            IToolAdapter[] adapterList = tS.getAdapters(pGetA);
            // An empty adapter list means the external id is unknown in this project area.
            IToolAdapter adapter = (adapterList.length > 0) ? adapterList[0] : null;

            if (adapter == null) {
                return new IExecutionResultHandle[0];
            }
            IProjectAreaHandle projectArea = ProcessUtil.getProjectAreaHandle(getItemService(), params);

            return getExecutionResultService().findAllExecutionResultHandlesByMachine(adapter.getMachine(),
                    params.includeArchived, projectArea);
        }
        return new IExecutionResultHandle[0];
    }

    @Override
    public void postLinkHostChange(ParamsPostResultLinkHostChange params) throws TeamRepositoryException {
        try {
            ParamsGetExecResult getParams = new ParamsGetExecResult();
            getParams.adapterExternalId = params.adapterExternalId;
            getParams.projectArea = params.projectArea;

            IExecutionResultHandle[] validResults = getExecutionResultHandlesForMachine(getParams);

            if (validResults != null && validResults.length > 0) {
                ILinkService linkService = (ILinkService) getService(ILinkService.class);
                ILinkServiceLibrary linkServiceLibrary = (ILinkServiceLibrary) linkService
                        .getServiceLibrary(ILinkServiceLibrary.class);

                ArrayList<IExecutionResultHandle> lockedOrStaleItems = new ArrayList<IExecutionResultHandle>();

                for (IExecutionResultHandle validResult : validResults) {
                    // A repository failure on one result is counted and skipped so the remaining
                    // results are still relinked; only other exceptions abort the whole operation.
                    try {
                        Collection<ILink> linkContributions = getExecutionResultService().findLinks(validResult,
                                LinkEndpoints.ER_LINK_CONTRIBUTION.getLinkType(), ITestArtifactCommon.EndpointType.TARGET);
                        for (ILink link : linkContributions) {
                            if (link.getSourceRef() instanceof IURIReference) {
                                IURIReference sourceRef = (IURIReference) link.getSourceRef();
                                if (sourceRef.getComment() != null && sourceRef.getURI() != null) {
                                    // Only contributions whose source comment equals targetLinkId
                                    // are rewritten; the comment acts as the key identifying which
                                    // adapter's links move.
                                    if (sourceRef.getComment().compareTo(params.targetLinkId) == 0) {
                                        // swap out the host port
                                        String path = sourceRef.getURI().toString();
                                        path = path.substring(path.indexOf("//") + 2);
                                        path = path.substring(path.indexOf('/'));
                                        String newURIString = params.newProtHostPort + path;
                                        URI newURI = new URI(newURIString);

                                        IURIReference source = IReferenceFactory.INSTANCE
                                                .createReferenceFromURI(newURI, params.targetLinkId);
                                        IItemReference target = IReferenceFactory.INSTANCE
                                                .createReferenceToItem(validResult);

                                        ((Reference) source).setComment(sourceRef.getComment());
                                        if (link.getTargetRef().getComment() != null) {
                                            ((Reference) target).setComment(link.getTargetRef().getComment());
                                        }
                                        // The link is deleted and recreated rather than edited, so
                                        // the new source reference can carry the new host while
                                        // keeping the original comments on both ends.
                                        linkServiceLibrary.deleteLink(link);
                                        ILink newLink = linkServiceLibrary.createLink(
                                                "com.ibm.rqm.execution.linktype.linkContributionToExecutionResult", //$NON-NLS-1$
                                                source, target);
                                        linkService.saveAuditableLinkInTxn(newLink);
                                    }
                                }
                            }
                        }
                    } catch (TeamRepositoryException e) {
                        /* skip stale and locked items, counting them for the warning below */
                        lockedOrStaleItems.add(validResult);
                    }
                }

                // The warning reports only the number of skipped results, not which ones.
                if (lockedOrStaleItems.size() > 0) {
                    LogUtils.warning("com.ibm.rqm.execution.service", //$NON-NLS-1$
                            "EXEC_RESULT_REST_SERVICE_ERROR_UPDATING_HOST_LINKS", //$NON-NLS-1$
                            new Object[] { Integer.valueOf(lockedOrStaleItems.size()).toString() });
                }

            }
        } catch (Throwable e) {
            LogUtils.error("com.ibm.rqm.execution.service", e, "EXEC_RESULT_REST_SVC_ERROR1", //$NON-NLS-1$
                    new Object[] { e.getMessage() });
            throw new TeamRepositoryException(e);
        }
    }

    /**
     * Lookup keys are tried in a fixed priority: item id, numeric id, external id, owner, name,
     * state, then time range. The first one set wins and the rest are ignored.
     */
    @Override
    public IExecutionResult[] getExecutionResult(ParamsGetExecResult params) throws TeamRepositoryException {
        IProjectAreaHandle projectArea = ProcessUtil.getProjectAreaHandle(getItemService(), params);

        // An item id fetch returns the item at the given state, if one is given, and does not
        // apply includeArchived or the project area filter.
        if (params.resultItemId != null) {
            IExecutionResultHandle resultHande = (IExecutionResultHandle) getItemHandle(IExecutionResult.ITEM_TYPE,
                    params.resultItemId, params.resultStateId);
            return new IExecutionResult[] { (IExecutionResult) ((IRepositoryItemService) getService(IRepositoryItemService.class))
                    .fetchItem(resultHande, null) };
        }

        // An id of 0 counts as not set, so 0 can never be looked up as a real id.
        if (params.id != 0) {
            IExecutionResult result = getExecutionResultService().findExecutionResultWithId(params.id,
                    params.includeArchived, projectArea);
            // Single-item lookups return an empty array rather than null when nothing matches.
            if (result == null) {
                return new IExecutionResult[0];
            } else {
                return new IExecutionResult[] { result };
            }
        } else if (params.externalId != null) {
            IExecutionResult result = getExecutionResultService().findExecutionResultWithExternalId(
                    params.externalId, params.includeArchived, params.includeCloneForSnapshot, projectArea);
            if (result == null) {
                return new IExecutionResult[0];
            } else {
                return new IExecutionResult[] { result };
            }
        } else if (params.owner != null) {
            IContributorHandle owner = null;

            owner = ((IContributorService) getService(IContributorService.class)).fetchContributorByUserId(params.owner);

            return getExecutionResultService().findAllExecutionResultsByOwner(owner, params.includeArchived,
                    projectArea);
        } else if (params.name != null) {
            return getExecutionResultService().findAllExecutionResultsByName(params.name, params.includeArchived,
                    projectArea);
        } else if (params.state != null) {
            return getExecutionResultService().findAllExecutionResultsByState(params.state, params.includeArchived,
                    projectArea);
        } else if (params.startTime != 0l || params.endTime != 0l) {
            return getExecutionResultService().findAllExecutionResultsByTime(params.startTime, params.endTime,
                    params.includeArchived, projectArea);
        }

        // With no criterion set, fetching every result is refused: the error is logged with the
        // project area name and user, then the call fails with an IllegalArgumentException.
        IProjectArea pa = (IProjectArea) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(projectArea, null);
        String projectAreaName = pa.getName();
        String userid = getAuthenticatedUserId();
        LogUtils.error("com.ibm.rqm.execution.service", EXEC_RESULT_FETCH_ALL_ERROR, //$NON-NLS-1$
                new Object[] { projectAreaName, userid });
        throw new IllegalArgumentException(
                LogUtils.getMessage("com.ibm.rqm.execution.service", EXEC_RESULT_FETCH_ALL_ERROR, //$NON-NLS-1$
                        new Object[] { projectAreaName, userid }));

    }

}
