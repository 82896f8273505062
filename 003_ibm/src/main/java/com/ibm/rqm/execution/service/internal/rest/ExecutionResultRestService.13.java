package com.ibm.rqm.execution.service.internal.rest;
import com.ibm.rqm.common.service.ICountSearchService;
import com.ibm.rqm.common.service.IPagedSearchService;
import com.ibm.rqm.common.service.rest.IPagedSearchRestService;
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
import com.ibm.rqm.planning.common.service.rest.ParamsCustomAttributes;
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
import com.ibm.team.repository.common.query.IQuery;
import com.ibm.team.repository.common.query.ast.IPredicate;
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
	/**
	 * The constant names are used as literal labels in the stale-data message pattern in
	 * getResult, so they cannot be renamed freely.
	 */
	private enum ItemIdType {
		itemId,
		stateId;
	}


	/**
	 * Collects the attachments tied to a result and its step results, keyed by item id so the same
	 * attachment is listed once. This covers the result-level attachments, step-owned attachments
	 * not also attached explicitly, and inline or xhtml references in each step's actual result.
	 * Every step result with no loaded state is fetched complete.
	 */
	public static Map<UUID, IAttachmentHandle> findStepOwnedAttachments(
			IRepositoryItemService rSvc,
			IAttachmentRestService attachmentSvc,
			IContentService contentSvc,
			IQueryService querySvc,
			IExecutionResult erWorkingCopy) throws TeamRepositoryException {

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
				// The working copy taken here is only assigned to the local variable and is not
				// saved in this method.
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

			// The actual result is decoded in two ways. The raw text is used for inline attachment
			// lookup, and the unescaped text is scanned for xhtml references. Either route may
			// find the same attachment, and the map keeps it once.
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
					// The handle is built with no state id, so it refers to the item and not to a
					// particular state.
					IAttachmentHandle attachmentH = (IAttachmentHandle)IAttachment.ITEM_TYPE.createItemHandle(attachItemId, null);
					foundAttachments.put(attachmentH.getItemId(), attachmentH);
				}
			}

		}

		return foundAttachments;
	}


	/**
	 * Locks or unlocks a result through the process-advised save operation so that preconditions
	 * run, with the e-signature attributes passed to them. Asking for a state the result is
	 * already in changes nothing and returns the current item. An advisor cancel becomes a
	 * TeamRepositoryException that carries the report's detailed message.
	 */
	public ExecutionResultDTO postLockExecutionResult(final ParamsLock params) throws TeamRepositoryException {
		if (!RestUtils.isParameterSet(params.versionableItemId))
			throw new TeamRepositoryException(Messages.getClientString("Execution_RestService_Common_7", new Object[] {"versionableItemId"}));

		// The lock or unlock action name is what the advisors see through getActions.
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
					// Unlocking is checked for permission before the already-unlocked case, so an
					// already unlocked result that cannot be unlocked still fails.
					if(!params.lock)
					{
						IProjectAreaHandle projectArea=this.getProcessArea().getProjectArea();
						boolean unlockable = getExecutionResultService().isUnlockable(ER, projectArea);
						if(!unlockable)
							throw new TeamRepositoryException(Messages.getClientString("ExecutionResultRestService.39")); //$NON-NLS-1$

						// unlockable is always true here, since the false case has already thrown.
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

					// Audit events are created after the save so that they attach to the saved
					// state.
					IExecutionResult current = getExecutionResultService().save(workingCopy, false);

					// Signature events are recorded only when a password was supplied. The reason
					// and the comment each produce a separate event when set.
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

					// The result leaves the anonymous operation through saveParams, which is read
					// again after adviseAndExecute returns.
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

	/**
	 * Always throws. It rethrows the given exception unchanged when its message lacks either id.
	 * Otherwise it throws a new exception naming who last modified the item and how long ago. With
	 * a null exception it uses the item's own id and resolved state instead.
	 */
	private void processAndThrowStaleDataException(IExecutionResult item, StaleDataException sde) throws TeamRepositoryException {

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

		// The handle carries a state id, so fetchState reads that exact state rather than the
		// latest one. Only the modifier and the modified date are fetched.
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

	/**
	 * Pulls an item or state UUID out of a stale-data exception message. It only matches text
	 * after "Current", then "<type>: [UUID <value>], ", and takes the shortest value up to the
	 * first "],". With no match it returns null, and callers then rethrow the original exception.
	 * Any change to the message wording makes every lookup return null.
	 */
	private static UUID getResult(String message, ItemIdType type) {
		// The pattern is compiled on every call. type.name() must equal the label in the message
		// exactly, so renaming an ItemIdType constant changes what is matched.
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
		// Integer division truncates, so 119 seconds gives 1 minute and 59 seconds gives 0. A
		// modified time in the future gives a negative count, which takes the last branch.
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
		return (IPagedSearchService) getService(IExecutionResultService.class);
	}

	@Override
	public ICountSearchService getCountSearchService() {
		return (ICountSearchService) getService(IExecutionResultService.class);
	}
	/**
	 * Turns request paging parameters into a filter predicate. A process area is required. Empty
	 * strings become null, empty array elements are removed, and -1 means an unset numeric filter.
	 */
	@Override
	public IPredicate buildQueryPredicate(IQuery searchQuery, ArrayList<Object> queryParamList, IPagedSearchRestService.PagedSearchParamWrapper pagingParams)
			throws TeamRepositoryException {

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

		// A reversed start range is rejected. It is allowed when either end is missing.
		if ((startFrom != null) && (startTo != null) && (startTo.compareTo(startFrom) < 0))
			throw new TeamRepositoryException(Messages.getClientString("Execution_RestService_Common_8"));

		Boolean isCompleted = pagingParams.isCompleted;
		Long completedFrom = pagingParams.completedFrom;
		Long completedTo = pagingParams.completedTo;

		Long modifiedFrom = pagingParams.modifiedFrom;
		Long modifiedTo = pagingParams.modifiedTo;

		String modifiedBy = pagingParams.modifiedBy;


		// The completed range is checked only when isCompleted is true, so a reversed range passes
		// otherwise.
		if (Boolean.TRUE.equals(isCompleted) && (completedFrom != null) && (completedTo != null) && (completedTo.compareTo(completedFrom) < 0))
			throw new TeamRepositoryException(Messages.getClientString("Execution_RestService_Common_8"));

		String[] channelIds = RestUtils.removeEmptyElements(pagingParams.channelIds);

		String buildRecordNameText = RestUtils.isParameterSet(pagingParams.buildRecordNameText) ? pagingParams.buildRecordNameText : null;
		String buildRecordNameComparator = RestUtils.isParameterSet(pagingParams.buildRecordNameComparator) ? pagingParams.buildRecordNameComparator : null;
		String configuration = RestUtils.isParameterSet(pagingParams.configuration) ? pagingParams.configuration : null;

		String testPlanName = RestUtils.isParameterSet(pagingParams.testPlanName) ? pagingParams.testPlanName : null;
		String[] vTestPlanUUIDs = RestUtils.removeEmptyElements(pagingParams.vTestPlanItemIds);
		String weightComparator = RestUtils.isParameterSet(pagingParams.weightComparator) ? pagingParams.weightComparator : null;
		// Leading and trailing spaces are trimmed first, so " 5 " gives 5. Non-numeric text throws
		// NumberFormatException rather than TeamRepositoryException, and the same applies to the
		// step count values below.
		int weightValue = RestUtils.isParameterSet(pagingParams.weightValue) ? Integer.parseInt(pagingParams.weightValue.trim()) : -1;

		String[] testCaseAtExecutionDocumentStateIds = RestUtils.removeEmptyElements(pagingParams.testCaseAtExecutionDocumentStateIds);
		String[] testPlanAtExecutionDocumentStateIds = RestUtils.removeEmptyElements(pagingParams.testPlanAtExecutionDocumentStateIds);
		String[] testScriptAtExecutionDocumentStateIds = RestUtils.removeEmptyElements(pagingParams.testScriptAtExecutionDocumentStateIds);

		String hostName = RestUtils.isParameterSet(pagingParams.hostName) ? pagingParams.hostName : null;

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
}
