package com.ibm.rqm.execution.service.internal.rest;
import com.ibm.rqm.common.service.ICountSearchService;
import com.ibm.rqm.common.service.IPagedSearchService;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.common.service.util.ProcessUtil;
import com.ibm.rqm.execution.common.IExecutionElementResult;
import com.ibm.rqm.execution.common.IExecutionElementResultHandle;
import com.ibm.rqm.execution.common.IExecutionResult;
import com.ibm.rqm.execution.common.service.IExecutionResultService;
import com.ibm.rqm.execution.common.service.rest.IExecutionResultRestService;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionResultDTO;
import com.ibm.rqm.execution.service.ExecutionRestServiceUtil;
import com.ibm.rqm.history.common.service.IAuditEventService;
import com.ibm.rqm.integration.service.Util;
import com.ibm.rqm.planning.common.IAttachment;
import com.ibm.rqm.planning.common.IAttachmentHandle;
import com.ibm.rqm.planning.common.service.IWorkflowService;
import com.ibm.rqm.planning.common.service.SaveOperationParameters;
import com.ibm.rqm.planning.common.service.rest.RestUtils;
import com.ibm.rqm.planning.service.internal.rest.IAttachmentRestService;
import com.ibm.rqm.planning.service.internal.rest.TestArtifactCountRestCommon;
import com.ibm.rqm.planning.service.internal.rest.TestArtifactRestCommon;
import com.ibm.rqm.process.repo.ProcessAreaRepository;
import com.ibm.team.process.common.IBehaviorConfiguration;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.common.advice.TeamOperationCanceledException;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IManagedItem;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IRepositoryItemService;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IProgressMonitor;

public class ExecutionResultRestService extends TestArtifactCountRestCommon implements IExecutionResultRestService {

    private static enum ItemIdType {
        itemId, stateId,
    };

    /**
     * Utility method for finding attachments owned by steps (not execution results) for the given execution result working copy.
     * <p>
     * Steps have 2 types of attachments: step attachments (the "Attachments" column) and inline attachments (inside Execution Results
     * hidden in XHTML). Therefore, this method finds all of them.
     * </p>
     * 
     * @param rSvc the repository item service.
     * @param attachmentSvc the attachment service.
     * @param contentSvc the content service.
     * @param querySvc the query service.
     * @param erWorkingCopy a working copy of the execution result from which find attachments
     *            for all its steps
     * @return a Map containing (UUID attachmentItemId, IAttachmentHandle attachmentItemHandle) matches
     * @throws TeamRepositoryException
     */
    public static Map<UUID, IAttachmentHandle> findStepOwnedAttachments(IRepositoryItemService rSvc, IAttachmentRestService attachmentSvc,
            IContentService contentSvc, IQueryService querySvc, IExecutionResult erWorkingCopy) throws TeamRepositoryException {
        /*
         * Method Steps:
         * 1. Find all attachments for the execution results.
         * 2. Find all attachments for the steps ("step attachments", the Attachments column).
         * 3. Find all inline attachments.
         */
        Map<UUID, IAttachmentHandle> foundAttachments = new HashMap<UUID, IAttachmentHandle>();

        /*
         * 1. Loop through all execution results attachments.
         */
        for (IAttachmentHandle attachmentH : erWorkingCopy.getAttachments()) {
            // The map is keyed by item id, so an attachment found by several routes is listed
            // once, and the last handle stored wins.
            foundAttachments.put(attachmentH.getItemId(), attachmentH);
        }

        /*
         * 2. Loop through steps, and inside each step: 2.1 find step attachments (the
         * Attachments column)
         */
        for (IExecutionElementResultHandle stepH : erWorkingCopy.getStepResults()) {
            // Handles may carry no full state; fall back to a complete fetch so step fields can be
            // read below.
            IExecutionElementResult step = (IExecutionElementResult) stepH.getFullState();
            if (step == null) {
                step = (IExecutionElementResult) rSvc.fetchItem(stepH, IRepositoryItemService.COMPLETE);
            }

            /*
             * 2.1 Find all step attachments ("step attachments", the Attachments column).
             */
            // Check if "Attachments" in step includes the attachment.
            List<IAttachmentHandle> stepAtachments = step.getStepAttachments();
            if (stepAtachments.size() > 0) {
                boolean isStepDirty = false;
                for (IAttachmentHandle stepAttachmentH : stepAtachments) {
                    //isDeleteSafe if attachment is not on the Execution Results itself.
                    boolean deleteSafe = true;
                    // A step attachment also listed among the step's own attachments is kept out
                    // of the result map.
                    for (IAttachmentHandle attachmentH : step.getAttachments()) {
                        if (attachmentH.sameItemId(stepAttachmentH)) {
                            //Do not delete attachments owned by execution results:
                            deleteSafe = false;
                            break;
                        }
                    }
                    if (deleteSafe) {
                        //Mark it for deletion:
                        foundAttachments.put(stepAttachmentH.getItemId(), stepAttachmentH);
                        isStepDirty = true;
                    }
                }
                // The working copy is taken only when a step attachment was added to the map; the
                // loop never saves or modifies it.
                if (isStepDirty) {
                    step = (IExecutionElementResult) step.getWorkingCopy();
                }

            }

            /*
             * 2.2 Find all inline attachments in the actual result field.
             */
            String actualResult = null;
            // An unreadable actual result is treated as empty, so one bad step does not stop the
            // whole search.
            try {
                actualResult = CommonUtils.fromContentDeferred(contentSvc, step.getActualResultCD());
            } catch (TeamRepositoryException tre) {
                // Do nothing, actualResult is not set.
            }
            if (RestUtils.isParameterSet(actualResult)) {
                //Find inline attachments:
                List<UUID> uuids = new ArrayList<UUID>();
                // Two detection passes are combined: one on the raw content and one on the
                // unescaped XHTML. The same id can appear in both, and the map keyed by item id
                // removes duplicates.
                ArrayList<UUID> actualResultAttachments = ExecutionRestServiceUtil.getInlineAttachments(rSvc, attachmentSvc, querySvc,
                        actualResult);
                uuids.addAll(actualResultAttachments);

                // URL escapes are undone first, then clean-code escapes, then unicode escapes, so
                // references hidden under layered encoding can be matched.
                String unEscapedResult = Util.unEscapeCleanCode(CommonUtils.unEscapeURL(actualResult));
                unEscapedResult = CommonUtils.unEscapeUnicode(unEscapedResult);
                List<UUID> xhtmlAttachments = TestArtifactRestCommon.findAttachmentReferencesInString(unEscapedResult);
                uuids.addAll(xhtmlAttachments);
                //Mark them for deletion:
                for (UUID attachItemId : uuids) {
                    // A handle without a state id is enough to identify the attachment for later
                    // deletion.
                    IAttachmentHandle attachmentH = (IAttachmentHandle) IAttachment.ITEM_TYPE.createItemHandle(attachItemId, null);
                    foundAttachments.put(attachmentH.getItemId(), attachmentH);
                }
            }
        }

        return foundAttachments;
    }

    public ExecutionResultDTO postLockExecutionResult(final IExecutionResultRestService.ParamsLock params) throws TeamRepositoryException {

        // The item id is required; without it there is nothing to fetch, so the request fails
        // before any process work is done.
        if (!RestUtils.isParameterSet(params.versionableItemId)) {
            throw new TeamRepositoryException(Messages.getClientString("Execution_RestService_Common_7", new Object[] { //$NON-NLS-1$
                        "versionableItemId" })); //$NON-NLS-1$
        }
        final List<String> actions = new ArrayList<String>();
        // Exactly one action, "lock" or "unlock", is reported to process advisors for this
        // operation.
        actions.add(params.lock ? "lock" : "unlock"); //$NON-NLS-1$ //$NON-NLS-2$

        final SaveOperationParameters<IExecutionResult> saveParams = new SaveOperationParameters<IExecutionResult>();
        saveParams.addAttribute("esignPassword", params.esignPassword); //$NON-NLS-1$
        saveParams.addAttribute("esignComment", params.esignComment); //$NON-NLS-1$
        saveParams.addAttribute("esignReason", params.esignReason); //$NON-NLS-1$

        IRepositoryItemService itemSvc = getItemService();
        final IExecutionResult ER = (IExecutionResult) itemSvc.fetchItem(
                getItemHandle(IExecutionResult.ITEM_TYPE, params.versionableItemId), IRepositoryItemService.COMPLETE);

        IProcessAreaHandle processAreaHnadle = ER.getProcessArea();
        // The process area is read so the operation runs under that area's process rules and
        // preconditions.
        IProcessArea processArea = ProcessAreaRepository.make(getItemService()).read(processAreaHnadle, new String[] {});

        IProcessServerService processService = (IProcessServerService) getService(IProcessServerService.class);
        IServerProcess serverProcess = processService.getServerProcess(processArea);
        saveParams.addAttribute("workflowType", IWorkflowService.WorkflowType.TESTCASERESULT.name()); //$NON-NLS-1$
        // The current workflow state is passed along, so advisors judge the item as it is before
        // the lock change.
        saveParams.addAttribute("state", ER.getWorkflowState()); //$NON-NLS-1$
        // The fetched item is set first, so saveParams holds a result even if run returns early
        // without saving.
        saveParams.setItem(ER);
        try {
            serverProcess.adviseAndExecute(new AdvisableOperation("com.ibm.rqm.execution.result.save", saveParams, processArea) { //$NON-NLS-1$
                        @Override
                        public IOperationReport run(IBehaviorConfiguration configuration, IProgressMonitor monitor)
                                throws TeamRepositoryException {
                            // Unlocking checks permission even when the item is already unlocked,
                            // so a user who may not unlock gets an error rather than a no-op.
                            if (!params.lock) {
                                IProjectAreaHandle projectArea = getProcessArea().getProjectArea();
                                boolean unlockable = getExecutionResultService().isUnlockable(ER, projectArea);
                                if (!unlockable) {
                                    throw new TeamRepositoryException(Messages.getClientString("ExecutionResultRestService.39")); //$NON-NLS-1$
                                }
                                if (!ER.isLocked() && unlockable) {
                                    //if ER is already unlocked, do nothing.
                                    saveParams.setItem(ER);
                                    return null;
                                }
                            }
                            //if ER is already locked, do nothing.
                            if (params.lock && ER.isLocked()) {
                                saveParams.setItem(ER);
                                return null;
                            }

                            IExecutionResult workingCopy = (IExecutionResult) ER.getWorkingCopy();
                            workingCopy.setLocked(params.lock);
                            // A signature record is added only when a password is given; the
                            // reason and comment alone do not trigger one.
                            if (RestUtils.isParameterSet(params.esignPassword)) {
                                workingCopy.addESignatureRecord(createESignatureRecord(params.esignAction, params.esignComment,
                                        params.esignReason));
                            }
                            IExecutionResult current = getExecutionResultService().save(workingCopy, false);

                            if (RestUtils.isParameterSet(params.esignPassword)) {
                                // Reason and comment each produce a separate signature event on
                                // the saved version.
                                if (RestUtils.isParameterSet(params.esignReason))
                                    ((IAuditEventService) getService(IAuditEventService.class)).createSignatureEvent(current, params.esignReason);
                                if (RestUtils.isParameterSet(params.esignComment))
                                    ((IAuditEventService) getService(IAuditEventService.class)).createSignatureEvent(current, params.esignComment);
                            }

                            if (RestUtils.isParameterSet(params.comment)) {
                                ((IAuditEventService) getService(IAuditEventService.class)).createEvent(current, params.comment);
                            }
                            // The saved version replaces the fetched one so the returned DTO
                            // reflects the new state.
                            saveParams.setItem(current);
                            return null;
                        }

                        @Override
                        public String[] getActions() throws TeamRepositoryException {
                            return actions.toArray(new String[actions.size()]);
                        }

                    });

        } catch (TeamOperationCanceledException e) {
            // A canceled operation is turned into a repository exception whose message is built
            // from the advisors' report.
            IOperationReport report = e.getReport();
            String message = ProcessUtil.getDetailedErrorMessageFromOperationReport(report);
            throw new TeamRepositoryException(message, e);
        }
        // This is the original item when nothing changed, or the newly saved version otherwise.
        IExecutionResult current = (IExecutionResult) saveParams.getItem();

        return executionResultToDTO(current, params);
    }

    private void processAndThrowStaleDataException(IExecutionResult item, StaleDataException sde) throws TeamRepositoryException {
        IRepositoryItemService rSvc = (IRepositoryItemService) this.getService(IRepositoryItemService.class);
        UUID itemId;
        UUID stateId;
        // With a stale data exception the conflicting ids come from its message; if either id
        // cannot be parsed, the original exception is rethrown unchanged instead of a friendlier
        // message.
        if (sde != null) {
            itemId = ExecutionResultRestService.parseItemId(sde.getMessage());
            stateId = ExecutionResultRestService.parseStateId(sde.getMessage());
            if ((itemId == null) || (stateId == null)) {
                throw sde;
            }
        } else {
            itemId = item.getItemId();
            stateId = CommonUtils.resolveStateId(item, rSvc);
        }

        // The handle pins the exact state, so the modifier and time reported are those of the
        // conflicting version, not necessarily the latest one.
        IItemHandle itemHandle = item.getItemType().createItemHandle(itemId, stateId);
        IAuditable auditable = (IAuditable) rSvc.fetchState((IAuditableHandle) itemHandle, new String[] { IManagedItem.MODIFIED_BY_PROPERTY,
                IManagedItem.MODIFIED_PROPERTY });
        IContributor contributor = (IContributor) rSvc.fetchItem(auditable.getModifiedBy(), new String[] { IContributor.NAME_PROPERTY });
        String relativeTime = ExecutionResultRestService.getRelativeTime(auditable.modified());
        // A fresh StaleDataException is attached as the cause so callers can still detect the
        // conflict by exception type.
        throw new TeamRepositoryException(Messages.getClientString("Execution_RestService_Common_4", new Object[] { //$NON-NLS-1$
                    contributor.getName(), relativeTime }), new StaleDataException());
    }

    private static UUID parseStateId(String message) {
        return getResult(message, ItemIdType.stateId);
    }

    private static UUID parseItemId(String message) {
        return getResult(message, ItemIdType.itemId);
    }

    /**
     * @param message
     *            {code: 500, message: "[COMPLETED] There is a more recent version
     *            Current @ itemId: [UUID bzp4Ecx7EeWKaJVNx5zTCw], stateId:
     *            [UUID QHZdsCx9Ee2KaJVNx5zTCw], instance: localhost:9443, replicaId:
     *            null #Alpha=1 #Beta=1 #Worked=1 #Aborted=0"}
     * @return the id of the given type from the message, or null if none is found.
     */
    private static UUID getResult(String message, final ItemIdType type) {
        // The lazy ".*?" after "Current" picks the first "itemId:" or "stateId:" that follows it,
        // and the UUID group stops at the first "]". The trailing ",\s" means an id must be
        // followed by a comma and whitespace, so a message whose id is last and unpunctuated
        // yields null.
        String regEx = "Current.*?" + type.name() + ":\\s\\[UUID\\s(.*?)\\],\\s"; //$NON-NLS-1$ //$NON-NLS-2$
        Pattern p = Pattern.compile(regEx);
        // Match the pattern with the string to check
        Matcher m = p.matcher(message);
        // Only the first match is used; a message without the "Current" marker or the expected id
        // layout returns null, and callers treat null as "cannot describe the conflict".
        if (m.find()) {
            final String uuid = m.group(1);
            return UUID.valueOf(uuid);
        }
        return null;
    }

    private static String getRelativeTime(Date date) {
        long modified = date.getTime();
        long current = System.currentTimeMillis();
        // Integer division truncates, e.g. 119999 ms elapsed gives 1 minute. A modified time
        // slightly in the future gives a negative or zero count, and zero picks the first message.
        long minElapsed = (current - modified) / (1000 * 60);
        if (minElapsed == 0) {
            return Messages.getClientString("Execution_RestService_Common_1"); //$NON-NLS-1$
        } else if (minElapsed == 1) {
            return Messages.getClientString("Execution_RestService_Common_2"); //$NON-NLS-1$
        } else {
            return Messages.getClientString("Execution_RestService_Common_3", new Object[] { //$NON-NLS-1$
                        minElapsed });
        }
    }

    @Override
    public IPagedSearchService getPagedSearchService() {
        return (IPagedSearchService) getService(IExecutionResultService.class);
    }

    @Override
    public ICountSearchService getCountSearchService() {
        return (ICountSearchService) getService(IExecutionResultService.class);
    }

}
