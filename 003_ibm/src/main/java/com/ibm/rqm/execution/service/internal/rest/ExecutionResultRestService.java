/*
 * Serves the REST operations on test execution results. Reads pick one selector (item id, numeric
 * id, external id, owner, name, state or time window) and return arrays. Writes go through
 * postExecutionResult, which fixes the name, workflow state and action, then saves through
 * doPostExecutionResult and modifyER. That save runs either directly or inside process advice, and
 * sometimes in one transaction with an approval batch. modifyER edits a working copy, saves
 * changed step results, recomputes points and state, saves the result and leaves follow-up flags
 * in a ParamsPostReturn, which postUpdate then acts on. Other methods apply single steps, archive,
 * lock, pause, resume and cancel, build full, minimal and summary DTOs, and turn paging parameters
 * into query predicates.
 */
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
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.execution.common.ITestcaseExecutionRecord;
import com.ibm.rqm.execution.service.ExecutionRestServiceUtil;
import com.ibm.rqm.history.common.service.IAuditEventService;
import com.ibm.rqm.integration.service.Util;
import com.ibm.rqm.planning.common.IExecutionScript;
import com.ibm.rqm.planning.common.IRemoteExecutionScript;
import com.ibm.rqm.planning.common.IVersionedExecutionScriptHandle;
import com.ibm.rqm.planning.common.service.IExecutionScriptService;
import com.ibm.rqm.planning.common.service.IWorkflowService;
import com.ibm.rqm.planning.common.service.SaveOperationParameters;
import com.ibm.rqm.planning.common.service.rest.RestUtils;
import com.ibm.rqm.planning.common.web.workflow.dto.StateInfo;
import com.ibm.rqm.planning.service.internal.TestArtifactCommon;
import com.ibm.rqm.planning.service.internal.utils.ApprovalTrackingsInfo;
import com.ibm.rqm.process.common.service.rest.IApprovalRestService;
import com.ibm.rqm.process.factory.ProcessAreas;
import com.ibm.rqm.process.repo.ProcessAreaRepository;
import com.ibm.team.process.common.IBehaviorConfiguration;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.common.advice.TeamOperationCanceledException;
import com.ibm.team.process.internal.common.ProcessPackage;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.service.IConfigurationAwareRepositoryItemService;
import com.ibm.team.repository.service.ITransactionRunnable;
import java.util.List;
import org.eclipse.core.runtime.IProgressMonitor;
import com.ibm.rational.test.lm.common.model.ChannelHandle;
import com.ibm.rational.test.lm.common.model.LabResourceHandle;
import com.ibm.rational.test.lm.common.util.ModeledItemTypes;
import com.ibm.rqm.buildintegration.common.IBuildDefinition;
import com.ibm.rqm.buildintegration.common.IBuildRecord;
import com.ibm.rqm.buildintegration.common.IBuildRecordHandle;
import com.ibm.rqm.buildintegration.common.service.IBuildDefinitionService;
import com.ibm.rqm.buildintegration.common.service.IBuildRecordService;
import com.ibm.rqm.buildintegration.common.service.rest.IBuildIntegrationRestService;
import com.ibm.rqm.common.service.IInternalOslcService;
import com.ibm.rqm.common.service.util.JSONUtil;
import com.ibm.rqm.common.service.util.TransactionUtils;
import com.ibm.rqm.datapool.common.IDatapool;
import com.ibm.rqm.datapool.common.IDatapoolHandle;
import com.ibm.rqm.execution.common.IExecutionElementResult;
import com.ibm.rqm.execution.common.IExecutionElementResultHandle;
import com.ibm.rqm.execution.common.IExecutionRequest;
import com.ibm.rqm.execution.common.IExecutionResultState;
import com.ibm.rqm.execution.common.IExecutionResultStateHandle;
import com.ibm.rqm.execution.common.ITestcaseExecutionRecordHandle;
import com.ibm.rqm.execution.common.model.ExecutionPackage;
import com.ibm.rqm.execution.common.model.KeywordStepType;
import com.ibm.rqm.execution.common.service.IAdapterRequestService;
import com.ibm.rqm.execution.common.service.IExecutionResultService;
import com.ibm.rqm.execution.common.service.IExecutionResultStateService;
import com.ibm.rqm.execution.common.service.IExecutionResultStateService.DefaultExecutionState;
import com.ibm.rqm.history.common.service.ITrsEventService;
import com.ibm.rqm.planning.common.IManualExecutionScript;
import com.ibm.rqm.planning.common.IPropertyEntry;
import com.ibm.rqm.planning.common.ITestCase;
import com.ibm.rqm.planning.common.ITestPlan;
import com.ibm.rqm.planning.common.IVariableValue;
import com.ibm.rqm.planning.common.IVersionedExecutionScript;
import com.ibm.rqm.planning.common.IVersionedTestCase;
import com.ibm.rqm.planning.common.IVersionedTestCaseHandle;
import com.ibm.rqm.planning.common.IVersionedTestPlan;
import com.ibm.rqm.planning.common.IVersionedTestPlanHandle;
import com.ibm.rqm.planning.common.service.IColumnMappingService;
import com.ibm.rqm.planning.common.service.IColumnMappingService.ArtifactType;
import com.ibm.rqm.planning.common.service.rest.ICustomAttributeValueRestService;
import com.ibm.rqm.planning.service.internal.utils.ApprovalESignatureRecordsInfo;
import com.ibm.rqm.planning.service.internal.utils.PlanningRestUtil;
import com.ibm.rqm.planning.service.utils.ArtifactExternalIdConstraint;
import com.ibm.rqm.planning.service.utils.ExecutionVariableUtil;
import com.ibm.rqm.process.deployment.IPermissionService;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.service.ITransactionService;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionElementResultDTO;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionResultDTO;
import com.ibm.rqm.planning.common.ICustomAttribute;
import com.ibm.rqm.planning.common.ICustomAttributeHandle;
import com.ibm.rqm.planning.common.ICustomAttributeValue;
import com.ibm.rqm.planning.common.ICustomAttributeValueHandle;
import com.ibm.team.links.common.IReference;
import java.util.Collections;
import java.util.Set;
import com.ibm.rqm.execution.common.service.rest.IAdapterRequestRestService;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionResultSummaryDTO;
import com.ibm.rqm.execution.common.web.rest.dto.RestFactory;
import com.ibm.team.repository.common.IItem;
import java.util.TreeSet;
import com.ibm.rqm.common.service.util.IRQMLinkIndexService;
import com.ibm.rqm.common.service.util.LinkIndexUtil;
import com.ibm.rqm.execution.common.IVariableName;
import com.ibm.rqm.execution.common.IVariableNameHandle;
import com.ibm.rqm.planning.common.web.rest.dto.TestArtifactWorkItemDTO;
import com.ibm.rqm.service.util.URLUtil;
import com.ibm.team.links.common.service.ILinkIndexService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.workitem.common.internal.web.rest.dto.WorkItemDTO;
import com.ibm.rational.test.lm.common.model.AssetConfigurationHandle;
import com.ibm.rational.test.lm.common.model.LabResource;
import com.ibm.rational.test.lm.common.model.LmPackage;
import com.ibm.rational.test.lm.common.rest.dto.ChannelDTO;
import com.ibm.rqm.common.service.ISnapshotMapService;
import com.ibm.rqm.common.service.util.ContributorDTOManager;
import com.ibm.rqm.configuration.IQualityManagerConfigurationExecutionService;
import com.ibm.rqm.execution.common.IExecutionTaskResultHandle;
import com.ibm.rqm.execution.common.service.rest.IExecutionResultStateRestService;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionResultStateDTO;
import com.ibm.rqm.execution.common.web.rest.dto.HistoricalArtifactDTO;
import com.ibm.rqm.execution.common.web.rest.dto.MinimalResultDTO;
import com.ibm.rqm.integration.service.IIntegrationService;
import com.ibm.rqm.planning.common.ICategoryHandle;
import com.ibm.rqm.planning.common.service.rest.ICategoryRestService;
import com.ibm.rqm.planning.common.service.rest.ITestCaseRestService;
import com.ibm.rqm.planning.common.web.rest.dto.CategoryDTO;
import com.ibm.rqm.planning.common.web.rest.dto.SectionDTO;
import com.ibm.rqm.planning.common.web.rest.dto.TestCaseDTO;
import com.ibm.rqm.planning.common.web.rest.dto.VariableMapEntryDTO;
import com.ibm.rqm.process.common.ITestPhase;
import com.ibm.rqm.process.common.ITestPhaseHandle;
import com.ibm.rqm.process.service.util.TestPhaseUtil;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContributor;
import com.ibm.rational.test.lm.catalog.common.ISavedChannelRestService;
import com.ibm.rqm.buildintegration.common.model.BuildintegrationPackage;
import com.ibm.rqm.buildintegration.common.web.rest.dto.BuildRecordDTO;
import com.ibm.rqm.execution.service.util.ExecutionResultUtil;
import com.ibm.rqm.planning.common.IManualExecutionScriptHandle;
import com.ibm.rqm.planning.common.service.IManualExecutionScriptService;
import com.ibm.rqm.planning.common.service.rest.IManualExecutionScriptRestService;
import com.ibm.rqm.planning.common.web.editor.dto.ArtifactAttribute;
import com.ibm.rqm.planning.common.web.rest.dto.ExecutionScriptType;
import com.ibm.rqm.planning.common.web.rest.dto.SnapshotInfo;
import com.ibm.rqm.template.common.ITemplate;
import com.ibm.rqm.template.common.service.ITemplateSectionRestService;
import com.ibm.rqm.execution.common.service.ITestcaseExecutionRecordService;
import com.ibm.rqm.planning.common.web.rest.dto.SimpleExtensionType;
import com.ibm.rqm.planning.common.web.rest.dto.TestArtifactLinkTypeDTO;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionPropertyDTO;
import com.ibm.rqm.planning.common.ICustomAttributeItem;
import com.ibm.rqm.planning.common.web.rest.dto.CustomAttributeValueDTO;
import com.ibm.rqm.planning.common.web.rest.dto.TestArtifactLinkDTO;
import com.ibm.rqm.planning.service.internal.rest.IAttachmentRestService;
import com.ibm.rqm.requirement.common.ICalmRequirement;
import com.ibm.team.links.common.registry.ILinkTypeRegistry;
import com.ibm.team.repository.common.service.IQueryService;
import java.util.HashSet;
import com.ibm.rqm.planning.common.IAttachment;
import com.ibm.rqm.planning.common.IAttachmentHandle;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.rqm.execution.common.service.rest.ITestcaseExecutionRecordRestService;
import com.ibm.rqm.integration.common.LockException;
import com.ibm.rqm.planning.common.IVersionableItem;
import com.ibm.rqm.planning.service.internal.utils.AutoLockUtil;
import com.ibm.rqm.planning.service.internal.utils.ProcessWorkflowUtil;
import com.ibm.rqm.service.util.StringUtils;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.vvc.model.IComponentHandle;
import com.ibm.team.repository.service.vvc.model.IConfiguration;
import com.ibm.team.repository.service.vvc.model.IConfigurationHandle;
import java.util.ListIterator;
import com.ibm.rqm.common.service.ICountSearchService;
import com.ibm.rqm.common.service.IPagedSearchService;
import com.ibm.rqm.common.service.rest.IPagedSearchRestService;
import com.ibm.rqm.planning.common.service.rest.ParamsCustomAttributes;
import com.ibm.rqm.planning.service.internal.rest.TestArtifactRestCommon;
import com.ibm.team.repository.common.IManagedItem;
import com.ibm.team.repository.common.query.IQuery;
import com.ibm.team.repository.common.query.ast.IPredicate;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import com.ibm.rqm.execution.common.ITestCaseLogsModifiedEventHandler;
import com.ibm.rqm.execution.service.internal.TestCaseLogsModifiedRegistry;
import com.ibm.rqm.planning.common.model.impl.PropertyEntryImpl;
import com.ibm.rqm.process.repo.TeamAreaRepository;
import com.ibm.rqm.common.service.rest.ICountSearchRestService;
import com.ibm.rqm.common.service.rest.IOptionRestService;
import com.ibm.rqm.execution.common.IExecutionRequestHandle;
import com.ibm.rqm.execution.common.IExecutionTaskResult;
import com.ibm.rqm.execution.common.IInstruction;
import com.ibm.rqm.execution.common.IToolAdapterHandle;
import com.ibm.rqm.execution.common.model.InstructionType;
import com.ibm.rqm.execution.common.model.query.BaseExecutionResultQueryModel;
import com.ibm.rqm.process.repo.ProjectAreaRepository;
import com.ibm.team.process.common.IDevelopmentLineHandle;
import com.ibm.team.process.internal.common.rest.IterationDTO;
import com.ibm.team.process.internal.common.service.IProcessRestService;
import com.ibm.team.process.internal.service.web.IProcessWebUIService;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.ast.IField;
import java.util.concurrent.Callable;

/*
 * Execution result REST operations: looking up results for a machine,
 * relinking host links after a host change, and fetching results by id,
 * external id, owner, name, state or time range.
 */
public class ExecutionResultRestService extends TestArtifactCountRestCommon implements IExecutionResultRestService {

    /**
     * Selects which UUID getResult takes from a stale-data message. The constant's name is spliced
     * into the regular expression exactly as written, so renaming a constant changes the text that
     * is matched, and parseItemId or parseStateId would then return null.
     */
    private enum ItemIdType {
        itemId,
        stateId
    }

    /**
     * Static and mutable, so one value is shared by every instance and request. When true,
     * non-keyword steps of results whose script is not remote must carry a non-empty actual result
     * before a verdict is accepted, and the apply-to-many-steps path is refused outright.
     * modifyER, doApplyStep, fromJSONObject and makeSureNoNotRunStepsLeft all read it at call
     * time.
     */
    public static boolean IS_ACTUALSTEPRESULT_MUST = false;
    /**
     * Property type that marks a step property as standing for a defect link. Properties of this
     * type are turned into or matched against defect links rather than being stored as plain
     * key/value entries.
     */
    private static final String RTC_DEFECT_VIEW_TYPE = "rtcdefectView";
    /**
     * Message key that getExecutionResult uses both for the error log and for the
     * IllegalArgumentException text when a request carries no selector at all.
     */
    private static final String EXEC_RESULT_FETCH_ALL_ERROR = "EXEC_RESULT_FETCH_ALL_ERROR";
    /**
     * Labels written into the current-result flag of summary DTOs; a result is "Current" when its
     * execution record points at it.
     */
    private static final String CURRENT = "Current";
    private static final String NOTCURRENT = "NotCurrent";

    /**
     * Finds the results run on the machine of one tool adapter. The adapter is looked up by
     * external id within the given project area and only the first match is used; its machine then
     * drives the result search. An empty array, never null, comes back when no external id is
     * given or no adapter matches, so callers can test the length alone.
     */
    private IExecutionResultHandle[] getExecutionResultHandlesForMachine(ParamsGetExecResult params) throws TeamRepositoryException {
        if (params.adapterExternalId != null) {

            // The adapter query carries only the external id and the project area; every other
            // filter of the registration service stays at its default.
            IToolAdapterRegistrationRestService.ParamsGetAdapterRegistry pGetA = new IToolAdapterRegistrationRestService.ParamsGetAdapterRegistry();
            pGetA.externalId = params.adapterExternalId;
            pGetA.projectAreaItemId = params.projectArea;
            IToolAdapterRegistrationRestService tS = (IToolAdapterRegistrationRestService) getService(IToolAdapterRegistrationRestService.class);

            IToolAdapter[] adapterList = tS.getAdapters(pGetA);
            // When several adapters share one external id, the first element of the returned array
            // is taken and the rest are ignored; an empty array yields a null adapter.
            IToolAdapter adapter = (adapterList.length > 0) ? adapterList[0] : null;

            if (adapter == null) {
                return new IExecutionResultHandle[0];
            }
            // The project area is resolved only after an adapter was found, so an unknown adapter
            // returns at once without this lookup.
            IProjectAreaHandle projectArea = ProcessUtil.getProjectAreaHandle(getItemService(), params);

            // includeArchived is passed through, so archived results on the machine are included
            // only when the caller asked for them.
            return getExecutionResultService().findAllExecutionResultHandlesByMachine(adapter.getMachine(),
                    params.includeArchived, projectArea);
        }
        return new IExecutionResultHandle[0];
    }

    /**
     * Rewrites the host part of contribution links that point at results run on an adapter's
     * machine. For each such result it reads the contribution links that target it; a link whose
     * URI source carries a comment equal to targetLinkId gets a new source made of newProtHostPort
     * plus the old path. The old link is deleted and a new one is saved. Repository errors for one
     * result are counted and reported as a single warning, while any other failure is logged and
     * rethrown as TeamRepositoryException.
     */
    @Override
    public void postLinkHostChange(ParamsPostResultLinkHostChange params) throws TeamRepositoryException {
        try {
            // Reuses the machine lookup with only the adapter id and project area set, so
            // includeArchived keeps its default in that query.
            ParamsGetExecResult getParams = new ParamsGetExecResult();
            getParams.adapterExternalId = params.adapterExternalId;
            getParams.projectArea = params.projectArea;

            IExecutionResultHandle[] validResults = getExecutionResultHandlesForMachine(getParams);

            // A null or empty list of results means no adapter or no results, and the method
            // returns without touching any link.
            if (validResults != null && validResults.length > 0) {
                ILinkService linkService = (ILinkService) getService(ILinkService.class);
                ILinkServiceLibrary linkServiceLibrary = (ILinkServiceLibrary) linkService
                        .getServiceLibrary(ILinkServiceLibrary.class);

                // Results whose links could not be updated; the loop goes on with the remaining
                // results, and only the count of these is reported.
                ArrayList<IExecutionResultHandle> lockedOrStaleItems = new ArrayList<IExecutionResultHandle>();

                for (IExecutionResultHandle validResult : validResults) {
                    try {
                        // Contribution links point from an external URI to the result, so the
                        // result sits at the TARGET end of the link.
                        Collection<ILink> linkContributions = getExecutionResultService().findLinks(validResult,
                                LinkEndpoints.ER_LINK_CONTRIBUTION.getLinkType(), ITestArtifactCommon.EndpointType.TARGET);
                        for (ILink link : linkContributions) {
                            // Only URI sources can carry a host; links whose source is an item
                            // reference are left as they are.
                            if (link.getSourceRef() instanceof IURIReference) {
                                IURIReference sourceRef = (IURIReference) link.getSourceRef();
                                // A link is rewritten only when both the comment and the URI are
                                // present and the comment equals targetLinkId; compareTo returning
                                // 0 is plain string equality.
                                if (sourceRef.getComment() != null && sourceRef.getURI() != null) {
                                    if (sourceRef.getComment().compareTo(params.targetLinkId) == 0) {
                                        // swap out the host port
                                        String path = sourceRef.getURI().toString();
                                        path = path.substring(path.indexOf("//") + 2);
                                        // A URI with no slash after the authority makes indexOf
                                        // return -1, and substring then throws, which the outer
                                        // Throwable handler turns into a failure of the whole
                                        // call.
                                        path = path.substring(path.indexOf('/'));
                                        String newURIString = params.newProtHostPort + path;
                                        // new URI throws URISyntaxException on a malformed prefix;
                                        // that is not a TeamRepositoryException, so it also
                                        // reaches the outer handler and aborts the whole call
                                        // rather than only this result.
                                        URI newURI = new URI(newURIString);

                                        // The new source gets targetLinkId as its name. The
                                        // following line copies the old comment, which equals
                                        // targetLinkId here because the link only reaches this
                                        // point when the two match.
                                        IURIReference source = IReferenceFactory.INSTANCE
                                                .createReferenceFromURI(newURI, params.targetLinkId);
                                        // The target is rebuilt as a fresh reference to the same
                                        // result, so the new link joins the same result that the
                                        // old one did.
                                        IItemReference target = IReferenceFactory.INSTANCE
                                                .createReferenceToItem(validResult);

                                        ((Reference) source).setComment(sourceRef.getComment());
                                        // The target comment is carried over only when the old
                                        // link had one; otherwise the new target keeps the factory
                                        // default.
                                        if (link.getTargetRef().getComment() != null) {
                                            ((Reference) target).setComment(link.getTargetRef().getComment());
                                        }
                                        // Links are replaced rather than edited: the old link is
                                        // deleted first, then a link of the contribution type is
                                        // created from the rewritten source and saved through the
                                        // auditable save.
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

                // One warning carries the number of skipped results as a string argument; the
                // skipped results themselves are not named.
                if (lockedOrStaleItems.size() > 0) {
                    LogUtils.warning("com.ibm.rqm.execution.service", //$NON-NLS-1$
                            "EXEC_RESULT_REST_SERVICE_ERROR_UPDATING_HOST_LINKS", //$NON-NLS-1$
                            new Object[] { Integer.valueOf(lockedOrStaleItems.size()).toString() });
                }

            }
        } catch (Throwable e) {
            // Every failure, runtime errors included, is logged with its message and rethrown
            // wrapped in TeamRepositoryException, so callers see one exception type.
            LogUtils.error("com.ibm.rqm.execution.service", e, "EXEC_RESULT_REST_SVC_ERROR1", //$NON-NLS-1$
                    new Object[] { e.getMessage() });
            throw new TeamRepositoryException(e);
        }
    }

    /**
     * Picks exactly one lookup, in priority order: resultItemId with an optional state id, numeric
     * id, external id, owner user id, name, state, and finally a start/end time window. The first
     * selector that is set wins and later ones are ignored. Single-item lookups return an array of
     * zero or one element. With no selector at all it logs and throws IllegalArgumentException
     * instead of returning every result of the project.
     */
    @Override
    public IExecutionResult[] getExecutionResult(ParamsGetExecResult params) throws TeamRepositoryException {
        // Resolved before any branch runs; the item-id branch does not use it, but the later
        // searches and the error message do.
        IProjectAreaHandle projectArea = ProcessUtil.getProjectAreaHandle(getItemService(), params);

        if (params.resultItemId != null) {
            // The handle names a particular state when resultStateId is given, otherwise the
            // current item.
            IExecutionResultHandle resultHande = (IExecutionResultHandle) getItemHandle(IExecutionResult.ITEM_TYPE,
                    params.resultItemId, params.resultStateId);
            // The fetched item comes back wrapped in a one-element array; fetchItem is called with
            // no property list.
            return new IExecutionResult[] { (IExecutionResult) ((IRepositoryItemService) getService(IRepositoryItemService.class))
                    .fetchItem(resultHande, null) };
        }

        // 0 means no numeric id was sent, because the id is compared as a primitive.
        if (params.id != 0) {
            // includeArchived decides whether an archived result with this id can be found; a miss
            // gives an empty array rather than null.
            IExecutionResult result = getExecutionResultService().findExecutionResultWithId(params.id,
                    params.includeArchived, projectArea);
            if (result == null) {
                return new IExecutionResult[0];
            } else {
                return new IExecutionResult[] { result };
            }
        } else if (params.externalId != null) {
            // External ids can match snapshot clones only when includeCloneForSnapshot is set.
            IExecutionResult result = getExecutionResultService().findExecutionResultWithExternalId(
                    params.externalId, params.includeArchived, params.includeCloneForSnapshot, projectArea);
            if (result == null) {
                return new IExecutionResult[0];
            } else {
                return new IExecutionResult[] { result };
            }
        } else if (params.owner != null) {
            IContributorHandle owner = null;

            // The owner is given as a user id and resolved to a contributor handle. If the lookup
            // returns null, that null is passed on to the search as is.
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

        // Reached only when no selector was set; the project area name and the caller's user id go
        // into both the log entry and the exception text.
        IProjectArea pa = (IProjectArea) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(projectArea, null);
        String projectAreaName = pa.getName();
        String userid = getAuthenticatedUserId();
        LogUtils.error("com.ibm.rqm.execution.service", EXEC_RESULT_FETCH_ALL_ERROR, //$NON-NLS-1$
                new Object[] { projectAreaName, userid });
        // Thrown as IllegalArgumentException, not TeamRepositoryException, so callers that catch
        // only repository errors do not catch it.
        throw new IllegalArgumentException(
                LogUtils.getMessage("com.ibm.rqm.execution.service", EXEC_RESULT_FETCH_ALL_ERROR, //$NON-NLS-1$
                        new Object[] { projectAreaName, userid }));

    }

    /**
     * Creates or updates one result. It first resolves the target result and its process area,
     * then settles the name, the workflow state and workflow action, and packs the advisor
     * parameters. The save itself runs through doPostExecutionResult: directly for the
     * administrator or for cancellations, otherwise inside an advisable operation run by the
     * server process, optionally sharing one transaction with an approval batch. After the save it
     * records a merge predecessor configuration when asked and calls postUpdate with the flags
     * modifyER set.
     */
    @Override
    public IExecutionResult postExecutionResult(final ParamsPostExecResult params)  throws TeamRepositoryException {
        IRepositoryItemService rSvc = getService(IRepositoryItemService.class);
        // Primary actions checked by process advice: "create" or "edit", plus the workflow action
        // path when one is found below.
        List<String> actions = new ArrayList<String>();
        // Filled only when the team area changes; holds "edit" for the result's current area so
        // the caller also needs edit rights there.
        List<String> secondaryActions = new ArrayList<String>();
        List<IProcessArea> secondaryAreas = new ArrayList<IProcessArea>();
        // Shared with the advisable operation: it carries the item, the workflow attributes and
        // the advisor parameters, and run() writes the saved item back into it.
        SaveOperationParameters<IExecutionResult> saveParams = new SaveOperationParameters<IExecutionResult>();
        IProjectAreaHandle projectArea = ProcessUtil.getProjectAreaHandle(rSvc, params);
        IProcessArea processArea = null;
        IExecutionResult executionResult = null;
        // The create/edit choice is made from newExecutionResult alone, before the result is
        // looked up.
        actions.add(params.newExecutionResult ? "create" : "edit"); //$NON-NLS-1$ //$NON-NLS-2$
        String terName = null;
        if (params.newExecutionResult) {
            // For a new result the process area comes from the request context; it may be replaced
            // by the execution record's team area just below.
            IProcessAreaHandle processAreaHandle = ProcessUtil.getProcessContextHandle(params);
            processArea = ProcessAreaRepository.make(getItemService()).read(processAreaHandle,
                    new String[] { ProcessAreas.Properties.projectArea() });

            // The execution record is fetched by ewiItemId with no state id, so its current state
            // supplies the name, team area and configuration.
            ITestcaseExecutionRecord ter = ExecutionRestServiceUtil.fetchEWI(rSvc, params.ewiItemId, null);
            // A fresh in-memory item; it is not stored until modifyER saves it.
            executionResult = (IExecutionResult) IExecutionResult.ITEM_TYPE.createItem();

            // When the given process area is not a team area, use the execution record's team area if it has one.
            if (!ProcessUtil.isTeamArea(rSvc, processAreaHandle.getItemId())) {
                // terName is set only when the context is not a team area. When the context
                // already is a team area it stays null, and a new result sent without a name then
                // gets no name from this method.
                terName = ter.getName();
                IProcessAreaHandle terProcessArea = ter.getProcessArea();
                // The record's process area is dereferenced without a null check, so an execution
                // record must carry a process area for this path.
                if (ProcessUtil.isTeamArea(rSvc, terProcessArea.getItemId())) {
                    processAreaHandle = terProcessArea;
                    processArea = ProcessAreaRepository.make(getItemService()).read(processAreaHandle,
                            new String[] { ProcessAreas.Properties.projectArea() });
                }
            }

            // Configuration is set here as well as in modifyER, so the item handed to the advisors
            // already carries it.
            executionResult.setConfiguration(ter.getConfiguration());
            executionResult.setProcessArea(processAreaHandle);

        } else {
            // Existing results are looked up with the same priority as in getExecutionResult: item
            // id, then numeric id, then external id; none of them set is an error.
            if (params.resultItemId != null) {
                IExecutionResultHandle resultHande = (IExecutionResultHandle) IExecutionResult.ITEM_TYPE
                        .createItemHandle(params.resultItemId, params.resultStateId);
                executionResult = (IExecutionResult) rSvc.fetchItem(resultHande, null);
            } else if (params.id != null) {
                executionResult = getExecutionResultService().findExecutionResultWithId(params.id, params.includeArchived, projectArea);
            } else if (params.externalId != null) {
                // The false argument excludes snapshot clones from the external-id lookup on
                // updates.
                executionResult = getExecutionResultService().findExecutionResultWithExternalId(params.externalId, params.includeArchived,
                        false, projectArea);
            } else {
                throw new TeamRepositoryException(Messages.getClientString("ExecutionResultRestService.4")); //$NON-NLS-1$
            }
            // incrementStateOnly saves an unchanged working copy and returns at once. Naming,
            // workflow, advice, approvals and postUpdate are all skipped.
            if (params.incrementStateOnly) {
                return getExecutionResultService().save((IExecutionResult) executionResult.getWorkingCopy(), false);
            }

            // Existing results are advised in the process area they are stored in, not in the
            // request context.
            IProcessAreaHandle processAreaHandle = executionResult.getProcessArea();
            processArea = ProcessAreaRepository.make(getItemService()).read(processAreaHandle,
                    new String[] { ProcessAreas.Properties.projectArea() });
        }

        boolean buildUniqueName = false;
        String newName = null;

        // A new result without a given name takes the execution record's name, made unique.
        if (RestUtils.isParameterSet(params.name)) {
            // The given name is trimmed and cut to the small-string limit before the uniqueness
            // check.
            newName = Util.trimToSmallString(params.name.trim());
        } else if (executionResult.isNewItem()) {
            newName = terName;
            buildUniqueName = true;
        }

        if (newName != null) {
            // buildUniqueName is true only for the execution-record fallback, so only that name
            // may be changed by the service to become unique; a name the caller gave is passed
            // with false.
            newName = getExecutionResultService().nameUniquenessConstraint(projectArea, executionResult, newName, buildUniqueName);
            // A working copy is taken only when a name is set. Otherwise the fetched item goes
            // into saveParams as it is, and modifyER takes its own copy.
            executionResult = (IExecutionResult) executionResult.getWorkingCopy();
            executionResult.setName(newName);
        }

        // The result's current area, with its project area loaded, used to decide whether changing
        // the team area needs a second permission check.
        IProcessArea erProcessArea = (IProcessArea) rSvc.fetchItem(executionResult.getProcessArea(),
                new String[] { ProcessPackage.eINSTANCE.getProcessArea_ProjectArea().getName() });

        // When the team area changes, the edit action is also checked in the result's current area.
        if (params.updateTeamArea) {
            // True when a team area was sent and differs from the result's area, or when the areas
            // differ and the result belongs to params.projectArea. Example: a result in team A,
            // request context team B, teamArea set: "edit" is also checked in A. For new results
            // processArea is the area just set on the result, so nothing is added.
            if ((RestUtils.isParameterSet(params.teamArea) && !RestUtils.sameUUID(executionResult.getProcessArea().getItemId(),
                    processArea.getItemId().getUuidValue()))
                    || (!RestUtils.sameUUID(executionResult.getProcessArea().getItemId(), processArea.getItemId().getUuidValue())
                            && erProcessArea.getProjectArea().getItemId().getUuidValue().equals(params.projectArea))) {
                secondaryActions.add("edit");
                secondaryAreas.add(erProcessArea);
            }
        }

        // The advisors see the item as prepared so far; modifyER applies the remaining changes
        // inside run().
        saveParams.setItem(executionResult);

        // Fall back to the requested workflow state when the result has none.
        String state = executionResult.getWorkflowState();
        // An empty string counts as no state, like null.
        if (state == null || state.equals("")) {
            state = params.workflowState;
        }

        // An invalid workflow state falls back to the initial state.
        if (!getService(IWorkflowService.class).isValidState(projectArea, IWorkflowService.WorkflowType.TESTCASERESULT.name(), state)) {
            StateInfo stateInfo = getService(IWorkflowService.class).getInitialStateInfo(projectArea,
                    IWorkflowService.WorkflowType.TESTCASERESULT.name());
            // An invalid current or requested state is replaced by the workflow's initial state,
            // so the advisors always receive a valid state id.
            state = stateInfo.getId();
        }

        // Advisors read "state" as the result's present state (or the fallback), not necessarily
        // the state the request moves to.
        saveParams.addAttribute("state", state);
        saveParams.addAttribute("workflowType", IWorkflowService.WorkflowType.TESTCASERESULT.name());

        String workflowAction = null;
        // if workflow action is set by user
        if (RestUtils.isParameterSet(params.workflowAction)) {
            workflowAction = params.workflowAction;
        }

        // if ER exists and workflow state is changed, find appropriate workflow action
        else if (!params.isNewItem && !params.newExecutionResult && RestUtils.isParameterSet(params.workflowState)) {
            // Only existing results get a derived action: findWorkflowAction maps the move from
            // the stored state to params.workflowState onto a workflow action, or null when none
            // fits.
            workflowAction = findWorkflowAction(projectArea, executionResult, params.workflowState, IWorkflowService.WorkflowType.TESTCASERESULT);
        }

        // With no action so far, a pending approval tracking may supply both the action and its
        // target state. params.workflowState is overwritten with that target, so modifyER moves
        // the result there. The holder is unset in every case so a later save does not reuse it.
        if (workflowAction == null) {
            ApprovalTrackingsInfo info = ApprovalTrackingsInfo.getInfo();
            if (info != null) {
                workflowAction = info.getWorkflowAction();
                params.workflowState = info.getTargetState();
            }
            ApprovalTrackingsInfo.unSet();
        }

        if (workflowAction != null) {
            // The action is checked by process as a path under the test-result workflow and is
            // also passed to the advisors as an attribute.
            actions.add(IWorkflowService.WorkflowType.TESTCASERESULT.actionPath(workflowAction));
            saveParams.addAttribute("workflowAction", workflowAction);
        }

        // Copies the request fields that save advisors inspect; projectArea is stored as a UUID
        // string rather than a handle.
        final ParamsAdvisor advParam = new ParamsAdvisor();
        advParam.defectIds = params.defectIds;
        advParam.removeDefectIds = params.removeDefectIds;
        advParam.elementResultJsonString = params.elementResultJsonString;
        advParam.updatedElementResultJsonString = params.updatedElementResultJsonString;
        advParam.elementResultParams = params.elementResultParams;
        advParam.state = params.state;
        advParam.projectArea = projectArea.getItemId().getUuidValue();
        advParam.hasDefect = params.hasDefect;
        advParam.isNewResult = params.newExecutionResult;
        advParam.isWebUi = params.isWebUI;
        advParam.workflowState = params.workflowState;
        advParam.script = params.script;
        advParam.scriptStateId = params.scriptStateId;

        // Filled during the save: er holds the saved result, and the flags tell postUpdate which
        // follow-up work to do.
        final ParamsPostReturn returnParams = new ParamsPostReturn();
        saveParams.addAttribute("ParamsAdvisor", advParam);

        String artifactItemTypeName = executionResult.getItemType().getName();
        String artifactPackageUri = executionResult.getItemType().getNamespaceURI();
        // Returns null when no approval JSON was sent, which selects the plain save paths below.
        final IApprovalRestService.ParamsPostBatchUpdate approvalParams = getApprovalParams(executionResult.getItemId().getUuidValue(), params.approvalJson,
                params.approvalGeneralComment, artifactPackageUri, artifactItemTypeName, params.esignPassword, params.esignComment);
        // The administrator is recognised by comparing item ids with the fixed admin UUID.
        // Cancellations come from updateResultForCancel, which sets isCancelExecution.
        if (getAuthenticatedContributor().getItemId().equals(Contributor.ADMIN_UUID) || params.isCancelExecution) {
            // The administrator and cancelled executions save without process advice.
            if (approvalParams != null) {
                // Final copy of the result for use inside the anonymous runnable.
                final IExecutionResult _executionResult = executionResult;

                try {
                    // The save runs before the approval batch, and both run inside one
                    // runInTransaction call; returnParams.er is filled only after the approval
                    // update returns.
                    runInTransaction(false, new ITransactionRunnable<Object>() {

                        @Override
                        public Object run() throws TeamRepositoryException {
                            IExecutionResult retResult = doPostExecutionResult(_executionResult, params, returnParams);
                            getService(IApprovalRestService.class).postBatchUpdate(approvalParams);
                            returnParams.er = retResult;
                            return null;
                        }
                    });
                } catch (TeamOperationCanceledException e1) {
                    // A process operation cancelled by an approval becomes a
                    // TeamRepositoryException whose message lists the report's details.
                    IOperationReport report = e1.getReport();
                    String message = ProcessUtil.getDetailedErrorMessageFromOperationReport(report);
                    throw new TeamRepositoryException(message, e1);
                }
            } else {
                // No approvals: the save runs directly, outside any extra transaction or advice.
                IExecutionResult retResult = doPostExecutionResult(executionResult, params, returnParams);
                returnParams.er = retResult;
            }

            // The merge predecessor is recorded only after the save, on the saved result.
            if (RestUtils.isParameterSet(params.mergedFromConfigItemId)) {
                setPredecessorConfiguration(returnParams.er, params.mergedFromConfigItemId, rSvc,
                        getService(IConfigurationAwareRepositoryItemService.class));
            }
            // postUpdate completes the execution request, marks the record's current result and
            // notifies point/state listeners, according to the flags modifyER set.
            postUpdate(returnParams);
            return returnParams.er;

        } else {
            try {
                // The server process for the chosen area runs the advisors around the save.
                IServerProcess serverProcess = getService(IProcessServerService.class).getServerProcess(processArea);
                // The operation id is the result-save operation that process configuration refers
                // to; run() performs the real save.
                AdvisableOperation advisableOperation = new AdvisableOperation("com.ibm.rqm.execution.result.save", saveParams, processArea) {

                    @Override
                    public IOperationReport run(IBehaviorConfiguration configuration, IProgressMonitor monitor)
                            throws TeamRepositoryException {
                        // Reads the item from saveParams instead of the local variable, so
                        // whatever saveParams holds when advice runs is what gets saved.
                        IExecutionResult item = (IExecutionResult) saveParams.getItem();
                        IExecutionResult newItem = doPostExecutionResult(item, params, returnParams);
                        returnParams.er = newItem;
                        // The saved item is stored back in saveParams so the caller can read it
                        // after adviseAndExecute returns.
                        saveParams.setItem(newItem);
                        return null;
                    }

                    @Override
                    public String[] getActions() throws TeamRepositoryException {
                        return actions.toArray(new String[actions.size()]);
                    }

                    @Override
                    public String[] getSecondaryActions(IProcessArea secondaryArea) throws TeamRepositoryException {
                        // The same secondary actions are returned for every secondary area.
                        return secondaryActions.toArray(new String[secondaryActions.size()]);
                    }

                    @Override
                    public IProcessArea[] getSecondaryProcessAreas() {
                        return secondaryAreas.toArray(new IProcessArea[secondaryAreas.size()]);
                    }

                };

                // With approvals, the save and the approval batch share one transaction. A new
                // result is saved before the approvals are posted; an existing result gets its
                // approvals first and is saved after them.
                if (approvalParams != null) {
                    runInTransaction(false, new ITransactionRunnable<Object>() {

                        @Override
                        public Object run() throws TeamRepositoryException {
                            if (params.newExecutionResult) {
                                serverProcess.adviseAndExecute(advisableOperation);
                                getService(IApprovalRestService.class).postBatchUpdate(approvalParams);
                            } else {
                                getService(IApprovalRestService.class).postBatchUpdate(approvalParams);
                                serverProcess.adviseAndExecute(advisableOperation);
                            }
                            return null;
                        }
                    });
                } else {
                    // No approvals: advice and save run on their own.
                    serverProcess.adviseAndExecute(advisableOperation);
                }

            } catch (TeamOperationCanceledException e) {
                // A process veto becomes a TeamRepositoryException with the report's detailed
                // message, and the cancellation is kept as its cause.
                IOperationReport report = e.getReport();
                String message = ProcessUtil.getDetailedErrorMessageFromOperationReport(report);
                throw new TeamRepositoryException(message, e);
            }

            // The saved result is read back from saveParams, where run() put it.
            executionResult = (IExecutionResult) saveParams.getItem();

            if (RestUtils.isParameterSet(params.mergedFromConfigItemId)) {
                setPredecessorConfiguration(executionResult, params.mergedFromConfigItemId, rSvc,
                        getService(IConfigurationAwareRepositoryItemService.class));
            }

            // returnParams.er was set inside run(); postUpdate reads the result from there.
            postUpdate(returnParams);

            return executionResult;
        }
    }

    /**
     * Validates, then applies the update. New results get a creation date and must name an
     * execution record. Existing ones must still match the caller's state id and must not be
     * locked. modifyER is retried after a refetch when the save hits stale data and no state id
     * was given. Afterwards defect ids listed for removal are unlinked, then new ones linked, and
     * calls that do not come from the web UI get an audit event.
     */
    private IExecutionResult doPostExecutionResult(IExecutionResult executionResult, ParamsPostExecResult params,
            ParamsPostReturn returnParam) throws TeamRepositoryException {
        IRepositoryItemService rSvc = getService(IRepositoryItemService.class);
        IProjectAreaHandle projectArea = ProcessUtil.getProjectAreaHandle(getItemService(), params);
        if (params.newExecutionResult) {
            // The creation date is set before the record-id check, so a rejected request only
            // touches the in-memory item; nothing is saved.
            TestArtifactCommon.setCreationDate(executionResult);
            // isParameterSet rejects null and empty ids, so a blank ewiItemId is refused here.
            if (!RestUtils.isParameterSet(params.ewiItemId)) {
                throw new TeamRepositoryException(Messages.getClientString("Execution_ExecutionWorkItemIdNotProvided_1"));
            }
        } else {
            // Check state id of the result

            if (params.resultStateId != null && !params.resultStateId.equals(CommonUtils.resolveStateId(executionResult, rSvc))) {
                // A state id that differs from the stored one means someone saved after the caller
                // read the result; the error names who modified it and how long ago.
                processAndThrowStaleDataException(executionResult, null);
            }

            // Check for artifact lock.
            assertArtifactLock(projectArea, executionResult, params.state, params.isWorkflowStateOnlyModified);
        }

        boolean done = false;
        // With no state id there is no retry limit: each stale failure refetches and runs modifyER
        // again until a save succeeds.
        do {
            try {
                executionResult = modifyER(executionResult, params, returnParam);
                done = true;
            } catch (StaleDataException sde) {
                // Stale data is an error when the caller gave a state id; otherwise refetch and retry
                if (params.resultStateId != null) {
                    // With a state id, a stale save is reported to the caller instead of being
                    // retried.
                    processAndThrowStaleDataException(executionResult, sde);
                }
                // Refetching gives the latest state; modifyER takes its own working copy on the
                // next pass.
                executionResult = (IExecutionResult) rSvc.fetchItem(executionResult, null);
            }
        } while (!done);

        // Removal runs before linking, so an id present in both arrays ends up linked.
        if (params.removeDefectIds != null && params.removeDefectIds.length > 0) {
            for (int i = 0; i < params.removeDefectIds.length; i++) {
                getExecutionResultService().removeDefect(executionResult, params.removeDefectIds[i]);
            }
        }

        if (params.defectIds != null && params.defectIds.length > 0) {
            for (int i = 0; i < params.defectIds.length; i++) {
                getExecutionResultService().linkDefect(executionResult, params.defectIds[i]);
            }
        }

        // Only calls that are not from the web UI get this generic integration event.
        if (!params.isWebUI) {
            ((IAuditEventService)getService(IAuditEventService.class)).createEvent(executionResult, com.ibm.rqm.integration.service.Messages.getClientString("Integration_RestEvent"));
        }

        return executionResult;
    }



    /**
     * True only when the result's versioned script resolves to a remote execution script. Results
     * without a script count as not remote. Used to exempt remote-script results from the
     * mandatory actual-result rule.
     */
    private boolean isResultContainRemoteScript(IExecutionResult er) throws TeamRepositoryException {
        IVersionedExecutionScriptHandle vScriptHandle = er.getVScript();

        if (vScriptHandle == null) {
            return false;
        }

        // The script is resolved from the versioned handle, one fetch for each check.
        IExecutionScript script = getService(IExecutionScriptService.class).getExecutionScriptByHandle(vScriptHandle);
        if (script instanceof IRemoteExecutionScript) {
            return true;
        }
        return false;

    }

    /**
     * Applies the REST update parameters to the execution result: its fields, links, variables,
     * build information, step results and state. Saves the result and sets the flags in returnParams.
     */
    private IExecutionResult modifyER(IExecutionResult executionResult, ParamsPostExecResult params,
            ParamsPostReturn returnParams) throws TeamRepositoryException {

        // Edits go to a fresh working copy. The caller's instance stays unchanged, which lets
        // doPostExecutionResult refetch and retry after stale data.
        executionResult = (IExecutionResult) executionResult.getWorkingCopy();
        IRepositoryItemService itemSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
        IExecutionResultStateService resultStateSvc = (IExecutionResultStateService) getService(IExecutionResultStateService.class);
        ILinkServiceLibrary linkServiceLibrary = (ILinkServiceLibrary) ((ILinkService) getService(ILinkService.class))
                .getServiceLibrary(ILinkServiceLibrary.class);

        ITestcaseExecutionRecord ter = null;
        boolean needToManageTestedByUpdates = false;

        // PROCESS
        IProcessAreaHandle processAreaHandle = ProcessUtil.getProcessContextHandle(params);
        // The project area used throughout this method comes from the request context's process
        // area, not from the result.
        IProcessArea processArea = (IProcessArea) itemSvc.fetchItem(processAreaHandle,
                new String[] { ProcessPackage.eINSTANCE.getProcessArea_ProjectArea().getName() });
        // Final because the external-id constraint class below captures it.
        final IProjectAreaHandle projectArea = processArea.getProjectArea();

        IProcessArea erProcessArea = (IProcessArea) itemSvc.fetchItem(executionResult.getProcessArea(),
                new String[] { ProcessPackage.eINSTANCE.getProcessArea_ProjectArea().getName() });

        // PROCESS
        if (params.updateTeamArea) {
            // Same test as in postExecutionResult, where it added the secondary "edit" check; here
            // the result is actually moved to the context area.
            if ((RestUtils.isParameterSet(params.teamArea)
                    && !RestUtils.sameUUID(executionResult.getProcessArea().getItemId(), processArea.getItemId().getUuidValue()))
                    || (!RestUtils.sameUUID(
                            executionResult.getProcessArea().getItemId(),
                            processArea.getItemId().getUuidValue()) && erProcessArea.getProjectArea().getItemId().getUuidValue()
                            .equals(params.projectArea))) {
                executionResult.setProcessArea(processAreaHandle);
            }
        }

        // archive is always copied, so the archived flag takes whatever params.archive holds on
        // every update.
        executionResult.setArchived(params.archive);

        // External ids are checked only when a result is created.
        if (params.newExecutionResult && RestUtils.isParameterSet(params.externalId)) {
            // Final copy of the new item's id, captured by the anonymous class and passed to the
            // duplicate search.
            final UUID itemId = executionResult.getItemId();
            // The constraint supplies two hooks: how to read a duplicate's external id, and how to
            // find duplicates across every configuration of the project.
            ArtifactExternalIdConstraint ExecutionResultExternalIdConstraint = new ArtifactExternalIdConstraint(itemSvc,
                    (ITransactionService) getService(ITransactionService.class), executionResult.getItemType()) {
                @Override
                public String getExternalId(IItemHandle handle) throws TeamRepositoryException {
                    IExecutionResult duplicatedExecutionResult = (IExecutionResult) itemSvc.fetchItem(handle, IRepositoryItemService.COMPLETE);
                    return duplicatedExecutionResult.getExternalId();
                }

                @Override
                public IItemHandle[] findInRepository(boolean includeArchived) throws TeamRepositoryException {
                    return ExecutionResultRestService.this.getExecutionResultService()
                            .findDuplicateExecutionResultsWithExternalIdInAllConfigurations(projectArea, itemId,
                            params.externalId, false);
                }
            };
            // assertExternalId returns the id to store; duplicates are resolved by the constraint
            // class, using the two hooks above.
            String externalId = ExecutionResultExternalIdConstraint.assertExternalId(params.externalId);

            executionResult.setExternalId(externalId);
        }

        if (params.machine != null) {
            // Machine and build id change only when sent; null leaves the stored values.
            executionResult.setMachine(params.machine);
        }

        if (params.buildId != null) {
            executionResult.setBuildId(params.buildId);
        }

        if (params.newExecutionResult) {
            // Repeats the guard from doPostExecutionResult; a null id would otherwise fail the
            // handle lookup just below.
            if (params.ewiItemId == null) {
                throw new TeamRepositoryException(Messages.getClientString("ExecutionResultRestService.3"));
            }
            // Uses ewiStateId when given, so the result refers to that state of the record.
            ter = (ITestcaseExecutionRecord) fetchItem(
                    getItemHandle(ITestcaseExecutionRecord.ITEM_TYPE, params.ewiItemId, params.ewiStateId), itemSvc);
            executionResult.setExecutionRecord(ter);

            // Configuration is taken from the EWI
            executionResult.setConfiguration(ter.getConfiguration());

            IVersionedTestCaseHandle vTestCaseHandle = ter.getTestCase();
            if (vTestCaseHandle != null) {
                // The result keeps the versioned test case handle and a historical copy of the
                // test case as it is now.
                executionResult.setTestCase(vTestCaseHandle);
                IVersionedTestCase vTestCase = (IVersionedTestCase) ((IRepositoryItemService) getService(IRepositoryItemService.class))
                        .fetchItem(vTestCaseHandle, null);
                ITestCase testCase = (ITestCase) ((IRepositoryItemService) getService(IRepositoryItemService.class))
                        .fetchItem(vTestCase.getTestCase(), null);
                executionResult.setHistoricalTestCase(testCase);
            }

            // The record's weight is used only when no weight is sent; a sent weight is applied
            // further down.
            if (params.weight == null) {
                // Copying weight from EWI
                executionResult.setWeight(ter.getWeight());
            }

            executionResult.setPhase(ter.getPhase());

            IVersionedTestPlanHandle vTestPlanHandle = ter.getTestPlan();
            if (vTestPlanHandle != null) {
                // Same pairing for the plan: versioned handle plus a historical copy of the
                // current plan.
                executionResult.setVTestPlan(vTestPlanHandle);
                IVersionedTestPlan vTestPlan = (IVersionedTestPlan) ((IRepositoryItemService) getService(IRepositoryItemService.class))
                        .fetchItem(vTestPlanHandle, null);
                ITestPlan testPlan = (ITestPlan) ((IRepositoryItemService) getService(IRepositoryItemService.class))
                        .fetchItem(vTestPlan.getTestPlan(), null);
                executionResult.setHistoricalTestPlan(testPlan);
            }

            if (params.script != null) {
                IItemType itemType = IVersionedExecutionScript.ITEM_TYPE;
                // The script handle may name a state through scriptStateId.
                IVersionedExecutionScriptHandle vScriptHandle = (IVersionedExecutionScriptHandle) getItemHandle(itemType,
                        params.script, params.scriptStateId);
                IExecutionScript script = ((IExecutionScriptService) getService(IExecutionScriptService.class))
                        .getExecutionScriptByHandle(vScriptHandle);

                // The resolved state id of the fetched script is stored, so the result records the
                // script version it ran with.
                UUID stateSc = CommonUtils.resolveStateId(script, itemSvc);

                executionResult.setVScript(vScriptHandle);
                executionResult.setScriptState(stateSc.getUuidValue());
                // Historical copy of the script as fetched.
                executionResult.setHistoricalTestScript(script);
            }

            if (params.owner != null) {
                IContributorHandle owner = ((IContributorService) getService(IContributorService.class))
                        .fetchContributorByUserId(params.owner);
                // set the owner to be auth user if the param owner
                // does
                // not sit as a contributor in server
                if (owner == null) {
                    owner = getAuthenticatedContributor();
                }
                // owner is null here only when no authenticated contributor was found either.
                if (owner != null) {
                    executionResult.setOwner(owner);
                }
            }

            // If none set, default to me
            else if (params.owner == null) {
                IContributorHandle owner = getAuthenticatedContributor();
                if (owner != null) {
                    executionResult.setOwner(owner);
                }
            }

            // Creator and first tester are the caller. testedBy is rebuilt from the steps later
            // whenever steps change.
            executionResult.setOriginator(getAuthenticatedContributor());
            executionResult.getTestedBy().add(getAuthenticatedContributor());
        }

        else {
            // Existing results reread the record from the stored link. An unknown owner id leaves
            // the owner unchanged, unlike creation, which falls back to the caller.
            ter = (ITestcaseExecutionRecord) itemSvc.fetchItem(executionResult.getExecutionRecord(), null);
            if (params.owner != null) {
                IContributorHandle owner = ((IContributorService) getService(IContributorService.class))
                        .fetchContributorByUserId(params.owner);

                if (owner != null) {
                    executionResult.setOwner(owner);
                }
            }
        }

        // Get current workflow state of the result
        String originalState = executionResult.getWorkflowState();
        // SECTIONS
        if (RestUtils.isParameterSet(params.sectionJsonString)) {
            // Sections arrive as a JSON array of objects, each with an "id".
            JSONArray jsonArray = JSONUtil.toJSONArray(params.sectionJsonString);
            JSONObject[] jObjects = (JSONObject[]) jsonArray.toArray(new JSONObject[jsonArray.size()]);

            // Only the first section object is looked at: the loop breaks after one pass. Its id
            // must be the custom test-result section, processed under the execution-log section
            // id; any other id is rejected.
            for (JSONObject sectionJSON : jObjects) {
                String sectionId = (String) sectionJSON.get("id");
                if ("com.ibm.rqm.execution.editor.section.testresult.custom".equals(sectionId)) {
                    processSections(processAreaHandle, executionResult.getSections(), sectionJSON,
                            "com.ibm.rqm.execution.editor.executionLog");
                } else {
                    throw new TeamRepositoryException("Custom sections are not supported");
                }

                break;
            }

        }

        // ITERATIONS
        if ((params.iterations > 0) && params.iterations != executionResult.getIterations()) {
            executionResult.setIterations(params.iterations);
        }

        // CONTENT
        if (params.content != null) {
            // A blank content string clears the content; null leaves it as it is.
            if (params.content.trim().length() > 0) {
                // Content keeps the given content type, unlike the log below, which is always
                // stored as plain text.
                executionResult.setContent(createIContent(params.content, params.contentType));
            }

            else {
                executionResult.setContent(null);
            }
        }

        // START TIME
        if (params.startTime != 0) {
            // A missing start time is filled with now only for new items; updates keep the stored
            // value.
            executionResult.setStartTime(params.startTime);
        } else if (params.startTime == 0 && (params.isNewItem || params.newExecutionResult)) {
            executionResult.setStartTime(System.currentTimeMillis());
        }

        // END TIME
        if (params.endTime != 0) {
            // The end time is set only when given. It may be filled later by step handling or by
            // the completed-state rule.
            executionResult.setEndTime(params.endTime);
        }

        // WEIGHT
        if (params.weight != null) {
            executionResult.setWeight(params.weight);
        }

        // POINTS
        boolean isPointsProvided = ExecutionRestServiceUtil.validateAndSetPoints(executionResult, params.pointsPassed,
                params.pointsFailed, params.pointsAttempted, params.pointsBlocked, params.pointsInconclusive,
                params.pointsPermFailed, params.pointsDeferred);

        // LOG
        if (params.log != null) {
            if (RestUtils.isParameterSet(params.log)) {
                // The log is stored as plain text. A string that isParameterSet rejects clears the
                // log, while null leaves it.
                executionResult.setLog(createIContent(params.log, "text/plain"));
            }

            else {
                executionResult.setLog(null);
            }
        }

        // CUSTOM ATTRIBUTES
        if (params.customAttributesJson != null) {
            /* process custom attributes if any */
            processCustomAttributes(executionResult, params.customAttributesJson);
        }

        // E-Signature
        ApprovalESignatureRecordsInfo eSignRecordinfo = ApprovalESignatureRecordsInfo.getInfo();
        // An e-signature left by an approval step is recorded on the result. The holder is unset
        // after the audit events below, so each signature is stored once.
        if (eSignRecordinfo != null) {
            executionResult.addESignatureRecord(createESignatureRecord(eSignRecordinfo));
        }

        // AUDIT
        TestArtifactCommon.createAuditEvents((IAuditEventService) getService(IAuditEventService.class), executionResult,
                params.isWebUI);

        // unset the flag after create audit event
        ApprovalESignatureRecordsInfo.unSet();

        // CATEGORIES
        IColumnMappingService columnMapper = (IColumnMappingService) getService(IColumnMappingService.class);
        // Sent categories replace the whole set. Without them, new results get defaults for
        // required categories, and unless the call comes from execution (isExecution) every
        // required category must be set, or the call fails.
        if (params.categories != null) {
            columnMapper.replaceCategoriesCollection(executionResult, ArtifactType.EXECUTIONRESULT, projectArea, params.categories,
                    params.sortableCategories);
        }

        else {
            if (params.newExecutionResult) {
                // If new execution result
                // Categories not passed get default values for all
                // categories that are required
                columnMapper.setDefaultCategories(executionResult, ArtifactType.EXECUTIONRESULT, projectArea);
            }
            if (!params.isExecution) {
                columnMapper.assertRequiredCategoriesAreSet(executionResult, ArtifactType.EXECUTIONRESULT, projectArea);
            }
        }

        IInternalOslcService internalOslcSvc = (IInternalOslcService) getService(IInternalOslcService.class);
        ILinkService linkService = (ILinkService) getService(ILinkService.class);
        IAuditEventService auditService = (IAuditEventService) getService(IAuditEventService.class);

        // Get instance of service for Build Definition
        IBuildDefinitionService buildDefSvc = (IBuildDefinitionService) getService(IBuildDefinitionService.class);

        // Datapool
        if (params.datapoolItemId != null) {
            // The datapool handle has no state id, so it refers to the current datapool.
            executionResult.setDatapool((IDatapoolHandle) IDatapool.ITEM_TYPE.createItemHandle(UUID.valueOf(params.datapoolItemId),
                    null));
        }

        // TEST EXECUTED ON
        if (RestUtils.isParameterSet(params.labResourceItemId)) {
            // The lab resource the test ran on; also with no state id.
            LabResourceHandle testExecutedOn = (LabResourceHandle) ModeledItemTypes.LAB_RESOURCE_ITEM_TYPE.createItemHandle(params.labResourceItemId,
                    null);
            executionResult.setExecutedOn(testExecutedOn);
        }

        // REMOVE ATTACHMENTS
        if (RestUtils.isParameterSet(params.removeAttachmentItemIds)) {
            // Removal runs before addition, so an id in both lists stays attached.
            removeAttachments(executionResult, params.removeAttachmentItemIds);
        }

        // ADD ATTACHMENTS
        if (RestUtils.isParameterSet(params.addAttachmentItemIds)) {
            addAttachments(executionResult, params.addAttachmentItemIds);
        }

        // Set when the caller changed channels, which turns off the request fallback below.
        boolean isChannelUpdated = false;
        // REMOVE CHANNELS
        if (RestUtils.isParameterSet(params.removeChannelItemIds)) {
            removeChannels(executionResult, params.removeChannelItemIds);
            isChannelUpdated = true;
        }

        // ADD CHANNELS
        if (RestUtils.isParameterSet(params.addChannelItemIds)) {
            addChannels(executionResult, params.addChannelItemIds);
            isChannelUpdated = true;
        }

        // the user did not specify the channel
        // need check channel could be set by request
        // if yes, set it
        if (!isChannelUpdated) {
            // When the caller changed no channels and the result has none, the channel of the
            // result's execution request is copied onto the result.
            List<ChannelHandle> chaanelList = executionResult.getChannels();
            // will not overwrite when has channel
            if (chaanelList == null || chaanelList.size() == 0) {
                IAdapterRequestService requestSvc = (IAdapterRequestService) getService(IAdapterRequestService.class);
                IExecutionRequest request = requestSvc.findExecutionRequestByTerResult(processArea.getProjectArea(), executionResult);
                if (request != null) {
                    ChannelHandle channelHForReq = request.getChannel();
                    if (channelHForReq != null) {
                        chaanelList.add(channelHForReq);
                    }
                }
            }
        }

        // CONTRIBUTIONS
        if (RestUtils.isParameterSet(params.linkContributionsJson)) {
            // need clean up all old links
            Collection<ILink> existingLinks = getExecutionResultService().findLinks(executionResult,
                    LinkEndpoints.ER_LINK_CONTRIBUTION.getLinkType(), ITestArtifactCommon.EndpointType.TARGET);
            // Every existing contribution link to the result is deleted, even when the new JSON
            // produces no links.
            if (existingLinks != null) {
                linkServiceLibrary.deleteLinks(existingLinks);
            }
            // create new links from params
            Collection<ILink> allLinks = new ArrayList<ILink>();
            // Each JSON entry gives "value" as the source URI and "name" as its comment. Entries
            // whose value is not a valid URI are logged and skipped.
            JSONArray linkContributionsArray = JSONUtil.toJSONArray(params.linkContributionsJson);
            for (Object jsObj : linkContributionsArray) {
                JSONObject jsonContribution = (JSONObject) jsObj;
                // make sure that string passed via 'value' is URI
                URI linkUri = null;
                try {
                    linkUri = new URI((String) jsonContribution.get("value"));
                } catch (URISyntaxException e) {
                    log.warn(Messages.getClientString("ExecutionResultRestService.41", new Object[] { executionResult.getName() }), e);
                    continue;
                }
                IURIReference source = IReferenceFactory.INSTANCE.createReferenceFromURI(linkUri, (String) jsonContribution.get("name"));
                IItemReference target = IReferenceFactory.INSTANCE.createReferenceToItem(executionResult);
                // Each link points from the external URI to this result, using the contribution
                // link type.
                allLinks.add(linkServiceLibrary.createLink(
                        "com.ibm.rqm.execution.linktype.linkContributionToExecutionResult", source, target));
            }
            if (allLinks.size() > 0) {
                // New links are saved together, and only when at least one was built.
                linkServiceLibrary.saveLinks(allLinks);
            }
        }

        // PROPERTIES
        List<IPropertyEntry> properties = null;

        // Properties replace the whole list only when the JSON parses. A parse failure prints the
        // stack trace and keeps the old properties.
        if (params.propsJsonString != null && params.propsJsonString.length() > 0) {
            try {
                properties = fromJSONStringToProperties(params.propsJsonString);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (properties != null) {
            executionResult.getProperties().clear();
            executionResult.getProperties().addAll(properties);
        }

        // Set only on the typed per-step parameter path. It holds step handles no longer listed,
        // which are deleted after the result is saved.
        Map<UUID, IExecutionElementResultHandle> obsoleteStepsMap = null;

        /*
         * Handle state of the result
         */
        boolean isResultOfStepResultChanged = false;
        // Set when points, state or counts changed here; it is one input to the suite notification
        // decided at the end.
        boolean pointOrStateOrCountChanged = false;
        IExecutionResultState resultState = null;
        if (params.state != null) {
            // Try to find a state with this id
            // If that fails try to find a state with this name
            resultState = resultStateSvc.findStateById(params.state, projectArea);
            // Ids are tried first, then display names; both are searched only in this project
            // area.
            if (resultState == null) {
                // Try to find by name
                resultState = resultStateSvc.findStateByName(params.state, projectArea);
                if (resultState == null) {
                    // state with given id or name does not exist
                    throw new TeamRepositoryException(Messages.getClientString("Execution_ExecutionResultRestService_1",
                            new Object[] { params.state }));
                }
            }
        }

        // If it's a new result, set the state to IN_PROGRESS
        else if (params.newExecutionResult) {
            // New results sent without a state start in progress. resultState stays set, so the
            // explicit-state branch further down also runs for them.
            resultState = resultStateSvc.findStateById(
                    IExecutionResultStateService.DefaultExecutionState.IN_PROGRESS.getId(),
                    projectArea);
            executionResult.setState(resultState);
        }

        /*
         * END - Handle state of the result
         */
        Map<String, IVariableValue> varMap = new HashMap<String, IVariableValue>();

        // The current script is resolved once; it is used for the built-in variables and for the
        // build lookups.
        IExecutionScript script = null;
        if (executionResult.getVScript() != null) {
            IExecutionScriptService scriptSvc = (IExecutionScriptService) getService(IExecutionScriptService.class);
            IVersionedExecutionScriptHandle vScriptH = (IVersionedExecutionScriptHandle) executionResult.getVScript();
            IVersionedExecutionScript vScript = (IVersionedExecutionScript) itemSvc.fetchItem(vScriptH, null);
            script = scriptSvc.getExecutionScript(vScript);
        }

        /*
         * Variable JSON
         */
        if (params.variableJson != null) {
            // The flag is true only for an existing result without appendVariableMap. The same
            // flag goes to the parse call and to updateVariablesInResult.
            ExecutionVariableUtil.fromJsonToVariableMap((!params.newExecutionResult && !params.appendVariableMap), varMap,
                    params.variableJson);

            // Scripts that include built-in variables also get the result's numeric id and its
            // name in the map.
            if (executionResult != null && executionResult.getVScript() != null && script != null
                    && script.isIncludeBuiltInVars()) {
                varMap.put("RQM_TESTCASE_RESULT_WEBID",
                        ExecutionRestServiceUtil.newVarValue(String.valueOf(executionResult.getId())));
                varMap.put("RQM_TESTCASE_RESULT_NAME",
                        ExecutionRestServiceUtil.newVarValue(String.valueOf(executionResult.getName())));
            }

            /*
             * Update variables in case there is a variableJSON
             */
            ExecutionRestServiceUtil.updateVariablesInResult(executionResult,
                    !params.newExecutionResult && !params.appendVariableMap, varMap,
                    getExecutionResultService(), getItemService());
        } else if (RestUtils.isParameterSet(params.variableProperties)) {
            // variableProperties is used only when variableJson is absent; this branch does the
            // same work on the other input.
            ExecutionVariableUtil.fromJsonToVariableMap((!params.newExecutionResult && !params.appendVariableMap), varMap,
                    params.variableProperties);

            if (executionResult != null && executionResult.getVScript() != null && script != null
                    && script.isIncludeBuiltInVars()) {
                varMap.put("RQM_TESTCASE_RESULT_WEBID",
                        ExecutionRestServiceUtil.newVarValue(String.valueOf(executionResult.getId())));
                varMap.put("RQM_TESTCASE_RESULT_NAME",
                        ExecutionRestServiceUtil.newVarValue(String.valueOf(executionResult.getName())));
            }

            /*
             * Update variables in case there are variable properties
             */
            ExecutionRestServiceUtil.updateVariablesInResult(executionResult,
                    !params.newExecutionResult && !params.appendVariableMap, varMap,
                    getExecutionResultService(), getItemService());
        }

        // BUILD INFO
        boolean isBuildSet = false;
        String buildDefName;
        String buildDefId;
        String buildRecName;
        String buildRecId;

        // Build lookup runs only for results with a script. It reads build names and web ids from
        // the result's execution variables.
        if (script != null) {
            buildDefName = getExecutionVariableValue("RQM_BUILDDEFINITION_NAME", executionResult);

            IBuildRecordService buildRecSvc = (IBuildRecordService) getService(IBuildRecordService.class);
            IBuildIntegrationRestService buildIntegrationSvc = (IBuildIntegrationRestService) getService(IBuildIntegrationRestService.class);
            IBuildDefinition buildDef = null;

            // EXECUTION script has name for Build Definition
            if (RestUtils.isParameterSet(buildDefName)) {
                // Definitions are searched by exact name in the project; archived ones are
                // excluded.
                IBuildDefinition[] buildDefs = buildDefSvc.findAllBuildDefinitionByName(buildDefName, false, projectArea);
                // the buildDef has not been created
                if (buildDefs == null || buildDefs.length == 0) {
                    // create the buildDef
                    IBuildIntegrationRestService.ParametersPostBuildDefinition buildDefParam = new IBuildIntegrationRestService.ParametersPostBuildDefinition();
                    buildDefParam.projectArea = projectArea.getItemId().getUuidValue();
                    buildDefParam.newBuildDefinition = true;
                    buildDefParam.name = buildDefName;
                    // No definition with that name: a new one is created in the project and used.
                    buildDef = buildIntegrationSvc.postBuildDefinition(buildDefParam);
                }
                // already some buildDefs found by buildDefName
                else {
                    // only one we will link it
                    if (buildDefs.length == 1) {
                        // Exactly one match is used; several matches fall back to the web id
                        // variable, and when that is missing too, buildDef stays null.
                        buildDef = buildDefs[0];
                    }
                    // more than one Build Definition found, ideally should not come here
                    // using ID firstly
                    else {
                        buildDefId = getExecutionVariableValue("RQM_BUILDDEFINITION_WEBID", executionResult);
                        if (RestUtils.isParameterSet(buildDefId)) {
                            // The web id must be numeric; Integer.parseInt throws on anything
                            // else.
                            buildDef = buildDefSvc.findBuildDefinitionWithId(Integer.parseInt(buildDefId), false, projectArea);
                        }
                    }
                }
            }

            IBuildRecord buildRecord = null;
            buildRecName = getExecutionVariableValue("RQM_BUILDRECORD_NAME", executionResult);

            // EXECUTION script has name of Build Record
            if (RestUtils.isParameterSet(buildRecName)) {
                // Records are found by name the same way as definitions.
                IBuildRecord[] buildRecs = buildRecSvc.findAllBuildRecordByName(buildRecName, false, projectArea);
                // the buildRecord has not been created
                if (buildRecs == null || buildRecs.length == 0) {
                    // create the buildRec
                    IBuildIntegrationRestService.ParametersPostBuildRecord buildRecParam = new IBuildIntegrationRestService.ParametersPostBuildRecord();
                    buildRecParam.newBuildRecord = true;
                    buildRecParam.projectArea = projectArea.getItemId().getUuidValue();
                    buildRecParam.name = buildRecName;
                    buildRecParam.state = "com.ibm.rqm.buildintegration.buildstate.complete";
                    buildRecParam.status = "com.ibm.rqm.buildintegration.buildstatus.ok";
                    buildRecParam.endTime = System.currentTimeMillis();

                    buildRecParam.providerTypeId = "com.ibm.rqm.buildintegration.common.manualProvider";
                    if (buildDef != null) {
                        buildRecParam.parentBuildDefinitionItemId = buildDef.getItemId().getUuidValue();
                    }
                    buildRecord = buildIntegrationSvc.postBuildRecord(buildRecParam);
                }
                // already some BuildRecords found by buildRecName
                else {
                    // only one we will link it
                    if (buildRecs.length == 1) {
                        // One match is used; several fall back to the record web id.
                        buildRecord = buildRecs[0];
                    }
                    // more than one Build Result found, ideally should not come here
                    // using ID firstly
                    else {
                        buildRecId = getExecutionVariableValue("RQM_BUILDRECORD_WEBID", executionResult);
                        if (RestUtils.isParameterSet(buildRecId)) {
                            buildRecord = buildRecSvc.findBuildRecordById(Integer.parseInt(buildRecId));
                        }
                    }
                }
            }

            if (buildRecord != null) {
                // A resolved record is linked to the result, and isBuildSet turns off the
                // parameter-based linking below.
                ExecutionBuildInfoUtil.setExecutionResultBuildRecordURILink(projectArea, itemSvc,
                        (IBuildRecordHandle) buildRecord.getItemHandle(), executionResult, auditService, internalOslcSvc, linkService,
                        buildDefSvc, true);
                isBuildSet = true;
            }

        }

        if (!isBuildSet) {
            // If there is a build record, set link to the execution result
            if (RestUtils.isParameterSet(params.buildRecordItemId)) {
                IBuildRecordHandle buildRecordH = (IBuildRecordHandle) IBuildRecord.ITEM_TYPE.createItemHandle(
                        UUID.valueOf(params.buildRecordItemId), null);
                ExecutionBuildInfoUtil.setExecutionResultBuildRecordURILink(projectArea, itemSvc, buildRecordH, executionResult,
                        auditService, internalOslcSvc, linkService, buildDefSvc, true);
            }

            /*
             * Latest build link - a new result gets the latest build linked to its EWI.
             */
            else if (RestUtils.isParameterSet(params.ewiItemId) && params.newExecutionResult
                    && !params.removeBuildLink && RestUtils.isParameterSet(params.script)) {
                try {
                    ITestcaseExecutionRecordHandle ewiHandle = (ITestcaseExecutionRecordHandle) ITestcaseExecutionRecord.ITEM_TYPE.createItemHandle(
                            UUID.valueOf(params.ewiItemId), null);
                    Collection<ILink> links = getExecutionResultService().findLinks(ewiHandle,
                            LinkEndpoints.LATEST_BUILD_FOR_TER.getLinkType(), ITestArtifactCommon.EndpointType.SOURCE);
                    if (links.size() > 0) {
                        // Only the first latest-build link is used.
                        ILink link = links.iterator().next();
                        IBuildRecordHandle buildRecordH = (IBuildRecordHandle) link.getTargetRef().resolve();
                        if (buildRecordH != null) {
                            ExecutionBuildInfoUtil.setExecutionResultBuildRecordURILink(projectArea, itemSvc, buildRecordH,
                                    executionResult, auditService, internalOslcSvc, linkService, buildDefSvc, true);
                        }
                    }
                } catch (TeamRepositoryException e) {
                    // A failed latest-build lookup is logged, not thrown, so the result still
                    // saves.
                    LogUtils.error("com.ibm.rqm.execution.service", e, "EXEC_RESULT_REST_SVC_ERROR1", new Object[] { e.getMessage() });
                }
            } else if (params.removeBuildLink) {
                ExecutionBuildInfoUtil.setExecutionResultBuildRecordURILink(projectArea, itemSvc, null, executionResult, auditService,
                        internalOslcSvc, linkService, buildDefSvc, true);
            }
        }

        /*
         * ELEMENT RESULTS
         */
        if (RestUtils.isParameterSet(params.elementResultJsonString)) {
            // Replaces the whole step list from the JSON. Elements whose elementID names an
            // existing step are updated; others are created, and each is saved as it is built.
            executionResult.getStepResults().clear();
            boolean saveElements = true;
            executionResult.getStepResults().addAll(
                    Arrays.asList(fromJSONString(itemSvc, params.elementResultJsonString, saveElements, executionResult)));
            needToManageTestedByUpdates = true;
            isResultOfStepResultChanged = true;

            /*
             * We have changed the step results that will mean we have to re-calculate the points, state, startTime and endTime
             */
            if (isResultOfStepResultChanged) {
                pointOrStateOrCountChanged = true;
                // When points were sent, only step counts are recomputed (third argument false);
                // otherwise points and counts both come from the steps.
                if (!isPointsProvided) {
                    ExecutionRestServiceUtil
                            .fillPointsAndCountsByStep(executionResult, executionResult.getWeight(), true, true, itemSvc);
                } else {
                    // fill up the count of steps
                    ExecutionRestServiceUtil.fillPointsAndCountsByStep(executionResult, executionResult.getWeight(), false, true,
                            itemSvc);
                }
            }
        } else if (RestUtils.isParameterSet(params.elementApplyAllJsonString)) {
            // Applying one verdict to many steps is refused while actual results are mandatory.
            if (IS_ACTUALSTEPRESULT_MUST) {
                throw new TeamRepositoryException(Messages.getClientString("ExecutionResultRestService.31"));
            }
            // Each JSON object applies one verdict to a set of steps: an explicit stepIndices
            // list, or the range startIndex..endIndex, which defaults to 0 through the last step.
            JSONArray jsArray = JSONUtil.toJSONArray(params.elementApplyAllJsonString);
            IExecutionResultService erSvc = (IExecutionResultService) getService(IExecutionResultService.class);
            Iterator iterator = jsArray.iterator();
            while (iterator.hasNext()) {
                Object jsObj = iterator.next();
                // Read from the working copy on every object, so each object sees the same list.
                List<IExecutionElementResultHandle> stepResults = executionResult.getStepResults();
                int totalSteps = stepResults.size();

                JSONObject object = (JSONObject) jsObj;
                String resultId = object.get("result") != null ? object.get("result").toString() : null;
                Integer startIndex = object.get("startIndex") != null ? Integer.valueOf(object.get("startIndex").toString()) : 0;
                Integer endIndex = object.get("endIndex") != null ? Integer.valueOf(object.get("endIndex").toString()) : totalSteps - 1;
                JSONArray jsArrayIndices = object.get("stepIndices") != null ? (JSONArray) object.get("stepIndices") : null;

                // The range check uses only start and end; explicit stepIndices are not checked
                // here, so an out-of-range index fails when the step is read.
                if (startIndex < 0 || endIndex >= totalSteps) {
                    throw new TeamRepositoryException(MessageFormat.format(
                            Messages.getClientString("ExecutionResultRestService.13"), startIndex, endIndex, totalSteps));
                }

                int[] stepIndices = null;

                if (jsArrayIndices != null) {
                    stepIndices = new int[jsArrayIndices.size()];
                    int i = 0;
                    for (Object index : jsArrayIndices) {
                        int stepIndex = Integer.valueOf(index.toString());
                        stepIndices[i++] = stepIndex;
                    }
                } else {
                    // Example: startIndex 2 and endIndex 4 give stepIndices [2, 3, 4].
                    stepIndices = new int[endIndex - startIndex + 1];
                    int j = 0;
                    for (int i = startIndex; i <= endIndex; i++) {
                        stepIndices[j++] = i;
                    }
                }

                // End time is now unless the caller sent one.
                long endTime = params.endTime == 0 ? System.currentTimeMillis() : params.endTime;

                // The result's end time is set when explicit indices are used, or when the range
                // reaches the last step and no end time was sent. Example: 5 steps, endIndex 4, no
                // endTime: the result ends now.
                if ((endIndex + 1 == totalSteps && params.endTime == 0) || jsArrayIndices != null) {
                    executionResult.setEndTime(endTime);
                }

                // The verdict must be a default state id; an unknown id fails the whole call.
                DefaultExecutionState stateT = DefaultExecutionState.getStateById(resultId);
                if (stateT == null) {
                    throw new TeamRepositoryException(Messages.getClientString("ExecutionResultRestService.14",
                            new Object[] { resultId }));
                }

                // True for any verdict more severe than not run; such verdicts also stamp the step
                // times.
                boolean stepExecutionCompleted = DefaultExecutionState.NOTRUN.getSeverity() < stateT.getSeverity();

                for (int k = 0; k <= stepIndices.length - 1; k++) {
                    int index = stepIndices[k];
                    IExecutionElementResult stepResult = (IExecutionElementResult) itemSvc.fetchItem(stepResults.get(index), null)
                            .getWorkingCopy();
                    // Only steps still not run change, and among those, manual keyword steps are
                    // skipped unless they are information steps.
                    if ((stepResult.getKeywordType() != KeywordStepType.MANUALKEYWORD_LITERAL || IManualExecutionScript.INFORMATION_ELEMENT_TYPE
                            .equals(stepResult.getStepType()))
                            && stepResult.getResult().equals(DefaultExecutionState.NOTRUN.getId())) {
                        stepResult.setResult(stateT.getId());
                        if (stepExecutionCompleted) {
                            // A start time is filled only when missing; the end time is always
                            // overwritten.
                            if (stepResult.getStartTime() <= 0) {
                                stepResult.setStartTime(endTime);
                            }
                            stepResult.setEndTime(endTime);
                        }
                        // Datapool and variable placeholders in the description and expected
                        // result are replaced with this result's values as the step is applied.
                        String desc = ExecutionRestServiceUtil.replaceDatapoolAndVariables(fromIContent(stepResult.getDescription()),
                                null, null, executionResult, itemSvc, erSvc);
                        if (desc != null) {
                            stepResult.setDescription(createIContent(desc, "application/xhtml+xml"));
                        }
                        String exptResult = ExecutionRestServiceUtil.replaceDatapoolAndVariables(
                                fromIContent(stepResult.getExpectedResult()), null, null, executionResult, itemSvc, erSvc);
                        if (exptResult != null) {
                            stepResult.setExpectedResult(createIContent(exptResult, "application/xhtml+xml"));
                        }
                        // testedBy is set only when the new verdict is not "not run".
                        if (!stepResult.getResult().equals(DefaultExecutionState.NOTRUN.getId())) {
                            stepResult.setTestedBy(getAuthenticatedContributor());
                        }
                        needToManageTestedByUpdates = true;
                        isResultOfStepResultChanged = true;
                        // Each step is saved on its own and a modification event is raised in the
                        // result's process area.
                        stepResult = (IExecutionElementResult) TransactionUtils.saveItem(itemSvc, stepResult);
                        ((ITrsEventService) getService(ITrsEventService.class)).createItemModifiedEvent(stepResult,
                                executionResult.getProcessArea());
                    }
                }
            }

            if (isResultOfStepResultChanged) {
                pointOrStateOrCountChanged = true;
                if (!isPointsProvided) {
                    ExecutionRestServiceUtil
                            .fillPointsAndCountsByStep(executionResult, executionResult.getWeight(), true, true, itemSvc);
                } else {
                    ExecutionRestServiceUtil.fillPointsAndCountsByStep(executionResult, executionResult.getWeight(), false, true,
                            itemSvc);
                }
            }
        } else if (RestUtils.isParameterSet(params.updatedElementResultJsonString)) {
            // Each object names one step by elementID and gives the fields to change.
            JSONArray jsArray = JSONUtil.toJSONArray(params.updatedElementResultJsonString);
            ICustomAttributeValueRestService valueSvc = (ICustomAttributeValueRestService) getService(ICustomAttributeValueRestService.class);
            Iterator iterator = jsArray.iterator();
            while (iterator.hasNext()) {

                Object obj = iterator.next();
                JSONObject object = (JSONObject) obj;
                // A missing elementID fails the call and quotes the offending object.
                String itemId = object.get("elementID") != null ? object.get("elementID").toString() : null;
                if (itemId == null) {
                    throw new TeamRepositoryException(Messages.getClientString("ExecutionResultRestService.32",
                            new Object[] { object.toString() }));
                }

                UUID updateStepItemId = UUID.valueOf(itemId);

                List<IExecutionElementResultHandle> stepResults = executionResult.getStepResults();
                IExecutionElementResult matchingResult = null;
                int topLevelIndex = 0;
                int keywordIndex = 0;
                String stepIndex = "";

                // The scan finds the step and builds its display index, used in error messages.
                for (IExecutionElementResultHandle stepResultH : stepResults) {
                    IExecutionElementResult stepResult = (IExecutionElementResult) itemSvc.fetchItem(stepResultH, null);
                    int type = stepResult.getKeywordType().getValue();
                    // keyword type 3 is numbered under the preceding top-level step
                    if (type == 3) {
                        keywordIndex++;
                    } else {
                        topLevelIndex++;
                        keywordIndex = 0;
                    }
                    if (stepResultH.getItemId().equals(updateStepItemId)) {
                        matchingResult = stepResult;
                        break;
                    }
                }
                String keywordIndexStr = "";
                if (keywordIndex > 0) {
                    keywordIndexStr = new StringBuilder(".").append(keywordIndex).toString();
                }
                stepIndex = new StringBuilder(String.valueOf(topLevelIndex)).append(keywordIndexStr).toString();

                // Not found: the error quotes the id and the object.
                if (matchingResult == null) {
                    throw new TeamRepositoryException(Messages.getClientString("ExecutionResultRestService.33", new Object[] { itemId,
                            object.toString() }));
                }
                String result = object.get("result") != null ? object.get("result").toString() : null;
                String actualResult = object.get("actualResult") != null ? object.get("actualResult").toString().trim() : null;
                String customAttributes = object.get("customAttributes") != null ? object.get("customAttributes").toString().trim()
                        : null;
                String currentActualResult = fromIContent(matchingResult.getActualResult());
                String comment = object.get("comment") != null ? object.get("comment").toString().trim() : null;

                // With no comment sent, a change of verdict or actual result may require one: when
                // the server option service.step.requireCommentOnUpdate is on, the call fails and
                // names the step's display index.
                if (!RestUtils.isParameterSet(comment)) {
                    boolean interestingObjectsChanged = false;
                    if (result != null) {
                        if (!result.equals(matchingResult.getResult())) {
                            interestingObjectsChanged = true;
                        }
                    }
                    if (actualResult != null) {
                        if (currentActualResult != null) {
                            // The actual result is compared after unescaping, the same form that
                            // is stored.
                            String unescapedActualResult = CommonUtils.unEscapeUnicode(CommonUtils.unescape(actualResult));
                            if (!unescapedActualResult.equals(currentActualResult)) {
                                interestingObjectsChanged = true;
                            }
                        } else {
                            if (actualResult.length() != 0) {
                                interestingObjectsChanged = true;
                            }
                        }
                    }

                    boolean requireCommentOnUpdate = getBooleanConfigProperty("service.step.requireCommentOnUpdate");

                    if (interestingObjectsChanged && requireCommentOnUpdate) {
                        throw new TeamRepositoryException(Messages.getClientString("ExecutionResultRestService.34",
                                new Object[] { stepIndex }));
                    }
                }

                matchingResult = (IExecutionElementResult) matchingResult.getWorkingCopy();

                boolean isStepDirty = false;

                // PROCESS CUSTOM ATTRIBUTE
                if (customAttributes != null) {
                    // Custom attributes are compared as sorted id-plus-value strings before and
                    // after; only a real change marks the step dirty.
                    String oldAttribute = getCustomAttributeForStepAsString(matchingResult, itemSvc);
                    matchingResult.getEnumeratedCustomAttributeValues().clear();
                    // now set the new value
                    PlanningRestUtil.processCustomAttributesWithEnumeration(matchingResult, customAttributes, itemSvc, valueSvc);
                    String newAttribute = getCustomAttributeForStepAsString(matchingResult, itemSvc);
                    if (oldAttribute != null && newAttribute != null && !newAttribute.equals(oldAttribute)) {
                        isStepDirty = true;
                    }
                }

                // RESULT
                if (result != null && !result.equals(matchingResult.getResult())) {
                    matchingResult.setResult(result);
                    isStepDirty = true;
                    isResultOfStepResultChanged = true;

                    matchingResult.setTestedBy(getAuthenticatedContributor());
                    needToManageTestedByUpdates = true;
                }

                // ACTUAL RESULT
                if (actualResult != null) {
                    // The stored value is the unescaped text, saved as XHTML content.
                    String unescapedActualResult = CommonUtils.unEscapeUnicode(CommonUtils.unescape(actualResult));
                    boolean actualResultUpdated = false;
                    if (currentActualResult != null) {
                        if (!unescapedActualResult.equals(currentActualResult)) {
                            matchingResult.setActualResult(createIContent(unescapedActualResult, "application/xhtml+xml"));
                            isStepDirty = true;
                            actualResultUpdated = true;
                        }
                    } else {
                        matchingResult.setActualResult(createIContent(unescapedActualResult, "application/xhtml+xml"));
                        isStepDirty = true;
                        actualResultUpdated = true;
                    }

                    // The mandatory check runs only when the actual result was actually changed to
                    // an empty value, and never for remote-script results or keyword steps.
                    if (IS_ACTUALSTEPRESULT_MUST // check those settings which are part of US advanced settings
                            && !isResultContainRemoteScript(executionResult) && // check those results which are using remote scripts
                            !IManualExecutionScript.KEYWORD_ELEMENT_TYPE.equals(matchingResult.getStepType()) && // check if the step is a keyword step
                            actualResultUpdated && // check if the actual result is updated
                            actualResult.trim().length() == 0) { // validate that actualResult is not empty
                        throw new TeamRepositoryException(Messages.getClientString("ExecutionResultRestService.30",
                                new Object[] { stepIndex }));
                    }
                }

                // COMMENT
                if (comment != null) {
                    // Any sent comment, even an identical one, marks the step dirty.
                    matchingResult.setComment2(comment);
                    isStepDirty = true;
                }

                // removeStepAttachmentItemIds
                String removedStepAttachmentIdsJson = object.get("removeStepAttachmentItemIds") != null ? object.get(
                        "removeStepAttachmentItemIds").toString().trim() : null;
                if (removedStepAttachmentIdsJson != null) {
                    // Attachment id lists arrive as JSON string arrays inside the object.
                    String[] removedAttachmentItemIdsArr = toStringArrayFromJsonString(removedStepAttachmentIdsJson);
                    removeStepAttachments(executionResult, matchingResult, removedAttachmentItemIdsArr);
                }

                // addStepAttachmentItemIds
                String addedStepAttachmentIdsJson = object.get("addStepAttachmentItemIds") != null ? object.get(
                        "addStepAttachmentItemIds").toString().trim() : null;
                if (addedStepAttachmentIdsJson != null) {
                    String[] addtAttachmentItemIdsArr = toStringArrayFromJsonString(addedStepAttachmentIdsJson);
                    addStepAttachments(executionResult, matchingResult, addtAttachmentItemIdsArr);
                }

                // updateDefectProperties
                String updateDefectProps = object.get("updateDefectProperties") != null ? object.get("updateDefectProperties")
                        .toString().trim() : null;
                if (updateDefectProps != null) {
                    // Defect properties only prune defect links that are not listed; see
                    // updateDefectProperties.
                    List<IPropertyEntry> defectProps = fromJSONStringToProperties(updateDefectProps);
                    updateDefectProperties(matchingResult, defectProps);
                }

                // Only dirty steps are saved and announced.
                if (isStepDirty) {
                    matchingResult = (IExecutionElementResult) TransactionUtils.saveItem(itemSvc, matchingResult);
                    ((ITrsEventService) getService(ITrsEventService.class)).createItemModifiedEvent(matchingResult, erProcessArea);
                }
            }

            // Points and counts are recomputed once, after all objects are processed.
            if (isResultOfStepResultChanged) {
                pointOrStateOrCountChanged = true;
                if (!isPointsProvided) {
                    ExecutionRestServiceUtil
                            .fillPointsAndCountsByStep(executionResult, executionResult.getWeight(), true, true, itemSvc);
                } else {
                    ExecutionRestServiceUtil.fillPointsAndCountsByStep(executionResult, executionResult.getWeight(), false, true,
                            itemSvc);
                }
            }
        }

        else if (params.elementResultParams != null) {
            IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
            // Rebuilds the step list in parameter order. Existing steps are matched by
            // stepResultItemId and removed from this map; what is left is deleted after the result
            // is saved.
            obsoleteStepsMap = new HashMap<UUID, IExecutionElementResultHandle>(executionResult.getStepResults().size());
            for (IExecutionElementResultHandle stepH : executionResult.getStepResults()) {
                obsoleteStepsMap.put(stepH.getItemId(), stepH);
            }
            executionResult.getStepResults().clear();

            ICustomAttributeValueRestService valueSvc = (ICustomAttributeValueRestService) getService(ICustomAttributeValueRestService.class);

            List<IExecutionElementResultHandle> stepResults = executionResult.getStepResults();
            for (int i = 0; i < params.elementResultParams.length; i++) {
                boolean isChanged = false;
                IExecutionElementResult stepResult = null;

                UUID stepItemId = params.elementResultParams[i].stepResultItemId;
                // remove both finds the step and marks it kept. A duplicate id in the params finds
                // nothing the second time, and a new step is created instead.
                IExecutionElementResultHandle stepH = (stepItemId != null) ? obsoleteStepsMap.remove(stepItemId) : null;

                if (stepH != null) {
                    try {
                        stepResult = (IExecutionElementResult) itemSvc.fetchItem(stepH, null).getWorkingCopy();
                    } catch (ItemNotFoundException e) {
                        // A listed step that no longer exists is recreated with the same item id.
                        stepResult = (IExecutionElementResult) IExecutionElementResult.ITEM_TYPE.createItem();
                        stepResult.setItemId(stepH.getItemId());
                    }
                }

                else {
                    // Entries without a known id become new steps, already marked changed.
                    stepResult = (IExecutionElementResult) IExecutionElementResult.ITEM_TYPE.createItem();
                    isChanged = true;
                }

                // DATAPOOL ROW NUMBER
                if ((params.elementResultParams[i].datapoolRowNumber != null)
                        && (params.elementResultParams[i].datapoolRowNumber != 0)
                        && (stepResult.getDatapoolRowNumber() != params.elementResultParams[i].datapoolRowNumber)) {
                    // A datapool row of null or 0 means keep the stored row.
                    stepResult.setDatapoolRowNumber(params.elementResultParams[i].datapoolRowNumber);
                    isChanged = true;
                }

                // TESTED BY
                stepResult.setTestedBy(getAuthenticatedContributor());
                needToManageTestedByUpdates = true;

                // EXPECTED RESULT
                if (params.elementResultParams[i].expectedResult != null) {
                    // The stored text is unescaped before comparing; see isStringContentChanged
                    // for how the outer markup is ignored.
                    String oldExpectedResult = CommonUtils.unEscapeUnicode(CommonUtils.unescape(fromIContent(stepResult
                            .getExpectedResult())));

                    if (isStringContentChanged(oldExpectedResult, params.elementResultParams[i].expectedResult)) {
                        isChanged = true;

                        if (RestUtils.isParameterSet(params.elementResultParams[i].expectedResult)) {
                            stepResult.setExpectedResult(createIContent(params.elementResultParams[i].expectedResult,
                                    "application/xhtml+xml"));
                        }

                        else {
                            // An empty expected result clears the stored value.
                            stepResult.setExpectedResult(null);
                        }

                    }
                }
                // ACTUAL RESULT
                boolean isKeywordStep = IManualExecutionScript.KEYWORD_ELEMENT_TYPE.equals(stepResult.getStepType());
                // isKeywordStep is read from the step as it is before stepType from the params is
                // applied.
                String actualResult = params.elementResultParams[i].actualResult;
                if (actualResult != null) {
                    if (IS_ACTUALSTEPRESULT_MUST // check those settings which are part of US advanced settings
                            && !isResultContainRemoteScript(executionResult) && // check those results which are using remote scripts
                            !RestUtils.isParameterSet(actualResult) && !isKeywordStep) { // check if the step is a keyword step
                        throw new TeamRepositoryException(Messages.getClientString("ExecutionResultRestService.30",
                                new Object[] { i + 1 }));
                    }
                    // Compared after unescaping, like the expected result.
                    String oldActualResult = CommonUtils.unEscapeUnicode(CommonUtils.unescape(fromIContent(stepResult.getActualResult())));

                    if (isStringContentChanged(oldActualResult, actualResult)) {
                        isChanged = true;

                        if (RestUtils.isParameterSet(actualResult)) {
                            stepResult.setActualResult(createIContent(actualResult, "application/xhtml+xml"));
                        }

                        else {
                            stepResult.setActualResult(null);
                        }
                    }
                } else {
                    if (IS_ACTUALSTEPRESULT_MUST // check those settings which are part of US advanced settings
                            && !isResultContainRemoteScript(executionResult) && // check those results which are using remote scripts
                            (stepResult.isNewItem() && !isKeywordStep)) { // check if the step is a keyword step
                        // A new non-keyword step with no actual result fails while actual results
                        // are mandatory; the message uses the 1-based position in the params.
                        throw new TeamRepositoryException(Messages.getClientString("ExecutionResultRestService.30",
                                new Object[] { i + 1 }));
                    }
                }

                // RESULT
                if (params.elementResultParams[i].resultElementStateTypeId != null) {
                    // A new verdict applies only when the id is known and the step already has a
                    // result.
                    DefaultExecutionState stateT = DefaultExecutionState.getStateById(params.elementResultParams[i].resultElementStateTypeId);
                    if (stateT != null && stepResult.getResult() != null && !stepResult.getResult().equals(stateT.getId())) {
                        stepResult.setResult(stateT.getId());
                        isResultOfStepResultChanged = true;
                        isChanged = true;
                    }

                }

                // START TIME
                if ((params.elementResultParams[i].startTime != 0)
                        && (params.elementResultParams[i].startTime != stepResult.getStartTime())) {
                    // Start time: an explicit, different value wins. Otherwise a step that has run
                    // and has no start takes the result's start time, or now.
                    stepResult.setStartTime(params.elementResultParams[i].startTime);
                    isChanged = true;
                } else if (stepResult.getStartTime() == 0) {
                    String resultId = stepResult.getResult();
                    if (resultId != null && !resultId.equals(DefaultExecutionState.NOTRUN.getId())) {
                        long startTime = executionResult.getStartTime();
                        if (startTime != 0) {
                            stepResult.setStartTime(startTime);
                        } else {
                            stepResult.setStartTime(System.currentTimeMillis());
                        }
                    }
                }

                // END TIME
                if ((params.elementResultParams[i].endTime != 0)
                        && (params.elementResultParams[i].endTime != stepResult.getEndTime())) {
                    // End time follows the same rule, using the result's end time.
                    stepResult.setEndTime(params.elementResultParams[i].endTime);
                    isChanged = true;
                } else if (stepResult.getEndTime() == 0) {
                    String resultId = stepResult.getResult();
                    if (resultId != null && !resultId.equals(DefaultExecutionState.NOTRUN.getId())) {
                        long endTime = executionResult.getEndTime();
                        if (endTime != 0) {
                            stepResult.setEndTime(endTime);
                        } else {
                            stepResult.setEndTime(System.currentTimeMillis());
                        }
                    }
                }

                // DESCRIPTION
                if (params.elementResultParams[i].description != null) {
                    String oldDescription = CommonUtils.unEscapeUnicode(CommonUtils.unescape(fromIContent(stepResult.getDescription())));

                    if (isStringContentChanged(oldDescription, params.elementResultParams[i].description)) {
                        stepResult.setDescription(createIContent(params.elementResultParams[i].description, "application/xhtml+xml"));
                        isChanged = true;
                    }
                }

                // COMMENT
                if (params.elementResultParams[i].comment != null) {
                    // Comparison falls back from comment to comment2; the new value is always
                    // written to comment2.
                    String oldComment = stepResult.getComment();
                    if (!RestUtils.isParameterSet(oldComment)) {
                        oldComment = stepResult.getComment2();
                    }

                    if (oldComment != null) {
                        if (!oldComment.equals(params.elementResultParams[i].comment)) {
                            isChanged = true;
                        }
                    }

                    else if (params.elementResultParams[i].comment != null) {
                        isChanged = true;
                    }
                    stepResult.setComment2(params.elementResultParams[i].comment);
                }

                // COMPARE
                if (params.elementResultParams[i].compare != null) {
                    // compare is handled like the comment, but stored in its own field.
                    String oldCompare = stepResult.getCompare();
                    if (oldCompare != null) {
                        if (!oldCompare.equals(params.elementResultParams[i].compare)) {
                            isChanged = true;
                        }
                    }

                    else if (params.elementResultParams[i].compare != null) {
                        isChanged = true;
                    }
                    stepResult.setCompare(params.elementResultParams[i].compare);
                }

                // STEP TYPE
                if ((params.elementResultParams[i].stepType != null)
                        && !params.elementResultParams[i].stepType.equals(stepResult.getStepType())) {
                    // A changed step type marks the step changed.
                    stepResult.setStepType(params.elementResultParams[i].stepType);
                    isChanged = true;
                }

                // KEYWORD STEP TYPE
                if (params.elementResultParams[i].keywordStepType != null) {
                    // The keyword type is set whenever sent, without marking the step changed.
                    stepResult.setKeywordType(KeywordStepType.get(params.elementResultParams[i].keywordStepType.intValue()));
                }

                // REMOVE STEP ATTACHMENT ITEM IDS
                if (params.elementResultParams[i].removeStepAttachmentItemIds != null
                        && params.elementResultParams[i].removeStepAttachmentItemIds.length > 0) {
                    // Sent attachment lists always mark the step changed.
                    isChanged = true;
                    removeStepAttachments(executionResult, stepResult, params.elementResultParams[i].removeStepAttachmentItemIds);
                }

                // ADD STEP ATTACHMENT ITEM IDS
                if (params.elementResultParams[i].addStepAttachmentItemIds != null
                        && params.elementResultParams[i].addStepAttachmentItemIds.length > 0) {
                    isChanged = true;
                    addStepAttachments(executionResult, stepResult, params.elementResultParams[i].addStepAttachmentItemIds);
                }

                // ADD PROPERTIES
                if (params.elementResultParams[i].addProperties != null && params.elementResultParams[i].addProperties.length > 0
                        && (params.elementResultParams[i].addProperties.length % 3 == 0)) {
                    // addProperties is a flat array of triples: type, key, value. Example: [t, k,
                    // v, t2, k2, v2] adds two properties. Arrays whose length is not a multiple of
                    // three are ignored entirely, and entries are appended, not replaced.
                    List<IPropertyEntry> oldPropertyList = stepResult != null ? stepResult.getProperties() : new ArrayList<IPropertyEntry>();

                    for (int i2 = 0; i2 < params.elementResultParams[i].addProperties.length; i2 += 3) {
                        IPropertyEntry propEntry = (IPropertyEntry) IPropertyEntry.HELPER_TYPE.createHelper();

                        propEntry.setKey(params.elementResultParams[i].addProperties[i2 + 1]);
                        propEntry.setValue(params.elementResultParams[i].addProperties[i2 + 2]);
                        propEntry.setPropertyType(params.elementResultParams[i].addProperties[i2]);

                        for (IPropertyEntry entry : oldPropertyList) {
                            if (entry.getKey().equals(params.elementResultParams[i].addProperties[i2 + 1])) {
                                if (entry.getValue() != null && entry.getValue().equals(params.elementResultParams[i].addProperties[i2 + 2])) {
                                    isChanged = false;
                                    break;
                                }
                            }
                        }

                        stepResult.getProperties().add(propEntry);
                    }
                }

                // CUSTOM ATTRIBUTE
                if (params.elementResultParams[i].customAttributeJson != null) {
                    // Custom attributes are compared before and after through their canonical
                    // strings.
                    String oldAttribute = getCustomAttributeForStepAsString(stepResult, rSvc);
                    stepResult.getEnumeratedCustomAttributeValues().clear();
                    // now set te new value
                    PlanningRestUtil.processCustomAttributesWithEnumeration(stepResult,
                            params.elementResultParams[i].customAttributeJson.toString(), itemSvc, valueSvc);
                    String newAttribute = getCustomAttributeForStepAsString(stepResult, rSvc);
                    if (oldAttribute != null && newAttribute != null && !newAttribute.equals(oldAttribute)) {
                        isChanged = true;
                    }
                }

                if (isChanged) {
                    // Changed steps are saved and announced in the result's area.
                    stepResult = (IExecutionElementResult) TransactionUtils.saveItem(itemSvc, stepResult);
                    ((ITrsEventService) getService(ITrsEventService.class))
                            .createItemModifiedEvent(stepResult, erProcessArea);
                } else if (stepH != null) {
                    // Unchanged existing steps are refetched, so the list gets a stored handle.
                    stepResult = (IExecutionElementResult) itemSvc.fetchItem(stepH, null);
                }

                stepResults.add(stepResult);
            }

            /*
             * We have changed the step results that will mean we have to re-calculate the points and state and startTime and endTime
             * Reason: Point and State are cached fields and will take into account steps only if steps exist. If all steps are removed
             * the step results must take values from execution result instead of being 0
             */
            if (!isPointsProvided && (isResultOfStepResultChanged || stepResults.size() == 0)) {
                // When no steps remain, points come from the result state, if one was set.
                if (stepResults.size() > 0) {
                    ExecutionRestServiceUtil
                            .fillPointsAndCountsByStep(executionResult, executionResult.getWeight(), true, true, itemSvc);
                } else {
                    if (resultState != null) {
                        ExecutionRestServiceUtil.fillPointsByState(executionResult, executionResult.getWeight(), resultState);
                    }
                }
                pointOrStateOrCountChanged = true;
            } else if (isResultOfStepResultChanged) {
                // Points were sent: only the counts are refreshed.
                ExecutionRestServiceUtil
                        .fillPointsAndCountsByStep(executionResult, executionResult.getWeight(), false, true, itemSvc);
                pointOrStateOrCountChanged = true;
            }
        }

        // TODO: this state rollup/ recompute should be part of a common save/update of an exec result and would
        // probably make sense to deal with the rollup/recompute logic only in one place ideally
        int inProgressSeverity = DefaultExecutionState.IN_PROGRESS.getSeverity();
        IExecutionResultStateHandle oldStateHandle = executionResult.getState();
        // The state read here already includes the in-progress state that new results received
        // above.
        IExecutionResultState oldState = oldStateHandle != null ? resultStateSvc.findState(oldStateHandle.getItemId(), projectArea)
                : null;
        // null when the result had no state.
        Integer oldSeverity = oldState != null ? Integer.valueOf(oldState.getSeverity()) : null;

        if (resultState != null) {
            // state changed in the middle of the run, verify user has proper perms to change step results
            if (oldSeverity != null && oldSeverity != resultState.getSeverity() && oldSeverity > inProgressSeverity) {
                ((IPermissionService) getService(IPermissionService.class)).assertPermissionProcessAreaHandle(processAreaHandle,
                        "com.ibm.rqm.execution.result.save", "editActualResult");
            }

            // An explicit state is applied, and steps still not run are given a matching verdict.
            executionResult.setState(resultState);
            makeSureNoNotRunStepsLeft(executionResult, resultState, executionResult.getStepResults(), isPointsProvided);
            pointOrStateOrCountChanged = true;
        } else if ((oldSeverity == null || oldSeverity <= inProgressSeverity) && executionResult.getStepResults().size() > 0) {
            // No explicit state: while the result is not completed, its state is rolled up from
            // the steps.
            resultState = ExecutionRestServiceUtil
                    .rollupState(resultStateSvc, itemSvc, executionResult.getStepResults(), projectArea);
            if (resultState != null) {
                executionResult.setState(resultState);
            }
        }

        // set the end time when the result is in a completed state but has no end time yet
        if (resultState != null && resultState.getSeverity() > inProgressSeverity && executionResult.getEndTime() <= 0) {
            executionResult.setEndTime(System.currentTimeMillis());
        }

        // STATE
        fixupInvalidState(executionResult, projectArea, IWorkflowService.WorkflowType.TESTCASERESULT.name());

        if (params.workflowState != null) {
            // The workflow state changes after any invalid stored state has been fixed up.
            setState(projectArea, executionResult, params.workflowState, IWorkflowService.WorkflowType.TESTCASERESULT, params.isWebUI);
        }

        // Compares the workflow state read before this update with the requested one, to decide
        // whether to lock the result automatically.
        autoLockIfNecessary(processArea, executionResult, originalState, params.workflowState, ExecutionPackage.eINSTANCE
                .getExecutionTaskResult_Locked());

        // manage testedBy updates before the result is saved
        if (needToManageTestedByUpdates)
            manageTestedByUpdates(itemSvc, executionResult);

        // The one save of the result. The steps were saved before it, so the saved result refers
        // to stored step handles.
        executionResult = getExecutionResultService().save(executionResult, false);

        if (obsoleteStepsMap != null) {
            for (IExecutionElementResultHandle oldStep : obsoleteStepsMap.values()) {
                // Steps dropped from the list are deleted only after the result no longer refers
                // to them.
                itemSvc.deleteItemInTxn(oldStep);
            }
            obsoleteStepsMap.clear();
        }

        // set the update indicator to true if the result moves to a completed state
        if (resultState != null && resultState.getSeverity() > inProgressSeverity
                && (oldState == null || oldState.getSeverity() <= inProgressSeverity)) {
            // Moving from not completed to completed flags the execution request for completion.
            returnParams.isUpdateRequest = true;
        }

        if (ter != null && params.newExecutionResult) {
            // New results become the current result of their record in postUpdate.
            returnParams.isSetCurrentEWI = true;
        }

        // Notify suite of point or state updates
        // 1) if points proveded 2) the state/points changed in this method and not told to not notify
        // 3) the result is being marked as completed
        boolean isExecutionCompleted = oldSeverity != null && oldSeverity == inProgressSeverity && resultState != null
                && resultState.getSeverity() > inProgressSeverity;
        // Notifies when points were sent or recomputed, unless doNotUpdateSuitePointAndVerdict is
        // set; a move from exactly in progress to completed notifies regardless. Example: old in
        // progress, new passed, flag set, points recomputed: notified.
        if ((isPointsProvided || pointOrStateOrCountChanged)
                && (isExecutionCompleted || !params.doNotUpdateSuitePointAndVerdict)) {
            returnParams.isNotifyPointOrStateUpdated = true;
        }

        return executionResult;
    }

    /**
     * this method fetches all the custom attributes of a stepResult and concatenates all the Id and values together in an attribute string
     * 
     * @param stepResult
     *            stepResult for which we will fetch the custom attributes
     * @return string containing the Id and values of the custom attributes concatenated
     * @throws TeamRepositoryException
     */
    String getCustomAttributeForStepAsString(IExecutionElementResult stepResult, IRepositoryItemService rSvc)
            throws TeamRepositoryException {
        // Keyed by attribute item id, so an enumerated value overwrites a plain value of the same
        // attribute.
        HashMap<String, String> attributeMap = new HashMap<String, String>();

        // get all the non enumeration type attributes
        List<ICustomAttributeHandle> attrs = stepResult.getCustomAttributes();
        // Builds a canonical string for change detection. Non-null plain values and enumeration
        // value names are keyed by attribute id, the keys are sorted, and each is written as id
        // then value. Example: {b: "2", a: "x"} gives "ax" then "b2", so "axb2".
        for (ICustomAttributeHandle attr : attrs) {
            ICustomAttribute attribute = (ICustomAttribute) rSvc.fetchItem(attr, null);
            Object value = stepResult.getValue(attribute);

            // ignore any null values
            if (value != null) {
                attributeMap.put(attr.getItemId().getUuidValue(), value.toString());
            }
        }

        // get all the enumeration type attributes
        List<ICustomAttributeValueHandle> values = stepResult.getEnumeratedCustomAttributeValues();
        for (ICustomAttributeValueHandle valueH : values) {
            ICustomAttributeValue value = (ICustomAttributeValue) rSvc.fetchItem(valueH, null);
            attributeMap.put(value.getCustomAttribute().getItemId().getUuidValue(), value.getName());
        }

        // all the Ids sorted so we have order
        Set<String> keySet = attributeMap.keySet();
        ArrayList<String> list = new ArrayList<String>();
        for (String key : keySet) {
            list.add(key);
        }
        // sort the keys so that we have a sorted key string
        Collections.sort(list);

        // concatenate the ids and values as a part of the custom attributes string
        StringBuffer attribute = new StringBuffer();
        for (String key : list) {
            attribute.append(key);
            // An empty value contributes only its id.
            if (RestUtils.isParameterSet(attributeMap.get(key))) {
                attribute.append(attributeMap.get(key));
            }
        }
        return attribute.toString();
    }

    /**
     * Decides whether new text differs from old, ignoring the outermost markup. When both strings
     * contain ">" and a later "<", the text from the first ">" to before the last "<" is compared,
     * and equal inner text counts as unchanged. Otherwise exact equality decides. Two nulls count
     * as unchanged. Example: "<p>hi</p>" and "<div>hi</div>" both give ">hi", so the result is
     * false.
     */
    boolean isStringContentChanged(String oldString, String newString) {
        if (oldString == null && newString != null)
            return true;
        if (oldString != null && newString == null)
            return true;
        if (oldString != null && newString != null) {
            String oldSubString = null;
            String newSubString = null;
            int oldStartIndex = oldString.indexOf(">");
            int oldEndIndex = oldString.lastIndexOf("<");
            if (oldStartIndex != -1 && oldEndIndex != -1)
                oldSubString = oldString.substring(oldStartIndex, oldEndIndex);
            int newStartIndex = newString.indexOf(">");
            int newEndIndex = newString.lastIndexOf("<");
            if (newStartIndex != -1 && newEndIndex != -1)
                newSubString = newString.substring(newStartIndex, newEndIndex);
            if (oldSubString != null && newSubString != null && oldSubString.equals(newSubString))
                return false;
            return !oldString.equals(newString);
        } else
            return false;
    }

    /**
     * True when some property of the defect-view type has the given defect URI as its value;
     * properties of other types are ignored.
     */
    private boolean inPropertyList(String defectUri, List<IPropertyEntry> properties) {
        for (int i = 0; i < properties.size(); i++) {
            String value = properties.get(i).getValue();
            String pType = properties.get(i).getPropertyType();
            if (pType != null) {
                if (pType.equals("rtcdefectView")) {
                    if (value != null && (defectUri.equals(value))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Deletes the step's defect links whose defect URI is not listed among the properties. It only
     * deletes links and never creates any.
     */
    private void updateDefectProperties(IExecutionElementResult element, List<IPropertyEntry> properties)
            throws TeamRepositoryException {

        final ILinkService linkService = (ILinkService) this.getService(ILinkService.class);
        final ILinkServiceLibrary linkServiceLibrary = (ILinkServiceLibrary) linkService
                .getServiceLibrary(ILinkServiceLibrary.class);

        // Delete defect links of this step result that are no longer in the property list
        Collection<ILink> links = null;
        IExecutionElementResultHandle elementH = (IExecutionElementResultHandle) element.getItemHandle();
        // Defect links point from the defect URI to the step, so the step is the TARGET end.
        links = getExecutionResultService().findLinks(elementH,
                LinkEndpoints.LINK_TYPE_DEFECT_RELATEDTO_EXECUTION_ELEMENT_RESULT.getLinkType(),
                ITestArtifactCommon.EndpointType.TARGET);

        for (ILink link : links) {
            IReference sourceReference = link.getSourceRef();
            IURIReference defectUri = null;
            if (sourceReference != null && sourceReference.isURIReference()) {
                defectUri = (IURIReference) sourceReference;
                if (defectUri != null) {
                    // Links whose source is not a URI reference are kept.
                    if (!inPropertyList(defectUri.getURI().toString(), properties)) {
                        linkServiceLibrary.deleteLink(link);
                    }
                }
            }
        }
    }

    /**
     * @param itemSvc
     *            Repository item service.
     * @param executionResult
     *            Execution result modified.
     * @throws TeamRepositoryException
     *             Exception in Jazz repository.
     */
    private static void manageTestedByUpdates(IRepositoryItemService itemSvc, IExecutionResult executionResult)
            throws TeamRepositoryException {
        // Rebuilds the result's testedBy from scratch: it is cleared, then updateTestedBy is
        // called once for each step, so testers of removed steps drop out. Each step is fetched
        // separately.
        executionResult.getTestedBy().clear();
        for (IExecutionElementResultHandle elementResultHandle : executionResult.getStepResults()) {
            IExecutionElementResult elementResult = (IExecutionElementResult) itemSvc
                    .fetchItem(elementResultHandle, null);
            executionResult.updateTestedBy(elementResult);
        }
    }

    /**
     * Runs the follow-up work modifyER flagged, after the save: moves the execution request to
     * complete, makes this result the current one of its record, and notifies point/state
     * listeners. The project area is taken from the saved result's process area.
     */
    private void postUpdate(IExecutionResultRestService.ParamsPostReturn returnParams) throws TeamRepositoryException {
        IExecutionResult executionResult = returnParams.er;
        IRepositoryItemService itemSvc = (IRepositoryItemService) this.getService(IRepositoryItemService.class);

        // We need to update the request
        IProcessArea processArea = (IProcessArea) itemSvc.fetchItem(executionResult.getProcessArea(),
                new String[] { ProcessPackage.eINSTANCE.getProcessArea_ProjectArea().getName() });
        IProjectAreaHandle projectArea = processArea.getProjectArea();

        if (returnParams.isUpdateRequest) {
            // helperUpdateRequest leaves requests that are already finished or cancelled alone.
            helperUpdateRequest(projectArea, executionResult,
                    "com.ibm.rqm.executionframework.common.requeststate.complete"); //$NON-NLS-1$

        }
        if (returnParams.isSetCurrentEWI) {
            ITestcaseExecutionRecordHandle terH = (ITestcaseExecutionRecordHandle) executionResult.getExecutionRecord();
            ITestcaseExecutionRecord ter = (ITestcaseExecutionRecord) itemSvc.fetchItem(terH, null);
            ExecutionRestServiceUtil.setEWICurrentResult(itemSvc, ter, executionResult);
        }

        if (returnParams.isNotifyPointOrStateUpdated) {
            notifyPointOrStateUpdated(projectArea, executionResult);
        }
    }

    /**
     * Create a string array from the given JSON
     * 
     * @param jsonString
     *            - JSON array as String
     * @return the corresponding String array
     * @throws TeamRepositoryException
     */
    private String[] toStringArrayFromJsonString(String jsonString) throws TeamRepositoryException {
        // Null in gives null out; otherwise every array element must be a string, or the cast
        // fails.
        String[] rtn = null;
        if (jsonString != null) {
            JSONArray values = JSONUtil.toJSONArray(jsonString);
            List<String> valuesList = new ArrayList<String>();
            for (Object element : values) {
                String entry = (String) element;
                valuesList.add(entry);
            }
            rtn = valuesList.toArray(new String[valuesList.size()]);
            return rtn;
        } else {
            return rtn;
        }
    }

    @Override
    public ExecutionResultDTO postExecutionResultDTO(final IExecutionResultRestService.ParamsPostExecResult params)
            throws TeamRepositoryException {
        // Saves through postExecutionResult, then converts the result. resolveDefects is forced on
        // so the DTO carries defect links, and minimalDTO selects the smaller form.
        IExecutionResult result = postExecutionResult(params);
        if (result != null) {
            params.resolveDefects = true;
            if (!params.minimalDTO)
                return executionResultToDTO(result, params);
            else
                return executionResultToMinimalDTO(result);
        }
        return null;
    }

    @Override
    public ExecutionElementResultDTO postApplyStep(final IExecutionResultRestService.ParamsPostStepExecution params)
            throws TeamRepositoryException {
        // Runs doApplyStep in its own transaction and retries on stale data. Nine stale failures
        // are retried and the tenth is rethrown. Each attempt is a fresh transaction in which
        // doApplyStep fetches the result again.
        ITransactionService transactionSvc = (ITransactionService) this.getService(ITransactionService.class);
        int exceptionCount = 0;

        while (true) {
            try {
                return (ExecutionElementResultDTO) transactionSvc.runInTransaction(false,
                        new ITransactionRunnable<ExecutionElementResultDTO>() {
                    @Override
                    public ExecutionElementResultDTO run() throws TeamRepositoryException {
                        return ExecutionResultRestService.this.doApplyStep(params);
                    }

                });
            } catch (StaleDataException e) {
                if (++exceptionCount < 10) {
                    // try again
                } else
                    throw e;
            }
        }
    }

    /**
     * Applies one step outcome to a result and then adjusts the result: trims iterations, sets the
     * step's verdict, times, texts, attachments and properties, sets or rolls up the result state,
     * recomputes points, and can mark the record's current result and notify. Returns the step DTO
     * (an empty one when skipStepUpdate is set) together with the result's new state id, for the
     * client's next request.
     */
    private ExecutionElementResultDTO doApplyStep(ParamsPostStepExecution params) throws TeamRepositoryException {
    	ExecutionElementResultDTO elementResultDto = null;
    	IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
    	IPermissionService permSvc = (IPermissionService) getService(IPermissionService.class);

    	boolean needToManageTestedByUpdates = false;

    	IProcessAreaHandle processAreaHandle = ProcessUtil.getProcessContextHandle(params);
		IProcessArea processArea = (IProcessArea) rSvc.fetchItem(processAreaHandle, new String[]{ProcessPackage.eINSTANCE.getProcessArea_ProjectArea().getName()});
		IProjectAreaHandle projectArea = processArea.getProjectArea();
		
		// A null result id or a negative index returns null without changes; this is checked after
		// the process area has been read.
		if (params.executionResult == null || (params.stepIndex != null && params.stepIndex < 0)) {
			return null;
		}
		
		boolean isResultModified = false;
		IExecutionResultHandle handle = (IExecutionResultHandle) getItemHandle(IExecutionResult.ITEM_TYPE, params.executionResult, params.resultStateId);
		IExecutionResult result = null;
		//Fetch stateItem or ItemItem
		if (RestUtils.isParameterSet(params.resultStateId)) {
			// With a state id that exact state is read; otherwise the current item.
			result = (IExecutionResult) fetchState(handle);
		} else {
			result = (IExecutionResult) fetchItem(handle, null);
		}
		
		IExecutionElementResultHandle elementResultH = null;
		IProcessArea erProcessArea = (IProcessArea) rSvc.fetchItem(result.getProcessArea(), new String[]{ProcessPackage.eINSTANCE.getProcessArea_ProjectArea().getName()});
		// The result must belong to the project given in the params.
		if (!erProcessArea.getProjectArea().getItemId().getUuidValue().equals(params.projectArea)) {
			throw new TeamRepositoryException(Messages.getClientString("Execution_RestService_Common_6")); //$NON-NLS-1$
		}
		ITestcaseExecutionRecord ter = (ITestcaseExecutionRecord) rSvc.fetchItem(result.getExecutionRecord(), null);
		
        // The caller needs execute permission in the execution record's area, not the result's.
        permSvc.assertPermissionProcessAreaHandle(ter.getProcessArea(), "com.ibm.rqm.planning.testcase.execute", "execute"); //$NON-NLS-1$ //$NON-NLS-2$
		
		boolean finalApplyStep = true;//Stays true unless some non-keyword step is still NotRun.
		//always get new working copy
		IExecutionResult workingCopy = (IExecutionResult) result.getWorkingCopy();
		
		// Shrinking iterations drops trailing steps, since steps are laid out iteration after
		// iteration. Example: 12 steps, 3 iterations, params.iterations 2: 4 steps per iteration,
		// steps 8 to 11 removed.
		if(params.iterations!=null && params.iterations > 0 && params.iterations < workingCopy.getIterations()) {
			// remove redudant step results.
			int iterationSize = workingCopy.getStepResults().size() / (workingCopy.getIterations());
			List<IExecutionElementResultHandle> discardStepResults = workingCopy.getStepResults().subList(iterationSize*(params.iterations), workingCopy.getStepResults().size());
			workingCopy.getStepResults().removeAll(discardStepResults);
			needToManageTestedByUpdates = true;
			workingCopy.setIterations(params.iterations);
			isResultModified = true;
		}
		
		IExecutionElementResult elementResult = null;
		Integer stepIndex;
		IExecutionResultStateService.DefaultExecutionState resolvedType = null;
		
		if (!params.skipStepUpdate) {
			
			//Resolve the stateType if it's not null
			if (params.resultElementStateTypeId != null) {
				resolvedType = IExecutionResultStateService.DefaultExecutionState.getStateById(params.resultElementStateTypeId);
			}
			
			if (RestUtils.isParameterSet(params.stepItemId)) {
				// The step is chosen by item id first, then by index; neither being given is an
				// error naming the result.
				stepIndex = getElementResultIndexFromResult(workingCopy, UUID.valueOf(params.stepItemId));
				if (stepIndex == null) {
					throw new TeamRepositoryException("Testcase Result step not found with id " + params.stepItemId);
				}
				elementResultH = (IExecutionElementResultHandle) workingCopy.getStepResults().get(stepIndex);
			} else {
				if (params.stepIndex != null) {
					elementResultH = (IExecutionElementResultHandle) workingCopy.getStepResults().get(params.stepIndex);
					stepIndex = params.stepIndex;
				} else {
					throw new TeamRepositoryException(Messages.getClientString("ExecutionResultRestService.19", new Object[]{workingCopy.getName()})); //$NON-NLS-1$
				}
			}
			elementResult = (IExecutionElementResult) rSvc.fetchItem(elementResultH, null).getWorkingCopy();
			// Start defaults to now and end defaults to start. Example: 0 and 0 give now and now;
			// 100 and 0 give 100 and 100.
			long startTime = params.startTime != 0 ? params.startTime : System.currentTimeMillis();
			long endTime = params.endTime != 0 ? params.endTime : startTime;
			
			//Set stateType for the result
			if (params.resultElementStateTypeId != null && resolvedType != null) {
				// An unknown verdict id leaves the stored verdict as it is.
				elementResult.setResult(resolvedType.getId());
			}
			
			if (RestUtils.isParameterSet(params.stepType)) {
				elementResult.setStepType(params.stepType);
			}

			if (params.keywordStepType != null) {
				elementResult.setKeywordType(KeywordStepType.get(params.keywordStepType));
			}
			
			if(params.actualResult != null) {
				// A blank actual result clears it; null leaves it, subject to the mandatory rule
				// below.
				if(params.actualResult.trim().length() > 0) {
					String unescapedActualResult = CommonUtils.unEscapeUnicode(CommonUtils.unescape(params.actualResult));
					elementResult.setActualResult(createIContent(unescapedActualResult, "application/xhtml+xml")); //$NON-NLS-1$
				} else {
					elementResult.setActualResult(null);
				}
				
			} else {
				// check if allow null actualResult ( only when workitem execution needs actualresult must )
				boolean isKeywordStep = IManualExecutionScript.KEYWORD_ELEMENT_TYPE.equals(elementResult.getStepType());
				if (IS_ACTUALSTEPRESULT_MUST && !isResultContainRemoteScript(workingCopy) && !isKeywordStep && elementResult.getActualResult() == null) {
					// no actual result provided and it's not keyword type
					throw new TeamRepositoryException(Messages.getClientString("ExecutionResultRestService.30", new Object[]{stepIndex + 1})); //$NON-NLS-1$
				}
			}
			List<IExecutionElementResultHandle> stepResults = result.getStepResults();
			for (IExecutionElementResultHandle stepResultH : stepResults) {
				if (stepResultH.sameItemId(elementResult) && elementResult.getResult().equals(IExecutionResultStateService.DefaultExecutionState.NOTRUN) && !elementResult.getStepType().equals(IManualExecutionScript.KEYWORD_ELEMENT_TYPE)) {
					finalApplyStep = false;
					break;
				}
				IExecutionElementResult stepResult = (IExecutionElementResult) rSvc.fetchItem(stepResultH, null);
				if (stepResult.getResult().equals(IExecutionResultStateService.DefaultExecutionState.NOTRUN) && !stepResult.getStepType().equals(IManualExecutionScript.KEYWORD_ELEMENT_TYPE)) {
					finalApplyStep = false;
					break;
				}
			}
			
			// finalApplyStep sets the result's end time from this step.
			if (finalApplyStep) {
				workingCopy.setEndTime(endTime);
				isResultModified = true;
			}
			// The result's start time is filled from the first step, and only when it is still 0.
			if (stepIndex == 0 && workingCopy.getStartTime() == 0) {
				workingCopy.setStartTime(startTime);
				isResultModified = true;
			}
			// Step times are always overwritten with the values computed above.
			elementResult.setStartTime(startTime);
            elementResult.setEndTime(endTime);
			// The tester is stamped only when a verdict is sent.
			if (RestUtils.isParameterSet(params.resultElementStateTypeId)) {
            	elementResult.setTestedBy(getAuthenticatedContributor());
            }
            if (RestUtils.isParameterSet(params.expectedResult)) {
            	elementResult.setExpectedResult(createIContent(params.expectedResult, "application/xhtml+xml")); //$NON-NLS-1$
            }
            if (RestUtils.isParameterSet(params.description)) {
            	elementResult.setDescription(createIContent(params.description, "application/xhtml+xml")); //$NON-NLS-1$
            }
            if (params.comment != null) {
            	elementResult.setComment2(params.comment);
            }
            if (params.customAttributeJson != null) {
            	// The sent custom attributes replace the step's enumerated values.
            	elementResult.getEnumeratedCustomAttributeValues().clear();
        		ICustomAttributeValueRestService valueSvc = (ICustomAttributeValueRestService) getService(ICustomAttributeValueRestService.class);
        		PlanningRestUtil.processCustomAttributesWithEnumeration(elementResult, params.customAttributeJson.toString(), rSvc, valueSvc);
            }
            if (RestUtils.isParameterSet(params.compare)) {
            	elementResult.setCompare(params.compare);
            }
			if (RestUtils.isParameterSet(params.removeStepAttachmentItemIds)) {
				removeStepAttachments(workingCopy, elementResult, params.removeStepAttachmentItemIds);
			}
			if (RestUtils.isParameterSet(params.addStepAttachmentItemIds)) {
				addStepAttachments(workingCopy, elementResult, params.addStepAttachmentItemIds);
			}
			// Step properties replace the list, but defect-view entries are dropped, so defects
			// cannot be added this way. Parse errors are logged and leave the old list, because
			// the list is cleared only after a successful parse.
			if (RestUtils.isParameterSet(params.stepPropsJsonString) ) {
				try {
					List<IPropertyEntry> propertiesStep = null;

				    List<IPropertyEntry> propertiesStepLocal = new ArrayList<IPropertyEntry>();
					propertiesStep = fromJSONStringToProperties(params.stepPropsJsonString);
					if(propertiesStep != null) {
						elementResult.getProperties().clear();
						//Add properties of passed old step to new step
				        
						// If user wants to add defects through applyStepResult, ignore them
						for(IPropertyEntry property : propertiesStep){
							if(property.getPropertyType() != null && property.getPropertyType().equals("rtcdefectView")) //$NON-NLS-1$
								continue;
							else
								propertiesStepLocal.add(property);
						}
						elementResult.getProperties().addAll(propertiesStepLocal);
					}
				}
				catch (Exception e) {
					LogUtils.error("com.ibm.rqm.execution.service", e,  "EXEC_RESULT_REST_SVC_ERROR2", new Object[]{params.stepPropsJsonString});
				}
			}
			
	        // The step is saved before the result; a modification event is raised in the result's
	        // area.
	        elementResult = (IExecutionElementResult) TransactionUtils.saveItem(rSvc, elementResult);
	        ((ITrsEventService)getService(ITrsEventService.class)).createItemModifiedEvent(elementResult, erProcessArea);
	        
	        needToManageTestedByUpdates = true;
		}
		
		if (RestUtils.isParameterSet(params.owner)) {
			IContributorService csvc = (IContributorService) getService(IContributorService.class);
			// An unknown owner id leaves the owner unchanged.
			IContributorHandle owner = csvc.fetchContributorByUserId(params.owner);
			if (owner != null) {
				workingCopy.setOwner(owner);
				isResultModified = true;
			}
		}
		
		if (RestUtils.isParameterSet(params.machine)) {
			workingCopy.setMachine(params.machine);
			isResultModified = true;
		}
		
		IExecutionResultStateService resultStateSvc = (IExecutionResultStateService) getService(IExecutionResultStateService.class);
		IExecutionResultStateHandle resultStateHandle = null;
		if (RestUtils.isParameterSet(params.resultState)) {
			// An unknown state id leaves the state unchanged; the same state is also a no-op.
			resultStateHandle = resultStateSvc.findStateById(params.resultState, projectArea);
			if (resultStateHandle != null && !resultStateHandle.sameItemId(workingCopy.getState())) {
				String pausedId = IExecutionResultStateService.DefaultExecutionState.PAUSED.getId();
				IExecutionResultState currState = (IExecutionResultState) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(workingCopy.getState(), IRepositoryItemService.COMPLETE);
				// Pause bookkeeping: entering paused stamps pausedAtTime; leaving paused adds the
				// pause to pausedDuration and resets pausedAtTime to 0. Example: paused at 1000,
				// changed at 4000, prior duration 500: duration 3500.
				boolean currIsPaused = currState.getId().equalsIgnoreCase(pausedId);
				if (params.resultState.equalsIgnoreCase(pausedId) && !currIsPaused) {
					workingCopy.setPausedAtTime(System.currentTimeMillis());
				} else if (currIsPaused) {
					long lastPaused = workingCopy.getPausedAtTime();
					long curTime = System.currentTimeMillis();
					if (lastPaused > 0 && curTime > lastPaused) {
						// 0 means un-paused.
						long totalPausedTime = (workingCopy.getPausedDuration() + (curTime - workingCopy.getPausedAtTime()));
						workingCopy.setPausedDuration(totalPausedTime);
						workingCopy.setPausedAtTime(0);
					}
				}
				workingCopy.setState(resultStateHandle);
				isResultModified = true;
			}
		} else {
			// Without an explicit state, the state is rolled up from the steps on every call.
			resultStateHandle = ExecutionRestServiceUtil.rollupState(resultStateSvc, rSvc, workingCopy.getStepResults(), projectArea);
			workingCopy.setState(resultStateHandle);
			isResultModified = true;
		}
		
		if (params.resultElementStateTypeId != null && resolvedType != null) {
			// Points are recomputed only when a step verdict was applied.
			ExecutionRestServiceUtil.fillPointsAndCountsByStep(workingCopy, workingCopy.getWeight(), true, true, rSvc);
			isResultModified = true;
		}
		
		if (RestUtils.isParameterSet(params.removeAttachmentItemIds)) {
			removeAttachments(workingCopy, params.removeAttachmentItemIds);
			isResultModified = true;
		}
		if (RestUtils.isParameterSet(params.addAttachmentItemIds)) {
			addAttachments(workingCopy, params.addAttachmentItemIds);
			isResultModified = true;
		}
		
		if (needToManageTestedByUpdates) {
			// Rebuilt before the save, so the saved testedBy matches the steps.
			manageTestedByUpdates(rSvc, workingCopy);
		}

		if (isResultModified) {
			// The result is saved only when something changed.
			workingCopy = this.getExecutionResultService().save(workingCopy, false);
		}
		
		
		// Update ExecutionWorkItems currentFinalResult property
		if (finalApplyStep) {
			// Uses the handle from the start of the call, not the saved copy.
			ExecutionRestServiceUtil.setEWICurrentResult(rSvc, ter, handle);
			
			// Send notifications for new point
			notifyPointOrStateUpdated(projectArea, handle);
		}
		
		if (params.defectIds != null && params.defectIds.length > 0) {
			for (int i = 0; i < params.defectIds.length; i++) {
				// Defects are linked after the save, to the saved copy.
				this.getExecutionResultService().linkDefect(workingCopy, params.defectIds[i]);
			}
		}
		
		if (RestUtils.isParameterSet(params.variableJson) && params.isAutomatedKeywordExecution) {
			// Append the variables to the result's execution request
			IExecutionRequest request = ((IAdapterRequestService) getService(IAdapterRequestService.class)).findExecutionRequestByTerResult(projectArea, workingCopy);
			if (request != null) {
				IAdapterRequestRestService.ParamsPostRequest paramsRequest = new IAdapterRequestRestService.ParamsPostRequest();
				paramsRequest.projectAreaItemId = projectArea.getItemId().getUuidValue();
				paramsRequest.itemId = request.getItemId();
				paramsRequest.variableJson = params.variableJson;
				paramsRequest.appendVariableMap = true;
				((IAdapterRequestRestService)getService(IAdapterRequestRestService.class)).postCreateRequest(paramsRequest);
			}
		}
		
		if (params.skipStepUpdate) {
			// skipStepUpdate returns an empty step DTO that only carries the state id.
			elementResultDto = RestFactory.eINSTANCE.createExecutionElementResultDTO();
		} else {
			if (elementResult == null) {
				throw new NullPointerException();
			}
			Set<Integer> datapoolRowNumberSet = new TreeSet<>();
			// Step DTO without link-index lookups; the datapool row set is local and discarded.
			elementResultDto = executionElementResultToDTO(rSvc, null, null, null, elementResult, datapoolRowNumberSet, false, false, false);
		}
		
		if (isResultModified) {
			// State id of the saved copy when the result changed, else of the fetched result.
			elementResultDto.setResultStateId(CommonUtils.resolveStateIdValue(workingCopy, rSvc));
		} else {
			elementResultDto.setResultStateId(CommonUtils.resolveStateIdValue(result, rSvc));
		}
		return  elementResultDto;
    	
    	
    }

    
    public ExecutionResultDTO[] getExecutionResultDTOs(ParamsGetExecResult params) throws TeamRepositoryException {		
		// Looks results up with getExecutionResult and converts them with the same params object.
		return toDTO(getExecutionResult(params), params);
	}

	public ExecutionResultSummaryDTO[] getExecutionResultSummaryDTOs(ParamsGetExecResult params)
			throws TeamRepositoryException {
		// Summaries always exclude archived results, overriding the caller's flag.
		params.includeArchived =  false;
		return toSummaryDTO(getExecutionResult(params), params);
	}


	/**
	 * Fills mapTestCase, keyed by versioned test case id, for results not yet in the map. It uses
	 * two bulk fetches, versioned test cases and then their test cases; vtcIdList is kept parallel
	 * to the second fetch so entries line up by index, and versioned items fetched as null are
	 * skipped in both lists.
	 */
	@SuppressWarnings("unchecked")
	private void updateTestCaseMap(HashMap<UUID, ITestCase> mapTestCase, IExecutionResult[] results)
			throws TeamRepositoryException {

		HashMap<UUID, IItemHandle> vtcHandles = new HashMap<UUID, IItemHandle>();
		for (IExecutionResult er : results) {
			IVersionedTestCaseHandle vtch = er.getTestCase();
			// Already cached ids are skipped, so repeated chunks fetch only new test cases;
			// duplicates collapse through the map keys.
			if (vtch != null && !mapTestCase.containsKey(vtch.getItemId()))  {
				vtcHandles.put(vtch.getItemId(), vtch);
			}
		}
		if (vtcHandles.size() > 0) {
			IItemHandle[] vtchs = vtcHandles.values().toArray(new IItemHandle[vtcHandles.size()]);
			IItem[] vtcs = getItemService().fetchItems(vtchs, IRepositoryItemService.COMPLETE);
			List<IItemHandle> tcHandleList = new ArrayList<IItemHandle>();
			// versioned test case ids, kept parallel to tcHandleList
			List<UUID> vtcIdList = new ArrayList<UUID>();
			for (int i = 0; i < vtcs.length; i++) {
				IItem item = vtcs[i];
				if (item != null) {
					IVersionedTestCase vtc = (IVersionedTestCase) item;
					tcHandleList.add(vtc.getTestCase());
					vtcIdList.add(vtchs[i].getItemId());
				}
			}

			if (tcHandleList.size() > 0) {
				IItemHandle[] tcHandles = tcHandleList.toArray(new IItemHandle[tcHandleList.size()]);
				IItem[] tcs = getItemService().fetchItems(tcHandles, IRepositoryItemService.COMPLETE);
				for (int i = 0; i < tcs.length; i++) {
					mapTestCase.put(vtcIdList.get(i), (ITestCase)tcs[i]);
				}
			}
		}
	}

	/**
	 * Same caching for scripts, keyed by versioned script id. A script that cannot be resolved is
	 * left out, and a failure of the bulk fetch leaves the map unchanged, so later lookups simply
	 * find no script.
	 */
	private void updateTestScriptMap(HashMap<UUID, IExecutionScript> mapTestScript,
			IExecutionResult[] results) throws TeamRepositoryException {
		
		IExecutionResult executionResult;
		IVersionedExecutionScriptHandle vtsh;
		IVersionedExecutionScript vts;
		IExecutionScript testScript;

		HashMap<UUID, IItemHandle> vtsHandles = new HashMap<UUID, IItemHandle>();
		for (IExecutionResult result : results) {
		    executionResult = result;
		    vtsh = executionResult.getVScript();
			if (vtsh != null) {
				UUID uuid = vtsh.getItemId();
				if (mapTestScript.containsKey(uuid) == false)
					vtsHandles.put(uuid, vtsh);
			}
		}

		if (vtsHandles.size() > 0) {
			IRepositoryItemService rSvc = getItemService();
			IExecutionScriptService testScriptSvc = (IExecutionScriptService) getService(IExecutionScriptService.class);

			try {
				IItemHandle[] vtshs = vtsHandles.values().toArray(new IItemHandle[vtsHandles.size()]);
				IItem[] vtss = rSvc.fetchItems(vtshs, IRepositoryItemService.COMPLETE);

				for (int i = 0; i < vtss.length; i++) {
					try {
					    vts = (IVersionedExecutionScript) vtss[i];
						testScript = testScriptSvc.getExecutionScript(vts);
						mapTestScript.put(vtshs[i].getItemId(), testScript);
					} catch (Exception e) {
						// scripts that cannot be resolved are left out of the map
						continue;
					}
				}
			} catch (Exception e) {
				;
			}
		}
	}
	

	/**
	 * Finds the execution variable named variableName and returns its value, stored as a
	 * medium-string extension keyed by the variable's item id; null when absent. Names are
	 * compared case-sensitively, and names are fetched one by one until a match.
	 */
	private String getExecutionVariableValue(String variableName, IExecutionResult executionResult) throws TeamRepositoryException {
		List<IVariableNameHandle> execVarNames = executionResult.getExecutionVariableNames();

		if (execVarNames != null) {
			Iterator<IVariableNameHandle> iterVarNames = execVarNames.iterator();
			while (iterVarNames.hasNext()) {
				IVariableNameHandle varNameH = iterVarNames.next();
				IExecutionResultService execSvc = getService(IExecutionResultService.class);
				IVariableName varName = execSvc.fetchVariableName(varNameH);
				if (varName.getName().equals(variableName)) {
					return executionResult.getMediumStringExtension(varNameH.getItemId().getUuidValue());
				}
			}
		}
		
		return null;
	}

	/**
	 * Same caching for result states, keyed by state item id, through one bulk fetch per chunk.
	 */
	private void updateExecutionResultMap(HashMap<UUID, IExecutionResultState> mapExecutionResultState, IExecutionResult[] results) throws TeamRepositoryException {

		HashMap<UUID, IItemHandle> stateHandles = new HashMap<UUID, IItemHandle>();
		for (IExecutionResult result : results) {
			IExecutionResultStateHandle stateHandle = result.getState();
			if (stateHandle != null) {
				UUID uuid = stateHandle.getItemId();
				if (mapExecutionResultState.containsKey(uuid) == false)
					stateHandles.put(uuid, stateHandle);
			}
		}

		if (stateHandles.size() > 0) {
			IItemHandle stateHandleArray[] = stateHandles.values().toArray(new IItemHandle[stateHandles.size()]);
			IRepositoryItemService rSvc = getItemService();
			IItem stateItems[] = rSvc.fetchItems(stateHandleArray, IRepositoryItemService.COMPLETE);
			for (int i = 0; i < stateItems.length; i++) {
				UUID uuid = stateHandleArray[i].getItemId();
				mapExecutionResultState.put(uuid, (IExecutionResultState)stateItems[i]);
			}

		}
	}

	/*
	 * 
	 * Converts each non-null IExecutionResult into an ExecutionResultDTO and, when requested
	 * in a PLE-enabled project with a configuration, adds the defect links found in the LinkIndex.
	 * */
	@Override
	public ExecutionResultDTO[] toDTO(IExecutionResult[] executionResults, ParamsToExecResultDTO params) throws TeamRepositoryException {

		// The project area falls back to the process area id; both are UUID strings.
		String projectAreaUUID = params.projectArea != null ? params.projectArea : params.processArea;

		// Stored in params so each per-result conversion skips local defect links when the link
		// index supplies them.
		params.isPLEEnabledInProject = projectAreaUUID != null && this.isPLEMultiStreamEnabledInProject(projectAreaUUID);
		
		List<ExecutionResultDTO> dtos = new ArrayList<ExecutionResultDTO>();
		
		for (IExecutionResult executionResult : executionResults) {
			if (executionResult != null) {
				if (params.processArea == null) {
					// Set from the first non-null result and reused for the remaining ones.
					params.processArea = executionResult.getProcessArea().getItemId().getUuidValue();
				}
			
				ExecutionResultDTO dto = executionResultToDTO(executionResult,  params);				
				dtos.add(dto);
			}
		}

		/* augment the DTO with any defect links from LinkIndex */
		if (params.resolveDefects) {
			// The link index is queried only in multi-stream projects with a global configuration,
			// and only when the defect link type is not stored locally.
			if (params.isPLEEnabledInProject && params.gcConfigValue != null
					&& !LinkIndexUtil.isLocalLinkType("http://open-services.net/ns/cm#affectsTestResult")) {
				try {
					IProjectAreaHandle projectAreaHandle = createProjectAreaHandle(params.processArea);
					IRQMLinkIndexService rqmLinkIndexService = (IRQMLinkIndexService) getService(IRQMLinkIndexService.class);
					List<String> targetURLsList = new ArrayList<String>();
					
					// URLs are built in the same order as the DTOs, and defects are later matched
					// to DTOs by that index.
					for (IExecutionResult executionResult : executionResults) {
						if (executionResult != null) {
							targetURLsList.add(URLUtil.toOslcURI(getPublicRepositoryURL(), projectAreaHandle, executionResult).toString());
						}
					}
						
					String[] targetURLs = targetURLsList.toArray(new String[targetURLsList.size()]);
					
					ILinkIndexService.LinkQueryResults linkQueryResults = rqmLinkIndexService.queryForLinksToTarget(targetURLs, params.gcConfigValue,
							new String[] { "http://open-services.net/ns/cm#affectsTestResult" });

					Map<String, List<TestArtifactWorkItemDTO>> defectsDTOMap = new HashMap<String, List<TestArtifactWorkItemDTO>>();
					// Groups defect DTOs by the result URL they point at.
					for (ILinkIndexService.LinkTriple remoteLink : linkQueryResults.links) {
						List<TestArtifactWorkItemDTO> defects = defectsDTOMap.get(remoteLink.targetURL);
						if (defects == null) {
							defects = new ArrayList<TestArtifactWorkItemDTO>();
							defectsDTOMap.put(remoteLink.targetURL, defects);
						}
						WorkItemDTO workItemDto = com.ibm.team.workitem.common.internal.web.rest.dto.RestFactory.eINSTANCE
								.createWorkItemDTO();
						workItemDto.setItemId(remoteLink.sourceURL);
						TestArtifactWorkItemDTO defect = com.ibm.rqm.planning.common.web.rest.dto.RestFactory.eINSTANCE
								.createTestArtifactWorkItemDTO();
						defect.setWorkItem(workItemDto);
						// Each defect DTO carries only the defect URL as its item id and a
						// placeholder section.
						defect.setSection("SECTION NEEDED");
						defects.add(defect);
					}
					// at this point the order of the targetURIs list corresponds to the order of the array executionResults, so use the index of the 
					// target uri to get its corresponding exec result and create and add the collection of Defects
					for (int index = 0; index < targetURLs.length; index++) {
						List<TestArtifactWorkItemDTO> defects = defectsDTOMap.get(targetURLs[index]);
						if (defects != null) {
							dtos.get(index).getDefects().addAll(defects);
						}
					}
									
				} catch (TeamRepositoryException teamExp) {
					// Link index failures are logged and the DTOs are returned without remote
					// defects.
					log.error(teamExp.getMessage());
				}
			}
		}

		return dtos.toArray(new ExecutionResultDTO[dtos.size()]);
	}
	

	/*
	 * 
	 * Converts each non-null IExecutionResult into a minimal ExecutionResultDTO.
	 * 
	 * */
	@Override
	public ExecutionResultDTO[] toMinimalDTO(	
			IExecutionResult[] executionResults) throws TeamRepositoryException {
		// Null entries are skipped, so the output may be shorter than the input.
		List<ExecutionResultDTO> dtos = new ArrayList<ExecutionResultDTO>();
				
		for (IExecutionResult executionResult : executionResults) {
			if (executionResult != null) {				
				ExecutionResultDTO dto = executionResultToMinimalDTO(executionResult);				
				dtos.add(dto);
			}
		}
		return dtos.toArray(new ExecutionResultDTO[dtos.size()]);
	}
	
	/**
	 * Builds summary DTOs in bulk. Test cases, scripts and states are cached in chunks of at most
	 * 2048 results so no bulk fetch exceeds the select limit; each result is then converted using
	 * those caches. Example: 5000 results give chunks 0–2047, 2048–4095 and 4096–4999. In
	 * multi-stream projects with a configuration, defects and linked files come from the link
	 * index afterwards.
	 */
	@Override
	public ExecutionResultSummaryDTO[] toSummaryDTO(IExecutionResult[] executionResults, ParamsToExecResultDTO params) throws TeamRepositoryException {
		
		HashMap<UUID, ITestCase> mapTestCase = new HashMap<UUID, ITestCase>();
		HashMap<UUID, IExecutionScript> mapTestScript = new HashMap<UUID, IExecutionScript>();
		HashMap<UUID, IExecutionResultState> mapExecutionResultState = new HashMap<UUID, IExecutionResultState>();

		// chunk the actual updates of the maps to deal with updates to any one map which, all by itself, can exceed the max number of
		// objects for selects (e.g. 2048).
		final int MAX_ARRAY_SIZE = 2048;
		List<IExecutionResult> resultList = Arrays.asList(executionResults);
		int startIndex = 0;
		final int nResults = executionResults.length;
		while (startIndex < nResults) {
			int endIndex = Math.min(startIndex + MAX_ARRAY_SIZE, nResults);
			IExecutionResult[] resultChunk = resultList.subList(startIndex, endIndex).toArray(new IExecutionResult[endIndex
							- startIndex]);
			updateTestCaseMap(mapTestCase, resultChunk);
			updateTestScriptMap(mapTestScript, resultChunk);
			updateExecutionResultMap(mapExecutionResultState, resultChunk);
			startIndex = endIndex;
		}
    
	    // null params are replaced after the caches are built, so callers may pass null.
	    if (params == null){
	    	params = new ParamsToExecResultDTO();
	    }
	    
		List<ExecutionResultSummaryDTO> dtos = new ArrayList<ExecutionResultSummaryDTO>();
		for (IExecutionResult executionResult : executionResults) {
			ExecutionResultSummaryDTO dto = executionResultToSummaryDTO(executionResult, mapTestCase, mapTestScript, mapExecutionResultState, params);
			dtos.add(dto);
		}
		
		log.debug("toSummaryDTO: execution results[" + executionResults.length + "] " + 
				"resolve defects[" + params.resolveDefects + "] isPLE[" + params.isPLEEnabledInProject + "] gcConfigValue[" + params.gcConfigValue + "]");
		
		if (executionResults.length > 0 && params.isPLEEnabledInProject && params.gcConfigValue != null
				&& !LinkIndexUtil.isLocalLinkType("http://open-services.net/ns/cm#affectsTestResult")) {
			try {
				IProjectAreaHandle projectAreaHandle = createProjectAreaHandle(params.processArea);
				if (params.resolveDefects) { 
					// Defects from the index are appended, and defectCount is refreshed.
					augmentDTOsWithLinkIndexDefects(this, dtos, projectAreaHandle, params.gcConfigValue);
				}
				if (params.resolveLinkedFiles) {
					// Linked files come through the references link type in the same
					// configuration.
					addLinkIndexLinksToDTO(params.processArea, params.gcConfigValue, executionResults, 
							null, dtos, "http://galbenia.net/ns/ccm#References");
				}
			} catch (TeamRepositoryException teamExp) {
				log.error(teamExp.getMessage());
			}
		}

		return dtos.toArray(new ExecutionResultSummaryDTO[dtos.size()]);
	}
	
	/**
	 * Queries the link index once for defects affecting any of the given results in the given
	 * configuration, and returns them per result handle. Results without defects are absent from
	 * the map. Each defect DTO carries only the defect URL as item id and a placeholder section.
	 */
	public static Map<IExecutionResultHandle, Collection<TestArtifactWorkItemDTO>> findLinkIndexDefects(
			AbstractService service, IExecutionResultHandle[] executionResults, 
			IProjectAreaHandle projectAreaHandle, String gcConfigValue) 
					throws TeamRepositoryException {
		IRQMLinkIndexService rqmLinkIndexService = (IRQMLinkIndexService) service.getService(IRQMLinkIndexService.class);
		String[] targetURLs = new String[executionResults.length];
		for (int i = 0; i < executionResults.length; i++) {
			targetURLs[i] = URLUtil.toOslcURI(service.getPublicRepositoryURL(), projectAreaHandle, executionResults[i]).toString();
		}
		ILinkIndexService.LinkQueryResults linkQueryResults = rqmLinkIndexService
				.queryForLinksToTarget(targetURLs, gcConfigValue, new String[] { "http://open-services.net/ns/cm#affectsTestResult" });
		Map<String, Collection<TestArtifactWorkItemDTO>> linkDTOs = new HashMap<String, Collection<TestArtifactWorkItemDTO>>();
		for (ILinkIndexService.LinkTriple remoteLink : linkQueryResults.links) {
			Collection<TestArtifactWorkItemDTO> resultLinks = linkDTOs.get(remoteLink.targetURL);
			if (resultLinks == null) {
				resultLinks = new ArrayList<TestArtifactWorkItemDTO>();
				linkDTOs.put(remoteLink.targetURL, resultLinks);
			}
			WorkItemDTO workItemDto = com.ibm.team.workitem.common.internal.web.rest.dto.RestFactory.eINSTANCE.createWorkItemDTO();
			workItemDto.setItemId(remoteLink.sourceURL);
			TestArtifactWorkItemDTO result = com.ibm.rqm.planning.common.web.rest.dto.RestFactory.eINSTANCE.createTestArtifactWorkItemDTO();
			result.setWorkItem(workItemDto);
			result.setSection("SECTION NEEDED");
			resultLinks.add(result);
		}
		
		// at this point the order of the targetURIs list corresponds to the order of the array executionResults, so use the index of the 
		// target uri to get its corresponding exec result and create the map 
		Map<IExecutionResultHandle, Collection<TestArtifactWorkItemDTO>> returnValue = new HashMap<IExecutionResultHandle, Collection<TestArtifactWorkItemDTO>>();
		// URLs were built in input order, so index i maps a URL back to its handle.
		for (int i = 0; i < targetURLs.length; i++) {
			if (linkDTOs.containsKey(targetURLs[i])) {
				returnValue.put(executionResults[i], linkDTOs.get(targetURLs[i]));
			}
		}
		
		return returnValue;
		
	}
	
	/**
	 * Rebuilds result handles from the DTO item ids, calls findLinkIndexDefects, and appends
	 * defects to the DTO at the same index, updating defectCount.
	 */
	public static void augmentDTOsWithLinkIndexDefects(AbstractService service, List<ExecutionResultSummaryDTO> dtos,
			IProjectAreaHandle projectAreaHandle, String gcConfigValue) throws TeamRepositoryException {
		IExecutionResultHandle[] executionResults = new IExecutionResultHandle[dtos.size()];
		for(int i = 0; i < dtos.size(); i++) {
			ExecutionResultSummaryDTO dto = dtos.get(i);
			UUID itemId = UUID.valueOf(dto.getItemId());
			executionResults[i] = (IExecutionResultHandle) 
					com.ibm.rqm.execution.common.IExecutionResult.ITEM_TYPE.createItemHandle(itemId, null);
		}
		
		Map<IExecutionResultHandle, Collection<TestArtifactWorkItemDTO>> defectsByResult = findLinkIndexDefects(service, executionResults, projectAreaHandle, gcConfigValue);

		for (int i = 0; i < executionResults.length; ++i) {
			// The lookup uses the same handle objects that were used as keys.
			Collection<TestArtifactWorkItemDTO> links = defectsByResult.get(executionResults[i]);
			if (links != null) {
				final ExecutionResultSummaryDTO dto = dtos.get(i);
				dto.getDefects().addAll(links);
				dto.setDefectCount(dto.getDefects().size());
			}
		}
	}
	
	@Override
	public ExecutionResultDTO executionResultToDTO(IExecutionResult executionResult, IExecutionResultRestService.ParamsToExecResultDTO params) throws TeamRepositoryException {
		// Builds the full DTO, resolving optional parts only when the matching params flag is set.
		ExecutionResultDTO dto = RestFactory.eINSTANCE.createExecutionResultDTO();
		IRepositoryItemService itemSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
        final IExecutionResultService erSvc = getExecutionResultService();
        
		dto.setName(executionResult.getName());
		dto.setStartTime(executionResult.getStartTime());
		dto.setEndTime(executionResult.getEndTime());
		dto.setPausedDuration(executionResult.getPausedDuration());
		dto.setItemId(executionResult.getItemId().getUuidValue());
		
		// Team area id and name come from one lookup.
		String[] teamAreaData = getTeamAreaData(executionResult.getProcessArea());
		if (teamAreaData != null) {
			dto.setTeamArea(teamAreaData[0]);
			dto.setTeamAreaName(teamAreaData[1]);
		}
		
		dto.setExternalId(executionResult.getExternalId());
		dto.setStateId(CommonUtils.resolveStateIdValue(executionResult, itemSvc));
		dto.setWorkflowState(executionResult.getWorkflowState());
		
		dto.setId(executionResult.getId());
		dto.setArchived(executionResult.isArchived());
		dto.setTeamArea(toTeamAreaUUID(executionResult.getProcessArea()));
		
		dto.setClonedForSnapshot(executionResult.isClonedForSnapshot());
        
		IContent logContent = executionResult.getLog();
		if (logContent != null) {
			dto.setLog(fromIContent(logContent));
		}
		LabResourceHandle executedOnMachine = executionResult.getExecutedOn();
		// The lab resource the test ran on wins over the free-text machine name.
		if (executedOnMachine != null) {
			LabResource executedOnName = (LabResource)itemSvc.fetchItem(executedOnMachine, new String[]{LmPackage.eINSTANCE.getLabResource_Name().getName()});
			dto.setMachine(executedOnName.getName());
			dto.setMachineItemId(executedOnMachine.getItemId().getUuidValue());
		} else if (executionResult.getMachine() != null) {
			dto.setMachine(executionResult.getMachine());
		}
		dto.setWeight(executionResult.getWeight());

		UUID projectAreaId = executionResult.getProcessArea().getItemId();
		IProjectAreaHandle projectArea = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(projectAreaId, null);
		dto.setLocked(getExecutionResultService().isLocked(executionResult, projectArea));   
		dto.setRollupResult(executionResult.isRollupResult());
		IVersionedTestPlanHandle vPlanH = executionResult.getVTestPlan();
		if (vPlanH != null) {
			IVersionedTestPlan vTestPlan = (IVersionedTestPlan) itemSvc.fetchItem(executionResult.getVTestPlan(), null);
			ITestPhaseHandle testPhaseHandle = executionResult.getPhase();
			// The phase is shown only when it still exists.
			if (testPhaseHandle != null && itemSvc.itemExists(testPhaseHandle)) {
				ITestPhase testPhase = ExecutionRestServiceUtil.getTestPhaseStateIfNecessary(executionResult, itemSvc);
				ISnapshotMapService snapshotMapSvc = (ISnapshotMapService) getService(ISnapshotMapService.class);
				dto.setPhaseName(TestPhaseUtil.getTestPhaseName(itemSvc, snapshotMapSvc, vTestPlan, testPhase));
				dto.setPhaseItemId(testPhaseHandle.getItemId().getUuidValue());
			}
			ITestPlan testPlan = (ITestPlan) itemSvc.fetchItem(vTestPlan.getTestPlan(), new String [] {ITestPlan.NAME_PROPERTY, ITestPlan.ID_PROPERTY});
			// Snapshot plans are shown as "plan name (snapshot name)", using the plan state
			// captured by the snapshot.
			if (vTestPlan.isSnapshot()) {
				IAuditableHandle testPlanHandle = (IAuditableHandle) ITestPlan.ITEM_TYPE.createItemHandle(vTestPlan.getTestPlan().getItemId(), vTestPlan.getVersionStateId());
				testPlan = (ITestPlan)itemSvc.fetchState(testPlanHandle, null);
				dto.setTestPlanName(new StringBuilder(String.valueOf(testPlan.getName())).append(" (").append(vTestPlan.getName()).append(")").toString()); //$NON-NLS-1$ //$NON-NLS-2$
			} else {
				dto.setTestPlanName(testPlan.getName());
			}
			dto.setTestPlanId(String.valueOf(testPlan.getId()));
			if (executionResult.isSetHistoricalTestPlan()) {
				HistoricalArtifactDTO historicalDto = RestFactory.eINSTANCE.createHistoricalArtifactDTO();
				historicalDto.setWorkflowState(executionResult.getHistoricalTestPlanWorkflowStateId());
				dto.setHistoricalTestPlan(historicalDto);
			}
		}
		IContent content = executionResult.getContent();
		if (content != null) {
			dto.setContent(fromIContent(content));
		}
		// Unsaved results have no modified date; now is used instead.
		if (executionResult.modified() != null) {
			dto.setModified(Long.valueOf(executionResult.modified().getTime()).toString());
		}else {
			dto.setModified(Long.valueOf(System.currentTimeMillis()).toString());
		}

		IContributorHandle ownerhandle = executionResult.getOwner();
		if (ownerhandle != null) {
			IContributor owner = (IContributor) getItemService().fetchItem(ownerhandle, null);
			dto.setOwner(ContributorDTOManager.getInstance().getContributorDTO(owner));
		}

		IContributorHandle originatorhandle = executionResult.getOriginator();
		if (originatorhandle != null) {
			IContributor originator = (IContributor) getItemService().fetchItem(originatorhandle, null);
			dto.setOriginator(ContributorDTOManager.getInstance().getContributorDTO(originator));
		}


		for (IContributorHandle testedByHandle : executionResult.getTestedBy()) {
			if(testedByHandle != null) {
				IContributor testedBy = (IContributor) getItemService().fetchItem(testedByHandle, null);
				dto.getTestedBy().add(ContributorDTOManager.getInstance().getContributorDTO(testedBy));
			}
		}


		IVersionedTestCase vtestCase = null;
		if(executionResult.getTestCase() != null){
			try {
				// A missing test case is ignored and leaves the test case unset.
				vtestCase = (IVersionedTestCase)getItemService().fetchItem(executionResult.getTestCase(), null);
			} catch (ItemNotFoundException e) {
			}
			if (vtestCase != null) {
				ITestCaseRestService.ParamsToTestCaseDTO dtoParam =  new ITestCaseRestService.ParamsToTestCaseDTO();
				dtoParam.processArea= params.processArea;
				dtoParam.resolveMinimalTestCase = params.resolveMinimalTestCase;
				TestCaseDTO[] testcaseDTO = ((ITestCaseRestService) getService(ITestCaseRestService.class)).toTestCasesDTO(new IVersionedTestCase[] {vtestCase}, dtoParam);
				// Only the first DTO of the one-element conversion is used.
				dto.setTestCase(testcaseDTO[0]);
			}
			if (executionResult.isSetHistoricalTestCase()) {
				HistoricalArtifactDTO historicalDto = RestFactory.eINSTANCE.createHistoricalArtifactDTO();
				historicalDto.setWorkflowState(executionResult.getHistoricalTestCaseWorkflowStateId());
				dto.setHistoricalTestCase(historicalDto);
			}
		}
		if (executionResult.getStepResults() != null && executionResult.getStepResults().size() > 0) {
			final Set<Integer> datapoolRowNumberSet = new TreeSet<Integer>();
			// Step DTOs also collect the datapool rows they use.
			ExecutionElementResultDTO[] elementsDTO = executionElementResultDTOs(params, executionResult, datapoolRowNumberSet, itemSvc, erSvc);
			dto.getElementResults().addAll(Arrays.asList(elementsDTO));
			dto.getDatapoolRows().addAll(datapoolRowNumberSet);
		}
		IVersionedExecutionScriptHandle vScriptH = executionResult.getVScript();
		if (vScriptH != null) {
			IVersionedExecutionScript vScript = null;
			try {
				vScript = (IVersionedExecutionScript)itemSvc.fetchItem(vScriptH, null);
			} catch (ItemNotFoundException e) {
			}
			if (vScript != null) {
				updateExecutionResultDTOWithScript(vScript, dto, false, executionResult.getScriptState());
				if (executionResult.isSetHistoricalTestScript()) {
					HistoricalArtifactDTO historicalDto = RestFactory.eINSTANCE.createHistoricalArtifactDTO();
					historicalDto.setWorkflowState(executionResult.getHistoricalTestScriptWorkflowStateId());
					dto.setHistoricalTestScript(historicalDto);
				}
			}
		}
		

		
		dto.setPointsPassed(executionResult.getPointsPassed());
		dto.setPointsFailed(executionResult.getPointsFailed());
		
		dto.setPointsAttempted(executionResult.getPointsAttempted());
		dto.setPointsBlocked(executionResult.getPointsBlocked());
		dto.setPointsInconclusive(executionResult.getPointsInconclusive());
		dto.setPointsPermFailed(executionResult.getPointsPermFailed());
		dto.setPointsDeferred(executionResult.getPointsDeferred());

		// The state DTO comes from the state REST service.
		if(executionResult.getState() != null) {
			IExecutionResultState state = (IExecutionResultState) getItemService().fetchItem(executionResult.getState(), IRepositoryItemService.COMPLETE);
			if(state != null) {
				ExecutionResultStateDTO stateDTO = ((IExecutionResultStateRestService)getService(IExecutionResultStateRestService.class)).stateToDTO(state);
				dto.setState(stateDTO);
			}
		}
		if (params.resolveCustomAttributes) {
			dto.getCustomAttributes().addAll(getCustomAttributeValueDTOs(executionResult));
		}
		
		if (params.resolveESignatureRecords) {
			dto.getESignatureRecords().addAll(getESignatureRecordsDTOs(executionResult.getESignatureRecords()));
		}
	
		ICategoryHandle[] categoryHandles = (ICategoryHandle[]) executionResult.getCollections().toArray(new ICategoryHandle[executionResult.getCollections().size()]);
	
		CategoryDTO[] categoryDTOs = categoriesToDTO(categoryHandles, (ICategoryRestService) getService(ICategoryRestService.class), getExecutionResultService(), executionResult, executionResult.getProcessArea());
		dto.getCategories().addAll(Arrays.asList(categoryDTOs));
		
		dto.getSections().addAll(this.sectionsToDTOs(executionResult.getSections()));
		for(Object sectionDtoObj : dto.getSections()){
			SectionDTO sctiondto = (SectionDTO) sectionDtoObj;
			String sectionContent = sctiondto.getContent();
			sectionContent = Util.unescapeXML(sectionContent);
			sctiondto.setContent(sectionContent);
		}
		
		// Local defect links are read only when the link index is not in use, and never for
		// archived results.
		if (params.resolveDefects && !executionResult.isArchived() && 
				(!params.isPLEEnabledInProject || params.gcConfigValue == null 
				|| LinkIndexUtil.isLocalLinkType("http://open-services.net/ns/cm#affectsTestResult"))) { //$NON-NLS-1$
		      Collection<ILink> groupLinks = getExecutionResultService().findLinks(
		          executionResult,
		          LinkEndpoints.RESULT_RELATEDTO_DEFECT.getLinkType(),
		          ITestArtifactCommon.EndpointType.TARGET);

			for (ILink link : groupLinks) {
				TestArtifactWorkItemDTO wiDTO = createTestArtifactWorkItemDTO(link);
				if (wiDTO != null) {
					dto.getDefects().add(wiDTO);
				} else {
					log.debug("Result to defect link could not be resolved.  link: " + link); //$NON-NLS-1$
				}
			}
		}
		
		final IIntegrationService integSvc = (IIntegrationService)getService(IIntegrationService.class);
		final ILinkService linkService = (ILinkService)getService(ILinkService.class);
		final IInternalOslcService internalOslcSvc = (IInternalOslcService)getService(IInternalOslcService.class);
		// A local build record, when found, fills the build fields.
		final IItemHandle brH = ExecutionBuildInfoUtil.resolveLocalBuildRec(getPublicRepositoryURL(), executionResult, executionResult, linkService, integSvc, internalOslcSvc, itemSvc);
        if(brH != null)
            setExeResultDTOBuildInfo(executionResult, brH, dto);

		if (executionResult.getDatapool() != null) {
			dto.setDatapoolItemId(executionResult.getDatapool().getItemId().getUuidValue());
			IDatapool dp = null;
			try {
				dp = (IDatapool) itemSvc.fetchItem(executionResult.getDatapool(), IDatapool.NAME_PROFILE);
			} catch (ItemNotFoundException e) {
			}
			if (dp != null) {
				dto.setDatapoolName(dp.getName());
				
				UUID datapoolStateId = executionResult.getDatapoolStateId();
				if (datapoolStateId != null) {
					// datapoolModified is true when the datapool changed since the run, judged by
					// state ids; it stays unset when the result recorded no datapool state.
					if (dp.getStateId().getUuidValue().equals(datapoolStateId.getUuidValue())) {
						dto.setDatapoolModified(false);
					} else {
						dto.setDatapoolModified(true);
					}
				}
			}
		}
		
		dto.setIterations(executionResult.getIterations());
		
		// Iteration Size
		int iterationSize = executionResult.getStepResults().size() / executionResult.getIterations();
		dto.setIterationSize(iterationSize);
		
		AssetConfigurationHandle confH = executionResult.getConfiguration();
		ITestcaseExecutionRecord ewi = null;
		try {
			// A missing execution record is ignored here.
			ewi = (ITestcaseExecutionRecord) itemSvc.fetchItem(executionResult.getExecutionRecord(), null);	
		} catch (ItemNotFoundException e) {
		}
		if (ewi != null) {
			dto.setEwiName(ewi.getName());
			dto.setEwiItemId(ewi.getItemId().getUuidValue());
			dto.setEwiId(ewi.getId());
			// The configuration falls back to the record's.
			if (confH == null) {
				confH = ewi.getConfiguration();
			}
		}
		if (confH != null) {
			dto.setConfigurationItemId(confH.getItemId().getUuidValue());
			dto.setConfigurationName(ExecutionRestServiceUtil.getConfigurationName(itemSvc, confH));
		}
		dto.getAttachments().addAll(
		        toAttachmentDTO(executionResult.getAttachments(), params.includeArchivedAttachments));
		
		if (params.resolveProperties) {
			dto.getProperties().addAll(
					toPropertyDTO(executionResult.getProperties()));
		}
		
		final IProcessArea processArea =(IProcessArea) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(executionResult.getProcessArea(), new String[] { ProcessPackage.eINSTANCE.getProcessArea_ProjectArea().getName() });
		final IExecutionRequest request = ((IAdapterRequestService) getService(IAdapterRequestService.class)).findExecutionRequestByTerResult(processArea.getProjectArea(), executionResult);
        if (request != null) {
            dto.setRequestId(Integer.toString(request.getId()));
            dto.setRequestItemId(request.getItemId().getUuidValue());
            dto.setRequestStateId(CommonUtils.resolveStateIdValue(request, itemSvc));
            dto.setRequestProgress(request.getProgress());
        }
        if(params.resolveVariables){
	        // Variable-map entries come first, then execution variables with values from
	        // medium-string extensions; both go into the same list.
	        final Map<String, IVariableValue> varMap = executionResult.getVariableMap();
	        final Set<String> variables = varMap.keySet();
	        for (String variableName : variables) {
	        	final IVariableValue value = varMap.get(variableName);
	        	VariableMapEntryDTO varDto = com.ibm.rqm.planning.common.web.rest.dto.RestFactory.eINSTANCE.createVariableMapEntryDTO();
	        	varDto.setName(variableName);
	        	varDto.setValue(value.getValue());
	        	dto.getVariableMap().add(varDto);
			}
	        final List<IVariableNameHandle> execVarNames = executionResult.getExecutionVariableNames();
	        if(execVarNames != null){
	        	for (IVariableNameHandle varNameH : execVarNames) {
	        		final IVariableName varName = ((IExecutionResultService) getService(IExecutionResultService.class)).fetchVariableName(varNameH);
	        		final String value = executionResult.getMediumStringExtension(varNameH.getItemId().getUuidValue());
		        	VariableMapEntryDTO varDto = com.ibm.rqm.planning.common.web.rest.dto.RestFactory.eINSTANCE.createVariableMapEntryDTO();
		        	varDto.setName(varName.getName());
		        	varDto.setValue(value);
		        	dto.getVariableMap().add(varDto);
				}
	        }
        }
        if(params.resolveChannel){
	        List<ChannelDTO> channels = getChannelDtos(executionResult);
	        if(channels != null){
	        	dto.getChannels().addAll(channels);
	        }
        }
        if(params.resolveRollupResult) {
			// For each earlier result, active time is end minus start minus paused time, summed in
			// an int. Example: a run from 0 to 10000 with 2000 paused adds 8000, and the pause
			// total grows by 2000.
			List<IExecutionTaskResultHandle> taskResultList = executionResult.getRollupFromPreviousResults();
			int totalDuration = 0;
			int totalPauseDuration = 0;
			if(taskResultList != null && taskResultList.size() > 0) {
				for(IExecutionTaskResultHandle taskResult : taskResultList) {
					IExecutionResult er = (IExecutionResult) itemSvc.fetchItem(taskResult, null);
					MinimalResultDTO rollupResultDTO = RestFactory.eINSTANCE.createMinimalResultDTO();
					rollupResultDTO.setId(String.valueOf(er.getId()));
					rollupResultDTO.setItemId(er.getItemId().getUuidValue());					
					rollupResultDTO.setName(er.getName());
					if(er.getState() != null) {
						IExecutionResultState state = (IExecutionResultState) getItemService().fetchItem(er.getState(), IRepositoryItemService.COMPLETE);
						if(state != null) {
							rollupResultDTO.setVerdict(state.getId());
						}
					}
					dto.getRolledUpFromPreviousExecution().add(rollupResultDTO);
					// Active duration: elapsed time minus time spent paused
					totalDuration += er.getEndTime() - er.getStartTime();
					if(er.getPausedDuration() > 0) {
						totalDuration = (int) (totalDuration - er.getPausedDuration());
					}
					totalPauseDuration += er.getPausedDuration();
				}
				dto.setTotalExecutionDurationForRollupResults((int) totalDuration);
				// Overwrites the paused duration set earlier with the rolled-up total.
				dto.setPausedDuration(totalPauseDuration);
			}
        }
        Collection<ILink> linkContributions = getExecutionResultService().findLinks(executionResult, LinkEndpoints.ER_LINK_CONTRIBUTION.getLinkType(), ITestArtifactCommon.EndpointType.TARGET);
		if (linkContributions != null) {
			for (ILink link : linkContributions) {
				// Contribution links are listed with their details.
				dto.getLinkContributions().add(linkToLinkDTO(link, true));
			}
		}
		dto.setFgc(((IQualityManagerConfigurationExecutionService) getService(IQualityManagerConfigurationExecutionService.class)).getFGCInfoDTO(executionResult));
		return dto;
	}

	/**
	 * Returns null when there are no channels, so callers must check.
	 */
	private List<ChannelDTO> getChannelDtos(IExecutionResult executionResult) throws TeamRepositoryException {
		List<ChannelHandle> channelHandleList = executionResult.getChannels();
		if (channelHandleList != null && channelHandleList.size() != 0) {
			ISavedChannelRestService cSvc = (ISavedChannelRestService) getService(ISavedChannelRestService.class);
			UUID[] channelIds = new UUID[channelHandleList.size()];
			int i = 0;
			for (ChannelHandle channelH : channelHandleList) {
				channelIds[i++] = channelH.getItemId();
			}
			ChannelDTO[] channelDtos = cSvc.getChannels(channelIds, false);
			return Arrays.asList(channelDtos);
		}
		return null;
	}
	
	private void setExeResultDTOBuildInfo(IExecutionResult executionResult,
			IItemHandle buildRecordHandle, ExecutionResultDTO dto)
			throws TeamRepositoryException {
		IBuildIntegrationRestService.ParametersGetBuildRecord getBuildRecordParams = new IBuildIntegrationRestService.ParametersGetBuildRecord();
		getBuildRecordParams.itemId = buildRecordHandle.getItemId().getUuidValue();
		getBuildRecordParams.projectArea = executionResult.getProcessArea().getItemId().getUuidValue();				
		// Build record details come from the build integration service; only the first DTO is
		// used.
		BuildRecordDTO[] br = ((IBuildIntegrationRestService) getService(IBuildIntegrationRestService.class)).getBuildRecordsDTO(getBuildRecordParams);
		dto.setBuildItemId(buildRecordHandle.getItemId().getUuidValue());
		if(br != null && br.length > 0){
			dto.setBuildName(br[0].getName());
			dto.setBuildId(br[0].getId());
			dto.setParentBuildDefName(br[0].getParentBuildDefName());
			dto.setBuildRecord(br[0]);
		}
	}

	/**
	 * A lighter DTO: ids, times, people, points, test case name and id, script, state, build,
	 * machine, configuration, request and historical workflow states; no step results or links.
	 */
	public ExecutionResultDTO executionResultToMinimalDTO(
			IExecutionResult executionResult) throws TeamRepositoryException {
		final ExecutionResultDTO dto = RestFactory.eINSTANCE.createExecutionResultDTO();
	
        IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
        
        dto.setItemId(executionResult.getItemId().getUuidValue());
        dto.setId(executionResult.getId());
        dto.setMachine(executionResult.getMachine());
        dto.setWeight(executionResult.getWeight());
        dto.setName(executionResult.getName());
        dto.setStartTime(executionResult.getStartTime());
        dto.setEndTime(executionResult.getEndTime());

        //same as paused time
        long pausedTime = executionResult.getPausedDuration();
        
        dto.setPausedDuration(pausedTime);

		IContributorHandle ownerH = executionResult.getOwner();
		if(ownerH != null) {
			
			final IContributor owner = (IContributor) rSvc.fetchItem(ownerH, null);
			
			dto.setOwner(ContributorDTOManager.getInstance().getContributorDTO(owner));
		}
		
		IContributorHandle originatorH = executionResult.getOriginator();
		if(originatorH != null) {
			
			final IContributor originator = (IContributor) rSvc.fetchItem(originatorH, null);
			
			dto.setOriginator(ContributorDTOManager.getInstance().getContributorDTO(originator));
		}

        dto.setPointsPassed(executionResult.getPointsPassed());
        dto.setPointsFailed(executionResult.getPointsFailed());
        dto.setPointsAttempted(executionResult.getPointsAttempted());
        dto.setPointsBlocked(executionResult.getPointsBlocked());
        dto.setPointsInconclusive(executionResult.getPointsInconclusive());
        dto.setPointsPermFailed(executionResult.getPointsPermFailed());
        dto.setPointsDeferred(executionResult.getPointsDeferred());
        dto.setTeamArea(toTeamAreaUUID(executionResult.getProcessArea()));
        dto.setArchived(executionResult.isArchived());
        
        if (executionResult.getTestCase() != null) {
            IVersionedTestCase vTestCase = null;
            
            try {
                vTestCase = (IVersionedTestCase) rSvc.fetchItem(executionResult.getTestCase(), null);
            } catch (ItemNotFoundException e) {
                //a missing test case leaves the test case info unset
            }
            
            if (vTestCase != null) {
                final TestCaseDTO testcaseDTO = com.ibm.rqm.planning.common.web.rest.dto.RestFactory.eINSTANCE.createTestCaseDTO();
                final ITestCase testCase = (ITestCase) rSvc.fetchItem(vTestCase.getTestCase(), new String[]{ITestCase.NAME_PROPERTY, ITestCase.ID_PROPERTY});

                testcaseDTO.setName(testCase.getName());
                testcaseDTO.setId(testCase.getId());
                testcaseDTO.setVersionableItemId(vTestCase.getItemId().getUuidValue());
                
                dto.setTestCase(testcaseDTO);
            }
        }
        
        if (executionResult.getVScript() != null) {
            try {
                IVersionedExecutionScript vScript = (IVersionedExecutionScript) rSvc.fetchItem(executionResult.getVScript(), null);
                
                updateExecutionResultDTOWithScript(vScript, dto, true, executionResult.getScriptState());
            } catch (Exception e) {
                LogUtils.error("com.ibm.rqm.execution.service", e, "EXEC_RESULT_REST_SVC_ERROR3", new Object[]{e.getMessage()});//$NON-NLS-1$ //$NON-NLS-2$
            }
        }

        if (executionResult.getState() != null) {
            IExecutionResultState state = (IExecutionResultState) rSvc.fetchItem(executionResult.getState(), IRepositoryItemService.COMPLETE);
            if (state != null) {
                final ExecutionResultStateDTO stateDTO = RestFactory.eINSTANCE.createExecutionResultStateDTO();
                // Display name comes from ExecutionResultUtil, not the state REST service.
                stateDTO.setName(ExecutionResultUtil.getResultStateDisplayName(state));
                stateDTO.setId(state.getId());
                dto.setState(stateDTO);
            }
        }
        
        IIntegrationService integSvc = (IIntegrationService) getService(IIntegrationService.class);
        ILinkService linkService = (ILinkService) getService(ILinkService.class);
        IInternalOslcService internalOslcSvc = (IInternalOslcService) getService(IInternalOslcService.class);
        final IItemHandle brH = ExecutionBuildInfoUtil.resolveLocalBuildRec(getPublicRepositoryURL(), executionResult, executionResult, linkService, integSvc, internalOslcSvc, rSvc);
        if(brH != null){
        	setExeResultMinimalDTOBuildInfo(brH,dto,rSvc);
        }
        
        LabResourceHandle executedOnMachine = executionResult.getExecutedOn();
        if (executedOnMachine != null) {
          LabResource executedOnName = (LabResource) rSvc.fetchItem(executedOnMachine ,new String[] {LmPackage.eINSTANCE.getLabResource_Name().getName() })  ;         
          dto.setMachine(executedOnName.getName());
          dto.setMachineItemId(executedOnMachine.getItemId().getUuidValue());
        }else if( executionResult.getMachine() != null ){
        	dto.setMachine(executionResult.getMachine());
        }
      AssetConfigurationHandle confH = executionResult.getConfiguration();
      if(confH == null) {
    	  // The configuration falls back to the execution record's.
    	  ITestcaseExecutionRecord ter = (ITestcaseExecutionRecord)rSvc.fetchItem(executionResult.getExecutionRecord(), null);
    	  confH = ter.getConfiguration();
      }
      if(confH != null) {	  
    	  dto.setConfigurationItemId(confH.getItemId().getUuidValue());
    	  dto.setConfigurationName(ExecutionRestServiceUtil.getConfigurationName(rSvc, confH));
      }
      IProcessArea processArea = (IProcessArea) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(executionResult.getProcessArea(), new String[]{ProcessPackage.eINSTANCE.getProcessArea_ProjectArea().getName()});
      IAdapterRequestService requestService = (IAdapterRequestService)  getService(IAdapterRequestService.class);
      IExecutionRequest request = requestService.findExecutionRequestByTerResult(processArea.getProjectArea(), executionResult);
      
      if(request != null) {
    	  dto.setRequestId(Integer.toString(request.getId()));    	  
    	  dto.setRequestItemId(request.getItemId().getUuidValue());
    	  dto.setRequestStateId(CommonUtils.resolveStateIdValue(request, rSvc));
    	  dto.setRequestProgress(request.getProgress());
      }
      
      if(executionResult.isSetHistoricalTestCase()){
    	  HistoricalArtifactDTO historicalDto = RestFactory.eINSTANCE.createHistoricalArtifactDTO();
    	  historicalDto.setWorkflowState(executionResult.getHistoricalTestCaseWorkflowStateId());
    	  dto.setHistoricalTestCase(historicalDto);
      }
      
      if(executionResult.isSetHistoricalTestPlan()){
    	  HistoricalArtifactDTO historicalDto = RestFactory.eINSTANCE.createHistoricalArtifactDTO();
    	  historicalDto.setWorkflowState(executionResult.getHistoricalTestPlanWorkflowStateId());
    	  dto.setHistoricalTestPlan(historicalDto);
      }
      
      if(executionResult.isSetHistoricalTestScript()){
    	  HistoricalArtifactDTO historicalDto = RestFactory.eINSTANCE.createHistoricalArtifactDTO();
    	  historicalDto.setWorkflowState(executionResult.getHistoricalTestScriptWorkflowStateId());
    	  dto.setHistoricalTestScript(historicalDto);
      }
      
      return dto;
	}
	
	private void setExeResultMinimalDTOBuildInfo(IItemHandle buildRecHandle, ExecutionResultDTO dto,IRepositoryItemService rSvc) throws TeamRepositoryException{
	
	    // Only id and name of the build record are fetched.
	    IBuildRecord buildRecord = (IBuildRecord) rSvc.fetchItem(buildRecHandle, new String[]{BuildintegrationPackage.eINSTANCE.getBuildRecord_Id().getName(),  BuildintegrationPackage.eINSTANCE.getBuildRecord_Name().getName()});
	    dto.setBuildItemId(buildRecord.getItemId().getUuidValue());
	    dto.setBuildName(buildRecord.getName());
	    dto.setBuildId(buildRecord.getId());
	}
	
	/**
	 * Adds script id, name, type and snapshot naming. For manual scripts in full DTOs it also adds
	 * the project's step attributes, the template id and the attributes the script uses, read from
	 * the script state the result ran with when that is known.
	 */
	private void updateExecutionResultDTOWithScript(IVersionedExecutionScript vScript, final ExecutionResultDTO resultDto, boolean isMinimalDTO, String scriptStateId) throws TeamRepositoryException {
		if(vScript != null) {
			final IExecutionScriptService scriptSvc = (IExecutionScriptService) getService(IExecutionScriptService.class);
			IExecutionScript script = scriptSvc.getExecutionScript(vScript);
			
			resultDto.setScriptVersionableItemId(vScript.getItemId().getUuidValue());
			
            resultDto.setScriptId(script.getId());
            resultDto.setScriptName(script.getName());
            
            ExecutionScriptType type = scriptSvc.getTypeByIdOrName(script.getProcessArea(), script.getScriptType());
            
            if (type != null) {
            	
            	resultDto.setScriptTypeId(type.getId());
            	resultDto.setScriptTypeName(type.getName());
            	resultDto.setScriptCustomType(type.isCustomType());
            }
            
            if (vScript.isSnapshot()) {
            	final SnapshotInfo snapshotInfo = com.ibm.rqm.planning.common.web.rest.dto.RestFactory.eINSTANCE.createSnapshotInfo();
            	snapshotInfo.setName(vScript.getName());
            	snapshotInfo.setRevision(vScript.getRevision());
            	
            	resultDto.setScriptSnapshotName(vScript.getName());
            	resultDto.setScriptSnapshotRevision(vScript.getRevision());
            	
                // The snapshot suffix from getSnapshotPostfixName is appended to the script name.
                resultDto.setScriptName(script.getName() + getSnapshotPostfixName(snapshotInfo));

            }
            else {
            	resultDto.setScriptName(script.getName());
            }
            
            if(script instanceof IManualExecutionScript && !isMinimalDTO) {
            	
            	final IProcessAreaHandle processAreaHandle = script.getProcessArea();
            	
            	final IProcessArea processArea = (IProcessArea) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(processAreaHandle, null);
            	
            	List<ArtifactAttribute> artifactAttributes = ((ITemplateSectionRestService) getService(ITemplateSectionRestService.class)).getManualStepAttribute(
            		processArea.getProjectArea().getItemId());
            	
            	resultDto.getManualScriptStepAllAttributes().addAll(artifactAttributes);
            	
            	// use the script state the result was run against, when one is given
            	if (RestUtils.isParameterSet(scriptStateId)) {
            		IManualExecutionScriptHandle scriptHandle = (IManualExecutionScriptHandle) IManualExecutionScript.ITEM_TYPE.createItemHandle(script.getItemId(), UUID.valueOf(scriptStateId));
            		// fetchState returns that stored state, so the attributes match the version
            		// that ran.
            		script = (IExecutionScript) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchState(scriptHandle, null);
            	}
            	
            	final IManualExecutionScript manualScript = (IManualExecutionScript) script;
            	
            	List<ArtifactAttribute> existingStepAttributes = resultDto.getManualScriptStepExistingAttributes();
            	
                IManualExecutionScriptService manualScriptSvc = (IManualExecutionScriptService) getService(IManualExecutionScriptService.class);
                ITemplate template = manualScriptSvc.getTemplateFromScript(manualScript);
                
            	resultDto.setManualScriptTemplateId(template.getId());
            	
            	
            	final ArtifactAttribute[] attributes = ((IManualExecutionScriptRestService) getService(IManualExecutionScriptRestService.class)).getManualStepAttributeForScript(manualScript);
            	
            	for (ArtifactAttribute attribute : attributes) {
            		existingStepAttributes.add(attribute);
				}
            }
        }
	}

	/*
	 * Converts an execution result into its summary DTO, resolving only the parts requested in params.
	 */
	private ExecutionResultSummaryDTO executionResultToSummaryDTO(IExecutionResult executionResult,
			Map<UUID, ITestCase> mapTestCase, Map<UUID, IExecutionScript> mapTestScript,
			Map<UUID, IExecutionResultState> mapExecutionResultState, ParamsToExecResultDTO params) throws TeamRepositoryException {

		ExecutionResultSummaryDTO dto = RestFactory.eINSTANCE.createExecutionResultSummaryDTO();
		IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
		
		UUID erUUID = executionResult.getItemId();
		dto.setItemId(erUUID.getUuidValue());

		// isPrintCmd returns only the item id.
		if (params.isPrintCmd) {
			return dto;
		}

		dto.setId(executionResult.getId());
		dto.setName(executionResult.getName());
		dto.setLocked(executionResult.isLocked());
		dto.setRollupResult(executionResult.isRollupResult());

		if (executionResult.modified() != null) {
			dto.setModified(Long.toString(executionResult.modified().getTime()));
		}
		IContributorHandle modifiedBy = executionResult.getModifiedBy();
		// modifiedBy is filled only for archived or purged results.
		if (modifiedBy != null &&
				(executionResult.isArchived() || executionResult.isPurged())) {
			IContributor contributor = (IContributor) itemService.fetchItem(modifiedBy, null);
			dto.setModifiedBy(ContributorDTOManager.getInstance().getContributorDTO(contributor));
		}
		
		dto.setArchived(executionResult.isArchived());
		dto.setPurged(executionResult.isPurged());

		// purged results don't hold any state besides the ID (which is set above)
		if (executionResult.isPurged()) {
			return dto;
		}

		dto.setEndTime(executionResult.getEndTime());
		dto.setStartTime(executionResult.getStartTime());
		if (executionResult.getPausedDuration() > 0) {
			dto.setPausedDuration(executionResult.getPausedDuration());
		}

		for (IContributorHandle testedByHandle : executionResult.getTestedBy()) {
			if (testedByHandle != null) {
				IContributor testedBy = (IContributor) itemService.fetchItem(testedByHandle, null);
				dto.getTestedBy().add(ContributorDTOManager.getInstance().getContributorDTO(testedBy));
			}
		}
		
		String[] teamAreaData = getTeamAreaData(executionResult.getProcessArea());
		if (teamAreaData != null)
		{
			dto.setTeamArea(teamAreaData[0]);
			dto.setTeamAreaName(teamAreaData[1]);
		}
		
		dto.setWorkflowState(executionResult.getWorkflowState());
		dto.setClonedForSnapshot(executionResult.isClonedForSnapshot());
		
		dto.setStateId(CommonUtils.resolveStateIdValue(executionResult, itemService));
				
		if (executionResult.getTestCase() != null
				&& params.resolveTestCase) {
			IVersionedTestCaseHandle vTestCase = executionResult.getTestCase();
			// Uses the cache built by toSummaryDTO; a cache miss leaves the test case fields
			// unset.
			ITestCase testcase = mapTestCase.get(vTestCase.getItemId());
			if (testcase != null) {
				dto.setTestCaseName(testcase.getName());
				dto.setTestCaseId(testcase.getId());
				dto.setTestCaseVersionableItemId(vTestCase.getItemId().getUuidValue());
			}
		}

		dto.setTeamArea(toTeamAreaUUID(executionResult.getProcessArea()));

		// workflow states of the artifacts at execution time
		if (executionResult.isSetHistoricalTestCase()) {
			dto.setTestCaseAtExecutionWorkflowState(executionResult.getHistoricalTestCaseWorkflowStateId());
		}
		if (executionResult.isSetHistoricalTestPlan()) {
			dto.setTestPlanAtExecutionWorkflowState(executionResult.getHistoricalTestPlanWorkflowStateId());
		}

		if (executionResult.isSetHistoricalTestScript()) {
			dto.setTestScriptAtExecutionWorkflowState(executionResult.getHistoricalTestScriptWorkflowStateId());
		}

		if (params.resolveCategories) {
			ICategoryHandle[] categoryHandles = (ICategoryHandle[]) executionResult.getCollections().toArray(new ICategoryHandle[ executionResult.getCollections().size()] );
			CategoryDTO[] categoryDTOs = categoriesToDTO( categoryHandles, (ICategoryRestService) getService( ICategoryRestService.class ), getExecutionResultService(), executionResult, executionResult.getProcessArea() );
			dto.getCategories().addAll( Arrays.asList( categoryDTOs ) );
		}	

		if (params.resolveCustomAttributes) {
			dto.getCustomAttributes().addAll(getCustomAttributeValueDTOs(executionResult));
		}
		IVersionedTestCaseHandle caseHandle = executionResult.getTestCase();
		if (caseHandle != null && params.resolveParentCustomAttributes) {
			// Parent custom attributes come from the cached test case.
			ITestCase testcase =  mapTestCase.get(caseHandle.getItemId());
			dto.getCustomAttributes().addAll(getCustomAttributeValueDTOs(testcase));
		}

		if (params.resolveTestPlan) {
			IVersionedTestPlan vTestPlan = null;
			if (executionResult.getVTestPlan() != null) {
				vTestPlan = (IVersionedTestPlan) itemService.fetchItem(executionResult.getVTestPlan(), null);
				// Only the plan's name and id are fetched.
				ITestPlan testPlan = (ITestPlan) itemService.fetchItem(vTestPlan.getTestPlan(), new String[] {ITestPlan.NAME_PROPERTY, ITestPlan.ID_PROPERTY});
				dto.setTestPlanName(testPlan.getName());
				dto.setTestPlanId(String.valueOf(testPlan.getId()));
				dto.setTestPlanVersionableItemId(vTestPlan.getItemId().getUuidValue());
			}
			
			if (params.resolveTestPhase) {
				ITestPhaseHandle testPhaseHandle = executionResult.getPhase();
				if( testPhaseHandle != null && itemService.itemExists(testPhaseHandle) ) {
					ITestPhase testPhase = ExecutionRestServiceUtil.getTestPhaseStateIfNecessary(executionResult,
						itemService);
					ISnapshotMapService snapshotMapSvc = (ISnapshotMapService) getService(ISnapshotMapService.class);
					dto.setPhaseName(TestPhaseUtil.getTestPhaseName(itemService, snapshotMapSvc, vTestPlan, testPhase));
				}
			}
		}
		
		if (executionResult.getVScript() != null) {
			IVersionedExecutionScript vScript = null;
			try {
				vScript = (IVersionedExecutionScript) itemService.fetchItem(executionResult.getVScript(), null);
			} catch (ItemNotFoundException ex) {
				// a missing script is skipped
				vScript = null;
			}
			if (vScript != null) {
				// Script details come from the cache; a cache miss leaves them unset.
				IExecutionScript script = mapTestScript.get( executionResult.getVScript().getItemId() );
				if (script != null){
					dto.setScriptId(script.getId());
					if (vScript.isSnapshot()) {
						// Snapshot scripts show as "script name (snapshot name)".
						dto.setScriptName(script.getName() + " (" + vScript.getName() + ")");
					} else {
						dto.setScriptName(script.getName());
					}
					IExecutionScriptService scriptSvc = (IExecutionScriptService) getService(IExecutionScriptService.class);
					SimpleExtensionType resolvedType = scriptSvc.getTypeByIdOrName(script.getProcessArea(), script.getScriptType());
					dto.setScriptTypeId(resolvedType.getId());
					dto.setScriptTypeName(resolvedType.getName());
					dto.setScriptVersionableItemId(vScript.getItemId().getUuidValue());
				}
			}
		}

		if(params.resolveOwner) {
			IContributorHandle ownerhandle = executionResult.getOwner();
			if(ownerhandle != null){
				IContributor owner = (IContributor) itemService.fetchItem(ownerhandle, new String[]{IContributor.NAME_PROPERTY, IContributor.USERID_PROPERTY});
				if(owner != null) {
					dto.setOwnerUserId(owner.getUserId());
					dto.setOwnerName(owner.getName());
				}
			}
		}

		if(params.resolveOriginator) {
			IContributorHandle originatorhandle = executionResult.getOriginator();
			if(originatorhandle != null){
				IContributor originator = (IContributor) itemService.fetchItem(originatorhandle, new String[]{IContributor.NAME_PROPERTY, IContributor.USERID_PROPERTY});
				if(originator != null) {
					dto.setOriginatorUserId(originator.getUserId());
					dto.setOriginatorName(originator.getName());
				}
			}
		}

		if (executionResult.getOriginator() != null){
			// createdBy is always resolved, independent of resolveOriginator.
			IContributor createdBy = (IContributor) getItemService().fetchItem(executionResult.getOriginator(), null);
			dto.setCreatedBy(ContributorDTOManager.getInstance().getContributorDTO(createdBy));
		}

		ITestcaseExecutionRecord ter = null;
		try {
			 ter = (ITestcaseExecutionRecord) itemService.fetchItem(executionResult.getExecutionRecord(), null);
		} catch (ItemNotFoundException ex) {
			// Do not assume ter exists for an execution result.
		}

		// resolve/set current status
		boolean isCurrent = false;
		if( ter != null ) {
			// The result is current when its record's current result has the same item id.
			IExecutionResultHandle currentResultHandle = ter.getCurrentResult(itemService);
			if( currentResultHandle != null && currentResultHandle.getItemId().equals(executionResult.getItemId()) ) {
				isCurrent = true;
			}
		}
		dto.setIsCurrent(isCurrent ? "Current" : "NotCurrent");

		// resolve and set configuration value
		// If config not on ER, will use ITER's. Either may be null.
		AssetConfigurationHandle confH = executionResult.getConfiguration();
		// Configuration falls back to the record's; either may be null.
		if( ter != null && confH == null )
			confH = ter.getConfiguration();
		if( confH != null ) {
			dto.setConfigurationItemId(confH.getItemId().getUuidValue());
			dto.setConfigurationName(ExecutionRestServiceUtil.getConfigurationName(itemService, confH));
		}

		if( params.resolveTER ) {
			if( ter != null ) {
				dto.setEwiName(ter.getName());
				dto.setEwiItemId( ter.getItemId().getUuidValue() );
				dto.setEwiId( ter.getId() );
			}
		}

		if( params.resolveBuild ) {
			IIntegrationService integSvc = (IIntegrationService) getService(IIntegrationService.class);
			ILinkService linkService = (ILinkService) getService(ILinkService.class);
			IInternalOslcService internalOslcSvc = (IInternalOslcService) getService(IInternalOslcService.class);
			IItemHandle brH = ExecutionBuildInfoUtil.resolveLocalBuildRec(getPublicRepositoryURL(), executionResult, executionResult, linkService, integSvc, internalOslcSvc, itemService );
			if( brH != null ) {
				setExeResultSummaryDTOBuildInfo(brH, dto, itemService);
			}
		}
		
		if (params.resolveDefects) {
			// Local defects are used unless the link index applies; defectCount reflects only
			// these.
			if ((!params.isPLEEnabledInProject) || (params.gcConfigValue == null || LinkIndexUtil.isLocalLinkType("http://open-services.net/ns/cm#affectsTestResult"))) {
				Collection<ILink> groupLinks = ((ITestcaseExecutionRecordService) getService(ITestcaseExecutionRecordService.class))
						.findLinks(executionResult, LinkEndpoints.RESULT_RELATEDTO_DEFECT.getLinkType(),
								ITestArtifactCommon.EndpointType.TARGET);
				for(ILink link: groupLinks){
					TestArtifactWorkItemDTO wiDTO = this.createTestArtifactWorkItemDTO(link);
					if (wiDTO != null) {
						dto.getDefects().add(wiDTO);
					} else {
						log.debug("Result to defect link could not be resolved.  link: " + link);
					}
				}

				dto.setDefectCount(dto.getDefects().size());
			}
		}
		
		if (params.resolveChannel) {
			List<ChannelDTO> channels = getChannelDtos(executionResult);
			if (channels != null) {
				dto.getChannels().addAll(channels);
			}
		}
		
		if(params.resolveRequirements) {
			IVersionedTestCase versionedCase = (IVersionedTestCase) itemService.fetchItem(executionResult.getTestCase(), null);
			// Requirement links are read from the test case through the validates-requirement link
			// type.
			TestArtifactLinkTypeDTO linkTypeDTO = getLinkTypeDTOByType(versionedCase, "com.ibm.rqm.planning.linktype.testcase.validatesRequirement");
			if(linkTypeDTO != null){
				dto.getLinkTypeDTOs().add(linkTypeDTO);
			}
		}

		// resolves state field
		if( executionResult.getState() != null ) {
			// The state comes from the cache built by toSummaryDTO.
			IExecutionResultState state = mapExecutionResultState.get(executionResult.getState().getItemId());
			dto.setState(state.getId());
			dto.setStateName(ExecutionResultUtil.getResultStateDisplayName(state));

			if(IExecutionResultStateService.DefaultExecutionState.IN_PROGRESS.getId().equals(state.getId()) ||
					IExecutionResultStateService.DefaultExecutionState.PAUSED.getId().equals(state.getId())){
				// running or paused results carry the id of their execution request
				IProcessArea processArea = (IProcessArea) ( (IRepositoryItemService)getService(IRepositoryItemService.class) )
						.fetchItem(executionResult.getProcessArea(), new String[] {ProcessPackage.eINSTANCE.getProcessArea_ProjectArea().getName()} );

				IAdapterRequestService ars = (IAdapterRequestService) getService(IAdapterRequestService.class);
				IExecutionRequest request = ars.findExecutionRequestByTerResult(processArea.getProjectArea(), executionResult);
				if (request != null) {
					dto.setRequestId(Integer.toString(request.getId()));
				}
			}
		}

		// resolve points attempted, passed and failed
		dto.setPointsAttempted(executionResult.getPointsAttempted());
		// Points and step counts are copied as stored on the result.
		dto.setPointsBlocked(executionResult.getPointsBlocked());
		dto.setPointsFailed(executionResult.getPointsFailed());
		dto.setPointsInconclusive(executionResult.getPointsInconclusive());
		dto.setPointsPassed(executionResult.getPointsPassed());
		dto.setPointsPermFailed(executionResult.getPointsPermFailed());
		dto.setPointsDeferred(executionResult.getPointsDeferred());
		dto.setWeight(executionResult.getWeight());
		// resolves script step count
		dto.setScriptStepCount(executionResult.getScriptStepCount());
		dto.setScriptStepCountAttempted(executionResult.getScriptStepCountAttempted());
		dto.setScriptStepCountBlocked(executionResult.getScriptStepCountBlocked());
		dto.setScriptStepCountDeferred(executionResult.getScriptStepCountDeferred());
		dto.setScriptStepCountFailed(executionResult.getScriptStepCountFailed());
		dto.setScriptStepCountInconclusive(executionResult.getScriptStepCountInconclusive());
		dto.setScriptStepCountPassed(executionResult.getScriptStepCountPassed());
		dto.setScriptStepCountPermFailed(executionResult.getScriptStepCountPermFailed());

		LabResourceHandle executedOnMachine = executionResult.getExecutedOn();

		if (executedOnMachine != null) {
			// The lab resource wins over the free-text machine name.
			LabResource executedOnName = (LabResource) itemService.fetchItem(executedOnMachine, null);
			dto.setMachine(executedOnName.getName());
			dto.setMachineItemId(executedOnMachine.getItemId().getUuidValue());
		} else if(executionResult.getMachine() != null){
			dto.setMachine(executionResult.getMachine());
		}

		dto.setFgc(((IQualityManagerConfigurationExecutionService) getService(IQualityManagerConfigurationExecutionService.class))
				.getFGCInfoDTO(executionResult));
		
		
		return dto;
	}

	private void setExeResultSummaryDTOBuildInfo( IItemHandle buildRecHandle,  ExecutionResultSummaryDTO dto, IRepositoryItemService itemService ) throws TeamRepositoryException {
		IBuildRecord buildRecord = (IBuildRecord) itemService.fetchItem(buildRecHandle, new String [] {BuildintegrationPackage.eINSTANCE.getBuildRecord_Id().getName(), BuildintegrationPackage.eINSTANCE.getBuildRecord_Name().getName()});
		dto.setBuildItemId(buildRecord.getItemId().getUuidValue());
		dto.setBuildName(buildRecord.getName());
		dto.setBuildId(buildRecord.getId());
	}

	/**
	 * Position of the step with this item id in the result's list, or null when absent; a linear
	 * scan.
	 */
	private Integer getElementResultIndexFromResult(IExecutionResult result, UUID stepResultItemId) {
		int index = 0;
		for (IExecutionElementResultHandle elementH : result.getStepResults()) {
			if (elementH.getItemId().equals(stepResultItemId)) {
				return index;
			}
			index++;
		}
		return null;
	}

	private IExecutionResultService getExecutionResultService() {
		// The result service is looked up on every call.
		return (IExecutionResultService) getService(IExecutionResultService.class);
	}
    @Override
    public ExecutionResultDTO postPauseExecution(ParamsPostStepExecution params) throws TeamRepositoryException
    {
        // Checks execute permission in the record's area, pauses through the service, moves the
        // request to paused, and makes this result current on the record named by ewiItemId. The
        // DTO uses default conversion params.
        IPermissionService permSvc = getService(IPermissionService.class);
        IRepositoryItemService rSvc = getService(IRepositoryItemService.class);
        
        IExecutionResultHandle handle = (IExecutionResultHandle)IExecutionResult.ITEM_TYPE.createItemHandle(UUID.valueOf(params.executionResult), null);
        IExecutionResult result = (IExecutionResult)rSvc.fetchItem(handle, null);
        ITestcaseExecutionRecord ter = (ITestcaseExecutionRecord)rSvc.fetchItem(result.getExecutionRecord(), null);
        
        permSvc.assertPermissionProcessAreaHandle(ter.getProcessArea(), "com.ibm.rqm.planning.testcase.execute", "execute");
        
        IProcessArea processArea = (IProcessArea)rSvc.fetchItem(result.getProcessArea(), new String[] {ProcessPackage.eINSTANCE.getProcessArea_ProjectArea().getName()});
        IProjectAreaHandle projectArea = processArea.getProjectArea();
        
        IExecutionResultService resultSvc = getService(IExecutionResultService.class);
        IExecutionResult resultPaused = resultSvc.pauseExecution(result);
        helperUpdateRequest(projectArea,resultPaused,"com.ibm.rqm.executionframework.common.requeststate.paused");
        
        ExecutionRestServiceUtil.setEWICurrentResult(rSvc, ExecutionRestServiceUtil.fetchEWI(rSvc, params.ewiItemId, params.ewiStateId), handle);
        
        return toDTO(new IExecutionResult[] {resultPaused}, new ParamsToExecResultDTO())[0];
    }

    @Override
    public ExecutionResultDTO postResumeExecution(ParamsPostStepExecution params) throws TeamRepositoryException
    {
        // Same as pausing, but resumes through the service and moves the request to taken.
        IPermissionService permSvc = getService(IPermissionService.class);
        IRepositoryItemService rSvc = getService(IRepositoryItemService.class);
        
        IExecutionResultHandle handle = (IExecutionResultHandle)IExecutionResult.ITEM_TYPE.createItemHandle(UUID.valueOf(params.executionResult), null);
        IExecutionResult result = (IExecutionResult)rSvc.fetchItem(handle, null);
        ITestcaseExecutionRecord ter = (ITestcaseExecutionRecord)rSvc.fetchItem(result.getExecutionRecord(), null);
        
        IProcessArea processArea = (IProcessArea)rSvc.fetchItem(result.getProcessArea(), new String[] {ProcessPackage.eINSTANCE.getProcessArea_ProjectArea().getName()});
        IProjectAreaHandle projectArea = processArea.getProjectArea();

        permSvc.assertPermissionProcessAreaHandle(ter.getProcessArea(), "com.ibm.rqm.planning.testcase.execute", "execute");
        
        IExecutionResult resultResumed = getExecutionResultService().resumeExecution(result);
        helperUpdateRequest(projectArea,resultResumed,"com.ibm.rqm.executionframework.common.requeststate.taken");
        
        ExecutionRestServiceUtil.setEWICurrentResult(rSvc, ExecutionRestServiceUtil.fetchEWI(rSvc, params.ewiItemId, params.ewiStateId), handle);
        
        return toDTO(new IExecutionResult[] {resultResumed}, new ParamsToExecResultDTO())[0];
    }

    
    public ExecutionElementResultDTO[] elementResultToDTO(IExecutionElementResult[] element) throws TeamRepositoryException
    {
        // Converts loaded step results with description, expected result and tester included and
        // default params; each step gets its own datapool row set.
        List<ExecutionElementResultDTO> dtos = new ArrayList<ExecutionElementResultDTO>();
        
        
        IRepositoryItemService rSvc = getService(IRepositoryItemService.class);
        
        IAttachmentRestService attachService = getService(IAttachmentRestService.class);
        IQueryService qSvc = getService(IQueryService.class);
        
        for(IExecutionElementResult executionElementResult : element)
        {
            Set<Integer> datapoolRowNumberSet = new HashSet<Integer>();
            dtos.add(executionElementResultToDTO(rSvc,attachService,qSvc,null, executionElementResult, datapoolRowNumberSet,true,true,true));
        }
        
        return dtos.toArray(new ExecutionElementResultDTO[dtos.size()]);
    }
    
    private ExecutionElementResultDTO executionElementResultToDTO(IRepositoryItemService rSvc,IAttachmentRestService attachService,IQueryService qSvc, ParamsToExecResultDTO params, IExecutionElementResultHandle executionElementResultH,
            Set<Integer> datapoolRowNumberSet, boolean includeStepDescription, boolean includeExpectedResult, boolean includeContributor) throws TeamRepositoryException
    {
        // Accepts either a loaded step result or a bare handle, which is then fetched.
        IExecutionElementResult executionElementResult = null;
        if(executionElementResultH instanceof IExecutionElementResult)
            executionElementResult = (IExecutionElementResult)executionElementResultH;
        else
            executionElementResult = (IExecutionElementResult)rSvc.fetchItem(executionElementResultH, null);
        
        // null params means default conversion options.
        if(params == null)
            params = new ParamsToExecResultDTO();
        
        ExecutionElementResultDTO dto = RestFactory.eINSTANCE.createExecutionElementResultDTO();
        
                                                                                        
        if(RestUtils.isParameterSet(executionElementResult.getItemId()))
            dto.setInternalId(executionElementResult.getItemId());
        
        if(executionElementResult.getDatapoolRowNumber() != 0)
        {
            datapoolRowNumberSet.add(executionElementResult.getDatapoolRowNumber());
            dto.setDatapoolRow(executionElementResult.getDatapoolRowNumber());
        }
        
        // An unknown verdict id leaves the result field unset.
        IExecutionResultStateService.DefaultExecutionState state = IExecutionResultStateService.DefaultExecutionState.getStateById(executionElementResult.getResult());
        if (state != null) {
            SimpleExtensionType stateType = com.ibm.rqm.planning.common.web.rest.dto.RestFactory.eINSTANCE.createSimpleExtensionType();
            stateType.setId(state.getId());
            stateType.setName(state.getName());
            dto.setResult(stateType);
        }
       
        dto.setStartTime(executionElementResult.getStartTime());
        
        dto.setEndTime(executionElementResult.getEndTime());
        
        if(includeContributor) {
            IContributorHandle testedByHandle = executionElementResult.getTestedBy();
            if(testedByHandle != null) {
                IContributor testedBy = (IContributor)getItemService().fetchItem(testedByHandle,null);
                dto.setTestedBy(ContributorDTOManager.getInstance().getContributorDTO(testedBy));
            }
        }
        
        String description = fromIContent(executionElementResult.getDescription());
        if(includeStepDescription)
            dto.setDescription(description);
        
        // comment2 is preferred; a blank value falls back to the older comment field.
        String comment = executionElementResult.getComment2();
        if(comment == null || comment.trim().length() == 0)
            comment = executionElementResult.getComment();
        dto.setComment(comment);
        
        dto.setCompare(executionElementResult.getCompare());
        dto.setKeywordStepType(executionElementResult.getKeywordType().getValue());
        
        String expectedResult = fromIContent(executionElementResult.getExpectedResult());
        if(includeExpectedResult)
            dto.setExpectedResult(expectedResult);
        
        String actualResult = fromIContent(executionElementResult.getActualResult());
        dto.setActualResult(actualResult);
        
        dto.setStepType(executionElementResult.getStepType());
        
        List<IPropertyEntry> localProps = new ArrayList<IPropertyEntry>();
        // Stored defect-view properties are skipped; defects come from links below.
        for(IPropertyEntry prop: executionElementResult.getProperties())
        {
            // Skip rtcdefectView properties; defect links are added from the link service below
            if(prop.getPropertyType() == null || !prop.getPropertyType().equals("rtcdefectView"))
                localProps.add(prop);
        }
        
        if(params.resolveProperties)
            dto.getProperties().addAll(toPropertyDTO(localProps));
        
        // When true, defect property names are filled later from the link index.
        boolean consultLinkIndex = params.isPLEEnabledInProject && null!=params.gcConfigValue && !LinkIndexUtil.isLocalLinkType("http://open-services.net/ns/cm#affectsTestResult");
        
        Collection<ILink> links = this.getExecutionResultService().findLinks(executionElementResultH, LinkEndpoints.LINK_TYPE_DEFECT_RELATEDTO_EXECUTION_ELEMENT_RESULT.getLinkType(), ITestArtifactCommon.EndpointType.TARGET);
        
        List<ExecutionPropertyDTO> props  = new ArrayList<ExecutionPropertyDTO>();
        
        for(ILink link : links)
        {
            // Link from defect to step result. The comment defines the property name
            IURIReference sourceRef = (IURIReference) link.getSourceRef();
            
            if(null!=sourceRef){
                String propertyName = sourceRef.getComment();
                URI defectUri = sourceRef.getURI();
                
                // Defect links become defect-view properties with the defect URI as value. The
                // link comment is the name unless the link index is used. Links without a URI, or
                // without a comment when the index is not used, are logged and skipped.
                if (null != defectUri && (consultLinkIndex || null != propertyName))
                {
                    String propertyType = "rtcdefectView";
                    String propertyValue = defectUri.toString();
    
                    ExecutionPropertyDTO _dto = RestFactory.eINSTANCE.createExecutionPropertyDTO();
                    if(!consultLinkIndex)
                        _dto.setPropertyName(propertyName);
                    
                    _dto.setPropertyType(propertyType);
                    _dto.setPropertyValue(propertyValue);
    
                    props.add(_dto);
                }else{
                    log.warn("Ommitting defect link to step result "+executionElementResult.getItemId().getUuidValue()+" with defectUri-> "+(null==defectUri?"null":defectUri)+", Defect Comment ->"+propertyName);
                }
            }
           
        }
        dto.getProperties().addAll(props);
        
        // Both system step attachments and user attachments go into stepAttachments.
        dto.getStepAttachments().addAll(toAttachmentDTO(executionElementResult.getStepAttachments(), params.includeArchivedAttachments));
        dto.getStepAttachments().addAll(toAttachmentDTO(executionElementResult.getAttachments(), params.includeArchivedAttachments));
        
        dto.getAttachments();
        
        if (params.resolveInlineImages)
        {
            
            if(null==attachService){
                attachService = getService(IAttachmentRestService.class);
            }
            if(null==qSvc){
                qSvc = getService(IQueryService.class);
            }
            
            
            // Inline images are found in the description, expected result and actual result.
            dto.getInlineImages().addAll(ExecutionRestServiceUtil.getInlineAttachments(rSvc,attachService,qSvc,description));
            dto.getInlineImages().addAll(ExecutionRestServiceUtil.getInlineAttachments(rSvc,attachService,qSvc,expectedResult));
            dto.getInlineImages().addAll(ExecutionRestServiceUtil.getInlineAttachments(rSvc,attachService,qSvc,actualResult));
        }
        
        // Step Requirements
        if(params.resolveStepRequirements)
        {
            // Links already stored for this step result
            List<ILink> existingCalmReqLinks = Util.findLinksFrom("com.ibm.rqm.calmrequirement.linkType.testResultStep" , executionElementResultH, getService(ILinkService.class));
            
            // Links may have been modified in the current transaction; merge those changes.
            IItemReference source = IReferenceFactory.INSTANCE.createReferenceToItem(executionElementResultH); 
            // Stored requirement links are merged with links saved or deleted in the current
            // transaction, matched by source details, so a DTO built mid-transaction shows pending
            // changes.
            List<IItemHandle> savedItemHandles = new ArrayList<IItemHandle>(); 
            List<IItemHandle> deletedItemHandles = new ArrayList<IItemHandle>();
            rSvc.itemsModifiedInTxn(ILink.ITEM_TYPE, savedItemHandles, deletedItemHandles);
            for (IItemHandle savedItemHandle : savedItemHandles) {
                ILink newlink = (ILink)rSvc.fetchItem(savedItemHandle, IRepositoryItemService.COMPLETE);
                if(newlink.getSourceRef().sameDetailsAs(source)) {
                    if(!containsLink(existingCalmReqLinks, newlink)) {
                        existingCalmReqLinks.add(newlink); // add to list
                    }
                }
            }
            for (IItemHandle deleteItemHandle : deletedItemHandles) {
                ILink removelink = (ILink)rSvc.fetchItem(deleteItemHandle, IRepositoryItemService.COMPLETE);
                if(removelink.getSourceRef().sameDetailsAs(source)) {
                    if(containsLink(existingCalmReqLinks, removelink)) {
                        existingCalmReqLinks.remove(removelink); // remove from list
                    }
                }
            }
            
            // One link-type DTO gathers every requirement link of the step.
            TestArtifactLinkTypeDTO linkTypeDTO = linkTypeToDTO(ILinkTypeRegistry.INSTANCE.getLinkType("com.ibm.rqm.calmrequirement.linkType.testResultStep").getTargetEndPointDescriptor());
            for (ILink link : existingCalmReqLinks){
                IReference target = link.getTargetRef();
                
                if (target.isItemReference()){
                    IItemReference ref =(IItemReference) link.getTargetRef();
                    IItemHandle handle =   ref.getReferencedItem();
                    try {
                        ICalmRequirement calmRqmt = (ICalmRequirement) rSvc.fetchItem(handle, IRepositoryItemService.COMPLETE); 
                        
                        TestArtifactLinkDTO linkDTO = com.ibm.rqm.planning.common.web.rest.dto.RestFactory.eINSTANCE.createTestArtifactLinkDTO();
                        linkDTO.setUrl(calmRqmt.getCalmLink());
                        linkDTO.setComment(ref.getComment());
                        linkTypeDTO.getLinkDTOs().add(linkDTO);
                    } catch (ItemNotFoundException e) {
                        // A requirement that no longer exists is logged and skipped.
                        LogUtils.warning("com.ibm.rqm.execution.service", "RRC_FAILED_GET_DELETED_CALMREQUIREMENTS_WARNING", new Object[0]);
                    }
                }
            }
            dto.getLinkTypeDTOs().add(linkTypeDTO);
        }
        
        
        List<CustomAttributeValueDTO> customAttributeDtos = getElementCustomAttributeValueDTOs(executionElementResult);
        if(customAttributeDtos != null && customAttributeDtos.size() > 0 )
        {
            // Replaces any custom attributes set earlier with the full list.
            dto.getCustomAttributes().clear();
            dto.getCustomAttributes().addAll(customAttributeDtos);
        }
        
        return dto;
    }
 
    /**
     * Checks if collection of links contains the searched link based
     * on the link item id
     */
    private boolean containsLink(List<ILink>links , ILink searchLink){
        // Matches by item id, not by object identity.
        for(ILink link : links){
            if(link.sameItemId(searchLink))
                return true;
        }
        return false;
    }
    
    protected List<CustomAttributeValueDTO> getElementCustomAttributeValueDTOs(ICustomAttributeItem artifact) throws TeamRepositoryException
    {
        // Plain custom attribute DTOs plus one DTO per enumerated value, carrying the attribute id
        // and the value name; the artifact must be a step result or the cast fails.
        List<CustomAttributeValueDTO> dtos = getCustomAttributeValueDTOs(artifact);
        IExecutionElementResult element = (IExecutionElementResult) artifact;
        List<ICustomAttributeValueHandle> values = element.getEnumeratedCustomAttributeValues();
        
        IRepositoryItemService rSvc = getService(IRepositoryItemService.class);
        
        for (ICustomAttributeValueHandle handle : values) {
            ICustomAttributeValue value = (ICustomAttributeValue)rSvc.fetchItem(handle, null);
            CustomAttributeValueDTO dto = com.ibm.rqm.planning.common.web.rest.dto.RestFactory.eINSTANCE.createCustomAttributeValueDTO();
            dto.setItemId(value.getCustomAttribute().getItemId().getUuidValue());
            dto.setValue(value.getName());
            dtos.add(dto);
        }
        return dtos;
    }

	private ExecutionElementResultDTO[] executionElementResultDTOs(ParamsToExecResultDTO params,
			IExecutionResult executionResult,
			Set<Integer> datapoolRowNumberSet, IRepositoryItemService rSvc,
			IExecutionResultService erSvc) throws TeamRepositoryException {

		// Converts every step of a result. It can add earlier verdicts per step from previous runs
		// of the same script, and in link-index mode it sets defect property names from the index.
		IExecutionElementResultHandle[] elementResults = (IExecutionElementResultHandle[]) executionResult.getStepResults().
				toArray(new IExecutionElementResultHandle[executionResult.getStepResults().size()]);

		List<ExecutionElementResultDTO> workItemDTOs = new ArrayList<ExecutionElementResultDTO>();

		IAttachmentRestService aSvc = (IAttachmentRestService) getService(IAttachmentRestService.class);
		IQueryService qSvc = (IQueryService) getService(IQueryService.class);

		for (IExecutionElementResultHandle executionElementResultH : elementResults) {
			workItemDTOs.add(executionElementResultToDTO(rSvc, aSvc, qSvc, params, executionElementResultH,
					datapoolRowNumberSet,true,true,true));
		}
		if(params.includePreviousStepResult) {
			IProcessArea processArea = (IProcessArea) rSvc.fetchItem(executionResult.getProcessArea(),
					new String[] {ProcessPackage.eINSTANCE.getProcessArea_ProjectArea().getName()});
			IProjectAreaHandle projectAreaHandle = processArea.getProjectArea();

			List<IExecutionResult> previousResults = new ArrayList<IExecutionResult>();

			// Steps per datapool row. Example: 12 steps over 3 distinct rows give 4.
			int numberOfResultRow = elementResults.length;
			int datapoolRows = datapoolRowNumberSet.size();
			if(datapoolRows > 0) {
				numberOfResultRow = numberOfResultRow / datapoolRows;
			}

			ITestcaseExecutionRecord tcer = (ITestcaseExecutionRecord)rSvc.fetchItem(executionResult.getExecutionRecord(), null);

			// Up to 4 results of the record, ordered by id; the first one returned is skipped.
			IExecutionResult[] ers = erSvc.findExecutionResultOrderById((ITestcaseExecutionRecord)tcer,
					false,
					projectAreaHandle,
					4,
					false);

			IVersionedExecutionScriptHandle vScriptH = executionResult.getVScript();
			int count = 0;
			for(IExecutionResult er :ers){
				count++;
				if(count == 1) { //skip the first result
					continue;
				}
				// Only runs of the same versioned script count.
				if(!vScriptH.sameItemId(er.getVScript())) {
					continue;
				}
				//stop at the first run whose step count is not a multiple of the steps per data pool row
				int resultSize = er.getStepResults().size();
				if((resultSize % numberOfResultRow) != 0) {
					break;
				}
				previousResults.add(er);
			}

			// Each earlier run gets a cursor into its steps, starting at 0.
			Map<String, Integer> runningDatapoolMap = new HashMap<String, Integer>();
			for(IExecutionResult previousResult: previousResults){
				runningDatapoolMap.put(previousResult.getItemId().getUuidValue(), Integer.valueOf(0));
			}

			for(ExecutionElementResultDTO workItemDTO :workItemDTOs){
				for(IExecutionResult previousResult: previousResults){
					// For each current step, an earlier step at the cursor with the same datapool
					// row and a known verdict adds that verdict and moves the cursor on; otherwise
					// "not run" is added. A cursor at the end becomes -1. Example: earlier rows
					// [1, 1, 2], current rows [1, 1, 2, 2]: three verdicts, then "not run".
					int index = runningDatapoolMap.get(previousResult.getItemId().getUuidValue());
					boolean isNotRun = true;
					if(index >= 0) {
						List<IExecutionElementResultHandle> steps = previousResult.getStepResults();
						if(index == steps.size()) {
							runningDatapoolMap.put(previousResult.getItemId().getUuidValue(), -1);
						} else {
							IExecutionElementResultHandle elementH = steps.get(index);
							IExecutionElementResult element = (IExecutionElementResult)
									rSvc.fetchItem(elementH, null);
							if(workItemDTO.getDatapoolRow() == element.getDatapoolRowNumber()) {
								IExecutionResultStateService.DefaultExecutionState state = IExecutionResultStateService.DefaultExecutionState
										.getStateById(element.getResult());
								if(state != null) {
									isNotRun = false;
									runningDatapoolMap.put(previousResult.getItemId().getUuidValue(), ++index);
									SimpleExtensionType stateType = com.ibm.rqm.planning.common.web.rest.dto.
											RestFactory.eINSTANCE.createSimpleExtensionType();
									stateType.setId(state.getId());
									stateType.setName(state.getName());
									workItemDTO.getPreviousResult().add(stateType);
								}
							}
						}
					}
					if(isNotRun){
						// add notRun
						SimpleExtensionType stateType = com.ibm.rqm.planning.common.web.rest.dto.
								RestFactory.eINSTANCE.createSimpleExtensionType();
						stateType.setId(IExecutionResultStateService.DefaultExecutionState.NOTRUN.getId());
						stateType.setName(IExecutionResultStateService.DefaultExecutionState.NOTRUN.getName());
						workItemDTO.getPreviousResult().add(stateType);
					}
				}
			}
		}


		if(params.isPLEEnabledInProject && params.gcConfigValue != null &&
				!LinkIndexUtil.isLocalLinkType("http://open-services.net/ns/cm#affectsTestResult")) {
			IProjectAreaHandle projectAreaHandle = createProjectAreaHandle(params.processArea);
			IRQMLinkIndexService rqmLinkIndexService = (IRQMLinkIndexService) getService(IRQMLinkIndexService.class);
			String[] targetURLs =  {URLUtil.toOslcURI(getPublicRepositoryURL(),
					projectAreaHandle, executionResult).toString()};
			ILinkIndexService.LinkQueryResults results = rqmLinkIndexService.queryForLinksToTarget(
					targetURLs, params.gcConfigValue,
					new String[] {"http://open-services.net/ns/cm#affectsTestResult"});

			// Keyed by defect URL, matching the property values built in
			// executionElementResultToDTO.
			Map<String, ILinkIndexService.LinkTriple> resultsMap = new HashMap<String, ILinkIndexService.LinkTriple>();
			for (ILinkIndexService.LinkTriple remoteLink : results.links) {
				resultsMap.put(remoteLink.sourceURL, remoteLink);
			}

			for (ExecutionElementResultDTO dto : workItemDTOs) {
				List<ExecutionPropertyDTO> executionPropertyDTOs = dto.getProperties();
				Iterator<ExecutionPropertyDTO> iterator = executionPropertyDTOs.iterator();
				while(iterator.hasNext()) {
					ExecutionPropertyDTO property = iterator.next();
					// Defect-view properties missing from the index are removed; found ones take
					// the defect URL as their name.
					if (!"rtcdefectView".equals(property.getPropertyType())) {
						continue;
					}
					ILinkIndexService.LinkTriple remoteLink = resultsMap.get(property.getPropertyValue());
					if(remoteLink == null) {
						iterator.remove();
						continue;
					}
					property.setPropertyName(remoteLink.sourceURL);
				}
			}
		}

		return workItemDTOs.toArray(new ExecutionElementResultDTO[workItemDTOs.size()]);
	}

	public ExecutionResultDTO getExecutionResultDTO(ParamsGetExecResult params) throws TeamRepositoryException {
		IExecutionResult execResult = null;
		// Item id wins over numeric id; no match returns null. The same params object serves as
		// the DTO params.
		if (params.resultItemId != null) {
			IExecutionResultHandle resultHandle =
					(IExecutionResultHandle) getItemHandle(IExecutionResult.ITEM_TYPE, params.resultItemId, params.resultStateId);
			if (resultHandle != null) {
				execResult = (IExecutionResult) getItemService().fetchItem(resultHandle, null);
			}
		} else if (params.id != 0) {
			IProjectAreaHandle projectArea = ProcessUtil.getProjectAreaHandle(getItemService(),params);
			execResult =  getExecutionResultService().findExecutionResultWithId(params.id, params.includeArchived, projectArea);
		}

		if (execResult != null) {
			ExecutionResultDTO dto =toDTO(new IExecutionResult[]{execResult}, params)[0];
			return dto;
		}
		return null;
	}





	/**
	 * Falls back to the service lookup when no item service is given.
	 */
	private IItem fetchItem(IItemHandle handle, IRepositoryItemService itemService) throws TeamRepositoryException{
		if(itemService == null){
			itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
		}
		return itemService.fetchItem(handle, null);
	}

	/**
	 * Reads an exact stored state of an auditable item.
	 */
	private IAuditable fetchState(IAuditableHandle handle) throws TeamRepositoryException{
		return getItemService().fetchState(handle, null);
	}





	/**
	 * Turns one step JSON object into a step result. It reuses the step named by elementID or
	 * creates one, applies verdict, times, texts, types, attributes and attachments, optionally
	 * saves, moves matching defect links from the step named by internalId, and rebuilds the
	 * properties. With saveElement the step is saved twice: before the links, so there is a stored
	 * item to link to, and after the properties.
	 */
	private IExecutionElementResult fromJSONObject(IRepositoryItemService rSvc, JSONObject asJSON, boolean saveElement, IExecutionResult executionResult) throws TeamRepositoryException {
	    IProcessAreaHandle processAreaHandle = executionResult.getProcessArea();
        ((IProcessArea)rSvc.fetchItem(processAreaHandle, null)).getProjectArea();
		
	    String result = (String) asJSON.get("result");
	    String startTime = null;
	    if (asJSON.get("startTime") != null) {
	    	startTime = asJSON.get("startTime").toString();
	    }

	    String endTime = null;
	    if (asJSON.get("endTime") != null) {
	    	endTime = asJSON.get("endTime").toString();
	    }
	    String actualResult = (String) asJSON.get("actualResult");
	    String expectedResult = (String) asJSON.get("expectedResult");
	    String description = (String) asJSON.get("description");
	    String comment = (String) asJSON.get("comment");
	    String compare = (String) asJSON.get("compare");
	    String stepType = (String) asJSON.get("stepType");
	    JSONArray customAttributesArray =(JSONArray) asJSON.get("customAttributes");
    	 String customAttributes=null;
    	 if(customAttributesArray!=null)
    		 customAttributes= customAttributesArray.toString();
	    String keyworsStepType = null;

		if(asJSON.get("keywordStepType")!= null){
			keyworsStepType = asJSON.get("keywordStepType").toString();
		}
	    // The result is required except for keyword steps.
	    if ((result == null || result.length() == 0) && !IManualExecutionScript.KEYWORD_ELEMENT_TYPE.equals(stepType)) {
	    	throw new TeamRepositoryException(Messages.getClientString("Execution_RestService_Common_5", new Object[]{"result"}));
	    }

		// Missing times default to "0".
		if(startTime == null || startTime.length() == 0) {
			startTime = "0";
		}

		if(endTime == null || endTime.length() == 0) {
			endTime = "0";
		}

		String elementId = (String) asJSON.get("elementID");
		IExecutionElementResult element = null;
		IExecutionElementResultHandle existingElementH = null;
		if (elementId != null) {
			// An invalid UUID in elementID creates a new step.
			try {
				existingElementH = (IExecutionElementResultHandle)IExecutionElementResult.ITEM_TYPE.createItemHandle(UUID.valueOf(elementId), null);
				element =  (IExecutionElementResult)rSvc.fetchItem(existingElementH, null).getWorkingCopy();
			} catch (IllegalArgumentException e) {
				//elementID is invalid
			}
		}

		if (element == null) {
			element = (IExecutionElementResult)IExecutionElementResult.ITEM_TYPE.createItem();
		}

		IExecutionResultStateService.DefaultExecutionState resolvedType = IExecutionResultStateService.DefaultExecutionState.getStateById(result);
		if (resolvedType != null) {
			element.setResult(resolvedType.getId());
		}

		// The times must be numeric strings; anything else throws NumberFormatException.
		element.setStartTime(new Long(startTime));
		element.setEndTime(new Long(endTime));

		if (expectedResult != null) {
			if (RestUtils.isParameterSet(expectedResult)) {
				element.setExpectedResult(createIContent(expectedResult,"application/xhtml+xml"));
			} else {
				element.setExpectedResult(null);
			}
		}
		// The keyword check uses the step type before the JSON stepType is applied.
		boolean isKeywordStep = IManualExecutionScript.KEYWORD_ELEMENT_TYPE.equals(element.getStepType());
		if (actualResult != null) {
		  if(ExecutionResultRestService.IS_ACTUALSTEPRESULT_MUST && !isResultContainRemoteScript(executionResult) && !RestUtils.isParameterSet(actualResult) && !isKeywordStep) {
			  throw new TeamRepositoryException(Messages.getClientString("ExecutionResultRestService.30", new Object[]{""}));
		  }
		  if (RestUtils.isParameterSet(actualResult)) {
			  String unescapedActualResult = CommonUtils.unEscapeUnicode(CommonUtils.unescape(actualResult));
			  element.setActualResult(createIContent(unescapedActualResult,"application/xhtml+xml"));
		  } else {
			  element.setActualResult(null);
		  }
		} else if(ExecutionResultRestService.IS_ACTUALSTEPRESULT_MUST && !isResultContainRemoteScript(executionResult) && element.isNewItem()
				&& !isKeywordStep ) {
			throw new TeamRepositoryException(Messages.getClientString("ExecutionResultRestService.30", new Object[]{""}));
		}
		if (description != null) {
			element.setDescription(createIContent(description,"application/xhtml+xml"));
		}
		if (comment != null) {
			element.setComment2(comment);
		}
		if (compare != null) {
			element.setCompare(compare);
		}
		if (stepType != null) {
		    element.setStepType(stepType);
		}
        if (keyworsStepType != null) {
            element.setKeywordType(KeywordStepType.get(keyworsStepType));
        }
		if(customAttributes!=null ){
			PlanningRestUtil.processCustomAttributesWithEnumeration(element,customAttributes,rSvc,
					(ICustomAttributeValueRestService) getService(ICustomAttributeValueRestService.class));
		}


		// Attachment ids are appended to the lists already on the step.
		extractAttachmentsfromJsonArray((JSONArray) asJSON.get("stepAttachments"), element.getStepAttachments());
		extractAttachmentsfromJsonArray((JSONArray) asJSON.get("attachments"), element.getAttachments());

		if(saveElement) {
			element = (IExecutionElementResult) ((IExecutionElementResult) TransactionUtils.saveItem(rSvc, element)).getWorkingCopy();
			((ITrsEventService) getService(ITrsEventService.class)).createItemModifiedEvent(element, executionResult.getProcessArea());
		}

		ILinkService linkService = (ILinkService)getService(ILinkService.class);
		ILinkServiceLibrary linkServiceLibrary = (ILinkServiceLibrary)linkService.getServiceLibrary(ILinkServiceLibrary.class);
		IReferenceFactory factory = linkServiceLibrary.referenceFactory();
		// Target reference used when moving defect links onto this step.
		IItemReference target = factory.createReferenceToItem(element.getItemHandle());

		// internalId names the earlier step whose defect links may move here.
		String internalId = (String) asJSON.get("internalId");
		IExecutionElementResultHandle previousElementH = null;
		if(internalId != null) {
			previousElementH = (IExecutionElementResultHandle)IExecutionElementResult.ITEM_TYPE.createItemHandle(UUID.valueOf(internalId), null);
		}


		JSONArray properties = (JSONArray)asJSON.get("properties");
		// A non-empty properties array replaces the list, and every entry needs a name and a
		// value.
		if(properties != null && properties.size() > 0) {
			 List<IPropertyEntry> propertyMap = element.getProperties();
			 propertyMap.clear();
			 for (int i = 0; i < properties.size(); i++ ) {
				   String name = (String) ((JSONObject)properties.get(i)).get("propertyName");
				   String value = (String) ((JSONObject)properties.get(i)).get("propertyValue");
				   String pType = (String) ((JSONObject)properties.get(i)).get("propertyType");
				   if (name == null || name.length() == 0) {
				    	throw new TeamRepositoryException(Messages.getClientString("Execution_RestService_Common_5", new Object[]{"propertyName"}));
				   }
				   if (value == null || value.length() == 0) {
				    	throw new TeamRepositoryException(Messages.getClientString("Execution_RestService_Common_5", new Object[]{"propertyValue"}));
				   }
				   // Defect-view entries are not stored; instead the previous step's defect link
				   // with the same URI is recreated on this step and the old link deleted.
				   if( pType!=null && pType.equals("rtcdefectView")) {
					// Move a matching defect link from the previous element to this element.
					   Collection<ILink> prevLinks =
							   getExecutionResultService().findLinks(previousElementH, LinkEndpoints.LINK_TYPE_DEFECT_RELATEDTO_EXECUTION_ELEMENT_RESULT.getLinkType(), ITestArtifactCommon.EndpointType.TARGET);
					   for (ILink link : prevLinks) {
						   IReference sourceReference = link.getSourceRef();
						   IURIReference defectUri = null;
						   if(sourceReference != null && sourceReference.isURIReference()) {
							   defectUri = (IURIReference) sourceReference;
							   if( defectUri!=null  && value != null &&
									   (defectUri.getURI()).toString().equals(value)) {
								   ILink newLink = linkServiceLibrary.createLink("com.ibm.rqm.execution.linktype.defect.relatedToExecutionElementResult", sourceReference, (IItemReference)target);
								   linkService.saveAuditableLinkInTxn(newLink);
								   linkServiceLibrary.deleteLink(link);
								   break;
							   }
						   }

					   }
				   }
				   // Every other entry is stored as a plain property.
				   if (pType == null || !pType.equals("rtcdefectView")) {
				  	   IPropertyEntry propertyEntry = (IPropertyEntry)IPropertyEntry.HELPER_TYPE.createHelper();
					   propertyEntry.setKey(name);
					   propertyEntry.setValue(value);
					   propertyEntry.setPropertyType(pType);
					   propertyMap.add(propertyEntry);
				   }
			   }
		}

		if(saveElement) {
			 element = (IExecutionElementResult) TransactionUtils.saveItem(rSvc, element);
			((ITrsEventService) getService(ITrsEventService.class)).createItemModifiedEvent(element, executionResult.getProcessArea());
		}

		return element;
	}

	/**
	 * Adds a handle for each non-empty string id; invalid UUIDs are logged and skipped, and
	 * duplicates are kept.
	 */
	private void extractAttachmentsfromJsonArray(JSONArray jsonStepAttachments, List<IAttachmentHandle> attachmentList) {
		if(jsonStepAttachments == null) {
			return;
		}
		for(Object jsonObject: jsonStepAttachments){
			if(jsonObject == null) continue;
			String attachItemId = (String) jsonObject ;
			if(RestUtils.isParameterSet(attachItemId)) {
				try {
					IAttachmentHandle attachH  = (IAttachmentHandle)IAttachment.ITEM_TYPE.createItemHandle(UUID.valueOf(attachItemId), null);
					attachmentList.add(attachH);
				} catch (IllegalArgumentException e) {
					log.warn(Messages.getClientString("ExecutionResultRestService.29", new Object[]{attachItemId}), e);
				}
			}
		}
	}

	private IExecutionElementResult[] fromJSONString(IRepositoryItemService rSvc, final String jsonString,
													 boolean saveElements, IExecutionResult executionResult) throws TeamRepositoryException {
		// Each array element becomes one step, in the array's order.
		JSONArray jsArray = JSONUtil.toJSONArray(jsonString);
		List<IExecutionElementResult> elements = new ArrayList<IExecutionElementResult>();
		ListIterator<JSONObject> jsIt = jsArray.listIterator();

		while (jsIt.hasNext()) {
			elements.add(fromJSONObject(rSvc, jsIt.next(), saveElements, executionResult));
		}

		return elements.toArray(new IExecutionElementResult[elements.size()]);
	}

	private IPropertyEntry fromJSONPropObject(JSONObject asJSON) throws TeamRepositoryException {

		// Accepts propertyName and propertyValue, or the shorter key and value; propertyType is
		// optional. Example: {key: "os", value: "x"} gives key "os", value "x", type null.
		String name = asJSON.get("propertyName") != null ? asJSON.get("propertyName").toString() : null;
		if (name == null) {
			Object key = asJSON.get("key");
			name = key != null ? key.toString() : null;
		}
		String value = asJSON.get("propertyValue") != null ? asJSON.get("propertyValue")
				.toString() : null;
		if (value == null) {
			Object plainValue = asJSON.get("value");
			value = plainValue != null ? plainValue.toString() : null;
		}
		String type = asJSON.get("propertyType") != null ? asJSON.get("propertyType")
				.toString() : null;
		if (type == null)
			type = asJSON.get("propertyType") != null ? asJSON.get("propertyType").toString()
					: null;

		if (name == null || name.length() == 0)
			throw new TeamRepositoryException(Messages.getClientString(
					"Execution_RestService_Common_5", new Object[] { "propertyName" }));
		if (value == null || value.length() == 0)
			throw new TeamRepositoryException(Messages.getClientString(
					"Execution_RestService_Common_5", new Object[] { "propertyValue" }));

		IPropertyEntry propertyEntry = (IPropertyEntry) IPropertyEntry.HELPER_TYPE.createHelper();
		propertyEntry.setKey(name);
		propertyEntry.setValue(value);
		propertyEntry.setPropertyType(type);

		return propertyEntry;
	}

	private List<IPropertyEntry> fromJSONStringToProperties(final String jsonString)
			throws TeamRepositoryException {
		// Each array element must be an object with a name and a value.
		JSONArray jsArray = JSONUtil.toJSONArray(jsonString);
		List<IPropertyEntry> props = new ArrayList<IPropertyEntry>();
		ListIterator<JSONObject> jsIt = jsArray.listIterator();

		while (jsIt.hasNext()) {
			IPropertyEntry prop = fromJSONPropObject(jsIt.next());
			props.add(prop);
		}

		return props;
	}

	// archive
	@Override
	public int postArchiveER(final IExecutionResultRestService.ParamsArchive params)
			throws TeamRepositoryException {

		// Archives or unarchives one result (uuid_er) or many (uuids, with optional parallel
		// stateIds) after checking the archive permission in the request area. Each result is
		// handled in its own transaction, and only results whose flag differs change. Archiving
		// runs process advice, cancels an in-progress request, raises events and moves the
		// record's current result. Returns how many results changed.
		final IRepositoryItemService rSvc = getItemService();
		final IAttachmentRestService attachmentService = (IAttachmentRestService) getService(IAttachmentRestService.class);
		final IAuditEventService auditEventService = (IAuditEventService) getService(IAuditEventService.class);
		final IContentService contentService = (IContentService) getService(IContentService.class);
		final IQueryService queryService = (IQueryService) getService(IQueryService.class);
		final IQualityManagerConfigurationExecutionService qualityManagerConfigurationExecutionService = (IQualityManagerConfigurationExecutionService) getService(IQualityManagerConfigurationExecutionService.class);

		// Check that the request is valid
		IProcessAreaHandle processAreaHandle = ProcessUtil.getProcessContextHandle(params);
		IProcessArea processArea = (IProcessArea) rSvc.fetchItem(processAreaHandle,
				new String[] { ProcessPackage.eINSTANCE.getProcessArea_ProjectArea().getName() });
		final IProjectAreaHandle projectArea = processArea.getProjectArea();

		// Debug logging of the request, the active configuration and its component.
		if (log.isDebugEnabled()) {
			UUID configurationUuid = null;
			UUID componentUuid = null;
			IConfigurationHandle configurationHandle = qualityManagerConfigurationExecutionService
					.getActiveConfiguration();
			if (configurationHandle != null) {
				configurationUuid = configurationHandle.getItemId();
				try {
					IConfiguration configuration = (IConfiguration) rSvc.fetchItem(
							configurationHandle, IRepositoryItemService.COMPLETE);
					IComponentHandle componentHandle = configuration.getComponent();
					if (componentHandle != null)
						componentUuid = componentHandle.getItemId();
				} catch (TeamRepositoryException e) {
				}
			}
			log.debug(new StringBuilder()
					.append(params.archive ? "Archiving" : "Unarchiving")
					.append(" the following com.ibm.rqm.execution.common.IExecutionResult")
					.append((RestUtils.isParameterSet(params.uuids) && params.uuids.length == 1) ? ""
							: "s").append(" in project area ")
					.append(StringUtils.serialize(projectArea.getItemId())).append(" (component: ")
					.append(StringUtils.serialize(componentUuid)).append(", configuration: ")
					.append(StringUtils.serialize(configurationUuid)).append("): ")
					.append((!RestUtils.isParameterSet(params.uuid_er) || RestUtils
							.isParameterSet(params.uuids)) ?
							// multiple

							new StringBuilder().append(StringUtils.serialize(params.uuids))
									.append(" (states: ")
									.append(StringUtils.serialize(params.stateIds)).append(")")
									.toString() :

							// single
							new StringBuilder().append(StringUtils.serialize(params.uuid_er))
									.append(" (state: ")
									.append(StringUtils.serialize(params.resultStateId))
									.append(")").toString()).toString());
		}

		// Check permission
		IPermissionService permSvc = (IPermissionService) getService(IPermissionService.class);
		permSvc.assertPermissionProcessAreaHandle(processAreaHandle,
				"com.ibm.rqm.execution.result.save", "archive");

		// Get all uuids and/or handles in parameter (single or multiple uuid)
		boolean multiple = RestUtils.isParameterSet(params.uuids);
		// A one-element array, so the anonymous runnables can increment the shared count.
		final int[] modifiedArray = { 0 };

		int nUuids = multiple ? params.uuids.length : 1;
		final IItemHandle[] handles = new IItemHandle[nUuids];
		// Multiple ids are used when uuids is set or uuid_er is missing; stateIds are used only
		// when their count matches uuids.
		if (!RestUtils.isParameterSet(params.uuid_er) || multiple) {
			boolean hasStateIds = params.stateIds != null
					&& params.stateIds.length == params.uuids.length;
			for (int i = 0; i < nUuids; i++) {
				String uuid = params.uuids[i];
				String stateId = hasStateIds ? params.stateIds[i] : null;
				handles[i] = getItemHandle(IExecutionResult.ITEM_TYPE, uuid, stateId);
			}
		} else { // single uuid
			String uuid = params.uuid_er;
			String stateId = params.resultStateId;
			handles[0] = getItemHandle(IExecutionResult.ITEM_TYPE, uuid, stateId);
		}

		// Retrieve the items
		final IExecutionResultService erSvc = getExecutionResultService();
		final ITestcaseExecutionRecordService ewiService = (ITestcaseExecutionRecordService) getService(ITestcaseExecutionRecordService.class);
		final ITransactionService transactionService = (ITransactionService) getService(ITransactionService.class);
		// All results are fetched together before the per-result transactions.
		IItem[] items = fetchItemsBulk(handles);

		for (int i = 0; i < items.length; i++) {
			final IItem item = items[i];
			// Each result runs in its own transaction, so an error stops the loop but leaves
			// earlier results changed.
			transactionService.runInTransaction(false, new ITransactionRunnable<IExecutionResult>() {

				@Override
				public IExecutionResult run() throws TeamRepositoryException {

					IExecutionResult er = (IExecutionResult) item;

					IProcessArea erProcessArea = (IProcessArea) getItemService().fetchItem(
							er.getProcessArea(),
							new String[] { ProcessPackage.eINSTANCE.getProcessArea_ProjectArea()
									.getName() });

					// Each result must belong to the requested project.
					if (!erProcessArea.getProjectArea().getItemId().getUuidValue()
							.equals(params.projectArea))
						throw new TeamRepositoryException(Messages
								.getClientString("Execution_RestService_Common_6"));

					if (params.archive != er.isArchived()) {

						// Check lock before changing the archived flag
						AutoLockUtil.assertItemNotLocked(er, rSvc);

						modifiedArray[0]++;

						// Update item
						er = (IExecutionResult) er.getWorkingCopy();

						// Resolve the result review work item, if any
						TestArtifactCommon.resolveReviewWorkItem(ExecutionResultRestService.this,
								er, "com.ibm.rqm.process.linktype.testcaseResultApproval");

						// When archiving, run the save operation advisors with the archive action
						if (params.archive) {
							SaveOperationParameters<IVersionableItem> saveParams = new SaveOperationParameters<IVersionableItem>();
							String state = er.getWorkflowState();
							IProjectAreaHandle projectAreaHandle = erProcessArea.getProjectArea();
							// For archive advice, an invalid workflow state is replaced by the
							// initial state. run() does nothing, so the advice only checks the
							// archive action.
							if (!((IWorkflowService) getService(IWorkflowService.class))
									.isValidState(projectAreaHandle,
											IWorkflowService.WorkflowType.TESTCASERESULT.name(), state)) {
								// state no longer valid, reset it to initial state
								StateInfo stateInfo = ((IWorkflowService) getService(IWorkflowService.class))
										.getInitialStateInfo(projectAreaHandle,
												IWorkflowService.WorkflowType.TESTCASERESULT.name());
								state = stateInfo.getId();
							}
							saveParams.addAttribute("state", state);
							saveParams.addAttribute("workflowType",
									IWorkflowService.WorkflowType.TESTCASERESULT.name());

							IServerProcess serverProcess = ((IProcessServerService) getService(IProcessServerService.class))
									.getServerProcess(erProcessArea);
							final List<String> actions = new ArrayList<String>();
							actions.add("archive");
							try {
								serverProcess.adviseAndExecute(
										new AdvisableOperation(
												"com.ibm.rqm.execution.result.save",
												saveParams, erProcessArea) {
											@Override
											public IOperationReport run(
													IBehaviorConfiguration configuration,
													IProgressMonitor monitor)
													throws TeamRepositoryException {
												return null;
											}

											@Override
											public String[] getActions()
													throws TeamRepositoryException {
												return actions.toArray(new String[actions.size()]);
											}
										});
							} catch (TeamOperationCanceledException e) {
								IOperationReport report = e.getReport();
								String message = ProcessUtil
										.getDetailedErrorMessageFromOperationReport(report);
								throw new TeamRepositoryException(message, e);
							}
						}

						er.setArchived(params.archive);

						// Save
						try {
							// If the execution state is In Progress, cancel the execution request
							// and update the status to 'Inconclusive'
							if (params.archive && (er.getState() != null)) {
								// Archiving an in-progress result cancels its request without
								// routing the result through postExecutionResult
								// (updateResultState false); the verdict becomes inconclusive only
								// when a request was actually cancelled.
								IExecutionResultState state = (IExecutionResultState) getItemService()
										.fetchItem(er.getState(), IRepositoryItemService.COMPLETE);
								if (state != null
										&& IExecutionResultStateService.DefaultExecutionState.IN_PROGRESS
												.getId().equals((state.getId()))) {

									IProcessArea stateProcessArea = (IProcessArea) ((IRepositoryItemService) getService(IRepositoryItemService.class))
											.fetchItem(
													er.getProcessArea(),
													new String[] { ProcessPackage.eINSTANCE
															.getProcessArea_ProjectArea().getName() });

									IExecutionRequest request = ((IAdapterRequestService) getService(IAdapterRequestService.class))
											.findExecutionRequestByTerResult(
													stateProcessArea.getProjectArea(), er);
									if (request != null) {
										ITestcaseExecutionRecordRestService.ParametersCancelExecution cancelParams = new ITestcaseExecutionRecordRestService.ParametersCancelExecution();

										// Check team area if context is team area
										UUID processAreaItemId = stateProcessArea.getItemId();
										if (ProcessUtil.isTeamArea(rSvc, processAreaItemId)) {
											cancelParams.teamArea = processAreaItemId
													.getUuidValue();
										}

										cancelParams.projectArea = stateProcessArea
												.getProjectArea().getItemId().getUuidValue();
										cancelParams.resultItemId = er.getItemId();
										cancelParams.updateResultState = false;
										int updatedRequests = postCancelExecution(cancelParams);
										if (updatedRequests > 0) {
											IExecutionResultState inconclusiveResultState = ((IExecutionResultStateService) getService(IExecutionResultStateService.class))
													.findStateById(
															IExecutionResultStateService.DefaultExecutionState.INCONCLUSIVE
																	.getId(), projectArea);
											er.setState(inconclusiveResultState);
										}
									}
								}
							}

							// The save happens inside this result's transaction.
							IItemHandle erSavedHandle = rSvc.saveItemInTxn(er);

							if (params.archive) {
								((IAuditEventService) getService(IAuditEventService.class))
										.createItemArchivedEvent(erSavedHandle, er.getName());
								ITrsEventService trsEventService = (ITrsEventService) getService(ITrsEventService.class);
								IProcessAreaHandle processAreaHandle = er.getProcessArea();
								trsEventService.createItemArchivedEvent(erSavedHandle,
										processAreaHandle);
								// Step results also get archive events.
								erSvc.createStepResultsEvent(er, true);
							}

							// When this result is current on its record, the next latest result
							// becomes current, or the current result is cleared.
							ITestcaseExecutionRecord ewi = ewiService
									.findExecutionWorkitemsWithCurrentResult(er, true, projectArea);
							if (ewi != null) {
								IExecutionResult erLatest = erSvc.findNextLatestResultInTER(ewi,
										er, projectArea);
								if (erLatest != null) {
									ewi = (ITestcaseExecutionRecord) ewi.getWorkingCopy();
									ewi.setCurrentResult(erLatest);
									ewiService.saveEWI(ewi);
								} else if (ewi
										.getCurrentResult((IRepositoryItemService) getService(IRepositoryItemService.class)) != null) {
									ewi = (ITestcaseExecutionRecord) ewi.getWorkingCopy();
									ewi.setCurrentResult(null);
									ewiService.saveEWI(ewi);
								}
							}

						} catch (StaleDataException e) {
							// The result was modified concurrently
							processAndThrowStaleDataException(er, e);
						}
					}
					return null;
				}
			}); // end runInTransaction
		} // end for

		return modifiedArray[0];
	}

	protected void assertArtifactLock(IProjectAreaHandle projectArea,
			IExecutionResult executionResult, String workflowStateId,
			boolean isWorkflowStateOnlyModified) throws TeamRepositoryException {

		// Throws when the result is locked, unless the target workflow state's group category
		// allows the lock to be overridden; the message names the last modifier when known.
		IWorkflowService.WorkflowType workflowType = ProcessWorkflowUtil.getWorkflowForItemType(executionResult
				.getItemType());
		// Check if the artifact is locked
		boolean locked = getExecutionResultService().isLocked(executionResult, projectArea);
		if (locked) {
			StateInfo stateInfo = ((IWorkflowService) getService(IWorkflowService.class))
					.getStateInfo(projectArea, workflowType.name(), workflowStateId);
			if (stateInfo != null
					&& isOverrideLock(isWorkflowStateOnlyModified, stateInfo.getGroupInfo()
							.getCategory())) {
				return;
			}

			// Kept as the cause of the thrown exception.
			LockException le = new LockException();
			// Get last modified user
			IContributorHandle lockingUser = executionResult.getModifiedBy();
			if (lockingUser != null) {
				// Get contributor to display full name if possible
				IContributor lockedBy = (IContributor) getItemService().fetchItem(lockingUser,
						IRepositoryItemService.COMPLETE);
				throw new TeamRepositoryException(
						com.ibm.rqm.process.deployment.internal.Messages.getClientString(
								"Planning_ArtifactLockedBy",
								new Object[] { lockedBy.getName() }), le);
			} else {
				throw new TeamRepositoryException(
						com.ibm.rqm.process.deployment.internal.Messages
								.getClientString("Planning_ArtifactLocked"), le);
			}
		}
	}

	private void archiveStepOwnedAttachments(IRepositoryItemService rSvc,
			IAttachmentRestService attachmentSvc, IAuditEventService auditSvc,
			IContentService contentSvc, IQueryService querySvc, IExecutionResult erWorkingCopy)
			throws TeamRepositoryException {
		// Archives every attachment found by findStepOwnedAttachments and writes one audit event
		// with the count.
		Collection<IAttachmentHandle> attachmentHandles = findStepOwnedAttachments(rSvc,
				attachmentSvc, contentSvc, querySvc, erWorkingCopy).values();
		for (IAttachmentHandle attachmentHandle : attachmentHandles) {
			IAttachment attachment = (IAttachment) rSvc.fetchItem(attachmentHandle,
					IRepositoryItemService.COMPLETE);
			// Update item
			IAttachment workingCopy = (IAttachment) attachment.getWorkingCopy();
			// Call API to archive attachment content
			attachmentSvc.archive(workingCopy);
		}
		// Create an audit trail event for the execution result
		auditSvc.createItemArchivedEvent(erWorkingCopy, Messages.getClientString(
				"ExecutionResultRestService.5", new Object[] { attachmentHandles.size() }));
	}


	public static Map<UUID, IAttachmentHandle> findStepOwnedAttachments(
			IRepositoryItemService rSvc,
			IAttachmentRestService attachmentSvc,
			IContentService contentSvc,
			IQueryService querySvc,
			IExecutionResult erWorkingCopy) throws TeamRepositoryException {

		// Collects attachments owned by a result, keyed by item id: its own attachments, step
		// attachments not also added by hand to the step, and attachments referenced inline or
		// through markup in step actual results. The map keys remove duplicates.
		Map<UUID, IAttachmentHandle> foundAttachments = new HashMap<UUID, IAttachmentHandle>();
		//add the result level attachments handle to prevent inaccurate deletion of attachments
		for(IAttachmentHandle attachmentH : erWorkingCopy.getAttachments()){
			foundAttachments.put(attachmentH.getItemId(), attachmentH);
		}

		for (IExecutionElementResultHandle stepH : erWorkingCopy.getStepResults()) {
			IExecutionElementResult step = (IExecutionElementResult)stepH.getFullState();
			if(step==null){
				//state not loaded on the handle, fetch the complete step result
				step = (IExecutionElementResult)rSvc.fetchItem(stepH, IRepositoryItemService.COMPLETE);
			}

			//step's system owned attachments
			List<IAttachmentHandle> stepAtachments = step.getStepAttachments();
			if(stepAtachments.size() > 0){
				boolean isStepDirty = false;
				for(IAttachmentHandle stepAttachmentH : stepAtachments){
					boolean deleteSafe = true;
					//don't delete system owned attachments if user added explicitly to the step
					for(IAttachmentHandle attachmentH : step.getAttachments()){
						if(attachmentH.sameItemId(stepAttachmentH)){
							deleteSafe = false;
							break;
						}
					}
					if(deleteSafe){
						foundAttachments.put(stepAttachmentH.getItemId(), stepAttachmentH);
						isStepDirty = true;
					}
				}
				if(isStepDirty)
					step = (IExecutionElementResult)step.getWorkingCopy();
			}


			//also check actual result which could have inline attachments referenced
			String actualResult = null;
			try {
				actualResult = ExecutionRestServiceUtil.fromIContent(contentSvc, step.getActualResult());
			} catch(TeamRepositoryException e) {
				//treat unreadable content as no actual result
			}

			if(RestUtils.isParameterSet(actualResult)) {
				//list to hold all uuids corresponding to each attachments ( inline and non inline )
				List<UUID> uuids = new ArrayList<UUID>();
				//inline attachments ( paste screenshot )
				ArrayList<UUID> actualResultAttachments = ExecutionRestServiceUtil.getInlineAttachments(rSvc, attachmentSvc, querySvc, actualResult);
				uuids.addAll(actualResultAttachments);

				//xhtml attachments are scanned for attachment references in the unescaped text
				String unEscapedResult = Util.unEscapeCleanCode(CommonUtils.unEscapeURL(actualResult));
				unEscapedResult = CommonUtils.unEscapeUnicode(unEscapedResult);

				List<UUID> xhtmlAttachments = TestArtifactRestCommon.findAttachmentReferencesInString(unEscapedResult);
				uuids.addAll(xhtmlAttachments);
				//add all of them to the list of attachment to delete
				for(UUID attachItemId : uuids){
					IAttachmentHandle attachmentH = (IAttachmentHandle)IAttachment.ITEM_TYPE.createItemHandle(attachItemId, null);
					foundAttachments.put(attachmentH.getItemId(), attachmentH);
				}
			}

		}

		return foundAttachments;
	}


	public ExecutionResultDTO postLockExecutionResult(final ParamsLock params) throws TeamRepositoryException {
		// Locks or unlocks through process advice with the action "lock" or "unlock" and
		// e-signature attributes. Unlocking requires isUnlockable. A result already in the target
		// state is returned unchanged. Signing adds an e-signature record and signature events for
		// reason and comment, and a comment adds an event.
		if (!RestUtils.isParameterSet(params.versionableItemId))
			throw new TeamRepositoryException(Messages.getClientString("Execution_RestService_Common_7", new Object[] {"versionableItemId"}));

		final List<String> actions = new ArrayList<String>();
		actions.add(params.lock ? "lock" : "unlock");

		final SaveOperationParameters<IExecutionResult> saveParams = new SaveOperationParameters<IExecutionResult>();
		saveParams.addAttribute("esignPassword", params.esignPassword);
		saveParams.addAttribute("esignComment", params.esignComment);
		saveParams.addAttribute("esignReason", params.esignReason);

		IRepositoryItemService itemSvc = getItemService();
		final IExecutionResult ER = (IExecutionResult)itemSvc.fetchItem(getItemHandle(IExecutionResult.ITEM_TYPE, params.versionableItemId), IRepositoryItemService.COMPLETE);

		IProcessAreaHandle processAreaHnadle=ER.getProcessArea();
		IProcessArea processArea=ProcessAreaRepository.make(getItemService()).read(processAreaHnadle, new String[0]);
		IServerProcess serverProcess= getService(IProcessServerService.class).getServerProcess(processArea);

		// pass the current workflow state so the lock change does not alter it
		saveParams.addAttribute("workflowType", IWorkflowService.WorkflowType.TESTCASERESULT.name());
		saveParams.addAttribute("state", ER.getWorkflowState());
		saveParams.setItem(ER);
		try {
			serverProcess.adviseAndExecute(new AdvisableOperation("com.ibm.rqm.execution.result.save", saveParams, processArea) {
				@Override
				public IOperationReport run(IBehaviorConfiguration configuration, IProgressMonitor monitor) throws TeamRepositoryException {
					if(!params.lock)
					{
						IProjectAreaHandle projectArea=this.getProcessArea().getProjectArea();
						// Unlocking fails when the service says the result cannot be unlocked.
						boolean unlockable = getExecutionResultService().isUnlockable(ER, projectArea);
						if(!unlockable)
							throw new TeamRepositoryException(Messages.getClientString("ExecutionResultRestService.39")); //$NON-NLS-1$

						if(!ER.isLocked() && unlockable){
							//already unlocked: nothing to change, return the item as is
							saveParams.setItem(ER);
							return null;
						}

					}

					if(params.lock && ER.isLocked())
					{
						//already locked: nothing to change, return the item as is
						saveParams.setItem(ER);
						return null;

					}

					IExecutionResult workingCopy = (IExecutionResult)ER.getWorkingCopy();
					workingCopy.setLocked(params.lock);

					if(RestUtils.isParameterSet(params.esignPassword) ) {
						workingCopy.addESignatureRecord(createESignatureRecord(params.esignAction, params.esignComment, params.esignReason));
					}

					// The saved result is put into saveParams for the caller.
					IExecutionResult current = getExecutionResultService().save(workingCopy, false);

					if(RestUtils.isParameterSet(params.esignPassword) ) {
						if(RestUtils.isParameterSet(params.esignReason)) {
							getService(IAuditEventService.class).createSignatureEvent(current, params.esignReason);
						}
						if(RestUtils.isParameterSet(params.esignComment))  {
							getService(IAuditEventService.class).createSignatureEvent(current, params.esignComment);
						}
					}

					if(RestUtils.isParameterSet(params.comment) )
						getService(IAuditEventService.class).createEvent(current, params.comment);

					saveParams.setItem(current);
					return null;
				}
				@Override
				public String[] getActions() throws TeamRepositoryException {return actions.toArray(new String []{});}
			});

		} catch (TeamOperationCanceledException e) {
			IOperationReport report = e.getReport();
			String message=ProcessUtil.getDetailedErrorMessageFromOperationReport(report);
			throw new TeamRepositoryException(message,e);
		}

		IExecutionResult current = (IExecutionResult) saveParams.getItem();
		return executionResultToDTO(current, params);
	}

	private void processAndThrowStaleDataException(IExecutionResult item, StaleDataException sde) throws TeamRepositoryException {

		// Always throws. With an exception it parses the item and state ids of the current version
		// from the message, and rethrows the exception as is when parsing fails; without one it
		// uses the item's own current state. It then reads who modified that state and when, and
		// throws a message naming them, wrapping a new StaleDataException.
		IRepositoryItemService rSvc = (IRepositoryItemService)getService(IRepositoryItemService.class);
		UUID itemId, stateId;
		if(sde != null ){
			itemId =parseItemId( sde.getMessage() );
			stateId= parseStateId( sde.getMessage() );

			if(itemId == null || stateId == null)
				//let this handle as is as we can't retrieve information from the message
				throw sde;
		}
		else{
			itemId = item.getItemId();
			stateId =  CommonUtils.resolveStateId(item, rSvc);
		}

		IItemHandle itemHandle = item.getItemType().createItemHandle(itemId, stateId);

		IAuditable auditable = rSvc.fetchState((IAuditableHandle) itemHandle,  new String [] {IManagedItem.MODIFIED_BY_PROPERTY, IManagedItem.MODIFIED_PROPERTY} );

		IContributor contributor = (IContributor)rSvc.fetchItem(auditable.getModifiedBy(), new String [] {IContributor.NAME_PROPERTY} );

		String relativeTime = getRelativeTime(auditable.modified());

		throw new TeamRepositoryException(Messages.getClientString("Execution_RestService_Common_4", new Object[]{contributor.getName(), relativeTime}), new StaleDataException());
	}

	private static UUID parseStateId(String message) {
		return getResult( message, ItemIdType.stateId);
	}

	private static UUID parseItemId(String message) {
		return getResult( message, ItemIdType.itemId);
	}

	private static UUID getResult(String message, ItemIdType type) {
		// Matches "Current", then lazily up to "<type>: [UUID <id>], ", and returns the id in
		// group 1. Example: "... Current ... itemId: [UUID _a1], stateId: [UUID _b2], ..." gives
		// _a1 for itemId and _b2 for stateId. No match returns null.
		Pattern p = Pattern.compile("Current.*?" + type.name() + ":\\s\\[UUID\\s(.*?)\\],\\s");
		Matcher m = p.matcher(message);
		if(m.find()) {
			String uuid = m.group(1);
			return UUID.valueOf(uuid);
		}
		return null;
	}

	private static String getRelativeTime(Date date) {

		long modified = date.getTime();
		long current = System.currentTimeMillis();
		// Whole minutes since the date; 0 and 1 have their own messages, other counts are
		// inserted. Example: 150 seconds give 2.
		long minElapsed = (current - modified) / (60 * 1000);

		if(minElapsed == 0)
			return Messages.getClientString("Execution_RestService_Common_1");
		else if(minElapsed == 1)
			return Messages.getClientString("Execution_RestService_Common_2");
		else
			return Messages.getClientString("Execution_RestService_Common_3", new Object[]{minElapsed} );
	}

	@Override
	public IPagedSearchService getPagedSearchService() {
		// The result service also implements the paged-search interface; the cast relies on that.
		return (IPagedSearchService) getService(IExecutionResultService.class);
	}

	@Override
	public ICountSearchService getCountSearchService() {
		// Same for counting.
		return (ICountSearchService) getService(IExecutionResultService.class);
	}
	@Override
	public IPredicate buildQueryPredicate(IQuery searchQuery, ArrayList<Object> queryParamList, IPagedSearchRestService.PagedSearchParamWrapper pagingParams)
			throws TeamRepositoryException {

		// Translates paging parameters into the result service's filter predicate. Empty strings
		// become null, empty array elements are dropped, numeric filters not set become -1, and
		// inverted start or completion ranges are rejected. processArea is required.
		if(!RestUtils.isParameterSet(pagingParams.processArea))
			throw new TeamRepositoryException (Messages.getClientString("Execution_ExecutionWorkItemRestService_3"));	//$NON-NLS-1$

		IProjectAreaHandle paHandle = createProjectAreaHandle(pagingParams.processArea);
		IProcessAreaHandle[] teamAreas = getTeamAreasProcessHandles(pagingParams.teamAreas, pagingParams.processArea);

		String name = RestUtils.isParameterSet(pagingParams.name) ? pagingParams.name : null;
		String locked = RestUtils.isParameterSet(pagingParams.locked) ? pagingParams.locked : null;

		UUID [] owners = parseContributorsUUID(pagingParams.ownerUUIDs);
		UUID [] originators = parseContributorsUUID(pagingParams.originatorUUIDs);

		String [] testedBy = RestUtils.removeEmptyElements(pagingParams.testedBy);
		String [] categories = RestUtils.removeEmptyElements(pagingParams.categories);

		String[] stateIds = RestUtils.removeEmptyElements(pagingParams.stateIds);

		String defects = RestUtils.isParameterSet(pagingParams.defects) ? pagingParams.defects : null;

		String reqTCLink = RestUtils.isParameterSet(pagingParams.reqTCLink) ? pagingParams.reqTCLink : null;

		String[] documentStateIds = RestUtils.removeEmptyElements(pagingParams.documentStateIds);

		String testCaseName = RestUtils.isParameterSet(pagingParams.testCaseName) ? pagingParams.testCaseName : null;
		UUID[] vTestCaseUUIDs = RestUtils.parseUUID(pagingParams.vTestCaseUUIDs);

		String rollupResult = RestUtils.isParameterSet(pagingParams.rollupResult) ? pagingParams.rollupResult : null;
		String testScriptName = RestUtils.isParameterSet(pagingParams.testScriptName) ? pagingParams.testScriptName : null;
		String [] vScriptUUIDs = RestUtils.removeEmptyElements(pagingParams.vScriptUUIDs);

		Long startFrom = pagingParams.startFrom;
		Long startTo = pagingParams.startTo;

		// The range check applies only when both ends are given.
		if ((startFrom != null) && (startTo != null) && (startTo.compareTo(startFrom) < 0))
			throw new TeamRepositoryException(Messages.getClientString("Execution_RestService_Common_8"));

		Boolean isCompleted = pagingParams.isCompleted;
		Long completedFrom = pagingParams.completedFrom;
		Long completedTo = pagingParams.completedTo;

		Long modifiedFrom = pagingParams.modifiedFrom;
		Long modifiedTo = pagingParams.modifiedTo;

		String modifiedBy = pagingParams.modifiedBy;


		// The completion range is checked only when isCompleted is true.
		if (Boolean.TRUE.equals(isCompleted) && (completedFrom != null) && (completedTo != null) && (completedTo.compareTo(completedFrom) < 0))
			throw new TeamRepositoryException(Messages.getClientString("Execution_RestService_Common_8"));

		String[] channelIds = RestUtils.removeEmptyElements(pagingParams.channelIds);

		String buildRecordNameText = RestUtils.isParameterSet(pagingParams.buildRecordNameText) ? pagingParams.buildRecordNameText : null;
		String buildRecordNameComparator = RestUtils.isParameterSet(pagingParams.buildRecordNameComparator) ? pagingParams.buildRecordNameComparator : null;
		String configuration = RestUtils.isParameterSet(pagingParams.configuration) ? pagingParams.configuration : null;

		String testPlanName = RestUtils.isParameterSet(pagingParams.testPlanName) ? pagingParams.testPlanName : null;
		String[] vTestPlanUUIDs = RestUtils.removeEmptyElements(pagingParams.vTestPlanItemIds);
		String weightComparator = RestUtils.isParameterSet(pagingParams.weightComparator) ? pagingParams.weightComparator : null;
		// -1 means no weight filter; a non-numeric value throws NumberFormatException.
		int weightValue = RestUtils.isParameterSet(pagingParams.weightValue) ? Integer.parseInt(pagingParams.weightValue.trim()) : -1;

		String[] testCaseAtExecutionDocumentStateIds = RestUtils.removeEmptyElements(pagingParams.testCaseAtExecutionDocumentStateIds);
		String[] testPlanAtExecutionDocumentStateIds = RestUtils.removeEmptyElements(pagingParams.testPlanAtExecutionDocumentStateIds);
		String[] testScriptAtExecutionDocumentStateIds = RestUtils.removeEmptyElements(pagingParams.testScriptAtExecutionDocumentStateIds);

		String hostName = RestUtils.isParameterSet(pagingParams.hostName) ? pagingParams.hostName : null;

		// Step-count filters follow the same -1 rule, each paired with its own comparator.
		int scriptStepCountValue = RestUtils.isParameterSet(pagingParams.scriptStepCountValue) ? Integer.parseInt(pagingParams.scriptStepCountValue.trim()) : -1;

		int scriptStepCountPassedValue = RestUtils.isParameterSet(pagingParams.scriptStepCountPassedValue) ? Integer.parseInt(pagingParams.scriptStepCountPassedValue.trim()) : -1;
		int scriptStepCountFailedValue = RestUtils.isParameterSet(pagingParams.scriptStepCountFailedValue) ? Integer.parseInt(pagingParams.scriptStepCountFailedValue.trim()) : -1;
		int scriptStepCountBlockedValue = RestUtils.isParameterSet(pagingParams.scriptStepCountBlockedValue) ? Integer.parseInt(pagingParams.scriptStepCountBlockedValue.trim()) : -1;
		int scriptStepCountInconclusiveValue = RestUtils.isParameterSet(pagingParams.scriptStepCountInconclusiveValue) ? Integer.parseInt(pagingParams.scriptStepCountInconclusiveValue.trim()) : -1;
		int scriptStepCountDeferredValue = RestUtils.isParameterSet(pagingParams.scriptStepCountDeferredValue) ? Integer.parseInt(pagingParams.scriptStepCountDeferredValue.trim()) : -1;
		int scriptStepCountPermFailedValue = RestUtils.isParameterSet(pagingParams.scriptStepCountPermFailedValue) ? Integer.parseInt(pagingParams.scriptStepCountPermFailedValue.trim()) : -1;
		int scriptStepCountAttemptedValue = RestUtils.isParameterSet(pagingParams.scriptStepCountAttemptedValue) ? Integer.parseInt(pagingParams.scriptStepCountAttemptedValue.trim()) : -1;

		IExecutionResultService resultSvc = ((IExecutionResultService)getService(IExecutionResultService.class));

		return resultSvc.getExecutionResultFilterPredicate(searchQuery,
				queryParamList,
				paHandle,
				teamAreas,
				pagingParams.includeArchived,
				pagingParams.isArchived,
				pagingParams.isPurged,
				pagingParams.id,
				name,
				owners,
				originators,
				testedBy,
				categories,
				stateIds,
				testCaseName,
				vTestCaseUUIDs,
				testScriptName,
				pagingParams.isForNoneScript,
				vScriptUUIDs,
				testPlanName,
				vTestPlanUUIDs,
				pagingParams.includeUnassignedTestPlan,
				pagingParams.testPhases,
				buildRecordNameText,
				buildRecordNameComparator,
				configuration,
				startFrom,
				startTo,
				pagingParams.isCurrent,
				isCompleted,
				completedFrom,
				completedTo,
				modifiedFrom,
				modifiedTo,
				modifiedBy,
				documentStateIds,
				weightComparator,
				weightValue,
				new ParamsCustomAttributes(pagingParams),
				channelIds,
				pagingParams.terItemId,
				testCaseAtExecutionDocumentStateIds,
				testPlanAtExecutionDocumentStateIds,
				testScriptAtExecutionDocumentStateIds,
				pagingParams.approval,
				locked,
				defects,
				reqTCLink,
                hostName,
                rollupResult,
                scriptStepCountValue,
                pagingParams.scriptStepCountComparator,
                scriptStepCountPassedValue,
                pagingParams.scriptStepCountPassedComparator,
                scriptStepCountFailedValue,
                pagingParams.scriptStepCountFailedComparator,
                scriptStepCountBlockedValue,
                pagingParams.scriptStepCountBlockedComparator,
                scriptStepCountInconclusiveValue,
                pagingParams.scriptStepCountInconclusiveComparator,
                scriptStepCountDeferredValue,
                pagingParams.scriptStepCountDeferredComparator,
                scriptStepCountPermFailedValue,
                pagingParams.scriptStepCountPermFailedComparator,
                scriptStepCountAttemptedValue,
                pagingParams.scriptStepCountAttemptedComparator);
	}


    public List<?> toSearchResultsDTO(List<IItemHandle> results, IPagedSearchRestService.PagedSearchParamWrapper params) throws TeamRepositoryException {
        // Maps paging flags to DTO params and builds summary DTOs. Traceability views resolve
        // local defects only; resolveDefects with a configuration also enables the link index.
        IExecutionResultRestService.ParamsToExecResultDTO dtoParams = new IExecutionResultRestService.ParamsToExecResultDTO();
        
    	if(params!=null && params.traceabilityViewType){
            dtoParams.resolveDefects = true;    		
    	}else if(params!=null && params.resolveDefects){
            dtoParams.resolveDefects=params.resolveDefects;    		
    		dtoParams.gcConfigValue = params.gcConfigValue;
    		dtoParams.isPLEEnabledInProject = isPLEMultiStreamEnabledInProject(params.processArea);
    		dtoParams.processArea=params.processArea;
    	}
    	if(params.resolveAttributes){
    		dtoParams.resolveCustomAttributes = params.resolveAttributes;
    	}
        dtoParams.resolveLinkedFiles = params.resolveLinkedFiles;
        dtoParams.resolveParentCustomAttributes = params.resolveParentAttributes;
        dtoParams.resolveRequirements = params.resolveRequirements;
        dtoParams.isPrintCmd = params.isPrintCmd;
        dtoParams.resolveCategories = params.resolveCategories;
        dtoParams.resolveCustomAttributes = params.resolveCustomAttributes;
        return Arrays.asList(toSummaryDTO(results.toArray(new IExecutionResult[results.size()]), dtoParams));
    }

    private void addStepAttachments(IExecutionResult result, IExecutionElementResult eer, String[] attachmentItemIds) throws TeamRepositoryException
    {
        // Adds handles for ids not already among the step's step attachments or user attachments;
        // new ones go to step attachments. Ids are compared as UUID strings.
        List<IAttachmentHandle> attachments = eer.getStepAttachments();
        Set<String> existingIds = new HashSet<String>();
        for (int i = 0; i < attachments.size(); i++)
            existingIds.add((attachments.get(i)).getItemId().getUuidValue());
        
        for (IAttachmentHandle attachmentH : eer.getAttachments()) 
            existingIds.add(attachmentH.getItemId().getUuidValue());
        
        for (int i = 0; i < attachmentItemIds.length; i++)
        {
            if (!existingIds.contains(attachmentItemIds[i]))
            {
                IAttachmentHandle attachmentH = (IAttachmentHandle) IAttachment.ITEM_TYPE.createItemHandle(UUID.valueOf(attachmentItemIds[i]), null);
                attachments.add(attachmentH);
            }
        }
    }

    private void removeStepAttachments(IExecutionResult result, IExecutionElementResult eer, String[] attachmentItemIds) throws TeamRepositoryException
    {
        // Removes matching ids from the step attachments, then from the user attachments only when
        // not every id was found. The caller's array is sorted in place for the binary search.
        // Example: ids [b, a], step attachments [a]: a is removed, 1 < 2, so b is searched among
        // the user attachments.
        Arrays.sort(attachmentItemIds);
        int removed = 0;
        List<IAttachmentHandle> attachments = eer.getStepAttachments();
        for (Iterator<IAttachmentHandle> iterator = attachments.iterator(); iterator.hasNext();)
        {
            IAttachmentHandle attachmentH = (IAttachmentHandle) iterator.next();
            if (Arrays.binarySearch(attachmentItemIds, attachmentH.getItemId().getUuidValue()) > -1)
            {
                iterator.remove();
                removed++;
            }
        }
        
        if (removed < attachmentItemIds.length)
        {
            attachments = eer.getAttachments();
            
            for (Iterator<IAttachmentHandle> iterator = attachments.iterator(); iterator.hasNext();)
            {
                IAttachmentHandle attachmentH = (IAttachmentHandle) iterator.next();
                if (Arrays.binarySearch(attachmentItemIds, attachmentH.getItemId().getUuidValue()) > -1)
                {
                    iterator.remove();
                    removed++;
                }
            }
        }
    }
    
    private void addAttachments(IExecutionResult result, String[] attachmentItemIds) throws TeamRepositoryException
    {
        // Appends a handle for each id without checking for duplicates.
        for (int i = 0; i < attachmentItemIds.length; i++)
        {
            IAttachmentHandle attachmentH = (IAttachmentHandle) IAttachment.ITEM_TYPE.createItemHandle(UUID.valueOf(attachmentItemIds[i]), null);
            result.getAttachments().add(attachmentH);
        }
    }
   
    
    private void removeAttachments(IExecutionResult result, String[] attachmentItemIds) throws TeamRepositoryException
    {
        // Removes attachments whose ids are in the array; the array is sorted in place.
        List<IAttachmentHandle> attachments = result.getAttachments();
        for (Iterator<IAttachmentHandle> iterator = attachments.iterator(); iterator.hasNext();)
        {
            IAttachmentHandle attachmentH = (IAttachmentHandle) iterator.next();
            Arrays.sort(attachmentItemIds);
            if (Arrays.binarySearch(attachmentItemIds, attachmentH.getItemId().getUuidValue()) > -1)
            {
                iterator.remove();
            }
        }
    }
    
    private void addChannels(IExecutionResult result, String[] channelItemIds) throws TeamRepositoryException
    {
        // Adds a channel only when no channel with the same id is present.
        List<ChannelHandle> channels = result.getChannels();
        boolean exists = false;
        for (int i = 0; i < channelItemIds.length; i++)
        {
            exists = false;
            ChannelHandle channelH = (ChannelHandle) ModeledItemTypes.CHANNEL_ITEM_TYPE.createItemHandle(UUID.valueOf(channelItemIds[i]), null);
            for (ChannelHandle ch : channels) {
            	if (ch.getItemId().getUuidValue().equals(channelItemIds[i])) {
            		exists = true;
            		break;
            	}
            }
            if (!exists) {
            	 result.getChannels().add(channelH);
            }
           
        }
    }
 
    
    private void removeChannels(IExecutionResult result, String[] channelItemIds) throws TeamRepositoryException
    {
    	// Removes channels whose ids are in the array; the array is sorted in place.
    	List<ChannelHandle> channels = result.getChannels();
        for (Iterator<ChannelHandle> iterator = channels.iterator(); iterator.hasNext();)
        {
        	ChannelHandle channelH = (ChannelHandle) iterator.next();
            Arrays.sort(channelItemIds);
            if (Arrays.binarySearch(channelItemIds, channelH.getItemId().getUuidValue()) > -1)
            {
                iterator.remove();
            }
        }
    }
 
    private List<ExecutionPropertyDTO> toPropertyDTO(List<IPropertyEntry> properties)  {
    	// Only PropertyEntryImpl instances are converted; other entries are skipped.
    	List<ExecutionPropertyDTO> propertyItems = new ArrayList<ExecutionPropertyDTO>();
    	for (Iterator iterator = (Iterator)properties.iterator(); iterator.hasNext();)
		{
			Object mapValue = iterator.next();
			
			if (mapValue instanceof PropertyEntryImpl) {
				PropertyEntryImpl entry = (PropertyEntryImpl) mapValue;
				
				String propertyName = entry.getKey();
				String propertyType = entry.getPropertyType();
				String propertyValue = entry.getValue();
				
				ExecutionPropertyDTO _dto = RestFactory.eINSTANCE.createExecutionPropertyDTO();
				_dto.setPropertyName(propertyName);
				_dto.setPropertyType(propertyType);
				_dto.setPropertyValue(propertyValue);
				
				propertyItems.add(_dto);
			}
		}
		
		return propertyItems;
	}



	@Override
	public ExecutionResultSummaryDTO[] postBulkChangeExecutionResultSummaryDTO(
			final ParamsPostBulkChangeExecResult params)
			throws TeamRepositoryException {
		// Applies one bulk change to several results in a single transaction. For each result it
		// checks the lock, fixes an invalid state, finds the workflow action, then runs an
		// advisable save that may move the result to a team area and change categories, custom
		// attributes, build link, lock, workflow state, weight, owner and verdict. Any failure
		// aborts the whole batch. Returns summary DTOs of the saved results.
		final IColumnMappingService columnMapper = getService(IColumnMappingService.class);
		final IRepositoryItemService itemSvc = getService(IRepositoryItemService.class);
		final IInternalOslcService internalOslcSvc = getService(IInternalOslcService.class);
		final ILinkService linkService = getService(ILinkService.class);
		final IAuditEventService auditService = getService(IAuditEventService.class);
		final IExecutionResultService executionResultSvc = getExecutionResultService();
		final IExecutionResultStateService resultStateSvc = getService(IExecutionResultStateService.class);
		final IBuildDefinitionService buildDefSvc = getService(IBuildDefinitionService.class);

		IExecutionResult[] results = runInTransaction(false, new ITransactionRunnable<IExecutionResult[]>() {
	
			public IExecutionResult[] run() throws TeamRepositoryException {
				List<IExecutionResult> lstExecResult = new ArrayList<IExecutionResult>();
				IPermissionService permSvc = getService(IPermissionService.class);
				// Resolves the team area, or the unassigned value when none is given.
				IProcessAreaHandle teamAreaHandle = getTeamAreaProcessHandleOrUnassigned(params.teamArea, params.projectArea);
	
				// null when no team area was given; it is then set from the first result and
				// reused for all later ones.
				IProcessArea processArea = teamAreaHandle != null ? TeamAreaRepository.make(getItemService()).read(teamAreaHandle) : null;
				
				for (UUID resultId : params.resultIds) {
					IExecutionResultHandle handle = (IExecutionResultHandle) getItemHandle(IExecutionResult.ITEM_TYPE, resultId.getUuidValue(), null);
					
					IExecutionResult executionResult = (IExecutionResult) fetchItem(handle, null);
					
					if (executionResult == null) {
						throw new ItemNotFoundException(Messages.getClientString("Execution_Internal_Error"));
					}
					
					executionResult = (IExecutionResult) executionResult.getWorkingCopy();
	
					if (processArea == null) {
						processArea = (IProcessArea) getItemService().fetchItem(executionResult.getProcessArea(),
								new String[] { ProcessPackage.eINSTANCE.getProcessArea_ProjectArea().getName() });
					}
					final IProjectAreaHandle projectArea = processArea.getProjectArea();
					
					assertArtifactLock(projectArea, executionResult, params.state, params.isWorkflowStateOnlyModified);
					final List<String> actions = new ArrayList<String>();
					final List<String> secondaryActions = new ArrayList<String>();
					final List<IProcessArea> secondaryAreas = new ArrayList<IProcessArea>();
			        IServerProcess serverProcess = getService(IProcessServerService.class).getServerProcess(processArea);
			        final SaveOperationParameters<IExecutionResult> saveParams = new SaveOperationParameters<IExecutionResult>(executionResult);
			        actions.add("edit");
			        
	
	
					fixupInvalidState(executionResult, projectArea,
							IWorkflowService.WorkflowType.TESTCASERESULT.name());
	
					final String workflowAction = findWorkflowAction(projectArea, executionResult, params.workflowState,
							IWorkflowService.WorkflowType.TESTCASERESULT);
					if (workflowAction != null) {
						actions.add(IWorkflowService.WorkflowType.TESTCASERESULT.actionPath(workflowAction));
						saveParams.addAttribute("workflowAction", workflowAction);
					}
	
					// When the result's area differs from the context area, "edit" is also checked
					// in the result's area.
					if (!RestUtils.sameUUID(processArea.getItemId(), executionResult.getProcessArea().getItemId())) {
						secondaryActions.add("edit");
						secondaryAreas.add(ProcessAreaRepository.make(getItemService()).read(executionResult.getProcessArea()));
					}
					
					saveParams.addAttribute("ParamsAdvisor", new ParamsAdvisor());
					saveParams.addAttribute("state",
							executionResult.getWorkflowState());
					saveParams.addAttribute("workflowType", IWorkflowService.WorkflowType.TESTCASERESULT.name());
					saveParams.setBulkChange(true);
					try {
						serverProcess.adviseAndExecute(new AdvisableOperation("com.ibm.rqm.execution.result.save", saveParams, processArea) {
	
							public IOperationReport run(IBehaviorConfiguration configuration, IProgressMonitor monitor) throws TeamRepositoryException {
								IExecutionResult er = saveParams.getItem();
								
								if(teamAreaHandle != null) {
									er.setProcessArea(teamAreaHandle);
								}
								
								if(params.categories != null && params.categoryTypeIds != null) {
									columnMapper.updateCategoriesCollection(er, IColumnMappingService.ArtifactType.EXECUTIONRESULT, projectArea,
						                			params.categoryTypeIds, params.categories, params.sortableCategories);
								}
								
								if ( params.customAttributesJson != null) {
									updateCustomAttributes(er, params.customAttributesJson);
								}
								
								if (RestUtils.isParameterSet(params.buildRecordItemId)) {
									IBuildRecordHandle buildRecordH = (IBuildRecordHandle) IBuildRecord.ITEM_TYPE.createItemHandle(params.buildRecordItemId, null);
						            ExecutionBuildInfoUtil.setExecutionResultBuildRecordURILink(projectArea, itemSvc, buildRecordH, er, auditService, internalOslcSvc, linkService, buildDefSvc, false);
								} else if (params.removeBuildLink) {
									ExecutionBuildInfoUtil.setExecutionResultBuildRecordURILink(projectArea, itemSvc, null, er, auditService, internalOslcSvc, linkService, buildDefSvc, true);
								}
								
								// Compares the current workflow state with the requested one
								// before setState changes it.
								autoLockIfNecessary(getProcessArea(), er,
										er.getWorkflowState(), params.workflowState,
										ExecutionPackage.eINSTANCE.getExecutionTaskResult_Locked());
								
								
								if (RestUtils.isParameterSet(params.workflowState)){
									setState(projectArea, er, params.workflowState, IWorkflowService.WorkflowType.TESTCASERESULT, params.isWebUI);
								}
	
								if (RestUtils.isParameterSet(params.weight))
									er.setWeight(params.weight);
								
								if (RestUtils.isParameterSet(params.ownerId)) {
									er.setOwner( (IContributorHandle) getItemHandle(IContributor.ITEM_TYPE, params.ownerId));
								}
								
								if(RestUtils.isParameterSet(params.state)){
									// A verdict change needs editActualResult in the result's
									// area; unknown state names are ignored.
									IExecutionResultState resultState = resultStateSvc.findStateById(params.state, projectArea);
									if(resultState == null)
										resultState = resultStateSvc.findStateByName(params.state, projectArea);
									if(resultState != null) {
										permSvc.assertPermissionProcessAreaHandle(er.getProcessArea(), "com.ibm.rqm.execution.result.save", "editActualResult");
										er.setState(resultState);
									}
						        }
	
								try {
									er = executionResultSvc.save(er, false);
									
									
									lstExecResult.add(er);								
								} catch (StaleDataException e) {
										processAndThrowStaleDataException(er, e);
								}
								return null;
							}
	
							public String[] getActions() throws TeamRepositoryException {
								return actions.toArray(new String[actions.size()]);
							}
	
							public String[] getSecondaryActions(IProcessArea secondaryArea) throws TeamRepositoryException {
								return secondaryActions.toArray(new String[secondaryActions.size()]);
							} 
	
							public IProcessArea[] getSecondaryProcessAreas() {
								return secondaryAreas.toArray(new IProcessArea[secondaryAreas.size()]);
							}
	
						});
					} catch (TeamOperationCanceledException e) {
						IOperationReport report = e.getReport();
			  			String message = ProcessUtil.getDetailedErrorMessageFromOperationReport(report);
			  			throw new TeamRepositoryException(message, e);
					} 
				}
	
				return lstExecResult.toArray(new IExecutionResult[lstExecResult.size()]);			
			}
	
		});
		
		return toSummaryDTO(results, params);
	}

	
	
	/**
	 * Updates the execution request of the given result with the given state, if that
	 * request is neither complete nor cancelled.
	 * 
	 * @param projectArea
	 * @param result
	 * @param state
	 * @return the updated request, or null if there was none to update
	 * @throws TeamRepositoryException
	 */
	private IExecutionRequest helperUpdateRequest(
			IProjectAreaHandle projectArea, IExecutionResult result,
			String state) throws TeamRepositoryException {
		// Updates the request of a result to the given state, unless the request is already at
		// 100% progress or cancelled; returns the updated request or null.
		IAdapterRequestService requestSvc = getService(IAdapterRequestService.class);
		
		IExecutionRequest request = requestSvc.findExecutionRequestByTerResult(projectArea, result);
		
		//only if the request is not yet 100% completed and not cancelled
		if(request != null && request.getProgress() < 100 && !request.getState().equals("com.ibm.rqm.executionframework.common.requeststate.cancelled")){
			IAdapterRequestRestService requestRestSvc = getService(IAdapterRequestRestService.class);

	    	IAdapterRequestRestService.ParamsPostRequest requestParam = new IAdapterRequestRestService.ParamsPostRequest();
	    	requestParam.id = request.getId();
	    	requestParam.isNew = false;
	    	requestParam.projectAreaItemId = projectArea.getItemId().getUuidValue();
	    	// Completion also sets progress to 100.
	    	if(state.equals("com.ibm.rqm.executionframework.common.requeststate.complete")){
	    		requestParam.progress = 100;
	    	}
	    	requestParam.state = state;
	    	request = requestRestSvc.postCreateRequest(requestParam);
	    	return request;
		}
		return null;
	}

	public Boolean getIsActualStepResultMust() {
		// Exposes the shared static flag.
		return IS_ACTUALSTEPRESULT_MUST;
	}
		


	
	private void notifyPointOrStateUpdated(IProjectAreaHandle projectArea, IExecutionResultHandle resultH) throws TeamRepositoryException {
		// Fire an event whenever a TCP or state are modified		
		ITestCaseLogsModifiedEventHandler.ParamsTestCaseLogsModified notifyParam = new ITestCaseLogsModifiedEventHandler.ParamsTestCaseLogsModified();
		notifyParam.projectAreaH = projectArea;
		notifyParam.testCaseLogs = new IExecutionResultHandle[1];
		notifyParam.testCaseLogs[0] = resultH;
		TestCaseLogsModifiedRegistry.getInstance().notifyHandlers(notifyParam);			
	}
	
	/**
	 * Make sure that all the steps have been accounted for; steps still marked as not run
	 * get the state of the whole script result.
	 * @param result result to check the steps on
	 * @param resultState this is the state that the whole test script result field was set to 
	 * @param steps the step results to check
	 * @param isPointsProvided
	 *            when true we assume that the points of steps are properly being set
	 * @throws TeamRepositoryException
	 */
	private void makeSureNoNotRunStepsLeft(IExecutionResult result,
			IExecutionResultState resultState,
			List<IExecutionElementResultHandle> steps, boolean isPointsProvided) throws TeamRepositoryException
	{
		IRepositoryItemService rSvc = getService(IRepositoryItemService.class);
		
		// Maps the overall state to the verdict given to leftover steps.
		IExecutionResultStateService.DefaultExecutionState stepResultType = ExecutionRestServiceUtil.mapResultStateToStepResult(resultState);
		
		int index = 0;
		
		boolean stepUpdated = false;
		
		for (IExecutionElementResultHandle stepH : steps)
		{
			IExecutionElementResult step = (IExecutionElementResult) stepH.getFullState();
			
			if (step == null)
			{
				step = (IExecutionElementResult) rSvc.fetchItem(stepH, null);
			}
			
			// Only not-run steps that are not information steps are considered; with mandatory
			// actual results, a not-run non-keyword step without one fails the call, naming its
			// 1-based position.
			if ("com.ibm.rqm.execution.common.state.notrun".equals(step.getResult()))
			{
				if (!IManualExecutionScript.INFORMATION_ELEMENT_TYPE.equals(step.getStepType())) 
				{
					if (IS_ACTUALSTEPRESULT_MUST && step.getActualResult() == null && !IManualExecutionScript.KEYWORD_ELEMENT_TYPE.equals(step.getStepType())) 
					{
						throw new TeamRepositoryException(
							Messages.getClientString("ExecutionResultRestService.30", new Object[] {index + 1}));
					}
					step = (IExecutionElementResult) step.getWorkingCopy();
					// set the same result to the steps as we do for the whole script
					if(!IManualExecutionScript.KEYWORD_ELEMENT_TYPE.equals(step.getStepType()))
					{
						// Keyword steps keep their not-run verdict.
						step.setResult(stepResultType.getId());
						try
						{
							step = (IExecutionElementResult) TransactionUtils.saveItem(rSvc, step);
							((ITrsEventService) this.getService(ITrsEventService.class)).createItemModifiedEvent(step, result.getProcessArea());
						}
						catch (StaleDataException e)
						{
							// On stale data the step is refetched and saved once more; a second
							// stale failure propagates.
							step = (IExecutionElementResult) rSvc.fetchItem(stepH, null).getWorkingCopy();
							step.setResult(stepResultType.getId());
							step = (IExecutionElementResult) TransactionUtils.saveItem(rSvc, step);
							((ITrsEventService) this.getService(ITrsEventService.class)).createItemModifiedEvent(step, result.getProcessArea());
						}
						
						stepUpdated = true;
					}
				}
			}
			
			index++;
		}
		
		if (stepUpdated)
		{
			// Points and counts are recomputed when any step changed.
			if (!isPointsProvided)
			{
				ExecutionRestServiceUtil.fillPointsAndCountsByStep(result, result.getWeight(), true, true, rSvc);
			}
			else
			{
				ExecutionRestServiceUtil.fillPointsAndCountsByStep(result, result.getWeight(), false, true, rSvc);
			}
		}
	}
	
	/**
	 * Cancels the execution requests identified by the given parameters.
	 * 
	 * @param params
	 * @return number of canceled executions
	 * @throws TeamRepositoryException
	 *             if something went wrong 
	 */
	@Override
	public int postCancelExecution(ITestcaseExecutionRecordRestService.ParametersCancelExecution params) throws TeamRepositoryException
	{
		IProcessAreaHandle processAreaHandle = ProcessUtil.getProcessContextHandle(params);
		IProcessArea processArea = (IProcessArea) this.getItemService().fetchItem(processAreaHandle, new String[] {
		    ProcessPackage.eINSTANCE.getProcessArea_ProjectArea().getName()
		});
		IProjectAreaHandle projectArea = processArea.getProjectArea();

		IExecutionRequest request = null;

		// Request ids take priority, then a numeric request id, then the result's request; each is
		// cancelled through internalCancelRequest, and the counts are summed.
		if (params.requestItemIds != null && params.requestItemIds.length > 0)
		{
			int totalCancelled = 0;
			
			for (UUID requestItemId : params.requestItemIds)
			{
				IExecutionRequestHandle requestH = (IExecutionRequestHandle) IExecutionRequest.ITEM_TYPE.createItemHandle(requestItemId, null);
				
				IRepositoryItemService rSvc = getService(IRepositoryItemService.class);
				request = (IExecutionRequest) rSvc.fetchItem(requestH, null);
				totalCancelled += this.internalCancelRequest(processArea, request, params.updateResultState);
			}
			
			return totalCancelled;
		}
		else if (params.requestId != null) 
		{
			IAdapterRequestService adapterSvc = getService(IAdapterRequestService.class);
			request = adapterSvc.findRequestById(params.requestId, projectArea);
			return this.internalCancelRequest(processArea, request, params.updateResultState);
		}
		else if (params.resultItemId != null) 
		{
			IExecutionResultHandle erH = (IExecutionResultHandle) IExecutionResult.ITEM_TYPE.createItemHandle(params.resultItemId, null);
			IAdapterRequestService requestSvc = getService(IAdapterRequestService.class);
			
			request = requestSvc.findExecutionRequestByTerResult(projectArea, erH);
			if (request == null)
			{
				// A result with no request cannot be cancelled.
				throw new TeamRepositoryException("There is no request to cancel execution");
			}
			return this.internalCancelRequest(processArea, request, params.updateResultState);
		}
		
		throw new TeamRepositoryException("Not enought parameters provided to find out the execution request to cancel");
	}

	private int internalCancelRequest(final IProcessArea processArea,
			IExecutionRequest request, final boolean updateResultState) throws TeamRepositoryException {
		// no need to cancel a request that's already cancelled or complete
		boolean isCancelledOrCompletedRequest = request.getState() == null ? false : request.getState().equalsIgnoreCase("com.ibm.rqm.executionframework.common.requeststate.cancelled")
				|| request.getState().equalsIgnoreCase("com.ibm.rqm.executionframework.common.requeststate.complete");
		
		if (isCancelledOrCompletedRequest) {
			return 0;
		}
		else 
		{
		    if (!getAuthenticatedContributor().sameItemId(request.getOwner()))
		    {
		        // someone other than the owner is cancelling the execution, so check the permission
		        IPermissionService permissionService = getService(IPermissionService.class);
		        permissionService.assertPermissionProcessAreaHandle(processArea.getProjectArea(), "com.ibm.rqm.planning.testcase.execute", "cancel");
		    }
		}

		IAdapterRequestRestService.ParamsPostRequest requestParam = new IAdapterRequestRestService.ParamsPostRequest();
		requestParam.isNew = false;
		requestParam.projectAreaItemId = processArea.getProjectArea().getItemId().getUuidValue();
		requestParam.itemId = request.getItemId();
		// The request is set to cancelled, then its adapter gets a cancel instruction, and with
		// updateResultState the result gets a cancel verdict.
		requestParam.state = "com.ibm.rqm.executionframework.common.requeststate.cancelled";
		
		IAdapterRequestRestService execRequestRestSvc = getService(IAdapterRequestRestService.class);
		final IExecutionRequest finalRequest = request = execRequestRestSvc.postCreateRequest(requestParam);
		
		final IRepositoryItemService rSvc = getService(IRepositoryItemService.class);
		IConfigurationHandle configH = (IConfigurationHandle) request.getConfiguration();
		IConfiguration configuration = null;
		if (configH != null)
		{
			configuration = (IConfiguration) rSvc.fetchItem(configH, null);
			// When the request has a configuration, the follow-up work runs with that
			// configuration active.
			this.runWithActiveConfiguration(new Callable<IItem>()
			{
				@Override
				public IItem call() throws Exception {
					updateAdapterRegistryForCancel(processArea, finalRequest, rSvc);
					
					if (updateResultState)
					{
						updateResultForCancel(processArea, finalRequest.getTerResult());
					}
					return null;
				}
			}, configuration);
		}
		else
		{
			updateAdapterRegistryForCancel(processArea, request, rSvc);
			
			if (updateResultState)
			{
				updateResultForCancel(processArea, finalRequest.getTerResult());
			}
		}
		
		return 1;
	}

	private void updateAdapterRegistryForCancel(final IProcessArea processArea, IExecutionRequest request, IRepositoryItemService rSvc) throws TeamRepositoryException {
		// send the instruction for cancellation for this request
		IToolAdapterHandle adapterH = request.getSelectedAdapter();
		// Sends a cancel instruction carrying the request's numeric id to the selected adapter
		// through its registration; skipped when there is no adapter or it no longer exists.
		if (adapterH != null && rSvc.itemExists(adapterH))
		{
			IToolAdapterRegistrationRestService.ParamsPostAdapterRegistry toolParam = new IToolAdapterRegistrationRestService.ParamsPostAdapterRegistry();
			toolParam.projectAreaItemId = processArea.getProjectArea().getItemId().getUuidValue();
			toolParam.isNew = false;
			toolParam.uuid = adapterH.getItemId();
			IInstruction cancelInstruction = (IInstruction) IInstruction.HELPER_TYPE.createHelper();
			cancelInstruction.setInstructionType(InstructionType.CANCEL_LITERAL.getName());
			cancelInstruction.setRequestId(String.valueOf(request.getId()));
			toolParam.instructions = new IInstruction[] {
				cancelInstruction
			};

			IToolAdapterRegistrationRestService adapterRegistryRestSvc = getService(IToolAdapterRegistrationRestService.class);
			adapterRegistryRestSvc.postRegister(toolParam);
		}
	}

	private void updateResultForCancel(final IProcessArea processArea, IExecutionTaskResultHandle erHandle)
			throws TeamRepositoryException {
		if (erHandle != null)
		{
			// Updates the result through postExecutionResult with isCancelExecution, which saves
			// without process advice.
			ParamsPostExecResult resultParams = new ParamsPostExecResult();
			resultParams.newExecutionResult = false;
			resultParams.projectArea = processArea.getProjectArea().getItemId().getUuidValue();
			
			// the process area may be the project area itself, so the team area is only set for team areas
			if (ProcessUtil.isTeamArea(this.getItemService(), processArea.getItemId())) {
				resultParams.teamArea = processArea.getItemId().getUuidValue();
			}
			
			// mark the result update as a cancellation
			resultParams.isCancelExecution = true;
			resultParams.resultItemId = erHandle.getItemId();
			// The verdict is deferred when the project option for cancelled executions says so,
			// otherwise inconclusive.
			if (PlanningRestUtil.isSetDeferredVerdictOnExecCancel(getService(IOptionRestService.class),
					processArea.getProjectArea().getItemId())) {
				resultParams.state = IExecutionResultStateService.DefaultExecutionState.DEFERRED.getId();
			} else {
				resultParams.state = IExecutionResultStateService.DefaultExecutionState.INCONCLUSIVE.getId();
			}
			this.postExecutionResult(resultParams);
		}
	}

	private IApprovalRestService.ParamsPostBatchUpdate getApprovalParams(String itemId, String approvalJson, String generalComment,
			String artifactPackageUri, String artifactItemTypeName, String esignPassword, String esignComment)
	{
		// making sure the approvals are handled if they need to be
		if (!RestUtils.isParameterSet(approvalJson))
		{
			// if there are no approvals, there is nothing to do here
			return null;
		}
		
		IApprovalRestService.ParamsPostBatchUpdate approveParams = new IApprovalRestService.ParamsPostBatchUpdate();
		approveParams.artifactItemId = itemId;
		approveParams.operationJson = approvalJson;
		approveParams.artifactItemTypeName = artifactItemTypeName;
		approveParams.artifactPackageUri = artifactPackageUri;
		approveParams.comment = generalComment;
		approveParams.esignPassword = esignPassword;
		approveParams.esignComment = esignComment;
		
		return approveParams;
	}

	protected void setState(IManagedItem item, String state) {
		// Workflow state setter used by the base class; other item types are ignored.
		if (item instanceof IExecutionTaskResult) {
			((IExecutionTaskResult) item).setWorkflowState(state);
		}
	}

	protected String getState(IManagedItem item) {
		String result = null;
		// Other item types yield null.
		if (item instanceof IExecutionTaskResult) {
			result = ((IExecutionTaskResult) item).getWorkflowState();
		}
		return result;
	}

	public String getWorkflowType() 
	{
		return IWorkflowService.WorkflowType.TESTCASERESULT.name();
	}

	@Override
    protected String getFieldName(String countField, String id,
            IProjectAreaHandle processArea) throws TeamRepositoryException
    {
		// Count labels for stateIds use the state's display name; other fields defer to the base
		// class.
		if (countField.equals("stateIds")) {
			return ExecutionResultUtil.getResultStateDisplayName(this.getService(IExecutionResultStateService.class).findStateById(id, processArea));
		} else {
	        return super.getFieldName(countField, id, processArea);
		}
	}
	
	protected List<String> sortField(String field, IProjectAreaHandle pah, List<String> keys) throws TeamRepositoryException {
		// testPhases keys are ordered as their iterations appear in the project's development
		// lines, walking each top-level iteration and its direct children. Keys matching no
		// iteration are dropped. Example: keys [Sprint2, Sprint1, Old] with iterations Sprint1,
		// Sprint2 give [Sprint1, Sprint2].
		if (field.equals("testPhases")) {
			List<String> dupKeys = new ArrayList<String>();
			dupKeys.addAll(keys);
			List<String> sortedList = new ArrayList<String>();
			IProcessWebUIService processSvc = this.getService(IProcessWebUIService.class);
			for(IDevelopmentLineHandle handle : ProjectAreaRepository.make(getItemService()).readDevelopmentLinesProperty(pah) ) {
				IProcessRestService.ParmsGetIterations parmsGetIterations = new IProcessRestService.ParmsGetIterations();
				parmsGetIterations.includeArchived = false;
				parmsGetIterations.uuid = handle.getItemId().getUuidValue();
				IterationDTO[] iterationDTOArrayresult = processSvc.getIterations(parmsGetIterations);
				for (IterationDTO itrDto : iterationDTOArrayresult) {
					String name = itrDto.getLabel();
					if(dupKeys.contains(name)) {
						sortedList.add(name);
						dupKeys.remove(name);
					}
					List<IterationDTO> childIterations = itrDto.getIterations();
					processChildIteration(childIterations, dupKeys, sortedList);
				}
			}
			return sortedList;
		} else {
			// Other fields are sorted alphabetically, in place.
			Collections.sort(keys);
			return keys;
		}		
	}

	private void processChildIteration(List<IterationDTO> childIterations,
			List<String> dupKeys, List<String> sortedList) {
		// Only one level of children is visited.
		for (IterationDTO itrDto : childIterations) {
			String name = itrDto.getLabel();
			if(dupKeys.contains(name)) {
				sortedList.add(name);
				dupKeys.remove(name);
			}
		}
	}

	public String getNameForResult(ParamsGetResultName params) throws TeamRepositoryException
	{
		// The project area is required; the service returns a unique name built from
		// suggestedName.
		if (!RestUtils.isParameterSet(params.projectArea))
		{
			throw new TeamRepositoryException(Messages.getClientString("Execution_ProjectAreaNotProvided"));
		}
		
		IProjectAreaHandle projectArea = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(params.projectArea), null);
		
		return this.getService(IExecutionResultService.class).nameUniquenessConstraintForNewResult(projectArea, params.suggestedName);
	}

	public IDataQuery getStepCountSearchQueryWithResult(ICountSearchRestService.CountSearchParamWrapper pagingParams, ArrayList<Object> queryParamList)
			throws TeamRepositoryException {
		IDataQuery query = null;
		BaseExecutionResultQueryModel.ExecutionResultQueryModel model = BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT;
		// Builds a grouped count query. For the chosen count field it selects the field, the sum
		// of each step-count column and the number of distinct results, filtered by the search
		// predicate. Callers read the columns by position: passed, failed, blocked, inconclusive,
		// attempted, total, perm failed, deferred, results. An unknown count field leaves the
		// query with no selects.
		query = (IDataQuery) IDataQuery.FACTORY.newInstance(model);
		IPredicate filterPredicate = this.createSearchPredicate(pagingParams, query, queryParamList);
		IProjectAreaHandle pa = null;
		if(pagingParams.processArea != null && pagingParams.processArea.length() > 0)
			pa = (IProjectAreaHandle)IProjectArea.ITEM_TYPE.createItemHandle(com.ibm.team.repository.common.UUID.valueOf(pagingParams.processArea), null);
		ICountSearchService svc = this.getCountSearchService();
		IField countField = svc.getCountField(pagingParams.countField, pa);
		if(countField != null) {
			query.select(countField);
			query.select(query.sum(model.scriptStepCountPassed()));
			query.select(query.sum(model.scriptStepCountFailed()));
			query.select(query.sum(model.scriptStepCountBlocked()));
			query.select(query.sum(model.scriptStepCountInconclusive()));
			query.select(query.sum(model.scriptStepCountAttempted()));
			query.select(query.sum(model.scriptStepCount()));
			query.select(query.sum(model.scriptStepCountPermFailed()));
			query.select(query.sum(model.scriptStepCountDeferred()));
			query.select(query.countDistinct(model.itemId()));
			query.filter(filterPredicate);
			query.groupBy(countField);
		}
		return query;
	}

	public IDataQuery getStepCountSearchQueryWithoutResult(
			ICountSearchRestService.CountSearchParamWrapper pagingParams,
			ArrayList<Object> queryParamList) throws TeamRepositoryException {
		// Always returns null.
		return null;
	}
}
